package obvatia.bl.billing;

/** The tax authorities (state, county, city) that tax an invoice line's delivery address. */
public class TaxAuthoritiesDTO
{
	private States state;
	/**
	 * County and city share the CityCounty type, so only the field used tells them apart. All
	 * three stay null until set.
	 */
	private CityCounty county;
	private CityCounty city;

	public TaxAuthoritiesDTO()
	{
	}

	public States getState()
	{
		return state;
	}

	public void setState(States state)
	{
		this.state = state;
	}

	public CityCounty getCounty()
	{
		return county;
	}

	public void setCounty(CityCounty county)
	{
		this.county = county;
	}

	public CityCounty getCity()
	{
		return city;
	}

	public void setCity(CityCounty city)
	{
		this.city = city;
	}
}
