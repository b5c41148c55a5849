package obvatia.dto.invgen;

import java.sql.Date;

import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;

/** The parameters every invoice generation run takes: who follows it, what it is called, the invoice date. */
public class InvoiceParametersForGlobalUseDTO
{
	private CallbackObject callbackobject;
	private String dialogcode;
	/** the base name of the run's log file */
	private String processingFileName;
	/**
	 * The getter returns the stored java.sql.Date itself, not a copy. Date is mutable, so a caller
	 * who changes it changes these parameters.
	 */
	private Date invoiceDate;
	/**
	 * Both booleans start false, so a fresh object has neither flag set until its setter is
	 * called.
	 */
	private boolean forSalesOrder;
	private BusinessUnit invoiceBU;
	private boolean runFromInvoiceJob;

	public CallbackObject getCallbackobject()
	{
		return callbackobject;
	}

	public void setCallbackobject(CallbackObject callbackobject)
	{
		this.callbackobject = callbackobject;
	}

	public String getDialogcode()
	{
		return dialogcode;
	}

	public void setDialogcode(String dialogcode)
	{
		this.dialogcode = dialogcode;
	}

	public String getProcessingFileName()
	{
		return processingFileName;
	}

	public void setProcessingFileName(String processingFileName)
	{
		this.processingFileName = processingFileName;
	}

	public Date getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public boolean isForSalesOrder()
	{
		return forSalesOrder;
	}

	public void setForSalesOrder(boolean forSalesOrder)
	{
		this.forSalesOrder = forSalesOrder;
	}

	public BusinessUnit getInvoiceBU()
	{
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU)
	{
		this.invoiceBU = invoiceBU;
	}

	/** whether the run is the scheduled invoice job rather than a user's dialog */
	public boolean isRunFromInvoiceJob()
	{
		return runFromInvoiceJob;
	}

	public void setRunFromInvoiceJob(boolean runFromInvoiceJob)
	{
		this.runFromInvoiceJob = runFromInvoiceJob;
	}
}
