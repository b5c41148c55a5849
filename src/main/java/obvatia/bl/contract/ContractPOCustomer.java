/*
 * Ties a contract purchase order to one contract customer for a dated period. The class holds only
 * the customer reference and the two dates, with no logic between them. It does not check that the
 * start date comes before the end date, and it does not check for periods that overlap.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/** Link of a contract purchase order to a contract customer, with the period it is valid. */
public class ContractPOCustomer extends PersistentObject
{
	private ContractCustomer contractCustomer;
	/**
	 * Both dates are null on a new instance. Either may stay null, because no constructor or
	 * setter requires it.
	 */
	private Date startDateContractPOCustomer;
	private Date endDateContractPOCustomer;

	/**
	 * The id is left to PersistentObject's no-argument constructor, unlike the contract price
	 * classes that pass -1.
	 */
	public ContractPOCustomer()
	{
	}

	public ContractPOCustomer(long id)
	{
		super(id);
	}

	public ContractCustomer getContractCustomer()
	{
		return contractCustomer;
	}

	public void setContractCustomer(ContractCustomer contractCustomer)
	{
		this.contractCustomer = contractCustomer;
	}

	public Date getStartDateContractPOCustomer()
	{
		return startDateContractPOCustomer;
	}

	public void setStartDateContractPOCustomer(Date startDateContractPOCustomer)
	{
		this.startDateContractPOCustomer = startDateContractPOCustomer;
	}

	public Date getEndDateContractPOCustomer()
	{
		return endDateContractPOCustomer;
	}

	public void setEndDateContractPOCustomer(Date endDateContractPOCustomer)
	{
		this.endDateContractPOCustomer = endDateContractPOCustomer;
	}
}
