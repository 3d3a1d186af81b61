/*
 * Holds the connection settings for one GitHub repository's issues endpoint (issues URL, accept
 * header, optional username and API key) and fetches single issues over HTTP. fromUri parses a
 * compact connection string into these settings through GithubTicketSystemBuilder. createTicket
 * and find hand this instance to a GithubTicketBuilder or GithubFilter, which read its fields for
 * their own requests. Request failures follow the RETURN_NULL_ON_ERROR option: null when it is
 * true, a specific exception otherwise.
 */
package de.brideza.unifiedticketing.systems.github;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.brideza.unifiedticketing.core.Logging;
import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.AssertionException;
import de.brideza.unifiedticketing.exceptions.DeserializationException;
import de.brideza.unifiedticketing.exceptions.HttpReqeustException;
import de.brideza.unifiedticketing.exceptions.HttpResponseException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Implementation of a ticket system interacting with Github API to manage tickets (Github Issues)
 *
 */
public class GithubTicketSystem extends TicketSystem<GithubTicket, GithubTicketSystem, GithubTicketBuilder, GithubFilter> {
    private static final Logger logger = Logging.getLogger(GithubTicketSystem.class.getName());

    /**
     * These final fields are read directly by GithubTicketBuilder in the same package; username
     * and apiKey stay null for anonymous instances.
     */
    protected final String acceptHeader;
    protected final String apiKey;
    protected final String username;

    /**
     * Factory method using regex to parse a connection string and set all parameters of a new ticketsystem
     *
     * @param uri connection information string to parse
     * @return newly created Github ticketsystem instance
     */
    public static GithubTicketSystem fromUri(String uri) {
        // Groups: 2 is the scheme, 3 the host with optional port, 5 the owner, 6 the repo, 8 and 9
        // the optional username and key. For "host:8080::own:rep:usr:tok" the groups are 3 =
        // "host:8080", 5 = "own", 6 = "rep", 8 = "usr" and 9 = "tok"; lazy matching makes the
        // first "::" end the host part.
        Pattern p = Pattern.compile("^((http|https):\\/\\/)?(.*?(:[0-9]+.*?)?)::(.*?):(.*?)(:(.*?):(.*?))?$");
        Matcher m = p.matcher(uri);
        if (!m.matches()) {
            String msg = "uri didn't match regex";
            logger.log(Level.SEVERE, msg);
            throw new AssertionException(msg);
        }

        GithubTicketSystemBuilder builder = new GithubTicketSystemBuilder();
        // Without a scheme the builder's default of https is kept; any scheme other than http
        // selects https.
        if (m.group(2) != null && m.group(2).length() > 0) {
            if (m.group(2).equalsIgnoreCase("http")) builder.withHttp();
            else builder.withHttps();
        }

        // Group 3 is empty for input like "::own:rep", which is rejected here before the builder
        // is given a base URL.
        if (m.group(3) == null || m.group(3).length() == 0) {
            String msg = "no base url identified in uri";
            throw new AssertionException(msg);
        }
        builder.withBaseUrl(m.group(3));
        if (m.group(5) == null || m.group(5).length() == 0){
            String msg = "no owner identified in uri";
            throw new AssertionException(msg);
        }
        builder.withOwner(m.group(5));
        if (m.group(6) == null || m.group(6).length() == 0){
            String msg = "no repo identified in uri";
            throw new AssertionException(msg);
        }
        builder.withRepo(m.group(6));
        // Credentials are used only when both parts are present; "host::own:rep" yields an
        // anonymous instance.
        if (m.group(8) != null && m.group(9) != null) builder.withAuthentication(m.group(8), m.group(9));
        else logger.log(Level.INFO, "no authentication given, creating anonymous instance");
        return builder.build();
    }

    /**
     * Anonymous form: with null username and key, no Authorization header is added to any request
     * this class or its builder makes.
     */
    protected GithubTicketSystem(String acceptHeader, String baseUrl) {
        this(acceptHeader, baseUrl, null, null);
    }

    protected GithubTicketSystem(String acceptHeader, String baseUrl, String username, String apiKey) {
        this.acceptHeader = acceptHeader;
        this.apiKey = apiKey;
        // baseUrl is the inherited field and receives the full issues collection URL, not just the
        // host.
        this.baseUrl = baseUrl;
        this.username = username;
    }

    @Override
    public GithubTicketBuilder createTicket() {
        return new GithubTicketBuilder(this);
    }

    @Override
    public GithubFilter find() {
        return new GithubFilter(this);
    }

    /**
     * method returning the http client to use to create the request
     *
     * @return OkHttpClient instance
     */
    @SuppressWarnings("ConstantConditions")
    protected OkHttpClient getHttpClient() {
        return new OkHttpClient();
    }

    /**
     * The id is appended as one more path segment, so id "42" requests <issues URL>/42, the
     * single-issue resource under the collection.
     */
    @Override
    public GithubTicket getTicketById(String id) {
        // initialize json serialization building blocks
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // set and configure request building block with parent and collected attributes
        Request.Builder requestBuilder = new Request.Builder().url(String.format("%s/%s",baseUrl, id))
                .addHeader("accept", acceptHeader).get();
        // As in ticket creation, both name and key are required for the basic auth header.
        if (username != null && apiKey != null) {
            requestBuilder.addHeader("Authorization", Credentials.basic(username, apiKey));
            logger.log(Level.FINEST, "added token authentication header");
        }

        // http request building and execution
        OkHttpClient client = getHttpClient();
        Response response;
        try {
            Request request = requestBuilder.build();
            // the encoded basic auth header contains the api key as well, so it is masked too
            String requestText = request.toString();
            String authorization = request.header("Authorization");
            if (authorization != null) requestText = requestText.replace(authorization, "SECRET");
            // Only the logged text is masked; the request executed next still carries the real
            // header.
            logger.log(Level.FINEST, String.format("created request:\n%s", apiKey != null ? requestText
                    .replace(apiKey, "SECRET") : requestText));
            response = client.newCall(request).execute();
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("get request FAILED with: %s", e.getMessage()));
            if (getConfigTrue(ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new HttpReqeustException(e);
        }

        // Any status from 400 up counts as failure; the status code is still read after close()
        // for the exception.
        if (response.code() >= 400) {
            logger.log(Level.SEVERE, String.format("request failed with response code %d", response.code()));
            response.close();
            if (getConfigTrue(ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new HttpResponseException(String.format("ticket query failed, error response code: %d",
                    response.code()), response.code());
        }
        logger.log(Level.FINEST, "response received\n");

        // unwrap response, deserialize and handle errors
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            logger.log(Level.SEVERE, "query didn't deliver a body in response");
            if (getConfigTrue(ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new HttpResponseException("ticket query failed, no response body", response.code());
        }

        GithubTicketResponse tr;
        try {
            // Unknown properties are ignored, so only the fields declared in GithubTicketResponse
            // are filled from the reply.
            tr = mapper.readValue(responseBody.bytes(), GithubTicketResponse.class);
            logger.log(Level.FINER, "parsed response body to ticketResponse instance");
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("parsing query response FAILED with: %s", e.getMessage()));
            if (getConfigTrue(ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            else throw new DeserializationException(e);
        }

        // The parsed reply is converted with this system as parent, matching how created tickets
        // are built.
        return GithubTicket.fromTicketResponse(this, tr);
    }

    @Override
    public boolean hasAssigneeSupport() {
        // Each capability flag here is a fixed true, so every feature these methods ask about is
        // reported as supported.
        return true;
    }

    @Override
    public boolean hasDefaultPagination() {
        return true;
    }

    @Override
    public boolean hasLabelSupport() {
        return true;
    }

    @Override
    public boolean hasPaginationSupport() {
        return true;
    }

    @Override
    public boolean hasReturnNullOnErrorSupport() {
        return true;
    }
}
