/*
 * Maps a ContractProductDelFreqCompl to one row of CONTRACTPRODUCTDELFREQCOMPL. The constructor
 * gives PersistenceDelegate the SQL strings, and create, store and loadInfo bind or read their
 * parameters by position in the same order as those strings. Each write stamps the given system
 * user and the current time. A separate lookup goes from a standard delivery line through its
 * product list line to the linked contract product's row, using the current Transaction's
 * connection.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProductDelFreqCompl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractProductDelFreqCompl (CONTRACTPRODUCTDELFREQCOMPL), keyed by the contract product id. */
@Repository
public class PDContractProductDelFreqCompl extends PersistenceDelegate<ContractProductDelFreqCompl> implements IPDContractProductDelFreqCompl
{
	/**
	 * Only the SQL and table names are set here. create, store and loadInfo use the placeholder
	 * and column order of CREATE, STORE and LOAD by position, so a column change must be made in
	 * both places.
	 */
	public PDContractProductDelFreqCompl()
	{
		TABLENAME = "CONTRACTPRODUCTDELFREQCOMPL";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
		CREATE = "insert into CONTRACTPRODUCTDELFREQCOMPL (CONTRACTPRODUCT_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update CONTRACTPRODUCTDELFREQCOMPL set COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		LOAD = "select COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTDELFREQCOMPL where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTDELFREQCOMPL where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTDELFREQCOMPL where CONTRACTPRODUCT_ID = ? for update";
	}

	/** The row takes the contract product's id: answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ContractProductDelFreqCompl po, long sysUserID) throws Exception
	{
		stmt.setLong(1, po.getID());
		stmt.setInt(2, po.getCompliancyRule());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return 0;
	}

	/**
	 * STORE puts the key last, so the id goes to parameter 4, after the rule, the user and the
	 * current time. When no row is updated, for example because it was deleted, this throws an
	 * SQLException carrying NO_DATA_FOUND.
	 */
	@Override
	public void store(PreparedStatement stmt, ContractProductDelFreqCompl po, long sysUserID) throws Exception
	{
		stmt.setInt(1, po.getCompliancyRule());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Columns 1 to 3 follow LOAD's order: rule, user, timestamp. The id is not read back because
	 * it is the bound key.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductDelFreqCompl po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCompliancyRule(rs.getInt(1));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The rule of the contract product the standard delivery line's product list line is linked to; null when it is linked to none with a rule. */
	@Override
	public ContractProductDelFreqCompl getStandardDeliveryLineCompliancyFromLinkedContractProduct(long standardDeliveryLineID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select CPDFC.CONTRACTPRODUCT_ID, CPDFC.COMPLIANCYRULE, CPDFC.SYSTEMUSER_ID, CPDFC.TIMESTAMP"
					+ "  from STANDARDDELIVERYLINE SDL, CONTRACTPRODUCTPLPC CPPLPC, CONTRACTPRODUCTDELFREQCOMPL CPDFC"
					+ " where SDL.STANDARDDELIVERYLINE_ID = ?"
					+ "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID"
					+ "   and CPDFC.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID");
			stmt.setLong(1, standardDeliveryLineID);
			rs = stmt.executeQuery();
			// Only the first row is used. If the line's product list line links to several
			// contract products that each have a row here, the query does not fix which one comes
			// first.
			if ( !rs.next() )
				return null;
			ContractProductDelFreqCompl compl = new ContractProductDelFreqCompl(rs.getLong(1));
			compl.setCompliancyRule(rs.getInt(2));
			compl.setSystemUserID(rs.getLong(3));
			compl.setTimestamp(rs.getTimestamp(4));
			return compl;
		}
		catch ( SQLException e )
		{
			// If handle returns instead of throwing, the caller gets null, the same answer as for
			// no row.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
