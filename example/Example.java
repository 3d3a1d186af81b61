import de.brideza.unifiedticketing.core.Ticket;
import de.brideza.unifiedticketing.core.TicketSystem;

/**
 * Runs the library's jobs against the system the given URI names, e.g. the stand-in stubs/IssueServer.java:
 * creates two tickets, finds the open ones with a label, fetches one, changes, closes and saves it,
 * then finds the closed ones.
 */
public class Example {
    public static void main(String[] args) {
        // args[0] must be a unifiedticketing uri, e.g. unifiedticketing:github:host::owner:repo;
        // started without arguments this throws.
        TicketSystem<?, ?, ?, ?> system = TicketSystem.fromUri(args[0]);

        Ticket<?, ?> first = system.createTicket().title("Login fails").description("500 on POST /login")
                .labels(new String[]{"bug", "backend"}).create();
        Ticket<?, ?> second = system.createTicket().title("Add dark mode").description("for the settings page")
                .labels(new String[]{"feature"}).create();
        System.out.println("created: " + first);
        System.out.println("created: " + second);

        System.out.println("open with label bug: " + system.find().isOpen().withLabel("bug").get());

        Ticket<?, ?> fetched = system.getTicketById(first.getId());
        System.out.println("fetched: " + fetched);

        // save() sends only the changed title, labels and state, and returns a new ticket read
        // from the reply; fetched keeps its old values.
        Ticket<?, ?> saved = fetched.setTitle("Login fails on empty password").addLabel("urgent").close().save();
        System.out.println("saved: " + saved);

        System.out.println("closed: " + system.find().isClosed().get());
    }
}
