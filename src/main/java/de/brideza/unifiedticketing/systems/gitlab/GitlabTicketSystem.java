package de.brideza.unifiedticketing.systems.gitlab;

import de.brideza.unifiedticketing.core.Logging;
import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.AssertionException;
import de.brideza.unifiedticketing.exceptions.UnifiedticketingException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ticketsystem implementation for the gitlab api.
 * {@link #getTicketById(String)} is redirected to the filter returned
 * by {@link #find()}.
 * a default pagination is applied by the gitlab api.
 *
 */
public class GitlabTicketSystem
        extends TicketSystem<GitlabTicket, GitlabTicketSystem, GitlabTicketBuilder, GitlabFilter>
{

    private static Logger logger =  Logging.getLogger(TicketSystem.class.getName());

    /**
     * Creates an instance from an uri.
     * @param uri an uri which holds data about server url. if no
     *            protocol is given, https is choosen as default.
     *            the uri should have following pattern:
     *            ([http(s)://]<b>url</b>[:port]:<b>projectId</b>[:apiKey]) where values in
     *            <b>bold</b> are required and values in brackets are optional. without
     *            the api key an anonymous instance is created, which is not able to
     *            perform mutability actions.
     * @return instance of {@link GitlabTicketSystem} which is built with the data
     *          provided by given uri
     */
    public static GitlabTicketSystem fromUri(String uri) {
        // Group 2 holds the protocol, group 3 the host including an optional port, group 5 the
        // numeric project id, and group 7 the api key after the last colon. The greedy ".*" in
        // group 3 takes as much as it can, so "host:8080:42" gives base "host:8080" and project
        // 42. With "host:42:key", however, the key is only captured if it is not all digits;
        // otherwise it is read as the project id.
        Pattern pattern = Pattern.compile("^((http|https):\\/\\/)?(.*(:[0-9]+.*)?):([0-9]+)(:(.*))?$");
        Matcher matcher = pattern.matcher(uri);
        if ( !matcher.matches() ) {
            logger.log(Level.SEVERE, "uri didn't match regex");
            throw new AssertionException("uri didn't match regex");
        }
        GitlabTicketSystemBuilder builder = new GitlabTicketSystemBuilder();
        // Without an explicit protocol the builder keeps its https default.
        if (matcher.group(2) != null && matcher.group(2).length() > 0) {
            if (matcher.group(2).equalsIgnoreCase("http"))
                builder.withHttp();
            else
                builder.withHttps();
        }
        if (matcher.group(3) == null || matcher.group(3).length() == 0) {
            logger.log(Level.SEVERE, "no base url identified in uri");
            throw new AssertionException("no base url found");
        }
        builder.withBaseUrl(matcher.group(3));
        if (matcher.group(5) == null || matcher.group(5).length() == 0) {
            logger.log(Level.SEVERE, "no project id identified in uri");
            throw new AssertionException("no project id found");
        }
        builder.withProjectId(matcher.group(5));
        // Group 6 includes the leading colon, so "host:42:" counts as having a key and passes the
        // empty group 7 as the api key.
        if (matcher.group(6) == null || matcher.group(6).length() == 0)
            logger.log(Level.INFO, "no api key identified in uri, creating anonymous instance");
        else
            builder.withApiKey(matcher.group(7));
        return builder.build();
    }



    /**
     * constructor only accessible within the package, e.g. by GitlabTicketSystemBuilder
     */
    protected GitlabTicketSystem() {
        logger.log(Level.FINEST, "GitLab Ticketsystem created");
    }

    @Override
    public GitlabTicketBuilder createTicket() {
        return new GitlabTicketBuilder(this);
    }

    @Override
    public GitlabFilter find() {
        return new GitlabFilter(this);
    }

    @Override
    public GitlabTicket getTicketById(String id) {
        logger.log(Level.FINER, "redirecting request to find method");
        // The lookup goes through the filter. A null result from the filter is passed straight
        // through as null.
        List<GitlabTicket> ret = this.find().withId(id).get();
        // The result must contain exactly one ticket. An empty list or several matches are both
        // treated as an error, which is subject to RETURN_NULL_ON_ERROR.
        if (ret == null)
            return null;
        else if (ret.size() != 1) {
            if (this.getConfigTrue(ConfigurationOptions.RETURN_NULL_ON_ERROR))
                return null;
            throw new UnifiedticketingException("more or less than 1 dedicated ticket found");
        } else {
            return ret.get(0);
        }
    }

    @Override
    public boolean hasAssigneeSupport() {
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
