/*
 * Holds one route transaction as a plain persistent object: its approval and processing state, the
 * stop, wearer, invoice and other records it links to, and generic number, double, string and date
 * slots. Every accessor only reads or writes its field, with no checks or side effects, so any
 * value, null included, is kept as given. convertToTransactionDTO flattens the object into a
 * TransactionDTO, replacing linked objects by their ids and dates by epoch milliseconds through
 * toMillis. hasDecreased is a static test on a bare type code and reads no instance state.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.dto.ra.TransactionDTO;
import java.time.LocalDateTime;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;

public class RouteTransaction extends PersistentObject
{
	/**
	 * Current approval status, the value sent as the DTO's status; oldApprovalStatus is kept only
	 * on this object.
	 */
	private int approvalStatus;
	private LocalDateTime approvalTimestamp;
	/**
	 * User ids are stored as plain longs rather than linked objects, so an unset one reads 0.
	 */
	private long approvedBySystemUserID;
	/**
	 * Of the three user ids, only this one is copied to the DTO; approvedBy and processedBy stay
	 * here.
	 */
	private long creationSystemUserID;
	private CustomerLink customerLink;
	/**
	 * Five generic date slots; the DTO receives each as epoch milliseconds, or null when the slot
	 * is unset.
	 */
	private LocalDateTime dateValue1;
	private LocalDateTime dateValue2;
	private LocalDateTime dateValue3;
	private LocalDateTime dateValue4;
	private LocalDateTime dateValue5;
	/**
	 * Sent as the DTO's transactionDtoID; the persistent id from PersistentObject is not put into
	 * the DTO.
	 */
	private long deviceTransaction_ID;
	/**
	 * Twenty generic double slots, declared in name order (1, 10 to 19, 2, 20, 3 and on), so a
	 * slot's place in the list is not its number.
	 */
	private double doubleValue1;
	private double doubleValue10;
	private double doubleValue11;
	private double doubleValue12;
	private double doubleValue13;
	private double doubleValue14;
	private double doubleValue15;
	private double doubleValue16;
	private double doubleValue17;
	private double doubleValue18;
	private double doubleValue19;
	private double doubleValue2;
	private double doubleValue20;
	private double doubleValue3;
	private double doubleValue4;
	private double doubleValue5;
	private double doubleValue6;
	private double doubleValue7;
	private double doubleValue8;
	private double doubleValue9;
	private GainLostReason gainLostReason;
	/**
	 * Getter and setter hand over the same array, so later changes a caller makes to it show on
	 * this object.
	 */
	private byte[] image1;
	private LocalDateTime importedTimestamp;
	/**
	 * Linked invoice header and line; the DTO takes only their ids, null when the link is unset.
	 */
	private InvoiceHeader invoiceHeader;
	private InvoiceLine invoiceLine;
	/**
	 * Another RouteTransaction stored as given; it is not followed here and not put into the DTO.
	 */
	private RouteTransaction masterRouteTransaction;
	private MobileDevice mobileDevice;
	private EmblemTemplate newEmblemTemplate;
	/**
	 * Sixteen generic long slots, each carried to the DTO slot of the same number (numberValue n
	 * to long n).
	 */
	private long numberValue1;
	private long numberValue10;
	private long numberValue11;
	private long numberValue12;
	private long numberValue13;
	private long numberValue14;
	private long numberValue15;
	private long numberValue16;
	private long numberValue2;
	private long numberValue3;
	private long numberValue4;
	private long numberValue5;
	private long numberValue6;
	private long numberValue7;
	private long numberValue8;
	private long numberValue9;
	/**
	 * Earlier approval status kept beside approvalStatus; only its accessors read or write it.
	 */
	private int oldApprovalStatus;
	/**
	 * Old and new emblem templates, like old and new plpc below, are stored side by side and
	 * neither goes into the DTO.
	 */
	private EmblemTemplate oldEmblemTemplate;
	private ProductListPerCustomer oldPlpc;
	private LocalDateTime pdaCreationTimestamp;
	private ProductListPerCustomer plpc;
	/**
	 * Processing error text, status, user and time are kept on this object only and are absent
	 * from the DTO.
	 */
	private String processErrorMessage;
	private int processStatus;
	private long processedBySystemUserID;
	private LocalDateTime processedTimestamp;
	private ReasonCode reasonCode;
	private RouteControl routeControl;
	private RouteTransactionType routeTransactionType;
	/**
	 * Same array handling as image1: the array is passed in and out as is, without a copy.
	 */
	private byte[] signatureImage;
	private Stop stop;
	private String stringValue1;
	private String stringValue10;
	private String stringValue2;
	private String stringValue3;
	private String stringValue4;
	private String stringValue5;
	private String stringValue6;
	private String stringValue7;
	private String stringValue8;
	private String stringValue9;
	private Wearer wearer;
	private WearerInventory wearerInventory;
	/**
	 * Work order number is a plain long, 0 when unset, and is not part of the DTO.
	 */
	private long workOrderNumber;
	private boolean rebill;
	private int frequency;
	/**
	 * Read back through invoiceHasMinInvLinesLinked(), whose name has no get prefix.
	 */
	private boolean invoiceHasMinInvLinesLinked;
	private boolean lockAndAutoSettleOnRA;
	private double newProductPrice;
	private double oldProductPrice;
	private String qualityGradeDesc;
	private boolean routeTransactionLinkedToExistingInvoiceLine;

	/**
	 * Leaves every field at its default: 0 for numbers, false for flags and null for objects,
	 * strings and arrays.
	 */
	public RouteTransaction()
	{
	}

	/**
	 * Only the id goes to PersistentObject; every other field still starts at its default.
	 */
	public RouteTransaction(long id)
	{
		super(id);
	}

	/**
	 * Returns the current status, not oldApprovalStatus.
	 */
	public int getApprovalStatus()
	{
		return approvalStatus;
	}

	public void setApprovalStatus(int approvalStatus)
	{
		this.approvalStatus = approvalStatus;
	}

	public LocalDateTime getApprovalTimestamp()
	{
		return approvalTimestamp;
	}

	public void setApprovalTimestamp(LocalDateTime approvalTimestamp)
	{
		this.approvalTimestamp = approvalTimestamp;
	}

	public long getApprovedBySystemUserID()
	{
		return approvedBySystemUserID;
	}

	public void setApprovedBySystemUserID(long approvedBySystemUserID)
	{
		this.approvedBySystemUserID = approvedBySystemUserID;
	}

	public long getCreationSystemUserID()
	{
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID)
	{
		this.creationSystemUserID = creationSystemUserID;
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public LocalDateTime getDateValue1()
	{
		return dateValue1;
	}

	public void setDateValue1(LocalDateTime dateValue1)
	{
		this.dateValue1 = dateValue1;
	}

	public LocalDateTime getDateValue2()
	{
		return dateValue2;
	}

	public void setDateValue2(LocalDateTime dateValue2)
	{
		this.dateValue2 = dateValue2;
	}

	public LocalDateTime getDateValue3()
	{
		return dateValue3;
	}

	public void setDateValue3(LocalDateTime dateValue3)
	{
		this.dateValue3 = dateValue3;
	}

	public LocalDateTime getDateValue4()
	{
		return dateValue4;
	}

	public void setDateValue4(LocalDateTime dateValue4)
	{
		this.dateValue4 = dateValue4;
	}

	public LocalDateTime getDateValue5()
	{
		return dateValue5;
	}

	public void setDateValue5(LocalDateTime dateValue5)
	{
		this.dateValue5 = dateValue5;
	}

	/**
	 * The value later used as the DTO's own id.
	 */
	public long getDeviceTransaction_ID()
	{
		return deviceTransaction_ID;
	}

	public void setDeviceTransaction_ID(long deviceTransaction_ID)
	{
		this.deviceTransaction_ID = deviceTransaction_ID;
	}

	/**
	 * Slot 1 of the doubles; it becomes double1 in the DTO.
	 */
	public double getDoubleValue1()
	{
		return doubleValue1;
	}

	public void setDoubleValue1(double doubleValue1)
	{
		this.doubleValue1 = doubleValue1;
	}

	public double getDoubleValue10()
	{
		return doubleValue10;
	}

	public void setDoubleValue10(double doubleValue10)
	{
		this.doubleValue10 = doubleValue10;
	}

	public double getDoubleValue11()
	{
		return doubleValue11;
	}

	public void setDoubleValue11(double doubleValue11)
	{
		this.doubleValue11 = doubleValue11;
	}

	public double getDoubleValue12()
	{
		return doubleValue12;
	}

	public void setDoubleValue12(double doubleValue12)
	{
		this.doubleValue12 = doubleValue12;
	}

	public double getDoubleValue13()
	{
		return doubleValue13;
	}

	public void setDoubleValue13(double doubleValue13)
	{
		this.doubleValue13 = doubleValue13;
	}

	public double getDoubleValue14()
	{
		return doubleValue14;
	}

	public void setDoubleValue14(double doubleValue14)
	{
		this.doubleValue14 = doubleValue14;
	}

	public double getDoubleValue15()
	{
		return doubleValue15;
	}

	public void setDoubleValue15(double doubleValue15)
	{
		this.doubleValue15 = doubleValue15;
	}

	public double getDoubleValue16()
	{
		return doubleValue16;
	}

	public void setDoubleValue16(double doubleValue16)
	{
		this.doubleValue16 = doubleValue16;
	}

	public double getDoubleValue17()
	{
		return doubleValue17;
	}

	public void setDoubleValue17(double doubleValue17)
	{
		this.doubleValue17 = doubleValue17;
	}

	public double getDoubleValue18()
	{
		return doubleValue18;
	}

	public void setDoubleValue18(double doubleValue18)
	{
		this.doubleValue18 = doubleValue18;
	}

	public double getDoubleValue19()
	{
		return doubleValue19;
	}

	/**
	 * Slot 19 is kept on the object but left out by convertToTransactionDTO.
	 */
	public void setDoubleValue19(double doubleValue19)
	{
		this.doubleValue19 = doubleValue19;
	}

	public double getDoubleValue2()
	{
		return doubleValue2;
	}

	public void setDoubleValue2(double doubleValue2)
	{
		this.doubleValue2 = doubleValue2;
	}

	public double getDoubleValue20()
	{
		return doubleValue20;
	}

	/**
	 * Slot 20, like slot 19, stays off the DTO.
	 */
	public void setDoubleValue20(double doubleValue20)
	{
		this.doubleValue20 = doubleValue20;
	}

	public double getDoubleValue3()
	{
		return doubleValue3;
	}

	public void setDoubleValue3(double doubleValue3)
	{
		this.doubleValue3 = doubleValue3;
	}

	public double getDoubleValue4()
	{
		return doubleValue4;
	}

	public void setDoubleValue4(double doubleValue4)
	{
		this.doubleValue4 = doubleValue4;
	}

	public double getDoubleValue5()
	{
		return doubleValue5;
	}

	public void setDoubleValue5(double doubleValue5)
	{
		this.doubleValue5 = doubleValue5;
	}

	public double getDoubleValue6()
	{
		return doubleValue6;
	}

	public void setDoubleValue6(double doubleValue6)
	{
		this.doubleValue6 = doubleValue6;
	}

	public double getDoubleValue7()
	{
		return doubleValue7;
	}

	public void setDoubleValue7(double doubleValue7)
	{
		this.doubleValue7 = doubleValue7;
	}

	public double getDoubleValue8()
	{
		return doubleValue8;
	}

	public void setDoubleValue8(double doubleValue8)
	{
		this.doubleValue8 = doubleValue8;
	}

	public double getDoubleValue9()
	{
		return doubleValue9;
	}

	public void setDoubleValue9(double doubleValue9)
	{
		this.doubleValue9 = doubleValue9;
	}

	public GainLostReason getGainLostReason()
	{
		return gainLostReason;
	}

	public void setGainLostReason(GainLostReason gainLostReason)
	{
		this.gainLostReason = gainLostReason;
	}

	/**
	 * Returns the stored array itself, or null when none was set.
	 */
	public byte[] getImage1()
	{
		return image1;
	}

	public void setImage1(byte[] image1)
	{
		this.image1 = image1;
	}

	public LocalDateTime getImportedTimestamp()
	{
		return importedTimestamp;
	}

	public void setImportedTimestamp(LocalDateTime importedTimestamp)
	{
		this.importedTimestamp = importedTimestamp;
	}

	/**
	 * May be null; convertToTransactionDTO then sends a null invoice id instead of failing.
	 */
	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	/**
	 * May be null; the DTO's invoice line id is then null.
	 */
	public InvoiceLine getInvoiceLine()
	{
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	/**
	 * Returns the stored master transaction as set, with no lookup.
	 */
	public RouteTransaction getMasterRouteTransaction()
	{
		return masterRouteTransaction;
	}

	public void setMasterRouteTransaction(RouteTransaction masterRouteTransaction)
	{
		this.masterRouteTransaction = masterRouteTransaction;
	}

	public MobileDevice getMobileDevice()
	{
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice)
	{
		this.mobileDevice = mobileDevice;
	}

	public EmblemTemplate getNewEmblemTemplate()
	{
		return newEmblemTemplate;
	}

	public void setNewEmblemTemplate(EmblemTemplate newEmblemTemplate)
	{
		this.newEmblemTemplate = newEmblemTemplate;
	}

	/**
	 * Slot 1 of the longs; it becomes long1 in the DTO.
	 */
	public long getNumberValue1()
	{
		return numberValue1;
	}

	public void setNumberValue1(long numberValue1)
	{
		this.numberValue1 = numberValue1;
	}

	public long getNumberValue10()
	{
		return numberValue10;
	}

	public void setNumberValue10(long numberValue10)
	{
		this.numberValue10 = numberValue10;
	}

	public long getNumberValue11()
	{
		return numberValue11;
	}

	public void setNumberValue11(long numberValue11)
	{
		this.numberValue11 = numberValue11;
	}

	public long getNumberValue12()
	{
		return numberValue12;
	}

	public void setNumberValue12(long numberValue12)
	{
		this.numberValue12 = numberValue12;
	}

	public long getNumberValue13()
	{
		return numberValue13;
	}

	public void setNumberValue13(long numberValue13)
	{
		this.numberValue13 = numberValue13;
	}

	public long getNumberValue14()
	{
		return numberValue14;
	}

	public void setNumberValue14(long numberValue14)
	{
		this.numberValue14 = numberValue14;
	}

	public long getNumberValue15()
	{
		return numberValue15;
	}

	public void setNumberValue15(long numberValue15)
	{
		this.numberValue15 = numberValue15;
	}

	public long getNumberValue16()
	{
		return numberValue16;
	}

	public void setNumberValue16(long numberValue16)
	{
		this.numberValue16 = numberValue16;
	}

	public long getNumberValue2()
	{
		return numberValue2;
	}

	public void setNumberValue2(long numberValue2)
	{
		this.numberValue2 = numberValue2;
	}

	public long getNumberValue3()
	{
		return numberValue3;
	}

	public void setNumberValue3(long numberValue3)
	{
		this.numberValue3 = numberValue3;
	}

	public long getNumberValue4()
	{
		return numberValue4;
	}

	public void setNumberValue4(long numberValue4)
	{
		this.numberValue4 = numberValue4;
	}

	public long getNumberValue5()
	{
		return numberValue5;
	}

	public void setNumberValue5(long numberValue5)
	{
		this.numberValue5 = numberValue5;
	}

	public long getNumberValue6()
	{
		return numberValue6;
	}

	public void setNumberValue6(long numberValue6)
	{
		this.numberValue6 = numberValue6;
	}

	public long getNumberValue7()
	{
		return numberValue7;
	}

	public void setNumberValue7(long numberValue7)
	{
		this.numberValue7 = numberValue7;
	}

	public long getNumberValue8()
	{
		return numberValue8;
	}

	public void setNumberValue8(long numberValue8)
	{
		this.numberValue8 = numberValue8;
	}

	public long getNumberValue9()
	{
		return numberValue9;
	}

	public void setNumberValue9(long numberValue9)
	{
		this.numberValue9 = numberValue9;
	}

	/**
	 * Kept only here; the DTO carries approvalStatus instead.
	 */
	public int getOldApprovalStatus()
	{
		return oldApprovalStatus;
	}

	public void setOldApprovalStatus(int oldApprovalStatus)
	{
		this.oldApprovalStatus = oldApprovalStatus;
	}

	public EmblemTemplate getOldEmblemTemplate()
	{
		return oldEmblemTemplate;
	}

	public void setOldEmblemTemplate(EmblemTemplate oldEmblemTemplate)
	{
		this.oldEmblemTemplate = oldEmblemTemplate;
	}

	public ProductListPerCustomer getOldPlpc()
	{
		return oldPlpc;
	}

	public void setOldPlpc(ProductListPerCustomer oldPlpc)
	{
		this.oldPlpc = oldPlpc;
	}

	public LocalDateTime getPdaCreationTimestamp()
	{
		return pdaCreationTimestamp;
	}

	public void setPdaCreationTimestamp(LocalDateTime pdaCreationTimestamp)
	{
		this.pdaCreationTimestamp = pdaCreationTimestamp;
	}

	public ProductListPerCustomer getPlpc()
	{
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc)
	{
		this.plpc = plpc;
	}

	public String getProcessErrorMessage()
	{
		return processErrorMessage;
	}

	public void setProcessErrorMessage(String processErrorMessage)
	{
		this.processErrorMessage = processErrorMessage;
	}

	/**
	 * Not read by convertToTransactionDTO.
	 */
	public int getProcessStatus()
	{
		return processStatus;
	}

	public void setProcessStatus(int processStatus)
	{
		this.processStatus = processStatus;
	}

	public long getProcessedBySystemUserID()
	{
		return processedBySystemUserID;
	}

	public void setProcessedBySystemUserID(long processedBySystemUserID)
	{
		this.processedBySystemUserID = processedBySystemUserID;
	}

	public LocalDateTime getProcessedTimestamp()
	{
		return processedTimestamp;
	}

	public void setProcessedTimestamp(LocalDateTime processedTimestamp)
	{
		this.processedTimestamp = processedTimestamp;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	/**
	 * Stored only; the route control is not part of the DTO.
	 */
	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	/**
	 * Its id, narrowed to int, is the DTO type; null here gives type 0.
	 */
	public RouteTransactionType getRouteTransactionType()
	{
		return routeTransactionType;
	}

	public void setRouteTransactionType(RouteTransactionType routeTransactionType)
	{
		this.routeTransactionType = routeTransactionType;
	}

	public byte[] getSignatureImage()
	{
		return signatureImage;
	}

	public void setSignatureImage(byte[] signatureImage)
	{
		this.signatureImage = signatureImage;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	/**
	 * Strings go to the DTO unchanged, so a null slot stays null there.
	 */
	public String getStringValue1()
	{
		return stringValue1;
	}

	public void setStringValue1(String stringValue1)
	{
		this.stringValue1 = stringValue1;
	}

	public String getStringValue10()
	{
		return stringValue10;
	}

	public void setStringValue10(String stringValue10)
	{
		this.stringValue10 = stringValue10;
	}

	public String getStringValue2()
	{
		return stringValue2;
	}

	public void setStringValue2(String stringValue2)
	{
		this.stringValue2 = stringValue2;
	}

	public String getStringValue3()
	{
		return stringValue3;
	}

	public void setStringValue3(String stringValue3)
	{
		this.stringValue3 = stringValue3;
	}

	public String getStringValue4()
	{
		return stringValue4;
	}

	public void setStringValue4(String stringValue4)
	{
		this.stringValue4 = stringValue4;
	}

	public String getStringValue5()
	{
		return stringValue5;
	}

	public void setStringValue5(String stringValue5)
	{
		this.stringValue5 = stringValue5;
	}

	public String getStringValue6()
	{
		return stringValue6;
	}

	public void setStringValue6(String stringValue6)
	{
		this.stringValue6 = stringValue6;
	}

	public String getStringValue7()
	{
		return stringValue7;
	}

	public void setStringValue7(String stringValue7)
	{
		this.stringValue7 = stringValue7;
	}

	public String getStringValue8()
	{
		return stringValue8;
	}

	public void setStringValue8(String stringValue8)
	{
		this.stringValue8 = stringValue8;
	}

	public String getStringValue9()
	{
		return stringValue9;
	}

	public void setStringValue9(String stringValue9)
	{
		this.stringValue9 = stringValue9;
	}

	public Wearer getWearer()
	{
		return wearer;
	}

	public void setWearer(Wearer wearer)
	{
		this.wearer = wearer;
	}

	public WearerInventory getWearerInventory()
	{
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory)
	{
		this.wearerInventory = wearerInventory;
	}

	/**
	 * Reads 0 when never set.
	 */
	public long getWorkOrderNumber()
	{
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber)
	{
		this.workOrderNumber = workOrderNumber;
	}

	/**
	 * Reads the stored flag, false unless the field was assigned.
	 */
	public boolean isRebill()
	{
		return rebill;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public void setInvoiceHasMinInvLinesLinked(boolean invoiceHasMinInvLinesLinked)
	{
		this.invoiceHasMinInvLinesLinked = invoiceHasMinInvLinesLinked;
	}

	public void setLockAndAutoSettleOnRA(boolean lockAndAutoSettleOnRA)
	{
		this.lockAndAutoSettleOnRA = lockAndAutoSettleOnRA;
	}

	public void setNewProductPrice(double newProductPrice)
	{
		this.newProductPrice = newProductPrice;
	}

	public void setOldProductPrice(double oldProductPrice)
	{
		this.oldProductPrice = oldProductPrice;
	}

	public void setQualityGradeDesc(String qualityGradeDesc)
	{
		this.qualityGradeDesc = qualityGradeDesc;
	}

	public void setRouteTransactionLinkedToExistingInvoiceLine(boolean routeTransactionLinkedToExistingInvoiceLine)
	{
		this.routeTransactionLinkedToExistingInvoiceLine = routeTransactionLinkedToExistingInvoiceLine;
	}

	/**
	 * The transaction as the route assistant exchanges it: number, double and string values by
	 * position, dates as epoch milliseconds, the linked objects by id (null when there is none).
	 */
	public TransactionDTO convertToTransactionDTO()
	{
		TransactionDTO dto = new TransactionDTO();
		// The device-side id becomes the DTO's own id; the persistent id is not copied.
		dto.setTransactionDtoID(deviceTransaction_ID);
		// The type's id is narrowed to int; a type with id 301 sends 301, and no type sends 0.
		dto.setType(routeTransactionType != null ? (int) routeTransactionType.getID() : 0);
		// Only the current approval status is sent; oldApprovalStatus is left out.
		dto.setStatus(approvalStatus);
		dto.setCreationSystemUserID(creationSystemUserID);
		// Each link becomes its id or null, so an unset invoice, line, stop, wearer, inventory or
		// reason code raises no NullPointerException.
		dto.setInvoiceID(invoiceHeader != null ? invoiceHeader.getID() : null);
		dto.setInvoiceLineID(invoiceLine != null ? invoiceLine.getID() : null);
		dto.setStopID(stop != null ? stop.getID() : null);
		dto.setWearerID(wearer != null ? wearer.getID() : null);
		dto.setWearerInvID(wearerInventory != null ? wearerInventory.getID() : null);
		dto.setReasonCodeID(reasonCode != null ? reasonCode.getID() : null);
		// Every one of the sixteen long slots is copied, slot n to long n.
		dto.setLong1(numberValue1);
		dto.setLong2(numberValue2);
		dto.setLong3(numberValue3);
		dto.setLong4(numberValue4);
		dto.setLong5(numberValue5);
		dto.setLong6(numberValue6);
		dto.setLong7(numberValue7);
		dto.setLong8(numberValue8);
		dto.setLong9(numberValue9);
		dto.setLong10(numberValue10);
		dto.setLong11(numberValue11);
		dto.setLong12(numberValue12);
		dto.setLong13(numberValue13);
		dto.setLong14(numberValue14);
		dto.setLong15(numberValue15);
		dto.setLong16(numberValue16);
		// Only doubles 1 to 18 are copied; slots 19 and 20 have no DTO counterpart in this method.
		dto.setDouble1(doubleValue1);
		dto.setDouble2(doubleValue2);
		dto.setDouble3(doubleValue3);
		dto.setDouble4(doubleValue4);
		dto.setDouble5(doubleValue5);
		dto.setDouble6(doubleValue6);
		dto.setDouble7(doubleValue7);
		dto.setDouble8(doubleValue8);
		dto.setDouble9(doubleValue9);
		dto.setDouble10(doubleValue10);
		dto.setDouble11(doubleValue11);
		dto.setDouble12(doubleValue12);
		dto.setDouble13(doubleValue13);
		dto.setDouble14(doubleValue14);
		dto.setDouble15(doubleValue15);
		dto.setDouble16(doubleValue16);
		dto.setDouble17(doubleValue17);
		dto.setDouble18(doubleValue18);
		// All ten string slots are copied as they are, nulls included.
		dto.setString1(stringValue1);
		dto.setString2(stringValue2);
		dto.setString3(stringValue3);
		dto.setString4(stringValue4);
		dto.setString5(stringValue5);
		dto.setString6(stringValue6);
		dto.setString7(stringValue7);
		dto.setString8(stringValue8);
		dto.setString9(stringValue9);
		dto.setString10(stringValue10);
		// Each date goes through toMillis, so an unset date becomes a null long date rather than
		// 0.
		dto.setLongDate1(toMillis(dateValue1));
		dto.setLongDate2(toMillis(dateValue2));
		dto.setLongDate3(toMillis(dateValue3));
		dto.setLongDate4(toMillis(dateValue4));
		dto.setLongDate5(toMillis(dateValue5));
		return dto;
	}

	/**
	 * Converts a date-time to epoch milliseconds, or null for null, so callers need no null check.
	 */
	private static Long toMillis(LocalDateTime dateTime)
	{
		// Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone; a time 1.5
		// seconds after the epoch in that zone gives 1500.
		return dateTime != null ? Timestamp.valueOf(dateTime).getTime() : null;
	}

	/** Whether the invoice of the transaction has minimum invoice amount lines linked. */
	public boolean invoiceHasMinInvLinesLinked()
	{
		// Returns the flag as last set, false by default.
		return invoiceHasMinInvLinesLinked;
	}

	/** Whether the garment transaction type lowers a wearer's garments: quit wearer (301), quit product (303), decrease quantity (306) or inventory (308). */
	public static boolean hasDecreased(int routeTransactionType)
	{
		// The code must match exactly: 306 gives true, while 302 and 0 give false.
		return routeTransactionType == 301 || routeTransactionType == 303 || routeTransactionType == 306 || routeTransactionType == 308;
	}
}
