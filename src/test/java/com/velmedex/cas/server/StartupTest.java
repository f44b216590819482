package com.velmedex.cas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class StartupTest {

	@Test
	void startupSendsTheReadyMailAndLogsASummaryWithoutErrors() throws Exception {
		CometServerHarness server = CometServerHarness.get();
		assertTrue(server.smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = server.smtp.getReceivedMessages()[0];
		assertEquals("[INFO][CometServer test] Server is ready for requests.", mail.getSubject());
		assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
		assertTrue(((String) mail.getContent()).contains("The CometServer is ready for requests("));
		assertTrue(server.log.stream().anyMatch(m -> m.contains("DONE. Servlet startup finished without errors.")), String.join("\n", server.log));
	}
}
