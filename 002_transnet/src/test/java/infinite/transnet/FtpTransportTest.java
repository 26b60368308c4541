/*
 * Exercises FTP transports against a local FTP server rooted at ftpRoot and a temporary local
 * folder. The cases are fetching with commit markers, rename and plain destination dialogs, and
 * uploading with remote folder creation. They also cover signing with a time stamp, running a
 * parser per file, going through a TLS wrapper, and pairs of ends with no transport. Each test
 * writes files, configures transports, runs one with process and checks the files on both sides
 * and the logs.
 */
package infinite.transnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.enterprisedt.net.ftp.FTPClient;
import com.fenvidor.StrExt;
import com.fenvidor.utils.DigitalSignature.DigestUtil;
import com.fenvidor.utils.DigitalSignature.TSRValidator;
import com.fenvidor.utils.DigitalSignature.TestSupport;

import infinite.transnet.transmitter.FTPHelper;

import java.io.File;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;

import stubs.FtpServerLauncher;
import stubs.TsaServer;

public class FtpTransportTest extends TransportFixture {

    /**
     * A destination dialog that commits by rename: replaceFirst on \z, the end of the name,
     * appends .part, so a.xml maps to a.xml.part. Afterwards the test finds only a.xml in the
     * folder.
     */
    static final String RENAME_DLG = "<transDlg id='rename' type='destination'><param name='commitType'>RENAME</param>"
            + "<fileNameTransform method='replaceFirst'><param name='regExp'>\\z</param><param name='replacement'>.part</param>"
            + "</fileNameTransform></transDlg>";

    /**
     * A transport from a local folder to a remote FTP folder, with the destination dialog added
     * only when one is given.
     */
    private String toFtp(String id, String localDir, String remoteDir, String attrs, String destDlg) {
        return transport(id, attrs, "url='" + fileUrl(localDir) + "'", "url='" + ftpUrl(remoteDir) + "' password='"
                + FTP_PASSWORD + "'" + (destDlg == null ? "" : " transDlgId='" + destDlg + "'"));
    }

    @Test
    public void ftpToFolderWithCommitFileArchivesRemoteAndMovesOrphanMarkerToErrors() throws Exception {
        write(new File(ftpRoot, "out/a.xml"), "<a/>");
        write(new File(ftpRoot, "out/a.xml.ok"), "");
        // b.xml.ok has no document: this orphan marker must end up in out/error, and nothing
        // reaches the local folder.
        write(new File(ftpRoot, "out/b.xml.ok"), "");
        configure("", ftpToFolder("1", "", "out", FTP_PASSWORD, "in"));

        // Only a.xml counts. After the copy, both it and its marker leave out, and the document is
        // kept in out/archive.
        assertEquals(1, process("1").getProcessedDocsCount());
        assertEquals("<a/>", read(file("in/a.xml")));
        assertTrue(file("in/a.xml.ok").exists());
        assertEquals("<a/>", read(new File(ftpRoot, "out/archive/a.xml")));
        assertFalse(new File(ftpRoot, "out/a.xml").exists());
        assertFalse(new File(ftpRoot, "out/a.xml.ok").exists());
        assertTrue(new File(ftpRoot, "out/error/b.xml.ok").exists());
        assertFalse(file("in/b.xml").exists());
    }

    @Test
    public void ftpToFolderRenameCommitAndDialogWithoutCommitTypeAsNewfile() throws Exception {
        write(new File(ftpRoot, "out/a.xml"), "<a/>");
        write(new File(ftpRoot, "out/a.xml.ok"), "");
        write(new File(ftpRoot, "out2/b.xml"), "<b/>");
        write(new File(ftpRoot, "out2/b.xml.ok"), "");
        // The "plain" dialog has no commitType, and it behaves as NEWFILE: its transformed name
        // b.xml.done is written as a separate marker next to b.xml.
        configure("", RENAME_DLG + ftpToFolder("1", "", "out", FTP_PASSWORD, "in", "rename")
                + "<transDlg id='plain' type='destination'><fileNameTransform method='replaceFirst'><param name='regExp'>\\z</param>"
                + "<param name='replacement'>.done</param></fileNameTransform></transDlg>"
                + ftpToFolder("2", "", "out2", FTP_PASSWORD, "in2", "plain"));

        process("1");
        assertEquals("<a/>", read(file("in/a.xml")));
        // The rename commit leaves neither a marker nor a .part name in the folder.
        assertEquals(Arrays.asList("a.xml"), Arrays.asList(file("in").list()));
        process("2");
        assertEquals(Arrays.asList("b.xml", "b.xml.done"), sorted(file("in2").list()));
        assertEquals("<b/>", read(file("in2/b.xml")));
        assertFalse(new File(ftpRoot, "out2/b.xml").exists());
    }

    @Test
    public void folderToFtpCreatesMissingRemoteFoldersAndArchivesLocalPair() throws Exception {
        write(file("out/c.xml"), "<c/>");
        write(file("out/c.xml.ok"), "");
        write(file("out/d.xml"), "no marker, stays");
        // Transport 1 uploads into in/deep, which does not yet exist on the server; transport 2
        // uploads into in, which is created just below.
        configure("", toFtp("1", "out", "in/deep", "", null) + RENAME_DLG + toFtp("2", "out2", "in", "", "rename"));
        new File(ftpRoot, "in").mkdir();

        assertEquals(1, process("1").getProcessedDocsCount());
        assertEquals("<c/>", read(new File(ftpRoot, "in/deep/c.xml")));
        // The uploaded marker's content starts with the document name followed by -commitFile and
        // a space.
        assertTrue(read(new File(ftpRoot, "in/deep/c.xml.ok")).startsWith("c.xml-commitFile "));
        assertEquals("<c/>", read(file("out/archive/c.xml")));
        assertFalse(file("out/c.xml").exists());
        assertFalse(file("out/c.xml.ok").exists());
        // d.xml has no marker and stays where it is.
        assertTrue(file("out/d.xml").exists());

        write(file("out2/e.xml"), "<e/>");
        write(file("out2/e.xml.ok"), "");
        process("2");
        assertEquals("<e/>", read(new File(ftpRoot, "in/e.xml")));
        // The rename commit leaves only e.xml beside deep on the server.
        assertEquals(Arrays.asList("deep", "e.xml"), sorted(new File(ftpRoot, "in").list()));

        // an absolute remote folder is made from the root, wherever the session stands
        FTPClient client = new FTPClient();
        client.setRemoteHost("localhost");
        client.setRemotePort(ftpPort);
        client.connect();
        client.login(FTP_USER, "secret");
        client.chdir("in");
        FTPHelper.mkdirsAndChdirs(client, "/abs/new");
        // pwd shows the session standing in the new folder, so the helper also changes into each
        // folder it makes.
        assertEquals("/abs/new", client.pwd());
        client.quit();
    }

    private static java.util.List<String> sorted(String[] names) {
        // Sorts in place, since File.list gives no defined order.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void folderToFtpSignedAndTimeStamped() throws Exception {
        // The key pair, the self-signed certificate and the PKCS#12 store are made for the test;
        // port 0 lets the time-stamp server pick a free port, which getPort reads back.
        KeyPair kp = TestSupport.keyPair();
        File ks = TestSupport.pkcs12(file("signer.p12"), "signer", "kspass".toCharArray(), kp,
                TestSupport.selfSigned(kp, "CN=TransNet Signer"));
        TsaServer tsa = new TsaServer(0);
        try {
            byte[] doc = "<signed/>".getBytes();
            write(file("out/s.xml"), "<signed/>");
            write(file("out/s.xml.ok"), "");
            // The key store password is given encoded, as the configuration keeps it.
            configure("", "<keyStore id='ks'><param name='path'>" + ks + "</param><param name='password'>"
                    + StrExt.encodeString("kspass") + "</param><param name='alias'>signer</param></keyStore>"
                    + "<timeStampAuthority id='tsa'><param name='url'>http://localhost:" + tsa.getPort()
                    + "/?sha1={sha1}</param></timeStampAuthority>"
                    + toFtp("1", "out", "in", "digitalSigning='1' keyStoreId='ks' timeStampSigning='1' timeStampAuthorityId='tsa'", null));

            process("1");
            String[] remote = new File(ftpRoot, "in").list((d, n) -> n.endsWith("-signed.zip"));
            assertEquals(1, remote.length);
            // The signed upload is a zip named after the document, then eight digits, T, six
            // digits and -signed.zip. It gets its own .ok marker, and a copy is archived under
            // out/archive/signed_msgs.
            assertTrue(remote[0], remote[0].matches("s\\.xml-\\d{8}T\\d{6}-signed\\.zip"));
            assertTrue(new File(ftpRoot, "in/" + remote[0] + ".ok").exists());
            assertTrue(file("out/archive/signed_msgs/" + remote[0]).exists());

            Map<String, byte[]> entries = TestSupport.zipEntries(new File(ftpRoot, "in/" + remote[0]));
            assertArrayEquals(doc, entries.get("s.xml"));
            assertTrue(entries.containsKey("DIGISIGN-INF/s.xml/SIGNATURE"));
            assertTrue(entries.containsKey("DIGISIGN-INF/s.xml/CHAIN"));
            // Inside the zip the document keeps its bytes, and DIGISIGN-INF/s.xml holds signature,
            // chain and time-stamp response; the response must validate against the SHA1 digest of
            // those bytes.
            new TSRValidator(entries.get("DIGISIGN-INF/s.xml/TSR"), DigestUtil.getMessageDigestBytes(doc, "SHA1")).validateDocument();
        } finally {
            tsa.stop();
        }
    }

    @Test
    public void parserRunsOnEachFetchedFileAndNonZeroExitIsLogged() throws Exception {
        write(new File(ftpRoot, "p1/a.xml"), "<a/>");
        write(new File(ftpRoot, "p1/a.xml.ok"), "");
        write(new File(ftpRoot, "p2/b.xml"), "<b/>");
        write(new File(ftpRoot, "p2/b.xml.ok"), "");
        // parserParams are split on |, and %docPath% becomes the fetched file's path, which sh -c
        // gets as $0, so the first parser copies in/a.xml to in/a.xml.parsed. waitForParser is
        // given once as 1 and once as true.
        configure("", ftpToFolder("1", "parser='sh' parserParams='-c|cp \"$0\" \"$0.parsed\"|%docPath%' waitForParser='1'", "p1", FTP_PASSWORD, "in")
                + ftpToFolder("2", "parser='sh' parserParams='-c|exit 3' waitForParser='true'", "p2", FTP_PASSWORD, "in"));

        process("1");
        assertEquals("<a/>", read(file("in/a.xml.parsed")));
        process("2");
        String errors = read(file("err.log"));
        // A non-zero parser exit does not make process throw; it is logged with the code, the
        // command line and the document path.
        assertTrue(errors, errors.contains("Parser execution error, code: 3, command line: sh -c exit 3"));
        assertTrue(errors.contains(file("in/b.xml").getPath()));
    }

    @Test
    public void securityGoesThroughTheTlsWrapperAsUserAtHostPort() throws Exception {
        int wrapPort = freePort();
        // The wrapper server's user is written as user@host:port, so a successful login shows that
        // the transport connects to the wrapper with the remote address folded into the user name.
        FtpServer wrapper = FtpServerLauncher.start(wrapPort, "transnet@remote.example:2121", "secret", ftpRoot);
        try {
            write(new File(ftpRoot, "out/a.xml"), "<a/>");
            write(new File(ftpRoot, "out/a.xml.ok"), "");
            write(file("up/u.xml"), "<u/>");
            write(file("up/u.xml.ok"), "");
            String remote = "ftp://transnet@remote.example:2121/";
            // The source with security='1' and the destination with security='2' both reach the
            // server only through the wrapper host and port given as config parameters.
            configure("<param name='tlsWrapHost'>localhost</param><param name='tlsWrapPort'>" + wrapPort + "</param>",
                    "<transport id='1' name='in' visible='1' enabled='1' checked='1'><source security='1' url='" + remote
                    + "out' password='" + FTP_PASSWORD + "'/><destination security='0' url='" + fileUrl("in") + "'/></transport>"
                    + "<transport id='2' name='up' visible='1' enabled='1' checked='1'><source security='0' url='" + fileUrl("up")
                    + "'/><destination security='2' url='" + remote + "in' password='" + FTP_PASSWORD + "'/></transport>");

            process("1");
            assertEquals("<a/>", read(file("in/a.xml")));
            process("2");
            assertEquals("<u/>", read(new File(ftpRoot, "in/u.xml")));
        } finally {
            wrapper.stop();
        }
    }

    @Test
    public void unsupportedPairsAreTransportExceptions() throws Exception {
        // Neither an FTP-to-FTP pair nor a key store reference as a source has a transport, and
        // process reports each as not supported.
        configure("", transport("1", "", "url='" + ftpUrl("a") + "'", "url='" + ftpUrl("b") + "'")
                + transport("2", "", "url='ref:keystore:x'", "url='" + fileUrl("x") + "'"));
        for (String id : new String[] { "1", "2" }) {
            try {
                process(id);
                fail(id);
            } catch (TransportException expected) {
                assertTrue(expected.getMessage().contains("not supported"));
            }
        }
    }
}
