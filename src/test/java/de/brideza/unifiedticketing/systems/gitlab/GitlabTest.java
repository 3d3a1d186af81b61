/*
 * Tests the GitLab ticket system against a MockWebServer that answers each request with the next
 * queued canned reply. Each test gets a fresh server and a system built from a URI that points at
 * it. The tests cover creation, search, lookup by id, saving, equality and error handling, and
 * check the recorded requests for method, path, PRIVATE-TOKEN header, query and JSON body. Several
 * tests switch on RETURN_NULL_ON_ERROR to check that failures then give null instead of an
 * exception.
 */
package de.brideza.unifiedticketing.systems.gitlab;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.AssertionException;
import de.brideza.unifiedticketing.exceptions.DeserializationException;
import de.brideza.unifiedticketing.exceptions.HttpResponseException;
import de.brideza.unifiedticketing.exceptions.UnifiedticketingException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

class GitlabTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private MockWebServer server;
    private GitlabTicketSystem system;

    @BeforeEach
    void start() throws IOException {
        server = new MockWebServer();
        server.start();
        // The asserts below show that the 1 becomes the project in /api/v4/projects/1 and that
        // token is sent as the PRIVATE-TOKEN header.
        system = (GitlabTicketSystem) TicketSystem.fromUri("unifiedticketing:gitlab:http://localhost:" + server.getPort() + ":1:token");
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Builds one GitLab issue as JSON. The id field is always 99 while iid varies, and the tests
     * expect getId to return the iid. The username is "u" plus the assignee id, so issue(7, ...,
     * 3) gives u3. The values are inserted unescaped, so they must not contain quotes.
     */
    private static String issue(int iid, String title, String description, String state, int assigneeId) {
        return String.format("{\"iid\":%d,\"id\":99,\"title\":\"%s\",\"description\":\"%s\",\"state\":\"%s\",\"labels\":[\"bug\"],"
                + "\"assignees\":[{\"id\":%d,\"name\":\"User\",\"username\":\"u%d\"}]}", iid, title, description, state, assigneeId, assigneeId);
    }

    /**
     * Replies are queued and served in order, so each call answers the next request the system
     * makes.
     */
    private void reply(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    private static List<String> ids(List<GitlabTicket> tickets) {
        return tickets.stream().map(GitlabTicket::getId).collect(Collectors.toList());
    }

    @Test
    void createSendsFieldsAndReadsTicket() throws Exception {
        reply(issue(7, "Crash", "on start", "opened", 3));
        GitlabTicket ticket = system.createTicket().title("Crash").description("on start")
                .labels(new String[]{"bug"}).assignees(3).create();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/v4/projects/1/issues", request.getMethod() + " " + request.getPath());
        assertEquals("token", request.getHeader("PRIVATE-TOKEN"));
        // Comparing parsed trees ignores key order and whitespace. Labels go out as one
        // comma-joined string and assignees as a numeric array.
        assertEquals(MAPPER.readTree("{\"title\":\"Crash\",\"description\":\"on start\",\"labels\":\"bug\",\"assignee_ids\":[3]}"),
                MAPPER.readTree(request.getBody().readUtf8()));
        assertEquals("7", ticket.getId());
        assertEquals("Crash", ticket.getTitle());
        assertEquals(Collections.singleton(new GitlabTicketAssignee(3, "User", "u3")), ticket.getAssignees());
    }

    @Test
    void createRefusesMissingTitleAndNonNumericAssignee() {
        assertThrows(AssertionException.class, () -> system.createTicket().description("d").create());
        assertThrows(AssertionException.class, () -> system.createTicket().assignees("3", "bob"));
        system.config(RETURN_NULL_ON_ERROR, true);
        assertNull(system.createTicket().create());
        // A count of zero shows that both checks fail before any HTTP request is sent.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void findSendsQueryAndMatchesRegexClientSide() throws Exception {
        // The mock applies no filters, so only the client-side regexes narrow the result. Issue 2
        // fails "Login.*" and issue 3 fails "cr.sh" on "slow", which leaves issue 1.
        reply("[" + issue(1, "Login bug", "crash", "closed", 3) + "," + issue(2, "Logout bug", "crash", "closed", 3) + ","
                + issue(3, "Login bug", "slow", "closed", 3) + "]");
        GitlabFilter filter = system.find().isClosed().withLabel("bug").withAssigneeName("u3").withAssigneeId("3")
                .withId("4").withTitleContain("Log").setPage(2).setPageSize(5)
                .withTitleMatch("Login.*").withDescriptionMatch("cr.sh");
        assertEquals(Collections.singletonList("1"), ids(filter.get()));
        // The count is the three items received, taken before the regex filtering.
        assertEquals(3, filter.getLastReceivedItemCount());

        HttpUrl url = server.takeRequest().getRequestUrl();
        assertEquals("/api/v4/projects/1/issues", url.encodedPath());
        // Exactly eight parameters are sent, so neither regex filter reaches the server.
        assertEquals(8, url.querySize());
        assertEquals(Arrays.asList("closed", "bug", "u3", "3", "4", "Log", "2", "5"), Arrays.asList(url.queryParameter("state"),
                url.queryParameter("labels"), url.queryParameter("assignee_username"), url.queryParameter("assignee_id"),
                url.queryParameter("iids"), url.queryParameter("search"), url.queryParameter("page"), url.queryParameter("per_page")));
    }

    @Test
    void getTicketByIdNeedsExactlyOneResult() throws Exception {
        reply("[" + issue(5, "Crash", "on start", "opened", 3) + "]");
        assertEquals("5", system.getTicketById(5).getId());
        assertEquals("5", server.takeRequest().getRequestUrl().queryParameter("iids"));

        reply("[]");
        // Both zero matches and two matches count as a failure, because the lookup needs exactly
        // one issue.
        assertThrows(UnifiedticketingException.class, () -> system.getTicketById("5"));
        reply("[" + issue(5, "a", "b", "opened", 3) + "," + issue(5, "a", "b", "opened", 3) + "]");
        assertThrows(UnifiedticketingException.class, () -> system.getTicketById("5"));
        system.config(RETURN_NULL_ON_ERROR, true);
        reply("[]");
        assertNull(system.getTicketById("5"));
    }

    @Test
    void saveSendsOnlyChangedFieldsAndReadsReply() throws Exception {
        reply("[" + issue(7, "Crash", "on start", "opened", 3) + "]");
        GitlabTicket ticket = system.getTicketById("7");
        // Consumes the lookup's GET so that the next takeRequest returns the PUT.
        server.takeRequest();
        // With nothing changed, save returns the same instance and sends no request. The total of
        // 3 checked at the end confirms this.
        assertSame(ticket, ticket.save());
        assertThrows(AssertionException.class, () -> ticket.addAssignee("bob"));

        reply(issue(7, "Crash!", "at boot", "closed", 4));
        GitlabTicket saved = ticket.setTitle("Crash!").setDescription("at boot").close().addLabel("ui")
                .removeAssignee("3").addAssignee("4").save();
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT /api/v4/projects/1/issues/7", request.getMethod() + " " + request.getPath());
        assertEquals("token", request.getHeader("PRIVATE-TOKEN"));
        ObjectNode body = (ObjectNode) MAPPER.readTree(request.getBody().readUtf8());
        // Label order is not fixed, so the labels are compared as a set and then removed. The rest
        // of the body must then match exactly, which shows unchanged fields are left out.
        assertEquals(new HashSet<>(Arrays.asList("bug", "ui")), new HashSet<>(Arrays.asList(body.remove("labels").asText().split(","))));
        assertEquals(MAPPER.readTree("{\"title\":\"Crash!\",\"description\":\"at boot\",\"state_event\":\"close\",\"assignee_ids\":[4]}"), body);

        // These values come from the server's reply, not from the local edits.
        assertFalse(saved.isOpen());
        assertEquals("at boot", saved.getDescription());
        assertEquals(Collections.singleton(new GitlabTicketAssignee(4, "User", "u4")), saved.getAssignees());

        reply(issue(7, "Crash!", "at boot", "opened", 4));
        ticket.open().clearAssignees().setLabels(new String[0]).save();
        // Setting labels to an empty array is sent as "", and clearing assignees is sent as [].
        assertEquals(MAPPER.readTree("{\"state_event\":\"reopen\",\"labels\":\"\",\"assignee_ids\":[]}"),
                MAPPER.readTree(server.takeRequest().getBody().readUtf8()));
        assertSame(ticket, ticket.save());
        // The three requests are the initial GET and two PUTs.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    void deepEqualsComparesContent() {
        String one = "[" + issue(7, "Crash", "on start", "opened", 3) + "]";
        reply(one);
        reply(one);
        // The third reply differs only in its description.
        reply("[" + issue(7, "Crash", "on boot", "opened", 3) + "]");
        GitlabTicket first = system.getTicketById("7");
        assertTrue(first.deepEquals(system.getTicketById("7")));
        GitlabTicket changed = system.getTicketById("7");
        // equals treats these two as equal despite the different description, while deepEquals
        // compares the full content.
        assertEquals(first, changed);
        assertFalse(first.deepEquals(changed));
    }

    @Test
    void errorsThrowOrGiveNull() {
        server.enqueue(new MockResponse().setResponseCode(500));
        // The HTTP status is carried on the exception.
        assertEquals(500, assertThrows(HttpResponseException.class, () -> system.find().get()).getResponseCode());
        server.enqueue(new MockResponse().setResponseCode(401));
        assertEquals(401, assertThrows(HttpResponseException.class, () -> system.createTicket().title("t").create()).getResponseCode());
        // A truncated body gives a DeserializationException rather than an HTTP error.
        reply("{\"iid\":");
        assertThrows(DeserializationException.class, () -> system.createTicket().title("t").create());

        reply("[" + issue(7, "Crash", "on start", "opened", 3) + "]");
        // A pending title change makes sure save actually sends a PUT.
        GitlabTicket ticket = system.getTicketById("7").setTitle("x");
        server.enqueue(new MockResponse().setResponseCode(403));
        assertEquals(403, assertThrows(HttpResponseException.class, ticket::save).getResponseCode());

        system.config(RETURN_NULL_ON_ERROR, true);
        server.enqueue(new MockResponse().setResponseCode(403));
        assertNull(ticket.save());
        reply("not json");
        assertNull(system.find().get());
    }
}
