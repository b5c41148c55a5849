/*
 * Loads the billing method 6 factors of one contract product from CONTRACTPRODUCTBM6 and its
 * per-week rows from CONTRACTPRODUCTBM6DELDAYS. The constructor sets only the load and lock
 * statements. loadInfo binds the id to a one-parameter statement shaped like LOAD, while
 * loadDetails runs its own query on the current transaction's connection. Nullable numeric columns
 * pass through getDouble, so an unset value stays null instead of becoming 0.
 */
package obvatia.dal.billing.bm6;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The billing method 6 factors of a contract product, with its values per number of deliveries a week. */
@Repository
public final class PDContractProductBM6 extends PersistenceDelegate<ContractProductBM6> implements IPDContractProductBM6
{
	/**
	 * Both statements take the contract product id as their only parameter; the lock variant adds
	 * for update and reads just the user and timestamp.
	 */
	public PDContractProductBM6()
	{
		LOAD = "select INVENTORYMAINTPERC, ONEOFFPRICEMULTIPLIER, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBM6 where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBM6 where CONTRACTPRODUCT_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductBM6 contractProductBM6) throws Exception
	{
		stmt.setLong(1, contractProductBM6.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row raises an SQLException with the NO_DATA_FOUND code, so the object is
			// never left half filled from an absent row.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns 1 and 2 are the two factors, read through getDouble so NULL stays null;
			// columns 3 and 4 are the last user and timestamp.
			contractProductBM6.setInventoryMaintPerc(getDouble(rs, 1));
			contractProductBM6.setOneOffPriceMultiplier(getDouble(rs, 2));
			contractProductBM6.setSystemUserID(rs.getLong(3));
			contractProductBM6.setTimestamp(rs.getTimestamp(4));
		}
	}

	@Override
	public void loadDetails(ContractProductBM6 contractProductBM6) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The list is handed to the object only after every row has been read, so a failure midway
		// never sets a partial list.
		List<ContractProductBM6DelDays> delDays = new ArrayList<>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"select CONTRACTPRODUCTBM6DELDAYS_ID, DELIVERIESPERWEEK, CIRCINVENTORYMULTIPLIER, LOADPERCENTPERDAY"
							+ " from CONTRACTPRODUCTBM6DELDAYS where CONTRACTPRODUCT_ID = ? order by DELIVERIESPERWEEK");
			stmt.setLong(1, contractProductBM6.getID());
			rs = stmt.executeQuery();
			// Rows come ordered by DELIVERIESPERWEEK, so the list is sorted by deliveries a week.
			while ( rs.next() )
			{
				ContractProductBM6DelDays line = new ContractProductBM6DelDays(rs.getLong(1));
				int deliveriesPerWeek = rs.getInt(2);
				// wasNull must follow getInt directly, because getInt returns 0 for NULL; a NULL
				// count is kept as null.
				line.setDeliveriesPerWeek(rs.wasNull() ? null : deliveriesPerWeek);
				line.setCircInventoryMultiplier(getDouble(rs, 3));
				line.setLoadPercentPerDay(getDouble(rs, 4));
				delDays.add(line);
			}
			contractProductBM6.setDelDaysPerWeek(delDays);
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Boxes the column and maps SQL NULL to null; for example, a NULL INVENTORYMAINTPERC gives
	 * null, where rs.getDouble alone would give 0.0.
	 */
	private static Double getDouble(ResultSet rs, int index) throws SQLException
	{
		double value = rs.getDouble(index);
		return rs.wasNull() ? null : value;
	}
}
