/*
 * Time-stamps documents at a stub TSA started once for the class, through each way SignedDocument
 * and TSASigner reach it: directly, through an explicit HTTP proxy, through proxy system
 * properties and through the default proxy selector. Each response is validated against its
 * document with TSRValidator, and it must fail against another document. The TSA certificate must
 * pass validateCertificate only after it has been stored in the database with the TSA flag.
 */
package com.fenvidor.utils.DigitalSignature;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.sql.DataSource;

import org.bouncycastle.tsp.TSPException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.TsaServer;

public class TimeStampTest {

    static TsaServer tsa;
    static String url;
    /** Nothing listens here: a request that reaches the TSA through it went through the proxy. */
    static String unreachableUrl = "http://localhost:9/tsa?sha1={sha1}&md5={md5}";

    @BeforeClass
    public static void startTsa() throws Exception {
        tsa = new TsaServer(0);
        // The URL carries the port the stub reports, since it was started with port 0.
        url = "http://localhost:" + tsa.getPort() + "/tsa?sha1={sha-1}";
    }

    @AfterClass
    public static void stopTsa() {
        tsa.stop();
    }

    private static void assertStampedOver(SignedDocument sd) throws Exception {
        // validateDocument throws when the token does not match the document, so returning
        // normally means the stamp covers it.
        assertTrue(sd.haveTimeStampSignature());
        new TSRValidator(sd).validateDocument();
    }

    @Test
    public void stampsDirectlyAndValidatesAgainstTheDocumentOnly() throws Exception {
        SignedDocument sd = new SignedDocument("document one".getBytes());
        sd.signHttpTsa(url, null);
        TSRValidator validator = new TSRValidator(sd);
        validator.validateDocument();
        // Without fractions the generation time prints as year-month-dayThour:minute:second; with
        // them the stub's tokens give a trailing ".0.0".
        assertTrue(validator.formatGenTime(false).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(validator.formatGenTime(true).endsWith(".0.0"));

        SignedDocument other = new SignedDocument("document two".getBytes());
        try {
            // Validating the raw response against the digest of "document two" must throw
            // TSPException, because the token covers "document one".
            new TSRValidator(sd.getTSRBytes(), other.getSHA1DigestBytes()).validateDocument();
            fail();
        } catch (TSPException expected) {
        }
    }

    @Test
    public void stampsThroughAnHttpProxy() throws Exception {
        SignedDocument sd = new SignedDocument("through a proxy".getBytes());
        // The stub's own port is given as proxy; since nothing listens on port 9, a valid stamp
        // shows the request went through the proxy.
        sd.signHttpTsa(unreachableUrl, "localhost", tsa.getPort());
        assertStampedOver(sd);
    }

    @Test
    public void stampsWithProxyFromSystemProperties() throws Exception {
        SignedDocument sd = new SignedDocument("system proxy".getBytes());
        // The properties are cleared in finally, so later tests connect directly even if stamping
        // throws.
        System.setProperty("proxySet", "true");
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(tsa.getPort()));
        try {
            sd.signHttpTsaWithProxyFromSystemSettings(unreachableUrl);
        } finally {
            System.clearProperty("proxySet");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertStampedOver(sd);
        // without proxySet the connection is direct
        sd.signHttpTsaWithProxyFromSystemSettings(url);
        assertStampedOver(sd);
    }

    @Test
    public void stampsWithDefaultProxySelector() throws Exception {
        byte[] doc = "default selector".getBytes();
        SignedDocument sd = new SignedDocument(doc);
        // The response comes from TSASigner and is put into the document with setTSRBytes, so the
        // same validation applies.
        sd.setTSRBytes(new TSASigner(doc).getTimeStampWithProxyDefaultSelektor(url));
        assertStampedOver(sd);
    }

    @Test
    public void tsaCertificateIsValidOnlyWhenStoredAsTsa() throws Exception {
        SignedDocument sd = new SignedDocument("certificate check".getBytes());
        sd.signHttpTsa(url, null);
        TSRValidator validator = new TSRValidator(sd);
        DataSource ds = TestSupport.database("tsa");
        TestSupport.bindJndi("jdbc/tsa", ds);

        // Stored with flags (true, false), which DBCertificatesTest shows are not listed as TSA,
        // so validateCertificate must throw IOException; the second store adds the same
        // certificate with the last flag set, and then it passes.
        DBCertificates.putCACert(ds, null, new X509CertExt(tsa.getCertificate().getEncoded()), true, false);
        try {
            validator.validateCertificate("jdbc/tsa", "");
            fail();
        } catch (IOException expected) {
        }
        DBCertificates.putCACert(ds, null, new X509CertExt(tsa.getCertificate().getEncoded()), false, true);
        validator.validateCertificate("jdbc/tsa", "");
    }
}
