/*
 * Checks how a ticket system is obtained from a connection string or from the builder: which base
 * URL, protocol and API key result, and which incomplete, unknown or malformed inputs raise
 * AssertionException. A last test expects both systems to report label, assignee, pagination,
 * default pagination and null-on-error support.
 */
package de.brideza.unifiedticketing;

import de.brideza.unifiedticketing.core.TicketSystem;
import de.brideza.unifiedticketing.exceptions.AssertionException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectTest {

    @Test
    void fromUriReadsBaseUrlAndCredentials() {
        TicketSystem<?, ?, ?, ?> github = TicketSystem.fromUri("unifiedticketing:github:http://localhost:8000::octo:hello:user:token");
        assertEquals("http://localhost:8000/repos/octo/hello/issues", github.baseUrl);
        // Without a protocol the base defaults to https.
        assertEquals("https://api.github.com/repos/octo/hello/issues",
                TicketSystem.fromUri("unifiedticketing:github:api.github.com::octo:hello").baseUrl);

        // The gitlab form is base, project id and API key, giving the v4 projects URL.
        TicketSystem<?, ?, ?, ?> gitlab = TicketSystem.fromUri("unifiedticketing:gitlab:http://localhost:8080:42:secret");
        assertEquals("http://localhost:8080/api/v4/projects/42", gitlab.baseUrl);
        assertEquals("secret", gitlab.apiKey);
    }

    @Test
    void fromUriRefusesForeignUnknownAndIncompleteUris() {
        // Expected refusals in order: wrong scheme prefix, unknown system name, github without
        // repo, gitlab without project id.
        assertThrows(AssertionException.class, () -> TicketSystem.fromUri("ticketing:github:localhost::o:r"));
        assertThrows(AssertionException.class, () -> TicketSystem.fromUri("unifiedticketing:jira:localhost:1"));
        assertThrows(AssertionException.class, () -> TicketSystem.fromUri("unifiedticketing:github:localhost::owner"));
        assertThrows(AssertionException.class, () -> TicketSystem.fromUri("unifiedticketing:gitlab:localhost"));
    }

    @Test
    void builderBuildsAndRefusesMissingFieldsOrProtocol() {
        assertEquals("http://host/repos/o/r/issues",
                TicketSystem.fromBuilder().github().withBaseUrl("host").withOwner("o").withRepo("r").withHttp().build().baseUrl);
        assertEquals("https://host/api/v4/projects/5",
                TicketSystem.fromBuilder().gitlab().withBaseUrl("host").withProjectId("5").build().baseUrl);

        // A missing repo or project id fails at build(), as does a project id without base URL,
        // while a non-numeric project id or a base URL that includes the protocol fails as soon as
        // it is set.
        assertThrows(AssertionException.class, () -> TicketSystem.fromBuilder().github().withBaseUrl("host").withOwner("o").build());
        assertThrows(AssertionException.class, () -> TicketSystem.fromBuilder().gitlab().withBaseUrl("host").build());
        assertThrows(AssertionException.class, () -> TicketSystem.fromBuilder().gitlab().withProjectId(1).build());
        assertThrows(AssertionException.class, () -> TicketSystem.fromBuilder().gitlab().withProjectId("one"));
        assertThrows(AssertionException.class, () -> TicketSystem.fromBuilder().github().withBaseUrl("https://host"));
    }

    @Test
    void bothSystemsReportTheirCapabilities() {
        for (String uri : new String[]{"unifiedticketing:github:host::o:r", "unifiedticketing:gitlab:host:1"}) {
            TicketSystem<?, ?, ?, ?> system = TicketSystem.fromUri(uri);
            assertTrue(system.hasLabelSupport() && system.hasAssigneeSupport() && system.hasPaginationSupport()
                    && system.hasDefaultPagination() && system.hasReturnNullOnErrorSupport());
        }
    }
}
