/*
 * Bundles the inputs of one flags-processing step: current and route dates, customer extra info,
 * the route transaction, the wearer and wearer inventory, two int settings, and an error message
 * slot. Every field has a setter and a getter. The object keeps references to the objects passed
 * in rather than copies, so changes made to them elsewhere are visible here.
 */
package obvatia.dto.billing;

import java.sql.Date;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;

public class FlagsProcessingDTO
{
	/**
	 * Null until setErrorMessage is called.
	 */
	private String errorMessage;
	private Date currentDate;
	private CustomerExtraInfo customerExtraInfo;
	/**
	 * Both int settings are stored as given; their values are not interpreted in this class.
	 */
	private int makeCircEqualToMaxOnChangeMax;
	/**
	 * currentDate and routeDate are separate java.sql.Date references, and nothing here relates
	 * one to the other.
	 */
	private Date routeDate;
	private RouteTransaction routeTransaction;
	private int settingFlagReturnItems;
	/**
	 * The wearer and wearer inventory are set independently; nothing checks that the inventory
	 * belongs to the wearer.
	 */
	private Wearer wearer;
	private WearerInventory wearerInventory;

	/**
	 * Every reference starts as null and both settings as 0.
	 */
	public FlagsProcessingDTO()
	{
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public void setCurrentDate(Date currentDate)
	{
		this.currentDate = currentDate;
	}

	public void setCustomerExtraInfo(CustomerExtraInfo customerExtraInfo)
	{
		this.customerExtraInfo = customerExtraInfo;
	}

	public void setMakeCircEqualToMaxOnChangeMax(int makeCircEqualToMaxOnChangeMax)
	{
		this.makeCircEqualToMaxOnChangeMax = makeCircEqualToMaxOnChangeMax;
	}

	public void setRouteDate(Date routeDate)
	{
		this.routeDate = routeDate;
	}

	public void setRouteTransaction(RouteTransaction routeTransaction)
	{
		this.routeTransaction = routeTransaction;
	}

	public void setSettingFlagReturnItems(int settingFlagReturnItems)
	{
		this.settingFlagReturnItems = settingFlagReturnItems;
	}

	public void setWearer(Wearer wearer)
	{
		this.wearer = wearer;
	}

	public void setWearerInventory(WearerInventory wearerInventory)
	{
		this.wearerInventory = wearerInventory;
	}

	public Date getCurrentDate()
	{
		return currentDate;
	}

	public CustomerExtraInfo getCustomerExtraInfo()
	{
		return customerExtraInfo;
	}

	public int getMakeCircEqualToMaxOnChangeMax()
	{
		return makeCircEqualToMaxOnChangeMax;
	}

	public Date getRouteDate()
	{
		return routeDate;
	}

	public RouteTransaction getRouteTransaction()
	{
		return routeTransaction;
	}

	public int getSettingFlagReturnItems()
	{
		return settingFlagReturnItems;
	}

	public Wearer getWearer()
	{
		return wearer;
	}

	public WearerInventory getWearerInventory()
	{
		return wearerInventory;
	}
}
