package obvatia.dto;

/**
 * An id with a code and a description.
 */
public class DTOCodeDesc extends DTOCode
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds no fields; every constructor hands on to DTOCode.
	 */
	public DTOCodeDesc()
	{
	}

	public DTOCodeDesc(long ID)
	{
		super(ID);
	}

	public DTOCodeDesc(long ID, String code)
	{
		super(ID, code);
	}

	public DTOCodeDesc(long ID, String code, String description)
	{
		super(ID, code, description);
	}
}
