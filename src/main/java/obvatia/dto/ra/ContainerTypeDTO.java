package obvatia.dto.ra;

/**
 * A container type as the route assistant gets it.
 */
public class ContainerTypeDTO
{
	/**
	 * Field and accessors use the upper-case name ID, and the bean property follows the accessor.
	 */
	private long ID;
	private String description;

	public long getID()
	{
		return ID;
	}

	public void setID(long ID)
	{
		this.ID = ID;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
