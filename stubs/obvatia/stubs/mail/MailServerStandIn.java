package obvatia.stubs.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the outgoing mail (SMTP) server, which cannot be had here. It accepts a message
 * from a sender that names a server and a user, and keeps it in its outbox (in memory) instead of
 * passing it on; tests read the outbox. It refuses (IllegalStateException) a message without a
 * server name, without a sender or without a recipient, as a server would.
 */
public final class MailServerStandIn
{
	/** A message the server accepted. */
	public static final class SentMail
	{
		private final String server;
		private final int port;
		private final String userName;
		private final String from;
		private final List<String> to;
		private final List<String> cc;
		private final List<String> bcc;
		private final String subject;
		private final String body;
		private final List<String> attachments;

		SentMail(String server, int port, String userName, String from, List<String> to, List<String> cc, List<String> bcc, String subject, String body,
				List<String> attachments)
		{
			this.server = server;
			this.port = port;
			this.userName = userName;
			this.from = from;
			this.to = to;
			this.cc = cc;
			this.bcc = bcc;
			this.subject = subject;
			this.body = body;
			this.attachments = attachments;
		}

		public String getServer()
		{
			return server;
		}

		public int getPort()
		{
			return port;
		}

		public String getUserName()
		{
			return userName;
		}

		public String getFrom()
		{
			return from;
		}

		public List<String> getTo()
		{
			return to;
		}

		public List<String> getCc()
		{
			return cc;
		}

		public List<String> getBcc()
		{
			return bcc;
		}

		public String getSubject()
		{
			return subject;
		}

		public String getBody()
		{
			return body;
		}

		/** the names of the attached files */
		public List<String> getAttachments()
		{
			return attachments;
		}
	}

	private static final List<SentMail> outbox = Collections.synchronizedList(new ArrayList<>());

	private MailServerStandIn()
	{
	}

	public static void send(String server, int port, String userName, String from, List<String> to, List<String> cc, List<String> bcc, String subject,
			String body, List<String> attachments)
	{
		if (server == null || server.trim().isEmpty())
			throw new IllegalStateException("No mail server");
		if (from == null || from.trim().isEmpty())
			throw new IllegalStateException("No sender");
		if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty())
			throw new IllegalStateException("No recipient");
		outbox.add(new SentMail(server, port, userName, from, List.copyOf(to), List.copyOf(cc), List.copyOf(bcc), subject, body, List.copyOf(attachments)));
	}

	/** the messages accepted so far, oldest first */
	public static List<SentMail> getOutbox()
	{
		synchronized (outbox)
		{
			return new ArrayList<>(outbox);
		}
	}

	public static void clearOutbox()
	{
		outbox.clear();
	}
}
