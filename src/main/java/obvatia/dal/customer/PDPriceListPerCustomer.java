/*
 * Reads and writes rows of the PRICELISTPERCUSTOMER table and answers existence and priority
 * questions about them, mostly with one prepared statement per call. Each row links a customer to
 * a price type, a priority, an active date range and, optionally, a general price list. Most
 * methods take their connection from Transaction.getConnection(), so their work joins the caller's
 * transaction, and they pass database errors to ExceptionHandlerServer.handle. Loading goes from a
 * link to its customer and its general price list, and for usage 1 lists on to the contract price
 * list found through CONTRACTCUSTOMER and CONTRACTPRICELIST. Batch methods copy, move or delete a
 * master account's list on its sub customers and report progress to a listener and a log. A
 * ratification group lists customer prices whose start date equals the maximum date, then confirms
 * or deletes them in the price table chosen by list type.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.PriceUpdates;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The statements passed to create, store and loadInfo must be prepared from CREATE, STORE and
 * LOAD. Each of these methods binds parameters and reads columns in exactly the order those
 * strings list them.
 */
@Repository
public final class PDPriceListPerCustomer extends PersistenceDelegate<PriceListPerCustomer> implements IPDPriceListPerCustomer {

  // Injected variables
  private IPDContractCustomer pdContractCustomer;
  /**
   * Queried for licensed modules. getCollection uses three module flags to decide whether
   * insurance-type links are kept. existsCustomerSpecificPrice picks the image care price table
   * when that module is present.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
  // Query for the contract price list of a customer
  private static final String sqlStatementCPL =
    "SELECT C.CONTRACT_ID, C.CODE, C.DESCRIPTION, CPL.CONTRACTPRICELIST_ID, CPL.AGREED " +
      " FROM CONTRACT C, CONTRACTCUSTOMER CC, CONTRACTPRICELIST CPL " +
      " WHERE C.CONTRACT_ID = CC.CONTRACT_ID AND CC.CUSTOMER_LINK_ID = ? AND " +
      " CC.STARTDATE <= ? AND CC.ENDDATE > ? AND " +
      " CPL.GENERALPRICELIST_ID = ? AND CPL.CONTRACT_ID = CC.CONTRACT_ID AND " +
      " CPL.STARTDATE <= ? and CPL.ENDDATE > ? ";

  /**
   * Fills the inherited SQL templates for each instance. The column and placeholder order in each
   * string is what create, store, loadInfo and addPriceListOfMA rely on when they bind by
   * position.
   */
  public PDPriceListPerCustomer() {
    // Twelve placeholders from getParams(12), one per listed column. create binds them 1 to 12 in
    // this order, and addPriceListOfMA reuses the string with explicit positions.
    CREATE =
    	"insert into PRICELISTPERCUSTOMER (pricelistpercustomer_id, customer_id, pricetype, " +
    	"generalpricelist_id, priority, dateactive, dateinactive, systemuser_id, timestamp, " +
    	"priceIndexCode, priceUpdateLockDate, pricecoefficient) values (" + getParams(12) + ")";

    // Selects eleven table columns, then a derived twelfth column, then the price coefficient as
    // column 13. The sub select finds a row only when the customer's MASTERACCOUNT flag is not 1
    // and the master account has a list with the same price type, priority and general price list.
    // loadInfo turns a non-null value there into the inherit flag.
    LOAD =
    	"select A.PRICELISTPERCUSTOMER_ID, A.CUSTOMER_ID, A.PRICETYPE, A.GENERALPRICELIST_ID, " +
    	"A.PRIORITY, A.DATEACTIVE, A.DATEINACTIVE, A.SYSTEMUSER_ID, A.TIMESTAMP, a.priceIndexCode, " +
    	"a.priceUpdateLockDate, (SELECT PLC.PRICELISTPERCUSTOMER_ID FROM PRICELISTPERCUSTOMER  PLC WHERE " +
    	"  PLC.CUSTOMER_ID = C.MASTERACCOUNT_ID AND " +
    	"  C.MASTERACCOUNT <> 1 AND " +
    	"  PLC.PRICETYPE = A.PRICETYPE AND PLC.PRIORITY = A.PRIORITY AND PLC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID ), " +
    	"A.PRICECOEFFICIENT " +
    	"from PRICELISTPERCUSTOMER A , CUSTOMER C where A.PRICELISTPERCUSTOMER_ID = ? and A.CUSTOMER_ID = C.CUSTOMER_ID ";

    // Also used directly by deletePriceListOfMA to remove each sub customer's matching list.
    REMOVE = "delete from PRICELISTPERCUSTOMER where pricelistpercustomer_id = ?";

    // The key is the twelfth and last placeholder, after the eleven columns being written, which
    // is why store binds obj.getID() last.
    STORE =
    	"update PRICELISTPERCUSTOMER set CUSTOMER_ID = ?, PRICETYPE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?," +
    	" DATEACTIVE = ?, DATEINACTIVE= ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, priceIndexCode = ?," +
    	" priceUpdateLockDate = ?, pricecoefficient = ? where PRICELISTPERCUSTOMER_ID = ? ";

    // Locks the row for the rest of the transaction with for update and returns the last user and
    // timestamp stored on it.
    LOCK_AND_GET_UPD_INFO =
    	"select systemuser_id, timestamp from PRICELISTPERCUSTOMER where pricelistpercustomer_id = ? for update ";

    TABLENAME = "PRICELISTPERCUSTOMER";
    TABLENAME_ID = "PRICELISTPERCUSTOMER_ID";
  }

  /**
   * create PriceListPerCustomer
   * @param stmt PreparedStatement
   * @param obj Object
   * @param sysUserID long
   * @throws Exception
   * @return long
   */
  public long create(PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID) throws Exception {
    // Binds all twelve CREATE placeholders from the object and returns the new key. The cast has
    // no effect because the parameter already has this type.
    PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer)obj;

    long id = 0;
    // The key is drawn from the table's ID source and stored into obj before the insert runs, so
    // after a failed insert the object still holds the new ID.
    id = getTableNextID(Transaction.getConnection(), "PRICELISTPERCUSTOMER");
    stmt.setLong(1, id);
    obj.setID(id);

    int idx = 1;
    stmt.setLong(idx++, priceListPerCustomer.getID());
    stmt.setLong(idx++, priceListPerCustomer.getCustomer().getID());
    stmt.setShort(idx++, priceListPerCustomer.getPriceType());
    // A link without a general price list is customer specific and stores SQL NULL in
    // GENERALPRICELIST_ID. Other queries here find such rows with is null or nvl(..., 0) = 0.
    if (priceListPerCustomer.getGeneralPriceList() == null) {
      stmt.setNull(idx++, java.sql.Types.NUMERIC);
    }
    else {
      stmt.setLong(idx++, priceListPerCustomer.getGeneralPriceList().getID());
    }
    stmt.setShort(idx++, priceListPerCustomer.getPriority());
    stmt.setDate(idx++, priceListPerCustomer.getDateActive());
    stmt.setDate(idx++, priceListPerCustomer.getDateInactive());
    stmt.setLong(idx++, sysUserID);
    // TIMESTAMP always gets the server's current time at insert, not a value taken from the
    // object.
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    stmt.setString(idx++, priceListPerCustomer.getPriceIndexCode());
    stmt.setDate(idx++, priceListPerCustomer.getPriceUpdateLockDate());
    // This is the last placeholder, so idx is not incremented.
    stmt.setDouble(idx, priceListPerCustomer.getPriceCoefficient());
    stmt.execute();

    return priceListPerCustomer.getID();
  }

  /**
   * Writes every editable column of an existing row from obj, binding the eleven SET values and
   * then the key as placeholder 12. The row is stamped with sysUserID and the current time.
   */
  public void store(PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID) throws Exception {
    PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer)obj;

    int idx = 1;
    stmt.setLong(idx++, priceListPerCustomer.getCustomer().getID());
    stmt.setShort(idx++, priceListPerCustomer.getPriceType());
    if (priceListPerCustomer.getGeneralPriceList() == null) {
      stmt.setNull(idx++, java.sql.Types.NUMERIC);
    }
    else {
      stmt.setLong(idx++, priceListPerCustomer.getGeneralPriceList().getID());
    }
    stmt.setShort(idx++, priceListPerCustomer.getPriority());
    stmt.setDate(idx++, priceListPerCustomer.getDateActive());
    stmt.setDate(idx++, priceListPerCustomer.getDateInactive());
    stmt.setLong(idx++, sysUserID);
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    stmt.setString(idx++, priceListPerCustomer.getPriceIndexCode());
    stmt.setDate(idx++, priceListPerCustomer.getPriceUpdateLockDate());
    stmt.setDouble(idx++, priceListPerCustomer.getPriceCoefficient());
    stmt.setLong(idx++, obj.getID());

    // executeUpdate returns the number of changed rows. Zero means no row has this ID, which is
    // raised as a NO_DATA_FOUND SQLException so callers can treat it as a missing record.
    int rows = stmt.executeUpdate();

    if (rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
  }

  /**
   * Fills obj from the LOAD query for obj's ID, reading LOAD's columns with one running index. A
   * missing row raises a NO_DATA_FOUND SQLException, and the result set is closed in every case.
   */
  public void loadInfo(PreparedStatement stmt, PriceListPerCustomer obj) throws Exception {
    ResultSet rs = null;
    try {
      int idx = 1;
      PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer)obj;
      // After this bind idx is 2, so the first read below takes CUSTOMER_ID from column 2. The
      // row's key in column 1 is skipped because obj already holds it.
      stmt.setLong(idx++, priceListPerCustomer.getID());

      rs = stmt.executeQuery();

      if (rs.next()) {
        priceListPerCustomer.setCustomer(new Customer(rs.getLong(idx++)));
        priceListPerCustomer.setPriceType(rs.getShort(idx++));
        // wasNull must be called right after getLong, because getLong returns 0 for NULL. A NULL
        // general price list becomes a null reference rather than a list with ID 0.
        long generalPriceID  = rs.getLong(idx++);
        priceListPerCustomer.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceID));
        priceListPerCustomer.setPriority(rs.getShort(idx++));
        priceListPerCustomer.setDateActive(rs.getDate(idx++));
        priceListPerCustomer.setDateInactive(rs.getDate(idx++));
        priceListPerCustomer.setSystemUserID(rs.getLong(idx++));
        priceListPerCustomer.setTimestamp(rs.getTimestamp(idx++));
        priceListPerCustomer.setPriceIndexCode(rs.getString(idx++));
        priceListPerCustomer.setPriceUpdateLockDate(rs.getDate(idx++));
        // Column 12 is the master account's matching list ID. Only whether it is NULL matters, so
        // the value itself is discarded.
        rs.getLong(idx++); // is inherit MA price list
        priceListPerCustomer.setInheritMAPriceList(!rs.wasNull());
        // Column 13 is the last column, so it is read without incrementing idx.
        priceListPerCustomer.setPriceCoefficient(rs.getDouble(idx));
      }
      else {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Completes a loaded link with its customer and general price list details. It then loads the
   * contract price list valid on the link's start date and, if one exists, the contract customer
   * record for that contract and this customer. Customer-specific links stop once the customer is
   * loaded.
   */
  public void loadDetails(PriceListPerCustomer obj) throws ServerArchipelException {
    PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer)obj;
    genericLoadInfo(priceListPerCustomer.getCustomer());
    if (priceListPerCustomer.getGeneralPriceList() != null) {
      genericLoadInfo(priceListPerCustomer.getGeneralPriceList());
      // Runs for every general list whatever its usage, and replaces any contract price list
      // already set on it with the query result, which may be null.
      loadContractListPerCustomer(priceListPerCustomer);

      if (priceListPerCustomer.getGeneralPriceList().getContractPriceList() != null) {
        // The contract customer is looked up by contract ID and customer ID through
        // pdContractCustomer.getUnique, which fills the passed object. The object is then attached
        // to the contract price list.
        ContractCustomer contractCustomer = new ContractCustomer();
        contractCustomer.setContractID(priceListPerCustomer.getGeneralPriceList().getContractPriceList().getContract().getID());
        contractCustomer.setCustomerID(priceListPerCustomer.getCustomer().getID());
        pdContractCustomer.getUnique(contractCustomer);
        priceListPerCustomer.getGeneralPriceList().getContractPriceList().setContractCustomer(contractCustomer);
      }
    }
  }

   /**
    * Loads all matching links without limiting them to those active today.
    */
   public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
     return getCollection(sc, false);
   }

   /**
    * Loads the contract price list, which is related to a price list per customer.
    * @param priceListPerCustomer PriceListPerCustomer
    * @throws ServerArchipelException
    */
    protected void loadContractListPerCustomer(PriceListPerCustomer priceListPerCustomer)
        throws ServerArchipelException {
      // The class-level contract price list query is prepared on each call and closed in finally.
      PreparedStatement stmtCPL = null;
      try {
        Connection con = Transaction.getConnection();
        stmtCPL = con.prepareStatement(sqlStatementCPL);
        // The lookup uses the customer ID, the link's DATEACTIVE and the general price list ID. A
        // null result clears the contract price list on the general list.
        priceListPerCustomer.getGeneralPriceList().setContractPriceList(getContractPriceList(stmtCPL, priceListPerCustomer.getCustomer().getID(), priceListPerCustomer.getDateActive(), priceListPerCustomer.getGeneralPriceList().getID()));
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(stmtCPL);
      }
    }

  /**
   * Builds the list query from fixed columns plus the caller's selection criteria. onlyActive
   * limits it to links active today for active customers. Links are returned ordered by customer
   * number, priority and start date, and the result stays null if an error is handled before the
   * list exists.
   */
  public ArrayList getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtCPL = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;

    // Module flags are read once per call, before the loop. They decide below whether price type 9
    // links of customers with insurance price type 0 are dropped.
    boolean hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE); 
    boolean hasCustomerInsurancePriceProduct = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERINSURANCEPRICEPRODUCT);
    boolean hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    
    try {
      // Same text as the class constant. It is prepared once here and reused for every row that
      // needs a contract price list, so each row only rebinds its six parameters.
      String sqlStatementCPL =
        "SELECT C.CONTRACT_ID, C.CODE, C.DESCRIPTION, CPL.CONTRACTPRICELIST_ID, CPL.AGREED " +
          " FROM CONTRACT C, CONTRACTCUSTOMER CC, CONTRACTPRICELIST CPL " +
          " WHERE C.CONTRACT_ID = CC.CONTRACT_ID AND CC.CUSTOMER_LINK_ID = ? AND " +
          " CC.STARTDATE <= ? AND CC.ENDDATE > ? AND " +
          " CPL.GENERALPRICELIST_ID = ? AND CPL.CONTRACT_ID = CC.CONTRACT_ID AND " +
          " CPL.STARTDATE <= ? and CPL.ENDDATE > ? ";

      stmtCPL = con.prepareStatement(sqlStatementCPL);

      // Column positions matter: 1 to 11 are link columns, 12 to 16 are customer columns, and 17
      // is the master account sub select, read by number further down.
      String sqlColumns =
        "SELECT A.PRICELISTPERCUSTOMER_ID, A.CUSTOMER_ID, A.PRICETYPE, A.GENERALPRICELIST_ID, " +
        " A.PRIORITY, A.DATEACTIVE, A.DATEINACTIVE, " +
        " A.SYSTEMUSER_ID, A.TIMESTAMP, A.priceIndexCode, A.priceUpdateLockDate, " +
        " C.CUSTOMERNUMBER, C.NAME, C.INSURANCEPRICETYPE, " +
        " C.MASTERACCOUNT_ID, C.INHERITMAPRICELIST , " +
        " (SELECT PLC.PRICELISTPERCUSTOMER_ID FROM PRICELISTPERCUSTOMER  PLC WHERE  " +
        " PLC.CUSTOMER_ID = C.MASTERACCOUNT_ID AND  " +
        " C.MASTERACCOUNT <> 1 AND  " +
        " PLC.PRICETYPE = A.PRICETYPE AND PLC.PRIORITY = A.PRIORITY AND PLC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID ) ";
      String sqlTables =
        " FROM PRICELISTPERCUSTOMER A , CUSTOMER C ";
      // This join condition is always present, so every further condition must be appended with
      // AND.
      String whereCondition = " C.CUSTOMER_ID = A.CUSTOMER_ID ";

      if (onlyActive) {
        // These two placeholders come before any placeholder from the selection criteria, so they
        // are bound first and the criteria start at the next index.
        whereCondition = whereCondition.concat(" AND ? between A.DATEACTIVE AND A.DATEINACTIVE AND C.ACTIVE = ? ");
      }

      // getSQLWhere returns null when the criteria add no condition. The WHERE clause then holds
      // only the fixed join and the optional activity test.
      String sqlWhere = getSQLWhere(sc);
      sqlStatement = sqlColumns + sqlTables;
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat("WHERE " + whereCondition + " AND " + sqlWhere);
      else
        sqlStatement = sqlStatement.concat("WHERE " + whereCondition);

      sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, A.PRIORITY, A.DATEACTIVE ");
      stmt = con.prepareStatement(sqlStatement);

      // With onlyActive the criteria variables start at index 3, otherwise at 1. doBindVariables
      // receives that index so its bindings line up with the appended WHERE text.
      int index = 1;
      if (onlyActive) {
        // Today's date must lie between DATEACTIVE and DATEINACTIVE. SQL between includes both
        // ends.
        stmt.setDate(index++, new Date(System.currentTimeMillis()));
        stmt.setString(index++, "Y");
      }
      if (sqlWhere != null)
        doBindVariables(index, stmt, sc);

      rs = stmt.executeQuery();
      // The fetch size serves only as the starting capacity; the list grows as rows are added.
      resultArrayList = new ArrayList(rs.getFetchSize());
      PriceListPerCustomer priceListPerCustomer = null;
      Customer customer = null;

      int idx = 1;
      // Rows sharing a general price list with a usage other than 1 also share one GeneralPriceList
      // instance. A change to one list's object is therefore seen by every row that uses the same ID.
      Map<Long, GeneralPriceList> generalPriceListByIdCache = new HashMap<Long, GeneralPriceList>();
      while (rs.next()) {
        // idx is reset for each row because the reads below advance it from column 1.
        idx = 1;
        priceListPerCustomer = new PriceListPerCustomer(rs.getLong(idx++));
        customer = new Customer(rs.getLong(idx++));
        priceListPerCustomer.setPriceType(rs.getShort(idx++));
        long generalPriceID  = rs.getLong(idx++);
        priceListPerCustomer.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceID));
        priceListPerCustomer.setPriority(rs.getShort(idx++));
        priceListPerCustomer.setDateActive(rs.getDate(idx++));
        priceListPerCustomer.setDateInactive(rs.getDate(idx++));
        priceListPerCustomer.setSystemUserID(rs.getLong(idx++));
        priceListPerCustomer.setTimestamp(rs.getTimestamp(idx++));
        priceListPerCustomer.setPriceIndexCode(rs.getString(idx++));
        priceListPerCustomer.setPriceUpdateLockDate(rs.getDate(idx++));
        // customer section
        customer.setNumber(rs.getLong(idx++));
        customer.setName(rs.getString(idx++));
        // After this read idx is 15. The next column actually used is 17, fetched by its number
        // further down.
        int insuranceType = rs.getInt(idx++);

        // Without the insurance related modules, price type 9 lists of customers with insurance type 0 are skipped
        if(hasImageCare || hasCustomerInsurancePriceProduct || hasBudgetProtection || priceListPerCustomer.getPriceType() != 9 || insuranceType != 0)
          priceListPerCustomer.setCustomer(customer);
        else
          continue;
        
        if (priceListPerCustomer.getGeneralPriceList() != null) {
          // Each general price list is loaded only once, except lists with usage 1, which carry a
          // per-row contract price list and so get their own instance
          if (!generalPriceListByIdCache.containsKey(priceListPerCustomer.getGeneralPriceList().getID()))
          {
            // On the first occurrence of an ID, the row's own object is loaded from the database
            // and becomes the cached instance.
            genericLoadInfo(priceListPerCustomer.getGeneralPriceList());
            generalPriceListByIdCache.put(priceListPerCustomer.getGeneralPriceList().getID(), priceListPerCustomer.getGeneralPriceList());
          }
          else if (generalPriceListByIdCache.get(priceListPerCustomer.getGeneralPriceList().getID()).getUsage() == 1) {
            genericLoadInfo(priceListPerCustomer.getGeneralPriceList());
          }
          else {
            // Otherwise the row's freshly created object is dropped and the cached, already loaded
            // instance is shared.
            priceListPerCustomer.setGeneralPriceList(generalPriceListByIdCache.get(priceListPerCustomer.getGeneralPriceList().getID()));
          }

          // Example: two customers on the same usage 1 list each get their own GeneralPriceList.
          // Each holds the contract price list valid for that customer's ID and DATEACTIVE, which
          // is null when no contract matches.
          if (priceListPerCustomer.getGeneralPriceList().getUsage() == 1) {
            priceListPerCustomer.getGeneralPriceList().setContractPriceList(getContractPriceList(stmtCPL, customer.getID(), priceListPerCustomer.getDateActive(), priceListPerCustomer.getGeneralPriceList().getID()));
          }
        }
        // Column 17 is read by fixed position, independent of idx. A non-null master account list
        // ID marks the link as inheriting that list.
        rs.getLong(17); // is inherit MA price list
        priceListPerCustomer.setInheritMAPriceList(!rs.wasNull());
        resultArrayList.add(priceListPerCustomer);
      }
    } catch (ServerArchipelException | SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Both statements and the result set are closed whether or not the loop finished.
      DbUtils.close(rs, stmt);
      DbUtils.close(stmtCPL);
    }
    return resultArrayList;
  }

  /**
   * Reports whether the customer has at least one customer-specific price line of the given list
   * type, by counting rows in the price table for that type. Types without a case below return
   * true without querying. After a handled error the result stays false.
   */
  public boolean existsCustomerSpecificPrice(long customerId, int priceListType) throws ServerArchipelException {
    boolean exists = false;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = null;
      String tableName = null;
      switch (priceListType) {
        case 1:
        case 2:
          // Types 1 and 2 share the same join through PRODUCTLISTPERCUSTOMER and differ only in
          // the table: 2 counts CUSTOMERRENTPRICE and 1 counts CUSTOMERWASHPRICE.
          String tableWashOrRent = priceListType == 2 ? "CUSTOMERRENTPRICE" : "CUSTOMERWASHPRICE";
          sqlStatement = 
            "select count(P." + tableWashOrRent + "_ID)\n" +
            "  from " + tableWashOrRent + " P\n" +
            "  join PRODUCTLISTPERCUSTOMER PC\n" +
            "    on P.PRODUCTLISTPERCUSTOMER_ID = PC.PRODUCTLISTPERCUSTOMER_ID\n" +
            "   and PC.CUSTOMER_ID = ?";
          break;
        case 3:
          // For types 3, 4 and 6 only the table name is chosen here; the shared count statement is
          // built after the switch.
          tableName = "CUSTOMERREPLACEMENTPRICE"; 
          break;
        case 4:
          tableName = "CUSTOMERSALESPRICE";
          break;
        case 5:
          sqlStatement = 
            "select count(P.CUSTOMERWEIGHTPRICE_ID)\n" +
            "  from CUSTOMERWEIGHTPRICE P\n" +
            "  join WEIGHINGCATEGPERCUSTOMER W\n" +
            "    on P.WEIGHINGCATEGPERCUSTOMER_ID = W.WEIGHINGCATEGPERCUSTOMER_ID\n" +
            "   and W.CUSTOMER_ID = ?";
          break;
        case 6:
          tableName = "CUSTOMERREPAIRPRICE"; 
          break;
        case 7:
          sqlStatement = 
            "select count(ETLP.EMBLEMTEMPLATELINEPRICE_ID)\n" +
            "  from EMBLEMTEMPLATELINEPRICE ETLP\n" +
            "  join EMBLEMTEMPLATELINE ETL\n" +
            "    on ETLP.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID\n" +
            "  join EMBLEMTEMPLATE ET\n" +
            "    on ETL.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
            " where ET.CUSTOMER_ID = ?";
          break;
        case 9:
          // With the Image Care module the price lines are defined in CUSTOMERIMAGECAREPRICE.
          tableName = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE) ? "CUSTOMERIMAGECAREPRICE" : "CUSTOMERINSURANCEPRICE";
          // Because tableName is also set for this case, the statement built after the switch
          // replaces this one with the same count on the same table.
          sqlStatement = " select count(" + tableName + "_ID) from " + tableName + " where CUSTOMER_ID = ?";
          break;
        case 10:
          sqlStatement =
            "select count(SPECIALCHARGE_ID)\n" +
            "  from CUSTOMERSPECIALCHARGEPRICE\n" +
            " where CUSTOMER_ID = ?"; 
          break;
        case 13:
          sqlStatement =
            "select count(CCRP.CUSTOMERCONTAINERRENTPRICE_ID)\n" +
            " from CUSTOMERCONTAINERRENTPRICE CCRP\n" +
            " join CONTAINERBILLPERCUSTOMER CBC\n" +
            " on CCRP.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n" +
            " where CBC.CUSTOMER_ID = ?"; 
          break;
        case 14:
          sqlStatement =
            "select count(CCDP.CUSTOMERCONTAINERDELPRICE_ID)\n" +
            " from CUSTOMERCONTAINERDELPRICE CCDP\n" +
            " join CONTAINERBILLPERCUSTOMER CBC\n" +
            " on CCDP.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n" +
            " where CBC.CUSTOMER_ID = ?"; 
          break;
        case 15:
          sqlStatement =
            "select count(CCRC.CUSTOMERCONTAINERRETCREDIT_ID)\n" +
            "  from CUSTOMERCONTAINERRETCREDIT CCRC\n" +
            "  join CONTAINERBILLPERCUSTOMER CBC\n" +
            "    on CCRC.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n" +
            " where CBC.CUSTOMER_ID = ?"; 
          break;
        case 16:
          sqlStatement = "select count(CUSTOMERSERVICEEVENTPRICE_ID) from CUSTOMERSERVICEEVENTPRICE where CUSTOMER_ID = ?";
          break;
      }
      // Shared form for tables that hold CUSTOMER_ID directly. For type 4 it gives SELECT
      // COUNT(CUSTOMERSALESPRICE_ID) FROM CUSTOMERSALESPRICE WHERE CUSTOMER_ID = ?.
      if (tableName != null) {
        sqlStatement = "SELECT COUNT(" + tableName + "_ID) FROM " + tableName + " WHERE CUSTOMER_ID = ?";
      }
      // A null statement means the type has no case above, for example 8, 11 or 12, and such types
      // are answered with true.
      if (sqlStatement == null)
        return true;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerId);
      rs = stmt.executeQuery();
      // A count query returns one row, and any count above zero means prices exist.
      if (rs.next()) {
        exists = rs.getInt(1) > 0;
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return exists;
  }

  /**
   * Runs the contract price list query on a statement the caller prepared and keeps open, so it
   * can be reused across rows. The six parameters are the customer link ID, the date twice for the
   * contract customer period, the general price list ID, and the date twice for the contract price
   * list period. Start dates are inclusive and end dates exclusive.
   */
  public ContractPriceList getContractPriceList(PreparedStatement stmt, long customerID, Date dateActive, long generalPriceListID) throws ServerArchipelException {
    ResultSet rs = null;
    try {
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateActive);
      stmt.setDate(index++, dateActive);
      stmt.setLong(index++, generalPriceListID);
      stmt.setDate(index++, dateActive);
      stmt.setDate(index++, dateActive);

      rs = stmt.executeQuery();
      // Only the first matching contract is used. null means the customer had no contract covering
      // this general price list on that date.
      if (!rs.next())
        return null;

      Contract contract = new Contract(rs.getLong(1));
      contract.setCode(rs.getString(2));
      contract.setDescription(rs.getString(3));
      ContractPriceList cpl = new ContractPriceList(rs.getLong(4));
      // Only the value 'Y' in AGREED counts as agreed; any other value, including NULL, gives
      // false.
      cpl.setAgreed("Y".equals(rs.getString(5)));
      cpl.setContract(contract);

      return cpl;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs);
    }
    // Reached only when an error was handled and the handler returned.
    return null;
  }

  /**
   * Maps selection property names to qualified columns of the list query alias A, or to cpl for
   * contractID. Names are compared with exact case, so 'dateActive' does not match 'dateactive',
   * and any unknown name throws IllegalArgumentException.
   */
  public static String getDBColumnByPropertyName(String property) {
    if (property.equals("generalPriceListID"))
      return "A.GENERALPRICELIST_ID";
    else if (property.equals("customer_id"))
         return "A.CUSTOMER_ID";
    else if ("dateactive".equals(property))
    	return "A.DATEACTIVE";
    else if ("dateinactive".equals(property))
    	return "A.DATEINACTIVE";
    else if (property.equals("contractID"))
      return "cpl.CONTRACT_ID";
    else
      throw new IllegalArgumentException("Wrong property : " + property);

  }

  /**
   * A property starting with 'customer.' loses that nine-character prefix and is resolved by
   * PDCustomer, so 'customer.x' is looked up there as 'x'. Every other property uses this class's
   * mapping.
   */
  public String getDBColumnByProperty(String property) {
    if(property.startsWith("customer."))
       return PDCustomer.getDBColumnByPropertyName(property.substring(9));
     else 
       return getDBColumnByPropertyName(property);
  }

  /**
   * Used to create price list of type "by MA for subgroups"
   * @param res
   * @param log
   * @param proxyPL
   * @param plpc
   */
  public void addPriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log,
                               ProxyCallbackProgressListener proxyPL,
                               PriceListPerCustomer plpc) throws ServerArchipelException {
    // Copies the list given in plpc onto every sub customer of plpc's customer, meaning customers
    // whose masteraccount_id is that customer but who are not the master account itself. Sub
    // customers that already have the same general price list, or another list of the same type at
    // the same priority, are skipped with a message. All others get a new row with plpc's values.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtInsert = null;
    ResultSet rs = null;
    String msgError = "";

    int countExported = 0;
    try {
      String sqlStatement = "";

      // check if the MA already has a customer specific price list of this price type
      sqlStatement =
          "select plpc.pricelistpercustomer_id from pricelistpercustomer plpc " +
          " where plpc.customer_id = ? " +
          " and nvl(plpc.generalpricelist_id, 0) = 0 and plpc.pricetype = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpc.getCustomer().getID());
      stmt.setInt(2, plpc.getPriceType());
      rs = stmt.executeQuery();
      if (rs.next()) {
        msgError = this.getResourceBundle().getString("msgMAPriceAlreadyDefined") + "\r\n" +
                   this.getResourceBundle().getString("msgMANoStartProcedure");
        log.addMessageLine(msgError);
        proxyPL.setErrorMessage(msgError);
        return;
      }
      // Closed before reuse because the variable is given a new statement below.
      DbUtils.close(stmt);

      // The left outer join gives one row with NULL link columns for a sub customer with no
      // conflicting list, or one row per conflicting list otherwise. A list conflicts when it has
      // this price type and either the same general price list or the same priority.
      sqlStatement =
          "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id, "
          + " plpc.priority "
          + " from customer c left outer join pricelistpercustomer plpc on (plpc.customer_id = c.customer_id and "
          +
          "   plpc.pricetype = ? and  (plpc.generalpricelist_id = ? or plpc.priority = ?)) "
          +
          "  where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id  " +
          "  order by c.customernumber, plpc.generalpricelist_id, " +
          " plpc.priority ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setShort(1, plpc.getPriceType());
      stmt.setLong(2, plpc.getGeneralPriceList().getID());
      stmt.setShort(3, plpc.getPriority());
      stmt.setLong(4, plpc.getCustomer().getID());
      rs = stmt.executeQuery();

      // The number of progress units is the statement's fetch size as reported by the driver.
      proxyPL.setNoOfSubunitsBar(rs.getFetchSize());

      int countResult = 0;
      int maxCount = rs.getFetchSize();
      long saveCustID = 0;
      while (rs.next()) {
        // Column 4 is the joined link ID. If it is NULL the sub customer has no conflicting list
        // and falls through to the insert.
        long generalPriceListID = rs.getLong(4);
        if (!rs.wasNull()) {
          generalPriceListID = rs.getLong(5);
          // The same general price list is already linked to this sub customer, so there is a
          // warning and no insert.
          if (!rs.wasNull() && generalPriceListID == plpc.getGeneralPriceList().getID()) {
            // saveCustID holds the last customer that was reported. Rows of one customer arrive
            // together because of the ordering by customer number, so a customer with several
            // conflicting rows gets one message.
            if (saveCustID != rs.getLong(1)) {
              proxyPL.setWarningMessage(
                  this.getResourceBundle().getString("msgMAPriceConnected") + " " + rs.getLong(2) +
                  " " + rs.getString(3));
              log.addMessageLine(
                  this.getResourceBundle().getString("msgMAPriceConnected") + " " + rs.getLong(2) +
                  " " + rs.getString(3));
            }
            proxyPL.incrementSubUnitsBar();
            saveCustID = rs.getLong(1);
            continue;
          }
          short priority = rs.getShort(6);
          // A different list already holds the target priority for this price type, so the
          // customer gets an error and no insert.
          if (priority == plpc.getPriority()) {
            if (saveCustID != rs.getLong(1)) {
              proxyPL.setErrorMessage(
                  this.getResourceBundle().getString("msgMAPricePriorityExist") + " " +
                  rs.getLong(2) + " " + rs.getString(3));
              log.addMessageLine(this.getResourceBundle().getString("msgMAPricePriorityExist") +
                                 " " +
                                 rs.getLong(2) + " " + rs.getString(3));
            }
            proxyPL.incrementSubUnitsBar();
            saveCustID = rs.getLong(1);
            continue;
          }
        }

        // A new insert statement is prepared from CREATE for each copy, after the previous one is
        // closed.
        if (stmtInsert != null)
          stmtInsert.close();
        stmtInsert = con.prepareStatement(this.CREATE);

        long id = 0;
        // Placeholders follow CREATE's column order: the new ID and the sub customer ID from
        // column 1, then type, general list, priority, dates, user, time, index code, lock date
        // and coefficient, all from plpc.
        id = getTableNextID(con, "PRICELISTPERCUSTOMER");
        stmtInsert.setLong(1, id);
        stmtInsert.setLong(2, rs.getLong(1));
        stmtInsert.setShort(3, plpc.getPriceType());
        stmtInsert.setLong(4, plpc.getGeneralPriceList().getID());
        stmtInsert.setShort(5, plpc.getPriority());
        stmtInsert.setDate(6, plpc.getDateActive());
        stmtInsert.setDate(7, plpc.getDateInactive());
        stmtInsert.setLong(8, getSysUserID());
        stmtInsert.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
        stmtInsert.setString(10, plpc.getPriceIndexCode());
        stmtInsert.setDate(11, plpc.getPriceUpdateLockDate());
        stmtInsert.setDouble(12, plpc.getPriceCoefficient());
        stmtInsert.execute();

        proxyPL.setMessage(this.getResourceBundle().getString("msgMAPriceAdded") + " " +
                           rs.getLong(2) + " " + rs.getString(3));
        log.addMessageLine(this.getResourceBundle().getString("msgMAPriceAdded") + " " +
                           rs.getLong(2) + " " + rs.getString(3));
        // countResult counts inserted rows only.
        countResult++;
        proxyPL.incrementSubUnitsBar();
      }
      // S'incrementa valor de la barra intern si no s'ha arribat al numero de la mida del "record set"
      for (; countResult <= maxCount; countResult++)
        proxyPL.incrementSubUnitsBar();
    }
    catch (ProcessCancelledException | SQLException e) {
      // Listener cancellations and SQL errors are shown on the listener and written to the log
      // before the handler runs.
      proxyPL.setErrorMessage(e.getMessage());
      log.addMessageLine(e.getMessage());
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(stmtInsert);
    }
  }

  /**
   * Delete price list of type "by MA for subgroups"
   * @param res ABSResourceBundle
   * @param log ScheduledProcessLogFile
   * @param proxyPL ProxyCallbackProgressListener
   * @param plpc PriceListPerCustomer
   */
  public void deletePriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log,
                                  ProxyCallbackProgressListener proxyPL,
                                  PriceListPerCustomer plpc) throws ServerArchipelException {
    // Removes from every sub customer of plpc's customer the list that matches plpc exactly: the
    // same price type, general price list or none, priority, active date and inactive date. Sub
    // customers without such a list get a warning instead.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtDelete = null;
    ResultSet rs = null;
    String msgError = "";

    int countExported = 0;
    String sqlStatement = "";
    try {
      // Two query texts are needed because a missing general price list must be matched with
      // nvl(...) = 0 rather than an equality. The second text therefore has one placeholder fewer.
      if (plpc.getGeneralPriceList() != null) {
        sqlStatement =
            "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id, "
            + " plpc.priority "
            + " from customer c left outer join pricelistpercustomer plpc on "
            +
            " (plpc.customer_id = c.customer_id and "
            +
            " plpc.pricetype = ? and " +
            " plpc.generalpricelist_id = ? and plpc.priority = ? and " +
            "  plpc.dateactive = ? and plpc.dateinactive = ? ) "
            +
            " where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id " +
            " order by c.customernumber ";
      }
      else {
        sqlStatement =
            "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id, "
            + " plpc.priority "
            + " from customer c left outer join pricelistpercustomer plpc on "
            +
            " (plpc.customer_id = c.customer_id and "
            +
            " plpc.pricetype = ? and  nvl(plpc.generalpricelist_id, 0) = 0 and plpc.priority = ? and " +
            "  plpc.dateactive = ? and plpc.dateinactive = ? ) "
            +
            " where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id " +
            " order by c.customernumber ";
      }

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // The bind order follows whichever text was chosen. With a list, priority is at 3, the dates
      // at 4 and 5 and the master account at 6. Without one, they move to 2, 3, 4 and 5.
      stmt.setShort(index++, plpc.getPriceType());
      if (plpc.getGeneralPriceList() != null) {
        stmt.setLong(index++, plpc.getGeneralPriceList().getID());
      }
      stmt.setShort(index++, plpc.getPriority());
      stmt.setDate(index++, plpc.getDateActive());
      stmt.setDate(index++, plpc.getDateInactive());
      stmt.setLong(index++, plpc.getCustomer().getID());
      rs = stmt.executeQuery();

      int countResult = 0;
      int countMax = rs.getFetchSize();
      proxyPL.setNoOfSubunitsBar(rs.getFetchSize());
      while (rs.next()) {
        // A NULL link ID means the left join found no matching list for this sub customer.
        long pricelistPerCustomerID = rs.getLong(4);
        if (!rs.wasNull()) {

          if (stmtDelete != null)
            stmtDelete.close();

          // Each delete runs the inherited REMOVE statement on the found ID, prepared anew after
          // the previous statement is closed.
          stmtDelete = con.prepareStatement(REMOVE);

          stmtDelete.setLong(1, pricelistPerCustomerID);

          stmtDelete.execute();

          // The deletion notice goes through setErrorMessage on the listener, while a missing list
          // is reported as a warning.
          proxyPL.setErrorMessage(this.getResourceBundle().getString("msgMACustomer") + " " +
                                  rs.getLong(2) + " " + rs.getString(3) + " " +
                                  this.getResourceBundle().getString("msgMAPriceDeleted"));
          log.addMessageLine(this.getResourceBundle().getString("msgMACustomer") + " " +
                             rs.getLong(2) + " " + rs.getString(3) + " " +
                             this.getResourceBundle().getString("msgMAPriceDeleted"));
        }
        else {
          proxyPL.setWarningMessage(this.getResourceBundle().getString("msgMACustomer") + " " +
                                    rs.getLong(2) + " " + rs.getString(3) + " " +
                                    this.getResourceBundle().getString("msgMAPriceNotDefined"));
          log.addMessageLine(this.getResourceBundle().getString("msgMACustomer") + " " +
                             rs.getLong(2) + " " + rs.getString(3) + " " +
                             this.getResourceBundle().getString("msgMAPriceNotDefined"));
        }

        proxyPL.incrementSubUnitsBar();
      }
      // S'incrementa valor de la barra intern si no s'ha arribat al numero de la mida del "record set"
      for (; countResult <= countMax; countResult++)
        proxyPL.incrementSubUnitsBar();

    }
    catch (ProcessCancelledException | SQLException e) {
      proxyPL.setErrorMessage("Error : " + e.getMessage());
      log.addMessageLine("Error : " + e.getMessage());
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(stmtDelete);
    }
  }

  /**
   * Updates price lists of type "by MA for subgroups" to a new priority or date interval
   * @param res ABSResourceBundle
   * @param log ScheduledProcessLogFile
   * @param proxyPL ProxyCallbackProgressListener
   * @param plpcOld PriceListPerCustomer
   * @param plpc PriceListPerCustomer
   */
  public void updatePriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log,
                                  ProxyCallbackProgressListener proxyPL,
                                  PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws
      ServerArchipelException {
    // Moves each sub customer's copy of the master account list from plpcOld's price type and
    // priority to plpc's priority and date range. A sub customer is skipped with an error when
    // type or priority changes and it already has a list at plpc's type and priority. A sub
    // customer with no copy matching plpcOld gets a warning.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtUpdate = null;
    PreparedStatement stmtSubSelect = null;
    ResultSet rs = null;
    ResultSet rsSubSelect = null;

    String msgError = "";
    int countExported = 0;
    ArrayList arraySubSelect = null;
    try {
      String sqlStatement = "";

      // Column 4 holds the sub customer's existing list at the new type and priority, or NULL if
      // there is none.
      sqlStatement =
          "select c.customer_id, c.customernumber, c.name, "
          +
          " (select plpc.pricelistpercustomer_id " +
          " from pricelistpercustomer plpc " +
          " where plpc.customer_id = c.customer_id and " +
          " plpc.pricetype = ? and plpc.priority = ?) "
          + " from customer c "
          + " where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id  "
          + " order by c.customernumber ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setShort(1, plpc.getPriceType());
      stmt.setShort(2, plpc.getPriority());
      stmt.setLong(3, plpc.getCustomer().getID());
      rs = stmt.executeQuery();

      proxyPL.setNoOfSubunitsBar(rs.getFetchSize());

      int countResult = 0;
      int maxCount = rs.getFetchSize();
      while (rs.next()) {
        long id = rs.getLong(4);

        // The conflict check applies only when the type or priority really changes; if both are
        // unchanged, the row at the target is the list being moved. Example: old and new priority
        // 3 skips the check. Old 3 and new 5 with an existing priority 5 list reports an error.
        if (! ( (plpc.getPriceType() == plpcOld.getPriceType()) &&
               (plpc.getPriority() == plpcOld.getPriority())) && !rs.wasNull()) {
          proxyPL.setErrorMessage(this.getResourceBundle().getString("msgMAPricePriorityExist") +
              " " +
              rs.getLong(2) + " " + rs.getString(3));
          log.addMessageLine(this.getResourceBundle().getString("msgMAPricePriorityExist") +
                             rs.getLong(2) + " " + rs.getString(3));
          continue;
        }

        // The old list is searched by plpcOld's type, priority and general price list. For a
        // customer-specific list it uses nvl(..., 0) = 0 instead, so placeholder 4 is neither
        // present nor bound.
        if (plpcOld.getGeneralPriceList() != null) {
          sqlStatement =
              "select plpc.pricelistpercustomer_id, " +
              " plpc.priority , plpc.pricetype from pricelistpercustomer plpc " +
              " where plpc.customer_id = ? and " +
              " (plpc.pricetype = ? and plpc.priority = ? and plpc.generalpricelist_id = ? ) ";
        }
        else {
          sqlStatement =
              "select plpc.pricelistpercustomer_id, plpc.priority , plpc.pricetype from pricelistpercustomer plpc " +
              " where plpc.customer_id = ? and " +
              " (plpc.pricetype = ? and plpc.priority = ? and nvl(plpc.generalpricelist_id, 0) = 0) ";
        }

        if (stmtSubSelect != null)
          stmtSubSelect.close();

        stmtSubSelect = con.prepareStatement(sqlStatement);

        stmtSubSelect.setLong(1, rs.getLong(1));
        stmtSubSelect.setShort(2, plpcOld.getPriceType());
        stmtSubSelect.setShort(3, plpcOld.getPriority());
        if (plpcOld.getGeneralPriceList() != null) {
          stmtSubSelect.setLong(4, plpcOld.getGeneralPriceList().getID());
        }
        rsSubSelect = stmtSubSelect.executeQuery();

        arraySubSelect = new ArrayList(rsSubSelect.getFetchSize());

        if (rsSubSelect.next()) {
          long pricelistPerCustomerID = rsSubSelect.getLong(1);
          if (!rs.wasNull()) {

            if (stmtUpdate != null)
              stmtUpdate.close();
            // Only priority, dates, user and time change. Price type, general price list and the
            // other columns keep their values.
            stmtUpdate = con.prepareStatement(
                "update PRICELISTPERCUSTOMER set " +
                "  PRIORITY = ?, DATEACTIVE = ?, DATEINACTIVE= ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where PRICELISTPERCUSTOMER_ID = ? ");

            stmtUpdate.setShort(1, plpc.getPriority());
            stmtUpdate.setDate(2, plpc.getDateActive());
            stmtUpdate.setDate(3, plpc.getDateInactive());
            stmtUpdate.setLong(4, getSysUserID());
            stmtUpdate.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(6, pricelistPerCustomerID);

            stmtUpdate.execute();

            proxyPL.setMessage(this.getResourceBundle().getString("msgMACustomer") + " " +
                               rs.getLong(2) + " " + rs.getString(3) + ": " +
                               this.getResourceBundle().getString("msgMAPriceUpdated"));
            log.addMessageLine(this.getResourceBundle().getString("msgMACustomer") + " " +
                               rs.getLong(2) + " " + rs.getString(3) + ": " +
                               this.getResourceBundle().getString("msgMAPriceUpdated"));
          }
        }
        else {
          // No list matching plpcOld's type, priority and general price list exists for this sub
          // customer, so nothing is updated.
          proxyPL.setWarningMessage(this.getResourceBundle().getString("msgMACustomer") + " " +
                                    rs.getLong(2) + " " + rs.getString(3) + ": " +
                                    this.getResourceBundle().getString("msgMAPriceNotDefined"));
          log.addMessageLine(this.getResourceBundle().getString("msgMACustomer") + " " +
                             rs.getLong(2) + " " + rs.getString(3) + ": " +
                             this.getResourceBundle().getString("msgMAPriceNotDefined"));
        }

        proxyPL.incrementSubUnitsBar();
        countResult++;

      }
      // S'incrementa valor de la barra intern si no s'ha arribat al numero de la mida del "record set"
      for (; countResult <= maxCount; countResult++)
        proxyPL.incrementSubUnitsBar();
    }
    catch (ProcessCancelledException | SQLException e) {
      proxyPL.setErrorMessage(e.getMessage());
      log.addMessageLine(e.getMessage());
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // Cleanup is wrapped so that a failure while closing also goes through the exception
      // handler.
      try {
        DbUtils.close(rs, stmt);
        DbUtils.close(rsSubSelect, stmtSubSelect);
        if (stmtSubSelect != null)
          stmtSubSelect.close();

        DbUtils.close(stmtUpdate);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }

    }
  }

  /**
   * Moves forward the start date of every link to the general price list that starts before the
   * new contract price list start date. Example: a link starting three days before the new date
   * gets the new date, while a link starting on or after it is left alone.
   */
  public void updatePriceListPerCustomerForContractPriceListStartDate(long generalPriceListID, Date newContractPriceListStartDate)
        throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtUpdate = null;
    try {
      String sqlStatement =
        "update pricelistpercustomer pc \n" +
        "set pc.dateactive = ?, pc.systemuser_id = ?, pc.timestamp = ? \n" +
        "where pc.generalpricelist_id = ? and pc.dateactive < ? ";

      stmtUpdate = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmtUpdate.setDate(idx++, newContractPriceListStartDate);
      stmtUpdate.setLong(idx++, getSysUserID());
      stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmtUpdate.setLong(idx++, generalPriceListID);
      stmtUpdate.setDate(idx++, newContractPriceListStartDate);

      stmtUpdate.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmtUpdate);
    }
  }

  /**
   * Checks whether the customer has a link, not ended as of today, to an active general price list
   * that holds the product in its wash, rent or sales prices. A size or finishing method ID of -1
   * or lower leaves that attribute unfiltered. Sales prices are never filtered by finishing
   * method.
   */
  public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;
    Date today = new Date(System.currentTimeMillis());
    try {
      // Only the end date is compared with today, so links that start in the future count too.
      stmt = con.prepareStatement(
        "select plc.customer_id\n" +
        "from pricelistpercustomer plc, generalpricelist gp, (select w.generalpricelist_id from generalwashprice w where w.product_id = ? " +
        (sizeDefinitionID > -1 ? " and w.sizedefinition_id = ? " : " ") +
        (finishingMethodID > -1 ? " and w.finishingmethod_id = ? " : " ") +
        "\n                                                       union all\n" +
        "                                                      select r.generalpricelist_id from generalrentprice r where r.product_id = ? " +
        (sizeDefinitionID > -1 ? " and r.sizedefinition_id = ? " : " ") +
        (finishingMethodID > -1 ? " and r.finishingmethod_id = ? " : " ") +
        "\n                                                       union all\n" +
        "                                                      select s.generalpricelist_id from generalsalesprice s where s.product_id = ? " +
        (sizeDefinitionID > -1 ? " and s.sizedefinition_id = ? " : " ") +
        " ) pp \n" +
        " where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
        "      gp.generalpricelist_id = pp.generalpricelist_id and\n" +
        "      gp.active = 'Y' and \n" +
        "      plc.customer_id = ? and \n" +
        "      ? < plc.dateinactive");

      // Parameters must follow the optional filters in text order: product, size and finishing for
      // wash, the same for rent, product and size for sales, then customer and today. Example:
      // size 7 and finishing -1 bind product, 7, product, 7, product, 7, customer, today.
      int index = 1;
      stmt.setLong(index++, productID);
      if (sizeDefinitionID > -1)
        stmt.setLong(index++, sizeDefinitionID);
      if (finishingMethodID > -1)
        stmt.setLong(index++, finishingMethodID);
      stmt.setLong(index++, productID);
      if (sizeDefinitionID > -1)
        stmt.setLong(index++, sizeDefinitionID);
      if (finishingMethodID > -1)
        stmt.setLong(index++, finishingMethodID);
      stmt.setLong(index++, productID);
      if (sizeDefinitionID > -1)
        stmt.setLong(index++, sizeDefinitionID);
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, today);

      rs = stmt.executeQuery();
      if (rs.next())
        result = true;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return result;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Loads links matching a contract price list by general price list, price type and priority,
   * with that list's general list data and agreed flag. Rows are filtered by the caller's criteria
   * and ordered by price type and code. Only the link's dates, user and timestamp are filled;
   * customer and priority are not.
   */
  public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
	    // The column numbers in the trailing comments are the positions read by the loop below
	    // through idx.
	    String sqlStatement = "select A.Pricelistpercustomer_Id, A.dateactive, A.dateinactive, A.systemuser_id, A.timestamp, " + //1, 2, 3, 4, 5
	                           " gpl.generalpricelist_id, gpl.pricetype, gpl.code, gpl.description, gpl.usage," + // 6, 7, 8, 9, 10
	                           " cpl.contractpricelist_id, cpl.agreed" + //11, 12
	                           "\n from pricelistpercustomer A , contractpricelist cpl, generalpricelist gpl" +
	                           "\n   where A.generalpricelist_id = cpl.generalpricelist_id" +
	                           "\n     and A.generalpricelist_id = gpl.generalpricelist_id " +
	                           " 			AND NVL(CPL.GENERALPRICELIST_ID, -1) = NVL (A.GENERALPRICELIST_ID, -1)" +
	                           "    		AND A.PRICETYPE = CPL.PRICETYPE" +
	                           "    		AND A.PRIORITY = CPL.PRIORITY";

	    String sqlWhere = getSQLWhere(sc);
	    if (sqlWhere != null) {
	      sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	    }
	
	    sqlStatement = sqlStatement + "   order by gpl.pricetype, gpl.code  ";
	
	    stmt = con.prepareStatement(sqlStatement);
	    if (sqlWhere != null) {
	      // The query has no fixed placeholders, so the criteria variables start at the first
	      // position.
	      doBindVariables(stmt, sc);
	    }
	
	    rs = stmt.executeQuery();
	    al = new ArrayList();
	    int idx = 1;
	
	    while (rs.next()) {
	      idx = 1;
	      PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(idx++));
        plc.setDateActive(rs.getDate(idx++));
        plc.setDateInactive(rs.getDate(idx++));
        plc.setSystemUserID(rs.getLong(idx++));
        plc.setTimestamp(rs.getTimestamp(idx++));
        
	      plc.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
	      plc.getGeneralPriceList().setPriceType(rs.getInt(idx++));
	      plc.getGeneralPriceList().setCode(rs.getString(idx++));
	      plc.getGeneralPriceList().setDescription(rs.getString(idx++));
	      plc.getGeneralPriceList().setUsage(rs.getInt(idx++));
      	
	      plc.getGeneralPriceList().setContractPriceList(new ContractPriceList(rs.getLong(idx++)));
	      plc.getGeneralPriceList().getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));
      	
	      al.add(plc);
	    }
    }  catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // After a handled error, the list built so far, or null if none was created, is returned.
      return al;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * True when any link of this customer has the given price type and priority, whatever its
   * general price list or dates. False when there is none or after a handled error.
   */
  public boolean existsCustAndPriceTypeAndPriorityCombination(long cust_id, int priceType,
                                                              int priority) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs  = null;
    long prlpc = -1;

    try
    {
      String sqlStatement =
        " select prlpc.pricelistpercustomer_id from pricelistpercustomer prlpc\n" +
        " where prlpc.customer_id = ?\n" +
        "   and prlpc.pricetype = ?\n" +
        "   and prlpc.priority = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, cust_id);
      stmt.setInt(2, priceType);
      stmt.setInt(3, priority);
      rs = stmt.executeQuery();
      if (rs.next())
        prlpc = rs.getLong(1);

      if (prlpc == -1)
        return false;
      else
        return true;
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  /**
   * True when the customer already has a link of this price type to the given general price list,
   * in any date range.
   */
  public boolean existsCustAndPriceTypeAndPriceListCodeCombination(long cust_id, int priceType,
                                                                   long gpl_id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs  = null;
    long prlpc = -1;

    try
    {
      String sqlStatement =
        " select prlpc.pricelistpercustomer_id\n" +
        "  from pricelistpercustomer prlpc\n" +
        " where prlpc.generalpricelist_id = ?\n" +
        "   and prlpc.customer_id = ?\n" +
        "   and prlpc.pricetype = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, gpl_id);
      stmt.setLong(2, cust_id);
      stmt.setInt(3, priceType);
      rs = stmt.executeQuery();
      if (rs.next())
        prlpc = rs.getLong(1);

      if (prlpc == -1)
        return false;
      else
        return true;
    }
    catch(Exception e)
    {

      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  /**
   * Returns the lowest priority, from a start value up to 99, that the customer's links of this
   * price type do not use. The start value is 2 when setting is true and 1 otherwise. With no
   * links, or with every priority up to 99 taken, the start value itself is returned. Example:
   * used 1, 2 and 4 with setting false gives 3.
   */
  public int getFirstPriorityNotUsed(long cust_id, int priceType, boolean setting) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs  = null;
    int priority = -1;
    ArrayList usedPriorities = new ArrayList();
    int index = 1;

    try
    {
      String sqlStatement =
        " select prlpc.priority \n" +
        "  from pricelistpercustomer prlpc \n" +
        " where prlpc.customer_id = ? \n" +
        "   and prlpc.pricetype = ? \n" +
        "   order by prlpc.priority asc";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, cust_id);
      stmt.setInt(2, priceType);
      rs = stmt.executeQuery();

      while (rs.next())
        usedPriorities.add(rs.getInt(1));

      if(setting)
        index = 2;
      else
        index = 1;

      Iterator it = null;
      int usedPriority = index;
      boolean existsPriority = false;
      if(usedPriorities != null && !usedPriorities.isEmpty())
      {
        // Each candidate is checked against the whole list of used priorities in turn.
        for(int i = index; i <= 99; i++)
        {
          it = usedPriorities.iterator();
          existsPriority = false;

          while(it.hasNext())
          {
            usedPriority = (Integer) it.next();

            if(i == usedPriority)
            {
              existsPriority = true;
              break;
            }
          }

          if(!existsPriority)
            return i;
        }
      }

      return index;
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return index;
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  /**
   * Finds the customer's link of this price type valid on dateActive, with the start inclusive and
   * the end exclusive. A gpl_id above -1 requires that general price list; otherwise only
   * customer-specific links, with no or zero general price list, qualify. Only the first row is
   * returned, with ID, customer, type, priority and dates filled.
   */
  public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id,
                                                      Date dateActive) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs  = null;
    long prlpc = -1;

    try
    {
      String sqlStatement =
        "select plp.pricelistpercustomer_id,\n" +
        "       plp.customer_id,\n" +
        "       plp.pricetype,\n" +
        "       plp.priority,\n" +
        "       plp.dateactive,\n" +
        "       plp.dateinactive \n" +
        "from pricelistpercustomer plp\n" +
        "where \n" +
        "plp.dateactive <= ?\n" +
        "and plp.dateinactive >?\n" +
        "and plp.customer_id = ?\n" +
        "and plp.pricetype = ?\n" +
        (gpl_id > -1 ?
         "and plp.generalpricelist_id = ?\n" :
         "and nvl(plp.generalpricelist_id,0)=0");

      // Placeholder 5 exists only in the text with a general price list, so it is bound only in
      // that case.
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, dateActive);
      stmt.setDate(2, dateActive);
      stmt.setLong(3, cust_id);
      stmt.setInt(4, priceType);
      if (gpl_id > -1)
        stmt.setLong(5, gpl_id);
      rs = stmt.executeQuery();

      if(!rs.next())
        return null;

      PriceListPerCustomer plp = new PriceListPerCustomer(rs.getLong(1));
      plp.setCustomer(new Customer(rs.getLong(2)));
      plp.setPriceType(rs.getShort(3));
      plp.setPriority(rs.getShort(4));
      plp.setDateActive(rs.getDate(5));
      plp.setDateInactive(rs.getDate(6));
      return plp;
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  /**
   * Updates a link's price index code and lock date, each only when given; a null argument leaves
   * that column unchanged. With both null, only the user and timestamp are written.
   */
  public void updatePriceListPerCustomer(long priceListPerCutomer_id,String newPriceIndexCode, Date newLockDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtUpdate = null;

    try {
      String sqlStatement =
        "update pricelistpercustomer pc set " +
        (newPriceIndexCode != null?"priceindexcode = ?, ":"") +
        (newLockDate != null?"priceupdatelockdate = ?, ":"") +
        "pc.systemuser_id = ?, pc.timestamp = ? \n" +
        "where pc.priceListPerCustomer_id = ? ";

      // The SET list and the bind sequence below use the same two null tests, so placeholder
      // positions stay aligned. Example: with only a lock date, it takes position 1 and the key
      // ends at 4.
      stmtUpdate = con.prepareStatement(sqlStatement);

      int idx = 1;
      if(newPriceIndexCode != null)
        stmtUpdate.setString(idx++, newPriceIndexCode);
      if(newLockDate != null)
        stmtUpdate.setDate(idx++, newLockDate);
      stmtUpdate.setLong(idx++, getSysUserID());
      stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmtUpdate.setLong(idx++, priceListPerCutomer_id);

      stmtUpdate.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmtUpdate);
    }
  }

  /**
   * Inserts a link with only the core columns, so price index code, lock date and coefficient are
   * not set by this statement.
   */
  public void addPriceListPerCustomer(Customer customer, long priceType, long priority, long generalPriceList_id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Timestamp sysDate = new Timestamp(System.currentTimeMillis());
    Date currentDate = new Date(System.currentTimeMillis());

    try
    {
      String sqlStatement =
        "INSERT INTO pricelistpercustomer(" +
        "pricelistpercustomer_id," +
        "customer_id," +
        "pricetype," +
        "priority," +
        "generalpricelist_id," +
        "dateactive," +
        "dateinactive," +
        "systemuser_id," +
        "timestamp) VALUES (?,?,?,?,?,?,?,?,?)";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      long id = 0;
      id = getTableNextID(con, "PRICELISTPERCUSTOMER");
      stmt.setLong(idx++, id);
      stmt.setLong(idx++, customer.getID());
      stmt.setLong(idx++, priceType);
      stmt.setLong(idx++, priority);
      stmt.setLong(idx++, generalPriceList_id);
      // The start date is today when compareSQLDates returns 1 for today against the customer's
      // insurance start date, otherwise the insurance start date. The end date is the
      // application's maximum date.
      if (ABSDateUtils.compareSQLDates(currentDate, customer.getInsuranceStartDate()) == 1)
        stmt.setDate(idx++, currentDate);
      else
        stmt.setDate(idx++, customer.getInsuranceStartDate());
      stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, sysDate);
      stmt.execute();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
  * This method is used in case of the general price list is not connected with an existing contract anymore.
  * The price lists per customer of the general price list are moved to priorities from 90 upwards.
  *
  * @param gpl_ID long
  * @param priceType int
  * @throws ServerArchipelException
  */
  public void disconnectPriceListFromContract( long gpl_ID,
                                               int priceType) throws ServerArchipelException
  {
    // Reads the list's links of this type by ascending priority, groups their IDs by new priority,
    // and then runs one update per group.
    Connection con = Transaction.getConnection();
    PreparedStatement stmtUpdate = null;
    HashMap priceListPerPriority = null;
    ArrayList priceLists=null;
    ResultSet rs = null;
    short priority = 0;
    long pricelistpercustomer_id= -1;

    try
    {
      String sqlGetPriceLists =
        "select plc.pricelistpercustomer_id, plc.priority\n" +
        "  from pricelistpercustomer plc\n" +
        " where plc.generalpricelist_id = ?\n" +
        "   and plc.pricetype = ?\n" +
        " order by plc.priority asc\n";


      stmtUpdate = con.prepareStatement(sqlGetPriceLists);
      int idx = 1;
      stmtUpdate.setLong(idx++,gpl_ID);
      stmtUpdate.setInt(idx++,priceType);
      rs=stmtUpdate.executeQuery();

      // group the price lists per customer by their new priority
      while (rs.next())
      {
        pricelistpercustomer_id = rs.getLong(1);
        priority = rs.getShort(2);

        // Priorities below 90 all move to 90; those at 90 or above move up by one. Example: 3, 7
        // and 90 become 90, 90 and 91, which forms two groups.
        if(priority >= 90)
          priority++;
        else
          priority = 90;

        // The map is created lazily, so it stays null when the list has no links and no update
        // runs.
        if(priceListPerPriority == null)
        {
          priceListPerPriority = new HashMap();
        }

        if(!priceListPerPriority.containsKey(priority))
          priceListPerPriority.put(priority,new ArrayList() );

        ((ArrayList) priceListPerPriority.get(priority)).add(pricelistpercustomer_id);
      }
      rs.close();
      stmtUpdate.close();

      Iterator itCostCenterReportLinesPerPrice =null;

      String sqlStatement ="";
      String inClause ="";

      if(priceListPerPriority != null && !priceListPerPriority.isEmpty())
      {
        itCostCenterReportLinesPerPrice = priceListPerPriority.keySet().iterator();

        while(itCostCenterReportLinesPerPrice.hasNext())
        {
          // Keys are Short objects because the short priority is boxed when it is put into the
          // map.
          priority = (Short) itCostCenterReportLinesPerPrice.next();
          priceLists = (ArrayList)priceListPerPriority.get(priority);
          sqlStatement ="";
          // prepareConditionsForSqlInSplitted builds the ID condition for as many values as the
          // group holds. The IDs are bound after the three SET placeholders, in list order.
          inClause = prepareConditionsForSqlInSplitted("pricelistpercustomer_id",priceLists.size());

          try
          {

            if (priceLists != null && !priceLists.isEmpty())
            {
              sqlStatement = "          update pricelistpercustomer pc  \n"+
                             "          set pc.priority = ?, pc.systemuser_id = ?, pc.timestamp = ?  \n" +
                             " where " + inClause;

              idx = 1;
              stmtUpdate = con.prepareStatement(sqlStatement);
              stmtUpdate.setInt(idx++, priority);
              stmtUpdate.setLong(idx++, getSysUserID());
              stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));


              for(Iterator it = priceLists.iterator(); it.hasNext();)
              {
                stmtUpdate.setLong(idx++, (Long) it.next());
              }

              stmtUpdate.executeUpdate();

              rs.close();
              stmtUpdate.close();
            }
          }
          catch(Exception e)
          {
            // An error in one group is handled inside the loop, so the remaining groups are still
            // tried if the handler returns.
            ExceptionHandlerServer.handle(e);
          }

        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmtUpdate);
    }

  }

  /**
   * True when some link of this type to the general price list has no end date or ends after
   * today.
   */
  public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs  = null;
    long prlpc = -1;

    try
    {
      String sqlStatement =
        "select plp.pricelistpercustomer_id\n" +
        "from pricelistpercustomer plp\n" +
        "where ( (plp.dateinactive is NULL) or ( (plp.dateinactive is not NULL) and ? < plp.dateinactive ) ) \n" +
        "and plp.pricetype = ? \n" +
        "and plp.generalpricelist_id = ? \n";

      Date currentdate = new Date(System.currentTimeMillis());
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1,currentdate);
      stmt.setInt(2, priceType);
      stmt.setLong(3, gpl_id);
      rs = stmt.executeQuery();
      if (rs.next())
        prlpc = rs.getLong(1);

      if (prlpc == -1)
        return false;
      else
        return true;
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }

  }

  /**
   * Looks only at price type 9 links, whatever their dates.
   */
  public boolean customerHasPriceList(Customer c, long gpl_id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs  = null;
    try
    {
      String sqlStatement =
        "SELECT 1 FROM pricelistpercustomer plc WHERE plc.pricetype = ? AND plc.customer_id = ? AND plc.generalpricelist_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, 9L);
      stmt.setLong(idx++, c.getID());
      stmt.setLong(idx++, gpl_id);
      rs = stmt.executeQuery();
      return rs.next();
    }
    catch(Exception e )
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Resets the dates of every link between the customer and the general price list, whatever its
   * type. The start is chosen from today and the insurance start date as in
   * addPriceListPerCustomer, and the end is the maximum date.
   */
  public void updatePriceListPerCustomerWithDates(Customer c, long gpl_id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Date currentDate = new Date(System.currentTimeMillis());
    try
    {
      String sqlStatement =
        "UPDATE pricelistpercustomer plc SET dateactive = ?, dateinactive = ?" +
        "WHERE plc.customer_id = ? AND plc.generalpricelist_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      if (ABSDateUtils.compareSQLDates(currentDate, c.getInsuranceStartDate()) == 1)
        stmt.setDate(idx++, currentDate);
      else
        stmt.setDate(idx++, c.getInsuranceStartDate());

      stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
      stmt.setLong(idx++, c.getID());
      stmt.setLong(idx++, gpl_id);
      stmt.executeUpdate();
    }
    catch(Exception e )
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Builds and runs the ratification query for one customer price list type, or for all eight
   * supported types as a union when priceType is 0 or below. Each part yields the same 28 columns,
   * so one loop fills the DTOs. A customerID or currencyID above 0 adds a filter; otherwise active
   * customers visible to the user's group are listed.
   */
  public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOPriceRatification> resultList = Collections.emptyList();

    String sqlStatement = null;
    if (priceType > 0) {
      switch (priceType) {
        case 1:
          sqlStatement = getSQLStatementForWashPrice(customerID, currencyID); break;
        case 2:
          sqlStatement = getSQLStatementForRentPrice(customerID, currencyID); break;
        case 3:
          sqlStatement = getSQLStatementForReplacementPrice(customerID, currencyID); break;
        case 4:
          sqlStatement = getSQLStatementForSalesPrice(customerID, currencyID); break;
        case 5:
          sqlStatement = getSQLStatementForWeightPrice(customerID, currencyID); break;
        case 6:
          sqlStatement = getSQLStatementForRepairPrice(customerID, currencyID); break;
        case 10:
          sqlStatement = getSQLStatementForSpecialChargePrice(customerID, currencyID); break;
        // Type 106 is the residential rent code, the same number the residential part selects as
        // its first column.
        case 106: 
          sqlStatement = getSQLStatementForResidentialRentPrice(customerID, currencyID); break;
      }
    }
    else {
      // Each part is wrapped in parentheses and joined with union all. This order fixes the order
      // in which the parameter mappers must be called below.
      StringBuilder sb = new StringBuilder();
      sb.append("(").append(getSQLStatementForWashPrice(customerID, currencyID)).append(")\r\n");
      sb.append("union all\r\n");
      sb.append("(").append(getSQLStatementForRentPrice(customerID, currencyID)).append(")\r\n");
      sb.append("union all\r\n");
      sb.append("(").append(getSQLStatementForReplacementPrice(customerID, currencyID)).append(")\r\n");
      sb.append("union all\r\n");
      sb.append("(").append(getSQLStatementForSalesPrice(customerID, currencyID)).append(")\r\n");
      sb.append("union all\r\n");
      sb.append("(").append(getSQLStatementForWeightPrice(customerID, currencyID)).append(")\r\n");
      sb.append("union all\r\n");
      sb.append("(").append(getSQLStatementForRepairPrice(customerID, currencyID)).append(")\r\n");
      sb.append("union all\r\n");
      sb.append("(").append(getSQLStatementForSpecialChargePrice(customerID, currencyID)).append(")\r\n");
      sb.append("union all\r\n");
      sb.append("(").append(getSQLStatementForResidentialRentPrice(customerID, currencyID)).append(")\r\n");
      sqlStatement = sb.toString();
    }

    try {
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The session's language is bound once for each description sub select in the chosen parts.
      long languageID = getSession().getCurrentLanguage().getID();
      if (priceType > 0) {
        switch (priceType) {
          case 1:
            idx = mapParametersForWashPrice(stmt, idx, customerID, currencyID, languageID); break;
          case 2:
            idx = mapParametersForRentPrice(stmt, idx, customerID, currencyID, languageID); break;
          case 3:
            idx = mapParametersForReplacementPrice(stmt, idx, customerID, currencyID, languageID); break;
          case 4:
            idx = mapParametersForSalesPrice(stmt, idx, customerID, currencyID, languageID); break;
          case 5:
            idx = mapParametersForWeightPrice(stmt, idx, customerID, currencyID, languageID); break;
          case 6:
            idx = mapParametersForRepairPrice(stmt, idx, customerID, currencyID, languageID); break;
          case 10:
            idx = mapParametersForSpecialChargePrice(stmt, idx, customerID, currencyID, languageID); break;
          case 106: 
            idx = mapParametersForResidentialRentPrice(stmt, idx, customerID, currencyID, languageID); break;
        }
      }
      else {
        // Each mapper binds its part's placeholders starting at idx and returns the next free
        // index. Example with customer and currency given: wash binds three languages and the
        // maximum date at 1 to 4, currency at 5 and customer at 6, so rent starts at 7.
        idx = mapParametersForWashPrice(stmt, idx, customerID, currencyID, languageID);
        idx = mapParametersForRentPrice(stmt, idx, customerID, currencyID, languageID);
        idx = mapParametersForReplacementPrice(stmt, idx, customerID, currencyID, languageID);
        idx = mapParametersForSalesPrice(stmt, idx, customerID, currencyID, languageID);
        idx = mapParametersForWeightPrice(stmt, idx, customerID, currencyID, languageID);
        idx = mapParametersForRepairPrice(stmt, idx, customerID, currencyID, languageID);
        idx = mapParametersForSpecialChargePrice(stmt, idx, customerID, currencyID, languageID);
        idx = mapParametersForResidentialRentPrice(stmt, idx, customerID, currencyID, languageID);
      }
      rs = stmt.executeQuery();
      resultList = new ArrayList<DTOPriceRatification>();
      // List columns
      while (rs.next()) {
        // Every part shares one column layout: type code, price ID, customer, currency code,
        // price, ratification start date, creation and change user and time, three code and
        // description pairs, then type-specific values that parts lacking them fill with 0 or ''.
        idx = 1;
        DTOPriceRatification gp = new DTOPriceRatification();
        gp.setPriceListType(rs.getInt(idx++));
        gp.setID(rs.getLong(idx++));
        gp.setCustomerNumber(rs.getString(idx++));
        gp.setCustomerName(rs.getString(idx++));
        gp.setCurrencyCode(rs.getString(idx++));
        gp.setPrice(rs.getDouble(idx++));
        gp.setRatificationStartDate(rs.getDate(idx++));
        gp.setCreationUser(rs.getString(idx++));
        gp.setCreationTimestamp(rs.getTimestamp(idx++));
        gp.setSystemUser(rs.getString(idx++));
        gp.setTimestamp(rs.getTimestamp(idx++));
        gp.setProductCode(rs.getString(idx++));
        gp.setProductDescription(rs.getString(idx++));
        gp.setSizeCode(rs.getString(idx++));
        gp.setSizeDescription(rs.getString(idx++));
        gp.setFinishingMethodCode(rs.getString(idx++));
        gp.setFinishingMethodDescription(rs.getString(idx++));
        gp.setPriceType(rs.getInt(idx++));
        gp.setChangesPerWeek(rs.getInt(idx++));
        gp.setTypeOfRent(rs.getInt(idx++));
        gp.setInvoiceFrequencyNumber(rs.getInt(idx++));
        gp.setVolumePrice(rs.getInt(idx++));
        gp.setPercentage(rs.getDouble(idx++));
        gp.setMinimumAmount(rs.getDouble(idx++));
        gp.setMaximumAmount(rs.getDouble(idx++));
        gp.setPricePerMinute(rs.getDouble(idx++));
        gp.setSelectableFor(rs.getInt(idx++));
        // Only the weight price part selects a real soil value; 'Y' sets the flag.
        gp.setSoil("Y".equals(rs.getString(idx++)));
        resultList.add(gp);
      }
    } catch (SQLException sqlex) {
      ExceptionHandlerServer.handle(sqlex);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return resultList;
  }

  /**
   * Wash prices, code 1, reach the customer through PRODUCTLISTPERCUSTOMER, which also supplies
   * product, size and finishing method. Only prices whose start date equals the bound maximum date
   * are listed. confirmRatification later replaces that start date with the ratification start
   * date.
   */
  private String getSQLStatementForWashPrice(long customerID, long currencyID) {
    return
      "select 1,\r\n" +
      "       cwp.customerwashprice_id,\r\n" +
      "       c.customernumber,\r\n" +
      "       c.name,\r\n" +
      "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
      "       cwp.price,\r\n" +
      "       cwp.ratificationstartdate,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = cwp.creationuser_id),\r\n" +
      "       cwp.creationtimestamp,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = cwp.systemuser_id),\r\n" +
      "       cwp.timestamp,\r\n" +
      "       (select p.code from product p where p.product_id = plpc.product_id) p_code,\r\n" +
      getCFsDescriptionSubSelect("plpc.product_id", "product") + ",\r\n" +
      "       (select sd.code\r\n" +
      "          from sizedefinition sd\r\n" +
      "         where sd.sizedefinition_id = plpc.sizedefinition_id) sd_code,\r\n" +
      getCFsDescriptionSubSelect("plpc.sizedefinition_id", "sizedefinition") + ",\r\n" +
      "       (select fm.code\r\n" +
      "          from finishingmethod fm\r\n" +
      "         where fm.finishingmethod_id = plpc.finishingmethod_id) fm_code,\r\n" +
      getCFsDescriptionSubSelect("plpc.finishingmethod_id", "finishingmethod") + ",\r\n" +
      "       cwp.pricetype,\r\n" +
      "       0 changesperweek,\r\n" +
      "       0 typeofrent,\r\n" +
      "       0 invoicefrequencynumber,\r\n" +
      "       0 volumeprice,\r\n" +
      "       0 percentage,\r\n" +
      "       0 minimumAmount,\r\n" +
      "       0 maximumAmount,\r\n" +
      "       0 priceperminute,\r\n" +
      "       0 selectableFor,\r\n" +
      "       '' soil\r\n" +
      "  from customerwashprice cwp, productlistpercustomer plpc, customer c\r\n" +
      " where cwp.productlistpercustomer_id = plpc.productlistpercustomer_id\r\n" +
      "   and plpc.customer_id = c.customer_id\r\n" +
      "   and cwp.startdate = ?\r\n" +
      getSQLWhereForRatification(customerID, currencyID);
  }

  /**
   * Binds in text order: three language IDs for the product, size and finishing method
   * descriptions, the maximum date for startdate = ?, then the shared customer and currency
   * filters.
   */
  private int mapParametersForWashPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
    stmt.setLong(idx++, languageID); // Product
    stmt.setLong(idx++, languageID); // SizeDefinition
    stmt.setLong(idx++, languageID); // FinishingMethod
    stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
    return idx;
  }

  /**
   * Rent prices, code 2, have the same shape as wash prices, but pricetype is 0 and
   * changesperweek, typeofrent and invoicefrequencynumber carry real values.
   */
  private String getSQLStatementForRentPrice(long customerID, long currencyID) {
    return
      "select 2,\r\n" +
      "       crp.customerrentprice_id,\r\n" +
      "       c.customernumber,\r\n" +
      "       c.name,\r\n" +
      "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
      "       crp.price,\r\n" +
      "       crp.ratificationstartdate,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = crp.creationuser_id),\r\n" +
      "       crp.creationtimestamp,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = crp.systemuser_id),\r\n" +
      "       crp.timestamp,\r\n" +
      "       (select p.code from product p where p.product_id = plpc.product_id) p_code,\r\n" +
      getCFsDescriptionSubSelect("plpc.product_id", "product") + ",\r\n" +
      "       (select sd.code\r\n" +
      "          from sizedefinition sd\r\n" +
      "         where sd.sizedefinition_id = plpc.sizedefinition_id) sd_code,\r\n" +
      getCFsDescriptionSubSelect("plpc.sizedefinition_id", "sizedefinition") + ",\r\n" +
      "       (select fm.code\r\n" +
      "          from finishingmethod fm\r\n" +
      "         where fm.finishingmethod_id = plpc.finishingmethod_id) fm_code,\r\n" +
      getCFsDescriptionSubSelect("plpc.finishingmethod_id", "finishingmethod") + ",\r\n" +
      "       0 pricetype,\r\n" +
      "       crp.changesperweek,\r\n" +
      "       crp.typeofrent,\r\n" +
      "       crp.invoicefrequencynumber,\r\n" +
      "       0 volumeprice,\r\n" +
      "       0 percentage,\r\n" +
      "       0 minimumAmount,\r\n" +
      "       0 maximumAmount,\r\n" +
      "       0 priceperminute,\r\n" +
      "       0 selectableFor,\r\n" +
      "       '' soil\r\n" +
      "  from customerrentprice crp, productlistpercustomer plpc, customer c\r\n" +
      " where crp.productlistpercustomer_id = plpc.productlistpercustomer_id\r\n" +
      "   and plpc.customer_id = c.customer_id\r\n" +
      "   and crp.startdate = ?\r\n" +
      getSQLWhereForRatification(customerID, currencyID);
  }

  /**
   * Same binding as wash, because the text has the same three description sub selects before the
   * start date.
   */
  private int mapParametersForRentPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
    stmt.setLong(idx++, languageID); // Product
    stmt.setLong(idx++, languageID); // SizeDefinition
    stmt.setLong(idx++, languageID); // FinishingMethod
    stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
    return idx;
  }

  /**
   * Replacement prices, code 3, are stored per customer directly with product and size, and the
   * finishing method positions return empty strings.
   */
  private String getSQLStatementForReplacementPrice(long customerID, long currencyID) {
    return
      "select 3,\r\n" +
      "       crpp.customerreplacementprice_id,\r\n" +
      "       c.customernumber,\r\n" +
      "       c.name,\r\n" +
      "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
      "       crpp.price,\r\n" +
      "       crpp.ratificationstartdate,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = crpp.creationuser_id),\r\n" +
      "       crpp.creationtimestamp,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = crpp.systemuser_id),\r\n" +
      "       crpp.timestamp,\r\n" +
      "       (select p.code from product p where p.product_id = crpp.product_id) p_code,\r\n" +
      getCFsDescriptionSubSelect("crpp.product_id", "product") + ",\r\n" +
      "       (select sd.code\r\n" +
      "          from sizedefinition sd\r\n" +
      "         where sd.sizedefinition_id = crpp.sizedefinition_id) sd_code,\r\n" +
      getCFsDescriptionSubSelect("crpp.sizedefinition_id", "sizedefinition") + ",\r\n" +
      "       '' fm_code,\r\n" +
      "       '' fm_desc,\r\n" +
      "       0 pricetype,\r\n" +
      "       0 changesperweek,\r\n" +
      "       0 typeofrent,\r\n" +
      "       0 invoicefrequencynumber,\r\n" +
      "       0 volumeprice,\r\n" +
      "       0 percentage,\r\n" +
      "       0 minimumAmount,\r\n" +
      "       0 maximumAmount,\r\n" +
      "       0 priceperminute,\r\n" +
      "       0 selectableFor,\r\n" +
      "       '' soil\r\n" +
      "  from customerreplacementprice crpp, customer c\r\n" +
      " where crpp.customer_id = c.customer_id\r\n" +
      "   and crpp.startdate = ?\r\n" +
      getSQLWhereForRatification(customerID, currencyID);
  }

  /**
   * Only two language IDs are bound, since replacement prices have no finishing method
   * description.
   */
  private int mapParametersForReplacementPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
    stmt.setLong(idx++, languageID); // Product
    stmt.setLong(idx++, languageID); // SizeDefinition
    stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
    return idx;
  }

  /**
   * Sales prices, code 4, are stored per customer with product and size; only volumeprice carries
   * a type-specific value.
   */
  private String getSQLStatementForSalesPrice(long customerID, long currencyID) {
    return
      "select 4,\r\n" +
      "       csp.customersalesprice_id,\r\n" +
      "       c.customernumber,\r\n" +
      "       c.name,\r\n" +
      "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
      "       csp.price,\r\n" +
      "       csp.ratificationstartdate,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = csp.creationuser_id),\r\n" +
      "       csp.creationtimestamp,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = csp.systemuser_id),\r\n" +
      "       csp.timestamp,\r\n" +
      "       (select p.code from product p where p.product_id = csp.product_id) p_code,\r\n" +
      getCFsDescriptionSubSelect("csp.product_id", "product") + ",\r\n" +
      "       (select sd.code\r\n" +
      "          from sizedefinition sd\r\n" +
      "         where sd.sizedefinition_id = csp.sizedefinition_id) sd_code,\r\n" +
      getCFsDescriptionSubSelect("csp.sizedefinition_id", "sizedefinition") + ",\r\n" +
      "       '' fm_code,\r\n" +
      "       '' fm_desc,\r\n" +
      "       0 pricetype,\r\n" +
      "       0 changesperweek,\r\n" +
      "       0 typeofrent,\r\n" +
      "       0 invoicefrequencynumber,\r\n" +
      "       csp.volumeprice,\r\n" +
      "       0 percentage,\r\n" +
      "       0 minimumAmount,\r\n" +
      "       0 maximumAmount,\r\n" +
      "       0 priceperminute,\r\n" +
      "       0 selectableFor,\r\n" +
      "       '' soil\r\n" +
      "  from customersalesprice csp, customer c\r\n" +
      " where csp.customer_id = c.customer_id\r\n" +
      "   and csp.startdate = ?\r\n" +
      getSQLWhereForRatification(customerID, currencyID);
  }

  /**
   * Two language IDs, as for replacement prices.
   */
  private int mapParametersForSalesPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
    stmt.setLong(idx++, languageID); // Product
    stmt.setLong(idx++, languageID); // SizeDefinition
    stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
    return idx;
  }

  /**
   * Weight prices, code 5, are linked through WEIGHINGCATEGPERCUSTOMER. The weighing category
   * fills the product code and description positions, and soil is the only real flag.
   */
  private String getSQLStatementForWeightPrice(long customerID, long currencyID) {
    return
      "select 5,\r\n" +
      "       cwgp.customerweightprice_id,\r\n" +
      "       c.customernumber,\r\n" +
      "       c.name,\r\n" +
      "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
      "       cwgp.price,\r\n" +
      "       cwgp.ratificationstartdate,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = cwgp.creationuser_id),\r\n" +
      "       cwgp.creationtimestamp,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = cwgp.systemuser_id),\r\n" +
      "       cwgp.timestamp,\r\n" +
      "       (select w.code\r\n" +
      "          from weighingcategory w\r\n" +
      "         where w.weighingcategory_id = wcpc.weighingcategory_id) w_code,\r\n" +
      getCFsDescriptionSubSelect("wcpc.weighingcategory_id", "weighingcategory") + ",\r\n" +
      "       '' sd_code,\r\n" +
      "       '' sd_desc,\r\n" +
      "       '' fm_code,\r\n" +
      "       '' fm_desc,\r\n" +
      "       0 pricetype,\r\n" +
      "       0 changesperweek,\r\n" +
      "       0 typeofrent,\r\n" +
      "       0 invoicefrequencynumber,\r\n" +
      "       0 volumeprice,\r\n" +
      "       0 percentage,\r\n" +
      "       0 minimumAmount,\r\n" +
      "       0 maximumAmount,\r\n" +
      "       0 priceperminute,\r\n" +
      "       0 selectableFor,\r\n" +
      "       cwgp.soil\r\n" +
      "  from customerweightprice cwgp, weighingcategpercustomer wcpc, customer c\r\n" +
      " where cwgp.weighingcategpercustomer_id = wcpc.weighingcategpercustomer_id\r\n" +
      "   and wcpc.customer_id = c.customer_id\r\n" +
      "   and cwgp.startdate = ?\r\n" +
      getSQLWhereForRatification(customerID, currencyID);
  }

  /**
   * One language ID, for the weighing category description.
   */
  private int mapParametersForWeightPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
    stmt.setLong(idx++, languageID); // WeighingCategory
    stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
    return idx;
  }

  /**
   * Repair prices, code 6, are joined to REPAIRTYPE, so the repair type code, price per minute and
   * selectablefor fill their positions.
   */
  private String getSQLStatementForRepairPrice(long customerID, long currencyID) {
    return
      "select 6,\r\n" +
      "       crep.customerrepairprice_id,\r\n" +
      "       c.customernumber,\r\n" +
      "       c.name,\r\n" +
      "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
      "       crep.price,\r\n" +
      "       crep.ratificationstartdate,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = crep.creationuser_id),\r\n" +
      "       crep.creationtimestamp,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = crep.systemuser_id),\r\n" +
      "       crep.timestamp,\r\n" +
      "       rt.code rt_code,\r\n" +
      getCFsDescriptionSubSelect("crep.repairtype_id", "repairtype") + ",\r\n" +
      "       '' sd_code,\r\n" +
      "       '' sd_desc,\r\n" +
      "       '' fm_code,\r\n" +
      "       '' fm_desc,\r\n" +
      "       0 pricetype,\r\n" +
      "       0 changesperweek,\r\n" +
      "       0 typeofrent,\r\n" +
      "       0 invoicefrequencynumber,\r\n" +
      "       0 volumeprice,\r\n" +
      "       0 percentage,\r\n" +
      "       0 minimumAmount,\r\n" +
      "       0 maximumAmount,\r\n" +
      "       crep.priceperminute,\r\n" +
      "       rt.selectablefor,\r\n" +
      "       '' soil\r\n" +
      "  from customerrepairprice crep, repairtype rt, customer c\r\n" +
      " where crep.repairtype_id = rt.repairtype_id\r\n" +
      "\t\tand crep.customer_id = c.customer_id\r\n" +
      "   and crep.startdate = ?\r\n" +
      getSQLWhereForRatification(customerID, currencyID);
  }

  /**
   * One language ID, for the repair type description.
   */
  private int mapParametersForRepairPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
    stmt.setLong(idx++, languageID); // RepairType
    stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
    return idx;
  }

  /**
   * Special charge prices, code 10, carry percentage, minimum amount and maximum amount as their
   * type-specific values.
   */
  private String getSQLStatementForSpecialChargePrice(long customerID, long currencyID) {
    return
      "select 10,\r\n" +
      "       cscp.customerspecialchargeprice_id,\r\n" +
      "       c.customernumber,\r\n" +
      "       c.name,\r\n" +
      "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
      "       cscp.price,\r\n" +
      "       cscp.ratificationstartdate,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = cscp.creationuser_id),\r\n" +
      "       cscp.creationtimestamp,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = cscp.systemuser_id),\r\n" +
      "       cscp.timestamp,\r\n" +
      "       (select sc.code\r\n" +
      "          from specialcharge sc\r\n" +
      "         where sc.specialcharge_id = cscp.specialcharge_id) sc_code,\r\n" +
      getCFsDescriptionSubSelect("cscp.specialcharge_id", "specialcharge") + ",\r\n" +
      "       '' sd_code,\r\n" +
      "       '' sd_desc,\r\n" +
      "       '' fm_code,\r\n" +
      "       '' fm_desc,\r\n" +
      "       0 pricetype,\r\n" +
      "       0 changesperweek,\r\n" +
      "       0 typeofrent,\r\n" +
      "       0 invoicefrequencynumber,\r\n" +
      "       0 volumeprice,\r\n" +
      "       cscp.percentage,\r\n" +
      "       cscp.minimumAmount,\r\n" +
      "       cscp.maximumAmount,\r\n" +
      "       0 priceperminute,\r\n" +
      "       0 selectableFor,\r\n" +
      "       '' soil\r\n" +
      "  from customerspecialchargeprice cscp, customer c\r\n" +
      " where cscp.customer_id = c.customer_id\r\n" +
      "   and cscp.startdate = ?\r\n" +
      getSQLWhereForRatification(customerID, currencyID);
  }

  /**
   * One language ID, for the special charge description.
   */
  private int mapParametersForSpecialChargePrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
    stmt.setLong(idx++, languageID); // SpecialCharge
    stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
    return idx;
  }

  /**
   * Residential rent prices, code 106, are stored per customer with product, size and finishing
   * method; all other type-specific values are 0.
   */
  private String getSQLStatementForResidentialRentPrice(long customerID, long currencyID) {
    return
      "select 106,\r\n" +
      "       crrp.customerresidentalrentprice_id,\r\n" +
      "       c.customernumber,\r\n" +
      "       c.name,\r\n" +
      "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n" +
      "       crrp.price,\r\n" +
      "       crrp.ratificationstartdate,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = crrp.creationuser_id),\r\n" +
      "       crrp.creationtimestamp,\r\n" +
      "       (select su.username\r\n" +
      "          from systemuser su\r\n" +
      "         where su.systemuser_id = crrp.systemuser_id),\r\n" +
      "       crrp.timestamp,\r\n" +
      "       (select p.code from product p where p.product_id = crrp.product_id) p_code,\r\n" +
      getCFsDescriptionSubSelect("crrp.product_id", "product") + ",\r\n" +
      "       (select sd.code\r\n" +
      "          from sizedefinition sd\r\n" +
      "         where sd.sizedefinition_id = crrp.sizedefinition_id) sd_code,\r\n" +
      getCFsDescriptionSubSelect("crrp.sizedefinition_id", "sizedefinition") + ",\r\n" +
      "       (select fm.code\r\n" +
      "          from finishingmethod fm\r\n" +
      "         where fm.finishingmethod_id = crrp.finishingmethod_id) fm_code,\r\n" +
      getCFsDescriptionSubSelect("crrp.finishingmethod_id", "finishingmethod") + ",\r\n" +
      "       0 pricetype,\r\n" +
      "       0 changesperweek,\r\n" +
      "       0 typeofrent,\r\n" +
      "       0 invoicefrequencynumber,\r\n" +
      "       0 volumeprice,\r\n" +
      "       0 percentage,\r\n" +
      "       0 minimumAmount,\r\n" +
      "       0 maximumAmount,\r\n" +
      "       0 priceperminute,\r\n" +
      "       0 selectableFor,\r\n" +
      "       '' soil\r\n" +
      "  from customerresidentialrentprice crrp, customer c\r\n" +
      " where crrp.customer_id = c.customer_id\r\n" +
      "   and crrp.startdate = ?\r\n" +
      getSQLWhereForRatification(customerID, currencyID);
  }

  /**
   * Three language IDs, matching the three description sub selects in the residential rent text.
   */
  private int mapParametersForResidentialRentPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
    stmt.setLong(idx++, languageID); // Product
    stmt.setLong(idx++, languageID); // SizeDefinition
    stmt.setLong(idx++, languageID); // FinishingMethod
    stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
    idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
    return idx;
  }

  /**
   * Appends the filters shared by every part. A currency above 0 adds one placeholder. Then a
   * customer above 0 adds one, or, for all customers, three are added: the active flag and the
   * user group twice.
   */
  private String getSQLWhereForRatification(long customerID, long currencyID) {
    StringBuilder sb = new StringBuilder();
    if (currencyID > 0) {
      sb.append("   and c.currency_id = ?\r\n");
    }
    if (customerID > 0) {
      sb.append("   and c.customer_id = ?\r\n");
    }
    else {
      // Without a customer, a customer is listed only if it is active and its default business
      // unit, or a process or invoice business unit of one of its activities, belongs to the
      // current user's group.
      sb.append("   and c.active = ?\r\n");
      sb.append("   and (exists (select 1\r\n");
      sb.append("                  from businessunitsperusergroup buug\r\n");
      sb.append("                 where buug.businessunit_id = c.defaultbusinessunit_id\r\n");
      sb.append("                   and buug.usergroup_id = ?) \r\n");
      sb.append("        or exists\r\n");
      sb.append("        (select 1\r\n");
      sb.append("           from customeractivities ca, businessunitsperusergroup buug\r\n");
      sb.append("          where ca.customer_id = c.customer_id\r\n");
      sb.append("            and ((buug.businessunit_id = ca.processbusinessunit_id) or\r\n");
      sb.append("                (buug.businessunit_id = ca.invoicebusinessunit_id))\r\n");
      sb.append("            and buug.usergroup_id = ?))\r\n");
    }
    return sb.toString();
  }

  /**
   * Must mirror getSQLWhereForRatification exactly, binding the same optional parameters in the
   * same order.
   */
  private int mapParametersWhereForRatification(PreparedStatement stmt, int idx, long customerID, long currencyID) throws SQLException {
    if (currencyID > 0) {
      stmt.setLong(idx++, currencyID);
    }
    if (customerID > 0) {
      stmt.setLong(idx++, customerID);
    }
    else {
      stmt.setString(idx++, "Y");
      stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
      stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
     }
    return idx;
  }

  /**
   * Confirms each given price by copying its ratification start date into its start date and
   * recording the ratifying user and time. Table and key column are built from the price list
   * type; for example, type 4 gives customerSALESprice and customerSALESprice_id.
   */
  public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String tableName = "";
    try {
      // Each element is updated on its own statement, and an error ends the loop at that element.
      for (DTOPriceRatification gp : prices) {
        switch (gp.getPriceListType()) {
          case 1:
            tableName = "WASH"; break;
          case 2:
            tableName = "RENT"; break;
          case 3:
            tableName = "REPLACEMENT"; break;
          case 4:
            tableName = "SALES"; break;
          case 5:
            tableName = "WEIGHT"; break;
          case 6:
            tableName = "REPAIR"; break;
          case 10:
            tableName = "SPECIALCHARGE"; break;
          case 106: 
            tableName = "RESIDENTIALRENT"; break;
        }
        String sqlStatement =
          "update customer" + tableName + "price gp \r\n" +
          "   set gp.startdate             = gp.ratificationstartdate,\r\n" +
          "       gp.ratificationuser_id   = ?,\r\n" +
		      "       gp.ratificationtimestamp = ?,\r\n" +
          "       gp.systemuser_id         = ?,\r\n" +
          "       gp.timestamp             = ? \r\n" +
          " where gp.customer" + tableName + "price_id = ?\r\n";
        // A new statement is prepared for each price, since the table can differ between elements;
        // the previous one is closed first.
        DbUtils.close(stmt);
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++, getSysUserID());
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, getSysUserID());
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, gp.getID());
        try {
          stmt.executeUpdate();
        } catch (SQLException e) {
          // A duplicate or primary key error means the new start date collides with another price
          // of the same kind. It is turned into a ServerArchipelException whose message names the
          // list type and the ratification start date.
          int sqlErrorCode = e.getErrorCode();
          if (sqlErrorCode == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqlErrorCode == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
            String msg = getResourceBundle("PriceRatification_Res").getString("msgOverlappingPrices") + " " + PriceUpdates.getPriceListTypeCode(gp.getPriceListType(), getSession().getLocale()) + ", " + getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " " + gp.getRatificationStartDate();
            throw new ServerArchipelException(msg);
          }
          else {
            // Any other SQL error is rethrown and reaches the outer handler.
            throw e;
          }
        }
      }
    }
    catch(SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Deletes each given price from the customer price table chosen by its type, with the table name
   * built as in confirmRatification.
   */
  public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String tableName = "";
    try
    {
      for (DTOPriceRatification gp : prices)
      {
        switch (gp.getPriceListType())
        {
          case 1:
            tableName = "WASH"; break;
          case 2:
            tableName = "RENT"; break;
          case 3:
            tableName = "REPLACEMENT"; break;
          case 4:
            tableName = "SALES"; break;
          case 5:
            tableName = "WEIGHT"; break;
          case 6:
            tableName = "REPAIR"; break;
          case 10:
            tableName = "SPECIALCHARGE"; break;
          case 106:
            tableName = "RESIDENTIALRENT"; break;
        }
        String sqlStatement =
          "delete from customer" + tableName + "price gp \r\n" +
          " where gp.customer" + tableName + "price_id = ?\r\n";
        DbUtils.close(stmt);
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++, gp.getID());
        stmt.executeUpdate();
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Takes the customer from the contract customer and uses the contract's termination date as the
   * minimum end date.
   */
  @Override
  public List<PriceListPerCustomer> getAllPriceListsPerCustomersForTerminatedContract(Contract contract, ContractPriceList cpl, ContractCustomer cc)
      throws ServerArchipelException
  {
    return getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(cc.getCustomerID(), contract.getTerminationDate());
  }

  /**
   * Returns the customer's links to any general price list that end on or after the given date.
   * Only ID and start date are filled, which is what the end date updates below read.
   */
  @Override
  public List<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(long customerId, Date plcMinDateInactive)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    List<PriceListPerCustomer> priceListPerCustomer = new ArrayList<PriceListPerCustomer>();

    try
    {
      sqlStatement =
          "	select plc.pricelistpercustomer_id, plc.dateactive" +
          "   from pricelistpercustomer plc" +
          "  where plc.customer_id = ? " +
          "	 and nvl(plc.generalpricelist_id, -1) <> -1" +
          "    and plc.dateinactive >= ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerId);
      stmt.setDate(index++, plcMinDateInactive);

      rs = stmt.executeQuery();

      while (rs.next()) {
        int index2 = 1;

        PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(index2++));
        plc.setDateActive(rs.getDate(index2++));

        priceListPerCustomer.add(plc);
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return priceListPerCustomer;
  }

  /**
   * Extends one link's end date to the later of newEndDateLong and the link's start date, changing
   * the row only if its current end is earlier, so an end date never moves back. Example: start
   * day 10, new end day 5 and current end day 8 give day 10.
   */
  @Override
  public void updatePriceListsPerCustomersForExtendedContract(PriceListPerCustomer priceListPerCustomer, long newEndDateLong)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try
    {
      Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
      sqlStatement =
          "	update pricelistpercustomer plc" +
          "    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ?" +
          "  where plc.pricelistpercustomer_id = ? " +
          "    and plc.dateinactive < ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // The same clamped date is bound twice: once as the new value and once as the bound in the
      // WHERE clause.
      stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? newEndDate : priceListPerCustomer.getDateActive());
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++,  new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, priceListPerCustomer.getID());
      stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? newEndDate : priceListPerCustomer.getDateActive());

      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Sets one link's end date to the later of the new end and its start date with no further
   * condition, so the link can also be shortened. An end before the start is never written.
   */
  @Override
  public void updatePriceListsPerCustomersForTerminatedContract(PriceListPerCustomer priceListPerCustomer, long newEndDateLong)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try
    {
      Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
      sqlStatement =
          "	update pricelistpercustomer plc" +
          "    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ?" +
          "  where plc.pricelistpercustomer_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? newEndDate : priceListPerCustomer.getDateActive());
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++,  new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, priceListPerCustomer.getID());

      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns the smallest priority at or above the given one among the customer's links of this
   * type. The min aggregate always returns a row, so when no priority qualifies its NULL is read
   * by getShort as 0.
   */
  @Override
  public short getMinPriorityForCustomerAndPriceType(long customerID, short priceType, short priority)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try
    {
      sqlStatement =
          "	select min(plc.priority)" +
          "	from pricelistpercustomer plc" +
          "  where plc.customer_id = ? " +
          "	 and plc.pricetype = ? " +
          "	 and plc.priority >= ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setShort(index++, priceType);
      stmt.setShort(index++, priority);

      rs = stmt.executeQuery();

      if (!rs.next())
      {
        return -1;
      }

      return rs.getShort(1);
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return -1;
  }

  /**
   * Deletes the customer's links that match the contract price list's general price list, type and
   * priority and that end on or after the end date.
   */
  @Override
  public void removePriceListPerCustomerForCPLAndCustomer(ContractPriceList cpl, long customerID, long endDateLong)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      // nvl on both sides makes a missing general price list compare as -1. The bound value comes
      // from cpl.getGeneralPriceList().getID().
      String sqlStatement =
          "delete from pricelistpercustomer plc" +
          " where nvl(plc.generalpricelist_id, -1) = nvl(?, -1)" +
          "   and plc.pricetype = ?" +
          "   and plc.priority = ?" +
          "   and plc.customer_id = ?" +
          "   and plc.dateinactive >= ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index  = 1;
      stmt.setLong(index++, cpl.getGeneralPriceList().getID());
      stmt.setShort(index++, cpl.getPriceType());
      stmt.setShort(index++, cpl.getPriority());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));

      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return;
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Ends the customer's links that match the contract price list's general price list and price
   * type, at any priority, and are still active on the end date.
   */
  @Override
  public void updatePriceListPerCustomerForCPLAndCustomer(ContractPriceList cpl, long customerID, long endDateLong)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      // The CASE keeps the end date from falling before the start. Example: with an end date on
      // day 5, a link starting on day 8 ends on day 8, while one starting on day 2 ends on day 5.
      String sqlStatement =
          "update pricelistpercustomer plc" +
          "   set plc.dateinactive = case " +
                            "            when ? < plc.dateactive then " +
                            "             plc.dateactive " +
                            "            else " +
                            "             ? " +
                            "          end," +
          "       plc.systemuser_id = ?," +
          "       plc.timestamp     = ? " +
          " where nvl(plc.generalpricelist_id, -1) = nvl(?, -1)" +
          "   and plc.pricetype = ?" +
          "   and plc.customer_id = ?" +
          "   and plc.dateinactive >= ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
      stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, cpl.getGeneralPriceList().getID());
      stmt.setShort(index++, cpl.getPriceType());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));

      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return;
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns the distinct price types of contract price lists that end after the database's current
   * date.
   */
  @Override
  public ArrayList<Integer> getAllPriceTypeAvailable() throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    ArrayList<Integer> priceTypes = new ArrayList<Integer>();

    try
    {
      sqlStatement =
          "select distinct cpl.pricetype" +
          "  from contractpricelist cpl" +
          " where cpl.enddate > sysdate ";

      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();

      while (rs.next()) {
        priceTypes.add(rs.getInt(1));
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return priceTypes;
  }

  /**
   * Lists the customer's links whose general price list belongs to a contract price list of the
   * contract, where the link's price type equals the general list's type. Code, description and
   * contract price list dates are filled. The result is null after a handled error.
   */
  @Override
  public ArrayList<PriceListPerCustomer> populatePriceListsPerContractTable(long contractID, long customerID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<PriceListPerCustomer> contractPriceLists = new ArrayList<PriceListPerCustomer>();

    try
    {
      String sqlStatement =
          "select plc.pricelistpercustomer_id," +
          "       plc.generalpricelist_id," +
          "       gpl.code," +
          "       gpl.description," +
          "				cpl.contractpricelist_id," +
          "				cpl.startdate," +
          "				cpl.enddate," +
          "				cpl.agreed," +
          "       plc.pricetype," +
          "       plc.priority," +
          "       plc.dateactive," +
          "       plc.dateinactive," +
          "       plc.systemuser_id," +
          "       plc.timestamp" +
          "  from contractpricelist cpl" +
          "  left outer join generalpricelist gpl" +
          "    on cpl.generalpricelist_id = gpl.generalpricelist_id, " +
          " pricelistpercustomer plc" +
          " where plc.customer_id = ? " +
          "   and cpl.contract_id = ? " +
          "   and nvl(cpl.generalpricelist_id, -1) = nvl(plc.generalpricelist_id, -1) " +
          "   and plc.pricetype = gpl.pricetype ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, contractID);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        int idx = 1;
        PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(idx++));
        plc.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
        plc.getGeneralPriceList().setCode(rs.getString(idx++));
        plc.getGeneralPriceList().setDescription(rs.getString(idx++));
        plc.getGeneralPriceList().setContractPriceList(new ContractPriceList(rs.getLong(idx++)));
        plc.getGeneralPriceList().getContractPriceList().setStartDate(rs.getDate(idx++));
        plc.getGeneralPriceList().getContractPriceList().setEndDate(rs.getDate(idx++));
        plc.getGeneralPriceList().getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));
        plc.setPriceType(rs.getShort(idx++));
        plc.setPriority(rs.getShort(idx++));
        plc.setDateActive(rs.getDate(idx++));
        plc.setDateInactive(rs.getDate(idx++));
        plc.setSystemUserID(rs.getLong(idx++));
        plc.setTimestamp(rs.getTimestamp(idx++));

        contractPriceLists.add(plc);
      }

      return contractPriceLists;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return null;
  }

  /**
   * Sets one link's end date without comparing it to the start date.
   */
  @Override
  public void updatePriceListsPerCustomersEndDate(
  	long priceListPerCustomerID, long newEndDateLong)
  	throws ServerArchipelException
	{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try
    {
      Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
      sqlStatement =
          "	update pricelistpercustomer plc" +
          "    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ?" +
          "  where plc.pricelistpercustomer_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDate(index++, newEndDate);
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++,  new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, priceListPerCustomerID);

      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
	}

  /**
   * Loads all links of the customer to one general price list, in any type and date range.
   * Customer and general list are set from the arguments rather than read from the row.
   */
  @Override
  public ArrayList<PriceListPerCustomer> getPriceListPerCustomerForProcessing(long generalPriceListID, long customerID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList<PriceListPerCustomer> contractPriceLists = new ArrayList<PriceListPerCustomer>();

    try
    {
      String sqlStatement =
          "select PLC.PRICELISTPERCUSTOMER_ID," +
	        "       PLC.PRICETYPE," +
	        "       PLC.PRIORITY," +
	        "       PLC.DATEACTIVE," +
	        "       PLC.DATEINACTIVE," +
	        "       PLC.PRICEINDEXCODE," +
	        "       PLC.PRICEUPDATELOCKDATE," +
	        "       PLC.TIMESTAMP," +
	        "       PLC.SYSTEMUSER_ID" +
	        "  from PRICELISTPERCUSTOMER PLC" +
          " where PLC.GENERALPRICELIST_ID = ?" +
          "   and PLC.CUSTOMER_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, generalPriceListID);
      stmt.setLong(index++, customerID);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        int idx = 1;
        PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(idx++));
        plc.setCustomer(new Customer(customerID));
        plc.setPriceType(rs.getShort(idx++));
        plc.setPriority(rs.getShort(idx++));
        plc.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
        plc.setDateActive(rs.getDate(idx++));
        plc.setDateInactive(rs.getDate(idx++));
        plc.setPriceIndexCode(rs.getString(idx++));
        plc.setPriceUpdateLockDate(rs.getDate(idx++));
        plc.setTimestamp(rs.getTimestamp(idx++));
        plc.setSystemUserID(rs.getLong(idx));

        contractPriceLists.add(plc);
      }

      return contractPriceLists;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return null;
  }

  /**
   * True when the customer has any link of this price type.
   */
  @Override
  public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs  = null;
    long prlpc = -1;

    try
    {
      String sqlStatement =
        " select prlpc.pricelistpercustomer_id from pricelistpercustomer prlpc" +
        " where prlpc.customer_id = ?" +
        "   and prlpc.pricetype = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setInt(2, priceType);
      rs = stmt.executeQuery();
      if (rs.next())
        prlpc = rs.getLong(1);

      return prlpc != -1;
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
    return false;
  }

  /**
   * Finds the first free priority starting from the greater of priority and minValue. It looks
   * only at the customer's used priorities of this type between minValue and minValue plus 9.
   * Example: priority 3 and minValue 5 start at 5, and used priorities 5, 6 and 8 give 7.
   */
  @Override
  public short getAvailablePriorityForCustomerAndPriceType(long customerID, short priceType, short priority, int minValue)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    short availablePriority = (short) Integer.max(priority, minValue);
    try
    {
      sqlStatement =
          "	select PLC.PRIORITY\n"+
          "  from PRICELISTPERCUSTOMER PLC\n" +
          " where PLC.CUSTOMER_ID = ?\n" +
          "   and PLC.PRICETYPE = ?\n" +
          "   and PLC.PRIORITY >= ? \n" +
          "   and PLC.PRIORITY <= (? + 9) \n" +
          " order by PLC.PRIORITY";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setShort(index++, priceType);
      stmt.setInt(index++, minValue);
      stmt.setInt(index++, minValue);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        // Rows arrive in ascending order, so each match moves the candidate up by one and the next
        // row is compared with the new value.
        if (availablePriority == rs.getShort(1))
        {
          availablePriority++;
        }
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    // The returned priority is never below 1.
    return (short) Integer.max(availablePriority, 1);
  }

  /**
   * Returns the ID of the customer's link with this price type and general price list, or -1 when
   * none is found or after a handled error.
   */
  @Override
  public long getUnique(PriceListPerCustomer plc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement =
        "SELECT PLC.PRICELISTPERCUSTOMER_ID\n" +
        "  FROM PRICELISTPERCUSTOMER PLC\n" +
        " WHERE PLC.CUSTOMER_ID = ?\n" +
        "   AND PLC.PRICETYPE = ?\n" +
        "   AND PLC.GENERALPRICELIST_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plc.getCustomer().getID());
      stmt.setInt(2, plc.getPriceType());
      if (plc.getGeneralPriceList() != null)
        stmt.setLong(3, plc.getGeneralPriceList().getID());
      else
        stmt.setNull(3, java.sql.Types.NUMERIC);

      rs = stmt.executeQuery();
      if (!rs.next())
        return -1;
      
      return rs.getLong(1);
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return -1;
  }

  /**
   * True when PRICELISTUSERGROUP allows the user group on the general price list.
   */
  public boolean hasAccessForUserGroup(long gpl_id, long userGrpId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs  = null;
    long prlpc = -1;

    try
    {
      String sqlStatement =
        "SELECT plug.generalpricelist_id FROM PRICELISTUSERGROUP PLUG \r\n" +
        "WHERE PLUG.GENERALPRICELIST_ID = ? AND PLUG.USERGROUP_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, gpl_id);
      stmt.setLong(2, userGrpId);
      rs = stmt.executeQuery();
      if (!rs.next())
        return false;
      else
        return true;
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  /**
   * Check if the Customer has a Insurance Price List Per Customer for the current date.
   * @param customerID
   * @return boolean
   * @throws ServerArchipelException
   */
  public boolean existsCustomerSpecificInsurancePriceList(long customerID)
      throws ServerArchipelException
  {
    // Today is bound for both bounds, so a list starting or ending today counts. Price type 9 with
    // no general price list marks a customer-specific insurance list.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement =
        "select 1\n" +
        "  from PRICELISTPERCUSTOMER PRPC\n" +
        " where PRPC.DATEINACTIVE >= ?\n" +
        "   and PRPC.DATEACTIVE <= ?\n" +
        "   and PRPC.GENERALPRICELIST_ID is null\n" +
        "   and PRPC.PRICETYPE = ?\n" +
        "   and PRPC.CUSTOMER_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      stmt.setInt(index++, 9);
      stmt.setLong(index, customerID);
      rs = stmt.executeQuery();

      return rs.next();
    }
    catch (SQLException ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Removes the Contract's Insurance Price List Per Customer
   * @param gpl GeneralPriceList
   * @param customerID long
   * @throws ServerArchipelException
   */
  public void removePriceListPerCustomerForContractCustomer(GeneralPriceList gpl, long customerID)
      throws ServerArchipelException {
    // Deletes every link of the customer with the general price list's ID and price type, whatever
    // its priority or dates.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      String sqlStatement =
          "delete from pricelistpercustomer plc" +
          " where nvl(plc.generalpricelist_id, -1) = nvl(?, -1)" +
          "   and plc.pricetype = ?" +
          "   and plc.customer_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, gpl.getID());
      stmt.setInt(index++, gpl.getPriceType());
      stmt.setLong(index++, customerID);

      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * True when the customer has a customer-specific list (no general price list) of this type, in
   * any date range.
   */
  @Override
  public boolean existsCustomerSpecificPriceListPerCustomerForType(long customerID, int priceType)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement =
        "select 1\n" +
        "  from PRICELISTPERCUSTOMER PRPC\n" +
        " where PRPC.PRICETYPE = ?\n" +
        "   and PRPC.CUSTOMER_ID = ?\n" +
		"		and PRPC.GENERALPRICELIST_ID is null";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setInt(index++, priceType);
      stmt.setLong(index, customerID);
      rs = stmt.executeQuery();

      return rs.next();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Returns the priority of a customer-specific list of this type active on currentDate, with both
   * ends inclusive. It returns 0 when there is none or after a handled error, and with several
   * matches the first row is used.
   */
  @Override
  public int getPriorityForActiveCustomerSpecificList(long customerID, int priceType, Date currentDate)
      throws ServerArchipelException {
  	int customerSpecificPriority = 0;
  	Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sql =
          "select PLC.PRIORITY" +
          "  from PRICELISTPERCUSTOMER PLC" +
          " where PLC.CUSTOMER_ID = ?" +
          "   and PLC.PRICETYPE = ?" +
          "   and PLC.GENERALPRICELIST_ID is null" + // customer specific
          "   and PLC.DATEACTIVE <=  ?" +
          "   and PLC.DATEINACTIVE >= ? ";

      stmt = con.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setInt(index++, priceType);
      stmt.setDate(index++, currentDate);
      stmt.setDate(index, currentDate);

      rs = stmt.executeQuery();

      if (rs.next())
      {
        customerSpecificPriority = rs.getInt(1);
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return customerSpecificPriority;
  }

  /**
   * Returns the price index code of the customer-specific list of this type, or an empty string
   * when no such list exists. A list whose code is NULL yields null.
   */
  @Override
  public String getPriceIndexCodeForCustomerAndPriceType(long customerId, int priceType) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
        "select PLC.PRICEINDEXCODE \n" +
        "  from PRICELISTPERCUSTOMER PLC \n" +
        " where PLC.CUSTOMER_ID = ? \n" +
        "   and PLC.GENERALPRICELIST_ID is null \n" + // customer specific
        "   and PLC.PRICETYPE = ? \n";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerId);
      stmt.setInt(idx, priceType);

      rs = stmt.executeQuery();
      if (!rs.next())
        return "";
      
      return rs.getString(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return "";
  }

	/**
	 * Ends, as of yesterday, the customer's links that are still active after today and whose
	 * general price list code equals the code of another contract. That contract must differ from
	 * contractID and its link to this customer must have ended before today. Returns the number of
	 * changed rows, or 0 after a handled error.
	 */
	@Override
	public int updateInactiveDateOldPriceListPerCustomer(
			long contractID, long customerID) throws ServerArchipelException
	{
    Connection con = Transaction.getConnection();
    PreparedStatement stmtUpdate = null;
    String sqlStatement =
      "update PRICELISTPERCUSTOMER " +
      "                   set DATEINACTIVE = ?" +                                  
      "                 where PRICELISTPERCUSTOMER_ID in (" +
      "                                select prlpc.PRICELISTPERCUSTOMER_ID" +
      "                                  from PRICELISTPERCUSTOMER prlpc" +
      "                                  join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = prlpc.GENERALPRICELIST_ID" +
      "                                  join CONTRACTCUSTOMER cc on cc.CUSTOMER_LINK_ID = prlpc.CUSTOMER_ID" +
      "                                  join CONTRACT co on co.CONTRACT_ID = cc.CONTRACT_ID" +
      "                                 where prlpc.CUSTOMER_ID = ?" +
      "                                   and co.CODE = gpl.CODE" +
      "                                   and cc.ENDDATE < ?" +
      "                                   and prlpc.DATEINACTIVE > ?" +
      "                                   and co.CONTRACT_ID != ?)";

    try
    {
      
      stmtUpdate = con.prepareStatement(sqlStatement);
      int idx = 1;
      // Yesterday is written as the new end date. Today is bound for both the contract end
      // comparison and the link end comparison.
      stmtUpdate.setDate(idx++, ABSDateUtils.getDatePlusDays(new Date(System.currentTimeMillis()), -1));
      stmtUpdate.setLong(idx++, customerID);
      stmtUpdate.setDate(idx++, new Date(System.currentTimeMillis()));
      stmtUpdate.setDate(idx++, new Date(System.currentTimeMillis()));
      stmtUpdate.setLong(idx, contractID);

      return stmtUpdate.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmtUpdate);
    }

    return 0;
	}
}
