/*
 * Persistent object carrying one locker tracking ID string, which is set through its only setter.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class LockerTrackingIdLink extends PersistentObject
{
	private String lockerTrackingId;

	public LockerTrackingIdLink()
	{
		// Passes -1 as the ID to the base class.
		super(-1);
	}

	public LockerTrackingIdLink(long id)
	{
		super(id);
	}

	public void setLockerTrackingId(String lockerTrackingId)
	{
		this.lockerTrackingId = lockerTrackingId;
	}
}
