/*
 * Holds one transaction log record as a persisted row, with its id in the PersistentObject base.
 * It carries three address blocks (destination, admin destination and physical origin) of seven
 * text parts each, document and customer identifiers, the line item's price and quantity, tax
 * totals per level, seventeen flexible code fields, four flexible date fields kept as text and two
 * numeric ones, creation and response timestamps, and error text. Every field has a plain getter
 * and setter, so callers fill the record field by field in any order and read it back unchanged.
 * Nothing here computes or checks a value.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class VertexTransactionLog extends PersistentObject
{
	/**
	 * In the admin destination block, the seven parts are stored independently, so nothing keeps
	 * the city, postal code and tax area id consistent with one another.
	 */
	private String adminDestinationCity;
	private String adminDestinationCountry;
	private String adminDestinationMainDivision;
	private String adminDestinationPostalCode;
	private String adminDestinationStreet;
	private String adminDestinationSubDivision;
	private String adminDestinationTaxAreaId;
	/**
	 * Batch id and batch type are plain numbers that read 0 when unset. This object keeps only the
	 * number, with no link to a batch record.
	 */
	private long batchID;
	private int batchType;
	/**
	 * Billing type, transaction type, message type and document type are free text rather than
	 * enums, so any value is stored, including null.
	 */
	private String billingType;
	/**
	 * Charged tax, combined rate and the other double amounts are stored as given, without
	 * rounding. They default to 0.0, so an unset amount cannot be told apart from a zero one.
	 */
	private double chargedTax;
	private double combinedRate;
	/**
	 * The company, division, customer and customer class codes are separate text fields, each
	 * filled on its own.
	 */
	private String companyCode;
	/**
	 * The two timestamps are mutable java.sql.Timestamp objects held by reference. The setter
	 * keeps the caller's instance and the getter hands the same instance back, so calling setTime
	 * on either side changes the logged value.
	 */
	private Timestamp createdTimeStamp;
	private String customerClass;
	private String customerCode;
	/**
	 * The destination block has the same seven parts as the admin destination block and is filled
	 * and read separately from it.
	 */
	private String destinationCity;
	private String destinationCountry;
	private String destinationMainDivision;
	private String destinationPostalCode;
	private String destinationStreet;
	private String destinationSubDivision;
	private String destinationTaxAreaId;
	private String divisionCode;
	/**
	 * Document date and posting date are kept as Strings, so their format is whatever the caller
	 * writes, and ordering them compares text rather than dates.
	 */
	private String documentDate;
	private String documentNumber;
	private String documentType;
	/**
	 * Error text and root exception are free text, stored in full as given, with no length limit
	 * applied here.
	 */
	private String errorText;
	/**
	 * The export id is text while the batch id is a long, so the two cannot be compared directly.
	 */
	private String exportID;
	/**
	 * Extended price is a double like the tax fields, and quantity is a double too, so fractional
	 * quantities are accepted.
	 */
	private double extendedPrice;
	/**
	 * The seventeen flexible code fields are declared in text order (1, then 10 to 17, then 2 to
	 * 9), so field 2 follows field 17 here and in the accessors. Each field is identified by its
	 * number, not by its position.
	 */
	private String flexibleCodeField1;
	private String flexibleCodeField10;
	private String flexibleCodeField11;
	private String flexibleCodeField12;
	private String flexibleCodeField13;
	private String flexibleCodeField14;
	private String flexibleCodeField15;
	private String flexibleCodeField16;
	private String flexibleCodeField17;
	private String flexibleCodeField2;
	private String flexibleCodeField3;
	private String flexibleCodeField4;
	private String flexibleCodeField5;
	private String flexibleCodeField6;
	private String flexibleCodeField7;
	private String flexibleCodeField8;
	private String flexibleCodeField9;
	/**
	 * The four flexible date fields are held as text, so they have the same format caveats as the
	 * document and posting dates.
	 */
	private String flexibleDateField1;
	private String flexibleDateField2;
	private String flexibleDateField3;
	private String flexibleDateField4;
	/**
	 * The two flexible numeric fields are longs and read 0 until they are set.
	 */
	private long flexibleNumericField1;
	private long flexibleNumericField2;
	/**
	 * Input total tax is kept beside charged tax and the per-level totals, and nothing here
	 * relates or sums them.
	 */
	private double inputTotalTax;
	/**
	 * The line item number is an int that starts at 0 for a new object.
	 */
	private int lineItemNumber;
	/**
	 * Material code, product code and product class code are three independent text fields, and
	 * nothing here keeps them consistent.
	 */
	private String materialCode;
	private String messageType;
	/**
	 * The physical origin block is the third set of seven address parts.
	 */
	private String physicalOriginCity;
	private String physicalOriginCountry;
	private String physicalOriginMainDivision;
	private String physicalOriginPostalCode;
	private String physicalOriginStreet;
	private String physicalOriginSubDivision;
	private String physicalOriginTaxAreaId;
	private String postingDate;
	private String productClassCode;
	private String productCode;
	private double quantity;
	private Timestamp responseTimeStamp;
	/**
	 * The root exception is kept only as text, so no stack trace object is held.
	 */
	private String rootException;
	/**
	 * Status is an int with no values defined here, and 0 is both the default and a value a caller
	 * may set.
	 */
	private int status;
	/**
	 * taxAreaID and taxAreaID2 are two separate text slots, independent of the tax area ids in the
	 * address blocks.
	 */
	private String taxAreaID;
	private String taxAreaID2;
	/**
	 * Stored as an int rather than a boolean, so any int value is kept as given.
	 */
	private int taxOnlyAdjustmentInd;
	/**
	 * There is one tax total per level (city, country, district, line item, main division and sub
	 * division). Each is set on its own, and none is derived from the others in this class.
	 */
	private double totalCityTax;
	private double totalCountryTax;
	private double totalDistrictTax;
	private double totalLineItemTax;
	private double totalMainDivisionTax;
	private double totalSubDivisionTax;
	private String transactionType;
	private String unitOfMeasure;

	/**
	 * All reference fields start null and all numeric fields start at 0 or 0.0, so a caller
	 * reading an unfilled log must allow for both.
	 */
	public VertexTransactionLog()
	{
	}

	/**
	 * Passes the id to the PersistentObject base, and every other field still starts empty.
	 */
	public VertexTransactionLog(long id)
	{
		super(id);
	}

	/**
	 * Getters return the stored value or reference directly. For the String fields this sharing
	 * has no effect on the log, since Strings cannot change.
	 */
	public String getAdminDestinationCity()
	{
		return adminDestinationCity;
	}

	public void setAdminDestinationCity(String adminDestinationCity)
	{
		this.adminDestinationCity = adminDestinationCity;
	}

	public String getAdminDestinationCountry()
	{
		return adminDestinationCountry;
	}

	public void setAdminDestinationCountry(String adminDestinationCountry)
	{
		this.adminDestinationCountry = adminDestinationCountry;
	}

	public String getAdminDestinationMainDivision()
	{
		return adminDestinationMainDivision;
	}

	public void setAdminDestinationMainDivision(String adminDestinationMainDivision)
	{
		this.adminDestinationMainDivision = adminDestinationMainDivision;
	}

	public String getAdminDestinationPostalCode()
	{
		return adminDestinationPostalCode;
	}

	public void setAdminDestinationPostalCode(String adminDestinationPostalCode)
	{
		this.adminDestinationPostalCode = adminDestinationPostalCode;
	}

	public String getAdminDestinationStreet()
	{
		return adminDestinationStreet;
	}

	public void setAdminDestinationStreet(String adminDestinationStreet)
	{
		this.adminDestinationStreet = adminDestinationStreet;
	}

	public String getAdminDestinationSubDivision()
	{
		return adminDestinationSubDivision;
	}

	public void setAdminDestinationSubDivision(String adminDestinationSubDivision)
	{
		this.adminDestinationSubDivision = adminDestinationSubDivision;
	}

	public String getAdminDestinationTaxAreaId()
	{
		return adminDestinationTaxAreaId;
	}

	public void setAdminDestinationTaxAreaId(String adminDestinationTaxAreaId)
	{
		this.adminDestinationTaxAreaId = adminDestinationTaxAreaId;
	}

	public long getBatchID()
	{
		return batchID;
	}

	/**
	 * Takes any long, including 0 or negative values, without a check.
	 */
	public void setBatchID(long batchID)
	{
		this.batchID = batchID;
	}

	public int getBatchType()
	{
		return batchType;
	}

	public void setBatchType(int batchType)
	{
		this.batchType = batchType;
	}

	public String getBillingType()
	{
		return billingType;
	}

	public void setBillingType(String billingType)
	{
		this.billingType = billingType;
	}

	public double getChargedTax()
	{
		return chargedTax;
	}

	public void setChargedTax(double chargedTax)
	{
		this.chargedTax = chargedTax;
	}

	public double getCombinedRate()
	{
		return combinedRate;
	}

	public void setCombinedRate(double combinedRate)
	{
		this.combinedRate = combinedRate;
	}

	public String getCompanyCode()
	{
		return companyCode;
	}

	public void setCompanyCode(String companyCode)
	{
		this.companyCode = companyCode;
	}

	public Timestamp getCreatedTimeStamp()
	{
		return createdTimeStamp;
	}

	/**
	 * Keeps the reference passed in, or null, as it is, so later changes to that Timestamp show up
	 * here.
	 */
	public void setCreatedTimeStamp(Timestamp createdTimeStamp)
	{
		this.createdTimeStamp = createdTimeStamp;
	}

	public String getCustomerClass()
	{
		return customerClass;
	}

	public void setCustomerClass(String customerClass)
	{
		this.customerClass = customerClass;
	}

	public String getCustomerCode()
	{
		return customerCode;
	}

	public void setCustomerCode(String customerCode)
	{
		this.customerCode = customerCode;
	}

	public String getDestinationCity()
	{
		return destinationCity;
	}

	public void setDestinationCity(String destinationCity)
	{
		this.destinationCity = destinationCity;
	}

	public String getDestinationCountry()
	{
		return destinationCountry;
	}

	public void setDestinationCountry(String destinationCountry)
	{
		this.destinationCountry = destinationCountry;
	}

	public String getDestinationMainDivision()
	{
		return destinationMainDivision;
	}

	public void setDestinationMainDivision(String destinationMainDivision)
	{
		this.destinationMainDivision = destinationMainDivision;
	}

	public String getDestinationPostalCode()
	{
		return destinationPostalCode;
	}

	public void setDestinationPostalCode(String destinationPostalCode)
	{
		this.destinationPostalCode = destinationPostalCode;
	}

	public String getDestinationStreet()
	{
		return destinationStreet;
	}

	public void setDestinationStreet(String destinationStreet)
	{
		this.destinationStreet = destinationStreet;
	}

	public String getDestinationSubDivision()
	{
		return destinationSubDivision;
	}

	public void setDestinationSubDivision(String destinationSubDivision)
	{
		this.destinationSubDivision = destinationSubDivision;
	}

	public String getDestinationTaxAreaId()
	{
		return destinationTaxAreaId;
	}

	/**
	 * Changing this value does not touch taxAreaID or taxAreaID2.
	 */
	public void setDestinationTaxAreaId(String destinationTaxAreaId)
	{
		this.destinationTaxAreaId = destinationTaxAreaId;
	}

	public String getDivisionCode()
	{
		return divisionCode;
	}

	public void setDivisionCode(String divisionCode)
	{
		this.divisionCode = divisionCode;
	}

	public String getDocumentDate()
	{
		return documentDate;
	}

	public void setDocumentDate(String documentDate)
	{
		this.documentDate = documentDate;
	}

	public String getDocumentNumber()
	{
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber)
	{
		this.documentNumber = documentNumber;
	}

	public String getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(String documentType)
	{
		this.documentType = documentType;
	}

	public String getErrorText()
	{
		return errorText;
	}

	/**
	 * Replaces any earlier text rather than appending to it, so only the last error set is kept.
	 */
	public void setErrorText(String errorText)
	{
		this.errorText = errorText;
	}

	public String getExportID()
	{
		return exportID;
	}

	public void setExportID(String exportID)
	{
		this.exportID = exportID;
	}

	public double getExtendedPrice()
	{
		return extendedPrice;
	}

	public void setExtendedPrice(double extendedPrice)
	{
		this.extendedPrice = extendedPrice;
	}

	public String getFlexibleCodeField1()
	{
		return flexibleCodeField1;
	}

	/**
	 * Each flexible code setter writes only its own numbered field and leaves the other sixteen
	 * untouched.
	 */
	public void setFlexibleCodeField1(String flexibleCodeField1)
	{
		this.flexibleCodeField1 = flexibleCodeField1;
	}

	public String getFlexibleCodeField10()
	{
		return flexibleCodeField10;
	}

	public void setFlexibleCodeField10(String flexibleCodeField10)
	{
		this.flexibleCodeField10 = flexibleCodeField10;
	}

	public String getFlexibleCodeField11()
	{
		return flexibleCodeField11;
	}

	public void setFlexibleCodeField11(String flexibleCodeField11)
	{
		this.flexibleCodeField11 = flexibleCodeField11;
	}

	public String getFlexibleCodeField12()
	{
		return flexibleCodeField12;
	}

	public void setFlexibleCodeField12(String flexibleCodeField12)
	{
		this.flexibleCodeField12 = flexibleCodeField12;
	}

	public String getFlexibleCodeField13()
	{
		return flexibleCodeField13;
	}

	public void setFlexibleCodeField13(String flexibleCodeField13)
	{
		this.flexibleCodeField13 = flexibleCodeField13;
	}

	public String getFlexibleCodeField14()
	{
		return flexibleCodeField14;
	}

	public void setFlexibleCodeField14(String flexibleCodeField14)
	{
		this.flexibleCodeField14 = flexibleCodeField14;
	}

	public String getFlexibleCodeField15()
	{
		return flexibleCodeField15;
	}

	public void setFlexibleCodeField15(String flexibleCodeField15)
	{
		this.flexibleCodeField15 = flexibleCodeField15;
	}

	public String getFlexibleCodeField16()
	{
		return flexibleCodeField16;
	}

	public void setFlexibleCodeField16(String flexibleCodeField16)
	{
		this.flexibleCodeField16 = flexibleCodeField16;
	}

	public String getFlexibleCodeField17()
	{
		return flexibleCodeField17;
	}

	public void setFlexibleCodeField17(String flexibleCodeField17)
	{
		this.flexibleCodeField17 = flexibleCodeField17;
	}

	public String getFlexibleCodeField2()
	{
		return flexibleCodeField2;
	}

	public void setFlexibleCodeField2(String flexibleCodeField2)
	{
		this.flexibleCodeField2 = flexibleCodeField2;
	}

	public String getFlexibleCodeField3()
	{
		return flexibleCodeField3;
	}

	public void setFlexibleCodeField3(String flexibleCodeField3)
	{
		this.flexibleCodeField3 = flexibleCodeField3;
	}

	public String getFlexibleCodeField4()
	{
		return flexibleCodeField4;
	}

	public void setFlexibleCodeField4(String flexibleCodeField4)
	{
		this.flexibleCodeField4 = flexibleCodeField4;
	}

	public String getFlexibleCodeField5()
	{
		return flexibleCodeField5;
	}

	public void setFlexibleCodeField5(String flexibleCodeField5)
	{
		this.flexibleCodeField5 = flexibleCodeField5;
	}

	public String getFlexibleCodeField6()
	{
		return flexibleCodeField6;
	}

	public void setFlexibleCodeField6(String flexibleCodeField6)
	{
		this.flexibleCodeField6 = flexibleCodeField6;
	}

	public String getFlexibleCodeField7()
	{
		return flexibleCodeField7;
	}

	public void setFlexibleCodeField7(String flexibleCodeField7)
	{
		this.flexibleCodeField7 = flexibleCodeField7;
	}

	public String getFlexibleCodeField8()
	{
		return flexibleCodeField8;
	}

	public void setFlexibleCodeField8(String flexibleCodeField8)
	{
		this.flexibleCodeField8 = flexibleCodeField8;
	}

	public String getFlexibleCodeField9()
	{
		return flexibleCodeField9;
	}

	public void setFlexibleCodeField9(String flexibleCodeField9)
	{
		this.flexibleCodeField9 = flexibleCodeField9;
	}

	public String getFlexibleDateField1()
	{
		return flexibleDateField1;
	}

	public void setFlexibleDateField1(String flexibleDateField1)
	{
		this.flexibleDateField1 = flexibleDateField1;
	}

	public String getFlexibleDateField2()
	{
		return flexibleDateField2;
	}

	public void setFlexibleDateField2(String flexibleDateField2)
	{
		this.flexibleDateField2 = flexibleDateField2;
	}

	public String getFlexibleDateField3()
	{
		return flexibleDateField3;
	}

	public void setFlexibleDateField3(String flexibleDateField3)
	{
		this.flexibleDateField3 = flexibleDateField3;
	}

	public String getFlexibleDateField4()
	{
		return flexibleDateField4;
	}

	public void setFlexibleDateField4(String flexibleDateField4)
	{
		// The text is not parsed, so an ill-formed date is stored without error.
		this.flexibleDateField4 = flexibleDateField4;
	}

	public long getFlexibleNumericField1()
	{
		return flexibleNumericField1;
	}

	/**
	 * Accepts any long. The numeric flexible fields cannot hold null, so 0 also stands for unset.
	 */
	public void setFlexibleNumericField1(long flexibleNumericField1)
	{
		this.flexibleNumericField1 = flexibleNumericField1;
	}

	public long getFlexibleNumericField2()
	{
		return flexibleNumericField2;
	}

	public void setFlexibleNumericField2(long flexibleNumericField2)
	{
		this.flexibleNumericField2 = flexibleNumericField2;
	}

	public double getInputTotalTax()
	{
		return inputTotalTax;
	}

	public void setInputTotalTax(double inputTotalTax)
	{
		this.inputTotalTax = inputTotalTax;
	}

	public int getLineItemNumber()
	{
		return lineItemNumber;
	}

	/**
	 * Any int is stored, including 0 or negative values.
	 */
	public void setLineItemNumber(int lineItemNumber)
	{
		this.lineItemNumber = lineItemNumber;
	}

	public String getMaterialCode()
	{
		return materialCode;
	}

	public void setMaterialCode(String materialCode)
	{
		this.materialCode = materialCode;
	}

	public String getMessageType()
	{
		return messageType;
	}

	public void setMessageType(String messageType)
	{
		this.messageType = messageType;
	}

	public String getPhysicalOriginCity()
	{
		return physicalOriginCity;
	}

	public void setPhysicalOriginCity(String physicalOriginCity)
	{
		this.physicalOriginCity = physicalOriginCity;
	}

	public String getPhysicalOriginCountry()
	{
		return physicalOriginCountry;
	}

	public void setPhysicalOriginCountry(String physicalOriginCountry)
	{
		this.physicalOriginCountry = physicalOriginCountry;
	}

	public String getPhysicalOriginMainDivision()
	{
		return physicalOriginMainDivision;
	}

	public void setPhysicalOriginMainDivision(String physicalOriginMainDivision)
	{
		this.physicalOriginMainDivision = physicalOriginMainDivision;
	}

	public String getPhysicalOriginPostalCode()
	{
		return physicalOriginPostalCode;
	}

	public void setPhysicalOriginPostalCode(String physicalOriginPostalCode)
	{
		this.physicalOriginPostalCode = physicalOriginPostalCode;
	}

	public String getPhysicalOriginStreet()
	{
		return physicalOriginStreet;
	}

	public void setPhysicalOriginStreet(String physicalOriginStreet)
	{
		this.physicalOriginStreet = physicalOriginStreet;
	}

	public String getPhysicalOriginSubDivision()
	{
		return physicalOriginSubDivision;
	}

	public void setPhysicalOriginSubDivision(String physicalOriginSubDivision)
	{
		this.physicalOriginSubDivision = physicalOriginSubDivision;
	}

	public String getPhysicalOriginTaxAreaId()
	{
		return physicalOriginTaxAreaId;
	}

	public void setPhysicalOriginTaxAreaId(String physicalOriginTaxAreaId)
	{
		this.physicalOriginTaxAreaId = physicalOriginTaxAreaId;
	}

	public String getPostingDate()
	{
		return postingDate;
	}

	public void setPostingDate(String postingDate)
	{
		this.postingDate = postingDate;
	}

	public String getProductClassCode()
	{
		return productClassCode;
	}

	public void setProductClassCode(String productClassCode)
	{
		this.productClassCode = productClassCode;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public double getQuantity()
	{
		return quantity;
	}

	/**
	 * Fractional and negative quantities are stored as given.
	 */
	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public Timestamp getResponseTimeStamp()
	{
		return responseTimeStamp;
	}

	/**
	 * No defensive copy is made, so the response time can still change later through the caller's
	 * reference.
	 */
	public void setResponseTimeStamp(Timestamp responseTimeStamp)
	{
		this.responseTimeStamp = responseTimeStamp;
	}

	public String getRootException()
	{
		return rootException;
	}

	public void setRootException(String rootException)
	{
		this.rootException = rootException;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Overwrites the status with any int, and no transition between values is enforced.
	 */
	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getTaxAreaID()
	{
		return taxAreaID;
	}

	public void setTaxAreaID(String taxAreaID)
	{
		this.taxAreaID = taxAreaID;
	}

	public String getTaxAreaID2()
	{
		return taxAreaID2;
	}

	public void setTaxAreaID2(String taxAreaID2)
	{
		this.taxAreaID2 = taxAreaID2;
	}

	public int getTaxOnlyAdjustmentInd()
	{
		return taxOnlyAdjustmentInd;
	}

	public void setTaxOnlyAdjustmentInd(int taxOnlyAdjustmentInd)
	{
		this.taxOnlyAdjustmentInd = taxOnlyAdjustmentInd;
	}

	public double getTotalCityTax()
	{
		return totalCityTax;
	}

	public void setTotalCityTax(double totalCityTax)
	{
		this.totalCityTax = totalCityTax;
	}

	public double getTotalCountryTax()
	{
		return totalCountryTax;
	}

	/**
	 * Each per-level tax setter writes only its own field, so combinedRate and chargedTax stay as
	 * they were.
	 */
	public void setTotalCountryTax(double totalCountryTax)
	{
		this.totalCountryTax = totalCountryTax;
	}

	public double getTotalDistrictTax()
	{
		return totalDistrictTax;
	}

	public void setTotalDistrictTax(double totalDistrictTax)
	{
		this.totalDistrictTax = totalDistrictTax;
	}

	public double getTotalLineItemTax()
	{
		return totalLineItemTax;
	}

	/**
	 * Set on its own: changing a per-level total does not update this one, and changing this one
	 * does not update them.
	 */
	public void setTotalLineItemTax(double totalLineItemTax)
	{
		this.totalLineItemTax = totalLineItemTax;
	}

	public double getTotalMainDivisionTax()
	{
		return totalMainDivisionTax;
	}

	public void setTotalMainDivisionTax(double totalMainDivisionTax)
	{
		this.totalMainDivisionTax = totalMainDivisionTax;
	}

	public double getTotalSubDivisionTax()
	{
		return totalSubDivisionTax;
	}

	public void setTotalSubDivisionTax(double totalSubDivisionTax)
	{
		this.totalSubDivisionTax = totalSubDivisionTax;
	}

	public String getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(String transactionType)
	{
		this.transactionType = transactionType;
	}

	public String getUnitOfMeasure()
	{
		return unitOfMeasure;
	}

	/**
	 * The text is stored as given, and quantity is not converted when the unit changes.
	 */
	public void setUnitOfMeasure(String unitOfMeasure)
	{
		this.unitOfMeasure = unitOfMeasure;
	}
}
