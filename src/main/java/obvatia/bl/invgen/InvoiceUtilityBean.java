package obvatia.bl.invgen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

/** Invoice helpers shared by invoice generation and settlement; one instance per use. */
@Component
@Scope("prototype")
public class InvoiceUtilityBean implements IABSInjectable
{
	/**
	 * This class is prototype scoped, so a list set by one user never reaches another user's
	 * instance.
	 */
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDTurnoverGroup pdTurnoverGroup;

	/** the invoice line types to work with; all of them when not set */
	private List<InvoiceLineType> invoiceLineTypes;

	public void setInvoiceLineTypes(List<InvoiceLineType> invoiceLineTypes)
	{
		this.invoiceLineTypes = invoiceLineTypes;
	}

	public List<InvoiceLineType> getInvoiceLineTypes()
	{
		return invoiceLineTypes;
	}

	/**
	 * The turnover group of each invoice line type (by its type number), the fallback for lines
	 * whose own data gives none; types without a turnover group are left out.
	 */
	public Map<Integer, TurnoverGroup> retrieveTurnoverGroupPerInvoiceLineType() throws ServerArchipelException
	{
		// When no list is set, all types are loaded once and kept, so later calls reuse them. A
		// list set beforehand limits the map to those types.
		if (invoiceLineTypes == null)
			invoiceLineTypes = pdInvoiceLineType.getCollection(null);
		Map<Integer, TurnoverGroup> turnoverGroups = new HashMap<>();
		for (InvoiceLineType invoiceLineType : invoiceLineTypes)
		{
			// A type number that already has a group is not looked up again. A number whose group
			// came back null is looked up again.
			if (turnoverGroups.containsKey(invoiceLineType.getType()))
				continue;
			TurnoverGroup turnoverGroup = pdTurnoverGroup.getTurnoverGroupForInvoiceLineType(invoiceLineType.getType());
			// Types without a group are left out, so get returns null for them.
			if (turnoverGroup != null)
				turnoverGroups.put(invoiceLineType.getType(), turnoverGroup);
		}
		return turnoverGroups;
	}
}
