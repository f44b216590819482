package com.velmedex.server.ejb.mail;

import javax.ejb.Local;

/**
 * Sends mails through the SMTP server of the settings.
 */
@Local
public interface MailLocal {

	/**
	 * @return true when the SMTP server took the mail
	 */
	boolean mailIt(String from, String to, String subject, String body);

	String getMailFrom();

	String getMailToServerStart();

	String getMailDefaultSubject();

	String getMailDefaultContactInfo();

	String getMailDefaultFooter();
}
