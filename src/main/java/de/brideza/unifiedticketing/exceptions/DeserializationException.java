package de.brideza.unifiedticketing.exceptions;

/**
 * Thrown when a reply of the backing API cannot be read.
 */
public class DeserializationException extends UnifiedticketingException {

    /**
     * The cause is the IOException of the JSON reader.
     */
    public DeserializationException(Throwable cause) {
        super(cause);
    }
}
