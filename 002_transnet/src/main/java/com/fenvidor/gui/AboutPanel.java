package com.fenvidor.gui;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Program information, contact and copyright years, e.g. for an About box.
 */
public class AboutPanel extends JPanel {

    public AboutPanel(String info, String contact, String years) {
        // Zero rows and one column: each label takes its own row, 4 px apart.
        super(new GridLayout(0, 1, 0, 4));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(new JLabel(info));
        add(new JLabel("Contact: " + contact));
        add(new JLabel("(c) " + years));
    }
}
