package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNotePod;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private IPDEmployee pdEmployee;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @SuppressWarnings("rawtypes")
    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean bulk)
	    throws ServerArchipelException {

	long testInvoiceStatus = appServerCache.getStatusID("IN", "1", getSession().getLocale());
	long finalInvoiceStatus = appServerCache.getStatusID("IN", "2", getSession().getLocale());

	// PA-Android only
	boolean hasPackingAssistantAndroid = systemSettingsAndModulesMgr.hasModule(ABSModules.PACKINGASSISTANTANDROID);

	// Every "?" in the finished SQL is bound below in text order: the language in the FROM joins
	// first, then status codes, the history date, reference numbers, the generic WHERE values and
	// finally the row-load values. A new placeholder must be bound in the same relative position,
	// or all later values shift by one.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ArrayList al = null;
	ResultSet rs = null;
	try {
	    // Column 44 is dropped before the column flags are computed, so it is never selected or
	    // read here.
	    sc.getVisibleColumns().remove(Integer.valueOf(44));

	    /* add conditional sql statement according to the selection criteria */
	    StringBuilder sqlStatement = new StringBuilder("\tfrom PACKINGNOTE A\r\n  left outer join ROUTE E\r\n    on A.ROUTE_ID = E.ROUTE_ID\t\r\n  left outer join EMPLOYEE F\r\n    on A.EMPLOYEE_ID = F.EMPLOYEE_ID\r\n  left outer join ROUTECONTROL L\r\n    on A.ROUTECONTROL_ID = L.ROUTECONTROL_ID\r\n  left outer join CONSIGNMENTNOTE CN\r\n    on A.CONSIGNMENTNOTE_ID = CN.CONSIGNMENTNOTE_ID\r\n  left outer join REASONCODE R\r\n    on A.FREEOFCHARGEREASON_ID = R.REASONCODE_ID\r\n\t left outer join REASONCODE CRC\r\n    on A.CORRECTIONREASONCODE_ID = CRC.REASONCODE_ID\r\n  left outer join REASONCODE_DESC CRCD\r\n    on CRCD.REASONCODE_ID = CRC.REASONCODE_ID\r\n    and CRCD.LANGUAGE_ID = ?\r\n  left outer join WEIGHINGTICKET WT\r\n    on A.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID, CUSTOMER B, DEPARTMENT C,\r\n DISTRIBUTIONPOINT D, BUSINESSUNIT B2, STATUS S, DELIVERYPOINT H,\r\n PLANTDEPARTMENT I, TRANSPORTARTICLE J\r\n where A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID\r\n   and D.DEPARTMENT_ID = C.DEPARTMENT_ID\r\n   and C.CUSTOMER_ID = B.CUSTOMER_ID\r\n   and A.INVOICEBUSINESSUNIT_ID = B2.BUSINESSUNIT_ID\r\n   and A.STATUS_ID = S.STATUS_ID\r\n   and S.STATUSTYPE = 'PN' \r\n   and A.DELIVERYPOINT_ID = H.DELIVERYPOINT_ID\r\n   and A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID\r\n   and A.TRANSPORTARTICLE_ID = J.TRANSPORTARTICLE_ID ");
	    // Every special condition handled below is removed from the criteria once it has been
	    // turned into SQL. Otherwise getSQLWhere would render it a second time as a generic field
	    // condition.
	    SelectionCriteria.ConditionObject co = null;

	    // Extra invoice collection conditions
	    co = sc.getConditionForField("testinvoice");
	    if (co != null) {
		sqlStatement.append(filterStatement("M.STATUS_ID", testInvoiceStatus));
		sc.removeCondition(co);
	    }

	    co = sc.getConditionForField("finalinvoice");
	    if (co != null) {
		sqlStatement.append(filterStatement("M.STATUS_ID", finalInvoiceStatus));
		sc.removeCondition(co);
	    }
	    co = sc.getConditionForField("invoiceNumberForPackingNote");
	    // -1 means no invoice-number filter. A null value or a negative number adds no clause, but
	    // the condition is still removed.
	    long invoiceNumberForPackingNote = -1L;
	    if (co != null) {
		invoiceNumberForPackingNote = (co.value != null) ? ((Long) co.value).longValue() : -1L;
		if (invoiceNumberForPackingNote >= 0L) {
		    sqlStatement.append(filterStatement("M.INVOICENUMBER", invoiceNumberForPackingNote));
		}
		sc.removeCondition(co);
	    }
	    co = sc.getConditionForField("processBU");
	    if (co != null) {
		sqlStatement.append(" AND ( A.PROCESSBUSINESSUNIT_ID = "
			+ getSession().getCurrentBusinessUnit().getID() + " ) ");
		sc.removeCondition(co);
	    }

	    co = sc.getConditionForField("processORInternalBU");
	    if (co != null) {
		sqlStatement.append(" AND ( A.PROCESSBUSINESSUNIT_ID = "
			+ getSession().getCurrentBusinessUnit().getID() + " OR" + " A.INTERNALPROCESSINGBU_ID = "
			+ getSession().getCurrentBusinessUnit().getID() + " ) ");
		sc.removeCondition(co);
	    }

	    co = sc.getConditionForField("FILTERFORSERVICEDPLANT");
	    // note: this value is the plant's OID
	    if(co != null) {
	        // The plant OID and the current business unit ID are numbers concatenated into the
	        // SQL, so they add no bind positions.
	        sqlStatement.append(" and A.PROCESSBUSINESSUNIT_ID in \n       (select BU.BUSINESSUNIT_ID \n          from BUSINESSUNIT BU \n         where BU.PLANT_ID = "
	    		+ ((Long)co.value).longValue() + ")"
	    		+ " \n       and A.INTERNALPROCESSINGBU_ID = "
	    		+ getSession().getCurrentBusinessUnit().getID());
	        sc.removeCondition(co);
	    }

	    co = sc.getConditionForField("forSalesOrder");
	    if (co != null) {
			sqlStatement.append(" AND (A.ORIGIN = 12 OR A.ORIGIN = 11)");
		sc.removeCondition(co);
	    }

	    // Status is by default not added
	    String statusStatement = "";
	    // status codes are bound as parameters
	    List<Object> statusCodes = new ArrayList<>();

	    // When "multiplestatus" is present, every "statuscode" condition is OR-ed together.
	    // Without it, only the first "statuscode" condition is used, and any further ones stay in
	    // the criteria for getSQLWhere.
	    co = sc.getConditionForField("multiplestatus");
	    if (co != null) {
		sc.removeCondition(co); // removing initial condition
		// the condition may be present more than once
		while ((co = sc.getConditionForField("multiplestatus")) != null) {
		    sc.removeCondition(co);
		}

		co = sc.getConditionForField("statuscode");
		StringBuilder statusWhere = new StringBuilder("");

		while (co != null) {
		    if (!"".equals(statusWhere.toString())) {
			ABSStringUtils.concatenateStringsToStringBuilder(statusWhere, new String[] { " OR " });
		    }
		    ABSStringUtils.concatenateStringsToStringBuilder(statusWhere, new String[] { " S.CODE = ? " });
		    // Values are bound as strings here but as the raw condition value in the single-status
		    // branch. Either way, each value is one bind in the order the codes are found.
		    statusCodes.add(String.valueOf(co.value));
		    sc.removeCondition(co); // remove after contribution!

		    co = sc.getConditionForField("statuscode");
		}

		statusStatement = statusWhere.toString();
	    } else {
		// single status
		co = sc.getConditionForField("statuscode");
		if (co != null) {
		    statusStatement = " S.CODE = ? ";
		    statusCodes.add(co.value);
		    sc.removeCondition(co);
		}
	    }

	    String parkedByEmployeeStatement = "";

	    // === parked by employee is filled
	    co = sc.getConditionForField("parkedByEmployee");
	    if (co != null) {
		// Relational operator 14 selects parked notes (IS NOT NULL). Any other operator selects
		// unparked ones.
		parkedByEmployeeStatement = " A.PARKEDBYEMPLOYEE_ID "
			+ ((co.relOperator == 14) ? " IS NOT NULL " : " IS NULL");
		sc.removeCondition(co);
	    }

	    // concatenate the two criteria
	    // STATUS AND PARKED
	    if (!"".equals(statusStatement) && !"".equals(parkedByEmployeeStatement)) {
		// Both parts go inside one parenthesised AND. The status part may itself be an OR chain,
		// and the parentheses stop it from binding to the rest of the WHERE clause.
		sqlStatement.append(" AND (" + statusStatement + " AND " + parkedByEmployeeStatement + ")");
	    }
	    // > ONLY STATUS
	    else if (!"".equals(statusStatement)) {
		sqlStatement.append("AND (" + statusStatement + ")");
	    }
	    // > ONLY PARKED
	    else if (!"".equals(parkedByEmployeeStatement)) {
		sqlStatement.append("AND (" + parkedByEmployeeStatement + ")");
	    }

	    // Packing notes with status 10 or 20 are only kept from the
	    // reference delivery date on
	    co = sc.getConditionForField("filterForHistoryConsult");
	    Date refDate = null;
	    if (co != null) {
		refDate = (Date) co.value;
		sc.removeCondition(co);
		// This clause has one placeholder. refDate stays non-null only when the condition exists,
		// and that is the signal used later to bind it. Example: with refDate 2020-01-01, a note
		// with status 10 delivered the previous day is dropped, while status 40 notes are kept
		// whatever their date.
		sqlStatement.append(" AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )");
	    }
	    // reference numbers are bound as parameters, each one twice
	    List<String> referenceNumbers = new ArrayList<>();
	    List<SelectionCriteria.ConditionObject> coList = sc.getConditionsForField("referencenumber");
	    for (Iterator<SelectionCriteria.ConditionObject> iterator = coList.iterator(); iterator.hasNext();) {

		SelectionCriteria.ConditionObject conditionObject = iterator.next();
		if (conditionObject == null) {
		    continue;
		}
		String referenceNumber = conditionObject.value.toString();
		if (!"".equals(referenceNumber)) {
		    // A non-empty reference matches either the note's own reference or, when the note has
		    // none, a delivery variation of that note. This needs two placeholders, so the number
		    // is stored once and bound twice.
		    sqlStatement
			    .append("and (A.REFERENCENUMBER = ?"
				    + " or ((A.REFERENCENUMBER is null or A.REFERENCENUMBER = '') and exists (select 1\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t    from DELIVERYVARIATIONS DV\t\t\t\t\t\t\t\t\t   where DV.REFERENCE = ?"
				    + "     and DV.PACKINGNOTE_ID = A.PACKINGNOTE_ID)))");
		    referenceNumbers.add(referenceNumber);
		} else {
		    // An empty reference selects notes without a reference and adds no placeholder, so
		    // nothing is queued for binding.
		    sqlStatement.append(" and (A.REFERENCENUMBER is null or A.REFERENCENUMBER = '')");
		}
		sc.removeCondition(conditionObject);
	    }

	    // Compose WHERE statements
	    String sqlWhere = getSQLWhere(sc);
	    if (sqlWhere != null) {
		sqlStatement.append(" AND " + sqlWhere);
	    }

	    // Outside bulk loads, notes with origin 7 are listed only once they have status code 30.
	    if (!bulk) {
		/* notes of origin 7 only with status 30 */
		sqlStatement.append(" AND ((A.ORIGIN <> 7) OR ((A.ORIGIN = 7) AND (S.CODE = 30)))");
	    }

	    // column 36 (timestamp) is always loaded
	    if (!sc.getVisibleColumns().contains(Integer.valueOf(36))) {
		sc.getVisibleColumns().add(Integer.valueOf(36));
	    }

	    // column 51 is not loaded here
	    sc.getVisibleColumns().remove(Integer.valueOf(51));

	    // keep column 0 only once
	    while (Collections.frequency(sc.getVisibleColumns(), Integer.valueOf(0)) > 1) {
		sc.getVisibleColumns().remove(Integer.valueOf(0));
	    }
	    if (!sc.getVisibleColumns().contains(Integer.valueOf(40))) {
		sc.getVisibleColumns().add(Integer.valueOf(40));
	    }
	    if (!sc.getVisibleColumns().contains(Integer.valueOf(39))) {
		sc.getVisibleColumns().add(Integer.valueOf(39));
	    }

	    // The column flags are built after all the edits to the visible columns above. Changing
	    // that list afterwards would make the flags disagree with the generated SELECT list.
	    boolean[] columns = getVisibleColumns(sc, 80);
	    boolean[] extraColumns = getVisibleAdditionalColumns(sc);

	    // The fixed column list is read positionally at the start of every row below. With the
	    // packing-assistant module, three extra columns are appended and read right after
	    // CLEANROOMBATCH, so both places must change together.
	    String finalSQL = persistenceDelegateHelper.prepareDynamicSql(
		    sc,
		    sqlStatement.toString(),
		    "packingnote_id, A.INVOICESTATUS, A.STATUS_ID, S.CODE SSCODE, A.ROUTECONTROL_ID, L.DRIVINGDATE, A.SEQUENCENUMBER, a.pricescalculated, a.totalamount, a.totalamountexcludingvat, B.SUPPRESSPRINTDELNOTE, "
			    + " A.DELIVERYREMARK, A.EMAILMAYBESENT, C.DELNOTETOEMAIL, A.salesnote_id, A.CLEANROOMBATCH"
			    + ((hasPackingAssistantAndroid) ? ", A.EMPLOYEE_ID, F.NAME, A.PARKEDBYEMPLOYEE_ID" : ""),
		    "packingnote_id", this);

	    stmt = con.prepareStatement(finalSQL);

	    int startBindingPosition = 1;

	    // language of the correction reason code description
	    stmt.setLong(startBindingPosition++, getSession().getCurrentLanguage().getID());

	    for (Object statusCode : statusCodes) {
		stmt.setObject(startBindingPosition++, statusCode);
	    }

	    // Bind refDate if filterForHistoryConsult has been applied
	    if (refDate != null) {
		stmt.setDate(startBindingPosition++, refDate);
	    }

	    for (String referenceNumber : referenceNumbers) {
		stmt.setString(startBindingPosition++, referenceNumber);
		stmt.setString(startBindingPosition++, referenceNumber);
	    }

	    // conditional parameters
	    if (sqlWhere != null) {
		// The generic WHERE values start at the first position not used by the special filters
		// above.
		doBindVariables(startBindingPosition, stmt, sc);
	    }

	    doBindRowLoadVariables(stmt, sc);

	    rs = stmt.executeQuery();
	    al = new ArrayList();

	    // A count selection returns a single Long instead of DTOs.
	    if (isCountSelect(sc) && rs.next()) {
		al.add(Long.valueOf(rs.getLong(1)));
	    } else {
		PackingNotePod pod = null;
		while (rs.next()) {
		    // idx walks the result columns in SELECT order. Every selected column must advance it,
		    // even when its value is discarded, which is why the else branches below only
		    // increment idx.
		    int idx = 1;

		    long id = rs.getLong(idx++);
		    PackingNote packingNote = new PackingNote(id);
		    packingNote.setInvoiceStatus(rs.getInt(idx++));
		    packingNote.setStatus(new Status(rs.getLong(idx++))); // status
		    packingNote.getStatus().setCode(rs.getString(idx++));

		    long idRouteControl = rs.getLong(idx++);
		    // A null route control still has its driving-date column in the row, so idx skips over
		    // that column.
		    if (rs.wasNull()) {
			packingNote.setRouteControl(null);
			idx++;
		    } else {
			RouteControl rc = new RouteControl(idRouteControl);
			rc.setDrivingDate(rs.getDate(idx++)); // drivingdate
			packingNote.setRouteControl(rc);
		    }

		    packingNote.setSequenceNumber(rs.getByte(idx++));
		    packingNote.setPricesCalculated("Y".equals(rs.getString(idx++)));
		    packingNote.setTotalAmount(rs.getDouble(idx++));
		    packingNote.setTotalAmountExcludingVat(rs.getDouble(idx++));
		    // No customer is set on a freshly built note, so in that case the column is skipped.
		    if (packingNote.getCustomer() != null) {
			packingNote.getCustomer().setSuppressPrintDelNoteBatch("Y".equals(rs.getString(idx++)));
		    } else {
			idx++;
		    }

		    packingNote.setDeliveryRemark("Y".equals(rs.getString(idx++)));

		    packingNote.setEmailMayBeSent("Y".equals(rs.getString(idx++)));

		    // The distribution point and department are created unconditionally because later
		    // columns write into them. The email flag is saved so that the replacements made for
		    // extra columns 1 and 2 keep it.
		    packingNote.setDistributionPoint(new DistributionPoint());
		    packingNote.getDistributionPoint().setDepartment(new Department());

		    packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail("Y".equals(rs.getString(idx++)));
		    boolean depToEmail = packingNote.getDistributionPoint().getDepartment().isDelNoteToEmail();
		    Long salesNoteID = rs.getLong(idx++);
		    if (!rs.wasNull()) {
			packingNote.setSalesNote(new WorkOrder(salesNoteID.longValue()));
		    }
		    packingNote.setCleanroomBatch("Y".equals(rs.getString(idx++)));
		    loadPackingNoteBatchNumbers(con, packingNote);
		    if (hasPackingAssistantAndroid) {
			long employeeID = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setEmployee(new Employee(employeeID));
			}
			String employeeName = rs.getString(idx++);
			if (!rs.wasNull()) {
			    // A name can only be set when the employee ID in the previous column was not null.
			    packingNote.getEmployee().setName(employeeName);
			}
			employeeID = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setParkedByEmployee(pdEmployee.getEmployeeNameNumberDate(employeeID));
			}
		    }

		    // ===== Optional columns =======================
		    if (extraColumns[0]) {
			long idEmployee = rs.getLong(idx++);
			if (rs.wasNull()) {
			    packingNote.setEmployee(null);
			} else {
			    packingNote.setEmployee(new Employee(idEmployee));
			}
		    }
		    if (extraColumns[1]) {
			packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			packingNote.getDistributionPoint().setDepartment(new Department());
			packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail(depToEmail);
		    }
		    if (extraColumns[2]) {
			packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
			packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail(depToEmail);
		    }
		    if (extraColumns[3]) {
			packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
		    }
		    if (extraColumns[4]) {
			packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
		    }
		    if (extraColumns[5]) {
			packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
		    }
		    if (extraColumns[6]) {
			packingNote.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
		    }
		    if (extraColumns[7]) {
			packingNote.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
		    }
		    if (extraColumns[8]) {
			packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
		    }
		    if (extraColumns[9]) {
			long idRoute = rs.getLong(idx++);
			if (rs.wasNull()) {
			    packingNote.setRoute(null);
			} else {
			    packingNote.setRoute(new Route(idRoute));
			}
		    }
		    if (extraColumns[10]) {
			long idCN = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setConsignmentNoteID(idCN);
			}
		    }
		    if (extraColumns[11]) {
			long idRC = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setFreeOfChargeReason(new ReasonCode(idRC));
			}
		    }
		    if (extraColumns[12]) {
			long weighingTicketID = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setWeighingTicket(new WeighingTicket(weighingTicketID));
			}
		    }
		    if (extraColumns[13]) {
			int no = rs.getInt(idx++);
			if (rs.wasNull()) {
			    // -999 stands in for a database NULL so that callers can tell it apart from a real
			    // count of zero. The same convention is used for the maximum invoice number.
			    packingNote.setNoOfInvoiceHeaderIds(-999);
			} else {
			    packingNote.setNoOfInvoiceHeaderIds(no);
			}
		    }
		    if (extraColumns[14]) {
			packingNote.setInternalProcessingBU(new BusinessUnit(rs.getLong(idx++)));
		    }

		    // ================= COLUMNS ================
		    if (columns[0]) {
			packingNote.setOrigin(rs.getInt(idx++));
		    }
		    if (columns[1]) {
			packingNote.setNoteNumber(rs.getLong(idx++));
		    }
		    if (columns[2]) {
			packingNote.setProductionDate(rs.getDate(idx++));
		    }

		    if (columns[3]) {
			packingNote.setDeliveryDate(rs.getDate(idx++));
		    }
		    if (columns[4]) {
			DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
				rs.getString(idx++));
			packingNote.getStatus().addDescription(dob);
		    } // status
		    if (columns[5]) {
			packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
		    } // customernumber
		    if (columns[6]) {
			packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
		    } // departmentNumber
		    if (columns[7]) {
			packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
		    } // distributionPointNumber
		    if (columns[8]) {
			if (packingNote.getEmployee() != null) {
			    packingNote.getEmployee().setName(rs.getString(idx++));
			} else {
			    idx++;
			}
		    }

		    // The container columns read nothing from the row. Any of them triggers one separate
		    // container load per note, and idx does not move.
		    if (columns[9] || columns[19] || columns[22] || columns[30] || columns[38]) {
			List allPNContainers = genericLoadAll(packingNote.getID(),
				PackingNoteContainer.class);
			packingNote.setAllPNContainers(allPNContainers);
		    } // ALLPN CONTAINERS
		    if (columns[10]) {
			packingNote.setRemark(rs.getString(idx++));
		    }
		    if (columns[11]) {
			packingNote.getDeliveryPoint().setCode(rs.getString(idx++));
		    }
		    if (columns[12]) {
			packingNote.getPlantDepartment().setCode(rs.getString(idx++));
		    }
		    if (columns[13]) {
			packingNote.getTransportArticle().setCode(rs.getString(idx++));
		    }
		    if (columns[14]) {
			packingNote.getProcessBU().setDescription(rs.getString(idx++));
		    }
		    if (columns[15]) {
			if (packingNote.getRoute() != null) {
			    packingNote.getRoute().setRouteNumber(rs.getInt(idx++));
			} else {
			    idx++;
			}
		    }
		    if (columns[16]) {
			packingNote.setCleanReturn("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[17]) {
			packingNote.setDeadline(rs.getTime(idx++));
		    }
		    if (columns[18]) {
			packingNote.setOccupancy(rs.getShort(idx++));
		    }

		    // ================= OPTIONAL EXTRA COLUMNS ================
		    if (columns[20]) {
			packingNote.getInvoiceBU().setDescription(rs.getString(idx++));
		    }
		    if (columns[21]) {
			packingNote.getProcessBU().setCode(rs.getString(idx++));
		    }
		    if (columns[23]) {
			packingNote.setOriginalDate(rs.getDate(idx++));
		    }
		    if (columns[24]) {
			long max = rs.getLong(idx++);
			if (rs.wasNull()) {
			    packingNote.setMaxInvoiceNumber(-999L);
			} else {
			    packingNote.setMaxInvoiceNumber(max);
			}
		    }
		    if (columns[25]) {
			packingNote.setEndDateForUse(rs.getDate(idx++));
		    }
		    if (columns[26]) {
			packingNote.setOrigin(rs.getInt(idx++));
		    }
		    if (columns[27]) {
			packingNote.setStopNumber(rs.getInt(idx++));
		    }
		    if (columns[28]) {
			packingNote.setDayNumber(rs.getInt(idx++));
		    }
		    if (columns[29]) {
			packingNote.setCorrectedNoteNumber(rs.getLong(idx++));
		    }
		    if (columns[31]) {
			packingNote.setCreationTimestamp(rs.getTimestamp(idx++));
		    }
		    if (columns[32]) {
			packingNote.setReferenceNumber(rs.getString(idx++));
		    }
		    if (columns[33]) {
			packingNote.setReturnDateLoan(rs.getDate(idx++));
		    }
		    if (columns[34]) {
			packingNote.setStraightEvenReturn("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[35]) {
			packingNote.setSystemUserID(rs.getLong(idx++));
		    }
		    if (columns[36]) {
			packingNote.setTimestamp(rs.getTimestamp(idx++));
		    }
		    if (columns[37]) {
			packingNote.setConsignmentNoteNr(rs.getLong(idx++));
		    }
		    if (columns[39]) {
			if (packingNote.getFreeOfChargeReason() != null) {
			    packingNote.getFreeOfChargeReason().setCode(rs.getString(idx++));
			} else {
			    idx++;
			}
		    }
		    if (columns[40]) {
			packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(idx++));
		    }
		    if (columns[41]) {
			packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
		    }
		    if (columns[42]) {
			packingNote.setShowOnInvoiceAppendix("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[43]) {
			packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
		    }
		    if (columns[45]) {
			DescriptionObject dob = new DescriptionObject('U',
				getSession().getCurrentLanguage(), rs.getString(idx++));
			packingNote.getTransportArticle().addDescription(dob);
		    }

		    if (columns[46]) {
			packingNote.setFinishedPacking(rs.getInt(idx++));
		    }
		    if (columns[47]) {
			if (packingNote.getWeighingTicket() != null) {
			    packingNote.getWeighingTicket().setTicketNumber(rs.getLong(idx++));
			} else {
			    idx++;
			}
		    }

		    if (columns[48]) {
			if (packingNote.getWeighingTicket() != null) {
			    packingNote.getWeighingTicket().setWeighingDate(rs.getDate(idx++));
			} else {
			    idx++;
			}
		    }

		    if (columns[49]) {
			packingNote.setNumberOfColli(rs.getLong(idx++));
		    }

		    if (columns[50]) {
			packingNote.setEmailStatus(rs.getInt(idx++));
		    }
		    if (columns[52]) {
			packingNote.setSignatureRequired("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[53]) {
			packingNote.setSigned("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[54]) {
			packingNote.getInternalProcessingBU().setCode(rs.getString(idx++));
		    }
		    if (columns[55]) {
			packingNote.getInternalProcessingBU().setDescription(rs.getString(idx++));
		    }

		    if (columns[56]) {
			packingNote.setProcessedTimestamp(rs.getTimestamp(idx++));
		    }
		    if (columns[57]) {
			packingNote.setProcessedBySystemUserID(rs.getLong(idx++));
		    }

		    if (columns[58]) {
			packingNote.setCreationSystemUserID(rs.getLong(idx++));
		    }

		    // proof of delivery
		    pod = null;
		    if (columns[59]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setProofOfDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
		    }

		    if (columns[60]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setExternalId(rs.getString(idx++));
		    }

		    if (columns[61]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setEmailStatus(rs.getInt(idx++));
		    }

		    if (columns[62]) {
			String deliveryPointDescription = rs.getString(idx++);
			if (packingNote.getDeliveryPoint() == null) {
			    packingNote.setDeliveryPoint(new DeliveryPoint());
			}
			packingNote.getDeliveryPoint().setDescription(deliveryPointDescription);
		    }

		    if (columns[63]) {
			packingNote.getDistributionPoint().setDescription(rs.getString(idx++));
		    }

		    if (columns[64]) {
			if (packingNote.getSalesNote() != null) {
			    packingNote.getSalesNote().setWorkOrderNumber(rs.getLong(idx++));
			} else {
			    idx++;
			}
		    }

		    if (columns[65]) {
			packingNote.setConsNoteEmailStatus(rs.getInt(idx++));
		    }

		    if (columns[66]) {
			packingNote.setOmdExportStatus("Y".equals(rs.getString(idx++)));
		    }
		    if (columns[67]) {
			packingNote.setPnRemark(rs.getString(idx++));
		    }
		    if (columns[68]) {
			// From SQL select it's boolean as long
			packingNote.setResidentialCorrection(rs.getLong(idx++) > 0);
		    }
		    if (columns[69]) {
			packingNote.setParcelTraceCode(rs.getString(idx++));
		    }

		    if (columns[73]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setInternalProofOfDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
		    }

		    if (columns[74]) {
			if (pod == null) {
			    pod = new PackingNotePod(packingNote.getID());
			}
			pod.setInternalId(rs.getString(idx++));
		    }

		    // parked by employee name
		    if (columns[75]) {
			// This replaces any parked-by employee loaded above with one that carries only a name.
			Employee employee = new Employee();
			employee.setName(rs.getString(idx++));
			packingNote.setParkedByEmployee(employee);
		    }

		    // truck loading
		    if (columns[76]) {
			packingNote.setTruckLoadTimestamp(rs.getTimestamp(idx++));
		    }
		    if (columns[77]) {
			long truckLoadedBy = rs.getLong(idx++);
			if (!rs.wasNull()) {
			    packingNote.setTruckLoadedBy(truckLoadedBy);
			}
		    }
		    // correction reason code
		    if (columns[78]) {
			packingNote.setCorrectionReasonCode(new ReasonCode());
			packingNote.getCorrectionReasonCode().setCode(rs.getString(idx++));
		    }
		    if (columns[79]) {
			if (packingNote.getCorrectionReasonCode() == null) {
			    packingNote.setCorrectionReasonCode(new ReasonCode());
			}
			packingNote.getCorrectionReasonCode().setDescription(rs.getString(idx++));
		    }

		    // Only notes with status code 10 or 20 get the put-up check, which runs an extra query
		    // per row.
		    if (packingNote.getStatus() != null && packingNote.getStatus().getCode() != null) {
			if (packingNote.getStatus().getCode().equals("10") || packingNote.getStatus().getCode().equals("20")) {
			    // to see if any of the lines have a put-up
			   packingNote.setHasLinesWithPutUp(hasLinesWithPutup(packingNote.getID()));
			}
		    }

		    // The linked-note checks run extra queries per row. Origin 16 with status 40
		    // additionally checks for processed linked notes.
		    if (hasCustomerPackingNote()) {
			boolean isLinkedNote = isLinkedToCustomerPackingNote(packingNote.getID());
			if (isLinkedNote) {
			    packingNote.setLinkedNote(isLinkedNote);
			}

			if (packingNote.getOrigin() == 16
				&& packingNote.getStatus().getCode().equals("40")) {
			    boolean isCustomerPNWithProcessedLinkedNotes = isCustomerPNWithProcessedLinkedNotes(packingNote
				    .getID());
			    if (isCustomerPNWithProcessedLinkedNotes) {
				packingNote.setCustomerPNWithProcessedLinkedNotes(isCustomerPNWithProcessedLinkedNotes);
			    }

			}
		    }

		    if (!al.add(DTOPackingNoteAssembler.createDTOPackingNote(packingNote, getSession().getCurrentLanguage()
			    .getID(), pod))) {
			break;
		    }
		}
	    }
	} catch (SQLException e) {
	    // After a handled SQLException the method returns whatever list was built so far, or null
	    // if the query never ran.
	    ExceptionHandlerServer.handle(e);
	} finally {
	    // The result set and statement are closed here, but the connection belongs to the
	    // Transaction and is left open.
	    DbUtils.close(rs, stmt);
	}
	return al;

    }

}
