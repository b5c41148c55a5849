package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** The PLC configuration a workstation uses for a work order. */
public class WorkstationPLCConfig extends PersistentObject
{
	private Workstation workstation;

	public WorkstationPLCConfig()
	{
		// Starts with id -1 rather than the superclass default the other classes keep.
		super(-1);
	}

	public WorkstationPLCConfig(long id)
	{
		super(id);
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}
}
