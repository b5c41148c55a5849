package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for obvatia.bl.customer.ProductListPerCustomer
 * @navComposition {1} - {n} obvatia.bl.customer.ProductListPerCustomer
 */
@Repository
public final class PDProductListPerCustomer
    extends PersistenceDelegate<ProductListPerCustomer>
    implements IPDProductListPerCustomer {
    /**
     * Settings come from here. It has no setter shown, so it must be supplied before any query
     * runs.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Builds one SQL statement for the products still missing from the soil count and returns them
     * as ProductListPerCustomer rows. DEFAULTSOILPRODUCTS picks which product lists feed the
     * statement. The optional unions and filters depend on the flags. Every "?" is bound further
     * down in the same order the SQL text was appended, so any change to a SQL fragment needs the
     * matching change in the binding block.
     */
    @Override
    public ArrayList getCollectionForSoilCountInternalCalc(long dipID,
                                                                  long customerID,
                                                                  Date
                                                                  date,
                                                                  SoilCount soilCount,
                                                                  boolean alsoLoanProducts,
                                                                  boolean calledFromCleanroomBatch,
                                                                  long washingProcessID,
                                                                  boolean
                                                                  internalCalcAndBatchJobCombination) throws
        ServerArchipelException {
        // The connection belongs to the current transaction, so only the result set and statement
        // are closed in the finally block.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        List lines = soilCount.getAllSoilLines();
        int setting;
        int soilCountCheckActiveCPL;

        // Stays -1 unless the internal-calc and batch-job combination is on. Only in that case is
        // it looked up and bound.
        long departmentID = -1;
        long currentPlantDepartmentID = getSession().
            getCurrentPlantDepartmentID();
        long currentBusinessUnitID = getSession().getCurrentBusinessUnit().
            getID();
        // Lists of 1 to 49 lines are padded to 51 entries with dummy lines of ID -1. For example,
        // 3 real lines get 48 dummies. The SOILCOUNTLINE ID clause then always has 51 placeholders
        // for these sizes. A list of exactly 50 or more is left as is, and an empty or null list
        // gets no ID clause at all.
        if (lines != null && !lines.isEmpty() && lines.size() < 50) {
            //pad the lines with empty soil count lines up to 51 elements
            for (int i = lines.size(); i <= 50; i++) {
                SoilCountLine emptySCL = new SoilCountLine( -1);
                lines.add(emptySCL);
            }
        }

        // Outside the cleanroom batch the washing process filter is always switched off. Every
        // "washingProcessID > 0" check below then skips both the SQL and its two bound values.
        if (!calledFromCleanroomBatch) {
            washingProcessID = -1;
        }
        try {
            setting = systemSettingsAndModulesMgr.getIntSettingValue(
                "DEFAULTSOILPRODUCTS");
            soilCountCheckActiveCPL = systemSettingsAndModulesMgr.
                getIntSettingValue("SOILCOUNTCHECKACTIVECPL");
            // The department is found from the distribution point. It is only bound in the plant
            // department validation, which this flag selects.
            if (internalCalcAndBatchJobCombination) {
                departmentID = HelperService.getIDByCode("DISTRIBUTIONPOINT",
                    "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID",
                                                         Long.valueOf(dipID));
            }
            //DEFAULTSOILPRODUCTS: 1 and 3 start from the distribution point product list,
            //2 from the customer product list, 3 also adds the wearer inventory
            if (setting == 1 ||
                setting == 3) {
                // The select list is the same in every branch: product, size, finishing method,
                // delayed even exchange, soil count method and a constant 0. In the cleanroom
                // batch it also holds the parent product ID, code and description plus three
                // weights. The description subselect adds a language placeholder before all
                // others, so the language ID is bound first.
                sqlStatement =
                    "select DISTINCT PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, " +
                    "PLPDP.FINISHINGMETHOD_ID, PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 " +
                    (calledFromCleanroomBatch ? ", P.PARENTPRODUCT_ID, " +
                     "(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where " +
                     "PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
                     getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") +
                     ",  PLPC.SOILWEIGHT,   (select PS.THEORETICALWEIGHT      from PRODUCTSIZE PS     where PS.PRODUCT_ID = P.PRODUCT_ID       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID),  P.THEORETICALWEIGHT " :
                                             "") +
                    "from PRODUCTLISTPERDISTRIBPOINT PLPDP, PRODUCTLISTPERCUSTOMER PLPC, " +
                    "STANDARDDELIVERYLINE SDL " +
                    ( (!calledFromCleanroomBatch) && (setting != 3) ?
                     "" : " , PRODUCT P ") +
                    /*sets where for select statement*/
                    " where PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPC.CUSTOMER_ID = ? " +
                    "and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID " +
                    "and SDL.PRODUCTLISTPERDISTRIBPOINT_ID= PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
                    "and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
                    "and  PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and PLPC.DATEACTIVE <= ? " +
                    "and PLPC.DATEINACTIVE >= ? and PLPC.SOILCOUNTMETHOD in (?, ?) " +
                    "and PLPC.straightevenexchange ='N'";
                // Drops products, sizes and finishing methods already counted on this soil count,
                // ignoring unrelated loan lines. It adds one placeholder per entry in lines,
                // dummies included.
                if (lines != null && !lines.isEmpty()) {
                    sqlStatement +=
                        " and not exists (select  /*+index(SOILCOUNTLINE XPKSOILCOUNTLINE)*/  SOILCOUNTLINE_ID FROM SOILCOUNTLINE WHERE " +
                        getMultipleIDsClause(lines.size(), "SOILCOUNTLINE_ID"
                        ) +
                        " AND  PLPDP.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID " +
                        "AND  PLPDP.SIZEDEFINITION_ID = SOILCOUNTLINE.SIZEDEFINITION_LINK_ID AND  PLPDP.FINISHINGMETHOD_ID" +
                        " = SOILCOUNTLINE.FINISHINGMETHOD_ID AND   SOILCOUNTLINE.UNRELATEDLOAN = 'N' )";
                }
                // The plant department validation takes 11 bound values and the internal-calc
                // filter takes 2. The binding blocks below repeat exactly these counts.
                sqlStatement +=
                    (internalCalcAndBatchJobCombination ?
                     getSqlForPlantDepartmentValidation() :
                     getSqlForInternalCalcFilterOnPLPC());
                // PRODUCT P is in the FROM list only for the cleanroom batch or setting 3, so the
                // join is added under the same condition.
                if (calledFromCleanroomBatch ||
                    (setting == 3)) {
                    sqlStatement += " and PLPDP.PRODUCT_ID = P.PRODUCT_ID ";
                }

                // Accepts the washing process on the customer product line, falling back to the
                // product's own. A process listed as an alternative of the requested one is also
                // accepted. It takes two bound values, both washingProcessID.
                if (washingProcessID > 0) {
                    sqlStatement +=
                        " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? " +
                        "\t\t\tor exists        (select 1           from WASHINGPROCESSALTERNATIVE " +
                        "WPA          where WPA.WASHINGPROCESS_ID = ?            and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }
                //SOILCOUNTCHECKACTIVECPL: -1 also checks rental quantity adjustments, -2 on-site inventory adjustments
                if ( (soilCountCheckActiveCPL != 0) ){
                       // SOILCOUNTCHECKACTIVECPL 0 turns this check off. A positive value is bound
                       // as its negative as the day threshold for getdatediff. For example, 5 is
                       // bound as -5. The values -1 and -2 bind 0 as the threshold and add one
                       // more date for the adjustment subselect.
                       sqlStatement +=" and (( SDL.DATEACTIVE <= ? and getdatediff(SDL.DATEINACTIVE,?) > ? ) " +
                                       (soilCountCheckActiveCPL == -1?
                                       " or (select sum(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA where " +
                                       "RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
                                       "and RQA.ADJUSTMENTDATE <= ?) > 0" : "")+
                                       (soilCountCheckActiveCPL == -2?
                                       " or (select sum(OSIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OSIA where " +
                                       "OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
                                       "and OSIA.INVENTORYDATE <= ?) > 0" : "")+ ")";
                }
            }
            else if (setting == 2) {
                // The customer list is read twice and joined with union all. The first part takes
                // every size except the special size. The second part expands lines on the special
                // size into every other size of the product. The same row can come out of both
                // parts, which is why results for this setting are de-duplicated when read.
                sqlStatement =
                    "select DISTINCT PLPC.PRODUCT_ID,PLPC.SIZEDEFINITION_ID,PLPC.FINISHINGMETHOD_ID,PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 " +
                    (calledFromCleanroomBatch ? ", P.PARENTPRODUCT_ID, " +
                     "(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where " +
                     "PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
                     getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") +
                     ",  PLPC.SOILWEIGHT,   (select PS.THEORETICALWEIGHT      from PRODUCTSIZE PS     where PS.PRODUCT_ID = P.PRODUCT_ID       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID),  P.THEORETICALWEIGHT " :
                                             "") +
                    "from PRODUCTLISTPERCUSTOMER PLPC " +
                    (calledFromCleanroomBatch ? " ,PRODUCT P " : "") +
                    "where PLPC.CUSTOMER_ID = ? and  PLPC.DATEACTIVE <= ? " +
                    "and PLPC.DATEINACTIVE >= ? and PLPC.SIZEDEFINITION_ID <> ? and PLPC.SOILCOUNTMETHOD in (?, ?) " +
                    "and PLPC.straightevenexchange ='N' ";
                if (lines != null && !lines.isEmpty()) {
                    sqlStatement +=
                        " and not exists (select SOILCOUNTLINE_ID   FROM SOILCOUNTLINE   WHERE " +
                        getMultipleIDsClause(lines.size(), "SOILCOUNTLINE_ID"
                        ) +
                        " AND        PLPC.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID " +
                        "AND        PLPC.SIZEDEFINITION_ID = " +
                        "       SOILCOUNTLINE.SIZEDEFINITION_LINK_ID " +
                        "AND        PLPC.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID " +
                        "AND        SOILCOUNTLINE.UNRELATEDLOAN = 'N')";
                }
                sqlStatement +=
                    (internalCalcAndBatchJobCombination ?
                     getSqlForPlantDepartmentValidation() :
                     getSqlForInternalCalcFilterOnPLPC());
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }
                if (washingProcessID > 0) {
                    sqlStatement +=
                        " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? " +
                        "\t\t\tor exists        (select 1           from WASHINGPROCESSALTERNATIVE " +
                        "WPA          where WPA.WASHINGPROCESS_ID = ?            and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }
                // The soil count methods are literals here, unlike the first part, so this part
                // binds no 1 and 3.
                sqlStatement +=
                    "union all " +
                    "select DISTINCT PLPC.PRODUCT_ID,B.SIZEDEFINITION_ID,PLPC.FINISHINGMETHOD_ID,PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 " +
                    (calledFromCleanroomBatch ? ", P.PARENTPRODUCT_ID, " +
                     "(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where " +
                     "PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
                     getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") +
                     ",  PLPC.SOILWEIGHT,   (select PS.THEORETICALWEIGHT      from PRODUCTSIZE PS     where PS.PRODUCT_ID = P.PRODUCT_ID       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID),  P.THEORETICALWEIGHT " : "") +
                    "from PRODUCTLISTPERCUSTOMER PLPC, PRODUCTSIZE B " +
                    (calledFromCleanroomBatch ? " ,PRODUCT P " : "") +
                    "where PLPC.CUSTOMER_ID = ? and       PLPC.DATEACTIVE <= ? " +
                    "and PLPC.DATEINACTIVE >= ? and       PLPC.SOILCOUNTMETHOD in (1, 3) " +
                    "and PLPC.straightevenexchange ='N'       AND PLPC.SIZEDEFINITION_ID = ?       AND PLPC.PRODUCT_ID = B.PRODUCT_ID       AND B.SIZEDEFINITION_ID <> ? ";

                if (lines != null && !lines.isEmpty()) {
                    sqlStatement +=
                        "and not exists (select SOILCOUNTLINE_ID FROM SOILCOUNTLINE WHERE " +
                        getMultipleIDsClause(lines.size(), "SOILCOUNTLINE_ID"
                        ) +
                        " AND PLPC.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID " +
                        "AND B.SIZEDEFINITION_ID = SOILCOUNTLINE.SIZEDEFINITION_LINK_ID " +
                        "AND PLPC.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID " +
                        "AND SOILCOUNTLINE.UNRELATEDLOAN = 'N')";
                }
                sqlStatement += internalCalcAndBatchJobCombination ?
                    getSqlForPlantDepartmentValidation() :
                    getSqlForInternalCalcFilterOnPLPC();
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }
                if (washingProcessID > 0) {
                    sqlStatement +=
                        " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? " +
                        "\t\t\tor exists        (select 1           from WASHINGPROCESSALTERNATIVE " +
                        "WPA          where WPA.WASHINGPROCESS_ID = ?            and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }
            }
            // Setting 3 adds wearer inventory items with stock at the distribution point that have
            // no active standard delivery line. The item must be matched by an exact customer list
            // line, or by a line on size '*' when no exact line exists. UNION merges duplicates in
            // SQL, and the read loop removes them again at object level.
            if (setting == 3) {
                sqlStatement +=
                " UNION select  DISTINCT wi.product_id, \n" +
                "                WI.Sizedefinition_Id, \n" +
                "                wi.FINISHINGMETHOD_ID, \n" +
                "                PLPC.DELAYEDEVENEXCHANGE, \n" +
                "                PLPC.SOILCOUNTMETHOD,  \n" +
                "                0 \n" +
                (calledFromCleanroomBatch ? ", P.PARENTPRODUCT_ID, " +
                 "(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where " +
                 "PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " +
                 getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") +
                 ",  PLPC.SOILWEIGHT,   (select PS.THEORETICALWEIGHT      from PRODUCTSIZE PS     where PS.PRODUCT_ID = P.PRODUCT_ID       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID),  P.THEORETICALWEIGHT " : "") +
                " from     customer a \n" +
                ",        department b \n" +
                ",        distributionpoint c \n" +
                ",        productlistpercustomer PLPC \n" +
                ",        product p \n" +
                ",        wearerinventory wi \n" +
                ",        weareremployment we \n" +
                ",        sizedefinition sd \n" +
                " where    a.customer_id = b.customer_id \n" +
                "     and b.department_id = c.department_id \n" +
                "     and PLPC.customer_id = a.customer_id \n" +
                "     and plpc.product_id=p.product_id \n" +
                "     and we.distributionpoint_id = c.distributionpoint_id \n" +
                "     and    wi.weareremployment_id=we.weareremployment_id \n" +
                "               and wi.product_id = p.product_id \n" +
                "               and wi.sizedefinition_id=sd.sizedefinition_id \n" +
                "               and wi.dateactive <= ? \n" +
                "               and wi.dateinactive >= ? \n" +
                "               and wi.circinventory+wi.freeofchargeqty > 0 \n" +
                "     and PLPC.dateactive <= ? \n" +
                "     and PLPC.dateinactive > ? \n" +
                "     and not exists ( select 1  from   productlistperdistribpoint plpd,  standarddeliveryline sdl \n" +
                "             where  plpd.distributionpoint_id = c.distributionpoint_id \n" +
                "                and plpd.productlistperdistribpoint_id=sdl.productlistperdistribpoint_id \n" +
                "                and sdl.productlistpercustomer_id=plpc.productlistpercustomer_id \n" +
                "                and plpd.sizedefinition_id=sd.sizedefinition_id \n" +
                "                and plpd.product_id = p.product_id \n" +
                "                and sdl.dateactive <= ? and sdl.dateinactive >= ? ) \n" +
                "      and PLPC.soilcountmethod  in (1,3) \n" +
                "      and PLPC.straightevenexchange = 'N'     \n" +
                "      and ((PLPC.sizedefinition_id = sd.sizedefinition_id) or \n" +
                "       (PLPC.sizedefinition_id =  (select sdef.sizedefinition_id \n" +
                "             from sizedefinition sdef  where sdef.code = '*') and not exists ( select 1 from productlistpercustomer plpcs where \n" +
                "       plpcs.customer_id=a.customer_id and plpcs.product_id=p.product_id and plpcs.sizedefinition_id=sd.sizedefinition_id \n" +
                "       and plpcs.finishingmethod_id=wi.finishingmethod_id\r\n" +
                "       and plpcs.dateactive <= ? \n" +
                "   and plpcs.dateinactive > ? \n" +
                "       )))" +
                "      and c.distributionpoint_id = ? \n ";
                // In the cleanroom batch with a washing process, items already on this soil count
                // for a matching washing process are excluded by soil count ID. The parenthesis is
                // closed after the optional line-ID branch below.
                if ( (calledFromCleanroomBatch) && (washingProcessID > 0) ) {
                    sqlStatement+=" and not exists ( ";
                    sqlStatement +=
                    "             select SOILCOUNTLINE_ID          FROM SOILCOUNTLINE   " +
                    "      WHERE SOILCOUNT_ID = ?            and SOILCOUNTLINE.PRODUCT_LINK_ID = wi.product_id            " +
                    "and SOILCOUNTLINE.SIZEDEFINITION_LINK_ID = wi.sizedefinition_id            and SOILCOUNTLINE.Finishingmethod_Id = wi.finishingmethod_id " +
                    " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ?       " +
                    "or exists        (select 1           from WASHINGPROCESSALTERNATIVE WPA          where WPA.WASHINGPROCESS_ID = ?            " +
                    "and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) ) ) ";
               }
               if (lines != null && !lines.isEmpty()){
                   // If the washing process subquery is already open, the line-ID select is joined
                   // to it with union inside the same "not exists". Otherwise it opens its own
                   // "not exists". Either way exactly one closing parenthesis follows.
                   sqlStatement += ((calledFromCleanroomBatch) && (washingProcessID > 0) ? " union " : " and not exists ( ") +
                                   " select SOILCOUNTLINE_ID   FROM SOILCOUNTLINE   " +
                                   "WHERE "+
                                   getMultipleIDsClause(lines.size(), "SOILCOUNTLINE_ID")+
                                   "  and SOILCOUNTLINE.PRODUCT_LINK_ID = wi.product_id \n"+
                                   "and SOILCOUNTLINE.SIZEDEFINITION_LINK_ID = wi.sizedefinition_id \n"+
                                   "and SOILCOUNTLINE.Finishingmethod_Id = wi.finishingmethod_id";
               }
               if ( ( (lines != null && !lines.isEmpty()) || ( (calledFromCleanroomBatch) && (washingProcessID > 0)))  ) {
                   sqlStatement +=") ";
               }
               sqlStatement +=internalCalcAndBatchJobCombination?
                              getSqlForPlantDepartmentValidation():
                              getSqlForInternalCalcFilterOnPLPC();
               if (washingProcessID > 0) {
                   sqlStatement += " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? " +
                                   "\t\t\tor exists        (select 1           " +
                                   "from WASHINGPROCESSALTERNATIVE WPA          " +
                                   "where WPA.WASHINGPROCESS_ID = ?            " +
                                   "and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
               }
            }
            //add the loan product union here
            if (alsoLoanProducts) {
                // Loan products are added with union all. The flag and count passed here must
                // match the line list bound below, or the placeholders go out of step.
                sqlStatement += " union all " +
                    getLoanProductsSql(lines != null && !lines.isEmpty(),
                                       lines != null ? lines.size() : 0,
                                       calledFromCleanroomBatch,
                                       washingProcessID,
                                       internalCalcAndBatchJobCombination);
            }
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // Binding starts here and follows the SQL text. For setting 3 this block binds the
            // first part, and the setting 3 block below continues with the wearer inventory union.
            if (setting == 1 ||
                setting == 3) {
                if (calledFromCleanroomBatch) {
                    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                }
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, customerID);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setLong(index++, 1L);
                stmt.setLong(index++, 3L);
                if (lines != null && !lines.isEmpty()) {
                    for (int i = 0; i < lines.size(); i++) {
                        stmt.setLong(index++ , ( (SoilCountLine) lines.get(i)).getID());
                    }
                }
                if (internalCalcAndBatchJobCombination) {
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, departmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, departmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
               }else {
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, currentBusinessUnitID);
                }
                if (washingProcessID > 0) {
                    stmt.setLong(index++, washingProcessID);
                    stmt.setLong(index++, washingProcessID);
                }
                if (soilCountCheckActiveCPL != 0) {
                    stmt.setDate(index++, date);
                    stmt.setDate(index++, date);
                    // Binds the day threshold described at the SOILCOUNTCHECKACTIVECPL clause. For
                    // example, 5 gives -5, and -1 or -2 gives 0.
                    stmt.setInt(index++, soilCountCheckActiveCPL != -1 && soilCountCheckActiveCPL != -2?
                                -1*soilCountCheckActiveCPL:0);
                    if (soilCountCheckActiveCPL == -1 ||
                        soilCountCheckActiveCPL == -2) {
                        stmt.setDate(index ++, date);
                    }
                }
            }
            if (setting == 2) {
                if (calledFromCleanroomBatch) {
                    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                }

                stmt.setLong(index++, customerID);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                // The special size is excluded from the first part of setting 2 and bound twice in
                // the second part, where it selects the lines to expand and excludes it from the
                // sizes they expand into.
                stmt.setLong(index++, getSpecialSizeID());
                stmt.setLong(index++, 1L);
                stmt.setLong(index++, 3L);

                if (lines != null && !lines.isEmpty()) {
                    for (int i = 0; i < lines.size(); i++) {
                        stmt.setLong(index++, ( (SoilCountLine) lines.get(i)).getID());
                    }
                }

                if (internalCalcAndBatchJobCombination) {
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, departmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, departmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
               }else {
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, currentBusinessUnitID);
                }
                if (washingProcessID > 0) {
                    stmt.setLong(index++, washingProcessID);
                    stmt.setLong(index++, washingProcessID);
                }
                if (calledFromCleanroomBatch) {
                    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                }

                stmt.setLong(index++, customerID);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setLong(index++, getSpecialSizeID());
                stmt.setLong(index++, getSpecialSizeID());
                if (lines != null && !lines.isEmpty()) {
                    for (int i = 0; i < lines.size(); i++) {
                        stmt.setLong(index++ , ( (SoilCountLine) lines.get(i)).getID());
                    }
                }
                if (internalCalcAndBatchJobCombination) {
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, departmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, departmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                }
                else {
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, currentBusinessUnitID);
                }
                if (washingProcessID > 0) {
                    stmt.setLong(index++, washingProcessID);
                    stmt.setLong(index++, washingProcessID);
                }
            }
            if (setting == 3) {
               if (calledFromCleanroomBatch) {
                    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                }
                // The eight dates follow the SQL text: wearer inventory active range, customer
                // line range, delivery line range, then the exact-size check range. After them
                // comes the distribution point.
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setLong(index++, dipID);
                // Same order as the washing process subquery: soil count ID, then the requested
                // process twice.
                if ( (calledFromCleanroomBatch) && (washingProcessID > 0) ) {
                    stmt.setLong(index++, soilCount.getID());
                    stmt.setLong(index++, washingProcessID);
                    stmt.setLong(index++, washingProcessID);
               }
                if (lines != null && !lines.isEmpty()) {
                    for (int i = 0; i < lines.size(); i++) {
                        stmt.setLong(index++, ( (SoilCountLine) lines.get(i)).getID());
                    }
                }
                if (internalCalcAndBatchJobCombination) {
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, departmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, departmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, currentPlantDepartmentID);
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, currentBusinessUnitID);
               }else {
                    stmt.setLong(index++, currentBusinessUnitID);
                    stmt.setLong(index++, currentBusinessUnitID);
                }
                if (washingProcessID > 0) {
                    stmt.setLong(index++, washingProcessID);
                    stmt.setLong(index++, washingProcessID);
                }
            }

            // Loan product values go last, matching the union appended last.
            if (alsoLoanProducts) {
                if (calledFromCleanroomBatch) {
                    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                }
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, getSpecialSizeID());
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                stmt.setLong(index++, getSpecialSizeID());
                stmt.setLong(index++, 3L);
                // The loan block binds its washing process and department filter values only when
                // lines exist, so getLoanProductsSql is expected to add those placeholders only in
                // that case.
                if (lines != null && !lines.isEmpty()) {
                    for (int i = 0; i < lines.size(); i++) {
                        stmt.setLong(index++ , ( (SoilCountLine) lines.get(i)).getID());
                    }
                    if (washingProcessID > 0) {
                        stmt.setLong(index++, washingProcessID);
                        stmt.setLong(index++, washingProcessID);
                    }
                    if (internalCalcAndBatchJobCombination) {
                        stmt.setLong(index++, customerID);
                        stmt.setLong(index++, currentBusinessUnitID);
                        stmt.setLong(index++, departmentID);
                        stmt.setLong(index++, currentPlantDepartmentID);
                        stmt.setLong(index++, customerID);
                        stmt.setLong(index++, currentBusinessUnitID);
                        stmt.setLong(index++, departmentID);
                        stmt.setLong(index++, currentPlantDepartmentID);
                        stmt.setLong(index++, currentPlantDepartmentID);
                        stmt.setLong(index++, customerID);
                        stmt.setLong(index++, currentBusinessUnitID);
                    }
                    else {
                        stmt.setLong(index++, currentBusinessUnitID);
                        stmt.setLong(index++, currentBusinessUnitID);
                    }
                }
            }

            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity. The list grows as rows are read.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                plpc.setDelayedEvenExchange(rs.getInt(index++));
                plpc.setSoilCountMethod(rs.getInt(index++));
                // The constant 0 selected in sixth place lands here as the rent charge source.
                plpc.setSrcChargeRent(rs.getInt(index++));
                plpc.setProcessBU_ID(currentBusinessUnitID);

                if (calledFromCleanroomBatch) {
                    plpc.getProduct().setParentProduct(new Product(rs.getLong(index++)));
                    plpc.getProduct().getParentProduct().setCode(rs.getString(index++));
                    plpc.getProduct().getParentProduct().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                    // A NULL weight reads as 0.0. The first non-zero value wins in this order:
                    // customer line soil weight, product size weight, product weight. For example,
                    // values 0, 1.2 and 1.5 give 1.2, and if all three are zero the weight stays
                    // 0.
                    double plpcSoilWeight = rs.getDouble(index++);
                    double productSizeWeight = rs.getDouble(index++);
                    double productWeight = rs.getDouble(index++);
                    double itemWeight = 0.0;
                    if (plpcSoilWeight != 0.0) {
                        itemWeight = plpcSoilWeight;
                    }
                    else if (productSizeWeight != 0.0) {
                        itemWeight = productSizeWeight;
                    }
                    else {
                        itemWeight = productWeight;
                    }
                    plpc.setSoilWeight(itemWeight);
                }
                // Settings 2 and 3 combine several sources that can give the same product, size
                // and finishing method, so only the first such row is kept. Setting 1 takes every
                // row.
                if (setting == 2 ||
                    setting == 3) {
                    //entries need to be unique
                    if (!containsPLPC(resultArrayList, plpc))
                       {
                        resultArrayList.add(plpc);
                    }
                }
                else {
                   resultArrayList.add(plpc);
                }
            }
        }
        catch (Exception e) {
            // Any SQL or binding error is passed to the server exception handler rather than
            // thrown from here. What the caller sees then depends on that handler.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }
}
