package com.evrovio.serviceproxy.plugins.utils;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Helper class. Builds one email message with a body and attachments, and sends it
 * through the given SMTP server.
 *
 */
public class NewSendMail {

	private String host;
	private boolean auth;
	private String user;
	private String password;

	private Session session;
	private MimeMessage message;
	private MimeMultipart content = new MimeMultipart();
	private String bodyText = "";
	private String bodyContentType = "text/plain";

	/**
	 * @param ssl Connect with SSL (SMTPS) instead of plain SMTP
	 * @param auth Log in with user and password before sending
	 */
	public NewSendMail(String host, String port, boolean auth, boolean ssl, String user, String password) {
		this.host = host;
		this.auth = auth;
		this.user = user;
		this.password = password;
		// Own properties and session, so the settings of other mail senders in the JVM do not mix in.
		Properties props = new Properties();
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", String.valueOf(auth));
		props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
		session = Session.getInstance(props);
		message = new MimeMessage(session);
	}

	public void setParties(String[] recipients, String from, String[] replyTo) throws MessagingException {
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, toAddresses(recipients));
		message.setReplyTo(toAddresses(replyTo));
	}

	private static InternetAddress[] toAddresses(String[] addresses) throws MessagingException {
		InternetAddress[] result = new InternetAddress[addresses.length];
		for (int i=0; i<addresses.length; i++) {
			result[i] = new InternetAddress(addresses[i]);
		}
		return result;
	}

	public void setSubject(String subject) throws MessagingException {
		message.setSubject(subject, "UTF-8");
	}

	/**
	 * @param contentType Content type of the body text, e.g. "text/html"
	 */
	public void setBodyContentType(String contentType) {
		this.bodyContentType = contentType;
	}

	public void setBodyText(String text) throws MessagingException {
		this.bodyText = text;
	}

	/**
	 * Adds a file to the message, named fileNamePart + fileExtension.
	 * @param data The file content, written as UTF-8
	 */
	public void addAttachment(String data, String contentType, String fileNamePart, String fileExtension) throws MessagingException {
		MimeBodyPart attachment = new MimeBodyPart();
		try {
			attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(data.getBytes("UTF-8"), contentType)));
		} catch (UnsupportedEncodingException e) {
			throw new MessagingException("Cannot encode attachment", e);
		}
		attachment.setFileName(fileNamePart + fileExtension);
		attachment.setDisposition(MimeBodyPart.ATTACHMENT);
		content.addBodyPart(attachment);
	}

	/**
	 * Sends the message: the body first, then the attachments in the order they were added.
	 */
	public void sendIt() throws MessagingException {
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(bodyText, bodyContentType.contains("charset") ? bodyContentType : bodyContentType + ";charset=UTF-8");
		content.addBodyPart(body, 0);
		message.setContent(content);
		message.saveChanges();
		Transport transport = session.getTransport("smtp");
		try {
			// JavaMail logs in whenever it gets a user and a password, so pass them only with auth.
			if (auth) {
				transport.connect(host, user, password);
			} else {
				transport.connect(host, null, null);
			}
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
