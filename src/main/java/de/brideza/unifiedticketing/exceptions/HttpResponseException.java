package de.brideza.unifiedticketing.exceptions;

/**
 * Thrown when the backing API answers with an error status or without a body.
 */
public class HttpResponseException extends UnifiedticketingException {

    protected final int responseCode;

    /**
     * responseCode is a status of 400 or more, or the code of a reply that came without a body.
     */
    public HttpResponseException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    /**
     * @return the http status code of the failed response
     */
    public int getResponseCode() {
        return responseCode;
    }
}
