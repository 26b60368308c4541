package snoozesoft.systray4j;

import java.util.EventObject;

/**
 * Stand-in for the systray4j library: a choice of a tray menu item, or a click on the tray icon.
 */
public class SysTrayMenuEvent extends EventObject {

    private final String actionCommand;

    public SysTrayMenuEvent(Object source, String actionCommand) {
        super(source);
        this.actionCommand = actionCommand;
    }

    public String getActionCommand() {
        return actionCommand;
    }
}
