package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	@Override
	public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long latestPN = -1;
		try {
			String sqlStatement =
					 "select pn.packingnote_id  \n" +
					"			from DeliveryScan DS, PackingNote PN, Status  \n" +
					"      where DS.Packingnote_ID = PN.PackingNote_ID  \n" +
					"      and Status.Status_ID = PN.Status_ID  \n" +
					"      and ((Status.Code = ? )  \n" + // 10
					"      or (Status.Code = ? ))  \n" + // 20
					"      and ds.scanstation = ?  \n" +
					"      and ds.businessunit_id = ?  \n";

					// This check runs twice, once to add the clause and once to bind it; both
					// calls must agree or binding fails.
					if(isCurrentWorkstationForCurrentPlantDepartmentOnly())
						sqlStatement += "   and PN.plantdepartment_id = ? ";
					
						// Newest creation timestamp first, so the first row is the latest note
						// scanned at this station.
						sqlStatement += "      order by pn.creationtimestamp desc";
						stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, workstationCode);
			stmt.setLong(idx++, buID);
			if(isCurrentWorkstationForCurrentPlantDepartmentOnly())
			stmt.setLong(idx++, getSession().getWorkstation().getPlantDepartment().getID());

			rs = stmt.executeQuery();
			if (rs.next()) { 
				latestPN = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// -1 when no note in status 10 or 20 was scanned at this station for the business unit.
		return latestPN;
	}

	@Override
	public long getExistingPackingNoteforPackingTS(long plantID, long distributionPointID, long routeControlID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long existPN = -1;
		String sqlStatement;
		try {
			sqlStatement = "Select pn.packingnote_id\n" +
					"  from status                 s,\n" +
					"       packingnote            PN\n" +
					" where PN.Status_Id = s.status_id\n" +
					"   and s.statustype = 'PN'\n" +
					"   and s.code <> ?\n" +
					"   and s.code <> ?\n" +
					"   and PN.ProcessBusinessUnit_ID = ?\n" +
					"   and PN.Distributionpoint_Id = ?\n" +
					"   and coalesce(PN.routecontrol_ID, ?) = ?";
			if(deliveryDate != null) {
				sqlStatement += "and PN.DeliveryDate >= ?";
			}

			if(getSession().getWorkstation() != null && isCurrentWorkstationForCurrentPlantDepartmentOnly())
				sqlStatement += "and PN.plantdepartment_id = ?";

			// Ordering by delivery date, then ID, makes the first row the earliest matching note;
			// only that one is returned.
			sqlStatement += "order by PN.DeliveryDate, PN.PackingNote_ID";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// These two codes are excluded; the remaining placeholders follow the order the SQL
			// fragments are appended in.
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "40");
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, routeControlID);
			stmt.setLong(idx++, routeControlID);
			if(deliveryDate != null) {
				stmt.setDate(idx++,deliveryDate);
			}
			// The same condition as the SQL fragment above must decide here, or the placeholder
			// count will not match the statement.
			if(getSession().getWorkstation() != null && isCurrentWorkstationForCurrentPlantDepartmentOnly())
				stmt.setLong(idx++,getSession().getWorkstation().getPlantDepartment().getID());

			rs = stmt.executeQuery();
			if (rs.next()) { 
				existPN = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existPN;
	}

	@Override
	public int getServiceDaysForPackingNoteProdDate(long pnID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int serviceDays = 0;
		String sqlStatement;
		try {
			sqlStatement = "select ordbu.servicedays\n" +
					"  from ordeliverbusinessunit ordbu, packingnote pn\n" +
					" where coalesce(ordbu.orplantdepartment_id, pn.plantdepartment_id) = pn.plantdepartment_id\n" +
					"   and ordbu.orbusinessunit_id = pn.internalprocessingbu_id \n" +
					"   and ordbu.delivertobusinessunit_id = pn.processbusinessunit_id\n" +
					"   and pn.packingnote_id = ?\n" +
					"   and exists (select 1 from packingnoteline pnl, product p where pnl.packingnote_id=pn.packingnote_id\n" +
					"   and pnl.product_id=p.product_id and p.packtype=2)";


			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, pnID);
			rs = stmt.executeQuery();
			if (rs.next()) { 
				serviceDays = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// 0 when no matching row is found.
		return serviceDays;
	}

	@Override
	public void updatePNProductionDate(long pnID, Date productionDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update packingnote set productiondate = ?, systemuser_id = ?, timestamp = ? where packingnote_id = ?");
			stmt.setDate(1, productionDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, pnID);
			stmt.executeUpdate();

		} catch (SQLException se) {
			// A parent-key integrity error is swallowed, so the update can fail without telling
			// the caller.
			if (se.getErrorCode() != ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT) {
				ExceptionHandlerServer.handle(se);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select inprocessatworkstation_id from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long inProcessAtWorkstationID = rs.getLong(1);
				// Claim the note when it is free or already held by this workstation; a release
				// request always enters this branch, so a note held elsewhere is never claimed
				// over.
				if (rs.wasNull() || workstationID == inProcessAtWorkstationID || !inProcess) {
					// a note held by another workstation is not released from here
					if (!rs.wasNull() && workstationID != inProcessAtWorkstationID) {
						return null;
					}
					// The select statement is closed before the update reuses the variable,
					// because only the final statement is closed in finally.
					DbUtils.close(stmt);
					String query = "update packingnote set inprocessatworkstation_id = ?, inprocessstarttimestamp = ? where packingnote_id = ? ";
					stmt = con.prepareStatement(query);
					// Claiming stamps the workstation and start time; releasing clears both
					// columns to NULL, so a free note stays free when released again.
					if (inProcess) {
						stmt.setLong(1, workstationID);
						stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					} else {
						stmt.setNull(1, java.sql.Types.NUMERIC);
						stmt.setNull(2, java.sql.Types.TIMESTAMP);
					}
					stmt.setLong( 3, pnID);
					stmt.executeUpdate();
				}
				else
				{
					// Held by another workstation and a claim was asked for: nothing is written,
					// and the holder is returned so the caller can report it.
					Workstation workstation = new Workstation(inProcessAtWorkstationID);
					genericLoadInfo(workstation);
					return workstation;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}
		// Null means the claim or release went through, or no note has this ID.
		return null;

	}

	@Override
	public Workstation getInProcessAtWorkstation(long pnID, long workstationID) throws ServerArchipelException	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select inprocessatworkstation_id from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long inprocessatworkstationID = rs.getLong(1);
				// Null means nobody else holds the note: it is free, or held by the asking
				// workstation.
				if (rs.wasNull() || workstationID == inprocessatworkstationID) {
					return null;
				}
				else
				{

					Workstation workstation = new Workstation(inprocessatworkstationID);
					genericLoadInfo(workstation);
					return workstation;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return null;
	}

	@Override
	public long getDeliveryPointID(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"select PN.DELIVERYPOINT_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,packingnoteID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// 0 when the note does not exist; a NULL delivery point also reads as 0 through getLong.
		return 0;
	}

	@Override
	public ArrayList<PackingNote> getPackingNotesForStop(Stop stop) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNote> packingNoteList = null;
		// The module decides both the SQL shape and the parameter list, so it is read once and
		// used for both.
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		try {
			String sqlStatement = 
					((hasUniqueItemServiceModule) ? 
						"with COUNTSERVICEITEMPRODUCTS as\r\n" + 
						" (select PNL.PACKINGNOTE_ID, count(PNL.PRODUCT_ID) as NUMBERS\r\n" + 
						"    from PACKINGNOTELINE PNL, PRODUCTUNIQUEITEMSERVICE PUIS\r\n" + 
						"   where PNL.PRODUCT_ID = PUIS.PRODUCT_ID\r\n" + 
						"     and PUIS.TYPE = ?\r\n" + 
						"   group by PNL.PACKINGNOTE_ID)\r\n" + 
				"select P.PACKINGNOTE_ID,\r\n" + 
				"       P.NOTENUMBER,\r\n" + 
				"       P.DISTRIBUTIONPOINT_ID,\r\n" + 
				"       P.ORIGIN,\r\n" + 
				"       case\r\n" + 
				"         when exists (select 1\r\n" + 
				"                 from PACKINGNOTELINE PNL\r\n" + 
				"                where PNL.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + 
				"                  and PNL.PUTUPTYPE = ?) then\r\n" + 
				"          0\r\n" + 
				"         else\r\n" + 
				"          P.NUMBEROFCOLLI\r\n" + 
				"       end NUMBEROFCOLLI," + 
				"       case\r\n" + 
				"         when nvl(CSIP.NUMBERS, 0) > 0 then\r\n" + 
				"          P.REFERENCENUMBER\r\n" + 
				"         else\r\n" + 
				"          null\r\n" + 
				"       end\r\n" + 
				"  from PACKINGNOTE P\r\n" + 
				"  left outer join COUNTSERVICEITEMPRODUCTS CSIP\r\n" + 
				"    on P.PACKINGNOTE_ID = CSIP.PACKINGNOTE_ID, STATUS S"
				: 
				"SELECT P.PACKINGNOTE_ID,\r\n" + 
				"P.NOTENUMBER,\r\n" + 
				"P.DISTRIBUTIONPOINT_ID,\r\n" + 
				"P.ORIGIN,\r\n" +
				"case\r\n" + 
				"         when exists (select 1\r\n" + 
				"                 from PACKINGNOTELINE PNL\r\n" + 
				"                where PNL.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + 
				"                  and PNL.PUTUPTYPE = ?) then\r\n" + 
				"          0\r\n" + 
				"         else\r\n" + 
				"          P.NUMBEROFCOLLI\r\n" + 
				"       end NUMBEROFCOLLI\r\n" +
				"FROM PACKINGNOTE P, STATUS S\r\n"
				) +
				" WHERE P.STATUS_ID = S.STATUS_ID\r\n" + 
				"   AND S.STATUSTYPE = 'PN'\r\n" + 
				"   AND S.CODE NOT IN (?, ?, ?)\r\n" + 
				"   AND P.STOP_ID = ?";

			// Parameter order follows the text: the service-item type (CTE) only with the module,
			// then putuptype, three excluded status codes, and the stop.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if(hasUniqueItemServiceModule)
			{
				// Type 2 is counted in the CTE; a note with any such product exposes its reference
				// number, others get NULL.
				stmt.setInt(idx++,2);
			}
			//putuptype
			stmt.setInt(idx++,2);

			stmt.setString(idx++, "40");
			stmt.setString(idx++, "50");
			stmt.setString(idx++, "60");
			stmt.setLong(idx++, stop.getID());

			rs = stmt.executeQuery();
			// The list is created only after the query runs, so it stays null if an exception is
			// handled before that.
			packingNoteList = new ArrayList<PackingNote>();

			while (rs.next()) {
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				pn.setNoteNumber(rs.getLong(idx++));
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				pn.setOrigin(rs.getInt(idx++));
				pn.setNumberOfColli(rs.getLong(idx++));
				// The reference number is column 6, present only in the module query; idx is not
				// advanced since it is the last column.
				pn.setReferenceNumber((hasUniqueItemServiceModule)? rs.getString(idx):null);
				packingNoteList.add(pn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// An empty list means the stop has no notes outside the excluded statuses.
		return packingNoteList;
	}

	@Override
	public ArrayList<PackingNote> getNotesInProgressAfterDate(long distributionPointId,Date deliveryDate, long productID, long sizeID, long finishingMethodID)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<PackingNote> pns = new ArrayList<PackingNote>();
		String sqlStatement;
		try {

			// Joining on lines returns one row per matching line, so a note can appear more than
			// once in the result.
			sqlStatement = "select pn.packingnote_id,\n"
					+ "       pn.notenumber,\n"
					+ "       pn.deliverydate\n"
					+ "  from packingnote pn, \n"
					+ "       packingnoteline pnl\n"
					+ " where pn.packingnote_id = pnl.packingnote_id\n"
					+ "   and pn.distributionpoint_id = ?\n"
					+ "   and pn.deliverydate >= ?\n"
					+ "   and pn.status_id in (?, ?)\n"
					+ "   and pnl.product_id = ?\n"
					+ "   and pnl.sizedefinition_id = ?\n"
					+ "   and pnl.finishingmethod_id = ?\n"
					+ "   and pnl.tobedeliveredamount > 0";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, distributionPointId);
			stmt.setDate(index++,deliveryDate);
			// Status codes 10 and 20 are turned into status IDs through the cache for the session
			// locale, since this query compares IDs, not codes.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "10", this.getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("PN", "20", this.getSession().getLocale()));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			
			rs = stmt.executeQuery();

			while (rs.next()) { 
				index = 1;
				PackingNote pn = new PackingNote(rs.getLong(index++));
				pn.setNoteNumber(rs.getLong(index++));
				pn.setDeliveryDate(rs.getDate(index++));
				pns.add(pn);
			} 

		} catch (SQLException ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		} 
		// Never null; empty when nothing matches.
		return pns;
	}
	

}
