/*
 * Holds the settings of one business unit as plain fields behind getters and setters: references
 * to its plant, division, region, legal entity and other records, several child lists, and for
 * each kind of document a number series made of a prefix, a length, a free gap, the last number
 * used and the next number as text. No method here computes, checks or relates one field to
 * another, so any rule tying a series' last and next number together, or the length to the prefix,
 * is kept by the callers that set them. Apart from the id and code passed to a constructor, every
 * field starts at its Java default.
 */
package obvatia.bl.plant;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.ors.ORDeliverBusinessUnit;

/** A business unit (BUSINESSUNIT) of a plant, with its document number series and settings. */
public class BusinessUnit extends PersistentObject
{
	/**
	 * Child lists start as null, not empty, until a setter runs, so callers that iterate must
	 * handle null. The getters hand out the stored list itself, so adding to it or removing from
	 * it changes this object's list.
	 */
	private ArrayList<BUInternalCalcInfo> allBusinessUnitInternalCalcInfo;
	private ArrayList<BusinessUnitActivities> allActivities;
	private ArrayList<DialogFlexFields> allDialogFlexFields;
	private ArrayList<ORDeliverBusinessUnit> allOrDeliverToBU;
	private ArrayList<StockRoomServicingBU> allStockrooms;
	/**
	 * Three label layouts are held separately here, in labelLayoutActiveStock and in
	 * orProductionLabelLayout; each is an independent reference and any of them may be null.
	 */
	private LabelLayout bundleSortLabelLayout;
	private BusinessUnitExtraInfo businessUnitExtraInfo;
	private ArrayList<ScrutinyMinNominal> businessUnitScrutiny;
	/**
	 * Number series fields come in groups per document kind: a double free gap, a byte length and
	 * a String prefix here, then a long last number and a String next number further down. The
	 * byte type limits lengths to -128..127.
	 */
	private double cleanRoomBatchFreeGap;
	/**
	 * Spelled Cleanroom here and in the prefix, but CleanRoom in the free gap, last number and
	 * next number fields and accessors; lookups built from names must use each spelling exactly.
	 */
	private byte cleanroomBatchNumberLength;
	private String cleanroomBatchNumberPrefix;
	private double clientDelNoteFreeGap;
	private byte clientDelNoteNumberLength;
	private String clientDelNoteNumberPrefix;
	private double clientInvoiceFreeGap;
	private byte clientInvoiceNumberLength;
	private String clientInvoiceNumberPrefix;
	private String code;
	private double consignmentNoteFreeGap;
	private byte consignmentNoteNumberLength;
	private String consignmentNoteNumberPrefix;
	/**
	 * References to other records, such as this contact category, the bank, division, follow-up
	 * user, legal entity, plant and region, start as null and are never loaded or checked by this
	 * class.
	 */
	private ContactCategory contactCategory;
	private double contactMgrFreeGap;
	private byte contactMgrNumberLength;
	private String contactMgrNumberPrefix;
	/**
	 * An int, not a boolean; which values it takes and what they mean is set by callers, and
	 * nothing here limits them.
	 */
	private int createContactCOG;
	private double creditInvoiceFreeGap;
	/**
	 * This series leaves 'Number' out of its length and prefix names, and it is the only series
	 * with a further field, creditInvoiceSeries.
	 */
	private byte creditInvoiceLength;
	private String creditInvoicePrefix;
	private String creditInvoiceSeries;
	/**
	 * A String kept apart from the cleanroom batch counters below; nothing here updates it when
	 * those change.
	 */
	private String currentBatchNo;
	private BankInstitution defaultBankInstitution;
	/**
	 * Three deposit locations at unit level; ORDeliverBusinessUnit holds its own four per delivery
	 * link, and no code here copies values between them.
	 */
	private String depositLocationNonSterile;
	private String depositLocationORContents;
	private String depositLocationSterile;
	private String description;
	private Division division;
	private double extInvoicesFreeGap;
	private byte extInvoicesNumberLength;
	private String extInvoicesNumberPrefix;
	private SysUserProfile followUpUser;
	/**
	 * Under the JavaBeans naming rule the getter getILNNumber gives the property name ILNNumber,
	 * which differs from this field's lower-case i, so tools that match properties to fields by
	 * name see two spellings.
	 */
	private long iLNNumber;
	private String internalVatNumber;
	private double invoiceFreeGap;
	private byte invoiceNumberLength;
	private String invoiceNumberPrefix;
	private String invoicePdfTemplate;
	/**
	 * A java.sql.Date, a date without time of day in SQL terms; null until set.
	 */
	private Date invoicePeriodCloseDate;
	private LabelLayout labelLayoutActiveStock;
	/**
	 * Last-used counters are longs starting at 0. No method here increments them, so each caller
	 * that issues a number must also store the new value here; the text in the matching
	 * next-number field is set separately, and keeping both in step is up to the caller.
	 */
	private long lastCleanRoomBatchNumber;
	private long lastClientDelNoteNumber;
	private long lastClientInvoiceNumber;
	private long lastConsignmentNoteNumber;
	private long lastContactMgrNumber;
	private long lastCreditInvoiceNumber;
	private long lastExtInvoicesNumber;
	private long lastInvoiceNumber;
	private long lastPackNoteNumber;
	private long lastPickListNumber;
	private long lastPurchaseOrderNumber;
	private long lastRemitBatchNumber;
	/**
	 * The shipment list series keeps its prefix, length and free gap under the name shipmentList,
	 * but its last and next numbers under ShipmentListInvoices.
	 */
	private long lastShipmentListInvoicesNumber;
	private long lastSoilTicketNumber;
	private long lastStatementNumber;
	private long lastWebOrderNumber;
	private long lastWeighingTicketNumber;
	private long lastWorkOrderNumber;
	private long lastWorkOrderReferenceNumber;
	private LegalEntity legalEntity;
	private long merchantId;
	/**
	 * Next numbers are Strings while last numbers are longs; this class never builds one from the
	 * other, or from the prefix and length, so callers fill them in.
	 */
	private String nextCleanRoomBatchNumber;
	private String nextClientDelNoteNumber;
	private String nextClientInvoiceNumber;
	private String nextConsignmentNoteNumber;
	private String nextContactMgrNumber;
	private String nextCreditInvoiceNumber;
	private String nextExtInvoicesNumber;
	private String nextInvoiceNumber;
	private String nextPackNoteNumber;
	private String nextPickListNumber;
	private String nextPurchaseOrderNumber;
	private String nextRemitBatchNumber;
	private String nextShipmentListInvoicesNumber;
	private String nextSoilTicketNumber;
	private String nextStatementNumber;
	private String nextWebOrderNumber;
	private String nextWeighingTicketNumber;
	private String nextWorkOrderNumber;
	private String nextWorkOrderReferenceNumber;
	/**
	 * Under the JavaBeans rule, getORContentsReasonID exposes the property ORContentsReasonID, not
	 * this field's spelling; the long is 0 until set.
	 */
	private long oRContentsReasonID;
	private String oldPassword;
	private PlantDepartment orPlantDepartment;
	private LabelLayout orProductionLabelLayout;
	/**
	 * Plain flag, false by default; setting it neither fills nor clears orPlantDepartment,
	 * orProductionLabelLayout or allOrDeliverToBU.
	 */
	private boolean orServicingBU;
	private double packNoteFreeGap;
	private byte packNoteNumberLength;
	private String packNoteNumberPrefix;
	/**
	 * A Timestamp reference, null until set; nothing here updates it when any other field changes.
	 */
	private Timestamp passwordTimestamp;
	private double pickListFreeGap;
	private byte pickListNumberLength;
	private String pickListNumberPrefix;
	private Plant plant;
	private String proteusLaundryCode;
	private double purchaseOrderFreeGap;
	private byte purchaseOrderNumberLength;
	private String purchaseOrderNumberPrefix;
	/**
	 * The two recipient addresses, one for failures and one named NoErros, are kept apart from
	 * sendingEmailAddress, and none of them is checked for format.
	 */
	private String recipientEmailAddressFailed;
	/**
	 * The NoErros spelling is matched by the getter and setter; renaming one of them without the
	 * others breaks the bean property pair.
	 */
	private String recipientEmailAddressNoErros;
	private Region region;
	private double remitBatchFreeGap;
	private byte remitBatchNumberLength;
	private String remitBatchNumberPrefix;
	private String sendingEmailAddress;
	private String sftpPassword;
	private String sftpPrimaryAddress;
	private String sftpSecundaryAddress;
	private String sftpUsername;
	private double shipmentListFreeGap;
	private byte shipmentListNumberLength;
	private String shipmentListNumberPrefix;
	private double soilTicketFreeGap;
	private byte soilTicketNumberLength;
	private String soilTicketNumberPrefix;
	private double statementFreeGap;
	private byte statementNumberLength;
	private String statementNumberPrefix;
	/**
	 * Stored as free text; the format it should have is up to whatever reads it.
	 */
	private String statusBarColor;
	private String vatNumber;
	private double webOrderFreeGap;
	private byte webOrderNumberLength;
	private String webOrderNumberPrefix;
	private double weighingTicketFreeGap;
	private byte weighingTicketNumberLength;
	private String weighingTicketNumberPrefix;
	private double workOrderFreeGap;
	private byte workOrderNumberLength;
	private String workOrderNumberPrefix;
	private double workOrderReferenceFreeGap;
	/**
	 * Like the credit invoice series, the work order reference series has no 'Number' in its
	 * length and prefix names.
	 */
	private byte workOrderReferenceLength;
	private String workOrderReferencePrefix;
	private String zipPassword;

	/**
	 * Leaves every field declared here at its Java default: references and lists null, numbers 0,
	 * flags false.
	 */
	public BusinessUnit()
	{
	}

	/**
	 * Passes only the id to PersistentObject; code and the other fields stay at their defaults,
	 * unlike the two-argument constructor, which also sets code.
	 */
	public BusinessUnit(long id)
	{
		super(id);
	}

	public ArrayList<BUInternalCalcInfo> getAllBusinessUnitInternalCalcInfo()
	{
		return allBusinessUnitInternalCalcInfo;
	}

	/**
	 * Stores the given list reference itself, so later changes the caller makes to that list show
	 * through the getter, and passing null returns the field to its unset state.
	 */
	public void setAllBusinessUnitInternalCalcInfo(ArrayList<BUInternalCalcInfo> allBusinessUnitInternalCalcInfo)
	{
		this.allBusinessUnitInternalCalcInfo = allBusinessUnitInternalCalcInfo;
	}

	/**
	 * Returns the live list, or null before a list is set; the setter replaces it.
	 */
	public ArrayList<BusinessUnitActivities> getAllActivities()
	{
		return allActivities;
	}

	public void setAllActivities(ArrayList<BusinessUnitActivities> allActivities)
	{
		this.allActivities = allActivities;
	}

	public ArrayList<DialogFlexFields> getAllDialogFlexFields()
	{
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields)
	{
		this.allDialogFlexFields = allDialogFlexFields;
	}

	/**
	 * Each ORDeliverBusinessUnit in this list holds its own orBU reference, and nothing here
	 * checks that it points back to this unit.
	 */
	public ArrayList<ORDeliverBusinessUnit> getAllOrDeliverToBU()
	{
		return allOrDeliverToBU;
	}

	public void setAllOrDeliverToBU(ArrayList<ORDeliverBusinessUnit> allOrDeliverToBU)
	{
		this.allOrDeliverToBU = allOrDeliverToBU;
	}

	/**
	 * Returns the stored stockroom list itself, or null before setAllStockrooms runs.
	 */
	public ArrayList<StockRoomServicingBU> getAllStockrooms()
	{
		return allStockrooms;
	}

	public void setAllStockrooms(ArrayList<StockRoomServicingBU> allStockrooms)
	{
		this.allStockrooms = allStockrooms;
	}

	public LabelLayout getBundleSortLabelLayout()
	{
		return bundleSortLabelLayout;
	}

	public void setBundleSortLabelLayout(LabelLayout bundleSortLabelLayout)
	{
		this.bundleSortLabelLayout = bundleSortLabelLayout;
	}

	/**
	 * Null until set; this class neither creates the extra-info object nor links it back to this
	 * unit.
	 */
	public BusinessUnitExtraInfo getBusinessUnitExtraInfo()
	{
		return businessUnitExtraInfo;
	}

	public void setBusinessUnitExtraInfo(BusinessUnitExtraInfo businessUnitExtraInfo)
	{
		this.businessUnitExtraInfo = businessUnitExtraInfo;
	}

	/**
	 * Scrutiny entries live in this list; unlike the other list getters, its name has no 'All'.
	 */
	public ArrayList<ScrutinyMinNominal> getBusinessUnitScrutiny()
	{
		return businessUnitScrutiny;
	}

	public void setBusinessUnitScrutiny(ArrayList<ScrutinyMinNominal> businessUnitScrutiny)
	{
		this.businessUnitScrutiny = businessUnitScrutiny;
	}

	/**
	 * Returns the double as stored, 0.0 by default; neither this getter nor the setter rounds it
	 * or checks its range.
	 */
	public double getCleanRoomBatchFreeGap()
	{
		return cleanRoomBatchFreeGap;
	}

	public void setCleanRoomBatchFreeGap(double cleanRoomBatchFreeGap)
	{
		this.cleanRoomBatchFreeGap = cleanRoomBatchFreeGap;
	}

	public byte getCleanroomBatchNumberLength()
	{
		return cleanroomBatchNumberLength;
	}

	/**
	 * Takes a byte, so a caller holding an int must cast it, and the cast wraps values above 127:
	 * (byte) 200 stores -56.
	 */
	public void setCleanroomBatchNumberLength(byte cleanroomBatchNumberLength)
	{
		this.cleanroomBatchNumberLength = cleanroomBatchNumberLength;
	}

	public String getCleanroomBatchNumberPrefix()
	{
		return cleanroomBatchNumberPrefix;
	}

	public void setCleanroomBatchNumberPrefix(String cleanroomBatchNumberPrefix)
	{
		this.cleanroomBatchNumberPrefix = cleanroomBatchNumberPrefix;
	}

	public double getClientDelNoteFreeGap()
	{
		return clientDelNoteFreeGap;
	}

	public void setClientDelNoteFreeGap(double clientDelNoteFreeGap)
	{
		this.clientDelNoteFreeGap = clientDelNoteFreeGap;
	}

	public byte getClientDelNoteNumberLength()
	{
		return clientDelNoteNumberLength;
	}

	public void setClientDelNoteNumberLength(byte clientDelNoteNumberLength)
	{
		this.clientDelNoteNumberLength = clientDelNoteNumberLength;
	}

	public String getClientDelNoteNumberPrefix()
	{
		return clientDelNoteNumberPrefix;
	}

	public void setClientDelNoteNumberPrefix(String clientDelNoteNumberPrefix)
	{
		this.clientDelNoteNumberPrefix = clientDelNoteNumberPrefix;
	}

	public double getClientInvoiceFreeGap()
	{
		return clientInvoiceFreeGap;
	}

	public void setClientInvoiceFreeGap(double clientInvoiceFreeGap)
	{
		this.clientInvoiceFreeGap = clientInvoiceFreeGap;
	}

	public byte getClientInvoiceNumberLength()
	{
		return clientInvoiceNumberLength;
	}

	public void setClientInvoiceNumberLength(byte clientInvoiceNumberLength)
	{
		this.clientInvoiceNumberLength = clientInvoiceNumberLength;
	}

	/**
	 * Prefix of the client invoice series, kept apart from invoiceNumberPrefix; the two series
	 * also have separate counters.
	 */
	public String getClientInvoiceNumberPrefix()
	{
		return clientInvoiceNumberPrefix;
	}

	public void setClientInvoiceNumberPrefix(String clientInvoiceNumberPrefix)
	{
		this.clientInvoiceNumberPrefix = clientInvoiceNumberPrefix;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * Overwrites any code set by the two-argument constructor; null is accepted.
	 */
	public void setCode(String code)
	{
		this.code = code;
	}

	public double getConsignmentNoteFreeGap()
	{
		return consignmentNoteFreeGap;
	}

	public void setConsignmentNoteFreeGap(double consignmentNoteFreeGap)
	{
		this.consignmentNoteFreeGap = consignmentNoteFreeGap;
	}

	public byte getConsignmentNoteNumberLength()
	{
		return consignmentNoteNumberLength;
	}

	public void setConsignmentNoteNumberLength(byte consignmentNoteNumberLength)
	{
		this.consignmentNoteNumberLength = consignmentNoteNumberLength;
	}

	public String getConsignmentNoteNumberPrefix()
	{
		return consignmentNoteNumberPrefix;
	}

	public void setConsignmentNoteNumberPrefix(String consignmentNoteNumberPrefix)
	{
		this.consignmentNoteNumberPrefix = consignmentNoteNumberPrefix;
	}

	public ContactCategory getContactCategory()
	{
		return contactCategory;
	}

	public void setContactCategory(ContactCategory contactCategory)
	{
		this.contactCategory = contactCategory;
	}

	public double getContactMgrFreeGap()
	{
		return contactMgrFreeGap;
	}

	public void setContactMgrFreeGap(double contactMgrFreeGap)
	{
		this.contactMgrFreeGap = contactMgrFreeGap;
	}

	public byte getContactMgrNumberLength()
	{
		return contactMgrNumberLength;
	}

	public void setContactMgrNumberLength(byte contactMgrNumberLength)
	{
		this.contactMgrNumberLength = contactMgrNumberLength;
	}

	public String getContactMgrNumberPrefix()
	{
		return contactMgrNumberPrefix;
	}

	public void setContactMgrNumberPrefix(String contactMgrNumberPrefix)
	{
		this.contactMgrNumberPrefix = contactMgrNumberPrefix;
	}

	/**
	 * Returns the raw int; what each value means belongs to the callers.
	 */
	public int getCreateContactCOG()
	{
		return createContactCOG;
	}

	public void setCreateContactCOG(int createContactCOG)
	{
		this.createContactCOG = createContactCOG;
	}

	public double getCreditInvoiceFreeGap()
	{
		return creditInvoiceFreeGap;
	}

	public void setCreditInvoiceFreeGap(double creditInvoiceFreeGap)
	{
		this.creditInvoiceFreeGap = creditInvoiceFreeGap;
	}

	public byte getCreditInvoiceLength()
	{
		return creditInvoiceLength;
	}

	public void setCreditInvoiceLength(byte creditInvoiceLength)
	{
		this.creditInvoiceLength = creditInvoiceLength;
	}

	public String getCreditInvoicePrefix()
	{
		return creditInvoicePrefix;
	}

	public void setCreditInvoicePrefix(String creditInvoicePrefix)
	{
		this.creditInvoicePrefix = creditInvoicePrefix;
	}

	public String getCreditInvoiceSeries()
	{
		return creditInvoiceSeries;
	}

	/**
	 * Free text stored apart from the credit invoice prefix and length; setting one leaves the
	 * others unchanged.
	 */
	public void setCreditInvoiceSeries(String creditInvoiceSeries)
	{
		this.creditInvoiceSeries = creditInvoiceSeries;
	}

	public String getCurrentBatchNo()
	{
		return currentBatchNo;
	}

	/**
	 * Accepts any String, including null, and does not compare it with lastCleanRoomBatchNumber or
	 * nextCleanRoomBatchNumber.
	 */
	public void setCurrentBatchNo(String currentBatchNo)
	{
		this.currentBatchNo = currentBatchNo;
	}

	public BankInstitution getDefaultBankInstitution()
	{
		return defaultBankInstitution;
	}

	/**
	 * Replaces the default bank reference; no other object is told of the change.
	 */
	public void setDefaultBankInstitution(BankInstitution defaultBankInstitution)
	{
		this.defaultBankInstitution = defaultBankInstitution;
	}

	public String getDepositLocationNonSterile()
	{
		return depositLocationNonSterile;
	}

	public void setDepositLocationNonSterile(String depositLocationNonSterile)
	{
		this.depositLocationNonSterile = depositLocationNonSterile;
	}

	public String getDepositLocationORContents()
	{
		return depositLocationORContents;
	}

	public void setDepositLocationORContents(String depositLocationORContents)
	{
		this.depositLocationORContents = depositLocationORContents;
	}

	public String getDepositLocationSterile()
	{
		return depositLocationSterile;
	}

	/**
	 * Sets only the sterile location; the non-sterile and OR contents locations have their own
	 * setters.
	 */
	public void setDepositLocationSterile(String depositLocationSterile)
	{
		this.depositLocationSterile = depositLocationSterile;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Division getDivision()
	{
		return division;
	}

	/**
	 * Stores the division reference as given, without checking it against the region or plant.
	 */
	public void setDivision(Division division)
	{
		this.division = division;
	}

	public double getExtInvoicesFreeGap()
	{
		return extInvoicesFreeGap;
	}

	public void setExtInvoicesFreeGap(double extInvoicesFreeGap)
	{
		this.extInvoicesFreeGap = extInvoicesFreeGap;
	}

	public byte getExtInvoicesNumberLength()
	{
		return extInvoicesNumberLength;
	}

	public void setExtInvoicesNumberLength(byte extInvoicesNumberLength)
	{
		this.extInvoicesNumberLength = extInvoicesNumberLength;
	}

	public String getExtInvoicesNumberPrefix()
	{
		return extInvoicesNumberPrefix;
	}

	public void setExtInvoicesNumberPrefix(String extInvoicesNumberPrefix)
	{
		this.extInvoicesNumberPrefix = extInvoicesNumberPrefix;
	}

	/**
	 * Returns the SysUserProfile set for follow-up, or null if none was set.
	 */
	public SysUserProfile getFollowUpUser()
	{
		return followUpUser;
	}

	public void setFollowUpUser(SysUserProfile followUpUser)
	{
		this.followUpUser = followUpUser;
	}

	/**
	 * Because the value is a long, a number that was given with leading zeros reads back without
	 * them, so 0012 and 12 are the same here.
	 */
	public long getILNNumber()
	{
		return iLNNumber;
	}

	public void setILNNumber(long iLNNumber)
	{
		this.iLNNumber = iLNNumber;
	}

	public String getInternalVatNumber()
	{
		return internalVatNumber;
	}

	/**
	 * The internal VAT number is text, stored apart from vatNumber and not compared with it.
	 */
	public void setInternalVatNumber(String internalVatNumber)
	{
		this.internalVatNumber = internalVatNumber;
	}

	public double getInvoiceFreeGap()
	{
		return invoiceFreeGap;
	}

	public void setInvoiceFreeGap(double invoiceFreeGap)
	{
		this.invoiceFreeGap = invoiceFreeGap;
	}

	/**
	 * Returns the byte as stored; a negative length, which the type allows, comes back unchanged.
	 */
	public byte getInvoiceNumberLength()
	{
		return invoiceNumberLength;
	}

	public void setInvoiceNumberLength(byte invoiceNumberLength)
	{
		this.invoiceNumberLength = invoiceNumberLength;
	}

	public String getInvoiceNumberPrefix()
	{
		return invoiceNumberPrefix;
	}

	public void setInvoiceNumberPrefix(String invoiceNumberPrefix)
	{
		this.invoiceNumberPrefix = invoiceNumberPrefix;
	}

	public String getInvoicePdfTemplate()
	{
		return invoicePdfTemplate;
	}

	public void setInvoicePdfTemplate(String invoicePdfTemplate)
	{
		this.invoicePdfTemplate = invoicePdfTemplate;
	}

	/**
	 * Returns the stored Date object itself; java.sql.Date is mutable, so changing the returned
	 * object changes this unit's close date.
	 */
	public Date getInvoicePeriodCloseDate()
	{
		return invoicePeriodCloseDate;
	}

	public void setInvoicePeriodCloseDate(Date invoicePeriodCloseDate)
	{
		this.invoicePeriodCloseDate = invoicePeriodCloseDate;
	}

	public LabelLayout getLabelLayoutActiveStock()
	{
		return labelLayoutActiveStock;
	}

	public void setLabelLayoutActiveStock(LabelLayout labelLayoutActiveStock)
	{
		this.labelLayoutActiveStock = labelLayoutActiveStock;
	}

	public long getLastCleanRoomBatchNumber()
	{
		return lastCleanRoomBatchNumber;
	}

	/**
	 * Stores any long, even one lower than the current value; keeping the counter rising is up to
	 * callers.
	 */
	public void setLastCleanRoomBatchNumber(long lastCleanRoomBatchNumber)
	{
		this.lastCleanRoomBatchNumber = lastCleanRoomBatchNumber;
	}

	/**
	 * Returns 0 until set; no method here reads the client delivery note prefix or length to form
	 * a number from it.
	 */
	public long getLastClientDelNoteNumber()
	{
		return lastClientDelNoteNumber;
	}

	public void setLastClientDelNoteNumber(long lastClientDelNoteNumber)
	{
		this.lastClientDelNoteNumber = lastClientDelNoteNumber;
	}

	public long getLastClientInvoiceNumber()
	{
		return lastClientInvoiceNumber;
	}

	public void setLastClientInvoiceNumber(long lastClientInvoiceNumber)
	{
		this.lastClientInvoiceNumber = lastClientInvoiceNumber;
	}

	public long getLastConsignmentNoteNumber()
	{
		return lastConsignmentNoteNumber;
	}

	public void setLastConsignmentNoteNumber(long lastConsignmentNoteNumber)
	{
		this.lastConsignmentNoteNumber = lastConsignmentNoteNumber;
	}

	public long getLastContactMgrNumber()
	{
		return lastContactMgrNumber;
	}

	public void setLastContactMgrNumber(long lastContactMgrNumber)
	{
		this.lastContactMgrNumber = lastContactMgrNumber;
	}

	public long getLastCreditInvoiceNumber()
	{
		return lastCreditInvoiceNumber;
	}

	public void setLastCreditInvoiceNumber(long lastCreditInvoiceNumber)
	{
		this.lastCreditInvoiceNumber = lastCreditInvoiceNumber;
	}

	public long getLastExtInvoicesNumber()
	{
		return lastExtInvoicesNumber;
	}

	public void setLastExtInvoicesNumber(long lastExtInvoicesNumber)
	{
		this.lastExtInvoicesNumber = lastExtInvoicesNumber;
	}

	public long getLastInvoiceNumber()
	{
		return lastInvoiceNumber;
	}

	/**
	 * Follows the same rule as every last-number setter: the value is stored as given, and nothing
	 * checks it against the invoice prefix or length.
	 */
	public void setLastInvoiceNumber(long lastInvoiceNumber)
	{
		this.lastInvoiceNumber = lastInvoiceNumber;
	}

	public long getLastPackNoteNumber()
	{
		return lastPackNoteNumber;
	}

	public void setLastPackNoteNumber(long lastPackNoteNumber)
	{
		this.lastPackNoteNumber = lastPackNoteNumber;
	}

	public long getLastPickListNumber()
	{
		return lastPickListNumber;
	}

	public void setLastPickListNumber(long lastPickListNumber)
	{
		this.lastPickListNumber = lastPickListNumber;
	}

	public long getLastPurchaseOrderNumber()
	{
		return lastPurchaseOrderNumber;
	}

	public void setLastPurchaseOrderNumber(long lastPurchaseOrderNumber)
	{
		this.lastPurchaseOrderNumber = lastPurchaseOrderNumber;
	}

	public long getLastRemitBatchNumber()
	{
		return lastRemitBatchNumber;
	}

	public void setLastRemitBatchNumber(long lastRemitBatchNumber)
	{
		this.lastRemitBatchNumber = lastRemitBatchNumber;
	}

	public long getLastShipmentListInvoicesNumber()
	{
		return lastShipmentListInvoicesNumber;
	}

	/**
	 * Last number of the series whose prefix, length and free gap carry the shipmentList name.
	 */
	public void setLastShipmentListInvoicesNumber(long lastShipmentListInvoicesNumber)
	{
		this.lastShipmentListInvoicesNumber = lastShipmentListInvoicesNumber;
	}

	public long getLastSoilTicketNumber()
	{
		return lastSoilTicketNumber;
	}

	public void setLastSoilTicketNumber(long lastSoilTicketNumber)
	{
		this.lastSoilTicketNumber = lastSoilTicketNumber;
	}

	public long getLastStatementNumber()
	{
		return lastStatementNumber;
	}

	public void setLastStatementNumber(long lastStatementNumber)
	{
		this.lastStatementNumber = lastStatementNumber;
	}

	public long getLastWebOrderNumber()
	{
		return lastWebOrderNumber;
	}

	public void setLastWebOrderNumber(long lastWebOrderNumber)
	{
		this.lastWebOrderNumber = lastWebOrderNumber;
	}

	/**
	 * Returns the weighing ticket counter; pairing it with getNextWeighingTicketNumber is left to
	 * callers.
	 */
	public long getLastWeighingTicketNumber()
	{
		return lastWeighingTicketNumber;
	}

	public void setLastWeighingTicketNumber(long lastWeighingTicketNumber)
	{
		this.lastWeighingTicketNumber = lastWeighingTicketNumber;
	}

	public long getLastWorkOrderNumber()
	{
		return lastWorkOrderNumber;
	}

	public void setLastWorkOrderNumber(long lastWorkOrderNumber)
	{
		this.lastWorkOrderNumber = lastWorkOrderNumber;
	}

	public long getLastWorkOrderReferenceNumber()
	{
		return lastWorkOrderReferenceNumber;
	}

	public void setLastWorkOrderReferenceNumber(long lastWorkOrderReferenceNumber)
	{
		this.lastWorkOrderReferenceNumber = lastWorkOrderReferenceNumber;
	}

	public LegalEntity getLegalEntity()
	{
		return legalEntity;
	}

	/**
	 * Stores the LegalEntity reference; nothing here keeps vatNumber or internalVatNumber in line
	 * with it.
	 */
	public void setLegalEntity(LegalEntity legalEntity)
	{
		this.legalEntity = legalEntity;
	}

	public long getMerchantId()
	{
		return merchantId;
	}

	/**
	 * A plain long, 0 until set; nothing here links it to defaultBankInstitution or legalEntity.
	 */
	public void setMerchantId(long merchantId)
	{
		this.merchantId = merchantId;
	}

	public String getNextCleanRoomBatchNumber()
	{
		return nextCleanRoomBatchNumber;
	}

	/**
	 * Stores the text as given; it neither updates lastCleanRoomBatchNumber nor checks the prefix
	 * or length.
	 */
	public void setNextCleanRoomBatchNumber(String nextCleanRoomBatchNumber)
	{
		this.nextCleanRoomBatchNumber = nextCleanRoomBatchNumber;
	}

	public String getNextClientDelNoteNumber()
	{
		return nextClientDelNoteNumber;
	}

	public void setNextClientDelNoteNumber(String nextClientDelNoteNumber)
	{
		this.nextClientDelNoteNumber = nextClientDelNoteNumber;
	}

	public String getNextClientInvoiceNumber()
	{
		return nextClientInvoiceNumber;
	}

	public void setNextClientInvoiceNumber(String nextClientInvoiceNumber)
	{
		this.nextClientInvoiceNumber = nextClientInvoiceNumber;
	}

	public String getNextConsignmentNoteNumber()
	{
		return nextConsignmentNoteNumber;
	}

	public void setNextConsignmentNoteNumber(String nextConsignmentNoteNumber)
	{
		this.nextConsignmentNoteNumber = nextConsignmentNoteNumber;
	}

	public String getNextContactMgrNumber()
	{
		return nextContactMgrNumber;
	}

	public void setNextContactMgrNumber(String nextContactMgrNumber)
	{
		this.nextContactMgrNumber = nextContactMgrNumber;
	}

	public String getNextCreditInvoiceNumber()
	{
		return nextCreditInvoiceNumber;
	}

	public void setNextCreditInvoiceNumber(String nextCreditInvoiceNumber)
	{
		this.nextCreditInvoiceNumber = nextCreditInvoiceNumber;
	}

	public String getNextExtInvoicesNumber()
	{
		return nextExtInvoicesNumber;
	}

	public void setNextExtInvoicesNumber(String nextExtInvoicesNumber)
	{
		this.nextExtInvoicesNumber = nextExtInvoicesNumber;
	}

	public String getNextInvoiceNumber()
	{
		return nextInvoiceNumber;
	}

	/**
	 * Stores only the next invoice number text; lastInvoiceNumber is left unchanged.
	 */
	public void setNextInvoiceNumber(String nextInvoiceNumber)
	{
		this.nextInvoiceNumber = nextInvoiceNumber;
	}

	public String getNextPackNoteNumber()
	{
		return nextPackNoteNumber;
	}

	public void setNextPackNoteNumber(String nextPackNoteNumber)
	{
		this.nextPackNoteNumber = nextPackNoteNumber;
	}

	public String getNextPickListNumber()
	{
		return nextPickListNumber;
	}

	/**
	 * Stores the pick list text as given, including null.
	 */
	public void setNextPickListNumber(String nextPickListNumber)
	{
		this.nextPickListNumber = nextPickListNumber;
	}

	public String getNextPurchaseOrderNumber()
	{
		return nextPurchaseOrderNumber;
	}

	public void setNextPurchaseOrderNumber(String nextPurchaseOrderNumber)
	{
		this.nextPurchaseOrderNumber = nextPurchaseOrderNumber;
	}

	public String getNextRemitBatchNumber()
	{
		return nextRemitBatchNumber;
	}

	public void setNextRemitBatchNumber(String nextRemitBatchNumber)
	{
		this.nextRemitBatchNumber = nextRemitBatchNumber;
	}

	public String getNextShipmentListInvoicesNumber()
	{
		return nextShipmentListInvoicesNumber;
	}

	public void setNextShipmentListInvoicesNumber(String nextShipmentListInvoicesNumber)
	{
		this.nextShipmentListInvoicesNumber = nextShipmentListInvoicesNumber;
	}

	public String getNextSoilTicketNumber()
	{
		return nextSoilTicketNumber;
	}

	public void setNextSoilTicketNumber(String nextSoilTicketNumber)
	{
		this.nextSoilTicketNumber = nextSoilTicketNumber;
	}

	public String getNextStatementNumber()
	{
		return nextStatementNumber;
	}

	/**
	 * Stores only the statement number text; the statement prefix and length stay as they were.
	 */
	public void setNextStatementNumber(String nextStatementNumber)
	{
		this.nextStatementNumber = nextStatementNumber;
	}

	public String getNextWebOrderNumber()
	{
		return nextWebOrderNumber;
	}

	public void setNextWebOrderNumber(String nextWebOrderNumber)
	{
		this.nextWebOrderNumber = nextWebOrderNumber;
	}

	public String getNextWeighingTicketNumber()
	{
		return nextWeighingTicketNumber;
	}

	public void setNextWeighingTicketNumber(String nextWeighingTicketNumber)
	{
		this.nextWeighingTicketNumber = nextWeighingTicketNumber;
	}

	public String getNextWorkOrderNumber()
	{
		return nextWorkOrderNumber;
	}

	public void setNextWorkOrderNumber(String nextWorkOrderNumber)
	{
		this.nextWorkOrderNumber = nextWorkOrderNumber;
	}

	public String getNextWorkOrderReferenceNumber()
	{
		return nextWorkOrderReferenceNumber;
	}

	/**
	 * Like the other next-number setters, this stores text only and touches no counter.
	 */
	public void setNextWorkOrderReferenceNumber(String nextWorkOrderReferenceNumber)
	{
		this.nextWorkOrderReferenceNumber = nextWorkOrderReferenceNumber;
	}

	/**
	 * Returns 0 until set; the id is a bare long, not a reference, so nothing here loads or checks
	 * the record it names.
	 */
	public long getORContentsReasonID()
	{
		return oRContentsReasonID;
	}

	public void setORContentsReasonID(long oRContentsReasonID)
	{
		this.oRContentsReasonID = oRContentsReasonID;
	}

	public String getOldPassword()
	{
		return oldPassword;
	}

	public void setOldPassword(String oldPassword)
	{
		this.oldPassword = oldPassword;
	}

	public PlantDepartment getOrPlantDepartment()
	{
		return orPlantDepartment;
	}

	/**
	 * Each ORDeliverBusinessUnit in allOrDeliverToBU keeps its own orPlantDepartment, which this
	 * setter does not update.
	 */
	public void setOrPlantDepartment(PlantDepartment orPlantDepartment)
	{
		this.orPlantDepartment = orPlantDepartment;
	}

	/**
	 * Returns the OR production layout, which is separate from the bundle sort and active stock
	 * layouts.
	 */
	public LabelLayout getOrProductionLabelLayout()
	{
		return orProductionLabelLayout;
	}

	public void setOrProductionLabelLayout(LabelLayout orProductionLabelLayout)
	{
		this.orProductionLabelLayout = orProductionLabelLayout;
	}

	/**
	 * Uses the is prefix for a boolean, so bean tools see the property orServicingBU.
	 */
	public boolean isOrServicingBU()
	{
		return orServicingBU;
	}

	public void setOrServicingBU(boolean orServicingBU)
	{
		this.orServicingBU = orServicingBU;
	}

	public double getPackNoteFreeGap()
	{
		return packNoteFreeGap;
	}

	public void setPackNoteFreeGap(double packNoteFreeGap)
	{
		this.packNoteFreeGap = packNoteFreeGap;
	}

	public byte getPackNoteNumberLength()
	{
		return packNoteNumberLength;
	}

	/**
	 * Follows the same byte rule as the other lengths: (byte) 300 stores 44, since 300 - 256 = 44.
	 */
	public void setPackNoteNumberLength(byte packNoteNumberLength)
	{
		this.packNoteNumberLength = packNoteNumberLength;
	}

	public String getPackNoteNumberPrefix()
	{
		return packNoteNumberPrefix;
	}

	public void setPackNoteNumberPrefix(String packNoteNumberPrefix)
	{
		this.packNoteNumberPrefix = packNoteNumberPrefix;
	}

	public Timestamp getPasswordTimestamp()
	{
		return passwordTimestamp;
	}

	/**
	 * Stores the given Timestamp object itself, not a copy, so later changes to that object show
	 * up here.
	 */
	public void setPasswordTimestamp(Timestamp passwordTimestamp)
	{
		this.passwordTimestamp = passwordTimestamp;
	}

	public double getPickListFreeGap()
	{
		return pickListFreeGap;
	}

	public void setPickListFreeGap(double pickListFreeGap)
	{
		this.pickListFreeGap = pickListFreeGap;
	}

	public byte getPickListNumberLength()
	{
		return pickListNumberLength;
	}

	public void setPickListNumberLength(byte pickListNumberLength)
	{
		this.pickListNumberLength = pickListNumberLength;
	}

	public String getPickListNumberPrefix()
	{
		return pickListNumberPrefix;
	}

	public void setPickListNumberPrefix(String pickListNumberPrefix)
	{
		this.pickListNumberPrefix = pickListNumberPrefix;
	}

	/**
	 * Null until set; this unit holds a plain reference to the plant, and no link back from the
	 * plant is kept here.
	 */
	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public String getProteusLaundryCode()
	{
		return proteusLaundryCode;
	}

	public void setProteusLaundryCode(String proteusLaundryCode)
	{
		this.proteusLaundryCode = proteusLaundryCode;
	}

	public double getPurchaseOrderFreeGap()
	{
		return purchaseOrderFreeGap;
	}

	public void setPurchaseOrderFreeGap(double purchaseOrderFreeGap)
	{
		this.purchaseOrderFreeGap = purchaseOrderFreeGap;
	}

	public byte getPurchaseOrderNumberLength()
	{
		return purchaseOrderNumberLength;
	}

	public void setPurchaseOrderNumberLength(byte purchaseOrderNumberLength)
	{
		this.purchaseOrderNumberLength = purchaseOrderNumberLength;
	}

	public String getPurchaseOrderNumberPrefix()
	{
		return purchaseOrderNumberPrefix;
	}

	public void setPurchaseOrderNumberPrefix(String purchaseOrderNumberPrefix)
	{
		this.purchaseOrderNumberPrefix = purchaseOrderNumberPrefix;
	}

	public String getRecipientEmailAddressFailed()
	{
		return recipientEmailAddressFailed;
	}

	public void setRecipientEmailAddressFailed(String recipientEmailAddressFailed)
	{
		this.recipientEmailAddressFailed = recipientEmailAddressFailed;
	}

	public String getRecipientEmailAddressNoErros()
	{
		return recipientEmailAddressNoErros;
	}

	public void setRecipientEmailAddressNoErros(String recipientEmailAddressNoErros)
	{
		this.recipientEmailAddressNoErros = recipientEmailAddressNoErros;
	}

	public Region getRegion()
	{
		return region;
	}

	/**
	 * Stores the region reference as given, independent of the plant and division.
	 */
	public void setRegion(Region region)
	{
		this.region = region;
	}

	public double getRemitBatchFreeGap()
	{
		return remitBatchFreeGap;
	}

	public void setRemitBatchFreeGap(double remitBatchFreeGap)
	{
		this.remitBatchFreeGap = remitBatchFreeGap;
	}

	public byte getRemitBatchNumberLength()
	{
		return remitBatchNumberLength;
	}

	/**
	 * Byte length for remit batch numbers; the setter does not compare it with the length of
	 * remitBatchNumberPrefix.
	 */
	public void setRemitBatchNumberLength(byte remitBatchNumberLength)
	{
		this.remitBatchNumberLength = remitBatchNumberLength;
	}

	public String getRemitBatchNumberPrefix()
	{
		return remitBatchNumberPrefix;
	}

	public void setRemitBatchNumberPrefix(String remitBatchNumberPrefix)
	{
		this.remitBatchNumberPrefix = remitBatchNumberPrefix;
	}

	public String getSendingEmailAddress()
	{
		return sendingEmailAddress;
	}

	public void setSendingEmailAddress(String sendingEmailAddress)
	{
		this.sendingEmailAddress = sendingEmailAddress;
	}

	public String getSftpPassword()
	{
		return sftpPassword;
	}

	public void setSftpPassword(String sftpPassword)
	{
		this.sftpPassword = sftpPassword;
	}

	public String getSftpPrimaryAddress()
	{
		return sftpPrimaryAddress;
	}

	public void setSftpPrimaryAddress(String sftpPrimaryAddress)
	{
		this.sftpPrimaryAddress = sftpPrimaryAddress;
	}

	/**
	 * The getter and setter keep the Secundary spelling of the field, and the pair must change
	 * together to stay a bean property.
	 */
	public String getSftpSecundaryAddress()
	{
		return sftpSecundaryAddress;
	}

	public void setSftpSecundaryAddress(String sftpSecundaryAddress)
	{
		this.sftpSecundaryAddress = sftpSecundaryAddress;
	}

	public String getSftpUsername()
	{
		return sftpUsername;
	}

	public void setSftpUsername(String sftpUsername)
	{
		this.sftpUsername = sftpUsername;
	}

	public double getShipmentListFreeGap()
	{
		return shipmentListFreeGap;
	}

	public void setShipmentListFreeGap(double shipmentListFreeGap)
	{
		this.shipmentListFreeGap = shipmentListFreeGap;
	}

	public byte getShipmentListNumberLength()
	{
		return shipmentListNumberLength;
	}

	public void setShipmentListNumberLength(byte shipmentListNumberLength)
	{
		this.shipmentListNumberLength = shipmentListNumberLength;
	}

	/**
	 * Prefix of the shipment list series; its last and next numbers are read through
	 * getLastShipmentListInvoicesNumber and getNextShipmentListInvoicesNumber.
	 */
	public String getShipmentListNumberPrefix()
	{
		return shipmentListNumberPrefix;
	}

	public void setShipmentListNumberPrefix(String shipmentListNumberPrefix)
	{
		this.shipmentListNumberPrefix = shipmentListNumberPrefix;
	}

	public double getSoilTicketFreeGap()
	{
		return soilTicketFreeGap;
	}

	public void setSoilTicketFreeGap(double soilTicketFreeGap)
	{
		this.soilTicketFreeGap = soilTicketFreeGap;
	}

	public byte getSoilTicketNumberLength()
	{
		return soilTicketNumberLength;
	}

	public void setSoilTicketNumberLength(byte soilTicketNumberLength)
	{
		this.soilTicketNumberLength = soilTicketNumberLength;
	}

	public String getSoilTicketNumberPrefix()
	{
		return soilTicketNumberPrefix;
	}

	/**
	 * The prefix is stored as given; an empty or null prefix is accepted.
	 */
	public void setSoilTicketNumberPrefix(String soilTicketNumberPrefix)
	{
		this.soilTicketNumberPrefix = soilTicketNumberPrefix;
	}

	public double getStatementFreeGap()
	{
		return statementFreeGap;
	}

	public void setStatementFreeGap(double statementFreeGap)
	{
		this.statementFreeGap = statementFreeGap;
	}

	public byte getStatementNumberLength()
	{
		return statementNumberLength;
	}

	public void setStatementNumberLength(byte statementNumberLength)
	{
		this.statementNumberLength = statementNumberLength;
	}

	public String getStatementNumberPrefix()
	{
		return statementNumberPrefix;
	}

	public void setStatementNumberPrefix(String statementNumberPrefix)
	{
		this.statementNumberPrefix = statementNumberPrefix;
	}

	public String getStatusBarColor()
	{
		return statusBarColor;
	}

	public void setStatusBarColor(String statusBarColor)
	{
		this.statusBarColor = statusBarColor;
	}

	public String getVatNumber()
	{
		return vatNumber;
	}

	/**
	 * Because the VAT number is kept as text, leading zeros and letters survive; it is separate
	 * from internalVatNumber.
	 */
	public void setVatNumber(String vatNumber)
	{
		this.vatNumber = vatNumber;
	}

	public double getWebOrderFreeGap()
	{
		return webOrderFreeGap;
	}

	public void setWebOrderFreeGap(double webOrderFreeGap)
	{
		this.webOrderFreeGap = webOrderFreeGap;
	}

	public byte getWebOrderNumberLength()
	{
		return webOrderNumberLength;
	}

	/**
	 * Web order length as a byte, stored without a check.
	 */
	public void setWebOrderNumberLength(byte webOrderNumberLength)
	{
		this.webOrderNumberLength = webOrderNumberLength;
	}

	public String getWebOrderNumberPrefix()
	{
		return webOrderNumberPrefix;
	}

	public void setWebOrderNumberPrefix(String webOrderNumberPrefix)
	{
		this.webOrderNumberPrefix = webOrderNumberPrefix;
	}

	public double getWeighingTicketFreeGap()
	{
		return weighingTicketFreeGap;
	}

	public void setWeighingTicketFreeGap(double weighingTicketFreeGap)
	{
		this.weighingTicketFreeGap = weighingTicketFreeGap;
	}

	public byte getWeighingTicketNumberLength()
	{
		return weighingTicketNumberLength;
	}

	public void setWeighingTicketNumberLength(byte weighingTicketNumberLength)
	{
		this.weighingTicketNumberLength = weighingTicketNumberLength;
	}

	public String getWeighingTicketNumberPrefix()
	{
		return weighingTicketNumberPrefix;
	}

	public void setWeighingTicketNumberPrefix(String weighingTicketNumberPrefix)
	{
		this.weighingTicketNumberPrefix = weighingTicketNumberPrefix;
	}

	public double getWorkOrderFreeGap()
	{
		return workOrderFreeGap;
	}

	public void setWorkOrderFreeGap(double workOrderFreeGap)
	{
		this.workOrderFreeGap = workOrderFreeGap;
	}

	public byte getWorkOrderNumberLength()
	{
		return workOrderNumberLength;
	}

	public void setWorkOrderNumberLength(byte workOrderNumberLength)
	{
		this.workOrderNumberLength = workOrderNumberLength;
	}

	/**
	 * Prefix of the work order series, distinct from workOrderReferencePrefix further down.
	 */
	public String getWorkOrderNumberPrefix()
	{
		return workOrderNumberPrefix;
	}

	public void setWorkOrderNumberPrefix(String workOrderNumberPrefix)
	{
		this.workOrderNumberPrefix = workOrderNumberPrefix;
	}

	public double getWorkOrderReferenceFreeGap()
	{
		return workOrderReferenceFreeGap;
	}

	public void setWorkOrderReferenceFreeGap(double workOrderReferenceFreeGap)
	{
		this.workOrderReferenceFreeGap = workOrderReferenceFreeGap;
	}

	/**
	 * Like getCreditInvoiceLength, this name has no 'Number', so a name built as
	 * workOrderReference plus NumberLength finds no method.
	 */
	public byte getWorkOrderReferenceLength()
	{
		return workOrderReferenceLength;
	}

	public void setWorkOrderReferenceLength(byte workOrderReferenceLength)
	{
		this.workOrderReferenceLength = workOrderReferenceLength;
	}

	/**
	 * Prefix of the work order reference series; it pairs with getWorkOrderReferenceLength, not
	 * with a getter named NumberLength.
	 */
	public String getWorkOrderReferencePrefix()
	{
		return workOrderReferencePrefix;
	}

	public void setWorkOrderReferencePrefix(String workOrderReferencePrefix)
	{
		this.workOrderReferencePrefix = workOrderReferencePrefix;
	}

	public String getZipPassword()
	{
		return zipPassword;
	}

	public void setZipPassword(String zipPassword)
	{
		this.zipPassword = zipPassword;
	}

	/** A business unit with its id and code. */
	public BusinessUnit(long id, String code)
	{
		// Java requires the super call to come first in a constructor, so the id is passed to
		// PersistentObject before code is set.
		super(id);
		// Only code is set beyond the id; every other field, the lists included, stays at its
		// default of null, zero or false.
		this.code = code;
	}

	/**
	 * Declared after the accessors but, with no initializer, it holds false from object creation
	 * like the other flags.
	 */
	private boolean hasGenerationConfiguration;

	/**
	 * A boolean getter named isHas..., from which bean tools derive the property
	 * hasGenerationConfiguration.
	 */
	public boolean isHasGenerationConfiguration()
	{
		return hasGenerationConfiguration;
	}

	/**
	 * A plain store; nothing here reads the flag to change other fields.
	 */
	public void setHasGenerationConfiguration(boolean hasGenerationConfiguration)
	{
		this.hasGenerationConfiguration = hasGenerationConfiguration;
	}
}
