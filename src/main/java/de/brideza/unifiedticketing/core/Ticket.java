package de.brideza.unifiedticketing.core;

import de.brideza.unifiedticketing.exceptions.AssertionException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ticket is a generalized way to handle issues on the backing system
 *
 * Do NOT mistake tickets for API DTOs as this is not a one API call transform
 *
 * @param <TS> TicketSystem implementation
 * @param <T> specific child of Ticket for self-reference rules
 */
public abstract class Ticket<TS extends TicketSystem, T extends Ticket> {

    /**
     * Internal representation of all supported name of ticket attributes in this generalized representation.
     *
     * If names of this enum change names of every union creating implementation need to be adapted
     */
    protected enum FieldNames {
        ASSIGNEES,
        DESCRIPTION,
        ID,
        LABELS,
        OPEN,
        TITLE
    }

    /**
     * Internal logger instance
     */
    private static Logger logger = Logging.getLogger(Ticket.class.getName());

    /**
     * All tickets need a reference to their ticket system origin
     */
    protected TS parent;

    /**
     * Assignees of this ticket.
     */
    protected Set<TicketAssignee> assignees;

    /**
     * Attribute for description of ticket. Some systems and APIs support formatted text or markdown in tickets,
     * this framework will handle these as generalized text as in be transresistant to other plaintext systems
     */
    protected String description;

    /**
     * ID of ticket in the backing system.
     * There is not default size or scheme for these ids as every system might need different numbers.
     */
    protected String id;

    /**
     * Labels on ticket.
     */
    protected Set<String> labels;

    /**
     * noted if it is open or closed
     */
    protected boolean open;

    /**
     * Attribute for title of ticket.
     */
    protected String title;

    /**
     * Set on field names by outside set calls on properties
     * The setter need to manually write the names of the attributes they
     * accounted into this Set to identify which properties of this Ticket
     * instance need to be updated on the backing API
     */
    protected Set<String> updatedFields;

    /**
     * Internal default Ticket constructor.
     * This will automatically assign new lists
     * to every Set based attribute of this ticket ensuring no null pointer except on add()
     *
     * For internal use only!
     */
    protected Ticket(TS parent){
        // Rejecting null here keeps the rule that every ticket has a parent, which equals and
        // hashCode rely on.
        if(parent == null){
            logger.log(Level.SEVERE, "every ticket instance needs a belonging ticket system, but received null!");
            throw new AssertionException(String.format("Got null as parent ticket system on creating new %s", this.getClass().getSimpleName()));
        }
        this.assignees = new HashSet<>();
        this.labels = new HashSet<>();
        // New tickets count as open until a subclass or close() says otherwise.
        this.open = true;
        this.parent = parent;
        this.updatedFields = new HashSet<>();
    };

    /**
     * Gives you a set of all assignees for this ticket. If there is no being null
     *
     * @return Set {@link TicketAssignee}
     */
    public Set<? extends TicketAssignee> getAssignees(){
        // assignees is protected and can be set to null by a subclass, so callers get an empty set
        // instead of null.
        if(this.assignees == null){
            return new HashSet<>();
        }
        // Returns the live set, not a copy, so changes made by the caller skip updatedFields and
        // are not marked for save.
        return this.assignees;
    }

    /**
     * Adds new assignee to this ticket.
     *
     * @param asignee String represent existing user on backing system
     * @return T
     */
    @SuppressWarnings("unchecked")
    public abstract T addAssignee(String asignee);

    /**
     * Removes every assignee of this ticket and marks the assignees for update
     *
     * @return T
     * @see Ticket#save() for persisting the state of the ticket on backing system
     */
    @SuppressWarnings("unchecked")
    public T clearAssignees(){
        // Throws a NullPointerException if a subclass has set assignees to null, because there is
        // no guard like the one in getAssignees.
        this.assignees.clear();
        this.updatedFields.add(FieldNames.ASSIGNEES.name());
        return (T) this;
    }

    /**
     * Removes an exact assignee from this ticket.
     *
     * @param assignee String represent existing user on backing system
     *
     * @return T
     */
    @SuppressWarnings("unchecked")
    public abstract T removeAssignee(String assignee);

    /**
     * Gives back the description, may be null or an empty String
     *
     * @return String
     */
    public String getDescription(){
        return this.description;
    }

    /**
     * Overwrite or set description for ticket
     *
     * @param description String
     * @return T - self-reference for builder like approach
     */
    @SuppressWarnings("unchecked")
    public T setDescription(String description){
        this.description = description;
        // Marks the field by enum name, so a save() implementation can send only the fields that
        // changed.
        this.updatedFields.add(FieldNames.DESCRIPTION.name());
        logger.log(Level.FINEST, String.format("[Ticket: %s] %s marked for update", this.id, FieldNames.DESCRIPTION.name()));
        return (T) this;
    }

    /**
     * Get the id of this ticket
     *
     * @return String
     */
    public String getId(){
        return this.id;
    }

    /**
     * Saves a single label in list of labels for api update and in local attribute
     *
     * @param label String
     * @return T - self-reference for builder like approach
     */
    @SuppressWarnings("unchecked")
    public T addLabel(String label){
        this.labels.add(label);
        this.updatedFields.add(FieldNames.LABELS.name());
        logger.log(Level.FINEST, String.format("[Ticket: %s] %s marked for update", this.id, FieldNames.LABELS.name()));
        return (T) this;
    }

    /**
     * This method gives back every label attached to the ticket and should never be null
     * unless a error occurred earlier and the ticket system was configured to return null on errors
     *
     * @return Set {@link Set} of labels attached to this Ticket or null when {@link de.brideza.unifiedticketing.core.TicketSystem.ConfigurationOptions#RETURN_NULL_ON_ERROR} ist set and a errors has occurred
     */
    public Set<String> getLabels(){
        return this.labels;
    }

    /**
     * Removes all labels from this ticket and adds only the labels given per Set
     *
     * @param labels Set {@link Set} of labels desired to set on this ticket
     * @return T - self-reference for builder like approach
     */
    @SuppressWarnings("unchecked")
    public T setLabels(Set<String> labels){
        // Keeps the caller's Set itself, so later changes the caller makes to it also change this
        // ticket's labels.
        this.labels = labels;
        this.updatedFields.add(FieldNames.LABELS.name());
        logger.log(Level.FINEST, String.format("[Ticket: %s] %s marked for update", this.id, FieldNames.LABELS.name()));
        return (T) this;
    }

    /**
     * Removes all labels from this ticket and adds only the labels given per Array.
     * This set method by array transforms the array to a Set and then passes it on set(Set) method
     *
     * @param labels Array String of labels desired to set on this ticket
     * @return T - self-reference for builder like approach
     */
    @SuppressWarnings("unchecked")
    public T setLabels(String[] labels){
        logger.log(Level.FINEST, String.format("[Ticket %s] transforming labels Array to Set", this.id));
        // A null array throws in Arrays.asList; duplicate entries collapse into one in the Set.
        return this.setLabels(new HashSet<>(Arrays.asList(labels)));
    }

    /**
     * gives back if the ticket is open
     *
     * @return boolean - true for open
     */
    public boolean isOpen() {
        return this.open;
    }

    /**
     * Upends the ticket ito open state
     *
     * @return T - self-reference for builder like approach
     * @see Ticket#save() for persisting the state of the ticket on backing system
     */
    @SuppressWarnings("unchecked")
    public T open(){
        // Marked even when the ticket is already open, so save() sends OPEN anyway.
        this.updatedFields.add(FieldNames.OPEN.name());
        this.open = true;
        logger.log(Level.FINEST, String.format("[Ticket: %s] %s marked for update", this.id, FieldNames.OPEN.name()));
        return (T) this;
    }

    /**
     * Downends the ticket into closed state
     *
     * @return T - self-reference for builder like approach
     * @see Ticket#save() for persisting the state of the ticket on backing system
     */
    @SuppressWarnings("unchecked")
    public T close(){
        this.updatedFields.add(FieldNames.OPEN.name());
        this.open = false;
        logger.log(Level.FINEST, String.format("[Ticket: %s] %s marked for update", this.id, FieldNames.OPEN.name()));
        return (T) this;
    }

    /**
     * TicketSystem instance this ticket was created for to query it from
     *
     * @return TS extends {@link TicketSystem}
     */
    public TS getParent(){return this.parent;}

    /**
     * Get title of this ticket
     *
     * @return String
     */
    public String getTitle(){
        return this.title;
    }

    /**
     * Overwrite or set title for ticket
     *
     * @param title String
     * @return T - self-reference for builder like approach
     */
    @SuppressWarnings("unchecked")
    public T setTitle(String title){
        // The field is marked whether or not the title really changes, including a change to null.
        this.updatedFields.add(FieldNames.TITLE.name());
        this.title = title;
        logger.log(Level.FINEST, String.format("[Ticket: %s] %s marked for update", this.id, FieldNames.TITLE.name()));
        return (T) this;
    }

    /**
     * Persists changes on the object into the backing system
     *
     * @see de.brideza.unifiedticketing.core.Ticket
     * @return T
     */
    @SuppressWarnings("unchecked")
    public abstract T save();

    /**
     * Default equals method.
     * Two tickets are equal if they have the same id and the same parent ticket system instance.
     *
     * @param o Object to compare this too for equality
     * @return boolean true if the comparison was successful or false
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, not instanceof, so a subclass instance is never equal to its
        // parent-class instance.
        if (o == null || !Objects.equals(o.getClass(), this.getClass())) return false;

        Ticket<?,?> ticket = (Ticket<?,?>) o;

        // The parent is compared by reference, so the same id from two separate system instances
        // counts as two different tickets.
        return Objects.equals(this.id, ticket.id) && this.parent == ticket.parent;
    }

    /**
     * Generate hashcode of this object by id of ticket and its parent ticket system
     *
     * @return {@link Integer} hash
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals so that equal tickets hash the same; the parent's own
        // hashCode is used here.
        return Objects.hash(this.id, this.parent);
    }

    /**
     * Default toString
     *
     * @return {@link String}
     */
    @Override
    public String toString() {
        return "Ticket{" +
                "assignees: " + assignees +
                ", description='" + description + '\'' +
                ", id='" + id + '\'' +
                ", labels=" + labels +
                ", open=" + open +
                ", title='" + title + '\'' +
                '}';
    }
}
