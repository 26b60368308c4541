/*
 * A modal dialog where the user types a password and, on Encode, sees it passed through
 * StrExt.encodeString into a read-only field, ready to copy into the configuration. Close only
 * disposes the dialog, and nothing is stored.
 */
package com.fenvidor.gui;

import com.fenvidor.StrExt;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Turns a typed password into the encoded form that the configuration file keeps.
 */
public class EncodePassDialog extends JDialog {

    private JPasswordField password = new JPasswordField(24);
    private JTextField encoded = new JTextField(24);

    public EncodePassDialog(Frame parent) {
        super(parent, "Password encoding", true);
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Password:"));
        fields.add(password);
        fields.add(new JLabel("Encoded (for the config):"));
        encoded.setEditable(false);
        fields.add(encoded);

        JButton encode = new JButton("Encode");
        // Encoding runs only on a click, or on Enter through the default button, and uses the
        // field's current content.
        encode.addActionListener(e -> encoded.setText(StrExt.encodeString(new String(password.getPassword()))));
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(encode);
        buttons.add(close);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(encode);
        pack();
        setLocationRelativeTo(parent);
    }
}
