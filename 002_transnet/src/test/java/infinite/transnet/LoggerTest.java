/*
 * Exercises Logger end to end against a GreenMail SMTP server on a free local port. It writes
 * info, warning and error entries with different flag pairs, then checks the mails received,
 * inf.log, err.log and the form's text. Finally it stops the server so that a failed send can be
 * seen in err.log.
 */
package infinite.transnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class LoggerTest extends TransportFixture {

    @Test
    public void infoToInfoFileWarningsAndErrorsToErrorFileMailedToTheirRecipients() throws Exception {
        int smtpPort = freePort();
        GreenMail mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
        mail.start();
        // The config names only the SMTP host, so the port goes in as a system property; it is
        // cleared in the finally block so later tests do not inherit it.
        System.setProperty("mail.smtp.port", String.valueOf(smtpPort));
        try {
            configure("<param name='smtpHost'>127.0.0.1</param><param name='sendEmailFrom'>transnet@example.com</param>"
                    + "<param name='logInf_sendEmailTo'>ops@example.com</param>"
                    + "<param name='logErr_sendEmailTo'>admin@example.com,boss@example.com</param>", "");

            // The flags are true, true, so the test expects a file entry and a mail; the CRLF in
            // the text must come out as one entry whose lines after the first start with a tab.
            logger.writeInfo("Mod", "Zażółć\r\ngęślą", true, true);
            logger.writeWarning("Mod", "careful", "ref-1", true, true);
            // The error's last flag is false, so it reaches err.log but is not mailed.
            logger.writeError("Mod", "broken", "ref-2", new IllegalStateException("boom"), true, false);
            logger.writeInfo("Mod", "form only", false, false);

            MimeMessage[] got = mail.getReceivedMessages();
            // GreenMail keeps one message per recipient: one info mail to ops plus the warning to
            // admin and boss makes 3; the error is not mailed.
            assertEquals(3, got.length);
            assertEquals("TransNet-logger-INFO", got[0].getSubject());
            assertEquals("ops@example.com", got[0].getAllRecipients()[0].toString());
            // The CRs are stripped because the mail body may carry CRLF line ends.
            assertTrue(((String) got[0].getContent()).replace("\r", "").contains("Mod\n\tZażółć\n\tgęślą"));
            assertEquals("TransNet-logger-WARN", got[1].getSubject());

            String info = read(file("inf.log"));
            // The first entry must start with a bracketed 19-character date-time; (?s) lets .* run
            // across the later lines of the file.
            assertTrue(info, info.matches("(?s)INFO: \\[[-0-9 :]{19}\\] Mod\n\tZa.*\n\tg.*"));
            assertTrue("one entry a line", info.contains("\nINFO: ["));
            // Each mail sent is also recorded in inf.log with its recipient and message id.
            assertTrue(info.contains("sendLogEMail()\n\tMail-to: ops@example.com, id: <"));
            assertFalse(info.contains("careful") || info.contains("form only"));
            String errors = read(file("err.log"));
            // In err.log the reference is indented by three spaces and the message by a tab.
            assertTrue(errors, errors.contains("] Mod\n   ref-1\n\tcareful"));
            assertTrue(errors.contains("ERROR: ["));
            assertTrue(errors.contains("java.lang.IllegalStateException: boom"));
            // The form copy must have the Polish letters folded to plain ASCII.
            assertTrue(form.getText().contains("Zazolc\n\tgesla"));
            assertTrue(form.getText().contains("form only"));

            mail.stop();
            // With the server stopped, the send must fail and the failure must be recorded in
            // err.log rather than thrown.
            logger.writeError("Mod", "no server", "", true, true);
            assertTrue(read(file("err.log")).contains("Sending e-mail problem."));
        } finally {
            System.clearProperty("mail.smtp.port");
            mail.stop();
        }
    }
}
