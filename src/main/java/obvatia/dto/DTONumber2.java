/*
 * Adds a second long number to DTONumber; the inherited equals and hashCode ignore number2, so two
 * objects that differ only there compare equal.
 */
package obvatia.dto;

/**
 * An id with two numbers and a name.
 */
public class DTONumber2 extends DTONumber
{
	private static final long serialVersionUID = 1L;

	private long number2;

	public DTONumber2(long ID, long number, long number2)
	{
		super(ID, number);
		this.number2 = number2;
	}

	public DTONumber2(long ID, long number, long number2, String name)
	{
		super(ID, number, name);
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
