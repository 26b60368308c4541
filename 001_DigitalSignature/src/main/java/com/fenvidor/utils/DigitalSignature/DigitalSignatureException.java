package com.fenvidor.utils.DigitalSignature;

/**
 * Checked error of signing: an unreadable keystore, a missing key or chain, or a failed signature.
 */
public class DigitalSignatureException extends Exception {

    public DigitalSignatureException(String aMessage) {
        super(aMessage);
    }

    /**
     * Keeps the lower-level exception as the cause, so it shows in the stack trace.
     */
    public DigitalSignatureException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

}
