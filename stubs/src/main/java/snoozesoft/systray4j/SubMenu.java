package snoozesoft.systray4j;

import java.awt.Menu;
import java.util.Vector;

/**
 * Stand-in for the systray4j library: a tray menu item that opens the given items.
 */
public class SubMenu extends SysTrayMenuItem {

    public SubMenu(String label, Vector items) {
        super(new Menu(label), label);
        for (Object item : items) ((Menu) menuItem).add(((SysTrayMenuItem) item).menuItem);
    }
}
