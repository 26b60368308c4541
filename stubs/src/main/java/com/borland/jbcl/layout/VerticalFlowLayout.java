package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * Stand-in for the JBuilder layout of this name: like FlowLayout turned on its side. Components
 * go top to bottom at their preferred sizes, and into a new column when the height is used up.
 */
public class VerticalFlowLayout implements LayoutManager, Serializable {

    private int hgap = 5;
    private int vgap = 5;

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    /** One column holding every visible component. */
    private Dimension size(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int w = 0, h = vgap;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                w = Math.max(w, d.width);
                h += d.height + vgap;
            }
            Insets in = parent.getInsets();
            return new Dimension(w + 2 * hgap + in.left + in.right, h + in.top + in.bottom);
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int bottom = parent.getHeight() - in.bottom;
            int x = in.left + hgap, y = in.top + vgap, columnWidth = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = c.getPreferredSize();
                if (y + d.height > bottom && y > in.top + vgap) {
                    x += columnWidth + hgap;
                    y = in.top + vgap;
                    columnWidth = 0;
                }
                c.setBounds(x, y, d.width, d.height);
                y += d.height + vgap;
                columnWidth = Math.max(columnWidth, d.width);
            }
        }
    }
}
