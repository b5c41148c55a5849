/*
 * Adds five int status fields to the error code inherited from RouteDocumentGeneratorResponseDTO.
 * Each field is 0 until its setter runs.
 */
package obvatia.bl.rest;

/** The statuses of a route control's documents, as the REST gateway reports them. */
public class RouteDocumentGeneratorGetStatusResponseDTO extends RouteDocumentGeneratorResponseDTO
{
	private int putUpDocStatus;
	private int invoiceGenerationStatus;
	private int pdaStatus;
	/**
	 * Kept as an int like the status fields, not as a boolean.
	 */
	private int soilTicketsPrinted;
	private int finalizationStatus;

	public int getPutUpDocStatus()
	{
		return putUpDocStatus;
	}

	public void setPutUpDocStatus(int putUpDocStatus)
	{
		this.putUpDocStatus = putUpDocStatus;
	}

	public int getInvoiceGenerationStatus()
	{
		return invoiceGenerationStatus;
	}

	public void setInvoiceGenerationStatus(int invoiceGenerationStatus)
	{
		this.invoiceGenerationStatus = invoiceGenerationStatus;
	}

	public int getPdaStatus()
	{
		return pdaStatus;
	}

	public void setPdaStatus(int pdaStatus)
	{
		this.pdaStatus = pdaStatus;
	}

	public int getSoilTicketsPrinted()
	{
		return soilTicketsPrinted;
	}

	public void setSoilTicketsPrinted(int soilTicketsPrinted)
	{
		this.soilTicketsPrinted = soilTicketsPrinted;
	}

	public int getFinalizationStatus()
	{
		return finalizationStatus;
	}

	public void setFinalizationStatus(int finalizationStatus)
	{
		this.finalizationStatus = finalizationStatus;
	}
}
