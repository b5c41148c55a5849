/*
 * Holds two ints that stay 0 with the empty constructor or take the given values with the other
 * one; nothing here says what either number counts.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * Two whole numbers.
 */
public class DTOTwoIntegers implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int number;
	private int number2;

	public DTOTwoIntegers()
	{
	}

	public DTOTwoIntegers(int number, int number2)
	{
		this.number = number;
		this.number2 = number2;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public int getNumber2()
	{
		return number2;
	}

	public void setNumber2(int number2)
	{
		this.number2 = number2;
	}
}
