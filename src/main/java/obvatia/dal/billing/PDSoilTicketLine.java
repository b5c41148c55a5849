/*
 * Persists soil ticket lines in SOILTICKETLINE over the connection returned by
 * Transaction.getConnection(), and keeps the per-day-number SOILREASONABILITY history derived from
 * them. Single-line create and store go through createOrStore, and batch create and store go
 * through setParamForSoilTicketLine; both bind in the column order of the insert and update handed
 * to the superclass. Soil counts for a route control are read by one large query, and each row
 * becomes a DTOSoilCount with a weekly average. updateSoilCountsValues writes them back,
 * refreshing the reasonability record and possibly the route control's soil count status. The
 * three nullable counts use -999 in memory for SQL NULL, in both directions.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dto.billing.DTOSoilCount;
import obvatia.dto.ra.SoilTicketLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * All SQL here runs on the connection from Transaction.getConnection(); the methods close their
 * statements and result sets but never the connection itself.
 */
@Repository
public final class PDSoilTicketLine extends PDPOChild<SoilTicketLine> implements IPDSoilTicketLine {

  /**
   * Supplies the customer product list billing method that loadAll stores on each line and then
   * uses to decide whether the line is kept.
   */
  private IPDProductListPerCustomer pdProductListPerCustomer;
  /**
   * Used only by processSoilCount, to persist the change of a route control's soil count status
   * from 1 to 2.
   */
  private IPDRouteControl pdRouteControl;

  /**
   * Source of the integer settings DELIVERSOILABUSEQUANTITY, DELIVERSOILLOSSQUANTITY and
   * SOILWEEKSFORAVERAGE, read by the reasonability update and the weekly average.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Insert with 26 placeholders: the six key columns (business unit, customer, product, size,
   * finishing method, day number) come first, then route, current quantity, pickup date,
   * inventory, the 13 pickup history quantities, ticket number, user and timestamp.
   * createOrStoreSoilReasonability binds in exactly this order when create is true.
   */
  private static final String CREATE_SOILREAS = "insert into SOILREASONABILITY(PROCESSBUSINESSUNIT_ID, "
      + "CUSTOMER_LINK_ID, "
      + "  PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, DAYNUMBER, "
      + "  ROUTE_ID, CURRENTQTY, PICKUPDATE, INVENTORYQTY, PICKUPQTY1, PICKUPQTY2, PICKUPQTY3, PICKUPQTY4, PICKUPQTY5,"
      + " PICKUPQTY6, PICKUPQTY7, PICKUPQTY8, "
      + "  PICKUPQTY9, PICKUPQTY10, PICKUPQTY11, PICKUPQTY12, PICKUPQTY13, SOILTICKETNUMBER, SYSTEMUSER_ID, TIMESTAMP) "
      + "  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Updates the same 20 data columns and moves the six key columns into the where clause, so an
   * existing record never changes its key; the binding order is therefore data first and key last.
   */
  private static final String STORE_SOILREAS = "update SOILREASONABILITY set ROUTE_ID = ?, "
      + "  CURRENTQTY = ?, PICKUPDATE = ?, INVENTORYQTY = ?, PICKUPQTY1 = ?, PICKUPQTY2 = ?, PICKUPQTY3 = ?, "
      + "PICKUPQTY4 = ?, "
      + "  PICKUPQTY5 = ?, PICKUPQTY6 = ?, PICKUPQTY7 = ?, PICKUPQTY8 = ?, PICKUPQTY9 = ?, PICKUPQTY10 = ?, "
      + "PICKUPQTY11 = ?, "
      + "  PICKUPQTY12 = ?, PICKUPQTY13 = ?, SOILTICKETNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
      + " where PROCESSBUSINESSUNIT_ID = ? and CUSTOMER_LINK_ID = ? and  PRODUCT_LINK_ID = ? and "
      + "  SIZEDEFINITION_LINK_ID = ? and FINISHINGMETHOD_ID = ? and DAYNUMBER = ? ";

  /**
   * Hands the superclass an insert with 18 placeholders, an update keyed by soilticketline_id with
   * 13 placeholders, and the delete. createOrStore and setParamForSoilTicketLine bind in these
   * column orders. The update leaves soilticket_id, product, size, finishing method and
   * unrelatedloan unchanged.
   */
  public PDSoilTicketLine() {
    super("insert into SOILTICKETLINE (soilticketline_id, soilticket_id, product_id, sizedefinition_id, "
        + "finishingmethod_id, countlightframe \t, countkeypad, countconverted, countabused, delayedevenexchange, " +
        "inventory, invoicelinenumber "
        + "\t, soilweight, systemuser_id, timestamp, unrelatedloan, countloss, autosoilquantity) values (?, ?, ?, ?, " +
        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        "update SOILTICKETLINE set countlightframe = ?, countkeypad = ?, countconverted = ?, countabused = ?, "
            + "delayedevenexchange = ?, inventory = ?, "
            + " \tinvoicelinenumber = ?, soilweight = ?, systemuser_id = ?, timestamp = ?, countloss = ?, "
            + "autosoilquantity = ? "
            + "  where soilticketline_id = ?",
        "delete from SOILTICKETLINE where soilticketline_id = ?");
    // LOAD returns the columns in the same order as the insert, so load() can read them by fixed
    // positions 1 to 18.
    LOAD = "select soilticketline_id, soilticket_id, product_id, sizedefinition_id, finishingmethod_id, " +
        "countlightframe \t, countkeypad, countconverted, countabused, delayedevenexchange, inventory, " +
        "invoicelinenumber \t, soilweight, systemuser_id, timestamp, unrelatedloan, countloss, autosoilquantity from SOILTICKETLINE " +
        "where soilticketline_id = ? ";
  }

  /**
   * Loads every line of one soil ticket, resolves the referenced product, size and finishing
   * method through genericLoadInfo, and attaches the billing method from the customer product
   * list. A ticket without lines gives an empty list.
   */
  @Override
  public ArrayList loadAll(long parentID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    // One parent object is loaded once through genericLoadInfo before the loop and shared by every
    // line; the billing method lookup reads its customer and invoice date.
    SoilTicket parentSoilTicket = new SoilTicket(parentID);

    int idx = 1;

    try {

      // Unlike LOAD, this select omits SOILTICKET_ID because the parent is already known, so from
      // PRODUCT_ID on every column sits one position earlier than in load().
      String sqlStatement =
          "select A.SOILTICKETLINE_ID,\r\n"
              + "       A.PRODUCT_ID,\r\n"
              + "       A.SIZEDEFINITION_ID,\r\n"
              + "       A.FINISHINGMETHOD_ID,\r\n"
              + "       A.COUNTLIGHTFRAME,\r\n"
              + "       A.COUNTKEYPAD,\r\n"
              + "       A.COUNTCONVERTED,\r\n"
              + "       A.COUNTABUSED,\r\n"
              + "       A.DELAYEDEVENEXCHANGE,\r\n"
              + "       A.INVENTORY,\r\n"
              + "       A.INVOICELINENUMBER,\r\n"
              + "       A.SOILWEIGHT,\r\n"
              + "       A.SYSTEMUSER_ID,\r\n"
              + "       A.TIMESTAMP,\r\n"
              + "       A.UNRELATEDLOAN,\r\n"
              + "       A.COUNTLOSS,\r\n"
              + "       A.AUTOSOILQUANTITY\r\n"
              + "  from SOILTICKETLINE A\r\n"
              + " where A.SOILTICKET_ID = ?\r\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(idx, parentID);

      rs = stmt.executeQuery();

      genericLoadInfo(parentSoilTicket);
      al = new ArrayList<>();
      while (rs.next()) {
        // The column cursor restarts for each row; the reads below must follow the select's column
        // order exactly.
        idx = 1;
        SoilTicketLine soilticketline = new SoilTicketLine(rs.getLong(idx++));
        soilticketline.setSoilTicket(parentSoilTicket);

        long idProduct = rs.getLong(idx++);
        // wasNull must follow the getLong it refers to, since getLong returns 0 for NULL; a NULL
        // reference therefore leaves the object null instead of pointing to id 0.
        if (rs.wasNull()) {
          soilticketline.setProduct(null);
        } else {
          soilticketline.setProduct(new Product(idProduct));
          genericLoadInfo(soilticketline.getProduct());
        }
        long idSizeDef = (rs.getLong(idx++));
        if (rs.wasNull()) {
          soilticketline.setSizeDefinition(null);
        } else {
          soilticketline.setSizeDefinition(new SizeDefinition(idSizeDef));
          genericLoadInfo(soilticketline.getSizeDefinition());
        }
        long idFinMethod = rs.getLong(idx++);
        if (rs.wasNull()) {
          soilticketline.setFinishingMethod(null);
        } else {
          soilticketline.setFinishingMethod(new FinishingMethod(idFinMethod));
          genericLoadInfo(soilticketline.getFinishingMethod());
        }
        // A NULL count becomes -999 so that createOrStore and setParamForSoilTicketLine write NULL
        // back, while a real 0 stays 0.
        int countLightFrame = rs.getInt(idx++);
        if (rs.wasNull()) {
          soilticketline.setCountLightFrame(-999);
        } else {
          soilticketline.setCountLightFrame(countLightFrame);
        }
        int countKeyPad = rs.getInt(idx++);
        if (rs.wasNull()) {
          soilticketline.setCountKeyPad(-999);
        } else {
          soilticketline.setCountKeyPad(countKeyPad);
        }
        int countConverted = rs.getInt(idx++);
        if (rs.wasNull()) {
          soilticketline.setCountConverted(-999);
        } else {
          soilticketline.setCountConverted(countConverted);
        }
        // These columns get no NULL check, so a NULL reads as 0; the unrelated loan flag is true
        // only for exactly "Y", so NULL or any other value gives false.
        soilticketline.setCountAbused(rs.getInt(idx++));
        soilticketline.setDelayedEvenExchange(rs.getInt(idx++));
        soilticketline.setInventory(rs.getInt(idx++));
        soilticketline.setInvoiceLineNumber(rs.getInt(idx++));
        soilticketline.setSoilWeight(rs.getDouble(idx++));
        soilticketline.setSystemUserID(rs.getLong(idx++));
        soilticketline.setTimestamp(rs.getTimestamp(idx++));
        soilticketline.setUnrelatedLoan("Y".equals(rs.getString(idx++)));
        soilticketline.setCountLoss(rs.getInt(idx++));
        soilticketline.setAutoSoilQuantity(rs.getInt(idx));
        // Looks up the billing method for this customer, product, size and finishing method as of
        // the ticket's invoice date; getID is called on all three references, so they must be
        // non-null at this point.
        int billingMethodPlpc = pdProductListPerCustomer.getPLPCBillingMethod(soilticketline.getSoilTicket()
                .getCustomer()
                .getID(),
            soilticketline.getProduct().getID(),
            soilticketline.getSizeDefinition().getID(),
            soilticketline.getFinishingMethod().getID(),
            soilticketline.getSoilTicket().getInvoiceDate(),
            true
        );
        soilticketline.setBillingMethodPlpc(billingMethodPlpc);

        // Lines with billing method 6 that already have a keypad count are skipped
        if (soilticketline.getBillingMethodPlpc() == 6 && soilticketline
            .getCountKeyPad()
            > 0)
          continue;
        al.add(soilticketline);
      }
    } catch (Exception e) {
      // Any failure, including the lookups above, goes to the shared handler; the finally block
      // closes the result set and statement in every case.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  /**
   * Fills an existing line, identified by its ID, from LOAD. Unlike loadAll, it sets only the IDs
   * of the referenced soil ticket, product, size and finishing method and loads none of their
   * details. A missing row raises NO_DATA_FOUND, which the catch hands to ExceptionHandlerServer.
   */
  @Override
  public void load(SoilTicketLine soilticketline) throws ServerArchipelException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = Transaction.getConnection();
      stmt = conn.prepareStatement(LOAD);

      stmt.setLong(1, soilticketline.getID());
      rs = stmt.executeQuery();

      if (rs.next()) {

        long soilTicketID = rs.getLong(2);
        if (rs.wasNull())
          soilticketline.setSoilTicket(null);
        else
          soilticketline.setSoilTicket(new SoilTicket(soilTicketID));

        long productID = rs.getLong(3);
        if (rs.wasNull())
          soilticketline.setProduct(null);
        else
          soilticketline.setProduct(new Product(productID));

        long sizeDefinitionID = rs.getLong(4);
        if (rs.wasNull())
          soilticketline.setSizeDefinition(null);
        else
          soilticketline.setSizeDefinition(new SizeDefinition(sizeDefinitionID));

        long finishingMethodID = rs.getLong(5);
        if (rs.wasNull())
          soilticketline.setFinishingMethod(null);
        else
          soilticketline.setFinishingMethod(new FinishingMethod(finishingMethodID));

        // The value is read once only to set wasNull and then read again for the actual count;
        // NULL becomes -999, as in loadAll.
        rs.getInt(6);
        if (rs.wasNull())
          soilticketline.setCountLightFrame(-999);
        else
          soilticketline.setCountLightFrame(rs.getInt(6));

        rs.getInt(7);
        if (rs.wasNull())
          soilticketline.setCountKeyPad(-999);
        else
          soilticketline.setCountKeyPad(rs.getInt(7));

        rs.getInt(8);
        if (rs.wasNull())
          soilticketline.setCountConverted(-999);
        else
          soilticketline.setCountConverted(rs.getInt(8));

        soilticketline.setCountAbused(rs.getInt(9));
        soilticketline.setDelayedEvenExchange(rs.getInt(10));
        soilticketline.setInventory(rs.getInt(11));
        soilticketline.setInvoiceLineNumber(rs.getInt(12));
        soilticketline.setSoilWeight(rs.getDouble(13));
        soilticketline.setSystemUserID(rs.getLong(14));
        soilticketline.setTimestamp(rs.getTimestamp(15));
        soilticketline.setUnrelatedLoan("Y".equals(rs.getString(16)));
        soilticketline.setCountLoss(rs.getInt(17));
        soilticketline.setAutoSoilQuantity(rs.getInt(18));
      } else
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      // Closing has its own try so that a failure while closing also goes to the handler instead
      // of escaping the finally block.
      try {
        if (rs != null)
          rs.close();
        DbUtils.close(stmt);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * Binds one line to an already prepared insert or update and executes it. When creating, it
   * allocates the next table id, writes it into the object and returns it, binding all 18 insert
   * parameters. Otherwise it binds the 13 update parameters, returns 0, and throws NO_DATA_FOUND
   * when no row matched. The caller's sysUserID is stored on the row.
   */
  public long createOrStore(
      PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
      throws SQLException {

    long id = 0L;
    int index = 1;
    SoilTicketLine soilticketline = (SoilTicketLine) po;

    if (createOperation) {
      // Each call fetches a new id, so each insert uses one value from getTableNextID; po.setID
      // makes the id visible to the caller before the insert runs.
      id = getSoilTicketLineTableNextID();
      stmt.setLong(index++, id);
      po.setID(id);
      stmt.setLong(index++, parentID);
      // Null references are bound as NUMERIC NULL; these three columns are bound only on insert
      // because the update statement does not set them.
      if (soilticketline.getProduct() == null)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setLong(index++, soilticketline.getProduct().getID());

      if (soilticketline.getSizeDefinition() == null)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setLong(index++, soilticketline.getSizeDefinition().getID());

      if (soilticketline.getFinishingMethod() == null)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setLong(index++, soilticketline.getFinishingMethod().getID());
    }

    // -999 is the in-memory marker for NULL, mirroring how load and loadAll read these three
    // counts.
    if (soilticketline.getCountLightFrame() == -999)
      stmt.setNull(index++, Types.NUMERIC);
    else
      stmt.setInt(index++, soilticketline.getCountLightFrame());

    if (soilticketline.getCountKeyPad() == -999)
      stmt.setNull(index++, Types.NUMERIC);
    else
      stmt.setInt(index++, soilticketline.getCountKeyPad());

    if (soilticketline.getCountConverted() == -999)
      stmt.setNull(index++, Types.NUMERIC);
    else
      stmt.setInt(index++, soilticketline.getCountConverted());

    stmt.setInt(index++, soilticketline.getCountAbused());
    stmt.setInt(index++, soilticketline.getDelayedEvenExchange());
    stmt.setInt(index++, soilticketline.getInventory());
    stmt.setInt(index++, soilticketline.getInvoiceLineNumber());
    stmt.setDouble(index++, soilticketline.getSoilWeight());
    stmt.setLong(index++, sysUserID);
    // The timestamp is the server's current time, not a value carried by the line.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    // unrelatedloan sits between timestamp and countloss in the insert but is absent from the
    // update, so it is bound only when creating.
    if (createOperation) {
      stmt.setString(index++, soilticketline.isUnrelatedLoan() ? "Y" : "N");
    }

    stmt.setInt(index++, soilticketline.getCountLoss());
    stmt.setInt(index++, soilticketline.getAutoSoilQuantity());

    // On update the last placeholder is the id in the where clause.
    if (!createOperation)
      stmt.setLong(index++, po.getID());

    int rows = stmt.executeUpdate();

    // On update, zero affected rows means no row has this id; inserts get no such check.
    if (!createOperation && rows == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

    return id;
  }

  /**
   * Returns the next id for the SOILTICKETLINE
   *
   * @return SOILTICKETLINE next id
   * @throws SQLException exception
   */
  private long getSoilTicketLineTableNextID() throws SQLException {
    // Any failure, not only an SQL error, is rethrown as an SQLException with the localized
    // message, so callers that declare only SQLException can use this method.
    try {
      return getTableNextID(Transaction.getConnection(), "SOILTICKETLINE");
    } catch (Exception ex) {
      throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
    }
  }

  /**
   * Delegates with createOperation true; stmt must have been prepared from the 18-parameter
   * insert.
   */
  @Override
  public long create(PreparedStatement stmt, long parentID, SoilTicketLine po, long sysUserID)
      throws SQLException {
    return createOrStore(stmt, parentID, po, sysUserID, true);
  }

  /**
   * Delegates with createOperation false; stmt must have been prepared from the update, and
   * parentID is not bound at all.
   */
  @Override
  public void store(PreparedStatement stmt, long parentID, SoilTicketLine po, long sysUserID)
      throws SQLException {
    createOrStore(stmt, parentID, po, sysUserID, false);
  }

  /**
   * Refreshes the SOILREASONABILITY record keyed by the ticket's business unit and customer, the
   * line's product, size and finishing method, and the day number of the invoice date. The line
   * needs a soil ticket with invoice date, business unit, customer and route control, plus
   * non-null product, size and finishing method. An existing record is copied and updated; a
   * missing one is inserted.
   */
  @Override
  public void updateSoilReasonability(PersistentObject po) throws ServerArchipelException {
    int ssDELIVERSOILABUSEQUANTITY =
        systemSettingsAndModulesMgr.getIntSettingValue("DELIVERSOILABUSEQUANTITY");
    int ssDELIVERSOILLOSSQUANTITY =
        systemSettingsAndModulesMgr.getIntSettingValue("DELIVERSOILLOSSQUANTITY");
    SoilTicketLine line = (SoilTicketLine) po;
    SoilTicket soilTicket = line.getSoilTicket();
    int daynumber = ABSDateUtils.getABSDayOfWeek(soilTicket.getInvoiceDate());

    // Retrieve the old soil reasonability record
    SoilReasonability previousSoilReasonability =
        getSoilReasonability(
            soilTicket.getProcessBusinessUnit().getID(),
            soilTicket.getCustomer().getID(),
            line.getProduct().getID(),
            line.getSizeDefinition().getID(),
            line.getFinishingMethod().getID(),
            daynumber,
            true);

    // The lookup above passes checkNull true, so NULL quantities arrive as -999 and are written
    // back as NULL rather than 0. Working on a copy keeps the previous values readable for the
    // shift below.
    SoilReasonability soilReasonability =
        previousSoilReasonability != null
            ? ((SoilReasonability) previousSoilReasonability.makeCopy())
            : new SoilReasonability();

    // Example: light frame 5, keypad 3 and converted -999 give 5 + 3 + 0 = 8. With
    // DELIVERSOILABUSEQUANTITY at 1 and 2 abused it becomes 10, and with DELIVERSOILLOSSQUANTITY
    // at 1 the loss count is added too. A setting value other than 1 leaves that count out.
    int currentQuantity =
        (line.getCountLightFrame() != -999 ? line.getCountLightFrame() : 0)
            + (line.getCountKeyPad() != -999 ? line.getCountKeyPad() : 0)
            + (line.getCountConverted() != -999 ? line.getCountConverted() : 0);

    if (ssDELIVERSOILABUSEQUANTITY == 1)
      currentQuantity += (line.getCountAbused() != -999 ? line.getCountAbused() : 0);

    if (ssDELIVERSOILLOSSQUANTITY == 1)
      currentQuantity += (line.getCountLoss() != -999 ? line.getCountLoss() : 0);

    // The current quantity and the pickup date are overwritten in both branches.
    soilReasonability.setCurrentQty(currentQuantity);
    soilReasonability.setPickupDate(soilTicket.getInvoiceDate());
    if (previousSoilReasonability != null) {
      // A different pickup date counts as a new pickup: the previous current quantity moves into
      // PICKUPQTY1 and each older slot moves down one, dropping PICKUPQTY13. Example: current 8
      // with history 7, 6 becomes history 8, 7, 6, with the new total as current. On the same date
      // the route, inventory, ticket number and history stay as copied, so recounting does not
      // shift the history again.
      if (ABSDateUtils.compareSQLDates(previousSoilReasonability.getPickupDate(),
          soilTicket.getInvoiceDate())
          != 0) {
        soilReasonability.setRoute(soilTicket.getRouteControl().getRoute());
        soilReasonability.setInventoryQty(line.getInventory());
        soilReasonability.setSoilTicketNumber(soilTicket.getSoilTicketNumber());
        soilReasonability.setPickupQty1(previousSoilReasonability.getCurrentQty());
        soilReasonability.setPickupQty2(previousSoilReasonability.getPickupQty1());
        soilReasonability.setPickupQty3(previousSoilReasonability.getPickupQty2());
        soilReasonability.setPickupQty4(previousSoilReasonability.getPickupQty3());
        soilReasonability.setPickupQty5(previousSoilReasonability.getPickupQty4());
        soilReasonability.setPickupQty6(previousSoilReasonability.getPickupQty5());
        soilReasonability.setPickupQty7(previousSoilReasonability.getPickupQty6());
        soilReasonability.setPickupQty8(previousSoilReasonability.getPickupQty7());
        soilReasonability.setPickupQty9(previousSoilReasonability.getPickupQty8());
        soilReasonability.setPickupQty10(previousSoilReasonability.getPickupQty9());
        soilReasonability.setPickupQty11(previousSoilReasonability.getPickupQty10());
        soilReasonability.setPickupQty12(previousSoilReasonability.getPickupQty11());
        soilReasonability.setPickupQty13(previousSoilReasonability.getPickupQty12());
      }
      // The update matches on the six key values carried over in the copy.
      createOrStoreSoilReasonability(soilReasonability, false);
    } else { // Create a new soil reasonability record
      // A new record takes its key from the ticket and the line, plus the current route, inventory
      // and ticket number; no pickup history is set here.
      soilReasonability.setProcessBusinessUnit(soilTicket.getProcessBusinessUnit());
      soilReasonability.setCustomer(soilTicket.getCustomer());
      soilReasonability.setProduct(line.getProduct());
      soilReasonability.setSizeDefinition(line.getSizeDefinition());
      soilReasonability.setFinishingMethod(line.getFinishingMethod());
      soilReasonability.setDayNumber(daynumber);
      soilReasonability.setRoute(soilTicket.getRouteControl().getRoute());
      soilReasonability.setInventoryQty(line.getInventory());
      soilReasonability.setSoilTicketNumber(soilTicket.getSoilTicketNumber());
      createOrStoreSoilReasonability(soilReasonability, true);
    }
  }

  /**
   * The parent is the line's soil ticket, which must be set.
   */
  @Override
  public long getParentID(PersistentObject po) {
    SoilTicketLine soilticketline = (SoilTicketLine) po;
    return soilticketline.getSoilTicket().getID();
  }

  @Override
  public String getErrorMessage(PersistentObject po) {
    return "formatted message here";
  }

  /**
   * Plain lookup with checkNull false, so NULL quantities read as 0.
   */
  @Override
  public SoilReasonability getSoilReasonability(
      long processBusinessUnitID,
      long customerID,
      long productID,
      long sizeID,
      long finishingMethodID,
      int dayNumber)
      throws ServerArchipelException {
    return getSoilReasonability(
        processBusinessUnitID, customerID, productID, sizeID, finishingMethodID, dayNumber, false);
  }

  /**
   * Reads the reasonability record for the six key values, or returns null when none exists. With
   * checkNull, each NULL current, inventory and pickup quantity becomes -999 so a later write can
   * restore NULL; without it, a NULL reads as 0. Route and the other references are built from
   * their IDs only.
   */
  public SoilReasonability getSoilReasonability(
      long processBusinessUnitID,
      long customerID,
      long productID,
      long sizeID,
      long finishingMethodID,
      int dayNumber,
      boolean checkNull)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      sqlStatement =
          "SELECT "
              + "PROCESSBUSINESSUNIT_ID,"
              + "CUSTOMER_LINK_ID,"
              + "ROUTE_ID,"
              + "PRODUCT_LINK_ID,"
              + "SIZEDEFINITION_LINK_ID,"
              + "FINISHINGMETHOD_ID,"
              + "DAYNUMBER,"
              + "CURRENTQTY,"
              + "PICKUPDATE,"
              + "INVENTORYQTY,"
              + "PICKUPQTY1,"
              + "PICKUPQTY2,"
              + "PICKUPQTY3,"
              + "PICKUPQTY4,"
              + "PICKUPQTY5,"
              + "PICKUPQTY6,"
              + "PICKUPQTY7,"
              + "PICKUPQTY8,"
              + "PICKUPQTY9,"
              + "PICKUPQTY10,"
              + "PICKUPQTY11,"
              + "PICKUPQTY12,"
              + "PICKUPQTY13,"
              + "SOILTICKETNUMBER,"
              + "SYSTEMUSER_ID,"
              + "TIMESTAMP "
              + "FROM SOILREASONABILITY "
              + "WHERE  PROCESSBUSINESSUNIT_ID = ? AND CUSTOMER_LINK_ID = ? "
              + "AND PRODUCT_LINK_ID = ? "
              + "AND SIZEDEFINITION_LINK_ID = ? "
              + "AND FINISHINGMETHOD_ID = ? "
              + "AND DAYNUMBER = ? ";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, processBusinessUnitID);
      stmt.setLong(idx++, customerID);

      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finishingMethodID);
      stmt.setInt(idx, dayNumber);

      rs = stmt.executeQuery();

      // Only the first matching row is read.
      if (rs.next()) {
        SoilReasonability sr = new SoilReasonability();

        idx = 1;
        sr.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        sr.setCustomer(new Customer(rs.getLong(idx++)));
        sr.setRoute(new Route(rs.getLong(idx++)));
        sr.setProduct(new Product(rs.getLong(idx++)));
        sr.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        sr.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        sr.setDayNumber(rs.getInt(idx++));

        // Each wasNull check refers to the getInt just before it, so a check must directly follow
        // its read.
        sr.setCurrentQty(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setCurrentQty(-999);

        // The pickup date, ticket number, user and timestamp get no -999 mapping.
        sr.setPickupDate(rs.getDate(idx++));
        sr.setInventoryQty(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setInventoryQty(-999);

        sr.setPickupQty1(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty1(-999);

        sr.setPickupQty2(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty2(-999);

        sr.setPickupQty3(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty3(-999);

        sr.setPickupQty4(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty4(-999);

        sr.setPickupQty5(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty5(-999);

        sr.setPickupQty6(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty6(-999);

        sr.setPickupQty7(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty7(-999);

        sr.setPickupQty8(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty8(-999);

        sr.setPickupQty9(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty9(-999);

        sr.setPickupQty10(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty10(-999);

        sr.setPickupQty11(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty11(-999);

        sr.setPickupQty12(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty12(-999);

        sr.setPickupQty13(rs.getInt(idx++));
        if (checkNull && rs.wasNull())
          sr.setPickupQty13(-999);

        sr.setSoilTicketNumber(rs.getLong(idx++));
        sr.setSystemUserID(rs.getLong(idx++));
        sr.setTimestamp(rs.getTimestamp(idx));

        return sr;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // No matching record gives null, which updateSoilReasonability treats as the case for an
    // insert.
    return null;
  }

  /**
   * Inserts a new soil reasonability record when create is true,
   * otherwise updates the matching record.
   *
   * @param po PersistentObject
   * @param create boolean
   * @throws ServerArchipelException
   */
  public void createOrStoreSoilReasonability(PersistentObject po, boolean create)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      SoilReasonability soilReasonability = (SoilReasonability) po;

      // The choice of statement fixes the binding order: the insert takes the key first, and the
      // update takes it last, in its where clause.
      if (create)
        stmt = con.prepareStatement(CREATE_SOILREAS);
      else
        stmt = con.prepareStatement(STORE_SOILREAS);

      int index = 1;

      if (create) {
        stmt.setLong(index++, soilReasonability.getProcessBusinessUnit().getID());
        stmt.setLong(index++, soilReasonability.getCustomer().getID());
        stmt.setLong(index++, soilReasonability.getProduct().getID());
        stmt.setLong(index++, soilReasonability.getSizeDefinition().getID());
        stmt.setLong(index++, soilReasonability.getFinishingMethod().getID());
        stmt.setInt(index++, soilReasonability.getDayNumber());
      }

      // The route must be set; updateSoilReasonability takes it from the ticket's route control
      // for a new record or a new pickup date.
      stmt.setLong(index++, soilReasonability.getRoute().getID());

      // A current quantity of -999 is written as NULL.
      if (soilReasonability.getCurrentQty() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getCurrentQty());

      stmt.setDate(index++, soilReasonability.getPickupDate());

      // Inventory is handled differently: -999 is written as 0, not as NULL.
      if (soilReasonability.getInventoryQty() == -999)
        stmt.setInt(index++, 0);
      else
        stmt.setInt(index++, soilReasonability.getInventoryQty());

      // Each history slot writes -999 as NULL, keeping the NULL gaps that checkNull reads
      // produced.
      if (soilReasonability.getPickupQty1() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty1());

      if (soilReasonability.getPickupQty2() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty2());

      if (soilReasonability.getPickupQty3() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty3());

      if (soilReasonability.getPickupQty4() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty4());

      if (soilReasonability.getPickupQty5() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty5());

      if (soilReasonability.getPickupQty6() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty6());

      if (soilReasonability.getPickupQty7() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty7());

      if (soilReasonability.getPickupQty8() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty8());

      if (soilReasonability.getPickupQty9() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty9());

      if (soilReasonability.getPickupQty10() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty10());

      if (soilReasonability.getPickupQty11() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty11());

      if (soilReasonability.getPickupQty12() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty12());

      if (soilReasonability.getPickupQty13() == -999)
        stmt.setNull(index++, Types.NUMERIC);
      else
        stmt.setInt(index++, soilReasonability.getPickupQty13());

      stmt.setLong(index++, soilReasonability.getSoilTicketNumber());

      // The user comes from getSysUserID and the time from the server clock, not from the record.
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

      if (!create) {

        stmt.setLong(index++, soilReasonability.getProcessBusinessUnit().getID());
        stmt.setLong(index++, soilReasonability.getCustomer().getID());
        stmt.setLong(index++, soilReasonability.getProduct().getID());
        stmt.setLong(index++, soilReasonability.getSizeDefinition().getID());
        stmt.setLong(index++, soilReasonability.getFinishingMethod().getID());
        stmt.setInt(index++, soilReasonability.getDayNumber());
      }

      stmt.execute();
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Changes all SoilTicketLine.finishingmethod_id from sourceFinMethID to destinationFinMethID.
   *
   * @param customerID the ID of the Customer
   * @param productID the ID of the Product
   * @param sizeID the ID of the SizeDefinition
   * @param sourceFinMethID the ID of the source FinishingMethod
   * @param destinationFinMethID the ID of the destination FinishingMethod
   * @param sizeStarID the ID of the default SizeDefinition
   * @return the number of updated rows and the number of rows not updated because of duplicates
   */
  @Override
  public ArrayList changeFinishingMethod(
      long customerID,
      long productID,
      long sizeID,
      long sourceFinMethID,
      long destinationFinMethID,
      long sizeStarID)
      throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null, stmtUpd = null;
    ResultSet rs = null;
    int countUpdated = 0, countNotUpdated = 0;
    ArrayList result = null;

    try {

      // Only lines of the customer's unprocessed tickets (processed = 'N') are selected. When
      // sizeID equals sizeStarID, the size condition is left out entirely and every size of the
      // product is moved; the binding below must skip the size parameter in exactly the same case.
      stmt =
          conn.prepareStatement(
              "select sl.soilticketline_id "
                  + "\tfrom soilticket s, soilticketline sl "
                  + "\twhere s.soilticket_id = sl.soilticket_id and "
                  + "\t\t\t\ts.customer_id = ? and "
                  + "\t\t\t\tsl.product_id = ? and "
                  + (sizeID != sizeStarID ? "\t\t\t\tsl.sizedefinition_id = ? and " : "")
                  + "\t\t\t\tsl.finishingmethod_id = ? and "
                  + "\t\t\t\ts.processed = 'N'");

      // Each line is updated by its own id, so a failure on one line can be judged separately from
      // the others.
      stmtUpd =
          conn.prepareStatement(
              "update soilticketline "
                  + "\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? "
                  + "\twhere soilticketline_id = ?");

      int i = 1;
      stmt.setLong(i++, customerID);
      stmt.setLong(i++, productID);
      if (sizeID != sizeStarID)
        stmt.setLong(i++, sizeID);
      stmt.setLong(i++, sourceFinMethID);

      rs = stmt.executeQuery();
      while (rs.next()) {
        // A duplicate-key SQL error on one line is counted and the loop goes on; any other error
        // closes both statements and is rethrown to the outer catch. Example: five matching lines
        // of which one would collide give [4, 1].
        try {
          stmtUpd.setLong(1, destinationFinMethID);
          stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
          stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          stmtUpd.setLong(4, rs.getLong(1));
          stmtUpd.executeUpdate();
          countUpdated++;
        } catch (Exception ex) {
          if (!(ex instanceof SQLException)
              || ((SQLException) ex).getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
            DbUtils.close(stmt);
            if (stmtUpd != null)
              stmtUpd.close();
            throw ex;
          }
          countNotUpdated++;
        }
      }
      // The result holds the updated count first and the count skipped for duplicates second.
      result = new ArrayList<>(2);
      result.add(Integer.valueOf(countUpdated));
      result.add(Integer.valueOf(countNotUpdated));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(stmtUpd);
    }

    return result;
  }

  /**
   * Lists the lines of the stop's unprocessed soil tickets together with their inventory and the
   * auto-soil flag of the customer product list. A null stop gives an empty list without touching
   * the database.
   */
  @Override
  public List<SoilTicketLineDTO> getSoilTicketListForRA(Stop stop) throws ServerArchipelException {

    if (stop == null) {
      return new ArrayList<SoilTicketLineDTO>();
    }

    PreparedStatement stmt = null;
    Connection con = Transaction.getConnection();
    ResultSet rs = null;

    List<SoilTicketLineDTO> soilTicketLineList = new ArrayList<>();
    int index = 1;

    try {
      // Although PRODUCTLISTPERCUSTOMER is outer-joined, the where clause requires its customer to
      // be the stop's customer and today to satisfy DATEACTIVE <= today < DATEINACTIVE, so lines
      // without such an active entry are not returned.
      String sqlStatement =
          "select ST.STOP_ID,\n"
              + "       STL.SOILTICKETLINE_ID,\n"
              + "       STL.PRODUCT_ID,\n"
              + "       STL.SIZEDEFINITION_ID,\n"
              + "       STL.FINISHINGMETHOD_ID,\n"
              + "       STL.INVENTORY,\n"
              + "       PLPC.AUTOSOIL\n"
              + "  from SOILTICKET ST, STOP S, SOILTICKETLINE STL\n"
              + "  left outer join PRODUCT P\n"
              + "    on STL.PRODUCT_ID = P.PRODUCT_ID\n"
              + "  left outer join FINISHINGMETHOD FM\n"
              + "    on STL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
              + "  left outer join SIZEDEFINITION SD\n"
              + "    on STL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
              + "  left outer join PRODUCTLISTPERCUSTOMER PLPC\n"
              + "    on PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
              + "   and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
              + "   and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
              + " where ST.SOILTICKET_ID = STL.SOILTICKET_ID\n"
              + "   and ST.STOP_ID = ?\n"
              + "   and ST.PROCESSED = ?\n"
              + "   and ST.STOP_ID = S.STOP_ID\n"
              + "   and PLPC.CUSTOMER_ID = S.CUSTOMER_LINK_ID\n"
              + "   and PLPC.DATEACTIVE <= ?\n"
              + "   and PLPC.DATEINACTIVE > ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, stop.getID());
      // The processed flag is 'N', and both date placeholders receive the same date from
      // LocalDate.now().
      stmt.setString(index++, String.valueOf('N'));
      stmt.setObject(index++, LocalDate.now());
      stmt.setObject(index, LocalDate.now());

      rs = stmt.executeQuery();
      while (rs.next()) {
        index = 1;

        SoilTicketLineDTO soilTicketLineDTO = new SoilTicketLineDTO();

        soilTicketLineDTO.setStopId(rs.getLong(index++));
        soilTicketLineDTO.setSoilTicketLineId(rs.getLong(index++));
        soilTicketLineDTO.setProductId(rs.getLong(index++));
        soilTicketLineDTO.setSizeDefinitionId(rs.getLong(index++));
        soilTicketLineDTO.setFinMethodId(rs.getLong(index++));
        soilTicketLineDTO.setInventory(rs.getInt(index++));
        // Any AUTOSOIL above 0 counts as auto soil; NULL reads as 0 and so gives false.
        soilTicketLineDTO.setAutoSoil(rs.getInt(index) > 0);

        soilTicketLineList.add(soilTicketLineDTO);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return soilTicketLineList;
  }

  /**
   * Builds the soil count rows of one route control, filtered to COG lines, usage lines or both.
   * With both flags false it returns an empty list without running the query.
   */
  @Override
  public List<DTOSoilCount> getSoilCountsForRouteControl(long routeControlID, boolean showCog,
                                                         boolean showUsage)
      throws ServerArchipelException {

    PreparedStatement stmt = null;
    Connection con = Transaction.getConnection();
    ResultSet rs = null;

    List<DTOSoilCount> soilCountList = new ArrayList<>();

    if (!showCog && !showUsage) {
      return soilCountList;
    }

    try {

      String sqlStatement = getSqlStatementForSoilCountsForRouteControl(showCog, showUsage);
      int index = 1;
      stmt = con.prepareStatement(sqlStatement);

      // The route control id fills the three CTE placeholders (route transactions, the route
      // control, its stops) in that order, and the language id fills the final PRODUCT_DESC
      // filter.
      stmt.setLong(index++, routeControlID);
      stmt.setLong(index++, routeControlID);
      stmt.setLong(index++, routeControlID);
      stmt.setLong(index, getSession().getCurrentLanguage().getID());

      rs = stmt.executeQuery();

      while (rs.next()) {
        // Each row also runs the weekly average queries, so the cost grows with the number of
        // rows.
        DTOSoilCount dtoSoilCount = extractSoilCountFromResultSet(routeControlID, rs);
        soilCountList.add(dtoSoilCount);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return soilCountList;
  }

  /**
   * Maps one row of the route control query to a DTOSoilCount whose line, ticket, route control,
   * customer and product list objects are all newly built here, then adds the weekly average. It
   * sets the invoice date, ticket number, business unit, customer and route that
   * updateSoilReasonability reads when processSoilCount saves the count.
   */
  private DTOSoilCount extractSoilCountFromResultSet(long routeControlID, ResultSet rs)
      throws SQLException, ServerArchipelException {
    // CAUTION: The order and the DATATYPE of the column must exactly match with the order and the DATATYPE in the query
    // CAUTION: The index is important because it's used to extract the value from
    // the ResultSet
    int index = 1;
    // Part 1: extract all foreign key Object sets
    SoilTicket soilTicket = new SoilTicket();
    Customer customer = new Customer();
    ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer();
    Product product = new Product();
    SizeDefinition sizeDefinition = new SizeDefinition();
    FinishingMethod finishingMethod = new FinishingMethod();
    SoilTicketLine soilTicketLine = new SoilTicketLine();

    // Part a. SOILTICKET
    soilTicket.setID(rs.getLong(index++));
    soilTicket.setRouteStopNumber(rs.getInt(index++));

    // Part b. ROUTECONTROL, Route
    Route route = new Route(rs.getLong(index++));
    RouteControl routeControl = new RouteControl(routeControlID);
    routeControl.setSoilcountstatus(rs.getInt(index++));
    routeControl.setOriginalDrivingDate(rs.getDate(index++));
    routeControl.setRoute(route);
    soilTicket.setRouteControl(routeControl);
    // The business unit comes from the session, not from the row.
    soilTicket.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());

    // Part c. Customer
    customer.setID(rs.getLong(index++));
    customer.setNumber(rs.getLong(index++));
    customer.setName(rs.getString(index++));
    soilTicket.setCustomer(customer);

    // Part d. ProductListPerCustomer, Product, SizeDefinition, FinishingMethod
    productListPerCustomer.setID(rs.getLong(index++));
    productListPerCustomer.setBillingMethod(rs.getInt(index++));
    productListPerCustomer.setSoilCountMethod(rs.getInt(index++));

    product.setID(rs.getLong(index++));
    product.setTypeOfMerchandise(rs.getInt(index++));
    product.setCode(rs.getString(index++));
    product.setDescription(rs.getString(index++));

    sizeDefinition.setID(rs.getLong(index++));
    sizeDefinition.setCode(rs.getString(index++));

    finishingMethod.setID(rs.getLong(index++));
    finishingMethod.setCode(rs.getString(index++));

    productListPerCustomer.setProduct(product);
    productListPerCustomer.setSizeDefinition(sizeDefinition);
    productListPerCustomer.setFinishingMethod(finishingMethod);

    // Part e. SoilTicketLine
    soilTicketLine.setID(rs.getLong(index++));
    soilTicketLine.setInventory(rs.getInt(index++));
    // These counts are read with getInt, so a NULL becomes 0 here rather than -999.
    soilTicketLine.setCountKeyPad(rs.getInt(index++));
    soilTicketLine.setCountAbused(rs.getInt(index++));
    soilTicketLine.setCountLoss(rs.getInt(index++));

    soilTicketLine.setProduct(product);
    soilTicketLine.setSizeDefinition(sizeDefinition);
    soilTicketLine.setFinishingMethod(finishingMethod);
    soilTicketLine.setSoilTicket(soilTicket);

    // Part 2: init the returned soil count
    DTOSoilCount dtoSoilCount =
        new DTOSoilCount(soilTicketLine, productListPerCustomer, rs.getString(index));
    // Part 3: continue 'the creation of the return soil count'
    // Part f. Routetransaction
    dtoSoilCount.setID(soilTicketLine.getID());
    // Counts of zero or less become null; processSoilCount later writes a null count as NULL and
    // null ruin or loss as 0.
    dtoSoilCount.setCount(soilTicketLine.getCountKeyPad() > 0 ? soilTicketLine.getCountKeyPad() : null);
    dtoSoilCount.setRuin(soilTicketLine.getCountAbused() > 0 ? soilTicketLine.getCountAbused() : null);
    dtoSoilCount.setLoss(soilTicketLine.getCountLoss() > 0 ? soilTicketLine.getCountLoss() : null);
    // The constructor above read this same position without advancing index, so the system user ID
    // comes from the column right after COUNTLOSS.
    dtoSoilCount.setSystemUserID(rs.getLong(index++));
    dtoSoilCount.setTimestamp(rs.getTimestamp(index++));
    dtoSoilCount.setType(rs.getString(index++));
    // The query gives -1 through nvl when no route transaction references this line;
    // processSoilCount then skips the route transaction update.
    dtoSoilCount.setRouteTransactionID(rs.getLong(index++));

    // Part g. SOILTICKET
    soilTicket.setInvoiceDate(rs.getDate(index++));
    soilTicket.setSoilTicketNumber(rs.getLong(index));
    // Part z. Compute the WeeklyAve
    double weeklyAve =
        getWeeklyAverage(
            routeControl.getRoute().getID(),
            soilTicket.getCustomer().getID(),
            soilTicketLine.getProduct().getID(),
            soilTicketLine.getSizeDefinition().getID(),
            soilTicketLine.getFinishingMethod().getID(),
            routeControl.getOriginalDrivingDate());
    // The average is based on the route control's original driving date, not its current driving
    // date.
    dtoSoilCount.setWeeklyAve(weeklyAve);
    return dtoSoilCount;
  }

  /**
   * gets the soil reasonability weekly average
   *
   * @param routeID long
   * @param customerID long
   * @param productID long
   * @param sizeID long
   * @param finishingMethodID long
   * @param originalDrivingDate the ORIGINALDRIVINGDATE
   * @return double the weekly average
   * @throws ServerArchipelException If there is a problem
   */
  private double getWeeklyAverage(
      long routeID,
      long customerID,
      long productID,
      long sizeID,
      long finishingMethodID,
      Date originalDrivingDate)
      throws ServerArchipelException {

    int ssSOILWEEKSFORAVERAGE =
        systemSettingsAndModulesMgr.getIntSettingValue("SOILWEEKSFORAVERAGE");

    // The window ends the day before the original driving date and starts SOILWEEKSFORAVERAGE
    // weeks before it; with 4 weeks and a driving date D, count dates from D-28 through D-1
    // qualify.
    Date endDate =
        ABSDateUtils.getDateMinusDays(originalDrivingDate, 1);
    Date startDate =
        ABSDateUtils.getDateMinusDays(originalDrivingDate, ssSOILWEEKSFORAVERAGE * 7);

    PreparedStatement stmt = null;
    Connection con = Transaction.getConnection();
    ResultSet rs = null;

    // Counts lines of this customer, product, size, finishing method and route whose count date
    // lies in the window and whose stop has status 0. A line counts only if a reasonability record
    // for the same combination and route has a pickup date on or after the window start.
    String sqlString =
        "select count(SL.SOILTICKETLINE_ID)\r\n"
            + "  from SOILTICKET S\r\n"
            + "  join SOILTICKETLINE SL\r\n"
            + "    on SL.SOILTICKET_ID = S.SOILTICKET_ID\r\n"
            + "  join STOP ST\r\n"
            + "    on S.STOP_ID = ST.STOP_ID\r\n"
            + "  join ROUTECONTROL RC\r\n"
            + "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
            + " where S.CUSTOMER_ID = ?\r\n"
            + "   and SL.PRODUCT_ID = ?\r\n"
            + "   and SL.SIZEDEFINITION_ID = ?\r\n"
            + "   and SL.FINISHINGMETHOD_ID = ?\r\n"
            + "   and RC.ROUTE_ID = ? "
            + "   and S.COUNTDATE between ? and ?\r\n"
            + "   and ST.STATUS = 0\r\n"
            + "   and exists "
            + "      (select 1 "
            + "          from SOILREASONABILITY SR\r\n"
            + "         where SR.CUSTOMER_LINK_ID = ?\r\n"
            + "           and SR.PRODUCT_LINK_ID = ?\r\n"
            + "           and SR.SIZEDEFINITION_LINK_ID = ?\r\n"
            + "           and SR.FINISHINGMETHOD_ID = ?\r\n"
            + "           and SR.ROUTE_ID = ?"
            + "           and SR.PICKUPDATE >= ?)";

    try {
      stmt = con.prepareStatement(sqlString);

      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finishingMethodID);
      stmt.setLong(idx++, routeID);

      stmt.setDate(idx++, startDate);
      stmt.setDate(idx++, endDate);

      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finishingMethodID);
      stmt.setLong(idx++, routeID);
      stmt.setDate(idx, startDate);

      rs = stmt.executeQuery();

      int soilTicketCounted = 0;

      if (rs.next()) { // One single row will be returned
        // even there are no data
        soilTicketCounted = rs.getInt(1);
      }

      // With no counted lines the result is 0, which also avoids a division by zero. Otherwise the
      // summed pickup history is divided by the line count and passed to ABSNumberUtils.round with
      // 1; for example, a total of 30 over 4 lines gives 7.5.
      if (soilTicketCounted <= 0) {
        return 0;
      } else {

        // Weekly average
        return ABSNumberUtils.round(
            getPickupQtyTotal(
                customerID,
                routeID,
                productID,
                sizeID,
                finishingMethodID,
                originalDrivingDate,
                ssSOILWEEKSFORAVERAGE)
                / ((double) soilTicketCounted),
            1);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return 0;
  }

  /**
   * gets the sum of the pickup quantities of the last ssSOILWEEKSFORAVERAGE weeks
   *
   * @param customerID long
   * @param routeID long
   * @param productID long
   * @param sizeID long
   * @param finishingMethodID long
   * @param originalDrivingDate the ORIGINALDRIVINGDATE
   * @param ssSOILWEEKSFORAVERAGE the number of pickup quantity columns to add up
   * @return int the pickup quantity total
   * @throws ServerArchipelException If there is a problem
   */
  private static int getPickupQtyTotal(
      long customerID,
      long routeID,
      long productID,
      long sizeID,
      long finishingMethodID,
      Date originalDrivingDate,
      int ssSOILWEEKSFORAVERAGE)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    ResultSet rs = null;

    try {
      // The select is a single sum over the first ssSOILWEEKSFORAVERAGE history columns, for
      // example pickupqty1 + pickupqty2 + pickupqty3 for 3. In SQL a NULL in any of them makes the
      // sum NULL, which getInt reads as 0.
      String sqlStatement =
          "select "
              + generateColumnList(ssSOILWEEKSFORAVERAGE)
              + "  from SOILREASONABILITY SR\r\n"
              + " where SR.CUSTOMER_LINK_ID = ?\r\n"
              + "   and SR.PRODUCT_LINK_ID = ?\r\n"
              + "   and SR.SIZEDEFINITION_LINK_ID = ?\r\n"
              + "   and SR.FINISHINGMETHOD_ID = ?\r\n"
              + "   and SR.PICKUPDATE = ?\r\n"
              + "   and SR.ROUTE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finishingMethodID);
      // Only the record whose pickup date equals the original driving date is summed.
      stmt.setDate(idx++, originalDrivingDate);
      stmt.setLong(idx, routeID);

      rs = stmt.executeQuery();

      // No such record gives a total of 0.
      if (!rs.next()) {
        return 0;
      } else {
        return rs.getInt(1);
      }

    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return 0;
  }

  /**
   * Joins pickupqty1 through pickupqtyN with " + "; N must lie between 1 and 13 for the names to
   * match SOILREASONABILITY's columns.
   */
  private static String generateColumnList(int numColumns) {
    StringBuilder columns = new StringBuilder();

    for (int idx = 1; idx <= numColumns; idx++) {
      columns.append("pickupqty").append(idx);

      if (idx < numColumns) {
        columns.append(" + ");
      }
    }
    return columns.toString();
  }

  /**
   * Builds the route control soil count query from five CTEs. VIEW1 to VIEW3 restrict route
   * transactions, the route control and its stops without a reason code to one id. VIEW4 pairs
   * each line of the route control's tickets with the matching product list entries active by the
   * driving date. VIEW5 ranks those entries, and the outer select returns 30 columns in the order
   * extractSoilCountFromResultSet reads them.
   */
  private String getSqlStatementForSoilCountsForRouteControl(boolean showCog, boolean showUsage) {
    // When exactly one of showCog and showUsage is set, the COG condition is added
    // to VIEW4_PLPC (negated for usage); otherwise no filter is added
    String filterCondition = "";
    if (showCog ^ showUsage) {
      // The condition marks an entry as COG when billing method 4 has CHARGEWASHESONLYFORCOG 3, or
      // when billing method 3 has it together with PRICEUSAGE 3. The TYPE column of the outer
      // select applies the same test, so this filter and TYPE must change together.
      filterCondition =
          "(PLPC.BILLINGMETHOD = 4" +
              " and PLPC.CHARGEWASHESONLYFORCOG = 3" +
              "\n" +
              "or (PLPC.BILLINGMETHOD = 3" +
              " and PLPC.CHARGEWASHESONLYFORCOG = 3" + "\n" +
              "    and PLPC.PRICEUSAGE = 3" + "))\n";

      // Only COG gives " and (…)", and only usage gives " and not (…)".
      filterCondition = (showUsage ? " and not " : " and ") + filterCondition;
    }

    // NR is 0 while the driving date is before DATEINACTIVE, 1 for an expired entry without auto
    // soil, and 2 otherwise. VIEW5 drops NR 2 and auto-soil entries and numbers the rest by NR per
    // customer, product, size and finishing method, so NN = 1 keeps one row per such combination
    // and prefers an active entry. Lines on stops with a reason code stay, with a NULL stop
    // number.
    return
        "with VIEW1_ROUTETRANSACTION as\n" +
            "(select RT.ROUTETRANSACTION_ID, RT.NUMBERVALUE1\n" +
            " from ROUTETRANSACTION RT\n" +
            " where RT.ROUTECONTROL_ID = ?),\n" +
            "VIEW2_ROUTECONTROL as\n" +
            "(select RC.ROUTECONTROL_ID, RC.SOILCOUNTSTATUS, RC.DRIVINGDATE, RC.ORIGINALDRIVINGDATE, RC.ROUTE_ID\n" +
            " from ROUTECONTROL RC\n" +
            " where RC.ROUTECONTROL_ID = ?),\n" +
            "VIEW3_STOPS as\n" +
            "(select S.STOP_ID STOP_ID, S.STOPNUMBER STOPNUMBER\n" +
            "  from STOP S\n" +
            "  where S.ROUTECONTROL_ID = ?\n" +
            "    and S.REASONCODE_ID is null),\n" +
            "VIEW4_PLPC as\n" +
            "(select case when R.DRIVINGDATE < PLPC.DATEINACTIVE then 0\n" +
            "           when PLPC.AUTOSOIL = 0 then 1\n" +
            "           else 2\n" +
            "         end NR,\n" +
            "         PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
            "         PLPC.CUSTOMER_ID,\n" +
            "         PLPC.PRODUCT_ID,\n" +
            "         PLPC.SIZEDEFINITION_ID,\n" +
            "         PLPC.FINISHINGMETHOD_ID,\n" +
            "         ST.SOILTICKET_ID,\n" +
            "         ST.SOILTICKETNUMBER,\n" +
            "         STL.SOILTICKETLINE_ID,\n" +
            "         PLPC.AUTOSOIL,\n" +
            "         STOPS.STOPNUMBER,\n" +
            "         ST.INVOICEDATE\n" +
            "   from PRODUCTLISTPERCUSTOMER PLPC, SOILTICKET ST\n" +
            "   join SOILTICKETLINE STL on ST.SOILTICKET_ID = STL.SOILTICKET_ID\n" +
            "   left join VIEW3_STOPS STOPS on ST.STOP_ID = STOPS.STOP_ID\n" +
            "   join VIEW2_ROUTECONTROL R on ST.ROUTECONTROL_ID = R.ROUTECONTROL_ID\n" +
            "   where PLPC.CUSTOMER_ID = ST.CUSTOMER_ID\n" +
            "     and STL.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
            "     and STL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
            "     and STL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
            " \t\tand PLPC.DATEACTIVE <= R.DRIVINGDATE\n" +
            filterCondition +
            "),\n" +
            "VIEW5_PLPC as\n" +
            "(select PLPC.*,\n" +
            "        ROW_NUMBER() OVER(partition by PLPC.CUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID order by PLPC.NR asc) NN\n" +
            "  from VIEW4_PLPC PLPC\n" +
            "  where PLPC.NR < 2\n" +
            "  and PLPC.AUTOSOIL = 0)\n" +
            "select PLPCV.SOILTICKET_ID,\n" +
            "  PLPCV.STOPNUMBER,\n" +
            "  RC.ROUTE_ID,\n" +
            "  RC.SOILCOUNTSTATUS,\n" +
            "  RC.ORIGINALDRIVINGDATE,\n" +
            "  C.CUSTOMER_ID,\n" +
            "  C.CUSTOMERNUMBER,\n" +
            "  C.NAME,\n" +
            "  PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
            "  PLPC.BILLINGMETHOD,\n" +
            "  PLPC.SOILCOUNTMETHOD,\n" +
            "  P.PRODUCT_ID,\n" +
            "  P.TYPEOFMERCHANDISE,\n" +
            "  P.CODE as PRODUCTCODE,\n" +
            "  PD.DESCRIPTION,\n" +
            "  SD.SIZEDEFINITION_ID,\n" +
            "  SD.CODE as SIZECODE,\n" +
            "  FM.FINISHINGMETHOD_ID,\n" +
            "  FM.CODE as FMCODE,\n" +
            "  STL.SOILTICKETLINE_ID,\n" +
            "  STL.INVENTORY,\n" +
            "  STL.COUNTKEYPAD,\n" +
            "  STL.COUNTABUSED,\n" +
            "  STL.COUNTLOSS,\n" +
            "  STL.SYSTEMUSER_ID,\n" +
            "  STL.TIMESTAMP,\n" +
            "  (case when PLPC.BILLINGMETHOD = 4 and PLPC.CHARGEWASHESONLYFORCOG = 3 then 'COG'\n" +
            "   when PLPC.BILLINGMETHOD = 3 and PLPC.CHARGEWASHESONLYFORCOG = 3" +
            " \t\tand PLPC.PRICEUSAGE = 3 then 'COG'\n" +
            "   else 'USAGE'\n" +
            "  end) as TYPE,\n" +
            "  nvl(RT.ROUTETRANSACTION_ID, -1),\n" +
            "  PLPCV.INVOICEDATE,\n" +
            "  PLPCV.SOILTICKETNUMBER\n" +
            "from VIEW2_ROUTECONTROL RC, PRODUCTLISTPERCUSTOMER PLPC\n" +
            "join VIEW5_PLPC PLPCV on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCV.PRODUCTLISTPERCUSTOMER_ID\n" +
            "join SOILTICKETLINE STL on PLPCV.SOILTICKETLINE_ID = STL.SOILTICKETLINE_ID\n" +
            "join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
            "join PRODUCT P on P.PRODUCT_ID = STL.PRODUCT_ID\n" +
            "join PRODUCT_DESC PD on P.PRODUCT_ID = PD.PRODUCT_ID\n" +
            "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = STL.SIZEDEFINITION_ID\n" +
            "join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = STL.FINISHINGMETHOD_ID\n" +
            "left outer join VIEW1_ROUTETRANSACTION RT on RT.NUMBERVALUE1 = STL.SOILTICKETLINE_ID\n" +
            "where PD.LANGUAGE_ID = ?\n" +
            "  and PLPCV.NN = 1\n" +
            "order by PLPCV.STOPNUMBER asc, C.CUSTOMERNUMBER asc";
  }

  /**
   * Saves each soil count in list order with two statements prepared once and rebound for every
   * entry. An error on any entry goes to the handler; the entries before it have already been
   * executed on the connection.
   */
  @Override
  public void updateSoilCountsValues(List<DTOSoilCount> soilCounts) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmtRouteTransaction = null;
    PreparedStatement stmtSoilTicket = null;
    ResultSet rs = null;

    try {

      /*
       * The route transaction keeps the previous count, ruin and loss values
       * in NUMBERVALUE6..8 before the new values are stored in NUMBERVALUE2..4
       */
      String updateRouteTransactionStatement = getUpdateRouteTransactionSqlStatement();
      String updateSoilTicketStatement = getUpdateSoilTicketSqlStatement();

      stmtRouteTransaction = con.prepareStatement(updateRouteTransactionStatement);
      stmtSoilTicket = con.prepareStatement(updateSoilTicketStatement);

      for (DTOSoilCount soilCount : soilCounts) {
        processSoilCount(stmtRouteTransaction, stmtSoilTicket, soilCount);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmtRouteTransaction);
      DbUtils.close(stmtSoilTicket);
    }
  }

  /**
   * Writes one count in this order: the linked route transaction if there is one, the soil ticket
   * line, the reasonability record, then the route control status. The order matters because
   * updateSoilReasonability reads the keypad, abused and loss counts, which are copied into the
   * line just before the call.
   */
  private void processSoilCount(
      PreparedStatement stmtRouteTransaction, PreparedStatement stmtSoilTicket, DTOSoilCount soilCount)
      throws SQLException, ServerArchipelException {

    // -1 means the query found no route transaction for this line.
    if (soilCount.getRouteTransactionID() != -1) {
      int index = 1;
      // A null count, ruin or loss is written as NULL into NUMBERVALUE2..4; the same statement has
      // already moved the old values to NUMBERVALUE6..8.
      if (soilCount.getCount() != null) {
        stmtRouteTransaction.setInt(index++, soilCount.getCount());
      } else {
        stmtRouteTransaction.setNull(index++, Types.NUMERIC);
      }

      if (soilCount.getRuin() != null) {
        stmtRouteTransaction.setInt(index++, soilCount.getRuin());
      } else {
        stmtRouteTransaction.setNull(index++, Types.NUMERIC);
      }

      if (soilCount.getLoss() != null) {
        stmtRouteTransaction.setInt(index++, soilCount.getLoss());
      } else {
        stmtRouteTransaction.setNull(index++, Types.NUMERIC);
      }

      stmtRouteTransaction.setLong(index++, getSession().getSysUserProfile().getID());
      stmtRouteTransaction.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmtRouteTransaction.setLong(index, soilCount.getRouteTransactionID());

      stmtRouteTransaction.executeUpdate();
    }

    // Update the soilticketline record
    int index = 1;

    // On the line itself, a null count becomes NULL, but a null ruin or loss becomes 0.
    if (soilCount.getCount() != null) {
      stmtSoilTicket.setLong(index++, soilCount.getCount());
    } else {
      stmtSoilTicket.setNull(index++, Types.NUMERIC);
    }
    stmtSoilTicket.setInt(index++, soilCount.getRuin() != null ? soilCount.getRuin() : 0);
    stmtSoilTicket.setInt(index++, soilCount.getLoss() != null ? soilCount.getLoss() : 0);
    stmtSoilTicket.setLong(index++, getSession().getSysUserProfile().getID());
    stmtSoilTicket.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    stmtSoilTicket.setLong(index, soilCount.getSoilTicketLine().getID());

    stmtSoilTicket.executeUpdate();

    // The in-memory line maps null to 0, not -999, so updateSoilReasonability adds 0 for a cleared
    // count.
    soilCount.getSoilTicketLine()
        .setCountKeyPad((soilCount.getCount() != null ? soilCount.getCount() : 0));
    soilCount.getSoilTicketLine().setCountAbused((soilCount.getRuin() != null ? soilCount.getRuin() : 0));
    soilCount.getSoilTicketLine().setCountLoss((soilCount.getLoss() != null ? soilCount.getLoss() : 0));
    updateSoilReasonability(soilCount.getSoilTicketLine());

    // Soil count status 1 moves to 2 once a count has been stored
    RouteControl routeControl = soilCount.getSoilTicketLine().getSoilTicket().getRouteControl();
    // The in-memory status is changed first so the value passed to updateColumn is 2; any status
    // other than 1 is left as it is.
    if (routeControl.getSoilcountstatus() == 1) {
      routeControl.setSoilcountstatus(2);
      pdRouteControl.updateColumn(
          "ROUTECONTROL",
          "soilcountstatus",
          routeControl.getID(),
          Integer.valueOf(routeControl.getSoilcountstatus()),
          2);
    }
  }

  /**
   * Parameter order is keypad count, abused, loss, user, timestamp, then line id, matching
   * processSoilCount.
   */
  private String getUpdateSoilTicketSqlStatement() {
    return "update SOILTICKETLINE STL\n"
        + "   set STL.COUNTKEYPAD   = ?,\n"
        + "       STL.COUNTABUSED   = ?,\n"
        + "       STL.COUNTLOSS     = ?,\n"
        + "       STL.SYSTEMUSER_ID = ?,\n"
        + "       STL.TIMESTAMP     = ?\n"
        + " where STL.SOILTICKETLINE_ID = ?";
  }

  /**
   * Within one update statement the right-hand sides see the values from before the update, so
   * NUMBERVALUE6..8 receive the old 2..4 before those are overwritten.
   */
  private String getUpdateRouteTransactionSqlStatement() {
    return "update ROUTETRANSACTION RT\n"
        + "   set RT.NUMBERVALUE6 = RT.NUMBERVALUE2,\n"
        + "       RT.NUMBERVALUE7 = RT.NUMBERVALUE3,\n"
        + "       RT.NUMBERVALUE8 = RT.NUMBERVALUE4,\n"
        + "       RT.NUMBERVALUE2 = ?,\n"
        + "       RT.NUMBERVALUE3 = ?,\n"
        + "       RT.NUMBERVALUE4 = ?,\n"
        + "\t\t\t\tRT.SYSTEMUSER_ID = ?,\n"
        + "\t\t\t\tRT.TIMESTAMP = ?\n"
        + " where RT.ROUTETRANSACTION_ID = ?";
  }

  /**
   * Returns the stored status; when no row exists, the route control object's own status is
   * returned instead.
   */
  @Override
  public int retrieveCurentSoilCountStatus(RouteControl routeControl) throws ServerArchipelException {
    PreparedStatement stmt = null;
    Connection con = Transaction.getConnection();
    ResultSet rs = null;

    String sqlString =
        "select RC.SOILCOUNTSTATUS from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?";

    try {
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, routeControl.getID());
      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return routeControl.getSoilcountstatus();
  }

  /**
   * Splits the lines by database flag: 'I' goes to a batch insert and 'U' to a batch update, run
   * in that order. Lines with any other flag are ignored, and a null list does nothing.
   */
  @Override
  public void createOrStoreAllLines(long soilTicketID, List<SoilTicketLine> soilTicketLines)
      throws ServerArchipelException {

    if (soilTicketLines == null) {
      return;
    }

    List<SoilTicketLine> createSoilTicketLines = new ArrayList<SoilTicketLine>();
    List<SoilTicketLine> storeSoilTicketLines = new ArrayList<SoilTicketLine>();
    for (SoilTicketLine stl : soilTicketLines) {
      if (stl.getDbFlag() == 'I') {
        createSoilTicketLines.add(stl);
      } else if (stl.getDbFlag() == 'U') {
        storeSoilTicketLines.add(stl);
      }
    }

    if (!createSoilTicketLines.isEmpty()) {
      createAllLines(soilTicketID, createSoilTicketLines);
    }

    if (!storeSoilTicketLines.isEmpty()) {
      storeAllLines(storeSoilTicketLines);
    }
  }

  /**
   * Inserts all lines in one JDBC batch with the superclass insert. soilTicketID is the parent of
   * every line unless it is negative, in which case each line's own soil ticket is used. The
   * generated ids are bound but, unlike in createOrStore, not set on the line objects.
   */
  @Override
  public void createAllLines(long soilTicketID, List<SoilTicketLine> soilTicketLines)
      throws ServerArchipelException {

    if (soilTicketLines == null) {
      return;
    }

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement(CREATE);

      for (SoilTicketLine soilTicketLine : soilTicketLines) {
        setParamForSoilTicketLine(stmt, soilTicketID, soilTicketLine, true);
        stmt.addBatch();
      }

      // All rows are bound first; nothing is written until executeBatch.
      stmt.executeBatch();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Updates all lines in one batch by their IDs; the -1 ticket id passed below is ignored because
   * the update has no parent column.
   */
  @Override
  public void storeAllLines(List<SoilTicketLine> soilTicketLines)
      throws ServerArchipelException {

    if (soilTicketLines == null) {
      return;
    }

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement(STORE);

      for (SoilTicketLine soilTicketLine : soilTicketLines) {
        setParamForSoilTicketLine(stmt, -1, soilTicketLine, false);
        stmt.addBatch();
      }

      stmt.executeBatch();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Uses the same binding order as createOrStore, but takes the user from getSysUserID and may
   * take the parent id from the line; each insert row fetches its own next id while the batch is
   * being built.
   */
  private void setParamForSoilTicketLine(PreparedStatement stmt,
                                         long soilTicketID,
                                         SoilTicketLine soilTicketLine,
                                         boolean createOperation) throws SQLException {
    int index = 1;

    if (createOperation) {
      long id = getSoilTicketLineTableNextID();
      stmt.setLong(index++, id);

      // A negative soilTicketID, such as -1, falls back to the line's own soil ticket, which must
      // then be set.
      if (soilTicketID < 0) {
        stmt.setLong(index++, soilTicketLine.getSoilTicket().getID());
      } else {
        stmt.setLong(index++, soilTicketID);
      }

      if (soilTicketLine.getProduct() == null) {
        stmt.setNull(index++, Types.NUMERIC);
      } else {
        stmt.setLong(index++, soilTicketLine.getProduct().getID());
      }

      if (soilTicketLine.getSizeDefinition() == null) {
        stmt.setNull(index++, Types.NUMERIC);
      } else {
        stmt.setLong(index++, soilTicketLine.getSizeDefinition().getID());
      }

      if (soilTicketLine.getFinishingMethod() == null) {
        stmt.setNull(index++, Types.NUMERIC);
      } else {
        stmt.setLong(index++, soilTicketLine.getFinishingMethod().getID());
      }
    }

    if (soilTicketLine.getCountLightFrame() == -999) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setInt(index++, soilTicketLine.getCountLightFrame());
    }

    if (soilTicketLine.getCountKeyPad() == -999) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setInt(index++, soilTicketLine.getCountKeyPad());
    }

    if (soilTicketLine.getCountConverted() == -999) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setInt(index++, soilTicketLine.getCountConverted());
    }

    stmt.setInt(index++, soilTicketLine.getCountAbused());
    stmt.setInt(index++, soilTicketLine.getDelayedEvenExchange());
    stmt.setInt(index++, soilTicketLine.getInventory());
    stmt.setInt(index++, soilTicketLine.getInvoiceLineNumber());
    stmt.setDouble(index++, soilTicketLine.getSoilWeight());
    stmt.setLong(index++, getSysUserID());
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    // As in createOrStore, unrelatedloan is present only in the insert.
    if (createOperation) {
      stmt.setString(index++, soilTicketLine.isUnrelatedLoan() ? "Y" : "N");
    }

    stmt.setInt(index++, soilTicketLine.getCountLoss());
    stmt.setInt(index++, soilTicketLine.getAutoSoilQuantity());

    // For the update, the line id fills the final where placeholder.
    if (!createOperation) {
      stmt.setLong(index, soilTicketLine.getID());
    }
  }

}
