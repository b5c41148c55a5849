/*
 * Holds the options of one batch rag as plain mutable fields that a caller fills by chaining the
 * setters and a later step reads back through the getters. No setter checks or combines values;
 * each only stores its argument. An option left unset keeps its field default: false for the
 * booleans, null for the reason codes, date and Flag options, 0 for flag and -1 for the loss
 * charge invoice line id.
 */
package obvatia.dal.scan;

import java.sql.Date;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;

/**
 * The options of one batch rag of non-unique items; every setter returns this object so the
 * options can be chained.
 */
public class RagInBatchParameter
{
	private ReasonCode adjustmentReason;
	private RagReason ragReason;
	private boolean onlyReplacedItems;
	private Date flagStartDate;
	private boolean fromSettlement;
	/**
	 * Stays 0 unless setFlag is called, so a freshly built object asks for no automatic flag.
	 */
	private int flag;
	/**
	 * Starts at -1 rather than Java's default 0, so an object whose setter never ran reads as
	 * having no loss charge invoice line.
	 */
	private long lossChargeInvoiceLineId = -1;
	/**
	 * These three Flag options are kept apart from the int flag above; each stays null until its
	 * own setter runs, and nothing in this class ties them to that int.
	 */
	private Flag autoFlag;
	private Flag autoReplacementFlag;
	private Flag autoDecreaseFlag;

	public ReasonCode getAdjustmentReason()
	{
		return adjustmentReason;
	}

	public RagInBatchParameter setAdjustmentReason(ReasonCode adjustmentReason)
	{
		this.adjustmentReason = adjustmentReason;
		return this;
	}

	public RagReason getRagReason()
	{
		return ragReason;
	}

	public RagInBatchParameter setRagReason(RagReason ragReason)
	{
		this.ragReason = ragReason;
		return this;
	}

	public boolean isOnlyReplacedItems()
	{
		return onlyReplacedItems;
	}

	public RagInBatchParameter setOnlyReplacedItems(boolean onlyReplacedItems)
	{
		this.onlyReplacedItems = onlyReplacedItems;
		return this;
	}

	public Date getFlagStartDate()
	{
		return flagStartDate;
	}

	public RagInBatchParameter setFlagStartDate(Date flagStartDate)
	{
		this.flagStartDate = flagStartDate;
		return this;
	}

	public boolean isFromSettlement()
	{
		return fromSettlement;
	}

	public RagInBatchParameter setFromSettlement(boolean fromSettlement)
	{
		this.fromSettlement = fromSettlement;
		return this;
	}

	/** The automatic flag type to set on the ragged items; 0 sets none. */
	public int getFlag()
	{
		return flag;
	}

	public RagInBatchParameter setFlag(int flag)
	{
		this.flag = flag;
		return this;
	}

	/** The loss charge invoice line the items are charged on; -1 when there is none. */
	public long getLossChargeInvoiceLineId()
	{
		return lossChargeInvoiceLineId;
	}

	public RagInBatchParameter setLossChargeInvoiceLineId(long lossChargeInvoiceLineId)
	{
		this.lossChargeInvoiceLineId = lossChargeInvoiceLineId;
		return this;
	}

	public Flag getAutoFlag()
	{
		return autoFlag;
	}

	public RagInBatchParameter setAutoFlag(Flag autoFlag)
	{
		this.autoFlag = autoFlag;
		return this;
	}

	public Flag getAutoReplacementFlag()
	{
		return autoReplacementFlag;
	}

	public RagInBatchParameter setAutoReplacementFlag(Flag autoReplacementFlag)
	{
		this.autoReplacementFlag = autoReplacementFlag;
		return this;
	}

	public Flag getAutoDecreaseFlag()
	{
		return autoDecreaseFlag;
	}

	public RagInBatchParameter setAutoDecreaseFlag(Flag autoDecreaseFlag)
	{
		this.autoDecreaseFlag = autoDecreaseFlag;
		return this;
	}
}
