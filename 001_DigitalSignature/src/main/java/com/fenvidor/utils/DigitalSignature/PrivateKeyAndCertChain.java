package com.fenvidor.utils.DigitalSignature;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Container for private key and cert chain.
 */
public class PrivateKeyAndCertChain {
    /**
     * Plain holder. Either field is null when the keystore entry lacks it. The array is stored and
     * returned as the same reference, without copying.
     */
    private PrivateKey privateKey;
    private Certificate[] certificationChain;

    /**
     * Sets the private key.
     *
     * @param privateKey private key of the document signer
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Returns the private key of the document signer.
     *
     * @return private key of the document signer
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Sets the certificate chain.
     *
     * @param certificationChain certificate chain of the document signer
     */
    public void setCertificationChain(Certificate[] certificationChain) {
        this.certificationChain = certificationChain;
    }

    /**
     * Returns the certificate chain of the document signer.
     *
     * @return certificate chain of the document signer
     */
    public Certificate[] getCertificationChain() {
        return certificationChain;
    }
}
