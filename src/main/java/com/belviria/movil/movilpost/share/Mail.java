/*
 * A mail message: recipients, subject, text, file attachments and a send step.
 */
package com.belviria.movil.movilpost.share;

import java.io.File;

public interface Mail {

    String[] getTo();

    void setTo(String[] to);

    void setSubject(String subject);

    void attachText(String text);

    void attachFile(File file);

    boolean send() throws Exception;
}
