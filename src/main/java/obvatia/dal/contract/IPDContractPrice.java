package obvatia.dal.contract;

import obvatia.bl.contract.ContractPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/** Persistence delegate for ContractPrice, the prices of a contract by start date. */
public interface IPDContractPrice extends IPersistenceDelegate<ContractPrice>
{
	/** The contract price of the given kind and price type in effect on the date, or null. */
	IPOPrice getActualPrice(long contractID, Date date, int kind, int priceType) throws ServerArchipelException;

	/** Sets the start date of the record of the table; returns the number of rows updated. */
	int updateStartDate(String tableName, long recordID, Date startDate) throws ServerArchipelException;
}
