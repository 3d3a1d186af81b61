package de.brideza.unifiedticketing.core;

import de.brideza.unifiedticketing.exceptions.AssertionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Template to set up a ticket system builder. This allows for formalized and generalized construction of
 * TicketSystem implementations which specifics localized in their Builders
 *
 * @param <B> B is the extending builder class for self-reference
 * @param <TS> TS is the ticket system that is built
 */
public abstract class TicketSystemBuilder<B extends TicketSystemBuilder, TS extends TicketSystem> {

    private static Logger logger = Logging.getLogger(TicketSystemBuilder.class.getName());

    public String baseUrl;

    /**
     * Sets the base url of the backing system. The url must not start with a protocol.
     *
     * @param url String
     * @return - TicketSystemBuilder as a builder pattern
     */
    @SuppressWarnings("unchecked")
    public B withBaseUrl(String url){
        if(url.startsWith("http://") || url.startsWith("https://")){
            logger.log(Level.SEVERE, "base url not allowed to start with protocol!");
            throw new AssertionException(String.format("url %s started with protocol which is not allowed", url));
        }

        // Stored only after the prefix check, so a rejected call leaves the earlier baseUrl
        // unchanged.
        this.baseUrl = url;
        logger.log(Level.FINEST, "set base url to " + this.baseUrl);

        return (B) this;
    }

    /**
     * Internally configured method to build the {@link TicketSystem} instance to end
     *
     * @return configured instance of {@link TicketSystem}
     */
    public abstract TS build();
}
