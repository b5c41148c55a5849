package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/** A room of a department of a residential customer. */
public class DepartmentRoom extends PersistentObject
{
	/**
	 * Text, so letters and leading zeros in a room number are kept as given.
	 */
	private String roomNumber;

	public DepartmentRoom()
	{
	}

	public DepartmentRoom(long id)
	{
		super(id);
	}

	public String getRoomNumber()
	{
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber)
	{
		this.roomNumber = roomNumber;
	}
}
