package obvatia.dto.billing;

public class DTOSuppressStateTaxForTaxGroup
{
	private String taxGroupCode;

	public DTOSuppressStateTaxForTaxGroup()
	{
	}

	public String getTaxGroupCode()
	{
		return taxGroupCode;
	}
}
