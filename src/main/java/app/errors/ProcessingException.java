/*
 * Checked exception that either carries no cause or wraps one given cause.
 */
package app.errors;

public class ProcessingException extends Exception {
    public ProcessingException() {
    }

    public ProcessingException(final Throwable cause) {
        super(cause);
    }
}
