/*
 * Holds one customer's link to an activity, with three business-unit references, an invoice
 * frequency, a cut-off date, a final-invoice marker and a one-character flag, as a child
 * persistent object. Every member is a plain field reached through a getter and a setter. Nothing
 * is computed, checked or derived, so whatever a caller sets is returned unchanged and setters may
 * be called in any order.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;

/**
 * An activity a customer is served in, with the business units that process and invoice it.
 */
public class CustomerActivities extends PersistentObject implements IPOChild
{
	private Customer customer;
	private Activity activity;
	private BusinessUnit processBusinessUnit;
	private BusinessUnit internalProcessingBU;
	private BusinessUnit invoiceBusinessUnit;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * A java.sql.Date is mutable and the getter hands back the same reference, so a caller that
	 * changes the returned value changes this record too.
	 */
	private Date cutOffDate;
	private boolean finalInvoiceCreated;
	private char dbFlag;

	public CustomerActivities()
	{
		super();
	}

	/**
	 * Passes the id straight to the PersistentObject constructor, while the no-argument
	 * constructor above calls the parent's default constructor instead.
	 */
	public CustomerActivities(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}

	public BusinessUnit getInternalProcessingBU()
	{
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU)
	{
		this.internalProcessingBU = internalProcessingBU;
	}

	public BusinessUnit getInvoiceBusinessUnit()
	{
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit)
	{
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}

	public Date getCutOffDate()
	{
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate)
	{
		this.cutOffDate = cutOffDate;
	}

	public boolean isFinalInvoiceCreated()
	{
		return finalInvoiceCreated;
	}

	public void setFinalInvoiceCreated(boolean finalInvoiceCreated)
	{
		this.finalInvoiceCreated = finalInvoiceCreated;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
