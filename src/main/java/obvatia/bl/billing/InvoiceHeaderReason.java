/*
 * Persistent record that ties a credit reason code to an invoice header; the code stays null until
 * setCreditReasonCode is called.
 */
package obvatia.bl.billing;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.PersistentObject;

public class InvoiceHeaderReason extends PersistentObject
{


	public InvoiceHeaderReason()
	{
	}

	public InvoiceHeaderReason(long id)
	{
		super(id);
	}

	private ReasonCode creditReasonCode;

	public void setCreditReasonCode(ReasonCode creditReasonCode)
	{
		this.creditReasonCode = creditReasonCode;
	}

	public ReasonCode getCreditReasonCode()
	{
		return creditReasonCode;
	}
}
