package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads scans and counts per product line for one customer, distribution point and delivery point,
 * as of the next delivery date, from several delivery tables merged into one list.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private IPDSizeDefinition pdSizeDefinition;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns ScanAndCount entries for the criteria. Missing criteria are bound as -1 or null, and
     * each figure comes from its own query pass run in a fixed order.
     */
    @Override
    @SuppressWarnings({"unused", "unchecked", "ConstantConditions"})
    public ArrayList getScansAndCountsPerDistributionPoint(SelectionCriteria extraCriteria)
            throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = null;

        boolean hasLSTCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

        int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
        int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
        int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");

        // Stays -1 when the status lookup fails. The failure is only logged, and the in-progress
        // packing-note branch then compares against -1.
        long statusPackingNoteInProgress = -1;
        try {
            statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        } catch (Exception ex1) {
            ExceptionHandlerServer.handleWithLogOnly(ex1, "Error reading status in progress!");
        }

        // When DEPOSITSTOCKINCC is 1, items in stay number 37 are left out of the scans-in query.
        boolean skipDepositStockItems = depositStockInCc == 1;
        Date today = new Date(System.currentTimeMillis());
        // Start of the completeness window: MAXCOMPLETENESSDAYS back from the server's current
        // date. For example, 14 gives the date 14 days before today.
        Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today, -maxCompletenessDays);

        // Remains 0 when no next delivery date is given. It is bound only when the customer
        // delivery day check is on.
        int dayNo = 0;

        long sizeStarID = pdSizeDefinition.getSizeStarID();

        // -1 means the criterion was not supplied. The value is still bound as-is in the queries.
        long distributionPointID = -1;
        long deliveryPointID = -1;
        long customerID = -1;
        Date dateOfNextDelivery = null;
        long processingPlantID = -1;
        long processingBusinessUnitID = -1;
        long processingPlantDepartmentID = -1;

        long internalPlantID = -1;
        long internalBusinessUnitID = -1;
        long internalPlantDepartmentID = -1;

        // Each supplied criterion value must be a Long, or a Date for the delivery date. Any other
        // type throws ClassCastException here, outside the try block.
        if (extraCriteria != null) {
            SelectionCriteria.ConditionObject co = null;

            co = extraCriteria.getConditionForField("CUSTOMER_ID");
            if (co != null) customerID = (Long)co.value;

            co = extraCriteria.getConditionForField("DISTRIBUTION_POINT_ID");
            if (co != null) distributionPointID = (Long)co.value;

            co = extraCriteria.getConditionForField("DELIVERY_POINT_ID");
            if (co != null) deliveryPointID = (Long)co.value;

            co =extraCriteria.getConditionForField("NEXT_DELIVERY_DATE");
            if (co != null) dateOfNextDelivery = (Date)co.value;

            if (dateOfNextDelivery != null) {
                dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);
            }

            co = extraCriteria.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
            if (co != null) processingBusinessUnitID = (Long)co.value;

            co = extraCriteria.getConditionForField("PROCESSING_PLANT_ID");
            if (co != null) processingPlantID = (Long)co.value;

            co = extraCriteria.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
            if (co != null) processingPlantDepartmentID = (Long)co.value;

            // Internal plant criteria are read only when the INTERNALCALC module is on. Otherwise
            // they stay -1.
            if (hasInternalCalc) {
                co = extraCriteria.getConditionForField("INTERNAL_PLANT_ID");
                if (co != null) internalPlantID = (Long)co.value;

                co = extraCriteria.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
                if (co != null) internalBusinessUnitID = (Long)co.value;

                co = extraCriteria.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
                if (co != null) internalPlantDepartmentID = (Long)co.value;
            }
        }
        // If the setting cannot be read, -1 is kept, which turns the customer delivery day check
        // on.
        int deliveryDateDetermination = -1;
        try {
            deliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");

        } catch (Exception ex1) {
            ExceptionHandlerServer.handleWithLogOnly(ex1, "Error reading system setting DELIVERYDETERMINATION");
        }

        try {
            String sqlCountsIN = "";
            String sqlScansIN = "";
            String sqlCountsOUT = "";
            String sqlScansOUT = "";
            String sqlScansOUT_IN = "";
            String sqlPoolScansIN = "";
            String sqlScansOUTPOOL = "";

            // Any value other than 1, including a failed read, joins and filters on customer
            // delivery days in the scans-in query.
            boolean checkOnCustomerDelivery = (deliveryDateDetermination != 1);

            // Nine description columns come first. Every query then puts its figure in column 10
            // and, except the pool scans-in query, the product pool flag in column 11; the result
            // readers rely on these positions.
            String sqlStatementColumns = "SELECT PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, \n" +
                    "       PLPC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION, \n" +
                    "       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, \n";

            // Ends with a comma so each query appends its own fact table (DELIVERYVARIATIONS,
            // CLEANCOUNTDELIVERY, DELIVERYSCAN or UNIQUEITEMNONPOOL) to the FROM list.
            String sqlStatementTables = " FROM PRODUCTLISTPERCUSTOMER PLPC \n" +
                    "      , PRODUCT LEFT OUTER JOIN PRODUCT_DESC ON PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ? \n" +
                    "      , SIZEDEFINITION LEFT OUTER JOIN SIZEDEFINITION_DESC ON  SIZEDEFINITION_DESC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and LANGUAGE_ID = ? \n" +
                    "      , FINISHINGMETHOD LEFT OUTER JOIN FINISHINGMETHOD_DESC ON FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID and LANGUAGE_ID = ? \n" +
                    "      , ";

            // A product line whose size is the size star applies to every size, but only where the
            // customer has no line for that specific size active by the delivery date. A line for
            // a specific size matches only that size.
            String sqlStatementWhere = " where PLPC.CUSTOMER_ID = ? \n" +
                    "       and PLPC.DATEACTIVE <= ? \n" +
                    "       AND PLPC.DATEINACTIVE > ? \n" +
                    "       AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                    "       AND PRODUCT.TYPEOFMERCHANDISE != ? \n" +
                    "       AND PRODUCT.TYPEOFMERCHANDISE != ? \n" +
                    "       AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" +
                    "       AND ( (PLPC.SIZEDEFINITION_ID = ? \n" +
                    "              and \n" +
                    "              not exists (select PLPC2.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC2 where \n" +
                    "                          PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID AND \n" +
                    "                          PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID AND \n" +
                    "                          PLPC2.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND \n" +
                    "                          PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND \n" +
                    "                          PLPC2.DATEACTIVE <= ?) \n" +
                    "             ) \n" +
                    "            or \n" +
                    "             (PLPC.SIZEDEFINITION_ID != ? and PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
                    "           ) \n";

            if (hasInternalCalc) {
                sqlStatementWhere = sqlStatementWhere +
                        "       AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                        "                   FROM customeractivities ca, productgroup pg, product p \n" +
                        "                   WHERE ca.customer_id = PLPC.CUSTOMER_ID \n" +
                        "                         AND ca.activity_id = pg.activity_id \n" +
                        "                         AND pg.productgroup_id = p.productgroup_id \n" +
                        "                         AND p.product_id = PLPC.PRODUCT_ID \n" +
                        "                         AND ca.processbusinessunit_id = ? \n" +
                        "                         AND ca.internalprocessingbu_id = ?) \n";
            }
            // Ends with AND, so each query must follow with its first own condition.
            sqlStatementWhere = sqlStatementWhere +
                    "       AND ";

            // Includes the product pool flag so it can be selected beside the aggregate.
            String sqlStatementGroupBY = " GROUP BY PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION \n" +
                    "          , PLPC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION \n" +
                    "          , SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, PRODUCT.Uniquepoolitem \n";

            String sqlStatementOrderBY = " ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ";

            // A row counts when it has no packing note (null or 0 maps to 0). It also counts when
            // its note has the in-progress status, origin 2 and the same distribution point and
            // delivery date.
            sqlCountsIN = sqlStatementColumns +
                    "SUM(DV.AMOUNT) countsIN, PRODUCT.Uniquepoolitem \n" +
                    sqlStatementTables +
                    " DELIVERYVARIATIONS DV \n" +
                    sqlStatementWhere +
                    " (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                    "         (select 0 from dual \n" +
                    "           UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
                    "                AND PN2.ORIGIN = 2 \n" +
                    "                AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
                    "                AND PN2.DELIVERYDATE = ?) \n" +
                    "         ) \n" +
                    "       AND DV.DELIVERYDATE <= ? \n" +
                    "       AND DV.AMOUNT > 0 \n" +
                    "       AND DV.DISTRIBUTIONPOINT_ID = ? \n" +
                    "       AND DV.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                    "       AND DV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
                    "       AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                    "       AND (DV.ORIGIN = ? OR DV.ORIGIN = ?) \n";

            if (ssNODELIVERYOFREJECTS == 1) {
                sqlCountsIN = sqlCountsIN +
                        "       AND DV.SOILCOUNTSUBTYPE <> ? \n";

            }
            // This condition is always added. The one above is added only when the setting is 1,
            // so the number of placeholders depends on the setting.
            sqlCountsIN = sqlCountsIN +
                    "  AND DV.SOILCOUNTSUBTYPE <> ? and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n";

            sqlPoolScansIN = sqlStatementColumns +
                    " SUM(DV.AMOUNT) poolScansIN \n" +
                    sqlStatementTables +
                    " DELIVERYVARIATIONS DV \n" +
                    sqlStatementWhere +
                    " (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                    "         (select 0 from dual \n" +
                    "           UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
                    "                AND PN2.ORIGIN = 2 \n" +
                    "                AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
                    "                AND PN2.DELIVERYDATE = ?) \n" +
                    "         ) \n" +
                    "       AND DV.DELIVERYDATE <= ? \n" +
                    "       AND DV.AMOUNT > 0 \n" +
                    "       AND DV.DISTRIBUTIONPOINT_ID = ? \n" +
                    "       AND DV.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                    "       AND DV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
                    "       AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                    "       AND ((DV.ORIGIN = ? AND DV.SOILCOUNTSUBTYPE = ?) OR DV.ORIGIN = ?) \n";

            // Each branch adds exactly one placeholder per query. Without internal calculation,
            // rows without a plant department always pass. With it, a department or plant must
            // match.
            if (!hasInternalCalc) {
                if (processingPlantDepartmentID > 0) {
                    sqlCountsIN = sqlCountsIN +
                            "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) \n";

                    sqlPoolScansIN = sqlPoolScansIN +
                            "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) \n";

                } else {
                    sqlCountsIN = sqlCountsIN +
                            " AND ( \n" +
                            "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
                            "    OR \n" +
                            "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
                            "     ) \n";

                    sqlPoolScansIN = sqlPoolScansIN +
                            " AND ( \n" +
                            "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
                            "    OR \n" +
                            "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
                            "     ) \n";
                }
            } else {
                if (internalPlantDepartmentID > 0) {
                    sqlCountsIN = sqlCountsIN +
                            "       AND DV.PLANTDEPARTMENT_ID = ? \n";

                    sqlPoolScansIN = sqlPoolScansIN +
                            "       AND DV.PLANTDEPARTMENT_ID = ? \n";
                } else {
                    sqlCountsIN = sqlCountsIN +
                            "       AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";

                    sqlPoolScansIN = sqlPoolScansIN +
                            "       AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
                }
            }

            sqlCountsIN = sqlCountsIN +
                    sqlStatementGroupBY +
                    sqlStatementOrderBY;

            sqlPoolScansIN = sqlPoolScansIN +
                    sqlStatementGroupBY +
                    sqlStatementOrderBY;

            sqlCountsOUT = sqlStatementColumns +
                    "(SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG)) countsOUT, PRODUCT.Uniquepoolitem \n" +
                    sqlStatementTables +
                    " CLEANCOUNTDELIVERY CCD \n" +
                    sqlStatementWhere +
                    " (nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
                    "         (select 0 from dual \n" +
                    "          UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
                    "                AND PN2.ORIGIN = 2 \n" +
                    "                AND PN2.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID \n" +
                    "                AND PN2.DELIVERYDATE = ?) \n" +
                    "       ) \n" +
                    "       AND CCD.DELIVERYDATE <= ? \n" +
                    "       AND CCD.DISTRIBUTIONPOINT_ID = ? \n" +
                    "       AND CCD.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                    "       AND CCD.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
                    "       AND CCD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                    sqlStatementGroupBY +
                    sqlStatementOrderBY;

            // Counts distinct unique items, so an item joined to several matching rows still
            // counts once.
            sqlScansIN = sqlStatementColumns +
                    " COUNT(DISTINCT UINP.UNIQUEITEM_ID) scansIN, PRODUCT.Uniquepoolitem \n" +
                    sqlStatementTables +
                    " UNIQUEITEMNONPOOL UINP \n" +
                    "      , UNIQUEITEM UI " +
                    (checkOnCustomerDelivery ? ", customerdeliveryday cdd \n" : "") +
                    "      , WEARER left outer join flag f1 on f1.flag_id = WEARER.flag_id and f1.includeincompletnesscheck = 'N' \n" +
                    "      , STAY \n" +
                    "      , WEAREREMPLOYMENT WEMP left outer join (LOCKER left outer join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) \n" +
                    "                                  on LOCKER.LOCKER_ID = WEMP.LOCKER_ID \n" +
                    "                              left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) \n" +
                    "                                  on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID \n" +
                    "                              left outer join flag f2 on f2.flag_id = WEMP.flag_id and f2.includeincompletnesscheck = 'N' \n" +
                    sqlStatementWhere +
                    " UI.BUSINESSUNIT_ID = ? \n" +
                    "       AND UI.STAY_ID = STAY.STAY_ID \n" +
                    "       AND STAY.STAYTYPE = ? \n" +
                    "       AND UI.STATUS_ID in (?, ?) \n" +
                    "       AND (UI.STAY_ID = ? \n" +
                    "              OR \n" +
                    "            (UI.PLANNEDDELIVERYDATE <= ? \n" +
                    "             AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 \n" +
                    "" + (skipDepositStockItems ? "             AND STAY.STAYNR <> 37 \n" : "") +
                    "             AND STAY.STAYNR <> 36) \n" +
                    (hasLSTCustom ? " or (STAY.STAY_ID = ? and UI.STATUS_ID = ?)" : "") +
                    "           ) \n" +
                    "       AND UI.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                    "       AND UI.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
                    "       AND UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                    "       AND UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n" +
                    "       AND UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" +
                    "       AND WEMP.DISTRIBUTIONPOINT_ID = ? \n" +
                    "       AND (WEMP.DELIVERYPOINT_ID = ? OR DP2.DELIVERYPOINT_ID = ? OR DP3.DELIVERYPOINT_ID = ?) \n" +
                    "       AND (UI.LASTINSCANDATE >= ? OR nvl(UI.LASTINSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) \n" +
                    "       AND not exists (SELECT Z.UNIQUEITEM_ID FROM UNIQUEITEMFLAG Z, flag fl WHERE z.flag_id = fl.flag_id and \n" +
                    "                       fl.includeincompletnesscheck = 'N' and Z.STARTDATE <= ? and z.uniqueitem_id = ui.uniqueitem_id) \n" +
                    (checkOnCustomerDelivery ? "       AND cdd.customer_id = ? \n" : "") +
                    (checkOnCustomerDelivery ? "       AND cdd.deliverytype <> 'P' \n" : "") +
                    (checkOnCustomerDelivery ? "       AND cdd.typeofmerchadise = 2 \n" : "") +
                    (checkOnCustomerDelivery ? "       AND cdd.day_id = ? \n" : "") +
                    "       AND WEMP.WEARER_ID = WEARER.WEARER_ID \n" +
                    "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
                    "       AND (nvl(WEMP.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEMP.FLAGSTARTDATE > ? ) \n" +
                    sqlStatementGroupBY +
                    sqlStatementOrderBY;

            // Selection 4 is used only when an internal plant is given but no internal plant
            // department. Otherwise 0 is passed. The same value goes into both the filter SQL and
            // its bind call, so the two stay in step.
            int plantDepartmentSelection = 0;

            if ((internalPlantID != -1) && (internalPlantDepartmentID == -1)) {
                plantDepartmentSelection = 4; // internal plant given without a plant department
            }

            sqlScansOUT = sqlStatementColumns +
                    "COUNT(DISTINCT ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
                    sqlStatementTables +
                    " DELIVERYSCAN DS \n" +
                    sqlStatementWhere +
                    " (nvl(DS.PACKINGNOTE_ID, 0) IN \n" +
                    "         (select 0 from dual \n" +
                    "           UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
                    "                AND PN2.ORIGIN =  2\n" +
                    "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
                    "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
                    "                AND PN2.DELIVERYDATE = ? \n" +
                    ") \n" +
                    "       ) \n" +
                    getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID,
                            processingPlantDepartmentID, plantDepartmentSelection) + "\n" +
                    (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
                    "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
                    "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
                    "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
                    "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
                    "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                    "       AND  (ds.outscannodelivery = 0 or ds.outscannodelivery = 2 ) " +
                    "       AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
                    "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
                    "       AND DS.BUSINESSUNIT_ID=? \n" +
                    sqlStatementGroupBY +
                    sqlStatementOrderBY;

            // Counts the out-scans of items whose previous stay number is 30 or higher. These are
            // merged as out-and-in scans.
            sqlScansOUT_IN = sqlStatementColumns +
                    " COUNT(distinct ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
                    sqlStatementTables +
                    " DELIVERYSCAN DS \n" +
                    ", uniqueitem uitm, STAY PR \n" +
                    sqlStatementWhere +
                    " (nvl(DS.PACKINGNOTE_ID, 0) IN " +
                    "         (select 0 from dual \n" +
                    "           UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
                    "                AND PN2.ORIGIN = 2 \n" +
                    "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
                    "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
                    "                AND PN2.DELIVERYDATE = ? \n" +
                    ") \n" +
                    "       ) \n" +
                    getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID,
                            processingPlantDepartmentID, plantDepartmentSelection) + "\n" +
                    (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
                    "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
                    "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
                    "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
                    "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
                    "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                    "       AND DS.Uniqueitem_Link_Id = uitm.uniqueitem_id \n" +
                    "       AND uitm.Prevstay_Id = PR.STAY_ID \n" +
                    "       AND PR.STAYNR >= 30 \n" +
                    "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
                    "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
                    "       AND DS.BUSINESSUNIT_ID=? \n" +
                    sqlStatementGroupBY +
                    sqlStatementOrderBY;

            // out-scans of items without a wearer employment
            sqlScansOUTPOOL = sqlStatementColumns +
                    "COUNT( DISTINCT ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
                    sqlStatementTables +
                    " DELIVERYSCAN DS \n" +
                    sqlStatementWhere +
                    " nvl(DS.WEAREREMPLOYMENT_LINK_ID, 0) = 0 AND " +
                    " (nvl(DS.PACKINGNOTE_ID, 0) IN \n" +
                    "         (select 0 from dual \n" +
                    "           UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
                    "                AND PN2.ORIGIN =  2\n" +
                    "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
                    "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
                    "                AND PN2.DELIVERYDATE = ? \n" +
                    ") \n" +
                    "       ) \n" +
                    getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID,
                            processingPlantDepartmentID, plantDepartmentSelection) + "\n" +
                    (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
                    "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
                    "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
                    "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
                    "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
                    "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                    "       AND  (ds.outscannodelivery = 0 or ds.outscannodelivery = 2 ) " +
                    "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
                    "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
                    "       AND DS.BUSINESSUNIT_ID=? \n" +
                    sqlStatementGroupBY +
                    sqlStatementOrderBY;

            // One ScanAndCount per customer product line, size and finishing method is built up
            // over six passes. Each later pass looks up the entry already made for the same line
            // and adds or sets its own figure, or creates a new entry with only that figure
            // filled.
            al = new ArrayList();
            stmt = con.prepareStatement(sqlCountsIN);

            // Bind positions must follow the placeholder order of the joined SQL text. The three
            // language ids come first (the table joins), then the shared where clause, then the
            // query-specific conditions. Every optional SQL fragment has a matching conditional
            // bind below; change one and the other must change with it.
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            stmt.setLong(index++, sizeStarID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, sizeStarID);
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }

            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, distributionPointID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 5);
            // Matches the extra SOILCOUNTSUBTYPE condition added only when NODELIVERYOFREJECTS is
            // 1. Without it all later positions shift by one.
            if (ssNODELIVERYOFREJECTS == 1) {
                stmt.setInt(index++, 3);
            }
            stmt.setInt(index++, 7);
            // Exactly one value is bound for the plant-department filter, mirroring the four
            // branches that built it. A department id is bound when one is given (greater than 0),
            // otherwise the plant id.
            if (!hasInternalCalc) {
                if (processingPlantDepartmentID > 0) {
                    stmt.setLong(index++, processingPlantDepartmentID);
                } else {
                    stmt.setLong(index++, processingPlantID);
                }
            } else {
                if (internalPlantDepartmentID > 0) {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else {
                    stmt.setLong(index++, internalPlantID);
                }
            }

            rs = stmt.executeQuery();
            long countsIn = 0;
            ProductListPerCustomer plpc = null;
            ScanAndCount scanAndCount = null;

            while (rs.next()) {
                // Rows with a zero figure are skipped, so no empty entry is created.
                countsIn = rs.getLong(10);
                if (countsIn == 0) continue;
                plpc = getPLPCFromRS(rs);

                scanAndCount = new ScanAndCount(plpc, countsIn, 0, 0, 0);
                scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));

                al.add(scanAndCount);
            }
            // Closing the statement also closes its result set. The finally block closes only the
            // last pair.
            stmt.close();

            stmt = con.prepareStatement(sqlCountsOUT);
            index = 1;

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            stmt.setLong(index++, sizeStarID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, sizeStarID);
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }
            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, distributionPointID);

            rs = stmt.executeQuery();
            long countsOut = 0;
            while (rs.next()) {
                countsOut = rs.getLong(10);
                if (countsOut == 0) continue;

                plpc = getPLPCFromRS(rs);
                scanAndCount = getScanAndCountWithSamePLPC(al, plpc);

                // If no ScanAndCount found for a specific ProductListPerCustomer,
                if (scanAndCount == null) {
                    // Constructor argument order is counts in, counts out, scans in, scans out.
                    // The six-argument form used later also takes the out-and-in total.
                    scanAndCount = new ScanAndCount(plpc, 0, countsOut, 0, 0);
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
                    al.add(scanAndCount);
                }
                // If a ScanAndCount was found for the specific ProductListPerCustomer,
                else {
                    scanAndCount.setCountsOUT(countsOut);
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));

                    al.add(scanAndCount);
                }
            }
            stmt.close();

            stmt = con.prepareStatement(sqlScansIN);
            index = 1;

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            stmt.setLong(index++, sizeStarID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, sizeStarID);
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }

            stmt.setLong(index++, processingBusinessUnitID);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, getStatusInCirculationID());
            stmt.setLong(index++, getStatusAssignedID());
            stmt.setLong(index++, getStayLateID());
            stmt.setDate(index++, dateOfNextDelivery);
            if (hasLSTCustom) {
                stmt.setLong(index++, getStayInStockroomID());
                stmt.setLong(index++, getStatusInCirculationID());
            }

            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, deliveryPointID);
            stmt.setLong(index++, deliveryPointID);
            stmt.setLong(index++, deliveryPointID);
            stmt.setDate(index++, minimumInscanDate);
            stmt.setDate(index++, dateOfNextDelivery);
            if (checkOnCustomerDelivery) stmt.setLong(index++, customerID);
            if (checkOnCustomerDelivery) stmt.setInt(index++, dayNo);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);

            long scansIn = 0;

            rs = stmt.executeQuery();
            while (rs.next()) {
                scansIn = rs.getLong(10);
                if (scansIn == 0) continue;

                plpc = getPLPCFromRS(rs);
                scanAndCount = getScanAndCountWithSamePLPC(al, plpc);

                // If no ScanAndCount found for a specific ProductListPerCustomer,
                if (scanAndCount == null) {
                    scanAndCount = new ScanAndCount(plpc, 0, 0, scansIn, 0);
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
                    al.add(scanAndCount);
                } else {
                    scanAndCount.setScansIN(scansIn);
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
                    al.add(scanAndCount);
                }
            }
            stmt.close();

            stmt = con.prepareStatement(sqlPoolScansIN);
            index = 1;

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            stmt.setLong(index++, sizeStarID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, sizeStarID);
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }

            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, distributionPointID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 7);
            stmt.setInt(index++, 5);
            if (!hasInternalCalc) {
                if (processingPlantDepartmentID > 0) {
                    stmt.setLong(index++, processingPlantDepartmentID);
                } else {
                    stmt.setLong(index++, processingPlantID);
                }
            } else {
                if (internalPlantDepartmentID > 0) {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else {
                    stmt.setLong(index++, internalPlantID);
                }
            }

            rs = stmt.executeQuery();
            long poolScansIn = 0;

            while (rs.next()) {
                poolScansIn = rs.getLong(10);
                // Pool scans add to any scans in already found instead of replacing them. The
                // entry is marked as a pool item whatever the product column holds.
                if (poolScansIn > 0) {
                    plpc = getPLPCFromRS(rs);

                    scanAndCount = getScanAndCountWithSamePLPC(al, plpc);

                    if (scanAndCount == null) {
                        scanAndCount = new ScanAndCount(plpc, 0, 0, poolScansIn, 0);
                        // Marking the entry as a pool item here also decides the out-and-in pass:
                        // for these entries it skips adding to scans in.
                        scanAndCount.setProductUniquePoolItem(true);
                        al.add(scanAndCount);
                    } else {
                        scanAndCount.setScansIN(scanAndCount.getScansIN() + poolScansIn);
                        scanAndCount.setProductUniquePoolItem(true);
                        al.add(scanAndCount);
                    }
                }
            }
            stmt.close();

            stmt = con.prepareStatement(sqlScansOUT_IN);
            index = 1;

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            stmt.setLong(index++, sizeStarID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, sizeStarID);
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }

            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            // The helper binds whatever the plant-department fragment from
            // getSqlForPlantDepartmentFilter needs and returns the next free position. Both must
            // be called with the same selection and flags.
            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc,
                    internalPlantDepartmentID, processingPlantDepartmentID,
                    processingPlantID, internalPlantID,
                    getSession().getCurrentBusinessUnit().getPlant().getID());
            if (hasInternalCalc) {
                stmt.setLong(index++, internalBusinessUnitID);
            }
            stmt.setLong(index++, deliveryPointID);
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, processingBusinessUnitID);

            rs = stmt.executeQuery();

            long scansOUT_In = 0;
            while (rs.next()) {
                scansOUT_In = rs.getLong(10);
                if (scansOUT_In == 0) continue;
                plpc = getPLPCFromRS(rs);

                scanAndCount = getScanAndCountWithSamePLPC(al, plpc);

                // If no ScanAndCount found for a specific ProductListPerCustomer,
                if (scanAndCount == null) {
                    scanAndCount = new ScanAndCount(plpc, 0, 0, scansOUT_In, 0, scansOUT_In);
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
                    al.add(scanAndCount);
                }
                // If a ScanAndCount was found for the specific ProductListPerCustomer,
                else {
                    // Out-and-in scans raise scans in only for entries not marked as pool items.
                    // They always raise the out-and-in total, which the out-scan pass reads later.
                    if (!scanAndCount.isProductUniquePoolItem()) {
                        scanAndCount.setScansIN(scanAndCount.getScansIN() + scansOUT_In);
                    }
                    // This total must be filled before the out-scan pass runs, because that pass
                    // subtracts it.
                    scanAndCount.setScansOUTandIn(scanAndCount.getScansOUTandIn() + scansOUT_In);
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
                    al.add(scanAndCount);
                }
            }
            stmt.close();


            stmt = con.prepareStatement(sqlScansOUTPOOL);
            index = 1;

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            stmt.setLong(index++, sizeStarID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, sizeStarID);
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }

            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc,
                    internalPlantDepartmentID, processingPlantDepartmentID,
                    processingPlantID, internalPlantID,
                    getSession().getCurrentBusinessUnit().getPlant().getID());
            if (hasInternalCalc) {
                stmt.setLong(index++, internalBusinessUnitID);
            }
            stmt.setLong(index++, deliveryPointID);
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, processingBusinessUnitID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long scansOutPool = rs.getLong(10);
                if (scansOutPool == 0) continue;
                plpc = getPLPCFromRS(rs);

                scanAndCount = getScanAndCountWithSamePLPC(al, plpc);

                // If no ScanAndCount found for a specific ProductListPerCustomer,
                if (scanAndCount == null) {
                    scanAndCount = new ScanAndCount(plpc, 0, 0, scansOutPool, 0, scansOutPool);
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));

                    al.add(scanAndCount);
                }
                // If a ScanAndCount was found for the specific ProductListPerCustomer,
                else {
                    scanAndCount.setScansOUTandIn(scanAndCount.getScansOUTandIn() + scansOutPool);
                    al.add(scanAndCount);
                }
            }
            stmt.close();

            // Out-scans must run last. The merge below subtracts the out-and-in totals that the
            // two earlier DELIVERYSCAN passes added to each entry. Run it earlier and every
            // out-scan would be counted as a scan in.
            stmt = con.prepareStatement(sqlScansOUT);
            index = 1;

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            stmt.setLong(index++, sizeStarID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, sizeStarID);
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }

            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc,
                    internalPlantDepartmentID, processingPlantDepartmentID,
                    processingPlantID, internalPlantID,
                    getSession().getCurrentBusinessUnit().getPlant().getID());
            if (hasInternalCalc) {
                stmt.setLong(index++, internalBusinessUnitID);
            }
            stmt.setLong(index++, deliveryPointID);
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, processingBusinessUnitID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long scansOut = rs.getLong(10);
                if (scansOut == 0) continue;

                plpc = getPLPCFromRS(rs);
                scanAndCount = getScanAndCountWithSamePLPC(al, plpc);

                // If no ScanAndCount found for a specific ProductListPerCustomer,
                if (scanAndCount == null) {
                    // An entry first made here has scans in equal to scans out, because no
                    // out-and-in total exists for it.
                    scanAndCount = new ScanAndCount(plpc, 0, 0, scansOut, scansOut);
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
                    al.add(scanAndCount);
                }
                // If a ScanAndCount was found for the specific ProductListPerCustomer,
                else {
                    scanAndCount.setScansOUT(scansOut);
                    // out-scans not already counted as out-and-in scans are added to the scans in
                    scanAndCount.setScansIN(scanAndCount.getScansIN() + ((scanAndCount.getScansOUT() - scanAndCount.getScansOUTandIn()) > 0 ? (scanAndCount.getScansOUT() - scanAndCount.getScansOUTandIn()) : 0));
                    scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
                    al.add(scanAndCount);
                }
            }
        } catch (Exception ex2) {
            ExceptionHandlerServer.handle(ex2);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }
}
