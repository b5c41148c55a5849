/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;


public class CustomerType
{
	private CustomerCodeType customerCode;

	public CustomerCodeType getCustomerCode()
	{
		return customerCode;
	}

	public void setCustomerCode(CustomerCodeType customerCode)
	{
		this.customerCode = customerCode;
	}

	private LocationType destination;

	public LocationType getDestination()
	{
		return destination;
	}

	public void setDestination(LocationType destination)
	{
		this.destination = destination;
	}
}
