/*
 * Adds a third long to DTONumber2; its only constructor leaves name null, and equality still
 * compares only id, number and name.
 */
package obvatia.dto;

/**
 * An id with three numbers and a name.
 */
public class DTONumber3 extends DTONumber2
{
	private static final long serialVersionUID = 1L;

	private long number3;

	public DTONumber3(long ID, long number, long number2, long number3)
	{
		super(ID, number, number2);
		this.number3 = number3;
	}

	public long getNumber3()
	{
		return number3;
	}

	public void setNumber3(long number3)
	{
		this.number3 = number3;
	}
}
