/*
 * Delivers an alarm as a plain-text email over SMTP using one email channel's settings. send fills
 * fixed title and body templates from the variables map and delegates to sendMessage, which builds
 * the session and message and sends it. A MessagingException becomes an unsuccessful response
 * carrying the exception text. Other exceptions are not caught by send.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.helper.TemplateProcessor;
import com.veldevel.ocp.alarm.model.EmailChannel;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EmailSenderImpl implements IMessageSender {

    private final EmailChannel emailChannel;

    /**
     * The subject comes only from the alarm_name variable and the body only from the message
     * variable.
     */
    private final String emailTitleTemplate = "${alarm_name}";

    private final String emailBodyTemplate = "${message}";

    public EmailSenderImpl(EmailChannel emailChannel) {
        this.emailChannel = emailChannel;
    }

    @Override
    public OcpAlarmSendResponse send(Map<String, String> variablesMap) {
        String title = TemplateProcessor.replaceVariables(emailTitleTemplate, variablesMap);
        String message = TemplateProcessor.replaceVariables(emailBodyTemplate, variablesMap);
        OcpAlarmSendResponse resp = OcpAlarmSendResponse.builder()
                .sendTime(OffsetDateTime.now())
                .isSuccessful(true)
                .message("success")
                .build();
        try {
            sendMessage(title, message);
        } catch (MessagingException e) {
            log.error("send email failed", e);
            resp.setSuccessful(false);
            resp.setMessage(e.toString());
        }
        return resp;
    }

    /**
     * Every call creates a new session from the channel's current settings, so changes to the
     * channel object take effect on the next send.
     */
    public void sendMessage(String title, String message) throws MessagingException {
        MimeMultipart content = new MimeMultipart("related");
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(message, StandardCharsets.UTF_8.name(), "plain");
        content.addBodyPart(textPart);
        Properties props = new Properties();
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.host", emailChannel.getSmtpHost());
        props.setProperty("mail.smtp.port", emailChannel.getSmtpPort().toString());
        // The socket factory port is set to the same port as the SMTP port, so an SSL socket, when
        // used, connects where SMTP is configured.
        props.setProperty("mail.smtp.socketFactory.port", emailChannel.getSmtpPort().toString());
        // STARTTLS is off. When useTLS is true, the connection is opened through the SSL socket
        // factory from the start. A null useTLS counts as false.
        props.setProperty("mail.smtp.starttls.enable", "false");
        if (emailChannel.getUseTLS() != null && emailChannel.getUseTLS()) {
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        // With fallback false, JavaMail does not retry on a plain socket if the configured socket
        // factory cannot connect.
        props.setProperty("mail.smtp.socketFactory.fallback", "false");
        Session smtp = null;
        final String username = emailChannel.getUsername();
        final String password = emailChannel.getPassword();

        // Because mail.smtp.auth is true, the session asks this authenticator for the channel's
        // username and password when connecting.
        smtp = Session.getInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
        MimeMessage m = new MimeMessage(smtp);
        // Builds one address per configured recipient, in list order. A malformed address throws
        // AddressException, a MessagingException, so send reports it as a failed response.
        Address[] tos = new InternetAddress[emailChannel.getToEMailList().size()];
        for (int i = 0; i < emailChannel.getToEMailList().size(); i++) {
            tos[i] = new InternetAddress(emailChannel.getToEMailList().get(i));
        }
        m.setRecipients(Message.RecipientType.TO, tos);

        m.setSubject(title);

        InternetAddress from = null;

        from = new InternetAddress(emailChannel.getFromEmail());
        m.setFrom(from);
        m.setContent(content);
        // Transport.send opens the connection, sends to every recipient and closes the connection
        // in one call.
        Transport.send(m);
    }
}
