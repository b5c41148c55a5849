/*
 * Gathers, for one customer under a contract, the customer's own billing, charge, delivery and
 * template settings beside boolean group flags and notCompliant text fields. A caller can then
 * show each setting along with whether its group matches the contract. Values are only stored and
 * returned: no flag is derived from the settings here, and isPricingGroupCompliant reads the same
 * field as isPricingGroup. Referenced objects such as payment terms, price lists and the nested
 * DTOContractDeliveryFrequencyCompliancy are held by reference and stay null until set.
 */
package obvatia.dto.contract;

import java.sql.Date;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerCashDelayCharge;
import obvatia.bl.customer.CustomerExchangeCharge;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.mobile.MAATemplateHeader;

/** One customer of a contract with the settings it has, and per group whether they comply with the contract. */
public class DTOCustomerContractCompliancy extends PersistentObject
{
	/**
	 * The group booleans (billingGroup, budgetProtectionGroup, deliveryFrequencyGroup and the
	 * rest) are separate fields; no code in this class ties them to the settings they cover, and
	 * all default to false.
	 */
	private boolean allowAutomaticSales;
	private boolean attachInvoiceCopies;
	/**
	 * Any double is accepted, including negatives; nothing here bounds it.
	 */
	private double autoSoilPercentage;
	private boolean billingGroup;
	private boolean budgetProtectionGroup;
	private boolean chargeLossCharge;
	/**
	 * A boolean here, unlike the int of the same name in DTOContractForContractProduct, so values
	 * cannot be assigned across without a mapping.
	 */
	private boolean chargeLossForPoolItems;
	/**
	 * An int, matching the same-named field in DTOContractForContractProduct.
	 */
	private int chargeLossForUniquePoolDays;
	/**
	 * The int settings (chargeRepairs, chargeRepairsCOG, creditCardPayment, customerRelated,
	 * garmentRentSpecification, paymentType, poRequired, putFinanceChargeOn, variableServices)
	 * accept any int; their meaning is not defined in this class, and each reads 0 until set.
	 */
	private int chargeRepairs;
	private int chargeRepairsCOG;
	private boolean chargeResidualValue;
	/**
	 * Two separate CustomerBillingComment references, one for invoices and one for statements;
	 * invoiceCustomerBillingComment and statementCustomerBillingComment are independent booleans
	 * that nothing here keeps in step with them.
	 */
	private CustomerBillingComment commentOnInvoice;
	private CustomerBillingComment commentOnStatement;
	/**
	 * Boxed, so null is a possible value distinct from any number; unboxing it into a long while
	 * null throws NullPointerException.
	 */
	private Long creditCardChargeSchedule;
	private int creditCardPayment;
	private boolean customGarmentCharge;
	private boolean customerBillingInfo;
	/**
	 * Held by reference and set on its own, apart from budgetProtectionGroup and
	 * plpcBudgetProtectionField.
	 */
	private CustomerBudgetProtection customerBudgetProtection;
	/**
	 * The three price lists are null until set, not empty, so callers iterating them must check
	 * for null; the setters store the caller's list itself, so later changes to that list show
	 * through the getter.
	 */
	private List<CustomerCashDelayCharge> customerCashDelayChargePrices;
	private List<CustomerExchangeCharge> customerExchangeChargePrices;
	private List<CustomerPrepCharge> customerPrepChargePrices;
	private int customerRelated;
	/**
	 * One nested row, not a list; deliveryFrequencyGroup is a separate flag and is not read from
	 * the nested row's compliant value.
	 */
	private DTOContractDeliveryFrequencyCompliancy deliveryFrequencyCompliancy;
	private boolean deliveryFrequencyGroup;
	private boolean emblemTemplateGroup;
	/**
	 * A java.sql.Date, null until set; nothing checks that it falls after
	 * startDateCustomerContract, and the getter returns the stored object itself.
	 */
	private Date endDateCustomerContract;
	private int financialChargeDays;
	private int garmentRentSpecification;
	private boolean imageCareProtectionGroup;
	private boolean internetOrdering;
	private boolean invoiceCustomerBillingComment;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * The accessors keep this spelling (isLogisticsgGroup, setLogisticsgGroup), so bean-property
	 * mapping by name must use logisticsgGroup as well.
	 */
	private boolean logisticsgGroup;
	private boolean merchandiseBuyoutCharge;
	private double minimumInvoiceAmount;
	private boolean miscellaneousGroup;
	/**
	 * name is null and number is 0 until their setters run; neither is checked.
	 */
	private String name;
	private LabelLayout nameLabelLayout;
	private boolean noEmblemCharge1stInvoice;
	private boolean noPrepCharge1stInvoice;
	private boolean nonGarmentChargeLossCharge;
	private boolean nonGarmentChargeResidualValue;
	/**
	 * Free text, null until set; nothing here builds it from the group flags, so a false group
	 * flag can sit next to a null text and the reverse.
	 */
	private String notCompliantInfoEmblemTemplate;
	private String notCompliantInfoWearerFunction;
	private String notCompliantSpecialCharges;
	private long number;
	private PaymentTerms paymentTerms;
	private int paymentType;
	/**
	 * Independent booleans, stored apart from budgetProtectionGroup and imageCareProtectionGroup.
	 */
	private boolean plpcBudgetProtectionField;
	private boolean plpcImageCareField;
	private int poRequired;
	private boolean pricingGroup;
	private int putFinanceChargeOn;
	/**
	 * The accessors are getRAAccessTemplate and setRAAccessTemplate; under JavaBeans introspection
	 * the property name is therefore RAAccessTemplate, because a name whose first two letters are
	 * capitals is not decapitalized.
	 */
	private MAATemplateHeader rAAccessTemplate;
	/**
	 * Boxed like creditCardChargeSchedule: null is allowed, and unboxing a null throws
	 * NullPointerException; sendStatementByEmail is a separate primitive flag.
	 */
	private Integer sendStatement;
	private boolean sendStatementByEmail;
	private boolean soilCount;
	private boolean specialChargeGroup;
	private boolean specialSizeCharge;
	private boolean splitInvoicesPerActivity;
	private Date startDateCustomerContract;
	private boolean statementCustomerBillingComment;
	/**
	 * Same InvoiceFrequency type as invoiceFrequency; the two fields are set independently and may
	 * refer to the same object.
	 */
	private InvoiceFrequency statementFrequency;
	private boolean statementPerCustomer;
	private boolean useProdSizeSurchargePricing;
	private int variableServices;
	private boolean wearerFunctionGroup;

	/**
	 * For callers that fill everything through setters; it passes no id and relies on
	 * PersistentObject's no-argument constructor.
	 */
	public DTOCustomerContractCompliancy()
	{
	}

	/**
	 * Passes the id to PersistentObject; all other fields keep their defaults until set.
	 */
	public DTOCustomerContractCompliancy(long id)
	{
		super(id);
	}

	public boolean isAllowAutomaticSales()
	{
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales)
	{
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public boolean isAttachInvoiceCopies()
	{
		return attachInvoiceCopies;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies)
	{
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public double getAutoSoilPercentage()
	{
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage)
	{
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public boolean isBillingGroup()
	{
		return billingGroup;
	}

	public void setBillingGroup(boolean billingGroup)
	{
		this.billingGroup = billingGroup;
	}

	public boolean isBudgetProtectionGroup()
	{
		return budgetProtectionGroup;
	}

	public void setBudgetProtectionGroup(boolean budgetProtectionGroup)
	{
		this.budgetProtectionGroup = budgetProtectionGroup;
	}

	public boolean isChargeLossCharge()
	{
		return chargeLossCharge;
	}

	public void setChargeLossCharge(boolean chargeLossCharge)
	{
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isChargeLossForPoolItems()
	{
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(boolean chargeLossForPoolItems)
	{
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public int getChargeLossForUniquePoolDays()
	{
		return chargeLossForUniquePoolDays;
	}

	public void setChargeLossForUniquePoolDays(int chargeLossForUniquePoolDays)
	{
		this.chargeLossForUniquePoolDays = chargeLossForUniquePoolDays;
	}

	public int getChargeRepairs()
	{
		return chargeRepairs;
	}

	public void setChargeRepairs(int chargeRepairs)
	{
		this.chargeRepairs = chargeRepairs;
	}

	public int getChargeRepairsCOG()
	{
		return chargeRepairsCOG;
	}

	public void setChargeRepairsCOG(int chargeRepairsCOG)
	{
		this.chargeRepairsCOG = chargeRepairsCOG;
	}

	public boolean isChargeResidualValue()
	{
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue)
	{
		this.chargeResidualValue = chargeResidualValue;
	}

	public CustomerBillingComment getCommentOnInvoice()
	{
		return commentOnInvoice;
	}

	public void setCommentOnInvoice(CustomerBillingComment commentOnInvoice)
	{
		this.commentOnInvoice = commentOnInvoice;
	}

	public CustomerBillingComment getCommentOnStatement()
	{
		return commentOnStatement;
	}

	public void setCommentOnStatement(CustomerBillingComment commentOnStatement)
	{
		this.commentOnStatement = commentOnStatement;
	}

	/**
	 * May return null; assign the result to a Long, not a long, unless null has been ruled out.
	 */
	public Long getCreditCardChargeSchedule()
	{
		return creditCardChargeSchedule;
	}

	public void setCreditCardChargeSchedule(Long creditCardChargeSchedule)
	{
		this.creditCardChargeSchedule = creditCardChargeSchedule;
	}

	public int getCreditCardPayment()
	{
		return creditCardPayment;
	}

	public void setCreditCardPayment(int creditCardPayment)
	{
		this.creditCardPayment = creditCardPayment;
	}

	public boolean isCustomGarmentCharge()
	{
		return customGarmentCharge;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge)
	{
		this.customGarmentCharge = customGarmentCharge;
	}

	public boolean isCustomerBillingInfo()
	{
		return customerBillingInfo;
	}

	public void setCustomerBillingInfo(boolean customerBillingInfo)
	{
		this.customerBillingInfo = customerBillingInfo;
	}

	public CustomerBudgetProtection getCustomerBudgetProtection()
	{
		return customerBudgetProtection;
	}

	public void setCustomerBudgetProtection(CustomerBudgetProtection customerBudgetProtection)
	{
		this.customerBudgetProtection = customerBudgetProtection;
	}

	public List<CustomerCashDelayCharge> getCustomerCashDelayChargePrices()
	{
		return customerCashDelayChargePrices;
	}

	public void setCustomerCashDelayChargePrices(List<CustomerCashDelayCharge> customerCashDelayChargePrices)
	{
		this.customerCashDelayChargePrices = customerCashDelayChargePrices;
	}

	public List<CustomerExchangeCharge> getCustomerExchangeChargePrices()
	{
		return customerExchangeChargePrices;
	}

	public void setCustomerExchangeChargePrices(List<CustomerExchangeCharge> customerExchangeChargePrices)
	{
		this.customerExchangeChargePrices = customerExchangeChargePrices;
	}

	public List<CustomerPrepCharge> getCustomerPrepChargePrices()
	{
		return customerPrepChargePrices;
	}

	public void setCustomerPrepChargePrices(List<CustomerPrepCharge> customerPrepChargePrices)
	{
		this.customerPrepChargePrices = customerPrepChargePrices;
	}

	public int getCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public DTOContractDeliveryFrequencyCompliancy getDeliveryFrequencyCompliancy()
	{
		return deliveryFrequencyCompliancy;
	}

	public void setDeliveryFrequencyCompliancy(DTOContractDeliveryFrequencyCompliancy deliveryFrequencyCompliancy)
	{
		this.deliveryFrequencyCompliancy = deliveryFrequencyCompliancy;
	}

	public boolean isDeliveryFrequencyGroup()
	{
		return deliveryFrequencyGroup;
	}

	public void setDeliveryFrequencyGroup(boolean deliveryFrequencyGroup)
	{
		this.deliveryFrequencyGroup = deliveryFrequencyGroup;
	}

	public boolean isEmblemTemplateGroup()
	{
		return emblemTemplateGroup;
	}

	public void setEmblemTemplateGroup(boolean emblemTemplateGroup)
	{
		this.emblemTemplateGroup = emblemTemplateGroup;
	}

	public Date getEndDateCustomerContract()
	{
		return endDateCustomerContract;
	}

	public void setEndDateCustomerContract(Date endDateCustomerContract)
	{
		this.endDateCustomerContract = endDateCustomerContract;
	}

	public int getFinancialChargeDays()
	{
		return financialChargeDays;
	}

	public void setFinancialChargeDays(int financialChargeDays)
	{
		this.financialChargeDays = financialChargeDays;
	}

	public int getGarmentRentSpecification()
	{
		return garmentRentSpecification;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification)
	{
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public boolean isImageCareProtectionGroup()
	{
		return imageCareProtectionGroup;
	}

	public void setImageCareProtectionGroup(boolean imageCareProtectionGroup)
	{
		this.imageCareProtectionGroup = imageCareProtectionGroup;
	}

	public boolean isInternetOrdering()
	{
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering)
	{
		this.internetOrdering = internetOrdering;
	}

	public boolean isInvoiceCustomerBillingComment()
	{
		return invoiceCustomerBillingComment;
	}

	public void setInvoiceCustomerBillingComment(boolean invoiceCustomerBillingComment)
	{
		this.invoiceCustomerBillingComment = invoiceCustomerBillingComment;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}

	public boolean isLogisticsgGroup()
	{
		return logisticsgGroup;
	}

	public void setLogisticsgGroup(boolean logisticsgGroup)
	{
		this.logisticsgGroup = logisticsgGroup;
	}

	public boolean isMerchandiseBuyoutCharge()
	{
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge)
	{
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public double getMinimumInvoiceAmount()
	{
		return minimumInvoiceAmount;
	}

	public void setMinimumInvoiceAmount(double minimumInvoiceAmount)
	{
		this.minimumInvoiceAmount = minimumInvoiceAmount;
	}

	public boolean isMiscellaneousGroup()
	{
		return miscellaneousGroup;
	}

	public void setMiscellaneousGroup(boolean miscellaneousGroup)
	{
		this.miscellaneousGroup = miscellaneousGroup;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public LabelLayout getNameLabelLayout()
	{
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout)
	{
		this.nameLabelLayout = nameLabelLayout;
	}

	public boolean isNoEmblemCharge1stInvoice()
	{
		return noEmblemCharge1stInvoice;
	}

	public void setNoEmblemCharge1stInvoice(boolean noEmblemCharge1stInvoice)
	{
		this.noEmblemCharge1stInvoice = noEmblemCharge1stInvoice;
	}

	public boolean isNoPrepCharge1stInvoice()
	{
		return noPrepCharge1stInvoice;
	}

	public void setNoPrepCharge1stInvoice(boolean noPrepCharge1stInvoice)
	{
		this.noPrepCharge1stInvoice = noPrepCharge1stInvoice;
	}

	public boolean isNonGarmentChargeLossCharge()
	{
		return nonGarmentChargeLossCharge;
	}

	public void setNonGarmentChargeLossCharge(boolean nonGarmentChargeLossCharge)
	{
		this.nonGarmentChargeLossCharge = nonGarmentChargeLossCharge;
	}

	public boolean isNonGarmentChargeResidualValue()
	{
		return nonGarmentChargeResidualValue;
	}

	public void setNonGarmentChargeResidualValue(boolean nonGarmentChargeResidualValue)
	{
		this.nonGarmentChargeResidualValue = nonGarmentChargeResidualValue;
	}

	public String getNotCompliantInfoEmblemTemplate()
	{
		return notCompliantInfoEmblemTemplate;
	}

	public void setNotCompliantInfoEmblemTemplate(String notCompliantInfoEmblemTemplate)
	{
		this.notCompliantInfoEmblemTemplate = notCompliantInfoEmblemTemplate;
	}

	public String getNotCompliantInfoWearerFunction()
	{
		return notCompliantInfoWearerFunction;
	}

	public void setNotCompliantInfoWearerFunction(String notCompliantInfoWearerFunction)
	{
		this.notCompliantInfoWearerFunction = notCompliantInfoWearerFunction;
	}

	public String getNotCompliantSpecialCharges()
	{
		return notCompliantSpecialCharges;
	}

	public void setNotCompliantSpecialCharges(String notCompliantSpecialCharges)
	{
		this.notCompliantSpecialCharges = notCompliantSpecialCharges;
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public PaymentTerms getPaymentTerms()
	{
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms)
	{
		this.paymentTerms = paymentTerms;
	}

	public int getPaymentType()
	{
		return paymentType;
	}

	public void setPaymentType(int paymentType)
	{
		this.paymentType = paymentType;
	}

	public boolean isPlpcBudgetProtectionField()
	{
		return plpcBudgetProtectionField;
	}

	public void setPlpcBudgetProtectionField(boolean plpcBudgetProtectionField)
	{
		this.plpcBudgetProtectionField = plpcBudgetProtectionField;
	}

	public boolean isPlpcImageCareField()
	{
		return plpcImageCareField;
	}

	public void setPlpcImageCareField(boolean plpcImageCareField)
	{
		this.plpcImageCareField = plpcImageCareField;
	}

	public int getPoRequired()
	{
		return poRequired;
	}

	public void setPoRequired(int poRequired)
	{
		this.poRequired = poRequired;
	}

	public boolean isPricingGroup()
	{
		return pricingGroup;
	}

	public void setPricingGroup(boolean pricingGroup)
	{
		this.pricingGroup = pricingGroup;
	}

	public int getPutFinanceChargeOn()
	{
		return putFinanceChargeOn;
	}

	public void setPutFinanceChargeOn(int putFinanceChargeOn)
	{
		this.putFinanceChargeOn = putFinanceChargeOn;
	}

	public MAATemplateHeader getRAAccessTemplate()
	{
		return rAAccessTemplate;
	}

	public void setRAAccessTemplate(MAATemplateHeader rAAccessTemplate)
	{
		this.rAAccessTemplate = rAAccessTemplate;
	}

	/**
	 * May return null, like getCreditCardChargeSchedule.
	 */
	public Integer getSendStatement()
	{
		return sendStatement;
	}

	public void setSendStatement(Integer sendStatement)
	{
		this.sendStatement = sendStatement;
	}

	public boolean isSendStatementByEmail()
	{
		return sendStatementByEmail;
	}

	public void setSendStatementByEmail(boolean sendStatementByEmail)
	{
		this.sendStatementByEmail = sendStatementByEmail;
	}

	public boolean isSoilCount()
	{
		return soilCount;
	}

	public void setSoilCount(boolean soilCount)
	{
		this.soilCount = soilCount;
	}

	public boolean isSpecialChargeGroup()
	{
		return specialChargeGroup;
	}

	public void setSpecialChargeGroup(boolean specialChargeGroup)
	{
		this.specialChargeGroup = specialChargeGroup;
	}

	public boolean isSpecialSizeCharge()
	{
		return specialSizeCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge)
	{
		this.specialSizeCharge = specialSizeCharge;
	}

	public boolean isSplitInvoicesPerActivity()
	{
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity)
	{
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public Date getStartDateCustomerContract()
	{
		return startDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract)
	{
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public boolean isStatementCustomerBillingComment()
	{
		return statementCustomerBillingComment;
	}

	public void setStatementCustomerBillingComment(boolean statementCustomerBillingComment)
	{
		this.statementCustomerBillingComment = statementCustomerBillingComment;
	}

	public InvoiceFrequency getStatementFrequency()
	{
		return statementFrequency;
	}

	public void setStatementFrequency(InvoiceFrequency statementFrequency)
	{
		this.statementFrequency = statementFrequency;
	}

	public boolean isStatementPerCustomer()
	{
		return statementPerCustomer;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer)
	{
		this.statementPerCustomer = statementPerCustomer;
	}

	public boolean isUseProdSizeSurchargePricing()
	{
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing)
	{
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public int getVariableServices()
	{
		return variableServices;
	}

	public void setVariableServices(int variableServices)
	{
		this.variableServices = variableServices;
	}

	public boolean isWearerFunctionGroup()
	{
		return wearerFunctionGroup;
	}

	public void setWearerFunctionGroup(boolean wearerFunctionGroup)
	{
		this.wearerFunctionGroup = wearerFunctionGroup;
	}

	/** The pricing group flag: true when the customer has the contract's prices. */
	public boolean isPricingGroupCompliant()
	{
		// Reads the same field as isPricingGroup, so the two always agree; no separate compliance
		// field stands behind this accessor.
		return pricingGroup;
	}
}
