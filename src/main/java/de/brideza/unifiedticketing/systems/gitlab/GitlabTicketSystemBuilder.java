package de.brideza.unifiedticketing.systems.gitlab;

import de.brideza.unifiedticketing.core.Logging;
import de.brideza.unifiedticketing.core.TicketSystemBuilder;
import de.brideza.unifiedticketing.exceptions.AssertionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 *     gitlab specific builder which is used to instantiate new
 *     GitlabTicketSystem instances.
 *     as gitlab specifies new urls by project they will have
 *     an own Ticketsystem instance for every project if not
 *     otherwise specified. To access at least one more project
 *     creating a new Ticketsystem instance is needed.
 *     Other than their non-gitlab-api counterparts this builder
 *     also differs in requested information which are gitlab
 *     specific.
 *     the api key is optional, otherwise mandatory information
 *     are the project id.
 * </p>
 *
 * @see TicketSystemBuilder the abstract superclass implementation
 */
public class GitlabTicketSystemBuilder
        extends TicketSystemBuilder<GitlabTicketSystemBuilder, GitlabTicketSystem> {

    private static Logger logger = Logging.getLogger(GitlabTicketSystemBuilder.class.getName());

    protected String apiKey;

    protected String apiVersion = "v4";

    /**
     * -1 is the marker for "not set" that build() checks. An explicitly passed -1 is therefore
     * treated as missing too.
     */
    protected int projectId = -1;

    /**
     * https is the default and is overridden only by withHttp().
     */
    protected boolean https = true;

    /**
     * initializes a new GitlabTicketSystemBuilder instance.
     * the api version defaults to "v4".
     * to use ssl out of the box this builder is initialized to use https
     * instead of http.
     * to create an anonymous ticketsystem instance (means without any
     * authentication or mutability) just don't pass an api key by
     * invoking {@link #withApiKey(String)}
     */
    public GitlabTicketSystemBuilder() {
        logger.log(Level.FINEST, "Builder for Gitlab System instance started");
    }

    /**
     * Use to add project API-Key.
     * The API key is sent as authentication header with the requests.
     *
     * If the api key is not delivered by this method, the resulting ticketsystem instance
     * is not able to perform mutability actions and defaults to mode 'anonymous'.
     * @param apiKey API-Token to access the gitlab API
     * @return this instance
     */
    @SuppressWarnings("UnusedReturnValue")
    public GitlabTicketSystemBuilder withApiKey(String apiKey) {
        this.apiKey = apiKey;
        logger.log(Level.FINEST, "set api key");
        return this;
    }

    /**
     * Use to build an instance which does general non secured http connections
     *
     * <b>Warning</b>: When using http, the protocol does not use ssl or tls.
     * Anyone who is able to listen the traffic between your device and the
     * gitlab server can read everything transferred, including the api key.
     *
     * Use http only, if you're really sure what you're doing.
     * We firmly recommend to set <code>https</code> instead.
     *
     * @return this instance
     */
    public GitlabTicketSystemBuilder withHttp() {
        this.https = false;
        logger.log(Level.FINEST, "set http");
        return this;
    }

    /**
     * Use to set whether ticketsystem instances should use https instead of http.
     * This only sets the connection protocol and does not contain any information
     * related to the custom ports, if these should be used at all.
     * @return this instance
     */
    @SuppressWarnings("UnusedReturnValue")
    public GitlabTicketSystemBuilder withHttps() {
        this.https = true;
        logger.log(Level.FINEST, "set https");
        return this;
    }

    /**
     * <p>
     * Use to add gitlab-specific project to which functionality wants to have access. This
     * has to be called before building, even if you already provided the project ID
     * in your baseUrl.
     * </p>
     * <p>
     *   Don't forget to provide the right project ID to the api key!
     * </p>
     *
     * @param projectId the project-id of the one project to which the newly built ticketsystem
     *                  instance should have access to. as defined by gitlab projectId need
     *                  to be numeric
     * @return this instance
     */
    @SuppressWarnings("UnusedReturnValue")
    public GitlabTicketSystemBuilder withProjectId(int projectId) {
        this.projectId = projectId;
        logger.log(Level.FINEST, "set project id to "+this.projectId);
        return this;
    }

    /**
     * <p>
     * overload of {@link #withProjectId(int)} and delivers exactly the same functionality.
     * this method differs from the original implementation only by using a String as parameter
     * instead of an int.
     * </p>
     *
     * @see #withProjectId(int)
     * @param projectId id of gitlab project which would be addressed by built ticketsystem instance.
     *           A String parsable as integer, otherwise an {@link AssertionException} is thrown.
     * @return this instance of builder
     */
    @SuppressWarnings("UnusedReturnValue")
    public GitlabTicketSystemBuilder withProjectId(String projectId) {
        try {
            // Parsing is delegated to the int overload, so both overloads share the -1 check in
            // build().
            return this.withProjectId(Integer.parseInt(projectId));
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, String.format("given String is not parsable to an integer projectId: %s", projectId));
            // This overload always throws on bad input and does not check RETURN_NULL_ON_ERROR.
            throw new AssertionException(e);
        }
    }


    @Override
    /**
     * forward the responsibility to build to the ticketsystem implementation.
     *
     * <b>
     *     be aware that a base url and a project id are mandatory
     * </b>
     *
     * @return a new instance of created instance of <code>GitlabTicketSystem</code>
     * @throws de.brideza.unifiedticketing.exceptions.AssertionException when base url or project id is not set.
     */
    public GitlabTicketSystem build() {
        // Both the base url and the project id must be set. The api key stays optional.
        if (this.baseUrl == null || this.projectId == -1) {
            logger.log(Level.SEVERE, "to build a GitlabTicketSystem instance at least a base url and projectId are needed!");
            throw new AssertionException("baseUrl or projectId are missing");
        }
        String uri = String.format(
                "%s://%s/api/%s/projects/%d",
                (this.https) ? "https" : "http",
                this.baseUrl,
                this.apiVersion,
                this.projectId
        );
        GitlabTicketSystem system = new GitlabTicketSystem();
        // The full project url is stored as the system's baseUrl, not the host alone.
        system.baseUrl = uri;
        system.apiKey = this.apiKey;
        logger.log(Level.FINEST, "created instance of "+system.getClass().getSimpleName()+" with baseUrl "+system.baseUrl);
        return system;
    }
}
