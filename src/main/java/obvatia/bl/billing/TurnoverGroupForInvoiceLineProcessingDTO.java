/*
 * Bundles what one pass of turnover group determination for an invoice line reads: the line with
 * its customer and currency, the US tax authorities and tax groups, several turnover group lookups
 * and five flags. The lookups come in three shapes: HashMaps keyed by Long for the emblem and loss
 * subtypes, arrays for the repair, budget and service cost subtypes plus one general array, and a
 * Map keyed by Integer line type. A caller fills the fields through the setters before passing the
 * object on, and the object checks none of them.
 */
package obvatia.bl.billing;

import java.util.Map;
import java.util.HashMap;
import java.util.List;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;

public class TurnoverGroupForInvoiceLineProcessingDTO
{
	private Currency currency;
	private Customer customer;
	private InvoiceLine invoiceline;
	/**
	 * The three tax fields are set independently, and nothing here keeps taxAuthoritiesUS in step
	 * with taxDefinitionUS or with taxes.
	 */
	private TaxAuthoritiesDTO taxAuthoritiesUS;
	private List<TaxGroup> taxes;
	private TurnoverGroup[] turnoverGroups;
	/**
	 * Keyed by Long, so a lookup must pass a Long. An Integer key holding the same number is not
	 * equal to a Long and finds nothing.
	 */
	private HashMap<Long, TurnoverGroup> turnoverGroupsPerSubtypesEmblem;
	private HashMap<Long, TurnoverGroup> turnoverGroupsPerSubtypesLoss;
	private TurnoverGroup[] turnoverGroupsPerSubtypesRepair;
	/**
	 * Starts true while the other four flags start false. It has no setter, so isLoadProduct
	 * returns true unless the field is changed from outside this class.
	 */
	private boolean loadProduct = true;
	private boolean shouldDetermineTurnoverGroupOnCustomerLevel;
	private boolean taxDefinitionUS;
	private boolean turnoverGroupObligated;
	private boolean updateInvoiceLine;

	public TurnoverGroupForInvoiceLineProcessingDTO()
	{
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public InvoiceLine getInvoiceline()
	{
		return invoiceline;
	}

	public void setInvoiceline(InvoiceLine invoiceline)
	{
		this.invoiceline = invoiceline;
	}

	public TaxAuthoritiesDTO getTaxAuthoritiesUS()
	{
		return taxAuthoritiesUS;
	}

	public void setTaxAuthoritiesUS(TaxAuthoritiesDTO taxAuthoritiesUS)
	{
		this.taxAuthoritiesUS = taxAuthoritiesUS;
	}

	public List<TaxGroup> getTaxes()
	{
		return taxes;
	}

	public void setTaxes(List<TaxGroup> taxes)
	{
		this.taxes = taxes;
	}

	/**
	 * The getters return the stored arrays and maps themselves, not copies, so a change made
	 * through one holder is seen by all of them.
	 */
	public TurnoverGroup[] getTurnoverGroups()
	{
		return turnoverGroups;
	}

	public void setTurnoverGroups(TurnoverGroup[] turnoverGroups)
	{
		this.turnoverGroups = turnoverGroups;
	}

	/** turnover groups per emblem line subtype */
	public HashMap<Long, TurnoverGroup> getTurnoverGroupsPerSubtypesEmblem()
	{
		return turnoverGroupsPerSubtypesEmblem;
	}

	/**
	 * The raw HashMap is stored without checking its entries. Wrong key or value types are not
	 * caught here; they fail later with a ClassCastException when an entry is read as a
	 * TurnoverGroup.
	 */
	@SuppressWarnings("unchecked")
	public void setTurnoverGroupsPerSubtypesEmblem(HashMap turnoverGroupsPerSubtypesEmblem)
	{
		this.turnoverGroupsPerSubtypesEmblem = turnoverGroupsPerSubtypesEmblem;
	}

	/** turnover groups per loss line subtype */
	public HashMap<Long, TurnoverGroup> getTurnoverGroupsPerSubtypesLoss()
	{
		return turnoverGroupsPerSubtypesLoss;
	}

	/**
	 * Stores the map unchecked, in the same way as the emblem setter.
	 */
	@SuppressWarnings("unchecked")
	public void setTurnoverGroupsPerSubtypesLoss(HashMap turnoverGroupsPerSubtypesLoss)
	{
		this.turnoverGroupsPerSubtypesLoss = turnoverGroupsPerSubtypesLoss;
	}

	public TurnoverGroup[] getTurnoverGroupsPerSubtypesRepair()
	{
		return turnoverGroupsPerSubtypesRepair;
	}

	public void setTurnoverGroupsPerSubtypesRepair(TurnoverGroup[] turnoverGroupsPerSubtypesRepair)
	{
		this.turnoverGroupsPerSubtypesRepair = turnoverGroupsPerSubtypesRepair;
	}

	public boolean isLoadProduct()
	{
		return loadProduct;
	}

	public boolean isShouldDetermineTurnoverGroupOnCustomerLevel()
	{
		return shouldDetermineTurnoverGroupOnCustomerLevel;
	}

	public void setShouldDetermineTurnoverGroupOnCustomerLevel(boolean shouldDetermineTurnoverGroupOnCustomerLevel)
	{
		this.shouldDetermineTurnoverGroupOnCustomerLevel = shouldDetermineTurnoverGroupOnCustomerLevel;
	}

	public boolean isTaxDefinitionUS()
	{
		return taxDefinitionUS;
	}

	public void setTaxDefinitionUS(boolean taxDefinitionUS)
	{
		this.taxDefinitionUS = taxDefinitionUS;
	}

	public boolean isTurnoverGroupObligated()
	{
		return turnoverGroupObligated;
	}

	public void setTurnoverGroupObligated(boolean turnoverGroupObligated)
	{
		this.turnoverGroupObligated = turnoverGroupObligated;
	}

	public boolean isUpdateInvoiceLine()
	{
		return updateInvoiceLine;
	}

	public void setUpdateInvoiceLine(boolean updateInvoiceLine)
	{
		this.updateInvoiceLine = updateInvoiceLine;
	}

	/**
	 * Keyed by Integer, not by Long as the subtype maps are, so a line type held in a long must be
	 * narrowed to int before the lookup.
	 */
	private Map<Integer,TurnoverGroup> turnoverGroupsPerLineTypes;

	public void setTurnoverGroupsPerLineTypes(Map<Integer,TurnoverGroup> turnoverGroupsPerLineTypes)
	{
		this.turnoverGroupsPerLineTypes = turnoverGroupsPerLineTypes;
	}

	public Map<Integer,TurnoverGroup> getTurnoverGroupsPerLineTypes()
	{
		return turnoverGroupsPerLineTypes;
	}

	private TurnoverGroup[] turnoverGroupsPerSubtypesBudget;
	private TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts;

	/** turnover groups of budget lines, indexed by subtype */
	public TurnoverGroup[] getTurnoverGroupsPerSubtypesBudget()
	{
		return turnoverGroupsPerSubtypesBudget;
	}

	/**
	 * Because the array is indexed by subtype, a subtype of n needs an array of at least n + 1
	 * entries.
	 */
	public void setTurnoverGroupsPerSubtypesBudget(TurnoverGroup[] turnoverGroupsPerSubtypesBudget)
	{
		this.turnoverGroupsPerSubtypesBudget = turnoverGroupsPerSubtypesBudget;
	}

	/** turnover groups of service cost lines, indexed by subtype */
	public TurnoverGroup[] getTurnoverGroupsPerSubtypesServiceCosts()
	{
		return turnoverGroupsPerSubtypesServiceCosts;
	}

	public void setTurnoverGroupsPerSubtypesServiceCosts(TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts)
	{
		this.turnoverGroupsPerSubtypesServiceCosts = turnoverGroupsPerSubtypesServiceCosts;
	}
}
