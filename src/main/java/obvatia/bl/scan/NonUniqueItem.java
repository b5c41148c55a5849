/*
 * A persistent non-unique item issued under a wearer inventory, holding its issue, rent and flag
 * dates, work order lines for the item, its replacement and its substitute, loss charging data and
 * label layouts, mostly as plain accessors. Its one piece of logic is the static makeIssueHistory.
 * That method reads none of these fields: callers pass in the session, customers, dates, grades,
 * product and size. It returns a new IssueHistory stamped with the current time, with an issue
 * status chosen from the charge flags.
 */
package obvatia.bl.scan;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.util.ABSDateUtils;
import java.sql.Timestamp;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Date;
import obvatia.bl.PersistentObject;

public class NonUniqueItem extends PersistentObject
{
	private Flag flag;
	private Date flagStartDate;
	private Date issueDate;
	/**
	 * Loss charging is kept in two independent fields, this invoice line and the chargedForLoss
	 * flag; setting one does not set the other.
	 */
	private InvoiceLineProduct lossChargeInvoiceLine;
	private ReasonCode reasonCode;
	/**
	 * Three separate work order lines are kept: the replacement, the substitute and the item's own
	 * workOrderLine further down; none is derived from another.
	 */
	private WorkOrderLine replacementWorkOrderLine;
	private int sequenceNumber;
	private Date startRentDate;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrderLine substituteWorkOrderLine;
	private WearerInventory wearerInventory;
	private boolean chargedForLoss;
	/**
	 * freeItem is independent of the freeOfCharge field further down; each has its own setter, and
	 * makeIssueHistory reads neither but takes freeOfCharge as a parameter.
	 */
	private boolean freeItem;
	private boolean canBeUniquelyCoded;
	private LabelLayout codeLabelLayout;
	/**
	 * The customer is held as a plain long id rather than a Customer reference.
	 */
	private long custID;
	private LabelLayout nameLabelLayout;
	private boolean allowToReplaceInActivePLPC;

	/**
	 * The no-argument constructor passes -1 as id to the superclass; the other passes the given
	 * id.
	 */
	public NonUniqueItem()
	{
		super(-1);
	}

	public NonUniqueItem(long id)
	{
		super(id);
	}

	public Flag getFlag()
	{
		return flag;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}

	public Date getFlagStartDate()
	{
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate)
	{
		this.flagStartDate = flagStartDate;
	}

	public Date getIssueDate()
	{
		return issueDate;
	}

	public void setIssueDate(Date issueDate)
	{
		this.issueDate = issueDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine()
	{
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine)
	{
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public WorkOrderLine getReplacementWorkOrderLine()
	{
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine)
	{
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public Date getStartRentDate()
	{
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate)
	{
		this.startRentDate = startRentDate;
	}

	public Product getSubstituteProduct()
	{
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct)
	{
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition()
	{
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition)
	{
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WorkOrderLine getSubstituteWorkOrderLine()
	{
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine)
	{
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	public WearerInventory getWearerInventory()
	{
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory)
	{
		this.wearerInventory = wearerInventory;
	}

	public boolean isChargedForLoss()
	{
		return chargedForLoss;
	}

	public void setChargedForLoss(boolean chargedForLoss)
	{
		this.chargedForLoss = chargedForLoss;
	}

	public boolean isFreeItem()
	{
		return freeItem;
	}

	public void setFreeItem(boolean freeItem)
	{
		this.freeItem = freeItem;
	}

	public void setCanBeUniquelyCoded(boolean canBeUniquelyCoded)
	{
		this.canBeUniquelyCoded = canBeUniquelyCoded;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout)
	{
		this.codeLabelLayout = codeLabelLayout;
	}

	public void setCustID(long custID)
	{
		this.custID = custID;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout)
	{
		this.nameLabelLayout = nameLabelLayout;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC)
	{
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public boolean isCanBeUniquelyCoded()
	{
		return canBeUniquelyCoded;
	}

	public LabelLayout getCodeLabelLayout()
	{
		return codeLabelLayout;
	}

	public long getCustID()
	{
		return custID;
	}

	public LabelLayout getNameLabelLayout()
	{
		return nameLabelLayout;
	}

	public boolean isAllowToReplaceInActivePLPC()
	{
		return allowToReplaceInActivePLPC;
	}

	/**
	 * The issue history of non-unique pieces issued to the wearer (or the customer when no
	 * employment is given): assigned and in circulation from the rent start date, at the
	 * session's business unit and workstation; free of charge pieces and pieces of precharged
	 * customers get issue status 0, others 1. Quantity, stock and invoicing data are the caller's.
	 */
	public static IssueHistory makeIssueHistory(Session session, BusinessUnit processBusinessUnit, Customer customer,
			Customer relatedCustomer, Date inCircDate, boolean freeOfCharge, boolean willBeSold, QualityGrade issueGrade,
			QualityGrade requestedGrade, ReasonCode reasonCode, Product product, SizeDefinition sizeDefinition,
			WearerEmployment wearerEmployment)
	{
		// A fresh history object is made on each call; nothing is cached or shared between calls.
		IssueHistory issueHistory = new IssueHistory();
		// One timestamp feeds the assign date and its year, week and day, so the four agree even
		// when the call crosses midnight or a week boundary.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		issueHistory.setProcessBusinessUnit(processBusinessUnit);
		// The process unit and the for unit both get the passed unit; the session's current
		// business unit is not consulted.
		issueHistory.setForBusinessUnit(processBusinessUnit);
		// The history records non-unique pieces, so no unique item is linked.
		issueHistory.setUniqueItem(null);
		issueHistory.setReasonCode(reasonCode);
		issueHistory.setCustomer(customer);
		// Only whether a related customer was passed is recorded; the related customer itself is
		// not stored.
		issueHistory.setCustomerRelated(relatedCustomer != null);
		issueHistory.setWearerEmployment(wearerEmployment);
		issueHistory.setProduct(product);
		issueHistory.setSizeDefinition(sizeDefinition);
		issueHistory.setAssignDate(now);
		issueHistory.setAssignYear(ABSDateUtils.getYearNumberOfWeek(now));
		issueHistory.setAssignWeek(ABSDateUtils.getWeekNumber(now));
		issueHistory.setAssignDay(ABSDateUtils.getABSDayOfWeek(now));
		issueHistory.setInCircDate(inCircDate);
		// The in circulation year, week and day come from the passed date, not from now, so a
		// later rent start date gives later week fields than the assign fields.
		issueHistory.setInCircYear(ABSDateUtils.getYearNumberOfWeek(inCircDate));
		issueHistory.setInCircWeek(ABSDateUtils.getWeekNumber(inCircDate));
		issueHistory.setInCircDay(ABSDateUtils.getABSDayOfWeek(inCircDate));
		// Status 1 needs all three conditions: not free of charge, a customer given, and that
		// customer not precharged. For example, freeOfCharge false with a customer whose
		// isChargePreCharge is false gives 1, while the same call with customer null gives 0.
		issueHistory.setIssueStatus(!freeOfCharge && customer != null && !customer.isChargePreCharge() ? 1 : 0);
		// The invoice header id starts at 0 rather than being taken from any argument.
		issueHistory.setInvoiceHeaderID(0L);
		// A null session leaves the workstation code null instead of failing.
		issueHistory.setWorkstationCode(session != null ? session.getWorkstationCode() : null);
		// willBeSold is stored as the customer-owned flag.
		issueHistory.setCustomerOwned(willBeSold);
		issueHistory.setIssueGrade(issueGrade);
		issueHistory.setRequestedGrade(requestedGrade);
		// The original grade starts equal to the issue grade, while the requested grade may
		// differ.
		issueHistory.setOriginalGrade(issueGrade);
		return issueHistory;
	}

	private int garmentSequenceNumber;

	public int getGarmentSequenceNumber()
	{
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber)
	{
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	private boolean freeOfCharge;

	public boolean isFreeOfCharge()
	{
		return freeOfCharge;
	}

	public void setFreeOfCharge(boolean freeOfCharge)
	{
		this.freeOfCharge = freeOfCharge;
	}

	private WorkOrderLine workOrderLine;

	public WorkOrderLine getWorkOrderLine()
	{
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine)
	{
		this.workOrderLine = workOrderLine;
	}
}
