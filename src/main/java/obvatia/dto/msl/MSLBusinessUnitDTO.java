/*
 * Holds a business unit whose ID, code, description and plant ID are fixed by the constructor. The
 * address stays null until setAddressDTO is called and can be replaced afterwards.
 */
package obvatia.dto.msl;

import java.io.Serializable;

/** A business unit as the MSL client gets it, with the address of its plant. */
public class MSLBusinessUnitDTO implements Serializable
{
	/**
	 * Serialization version of this class; changing it makes forms serialized before the change
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private final long id;
	private final String code;
	private final String description;
	private final long plantID;
	/**
	 * The only field that is not final; because AddressDTO is Serializable, a unit with an address
	 * set can still be serialized.
	 */
	private AddressDTO addressDTO;

	public MSLBusinessUnitDTO(long id, String code, String description, long plantID)
	{
		this.id = id;
		this.code = code;
		this.description = description;
		this.plantID = plantID;
	}

	public long getID()
	{
		return id;
	}

	public String getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public long getPlantID()
	{
		return plantID;
	}

	public AddressDTO getAddressDTO()
	{
		return addressDTO;
	}

	public void setAddressDTO(AddressDTO addressDTO)
	{
		this.addressDTO = addressDTO;
	}
}
