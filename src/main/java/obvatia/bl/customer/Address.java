package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A postal address: street, house number, zip code, city, state and county, with optional GPS position and tax area.
 */
public class Address extends PersistentObject
{
	private String street;
	private String street2;
	private long houseNr;
	private String houseNrExt;
	private String zipCode;
	private String city;
	private String state;
	private String county;
	private String latitude;
	private String longitude;
	private AddressTaxArea taxArea;

	public Address()
	{
		super();
	}

	public Address(long id)
	{
		super(id);
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getStreet2()
	{
		return street2;
	}

	public void setStreet2(String street2)
	{
		this.street2 = street2;
	}

	public long getHouseNr()
	{
		return houseNr;
	}

	public void setHouseNr(long houseNr)
	{
		this.houseNr = houseNr;
	}

	public String getHouseNrExt()
	{
		return houseNrExt;
	}

	public void setHouseNrExt(String houseNrExt)
	{
		this.houseNrExt = houseNrExt;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCounty()
	{
		return county;
	}

	public void setCounty(String county)
	{
		this.county = county;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}

	public String getLongitude()
	{
		return longitude;
	}

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public AddressTaxArea getTaxArea()
	{
		return taxArea;
	}

	public void setTaxArea(AddressTaxArea taxArea)
	{
		this.taxArea = taxArea;
	}

	/**
	 * Sets the zip code, storing an empty string for null.
	 */
	public void setZipCodeNotNull(String zipCode)
	{
		// Callers that need a non-null zip code use this instead of setZipCode.
		this.zipCode = zipCode != null ? zipCode : "";
	}

	/**
	 * Null when the address has no tax area.
	 */
	public String getTaxAreaID()
	{
		return taxArea != null ? taxArea.getTaxAreaID() : null;
	}

	/**
	 * Sets the tax area id, creating the tax area of this address when it has none.
	 */
	public void setTaxAreaID(String taxAreaID)
	{
		// The tax area is created with this address's id, since the two share one id.
		if (taxArea == null)
		{
			taxArea = new AddressTaxArea(getID());
		}
		taxArea.setTaxAreaID(taxAreaID);
	}

	/**
	 * The address on lines, laid out as the country of the address writes it: US and Canada put
	 * "city, state zip", the others "zip city"; the country description closes the address.
	 */
	public String getAddressFormatedByCountryCode(String countryCode, String countryDescription, boolean displayStreet)
	{
		StringBuilder sb = new StringBuilder();
		if (displayStreet)
		{
			StringBuilder streetLine = new StringBuilder();
			append(streetLine, street, " ");
			// A house number of 0 or less is left out.
			if (houseNr > 0)
			{
				append(streetLine, String.valueOf(houseNr), " ");
			}
			append(streetLine, houseNrExt, " ");
			// The street line is skipped entirely when all its parts are blank.
			append(sb, streetLine.toString(), "\n");
			append(sb, street2, "\n");
		}
		StringBuilder cityLine = new StringBuilder();
		// Country codes are compared case-insensitively. Only US, USA and CA use the "city, state
		// zip" order.
		if ("US".equalsIgnoreCase(countryCode) || "USA".equalsIgnoreCase(countryCode) || "CA".equalsIgnoreCase(countryCode))
		{
			append(cityLine, city, " ");
			// The comma is added only between a city and a non-blank state, as in "Springfield, IL
			// 62701". A state without a city gives "IL 62701".
			if (cityLine.length() > 0 && !isEmpty(state))
			{
				cityLine.append(',');
			}
			append(cityLine, state, " ");
			append(cityLine, zipCode, " ");
		}
		else
		{
			append(cityLine, zipCode, " ");
			append(cityLine, city, " ");
		}
		append(sb, cityLine.toString(), "\n");
		// Blank parts leave no empty lines. Separators only go between parts, so there is no
		// trailing newline.
		append(sb, countryDescription, "\n");
		return sb.toString();
	}

	private static boolean isEmpty(String s)
	{
		// Whitespace-only text counts as empty.
		return s == null || s.trim().isEmpty();
	}

	private static void append(StringBuilder sb, String part, String separator)
	{
		if (isEmpty(part))
		{
			return;
		}
		if (sb.length() > 0)
		{
			sb.append(separator);
		}
		sb.append(part.trim());
	}
}
