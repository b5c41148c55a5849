package obvatia.bl.garment;

/** Codes of characteristics of treatments, by the name stored for them. */
public enum CharacteristicCode
{
	TEAPPS("TEAPPS");

	/**
	 * The stored name; for TEAPPS it equals the constant's own name.
	 */
	private final String name;

	CharacteristicCode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
