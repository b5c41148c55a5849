/*
 * Holds two int numbers, a double value and a text, all set at once by the only constructor and
 * changeable through setters; nothing here gives the slots a fixed meaning, so each caller decides
 * what they hold.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * A value with two numbers and a text.
 */
public class DTODouble implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int number;
	private int number2;
	private double value;
	private String text;

	public DTODouble(int number, int number2, double value, String text)
	{
		this.number = number;
		this.number2 = number2;
		this.value = value;
		this.text = text;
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

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
