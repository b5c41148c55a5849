package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOPnl;
import obvatia.dto.tla.TLAPackingNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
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
import org.springframework.util.CollectionUtils;

/**
 * Persistence for packing notes. Every method takes its connection from
 * Transaction.getConnection() and closes only the statements and result sets it opens, never the
 * connection.
 */
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	private IPDPackingNoteLine pdPackingNoteLine;
	
	
	/**
	 * Links packing note lines to an invoice header. An empty or null list returns before any SQL
	 * runs. All rows inserted in one call share the same timestamp.
	 */
	@Override
	public void insertPNLForInvoiceHeader( ArrayList<PackingNote> deliveryNotes, 
											InvoiceHeader invoiceHeader, 
											boolean isBM4DeliveryNotes 
											) throws ServerArchipelException {

			Connection con = Transaction.getConnection();
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			PreparedStatement stmt = null;

			// Returning here, after the connection and timestamp are fetched, means an empty list
			// writes nothing.
			if (CollectionUtils.isEmpty(deliveryNotes)) {
				return;
			}

			try {
				String sqlStatement = "INSERT INTO packingnotelinedelivinv " +
						"(packingnoteline_id, invoiceheader_id, systemuser_id, timestamp)" +
						"VALUES (?, ?, ?, ?)";				
				stmt = con.prepareStatement(sqlStatement);	
				for (PackingNote pn : deliveryNotes) {					
					// The origin check below needs a note with its status loaded, so notes without
					// one are reloaded first. The loop then works on the reloaded instance.
					if (pn.getStatus() == null) {
						pn = loadPackingNoteStatus(pn);
					}
					// When isBM4DeliveryNotes is set, notes of origin 19 are skipped entirely.
					// Otherwise origin 19 is one of the two ways a line qualifies below.
					if (isBM4DeliveryNotes && pn.getOrigin() == 19) {
						continue;
					}
					ArrayList pnLines = pn.getPackingNoteLinesIds();
					if (pnLines != null) {
						Iterator itForPNlines = pnLines.iterator();
						while (itForPNlines.hasNext()) {
							long pnlID = (Long) itForPNlines.next();
							// -1 in the id list is skipped and never loaded.
							if (pnlID != -1) {
								PackingNoteLine pnl = pdPackingNoteLine.loadMinimalInfoForPNLDelivInv(pnlID, invoiceHeader.getInvoiceDate());
								// A line is linked only when it has no invoice header yet and has
								// a product list per customer. On top of that, either its billing
								// method is 4 or its note has origin 19. A line already invoiced
								// is never inserted a second time.
								if ((pnl.getInvoiceHeader() == null)
										 && (pnl.getProductListPerCustomer() != null)
										 && ((pnl.getProductListPerCustomer().getBillingMethod() == 4) 
												 || (pn.getOrigin() == 19))) {
							
									int i = 1;
									stmt.setLong(i++, pnlID);
									stmt.setLong(i++, invoiceHeader.getID());
									stmt.setLong(i++, getSysUserID());
									stmt.setTimestamp(i++, timestamp);
									// A failing insert for one line is only logged, and the loop
									// carries on with the next line. One bad row does not stop the
									// rest from being linked.
									try {
										stmt.executeUpdate();
									} catch (SQLException se) {
										ExceptionHandlerServer.handleWithLogOnly(se, se.getMessage());
									}
								}
							}
						}
					}
				}			
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		}

	/**
	 * Loads the overview of packing notes. The customerID, routeControlId, includeProcessed,
	 * productionDate and deliveryDate conditions are consumed and removed from sc, so the caller's
	 * criteria object is changed.
	 */
	@Override
	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException {
		
		List<PackingNote> notes = new ArrayList<PackingNote>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
				
		boolean includeProcessed = false;
		long customerID = -1;
		long routeControlID = -1;
		Date productionDate = null;
		Date deliveryDate = null;
		
		long languageID = getSession().getCurrentLanguage().getID();
		// The status codes 10, 20 and 30 are looked up as ids for the session locale. By default
		// only 10 and 20 are listed; 30 is added when includeProcessed is true.
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());		
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());

		// For a note in status 30 the stored NUMBEROFCOLLI is shown. For any other status the
		// containers are counted live. PERCENTAGESCANNED is the ratio of delivered to
		// to-be-delivered amounts, taken only over lines with a positive target. For example, 30
		// delivered of 40 gives 0.75.
		String sqlStatement = "select PN.PACKINGNOTE_ID,\n" +
				"\t\t\t\tPN.NOTENUMBER,\n" +
				"       PN.DELIVERYDATE,\n" +
				"       PN.CREATIONTIMESTAMP,\n" +
				"       PN.PRODUCTIONDATE,\n" +
				"       case \n" +
				"         when PN.STATUS_ID = ? then \n" +
				"          PN.NUMBEROFCOLLI \n" +
				"         else \n" +
				"          (select count(*) \n" +
				"             from PACKINGNOTECONTAINER PNC \n" +
				"            where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) \n" +
				"       end case,\n" +
				"       PN.STATUS_ID,\n" +
				"       (select SD.DESCRIPTION\n" +
				"          from STATUS_DESC SD\n" +
				"         where SD.STATUS_ID = PN.STATUS_ID\n" +
				"           and SD.LANGUAGE_ID = ?),\n" +
				"       (select S.CODE from STATUS S where S.STATUS_ID = PN.STATUS_ID),\n" +
				"       PN.DEADLINE,\n" +
				"       PN.REFERENCENUMBER,\n" +
				"       PN.ROUTE_ID,\n" +
				"       (select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = PN.ROUTE_ID) ROUTENUMBER,\n" +
				"       (select R.DESCRIPTION from ROUTE R where R.ROUTE_ID = PN.ROUTE_ID) ROUTEDESCRIPTION,\n" +
				"       PN.DISTRIBUTIONPOINT_ID,\n" +
				"       DP.DISTRIBUTIONPOINTNUMBER,\n" +
				"       DP.DESCRIPTION,\n" +
				"\t\t\t\tDT.DEPARTMENT_ID,\n" +
				"       DT.DEPARTMENTNUMBER,\n" +
				"       DT.DESCRIPTION,\n" +
				"       C.CUSTOMER_ID,\n" +
				"       C.CUSTOMERNUMBER,\n" +
				"       C.NAME,\n" +
				"       (select sum(PNL.DELIVEREDAMOUNT) / sum(PNL.TOBEDELIVEREDAMOUNT)\n" +
				"          from PACKINGNOTELINE PNL\n" +
				"         where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.TOBEDELIVEREDAMOUNT > 0) PERCENTAGESCANNED,\n" +
				"\t\t\t\tPN.PNREMARK\n" +
				"  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C\n" +
				" where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
				"   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" +
				"   and DT.CUSTOMER_ID = C.CUSTOMER_ID\n" +
				"   and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
				"   and PN.ORIGIN IN(?, ?)\n";

		SelectionCriteria.ConditionObject co = sc.getConditionForField("customerID");
		if (co != null) {
			customerID = (Long)co.value;
			sc.removeCondition(co);
			sqlStatement += " and C.CUSTOMER_ID = ?\n";
		}

		co = sc.getConditionForField("routeControlId");
		if (co != null) {
			routeControlID = (Long)co.value;
			sc.removeCondition(co);
			sqlStatement += " and PN.ROUTECONTROL_ID  = ?\n";
		}
		
		co = sc.getConditionForField("includeProcessed");
		if (co != null) {
			includeProcessed = (Boolean)co.value;
			sc.removeCondition(co);
		}
		// Status placeholders are always appended, after the customer and route control clauses.
		// The bind order further down has to follow this same order.
		sqlStatement += (includeProcessed ? " and PN.STATUS_ID in (?, ?, ?)\n" : " and PN.STATUS_ID in (?, ?)\n");
		
		co = sc.getConditionForField("productionDate");
		if (co != null) {
			productionDate = (Date)co.value;
			sc.removeCondition(co);
			sqlStatement += "   and PN.PRODUCTIONDATE = ?\n";
		}
		co = sc.getConditionForField("deliveryDate");
		if (co != null) {
			deliveryDate = (Date)co.value;
			sc.removeCondition(co);
			sqlStatement += "   and PN.DELIVERYDATE = ?\n";
		}
		
		// Sorts by column position: 3 is DELIVERYDATE, 13 is ROUTENUMBER and 22 is CUSTOMERNUMBER.
		// Adding or removing a select column shifts these positions.
		sqlStatement += "\torder by 3, 13, 22";
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Binds follow the placeholder order in the SQL text. First the status in the CASE,
			// then the language, business unit and the origins 0 and 1. After those come the
			// optional customer and route control, the statuses, and finally the optional dates.
			int index = 1;
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 1);
			if (customerID > 0) {
				stmt.setLong(index++, customerID);
			}
			if (routeControlID > 0) {
				stmt.setLong(index++, routeControlID);
			}
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);
			if (includeProcessed) {
				stmt.setLong(index++, statusProcessed);
			}
			if (productionDate != null) {
				stmt.setDate(index++, productionDate);
			}
			if (deliveryDate != null) {
				stmt.setDate(index++, deliveryDate);
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				PackingNote packingNote = new PackingNote(rs.getLong(index++));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));
				packingNote.setCreationTimestamp(rs.getTimestamp(index++));
				packingNote.setProductionDate(rs.getDate(index++));
				packingNote.setNumberOfColli(rs.getLong(index++));
				packingNote.setStatus(new Status(rs.getLong(index++)));
				packingNote.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				packingNote.getStatus().setCode( rs.getString(index++));
				packingNote.setDeadline(rs.getTime(index++));
				packingNote.setReferenceNumber(rs.getString(index++));
				long routeId = rs.getLong(index++);
				// When ROUTE_ID is null, no Route is set, and the index still skips the route
				// number and description columns.
				if(!rs.wasNull()) {
					packingNote.setRoute(new Route(routeId));					
					packingNote.getRoute().setRouteNumber(rs.getInt(index++));
					packingNote.getRoute().setDescription(rs.getString(index++));
				} else {
					index += 2;
				}
				DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
				dp.setDistributionPointNumber(rs.getInt(index++));
				dp.setDescription(rs.getString(index++));
				Department d = new Department(rs.getLong(index++));
				d.setNumber(rs.getLong(index++));
				d.setDescription(rs.getString(index++));
				Customer c = new Customer(rs.getLong(index++));
				c.setNumber(rs.getLong(index++));
				c.setName(rs.getString(index++));
				d.setCustomer(c);
				dp.setDepartment(d);
				packingNote.setDistributionPoint(dp);
				double a = rs.getDouble(index++);
				// A null ratio, meaning no line with a positive amount to deliver, is stored as
				// -1.0.
				if (!rs.wasNull()) {
					packingNote.setTotalAmount(a);
				} else {
					packingNote.setTotalAmount(-1.0);
				}
				packingNote.setPnRemark(rs.getString(index++));
				notes.add(packingNote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return notes;
	}

	
	
	/**
	 * Returns the reference number of one note. When no row is found, or an exception is handled,
	 * it returns an empty string.
	 */
	@Override
	public String getPNReferenceNumber(long id) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {

			sqlStatement = "SELECT PN.REFERENCENUMBER "
					+ " FROM PACKINGNOTE PN "
					+ " WHERE PN.PACKINGNOTE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;			
			stmt.setLong(i++, id);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return "";
			}

			return rs.getString(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
	}


	/**
	 * Builds the export list per note, product and size definition. X sums DELIVEREDAMOUNT over
	 * those three keys, so each result row carries one total.
	 */
	@Override
	public List<DTOPnl> getCollectionForExportToGalaxie(SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		
		List<DTOPnl> pnList = new ArrayList<DTOPnl>();
		
		try {

			String sqlStatement = "select A.PACKINGNOTE_ID, \n" +
						"\t\t\t\tA.NOTENUMBER, \n" +
						"       BU.CODE, \n" +
						"       A.DELIVERYDATE, \n" +
						"\t\t\t\tB.NAME, \n" +
						"       C.DEPARTMENTNUMBER, \n" +
						"\t\t\t\tC.DESCRIPTION, \n" +
						"       D.DISTRIBUTIONPOINTNUMBER, \n" +
						"\t\t\t\tD.DESCRIPTION, \n" +
						"\t\t\t\tP.CODE, \n" +
						"       SD.CODE, \n" +
						"       X.DELAMOUNT \n" +
						"  from PACKINGNOTE A, \n" +
						"       CUSTOMER B, \n" +
						"       DEPARTMENT C, \n" +
						"       DISTRIBUTIONPOINT D, \n" +
						"       STATUS S , \n" +
						"       PRODUCT P, \n" +
						"       SIZEDEFINITION SD \n";
	
				
			long plantID = -1;
			// A plant condition adds the derived BU table of that plant's business units and is
			// removed from sc. The BU join below is applied only when the plant id is positive.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("plant");
			if (co != null) {
				plantID = co.value != null  ? (Long)co.value : -1 ;
				sqlStatement += " , \n       (select BU1.BUSINESSUNIT_ID, BU1.CODE \n" +
						"          from BUSINESSUNIT BU1 \n" +
						"         where BU1.PLANT_ID = " + plantID+" ) BU \n";
				sc.removeCondition(co);
			}		
			sqlStatement = sqlStatement.concat(
					", \n       (select PACKINGNOTE_ID, \n" +
					"               PRODUCT_ID, \n" +
					"               SIZEDEFINITION_ID, \n" +
					"               sum(DELIVEREDAMOUNT) DELAMOUNT \n" +
					"          from PACKINGNOTELINE \n" +
					"         group by PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID) X \n");
			
			sqlStatement = sqlStatement.concat(" where A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID \n" +
				"   and D.DEPARTMENT_ID = C.DEPARTMENT_ID \n" +
				"   and C.CUSTOMER_ID = B.CUSTOMER_ID \n" +
				"   and A.STATUS_ID = S.STATUS_ID \n");
			if(plantID>0){
				sqlStatement = sqlStatement.concat(
						" and A.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n");
			}
				sqlStatement = sqlStatement.concat(
				" and X.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n" +
				" and X.PRODUCT_ID = P.PRODUCT_ID \n" +
				"   and SD.SIZEDEFINITION_ID = X.SIZEDEFINITION_ID ");			

			// The remaining conditions in sc become the WHERE extension. Their values are bound
			// only when that clause exists.
			String sqlWhere = getSQLWhere(sc);
			String sqlOrderBy = "\n order by BU.CODE, A.NOTENUMBER, P.CODE, SD.CODE ";
			sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
			sqlStatement = sqlStatement.concat(sqlOrderBy);

			stmtLoadAll = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmtLoadAll, sc);
			}

			rs = stmtLoadAll.executeQuery();

			while (rs.next()) {
				int index = 1;
				DTOPnl pnl = new DTOPnl();
				
				pnl.setNoteID(rs.getLong(index++));				
				pnl.setNoteNumber(rs.getLong(index++));
				pnl.setProcessBUCode(rs.getString(index++) );
				pnl.setDeliveryDate(rs.getDate(index++));
				pnl.setCustomerName(rs.getString(index++));
				pnl.setDepartmentNumber(rs.getLong(index++));
				pnl.setDepartmentDesc(rs.getString(index++));				
				pnl.setDistributionPointNumber(rs.getLong(index++));
				pnl.setDistributionPointDesc(rs.getString(index++));				
				pnl.setProductCode(rs.getString(index++));
				pnl.setSizeDefinitionCode(rs.getString(index++));				
				pnl.setDeliveredAmount(rs.getInt(index++));
				
				pnList.add(pnl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return pnList;
	}
	
	/**
	 * Returns the route control, status and truck load data for the note most recently linked to
	 * the container. The inner query sorts links by PACKINGNOTECONTAINER_ID descending and ROWNUM
	 * = 1 keeps the first. The inner join on ROUTECONTROL drops notes without one. With no match
	 * the result is null.
	 */
	@Override
	public TLAPackingNoteDTO getPackingNoteByContainerIDForTLA( long containerID ) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TLAPackingNoteDTO tlaPackingNoteDTO = null;

		try {

			String sqlStatement = 
					" select * " +
					"  from (select PN.ROUTECONTROL_ID, S.CODE, RC.DRIVINGDATE, PN.TRUCKLOADTIMESTAMP" +
					"           from PACKINGNOTECONTAINER PNC," +
					"                PACKINGNOTE          PN," +
					"                ROUTECONTROL         RC," +
					"                STATUS               S" +
					"          where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" +
					"            and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
					"            and PNC.CONTAINER_ID = ?" +
					"            and PN.STATUS_ID = S.STATUS_ID" +
					"          order by PNC.PACKINGNOTECONTAINER_ID desc)" +
					"  where ROWNUM = 1";	

			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, containerID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				tlaPackingNoteDTO = new TLAPackingNoteDTO();
				tlaPackingNoteDTO.setRouteControlID(rs.getLong(index++));
				tlaPackingNoteDTO.setStatusCode(rs.getString(index++));
				tlaPackingNoteDTO.setDrivingDate(rs.getDate(index++));
				tlaPackingNoteDTO.setTruckLoadTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return tlaPackingNoteDTO;
	}

	/**
	 * Looks a note up by number. The left join keeps notes without a route control, and for those
	 * the route control id read by getLong comes back as 0. With no match the result is null.
	 */
	@Override
	public TLAPackingNoteDTO getPackingNoteByNumberForTLA( long noteNumber ) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		TLAPackingNoteDTO packingNote = null;

		try {

			sqlStatement = "select PN.ROUTECONTROL_ID, S.CODE, RC.DRIVINGDATE, PN.TRUCKLOADTIMESTAMP " +
					"  from PACKINGNOTE PN " +
					"  left outer join ROUTECONTROL RC " +
					"    on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID, STATUS S " +
					" where PN.NOTENUMBER = ? " +
					"   and PN.STATUS_ID = S.STATUS_ID";	

			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, noteNumber);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				packingNote = new TLAPackingNoteDTO();
				packingNote.setRouteControlID(rs.getLong(index++));
				packingNote.setStatusCode(rs.getString(index++));
				packingNote.setDrivingDate(rs.getDate(index++));
				packingNote.setTruckLoadTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}
	
	/**
	 * Lists the notes that are linked to the container and also belong to the given route control,
	 * with only id, route control, number and status filled.
	 */
	@Override
	public List<PackingNote> getPackingNotesLinkedToContainer( long containerID, long routeControlID ) throws ServerArchipelException {
			
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<PackingNote> packingNoteList = new ArrayList<PackingNote>();
		int index = 1;
		
		try {
			
			sqlStatement = "select PN.PACKINGNOTE_ID,\r\n" + 
					"       PN.ROUTECONTROL_ID,\r\n" + 
					"       PN.NOTENUMBER,\r\n" + 
					"       S.STATUS_ID,\r\n" + 
					"       S.CODE\r\n" + 
					"  from PACKINGNOTE PN, STATUS S, PACKINGNOTECONTAINER PNC\r\n" + 
					" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"   and PNC.CONTAINER_ID = ?\r\n" + 
					"   and PN.ROUTECONTROL_ID = ?\r\n" + 
					"   and PN.STATUS_ID = S.STATUS_ID";	

			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(index++, containerID);
			stmt.setLong(index++, routeControlID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				PackingNote packingNote = new PackingNote();
				// The index was used for binding and is reset for each row.
				index = 1;
				packingNote = new PackingNote(rs.getLong(index++));
				packingNote.setRouteControl(new RouteControl(rs.getLong(index++)));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setStatus(new Status(rs.getLong(index++)));
				packingNote.getStatus().setCode(rs.getString(index++));
				packingNoteList.add(packingNote);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteList;
	}
	
	/**
	 * True when at least one note on the route control, at the stop with this number for this
	 * customer link, is in status 10 or 20. A handled exception yields false.
	 */
	@Override
	public boolean arePackingNotesNewOrInProgressForCustomerOnRouteControl(long stopNumber, long customerID, long routeControlID) throws ServerArchipelException  {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		String sqlStatement = null;
		try {
			
			sqlStatement = "select count(1) " +
					"  from PACKINGNOTE PN, STOP ST " +
					" where PN.ROUTECONTROL_ID = ? " +
					"   and PN.STOP_ID = ST.STOP_ID " +
					"   and ST.STOPNUMBER = ? " +
					"   and ST.CUSTOMER_LINK_ID = ? " +
					"   and PN.STATUS_ID in (?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, stopNumber);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, statusPN);
			stmt.setLong(index++, statusInProgress);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return rs.getLong(1) > 0;
		}
		catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

}
