/*
 * Bundles what sending a mail needs: the SMTP server, port, login, whether to use secure SMTP, the
 * recipients, and a MailSender to send with. All of it is plain state set through the setters;
 * nothing here checks a value or opens a connection.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

import obvatia.mail.MailSender;

/** The plant's mail server settings and the recipient's address, as checked by ABSEmailUtil.emailSettingValidations. */
public class DTOEmail implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized: a copy that was serialized and read back has a null
	 * sender until setMailSender is called again.
	 */
	private transient MailSender mailSender;
	private String smtpServerName;
	/**
	 * 0 until set; no default port is chosen here.
	 */
	private int mailPort;
	private String mailUserName;
	private String mailUserPass;
	private boolean emailViaSecureSMTPs;
	private String mailTo;

	public MailSender getMailSender()
	{
		return mailSender;
	}

	public void setMailSender(MailSender mailSender)
	{
		this.mailSender = mailSender;
	}

	public String getSmtpServerName()
	{
		return smtpServerName;
	}

	public void setSmtpServerName(String smtpServerName)
	{
		this.smtpServerName = smtpServerName;
	}

	public int getMailPort()
	{
		return mailPort;
	}

	public void setMailPort(int mailPort)
	{
		this.mailPort = mailPort;
	}

	public String getMailUserName()
	{
		return mailUserName;
	}

	public void setMailUserName(String mailUserName)
	{
		this.mailUserName = mailUserName;
	}

	public String getMailUserPass()
	{
		return mailUserPass;
	}

	public void setMailUserPass(String mailUserPass)
	{
		this.mailUserPass = mailUserPass;
	}

	public boolean isEmailViaSecureSMTPs()
	{
		return emailViaSecureSMTPs;
	}

	public void setEmailViaSecureSMTPs(boolean emailViaSecureSMTPs)
	{
		this.emailViaSecureSMTPs = emailViaSecureSMTPs;
	}

	/** The recipient's address(es); null when the user has none. */
	public String getMailTo()
	{
		return mailTo;
	}

	public void setMailTo(String mailTo)
	{
		this.mailTo = mailTo;
	}
}
