package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.ScanAndCount;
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
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  // Reads an integer system setting; 0 when it cannot be read
  private int getIntValueForSystemSetting(String settingName) {
    try {
      return systemSettingsAndModulesMgr.getIntSettingValue(settingName);
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting " + settingName);
    }
    return 0;
  }

  // Helper method for PLPC
  private ProductListPerCustomer getPLPCFromRS(ResultSet rs) throws SQLException {
    //productID, productCode, productDesc, finMethodID, finMethodCode, finMethodDesc, sizeID, sizeCode, sizeDesc
    ProductListPerCustomer plpc = new ProductListPerCustomer();
    plpc.setProduct(new Product(rs.getLong(1)));
    plpc.getProduct().setCode(rs.getString(2));
    // Each description is stored under the session's current language, and the text is taken from
    // the query's description columns.
    plpc.getProduct().addDescription(new DescriptionObject('X', getSession()
        .getCurrentLanguage(), rs.getString(3)));
    plpc.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
    plpc.getFinishingMethod().setCode(rs.getString(5));
    plpc.getFinishingMethod().addDescription(new DescriptionObject('X', getSession()
        .getCurrentLanguage(), rs.getString(6)));
    plpc.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
    plpc.getSizeDefinition().setCode(rs.getString(8));
    plpc.getSizeDefinition().addDescription(new DescriptionObject('X', getSession()
        .getCurrentLanguage(), rs.getString(9)));
    return plpc;
  }

  /**
   * On a match, the found entry is removed from the passed list, so each ScanAndCount is returned
   * at most once. Later searches only cover entries still unmatched. The entries are matched on
   * product, size and finishing method.
   */
  private ScanAndCount getScanAndCountWithSamePLPC(ArrayList scansAndCounts, ProductListPerCustomer plpcToFind) {
    if (scansAndCounts == null || scansAndCounts.isEmpty()) {
      return null;
    }
    for (Iterator it = scansAndCounts.iterator(); it.hasNext();) {
      ScanAndCount scanAndCount = (ScanAndCount) it.next();
      //if Product, FinishingMethod And SizeDefinition are the same => equal PCLP
      if (scanAndCount.getProductListPerCustomer().getProduct().equals(plpcToFind.getProduct())
          && scanAndCount.getProductListPerCustomer().getSizeDefinition().equals(plpcToFind.getSizeDefinition())
          && scanAndCount.getProductListPerCustomer().getFinishingMethod().equals(plpcToFind.getFinishingMethod())) {
        it.remove(); //remove having already found it
        return scanAndCount;
      }
    }
    return null;
  }
  
  /* Clears the ragged item from a uniqueItem link */
  @Override
  public void updateUniqueItemLinkOnRag(long id) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    try {
	      String sqlStatement = "update UNIQUEITEM_LINK set RAGGEDITEM_ID = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? ";

	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, getSysUserID());
	      // The audit user and timestamp are set when the link's ragged item is cleared. If no row
	      // has this ID, nothing is updated and no error is raised.
	      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
	      stmt.setLong(3, id);
		  stmt.executeUpdate();
	      stmt.close();

	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	     
	    } finally {
	      try {
	        DbUtils.close(stmt);
	      } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	      }
	    }
  }
  
  
  
  /**
   * Method to get all uniqueItems from a wearer with status In Circulation
   * which loss charge date is < than a specified date.
   */
  @Override
  public ArrayList getAllUIFixedInfoForRagAfterGracePeriod(Date lossChargeDateTill, long plantId)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, WEMP.DISTRIBUTIONPOINT_ID, "
          + "       WEMP.WEARER_ID, W.WEARERNUMBER, "
          + "       W.CUSTOMER_ID, C.CUSTOMERNUMBER, "
          + "       C.DEFAULTBUSINESSUNIT_ID, UI.UNIQUEITEM_ID, UINP.FREEEXTRAGARMENT, WINV.CIRCINVENTORY, WINV.FREEOFCHARGEQTY  "
          + "from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEMNONPOOL UINP, "
          + "    WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, "
          + "     WEARER W, CUSTOMER C, BUSINESSUNIT BU "
          + "where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID and "
          + "\t\t\tUI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and "
          + "\t\t\tUINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID and "
          + "      WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and "
          + "      WEMP.WEARER_ID = W.WEARER_ID and "
          + "      W.CUSTOMER_ID = C.CUSTOMER_ID and "
          + "\t\t\t UIFI.LOSSCHARGEDATE < ? and "
          + "\t\t\t UI.STATUS_ID = ? and " // UI Status in Circulation
          + "\t\t\t UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = ? and "
          +
          // extra where clause to exclude the ones whose wearerInventory lossChargeDate is
          // already updated with a date before the lossChargeDate needed
          "\t\t\t(WINV.LOSSCHARGEDATE >= ? or nvl(WINV.LOSSCHARGEDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) "
          + "order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER, WINV.WEARERINVENTORY_ID";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, lossChargeDateTill);
      stmt.setLong(2, getStatusInCirculationID());
      stmt.setLong(3, plantId);
      stmt.setDate(4, lossChargeDateTill);
      rs = stmt.executeQuery();

      ArrayList al = new ArrayList();
      // A new WearerInventory graph is built for every row. Items that share an inventory
      // therefore get separate objects with equal IDs, not one shared instance.
      while (rs.next()) {

        WearerInventory wInv = new WearerInventory(rs.getLong(1));
        wInv.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
        wInv.getWearerEmployment().setSequenceNumber(rs.getShort(3));
        wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(4)));

        wInv.getWearerEmployment().setWearer(new Wearer(rs.getLong(5)));
        wInv.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(6));

        wInv.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(7)));
        wInv.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(8));

        wInv.getWearerEmployment().getWearer()
            .getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(9)));

        UniqueItemNonPool uinp = new UniqueItemNonPool(rs.getLong(10));
        uinp.setFreeExtraGarment("Y".equals(rs.getString(11)));
        wInv.setCircInventory(rs.getInt(12)); // fetch circ inventory
        wInv.setFreeOfChargeQty(rs.getInt(13)); // fetch free of charge qty
        uinp.setWearerInventory(wInv);
        al.add(uinp);
      }
      return al;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // Reached only after a handled exception; callers then get null rather than an empty list.
    return null;
  }

  @Override
  public int updateLossInvoiceLine(List wearerInventories, Date invoiceDate, boolean updateBasedOnStay)
      throws ServerArchipelException {
    return updateLossWithAutomaticFlagInvoiceLine(wearerInventories, invoiceDate, false, updateBasedOnStay, 0, 4);
  }

  @Override
  public void updateLossDecreaseInvoiceLine(List wearerInventories, Date invoiceDate, boolean updateBasedOnStay)
      throws ServerArchipelException {
    updateLossWithAutomaticFlagInvoiceLine(wearerInventories, invoiceDate, false, updateBasedOnStay, 0, 7);
  }

  @Override
  public int resetToZeroLossReplacementOrDecreaseInvoiceLineFromSettlement(List<WearerInventory> wearerInventories, Date invoiceDate, boolean updateBasedOnStay, double qty, int flag)
      throws ServerArchipelException {
    return updateLossWithAutomaticFlagInvoiceLine(wearerInventories, invoiceDate, true, updateBasedOnStay, qty, flag);
  }

  private int updateLossWithAutomaticFlagInvoiceLine(List<WearerInventory> wearerInventories, Date invoiceDate,
                                                     boolean invoiceAgain,
                                                     boolean updateBasedOnStay, double qty, int flag
     ) throws ServerArchipelException {

    // only the automatic loss decrease (7) and automatic loss (4) flags are handled
    if (((flag == 7)
          || (flag == 4)) == false) {
      return 0;
    }

    Flag autoFlag = getAutoFlag(flag);

    if (autoFlag == null || wearerInventories == null || wearerInventories.isEmpty()) {
      return 0;
    }

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    int nr = 0;
    try {
      String sqlStatement = "update UNIQUEITEMFIXEDINFO set LOSSCHARGEINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, " +
          "TIMESTAMP = ? where UNIQUEITEM_ID IN (SELECT UNIQUEITEMNONPOOL.UNIQUEITEM_ID FROM UNIQUEITEMNONPOOL, UNIQUEITEMFLAG, UNIQUEITEM " +
          "  WHERE UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID AND " +
          "       UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID AND " +
          "       UNIQUEITEMNONPOOL.WEARERINVENTORY_ID = ? AND UNIQUEITEMFLAG.FLAG_ID = ? AND " +
          (updateBasedOnStay ? " UNIQUEITEM.STAY_ID IN (SELECT S.STAY_ID from STAY S where S.STAYNR in ( 20, 22, 23, 24, 25, 26, 29 )) AND " : "") +
          "\t\t\t\tUNIQUEITEM.STATUS_ID = ? AND UNIQUEITEMFLAG.STARTDATE <= ? " +
          ") " +
          " AND UNIQUEITEMFIXEDINFO.LOSSCHARGEINVOICELINE_ID = ?" + (qty > 0 ? " and rownum <= " + qty : "");

      stmt = con.prepareStatement(sqlStatement);

      Iterator it = wearerInventories.iterator();
      while (it.hasNext()) {
        WearerInventory wInv = (WearerInventory) it.next();

        if (wInv.getLossChargeInvoiceLine() != null) {
          int jj = 1;
          // With invoiceAgain, rows that carry this inventory's loss-charge invoice line are reset
          // to 0. Otherwise, rows still at 0 are given that line. Inventories without a
          // loss-charge invoice line are skipped, and nothing is updated for them.
          if (invoiceAgain) {
            stmt.setLong(jj++, 0);
          } else {
            stmt.setLong(jj++, wInv.getLossChargeInvoiceLine().getID());
          }
          stmt.setLong(jj++, getSysUserID());
          stmt.setTimestamp(jj++, timestamp);

          stmt.setLong(jj++, wInv.getID());
          stmt.setLong(jj++, autoFlag.getID());
          stmt.setLong(jj++, getStatusInCirculationID());
          stmt.setDate(jj++, invoiceDate);

          // when invoicing again only reset the uniqueItemFixedInfo rows that carry this
          // LossChargeInvoiceLine, otherwise only the rows without one
          stmt.setLong(jj, (invoiceAgain ? wInv.getLossChargeInvoiceLine().getID() : 0));
          // The return value is the total count of updated rows across all inventories. If an
          // exception is handled partway, the count is only as high as it had reached.
          nr += stmt.executeUpdate();

        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
    return nr;
  }

  /**
   * Method used to get the planned delivery date for a uniqueItem.
   */
  @Override
  public Date getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date myDate = null;

    try {
      String sqlStatement = "select ui.planneddeliverydate from uniqueitem ui where ui.uniqueitem_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueItemID);
      rs = stmt.executeQuery();
      // The return value of rs.next() is not checked. If no row has this ID, getDate throws, the
      // exception is handled, and null is returned.
      rs.next();
      myDate = rs.getDate(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // Null is returned both when the planned date column is null and when reading fails.
    return myDate;
  }

  /**
   * Method used to get the pool uniqueItems on a stock room location to be processed for the unique stock statement.
   * The repairs total marks uniqueItems whose business unit is not serviced by the target stock room (2)
   * and uniqueItems without a matching standard location rule on the target location (1).
   */
  @Override
  public List<UniqueItem> getUniqueItemForProcessUniqueStock(
    long fromStockRoomID, long toStockRoomID, long minLocationID,
    long maxLocationTo, String minProductCode, String maxProductCode,
    String minSizeCode, String maxSizeCode, int stockGrade,
    boolean isStockCustRelated, boolean isStockCustOwned, long stockCustomerNo, boolean isOverflowLocation,
    boolean isChangeStockCustRelated, boolean isChangeStockCustOwned, long changeCustomerNo, boolean isChangeStockGeneral)
    throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<UniqueItem> uniqueItemsList = new ArrayList();

    try {
      String sqlStatement = " select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, P.CODE, S.CODE, "
        + "Q.NEWGARMENT, UI.BUSINESSUNIT_ID, UI.CUSTOMEROWNED, UI.RELATEDCUSTOMER_ID, P.SUPPLIER_ID, Q.QUALITYGRADE_ID, "
        + // count the modifications that are not stocked with the standard size
        " (select count(*) from UNIQUEITEMMODIFICATION UIM , MODIFICATION M where UIM.UNIQUEITEM_ID = UI.UNIQUEITEM_ID  "
        + " and M.MODIFICATION_ID = UIM.MODIFICATION_ID and M.STOCKWITHSTANDARDSIZE = 'N'), " +

        // check if the BUSINESSUNIT of the UI is serviced by the target STOCKROOM
        " (select D.STOCKROOM_ID from STOCKROOMSSERVICINGBU D  where D.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID  and D.STOCKROOM_ID = " + toStockRoomID + ") ";

      // IF changed stockType = OVERFLOW location, don't use/select standardLocationRule
      //  if 'NO' overflow => add sth to the sql so that is checked whether the toLocation is valid for the
      //  movement to happen
      String sqlString = "";
      // Without an overflow target, a CASE column (column 15) is appended whose subquery differs
      // by grade: new garments need a rule allowing grade 'N' or 'B', used ones 'U' or 'B'. The
      // size check is appended to both branches, and it closes the subquery's parentheses.
      if (!isOverflowLocation) {
        String sqlStringCase = ",  case when Q.NEWGARMENT ='Y' then "; // for new garments
        sqlString = " (select SLP.STANDARDLOCATIONPERPRODUCT_ID from STANDARDLOCATIONPERPRODUCT SLP where  SLP.STOCKROOMLOCATION_ID = " + maxLocationTo +
          " and SLP.PRODUCT_ID =  UI.PRODUCT_ID  and SLP.ACTIVE = 'Y' "; // is the place for this product active?
        /* In case of customer change the related customer can differ or be empty */
        sqlString += getSQLCustomerConditionBasedOnChangeStockType(isChangeStockCustRelated, isChangeStockCustOwned, changeCustomerNo,isChangeStockGeneral);

        String sqlStringCaseYes = " and (SLP.ALLOWEDGRADE = 'N' or SLP.ALLOWEDGRADE = 'B') ";
        String sqlStringCaseNo = " and (SLP.ALLOWEDGRADE = 'U' or SLP.ALLOWEDGRADE = 'B') ";

        // when the rule is defined per size, the size of the UI must have a rule on the toLocation
        String sqlStringSize =
          " and ( ( SLP.DEFINEPERSIZE = 'Y' " + " and exists (select * from   STANDARDLOCATIONPERSIZE SLS"
            + " where  SLP.STANDARDLOCATIONPERPRODUCT_ID = SLS.STANDARDLOCATIONPERPRODUCT_ID"
            + " and SLS.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID)) " + "  or (SLP.DEFINEPERSIZE = 'N') " + " )) ";

        // The same product-rule subquery text is used twice, once in each CASE branch, so every
        // condition added to sqlString before this point applies to both new and used garments.
        sqlString = sqlStringCase + sqlString + sqlStringCaseYes + sqlStringSize
          + " else " + sqlString + sqlStringCaseNo + sqlStringSize + " end ";
      } //end: != OverflowLocation

      sqlStatement += sqlString;

      String sqlTables = " from  UNIQUEITEM UI , UNIQUEITEMFIXEDINFO UIF, STATUS ST, PRODUCT P, " +
        "SIZEDEFINITION S,QUALITYGRADE Q  ";

      String sqlWhere = " where UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID  and UIF.STOCKROOMLOCATION_ID = "
        + minLocationID + " and UI.STATUS_ID = ST.STATUS_ID  and ST.STATUSTYPE = 'UI' "
        + " and ST.CODE = '10'  and UI.PRODUCT_ID = P.PRODUCT_ID " + " and UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID "
        + "  " + " and Q.QUALITYGRADE_ID = UIF.QUALITYGRADE_ID ";

      // filter: productCode start (quotes are escaped for the SQL literal)
      if (!" ".equals(minProductCode)) {
        sqlWhere += " and  P.CODE >= '" + String.valueOf(minProductCode).replace("'", "''") + "'  and P.CODE <= '"
          + String.valueOf(maxProductCode).replace("'", "''") + "'";
      }
      // filter: sizeDefinitionCode start (quotes are escaped for the SQL literal)
      if (!" ".equals(minSizeCode)) {
        sqlWhere += " and S.CODE >= '" + String.valueOf(minSizeCode).replace("'", "''") + "'  and S.CODE <= '"
          + String.valueOf(maxSizeCode).replace("'", "''") + "'";
      }
      // filter: qualityGrade (1 = new, 3 = all, otherwise used)
      if (stockGrade == 1) {
        sqlWhere += " and Q.NEWGARMENT  ='Y'"; //NEW products
      } else if (stockGrade != 3) {
        sqlWhere += " and Q.NEWGARMENT  ='N'"; // USED products
      }
      // filter only stock Customer related UI
      if (isStockCustRelated) {
        sqlWhere += " and UI.RELATEDCUSTOMER_ID = " + stockCustomerNo;
        String stockCustOwned = isStockCustOwned ? "Y" : "N";
        sqlWhere += " and UI.CUSTOMEROWNED = '" + stockCustOwned + "'";
      } else {
        // in case of the pool use nvl(UI.RELATEDCUSTOMER_ID,0) = 0
        sqlWhere += " and nvl(UI.RELATEDCUSTOMER_ID, 0) = 0 and UI.CUSTOMEROWNED = 'N'";
      }

      //concatenate parts of SQL statement
      sqlStatement += sqlTables + sqlWhere + " order by P.CODE, S.CODE, UI.PRIMARYID ";
      stmt = con.prepareStatement(sqlStatement);

      rs = stmt.executeQuery();

      while (rs.next()) {

        //uniqueItem most important data
        long uniqueItemID = rs.getLong(1);
        String primaryID = rs.getString(2);
        long prodID = rs.getLong(3);
        long sizeID = rs.getLong(4);

        UniqueItem ui = new UniqueItemPool(uniqueItemID);
        ui.setPrimaryID(primaryID);
        // UI.PRODUCT_ID, P.CODE
        Product p = new Product(prodID);
        p.setCode(rs.getString(5));
        p.setSupplier(new Supplier(rs.getLong(11)));
        ui.setProduct(p);
        // UI.SIZEDEFINITION_ID, S.CODE
        SizeDefinition sdi = new SizeDefinition(sizeID);
        sdi.setCode(rs.getString(6));
        ui.setSizeDefinition(sdi);
        // UI.CUSTOMEROWNED
        ui.setCustomerOwned("Y".equals(rs.getString(9)));
        // UI.RELATEDCUSTOMER_ID
        rs.getLong(10);
        ui.setRelatedCustomer(!rs.wasNull() ? new Customer(rs.getLong(10)) : null);
        // UniqueItemFixedInfo
        ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemID));
        ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(12)));
        // repairsTotal count
        ui.setRepairsTotal(0);

        // uniqueItemModifications
        ui.setAllUniqueItemModifications(null);
        long modificationID = rs.getLong(13);
        // if has modification then for the moment we are interested just to know that
        //  it has one not 0
        if (!rs.wasNull()) {
          // Column 13 is a count of modifications not stocked with the standard size. Any positive
          // count becomes a single placeholder modification with sequence number 1. Callers can
          // only test whether the list is null or non-null; the real count is not kept.
          if (modificationID > 0) {
            ArrayList uiModifications = new ArrayList();
            UniqueItemModification uim = null;
            uim = new UniqueItemModification();
            uim.setSequenceNumber((short) 1);
            uiModifications.add(uim);
            ui.setAllUniqueItemModifications(uiModifications);
          }
        }

        // the business unit of the UI is not serviced by the target stockroom
        rs.getLong(14);
        // A null in column 14 means no STOCKROOMSSERVICINGBU row links this item's business unit
        // to the target stock room. The item is still returned, with repairsTotal 2, and the
        // location-rule check is skipped for it.
        if (rs.wasNull()) {
          ui.setRepairsTotal(2);
          uniqueItemsList.add(ui);
          continue;
        }
        // Column 15 exists only when the CASE was appended, so it is read only in the non-overflow
        // case. A null means no active standard location rule fits this product, grade and size,
        // and repairsTotal becomes 1.
        if (!isOverflowLocation) {
          rs.getLong(15);
          if (rs.wasNull()) { //no standard location rule on the toLocation for this UI
            ui.setRepairsTotal(1);
            uniqueItemsList.add(ui);
            continue;
          }
        }
        // Items that pass both checks keep repairsTotal 0. Every row is added to the list, and
        // only the repairsTotal value tells callers which check failed.
        uniqueItemsList.add(ui);
      } //end of while(rs.next())
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return uniqueItemsList;
  }


}
