/*
 * A plain, non-serializable carrier that pairs an invoice's header id and number with a person
 * identification and the signature bytes.
 */
package obvatia.bl.billing;

/** An invoice of a stop with the signature given for it. */
public class DTOInvoiceWithSignature
{
	private long invoiceHeaderID;
	private long invoiceNumber;
	/**
	 * Null until set.
	 */
	private String personIdentification;
	/**
	 * The array is stored and returned by reference, so changes made to it after setSignature show
	 * up through getSignature. It is null until set.
	 */
	private byte[] signature;


	public DTOInvoiceWithSignature()
	{
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public String getPersonIdentification()
	{
		return personIdentification;
	}

	public void setPersonIdentification(String personIdentification)
	{
		this.personIdentification = personIdentification;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}
}
