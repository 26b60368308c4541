/*
 * Fixtures for the tests: fresh RSA keys, X.509 certificates from Bouncy Castle's v3 generator,
 * PKCS#12 keystore files, ZIP contents by name, an in-memory H2 database loaded from classpath
 * sql/certificates.sql, and JNDI bindings through the org.apache.naming context factory. Each call
 * makes new objects. Reusing a database name wipes that database, and reusing a JNDI name replaces
 * its binding, so tests sharing a name must not run at once.
 */
package com.fenvidor.utils.DigitalSignature;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.x500.X500Principal;
import javax.sql.DataSource;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.Streams;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.h2.jdbcx.JdbcDataSource;

/** Keys, certificates, keystores, an H2 database with the shipped schema, and JNDI for the tests. */
public class TestSupport {

    /**
     * 24 * 3600 * 1000 = 86,400,000 milliseconds; the long literal keeps multiples such as 365 *
     * DAY in long arithmetic, where int would overflow.
     */
    public static final long DAY = 24L * 3600 * 1000;

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // 2048-bit keys; X509CertExtTest expects "RSA (2048 Bits)".
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A certificate for subject, signed by the issuer's key; keyUsage 0 leaves the extension out. */
    public static X509Certificate certificate(KeyPair subject, String dn, KeyPair issuer, String issuerDn,
            long fromMillis, long toMillis, int keyUsage) throws Exception {
        // The "BC" name used below needs this provider; when it is already installed, addProvider
        // returns -1 and changes nothing, so repeated calls are harmless.
        Security.addProvider(new BouncyCastleProvider());
        X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
        // A nanosecond clock reading as serial, so certificates made in one run normally differ.
        cg.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        cg.setIssuerDN(new X500Principal(issuerDn));
        cg.setSubjectDN(new X500Principal(dn));
        cg.setNotBefore(new Date(fromMillis));
        cg.setNotAfter(new Date(toMillis));
        cg.setPublicKey(subject.getPublic());
        cg.setSignatureAlgorithm("SHA1withRSA");
        // The extension is marked critical; keyUsage is a bit mask of KeyUsage constants, and 0
        // leaves the extension out.
        if (keyUsage != 0) cg.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        return cg.generate(issuer.getPrivate(), "BC");
    }

    public static X509Certificate selfSigned(KeyPair kp, String dn) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from a day ago to a year ahead, so it is current, with digitalSignature and
        // nonRepudiation as the only usages.
        return certificate(kp, dn, kp, dn, now - DAY, now + 365 * DAY, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    }

    /** Writes a PKCS#12 keystore holding the key and its certificate under alias. */
    public static File pkcs12(File file, String alias, char[] password, KeyPair kp, X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty keystore; setKeyEntry on an unloaded KeyStore throws
        // KeyStoreException.
        ks.load(null, null);
        // The key entry uses the store password and a chain of just this one certificate.
        ks.setKeyEntry(alias, kp.getPrivate(), password, new Certificate[] { cert });
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ks.store(fos, password);
        }
        return file;
    }

    /** The entries of a ZIP file by name. */
    public static Map<String, byte[]> zipEntries(File zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                // Each entry is read whole into memory; two entries with one name would keep the
                // later one.
                entries.put(e.getName(), Streams.readAll(zf.getInputStream(e)));
            }
        }
        return entries;
    }

    /** A fresh in-memory H2 database in Oracle mode with the shipped certificate tables. */
    public static DataSource database(String name) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // for as long as the JVM runs; MODE=Oracle accepts Oracle-style SQL such as the sysdate
        // used in DBCertificatesTest.
        ds.setURL("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection()) {
            // Clears whatever an earlier test left under the same name before the schema script
            // runs.
            c.createStatement().execute("drop all objects");
            c.createStatement().execute("runscript from 'classpath:/sql/certificates.sql'");
        }
        return ds;
    }

    /** Binds ds under java:comp/env/name, as a servlet container would. */
    public static void bindJndi(String name, DataSource ds) throws NamingException {
        // Both properties are global to the JVM and stay set for later tests that create an
        // InitialContext.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
        InitialContext ic = new InitialContext();
        String path = "";
        // Each prefix is made a subcontext before the full name is bound: "jdbc/users" splits into
        // java:comp, env, jdbc and users, so java:comp, java:comp/env and java:comp/env/jdbc are
        // created, then java:comp/env/jdbc/users is bound.
        for (String part : ("java:comp/env/" + name).split("/")) {
            if (!path.isEmpty()) {
                try {
                    ic.createSubcontext(path);
                } catch (NamingException alreadyThere) {
                }
            }
            path += (path.isEmpty() ? "" : "/") + part;
        }
        // rebind replaces any object bound earlier under this name.
        ic.rebind(path, ds);
    }
}
