/*
 * Drives the main window end to end: each test writes a config, builds FrmMain on it and calls
 * afterShow. It then acts on the window's Swing components on the event thread and checks the
 * window state, the log files and the transferred files. Background work is awaited by polling
 * with waitFor, and dialogs are found among all open windows by their title. The tray test starts
 * the trayer program, and the last test starts AppTransNet in a separate JVM, so the class needs a
 * display and trayer on the path.
 */
package infinite.transnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvidor.StrExt;
import com.fenvidor.gui.AboutPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The main window as AppTransNet starts it, on configs the tests write; needs a display. */
public class FrmMainTest extends TransportFixture {

    /**
     * Kept so closeFrame can clean up after each test; null when the test started no window.
     */
    private FrmMain frame;

    @After
    public void closeFrame() throws Exception {
        // The scheduler timer is stopped as well, since disposing a window does not stop a running
        // Swing Timer.
        if (frame != null) onEdt(() -> {
            frame.timScheduler.stop();
            frame.dispose();
            return null;
        });
    }

    /**
     * Runs the callable on the event thread and waits for it. A checked exception is caught inside
     * and rethrown here unchanged rather than wrapped by invokeAndWait, and the result comes out
     * through an AtomicReference.
     */
    private static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> res = new AtomicReference<T>();
        AtomicReference<Exception> err = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                res.set(c.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) throw err.get();
        return res.get();
    }

    private FrmMain start(String configAttrs, String body) throws Exception {
        // Follows the start-up order: the window is built from the config path, laid out and
        // shown, and only then is afterShow called.
        frame = new FrmMain(writeConfig(configAttrs, "", body).getPath());
        frame.validate();
        frame.setVisible(true);
        frame.afterShow();
        return frame;
    }

    private JCheckBox box(String id) {
        // cmds holds one JCheckBox per transport, with the transport id as its action command; the
        // result is null when no box has that id.
        for (Object o : frame.cmds) if (((JCheckBox) o).getActionCommand().equals(id)) return (JCheckBox) o;
        return null;
    }

    private void remoteFile(String path) throws Exception {
        // A remote document is only taken along with its .ok marker, so both are written; the
        // content names the path so the copy can be traced.
        write(new File(ftpRoot, path), "<" + path + "/>");
        write(new File(ftpRoot, path + ".ok"), "");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 15 seconds, then checks once more, so a late success still
        // passes and a timeout fails with one message.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue("waited in vain", condition.call());
    }

    /**
     * Depth-first search for the first component of exactly the given class, so subclasses do not
     * match. When text is not null it must equal the button text, so text is only given for button
     * types.
     */
    @SuppressWarnings("unchecked")
    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (child.getClass() == type && (text == null || text.equals(((AbstractButton) child).getText()))) return (T) child;
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static JDialog dialog(String title) throws Exception {
        // If several showing dialogs carry the title, the last one in Window.getWindows() order
        // wins.
        AtomicReference<JDialog> found = new AtomicReference<JDialog>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) found.set((JDialog) w);
            }
            return found.get() != null;
        });
        return found.get();
    }

    @Test
    public void startShowsTransportsInReverseOrderAsConfigured() throws Exception {
        String body = "";
        // Four transports, each switching off one flag, the last three switching off visible,
        // enabled and checked in turn.
        for (String[] t : new String[][] { { "shown", "1", "1", "1" }, { "hidden", "0", "1", "1" }, { "locked", "1", "0", "1" },
                { "unchecked", "1", "1", "0" } }) {
            body += transport(t[0], "visible='" + t[1] + "' enabled='" + t[2] + "' checked='" + t[3] + "'", "url='file:./a'", "url='file:./b'");
        }
        start("", body);

        List<String> expected = new ArrayList<String>();
        // The expected list walks the config's transports and prepends each, so the boxes must
        // show them in reverse order, labelled "[id] Tid"; the hidden transport still has a box,
        // only an invisible one.
        for (Enumeration<Transport> en = frame.conf.enumerateTransports(); en.hasMoreElements();) {
            Transport t = en.nextElement();
            expected.add(0, "[" + t.getId() + "] T" + t.getId());
        }
        List<String> shown = new ArrayList<String>();
        for (Object o : frame.cmds) shown.add(((JCheckBox) o).getText());
        assertEquals(expected, shown);

        assertTrue(box("shown").isSelected() && box("shown").isEnabled() && box("shown").isVisible());
        assertFalse(box("hidden").isSelected() || box("hidden").isVisible());
        assertTrue(box("locked").isSelected() && !box("locked").isEnabled());
        assertFalse(box("unchecked").isSelected());
        assertEquals("5", frame.txtDelay.getText());
        // Start-up is written both to the log area and to inf.log.
        assertTrue(frame.txaLog.getText().contains("] TransNet\n\tStart. Java version: "));
        assertTrue(read(file("inf.log")).contains("Start. Java version: "));
    }

    @Test
    public void doNowRunsSelectedTransportsAndCountsErrors() throws Exception {
        remoteFile("out/a.xml");
        remoteFile("skip/s.xml");
        // Transport 1 logs in with a wrong encoded password and fails, transport 2 fetches a.xml,
        // and transport 3 is unchecked, so its file stays on the server.
        start("", ftpToFolder("1", "", "out", StrExt.encodeString("wrong"), "in")
                + ftpToFolder("2", "", "out", FTP_PASSWORD, "in")
                + ftpToFolder("3", "visible='1' enabled='1' checked='0'", "skip", FTP_PASSWORD, "in"));
        assertEquals("the failing transport runs first", "1", ((JCheckBox) frame.cmds.get(0)).getActionCommand());

        onEdt(() -> {
            // The assertions right after the click expect the whole pass to be finished once
            // doClick returns.
            frame.jbtnDoNow.doClick();
            return null;
        });

        assertEquals("<out/a.xml/>", read(file("in/a.xml")));
        assertTrue(new File(ftpRoot, "skip/s.xml.ok").exists());
        assertFalse(file("in/s.xml").exists());
        // One loop is counted: transport 2 as ok, transport 1 as an error and the unchecked one
        // not at all.
        assertEquals("Total loops count: 1; ok: 1, errors: 1, warnings: 0.", frame.titledBorder3.getTitle());
        assertTrue(read(file("err.log")).contains("ERROR: ["));
        assertTrue(frame.jbtnDoNow.isEnabled());
    }

    @Test
    public void schedulerCountsDownThenRunsSelectedTransports() throws Exception {
        remoteFile("out/a.xml");
        start("", ftpToFolder("1", "", "out", FTP_PASSWORD, "in"));
        onEdt(() -> {
            // Turning the switch on starts a countdown. After 2.5 s of the 5-second interval, the
            // bar holds between 0 and 5 seconds left, and nothing has been fetched yet.
            frame.jtbtnSwitch.doClick();
            return null;
        });
        assertEquals("Started", frame.jtbtnSwitch.getText());
        Thread.sleep(2500);
        int left = onEdt(() -> frame.jprbDelay.getValue());
        assertTrue("left " + left, left > 0 && left < 5);
        assertFalse(file("in/a.xml").exists());

        waitFor(() -> file("in/a.xml").exists());
        waitFor(() -> onEdt(() -> frame.titledBorder3.getTitle()).startsWith("Total loops count: 1; ok: 1"));
        // The timer keeps running after a pass, so passes repeat until the switch is turned off.
        assertTrue(frame.timScheduler.isRunning());
        onEdt(() -> {
            frame.jtbtnSwitch.doClick();
            return null;
        });
        assertEquals("Stoped", frame.jtbtnSwitch.getText());
        assertFalse(frame.timScheduler.isRunning());
    }

    @Test
    public void intervalTextIsClampedAndNonNumbersGiveThirty() throws Exception {
        start("", "");
        // Values below 5 become 5 and values above 3600 become 3600; spaces around a number are
        // ignored, and text that is not a number becomes 30.
        String[][] cases = { { "2", "5" }, { " 9000 ", "3600" }, { "soon", "30" } };
        for (String[] c : cases) {
            String shown = onEdt(() -> {
                frame.txtDelay.setText(c[0]);
                // The check is called directly, since setText alone does not run it.
                frame.txtDelay_focusLost();
                return frame.txtDelay.getText();
            });
            assertEquals(c[1], shown);
        }
    }

    @Test
    public void aboutAndPasswordEncodingMenus() throws Exception {
        start("", "");
        // invokeLater is used because the item opens a modal dialog, and showing it inside
        // invokeAndWait would block until it closed.
        SwingUtilities.invokeLater(() -> frame.menuHelpAbout.doClick());
        JDialog about = dialog("About");
        assertNotNull(find(about, AboutPanel.class, null));
        onEdt(() -> {
            about.dispose();
            return null;
        });

        SwingUtilities.invokeLater(() -> frame.menuOperPasswords.doClick());
        JDialog dlg = dialog("Password encoding");
        String encoded = onEdt(() -> {
            find(dlg, JPasswordField.class, null).setText("secret");
            find(dlg, javax.swing.JButton.class, "Encode").doClick();
            String text = find(dlg, JTextField.class, null).getText();
            find(dlg, javax.swing.JButton.class, "Close").doClick();
            return text;
        });
        assertFalse(dlg.isVisible());
        assertEquals("secret", StrExt.decodeString(encoded));

        // The text the dialog produced works as a transport password: a transport configured with
        // it fetches the file.
        remoteFile("out/p.xml");
        configure("", ftpToFolder("9", "", "out", encoded, "in"));
        process("9");
        assertTrue(file("in/p.xml").exists());
    }

    @Test
    public void runInTrayHidesTheWindowAndTheTrayMenuShowsIt() throws Exception {
        // trayer provides a system tray on the test display; the test waits until Java reports the
        // tray as supported.
        Process trayer = new ProcessBuilder("trayer").start();
        try {
            waitFor(() -> SystemTray.isSupported());
            start("runInTray='1'", "");
            assertFalse(frame.isVisible());
            onEdt(() -> {
                frame.setVisible(true);
                // With runInTray set, closing the window only hides the frame.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                return null;
            });
            assertFalse("closing hides, the program runs on", frame.isVisible());

            TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
            // Before any pass the tooltip says sleeping. The popup holds Exit, a separator,
            // Show/hide and an actions submenu whose "Do now!" item starts disabled.
            assertEquals("TransNet (sleeping)", icon.getToolTip());
            PopupMenu menu = icon.getPopupMenu();
            assertEquals("Exit", menu.getItem(0).getLabel());
            assertEquals("-", menu.getItem(1).getLabel());
            MenuItem showHide = menu.getItem(2);
            assertEquals("Show/hide", showHide.getLabel());
            Menu actions = (Menu) menu.getItem(3);
            assertEquals("Do now!", actions.getItem(0).getLabel());
            assertFalse(actions.getItem(0).isEnabled());

            onEdt(() -> {
                // An AWT MenuItem has no doClick, so an action event is dispatched to the item
                // directly.
                showHide.dispatchEvent(new ActionEvent(showHide, ActionEvent.ACTION_PERFORMED, showHide.getActionCommand()));
                return null;
            });
            assertTrue(frame.isVisible());
        } finally {
            // Tray icons are removed so later tests start without a leftover icon, and the tray
            // program is stopped in any case.
            if (SystemTray.isSupported()) for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons()) SystemTray.getSystemTray().remove(t);
            trayer.destroy();
        }
    }

    /** Runs the program as a separate process, as README starts it, without an argument. */
    private Process runProgram(String answer) throws Exception {
        // Uses the running JVM and the test class path, Surefire's when set, so the child sees the
        // same classes; it runs in the temporary folder.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(java, "-cp", cp, "infinite.transnet.AppTransNet").directory(tmp.getRoot())
                .redirectErrorStream(true).redirectOutput(file("program-" + answer + ".txt")).start();
        try (OutputStream os = p.getOutputStream()) {
            // The answer to the start question is one line on standard input, and closing the
            // stream then gives the program end of input.
            os.write((answer + "\n").getBytes());
        }
        // Waits at most 60 seconds, so a program that does not end fails the test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p;
    }

    @Test
    public void withoutArgumentItAsksThenAutostartAndAutoexitEndAfterTheFirstPass() throws Exception {
        remoteFile("out/a.xml");
        // Started without an argument, the program reads conf_transNet.xml from its working
        // directory, so the config is copied there.
        Files.copy(writeConfig("autostart='1' autoexit='1'", "", ftpToFolder("1", "", "out", FTP_PASSWORD, "in")).toPath(),
                file("conf_transNet.xml").toPath());

        assertEquals(0, runProgram("n").exitValue());
        // Answering n makes the program exit with 0 without starting, so no log file is written.
        assertFalse("N does not start it", file("inf.log").exists());

        assertEquals(0, runProgram("y").exitValue());
        assertEquals("<out/a.xml/>", read(file("in/a.xml")));
        // Answering y lets autostart run one pass that fetches the file, after which autoexit ends
        // the process with 0.
        assertTrue(read(file("inf.log")).contains("Transmited files count: 1."));
    }
}
