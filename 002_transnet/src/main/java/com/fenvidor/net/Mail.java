package com.fenvidor.net;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Plain-text mail through an SMTP host. Session settings start from the system properties, so
 * -Dmail.smtp.port and the like apply.
 */
public class Mail {

    /**
     * @param to, cc, bcc comma-separated addresses; null cc or bcc is left out
     * @return the Message-ID of the sent message
     */
    public static String sendMail(String smtpHost, String from, String to, String cc, String bcc, String subject, String text)
            throws MessagingException {
        // This is a copy, so setting the host below leaves the JVM-wide system properties
        // unchanged.
        Properties props = new Properties();
        props.putAll(System.getProperties());
        // The host given here wins over any -Dmail.smtp.host.
        props.put("mail.smtp.host", smtpHost);
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(new InternetAddress(from));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (cc != null) msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        if (bcc != null) msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        msg.setSubject(subject, "UTF-8");
        msg.setText(text, "UTF-8");
        msg.setSentDate(new Date());
        Transport.send(msg);
        // The Message-ID is set while sending, so it is read only after Transport.send.
        return msg.getMessageID();
    }
}
