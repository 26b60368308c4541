package snoozesoft.systray4j;

/**
 * Stand-in for the systray4j library: receives menu choices and clicks on the tray icon.
 */
public interface SysTrayMenuListener {

    void menuItemSelected(SysTrayMenuEvent e);

    void iconLeftClicked(SysTrayMenuEvent e);

    void iconLeftDoubleClicked(SysTrayMenuEvent e);
}
