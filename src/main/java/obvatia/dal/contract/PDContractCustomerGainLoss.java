package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.customer.GainLostReason;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persists why a contract customer was lost and to whom (CONTRACTCUSTOMERGAINLOSS), one row per contract customer. */
@Repository
public class PDContractCustomerGainLoss extends PersistenceDelegate<ContractCustomerGainLoss> implements IPDContractCustomerGainLoss
{
	/**
	 * Only LOAD is set here; writes go through createOrStoreContractCustomerGainLoss.
	 */
	public PDContractCustomerGainLoss()
	{
		// the columns in the order readDataIntoObject reads them, from column 2 on
		LOAD = "select CCGL.CONTRACTCUSTOMER_ID, E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, E2.EMPLOYEE_ID, E2.EMPLOYEENUMBER, E2.NAME"
				+ ", GC.COMPETITOR_ID, GC.CODE, GC.NAME, GR.GAINLOSTREASON_ID, GR.CODE, " + getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON")
				+ ", LC.COMPETITOR_ID, LC.CODE, LC.NAME, LR.GAINLOSTREASON_ID, LR.CODE, " + getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON")
				+ ", CCGL.SYSTEMUSER_ID, CCGL.TIMESTAMP from CONTRACTCUSTOMERGAINLOSS CCGL"
				+ " left outer join EMPLOYEE E on E.EMPLOYEE_ID = CCGL.SALESEMPLOYEE_ID left outer join EMPLOYEE E2 on E2.EMPLOYEE_ID = CCGL.SALESEMPLOYEE2_ID"
				+ " left outer join COMPETITOR GC on GC.COMPETITOR_ID = CCGL.GAINCOMPETITOR_ID left outer join GAINLOSTREASON GR on GR.GAINLOSTREASON_ID = CCGL.GAINREASON_ID"
				+ " left outer join COMPETITOR LC on LC.COMPETITOR_ID = CCGL.LOSTCOMPETITOR_ID left outer join GAINLOSTREASON LR on LR.GAINLOSTREASON_ID = CCGL.LOSTREASON_ID"
				+ " where CCGL.CONTRACTCUSTOMER_ID = ?";
	}

	/**
	 * The row of the contract customer (the object's id), its reasons described in the session's
	 * language; a contract customer without a row keeps no lost reason or competitor, to be filled
	 * and created by createOrStoreContractCustomerGainLoss.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractCustomerGainLoss gainLoss) throws Exception
	{
		// Each description subselect takes the language as a parameter, filling placeholders 1 and
		// 2; the contract customer id is placeholder 3.
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, getSession().getCurrentLanguage().getID());
		stmt.setLong(3, gainLoss.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// With no row the object is left as it was.
			if ( rs.next() )
				readDataIntoObject(rs, 2, gainLoss);
		}
	}

	/** Updates the contract customer's row, or inserts it when there is none yet. */
	@Override
	public void createOrStoreContractCustomerGainLoss(ContractCustomerGainLoss gainLoss) throws ServerArchipelException
	{
		// An update is tried first and an insert only when no row matched; both statements list
		// the same five columns in the same order, so one bind serves both.
		Connection con = Transaction.getConnection();
		try (PreparedStatement update = con.prepareStatement(
				"update CONTRACTCUSTOMERGAINLOSS set LOSTCOMPETITOR_ID = ?, LOSTREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?"))
		{
			bind(update, gainLoss);
			if ( update.executeUpdate() > 0 )
				return;
			try (PreparedStatement insert = con.prepareStatement(
					"insert into CONTRACTCUSTOMERGAINLOSS (LOSTCOMPETITOR_ID, LOSTREASON_ID, SYSTEMUSER_ID, TIMESTAMP, CONTRACTCUSTOMER_ID) values (?, ?, ?, ?, ?)"))
			{
				bind(insert, gainLoss);
				insert.executeUpdate();
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Only the lost competitor and reason are written; the sales employees and gain columns are
	 * not touched.
	 */
	private void bind(PreparedStatement stmt, ContractCustomerGainLoss gainLoss) throws SQLException
	{
		setID(stmt, 1, gainLoss.getLostCompetitor());
		setID(stmt, 2, gainLoss.getLostReason());
		stmt.setLong(3, getSysUserID());
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, gainLoss.getID());
	}

	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		// A missing competitor or reason is written as a NUMERIC NULL.
		if ( po == null )
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, po.getID());
	}

	/**
	 * Reads the columns as PDContractCustomer selects them from the index on: two sales employees
	 * and the gain competitor and reason (three columns each, not kept here), the lost competitor
	 * (id, code, name), the lost reason (id, code, description), SYSTEMUSER_ID and TIMESTAMP.
	 */
	@Override
	public void readDataIntoObject(ResultSet rs, int index, ContractCustomerGainLoss gainLoss) throws SQLException
	{
		// index + 12 skips the two employees, the gain competitor and the gain reason, three
		// columns each; from loadInfo's index 2 this reaches column 14, LC.COMPETITOR_ID.
		int idx = index + 12;
		long competitorID = rs.getLong(idx++);
		if ( rs.wasNull() )
		{
			gainLoss.setLostCompetitor(null);
			// The unread code and name are skipped so the later columns stay aligned.
			idx += 2;
		}
		else
		{
			Competitor competitor = new Competitor(competitorID);
			competitor.setCode(rs.getString(idx++));
			competitor.setDescription(rs.getString(idx++));
			gainLoss.setLostCompetitor(competitor);
		}
		long reasonID = rs.getLong(idx++);
		if ( rs.wasNull() )
		{
			gainLoss.setLostReason(null);
			// The unread code and description are skipped so SYSTEMUSER_ID and TIMESTAMP are still
			// read from the right columns.
			idx += 2;
		}
		else
		{
			GainLostReason reason = new GainLostReason(reasonID);
			reason.setCode(rs.getString(idx++));
			// The single description read is stored for the session's current language.
			reason.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
			gainLoss.setLostReason(reason);
		}
		gainLoss.setSystemUserID(rs.getLong(idx++));
		gainLoss.setTimestamp(rs.getTimestamp(idx));
	}
}
