/*
 * Lays out a web root in a temporary folder with three entries under
 * WEB-INF/trusted-CA-root-certs: a DER certificate, a plain-text file and a subfolder. It then
 * checks that DirCertificates.getCertificateList, reading through a Jetty servlet context rooted
 * there, returns only the certificate.
 */
package com.fenvidor.utils.DigitalSignature;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirCertificatesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsGoodCertificatesAndSkipsBadFilesAndSubfolders() throws Exception {
        File dir = new File(tmp.getRoot(), "WEB-INF/trusted-CA-root-certs");
        dir.mkdirs();
        Files.write(new File(dir, "root.cer").toPath(), TestSupport.selfSigned(TestSupport.keyPair(), "CN=Root").getEncoded());
        Files.write(new File(dir, "broken.cer").toPath(), "not a certificate".getBytes());
        new File(dir, "old").mkdir();

        ServletContextHandler context = new ServletContextHandler();
        // Resource paths of the context resolve below the temporary root, where the folder made
        // above lies; the test relies on TRUSTED_CA_ROOT_CERTS_DIR naming that folder.
        context.setResourceBase(tmp.getRoot().getPath());

        ArrayList<X509CertExt> certs = DirCertificates.getCertificateList(context.getServletContext(),
                DirCertificates.TRUSTED_CA_ROOT_CERTS_DIR);
        assertEquals(1, certs.size());
        assertEquals("Root", certs.get(0).getCommonName());
    }
}
