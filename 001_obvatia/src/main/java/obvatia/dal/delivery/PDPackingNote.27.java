package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Selects the delivery notes that are to be sent by email.
   * 
   * @param plantID : the ID of the plant. It could be a positive number, or <i>UNDEFINED</i> value.
   * @param persistentObjectId : IDs of the packing notes, used when no plant is given.
   * @return A list of <code>PackingNotes</code>.
   */
  @Override
  public ArrayList<SendReportsByEmail.POEmailEntity> getDeliveryNotesToBeSendByEmail(long plantID, ArrayList persistentObjectId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SendReportsByEmail.POEmailEntity> data = null;
    String inClause = null;
    int settingSendEmailDeliveryNote = 0;
    Date currentDate = new Date(System.currentTimeMillis());

    // No plant and no ids means nothing to select; callers get null rather than an empty list.
    if (plantID < 0 && persistentObjectId == null) {
      return null;
    }

    // The email setting is read only for a plant lookup; with an id list it stays 0, so neither
    // the date nor the stop status filter is added.
    if (persistentObjectId == null) {
      try {
        Plant plant = new Plant(plantID);
        genericLoadInfo(plant);                                      // load the plant before reading its settings
        // Setting levels: 0 means no extra filter, 1 or more restricts to today's delivery date, 2
        // or more also requires StopStatus 2.
        settingSendEmailDeliveryNote = systemSettingsAndModulesMgr.getIntSettingValue(plant, "SENDEMAILDELIVERYNOTE");   
      }
      catch(Exception e) {
        // A failed plant load or setting read is only logged, leaving the setting at 0, so the
        // query still runs unfiltered by date.
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
    }
    
    try {
      if (persistentObjectId != null) {
        inClause = prepareConditionsForSqlInSplitted("t.packingnote_id", persistentObjectId.size());
      }

      String sqlStatement = "SELECT t.packingnote_id, t.notenumber, t.customernumber, t.cu_name, t.cp_number, t.cp_name, t.cp_email, t.origin, t.deliverydate, t.StopStatus \n"
        + "FROM  V_DELIVERYNOTES2SEND t \n";
      // A positive plant selects by business units of that plant; otherwise the id IN clause is
      // used. A plantID of 0 with a null list passes the early return and yields "WHERE null".
      sqlStatement += "WHERE " + (plantID > 0L ? " t.businessunit_id IN (SELECT bu.businessunit_id from businessunit bu WHERE bu.plant_id = ?) " : inClause) + " \n";
      if (settingSendEmailDeliveryNote > 0) {
        sqlStatement += "AND t.deliverydate = trunc( ? ) \n";
      }
      if (settingSendEmailDeliveryNote > 1) {
        sqlStatement += "AND t.StopStatus = 2 \n";
      }
      sqlStatement += "ORDER BY t.code, t.packingnote_id ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      if (plantID > 0L) {
        stmt.setLong(idx++, plantID);
      }
      else {
        for (int i = 0; i < persistentObjectId.size(); i++) {
          // Binds placeholders 1..n in list order; every element must be a Long or the cast throws
          // and the whole lookup ends in the exception handler.
          stmt.setLong(i + 1, ((Long)persistentObjectId.get(i)).longValue());
        }
        // Placeholders 1..n hold the ids, so the date placeholder is n+1, but idx is set to n
        // here; with a date filter and an id list the date is bound to the last id placeholder and
        // the real date placeholder is left unbound.
        idx = persistentObjectId.size();
      }
      if (settingSendEmailDeliveryNote > 0) {
        stmt.setDate(idx++, currentDate);
      }

      // The list is created only after the statement is prepared and bound, so a failure before
      // this point returns null, not an empty list.
      data = new ArrayList<SendReportsByEmail.POEmailEntity>();
      int pnOrigin = -1;
      SendReportsByEmail.POEmailEntity pn = null;
      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        long id = rs.getLong(idx++);
        long noteNumber = rs.getLong(idx++);
        long custNr = rs.getLong(idx++);
        String custName = rs.getString(idx++);
        long cpNumber = rs.getLong(idx++);
        String cpName = rs.getString(idx++);
        String email = rs.getString(idx++);
        pnOrigin = rs.getInt(idx++);

        // Every row is marked with true; the delivery date and StopStatus columns are selected but
        // not read.
        pn = new SendReportsByEmail.POEmailEntity(id, noteNumber, custNr, custName, cpNumber, cpName, email, true, pnOrigin);
        data.add(pn);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return data;
  }

  /**
   * Checks if there is a new packingnote entitled to a selected distributionpoint.
   * 
   * @param distributionID : ID of the selected distribution point.
   * @param deliveryDate : the date of delivery.
   * @return <code>true</code> if there is at least one new entry.
   */
  @Override
  public boolean existsNewPackingNoteforDistribPoint(long distributionID, Date deliveryDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      // Status codes are restricted to type 'PN' so codes of other status types with the same
      // number are not matched.
      sqlStatement = "  select 1\n" + "  from packingnote pn\n" + "  where pn.deliverydate = ?\n" + "   and pn.distributionpoint_id = ?\n"
        + "   and pn.status_id in (select s.status_id\n" + "                          from status s\n" + "                         where s.statustype = 'PN'\n"
        + "                           and code in (10,20,30))";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, deliveryDate);
      stmt.setLong(2, distributionID);
      rs = stmt.executeQuery();
      // True as soon as one note with status code 10, 20 or 30 exists for that point and date.
      return rs.next();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Instantly retrieves the set up option for <b>sending Packing Notes by email</b> to the department (CUSTOMER).
   * 
   * @param packingNoteID : ID of this packing note.
   * @return <code>true</code> if sending Delivery Notes by email to this department is allowed.
   */
  @Override
  public boolean getDepartmentEmailMayBeSent(long packingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    boolean result = false;

    try {
      sqlStatement = "SELECT DT.DELNOTETOEMAIL\n" + "FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT\n" + "WHERE\n"
        + "PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND\n" + "DP.DEPARTMENT_ID = DT.DEPARTMENT_ID AND\n" + "PN.PACKINGNOTE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteID);
      rs = stmt.executeQuery();
      // If no row exists, getString on the empty result set throws and the error handler runs;
      // result then stays false.
      rs.next();
      // Only the exact value "Y" allows email; null or any other value means not allowed.
      result = "Y".equals(rs.getString(1));
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  // method is overloaded
  @Override
  public void updatePackingNoteSignature(long stopID) throws ServerArchipelException {
    // Signs every packing note of the stop.
    updatePackingNoteSignature(stopID, 0);
  }

  @Override
  public void updatePackingNoteSignature(long stopID, long packingNoteNumber) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement = " update packingnote pn set pn.signed = ?, pn.systemuser_id = ?, pn.timestamp = ?, pn.deliverysignature_id = ? where pn.stop_id = ?";
      // A note number of 0 means all packing notes of the stop are signed; any other value signs
      // only that note.
      if (packingNoteNumber != 0) {
        sqlStatement += " and pn.notenumber = ? ";
      }

      stmt = conn.prepareStatement(sqlStatement);
      stmt.setString(1, "Y");
      stmt.setLong(2, getSysUserID());

      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

      // signature ID
      stmt.setLong(4, stopID);
      stmt.setLong(5, stopID);
      if (packingNoteNumber != 0) {
        stmt.setLong(6, packingNoteNumber);
      }
      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Loads the packing note with the given note number, together with its status, route, customer, department
   * and distribution point info.
   * 
   * @param packingNoteNumber the number of the packing note to load
   * @return  PackingNote, or <code>null</code> if none was found
   * @throws ServerArchipelException
   */
  @Override
  public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PackingNote note = null;

    try {
      // Column order here must match the index order in the reading block below; adding a column
      // means shifting every later getter.
      String sqlStatement = "select pn.packingnote_id,\n" + "       pn.notenumber,\n" + "       pn.deliverydate,\n" + "       pn.status_id,\n"
        + "       s.CODE," + getCFsDescriptionSubSelect("pn.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()))
        + ",        pn.remark,\n" + "       pn.distributionpoint_id,\n" + "       pn.deliverypoint_id,\n" + "       pn.plantdepartment_id,\n"
        + "       pn.processbusinessunit_id,\n" + "       pn.route_id,\n" + "       pn.systemuser_id,\n" + "       pn.timestamp,\n"
        + "       pn.numberofcolli,\n" + "       pn.totalamount,\n" + "       pn.weighingticket_id,\n" + "       pn.origin,\n"
        + "       pn.routecontrol_id,\n" + "       dep.department_id,\n" + "       cu.customer_id,\n" + "       cu.name,\n" + "       cu.customernumber,\n"
        + "       dep.departmentnumber,\n" + "       dep.description,\n" + "       distrib.distributionpointnumber,\n" + "       distrib.description,\n"
        + "       cu.debtor_id,\n" + "       cu.commoncustomer_id,\n" + "       cu.othercustomer_id,\n" + "       cu.customerrelated,\n"
        + "       (select sum(b.deliveredamount * prod.theoreticalweight)\n" + "         from packingnote a, packingnoteline b, productsize prod\n"
        + "         where a.packingnote_id = pn.packingnote_id\n" + "         and a.packingnote_id = b.packingnote_id\n"
        + "         and b.product_id = prod.product_id\n" + "         and prod.sizedefinition_id = b.sizedefinition_id),\n"
        + "       cu.dateactive,cu.dateinactive from packingnote pn ,\n" + "     CUSTOMER cu,DEPARTMENT dep,DISTRIBUTIONPOINT distrib,STATUS s\n" + "where\n"
        + "     pn.distributionpoint_id = distrib.distributionpoint_id\n" + "     and distrib.department_id = dep.department_id\n"
        + "     and dep.customer_id = cu.customer_id\n" + "     and s.status_id =  pn.status_id\n" + "     and pn.notenumber = ? \n";

      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteNumber);

      rs = stmt.executeQuery();
      // Index is not reset because at most the first row is read; the note number is assumed
      // unique.
      int index = 1;
      if (rs.next()) {
        note = new PackingNote(rs.getLong(index++));
        note.setNoteNumber(rs.getLong(index++));
        note.setDeliveryDate(rs.getDate(index++));
        note.setStatus(new Status(rs.getLong(index++)));
        note.getStatus().setCode(rs.getString(index++));
        // status description in the current session language
        note.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
        note.setRemark(rs.getString(index++));
        note.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
        note.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
        note.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
        note.setProcessBU(new BusinessUnit(rs.getLong(index++)));
        // route id
        long routeid = rs.getLong(index++);
        // wasNull must be checked right after the matching getter; getLong returns 0 for SQL NULL,
        // so without it a route 0 would be created.
        if (!rs.wasNull()) {
          note.setRoute(new Route(routeid));
        }
        note.setSystemUserID(rs.getLong(index++));
        note.setTimestamp(rs.getTimestamp(index++));
        note.setNumberOfColli(rs.getLong(index++));
        note.setTotalAmount(rs.getDouble(index++));

        // weighingTicket Id
        long weighTicketId = rs.getLong(index++);
        if (!rs.wasNull()) {
          note.setWeighingTicket(new WeighingTicket(weighTicketId));
        }
        note.setOrigin(rs.getInt(index++));
        // routecontrol id
        routeid = rs.getLong(index++);
        if (!rs.wasNull()) {
          note.setRouteControl(new RouteControl(routeid));
        }

        // retrieve department,customer,debtor and distribution point info
        note.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
        note.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
        note.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
        note.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
        note.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
        note.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
        note.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
        note.getDistributionPoint().setDescription(rs.getString(index++));

        // retrieve debtor
        note.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(index++)));
        long commonCustID = rs.getLong(index++);
        if (!rs.wasNull()) {
          note.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(commonCustID));
        }
        long otherCustID = rs.getLong(index++);
        if (!rs.wasNull()) {
          note.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(otherCustID));
        }
        note.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(index++));
        // TOTALCALCULATEDWEIGHT
        note.setTotalCalculatedWeight(rs.getDouble(index++));

        note.getDistributionPoint().getDepartment().getCustomer().setDateActive(rs.getDate(index++));
        note.getDistributionPoint().getDepartment().getCustomer().setDateInactive(rs.getDate(index++));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // The result set is closed separately here; a close failure goes to the handler and does not
      // affect the returned note.
      try {
        if (rs != null) {
          rs.close();
        }
        DbUtils.close(stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return note;
  }

  /**
   * Updates for the Packing Note the following information :<br>
   * 1) delivery date<br>
   * 2) stop ID and stop number<br>
   * 3) route control ID<br>
   * 4) route ID
   * 
   * @param packingNoteID : the ID of the Packing Note that will be updated.
   * @param delivDate : new delivery date.
   * @param stopID : the stop ID (nullable). It could be any negative number if there is no valid stopID.
   * @param stopNumber : the stop number. It is stored only if <code>stopID</code> is a valid ID, otherwise it is set to null.
   * @param routecontrolID : the route control ID (nullable).  <br>
   *                      It could be any negative number if there is no valid ID.
   * @param routeID : Id of the route assigned to this packing note (nullable). <br>
   *                   It could be any negative number if there is no valid route ID.
   */
  @Override
  public void updateDeliveryDateAndRouteInfo(long packingNoteID, Date delivDate, long stopID, long stopNumber, long routecontrolID, long routeID)
    throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement = "update packingnote pn set \n"
        + "pn.deliverydate = ?, pn.stop_id = ?, pn.stopnumber = ?, pn.routecontrol_id = ?, pn.route_id = ?, pn.systemuser_id = ?, pn.timestamp = ?\n"
        + "where pn.packingnote_id = ?";
      stmt = conn.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setDate(idx++, delivDate);

      // special treatment for STOP ID
      if (stopID > -1) {
        stmt.setLong(idx++, stopID);
        stmt.setLong(idx++, stopNumber);
      }
      else {
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
      }

      // special treatment for ROUTE CONTROL ID
      if (routecontrolID > -1) {
        stmt.setLong(idx++, routecontrolID);
      }
      else {
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
      }

      // special treatment for ROUTE ID
      if (routeID > -1) {
        stmt.setLong(idx++, routeID);
      }
      else {
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
      }

      // currentUser & currentTimeStamp
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

      // where...
      stmt.setLong(idx++, packingNoteID);

      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Calculates the oldest (minimum) cutoff date for a packingnote.
   * 
   * @param packingNoteID : the ID of the packingnote for which the oldest cutoff date will be calculated.
   * @return : oldest cutoff date or <code>null</code> if no cutoff date is stored for this packingnote.
   * @throws ServerArchipelException
   */
  @Override
  public Date getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      sqlStatement = "select min(ca.cutoffdate)\n" + "from packingnote pn, packingnoteline pnl, productgroup pg, product p, customeractivities ca, "
        + "distributionpoint dp, department dep\n" + "where pnl.packingnote_id = pn.packingnote_id\n" + "and pnl.product_id = p.product_id\n"
        + "and p.productgroup_id = pg.productgroup_id\n" + "and pg.activity_id = ca.activity_id\n" + "and ca.customer_id = dep.customer_id \n"
        + "and dp.department_id = dep.department_id\n" + "and pn.distributionpoint_id = dp.distributionpoint_id\n"
        + "and ca.processbusinessunit_id = pn.processbusinessunit_id\n" + "and pn.packingnote_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return null;
      }

      Date date = rs.getDate(1);
      // MIN over no rows still returns one row with NULL, so this check rather than the row check
      // gives null when no cutoff date exists.
      if (rs.wasNull()) {
        return null;
      }

      return date;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Changes the "SIGNED" status of all the packingnotes entitled to this route control ID.
   * 
   * @param routeControlID : the ID of the Route Control that contains packing notes that their "signed" flag is going to be changed.
   * @param signed : the new "signed" value of packing notes.
   */
  @Override
  public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      sqlStatement = "UPDATE packingnote pn\n" + "   SET pn.signed = ?, pn.timestamp = ?, pn.systemuser_id = ?\n" + " WHERE pn.routecontrol_id = ?\n"
        + "   AND pn.signed <> ?";

      stmt = con.prepareStatement(sqlStatement);
      // The same Y/N value is bound twice: once as the new value and once as the filter.
      stmt.setString(1, signed ? "Y" : "N");
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(3, getSession().getSysUserProfile().getID());
      stmt.setLong(4, routeControlID);
      stmt.setString(5, signed ? "Y" : "N");

      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Loads the route controls with the given original driving date, optionally restricted to stops of the given customers.
   * 
   * @param deliveryDate
   * @param customers
   * 
   * @return list of routecontrols with status
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList<RouteControl> getRouteControlForSelectedDeliveryDate(Date deliveryDate, List<Long> customers) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;
    ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();

    int index = 1;
    String sqlIn = "";
    StringBuilder result = new StringBuilder("");
    // A null or empty customer list adds no restriction, so all route controls of that driving
    // date are returned.
    if ( (customers != null) && !customers.isEmpty()) {
      ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { " AND s.customer_link_id IN (" });
      for (int i = 0; i < customers.size(); i++) {
        // Customer ids are concatenated straight into the SQL text; each is a Long, so only digits
        // and a sign appear. Example: [5, 7] gives " AND s.customer_link_id IN (5, 7) ".
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { customers.get(i) + ( (i == (customers.size() - 1)) ? "" : ", ") });
      }
      ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { ") " });
    }
    sqlIn = sqlIn + result.toString();

    try {
      // DISTINCT removes duplicate rows produced by joining one route control to its many stops.
      String sqlStatement = " SELECT DISTINCT (rc.routecontrol_id),\n"
        + "                rc.pocketpcstatus,\n"
        + "                rc.packingstatus,\n"
        + "                rc.soilcountstatus,\n"
        + "                rc.route_id,\n"
        + "                rc.invoicesgenerated,\n"
        + "                rc.plant_id,\n"
        + "                (SELECT r.routenumber\n"
        + "                   FROM route r\n"
        + "                  WHERE r.route_id = rc.route_id) routeNo, \n"
        + "                (SELECT r.description\n"
        + "                   FROM route r\n"
        + "                  WHERE r.route_id = rc.route_id) routeDesc \n"
        + "  FROM routecontrol rc,\n"
        + "       stop         s\n"
        + " WHERE rc.routecontrol_id = s.routecontrol_id\n"
        + "   AND rc.originaldrivingdate = ? \n" + sqlIn;

      stmt = con.prepareStatement(sqlStatement);
      // The date is always placeholder 1; the customer filter uses no placeholders.
      stmt.setDate(index, deliveryDate);
      rs = stmt.executeQuery();

      while (rs.next()) {
        index = 1;
        rc = new RouteControl(rs.getLong(index++));
        rc.setPocketPCStatus(rs.getInt(index++));
        rc.setPackingstatus(rs.getInt(index++));
        rc.setSoilcountstatus(rs.getInt(index++));
        rc.setRoute(new Route(rs.getLong(index++)));
        rc.setInvoicesGenStatus(rs.getInt(index++));
        // The plant id is read as int, so ids beyond the int range would be cut.
        rc.setPlant(new Plant(rs.getInt(index++)));
        rc.getRoute().setRouteNumber(rs.getInt(index++));
        // The last column is read without incrementing, as no column follows it.
        rc.getRoute().setDescription(rs.getString(index));
        routeControls.add(rc);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return routeControls;
  }

}
