/*
 * Holds one assignee as four immutable string values and gives it value semantics: two instances
 * are equal, hash alike and print alike exactly when all four values match, nulls included.
 */
package de.brideza.unifiedticketing.core;

import java.util.Objects;

/**
 * A user a ticket is assigned to. Each backing system fills only the values it knows, the rest stay null.
 */
public class TicketAssignee {

    public final String email;

    public final String id;

    public final String fullName;

    public final String username;

    public TicketAssignee(String email, String id, String fullName, String username) {
        this.email = email;
        this.id = id;
        this.fullName = fullName;
        this.username = username;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TicketAssignee)) return false;
        TicketAssignee that = (TicketAssignee) o;
        // Every value takes part, so an assignee that carries only a login is not equal to one
        // with the same login and a known id.
        return Objects.equals(email, that.email) &&
                Objects.equals(id, that.id) &&
                Objects.equals(fullName, that.fullName) &&
                Objects.equals(username, that.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(email, id, fullName, username);
    }

    @Override
    public String toString() {
        return "TicketAssignee{" +
                "email='" + email + '\'' +
                ", id='" + id + '\'' +
                ", fullName='" + fullName + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
