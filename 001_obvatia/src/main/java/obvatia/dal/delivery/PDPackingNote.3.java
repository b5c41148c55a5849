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
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends obvatia.dal.PersistenceDelegate<PackingNote>
    implements IPDPackingNote {





  @Override
  @SuppressWarnings("unchecked")
  public ArrayList getDynamicCollectionForSearchField(SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList packingNotes = null;
    long languageID = getSession().getCurrentLanguage().getID();
    boolean oneRecordFound = false;
    String sqlFilterProcessBUAndInternalBU = "";

    try {
      con = Transaction.getConnection();
      //sets the possible statuses and origins
      String sqlStatus = getEquivalentORStatement("S.CODE", possibleStatuses, false);
      String sqlOrigins = getEquivalentORStatement("A.ORIGIN", possibleOrigins, false);
      String fixedColumns = "A.PACKINGNOTE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, A.DELIVERYDATE, A.STATUS_ID, "
          + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", D.DISTRIBUTIONPOINT_ID, D.DISTRIBUTIONPOINTNUMBER, C.DEPARTMENT_ID, C.DEPARTMENTNUMBER, B.CUSTOMER_ID, B.NAME, S.CODE SCODE, A.ORIGIN, A.REFERENCENUMBER, C.DESCRIPTION CDESCR, A.FREEOFCHARGEREASON_ID, B.CUSTOMERNUMBER,A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, "
          + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBUCODE, "
          + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBUCODE, "
          + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBUDESCR, "
          + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBUDESCR, "
          + "A.INVOICEBUSINESSUNIT_ID, (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID) INTVOICEBU, D.DESCRIPTION, H.DELIVERYPOINT_ID, H.CODE DPCODE, H.DESCRIPTION DPDESCR, A.BULKPACKINGNOTE_ID, A.CONSIGNMENTNOTE_ID, C.CONSIGNMENTNOTENUMBER, B.CONSIGNMENTNOTELEVEL ";
      
      StringBuilder sqlTables = new StringBuilder(
          " FROM PACKINGNOTE A left join CONSIGNMENTNOTE  C on C.CONSIGNMENTNOTE_ID = A.CONSIGNMENTNOTE_ID "
          + "  left outer join EMPLOYEE F on A.EMPLOYEE_ID = F.EMPLOYEE_ID "
          + ", CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S, DELIVERYPOINT H  ");
      StringBuilder sqlWhereStatement = new StringBuilder(
          " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
          + "AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
          + "AND C.CUSTOMER_ID = B.CUSTOMER_ID "
          + "AND S.STATUS_ID = A.STATUS_ID "
          + "AND H.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID ");
      
      if (sqlStatus != null) {
        sqlWhereStatement.append(" AND " + sqlStatus);
      }
      if (sqlOrigins != null) {
        sqlWhereStatement.append(" AND " + sqlOrigins);
      }

      SelectionCriteria.ConditionObject processBUCondition = null;
      SelectionCriteria.ConditionObject internalProcessingBUCondition = null;
      processBUCondition = sc.getConditionForField("processBU");
      internalProcessingBUCondition = sc.getConditionForField("internalProcessingBU");
      if (processBUCondition != null && internalProcessingBUCondition != null) {
        sqlFilterProcessBUAndInternalBU
            = " AND ( A.PROCESSBUSINESSUNIT_ID = ? "
            + "OR  A.INTERNALPROCESSINGBU_ID = ? ) ";

        // Both conditions are removed so getSQLWhere does not add them again as separate ANDed
        // filters; together they become one OR clause that keeps notes matching either BU.
        sc.removeCondition(processBUCondition);
        sc.removeCondition(internalProcessingBUCondition);
        sqlWhereStatement.append(sqlFilterProcessBUAndInternalBU);
      }

      //check for buAccepted conditions
      long acceptedProcessBU = -1;
      long acceptedInternalProcessingBU = -1;
      long acceptedInvoiceBU = -1;
      Date refDate = null;
      //filter on accepted process BU
      SelectionCriteria.ConditionObject condition = null;
      condition = sc.getConditionForField("filterAcceptedProcessBU");
      // The assignment inside the test stores the id even when it is not positive; such a value
      // leaves the condition in the criteria, adds no SQL and binds nothing, since only values
      // above zero are bound.
      if (condition != null && ((acceptedProcessBU = ((Long) condition.value).longValue()) > 0)) {
        sc.removeCondition(condition);
        sqlWhereStatement.append(" AND A.PROCESSBUSINESSUNIT_ID = ? ");
      }
      condition = sc.getConditionForField("filterAcceptedInternalProcessingBU");
      if (condition != null && ((acceptedInternalProcessingBU = ((Long) condition.value).longValue()) > 0)) {
        sc.removeCondition(condition);
        sqlWhereStatement.append(" AND A.INTERNALPROCESSINGBU_ID = ? ");
      }
      condition = sc.getConditionForField("filterAcceptedInvoiceBU");
      if (condition != null && ((acceptedInvoiceBU = ((Long) condition.value).longValue()) > 0)) {
        sc.removeCondition(condition);
        sqlWhereStatement.append(" AND A.INVOICEBUSINESSUNIT_ID = ? ");
      }

      condition = sc.getConditionForField("filterForHistoryConsult");
      if (condition != null) {
        refDate = (Date) condition.value;
        sc.removeCondition(condition);
        // Notes whose status code is 10 or 20 are kept only when delivered on or after the
        // reference date; all other statuses are kept regardless of date.
        sqlWhereStatement.append(" AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )");
      }

      //filter by processing or invoicing BU
      long filterForProcessingOrInvoiceingBU = -1;
      condition = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU"); //after filtering, the condition must be removed from the selection criteria
      if (condition != null) {
        // A zero or negative value still removes the condition, but no clause is added, so the
        // criterion is simply dropped instead of reaching the generic WHERE.
        if (((Long) condition.value) > 0) {
          filterForProcessingOrInvoiceingBU = ((Long) condition.value).longValue();
        }
        sc.removeCondition(condition);
      }
      if (filterForProcessingOrInvoiceingBU > 0) {
        sqlWhereStatement.append(" AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ");
      }

      long filterForProcessingOrInvoiceingOrInternalBU = -1;
      condition = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU"); //after filtering, the condition must be removed from the selection criteria
      if (condition != null) {
        // Unlike the previous filter, this checks for null before unboxing, so a null value drops
        // the criterion without a NullPointerException.
        if (condition.value != null) {
          filterForProcessingOrInvoiceingOrInternalBU = ((Long) condition.value).longValue();
        }
        sc.removeCondition(condition);
      }
      if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
        sqlWhereStatement.append(" AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ? OR A.INTERNALPROCESSINGBU_ID = ? ) ");
      }
      
      // filter by plant department
      Object plantDepartment = null;
      condition = sc.getConditionForField("plantDepartment");
      if (condition != null) {
        if (condition.value != null) {
          plantDepartment = condition.value;
          sqlWhereStatement.append(" AND A.PLANTDEPARTMENT_ID = ? ");
        }
        sc.removeCondition(condition);
      }
         
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlWhereStatement = sqlWhereStatement.append(" AND " + sqlWhere);
      }
      
      addToTables(sc, sqlTables);
      addToWhere(sc, sqlWhereStatement);

      StringBuilder sqlStatement = new StringBuilder();
      sqlStatement.append(sqlTables);
      sqlStatement.append(sqlWhereStatement);
      sqlStatement = sqlStatement.append(" ORDER BY A.NOTENUMBER ");
      // Ordering is fixed by the ORDER BY on the note number, so any column ordering in the
      // criteria is cleared before the dynamic SQL is prepared.
      sc.setOrderedColumns(null);
      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement.toString(), fixedColumns, "A.PACKINGNOTE_ID", this);
      // A scroll-insensitive, read-only cursor is requested, presumably for prepareDynamicSql's
      // row-load paging.
      stmt = con.prepareStatement(sqlToExecute, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      int startBindingPosition = 1;
      
      // Bind order must follow the order the WHERE fragments were appended: the combined
      // process/internal BU pair, the accepted process, internal and invoice BUs, and the history
      // reference date come first, then the processing/invoicing filters, then the plant
      // department, and only then the generic criteria. Reordering either the appends or these
      // calls shifts every later placeholder.
      startBindingPosition =  setParametersForBuInfo(stmt, sqlFilterProcessBUAndInternalBU, acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, refDate, startBindingPosition);

      startBindingPosition = setParametersForFiltersForProcessingBu(stmt, filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU, startBindingPosition);

      if (plantDepartment != null) {
        stmt.setObject(startBindingPosition++, plantDepartment);
      }

      // bind variables only of they exist
      if (sqlWhere != null) {
        // The generic criteria bind after all the fixed filter parameters, so startBindingPosition
        // must already point past them.
        doBindVariables(startBindingPosition, stmt, sc);
      }
      doBindRowLoadVariables(stmt, sc);

      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint; the list still grows with each row.
      packingNotes = new ArrayList<PackingNote>(rs.getFetchSize());
      // For a count query the first row holds the total in column 1, and the list returns that
      // single Long in place of packing notes.
      if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
        packingNotes.add(Long.valueOf(rs.getLong(1)));
        return packingNotes;
      }
      while (rs.next()) {
        long id = rs.getLong(1);
        PackingNote packingNote = new PackingNote(id);
        packingNote.setNoteNumber(rs.getLong(2));
        packingNote.setProductionDate(rs.getDate(3));
        packingNote.setDeliveryDate(rs.getDate(4));

        Status status = new Status(rs.getLong(5));
        status.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
        // Column 13 is the aliased S.CODE; the result indexes follow the position of fixedColumns,
        // where the status description subselect takes column 6.
        status.setCode(rs.getString(13));
        packingNote.setStatus(status);

        DistributionPoint dp = new DistributionPoint(rs.getLong(7));
        dp.setDistributionPointNumber(rs.getLong(8));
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
        // Column 16 is the description of the alias C, which after the comma join is DEPARTMENT,
        // since the later "DEPARTMENT C" overrides the earlier CONSIGNMENTNOTE alias of the same
        // name.
        packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(16));

        DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(28));
        deliveryPoint.setCode(rs.getString(29));
        deliveryPoint.setDescription(rs.getString(30));
        packingNote.setDeliveryPoint(deliveryPoint);

        setPackingNoteInfoAsResultSet(rs, customer, packingNote);
        packingNotes.add(packingNote);
        oneRecordFound = true;
      }

      // if no records were found display an error message if records for the
      // given packing note number were found and do not belong to a given condition
      if (!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("A.NOTENUMBER = ?") >= 0) {
        StringBuilder errorMsg = new StringBuilder("");
        try {
          //select all records for the given packing note number and add field
          // for status to the sql statement
          String newSql
                  = "SELECT distinct S.CODE, "
                  + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()))
                  + ", s.factorydescription, A.ORIGIN, A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, A.INVOICEBUSINESSUNIT_ID, "
                  + "A.DELIVERYDATE ";

          int noOfCond = sc.getNoConditions();
          int saveIndexPackingNoteNumber = 0;
          StringBuilder result = new StringBuilder("");
          // Finds which condition holds the note number, so its value can be bound to the single
          // placeholder of the diagnostic query; result collects extra select columns for the
          // other conditions.
          saveIndexPackingNoteNumber = determineIndexOfPackingNoteNumber(sc, noOfCond, saveIndexPackingNoteNumber, result);

          newSql = newSql + result.toString();
          String newSqlTables = " FROM PACKINGNOTE A, CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S ";
          String newSqlWhere = " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
                  + "AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
                  + "AND C.CUSTOMER_ID = B.CUSTOMER_ID "
                  + "AND S.STATUS_ID = A.STATUS_ID and " + getDBColumnByProperty("noteNumber") + " = ? ";
          newSql = newSql + newSqlTables + newSqlWhere;

          // The search statement is closed before being replaced; the finally block closes only
          // the last statement and result set.
          DbUtils.close(stmt);
          stmt = con.prepareStatement(newSql);
          stmt.setObject(1, sc.getValue(saveIndexPackingNoteNumber));
          rs = stmt.executeQuery();
          if (rs.next()) {
            String statusCode = rs.getString(1);
            String statusDescr = rs.getString(2);
            statusDescr = setStatusDescriptionForRs(rs, statusDescr);
            Integer origin = rs.getInt(4);
            // create error, loop the possible statuses
            buildErrorMessageForPossibleStatuses(possibleStatuses, errorMsg, statusCode, statusDescr);
            // check the business unit conditions
            buildErrorMessageByBusinessUnitConditions(possibleOrigins, rs, acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, errorMsg, origin);
            // check the filter conditions
            buildErrorMessageByFilters(rs, sqlFilterProcessBUAndInternalBU, refDate, filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU, errorMsg);

            // loop the searched fields in the selection criteria and search for each field its value in the queried row
            setErrorMessageForAllConditionTypes(sc, rs, errorMsg, noOfCond, saveIndexPackingNoteNumber, statusDescr);
          } else {
            // No note with this number exists at all, so the message says only that.
            errorMsg = new StringBuilder("\n - " + getResourceBundle().getString("msgPDCustomer16"));
          }

        } catch (Exception exx) {
          // A failure while building the diagnostics is handled here so the warning below is still
          // thrown, possibly with a partial message.
          ExceptionHandlerServer.handle(exx);
        }

        // The warning is thrown from inside the outer try, so it reaches the generic handler,
        // which returns null instead of an empty list.
        throw new WarningException(errorMsg.toString(), "");
      }

    } catch (ProcessCancelledException pce) {
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return packingNotes;
  }

  private void addToTables(SelectionCriteria sc, StringBuilder sqlTables) {
    ArrayList<Integer> visibleColumns = sc.getVisibleColumns();
    // Visible columns 12 and 13 need the plant department and transport article tables; addToWhere
    // must add the matching join conditions for the same indexes, or the comma join becomes a
    // cross product.
    if (visibleColumns.contains(12)) {
      sqlTables.append(", PLANTDEPARTMENT I ");
    }
    if (visibleColumns.contains(13)) {
      sqlTables.append(", TRANSPORTARTICLE J ");
    }
  }

  private void addToWhere(SelectionCriteria sc, StringBuilder sqlWhere) {
    ArrayList<Integer> visibleColumns = sc.getVisibleColumns();
    if (visibleColumns.contains(12)) {
      sqlWhere.append(" AND A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID ");
    }
    if (visibleColumns.contains(13)) {
      sqlWhere.append(" AND A.TRANSPORTARTICLE_ID = J.TRANSPORTARTICLE_ID ");
    }
  }

  
}
