package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer
        extends PersistenceDelegate<ProductListPerCustomer>
        implements IPDProductListPerCustomer {
    private IPDSizeDefinition pdSizeDefinition;

    private IPDQualityGrade pdQualityGrade;

    public ProductListPerCustomer getProductListPerCustomerBasic(
            Date date,
            long customerID,
            long productID,
            long sizeDefinitionID,
            long finishingMethodID,
            int billingMethod,
            boolean bLoadInfo,
            boolean useSizeStar,
            boolean exactMatchOnStartDate,
            boolean checkFutureActive,
            boolean loadDeliveryDays,
            boolean checkInactive)
            throws ServerArchipelException  {

        // The cache key joins every argument that shapes the query except checkInactive, so two
        // calls that differ only in checkInactive share one cached result.
        Object cacheKey = null;
        boolean isCachedTransaction = false;

        // Cache failures are only logged; the method then queries the database as if nothing were
        // cached.
        try {
            isCachedTransaction = Transaction.isCaching();
            if( isCachedTransaction) {
                cacheKey = "#" + PDProductListPerCustomer.class + "#"
                        + customerID + "#" + productID + "#" + sizeDefinitionID
                        + "#" + finishingMethodID + "#" + date + "#"
                        + billingMethod + "#" + bLoadInfo + "#" + useSizeStar + "#"
                        + exactMatchOnStartDate + "#" + checkFutureActive + "#" + loadDeliveryDays + "#" ;
                if( ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {
                    return (ProductListPerCustomer) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
                }
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            // The index hint is added only when size, finishing method and date all narrow the
            // search and a DATEACTIVE bound or exact start date is applied, so the descending
            // index walk matches the ORDER BY DATEACTIVE desc.
            String sqlStatement = " select "

                    + ((sizeDefinitionID != -1L && finishingMethodID != -1L && date != null
                      && (exactMatchOnStartDate || !checkFutureActive) ?
                      "/*+index-desc(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/" : ""))
                              + " PRODUCTLISTPERCUSTOMER_ID,  "
                              + "CUSTOMCODE, CUSTOMDESCRIPTION, IMAGECARE, SPECIFICPUTUPTYPE, "
                              + "MINQTYTODELIVER, MAXQTYTODELIVER, TREATMENTCHECKSCHEME_ID, FINISHINGMETHOD_ID,   "
                              + "RAGGEDITEMACTION, CHARGEEXCESS, BM4ALLOWSALES, NOTCHARGEOUTSTANDINGLOANS, STRAIGHTEVENEXCHANGE, "
                              + "MAXWASHES, DELIVERYLABELLAYOUT_ID, DELAYEDEVENEXCHANGE, WASHINGPROCESS_ID, "
                              + "DEEDELIVERYSCHEME_ID, RENTBUSINESSUNIT_ID, CODEUNIQUELY, EMBLEMTEMPLATE_ID, SRCMETHOD, "
                              + "SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGESOILCOUNT, SRCPERCENTAGEINVENTORY, BILLINGMETHOD , "
                              + "SOILCOUNTMETHOD, DATEACTIVE, DATEINACTIVE, RESIDUALVALUESCHEME_ID, ALLOWPREWASH, "
                              + "MINRESIDUALVALUEAMOUNT, CUSTOMER_ID, SIZEDEFINITION_ID, CHARGEWASHESONLYFORCOG, SOILWEIGHT,  "
                              + "MAXIMUMNUMBEROFREPAIRS, PRICEUSAGE, WEARERGARMENTSBUDGETVALUE, STERILISATIONREQUIRED, "
                              + "TREATMENTSPERSUBCONTRACTOR_ID, ALLOWTOREPLACE, ALLOWRETURNTOSTOCK, CHANGESPERWEEK, BM1RENTCPWMAX, "
                              + " DEFAULTRETURNGRADE_ID "
                              + "from PRODUCTLISTPERCUSTOMER "
                              + " where CUSTOMER_ID = ? and PRODUCT_ID = ? ";
            if (sizeDefinitionID != -1L) {
                sqlStatement += " and SIZEDEFINITION_ID = ?  ";
            }
            if (finishingMethodID != -1L ) {
                sqlStatement += " and FINISHINGMETHOD_ID = ?   ";
            }
            if (billingMethod != -1) {
                sqlStatement += " and BILLINGMETHOD = ? ";
            }
            if (date != null) {
                if (exactMatchOnStartDate) {
                    // TRUNC drops the time part of DATEACTIVE so a row matches by calendar day
                    // only.
                    sqlStatement += " and TRUNC(DATEACTIVE) = ? ";
                } else {
                    // Outside exact-start-date mode, checkFutureActive drops the DATEACTIVE <=
                    // date bound and checkInactive drops the DATEINACTIVE >= date bound, so either
                    // flag widens the date window.
                    sqlStatement += (!checkFutureActive ? " and DATEACTIVE <= ? " : "")
                            + (!checkInactive ? " and DATEINACTIVE >= ? " : "");
                }
            }
            sqlStatement += " ORDER BY DATEACTIVE desc";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);

            // Parameters must be bound in exactly the order the optional clauses were appended
            // above; a skipped -1 filter shifts every later index by one.
            if (sizeDefinitionID != -1L) {
                stmt.setLong(index++, sizeDefinitionID);
            }
            if (finishingMethodID != -1L) {
                stmt.setLong(index++, finishingMethodID);
            }
            if (billingMethod != -1) {
                stmt.setInt(index++, billingMethod);
            }

            if (date != null) {
                if (exactMatchOnStartDate) {
                    stmt.setDate(index++, date);
                } else {
                    if (!checkFutureActive) {
                        stmt.setDate(index++, date);
                    }
                    if (!checkInactive) {
                        stmt.setDate(index++, date);
                    }
                }
            }

            rs = stmt.executeQuery();
            // With useSizeStar, an empty result triggers a second query with the same SQL in which
            // the size filter is bound to getSpecialSizeID() instead of the requested size.
            if( useSizeStar) {
                if(! rs.next()) {
                    DbUtils.close(rs, stmt);

                    // The same SQL text is reused, so the binding sequence below must mirror the
                    // first one step for step.
                    stmt = con.prepareStatement(sqlStatement);
                    index = 1;
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, productID);

                    // The special size ID replaces the size only when a size filter is in the SQL;
                    // with sizeDefinitionID of -1 the retry repeats the first query unchanged.
                    if (sizeDefinitionID != -1L) {
                        stmt.setLong(index++, getSpecialSizeID());
                    }
                    if (finishingMethodID != -1L) {
                        stmt.setLong(index++, finishingMethodID);
                    }

                    if (billingMethod != -1) {
                        stmt.setInt(index++, billingMethod);
                    }

                    if (date != null) {
                        if (exactMatchOnStartDate) {
                            stmt.setDate(index++, date);
                        } else {
                            if (!checkFutureActive) {
                                stmt.setDate(index++, date);
                            }
                            if (!checkInactive) {
                                stmt.setDate(index++, date);
                            }
                        }
                    }

                    rs = stmt.executeQuery();
                    // Null is returned when neither the exact size nor the special size yields a
                    // row.
                    if (!rs.next()) {
                        return null;
                    }
                }
            } else if (!rs.next()) {
                return null;
            }

            // Only the first row is used; because of ORDER BY DATEACTIVE desc it is the entry with
            // the latest start date among the matches.
            ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
            plpc.setProduct(new obvatia.bl.product.Product(productID));

            // When bLoadInfo is true only the ID and product are set, and the object cached below
            // is this partial one.
            if (!bLoadInfo) {
                plpc.setCustomCode(rs.getString(2));
                plpc.setCustomDescription(rs.getString(3));
                plpc.setImageCare(rs.getInt(4));
                plpc.setSpecificPutUpType(rs.getInt(5));
                // A NULL minimum or maximum delivery quantity is stored as 0, since getInt alone
                // cannot tell NULL from 0.
                int res = rs.getInt(6);
                if (rs.wasNull()) {
                    plpc.setMinQtyToDeliver(0);
                } else {
                    plpc.setMinQtyToDeliver(res);
                }
                res = rs.getInt(7);
                if (rs.wasNull()) {
                    plpc.setMaxQtyToDeliver(0);
                } else {
                    plpc.setMaxQtyToDeliver(res);
                }
                // Optional foreign keys are tested with wasNull and left unset when NULL, because
                // getLong returns 0 for NULL.
                long treatmentCheckSchemeID = rs.getLong(8);
                if( ! rs.wasNull()) {
                    plpc.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
                }
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(9)));
                plpc.setRaggedItemAction(rs.getInt(10));
                plpc.setChargeExcess(rs.getInt(11));
                plpc.setAllowSales(rs.getInt(12));
                plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(13)));
                plpc.setStraightEvenExchange("Y".equals(rs.getString(14)));
                plpc.setMaxWashes(rs.getInt(15));
                // The delivery label layout is set only for a positive ID; both NULL (read as 0)
                // and non-positive values yield null.
                if(rs.getLong(16) > 0)
                {
                    plpc.setDeliveryLabelLayout(new LabelLayout(rs.getLong(16)));
                }
                else
                {
                    plpc.setDeliveryLabelLayout(null);
                }

                plpc.setDelayedEvenExchange(rs.getInt(17));
                long washingProcessID = rs.getLong(18);
                if( ! rs.wasNull()) {
                    plpc.setWashProcess(new WashingProcess(washingProcessID));
                }

                long deeDeliverySchemeID = rs.getLong(19);
                if( ! rs.wasNull()) {
                    plpc.setDeeDeliveryScheme(new DeliveryScheme(deeDeliverySchemeID));
                }

                long rentBU_ID = rs.getLong(20);
                if( ! rs.wasNull()) {
                    plpc.setRentBusinessUnit(new BusinessUnit(rentBU_ID));
                }

                plpc.setCodeUniquely("Y".equals(rs.getString(21)));

                long emblemTemplateID = rs.getLong(22);
                if( ! rs.wasNull()) {
                    plpc.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                }

                plpc.setSrcMethod(rs.getInt(23));
                plpc.setSrcPercentageBilledQty(rs.getFloat(24));
                plpc.setSrcPercentageSoilCount(rs.getFloat(25));
                plpc.setSrcPercentageInventory(rs.getFloat(26));
                plpc.setBillingMethod(rs.getInt(27));
                // From column 28 on the position is counted by idx, so inserting a column into the
                // select list means shifting only the reads after it.
                int idx = 28;  // next index to be applied
                plpc.setSoilCountMethod(rs.getInt(idx++));
                plpc.setDateActive(rs.getDate(idx++));
                plpc.setDateInactive(rs.getDate(idx++));
                long id = rs.getLong(idx++);
                if(! rs.wasNull()) {
                    plpc.setResidualValueScheme(new ResidualValueScheme(id));
                }

                plpc.setAllowPreWash(rs.getInt(idx++));
                plpc.setMinResidualValueAmount("Y".equals(rs.getString(idx++)));
                plpc.setCustomerID(rs.getLong(idx++));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpc.setChargeWashesOnlyForCOG(rs.getInt(idx++));
                plpc.setSoilWeight(rs.getDouble(idx++));
                plpc.setMaxNumberOfRepairs(rs.getInt(idx++));
                plpc.setPriceUsage(rs.getInt(idx++));
                plpc.setWearerGarmentsBudgetValue(rs.getInt(idx++));
                plpc.setSterilisationRequired("Y".equals(rs.getString(idx++)));
                long treatmentPerSubcontractorId = rs.getLong(idx++);
                if(!rs.wasNull()){
                    plpc.setTreatmentPerSubcontractor(new TreatmentsPerSubcontractor(treatmentPerSubcontractorId));
                }

                plpc.setAllowToReplace("Y".equals(rs.getString(idx++)));
                plpc.setAllowReturnToStock(rs.getInt(idx++));
                plpc.setChangesPerWeek("Y".equals(rs.getString(idx++)));
                plpc.setBM1RentCPWMax(rs.getInt(idx++));
                // The last column is read at idx without incrementing; it must stay last in the
                // select list.
                long defaultReturnGradeId = rs.getLong(idx);
                if( ! rs.wasNull() ) {
                    QualityGrade qg = new QualityGrade(defaultReturnGradeId);
                    // The default return grade is fully loaded here, unlike the other referenced
                    // objects, which carry only their ID.
                    pdQualityGrade.loadInfo(qg);
                    plpc.setDefaultQualityGrade(qg);
                }
                loadPLPCBM6IfPossible(plpc);
            }

            // Put the object to cache if writing to cache
            try {
                // Only a found row is cached; a null result is not cached, so misses are queried
                // again each time.
                if (isCachedTransaction) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().
                            getCache(4).addToCache(cacheKey, plpc);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
            return plpc;
        }
        catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an SQLException that the handler does not rethrow.
        return null;
    }  // getProductListPerCustomerBasic()

    @Override
    public HashMap getProductListPerCustomerForMoveWearer(Date date, long customerID, ArrayList wearerInventory) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Keys are product code plus size code, each mapped to a list of distinct finishing
        // methods usable for that product and size.
        HashMap fmComboBoxHashTable = new HashMap();
        long languageID = getSession().getCurrentLanguage().getID();
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        try
        {
            Iterator it = wearerInventory.iterator();
            String sqlStatement = "select plpc.productlistpercustomer_id, p.product_id,p.code, fm.finishingmethod_id,fm.code,fd.description" + "\n" +
                                  "from PRODUCTLISTPERCUSTOMER plpc, product_link p, sizedefinition sz, finishingmethod fm" + "\n" +
                                  " left outer join finishingmethod_desc fd on fd.finishingmethod_id = fm.finishingmethod_id" + "\n" +
                                  " where fd.language_id = ? " + "\n" +
                                  " and plpc.product_id = p.product_id" + "\n" +
                                  " and sz.sizedefinition_id = plpc.sizedefinition_id" + "\n" +
                                  " and fm.finishingmethod_id = plpc.finishingmethod_id" + "\n" +
                                  " and plpc.customer_id = ? " + "\n" +
                                  " and plpc.product_id = ?" + "\n" +
                                  " and (plpc.SIZEDEFINITION_ID = ? or plpc.SIZEDEFINITION_ID = ?)" + "\n" +
                                  " and plpc.DATEACTIVE <= ?" + "\n" +
                                  " and plpc.DATEINACTIVE >= ?" + "\n" +
                                  " ORDER BY plpc.DATEACTIVE desc";
            stmt = con.prepareStatement(sqlStatement);
            // One prepared statement is rebound for each inventory item; each new result set
            // replaces the previous one, and only the last is closed in finally.
            while (it.hasNext())
            {
                WearerInventory wi = (WearerInventory)it.next();
                int index = 1;
                stmt.setLong(index++, languageID);
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, wi.getProduct().getID());
                stmt.setLong(index++, wi.getSizeDefinition().getID());
                stmt.setLong(index++, sizeStarID);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                rs = stmt.executeQuery();
                rs.setFetchSize(100);
                while (rs.next())
                {
                    index = 1;
                    ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
                    plpc.setProduct(new obvatia.bl.product.Product(rs.getLong(index++)));
                    plpc.getProduct().setCode(rs.getString(index++));
                    plpc.setSizeDefinition(new SizeDefinition(wi.getSizeDefinition().getID()));
                    plpc.getSizeDefinition().setCode(wi.getSizeDefinition().getCode());
                    plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                    plpc.getFinishingMethod().setCode(rs.getString(index++));
                    plpc.getFinishingMethod().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));

                    String key = plpc.getProduct().getCode() + plpc.getSizeDefinition().getCode();
                    ArrayList obj = (ArrayList)fmComboBoxHashTable.get(key);
                    if (obj != null)
                    {
                        // The contains check relies on FinishingMethod equality to keep each
                        // method in the list only once.
                        if (! obj.contains(plpc.getFinishingMethod()))
                        {
                            obj.add(plpc.getFinishingMethod());
                        }
                    }
                    else
                    {
                        ArrayList array = new ArrayList();
                        array.add(plpc.getFinishingMethod());
                        fmComboBoxHashTable.put(key, array);
                    }
                }
            }
            return fmComboBoxHashTable;
        }
        catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }  // getProductListPerCustomerForMoveWearer()

    @Override
    public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
    {
        return getDelayedEvenExchangeFromPLPC(customerID, productID, sizeDefinitionID, finishingMethodID, true);
    } // getDelayedEvenExchangeFromPLPC()

    @Override
    public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean defaultValue)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The current date is used for both bounds, so only entries active today count.
        Date date = new Date(System.currentTimeMillis());

        try
        {
            String sqlStatement =
                    "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " +
                    "p.delayedevenexchange " +
                    " from productlistpercustomer p " +
                    " where p.customer_id = ? and " +
                    "       p.product_id = ? and " +
                    "       p.sizedefinition_id = ? and " +
                    "       p.finishingmethod_id = ? and " +
                    "       p.dateinactive >= ? and p.dateactive <= ? " +
                    "order by p.dateinactive desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            stmt.setDate(5, date);
            stmt.setDate(6, date);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getInt(1);
            }
            else
            {
                // If no row matches the exact size, the same statement is run again with the
                // special size ID in its place.
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, getSpecialSizeID());
                stmt.setLong(4, finishingMethodID);
                stmt.setDate(5, date);
                stmt.setDate(6, date);
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    return rs.getInt(1);
                }

                // When no entry exists at all, the result is 1 if defaultValue is true and -1
                // otherwise; the same fallback applies after a handled SQLException.
                if (defaultValue)
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
        }
        catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        if (defaultValue)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    } // getDelayedEvenExchangeFromPLPC()

    /**
     * Get the ProductListPerCustomer
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerForResValue(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
    {
        return getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID, finishingMethodID, null);

    } // getProductListPerCustomerForResValue()

    /**
     * Basic parameters:
     * date, customerid, productid, sizedefinitionid, finishingmethodid
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerForResValue(Date date, long customerID,
                                                                       long productID, long sizeDefinitionID, long finishingMethodID,
                                                                       ProductListPerCustomer plpcForUnqOrPackProd) throws ServerArchipelException
    {
        ProductListPerCustomer plpc = null;

        // Lookups go from most to least specific: the given finishing method, then any finishing
        // method, and finally the general lookup without a date restriction.
        if(finishingMethodID!= -1L)
        {
            // A finishing method of -1 skips the first, exact lookup.
            plpc = getProductListPerCustomerForResValueDetail(date, customerID, productID, sizeDefinitionID, finishingMethodID,
                                                              -1, false, true, false, false, false, plpcForUnqOrPackProd);
        }

        if (plpc == null)
        {
            plpc = getProductListPerCustomerForResValueDetail(date, customerID, productID, sizeDefinitionID,
                                                              -1L,
                                                              -1, false, true, false, false, false, plpcForUnqOrPackProd);
        }

        if (plpc == null)
        {
            // The date is passed as null here, so this last fallback applies no date bounds.
            if(finishingMethodID!= -1L)
                plpc = getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, finishingMethodID);
            if (plpc == null)
                plpc = getProductListPerCustomer(null, customerID, productID, sizeDefinitionID,
                                                 -1L);
        }

        if (plpc != null)
        {
            // The residual value scheme, size definition and default grade are loaded in full
            // because residual value calculation reads their details.
            if (plpc.getResidualValueScheme() != null)
            {
                genericLoadInfo(plpc.getResidualValueScheme());
            }

            genericLoadInfo(plpc.getSizeDefinition());
            if (plpc.getDefaultQualityGrade() != null)
            {
                genericLoadInfo(plpc.getDefaultQualityGrade());
            }

            // keep the requested size even when a size-star entry was found
            if (plpc.getSizeDefinition().getID() != sizeDefinitionID)
            {
                // The replacement SizeDefinition carries only the ID; the details loaded above for
                // the entry's own size are discarded.
                plpc.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
        }
        return plpc;
    } // getProductListPerCustomerForResValue()

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo) throws ServerArchipelException {
        // The added true sets the extra trailing flag of the longer overload.
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, true);
    }

}
