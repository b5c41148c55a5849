/*
 * Bundles who sends a contact sync, given as plant, device and user codes in text plus a route
 * control id, with the transactions the sync carries.
 */
package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * A route assistant request to synchronise contacts: device, user, route control and its contact transactions.
 */
public class ContactDataSyncRequest
{
	private String plantCode;
	private String mobileDeviceCode;
	private String mobileUser;
	/**
	 * Starts at 0 when not set.
	 */
	private long routeControlID;
	/**
	 * Starts empty rather than null, so a request with no transactions can be built without
	 * calling the setter. The getter hands out this same list, and the setter may replace it with
	 * any reference, null included.
	 */
	private List<TransactionDTO> transactionsList = new ArrayList<>();

	public String getPlantCode()
	{
		return plantCode;
	}

	public void setPlantCode(String plantCode)
	{
		this.plantCode = plantCode;
	}

	public String getMobileDeviceCode()
	{
		return mobileDeviceCode;
	}

	public void setMobileDeviceCode(String mobileDeviceCode)
	{
		this.mobileDeviceCode = mobileDeviceCode;
	}

	public String getMobileUser()
	{
		return mobileUser;
	}

	public void setMobileUser(String mobileUser)
	{
		this.mobileUser = mobileUser;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public List<TransactionDTO> getTransactionsList()
	{
		return transactionsList;
	}

	public void setTransactionsList(List<TransactionDTO> transactionsList)
	{
		this.transactionsList = transactionsList;
	}
}
