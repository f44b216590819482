/*
 * Sends one plain-text message per call through a JavaMail session built from the host and port of
 * the mail settings section; the getters read further keys of that section, each with a built-in
 * default.
 */
package com.velmedex.server.ejb.mail;

import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;

import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mails with JavaMail to the SMTP host and port of the settings (section mail).
 */
@Stateless
public class MailBean implements MailLocal {

	private static final Logger LOGGER = LoggerFactory.getLogger(MailBean.class);

	@EJB
	private InDesignServerSettings settings;

	/**
	 * Every key is looked up in section mail, with the given default.
	 */
	private String mailSetting(String key, String defaultValue) {
		return settings.getPropertyValue("mail", key, defaultValue);
	}

	@Override
	public boolean mailIt(String from, String to, String subject, String body) {
		// The properties are rebuilt on every call, so changed host or port settings apply to the
		// next mail.
		Properties props = new Properties();
		props.put("mail.smtp.host", mailSetting("smtp.host", "localhost"));
		props.put("mail.smtp.port", mailSetting("smtp.port", "25"));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(from));
			// InternetAddress.parse reads a comma-separated list, so to may name several
			// recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			message.setText(body, "UTF-8");
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			LOGGER.error("Unable to send the mail '" + subject + "' to " + to, e);
			return false;
		}
	}

	@Override
	public String getMailFrom() {
		return mailSetting("from", "cometserver@localhost");
	}

	@Override
	public String getMailToServerStart() {
		return mailSetting("toServerStart", "admin@localhost");
	}

	@Override
	public String getMailDefaultSubject() {
		return mailSetting("defaultSubject", "[CometServer]");
	}

	@Override
	public String getMailDefaultContactInfo() {
		return mailSetting("defaultContactInfo", "");
	}

	@Override
	public String getMailDefaultFooter() {
		return mailSetting("defaultFooter", "");
	}
}
