package obvatia.bl.contract;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * The scheduled extension of the plant's contracts: a contract with a duration (in months) that
 * has reached its end date without being terminated is extended by its duration
 * (ContractService.extendContract, logged to the run's log).
 */
@Service
public class ContractExtensionProcess
{
	/**
	 * Picks contracts with a positive duration and an end date strictly before the bound day. They
	 * must also have no termination date, or one after the end; a termination on the end date
	 * itself excludes the contract. At least one of the contract's customers must have a default
	 * business unit in the plant. Ordering by ID keeps the log order stable.
	 */
	private static final String CONTRACTS_TO_EXTEND = "select CO.CONTRACT_ID, CO.STARTDATE, CO.ENDDATE, CO.DURATION from CONTRACT CO"
			+ " where CO.DURATION > 0 and CO.ENDDATE < ? and (CO.TERMINATIONDATE is null or CO.TERMINATIONDATE > CO.ENDDATE)"
			+ " and exists (select 1 from CONTRACTCUSTOMER CC, CUSTOMER C, BUSINESSUNIT BU where CC.CONTRACT_ID = CO.CONTRACT_ID"
			+ " and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BU.PLANT_ID = ?) order by CO.CONTRACT_ID";

	private ContractService contractService;

	/** Extends the plant's contracts that have reached their end; answers how many. */
	public int extendContracts(PlantProcess plantProcess, ScheduledProcessLogFile processLog) throws ServerArchipelException
	{
		// Today is taken from the JVM's default time zone when the query runs.
		List<Object[]> contracts = GarmentJdbc.queryList(CONTRACTS_TO_EXTEND, rs -> {
			Contract contract = new Contract(rs.getLong(1));
			contract.setStartDate(rs.getDate(2));
			contract.setEndDate(rs.getDate(3));
			return new Object[] { contract, rs.getInt(4) };
		}, Date.valueOf(LocalDate.now()), plantProcess.getPlant().getID());
		for (Object[] row : contracts)
		{
			Contract contract = (Contract) row[0];
			int duration = (Integer) row[1];
			// Adds whole months and clamps to the month's last day, so an end of 31 January plus 1
			// gives the last day of February. A contract is extended only once per run. If its end
			// lay more than one duration back, the new end can still be before today, and the next
			// run extends it again.
			Date newEndDate = Date.valueOf(contract.getEndDate().toLocalDate().plusMonths(duration));
			// An exception from one contract ends the loop, and the contracts after it wait for
			// the next run.
			contractService.extendContract(null, processLog, contract, ABSDateUtils.fromDateToLong(contract.getEndDate()), duration,
					ABSDateUtils.fromDateToLong(newEndDate), 0);
			processLog.addMessageLine("Contract " + contract.getID() + " extended to " + newEndDate);
		}
		// The number of contracts found by the query; all of them were extended when the method
		// returns normally.
		return contracts.size();
	}
}
