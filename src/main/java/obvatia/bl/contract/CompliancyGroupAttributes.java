package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** A contract attribute that belongs to a compliancy group of a contract; the ID is the contract attribute's. */
public class CompliancyGroupAttributes extends PersistentObject implements IPOChild
{
	/**
	 * The flag starts as 'X'; the setter accepts any char.
	 */
	private char dbFlag = 'X';
	private Contract contract;

	public CompliancyGroupAttributes()
	{
		// The no-argument constructor starts with id -1, not a contract attribute id.
		super(-1);
	}

	public CompliancyGroupAttributes(long contractAttributeID)
	{
		super(contractAttributeID);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}
}
