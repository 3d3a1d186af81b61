/*
 * Runs a GitHub issue query in two stages. get() first turns the assignee name, label, open state,
 * page and page size filters of the shared filter map into query parameters on the repository's
 * issues URL and sends one GET request through the parent system's HTTP client, with basic auth
 * when both username and API key are set. It then parses the JSON array and narrows it in memory
 * by ids, assignee ids and title and description text or pattern, all of which must hold at once.
 * Errors throw, or return null when the parent is configured to return null on error.
 */
package de.brideza.unifiedticketing.systems.github;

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

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds the GitHub issues query from the set filters, sends it and narrows the result further
 * with the filters the GitHub list cannot ask for, client side.
 */
public class GithubFilter extends Filter<GithubTicket, GithubFilter> {
    private static final Logger logger = Logging.getLogger(GithubFilter.class.getName());

    /**
     * Source of the base URL, accept header, credentials, HTTP client and configuration used for
     * every request.
     */
    protected final GithubTicketSystem parent;

    protected GithubFilter(GithubTicketSystem parent) {
        this.parent = parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<GithubTicket> get() {
        // Unknown properties are ignored because the issue objects in the reply carry many more
        // fields than the response type maps.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Request.Builder requestBuilder = new Request.Builder()
                .url(parent.baseUrl)
                .addHeader("accept", parent.acceptHeader)
                .get();
        // Both values are needed; with only one of them set, the request goes out without an
        // Authorization header.
        if (parent.username != null && parent.apiKey != null) {
            requestBuilder.addHeader("Authorization", Credentials.basic(parent.username, parent.apiKey));
            logger.log(Level.FINEST, "added token authentication header");
        }

        // The base URL is parsed through a built request so that query parameters can be added to
        // it.
        HttpUrl.Builder urlBuilder = requestBuilder.build().url().newBuilder();
        // URL filter
        for (Map.Entry<String, Object> mapEntry : setFilters.entrySet()) {
            String f = mapEntry.getKey();
            Object v = mapEntry.getValue();
            try {
                if (f.equals(FilterNames.ASSIGNEENAME.name())) {
                    // GitHub filters by one assignee login only
                    ((Set<String>) v).stream().findFirst().ifPresent(value -> urlBuilder.addQueryParameter("assignee", value));
                }
                else if (f.equals(FilterNames.LABELS.name())) {
                    // All labels go into one comma separated value, e.g. the set of bug and
                    // backend becomes labels=bug,backend, in the set's iteration order.
                    urlBuilder.addQueryParameter("labels", ((Set<String>) v).stream().reduce((l1, l2) -> l1 + "," + l2).orElse(""));
                }
                else if (f.equals(FilterNames.OPEN.name())) {
                    urlBuilder.addQueryParameter("state", ((Boolean) v) ? "open" : "closed");
                }
                else if (f.equals(FilterNames.PAGE.name())) {
                    urlBuilder.addQueryParameter("page", String.valueOf(v));
                }
                else if (f.equals(FilterNames.PAGINATION.name())) {
                    urlBuilder.addQueryParameter("per_page", String.valueOf(v));
                }
                else {
                    // Only logged here; ids, assignee ids and the title and description filters
                    // are applied to the parsed list further down.
                    logger.log(Level.FINE, "Filter only possible after request | Filter: " + f);
                }
            } catch (ClassCastException e) {
                logger.log(Level.SEVERE, "Filter with key " + f +
                        " unexpectedly had type " + v.getClass().getName());
                // A value of the wrong type fails the whole query unless null-on-error is
                // configured, in which case that filter is just left out and the query still runs.
                if (!parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR))
                    throw new AssertionException(e);
            }
        }
        // GitHub lists only open issues by default, while an unconfigured filter places no restriction
        if (!setFilters.containsKey(FilterNames.OPEN.name())) urlBuilder.addQueryParameter("state", "all");
        requestBuilder.url(urlBuilder.build());

        Response response;
        try {
            Request request = requestBuilder.build();
            // the encoded basic auth header contains the api key as well, so it is masked too
            String requestText = request.toString();
            String authorization = request.header("Authorization");
            if (authorization != null) requestText = requestText.replace(authorization, "SECRET");
            logger.log(Level.FINEST, String.format("created request:\n%s", parent.apiKey != null ? requestText
                    .replace(parent.apiKey, "SECRET") : requestText));
            // execute() blocks until the reply arrives; an IOException here means no response at
            // all, such as a refused connection.
            response = parent.getHttpClient().newCall(request).execute();
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("get request FAILED with: %s", e.getMessage()));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new HttpReqeustException(e);
        }

        // Any 4xx or 5xx status counts as failure; the response is closed before returning or
        // throwing so its connection is released.
        if (response.code() >= 400) {
            logger.log(Level.SEVERE, String.format("request failed with response code %d", response.code()));
            response.close();
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new HttpResponseException(String.format("ticket query failed, error response code: %d",
                    response.code()), response.code());
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            logger.log(Level.SEVERE, "query didn't deliver a body in response");
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new HttpResponseException("ticket query failed, no response body", response.code());
        }

        List<GithubTicketResponse> ticketResponses;
        try {
            // bytes() reads the whole body into memory; the reply must be a JSON array, so a
            // single object or malformed text ends in the error branch.
            ticketResponses = mapper.readValue(responseBody.bytes(), new TypeReference<List<GithubTicketResponse>>(){});
            logger.log(Level.FINEST, String.format("found %d items pre post-filter", ticketResponses.size()));
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("parsing query response FAILED with: %s", e.getMessage()));
            if (parent.getConfigTrue(TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR)) return null;
            throw new DeserializationException(e);
        }

        // This count is taken before the client side filter, so it can be larger than the size of
        // the returned list.
        lastReceivedItemCount = ticketResponses.size();

        // query post-filter (filters the GitHub list cannot ask for)
        Stream<GithubTicketResponse> ticketStream = ticketResponses.stream();
        // Each matching entry wraps the stream in one more filter, so all set post-filters must
        // hold for a ticket to remain; e.g. ids 1, 2, 3 and 5 with assignee id 3, a title
        // containing Login and a description matching crash.* keep only issue 1 of the five in the
        // test list.
        for (Map.Entry<String, Object> entry : setFilters.entrySet()) {
            String f = entry.getKey();
            Object v = entry.getValue();
            try {
                if (f.equals(FilterNames.IDS.name())) {
                    Set<String> ids = (Set<String>) v;
                    // Ids are compared as strings against the issue number, the same number that
                    // becomes the ticket id.
                    ticketStream = ticketStream.filter(t -> ids.contains(String.valueOf(t.number)));
                }
                else if (f.equals(FilterNames.ASSIGNEEID.name())) {
                    Set<String> ids = (Set<String>) v;
                    // A ticket stays if any of its assignees has one of the ids; tickets without
                    // assignees are dropped.
                    ticketStream = ticketStream.filter(t -> t.assignees != null &&
                            t.assignees.stream().anyMatch(a -> ids.contains(String.valueOf(a.id))));
                }
                else if (f.equals(FilterNames.TITLE_CONTAINS.name())) {
                    String s = (String) v;
                    ticketStream = ticketStream.filter(t -> t.title != null && t.title.contains(s));
                }
                else if (f.equals(FilterNames.DESCRIPTION_CONTAIN.name())) {
                    String s = (String) v;
                    ticketStream = ticketStream.filter(t -> t.body != null && t.body.contains(s));
                }
                else if (f.equals(FilterNames.TITLE_MATCH.name())) {
                    String regex = (String) v;
                    // matches() needs the whole title to fit the pattern, so Login alone matches
                    // no longer title, while Login.* does.
                    ticketStream = ticketStream.filter(t -> t.title != null && t.title.matches(regex));
                }
                else if (f.equals(FilterNames.DESCRIPTION_MATCH.name())) {
                    String regex = (String) v;
                    ticketStream = ticketStream.filter(t -> t.body != null && t.body.matches(regex));
                }
            } catch (ClassCastException e) {
                // Unlike the first stage this only logs, whatever the configuration, and the
                // wrongly typed filter is left out.
                logger.log(Level.SEVERE, "Filter with key " + f +
                        " unexpectedly had type " + v.getClass().getName());
            }
        }
        // The stream is lazy, so the filters run here, as each remaining response is turned into a
        // ticket bound to the parent.
        List<GithubTicket> ret = ticketStream.map(t -> GithubTicket.fromTicketResponse(parent, t)).collect(Collectors.toList());
        logger.log(Level.FINEST, String.format("remaining items: %d", ret.size()));
        return ret;
    }
}
