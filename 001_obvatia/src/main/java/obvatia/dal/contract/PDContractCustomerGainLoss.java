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
	/** Updates the contract customer's row, or inserts it when there is none yet. */
	@Override
	public void createOrStoreContractCustomerGainLoss(ContractCustomerGainLoss gainLoss) throws ServerArchipelException
	{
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
		int idx = index + 12;
		long competitorID = rs.getLong(idx++);
		if ( rs.wasNull() )
		{
			gainLoss.setLostCompetitor(null);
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
			idx += 2;
		}
		else
		{
			GainLostReason reason = new GainLostReason(reasonID);
			reason.setCode(rs.getString(idx++));
			reason.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
			gainLoss.setLostReason(reason);
		}
		gainLoss.setSystemUserID(rs.getLong(idx++));
		gainLoss.setTimestamp(rs.getTimestamp(idx));
	}
}
