/*
 * Carries one customer's dispenser settings as a serializable value with plain getters and
 * setters: an interfaceI number and two flags, one for the wearer ID field and one for obligated
 * dispenser use.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class CustomerGarmentDispenser implements Serializable
{
	/**
	 * Fixed at 1, so the serialization runtime does not compute an id from the class shape, and
	 * added fields stay compatible with older streams.
	 */
	private static final long serialVersionUID = 1L;
	private long customerID;
	private int interfaceI;
	private boolean useWearerIDField;
	private boolean useDispenserObligated;

	public int getInterfaceI()
	{
		return interfaceI;
	}

	public void setInterfaceI(int interfaceI)
	{
		this.interfaceI = interfaceI;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public boolean isUseDispenserObligated()
	{
		return useDispenserObligated;
	}

	public void setUseDispenserObligated(boolean useDispenserObligated)
	{
		this.useDispenserObligated = useDispenserObligated;
	}

	public boolean isUseWearerIDField()
	{
		return useWearerIDField;
	}

	public void setUseWearerIDField(boolean useWearerIDField)
	{
		this.useWearerIDField = useWearerIDField;
	}
}
