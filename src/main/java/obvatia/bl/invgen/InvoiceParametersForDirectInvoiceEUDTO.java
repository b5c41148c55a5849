package obvatia.bl.invgen;

import java.util.ArrayList;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;

/** The parameters of a direct (EU) invoice run from delivery notes or sales orders: the debtor, the notes, one invoice for all or not. */
public class InvoiceParametersForDirectInvoiceEUDTO extends InvoiceParametersForGlobalUseDTO
{
	/**
	 * Zero until set.
	 */
	private long debtorID;
	/**
	 * False until set.
	 */
	private boolean oneInvoiceForAll;
	/**
	 * This is a raw list, so nothing here checks the type of its elements. It is null until set.
	 */
	private ArrayList deliveryNotes;

	public long getDebtorID()
	{
		return debtorID;
	}

	public void setDebtorID(long debtorID)
	{
		this.debtorID = debtorID;
	}

	/** one invoice for all the notes rather than one per note */
	public boolean isOneInvoiceForAll()
	{
		return oneInvoiceForAll;
	}

	public void setOneInvoiceForAll(boolean oneInvoiceForAll)
	{
		this.oneInvoiceForAll = oneInvoiceForAll;
	}

	/** the delivery notes to invoice */
	public ArrayList getDeliveryNotes()
	{
		return deliveryNotes;
	}

	public void setDeliveryNotes(ArrayList deliveryNotes)
	{
		this.deliveryNotes = deliveryNotes;
	}
}
