package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public final  class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	@Override
	public void updateNoChargeLoss(long wearerInventoryID)  throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatementUINP = " UPDATE UNIQUEITEMNONPOOL UINP "+
									  "SET UINP.CHARGEDFORLOSS = 'N' "+
									  "WHERE UINP.WEARERINVENTORY_ID = ? ";
			String sqlStatementNUI = " UPDATE NONUNIQUEITEM NUI "+
									  "SET NUI.CHARGEDFORLOSS = 'N' "+
									  "WHERE NUI.WEARERINVENTORY_ID = ? ";
			// Both tables are reset for the same wearer inventory; a failure in the second update
			// still leaves the first applied unless the caller's transaction rolls back.
			stmt = con.prepareStatement(sqlStatementUINP);
			stmt.setLong(1, wearerInventoryID);
			stmt.executeUpdate();
			// Closed before reuse because the variable is reassigned; the finally block only sees
			// the last statement.
			stmt.close();
			stmt = con.prepareStatement(sqlStatementNUI);
			stmt.setLong(1, wearerInventoryID);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public long validateChipCodeForIssuebagContentsScan(long businessUnitID, String IDCode) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when no chip matches or the query fails after the handler returns.
		long wearerEmploymentID = -1;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "select uinp.weareremployment_id from uniqueitemnonpool uinp, uniqueitem ui where ui.uniqueitem_id = uinp.uniqueitem_id and ui.businessunit_id = ? and ui.primaryid = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			stmt.setString(2, IDCode);
			rs = stmt.executeQuery();
			// Only the first matching row is read; further matches are ignored.
			if (rs.next()) 
				wearerEmploymentID = rs.getLong(1);
		} 
		catch(Exception ex) {
			 ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wearerEmploymentID;
	}
}
