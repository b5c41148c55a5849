package obvatia.dal.delivery;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ExportInfoVO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteVO;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for the class PackingNote.
 */

@Repository
final public class PDPackingNote extends PersistenceDelegate<PackingNote>  implements IPDPackingNote {
		
	/**
	 * Update InvoiceStatus field in maximum 1000 PNs with the following logic:
	 * - if nothing of the PN is invoiced => 0 = to be completely invoiced (no update)
	 * - if the PN is partially invoiced => 1 = already partly invoiced.
	 * - if the PN is completely invoiced => 2 = completely invoiced.
	 * @param packingNoteIDs
	 * @param invoiceStop when not null, its route control, route, stop and stop number are written too
	 * @throws ServerArchipelException
	 */
	private void updateInvoiceStatusMax1000Rec(List<Long> packingNoteIDs, Stop invoiceStop) throws ServerArchipelException {
		// Null or empty input does nothing, so no statement with an empty IN list is built.
		if(packingNoteIDs == null || packingNoteIDs.isEmpty()) return;
		// Three IN lists of up to 1000 markers each; callers with larger lists must split them
		// into chunks first.
		if(packingNoteIDs.size() > 1000) throw new ServerArchipelException("no more than 1000 records");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 
					"update PACKINGNOTE set INVOICESTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
						(invoiceStop != null ? ", ROUTECONTROL_ID = ?, ROUTE_ID = ?, STOP_ID = ?, STOPNUMBER = ?\n"
												       : "") +
					"where PACKINGNOTE_ID = ? and INVOICESTATUS <> ?";		
			stmt2 = con.prepareStatement(sqlStatement);
			String sqlCount = 
					"with PNLLINESCOUNT as\n" +
					"(select PNL.PACKINGNOTE_ID,\n" +
					"        count(1) TOTALLINES,\n" +
					"        count(case when PNL.INVOICEHEADER_ID is not null then 1 end) INVOICEDLINES\n" +
				    "  from PACKINGNOTELINE PNL\n" +
					"  where PNL.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size()) + "\n" +
					"  group by PNL.PACKINGNOTE_ID),\n" +
					"PNCLINESCOUNT as\n" +
				    "(select PNC.PACKINGNOTE_ID,\n" +
					"        count(1) TOTALCONTAINERLINES,\n" +
				    "        count(case when PNC.INVOICEHEADER_ID is not null then 1 end) INVOICEDCONTAINERLINES\n" +
					"  from PACKINGNOTECONTAINER PNC\n" +
				    "  where PNC.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size()) + "\n" +
					"  group by PNC.PACKINGNOTE_ID)\n" +
					"select PN.PACKINGNOTE_ID,\n" +
					"      nvl(PNLLINESCOUNT.INVOICEDLINES, 0) + nvl(PNCLINESCOUNT.INVOICEDCONTAINERLINES, 0),\n" +
				  "      nvl(PNLLINESCOUNT.TOTALLINES, 0) + nvl(PNCLINESCOUNT.TOTALCONTAINERLINES, 0)\n" +
					"from PACKINGNOTE PN\n" +
					"left outer join PNLLINESCOUNT on PN.PACKINGNOTE_ID = PNLLINESCOUNT.PACKINGNOTE_ID\n" +
					"left outer join PNCLINESCOUNT on PN.PACKINGNOTE_ID = PNCLINESCOUNT.PACKINGNOTE_ID\n" +
					"where PN.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIDs.size());
			stmt = con.prepareStatement(sqlCount);
			// the IDs are bound once for each of the three IN lists
			int i = 1;
			// The count query has three IN lists, each with size() markers, so the IDs are bound
			// three times in the same order; with 5 IDs the markers run 1 to 15.
			for(int times = 0; times < 3; times++){
				for(Long pnID : packingNoteIDs) {
					stmt.setLong(i++, pnID.longValue());
				}
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				int idx = 1;
				long pnId = rs.getLong(idx++);
				// The second column is the invoiced lines plus invoiced container lines, the third
				// the total of both; a PN with no lines gives 0 and 0.
				int invoiceStatus = calculatePNInvoiceStatus(rs.getInt(idx++), rs.getInt(idx));
				// only partly or completely invoiced PNs are updated;
				// the where InvoiceStatus <> ? skips rows that already have this value
				if(invoiceStatus > 0) {
					idx = 1;
					// Marker order must follow the update text: status, user, timestamp, then the
					// four stop columns only when invoiceStop is set, then ID and the status
					// filter.
					stmt2.setLong(idx++, invoiceStatus);
					stmt2.setLong(idx++, getSession().getSysUserProfile().getID());
					stmt2.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					if(invoiceStop != null) {
						stmt2.setLong(idx++, invoiceStop.getRouteControl().getID());
						stmt2.setLong(idx++, invoiceStop.getRouteControl().getRoute().getID());
						stmt2.setLong(idx++, invoiceStop.getID());
						stmt2.setInt(idx++, invoiceStop.getStopNumber());
					}
					stmt2.setLong(idx++, pnId);
					// The last marker is the "INVOICESTATUS <> ?" filter, so a row that already
					// holds the new status is not touched and its user and timestamp are kept.
					stmt2.setLong(idx, invoiceStatus);
					stmt2.addBatch();
				}
			}
			// All updates are sent as one batch only after the whole count result has been read.
			stmt2.executeBatch();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
			DbUtils.close(stmt2);
		}
	}	

	// 1 = partly invoiced, 2 = completely invoiced, 0 = still to be completely invoiced
	private int calculatePNInvoiceStatus(int noOfInvoicedRecords, int totalNoOfRecords) {
		// With 3 of 5 lines invoiced this gives 1, with 5 of 5 it gives 2, with 0 of 5 or 0 of 0
		// it gives 0.
		if(noOfInvoicedRecords > 0 && noOfInvoicedRecords < totalNoOfRecords) {
			return 1;
		} 
		if(noOfInvoicedRecords > 0 && noOfInvoicedRecords == totalNoOfRecords) {
			return 2;
		}
		return 0;
	}

	@Override
	public ArrayList<Long> getPackingNotesForDeletedTestInvoices(ArrayList invoiceHeaders) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> packingNoteIDs = new ArrayList<Long>();
		try{		
			// The invoice header condition is appended directly as SQL text after "and", so it
			// must be a complete condition.
			String sqlIHID = getEquivalentINStatement("INVOICEHEADER_ID", invoiceHeaders, false);

			String sqlStatement = "select distinct pn.packingnote_id \n" +
					                        " from packingnote pn, packingnoteline pnl  \n " +
					                        "  where pn.packingnote_id = pnl.packingnote_id and \n" +
					                        sqlIHID;

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			while(rs.next()){
				packingNoteIDs.add(Long.valueOf(rs.getLong(1)));
			}
			
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return packingNoteIDs;
	}
	
	@Override
	public boolean isPackingNoteOnPickList(long pnID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			String sqlStatement = "" +
					"  select count(1) " +
					"    from picklistlineorigin pllo " +
					"   where pllo.baselinetype = ? " +
					"     and upper(pllo.baselinetable) = ? " +
					"     and exists (select 1 " +
					"                   from packingnoteline pnl " +
					"                  where pnl.packingnote_id = ? " +
					"                    and pnl.packingnoteline_id = pllo.baselinetable_link_id)";
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Base line type 90 and table name PACKINGNOTELINE select pick list origins that point
			// at packing note lines; the table name is compared in upper case.
			stmt.setLong(idx++, 90L);
			stmt.setString(idx++, "PACKINGNOTELINE");
			stmt.setLong(idx++, pnID);
			rs = stmt.executeQuery();
			// count(1) always returns one row, so this branch is only a guard.
			if(!rs.next()) return false;
			result = rs.getLong(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}	

	@Override
	public boolean isPackingNoteLineOnPickList(long pnlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			String sqlStatement = "" +
					"  select count(1) " +
					"    from picklistlineorigin pllo " +
					"   where pllo.baselinetype = ? " +
					"     and upper(pllo.baselinetable) = ? " +
					"     and pllo.baselinetable_link_id = ? ";
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Same base line type and table as isPackingNoteOnPickList, but matched directly on
			// one packing note line ID.
			stmt.setLong(idx++, 90L);
			stmt.setString(idx++, "PACKINGNOTELINE");
			stmt.setLong(idx++, pnlID);
			rs = stmt.executeQuery();
			if(!rs.next()) return false;
			result = rs.getLong(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}	

	
	@Override
	public ArrayList getPackingNotesForExportPDS(long routeControlID) throws ServerArchipelException	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Status codes 20 and 10 are looked up by code per locale; a newly built note gets the
		// code 20 status.
		long pnInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long pnPackingNoteID = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		
		ArrayList list = new ArrayList();

		try{
			// the first column is the existing packing note of the stop or -1 when there is none yet
			String sqlStatement = 
				"select distinct \t\t\t\tcoalesce((select min(pn.packingnote_id)" +
				"                    from packingnote pn" +
				"                   where pn.processbusinessunit_id =" +
				"                         ser.processbusinessunit_id" +
				"                     and pn.distributionpoint_id = ser.distributionpoint_id" +
				"                     and pn.stop_id = ser.stop_id" +
				"                     and pn.status_id in (?, ?)" +
				"                     and pn.origin = ?" +
				"                     and pn.invoicebusinessunit_id =" +
				"                         ca.invoicebusinessunit_id" +
				"                 )," +
				"                 -1)," +
				"        rc.drivingdate," +
				"        dip.remarkondeliverynote," +
				"        ser.distributionpoint_id," +
				"        dip.deliverypoint_id," +
				"        ser.processbusinessunit_id," +
				"        rc.route_id," +
				"        s.stop_id," +
				"        ca.invoicebusinessunit_id," +
				"        ser.pickupdate," +
				"       coalesce(" +
				"            (select pdd.plantdepartment_id" +
				"               from packingdepartmentdefinition pdd," +
				"                    businessunit                bu" +
				"              where pdd.plant_id = bu.plant_id" +
				"                and bu.businessunit_id = ser.processbusinessunit_id" +
				"                and pdd.productgroup_id = pg.productgroup_id" +
				"             )," +
				"             (" +
				"             select min(pdd.plantdepartment_id)" +
				"               from packingdepartmentdefinition pdd," +
				"                    businessunit                bu" +
				"              where pdd.plant_id = bu.plant_id" +
				"                and bu.businessunit_id = ser.processbusinessunit_id" +
				"             )" +
				"         )," +
				"        coalesce(" +
				"            (select sd.transportarticle_id" +
				"               from standarddelivery sd" +
				"              where sd.distributionpoint_id = ser.distributionpoint_id" +
				"                and sd.sequencenumber = 1" +
				"            )," +
				"            (select ta.transportarticle_id" +
				"               from transportarticle ta" +
				"              where ta.defaulttransportarticle = 'Y'" +
				"            )" +
				"        )," +
				"        ser.product_id," +
				"        ser.sizedefinition_id, \t\t\t\tser.finishingMethod_id, \t\t\t\ts.customer_link_id," +
				"        coalesce((select pps.packingsequence" +
				"                    from plantproductsettings pps, businessunit bu" +
				"                   where bu.businessunit_id = ser.processbusinessunit_id" +
				"                     and pps.plant_id = bu.plant_id" +
				"                     and pps.product_id = ser.product_id)," +
				"                  p.packingsequence), \t\t\t\tser.deliveryscheme_id" +
				"   from routecontrol       rc," +
				"        stop               s," +
				"        straightevenreturn ser," +
				"        customeractivities ca," +
				"        department         d," +
				"        distributionpoint  dip," +
				"        product            p," +
				"        productgroup       pg" +
				"  where rc.routecontrol_id = ?" +
				"    and s.routecontrol_id = rc.routecontrol_id" +
				"    and s.status <> ?" +
				"    and s.status <> ?" +
				"    and ser.stop_id = s.stop_id" +
				"    and ser.product_id = p.product_id" +
				"    and p.productgroup_id = pg.productgroup_id" +
				"    and ca.customer_id = d.customer_id" +
				"    and ca.processbusinessunit_id = ser.processbusinessunit_id" +
				"    and ca.activity_id = pg.activity_id" +
				"    and dip.distributionpoint_id = ser.distributionpoint_id" +
				"    and dip.department_id = d.department_id  ";
		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++,pnInProgressID);
			stmt.setLong(idx++,pnPackingNoteID);
			// Marker order: the two status IDs and origin 0 in the subquery, then the route
			// control, then stop statuses 1 and 2 that are excluded.
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++,routeControlID);
			stmt.setLong(idx++,1L);
			stmt.setLong(idx++,2L);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				
				ExportInfoVO dummy = new ExportInfoVO(); 
				pn.setDummyExportInfo(dummy);

				// -1 comes from the coalesce in the query: no packing note with status 10 or 20
				// and origin 0 exists yet for this stop, distribution point and business units, so
				// a new one is filled from the row.
				if(pn.getID() == -1) {
					pn.setDeliveryDate(rs.getDate(idx++));
					pn.setRemark(rs.getString(idx++));
					pn.setStatus(new Status(pnInProgressID));
					pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
					pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
					pn.setRoute(new Route(rs.getLong(idx++)));
					pn.setStop(new Stop(rs.getLong(idx++)));
					pn.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
					pn.setRouteControl(new RouteControl(routeControlID));
					pn.setOriginalDate(rs.getDate(idx++));
					// A new note's end date for use starts equal to its pickup date.
					pn.setEndDateForUse(pn.getOriginalDate());
					pn.setSequenceNumber((byte) 1);
					pn.setShowOnInvoiceAppendix(false);
					pn.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)))  ;
					pn.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
				}
				else{
					// Existing note: skip drivingdate, remark, distribution point, delivery point,
					// process BU, route, stop and invoice BU so the next read is pickupdate as the
					// original date.
					idx += 8; 
					pn.setOriginalDate(rs.getDate(idx++));
					// Skip plant department and transport article; after this, idx points at
					// product_id in both branches so the export info reads stay aligned.
					idx += 2;
				}
				
				dummy.setProductID(rs.getLong(idx++));
				dummy.setSizeID(rs.getLong(idx++));
				dummy.setFinMethodID(rs.getLong(idx++));
				dummy.setCustomerID(rs.getLong(idx++));
				dummy.setPackingSequence(rs.getInt(idx++));
				dummy.setDeliverySchemeID(rs.getLong(idx++));
				
				list.add(pn);				
			}
			
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	@Override
	public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
		// Null input returns null, while an empty list returns an empty list.
		if(packingNotes == null) return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList al = new ArrayList();
		
		// holds the packing notes bound in the current batch so they can be removed from the parameter list
		ArrayList tmpProcessed = new ArrayList();

		try{
			while(!packingNotes.isEmpty()) {
				// The IDs are queried in batches of at most 100, for example 250 notes give
				// batches of 100, 100 and 50.
				int sizeListUsed = Math.min(100, packingNotes.size());
				String sqlStatement =
						"select pn.packingnote_id,      r.route_id, \n" +
					"     r.bundletagsflatw, r.bundletagsgarm \n" +
					" from packingnote pn, route r --,routecontrol rc \n" +
					"  where pn.packingnote_id in " + addMarksInSQLStatement(sizeListUsed) + " and \n" +
					"        pn.route_id = r.route_id ";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				Iterator rc = packingNotes.iterator();
				int idx = 1;				
				Object obj;
				while(rc.hasNext()){			
					obj = rc.next();
					// Elements that are neither PackingNote nor PackingNoteVO still count towards
					// the batch and are removed, but leave their marker unbound.
					if (obj instanceof PackingNote) {
						stmt.setLong(index++, ((PackingNote)obj).getID());
					} else if (obj instanceof PackingNoteVO) {
						stmt.setLong(index++, ((PackingNoteVO)obj).getID());
					}
					idx ++;
					// copy the already processed packingnotes so they can be removed later
					tmpProcessed.add(obj);
					// idx starts at 1, so the loop stops after exactly sizeListUsed elements.
					if (idx > sizeListUsed) break;
				}	
				// remove the processed packingnotes given as parameter
				Iterator rcTmp = tmpProcessed.iterator();
				while(rcTmp.hasNext()){
					obj = rcTmp.next();
					// Bound notes are removed from the caller's list, so the list is empty after a
					// successful call and the outer loop ends.
					if(packingNotes.contains(obj)){
						packingNotes.remove(obj);
					}
				}
				tmpProcessed.clear();
				rs = stmt.executeQuery();
				
				while(rs.next()){			
					PackingNote pn = new PackingNote(rs.getLong(1));
					pn.setRoute(new Route(rs.getLong(2)));
					pn.getRoute().setBundleTagsFlatw(rs.getInt(3));
					pn.getRoute().setBundleTagsGarm(rs.getInt(4));
					al.add(pn);
				}
				// Each batch closes its own statement before a new one is prepared; the finally
				// block closes the last one and the result set.
				DbUtils.close(stmt);
			}
			return al;
		} catch (Exception e){
          ExceptionHandlerServer.handle(e);
          return null;
		  } finally{
			  DbUtils.close(rs, stmt);
		  }
	}

	@Override
	public ArrayList getPackingNotesToMove(long oldStopID) throws ServerArchipelException	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList pnIDs = new ArrayList();
		try{
			sqlStatement = "SELECT PACKINGNOTE_ID FROM PACKINGNOTE WHERE STOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,oldStopID);
			rs = stmt.executeQuery();
			while(rs.next()) pnIDs.add(Long.valueOf(rs.getLong(1)));
		    
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnIDs;
	}

	@Override
	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{

			// The status IDs for codes 30 and 20 are numbers from the cache and are inserted into
			// the text; only the route control is a bound marker.
			long statusIDProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			long statusIDProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			String sqlStatement = 
					"select PN.PACKINGNOTE_ID, PN.STOPNUMBER,  C.SUPPRESSPRINTDELNOTE " +
					" from PACKINGNOTE PN, PLANTDEPARTMENT PD,DISTRIBUTIONPOINT DP, DEPARTMENT DEP,CUSTOMER C" +
					" where PN.STATUS_ID IN ( "+  statusIDProcessed + " , "+ statusIDProgress +" )"+
					" AND PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID" +
					" and PN.ROUTECONTROL_ID = ?" +
					" AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID" +
					" AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
					" AND DEP.CUSTOMER_ID = C.CUSTOMER_ID" +
					"  AND C.SUPPRESSPRINTDELNOTE = 'N'";
			                                              
		    // Stop number order follows sortAsc; ties are always sorted by origin ascending.
		    sqlStatement +=	" ORDER BY PN.STOPNUMBER " + ((!sortAsc)?" DESC " : " ") +  ", PN.ORIGIN ";
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			while(rs.next()) al.add(Long.valueOf(rs.getLong(1)));
			return al;
		} catch (Exception e) {
          ExceptionHandlerServer.handle(e);
          return null;
		  } finally{
			  DbUtils.close(rs, stmt);
		  }
	}

	@Override
	public void updatePackingNoteDeliveryDate(long packingNoteID, Date newDate, boolean updateTimestamp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			// With updateTimestamp the user and time markers come before the packing note ID, so
			// index order changes with the flag.
			sqlStatement = "update packingnote set deliverydate = ?" + 
				((updateTimestamp) ? ", systemuser_id = ?,timestamp = ? " : " ") +
				"where packingnote_id = ? ";			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, newDate);
			if(updateTimestamp){
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			}
			stmt.setLong(index++,packingNoteID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}
}
