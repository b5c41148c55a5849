/*
 * Stores one residual value calculation for an item as a snapshot: where the item was (customer,
 * department, distribution point, wearer), which scheme and definition were used, their figures,
 * the item's age counts and the resulting percentage and amount. Besides the references to
 * ResidualValueScheme and ResValSchemeDefinition, it keeps primitive copies of their fields, which
 * do not follow later changes to the scheme. Nothing is computed here; every value is whatever the
 * caller set.
 */
package obvatia.bl.customer;

import obvatia.bl.scan.UniqueItemLink;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

/**
 * The residual value of an item as calculated at a moment, with the scheme and definition used.
 */
public class ResidualValueHistory extends PersistentObject
{
	/**
	 * Customer, department, distribution point, wearer employment, product, size and item are held
	 * as link objects. Finishing method, scheme, definition and currency are held as the entities
	 * themselves.
	 */
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private WearerEmploymentLink wearerEmploymentLink;
	private FinishingMethod finishingMethod;
	private ResidualValueScheme residualValueScheme;
	/**
	 * A copy of the scheme's code kept beside the reference; nothing here keeps the two in step.
	 */
	private String residualValueSchemeCode;
	private ResValSchemeDefinition resValSchemeDefinition;
	/**
	 * A byte, while ResValSchemeDefinition.getDefinitionType returns an int, so copying needs a
	 * cast and values outside -128 to 127 wrap; for example, 200 becomes -56. In
	 * ResValSchemeDefinition.getCalculatedValue, type 1 means a fixed percentage.
	 */
	private byte definitionType;
	/**
	 * ResidualValueScheme.getAge takes the item's age from its washes when the basis is 2 and from
	 * whole weeks in circulation otherwise. The washes and weeksInCirc fields below are both kept
	 * whatever the basis.
	 */
	private int calculationBasis;
	private int calculationWeeks;
	private int baseCalculationWeeks;
	/**
	 * year and week are separate fields and are not derived from this timestamp here.
	 */
	private Timestamp calculationDate;
	private int transactionType;
	private int year;
	private int week;
	private int washes;
	private int weeksInCirc;
	private int weeksOnStock;
	private byte onPassiveStock;
	/**
	 * Copies of ResValSchemeDefinition's rangeStart, rangeEnd and percentages under other names.
	 * For a running definition, the percentage is startPercentage + (endPercentage -
	 * startPercentage) * (age - startRange) / (endRange - startRange), with age clamped to the
	 * range. For example, range 0 to 52 running from 100 to 20 gives, at age 13, 100 - 80 * 13 /
	 * 52 = 80.
	 */
	private int startRange;
	private int endRange;
	private double startPercentage;
	private double endPercentage;
	private double fixedPercentage;
	/**
	 * A byte copy of ResidualValueScheme's int replacementPriceType, with the same wrapping on a
	 * cast as definitionType.
	 */
	private byte replacementPriceType;
	private double replacementPrice;
	/**
	 * Percentage and amount are set independently. No method here derives the amount from the
	 * percentage and replacementPrice, so the caller keeps them consistent.
	 */
	private double residualValuePercentage;
	private double residualValueAmount;
	private Currency currency;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;

	public ResidualValueHistory()
	{
		super();
	}

	public ResidualValueHistory(long id)
	{
		super(id);
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public DepartmentLink getDepartmentLink()
	{
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink)
	{
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink()
	{
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}

	public String getResidualValueSchemeCode()
	{
		return residualValueSchemeCode;
	}

	public void setResidualValueSchemeCode(String residualValueSchemeCode)
	{
		this.residualValueSchemeCode = residualValueSchemeCode;
	}

	public ResValSchemeDefinition getResValSchemeDefinition()
	{
		return resValSchemeDefinition;
	}

	public void setResValSchemeDefinition(ResValSchemeDefinition resValSchemeDefinition)
	{
		this.resValSchemeDefinition = resValSchemeDefinition;
	}

	public byte getDefinitionType()
	{
		return definitionType;
	}

	public void setDefinitionType(byte definitionType)
	{
		this.definitionType = definitionType;
	}

	public int getCalculationBasis()
	{
		return calculationBasis;
	}

	public void setCalculationBasis(int calculationBasis)
	{
		this.calculationBasis = calculationBasis;
	}

	public int getCalculationWeeks()
	{
		return calculationWeeks;
	}

	public void setCalculationWeeks(int calculationWeeks)
	{
		this.calculationWeeks = calculationWeeks;
	}

	public int getBaseCalculationWeeks()
	{
		return baseCalculationWeeks;
	}

	public void setBaseCalculationWeeks(int baseCalculationWeeks)
	{
		this.baseCalculationWeeks = baseCalculationWeeks;
	}

	public Timestamp getCalculationDate()
	{
		return calculationDate;
	}

	public void setCalculationDate(Timestamp calculationDate)
	{
		this.calculationDate = calculationDate;
	}

	public int getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(int transactionType)
	{
		this.transactionType = transactionType;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public int getWashes()
	{
		return washes;
	}

	public void setWashes(int washes)
	{
		this.washes = washes;
	}

	public int getWeeksInCirc()
	{
		return weeksInCirc;
	}

	public void setWeeksInCirc(int weeksInCirc)
	{
		this.weeksInCirc = weeksInCirc;
	}

	public int getWeeksOnStock()
	{
		return weeksOnStock;
	}

	public void setWeeksOnStock(int weeksOnStock)
	{
		this.weeksOnStock = weeksOnStock;
	}

	public byte getOnPassiveStock()
	{
		return onPassiveStock;
	}

	public void setOnPassiveStock(byte onPassiveStock)
	{
		this.onPassiveStock = onPassiveStock;
	}

	public int getStartRange()
	{
		return startRange;
	}

	public void setStartRange(int startRange)
	{
		this.startRange = startRange;
	}

	public int getEndRange()
	{
		return endRange;
	}

	public void setEndRange(int endRange)
	{
		this.endRange = endRange;
	}

	public double getStartPercentage()
	{
		return startPercentage;
	}

	public void setStartPercentage(double startPercentage)
	{
		this.startPercentage = startPercentage;
	}

	public double getEndPercentage()
	{
		return endPercentage;
	}

	public void setEndPercentage(double endPercentage)
	{
		this.endPercentage = endPercentage;
	}

	public double getFixedPercentage()
	{
		return fixedPercentage;
	}

	public void setFixedPercentage(double fixedPercentage)
	{
		this.fixedPercentage = fixedPercentage;
	}

	public byte getReplacementPriceType()
	{
		return replacementPriceType;
	}

	public void setReplacementPriceType(byte replacementPriceType)
	{
		this.replacementPriceType = replacementPriceType;
	}

	public double getReplacementPrice()
	{
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice)
	{
		this.replacementPrice = replacementPrice;
	}

	public double getResidualValuePercentage()
	{
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage)
	{
		this.residualValuePercentage = residualValuePercentage;
	}

	public double getResidualValueAmount()
	{
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount)
	{
		this.residualValueAmount = residualValueAmount;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	/**
	 * Field order has no effect in Java; this reference starts null like the others.
	 */
	private UniqueItemLink uniqueItemLink;

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}
}
