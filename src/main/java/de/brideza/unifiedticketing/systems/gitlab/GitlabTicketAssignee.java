/*
 * Assignee built from a numeric id, stored as text, with null as the first base argument.
 */
package de.brideza.unifiedticketing.systems.gitlab;

import de.brideza.unifiedticketing.core.TicketAssignee;

public class GitlabTicketAssignee extends TicketAssignee {

    protected GitlabTicketAssignee(int id, String fullName, String username) {
        super(null, String.valueOf(id), fullName, username);
    }
}
