package obvatia.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obvatia.stubs.mail.MailServerStandIn;

/**
 * Sends e-mails through the plant's SMTP server (server, port, user, password, STARTTLS). The
 * server cannot be had here: messages go to its stand-in (stubs/). Empty addresses are left out;
 * a message without any recipient, or with an attachment that is no readable file, is not sent.
 */
public class MailSender
{
	private String smtpServer;
	/**
	 * 25 until set, the standard SMTP port.
	 */
	private int mailPort = 25;
	private String userName;
	private String password;
	private boolean useSTARTTLS;

	/** Sends the message with the files (paths) attached; null arrays mean none. */
	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body, String... attachments) throws SendEmailException
	{
		// Null or blank entries are dropped and the others trimmed, all before the recipient check
		// below.
		List<String> toList = addresses(to);
		List<String> ccList = addresses(cc);
		List<String> bccList = addresses(bcc);
		// Checked across all three lists, so a single bcc address is enough to send.
		if (toList.isEmpty() && ccList.isEmpty() && bccList.isEmpty())
			throw new SendEmailException("No recipient for the e-mail \"" + subject + "\"");
		List<String> files = new ArrayList<>();
		if (attachments != null)
		{
			for (String attachment : attachments)
			{
				// A null or empty attachment path is skipped, not treated as an error.
				if (attachment == null || attachment.isEmpty())
					continue;
				File file = new File(attachment);
				// Every file is checked before anything is sent, so one unreadable attachment
				// stops the whole message.
				if (!file.isFile() || !file.canRead())
					throw new SendEmailException("The attachment " + attachment + " of the e-mail \"" + subject + "\" cannot be read");
				files.add(file.getPath());
			}
		}
		try
		{
			MailServerStandIn.send(smtpServer, mailPort, userName, from, toList, ccList, bccList, subject, body, files);
		}
		catch (RuntimeException e)
		{
			throw new SendEmailException("Sending the e-mail \"" + subject + "\" via " + smtpServer + ":" + mailPort + " failed", e.getMessage());
		}
	}

	private static List<String> addresses(String[] addresses)
	{
		List<String> list = new ArrayList<>();
		if (addresses != null)
			for (String address : addresses)
				if (address != null && !address.trim().isEmpty())
					list.add(address.trim());
		return list;
	}

	public String getSmtpServer()
	{
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer)
	{
		this.smtpServer = smtpServer;
	}

	public int getMailPort()
	{
		return mailPort;
	}

	public void setMailPort(int mailPort)
	{
		this.mailPort = mailPort;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isUseSTARTTLS()
	{
		return useSTARTTLS;
	}

	public void setUseSTARTTLS(boolean useSTARTTLS)
	{
		this.useSTARTTLS = useSTARTTLS;
	}
}
