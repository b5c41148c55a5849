package obvatia.bl.billing;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * A planned invoice job: the invoice run of an invoice frequency of a business unit on its processing
 * date; scheduled when the job is to be run by the scheduler (INVOICEJOBSCHEDULE).
 */
public class InvoiceJobSchedule extends PersistentObject
{
	private String code;
	private String description;
	private BusinessUnit businessUnit;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * A date without a time of day, as java.sql.Date is used for it.
	 */
	private Date processingDate;
	/**
	 * False by default, so a job made with either constructor is not scheduled until
	 * setScheduled(true) is called.
	 */
	private boolean scheduled;

	public InvoiceJobSchedule()
	{
	}

	public InvoiceJobSchedule(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}

	public Date getProcessingDate()
	{
		return processingDate;
	}

	public void setProcessingDate(Date processingDate)
	{
		this.processingDate = processingDate;
	}

	public boolean isScheduled()
	{
		return scheduled;
	}

	public void setScheduled(boolean scheduled)
	{
		this.scheduled = scheduled;
	}
}
