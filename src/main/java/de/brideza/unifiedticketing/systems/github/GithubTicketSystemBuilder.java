package de.brideza.unifiedticketing.systems.github;

import de.brideza.unifiedticketing.core.Logging;
import de.brideza.unifiedticketing.core.TicketSystemBuilder;
import de.brideza.unifiedticketing.exceptions.AssertionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builder instance to create GithubTicketSystem instances using the Builder behavioural pattern
 *
 */
public class GithubTicketSystemBuilder extends TicketSystemBuilder<GithubTicketSystemBuilder, GithubTicketSystem> {
    private static final Logger logger = Logging.getLogger(GithubTicketSystemBuilder.class.getName());

    /**
     * The default accept header asks for the v3 JSON media type; the other fields stay null until
     * set.
     */
    protected String acceptHeader = "application/vnd.github.v3+json", apiKey, owner, repo, username;
    /**
     * https is the default; only withHttp() or an "http" scheme in fromUri switches to plain http.
     */
    protected boolean https = true;

    public GithubTicketSystemBuilder() {
        logger.log(Level.FINEST, "Builder for Github System instance started");
    }

    /**
     * Builder method: Allows setting the user authentication information alternatively as a single GithubTicketSystem
     * wide held Github Basic Auth Authentication API token
     *
     * @param username Github username to use for basic auth authentication
     * @param apiKey Github API key (user password/PAT Token)
     * @return Modified builder instance, self
     */
    public GithubTicketSystemBuilder withAuthentication(String username, String apiKey) {
        this.username = username;
        this.apiKey = apiKey;
        logger.log(Level.FINEST, "set authentication values");
        return this;
    }

    /**
     * Builder method: Sets the http used protocol to be plain/unencrypted http AND NOT https instead of default https
     *
     * @return Modified builder instance, self
     */
    public GithubTicketSystemBuilder withHttp() {
        https = false;
        logger.log(Level.FINEST, "set http");
        return this;
    }

    /**
     * Builder method: Sets the used protocol to be https instead of unencrypted http
     *
     * @return Modified builder instance, self
     */
    public GithubTicketSystemBuilder withHttps() {
        https = true;
        logger.log(Level.FINEST, "set https");
        return this;
    }

    /**
     * Sets the repo owner in the builder instance, important for Github only, because the path of the GithubAPI contains
     * owner and repo. Necessary properties for Github API connection use
     *
     * @param owner Name of github user/organization
     * @return Modified builder instance
     */
    public GithubTicketSystemBuilder withOwner(String owner) {
        this.owner = owner;
        logger.log(Level.FINEST, String.format("set owner to %s", this.owner));
        return this;
    }

    /**
     * Sets the repo in the builder instance, important for Github only, because the path of the GithubAPI contains
     * owner and repo. Necessary properties for Github API connection use
     *
     * @param repo Name of github repository
     * @return Modified builder instance
     */
    public GithubTicketSystemBuilder withRepo(String repo) {
        this.repo = repo;
        logger.log(Level.FINEST, String.format("set repo to %s", this.repo));
        return this;
    }

    /**
     * Creates the Github ticketsystem instance from the properties
     *
     * @return newly creted Github ticketsystem instance
     */
    @Override
    public GithubTicketSystem build() {
        if (baseUrl == null || owner == null || repo == null) {
            String msg = "one of mandatory fields 'baseUrl', 'owner' or 'repo' missing!";
            throw new AssertionException(msg);
        }
        return new GithubTicketSystem(acceptHeader,
                String.format("%s://%s/repos/%s/%s/issues", https ? "https" : "http", baseUrl, owner, repo),
                username, apiKey);
    }
}
