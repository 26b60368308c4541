package com.fenvidor.utils.DigitalSignature;

import com.fenvidor.utils.Base64Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of PKCS#12 (PFX, P12) digital signer,
 * working with SHA1withRSA algorithm.
 */
public class PKCS12DigitalSigner {
    /**
     * Standard JCA names: keystore type, certificate factory type, the PkiPath CertPath encoding
     * (a DER sequence of certificates), and the signature algorithm.
     */
    private static final String PKCS12_KEYSTORE_TYPE = "PKCS12";
    private static final String X509_CERTIFICATE_TYPE = "X.509";
    private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";
    private static final String DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";

    /**
     * Signs given document with SHA1withRSA, using user's private key and certificate (chain),
     * both taken from the PFX entry with the given alias.
     *
     * @param aDocument              document to be signed
     * @param aKeyStoreFilePath      path to the user's PKCS#12 (.PFX/.P12) file containing his/her private key and certificate/chain
     * @param aKeyStorePassword      password of the keystore and of the private key
     * @param aPrivateKeyAndCertName alias of the private key and certificate entry
     * @return encoded certification chain and the signature
     * @throws DigitalSignatureException
     */
    public static CertificationChainAndSignature signDocument(byte[] aDocument,
                                                              String aKeyStoreFilePath, char[] aKeyStorePassword,
                                                              String aPrivateKeyAndCertName)
            throws DigitalSignatureException {
        // Only an empty path gets this message. A null path throws NullPointerException here
        // instead of DigitalSignatureException.
        if (aKeyStoreFilePath.length() == 0) {
            StringBuilder errorMessage = new StringBuilder("It is mandatory to select a certificate keystore (.PFX or .P12 file)!");
            throw new DigitalSignatureException(errorMessage.toString());
        }

        KeyStore userKeyStore = null;
        PrivateKeyAndCertChain privateKeyAndCertChain = null;

        // A missing file, a wrong format and a wrong password all end in the same
        // DigitalSignatureException, with the original exception as its cause.
        try {
            userKeyStore = loadKeyStoreFromPFXFile(aKeyStoreFilePath, aKeyStorePassword);
        } catch (Exception ex) {
            StringBuilder errorMessage = new StringBuilder("Can not read certificate keystore file (")
                    .append(aKeyStoreFilePath).append(").")
                    .append("\nThe file is either not in PKCS#12 format")
                    .append(" (.P12 or .PFX) or is corrupted or the password is invalid.");

            throw new DigitalSignatureException(errorMessage.toString(), ex);
        }

        try {
            // The one password is used both to open the keystore and to recover the key entry.
            privateKeyAndCertChain = getPrivateKeyAndCertChain(userKeyStore, aKeyStorePassword, aPrivateKeyAndCertName);
        } catch (GeneralSecurityException gsex) {
            StringBuilder errorMessage = new StringBuilder(
                    "Can not extract certification chain and corresponding private key from the specified keystore file with given password. Probably the password is incorrect.");
            throw new DigitalSignatureException(errorMessage.toString(), gsex);
        }

        PrivateKey privateKey = privateKeyAndCertChain.getPrivateKey();
        // KeyStore.getKey returns null for an unknown alias, so a wrong alias is reported here
        // rather than by the catch above.
        if (privateKey == null) {
            StringBuilder errorMessage = new StringBuilder(
                    "Can not find the private key in the specified file ").append(aKeyStoreFilePath).append(".");
            throw new DigitalSignatureException(errorMessage.toString());
        }

        Certificate[] certChain = privateKeyAndCertChain.getCertificationChain();
        // getCertificateChain returns null when the alias is unknown or does not name a private
        // key entry.
        if (certChain == null) {
            StringBuilder errorMessage = new StringBuilder(
                    "Can not find neither certificate nor certification chain in the file ").append(aKeyStoreFilePath).append(".");
            throw new DigitalSignatureException(errorMessage.toString());
        }

        CertificationChainAndSignature signingResult = new CertificationChainAndSignature();
        try {
            // The chain is stored as raw PkiPath bytes, not Base64, in the keystore's order, which
            // normally puts the signer's certificate first.
            signingResult.setCertChain(encodeX509CertChain(certChain));
        } catch (CertificateException cee) {
            StringBuilder errorMessage = new StringBuilder(
                    "Invalid certification chain found in the file ").append(aKeyStoreFilePath).append(".");
            throw new DigitalSignatureException(errorMessage.toString());
        }
        try
        {
            // Signing runs only after the chain has been encoded, so a chain that cannot be
            // encoded fails before the key is used.
            byte[] digitalSignature = signDocument(aDocument, privateKey);
            signingResult.setSignature(digitalSignature);
        } catch (GeneralSecurityException gsex) {
            StringBuilder errorMessage = new StringBuilder("Error signing document.");
            throw new DigitalSignatureException(errorMessage.toString(), gsex);
        }

        return signingResult;
    }

    /**
     * Loads the PKCS#12 file contents into KeyStore object.
     *
     * @param aFileName PKCS#12 file name
     * @param password PFX password
     * @return resulting KeyStore object
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private static KeyStore loadKeyStoreFromPFXFile(String aFileName, char[] password) throws GeneralSecurityException, IOException {
        // The stream is closed by try-with-resources even when load fails on a bad password or
        // format.
        KeyStore keyStore = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE);
        try (FileInputStream keyStoreStream = new FileInputStream(aFileName)) {
            keyStore.load(keyStoreStream, password);
        }

        return keyStore;
    }

    /**
     * Finds and returns the specific PrivateKeyAndCertChain pair within the specified keystore.
     *
     * @param aKeyStore KeyStore object
     * @param password password for the key store
     * @param alias alias
     * @return PrivateKeyAndCertChain object describing the specified pair
     * @throws GeneralSecurityException
     */
    private static PrivateKeyAndCertChain getPrivateKeyAndCertChain(KeyStore aKeyStore, char[] password, String alias) throws GeneralSecurityException {
        // Neither lookup is checked here. Null results are passed on for signDocument to reject.
        Certificate[] certificationChain = aKeyStore.getCertificateChain(alias);
        PrivateKey privateKey = (PrivateKey) aKeyStore.getKey(alias, password);

        PrivateKeyAndCertChain result = new PrivateKeyAndCertChain();
        result.setPrivateKey(privateKey);
        result.setCertificationChain(certificationChain);

        return result;
    }

    /**
     * Encodes the given array of X.509 certificates as a PkiPath and returns it in Base64.
     *
     * @param aCertificationChain array of X.509 certificates
     * @return Base64 string representing the array of certificates
     * @throws CertificateException
     */
    private static String encodeX509CertChainToBase64(Certificate[] aCertificationChain) throws CertificateException {
        // Produces the same PkiPath bytes as encodeX509CertChain, then wraps them in Base64 text.
        List certList = Arrays.asList(aCertificationChain);
        CertificateFactory certFactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
        CertPath certPath = certFactory.generateCertPath(certList);
        
        byte[] certPathEncoded = certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);
        
        String base64encodedCertChain = Base64Utils.base64Encode(certPathEncoded);

        return base64encodedCertChain;
    }
    
    /**
     * Generates array of bytes, encoding the given array of X.509 certificates as a PkiPath.
     *
     * @param aCertificationChain array of X.509 certificates
     * @return byte array representing the array of certificates
     * @throws CertificateException
     */
    private static byte[] encodeX509CertChain(Certificate[] aCertificationChain) 
    	throws CertificateException 
    {
        // generateCertPath keeps the list order and throws CertificateException if any entry is
        // not an X.509 certificate.
        List certList = Arrays.asList(aCertificationChain);
        CertificateFactory certFactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
        CertPath certPath = certFactory.generateCertPath(certList);
        
        return certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);
    }

    /**
     * Signs the given document using the given private key.
     *
     * @param aDocument   document to be signed
     * @param aPrivateKey private key of the document signer
     * @return array of bytes containing the signature
     * @throws GeneralSecurityException
     */
    private static byte[] signDocument(byte[] aDocument, PrivateKey aPrivateKey) throws GeneralSecurityException {
        // Each call uses a new Signature instance, so no state is shared between calls. A non-RSA
        // key makes initSign throw InvalidKeyException. The signature is as long as the RSA
        // modulus, for example 256 bytes for a 2048-bit key.
        Signature signatureAlgorithm = Signature.getInstance(DIGITAL_SIGNATURE_ALGORITHM_NAME);
        signatureAlgorithm.initSign(aPrivateKey);
        signatureAlgorithm.update(aDocument);
        byte[] digitalSignature = signatureAlgorithm.sign();

        return digitalSignature;
    }
}
