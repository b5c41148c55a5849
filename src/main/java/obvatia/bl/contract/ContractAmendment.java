/*
 * Holds one amendment of a contract: a reference to its Contract object and the amendment's own
 * start and end dates, stored as given with no check that the start comes before the end.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** An amendment of a contract (CONTRACTAMENDMENT). */
public class ContractAmendment extends PersistentObject
{
	private Contract contract;
	private java.sql.Date startDate;
	private java.sql.Date endDate;

	public ContractAmendment()
	{
	}

	public ContractAmendment(long id)
	{
		super(id);
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public java.sql.Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(java.sql.Date startDate)
	{
		this.startDate = startDate;
	}

	public java.sql.Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(java.sql.Date endDate)
	{
		this.endDate = endDate;
	}
}
