package com.fenvidor.utils.DigitalSignature;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Obsluga certyfikatow z katalogow WEB-INF
 */
public class DirCertificates {

    /** Katalog WEB-INF z certyfikatami uzywanymi do bezposredniej weryfikacji */
    public static final String CERTS_FOR_DIRECT_VALIDATION_DIR = "/WEB-INF/certs-for-direct-validation";

    /** Katalog WEB-INF z certyfikatami prawdziwych autorytetow */
    public static final String TRUSTED_CA_ROOT_CERTS_DIR = "/WEB-INF/trusted-CA-root-certs";

    /**
     * Laduje zaufane certyfikaty (bez weryfikacji certyfikatow !) jako certyfikaty CA
     * @param aServletContext 
     * @param aCertificatesDirectory 
     * @throws java.io.IOException 
     * @throws java.security.GeneralSecurityException 
     * @return Lista certyfikatowe
     */
    public static ArrayList<X509CertExt> getCertificateList(ServletContext aServletContext, String aCertificatesDirectory) throws IOException, GeneralSecurityException {

        // Entries are resource paths. Subdirectory entries end with "/" and are also tried as
        // certificates, ending up in the catch below.
        Set trustedCertsResourceNames = aServletContext.getResourcePaths(aCertificatesDirectory);

        ArrayList<X509CertExt> tc = new ArrayList<X509CertExt>();
        for (Iterator trustedCertsResourceNamesIter = trustedCertsResourceNames.iterator(); trustedCertsResourceNamesIter.hasNext();) {
            String certResName = (String) trustedCertsResourceNamesIter.next();
            InputStream certStream = aServletContext.getResourceAsStream(certResName);
            try {
                // A certificate that fails to load is logged and skipped while the others still
                // load. The order follows Set iteration and is not defined.
                tc.add(new X509CertExt(certStream));
            } catch (Exception e) {
                // Ignorujemy zle certyfikaty w trakcie ladowania
                System.err.println("Bad certificate: " + aCertificatesDirectory + "/" + certResName);
                e.printStackTrace();
            } finally {
                // Runs on both the success and the failure path, so no stream stays open; a
                // subdirectory entry has no stream.
                if (certStream != null) certStream.close();
            }
        }

        // No chain, validity or revocation check is made on the returned certificates.
        return tc;

    }

}
