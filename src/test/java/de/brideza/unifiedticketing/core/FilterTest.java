/*
 * Checks the shared filter behaviour through the query URL a gitlab backed system sends to a local
 * mock server. sent() queues an empty JSON list as reply so get() completes, then returns the URL
 * of the recorded request.
 */
package de.brideza.unifiedticketing.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FilterTest {
    private MockWebServer server;
    private TicketSystem<?, ?, ?, ?> system;

    @BeforeEach
    void start() throws IOException {
        server = new MockWebServer();
        server.start();
        system = TicketSystem.fromUri("unifiedticketing:gitlab:http://localhost:" + server.getPort() + ":1");
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private HttpUrl sent(Filter<?, ?> filter) throws InterruptedException {
        server.enqueue(new MockResponse().setBody("[]"));
        filter.get();
        return server.takeRequest().getRequestUrl();
    }

    @Test
    void setConstraintsAddUpAndFoldDuplicates() throws Exception {
        // Repeated labels and ids fold, so a, b, a sends two labels; values are compared as sets
        // because their order in the parameter is not fixed.
        HttpUrl url = sent(system.find().withLabel("a").withLabel("b").withLabel("a").withId("1").withId("2"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(Arrays.asList(url.queryParameter("labels").split(","))));
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), new HashSet<>(Arrays.asList(url.queryParameter("iids").split(","))));
    }

    @Test
    void isOpenAndIsClosedShareOneKeyAndTheLastWins() throws Exception {
        // The state parameter appears exactly once and follows the later call; gitlab calls the
        // open state opened.
        assertEquals(Arrays.asList("closed"), sent(system.find().isOpen().isClosed()).queryParameterValues("state"));
        assertEquals(Arrays.asList("opened"), sent(system.find().isClosed().isOpen()).queryParameterValues("state"));
    }
}
