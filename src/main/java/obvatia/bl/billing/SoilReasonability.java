/*
 * Keeps, for a customer, route, product, size definition and finishing method, the current and
 * inventory quantities, thirteen pickup quantities, a soil average and a soil ticket number,
 * together with the pickup date and day number. Every member is a field behind accessors, and no
 * method computes, compares or checks them, so any comparison is done by the code that fills and
 * reads this object.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class SoilReasonability extends PersistentObject
{
	/**
	 * Current and inventory quantities are separate ints starting at 0; nothing here relates them
	 * to the pickup quantities.
	 */
	private int currentQty;
	private Customer customer;
	/**
	 * Int day number stored as given, not derived from pickupDate.
	 */
	private int dayNumber;
	private FinishingMethod finishingMethod;
	private int inventoryQty;
	private Date pickupDate;
	/**
	 * Thirteen numbered pickup quantities, pickupQty1 to pickupQty13, each a separate int field
	 * with its own getter and setter; there is no indexed access, so code that walks them calls
	 * each accessor by name. The fields are declared in text order (1, 10, 11, 12, 13, 2, ...),
	 * which has no effect on behaviour.
	 */
	private int pickupQty1;
	private int pickupQty10;
	private int pickupQty11;
	private int pickupQty12;
	private int pickupQty13;
	private int pickupQty2;
	private int pickupQty3;
	private int pickupQty4;
	private int pickupQty5;
	private int pickupQty6;
	private int pickupQty7;
	private int pickupQty8;
	private int pickupQty9;
	private BusinessUnit processBusinessUnit;
	private Product product;
	/**
	 * Route is a reference kept beside the customer; nothing checks that the customer is on that
	 * route.
	 */
	private Route route;
	private SizeDefinition sizeDefinition;
	/**
	 * A double, so unlike the int quantities it can carry fractions such as 12.5; it starts at
	 * 0.0, and no method here computes it from the pickup quantities.
	 */
	private double soilAverage;
	/**
	 * Stored as a long number, not a reference to a SoilTicket, so nothing ties it to a ticket
	 * object.
	 */
	private long soilTicketNumber;

	public SoilReasonability()
	{
	}

	public SoilReasonability(long id)
	{
		super(id);
	}

	public int getCurrentQty()
	{
		return currentQty;
	}

	public void setCurrentQty(int currentQty)
	{
		this.currentQty = currentQty;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getDayNumber()
	{
		return dayNumber;
	}

	public void setDayNumber(int dayNumber)
	{
		this.dayNumber = dayNumber;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getInventoryQty()
	{
		return inventoryQty;
	}

	public void setInventoryQty(int inventoryQty)
	{
		this.inventoryQty = inventoryQty;
	}

	public Date getPickupDate()
	{
		return pickupDate;
	}

	public void setPickupDate(Date pickupDate)
	{
		this.pickupDate = pickupDate;
	}

	public int getPickupQty1()
	{
		return pickupQty1;
	}

	public void setPickupQty1(int pickupQty1)
	{
		this.pickupQty1 = pickupQty1;
	}

	public int getPickupQty10()
	{
		return pickupQty10;
	}

	public void setPickupQty10(int pickupQty10)
	{
		this.pickupQty10 = pickupQty10;
	}

	public int getPickupQty11()
	{
		return pickupQty11;
	}

	public void setPickupQty11(int pickupQty11)
	{
		this.pickupQty11 = pickupQty11;
	}

	public int getPickupQty12()
	{
		return pickupQty12;
	}

	public void setPickupQty12(int pickupQty12)
	{
		this.pickupQty12 = pickupQty12;
	}

	public int getPickupQty13()
	{
		return pickupQty13;
	}

	public void setPickupQty13(int pickupQty13)
	{
		this.pickupQty13 = pickupQty13;
	}

	public int getPickupQty2()
	{
		return pickupQty2;
	}

	public void setPickupQty2(int pickupQty2)
	{
		this.pickupQty2 = pickupQty2;
	}

	public int getPickupQty3()
	{
		return pickupQty3;
	}

	public void setPickupQty3(int pickupQty3)
	{
		this.pickupQty3 = pickupQty3;
	}

	public int getPickupQty4()
	{
		return pickupQty4;
	}

	public void setPickupQty4(int pickupQty4)
	{
		this.pickupQty4 = pickupQty4;
	}

	public int getPickupQty5()
	{
		return pickupQty5;
	}

	public void setPickupQty5(int pickupQty5)
	{
		this.pickupQty5 = pickupQty5;
	}

	public int getPickupQty6()
	{
		return pickupQty6;
	}

	public void setPickupQty6(int pickupQty6)
	{
		this.pickupQty6 = pickupQty6;
	}

	public int getPickupQty7()
	{
		return pickupQty7;
	}

	public void setPickupQty7(int pickupQty7)
	{
		this.pickupQty7 = pickupQty7;
	}

	public int getPickupQty8()
	{
		return pickupQty8;
	}

	public void setPickupQty8(int pickupQty8)
	{
		this.pickupQty8 = pickupQty8;
	}

	public int getPickupQty9()
	{
		return pickupQty9;
	}

	public void setPickupQty9(int pickupQty9)
	{
		this.pickupQty9 = pickupQty9;
	}

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public double getSoilAverage()
	{
		return soilAverage;
	}

	public long getSoilTicketNumber()
	{
		return soilTicketNumber;
	}

	public void setSoilTicketNumber(long soilTicketNumber)
	{
		this.soilTicketNumber = soilTicketNumber;
	}
}
