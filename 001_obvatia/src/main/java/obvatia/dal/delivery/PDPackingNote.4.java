package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    @Override
    public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
        // These values are removed from sc so that getSQLWhere does not also turn them into
        // generic conditions; they are rendered as OR lists instead.
        List<Object> possibleStatuses = sc.getValuesForFieldAndDelete("possibleStatuses");
        List<Object> possibleOrigins = sc.getValuesForFieldAndDelete("possibleOrigins");
        boolean oneRecordFound = false;
        // check if selection from process business unit and internal processing business unit
        // occurs to determine where business unit have to be current user business unit
        String sqlFilterProcessBUAndInternalBU = "";
        try {
            con = Transaction.getConnection();
            // status condition
            String sqlStatus = getEquivalentORStatement("S.CODE", possibleStatuses, false);
            // origins
            String sqlOrigins = getEquivalentORStatement("A.ORIGIN", possibleOrigins, false);
            String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, " +
                    "A.DELIVERYDATE, A.STATUS_ID, " +
                    getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) +
                    ", D.DISTRIBUTIONPOINT_ID, D.DISTRIBUTIONPOINTNUMBER, " +
                    "DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, B.CUSTOMER_ID, B.NAME, S.CODE, A.ORIGIN, " +
                    "A.REFERENCENUMBER, DEP.DESCRIPTION, A.FREEOFCHARGEREASON_ID, B.CUSTOMERNUMBER," +
                    "A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, " +
                    "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBU, " +
                    "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBU, " +
                    "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBU, " +
                    "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBU, " +
                    "A.INVOICEBUSINESSUNIT_ID, " +
                    "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID) INTVOICEBU, " +
                    "D.DESCRIPTION, " +
                    "H.DELIVERYPOINT_ID, H.CODE, H.DESCRIPTION, A.BULKPACKINGNOTE_ID, A.CONSIGNMENTNOTE_ID, " +
                    "C.CONSIGNMENTNOTENUMBER, B.CONSIGNMENTNOTELEVEL" +
                    " FROM PACKINGNOTE A left join CONSIGNMENTNOTE  C on C.CONSIGNMENTNOTE_ID = A.CONSIGNMENTNOTE_ID " +
                    ", CUSTOMER B, DEPARTMENT DEP, DISTRIBUTIONPOINT D, STATUS S, DELIVERYPOINT H " +
                    " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                    "AND DEP.CUSTOMER_ID = B.CUSTOMER_ID AND S.STATUS_ID = A.STATUS_ID " +
                    "AND H.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID ";
            sqlStatement = buildStatementByStatusAndOrigins(sqlStatus, sqlOrigins, sqlStatement);
            SelectionCriteria.ConditionObject co1 = null;
            SelectionCriteria.ConditionObject co2 = null;
            co1 = sc.getConditionForField("processBU");
            co2 = sc.getConditionForField("internalProcessingBU");
            // Only applied when both conditions are present. Both placeholders are bound to the
            // session's current business unit, not to the condition values, so the note matches if
            // either its process BU or its internal processing BU is the current one.
            if (co1 != null && co2 != null) {
                sqlFilterProcessBUAndInternalBU = " AND ( A.PROCESSBUSINESSUNIT_ID = ? OR " +
                        " A.INTERNALPROCESSINGBU_ID = ? ) ";
                sc.removeCondition(co1);
                sc.removeCondition(co2);
                sqlStatement = sqlStatement.concat(sqlFilterProcessBUAndInternalBU);
            }
            // packing note BU Filtering
            long acceptedProcessBU = -1;
            long acceptedInternalProcessingBU = -1;
            long acceptedInvoiceBU = -1;
            Date refDate = null;
            // get process business unit condition
            SelectionCriteria.ConditionObject co = null;
            co = sc.getConditionForField("filterAcceptedProcessBU");
            // The assignment happens inside the test, so a value of zero or less is kept in the
            // variable but adds no SQL and no binding. setParametersForBuInfo applies the same > 0
            // test, which keeps the two in step. A non-positive condition stays in sc and is left
            // to getSQLWhere.
            if ((co != null) && ((acceptedProcessBU = ((Long) co.value).longValue()) > 0)) {
                sc.removeCondition(co);
                sqlStatement += " AND A.PROCESSBUSINESSUNIT_ID = ? ";
            }
            // get internal processing business unit condition
            co = sc.getConditionForField("filterAcceptedInternalProcessingBU");
            if ((co != null) && ((acceptedInternalProcessingBU = ((Long) co.value)
                    .longValue()) > 0)) {
                sc.removeCondition(co);
                sqlStatement += " AND A.INTERNALPROCESSINGBU_ID = ? ";
            }
            // get invoice business unit condition
            co = sc.getConditionForField("filterAcceptedInvoiceBU");
            if ((co != null) && ((acceptedInvoiceBU = ((Long) co.value).longValue()) > 0)) {
                sc.removeCondition(co);
                sqlStatement += " AND A.INVOICEBUSINESSUNIT_ID = ? ";
            }
            // get delivery date condition
            co = sc.getConditionForField("filterForHistoryConsult");
            if (co != null) {
                refDate = (Date) co.value;
                sc.removeCondition(co);
                // Notes with status code 10 or 20 are only kept when delivered on or after the
                // reference date; notes with all other statuses are kept regardless of date.
                sqlStatement += " AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )";
            }
            // filter for processing or invoicing business unit
            long filterForProcessingOrInvoiceingBU = -1;
            filterForProcessingOrInvoiceingBU = getFilterForProcessingOrInvoicingBuValue(sc,
                    filterForProcessingOrInvoiceingBU);
            sqlStatement = buildStatementForFilterForProcessingOrInvoicingBuValue(sqlStatement, filterForProcessingOrInvoiceingBU);
            // filter for processing or invoicing or internal BU
            long filterForProcessingOrInvoiceingOrInternalBU =
                    getFilterForProcessingOrInvoiceOrInternalBuValue(sc);
            sqlStatement = buildStatementForFilterForProcessingOrInvoiceOrInternalBuValue(sqlStatement,
                    filterForProcessingOrInvoiceingOrInternalBU);
            SelectionCriteria.ConditionObject plantDepartmentCo = sc.getConditionForField("plantDepartment");
            // The plant department value is read here because
            // addPlantDepartmentIdConditionToStatement removes the condition from sc. Reading it
            // afterwards would yield null and leave its placeholder unbound.
            Object plantDepartment = plantDepartmentCo != null ? plantDepartmentCo.value : null;
            sqlStatement = addPlantDepartmentIdConditionToStatement(sc, sqlStatement);
            String sqlWhere = getSQLWhere(sc);
            sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
            sqlStatement = sqlStatement.concat(" ORDER BY A.NOTENUMBER ");
            // Binding positions are assigned in the same order the placeholders were appended
            // above: the processBU/internal pair, the accepted process, internal and invoice BUs,
            // the history date, the processing/invoicing pair, the processing/invoicing/internal
            // triple, plant department, and then the generic where clause. Reordering either the
            // appends or the setter calls silently binds values to the wrong columns.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int startBindingPosition = 1;
            startBindingPosition = setParametersForBuInfo(stmt, sqlFilterProcessBUAndInternalBU,
                    acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, refDate,
                    startBindingPosition);
            // filter for processing or invoicing business unit
            startBindingPosition = setParametersForFiltersForProcessingBu(stmt,
                    filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU,
                    startBindingPosition);
            if (plantDepartment != null) {
                stmt.setObject(startBindingPosition++, plantDepartment);
            }
            doBindVariablesForSearchGetCollection(sc, stmt, sqlWhere, startBindingPosition);
            rs = stmt.executeQuery();
            // The initial capacity is only a hint taken from the driver's fetch size; the list
            // grows as rows are added.
            al = new ArrayList<PackingNote>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                PackingNote packingNote = new PackingNote(id);
                packingNote.setNoteNumber(rs.getLong(2));
                packingNote.setProductionDate(rs.getDate(3));
                packingNote.setDeliveryDate(rs.getDate(4));
                Status status = new Status(rs.getLong(5));
                status.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                        rs.getString(6)));
                status.setCode(rs.getString(13));
                packingNote.setStatus(status);
                DistributionPoint dp = new DistributionPoint(rs.getLong(7));
                dp.setDistributionPointNumber(rs.getLong(8));
                // Columns are read by position because several select aliases repeat (PROCESSBU,
                // INTERNALBU). Adding a column to the select list shifts every later index here
                // and in setPackingNoteInfoAsResultSet.
                dp.setDescription(rs.getString(27));
                Department department = new Department(rs.getLong(9));
                department.setNumber(rs.getLong(10));
                Customer customer = new Customer(rs.getLong(11));
                customer.setName(rs.getString(12));
                department.setCustomer(customer);
                dp.setDepartment(department);
                packingNote.setDistributionPoint(dp);
                packingNote.setOrigin(rs.getInt(14));
                packingNote.setReferenceNumber(rs.getString(15));
                packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(16));
                DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(28));
                deliveryPoint.setCode(rs.getString(29));
                deliveryPoint.setDescription(rs.getString(30));
                packingNote.setDeliveryPoint(deliveryPoint);
                setPackingNoteInfoAsResultSet(rs, customer, packingNote);
                al.add(packingNote);
                oneRecordFound = true;
            }
            // nothing found for a searched note number: tell the user which condition excluded it
            if (!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("A.NOTENUMBER = ?") >= 0) {
                StringBuilder errorMsg = new StringBuilder("");
                try {
                    String newSql = "SELECT distinct S.CODE, " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS",
                            String.valueOf(getSession().getCurrentLanguage().getID())) +
                            ", s.factorydescription, A.ORIGIN, "
                            + "A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, A.INVOICEBUSINESSUNIT_ID, A.DELIVERYDATE ";
                    int noOfCond = sc.getNoConditions();
                    int saveIndexPackingNoteNumber = 0;
                    StringBuilder result = new StringBuilder("");
                    saveIndexPackingNoteNumber = determineIndexOfPackingNoteNumber(sc, noOfCond,
                            saveIndexPackingNoteNumber, result);
                    newSql = newSql + result.toString();
                    String newSqlTables =
                            " FROM PACKINGNOTE A, CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, "
                                    + "STATUS S ";
                    String newSqlWhere =
                            " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
                                    + "AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
                                    + "AND C.CUSTOMER_ID = B.CUSTOMER_ID "
                                    + "AND S.STATUS_ID = A.STATUS_ID and " +
                                    getDBColumnByProperty("noteNumber") + " = ? ";
                    newSql = newSql + newSqlTables + newSqlWhere;
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSql);
                    // The second query has exactly one placeholder, the note number, so its value
                    // is taken from the condition at the index found above.
                    stmt.setObject(1, sc.getValue(saveIndexPackingNoteNumber));
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        String statusCode = rs.getString(1);
                        String statusDescr = rs.getString(2);
                        statusDescr = setStatusDescriptionForRs(rs, statusDescr);
                        Integer origin = rs.getInt(4);
                        buildErrorMessageForPossibleStatuses(possibleStatuses, errorMsg, statusCode,
                                statusDescr);
                        buildErrorMessageByBusinessUnitConditions(possibleOrigins, rs, acceptedProcessBU,
                                acceptedInternalProcessingBU, acceptedInvoiceBU, errorMsg, origin);
                        buildErrorMessageByFilters(rs, sqlFilterProcessBUAndInternalBU, refDate,
                                filterForProcessingOrInvoiceingBU,
                                filterForProcessingOrInvoiceingOrInternalBU, errorMsg);
                        setErrorMessageForAllConditionTypes(sc, rs, errorMsg, noOfCond,
                                saveIndexPackingNoteNumber, statusDescr);
                    } else {
                        errorMsg = new StringBuilder("\n - " +
                                getResourceBundle().getString("msgPDCustomer16"));
                    }
                } catch (Exception exx) {
                    ExceptionHandlerServer.handle(exx);
                }
                // Thrown even when building the message failed, in which case the message holds
                // whatever was collected before the failure.
                throw new WarningException(errorMsg.toString(), "");
            }
        } catch (ProcessCancelledException pce) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Any other failure is handled here and yields null rather than a list, so callers
            // must accept null.
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * The generic conditions are bound only when getSQLWhere produced a clause, starting after all
     * of the explicitly bound filters.
     */
    public void doBindVariablesForSearchGetCollection(SelectionCriteria sc,
            PreparedStatement stmt, String sqlWhere, int startBindingPosition) throws SQLException {
        if (sqlWhere != null) {
            doBindVariables(startBindingPosition, stmt, sc);
        }
    }

    public String setStatusDescriptionForRs(ResultSet rs, String statusDescr) throws SQLException {
        // An empty or blank translated description falls back to the factory description in column
        // 3 of the diagnostic query.
        if (statusDescr == null || "".equals(statusDescr.trim())) {
            statusDescr = rs.getString(3);
        }
        return statusDescr;
    }

    private void buildErrorMessageForPossibleStatuses(List<Object> possibleStatuses, StringBuilder errorMsg, String statusCode, String statusDescr) {
        if (possibleStatuses != null) {
            // The status code is compared as a String, so this only matches when possibleStatuses
            // holds String values.
            if (!possibleStatuses.contains(statusCode)) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgWorkOrder13") +
                        " " + statusDescr);
            }
        }
    }

    /**
     * Appends one select column per condition except noteNumber, in condition order, and returns
     * the noteNumber index. setErrorMessageForAllConditionTypes relies on this same order when it
     * reads the columns back. If no noteNumber condition exists, the passed-in default (0) is
     * returned.
     */
    public int determineIndexOfPackingNoteNumber(SelectionCriteria sc, int noOfCond, int saveIndexPackingNoteNumber, StringBuilder result) {

        for (int i = 0; i < noOfCond; i++) {
            if (sc.getField(i).equals("noteNumber")) {
                saveIndexPackingNoteNumber = i;
            } else {
                ABSStringUtils.concatenateStringsToStringBuilder(result,
                        new String[]{", " + getDBColumnByProperty(sc.getField(i))});
            }
        }
        return saveIndexPackingNoteNumber;
    }

    private String addSqlWhereToStatement(String sqlStatement, String sqlWhere) {
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        return sqlStatement;
    }

    private String buildStatementForFilterForProcessingOrInvoiceOrInternalBuValue(String sqlStatement, long filterForProcessingOrInvoiceingOrInternalBU) {
        if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            sqlStatement += " AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ? OR " +
                    "A.INTERNALPROCESSINGBU_ID = ? ) ";
        }
        return sqlStatement;
    }

    public long getFilterForProcessingOrInvoiceOrInternalBuValue(SelectionCriteria sc) {
        long filterForProcessingOrInvoiceingOrInternalBU = -1;
        // A condition with a null value is still removed, and leaves the filter at -1, so no SQL
        // is added.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
        if (co != null) {
            if (co.value != null) {
                filterForProcessingOrInvoiceingOrInternalBU = ((Long) co.value).longValue();
            }
            sc.removeCondition(co);
        }
        return filterForProcessingOrInvoiceingOrInternalBU;
    }

    private String buildStatementForFilterForProcessingOrInvoicingBuValue(String sqlStatement, long filterForProcessingOrInvoiceingBU) {
        if (filterForProcessingOrInvoiceingBU > 0) {
            sqlStatement += " AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
        }
        return sqlStatement;
    }

    public long getFilterForProcessingOrInvoicingBuValue(SelectionCriteria sc, long filterForProcessingOrInvoiceingBU) {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
        if (co != null) {
            // The condition is removed even when its value is zero or less, and in that case the
            // incoming default is returned unchanged.
            if (((Long) co.value).longValue() > 0) {
                filterForProcessingOrInvoiceingBU = ((Long) co.value).longValue();
            }
            sc.removeCondition(co);
        }
        return filterForProcessingOrInvoiceingBU;
    }

    private String buildStatementByStatusAndOrigins(String sqlStatus, String sqlOrigins, String sqlStatement) {
        if (sqlStatus != null) {
            sqlStatement += " AND " + sqlStatus;
        }
        if (sqlOrigins != null) {
            sqlStatement += " AND " + sqlOrigins;
        }
        return sqlStatement;
    }

    public int setParametersForFiltersForProcessingBu(PreparedStatement stmt, long filterForProcessingOrInvoiceingBU, long filterForProcessingOrInvoiceingOrInternalBU, int startBindingPosition) throws SQLException {
        // Each id is bound once per placeholder: twice for the processing/invoicing filter and
        // three times for the processing/invoicing/internal filter.
        if (filterForProcessingOrInvoiceingBU > 0) {
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBU);
        }
        if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
        }
        return startBindingPosition;
    }

    public void setErrorMessageForAllConditionTypes(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg, int noOfCond, int saveIndexPackingNoteNumber, String statusDescr)
            throws SQLException {// for all condition objects test if the value of the condition is equals to the selected value
        // The diagnostic query selects eight fixed columns: code, status description, factory
        // description, origin, the three BU ids and delivery date. The columns for the other
        // conditions therefore start at index 9, in condition order with the note number skipped.
        // For example, with conditions [customer, noteNumber, origin], customer is read at 9 and
        // origin at 10.
        int posToTakeObject = 9;
        for (int i = 0; i < noOfCond; i++) {
            if (i == saveIndexPackingNoteNumber) {
                continue;  // was already taken into account when the result set was fetched
            } else {
                setErrorMessageByConditionType(sc, rs, errorMsg, statusDescr, posToTakeObject, i);
                posToTakeObject++;
            }
        }
    }

    public int setParametersForBuInfo(PreparedStatement stmt, String sqlFilterProcessBUAndInternalBU, long acceptedProcessBU, long acceptedInternalProcessingBU, long acceptedInvoiceBU, Date refDate, int startBindingPosition)
            throws SQLException {
        // An empty string means the processBU/internal pair was not added to the statement, so
        // nothing is bound for it.
        if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
            stmt.setLong(startBindingPosition++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(startBindingPosition++, getSession().getCurrentBusinessUnit().getID());
        }
        if (acceptedProcessBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedProcessBU);
        }
        if (acceptedInternalProcessingBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedInternalProcessingBU);
        }
        if (acceptedInvoiceBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedInvoiceBU);
        }
        if (refDate != null) {
            stmt.setDate(startBindingPosition++, refDate);
        }
        return startBindingPosition;
    }

    public String addPlantDepartmentIdConditionToStatement(SelectionCriteria sc, String sqlStatement) {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("plantDepartment");
        // A condition with a null value is removed without adding a placeholder; the caller then
        // also sees a null value and binds nothing.
        if (co != null) {
            if (co.value != null) {
                sqlStatement += " AND A.PLANTDEPARTMENT_ID = ? ";
            }
            sc.removeCondition(co);
        }
        return sqlStatement;
    }

}
