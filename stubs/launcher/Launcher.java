/*
 * Start command of the README (mvn -B -DskipTests package exec:exec): starts the stand-ins that the
 * shipped settings name, the InDesign Server stand-in on localhost:18081 and GreenMail as the SMTP
 * server on localhost:3025, then TomEE embedded with target/CometServer.war at
 * http://localhost:8080/CometServer. Each mail GreenMail receives is printed.
 */
package launcher;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import indesignserver.InDesignServerStandIn;

import javax.mail.internet.MimeMessage;

public class Launcher {

	public static void main(String[] args) throws Exception {
		new InDesignServerStandIn(18081);
		GreenMail smtp = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		Thread mails = new Thread(() -> {
			int count = 0;
			while (smtp.waitForIncomingEmail(Long.MAX_VALUE, count + 1)) {
				MimeMessage[] received = smtp.getReceivedMessages();
				for (; count < received.length; count++) {
					try {
						System.out.println("SMTP stand-in received a mail: " + received[count].getSubject());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		mails.setDaemon(true);
		mails.start();
		org.apache.tomee.embedded.Main.main(new String[] { "--path", "target/CometServer.war", "--context", "CometServer", "--port", "8080" });
	}
}
