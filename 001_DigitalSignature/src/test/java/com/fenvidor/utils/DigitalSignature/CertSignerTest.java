/*
 * Checks that CertSigner.signCert reissues a certificate under a CA whose key is read from a
 * PKCS#12 keystore. The test builds a self-signed CA and a self-signed user certificate, writes
 * the user one to a DER file, has it signed into a second file and reads that back. The result
 * must keep the user's subject and public key, name the CA as issuer and verify with the CA key.
 * An unknown alias must end in KeyStoreException.
 */
package com.fenvidor.utils.DigitalSignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertSignerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signsCertificateWithTheCaKeyFromPkcs12() throws Exception {
        KeyPair caKeys = TestSupport.keyPair();
        X509Certificate ca = TestSupport.selfSigned(caKeys, "CN=Example Root CA, O=Example");
        char[] pw = "capass".toCharArray();
        File ks = TestSupport.pkcs12(tmp.newFile("ca.p12"), "root-ca", pw, caKeys, ca);
        KeyPair userKeys = TestSupport.keyPair();
        X509Certificate user = TestSupport.selfSigned(userKeys, "CN=App, O=Example");
        File in = tmp.newFile("app.cer");
        try (FileOutputStream fos = new FileOutputStream(in)) {
            fos.write(user.getEncoded());
        }
        File out = new File(tmp.getRoot(), "app.signed.cer");

        // One password serves as both keystore and key password, because TestSupport.pkcs12
        // protects the file and the key entry with the same one.
        CertSigner.signCert(ks.getPath(), "root-ca", pw, pw, in.getPath(), out.getPath());

        X509Certificate signed;
        try (FileInputStream fis = new FileInputStream(out)) {
            signed = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fis);
        }
        assertEquals(ca.getSubjectX500Principal(), signed.getIssuerX500Principal());
        assertEquals(user.getSubjectX500Principal(), signed.getSubjectX500Principal());
        assertEquals(user.getPublicKey(), signed.getPublicKey());
        // verify throws instead of returning false, so a signature by any key but the CA's fails
        // the test here.
        signed.verify(ca.getPublicKey());

        try {
            CertSigner.signCert(ks.getPath(), "no-such-alias", pw, pw, in.getPath(), out.getPath());
            fail();
        } catch (KeyStoreException expected) {
        }
    }
}
