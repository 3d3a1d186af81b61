package de.brideza.unifiedticketing.exceptions;

/**
 * Thrown when a request body for the backing API cannot be written.
 */
public class SerializationException extends UnifiedticketingException {

    /**
     * The cause is the JsonProcessingException of the JSON writer.
     */
    public SerializationException(Throwable cause) {
        super(cause);
    }
}
