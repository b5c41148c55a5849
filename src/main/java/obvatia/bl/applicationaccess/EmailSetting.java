/*
 * A plain persistent bean whose accessors store and return each value unchanged, with no checks or
 * derived values, so a null text or a negative delay is kept exactly as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** How documents of a type are e-mailed: sender, copies, subject, body and the delay between two mails (milliseconds). */
public class EmailSetting extends PersistentObject
{
	private String fromAccount;
	private String toCC;
	private String toBCC;
	private String subject;
	private String body;
	/**
	 * Held as a long in milliseconds, and no lower bound is enforced, so 0 or a negative value is
	 * stored as is.
	 */
	private long delay;
	private int documentType;

	/**
	 * Leaves the id to the PersistentObject no-argument constructor, while the other constructor
	 * passes the id on.
	 */
	public EmailSetting()
	{
	}

	public EmailSetting(long id)
	{
		super(id);
	}

	public String getFromAccount()
	{
		return fromAccount;
	}

	public void setFromAccount(String fromAccount)
	{
		this.fromAccount = fromAccount;
	}

	public String getToCC()
	{
		return toCC;
	}

	public void setToCC(String toCC)
	{
		this.toCC = toCC;
	}

	public String getToBCC()
	{
		return toBCC;
	}

	public void setToBCC(String toBCC)
	{
		this.toBCC = toBCC;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public long getDelay()
	{
		return delay;
	}

	public void setDelay(long delay)
	{
		this.delay = delay;
	}

	public int getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(int documentType)
	{
		this.documentType = documentType;
	}
}
