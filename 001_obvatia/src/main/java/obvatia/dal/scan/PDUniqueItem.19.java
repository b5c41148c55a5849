package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Repository for unique-item counts. Every query borrows the connection of the current
 * Transaction, so only statements and result sets are closed here and the connection is left open.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private IPDBusinessUnit pdBusinessUnit;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public int getNoOfRepairPointers(long uniqueItemID, long flagID) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            con = Transaction.getConnection();
            sqlStatement = "select count (*) from repairpointer rp where rp.uniqueitem_id = ? and rp.flag_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, flagID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            // Only the statement is closed. The connection belongs to the Transaction and stays
            // open.
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean isPrintNameLabelOnEmblemTemplateLevel(long productID, long sizeDefinitionID, long wearerEmploymentID)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {
            con = Transaction.getConnection();

            // The left outer join keeps a wearer-inventory row even without an emblem template,
            // and PRINTNAMELABEL then reads as null, which counts as "print".
            sqlStatement = "SELECT PRINTNAMELABEL FROM WEARERINVENTORY W "
                    + "left outer join EMBLEMTEMPLATE E on W.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID "
                            + " WHERE W.PRODUCT_ID = ? AND W.SIZEDEFINITION_ID = ? "
                    + "AND W.WEAREREMPLOYMENT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, sizeDefinitionID);
            stmt.setLong(3, wearerEmploymentID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                rs.getString(1);
                if (rs.getString(1) != null) {
                    if ("N".equals(rs.getString(1))) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    @Override
    public ArrayList getExpectedUniqueItems(Date dateOfNextDelivery, long customerID,
            long departmentID, long routeID,
            boolean showAllInOutscanSortBatch,
            String batchNumber, long processingBusinessUnitID, long processingPlantDepartmentID,
            long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection,
            boolean isGarmentBatchSort) throws ServerArchipelException {

        ArrayList arrayWithAllProducts = null;
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlWhere;
        String sqlColumns;
        String sqlTables;
        String sqlWhereAddition;
        Hashtable<Product, int[]> expectedProducts = new Hashtable<>();
        // With the internal-calculation module the business-unit filters test both the processing
        // BU and the internal-processing BU. Without it, only UNIQUEITEM.BUSINESSUNIT_ID is
        // compared.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
        // -1 means no internal plant. It later drives the plantDepartmentSelection default and the
        // sorted-batch plant filter.
        long internalPlantID = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitID) : -1;

        // Find the route control of the route on the delivery date
        long rcID = -1;

        // rcID stays -1 when no route is given, and the route-based query parts are then never
        // added or bound.
        if (routeID != -1) {
            rcID = HelperService.getIDByCode("ROUTECONTROL",
                    "ROUTECONTROL_ID",
                    "ROUTE_ID",
                    routeID,
                    "DRIVINGDATE",
                    dateOfNextDelivery);
        }

        long statusPackingNoteInProgress = -1;
        // A failed status lookup is only logged. The value stays -1 and is still bound below, so
        // packing-note subqueries then match no in-progress note.
        try {
            statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
        }

        long statusPackingNoteFinalized = -1;
        try {
            statusPackingNoteFinalized = appServerCache.getStatusID("PN", "30", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
        }

        // Each setting switches optional SQL fragments. Every fragment added has a matching bind
        // step further down that must stay in the same order.
        int ssINCLUDEINSCANPOOLINCC = getIntValueForSystemSetting("INCLUDEINSCANPOOLINCC");
        int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
        int compCheckOnUnique = getIntValueForSystemSetting("COMPCHECKNONUNIQUE");
        int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
        int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");

        boolean hasCLEANROOMBATCHES = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);

        int numberOfWantedStays = 0;
        long[] expectedStaysID = null;

        // Slot layout of the per-product counts. 0-2 are inscan, repair and rewash stays, 3 is
        // late, 4 is the stay from getStayID(1, 10), and the trailing zeros are slots that later
        // sections fill: 5 preparing, 6 being delivered / clean count, 7 collected. With a batch
        // number, 8-10 hold the no-delivery counts. The array length fixes numberOfWantedStays: 11
        // with a batch number, 8 without.
        if ((batchNumber != null) && ! batchNumber.isEmpty()) {
          expectedStaysID = new long[] {
              getStayInscanID(),
              getStayRepairID(),
              getStayRewashID(),
              getStayLateID(),
              appServerCache.getStayID(1, 10, this.getSession().getLocale()),
              0,
              0,
              0,
              0,
              0,
              0
          };
        } else {
          expectedStaysID = new long[] {
              getStayInscanID(),
              getStayRepairID(),
              getStayRewashID(),
              getStayLateID(),
              appServerCache.getStayID(1, 10, this.getSession().getLocale()),
              0,
              0,
              0
          };
        }

        numberOfWantedStays = expectedStaysID.length;

        int[] nrsOfItems = null;

        // Setting value 1 excludes stay number 37 from the "preparing" query.
        boolean skipDepositStockItems = ((depositStockInCc == 1) ? true : false);

        Date today = new Date(System.currentTimeMillis());

        // Only items scanned in on or after this date are counted. For example,
        // MAXCOMPLETENESSDAYS = 14 on the 20th gives the 6th. Items with no inscan date (null or
        // 01/01/0001) are always kept.
        Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today, -maxCompletenessDays);

        int dayNo = 0;

        // dayNo stays 0 when no delivery date is given, and is then bound as the
        // CUSTOMERDELIVERYDAY day.
        if (dateOfNextDelivery != null)  {
            dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);
        }

        // A processing BU of 0 or below falls back to the session's current business unit for all
        // BU filters. The sorted-batch query further down binds processingBusinessUnitID as passed
        // instead.
        long businessUnitId = (processingBusinessUnitID > 0) ? processingBusinessUnitID : getSession().getCurrentBusinessUnit().getID();

        // Check setting for delivery determination
        int deliveryDateDetermination = -1;
        try {
          deliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
        }
        // The customer-delivery-day filter is skipped only when DELIVERYDETERMINATION is exactly
        // 1. A failed read leaves -1, so the filter stays on.
        boolean checkOnCustomerDeliveryScheme = (deliveryDateDetermination == 1) ? false : true;

        //Used for CleanroombatchCustomer and customerid ...
        String sqlPoolWhere = "";
        String sqlPoolTables = "";

        try {
            String sqlStatement = null;

            // --- 1 --- Build statement to fill expectedProducts with piece expected for customerID, depID or routeID
            sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, COUNT(UNIQUEITEM.UNIQUEITEM_ID) noIN \n";
            // Comma join with PRODUCT_DESC kept as an outer join, so products without a
            // description in the session language still count, with a null description.
            sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC ON \n" +
                        "              (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n" +
                        "     , UNIQUEITEM \n";

            // The pool query shares the column and table list up to this point, but gets its own
            // WHERE clause built from the unfiltered base.
            sqlPoolTables = sqlTables;

            sqlWhere = " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID \n"  +
                       "       and UNIQUEITEM.POOLITEM = ? \n";

            sqlPoolWhere = sqlWhere;

            if (hasInternalCalc) {
              // When internalBusinessUnitID is -1 the two BU tests are joined with OR, otherwise
              // with AND. In both cases two placeholders exist and both are bound, with
              // businessUnitId used for the second when no internal BU is given. This clause
              // references WEARER, which only the customer, department and route branches add to
              // FROM.
              sqlWhere = sqlWhere +
                         "       AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                         "                   FROM customeractivities ca, productgroup pg \n" +
                         "                   WHERE ca.customer_id = WEARER.CUSTOMER_ID \n" +
                         "                         AND ca.activity_id = pg.activity_id \n" +
                         "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n" +
                         "  AND ca.processbusinessunit_id = ? " + ((internalBusinessUnitID != -1) ? "  AND " : " OR ") + " ca.internalprocessingbu_id = ? " + "\n ) \n";
            }
            else {
              sqlWhere = sqlWhere + "       AND UNIQUEITEM.BUSINESSUNIT_ID = ? \n";
            }

            // Placeholder order in this addition: two status ids, the minimum inscan date, then
            // the flag start date. Items with a flag excluded from the completeness check that has
            // already started are left out.
            sqlWhereAddition =
                     "       AND UNIQUEITEM.STATUS_ID in ( ?,  ?) \n" +
                     "       AND (UNIQUEITEM.LASTINSCANDATE >= ? OR nvl(UNIQUEITEM.LASTINSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) \n" +
                     "       and not exists (SELECT Z.UNIQUEITEM_ID FROM UNIQUEITEMFLAG Z, flag fl WHERE z.flag_id = fl.flag_id \n" +
                "                       and fl.includeincompletnesscheck = 'N' and Z.STARTDATE <= ? and z.uniqueitem_id = UNIQUEITEM.UNIQUEITEM_ID) \n";
            sqlWhere = sqlWhere + sqlWhereAddition;

            // The pool WHERE clause puts "cb.businessunit_id = ?" before the shared addition. The
            // pool bind sequence below therefore binds businessUnitId right after the pool-item
            // value.
            sqlPoolWhere = sqlPoolWhere + " and cb.businessunit_id =? " + sqlWhereAddition;

            // Only the first non -1 of customer, department and route is applied. The bind blocks
            // below test the same order and must stay in step.
            if (customerID != -1) {
              sqlTables = sqlTables + "     , UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER";

              sqlWhere = sqlWhere +
                      "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                      "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n" +
                      "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n" +
                      "       AND WEARER.CUSTOMER_ID = ? \n" +
                      ((checkOnCustomerDeliveryScheme == true) ?
                      "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = WEARER.CUSTOMER_ID \n" +
                      "   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n" : "") +
                      "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
                      "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) ";
            } else if (departmentID != -1) {
              sqlTables = sqlTables +
                      ", UNIQUEITEMNONPOOL \n" +
                      ", WEAREREMPLOYMENT left outer join flag f2 on f2.flag_id = WEAREREMPLOYMENT.flag_id and f2.includeincompletnesscheck = 'N' " +
                      "\n, WEARER left outer join flag f1 on f1.flag_id = WEARER.flag_id and f1.includeincompletnesscheck = 'N' " +
                      "\n, DISTRIBUTIONPOINT, DEPARTMENT \n";

              sqlWhere = sqlWhere + 
                      "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                      "        AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n" +
                      "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n" +
                      "       AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n" +
                      "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n" +
                      "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                      ((checkOnCustomerDeliveryScheme == true) ?
                      "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = DEPARTMENT.CUSTOMER_ID \n" +
                      "   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n" : "") +
                      "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
                      "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) \n" ;
              } else if (routeID != -1) {
                sqlTables = sqlTables + ", UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER \n";

                // A wearer is on the route if a stop of the route control is for the wearer's
                // customer, and either the route stop has no delivery point or that point matches
                // the wearer's locker or the employment's delivery point. The stop statuses are
                // bound as 0 and 3.
                sqlWhere = sqlWhere +
                           "        and exists (\n" +
                           "        select 1 from STOP\n" +
                           "         LEFT outer JOIN(ROUTESTOP\n" +
                           "         LEFT OUTER JOIN DELIVERYPOINT\n" +
                           "         ON ROUTESTOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID) ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, CUSTOMER\n" +
                           "        WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\n" +
                           "        and WEARER.CUSTOMER_ID=CUSTOMER.CUSTOMER_ID\n" +
                           "        and (nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 OR\n" +
                           "         (( select locker.DELIVERYPOINT_ID from locker where locker.locker_id = WEAREREMPLOYMENT.locker_id)  = ROUTESTOP.DELIVERYPOINT_ID) OR\n" +
                           "         WEAREREMPLOYMENT.DELIVERYPOINT_ID = ROUTESTOP.DELIVERYPOINT_ID)\n" +
                           "         AND STOP.ROUTECONTROL_ID = ? \n" +
                           "         AND STOP.STATUS IN (?,?) ) \n" +
                           "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                           "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n" +
                           "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n" +
                           ((checkOnCustomerDeliveryScheme == true) ?
                           "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = WEARER.CUSTOMER_ID \n"  +
                           "   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n" : "") +
                           "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
                           "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) \n" ;
                }

            String groupBy = " group by PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION ";

            // The stay-loop query adds a planned delivery date limit and a single stay. Both
            // placeholders are bound last, in that order.
            sqlStatement = sqlColumns + sqlTables + sqlWhere +
                           " AND UNIQUEITEM.PLANNEDDELIVERYDATE <= ? " +
                           " AND UNIQUEITEM.STAY_ID = ? ";

            // The late-pieces query omits the planned delivery date limit, so late items are
            // counted regardless of when they were planned.
            String sqlStatementLatePieces = sqlColumns + sqlTables + sqlWhere;

            //Substract wanted stays with or without batch number
            int substractWantedStays = ((batchNumber != null) && ! batchNumber.isEmpty()) ? 6 : 3;

            // When clean-room pool items are included, the pool query comes first in the UNION
            // ALL. Its parameters are therefore bound before those of the regular query.
            if (hasCLEANROOMBATCHES && (ssINCLUDEINSCANPOOLINCC == 1)) {
                    sqlPoolTables = sqlPoolTables + ", CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CRBC, CLEANROOMBATCHCUSTOMER CC ";
                    // CB.BATCHSTATUS is bound with 10, 3 and 2 to exclude those batch states.
                    // CC.DELIVERYDATE is limited by the delivery date.
                    sqlPoolWhere = sqlPoolWhere + "  and UNIQUEITEM.STAY_ID = ? and CB.CLEANROOMBATCH_ID = CRBC.CLEANROOMBATCH_ID and CRBC.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID "
                                                + "and CRBC.CLEANROOMBATCHCUSTOMER_ID = CC.CLEANROOMBATCHCUSTOMER_ID and UNIQUEITEM.DISTRIBUTIONPOINT_ID = CC.DISTRIBUTIONPOINT_LINK_ID "
                                                +"and CRBC.INSCANRECORD_ID is not null and CC.DELIVERYDATE <= ? and CB.BATCHSTATUS not in (?, ?, ?) ";

                    //Now to know if is by customer or departmentID or routeID
                    if (customerID != -1) {
                          sqlPoolWhere = sqlPoolWhere + " and CC.DISTRIBUTIONPOINT_LINK_ID in ( select DP.DISTRIBUTIONPOINT_ID from DEPARTMENT DT, DISTRIBUTIONPOINT DP where DT.DEPARTMENT_ID = DP.DEPARTMENT_ID and DT.CUSTOMER_ID = ?)";
                    } else if (departmentID != -1) {
                          sqlPoolWhere = sqlPoolWhere + " and CC.DISTRIBUTIONPOINT_LINK_ID in (  select DP.DISTRIBUTIONPOINT_ID from DEPARTMENT DT, DISTRIBUTIONPOINT DP where DT.DEPARTMENT_ID = DP.DEPARTMENT_ID and DP.DEPARTMENT_ID = ?)";
                    } else if (routeID != -1) {
                          sqlPoolWhere = sqlPoolWhere + " and exists (select 1 "
                          + "                  from ROUTECONTROL      RC, "
                          + "                       STOP              ST, "
                          + "                       CUSTOMER          C, "
                          + "                       DEPARTMENT        DT, "
                          + "                       DISTRIBUTIONPOINT DP "
                          + "                 where RC.ROUTE_ID = CC.DELIVERYROUTE_ID "
                          + "                   and RC.DRIVINGDATE >= CC.DELIVERYDATE "
                          + "                   and ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                          + "                   and ST.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
                          + "                   and DT.CUSTOMER_ID = C.CUSTOMER_ID "
                          + "                   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID "
                          + "                   and DP.DISTRIBUTIONPOINT_ID = CC.DISTRIBUTIONPOINT_LINK_ID "
                          + "                   and ST.STATUS in (?, ?) "
                          + "                   and NVL(ST.DELIVERYPOINT_ID, DP.DELIVERYPOINT_ID) = DP.DELIVERYPOINT_ID "
                          + "                   and RC.ROUTECONTROL_ID = ?) ";
                          }

                        String sqlQueryForPool = sqlColumns + sqlPoolTables + sqlPoolWhere +  groupBy;

                        // The outer query sums the pool and non-pool counts per product. UNION ALL
                        // keeps equal counts from both sides instead of merging them.
                        String sqlTotalQuery = "SELECT TT.PRODUCT_ID, TT.CODE, TT.DESCRIPTION, sum(TT.NOIN) from ( " + sqlQueryForPool + " union all " + sqlStatement + groupBy + " ) TT group by TT.PRODUCT_ID, TT.CODE, TT.DESCRIPTION";
                        stmt = con.prepareStatement(sqlTotalQuery);

            } else {
                stmt = con.prepareStatement(sqlStatement + groupBy);
            }

            // The same prepared statement is re-bound and executed once per stay. Every
            // placeholder is set again on each pass.
            for (int crtStay = 0; crtStay < numberOfWantedStays - substractWantedStays; crtStay++) {
              //The late stay (index 3) is counted separately below
              if (crtStay != 3) {
                int index = 1;

                //Parameters of the clean room batch pool query
                if (hasCLEANROOMBATCHES && (ssINCLUDEINSCANPOOLINCC == 1)) {
                    // Pool-query parameters, in placeholder order: language, pool item 1, pool BU,
                    // statuses, inscan date, flag date, stay, CC delivery date, the three batch
                    // statuses, then the selection values.
                    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                    stmt.setInt(index++, 1);
                    stmt.setLong(index++, businessUnitId);

                    // For slot 4 without the LSTCUSTOM module, both status placeholders get the
                    // assigned status. Otherwise the pair is in-circulation plus assigned.
                    if ((crtStay == 4) && (!systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM))) {
                      stmt.setLong(index++, getStatusAssignedID());
                    } else {
                        stmt.setLong(index++, getStatusInCirculationID());
                    }
                    stmt.setLong(index++, getStatusAssignedID());
                    stmt.setDate(index++, minimumInscanDate);

                    // This date fills the flag start-date placeholder of the shared addition.
                    stmt.setDate(index++, dateOfNextDelivery);
                    stmt.setLong(index++, expectedStaysID[crtStay]);
                    stmt.setDate(index++, dateOfNextDelivery);
                    //Cc status
                    stmt.setInt(index++, 10);
                    stmt.setInt(index++, 3);
                    stmt.setInt(index++, 2);
                    if (customerID != -1) {
                        stmt.setLong(index++, customerID);
                    }
                    else if (departmentID != -1) {
                        stmt.setLong(index++, departmentID);
                    }
                    else if (routeID != -1) {
                        stmt.setInt(index++, 0);
                        stmt.setInt(index++, 3);
                        stmt.setLong(index++, rcID);
                    }
                }

                // Parameters of the regular query start here. With no pool part, index is still 1
                // at this point.
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                stmt.setInt(index++, 2); //POOL ITEM = 2
                if (hasInternalCalc) {
                  stmt.setLong(index++, businessUnitId);
                  stmt.setLong(index++, (internalBusinessUnitID != -1) ? internalBusinessUnitID : businessUnitId);
                }
                else {
                  stmt.setLong(index++, businessUnitId);
                }

                if ((crtStay == 4) && (!systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM))) {
                  stmt.setLong(index++, getStatusAssignedID());
                }
                else {
                  stmt.setLong(index++, getStatusInCirculationID());
                }
                stmt.setLong(index++, getStatusAssignedID());

                stmt.setDate(index++, minimumInscanDate);

                // This binds the flag start date in the shared addition. The two dates inside each
                // selection branch below bind the wearer and employment flag start dates.
                stmt.setDate(index++, dateOfNextDelivery);

                if (customerID != -1) {
                  stmt.setLong(index++, customerID);
                  if (checkOnCustomerDeliveryScheme == true) {
                    stmt.setInt(index++, dayNo);
                  }
                  stmt.setDate(index++, dateOfNextDelivery);
                  stmt.setDate(index++, dateOfNextDelivery);
                }
                else if (departmentID != -1) {
                  stmt.setLong(index++, departmentID);
                  if (checkOnCustomerDeliveryScheme == true) {
                    stmt.setInt(index++, dayNo);
                  }
                  stmt.setDate(index++, dateOfNextDelivery);
                  stmt.setDate(index++, dateOfNextDelivery);
                }
                else if (routeID != -1) {
                  // The route-branch order (route control, then statuses 0 and 3, then day)
                  // follows the EXISTS subquery, which precedes the delivery-day clause in the
                  // SQL.
                  stmt.setLong(index++, rcID);
                  stmt.setInt(index++, 0);
                  stmt.setInt(index++, 3);
                  if (checkOnCustomerDeliveryScheme == true) {
                    stmt.setInt(index++, dayNo);
                  }
                  stmt.setDate(index++, dateOfNextDelivery);
                  stmt.setDate(index++, dateOfNextDelivery);
                }

                // These two bind the planned delivery date limit and the stay added last to
                // sqlStatement.
                stmt.setDate(index++, dateOfNextDelivery);

                stmt.setLong(index++, expectedStaysID[crtStay]);

                rs = stmt.executeQuery();

                countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
              }
            }

            // --- 2 --- Late pieces
            final int CRTSTAY = 3;
            // The statement must be closed before re-preparing, because stmt is reassigned.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatementLatePieces + " AND UNIQUEITEM.STAY_ID = ? " + groupBy);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setInt(index++, 2); //POOL ITEM = 2

            if (hasInternalCalc) {
              stmt.setLong(index++, businessUnitId);
              stmt.setLong(index++, (internalBusinessUnitID != -1) ? internalBusinessUnitID : businessUnitId);
            }
            else {
              stmt.setLong(index++, businessUnitId);
            }

            // Unlike the loop, the late query always binds the in-circulation/assigned status
            // pair, with no slot-4 exception.
            stmt.setLong(index++, getStatusInCirculationID());
            stmt.setLong(index++, getStatusAssignedID());
            stmt.setDate(index++, minimumInscanDate);
            stmt.setDate(index++, dateOfNextDelivery);

            if (customerID != -1) {
              stmt.setLong(index++, customerID);
              if (checkOnCustomerDeliveryScheme == true) {
                stmt.setInt(index++, dayNo);
              }
              stmt.setDate(index++, dateOfNextDelivery);
              stmt.setDate(index++, dateOfNextDelivery);
            }
            else if (departmentID != -1) {
              stmt.setLong(index++, departmentID);
              if (checkOnCustomerDeliveryScheme == true) {
                stmt.setInt(index++, dayNo);
              }
              stmt.setDate(index++, dateOfNextDelivery);
              stmt.setDate(index++, dateOfNextDelivery);
            }
            else if (routeID != -1) {
              stmt.setLong(index++, rcID);
              stmt.setInt(index++, 0);
              stmt.setInt(index++, 3);
              if (checkOnCustomerDeliveryScheme == true) {
                stmt.setInt(index++, dayNo);
              }
              stmt.setDate(index++, dateOfNextDelivery);
              stmt.setDate(index++, dateOfNextDelivery);
            }

            stmt.setLong(index++, expectedStaysID[CRTSTAY]);

            rs = stmt.executeQuery();

            countNoOfProductsPerWantedStay(rs, expectedProducts, CRTSTAY, numberOfWantedStays);

            // --- 2 --- Build statement to fill expectedProducts with pieces in preparing for customerID or depID or routeID
            DbUtils.close(stmt);

            // Slot 5 counts items in stays of the type bound as 1 with stay number 33 to 99,
            // excluding 36 and, when deposit stock is skipped, 37.
            sqlStatement = sqlColumns +
                           sqlTables + ", STAY " +
                           sqlWhere +
                           "       AND UNIQUEITEM.PLANNEDDELIVERYDATE <= ? \n" +
                           "       AND UNIQUEITEM.STAY_ID = STAY.STAY_ID \n" +
                           "       AND STAY.STAYTYPE = ? \n" +
                           "       AND STAY.STAYNR >= 33 AND STAY.STAYNR <= 99 \n" +
                           "       AND STAY.STAYNR <> 36 \n"
                           + ((skipDepositStockItems == true) ? "       AND STAY.STAYNR <> 37 " : " ");

            // With garment batch sort, items scanned with scan type 0 into a batch whose status is
            // below 4 are left out. Both placeholders come last.
            if (isGarmentBatchSort) {
              sqlStatement = sqlStatement +
                             "   AND NOT EXISTS (SELECT 1 FROM GARMENTBATCHSCAN GBS, GARMENTBATCH GB \n" +
                             "                     WHERE GBS.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                             "                     AND GB.GARMENTBATCH_ID = GBS.GARMENTBATCH_ID \n" +
                             "                     AND GBS.SCANTYPE = ? \n" +
                             "                     AND GB.BATCHSTATUS < ? \n" +
                             ")";
            }

            sqlStatement = sqlStatement + groupBy;

            stmt = con.prepareStatement(sqlStatement);
            int indexN = 1;
            stmt.setLong(indexN++, getSession().getCurrentLanguage().getID());
            stmt.setInt(indexN++, 2); //POOL ITEM = 2
            if (hasInternalCalc) {
              stmt.setLong(indexN++, businessUnitId);
              stmt.setLong(indexN++, (internalBusinessUnitID != -1) ? internalBusinessUnitID : businessUnitId);
            }
            else {
              stmt.setLong(indexN++, businessUnitId);
            }

            stmt.setLong(indexN++, getStatusInCirculationID());
            stmt.setLong(indexN++, getStatusAssignedID());
            stmt.setDate(indexN++, minimumInscanDate);
            stmt.setDate(indexN++, dateOfNextDelivery);

            if (customerID != -1) {
              stmt.setLong(indexN++, customerID);
              if (checkOnCustomerDeliveryScheme == true) {
                stmt.setInt(indexN++, dayNo);
              }
              stmt.setDate(indexN++, dateOfNextDelivery);
              stmt.setDate(indexN++, dateOfNextDelivery);
            }
            else if (departmentID != -1) {
              stmt.setLong(indexN++, departmentID);
              if (checkOnCustomerDeliveryScheme == true) {
                stmt.setInt(indexN++, dayNo);
              }
              stmt.setDate(indexN++, dateOfNextDelivery);
              stmt.setDate(indexN++, dateOfNextDelivery);
            }
            else if (routeID != -1) {
              stmt.setLong(indexN++, rcID);
              stmt.setInt(indexN++, 0);
              stmt.setInt(indexN++, 3);
              if (checkOnCustomerDeliveryScheme == true) {
                stmt.setInt(indexN++, dayNo);
              }
              stmt.setDate(indexN++, dateOfNextDelivery);
              stmt.setDate(indexN++, dateOfNextDelivery);
            }

            // The planned delivery date, then the stay type value 1.
            stmt.setDate(indexN++, dateOfNextDelivery);
            stmt.setInt(indexN++, 1);

            if (isGarmentBatchSort) {
              stmt.setInt(indexN++, 0);
              stmt.setInt(indexN++, 4);
            }

            rs = stmt.executeQuery();

            final int CRTSTAYPREPARING = 5;
            countNoOfProductsPerWantedStay(rs, expectedProducts, CRTSTAYPREPARING, numberOfWantedStays);

            // --- 3 --- Build statement to fill expectedProducts with pieces delivered for customerID or depID or routeID
            stmt.close();

            // The description is read by a scalar subquery, so its language placeholder is the
            // first one in this statement. The GROUP BY therefore lists only id and code.
            sqlColumns = " PRODUCT.PRODUCT_ID, PRODUCT.CODE , (SELECT PRODUCT_DESC.DESCRIPTION FROM PRODUCT_DESC WHERE PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                         "    AND PRODUCT_DESC.LANGUAGE_ID = ?) PRODUCT_DESC_DESCRIPTION , COUNT( UNIQUEITEM.UNIQUEITEM_ID) \n";

            sqlTables = "FROM PRODUCT, DELIVERYSCAN, UNIQUEITEM \n";

            sqlWhere = " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID \n" +
                       "       AND (UNIQUEITEM.STATUS_ID = ? OR UNIQUEITEM.STATUS_ID = ?) \n" +
                       "       AND UNIQUEITEM.STAY_ID = ? \n" +
                       "       AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                       "       and  (DELIVERYSCAN.outscannodelivery = 0 or DELIVERYSCAN.outscannodelivery = 2 )" +
                       "        AND (DELIVERYSCAN.BUSINESSUNIT_ID = ? " +
                       ((hasInternalCalc) ?
                        (((internalBusinessUnitID != -1) ? " AND " : " OR ")) + " DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ?" :
                        "") + " ) \n" +
                       "       AND ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n" +
                       "             (SELECT 0 from DUAL " +
                       "               UNION ALL \n" +
                       "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                       "              WHERE PN2.ORIGIN = 2 \n" +
                       "                    AND PN2.STATUS_ID = ? \n" +
                       "                    AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID \n" +
                       "                    AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.DELIVERYPOINT_LINK_ID \n" +
                       ((customerID == -1) && (departmentID == -1) ? "" : "\t AND PN2.DELIVERYDATE = ? \n") +
                       ((rcID != -1) ? " and pn2.routecontrol_id = ? " : " ") +
                       ") \n" +
                       "           )\n";

            // This SQL comment only mentions the index name, so it has no effect on the query.
            if (customerID != -1) {
              sqlColumns = "SELECT /* --+index(deliveryscan XSP4DELIVERYSCAN) */ \n"+ sqlColumns;

              sqlTables = sqlTables +
              " left outer join UNIQUEITEMNONPOOL " +
              " \t\tjoin WEAREREMPLOYMENT " +
              "\t\t\t\t\tjoin WEARER on WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
              " \t\ton UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
              " on UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID ";

              sqlWhere = sqlWhere +
                         "       AND DELIVERYSCAN.CUSTOMER_LINK_ID = ? \n" +
                         "       AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                         "       AND (DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID or DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID is NULL)" +
                         "        AND coalesce( deliveryscan.planneddeliverydate, to_date('01/01/0001','dd/mm/yyyy') ) <= ? \n" +
                         "                ";
            }
            else if (departmentID != -1) {
              sqlColumns = "SELECT \n"+ sqlColumns;
              sqlTables = sqlTables + " left outer join UNIQUEITEMNONPOOL " +
              "\t\t\tjoin WEAREREMPLOYMENT on UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
              " on UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID, DISTRIBUTIONPOINT ";

              sqlWhere = sqlWhere +
                         "       AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n" +
                         "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n" +
                         "       AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                         "       AND (DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID or DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID is NULL) \n" +
                          "       AND coalesce( DELIVERYSCAN.planneddeliverydate, to_date('01/01/0001','dd/mm/yyyy') ) <= ? \n";
            }
            else if (rcID != -1) {
              sqlColumns = "SELECT "+ sqlColumns;
              sqlTables = sqlTables + ", ROUTECONTROL \n";
              sqlWhere = sqlWhere +
                         "   and exists"+
                     "\n (select 1"+
                     "            from STOP"+
                     "            LEFT outer JOIN(ROUTESTOP"+
                     "            LEFT OUTER JOIN DELIVERYPOINT"+
                     "              ON ROUTESTOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID) ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, CUSTOMER"+
                     "           WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID"+
                     "             and DELIVERYSCAN.Customer_Link_Id = CUSTOMER.CUSTOMER_ID"+
                     "             and (nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 OR"+
                     "                 DELIVERYSCAN.DELIVERYPOINT_LINK_ID ="+
                     "                 ROUTESTOP.DELIVERYPOINT_ID)"+
                     "             AND STOP.ROUTECONTROL_ID = ?"+
                     "             AND STOP.STATUS IN (0, 3))"+
                     "     AND ROUTECONTROL.ROUTECONTROL_ID=DELIVERYSCAN.ROUTECONTROL_ID" +
                     "     AND ROUTECONTROL.DRIVINGDATE <= ? ";
           }

            // When the caller passes selection 0 with internal calculation, an internal plant and
            // no internal plant department, the selection becomes 4 before the filter is built.
            if (hasInternalCalc && (plantDepartmentSelection == 0)) {
              plantDepartmentSelection = (internalPlantID != -1 && internalPlantDepartmentID == -1) ? 4 : plantDepartmentSelection;
            }

            sqlWhere = sqlWhere + getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection);

            sqlStatement = sqlColumns + sqlTables + sqlWhere + " \n  GROUP BY PRODUCT.PRODUCT_ID, PRODUCT.CODE ";

            stmt = con.prepareStatement(sqlStatement);

            indexN = 1;
            stmt.setLong(indexN++, getSession().getCurrentLanguage().getID());
            stmt.setLong(indexN++, getStatusInCirculationID());
            stmt.setLong(indexN++, getStatusAssignedID());
            // Only items in the at-customer stay count as being delivered.
            stmt.setLong(indexN++, getStayAtCustomerID());

            //DELIVERYSCAN.BUSINESSUNIT
            stmt.setLong(indexN++, businessUnitId);
            if (hasInternalCalc)  {
               stmt.setLong(indexN++, (internalBusinessUnitID != -1) ? internalBusinessUnitID : businessUnitId);
            }

            stmt.setLong(indexN++, statusPackingNoteInProgress);

            // These conditions mirror the optional PN2.DELIVERYDATE and PN2.ROUTECONTROL_ID
            // placeholders inside the packing-note subquery, which come before the selection
            // filters.
            if ((customerID != -1) || (departmentID != -1))  {
                stmt.setDate(indexN++, dateOfNextDelivery);
            }

            if (rcID != -1) {
                stmt.setLong(indexN++, rcID);
            }

            if (customerID != -1) {
                stmt.setLong(indexN++, customerID);
                stmt.setDate(indexN++, dateOfNextDelivery);
           } else if (departmentID != -1)  {
                stmt.setLong(indexN++, departmentID);
                stmt.setDate(indexN++, dateOfNextDelivery);
           }
           else if (rcID != -1) {
                stmt.setLong(indexN++, rcID);
                stmt.setDate(indexN++, dateOfNextDelivery);
          }

          // The helper continues from indexN, and its placeholder order must match
          // getSqlForPlantDepartmentFilter called with the same arguments.
          indexN = bindVariablesForPlantDepartmentFilter(stmt, indexN, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, this.getSession().getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();

            final int CRTSTAYBEINGDELIVERED = 6;
            countNoOfProductsPerWantedStay(rs, expectedProducts, CRTSTAYBEINGDELIVERED, numberOfWantedStays);

            // Slots 8-10 exist only when a batch number is given, which is why these calls are
            // guarded by the same test.
            if ((batchNumber != null) && ! batchNumber.isEmpty()) {
              //Create the items with no delivery records to the expected products table
              getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 8, 6);
              getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 9, 5);
              getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 10, 4);
            }

            // --- 4 --- Build statement to fill expectedProducts with pieces divided per CSC / Sort batch between customerID or depID or routeID.

            //If system settings demands for all piece type into incc, add from sorted batches
            if ((compCheckOnUnique == 0) && showAllInOutscanSortBatch) {
              rs.close();
              stmt.close();

              sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(DV.AMOUNT) \n";

              sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC \n" +
                          "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n" +
                          "     , DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT, DEPARTMENT \n";

              sqlWhere = " WHERE PRODUCT.PRODUCT_ID = DV.PRODUCT_ID \n" +
                         "       AND ( nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                         "             (SELECT 0 from DUAL " +
                         "               UNION ALL \n" +
                         "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                         "              WHERE PN2.ORIGIN = 2 \n" +
                         "                    AND PN2.STATUS_ID = ? \n" +
                         "                    AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
                         "                    AND PN2.DELIVERYDATE = ?) \n" +
                         "           ) \n" +
                         "       AND DV.DELIVERYDATE <= ? \n" +
                         "       AND DV.ORIGIN between 2 and 8 \n" +
                         "       and DV.ORIGIN <> 5 \n" +
                         "       AND DV.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n" +
                         "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                         "       AND not (DV.Amount < 0 AND DV.UpdateRentQty = 'Y') \n" +
                         "       and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n";

              sqlWhere = sqlWhere +
                         "       AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                         "                   FROM customeractivities ca, productgroup pg \n" +
                         "                   WHERE ca.customer_id = DEPARTMENT.CUSTOMER_ID \n" +
                         "                         AND ca.activity_id = pg.activity_id \n" +
                         "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n" +
                         "                         AND ca.processbusinessunit_id = ?";

              // The internal-processing BU test is added only with a known internal BU. Its bind
              // is guarded the same way.
              if (hasInternalCalc && (internalBusinessUnitID != -1)) {
                sqlWhere = sqlWhere +
                           "                         AND ca.internalprocessingbu_id = ?";
              }

              sqlWhere = sqlWhere + ") \n";

              if (customerID != -1) {
                sqlWhere = sqlWhere +
                           "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
              }
              else if (departmentID != -1) {
                sqlWhere = sqlWhere +
                           "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
              }
              else if (routeID != -1) {
                // In this section the route filter uses routeID directly through ROUTESTOP, not
                // the route control.
                sqlWhere = sqlWhere +
                           "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ? ) \n";
              }

              sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;

              stmt = con.prepareStatement(sqlStatement);

              indexN = 1;
              stmt.setLong(indexN++, getSession().getCurrentLanguage().getID());
              stmt.setLong(indexN++, statusPackingNoteInProgress);
              stmt.setDate(indexN++, dateOfNextDelivery);
              stmt.setDate(indexN++, dateOfNextDelivery);

              stmt.setLong(indexN++, businessUnitId);
              if (hasInternalCalc && (internalBusinessUnitID != -1)) {
                stmt.setLong(indexN++, internalBusinessUnitID);
              }

              if (customerID != -1) {
                stmt.setLong(indexN++, customerID);
              }
              else if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
              }
              else if (routeID != -1) {
                stmt.setLong(indexN++, routeID);
              }

              rs = stmt.executeQuery();

              final int CRTSTAYCOLLECTED = 7;
              countNoOfProductsPerWantedStay(rs, expectedProducts, CRTSTAYCOLLECTED, numberOfWantedStays);

              rs.close();
              stmt.close();

              //Retrieve standard deliveries not yet on a finalized packing note
              int day_id = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);

              sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(SVA.amount) \n";
              sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC " +
                          "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n" +
                          "     , standarddeliveryamount SVA, standarddeliveryline SVL, standarddelivery SV \n" +
                          "     , PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT \n";
              sqlWhere = "where svl.Productlistperdistribpoint_Id = PD.PRODUCTLISTPERDISTRIBPOINT_ID \n" +
                         "      AND PD.DISTRIBUTIONPOINT_ID = SV.distributionpoint_id \n" +
                         "      AND SVA.STANDARDDELIVERYLINE_ID = SVL.STANDARDDELIVERYLINE_ID \n" +
                         "      AND SVL.STANDARDDELIVERY_ID = SV.STANDARDDELIVERY_ID \n" +
                         "      AND SV.distributionpoint_id = DISTRIBUTIONPOINT.distributionpoint_id \n" +
                         "      AND SVA.Day_Id = ? \n" +
                         "      AND PD.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                         "      AND NOT exists (select 1 from packingnote PN ,Packingnoteline PNL \n" +
                         "                      where PNL.Product_Id = PD.PRODUCT_ID \n" +
                         "                            AND PNL.STANDARDAMOUNT > 0 \n" +
                         "                            AND PNL.Packingnote_Id = PN.Packingnote_Id \n" +
                         "                            AND PN.STATUS_ID = ? \n" +
                         "                            AND PN.Deliverydate <= ? \n" +
                         "                            AND PN.Distributionpoint_Id = SV.Distributionpoint_Id \n" +
                         "                      ) \n";

              if (customerID != -1) {
                sqlTables = sqlTables + ", DEPARTMENT \n";
                sqlWhere = sqlWhere + "      and DISTRIBUTIONPOINT.department_id = DEPARTMENT.department_id \n" +
                           "      and DEPARTMENT.customer_id = ? \n";

              }
              else if (departmentID != -1) {
                sqlWhere = sqlWhere + "      and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
              }
              else if (routeID != -1) {
                sqlTables = sqlTables + ", DEPARTMENT \n";
                sqlWhere = sqlWhere + "      AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                           "      AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
              }

              sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;

              stmt = con.prepareStatement(sqlStatement);

              indexN = 1;
              stmt.setLong(indexN++, getSession().getCurrentLanguage().getID());
              stmt.setInt(indexN++, day_id);
              stmt.setLong(indexN++, statusPackingNoteFinalized);
              stmt.setDate(indexN++, dateOfNextDelivery);

              if (customerID != -1) {
                stmt.setLong(indexN++, customerID);
              }
              else if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
              }
              else if (routeID != -1) {
                stmt.setLong(indexN++, routeID);
              }
              rs = stmt.executeQuery();
              countNoOfProductsPerWantedStay(rs, expectedProducts, CRTSTAYCOLLECTED, numberOfWantedStays);
            }

            // Setting value 0 counts all sorted variations. Value 2 counts only soil-count subtype
            // 7, which is bound below.
            if ((compCheckOnUnique == 0) || (compCheckOnUnique == 2)) {
              // --- 4 --- Build statement to fill expectedProducts with pieces divided per CSC / Sort batch
              // between customerID or depID or routeID.
              rs.close();
              stmt.close();

              sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(DV.AMOUNT) \n";

              sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC " +
                          "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ?) \n" +
                          "     , DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT, DEPARTMENT \n";

              sqlWhere = " WHERE PRODUCT.PRODUCT_ID = DV.PRODUCT_ID \n" +
                         "       AND ( nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                         "             (SELECT 0 from DUAL " +
                         "               UNION ALL \n" +
                         "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                         "              WHERE PN2.ORIGIN = 2 \n" +
                         "                    AND PN2.STATUS_ID = ? \n" +
                         "                    AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
                         "                    AND PN2.DELIVERYDATE = ?) \n" +
                         "           ) \n" +
                         "       AND DV.DELIVERYDATE <= ? \n" +
                         "       AND DV.AMOUNT > 0 \n" +
                         "       and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n" +
                         "       and (DV.ORIGIN = ? or DV.ORIGIN = ?) \n";

              // With NODELIVERYOFREJECTS = 1, soil-count subtype 3 is excluded.
              if (ssNODELIVERYOFREJECTS == 1) {
                sqlWhere = sqlWhere +
                           "       and DV.SOILCOUNTSUBTYPE <> ? \n";
              }

              if (compCheckOnUnique == 2) {
                sqlWhere = sqlWhere + " AND (DV.SOILCOUNTSUBTYPE = ?) \n";
              }

              sqlWhere = sqlWhere + " AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n " +
                         "AND DV.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n";

              if (hasInternalCalc && (internalBusinessUnitID != -1)) {
                if (internalPlantDepartmentID > 0) {
                   sqlWhere = sqlWhere + " \n       AND DV.PLANTDEPARTMENT_ID = ? ";
                }
                else {
                   sqlWhere = sqlWhere + " \n       AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
                }
              }
              else {
                // A variation with no plant department always passes. Otherwise it must match the
                // given department, or its plant must compare to the processing plant with =
                // (selection 1 or default) or != (selection 2). Selection 3 adds no plant filter
                // and binds nothing.
                if (processingPlantDepartmentID > 0) {
                  // First condition allows items collected by packing notes that are not yet assigned plant dep.
                  sqlWhere = sqlWhere + " \n       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) ";
                }
                else if (plantDepartmentSelection != 3) {
                  String operation = " = ";
                  switch (plantDepartmentSelection) {
                     case 1 : operation = " = "; break;
                     case 2 : operation = " != "; break;
                     default: break;
                  }
                  sqlWhere = sqlWhere + " \n AND ( \n  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n    OR \n  (? " + operation + " (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n     )";
                 }
              }

              sqlWhere = sqlWhere +
                         "       AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                         "                   FROM customeractivities ca, productgroup pg \n" +
                         "                   WHERE ca.customer_id = DEPARTMENT.CUSTOMER_ID \n" +
                         "                         AND ca.activity_id = pg.activity_id \n" +
                         "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n" +
                         "                         AND ca.processbusinessunit_id = ?";

              if (hasInternalCalc && (internalBusinessUnitID != -1)) {
                sqlWhere = sqlWhere +
                           "                         AND ca.internalprocessingbu_id = ?";
              }

              sqlWhere = sqlWhere + ") \n"; //eo exists

              if (customerID != -1) {
                sqlWhere = sqlWhere +
                           "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
              }
              else if (departmentID != -1) {
                sqlWhere = sqlWhere +
                           "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
              }
              else if (routeID != -1) {
                sqlWhere = sqlWhere +
                           "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
              }

              sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;

              stmt = con.prepareStatement(sqlStatement);

              indexN = 1;
              stmt.setLong(indexN++, getSession().getCurrentLanguage().getID());
              stmt.setLong(indexN++, statusPackingNoteInProgress);
              stmt.setDate(indexN++, dateOfNextDelivery);
              stmt.setDate(indexN++, dateOfNextDelivery);
              stmt.setInt(indexN++, 1);
              stmt.setInt(indexN++, 5);

              if (ssNODELIVERYOFREJECTS == 1) {
                stmt.setInt(indexN++, 3);
              }

              if (compCheckOnUnique == 2) {
                stmt.setInt(indexN++, 7);
              }

              if (hasInternalCalc && (internalBusinessUnitID != -1)) {
                // These binds follow the exact branch structure used above to build the plant
                // filter, so each placeholder gets one value.
                if (internalPlantDepartmentID > 0) stmt.setLong(indexN++, internalPlantDepartmentID);
                else stmt.setLong(indexN++, internalPlantID);
              }
              else {
                if (processingPlantDepartmentID > 0) stmt.setLong(indexN++, processingPlantDepartmentID);
                else if (plantDepartmentSelection != 3) stmt.setLong(indexN++, processingPlantID);
              }

              // This is the raw parameter, not the session fallback used by other sections.
              stmt.setLong(indexN++, processingBusinessUnitID);
              if (hasInternalCalc && (internalBusinessUnitID != -1)) {
                stmt.setLong(indexN++, internalBusinessUnitID);
              }

              if (customerID != -1) {
                stmt.setLong(indexN++, customerID);
              }
              else if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
              }
              else if (routeID != -1) {
                stmt.setLong(indexN++, routeID);
              }

              rs = stmt.executeQuery();

              // Sorted batch counts are added into slot 0, together with the inscan stay counts.
              final int CRTSTAYSORTED = 0;
              countNoOfProductsPerWantedStay(rs, expectedProducts, CRTSTAYSORTED, numberOfWantedStays);

              // --- 5 --- Build statement to fill expectedProducts with pieces divided per CC batch
              // between customerID or depID or routeID.

              stmt.close();

              // Clean-count deliveries add the quantity plus the COG quantity into slot 6,
              // together with the delivery-scan counts.
              sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n";
              sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC " +
                          "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ?) \n" +
                          "     , CLEANCOUNTDELIVERY CCD, DISTRIBUTIONPOINT, DEPARTMENT \n";
              sqlWhere = "WHERE PRODUCT.PRODUCT_ID = CCD.PRODUCT_ID \n" +
                         "      AND ( nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
                         "             (SELECT 0 from DUAL " +
                         "               UNION ALL \n" +
                         "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                         "              WHERE PN2.ORIGIN = 2 \n" +
                         "                    AND PN2.STATUS_ID = ? \n" +
                         "                    AND PN2.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID \n" +
                         "                    AND PN2.DELIVERYDATE = ?) \n" +
                         "           ) \n" +
                         "      AND CCD.DELIVERYDATE <= ? \n" +
                         "      AND CCD.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n" +
                         "      AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                         "      AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                         "                  FROM customeractivities ca, productgroup pg, product p \n" +
                         "                  WHERE ca.customer_id = DEPARTMENT.customer_id \n" +
                         "                        AND ca.activity_id = pg.activity_id \n" +
                         "                        AND pg.productgroup_id = p.productgroup_id \n" +
                         "                        AND p.product_id = CCD.product_id \n" +
                         "                        AND ca.processbusinessunit_id = ? " +
                         ((hasInternalCalc && (internalBusinessUnitID != -1)) ? "                        AND ca.internalprocessingbu_id = ? " : "") +
                         "                  ) \n";

              if (customerID != -1) {
                sqlWhere = sqlWhere +
                           "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
              }
              else if (departmentID != -1) {
                sqlWhere = sqlWhere +
                           "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
              }
              else if (routeID != -1) {
                sqlWhere = sqlWhere +
                           "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                           "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
              }

              sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;

              stmt = con.prepareStatement(sqlStatement);

              indexN = 1;
              stmt.setLong(indexN++, getSession().getCurrentLanguage().getID());
              stmt.setLong(indexN++, statusPackingNoteInProgress);
              stmt.setDate(indexN++, dateOfNextDelivery);
              stmt.setDate(indexN++, dateOfNextDelivery);

              stmt.setLong(indexN++, businessUnitId);
              if (hasInternalCalc && (internalBusinessUnitID != -1)) {
                stmt.setLong(indexN++, internalBusinessUnitID);
              }

              if (customerID != -1) {
                stmt.setLong(indexN++, customerID);
              }
              else if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
              }
              else if (routeID != -1) {
                stmt.setLong(indexN++, routeID);
              }

              rs = stmt.executeQuery();

              final int CRTSTAYBEINGCC = 6;
              countNoOfProductsPerWantedStay(rs, expectedProducts, CRTSTAYBEINGCC, numberOfWantedStays);
            }

            if (expectedProducts == null || expectedProducts.keySet() == null) {
              return null;
            }

            ArrayList arrayWithData = new ArrayList();
            Iterator it = null;
            Product crtProduct;
            ArrayList oneDataRow;
            int[] totalNrsOfItems = null;

            if ((batchNumber != null) && ! batchNumber.isEmpty()) {
              // Totals have one slot fewer than the counts: 10 of 11 or 7 of 8. The last slot (10
              // with a batch, or 7 for collected without) is therefore never summed.
              totalNrsOfItems = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            }
            else {
              totalNrsOfItems = new int[] {0, 0, 0, 0, 0, 0, 0};
            }

            it = expectedProducts.keySet().iterator();
            // Each row shares its int[] with expectedProducts rather than copying it. Hashtable
            // key order is unspecified, so the row order is too.
            while (it.hasNext()) {
                crtProduct = (Product) it.next();
                oneDataRow = new ArrayList(2);
                oneDataRow.add(crtProduct);
                nrsOfItems = expectedProducts.get(crtProduct);
                oneDataRow.add(nrsOfItems);
                for (int k = 0; k < numberOfWantedStays - 1; k++) {
                    totalNrsOfItems[k] += nrsOfItems[k];
                }
                arrayWithData.add(oneDataRow);
            }

            expectedProducts = null;

            arrayWithAllProducts = new ArrayList<>(2);
            arrayWithAllProducts.add(arrayWithData);
            arrayWithAllProducts.add(totalNrsOfItems);

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return arrayWithAllProducts;
        } finally {
            // Closes only the last result set and statement. Earlier ones were closed as each
            // section replaced them.
            DbUtils.close(rs, stmt);
        }

        return arrayWithAllProducts;
    }
}
