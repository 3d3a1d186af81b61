/*
 * Runs the GitHub system against a local mock server that records each request and answers from a
 * queue filled in advance. Each test checks both sides: the method, path, headers, query and JSON
 * body sent, and the ticket or list built from the canned reply. Together they cover creating,
 * querying with server and client side filters, fetching, saving only changed fields, and the
 * error paths with and without null-on-error.
 */
package de.brideza.unifiedticketing.systems.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.brideza.unifiedticketing.core.TicketAssignee;
import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.AssertionException;
import de.brideza.unifiedticketing.exceptions.DeserializationException;
import de.brideza.unifiedticketing.exceptions.HttpReqeustException;
import de.brideza.unifiedticketing.exceptions.HttpResponseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static de.brideza.unifiedticketing.core.TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GithubTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private MockWebServer server;
    private GithubTicketSystem system;

    @BeforeEach
    void start() throws IOException {
        server = new MockWebServer();
        server.start();
        // The connection string gives owner o, repo r and credentials, so every request should
        // carry basic auth and a path under /repos/o/r/issues.
        system = (GithubTicketSystem) TicketSystem.fromUri(
                "unifiedticketing:github:http://localhost:" + server.getPort() + "::o:r:user:token");
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Builds one issue object with the single label bug, one assignee whose login is u plus its
     * id, and an extra field the response type does not map; values are inserted unescaped, so
     * they must hold no quotes.
     */
    private static String issue(int number, String title, String body, String state, int assigneeId) {
        return String.format("{\"number\":%d,\"title\":\"%s\",\"body\":\"%s\",\"state\":\"%s\",\"labels\":[{\"name\":\"bug\"}],"
                + "\"assignees\":[{\"id\":%d,\"login\":\"u%d\"}],\"extra\":1}", number, title, body, state, assigneeId, assigneeId);
    }

    /**
     * Each queued reply answers exactly one request, in order.
     */
    private void reply(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    @Test
    void createSendsFieldsAndReadsTicket() throws Exception {
        reply(issue(7, "Crash", "on start", "open", 3));
        GithubTicket ticket = system.createTicket().title("Crash").description("on start")
                .labels(new String[]{"bug"}).assignees("u3").create();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/repos/o/r/issues", request.getPath());
        assertEquals("application/vnd.github.v3+json", request.getHeader("accept"));
        assertEquals(Credentials.basic("user", "token"), request.getHeader("Authorization"));
        // Bodies are compared as trees, so key order does not matter.
        assertEquals(MAPPER.readTree("{\"title\":\"Crash\",\"body\":\"on start\",\"labels\":[\"bug\"],\"assignees\":[\"u3\"]}"),
                MAPPER.readTree(request.getBody().readUtf8()));

        assertEquals("7", ticket.getId());
        assertEquals("Crash", ticket.getTitle());
        assertEquals("on start", ticket.getDescription());
        assertEquals(Collections.singleton("bug"), ticket.getLabels());
        // The created ticket comes from the reply, so the assignee now carries id 3.
        assertEquals(Collections.singleton(new TicketAssignee(null, "3", null, "u3")), ticket.getAssignees());
    }

    @Test
    void createWithoutTitleThrowsOrGivesNull() {
        assertThrows(AssertionException.class, () -> system.createTicket().description("d").create());
        system.config(RETURN_NULL_ON_ERROR, true);
        assertNull(system.createTicket().description("d").create());
        // No request reaches the server in either case, because the missing title is rejected
        // before sending.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void findSendsQueryParameters() throws Exception {
        reply("[]");
        system.find().isOpen().withLabel("bug").withAssigneeName("u3").setPage(2).setPageSize(5).get();
        HttpUrl url = server.takeRequest().getRequestUrl();
        assertEquals("/repos/o/r/issues", url.encodedPath());
        // Exactly five parameters, so no state=all is added when the open filter is set.
        assertEquals(5, url.querySize());
        assertEquals(Arrays.asList("open", "bug", "u3", "2", "5"), Arrays.asList(url.queryParameter("state"),
                url.queryParameter("labels"), url.queryParameter("assignee"), url.queryParameter("page"), url.queryParameter("per_page")));

        reply("[]");
        GithubFilter unconfigured = system.find();
        // The count is -1 before any get() and becomes the size of the received list afterwards,
        // here 0.
        assertEquals(-1, unconfigured.getLastReceivedItemCount());
        assertEquals(0, unconfigured.get().size());
        // A filter with nothing set still restricts nothing, via state=all.
        assertEquals("/repos/o/r/issues?state=all", server.takeRequest().getPath());
        assertEquals(0, unconfigured.getLastReceivedItemCount());
    }

    @Test
    void findFiltersClientSide() {
        // Five issues where each but the first fails exactly one of the filters below: issue 2 its
        // description, 3 its assignee, 4 its id and 5 its title.
        String list = "[" + issue(1, "Login bug", "crash on login", "open", 3) + ","
                + issue(2, "Login slow", "takes 5s", "open", 3) + ","
                + issue(3, "Login bug", "crash", "open", 4) + ","
                + issue(4, "Login bug", "crash", "open", 3) + ","
                + issue(5, "Logout bug", "crash", "open", 3) + "]";
        reply(list);
        GithubFilter filter = system.find().withId("1").withId("2").withId("3").withId("5")
                .withAssigneeId("3").withTitleContain("Login").withDescriptionMatch("crash.*");
        assertEquals(Collections.singletonList("1"), ids(filter.get()));
        // The count is taken before client side filtering, so all five received issues count.
        assertEquals(5, filter.getLastReceivedItemCount());

        reply(list);
        assertEquals(Collections.singletonList("2"), ids(system.find().withTitleMatch("Login.*").withDescriptionContain("5s").get()));
        reply(list);
        // matches() needs the whole title to fit, so the bare word Login selects nothing.
        assertEquals(0, system.find().withTitleMatch("Login").get().size());
    }

    private static List<String> ids(List<GithubTicket> tickets) {
        return tickets.stream().map(GithubTicket::getId).collect(Collectors.toList());
    }

    @Test
    void getTicketByIdFetchesOne() throws Exception {
        reply(issue(5, "Crash", "on start", "closed", 3));
        // Both an int id here and a string id below are accepted; a closed state gives isOpen()
        // false.
        GithubTicket ticket = system.getTicketById(5);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /repos/o/r/issues/5", request.getMethod() + " " + request.getPath());
        assertEquals(Credentials.basic("user", "token"), request.getHeader("Authorization"));
        assertEquals("5", ticket.getId());
        assertFalse(ticket.isOpen());
    }

    @Test
    void saveSendsOnlyChangedFieldsAndReadsReply() throws Exception {
        reply(issue(7, "Crash", "on start", "open", 3));
        GithubTicket ticket = system.getTicketById("7");
        server.takeRequest();
        // Without changes save() returns the same instance and sends nothing, so the count stays
        // at the one fetch.
        assertSame(ticket, ticket.save());
        assertEquals(1, server.getRequestCount());

        reply(issue(7, "Crash at boot", "on start", "closed", 4));
        GithubTicket saved = ticket.setTitle("Crash at boot").close().addLabel("ui").removeAssignee("u3").addAssignee("u4").save();

        RecordedRequest request = server.takeRequest();
        assertEquals("PATCH /repos/o/r/issues/7", request.getMethod() + " " + request.getPath());
        assertEquals(Credentials.basic("user", "token"), request.getHeader("Authorization"));
        JsonNode body = MAPPER.readTree(request.getBody().readUtf8());
        // Description was not touched and is absent; labels holds the full set bug and ui, not
        // only the added label.
        assertEquals(new HashSet<>(Arrays.asList("title", "state", "labels", "assignees")), fieldNames(body));
        assertEquals("closed", body.get("state").asText());
        // Removing u3 then adding u4 leaves the login list [u4].
        assertEquals(MAPPER.readTree("[\"u4\"]"), body.get("assignees"));
        assertEquals(new HashSet<>(Arrays.asList("bug", "ui")), fieldValues(body.get("labels")));

        assertEquals("Crash at boot", saved.getTitle());
        assertEquals(Collections.singleton(new TicketAssignee(null, "4", null, "u4")), saved.getAssignees());
        // The old instance has no pending changes after a successful save, so a second save sends
        // nothing.
        assertSame(ticket, ticket.save());
        assertEquals(2, server.getRequestCount());
    }

    private static HashSet<String> fieldNames(JsonNode node) {
        HashSet<String> names = new HashSet<>();
        node.fieldNames().forEachRemaining(names::add);
        return names;
    }

    private static HashSet<String> fieldValues(JsonNode array) {
        HashSet<String> values = new HashSet<>();
        array.forEach(v -> values.add(v.asText()));
        return values;
    }

    @Test
    void errorsThrowOrGiveNull() throws IOException {
        server.enqueue(new MockResponse().setResponseCode(404));
        // The status code travels in the exception, e.g. 404 from a missing issue.
        assertEquals(404, assertThrows(HttpResponseException.class, () -> system.getTicketById("9")).getResponseCode());
        server.enqueue(new MockResponse().setResponseCode(422));
        assertEquals(422, assertThrows(HttpResponseException.class, () -> system.createTicket().title("t").create()).getResponseCode());
        reply("not json");
        assertThrows(DeserializationException.class, () -> system.find().get());

        // From here on failures give null instead of throwing.
        system.config(RETURN_NULL_ON_ERROR, true);
        server.enqueue(new MockResponse().setResponseCode(500));
        assertNull(system.find().get());
        reply("{");
        assertNull(system.getTicketById("9"));
        reply(issue(7, "Crash", "on start", "open", 3));
        GithubTicket ticket = system.getTicketById("7");
        server.enqueue(new MockResponse().setResponseCode(403));
        // The failed save keeps its pending title change, so the saves below send a request again,
        // first getting a 403 and then an unparsable body.
        assertNull(ticket.setTitle("x").save());
        system.config(RETURN_NULL_ON_ERROR, false);
        server.enqueue(new MockResponse().setResponseCode(403));
        assertEquals(403, assertThrows(HttpResponseException.class, ticket::save).getResponseCode());
        reply("[");
        assertThrows(DeserializationException.class, ticket::save);

        // With the server down no response arrives at all, which is HttpReqeustException rather
        // than a response error.
        server.shutdown();
        assertThrows(HttpReqeustException.class, () -> system.getTicketById("9"));
        system.config(RETURN_NULL_ON_ERROR, true);
        assertNull(system.find().get());
    }
}
