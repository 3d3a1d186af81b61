package de.brideza.unifiedticketing.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Filter is a interface for question which tickets a user wants depending on some criteria
 *
 * @param <T> - {@link Ticket} - what exact ticket the Filter creates on execution
 * @param <F> - Filter - self referencing Generics to provide better builder handling
 */
public abstract class Filter<T extends Ticket, F extends Filter<?,?>> {
    /**
     * List of supported Filter Constraints in this and all its inheriting implementation
     */
    protected enum FilterNames {
        ASSIGNEEID,
        ASSIGNEENAME,
        DESCRIPTION_CONTAIN,
        DESCRIPTION_MATCH,
        IDS,
        LABELS,
        OPEN,
        PAGE,
        PAGINATION,
        TITLE_CONTAINS,
        TITLE_MATCH
    }

    /**
     * Default logger
     */
    private static Logger logger = Logging.getLogger(Filter.class.getName());

    /**
     * Holds all constraints already set on this filter instance
     */
    protected Map<String, Object> setFilters;

    /**
     * Internal initialization of class instance. For internal use only!
     */
    public Filter(){
        // Logging goes first, before any field is set, so only the runtime class name can be used
        // here, not the instance state.
        logger.log(Level.FINEST, String.format("%s request builder started", this.getClass().getSimpleName()));
        // Every filter starts with no constraints, so an unconfigured filter places no restriction
        // on get().
        this.setFilters = new HashMap<>();
        // -1 marks that get() has not run yet, which keeps it apart from a real result of zero
        // items.
        this.lastReceivedItemCount = -1;
    }

    /**
     * This variable represents the count of items returned from the last
     * call to {@link Filter#get()} if the API was queried previous to this operation.
     *
     * If there is no previous API call detectable {@link Filter#lastReceivedItemCount} will have a value of -1
     *
     * This variable represents only a approximation extracted from the result size of the last {@link Filter#get()} call
     * and will vary in depending on API behaviour when the return does not have the set per page count
     */
    protected int lastReceivedItemCount;

    /**
     * Gives you the count of items received by a .get() operation on this Filter instance
     *
     * This variable represents the count of items returned from the last
     * call to {@link Filter#get()} if the API was queried previous to this operation.
     *
     * If there is no previous API call detectable {@link Filter#lastReceivedItemCount} will have a value of -1
     *
     * This variable represents only a approximation extracted from the result size of the last {@link Filter#get()} call
     * and will vary in depending on API behaviour when the return does not have the set per page count
     *
     * @return int
     */
    public int getLastReceivedItemCount(){return lastReceivedItemCount;}

    /**
     * Only returns tickets which are assigned to a user with given id
     *
     * @param id {@link TicketAssignee} user
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F withAssigneeId(String id){
        // Assignee ids pile up in a Set, so calling this twice with the same id stores it once,
        // and different ids add to each other instead of replacing.
        addToSet(FilterNames.ASSIGNEEID, this.setFilters, id);
        return (F) this;
    }

    /**
     * Only tickets which are assigned to a user with given username
     *
     * @param name {@link TicketAssignee} existing user in backing system
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F withAssigneeName(String name){
        addToSet(FilterNames.ASSIGNEENAME, this.setFilters, name);
        return (F) this;
    }

    /**
     * Only return tickets which description contains the given substring
     *
     * @param substring substring for search
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F withDescriptionContain(String substring){
        // Single valued constraint: a second call overwrites the earlier substring under the same
        // key.
        this.setFilters.put(FilterNames.DESCRIPTION_CONTAIN.name(), substring);
        logger.log(Level.FINEST, String.format("added constraint: %s %s", FilterNames.DESCRIPTION_CONTAIN.name(), substring));
        return (F) this;
    }

    /**
     * Only return tickets which description matches Java regex
     *
     * @param regex String in java regex notation
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F withDescriptionMatch(String regex){
        // Single valued like the substring filter, so the last regex set wins; the pattern is
        // stored as given and not compiled here.
        this.setFilters.put(FilterNames.DESCRIPTION_MATCH.name(), regex);
        logger.log(Level.FINEST, String.format("added constraint: %s %s", FilterNames.DESCRIPTION_MATCH.name(), regex));
        return (F) this;
    }

    /**
     * Adds a new id to fetch from the backing API.
     * If ids are already in this filter instance the additional id is added to the IDS filter set.
     * For pagination see {@link Filter#setPage(int)} and {@link Filter#setPageSize(int)}
     *
     * @param id String id of a ticket
     * @return this FilterBuilder instance with applied filters
     */
    @SuppressWarnings("unchecked")
    public F withId(String id){
        // Ids are gathered in a Set, so duplicates fold into one entry and the order of the calls
        // is lost.
        addToSet(FilterNames.IDS, setFilters, id);
        return (F) this;
    }

    /**
     * Only returns tickets which are open
     *
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F isOpen(){
        // isOpen and isClosed share the OPEN key, so whichever of the two is called last decides
        // the state.
        this.setFilters.put(FilterNames.OPEN.name(), true);
        logger.log(Level.FINEST, String.format("added constraint: %s %s", FilterNames.OPEN.name(), true));
        return (F) this;
    }

    /**
     * Only returns tickets which are already not open or resolved,
     * done, closed or whatever they name it.
     *
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F isClosed(){
        // Writes false under the same key isOpen uses, so it overrides an earlier isOpen call.
        this.setFilters.put(FilterNames.OPEN.name(), false);
        logger.log(Level.FINEST, String.format("added constraint: %s %s", FilterNames.OPEN.name(), false));
        return (F) this;
    }

    /**
     * Only returns tickets which have a label with given name
     *
     * @param label - String
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F withLabel(String label){
        // Labels add up in a Set, so several calls ask for several labels and duplicates collapse.
        addToSet(FilterNames.LABELS, setFilters, label);
        return (F) this;
    }

    /**
     * Sets the pagination site that was queried next.
     *
     * @see Filter#setPageSize(int) for more details
     *
     * @param page {@link Integer}
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F setPage(int page){
        // The page number is stored as given, with no range check; zero or negative values reach
        // the subclass unchanged.
        this.setFilters.put(FilterNames.PAGE.name(), page);
        logger.log(Level.FINEST, String.format("set page: %d", page));
        return (F) this;
    }

    /**
     * Sets the pagination size of this request.
     *
     * Please note, that the backing API may not adhere this constraint!
     * For pagination see {@link Filter#setPageSize(int)} and {@link Filter#setPage(int)}
     *
     * @param size {@link Integer}
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F setPageSize(int size){
        // Size is stored without validation; as the doc notes, the backing API may still return a
        // different count.
        this.setFilters.put(FilterNames.PAGINATION.name(), size);
        logger.log(Level.FINEST, String.format("set pagination size: %d", size));
        return (F) this;
    }

    /**
     * Only return tickets which title contains the given substring
     *
     * @param substring substring for search
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F withTitleContain(String substring){
        // Overwrites any earlier title substring, since only one value is kept per key.
        this.setFilters.put(FilterNames.TITLE_CONTAINS.name(), substring);
        logger.log(Level.FINEST, String.format("added constraint: %s %s", FilterNames.TITLE_CONTAINS.name(), substring));
        return (F) this;
    }

    /**
     * Only return tickets which title matches Java regex
     *
     * @param regex String in java regex notation
     * @return {@link Filter}
     */
    @SuppressWarnings("unchecked")
    public F withTitleMatch(String regex){
        // Overwrites any earlier title regex, since only one value is kept per key.
        this.setFilters.put(FilterNames.TITLE_MATCH.name(), regex);
        logger.log(Level.FINEST, String.format("added constraint: %s %s", FilterNames.TITLE_MATCH.name(), regex));
        return (F) this;
    }

    /**
     * This returns the final list of tickets matching all constraints set on this builder
     * on execution.
     *
     * @see TicketSystem#hasDefaultPagination()
     * @return List of {@link Ticket}s or null if this operation errored and the {@link de.brideza.unifiedticketing.core.TicketSystem.ConfigurationOptions#RETURN_NULL_ON_ERROR} is true
     */
    public abstract List<T> get();

    /**
     * Helper method to add a new constraint to a given map
     * and if the key is not in the map create a new Set for this key.
     *
     * This map is intended to hold all filters constraints based on their names {@link FilterNames}
     *
     * @param filterName {@link FilterNames}
     * @param map Map with String as keys and arbitrary objects as values
     * @param newValue String to safe in a contained or created new Set<String>
     */
    protected static void addToSet(FilterNames filterName, final Map<String, Object> map, String newValue){
        logger.log(Level.FINEST, String.format("attempting to add new %s constraint", filterName.name()));
        Set<String> values;
        // Constraint values are stored under the enum name string, not under the enum, so every
        // lookup has to use name().
        if(map.containsKey(filterName.name())){
            logger.log(Level.FINEST, String.format("existing %s constraints found", filterName.name()));
            Object stored = map.get(filterName.name());
            // The map holds Object values, so a value that is not a Set can be found under a Set
            // key and has to be checked before the cast.
            if(stored instanceof Set){
                // The cast is unchecked: a Set that holds non-String elements is accepted here and
                // only fails later, when it is read.
                values = (Set<String>) stored;
            } else {
                // stored cannot be null here: a null value would fail the instanceof test and then
                // throw on getClass().
                logger.log(Level.WARNING, String.format("found filter object under key %s was not from Type %s but %s", filterName.name(), Set.class.getName(), stored.getClass().getName()));
                // The value that is not a Set is thrown away rather than converted, so whatever
                // constraint it held is lost.
                values = new HashSet<>();
                map.put(filterName.name(), values);
                logger.log(Level.INFO, String.format("replaced wrong typed filter object under key %s with new instance of type %s", filterName.name(), Set.class.getName()));
            }
        } else {
            logger.log(Level.FINEST, String.format("no previous %s constraints found", filterName));
            values = new HashSet<>();
            map.put(filterName.name(), values);
        }
        // The add goes into the Set held by the map, so the map sees the new value without another
        // put.
        values.add(newValue);
        logger.log(Level.FINEST, String.format("added constraint: %s %s", filterName.name(), newValue));
    }
}
