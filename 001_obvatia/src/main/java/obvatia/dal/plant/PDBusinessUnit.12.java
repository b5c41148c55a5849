package obvatia.dal.plant;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.BusinessUnitDTO;
import obvatia.dto.msl.AddressDTO;
import obvatia.dto.msl.MSLBusinessUnitDTO;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

  /**
   * This supplies the license info that limits the login and MSL lists to licensed plants.
   */
  private ServerMgr serverMgr;

  @Override
  public void loadBuCodeAndPlant(BusinessUnit bu) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The plant is created up front but attached only when the row exists. With no row, the code
    // and plant of bu stay as they were.
    Plant plant = new Plant();
    try {
      String sqlStatement = "select BU.CODE, BU.PLANT_ID\r\n" + "  from BUSINESSUNIT BU\n" + " where BU.BUSINESSUNIT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, bu.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        int idx = 1;
        bu.setCode(rs.getString(idx++));
        plant.setID(rs.getLong(idx++));
        // This fills the rest of the plant from its id, so the id must be set before this call.
        genericLoadInfo(plant);
        bu.setPlant(plant);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int getPackNoteNumberPrefixForBusinessUnit(String businessUnitCode) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The match ignores case on both sides, so a code in any case finds the same row.
      String sqlStatement = "select BU.PACKNOTENUMBERPREFIX \n" + "from BUSINESSUNIT BU \n" + "where upper(BU.CODE) = upper(?)";
      stmt = con.prepareStatement(sqlStatement);
      if (businessUnitCode != null && !businessUnitCode.isEmpty()) {
        stmt.setString(1, "" + businessUnitCode);
      }

      rs = stmt.executeQuery();
      if (rs.next()) {
        if (rs.getString(1) == null || rs.getString(1).isEmpty()) {
          return 0;
        } else {
          // The result is the length of the stored prefix, not the prefix itself. For example, a
          // prefix of "PN7" gives 3, and a null or empty prefix gives 0.
          return rs.getString(1).length();
        }
      } else {
        return 0;
      }
    } catch (Exception e) {
      // Failures are only logged, not rethrown, and the method then returns a prefix length of 3.
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return 3;
    } finally {
      DbUtils.close(rs, stmt);
    }

  }

  @Override
  public String getPDFTemplatePath(long invoiceHeaderID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select BU.INVOICEPDFTEMPLATE\r\n" + "  from INVOICEHEADER IH, BUSINESSUNIT BU\r\n" + " where IH.INVOICEBUSINESSUNIT_ID = "
          + "BU.BUSINESSUNIT_ID\r\n" + "   and IH.INVOICEHEADER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeaderID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getString(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // null is returned when the invoice header is missing or its unit has no template.
    return null;
  }

  @Override
  public DTOBusinessUnit getBuCodeDescAndColor(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select BUSINESSUNIT_ID, CODE, DESCRIPTION, STATUSBARCOLOR\r\n"
          + "  from BUSINESSUNIT\r\n" + " where BUSINESSUNIT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        // The constructor takes id, code and description in column order, and the color is set
        // separately.
        DTOBusinessUnit dtoBusinessUnit = new DTOBusinessUnit(rs.getLong(1), rs.getString(2), rs.getString(3));
        dtoBusinessUnit.setStatusBarColor(rs.getString(4));
        return dtoBusinessUnit;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // null is returned when no unit has this id, or when the handler returns instead of throwing.
    return null;
  }

  @Override
  public List<BusinessUnitDTO> getAllBusinessUnitsForLogin() throws ServerArchipelException {

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<BusinessUnitDTO> businuessUnits = new ArrayList<>();
    List<Long> plantIDsInLicense = new ArrayList<>();

    // Only plants in the latest license count. With no licensed plants the method returns an empty
    // list without querying.
    for (PlantInfo plantInLicense : serverMgr.getLatestLicInfo().getPlants()) {
      plantIDsInLicense.add(plantInLicense.getID());
    }
    if (plantIDsInLicense.isEmpty()) {
      return businuessUnits;
    }
    try {
      conn = Transaction.getConnection();
      // The first placeholder is the current system user, so only units granted to that user's
      // group are listed. The plant filter is appended as literal SQL with no placeholders of its
      // own.
      String sql = "select BU.BUSINESSUNIT_ID,\n" + "       BU.CODE,\n" + "       BU.DESCRIPTION,\n" + "       BU.PLANT_ID\n"
          + "  from BUSINESSUNIT BU\n" + "  join BUSINESSUNITSPERUSERGROUP BPU\n" + "    on BPU.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
          + "  join SYSTEMUSER SU\n" + "    on (BPU.USERGROUP_ID = SU.USERGROUP_ID and SU.SYSTEMUSER_ID = ?)\n" + " where "
          + prepareConditionsForSqlInSplitted("BU.PLANT_ID", plantIDsInLicense, plantIDsInLicense.size()) + " order by BU.DESCRIPTION";
      stmt = conn.prepareStatement(sql);
      stmt.setLong(1, getSysUserID());
      rs = stmt.executeQuery();
      while (rs.next()) {
        int index = 1;
        BusinessUnitDTO bu = new BusinessUnitDTO(rs.getLong(index++), rs.getString(index++), rs.getString(index++), rs.getLong(index));
        businuessUnits.add(bu);
      }
    } catch (Exception ex) {
      // On failure the method returns whatever rows were read before the error, possibly none.
      ExceptionHandlerServer.handle(ex, "");
      return businuessUnits;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return businuessUnits;
  }

  @Override
  public List<MSLBusinessUnitDTO> getAllBusinessUnitsForMSL() throws ServerArchipelException {

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<MSLBusinessUnitDTO> businuessUnits = new ArrayList<>();
    List<Long> plantIDsInLicense = new ArrayList<>();

    // The license filter works as in getAllBusinessUnitsForLogin, so no licensed plants gives an
    // empty list.
    for (PlantInfo plantInLicense : serverMgr.getLatestLicInfo().getPlants()) {
      plantIDsInLicense.add(plantInLicense.getID());
    }
    if (plantIDsInLicense.isEmpty()) {
      return businuessUnits;
    }
    try {
      conn = Transaction.getConnection();
      // Inner joins to PLANT and ADDRESS drop any unit whose plant has no address row.
      String sql = "select BU.BUSINESSUNIT_ID,\r\n" + "       BU.CODE,\r\n" + "       BU.DESCRIPTION,\r\n" + "       BU.PLANT_ID,\r\n"
          + "       A.CITY,\r\n" + "       A.STREET,\r\n" + "       A.ZIPCODE  from BUSINESSUNIT BU\r\n" + "\tjoin BUSINESSUNITSPERUSERGROUP BPU\r\n"
          + "    on BPU.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + "  join SYSTEMUSER SU\r\n"
          + "    on (BPU.USERGROUP_ID = SU.USERGROUP_ID and SU.SYSTEMUSER_ID = ?)\r\n" + "  join PLANT P\r\n"
          + "       on BU.PLANT_ID = P.PLANT_ID\r\n" + "     join ADDRESS A\r\n" + "       on P.ADDRESS_ID = A.ADDRESS_ID\r\n" + " where "
          + prepareConditionsForSqlInSplitted("BU.PLANT_ID", plantIDsInLicense, plantIDsInLicense.size()) + " order by BU.CODE";
      stmt = conn.prepareStatement(sql);
      stmt.setLong(1, getSysUserID());
      rs = stmt.executeQuery();

      while (rs.next()) {
        int index = 1;
        MSLBusinessUnitDTO bu = new MSLBusinessUnitDTO(rs.getLong(index++), rs.getString(index++), rs.getString(index++), rs.getLong(index++));
        bu.setAddressDTO(new AddressDTO());
        bu.getAddressDTO().setCity(rs.getString(index++));
        bu.getAddressDTO().setStreet(rs.getString(index++));
        // The last read skips the increment because zip code is the final column.
        bu.getAddressDTO().setZipCode(rs.getString(index));
        businuessUnits.add(bu);
      }
    } catch (Exception ex) {
      // On failure the method returns the rows collected so far.
      ExceptionHandlerServer.handle(ex, "");
      return businuessUnits;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return businuessUnits;
  }

  @Override
  public BusinessUnit getBusinessUnitForStockroom(long stockroomID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    BusinessUnit businessUnit = null;
    try {
      String sqlStatement = "select BU.BUSINESSUNIT_ID, BU.CODE\r\n" + "  from BUSINESSUNIT BU\r\n" + "  join STOCKROOM SR\r\n"
          + "    on SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\r\n" + " where SR.STOCKROOM_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stockroomID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        businessUnit = new BusinessUnit(rs.getLong(1));
        businessUnit.setCode(rs.getString(2));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // null is returned when the stockroom is missing or has no managing unit.
    return businessUnit;
  }

  @Override
  public String getCreditInvoiceSeriesForBusinessUnit(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select BU.CREDITINVOICESERIES\r\n" + "  from BUSINESSUNIT BU\r\n" + " where BU.BUSINESSUNIT_ID = ?\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getString(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // null is returned when the unit is missing or its series column is null.
    return null;
  }

  @Override
  public BusinessUnit getBusinessUnitByProductAndCustomer(long productID, long customerID) throws ServerArchipelException {
    // When no customer activity matches, a unit with id -1 is returned rather than null.
    BusinessUnit result = new BusinessUnit(-1L);
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID\r\n" + "  from CUSTOMERACTIVITIES CA\r\n" + "  join PRODUCTGROUP PG\r\n"
          + "    on CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + "  join PRODUCT P\r\n" + "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" + " where P.PRODUCT_ID = ?\r\n"
          + "   and CA.CUSTOMER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      // Only the first matching activity is used, and with several rows the choice follows
      // database order.
      if (rs.next()) {
        result.setID(rs.getLong(1));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  @Override
  public long getProcessingBusinessUnitByWearerInventoryAndStop(long wearerInventoryID, long stopID) throws ServerArchipelException {
    // -1 means no activity matched for the wearer inventory's product and the stop's customer.
    long result = -1;
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID\r\n" + "  from CUSTOMERACTIVITIES CA\r\n" + "  join PRODUCTGROUP PG\r\n"
          + "    on CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + "  join PRODUCT P\r\n" + "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
          + "  join WEARERINVENTORY WI\r\n" + "    on WI.PRODUCT_ID = P.PRODUCT_ID\r\n" + " where\r\n" + " WI.WEARERINVENTORY_ID = ?\r\n"
          + " and CA.CUSTOMER_ID =\r\n" + " (select CUSTOMER_LINK_ID from STOP S where S.STOP_ID = ?)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, stopID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  @Override
  public BusinessUnit loadBUInfoForLabels(long buID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    BusinessUnit bu = null;
    try {
      String sqlStatement = "select BU.CODE, BU.DESCRIPTION, P.PLANT_ID, P.CODE, P.NAME, P.LANGUAGE_ID\n" + "from BUSINESSUNIT BU join PLANT P on BU.PLANT_ID = P.PLANT_ID\n"
          + "where BU.BUSINESSUNIT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      // The same counter binds the single parameter at 1 and then walks the result columns from 1.
      // The parameter must be bound before the first increment.
      int idx = 1;
      stmt.setLong(idx, buID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        bu = new BusinessUnit(buID);
        bu.setCode(rs.getString(idx++));
        bu.setDescription(rs.getString(idx++));
        bu.setPlant(new Plant(rs.getLong(idx++)));
        bu.getPlant().setCode(rs.getString(idx++));
        bu.getPlant().setName(rs.getString(idx++));
        // Only the language id is set here, and the rest of the Language object stays unloaded.
        bu.getPlant().setLanguage(new Language(rs.getLong(idx)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return bu;
  }

  @Override
  public List<BusinessUnit> getBusinessUnitsPerUserGroupID(long userGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    List<BusinessUnit> businessUnitList = new ArrayList<>();
    try {
      String sqlStatement = "select BU.BUSINESSUNIT_ID,\n" + "       BU.CODE,\n" + "       BU.DESCRIPTION,\n" + "       BU.STATUSBARCOLOR,\n"
          + "       P.PLANT_ID,\n" + "       P.TIMEZONE\n" + "  from BUSINESSUNIT BU\n" + "  join BUSINESSUNITSPERUSERGROUP BUUG\n"
          + "    on BU.BUSINESSUNIT_ID = BUUG.BUSINESSUNIT_ID\n" + "  join PLANT P\n" + "    on BU.PLANT_ID = P.PLANT_ID\n"
          + " where BUUG.USERGROUP_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, userGroupID);
      rs = stmt.executeQuery();

      while (rs.next()) {
        int index = 1;
        // Columns are read in select order. The index ends on the timezone without incrementing
        // because it is the last column.
        BusinessUnit businessUnit = new BusinessUnit(rs.getLong(index++), rs.getString(index++));
        businessUnit.setDescription(rs.getString(index++));
        businessUnit.setStatusBarColor(rs.getString(index++));
        Plant plant = new Plant(rs.getLong(index++));
        plant.setTimezone(rs.getString(index));
        businessUnit.setPlant(plant);
        businessUnitList.add(businessUnit);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // An unknown group, or a group with no units, gives an empty list.
    return businessUnitList;
  }

  @Override
  public BusinessUnit loadInfoMinimal(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select BU.CODE, BU.DESCRIPTION, BU.STATUSBARCOLOR, P.PLANT_ID, P.TIMEZONE\n" + "  from BUSINESSUNIT BU\n" + "  join PLANT P\n"
          + "    on BU.PLANT_ID = P.PLANT_ID\n" + " where BUSINESSUNIT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        int index = 1;
        BusinessUnit businessUnit = new BusinessUnit(businessUnitID, rs.getString(index++));
        businessUnit.setDescription(rs.getString(index++));
        businessUnit.setStatusBarColor(rs.getString(index++));
        Plant plant = new Plant(rs.getLong(index++));
        plant.setTimezone(rs.getString(index));
        businessUnit.setPlant(plant);
        return businessUnit;
      } else {
        // With no matching row, an SQLException carrying the NO_DATA_FOUND code is raised, so a
        // missing unit goes through the same handler as a database error.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // This is reached only if the handler returns instead of throwing.
    return null;
  }

  @Override
  public List<Long> getBusinessUnitIdsByPlant(long plantId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    List<Long> businessUnitIdList = new ArrayList<>();
    try {
      String sqlStatement = "select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantId);
      rs = stmt.executeQuery();

      while (rs.next()) {
        businessUnitIdList.add(rs.getLong(1));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // A plant with no business units gives an empty list.
    return businessUnitIdList;
  }

  /**
   * Returns -1 when no stop of the route, in one of the listed statuses, links to a business unit
   * of the plant. Otherwise it returns only the single top row's business unit.
   */
  public long getBusinessUnitIdForRouteControlAndPlant(long routeControlId, long plantId, boolean forInvoicing) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    long businessUnitId = -1L;
    try {
      // Among the route's stops, pick the business unit (process or invoice) of the given plant that has the most
      // customer activities, preferring the lowest stop status
      String sqlStatement = "select S.STATUS, BU.BUSINESSUNIT_ID, count(*) NR  " + " from STOP S  " + " join CUSTOMERACTIVITIES CA    "
          + " on S.CUSTOMER_LINK_ID = CA.CUSTOMER_ID  " + " join BUSINESSUNIT BU " + (forInvoicing ? "    on CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
              : "    on CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ") + " where S.ROUTECONTROL_ID = ?   "
              + " and BU.PLANT_ID = ?   " + " and S.STATUS in (0, 3, 4) " + " group by S.STATUS, BU.BUSINESSUNIT_ID "
              + " order by S.STATUS asc, NR desc " + " fetch first row only";

      // The route control id goes to the first placeholder and the plant id to the second,
      // matching their order in the SQL text.
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlId);
      stmt.setLong(2, plantId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        // Column 1 is the status and column 3 is the count; both serve only for ordering, and only
        // column 2 is read.
        businessUnitId = rs.getLong(2);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return businessUnitId;
  }

}
