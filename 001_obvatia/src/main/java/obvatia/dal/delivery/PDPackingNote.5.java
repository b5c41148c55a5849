package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@SuppressWarnings("rawtypes")
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote
{

	/**
	 * Used per row in getCollectionForCancel to load the customer's delivery note layout, so it
	 * must be set before that method runs.
	 */
	private IPDCustomer pdCustomer;
	
	
	private void buildErrorMessageByFilters(ResultSet rs, String sqlFilterProcessBUAndInternalBU, java.sql.Date refDate, long filterForProcessingOrInvoiceingBU, long filterForProcessingOrInvoiceingOrInternalBU,
			StringBuilder errorMsg) throws SQLException {
		
		// A non-empty filter means the business unit filter is active. The row passes when the
		// session business unit equals either the processing unit (column 5) or the internal unit
		// (column 6); otherwise both messages are added together.
		if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
			long realProcessingBusinessUnitID = rs.getLong(5);
			long realInternalBusinessUnitID = rs.getLong(6);
			if (getSession().getCurrentBusinessUnit().getID() != realProcessingBusinessUnitID && getSession().getCurrentBusinessUnit().getID() != realInternalBusinessUnitID) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote15"));
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote16"));
			}
		}
		// Only workstation settings 1 and 2 report anything, and only when the delivery date in
		// column 8 is strictly earlier than refDate.
		if (refDate != null) {
			java.sql.Date pnDeliveryDate = rs.getDate(8);
			if (getSession().getWorkstation().getDelNoteHistoryConsult() ==1 && (ABSDateUtils.compareSQLDates(pnDeliveryDate, refDate)<0)) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote18"));
			}
			if (getSession().getWorkstation().getDelNoteHistoryConsult() ==2 && (ABSDateUtils.compareSQLDates(pnDeliveryDate, refDate)<0)) {
				errorMsg.append("\n -  "+getResourceBundle().getString ("msgPDPackingNote19"));
			}
		}
		if (filterForProcessingOrInvoiceingBU > 0) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote23"));
		}
		if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote24"));
		}
	}

	private void buildErrorMessageByBusinessUnitConditions(List<Object> possibleOrigins, ResultSet rs, long acceptedProcessBU, long acceptedInternalProcessingBU, long acceptedInvoiceBU, StringBuilder errorMsg,
			Integer origin) throws SQLException {
		
		// Origin 0 is never reported, and a null list of possible origins disables this check.
		if (possibleOrigins != null && !possibleOrigins.contains(origin) && origin != 0) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote14"));
		}
		// Zero or a negative accepted id turns the check for that column off.
		if (acceptedProcessBU > 0) {
			long realBusinessUnitID = rs.getLong(5);
			if (acceptedProcessBU != realBusinessUnitID) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote15"));
			}
		}
		if (acceptedInternalProcessingBU > 0) {
			long realBusinessUnitID = rs.getLong(6);
			if (acceptedInternalProcessingBU != realBusinessUnitID) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote16"));
			}
		}
		if (acceptedInvoiceBU > 0) {
			long realBusinessUnitID = rs.getLong(7);
			if (acceptedInvoiceBU != realBusinessUnitID) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote17"));
			}
		}		
	}

	/**
	 * Picks the message by criterion field name. For the id fields, operator 1 reports a mismatch
	 * and operator 2 reports a match. Any other field gets a generic message with its column name
	 * and the row value.
	 */
	private void setErrorMessageByConditionType(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, String statusDescr, int posToTakeObject, int index) throws SQLException {
		
		if (sc.getField(index).equals("deliveryDate")) {

			buildErrorMessageForDeliveryDate(sc, rs, errorMsg, posToTakeObject, index);

		} else if (sc.getField(index).equals("code")) {

			buildErrorMessageByStatusCode(sc, rs, errorMsg, statusDescr, posToTakeObject, index);

		} else if (sc.getField(index).equals("processBU")) {

			buildErrorMessageByPackingNoteBu(sc, rs, errorMsg, posToTakeObject, index);

		} else if (sc.getField(index).equals("internalProcessingBU")) {

			// The criterion value must be a Long; it is narrowed to int before being compared with
			// the long column value.
			int wantedBusinessUnitID = ((Long) sc.getValue(index)).intValue();
			long realBusinessUnitID = rs.getLong(posToTakeObject);
			if ((wantedBusinessUnitID != realBusinessUnitID && (sc.getRelOperator(index) == 1))
					|| (wantedBusinessUnitID == realBusinessUnitID && (sc.getRelOperator(index) == 2))) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote16"));
			}

		} else if (sc.getField(index).equals("plantDepartment")) {

			int wantedID = ((Long) sc.getValue(index)).intValue();
			long realID = rs.getLong(posToTakeObject);
			if ((wantedID != realID && (sc.getRelOperator(index) == 1))
					|| (wantedID == realID && (sc.getRelOperator(index) == 2))) {
				errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote7"));
			}

		} else if (sc.getField(index).equals("origin")) {

			// Unlike the id fields above, origin expects an Integer criterion value; a Long would
			// fail the cast.
			int wantedID = ((Integer) sc.getValue(index)).intValue();
			int realID = rs.getInt(posToTakeObject);
			if ((wantedID != realID && (sc.getRelOperator(index) == 1))
					|| (wantedID == realID && (sc.getRelOperator(index) == 2))) {
				setErrorMessageByPackingNoteOrigin(errorMsg, realID);
			}

		} else {
			errorMsg.append("\n -  "+ getResourceBundle().getString("msgPDProduct13") + " " + this.getDBColumnByProperty(sc.getField(index)) + ":" + rs.getObject(posToTakeObject));
		}
	}

	private void buildErrorMessageByPackingNoteBu(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, int posToTakeObject, int index) throws SQLException {
		
		int wantedBusinessUnitID = ((Long) sc.getValue(index)).intValue();
		long realBusinessUnitID = rs.getLong(posToTakeObject);
		if ((wantedBusinessUnitID != realBusinessUnitID && (sc.getRelOperator(index) == 1))
				|| (wantedBusinessUnitID == realBusinessUnitID && (sc.getRelOperator(index) == 2))) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote11"));
		}
	}

	private void buildErrorMessageByStatusCode(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, String statusDescr, int posToTakeObject, int index) throws SQLException {
		
		String realStatusCode = rs.getString(posToTakeObject);
		// Whether the status matches is decided by realValueMatchWantedValue with the criterion's
		// operator and value.
		if (!realValueMatchWantedValue(sc.getRelOperator(index), sc.getValue(index), realStatusCode)) {
			setErrorMessageByStatus(errorMsg, statusDescr, realStatusCode);
		}
	}

	private void buildErrorMessageForDeliveryDate(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, int posToTakeObject, int index) throws SQLException {
		
		Date wantedDeliveryDate = (Date) sc.getValue(index);
		Date realDeliveryDate = rs.getDate(posToTakeObject);
		// Only operator 4 is checked, and only a row date strictly earlier than the wanted date is
		// reported.
		if ((ABSDateUtils.compareSQLDates(realDeliveryDate, wantedDeliveryDate) == -1) && (sc.getRelOperator(index) == 4)) {
			errorMsg.append("\n -  "+getResourceBundle().getString ("msgPDPackingNote1") + " " + wantedDeliveryDate);
		}
	}

	private void setErrorMessageByStatus(StringBuilder errorMsg, String statusDescr, String realStatusCode) {
		
		if (realStatusCode.equals("40")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgWorkOrder14"));
		} else if (realStatusCode.equals("5")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote2"));
		} else if (realStatusCode.equals("30")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote3"));
		} else if (realStatusCode.equals("50")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote4"));
		} else if (realStatusCode.equals("20")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote5"));
		} else if (realStatusCode.equals("10")) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote6"));
		} else {
			// Status codes not listed above fall back to a generic message followed by the status
			// description passed in.
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgWorkOrder13") + " " + statusDescr);
		}
	}

	private void setErrorMessageByPackingNoteOrigin(StringBuilder errorMsg, int realID)
	{
		if (realID == 3) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote8"));
		} else if (realID == 5) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote9"));
		} else if (realID == 6) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote12"));
		} else if (realID == 7) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote13"));
		} else if (realID == 12) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote18"));
		} else if (realID == 4) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote19"));
		} else if (realID == 2) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote20"));
		} else if (realID == 10) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote21"));
		} else if (realID == 11) {
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote22"));
		} else {
			// Origins not listed above get a generic message followed by the origin number.
			errorMsg.append("\n -  "+ getResourceBundle().getString ("msgPDPackingNote10") + " " + realID);
		}
	}




	/**
	 * Fills the delivery note and its customer with the info of the ResultSet
	 * 
	 * @param rs
	 *            ResultSet with the info
	 * @param customer
	 *            Reference to customer object to fill
	 * @param packingNote
	 *            Reference to Delivery Note to fill
	 */
	public void setPackingNoteInfoAsResultSet(ResultSet rs, Customer customer, PackingNote packingNote) throws SQLException
	{

		// Reads fixed positions 17 to 34, so the caller's query must produce that column layout.
		// The wasNull check leaves the bulk id unset for a null column instead of storing 0.
		long bulkPackingNoteID = rs.getLong(31);
		if (!rs.wasNull()) {
			packingNote.setBulkPackingNoteID(bulkPackingNoteID);
		}

		long reasonCodeID = rs.getLong(17);
		if (!rs.wasNull()) {
			packingNote.setFreeOfChargeReason(new ReasonCode(reasonCodeID));
		}

		customer.setNumber(rs.getLong(18));

		packingNote.setProcessBU(new BusinessUnit(rs.getLong(19)));

		// A null internal business unit stays null, and its code (22) and description (24) are
		// then skipped.
		long internalBUID = rs.getLong(20);
		if (rs.wasNull())
			packingNote.setInternalProcessingBU(null);
		else
			packingNote.setInternalProcessingBU(new BusinessUnit(internalBUID));

		packingNote.getProcessBU().setCode(rs.getString(21));

		if (packingNote.getInternalProcessingBU() != null)
			packingNote.getInternalProcessingBU().setCode(rs.getString(22));

		packingNote.getProcessBU().setDescription(rs.getString(23));

		if (packingNote.getInternalProcessingBU() != null)
			packingNote.getInternalProcessingBU().setDescription(rs.getString(24));

		packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(25)));

		packingNote.getInvoiceBU().setCode(rs.getString(26));
		
		packingNote.setConsignmentNoteID(rs.getLong(32));
		
		packingNote.setConsignmentNoteNr(rs.getLong(33));

		customer.setConsignmentNoteLevel(rs.getInt(34));
	}

	

	@Override
	public ArrayList getCollectionForCancel(SelectionCriteria sc, boolean lockRecords) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList packingNotes = null;
		// Read once so the optional columns in the SELECT and the reads of columns 33 and 34
		// always agree for the whole call.
		boolean hasLoadOptimizer = hasLoadOptimizer();
		
		try {
			// The loop below reads these columns by position (1 to 32, plus 33 and 34 with the
			// load optimizer), so any change to this column list must keep the reads in step.
			// Route and depot are outer joined, and a route only joins when active, so notes
			// without an active route are still returned, with a null DEPOT.CODE.
			String sqlStatement =
				"SELECT A.PACKINGNOTE_ID, A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, "
				+ "A.DELIVERYDATE, A.REMARK, A.STATUS_ID, A.DISTRIBUTIONPOINT_ID, "
				+ "A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, A.TRANSPORTARTICLE_ID, A.PROCESSBUSINESSUNIT_ID, "
				+ "A.INVOICEBUSINESSUNIT_ID, A.ROUTE_ID, A.CLEANRETURN, A.DEADLINE, A.SYSTEMUSER_ID, "
				+ "A.TIMESTAMP ,A.SEQUENCENUMBER, A.ORIGINALDELIVERYDATE, "
				+"A.invoicestatus, D.DISTRIBUTIONPOINTNUMBER, C.DEPARTMENT_ID,C.DEPARTMENTNUMBER,B.CUSTOMER_ID,B.CUSTOMERNUMBER," +
				"PD.CODE, B.DELIVERYNOTELAYOUT_ID,DEPOT.CODE, A.ORIGIN, A.ROUTECONTROL_ID, A.INPROCESSATWORKSTATION_ID "+
					(hasLoadOptimizer ? ", B.AutoLoadPacking, B.printloadoptimizerdocument " : " ")+
				"FROM PACKINGNOTE A  left outer join (ROUTE E left outer join DEPOT on E.DEPOT_ID = DEPOT.DEPOT_ID) on A.ROUTE_ID = E.ROUTE_ID AND E.ACTIVE = 'Y' , CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S,PLANTDEPARTMENT PD " +
				"WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID" +
				" AND C.CUSTOMER_ID = B.CUSTOMER_ID AND A.STATUS_ID = S.STATUS_ID AND A.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID ";

			/* build SQL WHERE automatically */
			String sqlWhere = getSQLWhere(sc);

			/* add WHEREs to sql statement */
			sqlStatement = this.addSqlWhereToStatement(sqlStatement, sqlWhere);

			// Newest packing note ids come first.
			sqlStatement = sqlStatement.concat(" ORDER BY A.PACKINGNOTE_ID DESC ");

			if (lockRecords) {
				// Only when lockRecords is set, the selected rows stay locked for the calling
				// transaction until it commits or rolls back.
				sqlStatement = sqlStatement+ " FOR UPDATE OF A.NOTENUMBER";
			}
			
			stmt = con.prepareStatement(sqlStatement);

			/* bind all variables of WHERE */
			if (sqlWhere != null) {
				// Binding is skipped when no WHERE was built, so there are no placeholders to
				// fill.
				this.doBindVariables(stmt, sc);
			}

			{
				rs = stmt.executeQuery();
				// The fetch size is only a driver hint, not the row count, so this is just an
				// initial capacity and the list grows as rows are added.
				packingNotes = new ArrayList(rs.getFetchSize());
				
				while (rs.next()) {				
					long id = rs.getLong(1);
					PackingNote packingNote = new PackingNote(id);
					long idEmployee = rs.getLong(2);
					if (rs.wasNull())
						packingNote.setEmployee(null);
					else
						packingNote.setEmployee(new Employee(idEmployee));					
					packingNote.setNoteNumber(rs.getLong(3));
					packingNote.setProductionDate(rs.getDate(4));
					packingNote.setDeliveryDate(rs.getDate(5));
					packingNote.setRemark(rs.getString(6));
					packingNote.setStatus(new Status(rs.getLong(7)));
					packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(8)));
					packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(9)));
					packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(10)));
					packingNote.setTransportArticle(new TransportArticle(rs.getLong(11)));
					packingNote.setProcessBU(new BusinessUnit(rs.getLong(12)));
					packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(13)));
					long idRoute = rs.getLong(14);
					if (rs.wasNull()) {
						packingNote.setRoute(null);
					} else {
						packingNote.setRoute(new Route(idRoute));
					}
					// Any value other than "Y", including null, gives false.
					packingNote.setCleanReturn(("Y".equals(rs.getString(15)) ? true:false));
					packingNote.setDeadline(rs.getTime(16));
					packingNote.setSystemUserID(rs.getLong(17));
					packingNote.setTimestamp(rs.getTimestamp(18));
					packingNote.setSequenceNumber(rs.getByte(19));
					packingNote.setOriginalDate(rs.getDate(20));
					packingNote.setInvoiceStatus(rs.getInt(21));
					// Column 30 is read out of order; columns 22 to 29 are read further down.
					packingNote.setOrigin(rs.getInt(30));

					long routeControlID = rs.getLong(31);
					if (rs.wasNull()) {
						packingNote.setRouteControl(null);
					} else {
						packingNote.setRouteControl(new RouteControl(routeControlID));
					}
		
					packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(22));
					packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(23)));
					packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(24));
					packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(25)));
					packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(26));
					packingNote.getPlantDepartment().setCode(rs.getString(27));
					packingNote.getDistributionPoint().getDepartment().getCustomer().setDeliveryNoteLayout(new FormLayout(rs.getLong(28)));
					// One extra customer layout load per returned row, so large selections cost
					// one lookup per note.
					this.pdCustomer.loadDeliveryNoteLayout(packingNote.getDistributionPoint().getDepartment().getCustomer());
					// The depot code from column 29 is kept only when the note has a route;
					// otherwise it is ignored.
					if (packingNote.getRoute() != null) {
						packingNote.getRoute().setDepot(new Depot());
						packingNote.getRoute().getDepot().setCode(rs.getString(29));
					}

					// A null workstation column leaves the in-process workstation unset.
					long workstationID = rs.getLong(32);
					if (!rs.wasNull())
					{
						packingNote.setInProcessAtWorkStation(new Workstation(workstationID));
					}
					if(hasLoadOptimizer) {
						if(packingNote.getCustomer()!=null) {
							packingNote.getCustomer().setAutoLoadPacking(("Y".equals(rs.getString(33)) ? true:false));
							packingNote.getCustomer().setPrintLoadOptimizerDocument(rs.getByte(34));
						}
						if(packingNote.getCustomer().isAutoLoadPacking() && packingNote.getCustomer().getPrintLoadOptimizerDocument() == 1)
							packingNote.setAllPackingNoteLines(genericLoadAll(packingNote.getID(), PackingNoteLine.class));
					}
					
					packingNotes.add(packingNote);
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingNotes;
	}
	
}
