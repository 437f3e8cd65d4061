/*
 * An authenticated SMTP implementation of Mail. The constructor fixes the connection properties
 * and the sender. The setters collect recipients, subject, HTML body and attachments, and send
 * builds a multipart message from them and delivers it in one call. Attachments accumulate in the
 * object and are included in every later send.
 */
package com.belviria.movil.movilpost.share;

import com.belviria.movil.movilpost.config.AppConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends through an SMTP server with authentication. As in the classic JavaMail setup, email_sport
 * is the SSL port (465 by default, equal to email_port): when set, the connection goes over SSL
 * to email_sport; only when it is empty is it plain SMTP to email_port. Errors are the javax.mail
 * exceptions that EmailAsyncTask reports.
 */
public class SMTPMail implements Mail {

    private final Properties props = new Properties();
    private final String from, personal, psw;
    private final List<File> files = new ArrayList<>();
    private String[] to = new String[0];
    private String subject = "";
    private String text = "";

    public SMTPMail(String host, String port, String sport, String from, String personal, String psw) {
        // Any non-empty sport selects SSL and its port. For example, port 587 with sport 465 gives
        // SSL on 465, while an empty or null sport gives plain SMTP on 587.
        boolean ssl = sport != null && !sport.isEmpty();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", ssl ? sport : port);
        props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
        // Authentication is required; send passes from and psw as the login.
        props.put("mail.smtp.auth", "true");
        this.from = from;
        this.personal = personal;
        this.psw = psw;
    }

    /**
     * The notifications account of the settings (email_*); the password is already decrypted.
     */
    public static SMTPMail notificaciones() {
        AppConfigs c = AppConfigs.inst;
        return new SMTPMail(c.email_host, c.email_port, c.email_sport, c.email_from, c.email_personal, c.email_psw);
    }

    @Override
    public String[] getTo() {
        return to;
    }

    @Override
    public void setTo(String... to) {
        this.to = to;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * The HTML body.
     */
    @Override
    public void attachText(String text) {
        this.text = text;
    }

    @Override
    public void attachFile(File file) {
        files.add(file);
    }

    @Override
    public boolean send() throws Exception {
        // A new Session is built on every send from the properties fixed in the constructor.
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        // UTF-8 lets the display name carry accents.
        msg.setFrom(new InternetAddress(from, personal, "UTF-8"));
        // The addresses are joined and then parsed, so a single entry may itself hold several
        // comma-separated addresses.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", to)));
        msg.setSubject(subject, "UTF-8");
        Multipart body = new MimeMultipart();
        MimeBodyPart html = new MimeBodyPart();
        // The body is always the first part and is sent as HTML, even when empty.
        html.setText(text, "UTF-8", "html");
        body.addBodyPart(html);
        for (File f : files) {
            MimeBodyPart part = new MimeBodyPart();
            part.attachFile(f);
            body.addBodyPart(part);
        }
        msg.setContent(body);
        Transport.send(msg, from, psw);
        // Returns true only when Transport.send finishes; failures are thrown, never returned as
        // false.
        return true;
    }
}
