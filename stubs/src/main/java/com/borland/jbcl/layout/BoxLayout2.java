package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;

import javax.swing.BoxLayout;

/**
 * Stand-in for the JBuilder layout of this name: a no-arg layout that lays out like
 * javax.swing.BoxLayout (along the X axis) for whichever container it is set on.
 */
public class BoxLayout2 implements LayoutManager2, Serializable {

    private transient BoxLayout box;
    private transient Container target;

    private BoxLayout box(Container c) {
        if (box == null || target != c) {
            box = new BoxLayout(c, BoxLayout.X_AXIS);
            target = c;
        }
        return box;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void addLayoutComponent(Component comp, Object constraints) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return box(parent).preferredLayoutSize(parent);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return box(parent).minimumLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent) {
        return box(parent).maximumLayoutSize(parent);
    }

    public float getLayoutAlignmentX(Container parent) {
        return box(parent).getLayoutAlignmentX(parent);
    }

    public float getLayoutAlignmentY(Container parent) {
        return box(parent).getLayoutAlignmentY(parent);
    }

    public void invalidateLayout(Container parent) {
        box(parent).invalidateLayout(parent);
    }

    public void layoutContainer(Container parent) {
        box(parent).layoutContainer(parent);
    }
}
