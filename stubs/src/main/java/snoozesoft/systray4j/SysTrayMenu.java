package snoozesoft.systray4j;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Stand-in for the systray4j library, handing on to java.awt.SystemTray: an icon with a tool tip
 * and a menu in the system tray. Left clicks on the icon go to the listeners of the icon shown.
 * Where the desktop has no tray, nothing is shown and the program runs on.
 */
public class SysTrayMenu {

    private SysTrayMenuIcon icon;
    private PopupMenu popup = new PopupMenu();
    private TrayIcon trayIcon;

    public SysTrayMenu(SysTrayMenuIcon icon, String toolTip) {
        this.icon = icon;
        if (!SystemTray.isSupported()) {
            System.err.println("No system tray on this desktop: the tray menu is not shown.");
            return;
        }
        trayIcon = new TrayIcon(icon.getImage(), toolTip, popup);
        trayIcon.setImageAutoSize(true);
        trayIcon.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) SysTrayMenu.this.icon.fireClicked(e.getClickCount());
            }
        });
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception e) {
            System.err.println("Tray icon not shown: " + e);
            trayIcon = null;
        }
    }

    public void addItem(SysTrayMenuItem item) {
        popup.add(item.menuItem);
    }

    public void addSeparator() {
        popup.addSeparator();
    }

    public void setIcon(SysTrayMenuIcon icon) {
        this.icon = icon;
        if (trayIcon != null) trayIcon.setImage(icon.getImage());
    }

    public void setToolTip(String toolTip) {
        if (trayIcon != null) trayIcon.setToolTip(toolTip);
    }
}
