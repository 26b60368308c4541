/*
 * Builds a non-modal "Config" dialog with absolute positioning, a tabbed pane on top and a panel
 * below, centred over its parent window.
 */
package infinite.transnet;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import com.borland.jbcl.layout.BoxLayout2;

/**
 *  Окно настроек модуля.
 */
public class DialogConfig extends JDialog {
  private JPanel jPanel2 = new JPanel();
  private JTabbedPane jTabbedPane1 = new JTabbedPane();
  private BoxLayout2 boxLayout21 = new BoxLayout2();
  public DialogConfig(Frame parent) {
    super(parent, "Config", false);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  private void jbInit() throws Exception {
    this.setSize(new Dimension(566, 401));
    this.getContentPane().setLayout(null);
    jPanel2.setBounds(new Rectangle(0, 300, 560, 75));
    jTabbedPane1.setBounds(new Rectangle(0, 0, 560, 285));
    jTabbedPane1.setLayout(boxLayout21);
    // Must follow setSize, since center reads the dialog's own size.
    center();
    this.getContentPane().add(jTabbedPane1, null);
    this.getContentPane().add(jPanel2, null);
  }
  /**
   *  Центрирование окна по родительскому окну.
   */
  private void center() {
    // For a parent at (100, 50) sized 800x600 and this 566x401 dialog, left = 100 + 234/2 = 217
    // and top = 50 + 199/2 = 149.5, rounded to 150.
    Dimension s = this.getSize();
    Dimension ps = this.getParent().getSize();
    Point pl = this.getParent().getLocation();
    // Центрирование по родительскому окну
    int left = (int) Math.round(pl.getX() + (ps.getWidth() - s.getWidth()) / 2);
    // Clamping keeps a dialog larger than its parent from starting left of or above the screen
    // origin.
    if (left < 0) left = 0;
    int top = (int) Math.round(pl.getY() + (ps.getHeight() - s.getHeight()) / 2);
    if (top < 0) top = 0;
    this.setLocation(
        left,
        top);
  }
}
