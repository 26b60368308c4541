/*
 * Runs one transport from a database source dialog to a local folder, on an in-memory H2 database
 * in Oracle mode built from db/transnet.sql. The dialog's opers list the NEW messages and fetch
 * each content, then call the wait procedure and mark the row OK or ERR. A message whose id points
 * into a missing folder must stop the run with a TransportException. The message listed before it
 * must still be written, committed with a marker and marked OK.
 */
package infinite.transnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DatabaseTransportTest extends TransportFixture {

    /**
     * Filled by markWait, which H2 calls as a static method, so the calls can be checked after
     * process returns; entries are msgId:description in call order.
     */
    static final List<String> waited = new ArrayList<String>();
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the setup connection
     * closes, so the transport's own connection sees the same tables and rows.
     */
    static final String DB_URL = "jdbc:h2:mem:transnet;MODE=Oracle;DB_CLOSE_DELAY=-1";

    /** Called by the database as the procedure behind the "wait" oper. */
    public static void markWait(Connection c, String description, String msgId) throws SQLException {
        // H2 passes the calling connection as the first argument, so the update runs in the
        // transport's session and its result shows up in the row status later reads.
        waited.add(msgId + ":" + description);
        try (PreparedStatement ps = c.prepareStatement("update messages set status = 'CALLED', description = ? where msg_id = ?")) {
            ps.setString(1, description);
            ps.setString(2, msgId);
            ps.executeUpdate();
        }
    }

    private static String status(Connection c, String msgId) throws SQLException {
        // Status and description are concatenated, so one string such as OK:<path> checks both
        // columns.
        try (PreparedStatement ps = c.prepareStatement("select status || ':' || description from messages where msg_id = ?")) {
            ps.setString(1, msgId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getString(1);
        }
    }

    private static String oper(String name, String type, String command) {
        // Every signal and wait command binds the description at position 1 and the message id at
        // position 2, and both indexes say so.
        return "<oper name='" + name + "' type='" + type + "' descriptionParamsIdx='1' msgIdParamsIdx='2'>" + command + "</oper>";
    }

    @Test
    public void listedMessagesBecomeFilesAndFailingOneIsSignalledAsError() throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "sa", "")) {
            // Clears whatever an earlier run left in the kept-alive database before the schema
            // script runs again.
            c.createStatement().execute("drop all objects");
            c.createStatement().execute("runscript from 'db/transnet.sql'");
            c.createStatement().execute("create alias mark_wait for 'infinite.transnet.DatabaseTransportTest.markWait'");
            try (PreparedStatement ps = c.prepareStatement("insert into messages (msg_id, content) values (?, ?)")) {
                // The id contains a folder that does not exist under the destination, so this
                // message fails when written. It sorts after order-0001.xml, so the good message
                // is handled first.
                ps.setString(1, "zz/no-such-folder.xml");
                ps.setString(2, "<never/>");
                ps.executeUpdate();
            }
        }
        // %s is filled per signal, so signal.OK and signal.ERR differ only in the status they set;
        // the two opers spell their type sql and SQL.
        String update = "update messages set status = '%s', description = ?, changed = sysdate where msg_id = ?";
        configure("", "<database id='db'><param name='driverClassName'>org.h2.Driver</param><param name='url'>" + DB_URL
                + "</param><param name='username'>sa</param><param name='password'></param></database>"
                + "<transDlg id='msgs' type='database.source'><param name='output.encoding'>UTF-8</param>"
                + "<oper name='list' type='sql'>select msg_id from messages where status = 'NEW' order by msg_id</oper>"
                + "<oper name='message' type='sql' msgIdParamsIdx='1'>select content from messages where msg_id = ?</oper>"
                + oper("wait", "procedure", "{call mark_wait(?, ?)}")
                + oper("signal.OK", "sql", String.format(update, "OK")) + oper("signal.ERR", "SQL", String.format(update, "ERR"))
                + "</transDlg>"
                + transport("1", "", "url='ref:database:db' transDlgId='msgs'", "url='" + fileUrl("msgs") + "'"));

        try {
            process("1");
            fail();
        } catch (TransportException expected) {
            // The failure message names stage 2 and the message id that failed.
            assertTrue(expected.getMessage().contains("Stage=2, file='zz/no-such-folder.xml'"));
        }
        // The wait procedure ran for both messages, in list order, with the description the
        // transport passes.
        assertEquals(Arrays.asList("order-0001.xml:Coping to file", "zz/no-such-folder.xml:Coping to file"), waited);
        byte[] written = Files.readAllBytes(file("msgs/order-0001.xml").toPath());
        assertEquals("<order id=\"0001\"><item>Zażółć gęślą jaźń</item></order>", new String(written, StandardCharsets.UTF_8));
        assertTrue(file("msgs/order-0001.xml.ok").exists());
        try (Connection c = DriverManager.getConnection(DB_URL, "sa", "")) {
            // The OK signal's description is the path of the written file.
            assertEquals("OK:" + file("msgs/order-0001.xml").getPath(), status(c, "order-0001.xml"));
            assertTrue(status(c, "zz/no-such-folder.xml").startsWith("ERR:"));
        }
        // The failed message leaves no folder of its own behind.
        assertFalse(file("msgs/zz").exists());
    }
}
