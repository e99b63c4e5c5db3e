package com.pelbevo.weldeto.util;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * <p>
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call getResult().
 */
public class IabException extends Exception {
    /**
     * Package-private so billing helpers in this package can read it directly.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        // Builds the exception with no underlying cause.
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // The result's message becomes the exception message. r must be non-null, since getMessage
        // is called on it before anything else.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }
}
