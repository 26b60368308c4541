/*
 * Gives callers one method per log level, with optional reference text and exception, and forwards
 * each call to the shared write routine in LoggerImpl. Overloads without a reference pass an empty
 * string, so no reference line is printed. Overloads that take an exception add a newline and the
 * stack trace text to the message. Each caller still chooses, through the two flags, whether the
 * entry also goes to the log file and by e-mail.
 */
package infinite.transnet;

import infinite.transnet.parsers.ConfigData;

import java.awt.TextArea;
import java.io.FileNotFoundException;

public class Logger extends LoggerImpl {
    public Logger(TextArea formOut, ConfigData conf) throws FileNotFoundException {
        super(formOut, conf);
    }

    /**
     * Writes only to the on-screen text area, never to a file or e-mail: first an empty line, then
     * the dashed separator from logLineBreak.
     */
    public void printBreakLineToForm() {
        printlnToForm("");
        printlnToForm(logLineBreak);
    }

    public void writeInfo(String module, String text, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_INFO, module, text, "", write2File, sendEmail);
    }

    public void writeInfo(String module, String text, String referencja, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_INFO, module, text, referencja, write2File, sendEmail);
    }

    public void writeWarning(String module, String text, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_WARNING, module, text, "", write2File, sendEmail);
    }

    /**
     * The trace from stack2string is already framed by dashed lines, and write indents every line
     * after a newline with a tab, so the trace appears under the message.
     */
    public void writeWarning(String module, String text, Exception ex, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_WARNING, module, text + "\n" + LoggerImpl.stack2string(ex), "", write2File, sendEmail);
    }

    public void writeWarning(String module, String text, String referencja, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_WARNING, module, text, referencja, write2File, sendEmail);
    }

    public void writeWarning(String module, String text, String referencja, Exception ex, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_WARNING, module, text + "\n" + LoggerImpl.stack2string(ex), referencja, write2File, sendEmail);
    }

    /**
     * With no message text, the whole entry body is the framed stack trace.
     */
    public void writeError(String module, Exception ex, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_ERROR, module, LoggerImpl.stack2string(ex), "", write2File, sendEmail);
    }

    public void writeError(String module, String text, String referencja, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_ERROR, module, text, referencja, write2File, sendEmail);
    }

    public void writeError(String module, String text, String referencja, Exception ex, boolean write2File, boolean sendEmail) {
        super.write(LOG_TYPE_ERROR, module, text + "\n" + LoggerImpl.stack2string(ex), referencja, write2File, sendEmail);
    }
}
