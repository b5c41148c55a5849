/*
 * Links one packing note line to a delivery scheme with a start date, as
 * PackingNoteLinePerDelScheme does, but keeps both a delivered and a to-be-delivered quantity. It
 * also carries a one-character database flag for the IPOChild interface. Every member is a plain
 * accessor.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

import java.sql.Date;

public class PnLinePerDelSchemeNonSee extends PersistentObject implements IPOChild
{
	private PackingNoteLine packingNoteLine;
	private DeliveryScheme deliveryScheme;
	private Date startDate;
	private int deliveredQty;
	/**
	 * Both quantities are independent ints: nothing here keeps delivered at or below
	 * to-be-delivered, or rejects negative values.
	 */
	private int toBeDeliveredQty;
	/**
	 * Starts as 'X' on every new instance; any character can be set.
	 */
	private char dbFlag = 'X';

	public PnLinePerDelSchemeNonSee()
	{
	}

	public PnLinePerDelSchemeNonSee(long id)
	{
		super(id);
	}

	public PackingNoteLine getPackingNoteLine()
	{
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine)
	{
		this.packingNoteLine = packingNoteLine;
	}

	public DeliveryScheme getDeliveryScheme()
	{
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme)
	{
		this.deliveryScheme = deliveryScheme;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public int getDeliveredQty()
	{
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty)
	{
		this.deliveredQty = deliveredQty;
	}

	public int getToBeDeliveredQty()
	{
		return toBeDeliveredQty;
	}

	public void setToBeDeliveredQty(int toBeDeliveredQty)
	{
		this.toBeDeliveredQty = toBeDeliveredQty;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
