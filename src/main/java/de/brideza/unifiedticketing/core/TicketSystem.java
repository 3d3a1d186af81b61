package de.brideza.unifiedticketing.core;

import de.brideza.unifiedticketing.exceptions.AssertionException;
import de.brideza.unifiedticketing.systems.github.GithubTicketSystem;
import de.brideza.unifiedticketing.systems.gitlab.GitlabTicketSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TicketSystem is a base class for the generalized handles of Filter or TicketBuilder and Ticket's Depending on a backing system
 *
 * Check {@link de.brideza.unifiedticketing.systems} for a list of supported system
 *
 * Instances are created by {@link TicketSystem#fromUri(String) fromUri} or {@link TicketSystem#fromBuilder() fromBuilder}.
 *
 * @param <T> extends Ticket - how a ticket on the backing system looks like
 * @param <TS> extends TicketSystem - self-reference for builder like approach
 * @param <TB> extends TicketBuilder - what ticket builder is used to create a new ticket in the backing system
 * @param <F> extends Filter - how a filtering proposal by a end user should look like
 */
public abstract class TicketSystem<T extends Ticket, TS extends TicketSystem, TB extends TicketBuilder, F extends Filter> {

    /**
     * Different configuration flags for TicketSystem instances. These are used for internal behaviour operations of the framework
     *
     * Make sure that for all supported configuration option matching getters and setters are added to {@link TicketSystem} and to all inheritors of TicketSystem
     */
    public enum ConfigurationOptions {

        /**
         * If set to true all catched {@link Exception} s are dismissed and return null
         */
        RETURN_NULL_ON_ERROR;
    }
    /**
     * default logger
     */
    private static Logger logger = Logging.getLogger(TicketSystem.class.getName());

    /**
     * Consolidation helper for the creation of a system from a given URI
     *
     * @param uri Unified ticketing identifier
     * @return TicketSystem based on uri
     */
    public static TicketSystem fromUri(String uri){
        // Only the first segment must be exactly unifiedticketing, and group 3 takes the rest of
        // the text unchanged, colons included; for example "unifiedticketing:github:a:b" gives the
        // system "github" and the rest "a:b".
        Pattern pattern = Pattern.compile("^(unifiedticketing):([a-zA-Z0-9_]+):(.*)$");
        // A null uri throws a NullPointerException here, before any validation or logging runs.
        Matcher matcher = pattern.matcher(uri);

        if(matcher.matches()){
            // Matching the system id is case sensitive, so "GitHub" falls through to the error
            // branch.
            switch(matcher.group(2)){
                case "github":
                    return GithubTicketSystem.fromUri(matcher.group(3));
                case "gitlab":
                    return GitlabTicketSystem.fromUri(matcher.group(3));
                default:
                    logger.log(Level.SEVERE, String.format("Unknown system identifier: %s", matcher.group(2)));
                    throw new AssertionException(String.format("no supported system implementation found for %s", matcher.group(2)));
            }
        } else {
            logger.log(Level.SEVERE, "given URI not for unifiedticketing!");
            throw new AssertionException(String.format("URI %s not for unifiedticketing", uri));
        }
    }

    /**
     * RegisteredSystems Builder Class as an instance initialization point
     *
     * @return RegisteredSystems Singleton
     */
    public static RegisteredSystems fromBuilder(){
        // Always the same shared instance, whose methods hand out new builders.
        return RegisteredSystems.getInstance();
    }

    public String baseUrl;
    public String apiKey;
    public String username;
    public String password;

    /**
     * Internal runtime configuration is meant to toggle features at runtime.
     *
     * @see TicketSystem.ConfigurationOptions for options that are supported for TicketSystem or any child
     */
    protected Map<String, String> configuration;

    protected TicketSystem(){
        // An empty map means every option reads as unset, so getConfigTrue returns false by
        // default.
        this.configuration = new HashMap<>();
    }

    /**
     * Default setter for runtime configuration of the framework.
     *
     * This is meant to toggle features at runtime in the framework
     *
     * All Strings set for value are parsed directly to booleans with {@link Boolean#parseBoolean(String) parseBoolean}
     *
     * @param option This value needs an instance of the Enum on {@link ConfigurationOptions} to work properly
     * @param value String boolean equivalents are parsed and wrong ones are interpreted as being false
     * @return TS extends {@link TicketSystem} self-reference
     */
    @SuppressWarnings("unchecked")
    public TS config(ConfigurationOptions option, String value){
        // Stored as raw text; it is turned into a boolean only when read, through
        // Boolean.parseBoolean.
        this.configuration.put(option.name(), value);
        return (TS) this;
    }

    /**
     * Default boolean setter for runtime configuration. This is meant to toggle features at runtime in the framework
     *
     * @param option This value needs an instance of the Enum on {@link ConfigurationOptions} to work properly
     * @param value Boolean to toggle true or false. accounted in interpretation for internals
     * @return TS extends {@link TicketSystem} self-reference
     */
    @SuppressWarnings("unchecked")
    public TS config(ConfigurationOptions option, boolean value){
        // Goes through the String form, so true and false are stored as "true" and "false".
        return this.config(option, String.valueOf(value));
    }

    /**
     * This method checks internally if the wanted config flag was set to true
     *
     * @param option This value needs an instance of the Enum on {@link ConfigurationOptions} to work properly
     * @return false if not set or interpreted as false in interpretation
     */
    public boolean getConfigTrue(ConfigurationOptions option){
        // parseBoolean ignores case and returns false for null or any text other than "true", so
        // unset and garbage values both read as false.
        return Boolean.parseBoolean(this.configuration.get(option.name()));
    }

    /**
     * Get current value for option or if not set null to we can discern unset values from set values
     *
     * @param option This value needs an instance of the Enum on {@link ConfigurationOptions} to work properly
     * @return String value for option
     */
    public Object getConfigValue(ConfigurationOptions option){
        // Returns null for an unset option, which is the only way to tell unset apart from a value
        // set to false.
        return this.configuration.get(option.name());
    }

    /**
     * check if this instance has automatic pagination which can be configured or not.
     *
     * @return boolean - automatic pagination by the backing API mechanism is active
     */
    public abstract boolean hasDefaultPagination();

    /**
     * TicketSystem may not support pagination but fetch all remote every time a ticket must be retrieved serverside.
     * @return boolean true if there is pagination support for backing api
     */
    public abstract boolean hasPaginationSupport();

    /**
     * Some ticket systems don't support labels.
     *
     * @return boolean true if framework support labels as attachment to tickets
     */
    public abstract boolean hasLabelSupport();

    /**
     * As not all backing system instances may support multiple assignees this framework must support the case
     * of only having a limited ticket builder.
     * This method gives back if the TicketSystem framework user can assume assignees really are handled.
     *
     * @return boolean - does backing API and this framework support assignee handling on a per ticket creation base
     */
    public abstract boolean hasAssigneeSupport();

    /**
     * The ability to handle errors and dismiss them quietly.
     *
     * @return boolean true if return on error is supported
     */
    public abstract boolean hasReturnNullOnErrorSupport();

    /**
     * Returns a Builder instance where new tickets in update this backing system can be created
     *
     * @see TicketBuilder
     * @return TicketBuilder Instance
     */
    public abstract TB createTicket();

    /**
     * Framework dependant query builder
     *
     * @return F extends Filter
     */
    public abstract F find();

    /**
     * queries a Ticket with the given id from the backing system
     *
     * @param id String identifier of ticket desired
     * @return T extends Ticket - instance of this coming ticket system
     */
    public abstract T getTicketById(String id);

    /**
     * Convenience overload that only transfers
     * the integer value to the abstract and String based {@link TicketSystem#getTicketById(String)}
     *
     * @param id int identifier of ticket desired
     * @return T extends {@link Ticket} - instance of this coming ticket system
     */
    public T getTicketById(int id){
        logger.log(Level.FINEST, "transforming id to String");
        // For example 42 becomes "42"; negative ints are passed along as "-42" without any check.
        return this.getTicketById(String.valueOf(id));
    }

}
