package de.brideza.unifiedticketing.exceptions;

/**
 * Thrown when a request to the backing API cannot be sent or answered.
 */
public class HttpReqeustException extends UnifiedticketingException {

    /**
     * The cause is the IOException of the HTTP call, e.g. a refused connection.
     */
    public HttpReqeustException(Throwable cause) {
        super(cause);
    }
}
