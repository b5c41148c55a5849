package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.AddressTaxArea;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.Map;

/**
 * Persistence delegate for Address records; every method can throw ServerArchipelException on
 * persistence failure.
 */
public interface IPDAddress extends IPersistenceDelegate<Address>
{
	public boolean zipCodeExists(SelectionCriteria criteria) throws ServerArchipelException;
	
	public String getZipCodeBasedOnBusinessUnit(long aBusinessUnitID) throws ServerArchipelException;
	/**
	 * Fills the values of the given map in place, keyed by delivery point address ID; no result is
	 * returned.
	 */
	public void loadDeliveryAddressesById(Map<Long, Address> deliveryPointAddresses) throws ServerArchipelException;
	
	/**
	 * Retrieves the address tax area for a specified address.
	 * 
	 * @return the found address tax area, null in case the address does not point to an address tax area
	 */
	public AddressTaxArea findAddressTaxArea(Address anAddress) throws ServerArchipelException;

	/**
	 * Returns the zip code as a String, so leading zeros or letters are kept.
	 */
	public String getZipCodeBasedOnRoute(long aRouteID) throws ServerArchipelException;
}
