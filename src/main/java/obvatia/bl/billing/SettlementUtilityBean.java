package obvatia.bl.billing;

import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

/**
 * Data that settlement needs once per route control: the turnover groups per invoice line type and
 * per repair and emblem subtype, and the AR transaction types of invoices (D1) and payments (C5).
 * One instance per use.
 */
@Component
@Scope("prototype")
public class SettlementUtilityBean implements IABSInjectable
{
	/** invoice line type of repair lines */
	public static final int INVOICE_LINE_TYPE_REPAIR = 6;
	/** invoice line type of preparation and emblem lines */
	public static final int INVOICE_LINE_TYPE_EMBLEM = 12;

	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDTurnoverGroup pdTurnoverGroup;
	private IPDARTransactionType pdARTransactionType;

	/**
	 * Left null, getTurnOverGroups reads all invoice line types once and keeps them for later
	 * calls; a list set here is used as given.
	 */
	private List<InvoiceLineType> invoiceLineTypes;
	/** whether the invoices checked need turnover groups */
	private boolean turnoverGroupsNeeded = true;

	public void setInvoiceLineTypes(List<InvoiceLineType> invoiceLineTypes)
	{
		this.invoiceLineTypes = invoiceLineTypes;
	}

	/**
	 * Decides whether the invoices get turnover groups: they do when the plant uses turnover groups
	 * (USETURNOVERGROUP), or when tax is worked out per US state by the server itself (US tax
	 * definition without the tax service), which taxes per turnover group; never for no invoices.
	 */
	public void checkTurnOverGroups(boolean useTurnoverGroup, boolean hasVertexTax, boolean taxDefinitionUS, List<InvoiceHeader> invoiceHeaders,
			Session session) throws ServerArchipelException
	{
		// Worked out again on each call, so a later call with no invoice headers turns turnover
		// groups off. Until the first call it stays true and every getter returns data.
		turnoverGroupsNeeded = invoiceHeaders != null && !invoiceHeaders.isEmpty() && (useTurnoverGroup || (taxDefinitionUS && !hasVertexTax));
	}

	/** The turnover group of each invoice line type, indexed by type number; null when not needed. */
	public TurnoverGroup[] getTurnOverGroups() throws ServerArchipelException
	{
		if (!turnoverGroupsNeeded)
			return null;
		if (invoiceLineTypes == null)
			invoiceLineTypes = pdInvoiceLineType.getCollection(null);
		// The array is sized by the highest type number. Types 1, 6 and 12 give 13 slots, most of
		// them null, and an empty list gives one null slot.
		int maxType = 0;
		for (InvoiceLineType invoiceLineType : invoiceLineTypes)
			maxType = Math.max(maxType, invoiceLineType.getType());
		TurnoverGroup[] turnoverGroups = new TurnoverGroup[maxType + 1];
		for (InvoiceLineType invoiceLineType : invoiceLineTypes)
		{
			// Negative types have no slot and are skipped. A type listed twice is looked up only
			// once.
			if (invoiceLineType.getType() >= 0 && turnoverGroups[invoiceLineType.getType()] == null)
				turnoverGroups[invoiceLineType.getType()] = pdTurnoverGroup.getTurnoverGroupForInvoiceLineType(invoiceLineType.getType());
		}
		return turnoverGroups;
	}

	/**
	 * The turnover group of each repair line subtype, indexed by subtype; null when not needed. With
	 * variable services the repair subtypes are services and have their turnover groups as well.
	 */
	public TurnoverGroup[] getTurnOverGroupsForRepair(boolean hasVariableServices) throws ServerArchipelException
	{
		if (!turnoverGroupsNeeded)
			return null;
		List<InvoiceLineSubType> subTypes = pdInvoiceLineType.getInvoiceLineSubtypePerType(INVOICE_LINE_TYPE_REPAIR);
		int maxSubType = 0;
		for (InvoiceLineSubType subType : subTypes)
			maxSubType = Math.max(maxSubType, (int) subType.getSubtype());
		TurnoverGroup[] turnoverGroups = new TurnoverGroup[maxSubType + 1];
		for (InvoiceLineSubType subType : subTypes)
		{
			// Only subtypes with a stored turnover group (ID above 0) fill their slot. Other
			// subtypes, and gaps between subtypes, stay null.
			if (subType.getSubtype() >= 0 && subType.getTurnoverGroup() != null && subType.getTurnoverGroup().getID() > 0)
				turnoverGroups[(int) subType.getSubtype()] = subType.getTurnoverGroup();
		}
		return turnoverGroups;
	}

	/** The turnover group of each emblem line subtype, by subtype (Long); null when not needed. */
	public HashMap<Long, TurnoverGroup> getTurnOverGroupsForEmblem() throws ServerArchipelException
	{
		if (!turnoverGroupsNeeded)
			return null;
		// Subtypes without a stored turnover group (ID above 0) are left out. A later duplicate
		// subtype replaces the earlier one.
		HashMap<Long, TurnoverGroup> turnoverGroups = new HashMap<>();
		for (InvoiceLineSubType subType : pdInvoiceLineType.getInvoiceLineSubtypePerType(INVOICE_LINE_TYPE_EMBLEM))
		{
			if (subType.getTurnoverGroup() != null && subType.getTurnoverGroup().getID() > 0)
				turnoverGroups.put((long) subType.getSubtype(), subType.getTurnoverGroup());
		}
		return turnoverGroups;
	}

	/** The id of AR transaction type D1 (an invoice). */
	public long getArType1() throws ServerArchipelException
	{
		return pdARTransactionType.getARTransactionTypeID("D", 1);
	}

	/** The id of AR transaction type C5 (a payment). */
	public long getArType5() throws ServerArchipelException
	{
		return pdARTransactionType.getARTransactionTypeID("C", 5);
	}
}
