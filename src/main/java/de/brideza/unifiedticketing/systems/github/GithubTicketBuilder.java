/*
 * Turns the fields collected by the TicketBuilder base (title, description, assignees, labels)
 * into a JSON issue body, POSTs it to the parent system's issues URL and converts the JSON reply
 * into a GithubTicket. The parent GithubTicketSystem supplies the URL, the accept header, optional
 * basic-auth credentials and the RETURN_NULL_ON_ERROR option. Each failure step (missing title,
 * serialization, I/O, status of 400 or above, missing body, parsing) either returns null when that
 * option is true or throws its own exception type.
 */
package de.brideza.unifiedticketing.systems.github;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Implementation of the TicketBuilder interface for a Github API ticketing system.
 *
 */
@SuppressWarnings("ConstantConditions")
public class GithubTicketBuilder  extends TicketBuilder<GithubTicketBuilder, GithubTicket, GithubTicketSystem> {
    private static final Logger logger = Logging.getLogger(GithubTicketBuilder.class.getName());

    /**
     * GithubTicketSystem.createTicket passes itself here as the parent whose URL, headers,
     * credentials and options create() reads.
     */
    protected GithubTicketBuilder(GithubTicketSystem parent) {
        super(parent);
    }

    /**
     * method returning the http client to use to create the request
     *
     * @return OkHttpClient instance
     */
    @SuppressWarnings("ConstantConditions")
    protected OkHttpClient getHttpClient() {
        // A new client is built on every call; because the method is protected, a subclass can
        // override it to supply another client.
        return new OkHttpClient();
    }

    /**
     * TicketBuilder method to create a ticket on Github.
     *
     * @return Created ticket instance
     */
    @Override
    public GithubTicket create() {
        logger.log(Level.FINEST, "starting Ticket creation from builder data");

        // initialize json serialization building blocks
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Body fields are added in place on this node and serialized once all optional parts are
        // in.
        ObjectNode body = mapper.createObjectNode();

        // add fields to json body
        if (title == null) {
            // The title is checked before anything else is built, so a builder without a title
            // never reaches the network.
            String msg = "mandatory field title not set before building ticket";
            logger.log(Level.SEVERE, msg);
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))  return null;
            else throw new AssertionException(msg);
        }
        if (description != null) {
            // The issue text is written under the JSON key "body"; null optional fields are left
            // out of the JSON entirely rather than sent as null.
            body.put("body", description);
            logger.log(Level.FINEST, "description set");
        }
        body.put("title", title);
        logger.log(Level.FINEST, "title set");
        if (assignees != null) {
            // Elements are copied one by one into a JSON array; a non-null but empty collection
            // still sends an empty array, e.g. labels = {} gives "labels": [].
            ArrayNode arrayNode = body.putArray("assignees");
            assignees.forEach(arrayNode::add);
            logger.log(Level.FINEST, "assignees set");
        }
        if (labels != null) {
            ArrayNode arrayNode = body.putArray("labels");
            labels.forEach(arrayNode::add);
            logger.log(Level.FINEST, "labels set");
        }

        // serialize json body
        String jsonBody;
        try {
            // Failure here is unlikely for a tree of plain strings, but it is handled with the
            // same null-or-throw rule as the other steps.
            jsonBody = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            String msg = "json serialization FAILED";
            logger.log(Level.SEVERE, msg);
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new SerializationException(e);
        }

        // http request building and execution
        OkHttpClient client = getHttpClient();
        // parent.baseUrl already ends in /repos/<owner>/<repo>/issues, as built by
        // GithubTicketSystemBuilder, so the POST targets the issue collection itself.
        Request.Builder builder = new Request.Builder()
                .url(parent.baseUrl)
                .addHeader("accept", parent.acceptHeader)
                .post(RequestBody.create(jsonBody, MediaType.get("application/json")));

        // Both name and key must be set; with only one of them the request goes out without an
        // Authorization header.
        if (parent.username != null && parent.apiKey != null) {
            builder.addHeader("Authorization", Credentials.basic(parent.username,
                    parent.apiKey)
            );
            logger.log(Level.FINEST, "added basic auth header with api token");
        }

        Response response;
        try {
            Request request = builder.build();
            // the encoded basic auth header contains the api key as well, so it is masked too
            String requestText = request.toString();
            String authorization = request.header("Authorization");
            if (authorization != null) requestText = requestText.replace(authorization, "SECRET");
            // Only the logged text is masked; the request executed below still carries the real
            // header.
            logger.log(Level.FINEST, String.format("created request:\n%s", parent.apiKey != null ? requestText
                    .replace(parent.apiKey, "SECRET") : requestText));
            response = client.newCall(request).execute();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "create request FAILED");
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new HttpReqeustException(e);
        }

        // Any status from 400 up counts as failure, while lower codes go on to parsing. The
        // response is closed before returning or throwing, and its status code is still read
        // afterwards for the exception.
        if (response.code() >= 400) {
            logger.log(Level.SEVERE, String.format("create request failed with response code %d", response.code()));
            response.close();
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new HttpResponseException(String.format("ticket creation failed, error response code %d",
                    response.code()), response.code());
        }
        logger.log(Level.FINEST, "response received\n");

        // unwrap response, deserialize and handle errors
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            logger.log(Level.SEVERE, "create request didn't deliver a body in response");
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new HttpResponseException("ticket creation failed, no response body", response.code());
        }

        GithubTicketResponse ticketResponse;
        try {
            // Unknown properties are ignored by the mapper configuration, so reply fields not
            // declared in GithubTicketResponse are skipped instead of failing the parse; bytes()
            // loads the whole body into memory.
            ticketResponse = mapper.readValue(responseBody.bytes(), GithubTicketResponse.class);
            logger.log(Level.FINEST, "parsed response to ticketResponse instance");
        } catch (IOException e) {
            logger.severe(String.format("parsing create response FAILED with: %s", e.getMessage()));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new DeserializationException(e);
        }

        // Conversion is delegated with parent passed along, so the new ticket is tied to the same
        // system that created it.
        return GithubTicket.fromTicketResponse(parent, ticketResponse);
    }
}
