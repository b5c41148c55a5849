package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Title : Data base persistent delegation - WearerEmployment.<br>
 * Description : WearerEmployment persistent delegation. <br>
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {
  /**
   * Returns the first available sequence
   * 
   * @param wearerID
   * @return int
   * @throws ServerArchipelException
   */
  @Override
  public int getFirstAvailableSequence(long wearerID)
      throws ServerArchipelException {
    Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      String sqlStatement;

      // Finds the highest sequence number that has no successor, meaning the end of the first run
      // of consecutive numbers counting upward. For example, with sequences 1, 2, 3, 5 the first
      // row is 3, so the method returns 4. The wearer ID is bound twice because the outer query
      // and the correlated subquery each take it.
      sqlStatement = "select WE.SEQUENCENUMBER" + "   from WEAREREMPLOYMENT WE"
          + "   where WE.WEARER_ID = ? and " + " not exists"
          + " (select WE_next.SEQUENCENUMBER" + "  from WEAREREMPLOYMENT WE_next"
          + "   where WE_next.WEARER_ID = ? and WE_next.SEQUENCENUMBER = WE.SEQUENCENUMBER + 1)" + " order by WE.SEQUENCENUMBER asc ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      stmt.setLong(2, wearerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        no = rs.getInt(1);

      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // With no employments, no stays 0 and the result is 1. If the query fails, the handler is
    // called and 1 is still returned unless the handler throws.
    return no + 1;
  }

  /**
   * Maps a property name to its database column.
   * @param property property
   * @return db column.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    // Maps selection-criteria field names to SQL columns. Some keys are compared in lower case and
    // some in camel case, so keys must match exactly. The EXTSRCH_ and EWIS_ keys return columns
    // with short aliases (w, l, dip, cc, wf, c, we, wy), so they only work in SQL that defines
    // those aliases.
    if ("wearer_id".equals(property)) {
      return "WEAREREMPLOYMENT.WEARER_ID";
    } else if (property.equals("wearerNumber")) {
      return "WEARER.WEARERNUMBER";
    } else if (property.equals("searchName")) {
      return "WEARER.SEARCHNAME";
    } else if (property.equals("fullName")) {
      return "WEARER.FULLNAME";
    } else if (property.equals("emblemName")) {
      return "WEARER.EMBLEMNAME";
    } else if ("wearer.customeremployeenumber".equals(property)) {
      return "WEARER.CUSTOMEREMPLOYEENUMBER";
    } else if ("wearer.sex".equals(property)) {
      return "WEARER.SEX";
    } else if (property.equals("myGender")) {
      return "WEARER.MYGENDER";
    } else if ("wearer.dummyforpool".equals(property)) {
      return "WEARER.DUMMYFORPOOL";
    } else if (property.equals("dateActive")) {
      return "WEARER.DATEACTIVE";
    } else if (property.equals("dateInactive")) {
      return "WEARER.DATEINACTIVE";
    } else if ("wearer.remark".equals(property)) {
      return "WEARER.REMARK";
    } else if ("wearer.flag_id".equals(property)) {
      return "WEARER.FLAG_ID";
    } else if ("flag.code".equals(property)) {
      return "FLAG.CODE";
    } else if ("weareremployment_id".equals(property)) {
      return "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID";
    } else if (property.equals("sequenceNumber")) {
      return "WEAREREMPLOYMENT.SEQUENCENUMBER";
    } else if ("department.department_id".equals(property)) {
      return "DEPARTMENT.DEPARTMENT_ID";
    } else if ("department.departmentnumber".equals(property)) {
      return "DEPARTMENT.DEPARTMENTNUMBER";
    } else if ("department.description".equals(property)) {
      return "DEPARTMENT.DESCRIPTION";
    } else if (property.equals("locker_id")) {
      return "LOCKER.LOCKER_ID";
    } else if (property.equals("bank")) {
      return "LOCKER.BANK";
    } else if (property.equals("locker")) {
      return "LOCKER.LOCKER";
    } else if ("garmentdispenser.garmentdispenser_id".equals(property)) {
      return "WEAREREMPLOYMENT.GARMENTDISPENSER_ID";
    } else if ("garmentdispenser.code".equals(property)) {
      return "GARMENTDISPENSER.CODE";
    } else if ("garmentdispenser.description".equals(property)) {
      return "GARMENTDISPENSER.DESCRIPTION";
    } else if ("wearerfunction.wearerfunction_id".equals(property)) {
      return "WEARERFUNCTION.WEARERFUNCTION_ID";
    } else if ("wearerfunction.code".equals(property)) {
      return "WEARERFUNCTION.CODE";
    } else if ("wearerfunction.description".equals(property)) {
      return "WEARERFUNCTION.DESCRIPTION";
    } else if ("weareremployment.distributionpoint_id".equals(property)) {
      return "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID";
    } else if ("weareremployment.deliverypoint_id".equals(property)) {
      return "WEAREREMPLOYMENT.DELIVERYPOINT_ID";
    } else if ("deliverypoint.code".equals(property)) {
      return "DELIVERYPOINT.Code";
    } else if ("deliverypoint.description".equals(property)) {
      return "DELIVERYPOINT.DESCRIPTION";
    } else if (property.equals("dispenseCredit")) {
      return "WEAREREMPLOYMENT.DISPENSECREDIT";
    } else if (property.equals("customer")) {
      return "WEARER.CUSTOMER_ID";
    } else if (property.equals("customerEmployeeNumber")) {
      return "WEARER.CUSTOMEREMPLOYEENUMBER";
    } else if (property.equals("WEGarmentsBudgetChangeDate")) {
      return "WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE";
    } else if (property.equals("WGarmentsBudgetChangeDate")) {
      return "WEARER.GARMENTSBUDGETCHANGEDATE";
      // FIXED EXT SEARCHES
    } else if (property.equals("EXTSRCH_ADMINNUMBER")) {
      return "w.customeremployeenumber";
    } else if (property.equals("EXTSRCH_BANK")) {
      return "l.bank";
    } else if (property.equals("EXTSRCH_CONSPOINTCODE")) {
      return "dip.distributionpointnumber";
    } else if (property.equals("EXTSRCH_CONSPOINTDESC")) {
      return "dip.description";
    } else if (property.equals("EXTSRCH_COSTCENTRE")) {
      return "cc.code";
    } else if (property.equals("EXTSRCH_DATEACTIVE")) {
      return "w.dateactive";
    } else if (property.equals("EXTSRCH_WEARERFULLNAME")) {
      return "w.fullname";
    } else if (property.equals("EXTSRCH_FUNCTIONCODE")) {
      return "wf.code";
    } else if (property.equals("EXTSRCH_FUNCTIONDESC")) {
      return "wf.description";
    } else if (property.equals("EXTSRCH_LOCKER")) {
      return "l.locker";
    } else if (property.equals("EXTSRCH_SEARCHNAME")) {
      return "w.searchname";
    } else if (property.equals("EXTSRCH_SEX")) {
      return "w.sex";
    } else if (property.equals("EXTSRCH_GENDER")) {
      return "w.mygender";
    } else if (property.equals("EXTSRCH_WEARERNUMBER")) {
      return "w.wearernumber";
    } else if (property.equals("EXTSRCH_CUSTOMER_ID")) {
      return "c.customer_id";
    } else if (property.equals("EXTSRCH_WEARER_ID")) {
      return "w.wearer_id";
    } else if (property.equals("EXTSRCH_WEAREREMPLOYMENT_ID")) {
      return "we.weareremployment_id";
    } else if (property.equals("EWIS_WearerInventory_ID")) {
      return "wy.wearerinventory_id";
    } else {
      // An unknown property fails fast here instead of producing SQL with an undefined column.
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  @Override
  protected String getErrorMessage(PersistentObject po) {
    WearerEmployment weareremployment = (WearerEmployment) po;
    return getResourceBundle().getString("WearerEmployment") + " " + weareremployment.getSequenceNumber();
  }

  @Override
  protected long getParentID(PersistentObject po) {
    WearerEmployment weareremployment = (WearerEmployment) po;
    return weareremployment.getWearer().getID();
  }

  /**
   * Dynamic select operation to WEAREREMPLOYMENT. (Creates WearerEmployment objects).
   * 
   * @param sc sc.
   * @return List of retrieved objects.
   * @throws ServerArchipelException Exception.
   */
  @Override
  public List dynamicGetCollection(SelectionCriteria sc)
      throws ServerArchipelException {
    Connection con = null;
    // Beyond the main query, a second statement is prepared once and reused per row for the
    // wearer's sequence range.
    PreparedStatement stmt = null;
    PreparedStatement stmtSeq = null;
    ResultSet rs = null;
    ResultSet rsSeq = null;
    ArrayList al = null;
    getSession().getCurrentLanguage().getID();

    try {
      con = obvatia.dal.Transaction.getConnection();

      // Only the FROM and WHERE parts are built here. prepareDynamicSql combines them with the
      // fixed columns and the WEAREREMPLOYMENT_ID key column.
      String sqlStatement = "  from WEAREREMPLOYMENT " + "  left outer join LOCKER "
          + "    on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID"
          + ",  WEARER" + ", DISTRIBUTIONPOINT" + ", DEPARTMENT"
          + "  where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID "
          + "   and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = "
          + "       DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
          + "   and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";
      String fixedColumns = " WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, "
          + "       WEAREREMPLOYMENT.WEARER_ID, " + "       WEARER.WEARERNUMBER, "
          + "       WEARER.SEARCHNAME, " + "       WEARER.FULLNAME, "
          + "       WEARER.EMBLEMNAME, " + "       WEARER.CUSTOMEREMPLOYEENUMBER, "
          + "       WEAREREMPLOYMENT.SEQUENCENUMBER, "
          + "       WEAREREMPLOYMENT.LOCKER_ID, " + "       LOCKER.LOCKER, "
          + "       LOCKER.BANK, " + "       WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, "
          + "       DEPARTMENT.DEPARTMENT_ID, " + "       DEPARTMENT.DESCRIPTION ";

      String sqlWhere = getSQLWhere(sc);
      // Concatenate to SQL statement
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER");
      // The fixed ORDER BY appended above makes the result order wearer number then sequence. The
      // ordered columns in the criteria are cleared before the SQL is prepared.
      sc.setOrderedColumns(null);
      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc,
          sqlStatement, fixedColumns, "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID",
          this);

      stmt = con.prepareStatement(sqlToExecute, ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);
      stmtSeq = con
          .prepareStatement(" SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER) "
              + " FROM WEAREREMPLOYMENT " + " WHERE WEAREREMPLOYMENT.WEARER_ID = ? ");
      // Filter variables are bound only when a where clause was generated. Row-load variables are
      // always bound afterwards, so their positions follow the filter binds.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());

      // For a count select, the list holds a single Long. If no row comes back, the code falls
      // through to the normal loop, which finds nothing.
      if (isCountSelect(sc)) {
        if (rs.next()) {
          al.add(Long.valueOf(rs.getLong(1)));
          return al;
        }
      }

      boolean oneRecordFound = false;
      // check if at least one record was selected
      while (rs.next()) {
        oneRecordFound = true;
        int i = 1;
        // The column order read below must match fixedColumns exactly, because values are read by
        // a running position index.
        WearerEmployment weareremployment = new WearerEmployment(rs.getLong(i++));

        long wearerId = rs.getLong(i++);

        Wearer wearer = new Wearer(wearerId);
        wearer.setWearerNumber(rs.getLong(i++));
        wearer.setSearchName(rs.getString(i++));
        wearer.setFullName(rs.getString(i++));
        wearer.setEmblemName(rs.getString(i++));
        wearer.setCustomerEmployeeNumber(rs.getString(i++));
        weareremployment.setWearer(wearer);

        weareremployment.setSequenceNumber(rs.getShort(i++));

        // without a locker, its locker and bank columns are skipped
        long lockerID = rs.getLong(i++);
        // A null LOCKER_ID comes from the left outer join. Skipping two positions keeps the index
        // aligned past the LOCKER and BANK columns.
        if (rs.wasNull()) {
          weareremployment.setLocker(null);
          i += 2;
        } else {
          Locker locker = new Locker(lockerID);
          locker.setLocker(rs.getString(i++));
          locker.setBank(rs.getString(i++));
          weareremployment.setLocker(locker);
        }

        DistributionPoint dp = new DistributionPoint(rs.getLong(i++));

        Department department = new Department(rs.getLong(i++));
        department.setDescription(rs.getString(i++));
        dp.setDepartment(department);
        weareremployment.setDistributionPoint(dp);

        // For each row, the wearer's minimum and maximum employment sequence is queried
        // separately. This is one extra query per returned row.
        stmtSeq.setLong(1, wearerId);
        rsSeq = stmtSeq.executeQuery();
        if (rsSeq.next()) {
          weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1));
          weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2));
        }

        al.add(weareremployment);

      }
      if (!oneRecordFound) {
        // check for wrongly entered field
        if (sqlWhere != null && sqlWhere.indexOf("WEARER.WEARERNUMBER = ?") >= 0) {

          String errorMsg = "";
          String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";

          int noOfCond = sc.getNoConditions();
          int saveIndexWearerNumber = -1;
          int saveIndexCustomerID = -1;
          int saveSequenceNumber = -1;

          StringBuilder builder = new StringBuilder(newSql);

          // The three key fields are remembered by index. Every other condition adds its column to
          // the select list in condition order. If a key field is absent, its index stays -1 when
          // the value is bound below.
          for (int i = 0; i < noOfCond; i++) {

            if (sc.getField(i).equals("wearerNumber")) {
              saveIndexWearerNumber = i;
            } else if (sc.getField(i).equals("customer")) {
              saveIndexCustomerID = i;
            } else if (sc.getField(i).equals("sequenceNumber")) {
              saveSequenceNumber = i;
            } else {
              ABSStringUtils.concatenateStringsToStringBuilder(builder,
                  new String[] {", ", getDBColumnByProperty(sc.getField(i))});
            }
          }

          newSql = builder.toString();
          String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
          String newSqlWhere = " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID"
              + " and "
              + " WEARER.WEARERNUMBER = ?"
              + " and WEARER.CUSTOMER_ID = ?"
              + " and "
              + " WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";

          newSql = newSql + newSqlTables + newSqlWhere;
          // The original statement is closed before the variable is reused. Otherwise it would
          // never be closed, because the finally block only closes the current stmt.
          DbUtils.close(stmt);
          stmt = con.prepareStatement(newSql);
          stmt.setObject(1, sc.getValue(saveIndexWearerNumber));
          stmt.setObject(2, sc.getValue(saveIndexCustomerID));
          stmt.setObject(3, sc.getValue(saveSequenceNumber));
          rs = stmt.executeQuery();
          if (rs.next()) {
            // check each condition, if wrong - build an error string
            int posToTakeObject = 2;
            for (int i = 0; i < noOfCond; i++) {
              if (sc.getField(i).equals("wearerNumber")) {
                // do nothing
              } else if (sc.getField(i).equals("customer")) {
                // do nothing
              } else if (sc.getField(i).equals("sequenceNumber")) {
                // do nothing
              } else {
                if (sc.getField(i).equals("dateActive")) {
                  Date dbObj = rs.getDate(posToTakeObject);
                  if (!realValueMatchWantedValue(sc.getRelOperator(i),
                      sc.getValue(i), dbObj)) {
                    errorMsg += "\n - "
                        + getResourceBundle().getString("msgPDWearer1")
                        + " " + dbObj;
                  }
                } else if ("wearer.dummyforpool".equals(sc.getField(i))) {
                  String dbObj = rs.getString(posToTakeObject);
                  if (!realValueMatchWantedValue(sc.getRelOperator(i),
                      sc.getValue(i), dbObj)) {
                    errorMsg += "\n - "
                        + getResourceBundle().getString("msgPDWearer4");
                  }
                } else if (sc.getField(i).equals("dateInactive")) {
                  Date dbObj = rs.getDate(posToTakeObject);
                  if (!realValueMatchWantedValue(sc.getRelOperator(i),
                      sc.getValue(i), dbObj)) {
                    errorMsg += "\n - "
                        + getResourceBundle().getString("msgPDWearer5")
                        + " " + dbObj;
                  }
                } else {
                  if (!realValueMatchWantedValue(sc.getRelOperator(i),
                      sc.getValue(i), rs.getObject(posToTakeObject))) {
                    errorMsg += "\n -  "
                        + getResourceBundle().getString("msgPDCustomer15")
                        + " " + getDBColumnByProperty(sc.getField(i)) + ":"
                        + rs.getObject(posToTakeObject);
                  }
                }
                posToTakeObject++;
              }
            }

          } else {
            // No employment exists for that wearer number, customer and sequence, so a single
            // message is produced.
            errorMsg += "\n - "
                + getResourceBundle().getString("msgPDWearer3");
          }
          // A warning is thrown even when every other condition matched, in which case the message
          // is empty. It is caught below and passed to the exception handler, and the method then
          // returns null.
          throw new WarningException(errorMsg, "");
        }
      }

    } catch (ProcessCancelledException pce) {
      // no problem
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      try {
        DbUtils.close(rs, stmt);
        if (rsSeq != null) {
          rsSeq.close();
        }
        if (stmtSeq != null) {
          stmtSeq.close();
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }
}
