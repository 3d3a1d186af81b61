package de.brideza.unifiedticketing.core;

import de.brideza.unifiedticketing.systems.github.GithubTicketSystemBuilder;
import de.brideza.unifiedticketing.systems.gitlab.GitlabTicketSystemBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class serves as the root for the builder pattern
 * Every implementation of the framework needs to create a builder method and add to here to create a better entry point
 */
public class RegisteredSystems {
    /**
     * Default Logger for class.
     */
    private static Logger logger = Logging.getLogger(RegisteredSystems.class.getName());

    /**
     * Singleton instance
     */
    private static RegisteredSystems instance = null;

    /**
     * Internal init
     */
    protected RegisteredSystems() {}

    /**
     * internal getter RegisteredSystems#fromBuilder on {@link TicketSystem}
     *
     * @return RegisteredSystems
     */
    protected static RegisteredSystems getInstance(){
        // This lazy check is not synchronized, so two threads that call it at the same time can
        // each build their own instance.
        if(instance == null){
            instance = new RegisteredSystems();
            logger.log(Level.FINEST,"Singleton instance created");
        }
        return instance;
    }

    /**
     * default Github builder init
     * @return {@link GithubTicketSystemBuilder}
     */
    public GithubTicketSystemBuilder github(){
        // Every call returns a fresh builder, so builders are never shared between callers.
        return new GithubTicketSystemBuilder();
    }

    /**
     * default Gitlab builder init
     * @return {@link GitlabTicketSystemBuilder}
     */
    public GitlabTicketSystemBuilder gitlab(){
        return new GitlabTicketSystemBuilder();
    }
}
