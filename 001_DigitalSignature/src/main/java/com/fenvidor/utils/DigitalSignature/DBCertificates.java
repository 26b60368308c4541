package com.fenvidor.utils.DigitalSignature;

import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Metody pracy na certyfikatach w bazie danych
 */
public class DBCertificates {

    /** Domyslny kontekst JNDI */
    static public String DEFAULT_CONTEXT = "java:comp/env";

    /**
     * All methods are static. An instance carries no state.
     */
    public DBCertificates()
    {
    }

    // Ladowanie Cerytfikatow X509 UZYTKOWNIKOW  -----------------------------------------------------------------------

    /**
     * Wszystkie certyfikaty użytkownika (z cert_def) z tabeli bazy danych
     * @param jndiName nazwa zrodla danych wystawionego przez kontener servletow sluzace dostepu do bazy
     * @param schemaName nazwa schematu bazy
     * @param userId id uzytkownika, ktoremu przynaleza poszukiwane autoryzacje
     * @param tylkoAktywne czy wybrac tylko aktywne certyfikaty (w czasie waznosci, nie odwolane, dopuszczone)
     * @return lista z wszystkimi autoryzacjami uzytkownika zdefiniowanymi w bazie
     */
    static public ArrayList<X509CertExt> listUserCerts(String jndiName, String schemaName, int userId, boolean tylkoAktywne) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        // Works only where a java:comp/env context exists, such as inside a servlet container. The
        // jndiName is resolved relative to it, so "jdbc/x" means java:comp/env/jdbc/x.
        Context ctx = (Context) new InitialContext().lookup(DEFAULT_CONTEXT); // Pojedynczy kontekst JNDI spinajacy
        // UWAGA ! Bez danej obsługi błędów
        DataSource ds = (DataSource) ctx.lookup(jndiName);
        return listUserCerts(ds, schemaName, userId, tylkoAktywne);

    }

    /**
     * Wszystkie certyfikaty użytkownika (z cert_def) z tabeli bazy danych
     * @param ds zrodlo danych na bazie
     * @param schemaName nazwa schematu bazy
     * @param userId id uzytkownika, ktoremu przynaleza poszukiwane autoryzacje
     * @param tylkoAktywne czy wybrac tylko aktywne certyfikaty (w czasie waznosci, nie odwolane, dopuszczone)
     * @return lista z wszystkimi autoryzacjami uzytkownika zdefiniowanymi w bazie
     */
    static public ArrayList<X509CertExt> listUserCerts(DataSource ds, String schemaName, int userId, boolean tylkoAktywne) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        Connection conn = null; // Polaczenie do bazy
        try {
            // The connection is opened here and so is closed here. The Connection overload leaves
            // closing to its caller.
            conn = ds.getConnection();

            // The list is fully built before the finally block closes the connection, so the
            // returned list does not need it. A close failure is only printed and does not replace
            // the result.
            return listUserCerts(conn, schemaName, userId, tylkoAktywne);
            // UWAGA ! Bez danej obsługi błędów
        } finally {
            if (conn != null) { // Polaczenie otwarte tutaj - zwalniamy je
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                conn = null;
            }
        }

    }

    /**
     * Wszystkie certyfikaty użytkownika (z cert_def) z tabeli bazy danych
     * @param conn polaczenie, przez które nastąpi obsługa operacji pobierania
     * @param schemaName nazwa schematu bazy
     * @param userId id uzytkownika, ktoremu przynaleza poszukiwane autoryzacje
     * @param tylkoAktywne czy wybrac tylko aktywne certyfikaty (w czasie waznosci, nie odwolane, dopuszczone)
     * @return lista z wszystkimi autoryzacjami uzytkownika zdefiniowanymi w bazie
     */
    static public ArrayList<X509CertExt> listUserCerts(Connection conn, String schemaName, int userId, boolean tylkoAktywne) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        ArrayList<X509CertExt> list = new ArrayList<X509CertExt>(); // Wynikowa lista
        PreparedStatement stmt = null; // Statement
        ResultSet rs = null; // Wynikowy rekord

        // Normalizes the table prefix. Null or "" gives an unqualified table, "app" becomes
        // "app.", and "app." stays as it is. The prefix is concatenated into the SQL, so it must
        // be a plain schema identifier.
        if (schemaName == null || schemaName.equals("")) {
            schemaName = "";
        } else if (!schemaName.endsWith(".")) {
            schemaName += ".";
        }

        // wykonanie instrukcji --------------------
        try {
            String warunek = "";
            if (tylkoAktywne) {
                // Active means the current database time is within the validity dates, there is no
                // revocation, and the approval date is already past. Rows with a null
                // dopuszczenie_data never match, because comparing with null is not true. sysdate
                // ties this to Oracle.
                warunek = " where sysdate between not_before and not_after and odwolanie_data is null and dopuszczenie_data<sysdate and e_users_kod=? ";
            } else {
                warunek = " where e_users_kod=? ";
            }
            // Newest inserted rows come first. Both filter variants contain exactly one
            // placeholder, the user id bound below.
            stmt = conn.prepareStatement("select kod, LOCAL_ALIAS, data_wstawienia, dopuszczenie_data, dopuszczenie_users_kod, dopuszczenie_info, podpisano_aneks_tech, odwolanie_data, odwolanie_users_kod, odwolanie_info, cert_data, common_name, not_before, not_after from " + schemaName + "cert_def " + warunek + " order by data_wstawienia desc ");
            stmt.setInt(1, userId);

            rs = stmt.executeQuery(); // Wykonujemy

            while (rs.next()) {
                // If building a certificate from any row throws, the whole call fails and no
                // partial list is returned.
                X509CertExt cert = new X509CertExt(rs.getBytes("cert_data"));
                cert.initUserCertDBDataFromResultSet(rs);
                list.add(cert);
            }
            return list;
        } finally { // W kazdym wypadku
            // The result set is closed before its statement. Close errors are only printed so that
            // they do not hide a query exception.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                rs = null;
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                stmt = null;
            }
        }

    }

    // Ladowanie Cerytfikatow X509 uczestnikow TSA -----------------------------------------------------------------------

    /**
     * Wszystkie certyfikaty CA uczestniczace w procesie znakowania czasem
     * @param jndiName nazwa zrodla danych wystawionego przez kontener servletow sluzace dostepu do bazy
     * @param schemaName nazwa schematu bazy
     * @return lista certyfikatow CA oznaczonych jako TSA
     */
    static public ArrayList<X509CertExt> listTSACerts(String jndiName, String schemaName) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        Context ctx = (Context) new InitialContext().lookup(DEFAULT_CONTEXT); // Pojedynczy kontekst JNDI spinajacy
        // UWAGA ! Bez danej obsługi błędów
        DataSource ds = (DataSource) ctx.lookup(jndiName);
        return listTSACerts(ds, schemaName);

    }

    /**
     * Wszystkie certyfikaty CA uczestniczace w procesie znakowania czasem
     * @param ds zrodlo danych na bazie
     * @param schemaName nazwa schematu bazy
     * @return lista certyfikatow CA oznaczonych jako TSA
     */
    static public ArrayList<X509CertExt> listTSACerts(DataSource ds, String schemaName) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        Connection conn = null; // Polaczenie do bazy
        try {
            conn = ds.getConnection();

            // Same ownership rule as for user certificates: this overload opens the connection and
            // always closes it.
            return listTSACerts(conn, schemaName);
            // UWAGA ! Bez danej obsługi błędów
        } finally {
            if (conn != null) { // Polaczenie otwarte tutaj - zwalniamy je
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                conn = null;
            }
        }

    }

    /**
     * Wszystkie certyfikaty CA uczestniczace w procesie znakowania czasem
     * @param conn polaczenie, przez które nastąpi obsługa operacji pobierania
     * @param schemaName nazwa schematu bazy
     * @return lista certyfikatow CA oznaczonych jako TSA
     */
    static public ArrayList<X509CertExt> listTSACerts(Connection conn, String schemaName) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        ArrayList<X509CertExt> list = new ArrayList<X509CertExt>(); // Wynikowa lista
        PreparedStatement stmt = null; // Statement
        ResultSet rs = null; // Wynikowy rekord

        if (schemaName == null || schemaName.equals("")) {
            schemaName = "";
        } else if (!schemaName.endsWith(".")) {
            schemaName += ".";
        }

        // wykonanie instrukcji --------------------
        try {
            // Selects rows stored by putCACert with tsa=true. Only kod and cert_data are read, so
            // the other database fields of each X509CertExt stay unset apart from the code.
            String sql = " select kod, cert_data from " + schemaName
                    + "cert_ca where tsa=1 ";
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery(); // Wykonujemy

            while (rs.next()) {
                X509CertExt cert = new X509CertExt(rs.getBytes("cert_data"));
                // The key is kept on the object so that callers can refer back to the cert_ca row.
                cert.setDb_kod(rs.getInt("kod"));
                list.add(cert);

            }
            return list;
        } finally { // W kazdym wypadku
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                rs = null;
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                stmt = null;
            }
        }

    }

    // Wciagnie Certyfikatu uzytkownika -------------------------------------------------------------------------------------

    /**
     * Wciagniecie certyfikatu uzytkownika
     * @param jndiName nazwa zrodla danych wystawionego przez kontener servletow sluzace dostepu do bazy
     * @param schemaName nazwa schematu bazy
     * @param userId id uzytkownika, ktoremu przynaleza poszukiwane autoryzacje
     * @param cert Certyfikat do wciagniecia
     * @param localAlias Alias wewnetrzny certyfikatu do wciagniecia
     */
    static public void putUserCert(String jndiName, String schemaName, int userId, X509CertExt cert, String localAlias) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        Context ctx = (Context) new InitialContext().lookup(DEFAULT_CONTEXT); // Pojedynczy kontekst JNDI spinajacy
        // UWAGA ! Bez danej obsługi błędów
        DataSource ds = (DataSource) ctx.lookup(jndiName);
        putUserCert(ds, schemaName, userId, cert, localAlias);

    }

    /**
     * Wciagniecie certyfikatu uzytkownika
     * @param ds zrodlo danych na bazie
     * @param schemaName nazwa schematu bazy
     * @param userId id uzytkownika, ktoremu przynaleza poszukiwane autoryzacje
     * @param cert Certyfikat do wciagniecia
     * @param localAlias Alias wewnetrzny certyfikatu do wciagniecia
     */
    static public void putUserCert(DataSource ds, String schemaName, int userId, X509CertExt cert, String localAlias) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        Connection conn = null; // Polaczenie do bazy

        try {
            conn = ds.getConnection();

            // This overload owns the connection. The Connection overload commits but does not
            // close.
            putUserCert(conn, schemaName, userId, cert, localAlias);

        } finally { // W kazdym wypadku
            if (conn != null) { // Polaczenie otwarte tutaj - wiec je zwalniamy
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                conn = null;
            }
        }
    }

    /**
     * Wciagniecie certyfikatu uzytkownika
     * @param conn polaczenie, przez które nastąpi obsługa operacji wciagania
     * @param schemaName nazwa schematu bazy
     * @param userId id uzytkownika, ktoremu przynaleza poszukiwane autoryzacje
     * @param cert Certyfikat do wciagniecia
     * @param localAlias Alias wewnetrzny certyfikatu do wciagniecia
     */
    static public void putUserCert(Connection conn, String schemaName, int userId, X509CertExt cert, String localAlias) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        PreparedStatement stmt = null; // Statement
        if (schemaName == null || schemaName.equals("")) {
            schemaName = "";
        } else if (!schemaName.endsWith(".")) {
            schemaName += ".";
        }

        // This insert sets neither the approval nor the revocation columns. Whether the row later
        // counts as active for listUserCerts depends on how dopuszczenie_data gets filled.
        String sql = "  insert into " + schemaName + "cert_def "
                + " (e_users_kod, cert_data, common_name, not_before, not_after, local_alias) "
                + " values (?, ?, ?, ?, ?, ?) ";

        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, userId);
            // Stored as DER bytes, the same form that listUserCerts parses back from cert_data.
            stmt.setBytes(2, cert.getCertificate().getEncoded());
            // The common name and validity dates are copied into their own columns so that the
            // active filter can run in SQL without parsing cert_data.
            stmt.setString(3, cert.getCommonName());
            // Converting through milliseconds keeps the full Date precision.
            stmt.setTimestamp(4, new Timestamp(cert.getCertificate().getNotBefore().getTime()));
            stmt.setTimestamp(5, new Timestamp(cert.getCertificate().getNotAfter().getTime()));
            stmt.setString(6, localAlias);
            stmt.execute();

            // Commits everything pending on the connection, not only this insert, so a caller's
            // open transaction ends here.
            conn.commit();
        } finally { // W kazdym wypadku
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                stmt = null;
            }
        }

    }

    // Wciagniecie Certyfikatu CA -------------------------------------------------------------------------------------

    /**
     * Wciagniecie certyfikatu CA
     * @param jndiName nazwa zrodla danych wystawionego przez kontener servletow sluzace dostepu do bazy
     * @param schemaName nazwa schematu bazy
     * @param cert Certyfikat CA do wciagniecia
     * @param doc czy uznajemy certyfikat za sluzacy do weryfikacji podpisow jawnych i ukrytych
     * @param tsa czy uznajemy certyfikat za sluzacy pieczeciowania i do weryfikacji pieczeci z domeny
     */
    static public void putCACert(String jndiName, String schemaName, X509CertExt cert, boolean doc, boolean tsa) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        Context ctx = (Context) new InitialContext().lookup(DEFAULT_CONTEXT); // Pojedynczy kontekst JNDI spinajacy
        // UWAGA ! Bez danej obsługi błędów
        DataSource ds = (DataSource) ctx.lookup(jndiName);
        putCACert(ds, schemaName, cert, doc, tsa);

    }

    /**
     * Wciagniecie certyfikatu CA
     * @param ds zrodlo danych na bazie
     * @param schemaName nazwa schematu bazy
     * @param cert Certyfikat CA do wciagniecia
     * @param doc czy uznajemy certyfikat za sluzacy do weryfikacji podpisow jawnych i ukrytych
     * @param tsa czy uznajemy certyfikat za sluzacy pieczeciowania i do weryfikacji pieczeci z domeny
     */
    static public void putCACert(DataSource ds, String schemaName, X509CertExt cert, boolean doc, boolean tsa) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        Connection conn = null; // Polaczenie do bazy

        try {
            conn = ds.getConnection();

            putCACert(conn, schemaName, cert, doc, tsa);
        } finally { // W kazdym wypadku
            if (conn != null) { // Polaczenie otwarte tutaj - wiec je zwalniamy
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                conn = null;
            }
        }
    }

    /**
     * Wciagniecie certyfikatu Ca
     * @param conn polaczenie, przez które nastąpi obsługa operacji wciagania
     * @param schemaName nazwa schematu bazy
     * @param cert Certyfikat do wciagniecia
     * @param doc czy uznajemy certyfikat za sluzacy do weryfikacji podpisow jawnych i ukrytych
     * @param tsa czy uznajemy certyfikat za sluzacy pieczeciowania i do weryfikacji pieczeci z domeny
     */
    static public void putCACert(Connection conn, String schemaName, X509CertExt cert, boolean doc, boolean tsa) throws javax.naming.NamingException, java.sql.SQLException, java.security.GeneralSecurityException {

        PreparedStatement stmt = null; // Statement
        if (schemaName == null || schemaName.equals("")) {
            schemaName = "";
        } else if (!schemaName.endsWith(".")) {
            schemaName += ".";
        }

        // The doc and tsa flags are stored as 1 or 0. listTSACerts selects on tsa=1.
        String sql = " insert into " + schemaName + "cert_ca (cert_data, doc, tsa) values (?,?,?) ";

        try {
            stmt = conn.prepareStatement(sql);
            stmt.setBytes(1, cert.getCertificate().getEncoded());
            stmt.setInt(2, doc ? 1 : 0);
            stmt.setInt(3, tsa ? 1 : 0);
            stmt.execute();

            // Commits all pending work on the given connection, as in putUserCert.
            conn.commit();
        } finally { // W kazdym wypadku
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                stmt = null;
            }
        }

    }

    // Main do testow z konsoli --------------------------------------------------------

    static public void main(String[] args) throws SQLException {

        Connection conn = null;
        try {

            // Loads the Oracle driver class so that DriverManager can find it for the thin URL
            // below.
            Class.forName("oracle.jdbc.driver.OracleDriver");
            // Utworzenie polaczenia do bazy
            conn = DriverManager.getConnection("jdbc:oracle:thin:@test-db.example:1521:TEST10", "eproducent", "PASSWORD");

            // Testy

            FileInputStream fis = new FileInputStream("C:\\Documents and Settings\\user\\edinet-edinet.signed.cer");
            // Inserts under user id 0 and reads the same user back. Listing with tylkoAktywne
            // false shows the new row whatever its approval state.
            DBCertificates.putUserCert(conn, "eproducent", 0, new X509CertExt(fis), "test");
            fis.close();

            ArrayList<X509CertExt> list = DBCertificates.listUserCerts(conn, "eproducent", 0, false);
            for (int i = 0; i < list.size(); i++) {
                X509CertExt c1 = list.get(i);
                System.out.println("------------------------");
                System.out.println(c1.toString());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    } // Main

} // DBCertificates
