package obvatia.dto;

import java.io.Serializable;

/**
 * An id with a number and a name.
 */
public class DTONumber implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks an entry with no id yet; only the no-argument constructor leaves it at that.
	 */
	private long ID = -1;
	private long number;
	private String name;

	public DTONumber()
	{
	}

	public DTONumber(long ID)
	{
		this.ID = ID;
	}

	public DTONumber(long ID, long number)
	{
		this.ID = ID;
		this.number = number;
	}

	public DTONumber(long ID, long number, String name)
	{
		this.ID = ID;
		this.number = number;
		this.name = name;
	}

	public long getID()
	{
		return ID;
	}

	public void setID(long ID)
	{
		this.ID = ID;
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** Equal in id, number and name: the same entry, as distinct() lists of them count it once. */
	@Override
	public boolean equals(Object o)
	{
		// Because of instanceof, a DTONumber2 or DTONumber3 with the same id, number and name
		// equals a plain DTONumber. Null never matches.
		if ( !(o instanceof DTONumber) )
			return false;
		DTONumber other = (DTONumber) o;
		// Objects.equals makes two null names count as equal.
		return ID == other.ID && number == other.number && java.util.Objects.equals(name, other.name);
	}

	/**
	 * Hashes the same three fields that equals compares, so equal entries give equal hashes.
	 */
	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(ID, number, name);
	}
}
