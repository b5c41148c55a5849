/*
 * Carries the details of one item line on a route return as a Serializable bean. Customer, stop,
 * locker, bank, wearer, product and size are held as strings, alongside five int quantities.
 * Setters and getters store and return each field unchanged. The id is exposed as setID and getID,
 * which JavaBeans introspection reports as a property named ID rather than id.
 */
package obvatia.dto.scan;

import java.io.Serializable;

public class DTOItemDetailsRouteReturns implements Serializable
{
	/**
	 * Declared explicitly so that Java serialization does not derive a version number from the
	 * class shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Numbers such as customerNumber, stopNumber and wearerNumber are kept as strings, so leading
	 * zeros and letters pass through unchanged and any sorting on them is textual.
	 */
	private String bank;
	private String customerName;
	private String customerNumber;
	/**
	 * Each quantity is set and read on its own: this class derives none of them from the others
	 * and accepts negative values.
	 */
	private int expectedQty;
	private long id;
	private String locker;
	private String productCode;
	private String productDescription;
	private int raggedQty;
	private int returnedExpectedQty;
	private int returnedUnexpectedQty;
	private String routeStopCode;
	private String sizeCode;
	private String sizeDescription;
	private String stopNumber;
	private int toStockQty;
	private String wearerName;
	private String wearerNumber;

	public void setBank(String bank)
	{
		this.bank = bank;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public void setCustomerNumber(String customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public void setExpectedQty(int expectedQty)
	{
		this.expectedQty = expectedQty;
	}

	/**
	 * The id setter is spelled setID, and its matching getter is getID.
	 */
	public void setID(long id)
	{
		this.id = id;
	}

	public void setLocker(String locker)
	{
		this.locker = locker;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setRaggedQty(int raggedQty)
	{
		this.raggedQty = raggedQty;
	}

	public void setReturnedExpectedQty(int returnedExpectedQty)
	{
		this.returnedExpectedQty = returnedExpectedQty;
	}

	public void setReturnedUnexpectedQty(int returnedUnexpectedQty)
	{
		this.returnedUnexpectedQty = returnedUnexpectedQty;
	}

	public void setRouteStopCode(String routeStopCode)
	{
		this.routeStopCode = routeStopCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public void setStopNumber(String stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public void setToStockQty(int toStockQty)
	{
		this.toStockQty = toStockQty;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public void setWearerNumber(String wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	/**
	 * The getters come after the setters, in the same field order, and return the stored values
	 * with no substitution, so any unset string comes back as null.
	 */
	public String getBank()
	{
		return bank;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public String getCustomerNumber()
	{
		return customerNumber;
	}

	public int getExpectedQty()
	{
		return expectedQty;
	}

	public long getID()
	{
		return id;
	}

	public String getLocker()
	{
		return locker;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public int getRaggedQty()
	{
		return raggedQty;
	}

	public int getReturnedExpectedQty()
	{
		return returnedExpectedQty;
	}

	public int getReturnedUnexpectedQty()
	{
		return returnedUnexpectedQty;
	}

	public String getRouteStopCode()
	{
		return routeStopCode;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public String getStopNumber()
	{
		return stopNumber;
	}

	public int getToStockQty()
	{
		return toStockQty;
	}

	public String getWearerName()
	{
		return wearerName;
	}

	public String getWearerNumber()
	{
		return wearerNumber;
	}
}
