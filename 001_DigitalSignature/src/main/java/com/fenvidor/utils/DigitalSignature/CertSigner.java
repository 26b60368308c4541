package com.fenvidor.utils.DigitalSignature;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Wygenerowanie certyfikatu X509 podpisanego przez CA ze wskazanego pliku pkcs12
 */
public class CertSigner {

    /**
     * Testowa sygnatura
     * @param args
     */
    public static void main( String[] args )
    {

        // Sample inputs for a console run. The keystore must hold a private key and a certificate
        // under this alias.
        String ksPath = "c:\\_warsztat\\certoper\\Examplerootca\\example-root-ca.p12";
        String alias = "infinite-root-ca";
        String inCertFileName = "c:\\_warsztat\\certoper\\Examplerootca\\example-dsapp-ca.cer";
        String outCertFileName = "c:\\_warsztat\\certoper\\Examplerootca\\example-dsapp-ca.signed.cer";
        char[] ksPassword = "KEYSTORE_PASSWORD".toCharArray();
        char[] keyPassword = "KEY_PASSWORD".toCharArray();

        try {
            // Any failure is only printed, so the run ends normally even when nothing was signed.
            CertSigner.signCert(ksPath, alias, ksPassword, keyPassword, inCertFileName, outCertFileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Podpisanie certyfikatu certyfikatem wybranym ze wskazanego pliku pkcs12
     * @param ksPath Sciezka do pliku pkcs12 z ktorego pochodzi certyfikat wystawcy
     * @param alias Alias w pliku pkcs12, certyfikat ktorego ma byc uzyty do podpisania certyfikatu wejsciowego
     * @param ksPassword haslo do pliku
     * @param keyPassword haslo do klucza prywatnego
     * @param inCertFileName nazwa pliku wejsciowego
     * @param outCertFileName naza pliku wyjsciowego, podpisanego
     * @throws FileNotFoundException
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws SignatureException
     */
    public static void signCert( String ksPath, String alias, char[] ksPassword, char[] keyPassword, String inCertFileName,
            String outCertFileName) throws FileNotFoundException, KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException,
            NoSuchProviderException, SignatureException
    {
        // Declared outside the try so that the finally block closes whichever streams were opened,
        // even if a later open fails.
        InputStream ksInputStream = null;
        InputStream inCertStream = null;
        OutputStream outCertStream = null;
        try {
            ksInputStream = new FileInputStream ( ksPath );
            inCertStream = new FileInputStream ( inCertFileName );
            // Opening the output creates or truncates the file before signing starts, so a failed
            // signing leaves it empty or partial.
            outCertStream = new FileOutputStream ( outCertFileName );

            CertSigner.signCert(ksInputStream, alias, ksPassword, keyPassword, inCertStream, outCertStream);

        } finally {
            // Close errors are swallowed so that they never replace an exception thrown by the
            // signing itself.
            if ( ksInputStream != null ) try { ksInputStream.close(); } catch ( Exception e ) {}
            if ( inCertStream != null ) try {inCertStream.close(); } catch ( Exception e ) {}
            if ( outCertStream != null ) try { outCertStream.close(); } catch ( Exception e ) {}

        }

    }

    /**
     * Podpisanie certyfikatu certyfikatem wybranym z podanego strumienia pkcs12
     * @param ksInputStream strumien pkcs12 z ktorego pochodzi certyfikat wystawcy
     * @param alias Alias w pliku pkcs12, certyfikat ktorego ma byc uzyty do podpisania certyfikatu wejsciowego
     * @param ksPassword haslo do pliku
     * @param keyPassword haslo do klucza prywatnego
     * @param inCertStream strumien wejsciowy
     * @param outCertStream strumien wyjsciowy, podpisany
     * @throws FileNotFoundException
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws SignatureException
     */
    public static void signCert( InputStream ksInputStream, String alias, char[] ksPassword, char[] keyPassword, InputStream inCertStream,
            OutputStream outCertStream) throws FileNotFoundException, KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException,
            NoSuchProviderException, SignatureException
    {

        KeyStore store = KeyStore.getInstance ( "PKCS12" );
        // A wrong keystore password makes load throw IOException.
        store.load ( ksInputStream, ksPassword );
        // getKey returns null when the alias has no key entry. A wrong key password throws
        // UnrecoverableKeyException instead.
        PrivateKey pk = ( PrivateKey ) store.getKey ( alias, keyPassword );
        if ( pk == null ) {
            throw new KeyStoreException ( "No such private key" );
        }

        CertificateFactory factory = CertificateFactory.getInstance ( "X.509" );
        X509Certificate inCert = ( X509Certificate ) factory.generateCertificate ( inCertStream );
        // Only the to-be-signed part of the input is reused. Subject, public key, serial, validity
        // and extensions carry over, and the old signature is dropped.
        byte[] inCertBytes = inCert.getTBSCertificate ();
        X509Certificate issuerCert = ( X509Certificate ) store.getCertificate ( alias );
        // The new issuer is the signer's subject, so the output chains to the certificate under
        // this alias. The cast below relies on the JDK returning its internal X500Name here.
        Principal issuer = issuerCert.getSubjectDN ();
        // The signature algorithm is copied from the issuer's own certificate, so the private key
        // type must fit that algorithm.
        String issuerSigAlg = issuerCert.getSigAlgName ();

        X509CertInfo info = new X509CertInfo ( inCertBytes );
        info.set ( "issuer", ( sun.security.x509.X500Name ) issuer );
        X509CertImpl outCert = new X509CertImpl ( info );
        outCert.sign ( pk, issuerSigAlg );
        // Writes binary DER, not PEM text.
        outCertStream.write ( outCert.getEncoded () );

    }

}
