/*
 * Main takes the configuration file path from its single argument or, failing that, from a console
 * yes/no prompt; only when a path is chosen does the constructor build, validate and show the main
 * frame, then call its afterShow hook.
 */
package infinite.transnet;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.UIManager;

/**
 *  TransNet. Запуск главного окна приложения.
 */
public class AppTransNet {
  public static final String APP_INFO_VERSION = "TransNet v.1.6.3 (2006-12-15)";

  boolean packFrame = false;

  static String defaultConfigFilePath = "./conf_transNet.xml";

  public AppTransNet(String configFilePath) {
    FrmMain frmMain = new FrmMain(configFilePath);
    // packFrame is false, so the frame is validated rather than packed.
    if (packFrame) {
      frmMain.pack();
    }
    else {
      frmMain.validate();
    }
    frmMain.setVisible(true);
    frmMain.afterShow();
  }

  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    boolean go = true;
    String configFilePath = "";
    // Параметры:
    boolean paramOk = false;
    if (args.length == 1) {
      try {
        configFilePath = args[0];
        paramOk = true;
      }
      catch (Exception e) {
      }
    }
    if (!paramOk) {
      System.out.println("Configuration file path must be a first parameter.");
      System.out.print("Should be used default configuration file path defaultConfigFilePath=" + defaultConfigFilePath + "? (Y/N) ");
      char cmd = ' ';
      try {
        do {
          BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
          // The added space keeps an empty line from failing at charAt, so the prompt repeats; at
          // end of input readLine gives null, which becomes "NULL " and is read as N.
          cmd = (br.readLine() + " ").toUpperCase().charAt(0);
        }
        while ((cmd != 'Y') && (cmd != 'N'));
      }
      catch (Exception e) {
      }
      go = (cmd == 'Y');
      if (go) {
        configFilePath = defaultConfigFilePath;
      }
    }
    if (go) {
      new AppTransNet(configFilePath);
    }
  }
}
