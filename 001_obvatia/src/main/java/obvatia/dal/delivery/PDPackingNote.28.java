package obvatia.dal.delivery;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {
	// load the packing notes connected to a set of sales orders
	@Override
	public ArrayList getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {
		// Status ids for the test and final invoice states; they are pasted straight into the
		// EXISTS clauses rather than bound.
		long testInvoiceStatus = appServerCache.getStatusID("IN", "1", getSession().getLocale());
		long finalInvoiceStatus = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<PackingNote> al = null;
		ResultSet rs = null;
		try {
			String sqlStatement1 = "select distinct (A.PACKINGNOTE_ID),\r\n" + 
					"                A.ORIGIN,\r\n" + 
					"                A.NOTENUMBER,\r\n" + 
					"                A.TIMESTAMP,\r\n" + 
					"                A.CREATIONTIMESTAMP,\r\n" + 
					"                A.INVOICESTATUS,\r\n" + 
					"                A.EMAILSTATUS,\r\n" + 
					"                A.EMAILMAYBESENT,\r\n" + 
					"                A.DELIVERYDATE,\r\n" + 
					"                A.PRODUCTIONDATE,\r\n" + 
					"                A.STATUS_ID,\r\n" + 
					"                PNL.INVOICEHEADER_ID,\r\n" + 
					"                (select IH.INVOICENUMBER\r\n" + 
					"                   from INVOICEHEADER IH\r\n" + 
					"                  where IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID),\r\n" + 
					"                CP.DISTRIBUTIONPOINT_ID,\r\n" + 
					"                CP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
					"                CP.DESCRIPTION,\r\n" + 
					"                DEPT.DEPARTMENT_ID,\r\n" + 
					"                DEPT.DEPARTMENTNUMBER,\r\n" + 
					"                DEPT.DESCRIPTION,\r\n" + 
					"                C.CUSTOMER_ID,\r\n" + 
					"                C.CUSTOMERNUMBER,\r\n" + 
					"                C.NAME,\r\n" + 
					"                DV.DELIVERYPOINT_ID,\r\n" + 
					"                DV.CODE,\r\n" + 
					"                DV.DESCRIPTION,\r\n" + 
					"                PLANT.PLANTDEPARTMENT_ID,\r\n" + 
					"                PLANT.CODE,\r\n" + 
					"                PLANT.DESCRIPTION,\r\n" + 
					"                A.EMPLOYEE_ID,\r\n" + 
					"                (select EMP.NAME\r\n" + 
					"                   from EMPLOYEE EMP\r\n" + 
					"                  where EMP.EMPLOYEE_ID = A.EMPLOYEE_ID),\r\n" + 
					"                A.INVOICEBUSINESSUNIT_ID,\r\n" + 
					"                A.PARCELTRACECODE\r\n" + 
					"  from WORKORDERLINE WL\r\n" + 
					"  join WORKORDER WO\r\n" + 
					"    on WO.WORKORDER_ID = WL.WORKORDER_ID\r\n" + 
					"  join PACKINGNOTE A\r\n" + 
					"    on A.SALESNOTE_ID = WO.WORKORDER_ID\r\n" + 
					"  join PACKINGNOTELINE PNL\r\n" + 
					"    on PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID\r\n" + 
					"   and PNL.PRODUCT_ID = WL.PRODUCT_LINK_ID\r\n" + 
					"   and PNL.SIZEDEFINITION_ID = WL.SIZEDEFINITION_LINK_ID\r\n" + 
					"   and PNL.FINISHINGMETHOD_ID = WL.FINISHINGMETHOD_ID,\r\n" + 
					" DISTRIBUTIONPOINT CP, DEPARTMENT DEPT, CUSTOMER C, DELIVERYPOINT DV,\r\n" + 
					" PLANTDEPARTMENT PLANT\r\n" + 
					" where CP.DISTRIBUTIONPOINT_ID = A.DISTRIBUTIONPOINT_ID\r\n" + 
					"   and DEPT.DEPARTMENT_ID = CP.DEPARTMENT_ID\r\n" + 
					"   and DEPT.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"   and DV.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID\r\n" + 
					"   and PLANT.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID\r\n";
			
			String sqlStatement = " SELECT distinct(A.PACKINGNOTE_ID), A.ORIGIN, A.NOTENUMBER, A.TIMESTAMP, A.CREATIONTIMESTAMP, A.INVOICESTATUS, A.EMAILSTATUS, A.EMAILMAYBESENT, \n                  A.DELIVERYDATE, A.PRODUCTIONDATE, A.STATUS_ID,  \n                  PNL.INVOICEHEADER_ID, (SELECT IH.INVOICENUMBER FROM INVOICEHEADER IH WHERE IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID),\n                  CP.DISTRIBUTIONPOINT_ID, CP.DISTRIBUTIONPOINTNUMBER, CP.DESCRIPTION,\n                  DEPT.DEPARTMENT_ID, DEPT.DEPARTMENTNUMBER, DEPT.DESCRIPTION, \n                  C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME,       \n                  DV.DELIVERYPOINT_ID, DV.CODE, DV.DESCRIPTION, \n                  PLANT.PLANTDEPARTMENT_ID, PLANT.CODE, PLANT.DESCRIPTION, \n                  A.EMPLOYEE_ID,   (SELECT EMP.NAME FROM EMPLOYEE EMP WHERE EMP.EMPLOYEE_ID = A.EMPLOYEE_ID), A.INVOICEBUSINESSUNIT_ID, A.PARCELTRACECODE \n           FROM WORKORDERLINE WL ,GARMENTSALESHISTORY GH,  \n                PACKINGNOTE A ,\n                PACKINGNOTELINE PNL ,\n                DISTRIBUTIONPOINT CP, DEPARTMENT DEPT, CUSTOMER C, DELIVERYPOINT DV, PLANTDEPARTMENT PLANT \n           WHERE GH.WORKORDERLINE_ID = WL.WORKORDERLINE_ID \n                 AND PNL.PACKINGNOTELINE_ID = GH.PACKINGNOTELINE_ID \n                 AND A.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \n                 AND CP.DISTRIBUTIONPOINT_ID = A.DISTRIBUTIONPOINT_ID \n                 AND DEPT.DEPARTMENT_ID = CP.DEPARTMENT_ID \n                 AND DEPT.CUSTOMER_ID = C.CUSTOMER_ID \n                 AND DV.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID \n                 AND PLANT.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID";
			SelectionCriteria.ConditionObject co = null;
			if (sc != null) {
				
				//InvoiceStatus.TESTINVOICE
				co = sc.getConditionForField("testinvoice");
				if (co != null) {
					sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n " + 
							"            FROM PACKINGNOTELINE PNL, INVOICEHEADER M \n " + 
							"            WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n " + 
							"                  AND PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n " + 
							"                  AND M.STATUS_ID = "+ testInvoiceStatus + " ) ";
					// Conditions turned into hand-written EXISTS clauses are removed from sc so
					// getSQLWhere does not add them a second time.
					sc.removeCondition(co);
				}

				//InvoiceStatus.INVOICE
				co =sc.getConditionForField("finalinvoice");
				if (co != null) {
					sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n " + 
							"            FROM PACKINGNOTELINE L, INVOICEHEADER M \n " + 
							"            WHERE L.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n " + 
							"                  AND L.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n " + 
							"                  AND M.STATUS_ID = "+ finalInvoiceStatus + " ) ";
					sc.removeCondition(co);
				}
				
				co = sc.getConditionForField("invoiceNumberForPackingNote");
				long invoiceNumberForPackingNote = -1;
				if (co != null) {
					// A missing value or a negative number means no invoice number filter, but the
					// condition is still removed so getSQLWhere does not also apply it.
					invoiceNumberForPackingNote = co.value != null ? ((Long)co.value).longValue() : -1;
					if (invoiceNumberForPackingNote >= 0) {
						sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n " + 
								"            FROM PACKINGNOTELINE PNL, INVOICEHEADER M \n " + 
								"            WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n " + 
								"                  AND PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n " + 
								"                  AND M.INVOICENUMBER = "+ invoiceNumberForPackingNote + ") \n ";
					}
					sc.removeCondition(co);
				}
			}
			String sqlWhere = getSQLWhere(sc);
			sqlStatement1 = addSqlWhereToStatement(sqlStatement1, sqlWhere);
			sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
			// Two queries are joined: sqlStatement reaches packing notes through the sales history
			// link, sqlStatement1 through the sales order and a product, size and finishing match.
			// Both get the same where text, so their placeholders appear twice in the same order.
			sqlStatement = sqlStatement + " union all\r\n" + sqlStatement1; 

			stmt = con.prepareStatement(sqlStatement);
			int i = 0;
			// Placeholder indexes are one-based, so binding starts at 1.
			i++;
			// both halves of the union carry the same where clause, so the variables are bound twice
			if (sqlWhere != null) {
				doBindVariables(i, stmt, sc);
				// The second union half starts its placeholders right after the first half's, so
				// its first index is the count of conditions the first pass bound plus one.
				doBindVariables(sc.getNoOfConditionsUsedToBindVariables() + i, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<PackingNote>();
			long id;
			while (rs.next()) {
				i = 1;
				id = rs.getLong(i++);
				PackingNote packingNote =  new PackingNote(id);
				packingNote.setOrigin(rs.getInt(i++));
				packingNote.setNoteNumber(rs.getLong(i++));
				packingNote.setTimestamp(rs.getTimestamp(i++));
				packingNote.setCreationTimestamp(rs.getTimestamp(i++));
				packingNote.setInvoiceStatus(rs.getInt(i++));
				packingNote.setEmailStatus(rs.getInt(i++));
				packingNote.setEmailMayBeSent("Y".equals(rs.getString(i++)));
				packingNote.setDeliveryDate(rs.getDate(i++));
				packingNote.setProductionDate(rs.getDate(i++));
				packingNote.setStatus(new Status(rs.getLong(i++)));
				genericLoadInfo(packingNote.getStatus());
				
				id = rs.getLong(i++);
				// The invoice number column follows the header id column; when the id is null, the
				// number column is skipped by advancing the index so later columns stay aligned.
				if (rs.wasNull()) {
					packingNote.setInvoiceHeaderShortCut(null);
					i++;
				} else {
					packingNote.setInvoiceHeaderShortCut(new InvoiceHeader(id));
					packingNote.getInvoiceHeaderShortCut().setInvoiceNumber(rs.getLong(i++));
				}
				
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
				packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
				packingNote.getDistributionPoint().setDescription(rs.getString(i++));
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
				packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
				packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(i++));
				packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(i++)));
				packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(i++));
				packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(i++));
				
				packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
				packingNote.getDeliveryPoint().setCode(rs.getString(i++));
				packingNote.getDeliveryPoint().setDescription(rs.getString(i++));
				
				packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(i++)));
				packingNote.getPlantDepartment().setCode(rs.getString(i++));
				packingNote.getPlantDepartment().setDescription(rs.getString(i++));
				
				id = rs.getLong(i++);
				// Same rule as for the invoice header: a null employee id skips the employee name
				// column to keep the column index aligned.
				if (rs.wasNull()) {
					packingNote.setEmployee(null);
					i++;
				} else {
					packingNote.setEmployee(new Employee(id));
					packingNote.getEmployee().setName(rs.getString(i++));
				}
				
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(i++)));

				packingNote.setParcelTraceCode(rs.getString(i++));
				// Union all keeps duplicates across both halves and the distinct only works within
				// each half; this contains check drops repeats, relying on PackingNote equality.
				if (!al.contains(packingNote)) al.add(packingNote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null if the query failed and the handler did not throw; an empty list means no
		// matches.
		return al;
	}
	
	// returns true, if a transport cost is already calculated for an order
	@Override
	public boolean isTransportCostCalculated(long idSalesNote) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT 1 FROM PACKINGNOTE PN WHERE PN.ORIGIN = ? AND PN.CALCULATETRANSPORTCOSTS = ? AND PN.SALESNOTE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Only notes with origin 11 and CALCULATETRANSPORTCOSTS set to Y count; any one
			// matching row makes the result true.
			stmt.setLong(1, 11);
			stmt.setString(2, "Y");
			stmt.setLong(3, idSalesNote);
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		} 
		// Stays false when the handler does not rethrow a failure.
		return result;
	}
	
	// returns the not yet invoiced packing notes of the given sales orders that need transport costs, optionally within the given delivery period
	@Override
	public ArrayList getPackingNotesForTransportCost(ArrayList workOrders, Date startDate, Date endDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<PackingNote> al = null;
		ResultSet rs = null;
		try {
			// A sales order is dropped entirely once any of its work order lines has invoiced
			// sales history, so only orders with no invoice at all are returned. The date range
			// applies only when both dates are given.
			String sqlStatement = "select distinct \n" + 
					" pn.salesnote_id, pn.packingnote_id,\n" + 
					"       pn.notenumber,\n" + 
					"       pn.deliverydate,\n" + 
					"       pn.processbusinessunit_id\n" + 
					"  from packingnote pn, packingnoteline pnl, garmentsaleshistory gsh\n" + 
					" where pn.packingnote_id = pnl.packingnote_id\n" + 
					"   and pnl.packingnoteline_id = gsh.packingnoteline_id\n" + 
					"   and gsh.invoiceheader_id is null\n" + 
					"   and pn.salesnote_id in ( " + getParams(workOrders.size()) + " )\n" + 
					"   and pn.calculatetransportcosts = 'Y'\n" + 
					"   and not exists (select 1 from garmentsaleshistory gsh1, workorderline wol1 where gsh1.invoiceheader_id is not null \n" + 
					"           and gsh1.workorderline_id = wol1.workorderline_id and wol1.workorder_id = pn.salesnote_id )\n" + 
					"        \n" + (startDate != null && endDate != null ? " and pn.deliverydate >= ? and pn.deliverydate <= ? " : "") + 
					"     order by pn.salesnote_id, pn.packingnote_id";
			stmt = con.prepareStatement(sqlStatement);
			int j = 0;
			// Sales order ids take placeholders 1 to n, one per entry of workOrders, and each
			// entry must be a Long. The loop ends with j equal to n, and the increment makes it n
			// + 1 for the dates; for example, with 3 orders the start date goes to 4 and the end
			// date to 5.
			for (j = 0; j < workOrders.size(); j++) stmt.setLong(j + 1, (Long) workOrders.get(j));
			j++;
			if (startDate != null && endDate != null) {
				stmt.setDate(j++, startDate);
				stmt.setDate(j++, endDate);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<PackingNote>();
			long salesNoteid;
			int i;
			while(rs.next()) {
				i = 1;
				salesNoteid = rs.getLong(i++);
				PackingNote packingNote = new PackingNote(rs.getLong(i++));
				packingNote.setSalesNote(new WorkOrder(salesNoteid));
				packingNote.setNoteNumber(rs.getLong(i++));
				packingNote.setDeliveryDate(rs.getDate(i++));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(i++)));
				al.add(packingNote);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	// returns the bag tags of the route control's packing notes that are neither cancelled nor pre-packing notes,
	// optionally limited to a range of plant department codes; the priority holds the number of regular bags
	// of the route control for the same delivery point
	@Override
	public ArrayList getBagTagsForRouteControl(RouteControl rc, String minPlantDep, String maxPlantDep) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		long statusIDPrepackingnote = appServerCache.getStatusID("PN", "60", getSession().getLocale());
		// The count subquery's two status placeholders come first in the text, so they are bound
		// before the optional plant department bounds. The main query's status and route control
		// placeholders come last.
		String sqlStatement = 
				"SELECT PN.NOTENUMBER, PN.DELIVERYPOINT_ID, SUBSTR( BT.PRIMARYID, -2, 2), BT.EXTRABAG, " +
				"(SELECT COUNT(1) FROM PACKINGNOTE PNN, BAGTAG BTT WHERE PNN.ROUTECONTROL_ID=PN.ROUTECONTROL_ID AND PNN.DELIVERYPOINT_ID =PN.DELIVERYPOINT_ID AND BTT.PACKINGNOTE_ID=PNN.PACKINGNOTE_ID AND PNN.STATUS_ID NOT IN (?, ?) AND BTT.EXTRABAG='N') " +
				 "FROM PACKINGNOTE PN, PLANTDEPARTMENT PD, BAGTAG BT " +
				 "WHERE PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " + (minPlantDep != null ? " AND LEFTPAD(PD.CODE, " + getCodeLength()  + ", '0') >= ? " : " ") +
				 ( maxPlantDep != null ? " AND LEFTPAD(PD.CODE, " + getCodeLength()  + ", '0') <= ? " : " ") +
				 "AND BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STATUS_ID NOT IN (?, ?) AND PN.ROUTECONTROL_ID = ? ORDER BY PN.DELIVERYPOINT_ID, PN.NOTENUMBER "; 
		try {
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++, statusIDCANCELLED);
			stmt.setLong(i++, statusIDPrepackingnote);
			// Each bound is bound only when it is not null, matching the placeholders added to the
			// statement text above.
			if (minPlantDep != null) stmt.setString(i++, (String)lpadForCode("code", minPlantDep)); 
			if (maxPlantDep != null) stmt.setString(i++, (String)lpadForCode("code", maxPlantDep));
			stmt.setLong(i++, statusIDCANCELLED);
			stmt.setLong(i++, statusIDPrepackingnote);
			stmt.setLong(i++, rc.getID());
			ArrayList<BagTag> al = new ArrayList<BagTag>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 1;
				BagTag bt = new BagTag();
				bt.setPackingNote(new PackingNote());
				bt.getPackingNote().setNoteNumber(rs.getLong(i++));
				bt.getPackingNote().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
				// Only the last two characters of the primary id are selected.
				bt.setPrimaryID(rs.getString(i++));
				bt.setExtraBag("Y".equals(rs.getString(i++)));
				// The priority is the count of non-extra bags on all live notes of this route
				// control for the same delivery point, the same for every row of that point.
				bt.setPriority(rs.getInt(i++));
				al.add(bt);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when a failure is handled without being thrown.
		return null;
	}

	// returns bag tags for a list of route controls
	@Override
	public ArrayList getBagTagsForRouteControls(List<RouteControl> routes, String minPlantDep, String maxPlantDep)  throws ServerArchipelException {
		ArrayList<BagTag> all = new ArrayList<BagTag>();
		Iterator<RouteControl> it  = routes.iterator();
		while (it.hasNext()) {
			RouteControl rc = (RouteControl)it.next();
			// addAll fails on null, so if one route control's query fails and returns null this
			// loop stops with an exception.
			all.addAll(getBagTagsForRouteControl(rc, minPlantDep, maxPlantDep));
		}
		return all;
	}
}
