/*
 * Maps GitHub issue JSON to tickets and writes local changes back. fromTicketResponse copies
 * number, title, body, state, label names and assignee ids and logins from a parsed reply into a
 * new ticket. Changes record field names in updatedFields, and save() turns exactly those names
 * into a JSON object, sends it as a PATCH to the issue's URL and parses the reply into a fresh
 * ticket. The recorded names are cleared only once a reply has been parsed.
 */
package de.brideza.unifiedticketing.systems.github;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.brideza.unifiedticketing.core.Logging;
import de.brideza.unifiedticketing.core.Ticket;
import de.brideza.unifiedticketing.core.TicketAssignee;
import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.DeserializationException;
import de.brideza.unifiedticketing.exceptions.HttpReqeustException;
import de.brideza.unifiedticketing.exceptions.HttpResponseException;
import de.brideza.unifiedticketing.exceptions.SerializationException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A GitHub issue that records which fields were changed locally so that save() sends only those
 * fields.
 */
public class GithubTicket extends Ticket<GithubTicketSystem, GithubTicket> {
    private static final Logger logger = Logging.getLogger(GithubTicket.class.getName());

    protected GithubTicket(GithubTicketSystem parent) {
        super(parent);
    }

    /**
     * The ticket id is the issue number of the repository; assignees are known by id and login.
     */
    protected static GithubTicket fromTicketResponse(GithubTicketSystem parent, GithubTicketResponse response) {
        GithubTicket ret = new GithubTicket(parent);

        ret.description = response.body;
        // The issue number becomes the id, e.g. number 7 gives id "7", which save() appends to the
        // base URL.
        ret.id = String.valueOf(response.number);
        // Labels and assignees are replaced only when the reply has them; otherwise the fields
        // keep whatever the new ticket started with.
        if (response.labels != null)
            ret.labels = response.labels.stream().map(l -> l.name).collect(Collectors.toCollection(HashSet::new));
        // Only a state equal to closed, ignoring case, marks the ticket closed; a missing state
        // counts as open.
        ret.open = response.state == null || !response.state.equalsIgnoreCase("closed");
        ret.title = response.title;
        if (response.assignees != null)
            ret.assignees = response.assignees
                    .stream()
                    .map(a -> new TicketAssignee(null, String.valueOf(a.id), null, a.login))
                    .collect(Collectors.toCollection(HashSet::new));

        return ret;
    }

    /**
     * GitHub assigns users by login; the id stays unknown until the ticket is reloaded.
     */
    @Override
    public GithubTicket addAssignee(String login) {
        // The new entry has only a username, so it never equals an entry for the same login read
        // from GitHub, which also carries an id.
        assignees.add(new TicketAssignee(null, null, null, login));
        updatedFields.add(FieldNames.ASSIGNEES.name());
        return this;
    }

    @Override
    public GithubTicket removeAssignee(String login) {
        // Matches on login alone, so entries with and without an id are both removed; the field is
        // marked changed even when nothing matched.
        assignees.removeIf(a -> Objects.equals(a.username, login));
        updatedFields.add(FieldNames.ASSIGNEES.name());
        return this;
    }

    /**
     * Sends a PATCH request containing only the changed fields and returns a new ticket built from
     * the server's response, not this instance.
     */
    @Override
    public GithubTicket save() {
        // no update when none is required
        if (updatedFields.size() == 0) {
            logger.info("No changed fields, no save required");
            // The same instance comes back and nothing is sent, while a real save returns a new
            // instance.
            return this;
        }

        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        logger.log(Level.FINEST, String.format("[Ticket %s] preparing body for update request", id));
        ObjectNode body = mapper.createObjectNode();
        // Each changed field becomes one JSON key holding its full current value: assignees as the
        // list of logins, description under body, labels as all names, open as state and title as
        // title; e.g. a changed title and open flag give only the keys title and state.
        for (String f : updatedFields) {
            if (FieldNames.ASSIGNEES.name().equals(f)) {
                ArrayNode logins = body.putArray("assignees");
                // Only logins are sent; the list holds every current assignee, not just added
                // ones, e.g. after removing u3 and adding u4 it is ["u4"].
                assignees.forEach(a -> logins.add(a.username));
            }
            else if (FieldNames.DESCRIPTION.name().equals(f)) {
                body.put("body", description);
            }
            else if (FieldNames.LABELS.name().equals(f)) {
                ArrayNode names = body.putArray("labels");
                labels.forEach(names::add);
            }
            else if (FieldNames.OPEN.name().equals(f)) {
                body.put("state", open ? "open" : "closed");
            }
            else if (FieldNames.TITLE.name().equals(f)) {
                body.put("title", title);
            }
            else {
                logger.log(Level.WARNING, String.format("[Ticket %s] unknown field %s will be ignored from update", id, f));
                // Skips the log line below so only fields actually put into the body are reported.
                continue;
            }
            logger.log(Level.FINEST, String.format("[Ticket %s] %s added to update", id, f));
        }

        // The issue URL is the base URL plus the id, e.g. .../repos/o/r/issues/7.
        Request.Builder builder = new Request.Builder()
                .url(String.format("%s/%s", parent.baseUrl, id))
                .addHeader("accept", parent.acceptHeader);
        try {
            String bodyJson = mapper.writeValueAsString(body);
            logger.log(Level.FINEST, String.format("[Ticket %s] serialized JSON:\n%s", id, bodyJson));
            builder.patch(RequestBody.create(bodyJson, MediaType.get("application/json")));
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, String.format("[Ticket %s] serializing update request body FAILED!", id));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new SerializationException(e);
        }
        // Same rule as the query: the Authorization header is added only when both username and
        // API key are set.
        if (parent.username != null && parent.apiKey != null) {
            builder.addHeader("Authorization", Credentials.basic(parent.username, parent.apiKey));
            logger.log(Level.FINEST, String.format("[Ticket %s] added basic auth header with api token", id));
        }

        Response response;
        try {
            Request request = builder.build();
            // the encoded basic auth header contains the api key as well, so it is masked too
            String requestText = request.toString();
            String authorization = request.header("Authorization");
            if (authorization != null) requestText = requestText.replace(authorization, "SECRET");
            logger.log(Level.FINEST, String.format("[Ticket %s] created request:\n%s", id,
                    parent.apiKey != null ? requestText.replace(parent.apiKey, "SECRET") : requestText));
            response = parent.getHttpClient().newCall(request).execute();
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("[Ticket %s] update request FAILED", id));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new HttpReqeustException(e);
        }

        // Closing before return or throw releases the connection; the status is still readable
        // afterwards for the exception.
        if (response.code() >= 400) {
            logger.log(Level.SEVERE, String.format("[Ticket %s] update request failed with response code %d", id,
                    response.code()));
            response.close();
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new HttpResponseException(String.format("ticket save failed, error response code: %d",
                    response.code()), response.code());
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            logger.log(Level.SEVERE, String.format("[Ticket %s] update request didn't deliver a body in response", id));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new HttpResponseException("ticket save failed, no response body", response.code());
        }

        GithubTicketResponse ticketResponse;
        try {
            // Parsed as one issue object; unknown fields are ignored by the mapper configured at
            // the top of the method.
            ticketResponse = mapper.readValue(responseBody.bytes(), GithubTicketResponse.class);
            logger.log(Level.FINEST, String.format("[Ticket %s] parsed response body to ticketResponse instance", id));
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("parsing update response FAILED with: %s", e.getMessage()));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new DeserializationException(e);
        }
        // cleared only after a parsed success response, which keeps failed saves retryable
        updatedFields.clear();

        // Returns a new instance holding the server's values, while this instance keeps its local
        // values with no pending changes, so saving it again sends nothing.
        return fromTicketResponse(parent, ticketResponse);
    }
}
