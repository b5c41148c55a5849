package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOContractPurchaseOrder;
import obvatia.dto.garment.DTOContractPurchaseOrderLine;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Read-only repository for wearer inventory rows. The query text and the bind calls are assembled
 * in parallel, so every optional SQL fragment must be matched by its bind values at the same
 * relative position.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory
{
    private IPDSizeDefinition pdSizeDefinition;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * Returns one small DTO per wearer inventory row of the customer. Optional filters come from
     * flags, the selection criteria and system settings. On SQLException the handler is called and
     * the list built so far is returned. If the failure happens before the query runs, that list
     * is still null.
     */
    @Override
    public List<DTOWearerInventorySmall> getShortWearerInventoryForCustomer(long customerID,
            boolean onlyActiveInventory, SelectionCriteria sc,
            boolean showPrice)
            throws ServerArchipelException
    {
        Connection con =
                Transaction.getConnection();
        PreparedStatement stmt =
                null;
        ResultSet rs =
                null;
        List<DTOWearerInventorySmall> al =
                null;
        // Bound into the select-list placeholders. Active and charge filters use the separately
        // created today value instead.
        Date now =
                new Date(System.currentTimeMillis());
        long sizeStarID =
                pdSizeDefinition.getSizeStarID();
        // This decides both the extra select columns and the extra joins. The reading loop checks
        // the same flag, so the column positions after the modification columns shift only when
        // the module is present.
        boolean hasContractPo = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);

        try
        {
            // Column positions in this select list are hard-coded in the reading loop. Adding,
            // removing or reordering a column here means renumbering every rs.getXxx index after
            // it.
            String sqlStatement =
                    "select DISTINCT "
                            + "WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.DATEACTIVE, WEARER.DATEINACTIVE, "
                            + " PRODUCT.PRODUCT_ID, "
                            + " SIZEDEFINITION.SIZEDEFINITION_ID, "
                            + "  FINISHINGMETHOD.FINISHINGMETHOD_ID, "
                            + "  WEARERINVENTORY.WEARERINVENTORY_ID, "
                            + "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.SEQUENCENUMBER, "
                            + " WEARERINVENTORY.SYSTEMUSER_ID, WEARERINVENTORY.TIMESTAMP, "
                            + " WEARERINVENTORY.SPECIALGRADE_ID, "
                            + " WEARERINVENTORY.MAXINVENTORY, WEARERINVENTORY.FREEOFCHARGEQTY, WEARERINVENTORY.CIRCINVENTORY, "
                            + " WEARERINVENTORY.CHANGESPERWEEK, WEARERINVENTORY.EMBLEMTEMPLATE_ID, WEARERINVENTORY.MAXFREEOFCHARGE, WEARERINVENTORY.DATEACTIVE, "
                            + " WEARERINVENTORY.DATEINACTIVE, WEARERINVENTORY.SWINGSUITSTATUS, WEARERINVENTORY.SEASON_ID, SEASON.CODE, "
                            + " WEARERINVENTORY.TEMPORARYRENTSTOPSTARTDATE, WEARERINVENTORY.TEMPORARYRENTSTOPENDDATE, WEARER.SEARCHNAME, WEARERINVENTORY.REMARK, "
                            + " WEARERINVENTORY.DISPENSECREDIT, WEARERINVENTORY.PERSONALIZEDGARMENT, "
                            + " PRODUCT.CODE, "
                            + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))+ ","
                            +"SIZEDEFINITION.CODE,"
                            + getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))+","
                            +"FINISHINGMETHOD.CODE,"
                            + getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD", String.valueOf(getSession().getCurrentLanguage().getID()))+","
                            +  "QUALITYGRADE.CODE,"
                            +  getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID","QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID()))+","
                            +  "EMBLEMTEMPLATE.CODE, EMBLEMTEMPLATE.DESCRIPTION, "
                            + getCFsDescriptionSubSelect("SEASONTYPE.SEASONTYPE_ID","SEASONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))
                            + (showPrice ? ", (select t.price from wearerinvprice t where t.wearerinventory_id = WEARERINVENTORY.wearerinventory_id\n" +
                            "        and t.startdate = (select max(w.startdate) from wearerinvprice w\n" +
                            "                       where w.wearerinventory_id = t.wearerinventory_id and w.startdate <= ?)) "
                            : ", null") +
                            ", "
                            +" DP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, "
                            +" DEPARTMENT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, "
                            +" DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DESCRIPTION, "
                            +" CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, "
                            +" CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION, "
                            +" WEARERINVENTORY.ISSUEDQUIT, case "  +
                            getPLPCStatusForWI("WEARERINVENTORY", true, true) + "then 1" +
                            getPLPCStatusForWI("WEARERINVENTORY", true, false) + "then 2" +
                            getPLPCStatusForWI("WEARERINVENTORY", false, false) + "then 3 else 4 end PLPC, PRODUCT.ACTIVE, FINISHINGMETHOD.ACTIVE, " +
                            " WEAREREMPLOYMENT.Locker_ID, DP2.CODE, DP2.description, " +
                            " WEAREREMPLOYMENT.GarmentDispenser_ID, " +
                            " DP3.CODE, DP3.description, " +
                            " WEARERINVOICECATEGORY.WEARERINVOICECATEGORY_ID, WEARERINVOICECATEGORY.CODE, WEARERINVOICECATEGORY.DESCRIPTION, " +
                            " LOCKER.LOCKER_ID,  LOCKER.BANK,  LOCKER.LOCKER, " +
                            " WEARERINVENTORY.REPL_STILLTOBECHARGED, WEARERINVENTORY.OLD_MAXINVENTORY, " +
                            "X1.MODIFICATION_ID MODIFICATION1_ID, X1.M1CODE, x1.M1DESC," +
                            "X2.MODIFICATION_ID MODIFICATION2_ID, X2.M2CODE, x2.M2DESC," +
                            "X3.MODIFICATION_ID MODIFICATION3_ID, X3.M3CODE, x3.M3DESC" +
                            (hasContractPo ? ", WEARERINVENTORY.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, CONTRACTPURCHASEORDER.EXPIRATIONDATE " +
                    ", CONTRACTPURCHASEORDER.VALUE, CONTRACTPURCHASEORDER.INVOICEDAMOUNT, WEARERINVENTORY.CONTRACTPURCHASEORDERLINE_ID, " +
                    "CONTRACTPURCHASEORDERLINE.LINENUMBER " :
                    " ");

            // WEAREREMPLOYMENT and WEARERINVENTORY carry their outer joins directly after their
            // names. Any other table added to the comma list must come after the join it takes
            // part in.
            sqlStatement = sqlStatement +
                    " from WEARER, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEAREREMPLOYMENT " +
                    "            left outer join DELIVERYPOINT DP on WEAREREMPLOYMENT.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID " +
                    "  left outer join (LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID " +
                    " left outer join (garmentdispenser join DELIVERYPOINT DP3 on garmentdispenser.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on garmentdispenser.garmentdispenser_ID = WEAREREMPLOYMENT.garmentdispenser_ID, " +
                    "     DEPARTMENT, DISTRIBUTIONPOINT, COSTCENTER CC, COSTCENTER CC2, WEARERINVENTORY " +
                    "left outer join (select WIM1.WEARERINVENTORY_ID,\r\n" +
                    "                          M.CODE M1CODE,\r\n" +
                    "                          (select MD.DESCRIPTION\r\n" +
                    "                             from MODIFICATION_DESC MD\r\n"+
                    "                            where MD.MODIFICATION_ID = M.MODIFICATION_ID\r\n" +
                    "                              and MD.LANGUAGE_ID = ?) M1DESC,\r\n" +
                    "                          WIM1.MODIFICATION_ID\r\n" +
                    "                     from WEARERINVENTORYMODIFICATION WIM1, MODIFICATION M\r\n" +
                    "                    where WIM1.SEQUENCENUMBER = 1\r\n" +
                    "                      and WIM1.MODIFICATION_ID = M.MODIFICATION_ID) X1\r\n" +
                    "    on WEARERINVENTORY.WEARERINVENTORY_ID = X1.WEARERINVENTORY_ID\r\n" +
                    "  left outer join (select WIM2.WEARERINVENTORY_ID,\r\n" +
                    "                          M.CODE M2CODE,\r\n" +
                    "                          (select MD.DESCRIPTION\r\n" +
                    "                             from MODIFICATION_DESC MD\r\n"+
                    "                            where MD.MODIFICATION_ID = M.MODIFICATION_ID\r\n" +
                    "                              and MD.LANGUAGE_ID = ?) M2DESC,\r\n" +
                    "                          WIM2.MODIFICATION_ID\r\n" +
                    "                     from WEARERINVENTORYMODIFICATION WIM2, MODIFICATION M\r\n" +
                    "                    where WIM2.SEQUENCENUMBER = 2\r\n" +
                    "                      and WIM2.MODIFICATION_ID = M.MODIFICATION_ID) X2\r\n" +
                    "    on WEARERINVENTORY.WEARERINVENTORY_ID = X2.WEARERINVENTORY_ID\r\n" +
                    "  left outer join (select WIM3.WEARERINVENTORY_ID,\r\n" +
                    "                          M.CODE M3CODE,\r\n" +
                    "                          (select MD.DESCRIPTION\r\n" +
                    "                             from MODIFICATION_DESC MD\r\n"+
                    "                            where MD.MODIFICATION_ID = M.MODIFICATION_ID\r\n" +
                    "                              and MD.LANGUAGE_ID = ?) M3DESC,\r\n" +
                    "                          WIM3.MODIFICATION_ID\r\n" +
                    "                     from WEARERINVENTORYMODIFICATION WIM3, MODIFICATION M\r\n" +
                    "                    where WIM3.SEQUENCENUMBER = 3\r\n" +
                    "                      and WIM3.MODIFICATION_ID = M.MODIFICATION_ID) X3\r\n" +
                    "    on WEARERINVENTORY.WEARERINVENTORY_ID = X3.WEARERINVENTORY_ID" +
                    "            left outer join (SEASON left outer join SEASONTYPE on SEASON.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID) on SEASON.SEASON_ID = WEARERINVENTORY.SEASON_ID " +
                    "            left outer join EMBLEMTEMPLATE on EMBLEMTEMPLATE.EMBLEMTEMPLATE_id = WEARERINVENTORY.EMBLEMTEMPLATE_ID " +
                    "            left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_ID =  WEARERINVENTORY.SPECIALGRADE_ID " +
                    "            left outer join WEARERINVOICECATEGORY on WEARERINVOICECATEGORY.WEARERINVOICECATEGORY_ID =  WEARERINVENTORY.WEARERINVOICECATEGORY_ID "+
                    (hasContractPo ?
                    "       left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = WEARERINVENTORY.CONTRACTPURCHASEORDER_ID " +
                        "       left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = " +
                            "WEARERINVENTORY.CONTRACTPURCHASEORDERLINE_ID " : "") +
                    " where WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and " +
                    " WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " +
                    " WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID and  " +
                    " WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and " +
                    " WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID  AND" +
                    " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID  AND" +
                    " DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID  AND" +
                    " CC.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID  AND" +
                    " CC2.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID ";

            // Special selections taken out of the selection criteria
            boolean onlyNotCompletedChargeable =
                    false;
            boolean onlyNotCompletedFreeExtra =
                    false;
            boolean onlyTooHigh =
                    false;
            boolean onlyDivergentChgPerWeek =
                    false;
            boolean onlyDivergentChgPerWeek1 =
                    false;

            // The special fields are handled here and then removed from the criteria, so
            // getSQLWhere and doBindVariables never see them. A criterion left in place would be
            // turned into a generic condition as well.
            if (sc != null) {
                SelectionCriteria.ConditionObject co;

                co = sc.getConditionForField("totalcircInventory");
                if (co != null) {
                    // Keeps only rows with something in circulation, counting chargeable and
                    // free-of-charge quantities together.
                    sqlStatement +=
                            "AND ((WEARERINVENTORY.Circinventory + " +
                                    "WEARERINVENTORY.FREEOFCHARGEQTY) > 0) ";
                    sc.removeCondition(co);
                }
                co =
                        sc.getConditionForField("totalmaxInventory");
                if (co != null) {
                    // Keeps only rows with a nonzero combined maximum, counting chargeable and
                    // free maxima together.
                    sqlStatement +=
                            "AND ((WEARERINVENTORY.Maxinventory + " +
                                    "WEARERINVENTORY.MAXFREEOFCHARGE) > 0) ";
                    sc.removeCondition(co);
                }

                int selection =
                        0;
                co =
                        sc.getConditionForField("SELECTION");
                if (co != null) {
                    // The SELECTION value must be an Integer, or this cast fails. When the field
                    // is missing, selection stays 0 and no special filter applies.
                    selection =
                            (Integer) co.value;
                    sc.removeCondition(co);
                }
                switch (selection) {
                    case 1 :
                        onlyNotCompletedChargeable =
                                true;
                        break;
                    case 2 :
                        onlyNotCompletedFreeExtra =
                                true;
                        break;
                    case 3 :
                        onlyTooHigh =
                                true;
                        break;
                    case 4 :
                        // Setting 1 compares changes per week against the formula (max-1)/2. Any
                        // other value uses a plain max-versus-changes comparison. For example,
                        // with max 5 the first form expects 2 changes per week.
                        int ss =
                                systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
                        onlyDivergentChgPerWeek1 =
                                (ss == 1);
                        onlyDivergentChgPerWeek =
                                (ss != 1);
                    // Case 4 falls through to here, which adds nothing.
                    default :
                        // Do Not Care selection >> nothing to add to the select and where clause
                }
            }

            String sqlWhere =
                    getSQLWhere(sc);
            // The generic criteria go before the active and customer filters. The bind code below
            // depends on exactly this order.
            if (sqlWhere != null) {
                sqlStatement =
                        sqlStatement.concat(" AND " + sqlWhere);
            }
            // Active means the wearer's inactive date lies after today. A wearer ending today is
            // excluded.
            if (onlyActiveInventory) {
                sqlStatement +=
                        " and WEARER.DATEINACTIVE > ?";
            }

            sqlStatement =
                    sqlStatement.concat(" AND WEARER.CUSTOMER_ID = ? ");

            // The setting is read only for these two selections. A value above 0 also requires
            // room between the maximum and the temporary maximum.
            if (onlyNotCompletedChargeable || onlyNotCompletedFreeExtra) {
                boolean canBeOrdered =
                        systemSettingsAndModulesMgr.getIntSettingValue("MAKECIRC=MAXONCHANGEMAX") > 0;
                // Adds a second active check on the inventory line itself. Its bind comes right
                // after the customer ID.
                if (onlyActiveInventory) {
                    sqlStatement +=
                            " and WEARERINVENTORY.DATEINACTIVE > ? ";
                }
                // Pool dummies always qualify. Real wearers qualify only for personalized
                // garments.
                sqlStatement +=
                        "AND (WEARER.DUMMYFORPOOL = 'Y' OR (WEARER.DUMMYFORPOOL = 'N' AND WEARERINVENTORY.PERSONALIZEDGARMENT = 'Y')) " +
                                (canBeOrdered ? " and WEARERINVENTORY.MAXINVENTORY -\r\n" +
                                        "       WEARERINVENTORY.TEMPORARYMAXINVENTORY > 0 \n" : "");
            }
            // A missing product-conversion start date falls back to the maximum date, so the row
            // passes the date test. The outstanding quantity is the maximum minus circulation,
            // with substituted unique and non-unique items counted back in. It must exceed the
            // open work-order quantity, leaving out work orders with either excluded status code
            // and reason codes with inventory trigger 5. For example, max 10 and circ 8 with 1
            // substituted item gives 10 - (8 - 1) = 3, which must exceed the open ordered
            // quantity.
            if (onlyNotCompletedChargeable) {
                sqlStatement +=
                        " and (nvl((SELECT MIN(PC.STARTDATE) " + PDProductConversion.getSqlProdConvForWearerInventoryCustomer("WEARERINVENTORY",
                                false) + "),?) > ?) ";
                sqlStatement +=
                        "    and (WEARERINVENTORY.Maxinventory -\r\n" +
                                "       (WEARERINVENTORY.Circinventory -\r\n" +
                                "       (select count(1)\r\n" +
                                "            from uniqueItem ui, Uniqueitemnonpool uinp\r\n" +
                                "           where ui.uniqueitem_id = uinp.uniqueitem_id\r\n" +
                                "             and uinp.wearerinventory_id =\r\n" +
                                "                 WEARERINVENTORY.wearerinventory_id\r\n" +
                                "             and coalesce(ui.substituteforproduct_id, ui.substituteforsizedefinition_id, 0) > 0) -\r\n" +
                                "       (select count(1)\r\n" +
                                "            from nonuniqueitem nui\r\n" +
                                "           where nui.wearerinventory_id = WEARERINVENTORY.wearerinventory_id\r\n" +
                                "             and coalesce(nui.substituteforproduct_id, nui.substituteforsizedefinition_id, 0) > 0))) >\r\n" +
                                "(select  /*+ index(WORKORDERLINE XIE2WORKORDERLINE) */ coalesce(SUM(WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED),0) " +
                                "from WORKORDERLINE, WORKORDER, STATUS, REASONCODE " +
                                "where WORKORDER.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
                                " AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
                                " AND WORKORDER.STATUS_ID = STATUS.STATUS_ID AND REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID " +
                                " AND REASONCODE.INVENTORYTRIGGER <>  5" +
                                " AND STATUS.CODE <> ? " +
                                " AND STATUS.CODE <> ? " +
                                " AND WORKORDERLINE.PRODUCT_LINK_ID = WEARERINVENTORY.PRODUCT_ID " +
                                " AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = WEARERINVENTORY.SIZEDEFINITION_ID " +
                                " AND WORKORDERLINE.FINISHINGMETHOD_ID = WEARERINVENTORY.FINISHINGMETHOD_ID) ";
            }
            if (onlyNotCompletedFreeExtra) {
                // The free-extra shortfall is maximum free minus the free quantity already issued.
                // It must exceed the open quantity on garment-reason work orders, restricted to
                // one inventory trigger and leaving out one invoice-adjustment value. Those come
                // from the last two binds.
                sqlStatement +=
                        "AND (WEARERINVENTORY.MAXFREEOFCHARGE - WEARERINVENTORY.FREEOFCHARGEQTY) > " +
                                "(SELECT coalesce(SUM(WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED),0) " +
                                "from WORKORDERLINE, WORKORDER, STATUS, REASONCODE where WORKORDER.WEAREREMPLOYMENT_LINK_ID = " +
                                "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
                                "AND WORKORDER.STATUS_ID = STATUS.STATUS_ID AND STATUS.CODE <> ? " +
                                "AND STATUS.CODE <> ? " +
                                "AND WORKORDERLINE.PRODUCT_LINK_ID = WEARERINVENTORY.PRODUCT_ID " +
                                "AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = WEARERINVENTORY.SIZEDEFINITION_ID " +
                                "AND WORKORDERLINE.FINISHINGMETHOD_ID = WEARERINVENTORY.FINISHINGMETHOD_ID " +
                                "AND WORKORDERLINE.REASONCODE_ID = REASONCODE.REASONCODE_ID AND REASONCODE.GARMENTREASON = 'Y' " + 
                                "AND REASONCODE.INVENTORYTRIGGER = ? AND REASONCODE.INVOICEADJUSTMENT <> ? ) ";
            }
            // Selects rows where more is in circulation than the maximum allows.
            if (onlyTooHigh) {
                sqlStatement +=
                        "    and WEARERINVENTORY.MAXINVENTORY < WEARERINVENTORY.CIRCINVENTORY ";
            }
            // Rows with a maximum of 0 are left out, so unlimited or empty lines never show up as
            // divergent.
            if (onlyDivergentChgPerWeek) {
                sqlStatement +=
                        "    and WEARERINVENTORY.MAXINVENTORY < WEARERINVENTORY.CHANGESPERWEEK and WEARERINVENTORY.MAXINVENTORY > 0 ";
            }
            if (onlyDivergentChgPerWeek1) {
                // The division follows the database's numeric rules. For example, with max 4,
                // (4-1)/2 gives 1.5, which never equals an integer changes value.
                sqlStatement +=
                        "    and (WEARERINVENTORY.MAXINVENTORY-1)/2 <> WEARERINVENTORY.CHANGESPERWEEK and WEARERINVENTORY.MAXINVENTORY > 0 ";
            }

            stmt =
                    con.prepareStatement(sqlStatement);
            Date today =
                    new Date(System.currentTimeMillis());
            int idx =
                    1;

            // The price subquery's date is the first placeholder in the text, so it must be bound
            // before anything else when prices are shown.
            if(showPrice) {
                stmt.setDate(idx++, today);
            }
            // These groups are bound between the price date and the modification language IDs, in
            // the order their placeholders appear in the select list. Changing the select list's
            // embedded SQL means revisiting this sequence.
            stmt.setLong(idx++,
                    customerID);
            stmt.setDate(idx++,
                    now);
            stmt.setDate(idx++,
                    now);
            stmt.setLong(idx++,
                    sizeStarID);

            stmt.setLong(idx++,
                    customerID);
            stmt.setDate(idx++,
                    now);
            stmt.setDate(idx++,
                    now);
            stmt.setLong(idx++,
                    sizeStarID);

            stmt.setLong(idx++,
                    customerID);
            stmt.setDate(idx++,
                    now);
            stmt.setDate(idx++,
                    now);
            // These are one language ID each for the X1, X2 and X3 modification subqueries, in
            // that order.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

            // doBindVariables does not return the next index, so the binding conditions are
            // counted here to move idx past them. Operators 13 and 14 bind nothing and are not
            // counted. If this count ever differs from what doBindVariables binds, every later
            // parameter shifts.
            if (sqlWhere != null) {
                int condNo = 0;
                if (sc != null && sc.getNoConditions() > 0) {
                    // relational operators 13 and 14 bind no variable
                    for (int i = 0; i < sc.getNoConditions(); i++)
                        if (sc.getRelOperator(i) != 14 &&
                                sc.getRelOperator(i) != 13)
                            condNo++;
                }
                doBindVariables(idx,
                        stmt,
                        sc);
                idx += condNo;
            }
            if (onlyActiveInventory) {
                stmt.setDate(idx++,
                        today);
            }
            // This matches the WEARER.CUSTOMER_ID filter. It is always present, after the generic
            // criteria and the optional active date.
            stmt.setLong(idx++,
                    customerID);

            // This must mirror the condition under which the inventory active check was appended.
            if ((onlyNotCompletedChargeable || onlyNotCompletedFreeExtra) && onlyActiveInventory) {
                stmt.setDate(idx++,
                        today);
            }

            // The order is customer and size for the product-conversion subquery, then the
            // fallback maximum date and the comparison date, then the two excluded status codes.
            if (onlyNotCompletedChargeable) {
                stmt.setLong(idx++,
                        customerID);
                stmt.setLong(idx++,
                        sizeStarID);
                stmt.setDate(idx++,
                        ABSDateUtils.getABSMaxDate());
                stmt.setDate(idx++,
                        today);
                stmt.setString(idx++,
                        "40");
                stmt.setString(idx++,
                        "30");
            }

            // The order is the two excluded status codes, then the inventory trigger and the
            // invoice-adjustment value.
            if (onlyNotCompletedFreeExtra) {
                stmt.setString(idx++,
                        "40");
                stmt.setString(idx++,
                        "30");
                stmt.setInt(idx++,
                        5);
                stmt.setInt(idx++,
                        1);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getShortWearerInventoryForCustomer, SQL: "
                        + sqlStatement);
            }
            rs =
                    stmt.executeQuery();
            al =
                    new ArrayList<DTOWearerInventorySmall>();

            long id =
                    -1;
            DTOWearer dtoWearer =
                    null;
            DTOCode dtoSpecialGrade =
                    null;
            DTOCode dtoEmblemTemplate =
                    null;
            DTOWearerEmploymentSmall dtoWearerEmployment =
                    null;
            DTOWearerInventorySmall dtoWearerInventory =
                    null;

            DTOContractPurchaseOrder dtoContractPurchaseOrder = null;
            DTOContractPurchaseOrderLine dtoContractPurchaseOrderLine = null;
            Double actualPrice = null;
            DTOCode dtoDeliveryPoint =
                    null;
            DTOCode[] wearerInventoryModification = new DTOCode[3];
            // The loop ends only through the break. al.add on an ArrayList returns true, so the
            // while condition never stops it. Every row read is added exactly once.
            do {
                boolean noRes =
                        rs.next();
                if (!noRes) {
                    break;
                }
                dtoWearer =
                        new DTOWearer(rs.
                                getLong(1),
                                null,
                                rs.getDate(5),
                                rs.getLong(2),
                                rs.getString(3),
                                rs.getString(28),
                                rs.
                                        getDate(4));
                dtoDeliveryPoint =
                        null;
                // A delivery point is built only for a positive, non-null ID. Because of the outer
                // join, a missing point leaves the DTO null.
                id =
                        rs.getLong(44);
                if (id > 0 && !rs.wasNull()) {
                    dtoDeliveryPoint =
                            new DTOCode(id,
                                    rs.getString(45),
                                    rs.getString(46));
                }
                // Columns 63 to 65 are the employment's locker ID with the locker's delivery point
                // code and description. Unlike the delivery point, a zero ID still produces a DTO
                // here, because only null is checked.
                long lockerID =
                        rs.getLong(63);
                DTOCode lockerDelPoint = null;
                if (!rs.wasNull())
                    lockerDelPoint =
                            new DTOCode(lockerID,
                                    rs.getString(64),
                                    rs.getString(65));

                // This follows the same null-only rule as the locker, for the garment dispenser
                // and its delivery point.
                long garmDispenserID =
                        rs.getLong(66);
                DTOCode garmDispenserDelPoint = null;
                if (!rs.wasNull())
                    garmDispenserDelPoint =
                            new DTOCode(garmDispenserID,
                                    rs.getString(67),
                                    rs.getString(68));

                dtoWearerEmployment =
                        new DTOWearerEmploymentSmall(rs.
                                getLong(10),
                                dtoWearer,
                                new DTONumber(rs.getLong(47),
                                        rs.getLong(48),
                                        rs.getString(49)),
                                rs.
                                        getShort(11),
                                null,
                                dtoDeliveryPoint,
                                new DTONumber(rs.getLong(50),
                                        rs.getLong(51),
                                        rs.getString(52)),
                                new DTOCode(rs.getLong(56),
                                        rs.getString(57),
                                        rs.getString(58)),
                                null,
                                lockerDelPoint,
                                null,
                                garmDispenserDelPoint,
                                0,
                                null,
                                null,
                        'X');

                // A special grade or emblem is built only when its ID is positive and non-null.
                // The values from the previous row are reset first, so they never carry over.
                dtoSpecialGrade =
                        null;
                id =
                        rs.getLong(14);
                if (id > 0 && !rs.wasNull()) {
                    dtoSpecialGrade =
                            new DTOCode(id,
                                    rs.getString(38),
                                    rs.getString(39));
                }
                dtoEmblemTemplate =
                        null;
                id =
                        rs.getLong(19);
                if (id > 0 && !rs.wasNull()) {
                    dtoEmblemTemplate =
                            new DTOCode(id,
                                    rs.getString(40),
                                    rs.getString(41));
                }

                // getDouble returns 0 for SQL null, so wasNull separates "no price" (null) from a
                // real zero price. Without prices the column is a literal null and actualPrice
                // stays null.
                actualPrice = null;
                double price = rs.getDouble(43);
                if(!rs.wasNull())
                    actualPrice = price;

                long wiID = rs.getLong(9);

                // Column 77 is the first modification column. Each of the three modifications
                // takes three columns, ID then code then description, which ends at 85. The
                // contract PO columns follow directly after that.
                int indexWI = 77;
                // A null modification ID leaves its slot null. The array is reused across rows, so
                // every slot is set on every row.
                Long modif1_id = rs.getLong(indexWI++);
                if (rs.wasNull())
                    modif1_id = null;
                String m1code = rs.getString(indexWI++);
                String m1desc  = rs.getString(indexWI++);
                if(modif1_id == null)
                    wearerInventoryModification[0] = null;
                else
                    wearerInventoryModification[0] = new DTOCode(modif1_id, m1code, m1desc);

                Long modif2_id = rs.getLong(indexWI++);
                if (rs.wasNull())
                    modif2_id = null;
                String m2code = rs.getString(indexWI++);
                String m2desc = rs.getString(indexWI++);
                if(modif2_id == null)
                    wearerInventoryModification[1] = null;
                else
                    wearerInventoryModification[1] = new DTOCode(modif2_id, m2code, m2desc);

                Long modif3_id = rs.getLong(indexWI++);
                if (rs.wasNull())
                    modif3_id = null;
                String m3code = rs.getString(indexWI++);
                String m3desc = rs.getString(indexWI++);
                if(modif3_id == null)
                    wearerInventoryModification[2] = null;
                else
                    wearerInventoryModification[2] = new DTOCode(modif3_id, m3code, m3desc);

                // These columns exist only when the module is present. Without it, both contract
                // DTOs keep whatever they held before, which is null for every row because they
                // are never set.
                if (hasContractPo) {
                    dtoContractPurchaseOrder = new DTOContractPurchaseOrder(rs.getLong(indexWI++), rs.getString(indexWI++),
                            rs.getDate(indexWI++), rs.getDouble(indexWI++), rs.getDouble(indexWI++));
                    dtoContractPurchaseOrderLine = new DTOContractPurchaseOrderLine(rs.getLong(indexWI++), rs.getInt(indexWI++));
                }

                dtoWearerInventory =
                        new DTOWearerInventorySmall(wiID,
                                dtoWearerEmployment,
                                rs.getInt(17),
                                rs.getInt(18),
                                new DTOCode(rs.getLong(6),
                                        rs.getString(32),
                                        rs.getString(33)),
                                new DTOCode(rs.getLong(7),
                                        rs.getString(34),
                                        rs.getString(35)),
                                new DTOCode(rs.getLong(8),
                                        rs.getString(36),
                                        rs.getString(37)),
                                wearerInventoryModification[0],
                                wearerInventoryModification[1],
                                wearerInventoryModification[2],
                                rs.getInt(15),
                                rs.getInt(16),
                                rs.getInt(20),
                                dtoSpecialGrade,
                                dtoEmblemTemplate,
                                rs.getDate(21),
                                rs.getDate(22),
                                rs.getString(25),
                                rs.getString(42),
                                rs.getDate(26),
                                rs.getDate(27),
                                rs.getString(29),
                                rs.getInt(30),
                                "Y".equals(rs.getString(31)),
                                actualPrice,
                                dtoContractPurchaseOrder,
                                dtoContractPurchaseOrderLine);

                dtoWearerInventory.setSystemUserID(rs.getLong(12));

                dtoWearerInventory.setTimestamp(rs.getTimestamp(13));

                dtoWearerInventory.setIssuedQuit(rs.getInt(59));

                // PLPC runs from 1 to 4. 1 means product, size and finishing method are all
                // defined, 2 means product and size, 3 means product only, and 4 means none. For
                // example, a value of 2 marks product and size as defined but not the full
                // combination. The product and full-combination flags also require the product's
                // or finishing method's own active flag.
                int pLPCExists = rs.getInt(60);
                dtoWearerInventory.setProductDefined("Y".equals(rs.getString(61)) && pLPCExists <= 3);
                dtoWearerInventory.setProductSizeDefined(pLPCExists <= 2);
                dtoWearerInventory.setProductSizeFmDefined(pLPCExists == 1 && "Y".equals(rs.getString(62)));

                // The invoice category comes from an outer join. It is set only when its ID is not
                // null, and a zero ID still counts.
                id =
                        rs.getLong(69);
                if (!rs.wasNull()) {
                    dtoWearerInventory.setWearerInvoiceCategory(new DTOCode(id,
                            rs.
                                    getString(70),
                            rs.getString(71)));
                }
                // read LOCKER_ID only to test it for null
                rs.getLong(72);
                if (!rs.wasNull()) {
                    dtoWearerInventory.setLockerBank(rs.getString(73));
                    dtoWearerInventory.setLockerLocker(rs.getString(74));
                }
                // getLong gives 0 when the old maximum is null, so "no old maximum" and 0 look the
                // same here.
                dtoWearerInventory.setReplStillToBeCharged(rs.getString(75));
                dtoWearerInventory.setOldMaxInventory(rs.getLong(76));
            } while (al.add(dtoWearerInventory));
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

}
