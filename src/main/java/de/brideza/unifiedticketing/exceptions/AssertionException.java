package de.brideza.unifiedticketing.exceptions;

/**
 * Thrown when an argument, a uri or a builder state breaks a rule of the framework.
 */
public class AssertionException extends UnifiedticketingException {

    public AssertionException(String message) {
        super(message);
    }

    /**
     * Used to wrap a ClassCastException when a filter value has an unexpected type.
     */
    public AssertionException(Throwable cause) {
        super(cause);
    }
}
