/*
 * Base for transport tests. Each test gets a fresh temporary folder and an Apache FtpServer on a
 * free port, rooted in its ftp subfolder. configure writes conf.xml there, parses it into conf and
 * builds a Logger that writes to the form TextArea. It must run before process or any use of
 * logger, since both depend on fields it sets. The XML helpers build transport elements whose
 * source and destination URLs point at the FTP server or at folders under the temporary root.
 */
package infinite.transnet;

import static org.junit.Assert.assertTrue;

import com.fenvidor.StrExt;

import infinite.transnet.parsers.ConfigData;
import infinite.transnet.parsers.ConfigParser;
import infinite.transnet.transmitter.db.Databases;

import java.awt.TextArea;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.FtpServerLauncher;

/**
 * An embedded FTP server, a config the test writes, and transports run as FrmMain runs them.
 */
public abstract class TransportFixture {

    public static final String FTP_USER = "transnet";
    /**
     * The encoded form of the same password the FTP server is started with in plain text.
     */
    public static final String FTP_PASSWORD = StrExt.encodeString("secret");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File ftpRoot;
    protected int ftpPort;
    protected FtpServer ftp;
    protected ConfigData conf;
    protected TextArea form = new TextArea();
    protected Logger logger;

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port; the socket is closed before the port is
        // returned, so the port is only reserved for that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void startFtp() throws Exception {
        ftpRoot = tmp.newFolder("ftp");
        ftpPort = freePort();
        ftp = FtpServerLauncher.start(ftpPort, FTP_USER, "secret", ftpRoot);
    }

    @After
    public void stopFtp() {
        ftp.stop();
    }

    protected String ftpUrl(String dir) {
        // The URL carries the user but no password; ftpToFolder passes the password as a separate
        // attribute.
        return "ftp://" + FTP_USER + "@localhost:" + ftpPort + "/" + dir;
    }

    protected String fileUrl(String dir) {
        return "file://" + new File(tmp.getRoot(), dir).getAbsolutePath();
    }

    protected File file(String path) {
        return new File(tmp.getRoot(), path);
    }

    protected static File write(File f, String text) throws IOException {
        // Creates missing parent folders so nested paths such as a/b/x.txt can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    protected static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a config with the logs in the temporary folder around body. */
    protected File writeConfig(String configAttrs, String globals, String body) throws IOException {
        // configAttrs go inside the config start tag. Both log paths point into the temporary
        // folder, so tests can read them back through file("inf.log") and file("err.log").
        return write(file("conf.xml"), "<config name='test' " + configAttrs + ">"
                + "<param name='logInfFilePath'>" + file("inf.log") + "</param>"
                + "<param name='logErrFilePath'>" + file("err.log") + "</param>"
                + "<param name='interval'>5</param>" + globals + body + "</config>");
    }

    /** Writes a config as writeConfig does, and reads it. */
    protected ConfigData configure(String globals, String body) throws Exception {
        File xml = writeConfig("", globals, body);
        conf = new ConfigData();
        ConfigParser cp = new ConfigParser(conf, xml.getPath());
        // A parse failure fails the test with the parser's errDesc as its message.
        assertTrue(cp.errDesc, cp.parse());
        // The Logger is built only after parsing, because it takes the filled ConfigData.
        logger = new Logger(form, conf);
        return conf;
    }

    protected Transport process(String transportId) throws Exception {
        Transport t = conf.getTransport(transportId);
        // A new Databases is built from the config on each call.
        t.process(logger, conf, new Databases(conf.getDatabases()));
        return t;
    }

    protected String ftpToFolder(String id, String attrs, String remoteDir, String password, String localDir) {
        return ftpToFolder(id, attrs, remoteDir, password, localDir, null);
    }

    /** An FTP to folder transport; destDlg null takes the default destination dialog. */
    protected String ftpToFolder(String id, String attrs, String remoteDir, String password, String localDir, String destDlg) {
        return transport(id, attrs, "url='" + ftpUrl(remoteDir) + "' password='" + password + "'",
                "url='" + fileUrl(localDir) + "'" + (destDlg == null ? "" : " transDlgId='" + destDlg + "'"));
    }

    /** A transport named T&lt;id&gt;, visible, enabled and checked unless attrs sets these flags. */
    protected static String transport(String id, String attrs, String source, String destination) {
        // Only "checked=" is looked for: if attrs contains it, all three defaults are dropped. For
        // example, attrs "checked='0'" leaves visible and enabled unset unless attrs gives them
        // too.
        String flags = attrs.contains("checked=") ? "" : "visible='1' enabled='1' checked='1' ";
        return "<transport id='" + id + "' name='T" + id + "' " + flags + attrs + ">"
                + "<source security='0' " + source + "/><destination security='0' " + destination + "/></transport>";
    }
}
