package obvatia.dto.billing;

public class DTOInvoiceHeaderForExportStralfors
{


	public DTOInvoiceHeaderForExportStralfors()
	{
	}


}
