/*
 * Queries the issues endpoint under the parent's base URL and returns the matching tickets. Each
 * set filter becomes a query parameter, and the PRIVATE-TOKEN header is added when the parent has
 * an API key. The JSON array in the reply is parsed into GitlabTicketResponse items. TITLE_MATCH
 * and DESCRIPTION_MATCH are then applied locally as regexes, and each remaining item is turned
 * into a GitlabTicket. Every failure is logged at SEVERE, then either returns null
 * (RETURN_NULL_ON_ERROR set) or throws.
 */
package de.brideza.unifiedticketing.systems.gitlab;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.brideza.unifiedticketing.core.Filter;
import de.brideza.unifiedticketing.core.Logging;
import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.AssertionException;
import de.brideza.unifiedticketing.exceptions.DeserializationException;
import de.brideza.unifiedticketing.exceptions.HttpReqeustException;
import de.brideza.unifiedticketing.exceptions.HttpResponseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GitlabFilter extends Filter<GitlabTicket, GitlabFilter>{
    private static Logger logger = Logging.getLogger(GitlabFilter.class.getName());

    protected final GitlabTicketSystem parent;

    /**
     * The parent supplies baseUrl, apiKey and the RETURN_NULL_ON_ERROR setting used throughout
     * get().
     */
    protected GitlabFilter(GitlabTicketSystem parent) {
        this.parent = parent;
    }

    /**
     * A new client is created for each call to get().
     */
    protected OkHttpClient getHttpClient() {
        return new OkHttpClient();
    }
    @Override
    public List<GitlabTicket> get() {

        // Unknown JSON properties are ignored, so reply fields that GitlabTicketResponse lacks do
        // not fail parsing.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Request.Builder requestBuilder = new Request.Builder()
                .url(String.format("%s/issues", parent.baseUrl))
                .get();
        if (parent.apiKey != null) requestBuilder.addHeader("PRIVATE-TOKEN", parent.apiKey);

        // The request is built once only to get the base URL as an HttpUrl builder, so query
        // parameters can be appended to it.
        HttpUrl.Builder urlBuilder = requestBuilder
                .build()
                .url()
                .newBuilder();
        // URL filter
        for (Map.Entry<String, Object> mapEntry: setFilters.entrySet()) {
            String f = mapEntry.getKey();
            Object v = mapEntry.getValue();
            try {
                // Only the first element of the id set is sent, in the set's iteration order; an
                // empty set adds no parameter.
                if (f.equals(FilterNames.ASSIGNEEID.name())) {
                    ((Set<String>) v).stream().findFirst().ifPresent(value -> urlBuilder.addQueryParameter("assignee_id", value));
                }
                else if (f.equals(FilterNames.ASSIGNEENAME.name())) {
                    // Set values are joined with commas, e.g. {"u1","u2"} gives "u1,u2". An empty
                    // set reduces to nothing, so the parameter is sent with an empty value.
                    urlBuilder.addQueryParameter("assignee_username",
                            ((Set<String>) v).stream().reduce((u1, u2) -> u1 + "," + u2).orElse(""));
                }
                else if (f.equals(FilterNames.DESCRIPTION_CONTAIN.name())) {
                    urlBuilder.addQueryParameter("search",
                            (String) v);
                }
                else if (f.equals(FilterNames.DESCRIPTION_MATCH.name())) {
                    // Regex filters cannot be sent to the server; they are applied in the
                    // post-filter loop below.
                    logger.log(Level.FINE,
                            "Regex matching only possible after request | Filter: "
                                    + FilterNames.DESCRIPTION_MATCH.name());
                }
                else if (f.equals(FilterNames.IDS.name())) {
                    urlBuilder.addQueryParameter("iids", ((Set<String>) v).stream().reduce((id1, id2) -> id1 + "," + id2).orElse(""));
                }
                else if (f.equals(FilterNames.LABELS.name())) {
                    urlBuilder.addQueryParameter("labels", ((Set<String>) v).stream().reduce((l1, l2) -> l1 + "," + l2).orElse(""));
                }
                else if (f.equals(FilterNames.PAGE.name())) {
                    urlBuilder.addQueryParameter("page", String.valueOf(v));
                }
                else if (f.equals(FilterNames.PAGINATION.name())) {
                    urlBuilder.addQueryParameter("per_page", String.valueOf(v));
                }
                else if (f.equals(FilterNames.OPEN.name())) {
                    // true becomes state=opened and false becomes state=closed; with no OPEN
                    // filter, no state parameter is sent.
                    urlBuilder.addQueryParameter("state", ((Boolean) v) ? "opened" : "closed");
                }
                else if (f.equals(FilterNames.TITLE_CONTAINS.name())) {
                    // Both this and DESCRIPTION_CONTAIN use the same "search" parameter name, so
                    // setting both adds two search parameters.
                    urlBuilder.addQueryParameter("search", (String) v);
                }
                else if (f.equals(FilterNames.TITLE_MATCH.name())) {
                    logger.log(Level.FINE, "Regex matching only possible after request | " +
                            "Filter: " + FilterNames.TITLE_MATCH.name());
                }
                else {
                    logger.log(Level.WARNING, String.format("unrecognized filter key: %s", f));
                }
            } catch (ClassCastException e) {
                // With RETURN_NULL_ON_ERROR set, the filter of the wrong type is only skipped and
                // the query still runs without it.
                logger.log(Level.SEVERE, "Filter with key " + f +
                        " unexpectedly had type " + v.getClass().getName());
                if (!parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                    throw new AssertionException(e);
            }
        }
        // Swaps the base URL for the one that now carries all the query parameters.
        requestBuilder.url(urlBuilder.build());

        Response response;
        OkHttpClient client = getHttpClient();
        try {
            Request request = requestBuilder.build();
            // Every occurrence of the API key in the logged request text is replaced by SECRET, so
            // the token is kept out of the log.
            logger.log(Level.FINEST, String.format("created request:\n%s",
                    parent.apiKey != null ? request.toString().replace(parent.apiKey, "SECRET") :
                            request.toString()));

            response = client.newCall(request).execute();
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("get request FAILED with: %s", e.getMessage()));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new HttpReqeustException(e);
        }

        // Any status of 400 or above counts as failure. The response is closed before returning or
        // throwing; the code is still read afterwards for the message.
        if (response.code() >= 400) {
            logger.log(Level.SEVERE, String.format("request failed with response code %d",
                    response.code()));
            response.close();
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new HttpResponseException(String.format("ticket query failed, error response code: %d",
                    response.code()), response.code());
        }
        logger.log(Level.FINEST, "response received\n");
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            logger.log(Level.SEVERE, "query didn't deliver a body in response");
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new HttpResponseException("ticket query failed, no response body", response.code());
        }

        List<GitlabTicketResponse> ticketResponses;
        try {
            // The body is read fully into bytes and parsed as a JSON array. A body that is a
            // single object, not an array, raises an IOException and takes the deserialization
            // error path.
            ticketResponses = mapper.readValue(responseBody.bytes(), new TypeReference<List<GitlabTicketResponse>>(){});
            logger.log(Level.FINER, "parsed response body to ticketResponse list instance");
            logger.log(Level.FINEST, String.format("found %d items pre post-filter", ticketResponses.size()));
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("parsing query response FAILED with: %s", e.getMessage()));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new DeserializationException(e);
        }

        // Records the count before regex post-filtering, so it reflects what the server delivered,
        // not the size of the returned list.
        lastReceivedItemCount = ticketResponses.size();

        // query post-filter (filters that need regex matching)
        Stream<GitlabTicketResponse> ticketStream;
        logger.log(Level.FINER, "starting query post filter");
        // Stream filters are lazy. Each one added in the loop runs only when the stream is
        // collected into the result.
        ticketStream = ticketResponses.stream();
        for (Map.Entry<String, Object> entry : setFilters.entrySet()) {
            String f = entry.getKey();
            Object v = entry.getValue();
            try {
                if (f.equals(FilterNames.DESCRIPTION_MATCH.name())) {
                    // String.matches must match the whole description: "fix" does not match "fix
                    // login", while ".*fix.*" does. Tickets with a null description are always
                    // dropped by this filter.
                    ticketStream = ticketStream.filter(t -> t.description != null && t.description.matches((String) v));
                }
                else if (f.equals(FilterNames.TITLE_MATCH.name())) {
                    // Unlike the description filter, the title is not checked for null before
                    // matching.
                    ticketStream = ticketStream.filter(t -> t.title.matches((String) v));
                }
            } catch (ClassCastException e) {
                logger.log(Level.SEVERE, "Filter with key " + f +
                        " unexpectedly had type " + v.getClass().getName());
            }
        }
        logger.log(Level.FINER, "post-filter finished");
        // build result
        List<GitlabTicket> ret = ticketStream.map(t -> GitlabTicket.fromTicketResponse(parent, t)).collect(Collectors.toList());
        logger.log(Level.FINEST, String.format("remaining items: %d", ret.size()));
        return ret;
    }

}
