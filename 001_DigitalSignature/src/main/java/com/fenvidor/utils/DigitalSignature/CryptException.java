/*
 * Checked exception DigestUtil throws for an unknown digest algorithm, keeping the original as
 * cause.
 */
package com.fenvidor.utils.DigitalSignature;

public class CryptException extends Exception {

    public CryptException(String aMessage) {
        super(aMessage);
    }

    public CryptException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

}
