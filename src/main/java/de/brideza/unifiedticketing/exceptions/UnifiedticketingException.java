package de.brideza.unifiedticketing.exceptions;

/**
 * Base of all exceptions thrown by the framework.
 */
public class UnifiedticketingException extends RuntimeException {

    /**
     * Extends RuntimeException, so no subclass has to be declared or caught.
     */
    public UnifiedticketingException(String message) {
        super(message);
    }

    public UnifiedticketingException(Throwable cause) {
        super(cause);
    }
}
