/*
 * Records which primary contract each secondary contract is linked to, one row per secondary
 * contract, keyed by that contract's id. create and store share bind, with the secondary id last
 * to fill either the insert column or the where key. loadInfo fills only the primary id, user and
 * timestamp. The queries read links in both directions and the latest end date among linked
 * contracts, through GarmentJdbc.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPrimaryToSecLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The links of secondary contracts to their primary contract (CONTRACTPRIMARYTOSECLINK, keyed by the secondary contract's id). */
@Repository
public class PDContractPrimaryToSecLink extends PersistenceDelegate<ContractPrimaryToSecLink> implements IPDContractPrimaryToSecLink
{
	public PDContractPrimaryToSecLink()
	{
		// SECONDARYCONTRACT_ID comes last, matching STORE's where clause, so bind serves both
		// statements.
		CREATE = "insert into CONTRACTPRIMARYTOSECLINK (PRIMARYCONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP, SECONDARYCONTRACT_ID) values (" + getParams(4) + ")";
		LOAD = "select SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ?";
		STORE = "update CONTRACTPRIMARYTOSECLINK set PRIMARYCONTRACT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SECONDARYCONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ?";
		TABLENAME = "CONTRACTPRIMARYTOSECLINK";
		TABLENAME_ID = "SECONDARYCONTRACT_ID";
	}

	/** The row takes the secondary contract's id; answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ContractPrimaryToSecLink link, long sysUserID) throws Exception
	{
		bind(stmt, link, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractPrimaryToSecLink link, long sysUserID) throws Exception
	{
		bind(stmt, link, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractPrimaryToSecLink link, long sysUserID) throws SQLException
	{
		stmt.setLong(1, link.getPrimaryContractID());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		// The link's id is the secondary contract's id.
		stmt.setLong(4, link.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPrimaryToSecLink link) throws Exception
	{
		stmt.setLong(1, link.getID());
		try (ResultSet rs = reload(stmt, link))
		{
			// Reading starts at column 2 because column 1 is the key, already held in link.
			link.setPrimaryContractID(rs.getLong(2));
			link.setSystemUserID(rs.getLong(3));
			link.setTimestamp(rs.getTimestamp(4));
		}
	}

	@Override
	public ArrayList<Long> getAllSecondaryContracts(long primaryContractID) throws ServerArchipelException
	{
		// Copied into an ArrayList to fit the return type. Ids come in ascending order, and the
		// list is empty when the contract has no secondaries.
		return new ArrayList<>(GarmentJdbc.queryList("select SECONDARYCONTRACT_ID from CONTRACTPRIMARYTOSECLINK where PRIMARYCONTRACT_ID = ? order by SECONDARYCONTRACT_ID",
				rs -> rs.getLong(1), primaryContractID));
	}

	@Override
	public Contract getPrimaryContract(long secondaryContractID) throws ServerArchipelException
	{
		long primaryID = GarmentJdbc.queryLong("select PRIMARYCONTRACT_ID from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ?", secondaryContractID);
		// A result not above zero is taken as no link and gives null.
		return primaryID > 0 ? new Contract(primaryID) : null;
	}

	/**
	 * The latest end date (millis) of the contracts linked to the contract (its primary, or its secondaries) of the category that
	 * run on the date; 0 when there is none.
	 */
	@Override
	public long getRelatedEndDate(long contractID, long date, int queryForCategory) throws ServerArchipelException
	{
		// The millis become an SQL Date used for both bounds of the running-on-the-day test.
		Date day = new Date(date);
		// Takes the maximum end date over this contract's primary and its secondaries that have
		// the category and satisfy start ≤ day ≤ end. For example, secondaries ending on day 40
		// and day 60 that both run on day 30 give day 60.
		List<Date> dates = GarmentJdbc.queryList("select max(C.ENDDATE) from CONTRACT C where C.CATEGORY = ? and C.STARTDATE <= ? and C.ENDDATE >= ? "
				+ "and (C.CONTRACT_ID in (select PRIMARYCONTRACT_ID from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ?) "
				+ "or C.CONTRACT_ID in (select SECONDARYCONTRACT_ID from CONTRACTPRIMARYTOSECLINK where PRIMARYCONTRACT_ID = ?))",
				rs -> rs.getDate(1), queryForCategory, day, day, contractID, contractID);
		// The aggregate yields a null value when no contract matches, so both an empty list and a
		// null become 0.
		return dates.isEmpty() || dates.get(0) == null ? 0 : dates.get(0).getTime();
	}
}
