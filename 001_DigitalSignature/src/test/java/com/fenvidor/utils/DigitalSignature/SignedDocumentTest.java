/*
 * Covers SignedDocument with a PKCS#12 key. One self-signed key and a small XML file are made once
 * for the class. A signed document is checked through its description, an independent SHA1withRSA
 * verification, its PkiPath chain and the four entries of its ZIP. The messages of signPKCS12 are
 * checked for a wrong password, an empty keystore path and an unknown alias.
 */
package com.fenvidor.utils.DigitalSignature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignedDocumentTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built once in keys() and shared by every test, so no test may change the file or the
     * keystore.
     */
    static final char[] PASSWORD = "secret".toCharArray();
    static X509Certificate cert;
    static File keyStore;
    static File doc;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPair kp = TestSupport.keyPair();
        cert = TestSupport.selfSigned(kp, "CN=Signer, O=Example, C=PL");
        keyStore = TestSupport.pkcs12(tmp.newFile("signer.p12"), "signer", PASSWORD, kp, cert);
        doc = tmp.newFile("order.xml");
        Files.write(doc.toPath(), "<order id='1'/>".getBytes());
    }

    @Test
    public void signsDescribesAndSavesToZip() throws Exception {
        SignedDocument sd = new SignedDocument(doc.getPath());
        sd.signPKCS12(keyStore.getPath(), PASSWORD, "signer");
        // Any bytes are accepted as the TSR here; the test only expects them back unchanged in the
        // ZIP.
        sd.setTSRBytes(new byte[] { 1, 2, 3 });

        String description = sd.describeDocument();
        // "<order id='1'/>" is 15 bytes, which is the size shown; description lines are joined
        // with "<br>".
        assertTrue(description, description.startsWith("Name: order.xml, size: 15.<br>Signed: true<br>"));
        assertTrue(description, description.contains("SHA1 fingerprint: " + sd.getSHA1Digest(':')));

        // Verification uses plain JCA with SHA1withRSA over the whole file, so signPKCS12 must
        // sign the raw document bytes with that algorithm.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(Files.readAllBytes(doc.toPath()));
        assertTrue(verifier.verify(sd.getSignatureBytes()));
        CertPath chain = CertificateFactory.getInstance("X.509").generateCertPath(
                new java.io.ByteArrayInputStream(sd.getChainBytes()), "PkiPath");
        // The first certificate of the PkiPath chain must be the signer's.
        assertEquals(cert, chain.getCertificates().get(0));

        File zip = new File(tmp.getRoot(), "order.zip");
        // 9 is the deflate level, equal to Deflater.BEST_COMPRESSION.
        sd.saveToZip(zip.getPath(), 9);
        Map<String, byte[]> entries = TestSupport.zipEntries(zip);
        // Four entries: the document under its own name, plus SIGNATURE, CHAIN and TSR under
        // DIGISIGN-INF/<name>/.
        assertEquals(4, entries.size());
        assertArrayEquals(sd.getDocumentBytes(), entries.get("order.xml"));
        assertArrayEquals(sd.getSignatureBytes(), entries.get("DIGISIGN-INF/order.xml/SIGNATURE"));
        assertArrayEquals(sd.getChainBytes(), entries.get("DIGISIGN-INF/order.xml/CHAIN"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, entries.get("DIGISIGN-INF/order.xml/TSR"));
    }

    @Test
    public void unsignedDocumentIsDescribedWithoutSignature() throws Exception {
        // Built from bytes, the document has no file name, so "null" is printed; the size 2 is the
        // array length.
        assertEquals("Name: null, size: 2.<br>Signed: false<br>", new SignedDocument(new byte[2]).describeDocument());
    }

    @Test
    public void wrongPasswordAndMissingKeyStoreAreDigitalSignatureExceptions() throws Exception {
        SignedDocument sd = new SignedDocument(doc.getPath());
        try {
            sd.signPKCS12(keyStore.getPath(), "wrong".toCharArray(), "signer");
            fail();
        } catch (DigitalSignatureException expected) {
            assertTrue(expected.getMessage().contains("password is invalid"));
        }
        try {
            sd.signPKCS12("", PASSWORD, "signer");
            fail();
        } catch (DigitalSignatureException expected) {
            assertTrue(expected.getMessage().contains("mandatory"));
        }
        try {
            sd.signPKCS12(keyStore.getPath(), PASSWORD, "nobody");
            fail();
        } catch (DigitalSignatureException expected) {
            assertTrue(expected.getMessage().contains("private key"));
        }
        // Three failed attempts leave the document unsigned; a failure stores no partial
        // signature.
        assertTrue(!sd.isSigned());
    }
}
