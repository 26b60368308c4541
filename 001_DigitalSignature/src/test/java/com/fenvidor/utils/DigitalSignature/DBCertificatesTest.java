/*
 * Exercises DBCertificates against an in-memory H2 database loaded with the shipped schema.
 * Certificates are stored through each of the three entry points (a Connection, a DataSource, a
 * JNDI name). Their rows are then changed with plain SQL, and the listings and HTML reports are
 * checked. One test covers user certificates, filtered by user number and by the active flag. The
 * other covers CA certificates, of which only those stored with the last flag set are listed. The
 * schema is passed as empty, null, "PUBLIC" and "PUBLIC.", and every form is expected to reach the
 * same tables.
 */
package com.fenvidor.utils.DigitalSignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;

public class DBCertificatesTest {

    /**
     * Makes a self-signed certificate valid between the two instants and leaves out key usage
     * (keyUsage 0), so a test can place its validity before, around or after the current time.
     */
    private static X509CertExt cert(String cn, long fromMillis, long toMillis) throws Exception {
        KeyPair kp = TestSupport.keyPair();
        return new X509CertExt(TestSupport.certificate(kp, "CN=" + cn, kp, "CN=" + cn, fromMillis, toMillis, 0).getEncoded());
    }

    /**
     * Fails unless exactly one row changed, which catches a mistyped alias or a certificate that
     * was never stored.
     */
    private static void update(Connection c, String sql, String alias) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, alias);
            assertEquals(1, ps.executeUpdate());
        }
    }

    /**
     * Keys a listing by local alias; two entries with one alias would leave only the later one in
     * the map.
     */
    private static Map<String, X509CertExt> byAlias(ArrayList<X509CertExt> list) {
        Map<String, X509CertExt> m = new HashMap<String, X509CertExt>();
        for (X509CertExt c : list) m.put(c.getLocalAlias(), c);
        return m;
    }

    @Test
    public void userCertificatesAllAndActiveOnly() throws Exception {
        DataSource ds = TestSupport.database("users");
        TestSupport.bindJndi("jdbc/users", ds);
        long now = System.currentTimeMillis(), day = TestSupport.DAY;
        try (Connection c = ds.getConnection()) {
            // User 7 gets three certificates here and "waiting" below: two current, one
            // ("expired") that ended two days ago.
            DBCertificates.putUserCert(c, "", 7, cert("Approved", now - day, now + day), "approved");
            DBCertificates.putUserCert(c, "PUBLIC", 7, cert("Revoked", now - day, now + day), "revoked");
            DBCertificates.putUserCert(c, null, 7, cert("Expired", now - 3 * day, now - 2 * day), "expired");
        }
        DBCertificates.putUserCert(ds, null, 7, cert("Waiting", now - day, now + day), "waiting");
        // User 8's certificate must stay out of every user 7 listing.
        DBCertificates.putUserCert("jdbc/users", null, 8, cert("Other user", now - day, now + day), "other");
        try (Connection c = ds.getConnection()) {
            // Every certificate except "waiting" gets dopuszczenie_data of yesterday and
            // podpisano_aneks_tech = 1, so "waiting" alone lacks both.
            for (String alias : new String[] { "approved", "revoked", "expired", "other" }) {
                update(c, "update cert_def set dopuszczenie_data = sysdate - 1, podpisano_aneks_tech = 1 where local_alias = ?", alias);
            }
            // The info text holds angle brackets, so the report must escape it, as the "(key
            // &lt;lost&gt;)" check shows.
            update(c, "update cert_def set odwolanie_data = sysdate, odwolanie_info = 'key <lost>' where local_alias = ?", "revoked");
        }

        Map<String, X509CertExt> all;
        try (Connection c = ds.getConnection()) {
            // With the active flag false, all four of user 7's certificates come back: approved,
            // revoked, expired and waiting.
            all = byAlias(DBCertificates.listUserCerts(c, null, 7, false));
        }
        assertEquals(4, all.size());
        assertEquals("Revoked", all.get("revoked").getCommonName());
        assertTrue(all.get("approved").getDb_kod() > 0);

        // With the active flag true, only "approved" of the four passes; the other three differ
        // from it by an odwolanie_data, a past expiry and a missing dopuszczenie_data
        // respectively.
        ArrayList<X509CertExt> active = DBCertificates.listUserCerts(ds, "PUBLIC.", 7, true);
        assertEquals(1, active.size());
        assertEquals("approved", active.get(0).getLocalAlias());
        assertEquals("other", DBCertificates.listUserCerts("jdbc/users", "", 8, true).get(0).getLocalAlias());

        // Each status line is recognised by its li class: OK for approval and for the annex flag,
        // ALERT for revocation and expiry, WARNING for a missing approval or flag.
        String approved = all.get("approved").toHTMLType1();
        assertTrue(approved, approved.contains("<li class='OK'>Certyfikat dopuszczony do użycia z dniem: "));
        assertTrue(approved.contains("<li class='OK'>Certyfikat został zatwierdzony aneksem technicznym"));
        String revoked = all.get("revoked").toHTMLType1();
        assertTrue(revoked, revoked.contains("<li class='ALERT'>Certyfikat został odwołany z dniem: ") && revoked.contains("(key &lt;lost&gt;)"));
        String waiting = all.get("waiting").toHTMLType1();
        assertTrue(waiting.contains("<li class='WARNING'>Certyfikat nie został jeszcze dopuszczony do użycia"));
        assertTrue(waiting.contains("<li class='WARNING'>Certyfikat nie został zatwierdzony aneksem technicznym"));
        assertTrue(all.get("expired").toHTMLType1().contains("<li class='ALERT'>Certyfikat wygasł!"));
    }

    @Test
    public void caCertificatesListOnlyTsa() throws Exception {
        DataSource ds = TestSupport.database("ca");
        TestSupport.bindJndi("jdbc/ca", ds);
        long now = System.currentTimeMillis();
        try (Connection c = ds.getConnection()) {
            DBCertificates.putCACert(c, "PUBLIC", cert("Doc CA", now, now + TestSupport.DAY), true, false);
        }
        DBCertificates.putCACert(ds, null, cert("TSA One", now, now + TestSupport.DAY), false, true);
        DBCertificates.putCACert("jdbc/ca", null, cert("TSA Two", now, now + TestSupport.DAY), true, true);

        // Only the two certificates stored with the last flag true are listed, whatever their
        // first flag; "Doc CA" with (true, false) is not.
        ArrayList<X509CertExt> viaJndi = DBCertificates.listTSACerts("jdbc/ca", null);
        assertEquals(2, viaJndi.size());
        assertEquals(2, DBCertificates.listTSACerts(ds, "").size());
        try (Connection c = ds.getConnection()) {
            ArrayList<X509CertExt> tsa = DBCertificates.listTSACerts(c, "PUBLIC");
            // Each stored row must get its own db_kod.
            assertTrue(tsa.get(0).getDb_kod() != tsa.get(1).getDb_kod());
            assertTrue(tsa.get(0).getCommonName().startsWith("TSA"));
        }
    }
}
