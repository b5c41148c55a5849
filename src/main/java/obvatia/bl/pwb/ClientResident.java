package obvatia.bl.pwb;

/** A client living in a room of the customer (a resident). */
public class ClientResident extends Client
{
	/**
	 * Null until set; neither constructor loads the room.
	 */
	private DepartmentRoom departmentRoom;

	public ClientResident()
	{
	}

	public ClientResident(long id)
	{
		super(id);
	}

	public DepartmentRoom getDepartmentRoom()
	{
		return departmentRoom;
	}

	public void setDepartmentRoom(DepartmentRoom departmentRoom)
	{
		this.departmentRoom = departmentRoom;
	}
}
