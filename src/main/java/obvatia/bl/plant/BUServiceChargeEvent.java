package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RepairType;

/** The service charged by a business unit for an event type (BUSERVICECHARGEEVENT), such as an item going out of circulation. */
public class BUServiceChargeEvent extends PersistentObject
{
	/**
	 * Typed as RepairType, so the variable service charged for an event is one of the repair
	 * types.
	 */
	private RepairType variableService;

	public BUServiceChargeEvent()
	{
	}

	public BUServiceChargeEvent(long id)
	{
		super(id);
	}

	public RepairType getVariableService()
	{
		return variableService;
	}

	public void setVariableService(RepairType variableService)
	{
		this.variableService = variableService;
	}
}
