package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

	private void triggerAfterInsertInBatch(List<UniqueItem> uiList) throws ServerArchipelException {
		// Items go through the per-item trigger only when they are in circulation and not customer
		// owned. Nothing runs when the BDE check is true.
		if ((isLindstrom() || hasRENTBASEDONMAX()) && !isBDE()) {
			List<UniqueItem> uiForSQMaxList = uiList.stream()
					.filter(ui -> (ui.getStatus().getID() == getStatusInCirculationID()) && !ui.isCustomerOwned())
					.collect(Collectors.toList());
			
			for (UniqueItem uniqueItem : uiForSQMaxList) 
			{
				if (isLindstrom())
					triggerAfterInsertOrUpdateOrDeleteForLinstrom (uniqueItem.getID(), 1);
				else
					triggerAfterInsertOrUpdateOrDelete(uniqueItem.getID(), 1, DEFAULT_TIMESTAMP);
			}
		}
	}

    @Override
    public boolean existsSecondaryUniqueItem(String IdCode) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "select S.UNIQUEITEM_ID from SECONDARYUNIQUEITEM S where S.SECONDARYID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IdCode);

            rs = stmt.executeQuery();
            if (!rs.next())
                return false;

            return true;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle (ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getNoOfUniqueItemsFlagged(List<Long> flagIDs, long wearerInventoryID, Date invoiceDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	int ssChargeLossUsingStay = getSSChargeLossUsingStay();
        	
			// Joining the flag table can return one item several times when it carries more than
			// one matching flag, hence count distinct.
			String sqlStatement = "select count(distinct UINP.UNIQUEITEM_ID)" 
					+ "   from UNIQUEITEMNONPOOL UINP "
					+ " left join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
					+ " left join UNIQUEITEMFLAG UIF on UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
					+ ((ssChargeLossUsingStay == 1)?"  left join STAY S on UI.STAY_ID = S.STAY_ID":"")
					+ " where UINP.WEARERINVENTORY_ID = ?"
					+ "   and " + prepareConditionsForSqlInSplitted("UIF.FLAG_ID", flagIDs, flagIDs.size())
					+ "\t and UIF.STARTDATE <= ?"
					+ "\t and UI.CUSTOMEROWNED = ? "
					+ " and UI.STATUS_ID = ?"
					+  ((ssChargeLossUsingStay == 1)?" and S.STAYNR between ? and ?":"")
					+ "\t and UINP.CHARGEDFORLOSS = ?"
					+ "\t and UINP.FREEEXTRAGARMENT = ?";
			
			
			// Placeholders are bound in the order they appear in the SQL: wearer inventory, start
			// date, customer-owned flag, status, optional stay range, charged-for-loss, free extra
			// garment. Adding or reordering a condition means rebinding here.
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, wearerInventoryID);
			stmt.setDate(idx++, invoiceDate);
			stmt.setString(idx++, "N");
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
			// These two parameters exist only when the STAY join and the STAYNR range were added,
			// so this check must use the same setting value as the SQL text.
			if (ssChargeLossUsingStay == 1)
			{
				stmt.setInt(idx++, 20);
				stmt.setInt(idx++, 29);
			}
			stmt.setString(idx++, "N");
			stmt.setString(idx, "N");
			
			rs = stmt.executeQuery();
			// A count query returns one row, so 0 here is only a guard.
			if (!rs.next()) 
				return 0;
			
			return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * A failure to read the setting is logged only and treated as 0, so the query falls back to
	 * the form without the STAY join.
	 */
	private int getSSChargeLossUsingStay() {
		int ssChargeLossUsingStay = 0;
		try
		{
			ssChargeLossUsingStay = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSUSINGSTAY");
			
		} catch (Exception e) {
        	ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting CHARGELOSSUSINGSTAY");
        }
		return ssChargeLossUsingStay;
	}

	}
