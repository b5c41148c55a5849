/*
 * Immutable, serializable progress event that carries a type, an optional text and a number.
 */
package obvatia.callback;

import java.io.Serializable;

/**
 * One progress event of a process, as it is passed to the client's progress listener.
 */
public class CallbackEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Type
	{
		START, END, MESSAGE, ERROR, WARNING, UNITS, INCREMENT, SUBUNITS, INCREMENT_SUBUNIT
	}

	private final Type type;
	private final String text;
	private final int number;

	public CallbackEvent(Type type, String text, int number)
	{
		this.type = type;
		this.text = text;
		this.number = number;
	}

	public Type getType()
	{
		return type;
	}

	public String getText()
	{
		return text;
	}

	public int getNumber()
	{
		return number;
	}

	@Override
	public String toString()
	{
		// toString leaves out a null text and a zero number. For example, a UNITS event with
		// number 5 and no text gives "UNITS 5".
		return type + (text != null ? " " + text : "") + (number != 0 ? " " + number : "");
	}
}
