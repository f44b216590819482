package com.velmedex.server.ejb;

import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.mail.MailLocal;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local beans for code that gets no injection.
 */
public class LocalBeans {

	private LocalBeans() {
	}

	/**
	 * @return the bean, or null when the lookup fails
	 */
	private static <T> T lookup(String bean, Class<T> type) {
		try {
			return type.cast(new InitialContext().lookup("java:module/" + bean + "!" + type.getName()));
		} catch (NamingException e) {
			return null;
		}
	}

	public static InDesignServerSettings getInDesignServerSettings() {
		return lookup("InDesignServerSettingsBean", InDesignServerSettings.class);
	}

	public static MailLocal getMail() {
		return lookup("MailBean", MailLocal.class);
	}
}
