package de.brideza.unifiedticketing.core;

import de.brideza.unifiedticketing.exceptions.AssertionException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ticket builder represents the first step in the creation of a new ticket
 *
 * @param <B> extends {@link TicketBuilder} for proper generic propagation
 * @param <T> extends {@link Ticket} for return on final ticket creation phase
 * @param <TS> extends {@link TicketSystem} link as parent for returned ticket types
 */
public abstract  class TicketBuilder<B extends TicketBuilder, T extends Ticket, TS extends TicketSystem> {
    /**
     * Default Logger for TicketBuilders
     */
    private static Logger logger = Logging.getLogger(TicketBuilder.class.getName());

    /**
     * The ticket system on which parent the create ticket instance will be transferred after creation
     */
    public final TS parent;

    /**
     * Set on users as ticket assignees, depending on the backing API the list size may be important
     */
    protected Set<String> assignees;

    /**
     * Description of ticket
     */
    protected String description;

    /**
     * labels to add to the ticket
     */
    protected Set<String> labels;

    /**
     * Ticket title
     */
    protected String title;

    /**
     * Default constructor for every specific TicketBuilder
     *
     * @param parent - reference to the TicketSystem where builder was created on
     */
    protected TicketBuilder(TS parent){
        // Same non-null parent rule as Ticket, enforced early so create() always has a system to
        // attach to.
        if(parent == null){
            logger.log(Level.SEVERE, "every ticket builder instance needs a belonging ticket system, but received null!");
            throw new AssertionException(String.format("Got null as parent ticket system on creating new %s", this.getClass().getSimpleName()));
        }
        this.parent = parent;
        logger.log(Level.FINEST, String.format("%s instantiated", this.getClass().getSimpleName()));
    }

    /**
     * take given assignees and fill the local variable
     *
     * @param assignees String array for which user will be assigned to ticket
     * @return {@link TicketBuilder}
     */
    @SuppressWarnings("unchecked")
    public B assignees(String... assignees){
        // Replaces, not appends: a second call throws away earlier assignees; calling with no
        // arguments leaves an empty set.
        this.assignees = new HashSet<>(Arrays.asList(assignees));
        return (B) this;
    }

    /**
     * Add description to ticket construction builder
     *
     * @param description String
     * @return TicketBuilder for Generic B base
     */
    @SuppressWarnings("unchecked")
    public B description(String description){
        this.description = description;
        logger.log(Level.FINEST, "description added to new Ticket");
        return (B) this;
    }

    /**
     * Sets labels on the new constructing ticket
     *
     * @param labels {@link Set} of labels attached to new issue as
     * @return TicketBuilder for Generic B base
     */
    @SuppressWarnings("unchecked")
    public B labels(Set<String> labels){
        // labels stays null until set, so create() implementations must cope with a null label
        // set.
        this.labels = labels;
        logger.log(Level.FINEST, "labels added to new Ticket");
        return (B) this;
    }

    /**
     * This function only transforms the labels Array to a HashSet
     * and calls {@link TicketBuilder#labels(Set)} with the transferd Set<String>
     *
     * @param labels {@link String} labels array to transform to labels Set
     * @return {@link TicketBuilder} this instance of TicketBuilder
     */
    @SuppressWarnings("unchecked")
    public B labels(String[] labels){
        logger.log(Level.FINEST, "transforming labels Array to Set");
        // A null array throws in Arrays.asList; duplicates collapse into one.
        return this.labels(new HashSet<>(Arrays.asList(labels)));
    }

    /**
     * Add title to ticket construction builder
     *
     * @param title String
     * @return TicketBuilder
     */
    @SuppressWarnings("unchecked")
    public B title(String title){
        this.title = title;
        logger.log(Level.FINEST, "title added to new Ticket");
        return (B) this;
    }

    /**
     * This method represents the builder final state and returns a new instance of Ticket. This method
     * also can be specifically be overwritten with a own missing element logic
     *
     * @return new {@link Ticket} instance
     */
    public abstract T create();
}
