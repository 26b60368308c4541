package com.fenvidor.utils.DigitalSignature;

/**
 * Result of signing: the PkiPath-encoded certification chain and the signature bytes.
 */
public class CertificationChainAndSignature {
    /**
     * The setters keep, and the getters hand out, the very arrays passed in, not copies.
     */
    private byte[] certChain;
    private byte[] signature;

    public void setCertChain(byte[] certChain) {
        this.certChain = certChain;
    }

    public byte[] getCertChain() {
        return certChain;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getSignature() {
        return signature;
    }
}
