/*
 * Checks that X509CertExt gives the same certificate from a stream, from DER bytes and from Base64
 * text wrapped at 64 columns. It then checks the values derived from it: the unescaped common
 * name, the key info, the fingerprints, the plain-text and HTML descriptions with escaping, and
 * the key usage list in bit order. It also covers a certificate with no key usage or common name
 * that is not yet valid.
 */
package com.fenvidor.utils.DigitalSignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import com.fenvidor.utils.Base64Utils;

public class X509CertExtTest {

    @Test
    public void readsStreamBytesAndWrappedBase64AndDescribesTheCertificate() throws Exception {
        KeyPair kp = TestSupport.keyPair();
        // The DN escapes < and > with backslashes; the common name must come back without them,
        // and the HTML must escape <, > and &.
        X509Certificate x = TestSupport.selfSigned(kp, "CN=Jan \\<Kowalski\\> & Co, O=Example, C=PL");
        // A newline after every 64 characters, as in PEM bodies, so the String constructor must
        // accept line breaks.
        String b64 = Base64Utils.base64Encode(x.getEncoded()).replaceAll("(.{64})", "$1\n");

        X509CertExt fromStream = new X509CertExt(new ByteArrayInputStream(x.getEncoded()));
        X509CertExt fromB64 = new X509CertExt(b64);
        X509CertExt ext = new X509CertExt(x.getEncoded());
        assertEquals(x, fromStream.getCertificate());
        assertEquals(x, fromB64.getCertificate());

        assertEquals("Jan <Kowalski> & Co", ext.getCommonName());
        assertEquals("RSA (2048 Bits)", ext.getPublicKeyInfo());
        assertEquals(DigestUtil.getMessageDigest(x.getEncoded(), ':', "SHA1"), ext.getSha1Fingerprint());
        // 16 MD5 bytes give 32 hex digits plus 15 colons, 47 characters.
        assertEquals(47, ext.getMd5Fingerprint().length());

        String text = ext.toString();
        assertTrue(text, text.contains("\nPowszechna nazwa certyfikowanego podmiotu: Jan <Kowalski> & Co"));
        assertTrue(text.contains("\nOdcisk palca SHA-1: " + ext.getSha1Fingerprint()));
        // The plain-text description has a SHA-1 fingerprint line but no MD5 one.
        assertTrue(!text.contains("MD5"));

        ext.setLocalAlias("a'lias");
        String html = ext.toHTMLType1();
        // The alias is escaped too, with the apostrophe as &#39;.
        assertTrue(html, html.contains("<h1>Certyfikat o lokalnym aliasie \"a&#39;lias\"</h1>"));
        assertTrue(html.contains("<li>Nazwa certyfikatu (CN): Jan &lt;Kowalski&gt; &amp; Co"));
        assertTrue("no database section before it is loaded", !html.contains("Dane rozszerzone"));

        assertEquals("\nCertificate purposes (public key usages): "
                + "\n[digitalSignature] - verify digital signatures \n[nonRepudiation] - verify non-repudiation ",
                ext.describeUsage());
    }

    @Test
    public void certificateWithoutKeyUsageOrCommonNameAndNotYetValid() throws Exception {
        KeyPair kp = TestSupport.keyPair();
        // Starts 90 seconds ahead, so the certificate is not yet valid during the test and the
        // HTML shows a WARNING line.
        long later = System.currentTimeMillis() + 90000;
        X509CertExt ext = new X509CertExt(TestSupport.certificate(kp, "O=No Name", kp, "O=No Name", later, later + TestSupport.DAY, 0).getEncoded());
        assertNull(ext.getCommonName());
        assertTrue(ext.describeUsage().endsWith("\n[No purposes defined] "));
        assertTrue(ext.toHTMLType1().contains("<li class='WARNING'>Certyfikat uzyska ważność za "));
    }

    @Test
    public void keyUsageBitsAreReadInTheirOrder() throws Exception {
        KeyPair kp = TestSupport.keyPair();
        long now = System.currentTimeMillis();
        // describeUsage lists usages by bit position: keyCertSign is bit 5, cRLSign bit 6 and
        // decipherOnly bit 8, so they appear in that order.
        X509CertExt ext = new X509CertExt(TestSupport.certificate(kp, "CN=CA", kp, "CN=CA", now, now + TestSupport.DAY,
                KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.decipherOnly).getEncoded());
        assertEquals("\nCertificate purposes (public key usages): \n[keyCertSign] - verify signatures on certificates "
                + "\n[cRLSign] - verify signatures on CRLs \n[decipherOnly] - decipher during key agreement ", ext.describeUsage());
    }
}
