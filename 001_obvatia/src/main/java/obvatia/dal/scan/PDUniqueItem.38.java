package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  private DatabaseSettingsCache databaseSettingsCache;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Builds a SQL fragment that expects the aliases SLP and UI in the outer query. Customer-related
   * takes precedence over general. Customer 42, owned, gives " and SLP.CUSTOMER_ID = 42 and
   * SLP.CUSTOMEROWNED = 'Y'". With neither flag set, SLP must match the item's own related
   * customer, or any customer when that is null, and the item's ownership.
   */
  private String getSQLCustomerConditionBasedOnChangeStockType(boolean isChangeStockCustRelated,
      boolean isChangeStockCustOwned, long changeCustomerNo, boolean isChangeStockGeneral) {
    if (isChangeStockCustRelated) {
      // The number is concatenated into the SQL rather than bound, so the statement text changes
      // per customer.
      String sqlCustomerRelatedCondition = " and SLP.CUSTOMER_ID = " + changeCustomerNo;
      String custOwned = (isChangeStockCustOwned) ? "Y" : "N";
      String sqlCustomerOwnedCondition = " and SLP.CUSTOMEROWNED = '" + custOwned + "'";
      return sqlCustomerRelatedCondition + sqlCustomerOwnedCondition;
    } else if (isChangeStockGeneral) {
      return " and SLP.CUSTOMER_ID is null and SLP.CUSTOMEROWNED = 'N' ";
    } else {
      return " and ( (SLP.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID) " +
          " or ( UI.RELATEDCUSTOMER_ID " +
          " is " +
          " null) ) and SLP.CUSTOMEROWNED = UI.CUSTOMEROWNED ";
    }
  }

  @Override
  public String existsCustomerOwnedOrLeaseItemsInCirculation(long wearerInventoryID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;

    try {
      // Because each branch has HAVING count > 0 and no GROUP BY, it yields one row or none. 'A'
      // marks customer-owned items in circulation and 'B' marks non-owned leased items. ORDER BY 1
      // puts 'A' first when both exist. The result is null when neither exists or an error was
      // handled.
      String sqlStatement = "select 'A' \n" +
          "\tfrom uniqueitem ui, uniqueitemnonpool uinp \n" +
          "\twhere ui.uniqueitem_id = uinp.uniqueitem_id and \n" +
          "\t\t\t\tui.customerowned = 'Y' and \n" +
          "\t\t\t\tui.status_id = ? and \n" +
          "\t\t\t\tuinp.wearerinventory_id = ? \n" +
          "\thaving count(ui.uniqueitem_id) > 0 \n" +
          "union all \n" +
          "select 'B' \n" +
          "\tfrom uniqueitem ui, uniqueitemnonpool uinp \n" +
          "\twhere ui.uniqueitem_id = uinp.uniqueitem_id and \n" +
          "\t\t\t\tui.customerowned = 'N' and \n" +
          "\t\t\t\tui.leaseweeks is not null and \n" +
          "\t\t\t\tui.status_id = ? and \n" +
          "\t\t\t\tuinp.wearerinventory_id = ? \n" +
          "\thaving count(ui.uniqueitem_id) > 0 \n" +
          "order by 1";

      stmt = con.prepareStatement(sqlStatement);

      // Both union branches need the same status and wearer inventory, so each value is bound
      // twice.
      stmt.setLong(1, getStatusInCirculationID());
      stmt.setLong(2, wearerInventoryID);
      stmt.setLong(3, getStatusInCirculationID());
      stmt.setLong(4, wearerInventoryID);

      rs = stmt.executeQuery();

      if (rs.next())
        result = rs.getString(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return result;
  }

  private boolean isBDE() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
  }

  /**
   * Case-insensitive match of the company short name against either of two customer codes.
   */
  private boolean isLindstrom() {
    boolean isLSTDatabaseCode = CustomerCode.LST.getCode()
        .equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
    boolean isLSSDatabaseCode = CustomerCode.LSS.getCode()
        .equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

    return isLSTDatabaseCode || isLSSDatabaseCode;
  }

  /**
   * Any failure while checking the module counts as the module being absent.
   */
  private boolean hasRENTBASEDONMAX() {
    boolean hasRENTBASEDONMAX = false;
    try {
      hasRENTBASEDONMAX = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONMAX);
    } catch (Exception e) {
      hasRENTBASEDONMAX = false;
    }
    return hasRENTBASEDONMAX;
  }

  private boolean hasORS() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);
  }

  @Override
  public boolean checkRelatedCustomerForMoveUniqueItems(ArrayList uniqueItemsIDs,
      long destinationCustomerID) throws ServerArchipelException {
    // A null or empty id list skips all checks and allows the move.
    if (uniqueItemsIDs != null && !uniqueItemsIDs.isEmpty()) {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        String sqlStatement = "select c.customerrelated, c.debtor_id, c.commoncustomer_id, c.othercustomer_id, c.masteraccount_id, c.MASTERACCOUNT \n" +
            "  from customer c where c.customer_id = ? ";

        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++, destinationCustomerID);

        rs = stmt.executeQuery();

        Customer c = new Customer(destinationCustomerID);
        long id = -1;

        // When no customer row exists, c keeps its defaults and no debtor, master account or
        // related customers are set.
        if (rs.next()) {
          idx = 1;
          c.setCustomerRelated(rs.getInt(idx++));
          c.setDebtor(new Debtor(rs.getLong(idx++)));

          long idCommonCust = rs.getLong(idx++);
          if (!rs.wasNull())
            c.setCommonCustomer(new Customer(idCommonCust));

          long idOtherCust = rs.getLong(idx++);
          if (!rs.wasNull())
            c.setOtherCustomer(new Customer(idOtherCust));

          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            // The MASTERACCOUNT flag equal to 1 stores -1 instead of the master account id. A null
            // master account id also gives -1, so in mode 3 an item's related customer is then
            // compared against -1.
            if (rs.getInt(idx++) == 1)
              c.setMasterAccount(new MasterAccount(-1));
            else
              c.setMasterAccount(new MasterAccount(id));
          } else
            c.setMasterAccount(new MasterAccount(-1));

        }
        // Closed early because stmt and rs are reassigned for the second query; the finally block
        // closes only the second pair.
        DbUtils.close(rs, stmt);

        StringBuilder result = new StringBuilder("");
        // Builds the IN list by hand, e.g. ids 7 and 9 give "7, 9 ". Every element must be a Long
        // or the cast throws. The list is known to be non-empty here, so the IN clause is never
        // empty.
        for (int i = 0; i < uniqueItemsIDs.size(); i++)
          ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {
              ((Long) uniqueItemsIDs.get(i)).longValue() + ((i < uniqueItemsIDs.size() - 1) ? ", " : " ")
          });
        String hlpStmt = result.toString();

        sqlStatement = "select distinct ui.relatedcustomer_id from uniqueitem ui \n" +
            "  where ui.relatedcustomer_id is not null and \n" +
            "      ui.uniqueitem_id in (" + hlpStmt + ") ";
        stmt = con.prepareStatement(sqlStatement);

        rs = stmt.executeQuery();
        boolean allowCommonCustomer = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE) ||
            (systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE)) ||
            CustomerCode.AMM.getCode()
                .equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

        id = -1L;
        // Every distinct related customer among the items must pass. Mode 0 rejects any item that
        // has a related customer. Modes 2, 3 and 5 require a match with the destination's debtor,
        // master account or other customer. Mode 4 rejects a common customer mismatch only when
        // allowCommonCustomer is set, so without it any related customer passes. Items with no
        // related customer are filtered out by the query and never block the move.
        while (rs.next()) {
          id = rs.getLong(1);
          if (c.getCustomerRelated() == 0 ||
              ((c.getCustomerRelated() == 2)
                  && (c.getDebtor().getID() != id))
              ||
              ((c.getCustomerRelated() == 3)
                  && (c.getMasterAccount().getID() != id))
              ||
              ((c.getCustomerRelated() == 4)
                  && (c.getCommonCustomer().getID() != id) && allowCommonCustomer)
              ||
              ((c.getCustomerRelated() == 5)
                  && (c.getOtherCustomer().getID() != id)))
            return false;
        }
        return true;
      } catch (SQLException e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
    }
    return true;
  }

  @Override
  public void updateUIResValInfoForWearer(long wearerID) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    try {
      con = Transaction.getConnection();
      // Zeroes residual and replacement values for every item reached through any employment of
      // the wearer, and stamps the current user and time.
      String sqlStatement = "update uniqueitem ui " +
          "   set ui.residualvalue       = 0, " +
          "       ui.residualvalueamount = 0, " +
          "       ui.replacementprice    = 0, " +
          "       ui.systemuser_id       = ?, " +
          "       ui.timestamp           = ? " +
          " where exists (select 1 " +
          "          from uniqueitemnonpool unp, weareremployment we " +
          "         where unp.uniqueitem_id = ui.uniqueitem_id " +
          "           and unp.weareremployment_id = we.weareremployment_id " +
          "           and we.wearer_id = ?) ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, getSysUserID());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(3, wearerID);

      stmt.execute();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public UniqueItem getInfoForMoveStockWithinStockRoom(long uiID, long fromStockRoomID)
      throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    UniqueItem ui = null;

    try {
      con = Transaction.getConnection();
      // Inner joins to status, quality grade, product, size and productsize mean an item lacking
      // any of these rows returns null. Only the stock room location is outer-joined and may be
      // null.
      String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, ui.status_id, st.code, st.statusType, ui.businessunit_id, ui.customerowned, ui.relatedcustomer_id, \n" +
          "       ui.product_id, p.code, ps.specialsize, p.volumeunits, \n" +
          "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), p.typeofmerchandise, \n" +
          "       ui.sizedefinition_id, s.code, \n" +
          "       (select szd.description from sizedefinition_desc szd where szd.sizedefinition_id = s.sizedefinition_id and szd.language_id = ?), \n" +
          "       uif.uniqueitem_id, uif.qualitygrade_id, q.code, q.newgarment, q.defectitem \n" +
          "       ,srl.stockroomlocation_id, srl.rowcode, srl.locationcode, srl.stockroom_id \n" +
          " from uniqueitem ui, uniqueitemfixedinfo uif  left outer join STOCKROOMLOCATION srl on uif.STOCKROOMLOCATION_id = srl.STOCKROOMLOCATION_id,  status st, qualitygrade q \n" +
          "     , product p, sizedefinition s, productsize ps \n" +
          "where ui.uniqueitem_id = ? \n" +
          "      and ui.uniqueitem_id = uif.uniqueitem_id \n" +
          "      and ui.product_id = p.product_id \n" +
          "      and ui.sizedefinition_id = s.sizedefinition_id \n" +
          "      and uif.qualitygrade_id = q.qualitygrade_id \n" +
          "      and ui.sizedefinition_id = ps.sizedefinition_id \n" +
          "      and ui.product_id = ps.product_id \n" +
          "      and ui.status_id = st.status_ID ";

      stmt = con.prepareStatement(sqlStatement);

      Language lang = getSession().getCurrentLanguage();
      int idx = 1;
      // The language is bound twice, once for each description subquery, before the item id.
      stmt.setLong(idx++, lang.getID());
      stmt.setLong(idx++, lang.getID());
      stmt.setLong(idx++, uiID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        idx = 1;
        // Always built as a non-pool item, whatever the item's real kind.
        ui = new UniqueItemNonPool(rs.getLong(idx++));
        ui.setPrimaryID(rs.getString(idx++));
        ui.setStatus(new Status(rs.getLong(idx++)));
        ui.getStatus().setCode(rs.getString(idx++));
        ui.getStatus().setStatusType(rs.getString(idx++));

        ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        ui.setCustomerOwned("Y".equals(rs.getString(idx++)));

        long id = rs.getLong(idx++);
        if (!rs.wasNull())
          ui.setRelatedCustomer(new Customer(id));
        else
          ui.setRelatedCustomer(null);

        ui.setProduct(new Product(rs.getLong(idx++)));
        ui.getProduct().setCode(rs.getString(idx++));
        ui.getProduct().setSpecialSize("Y".equals(rs.getString(idx++)));
        ui.getProduct().setVolumeUnits(rs.getFloat(idx++));
        ui.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
        ui.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
        ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        ui.getSizeDefinition().setCode(rs.getString(idx++));
        ui.getSizeDefinition()
            .addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

        ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(rs.getLong(idx++)));
        ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
        ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(idx++));
        ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rs.getString(idx++)));
        ui.getUniqueItemFixedInfo().getQualityGrade().setDefectItem("Y".equals(rs.getString(idx++)));

        id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(id));
          ui.getUniqueItemFixedInfo().getStockRoomLocation().setRowCode(rs.getString(idx++));
          ui.getUniqueItemFixedInfo().getStockRoomLocation().setLocationCode(rs.getString(idx++));
          ui.getUniqueItemFixedInfo().getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(idx++)));
        } else
          idx += 3;

        // Runs only when the item was found; it fills the standard location into the same object.
        loadStandardLocation(ui, fromStockRoomID);

      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return ui;
  }

  /**
   * Picks a location in fromStockRoomID for the item's product. It takes the first priority-1
   * standard location that is not defined per size, or whose size list contains the item's size.
   * Otherwise it falls back to an overflow location.
   */
  public void loadStandardLocation(UniqueItem ui, long fromStockRoomID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null, stmt1 = null, stmt2 = null;
    ResultSet rs = null, rs1 = null, rs2 = null;
    int useStockRoomLocationArea = 0;
    try {
      // If the setting cannot be read, the value stays 0 and the display text omits the area code.
      useStockRoomLocationArea = systemSettingsAndModulesMgr
          .getIntSettingValue("USESTOCKROOMLOCATIONAREA");
    } catch (Exception e) {
      ExceptionHandlerServer
          .handleWithLogOnly(e, "Error reading system setting USESTOCKROOMLOCATIONAREA");
    }

    try {
      String sqlStatement = "select slpp.standardlocationperproduct_id, "
          + "slpp.definepersize, sl.stockroomlocation_id, ";

      // The display text is, e.g., "A | 03 | 12" with areas and "03 | 12" without.
      if (useStockRoomLocationArea == 1) {
        sqlStatement += " sl.areacode || ' | ' || sl.rowcode || ' | ' || sl.locationcode\n";
      } else {
        sqlStatement += " sl.rowcode || ' | ' || sl.locationcode\n";
      }

      sqlStatement += " "
          + " from standardlocationperproduct slpp, stockroomlocation sl\n"
          + " where slpp.stockroomlocation_id = sl.stockroomlocation_id\n"
          + "   and sl.stockroom_id = ?\n"
          + "   and slpp.product_id = ?\n"
          + "   and slpp.priority = 1";

      String sqlStatement1 =
          "select 1 from standardlocationpersize slps\n"
              + " where slps.standardlocationperproduct_id = ?\n"
              + " and slps.sizedefinition_id = ?";

      String sqlStatement2 = "select sl.stockroomlocation_id, ";

      if (useStockRoomLocationArea == 1) {
        sqlStatement2 += " sl.areacode || ' | ' || sl.rowcode || ' | ' || sl.locationcode\n";
      } else {
        sqlStatement2 += " sl.rowcode || ' | ' || sl.locationcode\n";
      }

      sqlStatement2 += " "
          + " from stockroomlocation sl\n"
          + " where sl.stockroom_id = ?\n"
          + "   and sl.overflowlocation = 'Y'" + "\n" +
          "   and rownum = 1";

      // Prepared once and re-executed for each per-size candidate.
      stmt1 = con.prepareStatement(sqlStatement1);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, fromStockRoomID);
      stmt.setLong(2, ui.getProduct().getID());

      boolean locationFound = false;

      rs = stmt.executeQuery();
      while (rs.next()) {
        long id = rs.getLong(1);
        boolean isDefinePerSize = "Y".equals(rs.getString(2));
        // The location id and its display text are carried in these two fields.
        ui.setLastDeliveryNoteNumber(rs.getLong(3));
        ui.setBatchNumber(rs.getString(4));

        if (!isDefinePerSize) {
          locationFound = true;
          break;
        }

        stmt1.setLong(1, id);
        stmt1.setLong(2, ui.getSizeDefinition().getID());

        rs1 = stmt1.executeQuery();

        if (rs1.next()) {
          locationFound = true;
          break;
        }
      }

      // The overflow query runs only when no standard location qualified, including when the
      // product has none.
      if (!locationFound) {
        stmt2 = con.prepareStatement(sqlStatement2);
        stmt2.setLong(1, fromStockRoomID);
        rs2 = stmt2.executeQuery();
        if (rs2.next()) {
          ui.setLastDeliveryNoteNumber(rs2.getLong(1));
          ui.setBatchNumber(rs2.getString(2));
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(rs1, stmt1);
      DbUtils.close(rs2, stmt2);
    }
  }

}
