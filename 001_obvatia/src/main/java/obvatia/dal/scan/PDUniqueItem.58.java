package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  private IPDUniqueItemFlag pdUniqueItemFlag;

  private IPDProductListPerCustomer pdProductListPerCustomer;

  private DatabaseSettingsCache databaseSettingsCache;

  @Override
  public long getSmartBarcodeMBYOForRagging(ReasonCode adjustmentReason, RagReason ragReason, long wearerInventoryID) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Build the SQL query.
      con = Transaction.getConnection();
      String sql;

      sql = "select UI.UNIQUEITEM_LINK_ID\n" + "  from UNIQUEITEMMBYO UI\n" + "  join UNIQUEITEMNONPOOL UINP\r\n" + "    on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_LINK_ID\n" + "  join WEARERINVENTORY WI\n"
          + "    on UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" + "  join UNIQUEITEMFLAG UIF\n" + "    on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_LINK_ID\n"
          + " where WI.WEARERINVENTORY_ID = ?\n" + "   and UIF.FLAG_ID = ?\n" + "   and ROWNUM <= 1";

      stmt = con.prepareStatement(sql);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, getAutoFlag(4).getID());

      rs = stmt.executeQuery();
      // -1 means "not found" to callers, so ids are expected to be positive.
      if (!rs.next())
        return -1;

      return rs.getLong(1);
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public long getUniqueItemIdWithMinimumSequence(String idCode) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long uniqueItemID = -1;
    try {

      final String sqlStatement = "select UI.UNIQUEITEM_ID  " + 
                                  " from UNIQUEITEM UI " + 
                                  " where UI.PRIMARYID = ? " + 
                                  "   and exists (select 1\n" + 
                                  "\t\t\t\t\t\t\t\tfrom businessunit bu \n" + 
                                  "\t\t\t\t\t\t\t\twhere bu.plant_id = ? \n" + 
                                  "               and bu.businessunit_id = UI.BUSINESSUNIT_ID) " + 
                                  " order by UI.IDCODESEQUENCENUMBER ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, idCode);
      stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
      rs = stmt.executeQuery();
      // Only the first row after ordering is used, which is the minimum sequence.
      if (rs.next()) {
        uniqueItemID = rs.getLong(1);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return uniqueItemID;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return uniqueItemID;
  }

  @Override
  public boolean existsDummyForPoolWearer(long uniqueItemID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final String sqlStatement = "select 1\n" 
                                  + "  from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W\n" 
                                  + " where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" 
                                  + "   and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" 
                                  + "   and WE.WEARER_ID = W.WEARER_ID\n"
                                  + "   and W.DUMMYFORPOOL = 'Y'\n" 
                                  + "   and UI.UNIQUEITEM_ID = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueItemID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return true;
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

  @Override
  public ArrayList dynamicGetCollectionUniquePool(SelectionCriteria sc) throws ServerArchipelException {
    ResultSet rs = null;
    ArrayList al = null;
    PreparedStatement stmtRCCollection = null;
    Connection con = Transaction.getConnection();

    String sqlStatement = null;
    String sqlWhere = null;

    boolean[] columns = getVisibleColumns(sc, 36);

    // Product and UniqueItemFlag lookups are cached for the whole load; the finally block must
    // always call stopCaching to end this.
    List<Class<?>> cache = Arrays.asList(Product.class, UniqueItemFlag.class);
    Transaction.startCaching(cache);

    setDuplicateColumnsByRowNumOverride(new int[][]{});

    // Each entry appends a hidden column: BUSINESSUNIT_ID for visible columns 10 and 11,
    // QUALITYGRADE_ID for 31 and 32. They are read right after the fixed columns as
    // extraColumns[0] and extraColumns[1].
    persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][]{{10, 11, "A.BUSINESSUNIT_ID"}, {31, 32, "UIFI.QUALITYGRADE_ID"}}, getClass());

    setItemType(4);
    // WTA is always joined: the where clause and the selected columns use it.
    sqlStatement = " from UNIQUEITEM A "
        + "  left outer join UNIQUEITEMNONPOOL C on A.UNIQUEITEM_ID = C.UNIQUEITEM_ID "
        + (!columns[22] && !columns[23] ? " " : "       left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID ")
        + (!columns[27] && !columns[28] ? " " : "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID ")
        + (!columns[29] && !columns[30] ? " " : "        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID ")
        + (columns[33] ? "        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID " : " ")
        + "     , UNIQUEITEMFIXEDINFO UIFI "
        + (!columns[31] && !columns[32] ? " " : "        left outer join QUALITYGRADE on UIFI.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID ")
        + " , WEARERTEMPASSIGNMENT WTA "
        + " , PRODUCT, SIZEDEFINITION, "
        + "   WEAREREMPLOYMENT E, STATUS , STAY, BUSINESSUNIT, WEARER W where A.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID AND " + "WTA.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and E.WEARER_ID = W.WEARER_ID and ";

    // Each known condition is turned into SQL here and then removed from sc, so getSQLWhere does
    // not add it a second time. A value of 0 or less adds no filter but is still removed.
    SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerID");
    if (co != null) {
      long wiID = ((Long) co.value).longValue();
      if (wiID > 0) {
        sqlStatement = sqlStatement + " E.WEARER_ID = " + wiID;
        // The trailing AND is needed because the fixed WTA link condition follows directly.
        sqlStatement = sqlStatement + " AND ";
      }
      sc.removeCondition(co);
    }

    // Only items whose status code is 20 or 30 are listed.
    sqlStatement = sqlStatement + "WTA.UNIQUEITEM_LINK_ID = A.UNIQUEITEM_ID " + "AND A.STATUS_ID = STATUS.STATUS_ID "
        + "AND (STATUS.CODE = '20' OR STATUS.CODE = '30') " + "AND A.STAY_ID = STAY.STAY_ID "
        + "AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID " + "AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " + "AND A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";

    co = sc.getConditionForField("employmentNr");
    if (co != null) {
      short valueCO = ((Short) co.value).shortValue();
      sqlStatement = sqlStatement + " AND E.SEQUENCENUMBER =  " + valueCO;
      sc.removeCondition(co);
    }

    co = sc.getConditionForField("wearerInventoryID");
    if (co != null) {
      long wiID = ((Long) co.value).longValue();
      if (wiID > 0) {
        sqlStatement = sqlStatement + " AND C.WEARERINVENTORY_ID = " + wiID;
      }
      sc.removeCondition(co);
    }

    co = sc.getConditionForField("productID");
    if (co != null) {
      long prodID = ((Long) co.value).longValue();
      if (prodID > 0) {
        sqlStatement = sqlStatement + " AND PRODUCT.PRODUCT_ID = " + prodID;
      }
      sc.removeCondition(co);
    }

    co = sc.getConditionForField("sizeID");
    if (co != null) {
      long sizeID = ((Long) co.value).longValue();
      if (sizeID > 0) {
        sqlStatement = sqlStatement + " AND SIZEDEFINITION.SIZEDEFINITION_ID = " + sizeID;
      }
      sc.removeCondition(co);
    }

    co = sc.getConditionForField("showOnlyAssigned");
    if (co != null) {
      if (((Boolean) co.value).booleanValue()) {
        // Keeps only assignments that have not been returned yet.
        sqlStatement = sqlStatement + " AND WTA.RETURNFROMWEARERDATE is null ";
      }
      sc.removeCondition(co);
    }

    sqlWhere = getSQLWhere(sc);
    if (sqlWhere != null) {
      sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
    }

    // The fixed column list. The loop below reads these columns in exactly this order, starting at
    // index 1, before any hidden or visible columns.
    String sqlStatement1 = "A.UNIQUEITEM_ID,A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.POOLITEM,A.FINISHINGMETHOD_ID, A.leaseweeks, E.WEAREREMPLOYMENT_ID, C.REPLACEMENTWORKORDERLINE_ID, A.PREVSTATUS_ID, A.PREVSTAY_ID,A.STATUS_ID, A.STAY_ID,  W.CUSTOMER_ID,A.RELATEDCUSTOMER_ID, C.WEARERINVENTORY_ID, BUSINESSUNIT.BUSINESSUNIT_ID, BUSINESSUNIT.CODE, WTA.WEARERTEMPASSIGNMENT_ID,WTA.ISSUETOWEARERDATE, WTA.RETURNFROMWEARERDATE ";
    int i = 0;
    boolean[] extraColumns = getVisibleAdditionalColumns(sc);
    try {
      stmtRCCollection = con.prepareStatement(persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "A.UNIQUEITEM_ID", this));
      doBindRowLoadVariables(stmtRCCollection, sc);
      rs = stmtRCCollection.executeQuery();
      al = new ArrayList();
      // For a count select the list holds a single Long, the count, instead of items.
      if (isCountSelect(sc)) {
        if (rs.next()) {
          al.add(Long.valueOf(rs.getLong(1)));
          return al;
        }
      }
      long id;
      // Index i must advance once per selected column in select order. Every optional branch below
      // either reads a value or increments i.
      while (rs.next()) {
        // ID.
        i = 1;
        id = rs.getLong(i++);
        UniqueItemNonPool obj = new UniqueItemNonPool(id);
        obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));
        obj.setProduct(new Product(rs.getLong(i++)));
        genericLoadInfo(obj.getProduct());//getProduct allready exists
        obj.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
        obj.setPoolItem(rs.getInt(i++));
        id = rs.getLong(i++);
        // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing finishing
        // method from id 0.
        if (rs.wasNull()) {
          obj.setFinishingMethod(null);
        } else {
          obj.setFinishingMethod(new FinishingMethod(id));
        }
        int leaseWeeks = rs.getInt(i++);
        if (!rs.wasNull()) {
          obj.setLeaseWeeks(leaseWeeks);
        } else {
          obj.setLeaseWeeks(null);
        }
        obj.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
        long prevStatusID;

        id = rs.getLong(i++);
        if (rs.wasNull()) {
          obj.setReplacementWorkOrderLine(null);
        } else {
          obj.setReplacementWorkOrderLine(new WorkOrderLine(id));
        }
        // PrevStatus / Set null if it was saved as null.
        prevStatusID = rs.getLong(i++);
        if (rs.wasNull()) {
          obj.setPrevStatus(null);
        } else {
          obj.setPrevStatus(new Status(prevStatusID));
        }
        // PrevStay / Set null if it was saved as null.
        prevStatusID = rs.getLong(i++);
        if (rs.wasNull()) {
          obj.setPrevStay(null);
        } else {
          obj.setPrevStay(new Stay(prevStatusID));
        }
        // Status.
        obj.setStatus(new Status(rs.getLong(i++)));
        // Stay.
        obj.setStay(new Stay(rs.getLong(i++)));

        // The customer column is always read here, even when isBNL is false, so the index stays
        // aligned.
        long custID = rs.getLong(i++);
        // BNL Specific
        if (isBNL()) {
          // The lookup uses today's date. -1 is passed when the item has no finishing method.
          ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), custID, obj.getProduct().getID(), obj.getSizeDefinition().getID(), obj
              .getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1);
          if (plpc != null) {
            obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
          }
        }

        long id23;
        // RelatedCustomer. Set null if it was saved as null.
        id23 = rs.getLong(i++);
        if (rs.wasNull()) {
          obj.setRelatedCustomer(null);
        } else {
          obj.setRelatedCustomer(new Customer(id23));
        }

        obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
        obj.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
        obj.getBusinessUnit().setCode(rs.getString(i++));
        obj.setWearerTempAssignment(new WearerTempAssignment(rs.getLong(i++)));
        obj.getWearerTempAssignment().setIssueToWearerDate(rs.getTimestamp(i++));
        obj.getWearerTempAssignment().setReturnFromWearerDate(rs.getTimestamp(i++));

        // hidden
        if (extraColumns[0]) {
          // The business unit id is read and discarded only to advance the index.
          rs.getLong(i++);
        }
        if (extraColumns[1]) {
          long id1 = rs.getLong(i++);
          if (!rs.wasNull()) {
            // QualityGrade is set only when the id is not NULL. Columns 31 and 32 depend on this
            // to decide whether to read or skip.
            obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id1));
          }
        }

        // Primary ID.
        if (columns[0]) {
          obj.setPrimaryID(rs.getString(i++));
        }

        // Product Code.
        if (columns[1]) {
          obj.getProduct().setCode(rs.getString(i++));
        }
        // Size Code.
        if (columns[2]) {
          obj.getSizeDefinition().setCode(rs.getString(i++));
        }

        // Product Description.
        if (columns[3]) {
          DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
          ArrayList descr = new ArrayList();
          descr.add(dob);
          obj.getProduct().setAllDescriptions(descr);
        }

        // Issue to wearer (current).
        if (columns[4]) {
          // When this column is visible, it overwrites the issue date already set from
          // WTA.ISSUETOWEARERDATE.
          obj.getWearerTempAssignment().setIssueToWearerDate(rs.getTimestamp(i++));
        }

        // Last issue date.
        if (columns[5]) {
          obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
        }

        // Return from wearer (current).
        if (columns[6]) {
          obj.getWearerTempAssignment().setReturnFromWearerDate(rs.getTimestamp(i++));
        }

        // Flags.
        if (columns[7]) {

          // Flags are loaded by separate queries for each row, not from the result set, so i does
          // not move.
          obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
          obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));

        }

        // Active flags.
        if (columns[8]) {
          // Skips a second load when column 7 already filled both lists.
          if (obj.getAllUniqueItemActiveFlags() == null && obj.getAllUniqueItemFlags() == null) {
            obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
            obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));
          }
        }

        // Size Description.
        if (columns[9]) {
          DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
          ArrayList descr = new ArrayList();
          descr.add(dob);
          obj.getSizeDefinition().setAllDescriptions(descr);
        }

        // Businessunit code.
        if (columns[10]) {
          obj.getBusinessUnit().setCode(rs.getString(i++));
        }

        // Businessunit name.
        if (columns[11]) {
          obj.getBusinessUnit().setDescription(rs.getString(i++));
        }

        // Wash total.
        if (columns[12]) {
          obj.setWashesTotal(rs.getInt(i++));
        }

        // Repair total.
        if (columns[13]) {
          obj.setRepairsTotal(rs.getInt(i++));
        }

        // Rewash total.
        if (columns[14]) {
          obj.setRewashTotal(rs.getInt(i++));
        }

        // Last inscan date.
        if (columns[15]) {
          obj.setLastInScanDate(rs.getTimestamp(i++));
        }

        // Last outscan date.
        if (columns[16]) {
          obj.setLastOutScanDate(rs.getTimestamp(i++));
        }

        // Last scan date.
        if (columns[17]) {
          obj.setLastScanDate(rs.getTimestamp(i++));
        }

        // Item info update date.
        if (columns[18]) {
          obj.setItemInfoUpdateDate(rs.getDate(i++));
        }

        // Status code.
        if (columns[19]) {
          obj.getStatus().setCode(rs.getString(i++));
        }

        // Status name.
        if (columns[20]) {
          DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
          ArrayList descr = new ArrayList();
          descr.add(dob);
          obj.getStatus().setAllDescriptions(descr);
        }

        // Status change date.
        if (columns[21]) {
          obj.setStatusChangeDate(rs.getTimestamp(i++));
        }

        // PreviousStatus code.
        if (columns[22]) {
          if (obj.getPrevStatus() != null) {
            obj.getPrevStatus().setCode(rs.getString(i++));
          } else {
            // The column is still in the result set when there is no previous status. Skipping it
            // keeps the following columns aligned.
            i++;
          }
        }

        // PreviousStatus name.
        if (columns[23]) {
          if (obj.getPrevStatus() != null) {
            DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
            ArrayList descr = new ArrayList();
            descr.add(dob);
            obj.getPrevStatus().setAllDescriptions(descr);
          } else {
            i++;
          }
        }

        // Stay code.
        if (columns[24]) {
          obj.getStay().setStayNr(rs.getInt(i++));
        }

        // Stay name.
        if (columns[25]) {
          DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
          ArrayList descr = new ArrayList();
          descr.add(dob);
          obj.getStay().setAllDescriptions(descr);
        }

        // Stay change date.
        if (columns[26]) {
          obj.setStayChangeDate(rs.getTimestamp(i++));
        }

        // PreviousStay code.
        if (columns[27]) {
          if (obj.getPrevStay() != null) {
            obj.getPrevStay().setStayNr(rs.getInt(i++));
          } else {
            i++;
          }
        }

        // PreviousStay name.
        if (columns[28]) {
          if (obj.getPrevStay() != null) {
            DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
            ArrayList descr = new ArrayList();
            descr.add(dob);
            obj.getPrevStay().setAllDescriptions(descr);
          } else {
            i++;
          }
        }

        // FinishingMethod code.
        if (columns[29]) {
          if (obj.getFinishingMethod() != null) {
            obj.getFinishingMethod().setCode(rs.getString(i++));
          } else {
            i++;
          }
        }

        // Finishingmethod name.
        if (columns[30]) {
          if (obj.getFinishingMethod() != null) {
            DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
            ArrayList descr = new ArrayList();
            descr.add(dob);
            obj.getFinishingMethod().setAllDescriptions(descr);
          } else {
            i++;
          }
        }

        // Quality grade code.
        if (columns[31]) {
          if (obj.getUniqueItemFixedInfo().getQualityGrade() != null) {
            obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
          } else {
            i++;
          }
        }

        // Quality grade name.
        if (columns[32]) {
          if (obj.getUniqueItemFixedInfo().getQualityGrade() != null) {
            DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
            ArrayList descr = new ArrayList();
            descr.add(dob);
            obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
          } else {
            i++;
          }
        }

        // SecondaryID.
        if (columns[33]) {
          obj.setSecondaryID(rs.getString(i++));
        }

        // Last changed by.
        if (columns[34]) {
          obj.setSystemUserID(rs.getLong(i++));
        }

        // Last changed on.
        if (columns[35]) {
          obj.setTimestamp(rs.getTimestamp(i++));
        }

        al.add(obj);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      // On SQLException the list built so far is returned. It is null if the failure happened
      // before the query ran.
      return al;
    } finally {
      // stopCaching runs on every exit, including the early count return and the error path.
      Transaction.stopCaching();
      DbUtils.close(rs, stmtRCCollection);
    }
    return al;

  }

  /**
   * True when the configured company short name matches the BNL customer code, ignoring case.
   */
  private boolean isBNL() {
    return CustomerCode.BNL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
  }
}
