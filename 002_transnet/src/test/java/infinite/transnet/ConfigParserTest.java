/*
 * Checks ConfigParser against the sample conf_transNet.xml read from the working directory, and
 * against a written file whose transDlg type is unknown. The sample check walks the filled
 * ConfigData: global settings, transports and their source parameters, then the time-stamp
 * authority, key store, source, destination and database dialogs and the database that the
 * transports refer to by id.
 */
package infinite.transnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvidor.StrExt;

import infinite.transnet.parsers.ConfigData;
import infinite.transnet.parsers.ConfigDestTransDlg;
import infinite.transnet.parsers.ConfigParser;
import infinite.transnet.parsers.ConfigSrcTransDlg;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheSampleConfig() throws Exception {
        ConfigData conf = new ConfigData();
        // parse reports the outcome as a boolean; on failure it leaves errCode and errDesc set, as
        // the second test checks.
        assertTrue(new ConfigParser(conf, "conf_transNet.xml").parse());

        assertEquals("TransNet sample", conf.name);
        assertFalse(conf.autostart || conf.autoexit || conf.runInTray);
        assertEquals(60, conf.interval);
        assertEquals("./logErr_transNet.txt", conf.logErrFilePath);
        assertEquals(7000, conf.getTlsWrapPort());
        assertEquals("admin@localhost", conf.logErr_sendEmailTo);

        Transport ftpIn = conf.getTransport("1");
        assertEquals("FTP outbox to local inbox", ftpIn.getName());
        assertEquals("secret", ftpIn.getSrcParams().getPassword());
        // The sample source is set to passive mode, which describeActiveMode reports as PASV.
        assertEquals("PASV", ftpIn.getSrcParams().describeActiveMode());
        Transport signed = conf.getTransport("2");
        assertTrue(signed.isDigitalSigning() && signed.isTimeStampSigning());
        assertEquals("http://localhost:8318/tsa?sha1={sha1}", conf.getTsa(signed.getTimeStampAuthorityId()).getParam("url"));
        // The key store password is kept encoded in the file and comes back decoded as a char
        // array.
        assertArrayEquals("secret".toCharArray(), conf.getKeyStore(signed.getKeyStoreId()).getParamAsDecodedPassword("password"));
        assertEquals("ref:database:db", conf.getTransport("3").getSrcParams().getUrl());

        ConfigSrcTransDlg in = conf.getSrcTransDlg("in");
        assertEquals("*.ok", in.getLsMask());
        // The source dialog strips the .ok suffix from a listed name and the destination dialog
        // adds it, so a.xml.ok and a.xml map onto each other.
        assertEquals("a.xml", in.transformFileName("a.xml.ok"));
        ConfigDestTransDlg out = conf.getDestTransDlg("out");
        assertEquals(ConfigDestTransDlg.COMMIT_TYPE_NEWFILE, out.getCommitType());
        assertEquals("a.xml.ok", out.transformFileName("a.xml"));
        assertEquals("UTF-8", conf.getDbSrcTransDlg("messages").getParam("output.encoding"));
        // The OK signal of the database dialog binds the message id to parameter 2, given as a
        // one-element index array.
        assertArrayEquals(new int[] { 2 }, conf.getDbSrcTransDlg("messages").getOper("signal.OK").getMsgIdParamsIdx());
        assertEquals("org.h2.Driver", conf.getDatabase("db").getParam("driverClassName"));
        assertEquals("", StrExt.decodeString(conf.getDatabases().get("db").getParam("password")));
    }

    @Test
    public void unknownTransDlgTypeFailsTheParse() throws Exception {
        File f = tmp.newFile("bad.xml");
        Files.write(f.toPath(), "<config name='x'><transDlg id='a' type='sideways'/></config>".getBytes());
        ConfigParser cp = new ConfigParser(new ConfigData(), f.getPath());
        assertFalse(cp.parse());
        assertEquals(-1, cp.errCode);
        // The error text quotes the offending element, so the user can find it in the file.
        assertTrue(cp.errDesc, cp.errDesc.contains("Incorrect value <transDlg type='sideways'"));
        // An unknown transport id gives null rather than an exception.
        assertNull(new ConfigData().getTransport(""));
    }
}
