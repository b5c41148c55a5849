package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The cycles of exchange cart containers (table EXCHANGECARTCYCLE); the current cycle is the latest one not ended. */
@Repository
public class PDExchangeCartCycle implements IPDExchangeCartCycle
{
	/** The calculated weight of the container's current cycle; 0 when it has none. */
	@Override
	public double getCalculatedWeight(long containerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// With several open cycles, the one with the latest start wins, then the highest id.
			stmt = Transaction.getConnection().prepareStatement("select CALCULATEDWEIGHT from EXCHANGECARTCYCLE where CONTAINER_ID = ? and ENDTIMESTAMP is null "
					+ "order by STARTTIMESTAMP desc, EXCHANGECARTCYCLE_ID desc");
			stmt.setLong(1, containerID);
			rs = stmt.executeQuery();
			// 0 when no open cycle exists.
			return rs.next() ? rs.getDouble(1) : 0;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
