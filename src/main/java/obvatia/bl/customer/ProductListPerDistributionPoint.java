/*
 * Describes one product as delivered to one distribution point: its product, size and finishing
 * method, planning figures, and lists of rental quantity adjustments, on-site inventories and
 * amounts. Only isCounted computes anything; it reads just countSequence and the rental quantity
 * adjustment list. The lists are stored by reference and may be null, which isCounted treats as
 * having no adjustments.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A product of a customer as it is delivered to one distribution point.
 */
public class ProductListPerDistributionPoint extends PersistentObject
{
	private DistributionPoint distributionPoint;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * isCounted returns false for any value of 0 or below, whatever the adjustments say, so this
	 * field alone can drop the product from the count.
	 */
	private short countSequence;
	private byte orderingMethod;
	private int delQtyPrevYear;
	private int prevYear;
	private int plannedDelQtyCurrentYear;
	private int holydayUsageFactor;
	private int adjustCircInventory;
	/**
	 * RentalQuantityAdjustment holds its own link back to this object. Setting that link does not
	 * add it to this list, and adding it here does not set the link, so the caller must fill both
	 * sides.
	 */
	private ArrayList<RentalQuantityAdjustment> allRentalQuantitiesAdjustment;
	/**
	 * Raw types: the element type is not fixed here, so readers must cast each element.
	 */
	private ArrayList allOnSiteInventories;
	private List allAmounts;

	public ProductListPerDistributionPoint()
	{
		super();
	}

	public ProductListPerDistributionPoint(long id)
	{
		super(id);
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public short getCountSequence()
	{
		return countSequence;
	}

	public void setCountSequence(short countSequence)
	{
		this.countSequence = countSequence;
	}

	public byte getOrderingMethod()
	{
		return orderingMethod;
	}

	public void setOrderingMethod(byte orderingMethod)
	{
		this.orderingMethod = orderingMethod;
	}

	public int getDelQtyPrevYear()
	{
		return delQtyPrevYear;
	}

	public void setDelQtyPrevYear(int delQtyPrevYear)
	{
		this.delQtyPrevYear = delQtyPrevYear;
	}

	public int getPrevYear()
	{
		return prevYear;
	}

	public void setPrevYear(int prevYear)
	{
		this.prevYear = prevYear;
	}

	public int getPlannedDelQtyCurrentYear()
	{
		return plannedDelQtyCurrentYear;
	}

	public void setPlannedDelQtyCurrentYear(int plannedDelQtyCurrentYear)
	{
		this.plannedDelQtyCurrentYear = plannedDelQtyCurrentYear;
	}

	public int getHolydayUsageFactor()
	{
		return holydayUsageFactor;
	}

	public void setHolydayUsageFactor(int holydayUsageFactor)
	{
		this.holydayUsageFactor = holydayUsageFactor;
	}

	public int getAdjustCircInventory()
	{
		return adjustCircInventory;
	}

	public void setAdjustCircInventory(int adjustCircInventory)
	{
		this.adjustCircInventory = adjustCircInventory;
	}

	public ArrayList<RentalQuantityAdjustment> getAllRentalQuantitiesAdjustment()
	{
		return allRentalQuantitiesAdjustment;
	}

	public void setAllRentalQuantitiesAdjustment(ArrayList<RentalQuantityAdjustment> allRentalQuantitiesAdjustment)
	{
		this.allRentalQuantitiesAdjustment = allRentalQuantitiesAdjustment;
	}

	public ArrayList getAllOnSiteInventories()
	{
		return allOnSiteInventories;
	}

	public void setAllOnSiteInventories(ArrayList allOnSiteInventories)
	{
		this.allOnSiteInventories = allOnSiteInventories;
	}

	public List getAllAmounts()
	{
		return allAmounts;
	}

	public void setAllAmounts(List allAmounts)
	{
		this.allAmounts = allAmounts;
	}

	/**
	 * Whether the product is counted at the distribution point on the date: it has a place in
	 * the count (count sequence above 0) and its last rental quantity adjustment on or before the
	 * date (if any) did not set its quantity to 0.
	 */
	public boolean isCounted(java.util.Date date)
	{
		if ( countSequence <= 0 )
			return false;
		// Tracks the adjustment with the latest date not after the requested date. Adjustments
		// without a date are skipped, and a null date argument skips them all, so the result is
		// true once countSequence is above 0. Among adjustments sharing the latest date, the first
		// in list order wins, because a later one replaces it only when strictly after.
		RentalQuantityAdjustment last = null;
		if ( allRentalQuantitiesAdjustment != null )
			for ( RentalQuantityAdjustment rqa : allRentalQuantitiesAdjustment )
				if ( rqa.getAdjustmentDate() != null && date != null && !rqa.getAdjustmentDate().after(date)
						&& (last == null || rqa.getAdjustmentDate().after(last.getAdjustmentDate())) )
					last = rqa;
		// No applicable adjustment means counted. Example: quantity 5 dated day 1 and quantity 0
		// dated day 10. Asked for day 5, the day-1 entry applies and the result is true; asked for
		// day 12, the day-10 entry applies and the result is false.
		return last == null || last.getQuantity() != 0;
	}
}
