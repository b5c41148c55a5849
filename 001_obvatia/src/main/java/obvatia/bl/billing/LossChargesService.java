package obvatia.bl.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Loss charges: garments of a wearer charged because they were lost. */
@Service
public class LossChargesService extends GenericService
{
	/**
	 * The number of items of the wearer inventory that carry a flag (unique items issued on it and
	 * non-unique items), the quantity a loss is charged for.
	 */
	public int getQtyOfFlaggedItems(long wearerInventoryID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select (select count(*) from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? and FLAG_ID is not null) "
					+ "+ (select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = ? and FLAG_ID is not null) from DUAL");
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, wearerInventoryID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (SQLException e)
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
