package obvatia.bl.billing;

public class DTOInvoiceWithSignature
{


	public DTOInvoiceWithSignature()
	{
	}


}
