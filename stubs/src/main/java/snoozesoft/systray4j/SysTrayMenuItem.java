package snoozesoft.systray4j;

import java.awt.MenuItem;
import java.util.Vector;

/**
 * Stand-in for the systray4j library: an item of the tray menu; choosing it tells its listeners
 * with its action command.
 */
public class SysTrayMenuItem {

    final MenuItem menuItem;
    private final String actionCommand;
    private final Vector<SysTrayMenuListener> listeners = new Vector<SysTrayMenuListener>();

    public SysTrayMenuItem(String label, String actionCommand) {
        this(new MenuItem(label), actionCommand);
    }

    SysTrayMenuItem(MenuItem menuItem, String actionCommand) {
        this.menuItem = menuItem;
        this.actionCommand = actionCommand;
        menuItem.addActionListener(e -> {
            SysTrayMenuEvent event = new SysTrayMenuEvent(this, this.actionCommand);
            for (SysTrayMenuListener l : new Vector<SysTrayMenuListener>(listeners)) l.menuItemSelected(event);
        });
    }

    public void addSysTrayMenuListener(SysTrayMenuListener listener) {
        listeners.add(listener);
    }

    public void setEnabled(boolean enabled) {
        menuItem.setEnabled(enabled);
    }
}
