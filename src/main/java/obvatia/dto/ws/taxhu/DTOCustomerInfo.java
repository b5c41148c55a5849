/*
 * Holds the customer's VAT number, name and country code for DTOManageInvoiceRequest, which embeds
 * it as customerInfo; all three are strings, null until set.
 */
package obvatia.dto.ws.taxhu;

public class DTOCustomerInfo
{
	private String vatNumber;
	private String name;
	private String countryCode;

	public String getVatNumber()
	{
		return vatNumber;
	}

	public void setVatNumber(String vatNumber)
	{
		this.vatNumber = vatNumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}
}
