package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  private IPDUniqueItemNonPool pdUniqueItemNonPool;

  private IPDCustomer pdCustomer;

  private DatabaseSettingsCache databaseSettingsCache;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode,
                                                      boolean checkRag, boolean isOverAllUniqueGarmentID,
                                                      boolean loadAlsoStatusCode, boolean checkForORBU,
                                                      long pnCustomerID, boolean fromIndautProcess,
                                                      Plant plantProcessForIndaut,
                                                      long internalBusinessUnitID, boolean hasCentralStock,
                                                      boolean checkForCurrentBU, boolean allowUniqueItemsInStock,
                                                      boolean checkOnlyForItemsInCirculation, boolean checkOnlyORPack)
      throws ServerArchipelException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    UniqueItem uniqueitem = null;
    boolean primary = true;
    boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
    boolean hasAUJCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM);

    // For installations without the AUSCUSTOM and AUJCUSTOM modules, the business-unit restriction
    // is forced on when the ID code already belongs to the current unit. This feeds the checkBU
    // rules below.
    if (!checkForCurrentBU && !hasAUSCUSTOM && !hasAUJCUSTOM)
      checkForCurrentBU = isCurrentBusinessUnitForUniqueItem(IDCode);

    try {
      conn = Transaction.getConnection();

      // The ORS path runs only when the caller asks for it and ORS is active. Every later use of
      // checkForORBU depends on this narrowed value.
      checkForORBU = checkForORBU && hasORS();
      boolean isValidOrsUniqueItem = false;
      long buToCheckForOrs = -1;
      if (checkForORBU) {
        stmt = conn.prepareStatement("SELECT 1\n" + "  FROM uniqueitem ui\n" + " WHERE ui.primaryid = ?\n" +
                                     "   AND ui.poolitem = ?\n" + "   AND ui.businessunit_id IN\n" +
                                     "       (SELECT orbu.orbusinessunit_id\n" +
                                     "          FROM ordeliverbusinessunit orbu\n" +
                                     "         WHERE orbu.delivertobusinessunit_id = ?)");
        stmt.setString(1, IDCode);
        // POOLITEM 3 marks OR-pack items, the same value used for checkOnlyORPack below.
        stmt.setLong(2, 3);
        stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
        rs = stmt.executeQuery();
        if (rs.next())
          isValidOrsUniqueItem = true;
        DbUtils.close(rs, stmt);

        // The OR delivery unit is taken only when the code is unambiguous. Exactly one item must
        // carry it as a primary or secondary ID, and exactly one matching business unit must be
        // returned. For example, 1 item with 1 unit is accepted, but 2 items or 2 units leave
        // businessUnitID unchanged.
        if (isValidOrsUniqueItem) {
          int noOfItems = 0;
          stmt = conn.prepareStatement("SELECT SUM(count)\n" +
                                       "   FROM (SELECT COUNT(*) count\n" +
                                       "           FROM uniqueitem ui\n" + "          WHERE ui.primaryid = ?\n" +
                                       "         UNION ALL\n" +
                                       "         SELECT COUNT(*) count\n" +
                                       "           FROM secondaryuniqueitem sui\n" +
                                       "           JOIN uniqueitem ui ON sui.uniqueitem_id = ui.uniqueitem_id\n" +
                                       "          WHERE sui.secondaryid = ?)");
          stmt.setString(1, IDCode);
          stmt.setString(2, IDCode);
          rs = stmt.executeQuery();
          if (rs.next())
            noOfItems = rs.getInt(1);
          DbUtils.close(rs, stmt);

          stmt = conn.prepareStatement("SELECT DISTINCT (ui.businessunit_id) \n" +
                                       "  FROM uniqueitem ui \n" +
                                       "  JOIN product p ON p.product_id = ui.product_id, \n" +
                                       "       ordeliverbusinessunit orbu \n" +
                                       " WHERE ((ui.poolitem <> ? AND p.orpackcontentsallowed <> 0) OR (ui.poolitem = ?)) \n" +
                                       "   AND ((ui.businessunit_id = orbu.orbusinessunit_id AND orbu.delivertobusinessunit_id = ?) OR ui.businessunit_id = ?) \n" +
                                       "   AND ui.primaryid = ? \n" +
                                       "UNION ALL \n" +
                                       "SELECT DISTINCT (ui.businessunit_id) \n" +
                                       "  FROM secondaryuniqueitem sui \n" +
                                       "  JOIN uniqueitem ui ON ui.uniqueitem_id = sui.uniqueitem_id \n" +
                                       "  JOIN product p ON p.product_id = ui.product_id, \n" +
                                       "       ordeliverbusinessunit orbu \n" +
                                       " WHERE ((ui.poolitem <> ? AND p.orpackcontentsallowed <> 0) OR (ui.poolitem = ?)) \n" +
                                       "   AND ((ui.businessunit_id = orbu.orbusinessunit_id AND orbu.delivertobusinessunit_id = ?) OR ui.businessunit_id = ?) \n" +
                                       "   AND sui.secondaryid = ?");
          int index = 1;
          stmt.setInt(index++, 3);
          stmt.setInt(index++, 3);
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
          stmt.setString(index++, IDCode);
          stmt.setInt(index++, 3);
          stmt.setInt(index++, 3);
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
          stmt.setString(index++, IDCode);
          rs = stmt.executeQuery();
          int noOfORItems = 0;
          long bu = 0;
          while (rs.next()) {
            ++noOfORItems;
            bu = rs.getLong(1);
          }
          DbUtils.close(rs, stmt);

          // buToCheckForOrs stays -1 unless both counts are 1. Every later "buToCheckForOrs > 0"
          // test relies on that.
          if (noOfItems == 1 && noOfORItems == 1) {
            businessUnitID = bu;
            buToCheckForOrs = bu;
          }
        }
      }

      long buToCheckForInternal = -1;
      boolean checkForInternalProcessingBU = internalBusinessUnitID > 0;
      // The internal-processing lookup runs only when the ORS step did not already validate the
      // item. It considers only products whose orpackcontentsallowed is 0.
      if (!isValidOrsUniqueItem && checkForInternalProcessingBU) {
        String sqlUniqueItem =
            "select ui.uniqueitem_id, ui.product_id, ui.businessunit_id, ui.poolitem\n" + "  from uniqueitem ui, product p\n" + " where ui.primaryid = ?\n" + "   and ui.product_id = p.product_id\n" + "   and p.orpackcontentsallowed = ?\n" + "union\n" + "select sui.uniqueitem_id, ui2.product_id, ui2.businessunit_id, ui2.poolitem\n" + "  from secondaryuniqueitem sui, uniqueitem ui2, product p\n" + " where sui.secondaryid = ?\n" + "   and sui.uniqueitem_id = ui2.uniqueitem_id\n" + "   and ui2.product_id = p.product_id\n" + "   and p.orpackcontentsallowed = ?";

        stmt = conn.prepareStatement(sqlUniqueItem);
        stmt.setString(1, IDCode);
        stmt.setInt(2, 0);
        stmt.setString(3, IDCode);
        stmt.setInt(4, 0);
        rs = stmt.executeQuery();

        if (rs.next()) {
          int poolItem = rs.getInt(4);
          long uiID = rs.getLong(1);
          long uiBuID = rs.getLong(3);

          // Find customer for this unique item
          String sqlCustomer = null;
          // The customer lookup is skipped when the item already sits in the requested unit, so
          // buToCheckForInternal then stays -1.
          if (uiBuID != businessUnitID) // don't need to check again for customer
          {
            if (poolItem == 1)
              sqlCustomer = "  select d.customer_id\n " + " from uniqueitem ui, department d, distributionpoint dp\n" +
                            " where d.department_id = dp.department_id\n" +
                            "   and ui.distributionpoint_id = dp.distributionpoint_id\n" +
                            "   and ui.uniqueitem_id = ?\n" + "union\n" +
                            "select ui.relatedcustomer_id\n" + "  from uniqueitem ui\n" +
                            " where ui.uniqueitem_id = ?";
            else {
              if (poolItem == 2) {
                sqlCustomer = "select w.customer_id\n" + "    from wearer w, weareremployment we, uniqueitemnonpool ui\n" +
                              "   where w.wearer_id = we.wearer_id\n" +
                              "     and ui.weareremployment_id = we.weareremployment_id\n" +
                              "     and ui.uniqueitem_id = ?";
              }
            }

            rs.close();
            stmt.close();

            long customerID = -1;
            // For POOLITEM 1, a customer ID passed in by the caller takes precedence over the
            // database lookup. For other types the SQL decides, and a null customer becomes -1.
            if (poolItem == 1 && pnCustomerID > 0)
              customerID = pnCustomerID;
            else if (sqlCustomer != null) {
              stmt = conn.prepareStatement(sqlCustomer);
              stmt.setLong(1, uiID);
              if (poolItem == 1)
                stmt.setLong(2, uiID);
              rs = stmt.executeQuery();
              if (rs.next()) {
                customerID = rs.getLong(1);
                if (rs.wasNull())
                  customerID = -1;
                // The statement is closed here only when a row was read. Otherwise it stays open
                // until the next prepareStatement overwrites stmt or the finally block closes the
                // last one.
                rs.close();
                stmt.close();
              }
            }

            // If Customer was found, then find the Business Unit for this Customer
            if (customerID > 0) {
              // The filter appended from PDCustomerActivities takes two parameters, and both
              // receive internalBusinessUnitID at positions 3 and 4. Changing that filter's
              // placeholder count shifts these indexes.
              String sqlStatement =
                  "select ui.businessunit_id\r\n" + "  from uniqueitem ui, product p, productgroup pg, customeractivities ca\r\n" +
                  " where ui.uniqueitem_id = ?\r\n" + "   and ui.product_id = p.product_id\r\n" +
                  "   and p.productgroup_id = pg.productgroup_id\r\n" + "   and pg.activity_id = ca.activity_id\r\n" +
                  "   and ca.processbusinessunit_id = ui.businessunit_id\r\n" + "   and ca.customer_id = ?\r\n" +
                  "   and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql();

              stmt = conn.prepareStatement(sqlStatement);
              stmt.setLong(1, uiID);
              stmt.setLong(2, customerID);
              stmt.setLong(3, internalBusinessUnitID);
              stmt.setLong(4, internalBusinessUnitID);
              rs = stmt.executeQuery();
              if (rs.next())
                buToCheckForInternal = rs.getLong(1);
              rs.close();
              stmt.close();
            }
          }
        }
        // When no row matched at the first query, these calls close the statement from that first
        // query again.
        rs.close();
        stmt.close();

        // The unit found through the customer's activity replaces the requested unit for the main
        // lookup.
        if (buToCheckForInternal > 0)
          businessUnitID = buToCheckForInternal;
      }

      String selectString =
          "select a.UNIQUEITEM_ID, a.STATUSCHANGEDATE, a.STAYCHANGEDATE, a.LASTINSCANDATE, a.LASTOUTSCANDATE, a.LASTSCANDATE, " + "   a.ITEMINFOUPDATEDATE, a.POOLITEM, a.WASHESTOTAL, a.REPAIRSTOTAL, a.REWASHTOTAL, a.CUSTOMEROWNED, " +
          "a.STATUS_ID, " + "   a.PREVSTATUS_ID, a.PREVSTAY_ID, a.STAY_ID, a.PRODUCT_ID, a.SIZEDEFINITION_ID, a.FINISHINGMETHOD_ID, " +
          "   a.RELATEDCUSTOMER_ID, a.DISTRIBUTIONPOINT_ID, a.LASTDISTRIBUTIONPOINT_LINK_ID, a.PLANNEDDELIVERYDATE, " +
          "   a.DELIVERYFROMSTOCK, a.STARTRENTFROM, a.UNRELATEDLOAN_ID, a.SYSTEMUSER_ID, a.TIMESTAMP, a.RESIDUALVALUE, " +
          "   a.REPLACEMENTPRICE, a.RESIDUALVALUEAMOUNT, a.ACTIVESTOCKLOCATION_ID, a.LEASEWEEKS, a.LASTWEAREREMPLOYMENT_LINK_ID, a.currentuniquebundle_id, " +
          "     a.SUBSTITUTEFORPRODUCT_ID, a.SUBSTITUTEFORSIZEDEFINITION_ID, a.SUBSTITUTEWORKORDERLINE_ID, a.batchnumber, a.expirationdate, a.REPLACEMENTWORKORDER_ID ";
      // This debug text only mirrors the main query and is never executed. Keep it in step with
      // sqlForPrimaryID by hand.
      if (logger.isDebugEnabled())
        logger.debug(" method getUniqueItemByIDCode(), selectString " + "for retrieving primaryID:" + selectString +
                     ", (select b.secondaryid \n" + " from secondaryuniqueitem b \n" +
                     " where a.uniqueitem_id = b.uniqueitem_id), a.BUSINESSUNIT_ID " +
                     (loadAlsoStatusCode ? ", s.CODE " : "") + " from uniqueitem a \n " +
                     (loadAlsoStatusCode ? "left outer join STATUS s on a.STATUS_ID = s.STATUS_ID \n" : "") +
                     "where a.PRIMARYID = " + IDCode +
                     (allowUniqueItemsInStock || !checkOnlyForItemsInCirculation ? "" : " and a.POOLITEM <> 0") +
                     (!checkOnlyORPack ? "" :
                      " and a.POOLITEM = " + 3) +
                     " and " +
                     (isOverAllUniqueGarmentID && checkForInternalProcessingBU && buToCheckForInternal > 0 ||
                      checkForORBU && buToCheckForOrs > 0 ? "" :
                      (fromIndautProcess ?
                       " a.BUSINESSUNIT_ID in (select bu.businessunit_id from businessunit bu where bu.plant_id = " +
                       plantProcessForIndaut.getID() + " )   and " :
                       " a.BUSINESSUNIT_ID = " + businessUnitID + " and ")) + " a.IDCODESEQUENCENUMBER = 1");

      String sqlForPrimaryID =
          selectString + ",(select b.secondaryid \n" + " from secondaryuniqueitem b \n" +
          " where a.uniqueitem_id = b.uniqueitem_id), a.BUSINESSUNIT_ID " + (loadAlsoStatusCode ? ", s.CODE " : "") +
          " from uniqueitem a \n " +
          (loadAlsoStatusCode ? "left outer join STATUS s on a.STATUS_ID = s.STATUS_ID \n" : "") +
          "where a.PRIMARYID = ? " +
          (allowUniqueItemsInStock || !checkOnlyForItemsInCirculation ? "" : " and a.POOLITEM <> ? ") +
          (!checkOnlyORPack ? "" : " and a.POOLITEM = ? ");

      // checkBU decides whether the primary-ID query is limited to a business unit (or to a
      // plant). With the AUSCUSTOM or AUJCUSTOM module, checkForCurrentBU must also hold. Without
      // them, checkForCurrentBU alone is enough to turn the limit on.
      boolean checkBU = false;

      if (hasAUSCUSTOM || hasAUJCUSTOM)
        checkBU = !isOverAllUniqueGarmentID && (!checkForORBU || buToCheckForOrs <= 0) && checkForCurrentBU;
      else
        checkBU = !isOverAllUniqueGarmentID && (!checkForORBU || buToCheckForOrs <= 0) || checkForCurrentBU;

      // With checkBU on and businessUnitID of 0 or less outside Indaut, no unit filter is added.
      // The binding below follows the same condition, so the placeholders stay aligned.
      if (checkBU) {
        if (fromIndautProcess)
          sqlForPrimaryID = sqlForPrimaryID +
                            " and a.BUSINESSUNIT_ID in (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) ";
        else if (businessUnitID > 0)
          sqlForPrimaryID = sqlForPrimaryID + " and a.BUSINESSUNIT_ID = ? ";
      }

      stmt = conn.prepareStatement(sqlForPrimaryID);

      // Parameters are bound in the same order the optional clauses were appended: ID code, the
      // circulation filter (0), the OR-pack filter (3), then the plant or unit.
      int index = 1;
      stmt.setString(index++, IDCode);
      if (!allowUniqueItemsInStock && checkOnlyForItemsInCirculation)
        stmt.setInt(index++, 0);
      if (checkOnlyORPack)
        stmt.setInt(index++, 3);
      if (checkBU) {
        if (fromIndautProcess)
          stmt.setLong(index++, plantProcessForIndaut.getID());
        else if (businessUnitID > 0)
          stmt.setLong(index++, businessUnitID);
      }

      try {
        rs = stmt.executeQuery();
        // No primary-ID match falls through to a lookup by secondary ID. The statement is closed
        // first because stmt is about to be replaced.
        if (!rs.next()) {
          if (stmt != null)
            stmt.close();
          if (logger.isDebugEnabled())
            logger.debug(" ***method getUniqueItemByIDCode(), selectString for retrieving secondaryID:" + selectString +
                         ", a.primaryid, a.BUSINESSUNIT_ID " + (loadAlsoStatusCode ? ", s.CODE " : "") +
                         "from UNIQUEITEM a, SECONDARYUNIQUEITEM b " +
                         (loadAlsoStatusCode ? "left outer join STATUS s on a.STATUS_ID = s.STATUS_ID \n" : "") +
                         "where b.SECONDARYID = " + IDCode + " and " +
                         (!isOverAllUniqueGarmentID && (!checkForORBU || buToCheckForOrs <= 0) ?
                          (fromIndautProcess ?
                           " a.BUSINESSUNIT_ID in (select bu.businessunit_id from businessunit bu where bu.plant_id = " +
                           plantProcessForIndaut.getID() + " )   and " :
                           " b.BUSINESSUNIT_ID = " + businessUnitID + " and ") : "") + "b.UNIQUEITEM_ID = a.UNIQUEITEM_ID" +
                         (!checkOnlyORPack ? "" :
                          " and a.POOLITEM = " + 3));
          // Primary id not found, so check the secondary id.
          if (hasAUSCUSTOM || hasAUJCUSTOM)
            checkBU = isOverAllUniqueGarmentID || (checkForORBU && buToCheckForOrs > 0) || !checkForCurrentBU;
          else
            checkBU = (isOverAllUniqueGarmentID || (checkForORBU && buToCheckForOrs > 0)) && !checkForCurrentBU;

          stmt = conn.prepareStatement(selectString + ", a.primaryid, a.BUSINESSUNIT_ID " +
                                       (loadAlsoStatusCode ? ", s.CODE " : "") + "from UNIQUEITEM a " +
                                       (loadAlsoStatusCode ? "left outer join STATUS s on a.STATUS_ID = s.STATUS_ID \n" :
                                        "") + ", SECONDARYUNIQUEITEM b where b.uniqueitem_id = a.uniqueitem_id and b.SECONDARYID = ? and " +
                                       (checkBU ? "" :
                                        (fromIndautProcess ?
                                         " a.BUSINESSUNIT_ID in (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) and " :
                                         " b.BUSINESSUNIT_ID = ? and ")) + "b.UNIQUEITEM_ID = a.UNIQUEITEM_ID" +
                                       (!checkOnlyORPack ? "" : " and a.POOLITEM = ? "));
          // checkBU is recomputed with the primary rule before binding. The binding must agree
          // with the clause chosen above, so change both together.
          index = 1;
          stmt.setString(index++, IDCode);
          if (hasAUSCUSTOM || hasAUJCUSTOM)
            checkBU = !isOverAllUniqueGarmentID && (!checkForORBU || buToCheckForOrs <= 0) && checkForCurrentBU;
          else
            checkBU = !isOverAllUniqueGarmentID && (!checkForORBU || buToCheckForOrs <= 0) || checkForCurrentBU;
          if (checkBU) {
            if (fromIndautProcess)
              stmt.setLong(index++, plantProcessForIndaut.getID());
            else
              stmt.setLong(index++, businessUnitID);
          }
          if (checkOnlyORPack) {
            stmt.setInt(index++, 3);
          }
          rs = stmt.executeQuery();

          // primary is set to false before the row is checked, so a found row is mapped as a
          // secondary match.
          primary = false;
          if (!rs.next())
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        uniqueitem = null;
        long id = rs.getLong(1);

        int type = rs.getInt(8);

        // POOLITEM values 1 and 3 load as a pool item and 2 as a non-pool item. The value 0 is
        // refused only when circulation is not being checked; any other value falls back to a
        // non-pool item.
        if (type == 1 || type == 3)
          uniqueitem = new UniqueItemPool(id);
        else if (type == 2)
          uniqueitem = new UniqueItemNonPool(id);
        else if (type == 0 && !checkOnlyForItemsInCirculation) {
          throw new ServerArchipelException(getResourceBundle().getString("msgItemStillStock"));
        } else
          uniqueitem = new UniqueItemNonPool(id);

        uniqueitem.setIdCodeSequenceNumber(1);

        // Column 43 is the stored business unit; it is skipped only when the ORS or
        // internal-processing step picked a unit and wrote it into businessUnitID. That unit then
        // becomes the item's unit even when the row itself belongs to another one.
        if (((checkForInternalProcessingBU && buToCheckForInternal > 0) ||
            (checkForORBU && buToCheckForOrs > 0))) {
          uniqueitem.setBusinessUnit(new BusinessUnit(businessUnitID));
        } else {
          // Column 43 is BUSINESSUNIT_ID in both queries: 41 columns come from selectString, then
          // column 42 is the other ID code and column 43 is the business unit.
          uniqueitem.setBusinessUnit(new BusinessUnit(rs.getLong(43)));
        }

        genericLoadInfo(uniqueitem.getBusinessUnit());

        uniqueitem.setPoolItem(type);

        Timestamp timeStamp = rs.getTimestamp(2);
        if (rs.wasNull()) {
          uniqueitem.setStatusChangeDate(null);
        } else {
          uniqueitem.setStatusChangeDate(timeStamp);
        }

        timeStamp = rs.getTimestamp(3);
        if (rs.wasNull()) {
          uniqueitem.setStayChangeDate(null);
        } else {
          uniqueitem.setStayChangeDate(timeStamp);
        }

        timeStamp = rs.getTimestamp(4);
        if (rs.wasNull()) {
          uniqueitem.setLastInScanDate(null);
        } else {
          uniqueitem.setLastInScanDate(timeStamp);
        }

        timeStamp = rs.getTimestamp(5);
        if (rs.wasNull()) {
          uniqueitem.setLastOutScanDate(null);
        } else {
          uniqueitem.setLastOutScanDate(timeStamp);
        }

        timeStamp = rs.getTimestamp(6);
        if (rs.wasNull()) {
          uniqueitem.setLastScanDate(null);
        } else {
          uniqueitem.setLastScanDate(timeStamp);
        }

        Date date = rs.getDate(7);
        if (rs.wasNull()) {
          uniqueitem.setItemInfoUpdateDate(null);
        } else {
          uniqueitem.setItemInfoUpdateDate(date);
        }

        uniqueitem.setWashesTotal(rs.getInt(9));
        uniqueitem.setRepairsTotal(rs.getInt(10));
        uniqueitem.setRewashTotal(rs.getInt(11));
        uniqueitem.setCustomerOwned("Y".equals(rs.getString(12)));

        long id16 = rs.getLong(13);
        if (rs.wasNull()) {
          uniqueitem.setStatus(null);
        } else {
          uniqueitem.setStatus(new Status(id16));
        }

        long id17 = rs.getLong(14);
        if (rs.wasNull()) {
          uniqueitem.setPrevStatus(null);
        } else {
          uniqueitem.setPrevStatus(new Status(id17));
        }

        long id18 = rs.getLong(15);
        if (rs.wasNull()) {
          uniqueitem.setPrevStay(null);
        } else {
          uniqueitem.setPrevStay(new Stay(id18));
        }

        long id19 = rs.getLong(16);
        if (rs.wasNull()) {
          uniqueitem.setStay(null);
        } else {
          uniqueitem.setStay(new Stay(id19));
        }

        long id20 = rs.getLong(17);
        if (rs.wasNull()) {
          uniqueitem.setProduct(null);
        } else {
          uniqueitem.setProduct(new Product(id20));
        }

        genericLoadInfo(uniqueitem.getProduct());

        long id21 = rs.getLong(18);
        if (rs.wasNull()) {
          uniqueitem.setSizeDefinition(null);
        } else {
          uniqueitem.setSizeDefinition(new SizeDefinition(id21));
          genericLoadInfo(uniqueitem.getSizeDefinition());
        }

        long id22 = rs.getLong(19);
        if (rs.wasNull()) {
          uniqueitem.setFinishingMethod(null);
        } else {
          uniqueitem.setFinishingMethod(new FinishingMethod(id22));
        }

        long id23 = rs.getLong(20);
        if (rs.wasNull()) {
          uniqueitem.setRelatedCustomer(null);
        } else {
          Customer cust = pdCustomer.getCustomerDetailsForUniqueItem(id23);
          uniqueitem.setRelatedCustomer(cust);
        }

        // Only pool items (types 1 and 3) read the distribution point columns 21 and 22. Type 2
        // loads its own details through pdUniqueItemNonPool instead.
        if (type == 1 || type == 3) {
          long id24 = rs.getLong(21);
          if (rs.wasNull()) {
            ((UniqueItemPool) uniqueitem).setDistributionPoint(null);
          } else {
            ((UniqueItemPool) uniqueitem).setDistributionPoint(new DistributionPoint(id24));
          }

          long id25 = rs.getLong(22);
          if (rs.wasNull()) {
            ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(null);
          } else {
            ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(id25));
          }
        } else if (type == 2) {
          pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueitem);
        }

        uniqueitem.setPlannedDeliveryDate(rs.getDate(23));
        uniqueitem.setDeliveryFromStock("Y".equals(rs.getString(24)));
        uniqueitem.setStartRentFrom(rs.getInt(25));
        uniqueitem.setSystemUserID(rs.getLong(27));
        uniqueitem.setTimestamp(rs.getTimestamp(28));

        long id33 = rs.getLong(26);
        if (rs.wasNull()) {
          uniqueitem.setUnrelatedLoan(null);
        } else {
          uniqueitem.setUnrelatedLoan(new UnrelatedLoan(id33));
        }

        uniqueitem.setResidualValue(rs.getDouble(29));

        // A null replacement price or residual value amount is stored as -999 rather than 0, so
        // callers can tell "not set" apart from a real zero.
        double doubleRV = rs.getDouble(30);
        if (rs.wasNull()) {
          uniqueitem.setReplacementPrice(-999d);
        } else {
          uniqueitem.setReplacementPrice(doubleRV);
        }

        doubleRV = rs.getDouble(31);
        if (rs.wasNull()) {
          uniqueitem.setResidualValueAmount(-999d);
        } else {
          uniqueitem.setResidualValueAmount(doubleRV);
        }

        long id37 = rs.getLong(32);
        if (rs.wasNull()) {
          uniqueitem.setActiveStockLocation(null);
        } else {
          uniqueitem.setActiveStockLocation(new ActiveStockLocation(id37));
        }

        int leaseWeeks = rs.getInt(33);
        if (rs.wasNull()) {
          uniqueitem.setLeaseWeeks(null);
        } else {
          uniqueitem.setLeaseWeeks(leaseWeeks);
        }

        long id39 = rs.getLong(34);
        if (rs.wasNull()) {
          uniqueitem.setLastWearerEmpLink(null);
        } else {
          uniqueitem.setLastWearerEmpLink(new WearerEmploymentLink(id39));
        }

        long id35 = rs.getLong(35);
        if (rs.wasNull()) {
          uniqueitem.setUniqueBundle(null);
        } else {
          uniqueitem.setUniqueBundle(new UniqueBundle(id35));
        }

        long id36 = rs.getLong(36);
        if (rs.wasNull()) {
          uniqueitem.setSubstituteProduct(null);
        } else {
          uniqueitem.setSubstituteProduct(new Product(id36));
        }

        long id41 = rs.getLong(37);
        if (rs.wasNull()) {
          uniqueitem.setSubstituteSizeDefinition(null);
        } else {
          uniqueitem.setSubstituteSizeDefinition(new SizeDefinition(id41));
        }

        long id38 = rs.getLong(38);
        if (rs.wasNull()) {
          uniqueitem.setSubstituteWorkOrderLine(null);
        } else {
          uniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(id38));
        }

        uniqueitem.setBatchNumber(rs.getString(39));
        uniqueitem.setExpirationDate(rs.getDate(40));

        id38 = rs.getLong(41);
        if (!rs.wasNull()) {
          uniqueitem.setReplacementWorkOrder(new WorkOrder(id38));
        }

        // Column 42 holds the other code. The primary query reads the secondary ID there and the
        // secondary query reads the primary ID there, so the scanned code fills whichever field
        // matched.
        if (primary) {
          uniqueitem.setPrimaryID(IDCode);
          uniqueitem.setSecondaryID(rs.getString(42));
        } else {
          uniqueitem.setPrimaryID(rs.getString(42));
          uniqueitem.setSecondaryID(IDCode);
        }

        if (loadAlsoStatusCode) {
          // Column 44 exists only when loadAlsoStatusCode added s.CODE to the query. The outer
          // join can leave it null, and then the code is not set.
          String id43 = rs.getString(44);
          if (!rs.wasNull()) {
            // This assumes the STATUS_ID in column 13 was not null: a non-null code comes only
            // from a joined status row, so setStatus above has created a Status.
            uniqueitem.getStatus().setCode(id43);
          }
        }
      } finally {
        DbUtils.close(rs, stmt);
      }
    } catch (SQLException sqle) {
      // Not-found handling, in order: a rag item gives its own message; then a unit connected to
      // the code rejects the scan; otherwise a NoDataFoundException is handled and null is
      // returned.
      if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
        if ("msgNonOrBU".equals(sqle.getMessage()))
          throw new ServerArchipelException(getResourceBundle().getString("msgNonOrBU"), null);
        if (checkRag) {
          long currentBUID = getSession().getCurrentBusinessUnit().getID();
          // With over-all unique IDs the rag check uses -1 in place of the current unit.
          if (isOverAllUniqueGarmentID)
            currentBUID = -1;

          boolean b = isRag(IDCode, currentBUID);
          if (!b && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC))
            b = isRaggedItemFromInternalProcessingBU(IDCode);
          if (b)
            throw new ServerArchipelException(getResourceBundle().getString("msgItemIsRag"),
                                              getResourceBundle().getString("msgItemIsRag"));
        }

        boolean isOverAll = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        // Get connected BU based on primary ID
        // if none is found, get connected BU based on secondary ID
        BusinessUnit bu = getConnectedBU(IDCode);
        // A unit is looked up by primary ID first, then by secondary ID.
        if (bu == null)
          bu = getConnectedBU(IDCode, true);

        if (isOverAll) {
          if (bu != null) {
            String msg = getResourceBundle().getString("msgConnectedBU") + " " + bu.getCode() + " | " +
                         bu.getDescription() + ". " + getResourceBundle().getString("msgScanNotAccepted");
            throw new ServerArchipelException(msg, msg);
          }
        } else // not over all
        {
          // In this lookup, 0 is treated as the code existing on more than one unit, and a
          // positive value as exactly one unit. Only a different connected unit gives the
          // "connected BU" message.
          long result = getUniqueItemBUByIDCode(IDCode);
          if (result > 0 && bu != null && bu.getID() != getSession().getCurrentBusinessUnit().getID())
            throw new ServerArchipelException(getResourceBundle().getString("msgConnectedBU") + " " + bu.getCode() +
                                              " | " + bu.getDescription());
          if (result == 0)
            throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("msgUIFoundOnMultipleBU"));
        }

        NoDataFoundException sae =
          new NoDataFoundException(getResourceBundle("ServerMessages_Res").getString("ID_Code") + " [ " + IDCode +
                                   " ] " +
                                   getResourceBundle("ServerMessages_Res").getString("msghas_not_been_found_"),
                                   getResourceBundle("ServerMessages_Res").getString("No_data_found") + "!");
        ExceptionHandlerServer.handle(sae, false);
      } else
        ExceptionHandlerServer.handle(sqle, true);
      // Handled errors return null instead of throwing. Callers must check for null.
      return null;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, false);
      return null;
    } finally {
      try {
        if (stmt != null) {
          boolean failed = true;
          // Closing is retried for as long as the database reports a deadlock. Any other close
          // error is passed to the handler and ends the loop.
          while (failed) {
            try {
              stmt.close();
              failed = false;
            } catch (SQLException e) {
              if (e.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED)
                continue;
              failed = false;
              throw e;
            }
          }
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }

    return uniqueitem;
  }

}
