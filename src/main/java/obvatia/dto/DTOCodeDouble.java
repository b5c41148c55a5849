package obvatia.dto;

/**
 * An id with a code, a description and a second number.
 */
public class DTOCodeDouble extends DTOCode
{
	private static final long serialVersionUID = 1L;

	/**
	 * There is no empty constructor, so number2 is always given with the rest.
	 */
	private long number2;

	public DTOCodeDouble(long ID, String code, String description, long number2)
	{
		super(ID, code, description);
		this.number2 = number2;
	}

	public long getNumber2()
	{
		return number2;
	}

	public void setNumber2(long number2)
	{
		this.number2 = number2;
	}
}
