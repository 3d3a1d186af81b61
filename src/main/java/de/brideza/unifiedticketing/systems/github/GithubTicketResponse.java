package de.brideza.unifiedticketing.systems.github;

import java.util.Set;

/**
 * Data class POJO used for deserialization of an JSON response to a Github API to a java object
 *
 */
@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "unused"})
public class GithubTicketResponse {
    public Set<Assignee> assignees;
    public String body;
    // Issue number, used as the id when fetching a single ticket.
    public int number;
    public Set<Label> labels;
    public String state;
    public String title;

    protected static class Label {
        public String name;
    }

    protected static class Assignee {
        public int id;
        public String login;
    }
}
