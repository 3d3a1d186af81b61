package de.brideza.unifiedticketing.systems.gitlab;

import java.util.List;
import java.util.Set;

/**
 * <p>
 *     helper class serving as model to represent a created or fetched ticket on gitlab
 *     as a result.
 * </p>
 * <p>
 *     Most likely won't wrap all data that is sent from gitlab but
 *     at-least all required
 * </p>
 */
public class GitlabTicketResponse {

    public String state;

    public String title;

    public String description;

    public Set<String> labels;

    /**
     * Only reachable from the package or subclasses. Jackson can still call it reflectively when
     * it deserializes a reply.
     */
    protected GitlabTicketResponse() {}

    public int iid;

    public List<Assignee> assignees;

    /**
     * Holds a subset of the fields in each assignee object of the reply. Other fields are ignored
     * by the mapper's configuration.
     */
    protected static class Assignee {
        public int id;

        public String name;

        public String username;
    }
}
