/*
 * Extends the unique item with the data of an item issued to a wearer: the employment, inventory
 * line and temporary assignment it belongs to, its route, label layouts, per-issue counters and
 * free-extra terms. The customer and distribution point getters fall back to the wearer employment
 * when the item's own values are unset, so callers get the wearer's values without copying them
 * onto the item. makeScan adds a link to that employment to each scan built from the item. The
 * load service builds this kind when the pool item value is 2 and fills its wearer part after the
 * common load.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class UniqueItemNonPool extends UniqueItem implements IUniqueItem
{
	private WorkOrderLine replacementWorkOrderLine;
	private UniqueItemRoute uniqueItemRoute;
	private WearerEmployment wearerEmployment;
	private WearerInventory wearerInventory;
	private WearerTempAssignment wearerTempAssignment;
	private boolean freeExtraGarment;
	/**
	 * Raw list; this class does not fix the element type, so readers cast what they take out.
	 */
	private ArrayList allEmblems;
	private boolean chargedForLoss;
	private LabelLayout codeLabelLayout;
	private String depositStockLocation;
	/**
	 * Kept apart from the freeExtraGarment flag; the two setters are independent, so nothing here
	 * ties an end date to the flag being true.
	 */
	private Date endDateFreeExtra;
	private int garmentSequenceNumber;
	private LabelLayout nameLabelLayout;
	private boolean notDelivered;
	/**
	 * Counts for the current issue; plain setters only, so nothing here resets or increments them
	 * and the loader or caller keeps them in step.
	 */
	private int repairsThisIssue;
	private int rewashThisIssue;
	private int washesThisIssue;

	public UniqueItemNonPool()
	{
		super(-1);
	}

	public UniqueItemNonPool(long id)
	{
		super(id);
	}

	public WorkOrderLine getReplacementWorkOrderLine()
	{
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine)
	{
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public UniqueItemRoute getUniqueItemRoute()
	{
		return uniqueItemRoute;
	}

	public void setUniqueItemRoute(UniqueItemRoute uniqueItemRoute)
	{
		this.uniqueItemRoute = uniqueItemRoute;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	/** The customer set on the item, else the customer of the wearer it is issued to. */
	@Override
	public Customer getCustomer()
	{
		// Falls back only when no customer is set on the item itself, and reads the wearer's
		// customer on each call. Example: item customer null and an employment whose wearer has
		// customer C gives C; an item customer that is set is returned even if the wearer belongs
		// to another customer.
		if ( super.getCustomer() == null && wearerEmployment != null && wearerEmployment.getWearer() != null )
			return wearerEmployment.getWearer().getCustomer();
		return super.getCustomer();
	}

	/** The distribution point set on the item, else the one of the wearer's employment. */
	@Override
	public long getDistributionPointID()
	{
		// An id of 0 or less counts as unset, which covers the -1 of new objects. Example: item id
		// -1 with an employment point of id 42 gives 42; item id 7 gives 7 whatever the employment
		// says. This precedence is the reverse of UniqueItemPool, where a set point object wins
		// over the stored id.
		if ( super.getDistributionPointID() <= 0 && wearerEmployment != null && wearerEmployment.getDistributionPoint() != null )
			return wearerEmployment.getDistributionPoint().getID();
		return super.getDistributionPointID();
	}

	public WearerInventory getWearerInventory()
	{
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory)
	{
		this.wearerInventory = wearerInventory;
	}

	public WearerTempAssignment getWearerTempAssignment()
	{
		return wearerTempAssignment;
	}

	public void setWearerTempAssignment(WearerTempAssignment wearerTempAssignment)
	{
		this.wearerTempAssignment = wearerTempAssignment;
	}

	public boolean isFreeExtraGarment()
	{
		return freeExtraGarment;
	}

	public void setFreeExtraGarment(boolean freeExtraGarment)
	{
		this.freeExtraGarment = freeExtraGarment;
	}

	public void setAllEmblems(ArrayList allEmblems)
	{
		this.allEmblems = allEmblems;
	}

	public void setChargedForLoss(boolean chargedForLoss)
	{
		this.chargedForLoss = chargedForLoss;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout)
	{
		this.codeLabelLayout = codeLabelLayout;
	}

	public void setDepositStockLocation(String depositStockLocation)
	{
		this.depositStockLocation = depositStockLocation;
	}

	public void setEndDateFreeExtra(Date endDateFreeExtra)
	{
		this.endDateFreeExtra = endDateFreeExtra;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber)
	{
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout)
	{
		this.nameLabelLayout = nameLabelLayout;
	}

	public void setNotDelivered(boolean notDelivered)
	{
		this.notDelivered = notDelivered;
	}

	public void setRepairsThisIssue(int repairsThisIssue)
	{
		this.repairsThisIssue = repairsThisIssue;
	}

	public void setRewashThisIssue(int rewashThisIssue)
	{
		this.rewashThisIssue = rewashThisIssue;
	}

	public void setWashesThisIssue(int washesThisIssue)
	{
		this.washesThisIssue = washesThisIssue;
	}

	public ArrayList getAllEmblems()
	{
		return allEmblems;
	}

	public boolean isChargedForLoss()
	{
		return chargedForLoss;
	}

	public LabelLayout getCodeLabelLayout()
	{
		return codeLabelLayout;
	}

	public String getDepositStockLocation()
	{
		return depositStockLocation;
	}

	public Date getEndDateFreeExtra()
	{
		return endDateFreeExtra;
	}

	public int getGarmentSequenceNumber()
	{
		return garmentSequenceNumber;
	}

	public LabelLayout getNameLabelLayout()
	{
		return nameLabelLayout;
	}

	public boolean isNotDelivered()
	{
		return notDelivered;
	}

	public int getRepairsThisIssue()
	{
		return repairsThisIssue;
	}

	public int getRewashThisIssue()
	{
		return rewashThisIssue;
	}

	public int getWashesThisIssue()
	{
		return washesThisIssue;
	}

	/** As UniqueItem.makeScan, with the wearer employment the item is issued to. */
	@Override
	public Scan makeScan(obvatia.bl.session.Session session, long transactionTypeID)
	{
		// The common scan is built first and the link added afterwards; it carries only the
		// employment id, in a new link object for each scan. Without an employment the scan gets
		// no wearer link.
		Scan scan = super.makeScan(session, transactionTypeID);
		if ( wearerEmployment != null )
			scan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmployment.getID()));
		return scan;
	}

	/** A scan of the item without session data: the caller sets transaction type, business unit and station. */
	public Scan makeScan()
	{
		// Calls the overriding two-argument makeScan, so the wearer employment link is still
		// added.
		return makeScan(null, 0);
	}
}
