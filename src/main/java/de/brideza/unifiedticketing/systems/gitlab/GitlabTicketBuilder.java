package de.brideza.unifiedticketing.systems.gitlab;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.brideza.unifiedticketing.core.Logging;
import de.brideza.unifiedticketing.core.TicketBuilder;
import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.AssertionException;
import de.brideza.unifiedticketing.exceptions.DeserializationException;
import de.brideza.unifiedticketing.exceptions.HttpReqeustException;
import de.brideza.unifiedticketing.exceptions.HttpResponseException;
import de.brideza.unifiedticketing.exceptions.SerializationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * <p>
 *     gitlab specific implementation of {@link TicketBuilder}. This implementation
 *     may differ from the abstract super class especially concerning
 *     {@link #assignees(String...)} where this implementation only support assigning
 *     users via their numeric ID's. In this case there is also an overload method
 *     which supports directly passing integers.
 * </p>
 * @see TicketBuilder
 */
public class GitlabTicketBuilder extends TicketBuilder<GitlabTicketBuilder, GitlabTicket, GitlabTicketSystem> {

    private static Logger logger = Logging.getLogger(GitlabTicketBuilder.class.getName());

    
    /**
     * only internal creation
     * @param parent instance of {@link GitlabTicketSystem} this builder instance is bound to.
     */
    protected GitlabTicketBuilder(GitlabTicketSystem parent) {
        super(parent);
    }

    

    @Override
    /**
     * gitlab specific implementation of this method may differ from the
     * abstract super class implementation.
     *
     * <p>
     *     as gitlab only supports assigning user via their id's this method
     *     differs from the abstract super class implementation because it
     *     either rejects all given id's because at-least one of them is not
     *     parse-able like an integer, and - if {ConfigurationOptions#RETURN_NULL_ON_ERROR}
     *     is set - returns this instance unchanged instead. Otherwise if no user id
     *     is tested unparseable the given ids are forwarded to the super
     *     class implementation.
     * </p>
     *
     * @see #assignees(int...)
     * @see TicketBuilder#assignees(String...)
     * @param identifiers user id's which should be assigned to the new ticket. all id's **must** be as Strings parse-able integer values.
     * @return this instance of {@link GitlabTicketBuilder} as builder for further calls to setup the ticket.
     */
    public GitlabTicketBuilder assignees(String... identifiers) {
        try {
            // Parsing every id here means create() can later call Integer.parseInt on them again
            // without failing. The parsed values are discarded; only the check matters.
            Arrays.stream(identifiers).forEach(Integer::parseInt);
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, String.format("not as integer parsable assignee id encountered!"));
            // With RETURN_NULL_ON_ERROR the whole batch is dropped and the builder is returned
            // unchanged, so none of the given ids are added, not even the valid ones.
            if (this.parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return this;
            throw new AssertionException(e);
        }
        return super.assignees(identifiers);
    }

    /**
     * this method is an extension of {@link GitlabTicketBuilder#assignees(String...)}
     * as normally only String parameters are use in its specification.
     * <p>
     *     this method is basically identical to {@link GitlabTicketBuilder#assignees(String...)}
     *     except it won't check if values are parse-able because their integer values prevents
     *     invalid values in the first place!
     * </p>
     * @param identifiers integer valued id's of the users which should be assigned to the new ticket.
     * @return this instance of {@link GitlabTicketBuilder}
     * @see GitlabTicketBuilder#assignees(String...)
     * @see TicketBuilder#assignees(String...)
     */
    public GitlabTicketBuilder assignees(int... identifiers) {
        // Each int is turned into its decimal String, e.g. 42 becomes "42", so the String
        // overload's stored format is kept without repeating the parse check.
        return super.assignees(Arrays.stream(identifiers).mapToObj(String::valueOf).toArray(String[]::new));
    }

    /**
     * try to create a new httpclient instance which could be used to
     * sent the create request
     * @return new httpclient instance
     */
    protected OkHttpClient getHttpClient() {
        // A fresh client is created for every create() call. Subclasses can override this to
        // supply another client.
        return new OkHttpClient();
    }

    @Override
    /**
     * <p>
     *     gitlab specific implementation of {@link TicketBuilder#create()}.
     *     it is expected from this method to play the complete
     *     process of creating, sending, waiting for response, parsing
     *     the response into a ticket and stopping potential exceptions
     *     from throwing if configuration allows it.
     *     if configuration suppresses exceptions, this method will return
     *     <code>null</code> on errors.
     * </p>
     *
     *
     * @return returns an instance of {@link GitlabTicket} which represents the recently created ticket.
     */
    public GitlabTicket create() {
        logger.log(Level.FINEST, "starting Ticket creation from builder data");

        String jsonBody = null;
        // Unknown properties are ignored so that the many extra fields in a gitlab reply don't
        // fail parsing into GitlabTicketResponse, which maps only a few of them.
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES ,false);
        ObjectNode body = mapper.createObjectNode();
        OkHttpClient client = null;

        // Title is the only mandatory field. Every other field below is written only when it is
        // non-null, so unset fields are left out of the JSON entirely.
        if (this.title == null) {
            logger.log(Level.SEVERE, "mandatory field title not set before building Ticket");
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            else
                throw new AssertionException("GitLab Tickets need at-least a title");
        } else {
            body.put("title", this.title);
            logger.log(Level.FINEST, "title set");
        }

        if (this.assignees != null) {
            ArrayNode ids = body.putArray("assignee_ids");
            // The ids are sent as JSON numbers, not strings. This relies on assignees(String...)
            // having rejected non-numeric ids earlier.
            this.assignees.stream().mapToInt(Integer::parseInt).forEach(ids::add);
            logger.log(Level.FINEST, "assignees set");
        }

        if (this.description != null) {
            body.put("description", this.description);
            logger.log(Level.FINEST, "description set");
        }

        if (this.labels != null) {
            // Labels are sent as one comma-joined string, e.g. {"bug","ui"} becomes "bug,ui". An
            // empty but non-null set is sent as "".
            body.put(
                    "labels",
                    this.labels.stream()
                            .reduce((l1, l2) -> l1 +","+l2)
                            .orElse("")
            );
            logger.log(Level.FINEST, "labels set");
        }

        try {
            jsonBody = mapper.writeValueAsString(body);
            logger.log(Level.FINER, String.format("body for new Ticket serialized as json:\n%s", jsonBody));
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, "json serialization FAILED");
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new SerializationException(e);
        }

        client = getHttpClient();

        Request.Builder builder = new Request.Builder()
                .url(String.format("%s/issues", this.parent.baseUrl));
        builder.post(RequestBody.create(jsonBody, MediaType.get("application/json")));
        // Without an api key the request is sent unauthenticated.
        if (this.parent.apiKey != null ) {
            builder.addHeader("PRIVATE-TOKEN", this.parent.apiKey);
            logger.log(Level.FINEST, "added token authentication header");
        }
        Request request;
        Response response;
        try {
            request = builder.build();
            // Every occurrence of the api key is replaced with "SECRET" before the request is
            // logged.
            logger.log(Level.FINEST, String.format("created request:\n%s", this.parent.apiKey != null ? request.toString().replace(this.parent.apiKey, "SECRET") : request.toString() ));
            response = client.newCall(request).execute();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "create request FAILED");
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new HttpReqeustException(e);
        }
        // Any status of 400 or above counts as a failure. Codes below 400 go on to body parsing.
        if (response.code() >= 400) {
            logger.log(Level.SEVERE, String.format("create request failed with response code %d", response.code()));
            response.close();
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new HttpResponseException(String.format("ticket creation failed, error response code %d", response.code()), response.code());
        }
        logger.log(Level.FINEST, "response received\n");
        ResponseBody responseBody;
        GitlabTicketResponse ticketResponse;
        if ( (responseBody = response.body()) == null) {
            logger.log(Level.SEVERE, "create request didn't deliver a body in response");
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new HttpResponseException("ticket creation failed, no response body", response.code());
        }
        try {
            // The same mapper, with unknown properties ignored, is reused to read the reply.
            ticketResponse = mapper.readValue(responseBody.bytes(), GitlabTicketResponse.class);
            logger.log(Level.FINEST, "parsed response body to ticketResponse instance");
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("parsing update response FAILED with: %s", e.getMessage()));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new DeserializationException(e);
        }

        return GitlabTicket.fromTicketResponse(this.parent, ticketResponse);
    }
}
