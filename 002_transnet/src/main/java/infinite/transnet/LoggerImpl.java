/*
 * Formats log entries and sends each one to an AWT text area, and optionally to an append-mode log
 * file and an SMTP e-mail. The constructor opens both files and decides from the configuration
 * whether e-mail can be sent for each kind. write builds one entry line and passes it to
 * printToForm, writeLog2File and sendLogEMail. sendLogEMail records its own result through write
 * with e-mail turned off, so it never triggers another mail. The form keeps only a bounded tail of
 * text.
 */
package infinite.transnet;

import com.fenvidor.StrExt;
import com.fenvidor.net.Mail;

import infinite.transnet.parsers.ConfigData;

import java.awt.TextArea;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggerImpl {
    /**
     * Indexed by the three LOG_TYPE_ constants below, so typeId values must stay 0 to 2. The
     * chosen label also decides which file and which recipient an entry goes to.
     */
    private static final String[]   LOG_TYPE_VALUES = new String[]{"INFO", "WARN", "ERROR"};
    public static final int         LOG_TYPE_INFO = 0;
    public static final int         LOG_TYPE_WARNING = 1;
    public static final int         LOG_TYPE_ERROR = 2;

    protected String                smtpHost = "";
    protected String                sendEmailFrom = "";
    protected String                sendErrTo = "";
    protected String                sendInfTo = "";
    protected boolean               canSendInfEmail = false;
    protected boolean               canSendErrEmail = false;

    protected FileOutputStream      logInfFile;
    protected FileOutputStream      logErrFile;
    protected TextArea              formOut;
    protected String                logLineBreak = "-----------------------------------------------------------------------------------------";

    /**
     * Both files are opened for appending. If the error file cannot be opened, the info file is
     * closed before the exception is rethrown, so a failed construction leaves no stream open.
     */
    public LoggerImpl(TextArea formOut, ConfigData conf) throws FileNotFoundException {
        this.formOut = formOut;
        logInfFile = new FileOutputStream(conf.logInfFilePath, true);
        try {
            logErrFile = new FileOutputStream(conf.logErrFilePath, true);
        } catch (FileNotFoundException e) {
            try { logInfFile.close(); } catch (IOException e2) {}
            throw e;
        }

        smtpHost = conf.smtpHost;
        sendEmailFrom = conf.sendEmailFrom;
        sendErrTo = conf.logErr_sendEmailTo;
        sendInfTo = conf.logInf_sendEmailTo;

        // Both flags stay false unless an SMTP host and a sender are set. Each flag then also
        // needs its own non-empty recipient.
        if (smtpHost != null && !smtpHost.equals("") && sendEmailFrom != null && !sendEmailFrom.equals("")) {
            canSendInfEmail = (sendInfTo != null && !sendInfTo.equals(""));
            canSendErrEmail = (sendErrTo != null && !sendErrTo.equals(""));
        }
    }


    protected void printToForm(String text) {
        try {
            text = StrExt._pl(text);

            // For example, if the form holds 10250 characters after appending, the first 250 are
            // removed. The selection start is then placed at the end of the remaining text.
            final int maxLogLen = 10000;
            formOut.append(text);

            // keep only the last maxLogLen characters in the form
            int len = formOut.getText().length();
            if (len > maxLogLen) {
                formOut.replaceRange("", 0, len-maxLogLen);
                formOut.setSelectionStart(maxLogLen);
            }
        } catch (Exception ex) {
            // Display failures go to standard output and never reach the caller.
            System.out.println(ex.getMessage());
        }
    }

    protected void printlnToForm(String text) {
        printToForm(text+"\n");
    }

    private void writeLog2File(String type, String text) {
        text = text+"";
        try {
            // Only the INFO label goes to the info file. WARN and ERROR entries both go to the
            // error file. Each write is flushed at once.
            if (type.equalsIgnoreCase("INFO")) {
                logInfFile.write(text.getBytes());
                logInfFile.flush();
            } else {
                logErrFile.write(text.getBytes());
                logErrFile.flush();
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    private void sendLogEMail(String type, String text) {
        text = text+"";
        String mailId = null;
        try {
            if (type.equalsIgnoreCase("INFO")) {
                if (canSendInfEmail) {
                    mailId = Mail.sendMail(smtpHost, sendEmailFrom, sendInfTo, null, null, "TransNet-logger-" + type, text);
                    // The confirmation is written to the form and the file with e-mail set to
                    // false, so it does not send a mail of its own.
                    write(LoggerImpl.LOG_TYPE_INFO, "sendLogEMail()", "Mail-to: " + sendInfTo + ", id: " + mailId, "", true, false);
                }
            } else {
                if (canSendErrEmail) {
                    mailId = Mail.sendMail(smtpHost, sendEmailFrom, sendErrTo, null, null, "TransNet-logger-" + type, text);
                    write(LoggerImpl.LOG_TYPE_INFO, "sendLogEMail()", "Mail-to: " + sendErrTo + ", id: " + mailId, "", true, false);
                }
            }

        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            // A failed send is logged as an error to the form and the file, with the SMTP host as
            // the reference. E-mail stays off here, so a broken mail server cannot cause a loop.
            write(LoggerImpl.LOG_TYPE_ERROR, "sendLogEMail()", "Sending e-mail problem. "+LoggerImpl.stack2string(ex), "SMTP-Host: "+smtpHost, true, false);
        }
    }

    public void write(int typeId, String module, String text, String referencja, boolean write2File, boolean sendEmail) {
        // An out-of-range typeId throws an array index exception here, before anything is written.
        String type = LOG_TYPE_VALUES[typeId];
        if (text != null) {
            text = text.replaceAll("\r", "");
            // Carriage returns are removed and each remaining newline is followed by a tab, so a
            // multi-line message stays indented under its header.
            text = text.replaceAll("\n", "\n\t");
        }
        if (referencja != null && !referencja.trim().equals("")) {
            referencja = "\n   " + referencja;
        }
        if (text != null && !text.trim().equals("")) {
            text = "\n\t" + text;
        }
        // Example: "WARN: [2000-01-01 12:00:00] mod\n   ref\n\tmsg\n". The header is first, the
        // reference and text each start on their own line, and the entry ends its line.
        String outText = type+": [" + getNowStr() + "] " + module + referencja + text + "\n";
        printToForm(outText);
        if (write2File)
            writeLog2File(type, outText);
        if (sendEmail)
            sendLogEMail(type, outText);
    }

    public static String stack2string(Exception e)
    {
        try
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // The CRLF line endings become plain newlines once write removes the \r characters.
            return "------\r\n" + sw.toString() + "------\r\n";
        }
        catch(Exception e2)
        {
            return e.toString() + ": " + e.getMessage();
        }
    }

    public String getNowStr() {
        // The time is in local time. A new formatter is created for each call.
        SimpleDateFormat javaDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return javaDateFormatter.format(new Date());
    }
}
