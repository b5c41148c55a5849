package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  /**
   * Loads the in-stock unique items to move within a stock room.<br>
   *
   * @param fromLocationID             mandatory
   * @param minProductCode             if they exist then maxProductCode must have a value
   * @param maxProductCode             if they exist then minProductCode must have a value
   * @param minSizeCode                if they exist then maxSizeCode must have a value
   * @param maxSizeCode                if they exist then minSizeCode must have a value
   * @param stockGradeType             1 new, 2 used, 3 not defect, 4 defect garments; other values do not filter
   * @param customerRelatedStock       if false, use stock related to the BU
   * @param customerOwnedStock         meaningful only if customerRelatedStock is true
   * @param relatedCustomerID          meaningful only if customerRelatedStock is true
   * @param uniqueItemIDs              if they exist, then filter only by uniqueItemIDs and ignore
   *                                   fromLocation etc.
   * @param minStockroomID             stock room set on the loaded locations and used to load the
   *                                   standard location
   *
   * @return ArrayList<UniqueItem>
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getInfoForMoveStockWithinStockRoom( long fromLocationID
                                                     , String minProductCode, String maxProductCode
                                                     , String minSizeCode, String maxSizeCode
                                                     , int stockGradeType, boolean customerRelatedStock
                                                     , boolean customerOwnedStock, long relatedCustomerID
                                                     , ArrayList uniqueItemIDs
                                                     , long minStockroomID ) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList data = new ArrayList();
    try {
      con = Transaction.getConnection();

      String sqlStatement =
          "select " +
              "ui.uniqueitem_id, ui.primaryid, b.SECONDARYID, ui.businessunit_id, ui.customerowned, ui.relatedcustomer_id, ui.stay_id, ui.prevstay_id, ui.status_id, \n" +
              "       uif.stockroomlocation_id, \n" +
              "       ui.product_id, p.code, p.volumeunits, p.supplier_id, p.typeofmerchandise, ui.sizedefinition_id, s.code, \n" +
              "       uif.qualitygrade_id, qg.code, qg.newgarment, qg.defectitem, \n" +
              "       (select count(*) from uniqueitemmodification uim , modification m where uim.uniqueitem_id = ui.uniqueitem_id and \n" +
              "           m.modification_id = uim.modification_id and m.stockwithstandardsize = 'N') \n" +
              " from uniqueitem ui " +
              "left outer join SECONDARYUNIQUEITEM b on ui.uniqueitem_id = b.uniqueitem_id " +
              "     , uniqueitemfixedinfo uif, status st, qualitygrade qg \n" +
              "     , product p \n" +
              "     , sizedefinition s \n" +
              "where ui.uniqueitem_id = uif.uniqueitem_id \n" +
              "      and ui.status_id = st.status_id \n" +
              "      and st.statustype = 'UI' and st.code = '10' \n" +
              "      and ui.product_id = p.product_id \n" +
              "      and ui.sizedefinition_id = s.sizedefinition_id \n" +
              "      and uif.qualitygrade_id = qg.qualitygrade_id \n";

      // A non-empty uniqueItemIDs list replaces every other filter: location, product and size
      // ranges, grade, and customer ownership. Only the in-stock status condition and the joins
      // still apply.
      if (uniqueItemIDs != null && !uniqueItemIDs.isEmpty()) {
        sqlStatement += " AND (" +
            prepareConditionsForSqlInSplitted("ui.uniqueitem_id", uniqueItemIDs.size()) + ") ";

      }
      else {
        sqlStatement +=
            "      and uif.stockroomlocation_id = ? \n" +

            ((minProductCode != null && maxProductCode != null) ?
                "      and p.code >= ? and p.code <= ? \n" :
                ""
            ) +

            ((minSizeCode != null && maxSizeCode != null) ?
                "      and s.code >= ? and s.code <= ? \n" :
                ""
            );

        // Grade types outside 1 to 4 add no condition, so every quality grade is returned.
        String sqlStockGrade = "";
        if (stockGradeType == 1) {
          sqlStockGrade = "      and qg.newgarment = 'Y' and qg.defectitem = 'N'";
        }
        if (stockGradeType == 2) {
          sqlStockGrade = "      and qg.newgarment = 'N' and qg.defectitem = 'N'";
        }
        if (stockGradeType == 3) {
          sqlStockGrade = "      and (qg.newgarment = 'Y' or (qg.newgarment = 'N' and qg.defectitem = 'N'))";
        }
        if (stockGradeType == 4) {
          sqlStockGrade = "      and qg.newgarment = 'N' and qg.defectitem = 'Y'";
        }

        sqlStatement += sqlStockGrade + " \n";

        if (customerRelatedStock) {
          // relatedCustomerID is written into the SQL text rather than bound. That works because
          // it is a long.
          sqlStatement +=
              "      and ui.relatedcustomer_id = " + relatedCustomerID +
                  "      and ui.customerowned = '" + (customerOwnedStock ? "Y" : "N") + "' \n"
          ;

        }
        else {
          // Stock not related to a customer is stock whose related customer is NULL or 0 and which
          // is not customer owned.
          sqlStatement +=
              "      and nvl(ui.relatedcustomer_id, 0) = 0 and ui.customerowned = 'N' \n";
        }
      }

      // Results are ordered by product code, then size code, then primary ID, so a caller gets a
      // stable order.
      sqlStatement +=
          " order by p.code, s.code, ui.primaryid ";

      // Placeholders are bound in the same order the SQL text added them: first the ID list, or
      // else the location, then the product range, then the size range. A condition added to the
      // SQL without a matching bind here in the same order shifts every later parameter.
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      if (uniqueItemIDs != null && !uniqueItemIDs.isEmpty()) {
        for (int i = 0; i < uniqueItemIDs.size(); i++) {
          stmt.setLong(idx++, (Long) uniqueItemIDs.get(i));
        }
      }
      else {
        stmt.setLong(idx++, fromLocationID);

        if (minProductCode != null && maxProductCode != null) {
          stmt.setString(idx++, minProductCode);
          stmt.setString(idx++, maxProductCode);
        }

        if (minSizeCode != null && maxSizeCode != null) {
          stmt.setString(idx++, minSizeCode);
          stmt.setString(idx++, maxSizeCode);
        }
      }

      UniqueItem ui = null;

      rs = stmt.executeQuery();
      long id = 0;
      while (rs.next()) {
        idx = 1;

        // ui.uniqueitem_id, ui.primaryid, b.SECONDARYID, ui.businessunit_id, ui.customerowned, ui.relatedcustomer_id, ui.stay_id, ui.prevstay_id, ui.status_id
        ui = new UniqueItemNonPool(rs.getLong(idx++));
        ui.setPrimaryID(rs.getString(idx++));
        ui.setSecondaryID(rs.getString(idx++));
        ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        ui.setCustomerOwned("Y".equals(rs.getString(idx++)));

        // relatedcustomer_id and prevstay_id can be NULL, and getLong then returns 0. wasNull
        // tells a real 0 apart from a missing value, so a missing value becomes a null reference.
        id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          ui.setRelatedCustomer(new Customer(id));
        }
        else {
          ui.setRelatedCustomer(null);
        }

        ui.setStay(new Stay(rs.getLong(idx++)));

        id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          ui.setPrevStay(new Stay(id));
        }
        else {
          ui.setPrevStay(null);
        }

        ui.setStatus(new Status(rs.getLong(idx++)));
        // The query only returns status type 'UI' with code '10', so these values are set without
        // being read back.
        ui.getStatus().setStatusType("UI");
        ui.getStatus().setCode("10");

        // uif.stockroomlocation_id
        ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
        ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(rs.getLong(idx++)));
        // The stock room is not selected. Every loaded location gets minStockroomID, which is also
        // the stock room passed to loadStandardLocation below.
        ui.getUniqueItemFixedInfo().getStockRoomLocation().setStockRoom(new StockRoom(minStockroomID));

        // ui.product_id, p.code, p.volumeunits, p.supplier_id, p.typeofmerchandise, ui.sizedefinition_id, s.code
        ui.setProduct(new Product(rs.getLong(idx++)));
        ui.getProduct().setCode(rs.getString(idx++));
        ui.getProduct().setVolumeUnits(rs.getFloat(idx++));
        ui.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
        ui.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
        ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        ui.getSizeDefinition().setCode(rs.getString(idx++));

        // uif.qualitygrade_id, qg.code, qg.newgarment, qg.defectitem
        ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
        ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(idx++));
        ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rs.getString(idx++)));
        ui.getUniqueItemFixedInfo().getQualityGrade().setDefectItem("Y".equals(rs.getString(idx++)));

        ui.setAllUniqueItemModifications(null);

        // The last column is the subquery count of modifications with stockwithstandardsize = 'N',
        // not a modification ID. A count above zero leads to a single placeholder modification. A
        // count of zero leaves the list null, meaning no such modifications.
        long modificationID = rs.getLong(idx++);
        if (!rs.wasNull() && modificationID > 0) {
          ArrayList uiModifications = new ArrayList();
          UniqueItemModification uim = null;

          uim = new UniqueItemModification();
          // Only the presence of this entry is meaningful. It does not stand for a real
          // modification row.
          uim.setSequenceNumber((short) 1);  // set some value so the system knows that there are modifications

          uiModifications.add(uim);

          ui.setAllUniqueItemModifications(uiModifications);
        }

        loadStandardLocation(ui, minStockroomID);
        data.add(ui);
      }
    }
    catch (Exception e) {
      // On failure the exception goes to the handler, and whatever was collected before the error
      // is returned.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return data;
  }

  /**
   * Create a web transaction for a unique item.<br>
   *
   * @param uniqueItem unique item
   * @param action transaction action
   * @param scanID the scan that does insert/update/delete on the unique item
   *
   * @return generated WebServiceTransaction id, or -1 if none was created
   *
   * @throws ServerArchipelException
   */
  @Override
  public long createWebServiceTransaction(UniqueItem uniqueItem, String action, long scanID) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = Transaction.getConnection();

      String sqlStatement = "";
      // the first query's current row, if any, is still to be checked
      boolean rowPending = false;
      // The internet options come from the item's customer when one is set. Otherwise they come
      // from the wearer's customer for non-pooled items, or from the department's customer for
      // pooled items. If the item is neither subtype, rs stays null and the loop below fails; the
      // handler then returns -1.
      if (uniqueItem.getCustomer() == null) { // no customer set on the unique item
        if ( uniqueItem instanceof UniqueItemNonPool) { // for non pooled garments
          sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitemnonpool uip, weareremployment we, wearer w where we.weareremployment_id=uip.weareremployment_id and we.wearer_id=w.wearer_id and cio.customer_id=w.customer_id and uip.uniqueitem_id = ?";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, uniqueItem.getID());

          rs = stmt.executeQuery();
        }
        else if (uniqueItem instanceof UniqueItemPool) { // for pooled garments
          sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitem ui, distributionpoint dip, department dept where ui.distributionpoint_id=dip.distributionpoint_id and dip.department_id=dept.department_id and dept.customer_id=cio.customer_id and ui.uniqueitem_id = ?";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, uniqueItem.getID());

          rs = stmt.executeQuery();

          // When the distribution-point query finds no row, the customer options are looked up
          // through the item's related customer. The first statement is closed before stmt is
          // reassigned, so it is not left open.
          if (!rs.next()) { // if the above has not found a garment
            // possibly unique item is related to a customer
            DbUtils.close(stmt);
            sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitem ui where ui.relatedcustomer_id=cio.customer_id and ui.uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItem.getID());

            rs = stmt.executeQuery();
          }
          else {
            rowPending = true;
          }
        }
      }
      else {
        sqlStatement = "select cio.ordergarments from customerinternetoptions cio where cio.customer_id= ?";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, uniqueItem.getCustomer().getID());

        rs = stmt.executeQuery();
      }

      boolean createTrans = false;
      // rowPending lets the loop look at the row the pooled-garment query already moved to with
      // rs.next(), so that row is not skipped. The flag is cleared on the first pass so later
      // passes advance the cursor normally.
      while (rowPending || rs.next()) {
        rowPending = false;
        // A transaction is created as soon as any matching options row has ordergarments = 'Y'.
        // With no rows, nothing is created and -1 is returned.
        if ("Y".equals(rs.getString(1))) {
          createTrans = true;
          break;
        }
      }

      if (createTrans) {
        uniqueItem.createWebServiceTransaction(action, scanID);
        // The return value is the ID of the created WebServiceTransaction, as generated by
        // genericCreate.
        return genericCreate(uniqueItem.getWebServiceTransaction());
      }
      else {
        return -1;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Find the number of modifications.<br>
   *
   * @param uniqueItemID
   * @param checkOnStockWithStandardSize
   *
   * @return int the number of modifications
   *
   * @throws ServerArchipelException
   */
  @Override
  public int getNumberOfModifications(long uniqueItemID, boolean checkOnStockWithStandardSize) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int numberOfModifications = 0;

    try {
      con = Transaction.getConnection();

      String sqlStatement =
          "select count(*) from uniqueitemmodification uim, modification m where uim.uniqueitem_id = ? " +
              "      and m.modification_id = uim.modification_id " +
              (checkOnStockWithStandardSize ? " and m.stockwithstandardsize = 'N' " : " ") + " ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueItemID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        numberOfModifications = rs.getInt(1);
        // count(*) always returns one row. The wasNull check only keeps the result at 0 if the
        // value is ever missing.
        if (rs.wasNull()) {
          numberOfModifications = 0;
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return numberOfModifications;
  }

  /**
   * This fallback is returned when no earlier date can be found or the lookup fails.
   */
  private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");
  /**
   * Get the return-from-customer date: the last in-scan date when it equals the last scan date,
   * otherwise the stored returnFromCustomerDateOld.<br>
   *
   * @return java.sql.Timestamp
   */
  private Timestamp getReturnFromCustomerDate() {
    final Timestamp lastScanDateOld = (Timestamp) getSessionVariable("lastScanDateOld");
    final Timestamp lastInScanDateOld = (Timestamp) getSessionVariable("lastInScanDateOld");

    // The last in-scan date is used only when it falls on the same date as the last scan, as
    // judged by ABSDateUtils.compareSQLDates. Otherwise the stored old value is used, or
    // DEFAULT_TIMESTAMP if none is stored.
    if (lastScanDateOld != null
        && lastInScanDateOld != null
        && ABSDateUtils.compareSQLDates(lastScanDateOld, lastInScanDateOld) == 0) {
      return lastInScanDateOld;
    }
    else {
      return getSessionVariable("returnFromCustomerDateOld", DEFAULT_TIMESTAMP);
    }
  }

  /**
   * Retrieve the old returnFromCustomerDate from the route controls before the old status change date.<br>
   *
   * @param uniqueitemId
   * @param statusChangeDateOld
   *
   * @return java.sql.Timestamp
   *
   * @throws ServerArchipelException
   */
  private Timestamp getReturnFromCustomerDateOld(long uniqueitemId, Timestamp statusChangeDateOld) throws ServerArchipelException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = Transaction.getConnection();

      final String statement =
          "select max(RC.DRIVINGDATE) \n" +
              "  from ROUTECONTROL RC, UNIQUEITEMNONPOOL U, DISTRIBUTIONPOINT DIS, STOP S \n" +
              "  left outer join ROUTESTOP RS \n" +
              "    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID, WEAREREMPLOYMENT WE, WEARER W \n" +
              " where U.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
              "   and WE.WEARER_ID = W.WEARER_ID \n" +
              "   and W.CUSTOMER_ID = S.CUSTOMER_LINK_ID \n" +
              "   and S.STATUS in (0,3,4) \n" +
              "   and WE.DISTRIBUTIONPOINT_ID = DIS.DISTRIBUTIONPOINT_ID \n" +
              "   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" +
              "   and (nvl(S.ROUTESTOP_ID, 0) = 0 or nvl(RS.DELIVERYPOINT_ID, 0) = 0 or DIS.DELIVERYPOINT_ID = RS.DELIVERYPOINT_ID) \n" +
              "   and (select R.DRIVINGDAY_ID from ROUTE R where R.ROUTE_ID = RS.ROUTE_ID) in \n" +
              "       ((select CDD.DAY_ID \n" +
              "           from CUSTOMERDELIVERYDAY CDD \n" +
              "          where CDD.CUSTOMER_ID = S.CUSTOMER_LINK_ID \n" +
              "            and CDD.TYPEOFMERCHADISE = 2) minus \n" +
              "        (select DD.DAY_ID \n" +
              "           from DELIVERYDAY DD \n" +
              "          where DD.DEPARTMENT_ID = DIS.DEPARTMENT_ID)) \n" +
              "   and U.UNIQUEITEM_ID = ? \n" +
              "   and RC.DRIVINGDATE < ? ";

      stmt = conn.prepareStatement(statement);
      int idx = 1;

      stmt.setLong(idx++, uniqueitemId);
      stmt.setTimestamp(idx++, statusChangeDateOld);

      rs = stmt.executeQuery();

      if (rs.next()) {
        // max() returns one row holding NULL when nothing matches, and that NULL is mapped to
        // DEFAULT_TIMESTAMP.
        return rs.getTimestamp(1) != null ? rs.getTimestamp(1) : DEFAULT_TIMESTAMP;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return DEFAULT_TIMESTAMP;
  }

}
