package de.brideza.unifiedticketing.systems.gitlab;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.brideza.unifiedticketing.core.Logging;
import de.brideza.unifiedticketing.core.Ticket;
import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.AssertionException;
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A GitLab issue that records which fields were changed locally so that save() sends only those
 * fields.
 */
public class GitlabTicket extends Ticket<GitlabTicketSystem, GitlabTicket> {
    private static Logger logger = Logging.getLogger(GitlabTicket.class.getName());

    protected GitlabTicket(GitlabTicketSystem parent) {
        super(parent);
    }

    /**
     * The ticket id is the project-level iid, not its global id; a missing state is
     * treated as open.
     */
    protected static GitlabTicket fromTicketResponse(GitlabTicketSystem parent, GitlabTicketResponse response) {
        GitlabTicket ret = new GitlabTicket(parent);

        ret.description = response.description;
        ret.id = String.valueOf(response.iid);
        if (response.labels != null)
            ret.labels = response.labels;
        ret.open = response.state != null ? !response.state.equalsIgnoreCase("closed") : true;
        ret.title = response.title;
        if (response.assignees != null)
            ret.assignees = response.assignees
                    .stream()
                    .map(a -> new GitlabTicketAssignee(a.id, a.name, a.username))
                    .collect(Collectors.toCollection(HashSet::new));

        return ret;
    }

    /**
     * GitLab user ids are numeric, so an id that cannot be parsed either leaves the ticket
     * unchanged or throws, depending on RETURN_NULL_ON_ERROR.
     */
    @Override
    public GitlabTicket addAssignee(String userId) {
        try {
            return addAssignee(Integer.parseInt(userId));
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, String.format("%s is not applicable for a Gitlab user id", userId));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) {
                return this;
            } else {
                throw new AssertionException(e);
            }
        }
    }

    /**
     * Only the id is known here; name and username stay null until the ticket is reloaded.
     */
    public GitlabTicket addAssignee(int userId) {
        assignees.add(new GitlabTicketAssignee(userId, null, null));
        updatedFields.add(FieldNames.ASSIGNEES.name());
        return this;
    }

    @Override
    public GitlabTicket removeAssignee(String userId) {
        try {
            return removeAssignee(Integer.parseInt(userId));
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, String.format("%s is not applicable for a Gitlab user id", userId));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) {
                return this;
            } else {
                throw new AssertionException(e);
            }
        }
    }

    public GitlabTicket removeAssignee(int userId) {
        // The comparison is made as strings because the assignee stores its id as the decimal
        // string of the int.
        assignees.removeIf(a -> Objects.equals(a.id, String.valueOf(userId)));
        updatedFields.add(FieldNames.ASSIGNEES.name());
        return this;
    }

    protected OkHttpClient getHttpClient() {
        return new OkHttpClient();
    }

    /**
     * Sends a PUT request containing only the changed fields and returns a new ticket built from
     * the server's response, not this instance.
     */
    @Override
    public GitlabTicket save() {
        // no update when none is required
        if (updatedFields.size() == 0) {
            logger.info("No changed fields, no save required");
            return this;
        }

        OkHttpClient client = getHttpClient();
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // body
        logger.log(Level.FINEST, String.format("[Ticket %s] preparing body for update request", id));
        ObjectNode body = mapper.createObjectNode();
        for (String f : updatedFields) {
            if (FieldNames.ASSIGNEES.name().equals(f)) {
                // assignees are sent by their numeric ids
                ArrayNode ids = body.putArray("assignee_ids");
                // Every stored assignee id must parse as an int, because the whole current set is
                // sent as assignee_ids.
                try {
                    assignees.forEach(a -> {
                        ids.add(Integer.parseInt(a.id));
                    });
                } catch (NumberFormatException e) {
                    logger.log(Level.SEVERE, "parsing assignee id failed on serialization");
                    if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) {
                        // When RETURN_NULL_ON_ERROR is on, a bad id drops the assignee update but
                        // the other fields are still saved.
                        body.remove("assignee_ids");
                        continue;
                    } else {
                        throw new SerializationException(e);
                    }
                }
            }
            else if (FieldNames.DESCRIPTION.name().equals(f)) {
                body.put("description", description);
            }
            else if (FieldNames.LABELS.name().equals(f)) {
                // labels are sent as the complete comma-separated list
                body.put("labels", labels.stream().reduce((l1, l2) -> l1 + "," + l2).orElse(""));
            }
            else if (FieldNames.OPEN.name().equals(f)) {
                // assuming state transitions are allowed in each case (open -> close, closed -> open)
                body.put("state_event", open ? "reopen" : "close");
            }
            else if (FieldNames.TITLE.name().equals(f)) {
                body.put("title", title);
            }
            else {
                logger.log(Level.WARNING, String.format("[Ticket %s] unknown field %s will be ignored from update", id, f));
                // Skips the success log for fields that were not added to the body.
                continue;
            }
            logger.log(Level.FINEST, String.format("[Ticket %s] %s added to update", id, f));
        }
        logger.log(Level.FINEST, String.format("[Ticket %s] request body for update prepared", id));

        // The URL uses the iid held in id, e.g. baseUrl + "/issues/5".
        Request.Builder builder = new Request.Builder().url(String.format("%s/issues/%s",
                parent.baseUrl,
                id));
        try {
            logger.log(Level.FINEST, String.format("[Ticket %s] serializing update request body", id));
            String bodyJson = mapper.writeValueAsString(body);
            logger.log(Level.FINEST, String.format("[Ticket %s] serialized JSON:\n%s", id, bodyJson));

            builder.put(RequestBody.create(bodyJson, MediaType.get("application/json")));
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, String.format("[Ticket %s] serializing update request body FAILED!", id));
            // On error paths updatedFields is left unchanged, so a later save() tries again with
            // the same fields.
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new SerializationException(e);
        }
        if (parent.apiKey != null) {
            builder.addHeader("PRIVATE-TOKEN", parent.apiKey);
            logger.log(Level.FINEST, String.format("[Ticket %s] added token authentication header", id));
        }

        Response response;
        try {
            Request request = builder.build();
            logger.log(Level.FINEST, String.format("[Ticket %s] created request:\n%s", id,
                    parent.apiKey != null ? request.toString().replace(parent.apiKey, "SECRET") :
                            request.toString()));

            response = client.newCall(request).execute();
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("[Ticket %s] update request FAILED", id));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new HttpReqeustException(e);
        }

        if (response.code() >= 400) {
            logger.log(Level.SEVERE, String.format("[Ticket %s] update request failed with response code %d", id,
                    response.code()));
            response.close();
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new HttpResponseException(String.format("ticket save failed, error response code: %d",
                    response.code()), response.code());
        }
        logger.log(Level.FINEST, String.format("[Ticket %s] response received", id));
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            logger.log(Level.SEVERE, String.format("[Ticket %s] update request didn't deliver a body in response", id));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new HttpResponseException("ticket save failed, no response body", response.code());
        }

        GitlabTicketResponse ticketResponse;
        try {
            ticketResponse = mapper.readValue(responseBody.bytes(), GitlabTicketResponse.class);
            logger.log(Level.FINEST, String.format("[Ticket %s] parsed response body to ticketResponse instance", id));
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("parsing update response FAILED with: %s", e.getMessage()));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new DeserializationException(e);
        }
        // The changed fields are cleared only after a parsed success response, which keeps failed
        // saves retryable.
        updatedFields.clear();
        logger.log(Level.FINEST, String.format("[Ticket %s] update mark state reset", id));

        return fromTicketResponse(parent, ticketResponse);
    }

    /**
     * Compares title, description, labels and assignees on top of equals(); the open state is not
     * compared.
     */
    public boolean deepEquals(Object o) {
        if (!(this.equals(o))) return false;

        GitlabTicket t = (GitlabTicket) o;

        if (Objects.equals(title, t.title) &&
                Objects.equals(description, t.description) &&
                Objects.equals(labels, t.labels) &&
                Objects.equals(assignees, t.assignees))
            return true;
        return false;
    }
}
