/*
 * Sends outgoing mail through Apache Commons Email on a background thread, so callers return at
 * once. Each send first drops recipients whose address ends with the configured guest suffix, and
 * if none remain nothing is sent. The message type is chosen from the DTO (HTML, attachment only,
 * or plain text), and SMTP settings come from DigiProperties. The attachment temp file is deleted
 * after the attempt in every case, and failures inside sendMessage are only logged.
 */
package com.tallara.online.utils;

import com.tallara.online.dto.EmailDto;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public final class EmailUtils {

    private static final Logger logger = Logger.getLogger(EmailUtils.class);

    private EmailUtils() {
    }

    /**
     * Each call starts its own thread. That thread edits the DTO's address list, so the caller
     * must not reuse or change the DTO after this call.
     */
    public static void sendEmail(final EmailDto dto) {
        // create new thread to be able to return immediately and not to wait until the email is sent
        Thread sendThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // True means every recipient was a guest: the mail is skipped, but its attachment
                // file is still deleted.
                if (!removeGuestAddresses(dto)) {
                    sendMessage(dto);
                } else {
                    FileUtils.deleteTempFile(dto.getAttachment());
                }
            }
        });

        // execute the thread
        sendThread.start();
    }

    /**
     * The attachment's shown name and description both come from attachmentName, not from the temp
     * file's name.
     */
    private static EmailAttachment createAttachment(EmailDto dto) {
        EmailAttachment attachment = new EmailAttachment();
        attachment.setPath(dto.getAttachment().getPath());
        attachment.setDisposition(EmailAttachment.ATTACHMENT);
        attachment.setDescription(dto.getAttachmentName());
        attachment.setName(dto.getAttachmentName());
        return attachment;
    }

    /**
     * Returns true when nothing is left to send. With only the single address, it reports whether
     * that address ends with the guest suffix and changes nothing. With a list, guest addresses
     * are removed from the DTO's list in place: a list with one normal address and one guest
     * address shrinks to the normal one and returns false.
     */
    private static boolean removeGuestAddresses(EmailDto dto) {
        if (dto.getToAddresses() == null || dto.getToAddresses().isEmpty()) {
            return dto.getToAddress().endsWith(DigiProperties.getEmailGuestUser());
        } else {
            Set<String> guestAddresses = new HashSet<String>();
            for (String address : dto.getToAddresses()) {
                if (address.endsWith(DigiProperties.getEmailGuestUser())) {
                    guestAddresses.add(address);
                }
            }
            // Addresses are collected first and removed afterwards, because removing while
            // iterating would throw ConcurrentModificationException; the list must be modifiable.
            dto.getToAddresses().removeAll(guestAddresses);
            return dto.getToAddresses().isEmpty();
        }
    }

    private static void sendMessage(EmailDto dto) {
        try {
            // mail can be multi part if attachment is added or html part is filled
            Email email = null;
            if (StringUtils.isNotBlank(dto.getHtmlMessage())) {
                HtmlEmail htmlEmail = new HtmlEmail();
                htmlEmail.setHtmlMsg(dto.getHtmlMessage());
                // The plain-text body is set alongside the HTML as the alternative part.
                htmlEmail.setTextMsg(dto.getMessage());
                if (dto.getAttachment() != null) {
                    htmlEmail.attach(EmailUtils.createAttachment(dto));
                }
                email = htmlEmail;
            } else if (dto.getAttachment() != null) {
                // simple mail does not support attachment
                // multi part mail is used instead
                MultiPartEmail mpe = new MultiPartEmail();
                mpe.attach(EmailUtils.createAttachment(dto));
                email = mpe;
            } else {
                // no html part and no attachment, we use simple mail
                email = new SimpleEmail();
            }
            email.setCharset("UTF-8");
            email.setHostName(DigiProperties.getEmailServerHost());
            String port = DigiProperties.getEmailServerPort();
            // An unset port keeps the library's default; a non-numeric value throws and is caught
            // below as a send failure.
            if (port != null) {
                email.setSmtpPort(Integer.parseInt(port));
            }
            // authenticate only if both user and password are configured
            String user = DigiProperties.getEmailServerUser();
            String password = DigiProperties.getEmailServerPassword();
            if (user != null && password != null) {
                email.setAuthenticator(new DefaultAuthenticator(user, password));
            }

            if (dto.getFromName() != null) {
                email.setFrom(dto.getFromAddress(), dto.getFromName());
            } else {
                email.setFrom(dto.getFromAddress());
            }
            if (dto.getToAddresses() == null || dto.getToAddresses().isEmpty()) {
                email.addTo(dto.getToAddress());
            } else {
                email.addTo(dto.getToAddresses().toArray(new String[dto.getToAddresses().size()]));
            }
            email.setSubject(dto.getSubject());
            // For HtmlEmail the body is already set as the HTML and text parts, so setMsg is
            // called only for the two other types.
            if (StringUtils.isBlank(dto.getHtmlMessage())) {
                email.setMsg(dto.getMessage());
            }
            if (dto.getReplyToAddress() != null) {
                email.addReplyTo(dto.getReplyToAddress());
            }

            // sending the email
            email.send();
        } catch (Exception ex) {
            logger.error(String.format("Failed to send email to %s from %s", dto.getToAddress(), dto.getFromAddress()), ex);
            // Logs the plain-text body as a second, separate entry.
            logger.error(dto.getMessage());
        } finally {
            // Runs after both success and failure, so the attachment file is gone once this method
            // returns.
            FileUtils.deleteTempFile(dto.getAttachment());
        }
    }
}
