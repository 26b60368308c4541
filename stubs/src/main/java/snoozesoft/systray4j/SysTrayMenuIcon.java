package snoozesoft.systray4j;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Stand-in for the systray4j library: a tray icon image, read from the given name plus ".png"
 * (relative to the working folder) when it is first shown, and the listeners of clicks on it.
 */
public class SysTrayMenuIcon {

    private final String fileName;
    private Image image;
    private final Vector<SysTrayMenuListener> listeners = new Vector<SysTrayMenuListener>();

    public SysTrayMenuIcon(String fileName) {
        this.fileName = fileName;
    }

    public void addSysTrayMenuListener(SysTrayMenuListener listener) {
        listeners.add(listener);
    }

    Image getImage() {
        if (image == null) {
            try {
                image = ImageIO.read(new File(fileName + ".png"));
            } catch (Exception e) {
                System.err.println("Tray icon " + fileName + ".png: " + e);
            }
            if (image == null) image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        }
        return image;
    }

    void fireClicked(int clickCount) {
        SysTrayMenuEvent e = new SysTrayMenuEvent(this, fileName);
        for (SysTrayMenuListener l : new Vector<SysTrayMenuListener>(listeners)) {
            if (clickCount == 2) l.iconLeftDoubleClicked(e);
            else l.iconLeftClicked(e);
        }
    }
}
