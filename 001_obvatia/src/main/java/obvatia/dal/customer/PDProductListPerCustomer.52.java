package obvatia.dal.customer;
import obvatia.bl.billing.bm6.BasicPersistentObjectBM6DelDays;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for per-customer product lines (table PRODUCTLISTPERCUSTOMER, alias PLPC). Each
 * set...FieldsOnStatement binder pairs with an add...Fields SQL fragment, and both must list the
 * same columns in the same order.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {
    /**
     * Binds the fourteen placeholders of addProductMiscellaneousFields, starting at index, and
     * returns the next free index so binders can be chained. Example: starting at 22 it returns
     * 36.
     */
    private int setMiscellaneousFieldsOnStatement(PreparedStatement stmt, ContractProductMiscellaneous cpm, int index) throws SQLException {
        stmt.setString(index++, cpm.getCustomCode());
        stmt.setString(index++, cpm.getCustomDescription());
        // -999 marks "no EAN number" and is stored as SQL NULL, not as a number.
        if (cpm.getEanNumber() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getEanNumber());
        }
        // Same -999 rule as the EAN number: it becomes NULL.
        if (cpm.getNanNumber() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getNanNumber());
        }
        // Each optional reference is stored by its ID, or NULL when absent, so the placeholder
        // count never depends on which references are set.
        if (cpm.getSalesEmployee() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getSalesEmployee().getID());
        }
        // Booleans go to the database as 'Y'/'N' text here. ORDERVIAWEB in the order/delivery
        // binder is the one flag stored as 1/0.
        stmt.setString(index++, cpm.isCommissionPayable() ? "Y" : "N");
        if (cpm.getSalesEmployee2() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getSalesEmployee2().getID());
        }
        if (cpm.getContractPurchaseOrder() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getContractPurchaseOrder().getID());
        }
        if (cpm.getContractPurchaseOrderLine() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getContractPurchaseOrderLine().getID());
        }
        if (cpm.getGainReason() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getGainReason().getID());
        }
        if (cpm.getGainCompetitor() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getGainCompetitor().getID());
        }
        if (cpm.getLostReason() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getLostReason().getID());
        }
        if (cpm.getLostCompetitor() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, cpm.getLostCompetitor().getID());
        }
        stmt.setString(index++, cpm.getRemark());
        return index;
    }

    /**
     * Binds the placeholders of addProductOrderDeliveryFields from index and returns the next free
     * index.
     */
    private int setOrderDeliveryFieldsOnStatement(PreparedStatement stmt, ContractProductOrderDelivery cpod, int index) throws SQLException {
        stmt.setInt(index++, cpod.getDelayedEvenExchange());
        stmt.setInt(index++, cpod.getDeeDeliveryFrequency());
        stmt.setString(index++, cpod.isStraightEvenExchange() ? "Y" : "N");
        // Unlike its neighbours, this flag is written as the number 1/0 rather than 'Y'/'N'.
        stmt.setInt(index++, cpod.isOrderViaWeb() ? 1 : 0);
        stmt.setInt(index++, cpod.getSoilCountMethod());
        stmt.setString(index++, cpod.isCleanCount() ? "Y" : "N");
        stmt.setString(index++, cpod.isCodeUniquely() ? "Y" : "N");
        stmt.setString(index++, cpod.isOnsiteInventoryCount() ? "Y" : "N");
        stmt.setString(index++, cpod.isAutomaticSales()  ? "Y" : "N");
        stmt.setString(index++, cpod.isCustomerRelated() ? "Y" : "N");
        stmt.setString(index++, cpod.isAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setInt(index++, cpod.getAllowReturnToStock());
        stmt.setInt(index++, cpod.getRaggedItemAction());
        stmt.setDouble(index++, cpod.getAutoSoilPercentage());
        // AUTOSOIL is derived, not stored on the object: 1.0 when the auto-soil percentage is
        // positive, else 0.0. Example: 12.5 gives 1.0; 0 or a negative value gives 0.0.
        stmt.setDouble(index++, cpod.getAutoSoilPercentage() > 0 ? 1.0 : 0.0);
        // This placeholder is bound only when the delayed even exchange value is not 7. With 7 the
        // returned index is one lower, so the statement text must take the same branch.
        if (cpod.getDelayedEvenExchange() != 7) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        return index;
    }

    /**
     * Binds the thirteen placeholders of addProductAdditionalBillingFields from index and returns
     * the next free index.
     */
    private int setAdditionalBillingFieldsOnStatement(PreparedStatement stmt, ContractProductAddBilling cpab, int index) throws SQLException {
        // A missing season type or residual value scheme is stored as NULL, so the placeholder
        // count stays fixed.
        if (cpab.getSeasonType() != null) {
            stmt.setLong(index++, cpab.getSeasonType().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, cpab.getSeasonalRent());
        // This flag fills the column CHARGERENTINACTIVESEASON in the matching fragment, whatever
        // the getter is called.
        stmt.setString(index++, cpab.isChargeWashInactiveSeason() ? "Y" : "N");
        if (cpab.getResidualValueScheme() != null) {
            stmt.setLong(index++, cpab.getResidualValueScheme().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, cpab.getSrcMethod());
        stmt.setDouble(index++, cpab.getSrcPercentageSoilCount());
        stmt.setDouble(index++, cpab.getSrcPercentageInventory());
        stmt.setDouble(index++, cpab.getSrcPercentageBilledQty());
        stmt.setInt(index++, cpab.getSrcFrequency());
        stmt.setInt(index++, cpab.getSrcChargeRent());
        stmt.setString(index++,cpab.isShowFOCRentOnInvoice() ? "Y" : "N");
        stmt.setInt(index++,cpab.getResetRVUponReissue());
        stmt.setString(index++,cpab.isDeliverReplacementQty() ? "Y" : "N");
        return index;
    }

    /**
     * Binds the twenty-one placeholders of addProductBillingFields, including audit columns, and
     * returns the next free index.
     */
    private int setBillingFieldsOnStatement(PreparedStatement stmt, ContractProductBilling cpb, int index) throws SQLException {
        stmt.setInt(index++, cpb.getBillingMethod());
        stmt.setString(index++, cpb.isChangesPerWeek() ? "Y" : "N");
        stmt.setString(index++, cpb.isChargeOverUse() ? "Y" : "N");
        stmt.setString(index++, cpb.isRentPricePerFrequency() ? "Y" : "N");
        stmt.setInt(index++, cpb.getChargeWashesOnlyForCOG());
        stmt.setInt(index++, cpb.getInventoryBillingType());
        stmt.setDouble(index++, cpb.getMinimumTurnAround());
        stmt.setInt(index++, cpb.getMinimumQuantity());
        stmt.setInt(index++, cpb.getMinimumFrequency());
        stmt.setString(index++, cpb.isChargeLossForPool() ? "Y" : "N");
        stmt.setInt(index++, cpb.getChargeLossUniquePoolDays());
        stmt.setInt(index++, cpb.getPriceUsage());
        stmt.setInt(index++, cpb.getChargeRentNoReturnPoolAfterWks());
        stmt.setInt(index++, cpb.getChargeRentNotReturned());
        stmt.setDouble(index++, cpb.getPercentageAfterDepreciation());
        stmt.setString(index++, (cpb.isInvoiceFreqRelatedRentPrice() ? "Y" : "N"));
        // This flag fills the column INVWASHBASEDONSOIL in the matching fragment.
        stmt.setString(index++, (cpb.isInvWashBasedOnSoilCount() ? "Y" : "N"));
        stmt.setInt(index++, cpb.getChargeWashesPack());
        stmt.setString(index++, cpb.isReturnStockAllowed() ? "Y" : "N");
        // The last two values are audit data: the current system user and the time of binding, not
        // values from the billing object.
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        return index;
    }

    /**
     * Starts with a comma so it can follow another SET fragment. It cannot be the first assignment
     * after SET.
     */
    private String addProductMiscellaneousFields() {
        return "\r\n ,PLPC.CUSTOMCODE = ?," +
               "\r\n       PLPC.CUSTOMDESCRIPTION = ?," +
               "\r\n       PLPC.EANNUMBER = ?," +
               "\r\n       PLPC.NANNUMBER = ?," +
               "\r\n       PLPC.SALESEMPLOYEE_ID = ?," +
               "\r\n       PLPC.COMMISSIONPAYABLE = ?," +
               "\r\n       PLPC.SALESEMPLOYEE2_ID = ?," +
               "\r\n       PLPC.CONTRACTPURCHASEORDER_ID = ?," +
               "\r\n       PLPC.CONTRACTPURCHASEORDERLINE_ID = ?," +
               "\r\n       PLPC.GAINREASON_ID = ?," +
               "\r\n       PLPC.GAINCOMPETITOR_ID = ?," +
               "\r\n       PLPC.LOSTREASON_ID = ?," +
               "\r\n       PLPC.LOSTCOMPETITOR_ID = ?," +
               "\r\n       PLPC.REMARK = ?";
    }

    /**
     * Starts with a comma. Its fifteenth column, AUTOSOIL, receives the value derived from
     * AUTOSOILPERCENTAGE.
     */
    private String addProductOrderDeliveryFields() {
        return "\r\n ,PLPC.DELAYEDEVENEXCHANGE = ?," +
               "\r\n       PLPC.DEEDELIVERYFREQUENCY = ?," +
               "\r\n       PLPC.STRAIGHTEVENEXCHANGE = ?," +
               "\r\n       PLPC.ORDERVIAWEB = ?," +
               "\r\n       PLPC.SOILCOUNTMETHOD = ?," +
               "\r\n       PLPC.CLEANCOUNT = ?," +
               "\r\n       PLPC.CODEUNIQUELY = ?," +
               "\r\n       PLPC.ONSITEINVENTORYCOUNT = ?," +
               "\r\n       PLPC.AUTOMATICSALES = ?," +
               "\r\n       PLPC.CUSTOMERRELATED = ?," +
               "\r\n       PLPC.AUTOREPLAFTERLIFETIME = ?," +
               "\r\n       PLPC.ALLOWRETURNTOSTOCK = ?," +
               "\r\n       PLPC.RAGGEDITEMACTION = ?," +
               "\r\n       PLPC.AUTOSOILPERCENTAGE = ?," +
               "\r\n       PLPC.AUTOSOIL = ?";
    }

    /**
     * Has no leading comma, so this fragment must come first after SET, with the comma-prefixed
     * fragments after it.
     */
    private String addProductBillingFields() {
        return "       PLPC.BILLINGMETHOD                  = ?,\r\n" +
               "       PLPC.CHANGESPERWEEK                 = ?,\r\n" +
               "       PLPC.CHARGEOVERUSE                  = ?,\r\n" +
               "       PLPC.RENTPRICEPERFREQUENCY          = ?,\r\n" +
               "       PLPC.CHARGEWASHESONLYFORCOG         = ?,\r\n" +
               "       PLPC.INVENTORYBILLINGTYPE           = ?,\r\n" +
               "       PLPC.MINIMUMTURNAROUND              = ?,\r\n" +
               "       PLPC.MINIMUMQUANTITY                = ?,\r\n" +
               "       PLPC.MINIMUMFREQUENCY               = ?,\r\n" +
               "       PLPC.CHARGELOSSFORPOOL              = ?,\r\n" +
               "       PLPC.CHARGELOSSUNIQUEPOOLDAYS       = ?,\r\n" +
               "       PLPC.PRICEUSAGE                     = ?,\r\n" +
               "       PLPC.CHARGERENTNORETURNPOOLAFTERWKS = ?,\r\n" +
               "       PLPC.CHARGERENTNOTRETURNED          = ?,\r\n" +
               "       PLPC.PERCENTAGEAFTERDEPRECIATION    = ?,\r\n" +
               "       PLPC.INVOICEFREQRELATEDRENTPRICE    = ?,\r\n" +
               "       PLPC.INVWASHBASEDONSOIL             = ?,\r\n" +
               "       PLPC.CHARGEWASHESPACK               = ?,\r\n" +
               "       PLPC.RETURNSTOCKALLOWED             = ?,\r\n" +
               "       PLPC.SYSTEMUSER_ID                  = ?,\r\n" +
               "       PLPC.TIMESTAMP                      = ?";
    }

    /**
     * Starts with a comma, like the other follow-on fragments.
     */
    private String addProductAdditionalBillingFields() {
        return "\r\n ,PLPC.SEASONTYPE_ID = ?,\r\n" +
               "       PLPC.SEASONALRENT = ?,\r\n" +
               "       PLPC.CHARGERENTINACTIVESEASON = ?,\r\n" +
               "       PLPC.RESIDUALVALUESCHEME_ID = ?,\r\n" +
               "       PLPC.SRCMETHOD = ?,\r\n" +
               "       PLPC.SRCPERCENTAGESOILCOUNT = ?,\r\n" +
               "       PLPC.SRCPERCENTAGEINVENTORY = ?,\r\n" +
               "       PLPC.SRCPERCENTAGEBILLEDQTY = ?,\r\n" +
               "       PLPC.SRCFREQUENCY = ?,\r\n" +
               "       PLPC.SRCCHARGERENT = ?,\r\n" +
               "       PLPC.SHOWFOCRENTONINVOICE = ?,\r\n" +
               "       PLPC.RESETRVUPONREISSUE = ?,\r\n" +
               "       PLPC.DELIVERREPLACEMENTQTY = ?";
    }

    @Override
    public List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductListPerCustomer> plpcList = new ArrayList<>();
        try {
            final String sqlStatement =
                    "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC, PLPCBUDGETPROTECTION PLPCBP\r\n" +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCBP.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   and PLPC.CUSTOMER_ID = ?\r\n" +
                    "   and PLPC.DATEINACTIVE >= ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            // Today's date is the cut-off. >= keeps lines that become inactive today, while the
            // BM6 checks below use a strict >.
            stmt.setDate(index, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setProduct(new Product(rs.getLong(index)));

                plpcList.add(plpc);
            }

        } catch (Exception e) {
            // If the handler returns, the rows collected so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return plpcList;
    }

    /**
     * Copies the database object's attributes by position into the factors, so the order of the
     * type's attributes must match these indexes 0 to 11. Missing numbers become null. A flag is
     * true only for a non-null 'Y'.
     */
    private void populateBM6CurrentFactors(Object[] obj, FactorsBM6 factorsBM6){
        // Values go through toString so any numeric type the driver returns can be parsed. A
        // non-numeric value throws NumberFormatException.
        factorsBM6.setWeeklyUsage(obj[0] != null ? Integer.valueOf(obj[0].toString()) : null);
        factorsBM6.getLevelBM6().setInventoryMaintPerc(obj[1] != null ? Double.valueOf(obj[1].toString()) : null);
        factorsBM6.getLevelBM6().setChangedInventoryMaintPerc(obj[2] != null && "Y".equals(obj[2].toString()));
        factorsBM6.getLevelBM6().setOneOffPriceMultiplier(obj[3] != null ? Double.valueOf(obj[3].toString()) : null);
        factorsBM6.getLevelBM6().setChangedOneOffPriceMultiplier(obj[4] != null && "Y".equals(obj[4].toString()));
        factorsBM6.getLevelBM6().setDummyBillingMultiplier(obj[5] != null ? Double.valueOf(obj[5].toString()) : null);
        factorsBM6.getLevelBM6().setDummyChangedBillingMultiplier(obj[6] != null && "Y".equals(obj[6].toString()));
        ((BasicPersistentObjectBM6DelDays) factorsBM6.getListBM6DelDays().get(0)).setCircInventoryMultiplier(obj[7] != null ? Double.valueOf(obj[7].toString()) : null);
        ((BasicPersistentObjectBM6DelDays) factorsBM6.getListBM6DelDays().get(0)).setChangedCircInvMultiplier(obj[8] != null && "Y".equals(obj[8].toString()));
        ((BasicPersistentObjectBM6DelDays) factorsBM6.getListBM6DelDays().get(0)).setLoadPercentPerDay(obj[9] != null ? Double.valueOf(obj[9].toString()) : null);
        ((BasicPersistentObjectBM6DelDays) factorsBM6.getListBM6DelDays().get(0)).setChangedLoadPercPerDay(obj[10] != null && "Y".equals(obj[10].toString()));
        ((BasicPersistentObjectBM6DelDays) factorsBM6.getListBM6DelDays().get(0)).setDeliveriesPerWeek(obj[11] != null ? Integer.parseInt(obj[11].toString()) : null);
    }

    @Override
    public FactorsBM6 getBM6CurrentFactors(long plpcId) throws ServerArchipelException {
        FactorsBM6 factorsBM6 = new FactorsBM6();
        factorsBM6.getLevelBM6().fillDefaultValues();
        // populateBM6CurrentFactors writes into element 0, so this entry must exist first.
        factorsBM6.getListBM6DelDays().add(new BasicPersistentObjectBM6DelDays());
        ((BasicPersistentObjectBM6DelDays) factorsBM6.getListBM6DelDays().get(0)).fillDefaultValues();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // The database function returns a single object value, read here as a java.sql.Struct.
            final String sqlStatement = " select PACK_BM6.GETCURRENTFACTORS(?) as FACTORS from DUAL ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Struct jdbcStruct = (Struct) rs.getObject(1);
                Object[] obj = jdbcStruct.getAttributes();
                populateBM6CurrentFactors(obj, factorsBM6);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return factorsBM6;
    }

    @Override
    public boolean isProductBM6(long prodID, long sizeID, long fmID, long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            final String sqlStatement =
                    "select 1\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    " where PLPC.PRODUCT_ID = ?\r\n" +
                    "   and PLPC.SIZEDEFINITION_ID = ?\r\n" +
                    "   and PLPC.FINISHINGMETHOD_ID = ?\r\n" +
                    "   and PLPC.CUSTOMER_ID = ?\r\n" +
                    "   and PLPC.DATEINACTIVE > ?\r\n" +
                    "   and PLPC.BILLINGMETHOD = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, prodID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, fmID);
            stmt.setLong(index++, custID);
            // Lines that become inactive today do not count, because of the strict > comparison.
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            // 6 is the billing method that marks a line as BM6.
            stmt.setInt(index, 6);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the handler returns after an SQLException.
        return false;
    }

    @Override
    public boolean isBM6Customer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            final String sqlStatement =
                    "select 1\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    " where PLPC.BILLINGMETHOD = ?\r\n" +
                    "   and PLPC.DATEINACTIVE > ?\r\n" +
                    "   and PLPC.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setInt(index++, 6);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index, customerID);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public long getCirculationInventoryBasedOnActiveSDL(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = 0;

        try {
            // DISTINCT makes each distribution-point line count once, even when several delivery
            // lines point to it.
            final String sqlStatement =
                    "select sum(F_GET_RQA_PLPD(DISTINCT_PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 0))\r\n" +
                    "  from (select distinct SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                    "          from STANDARDDELIVERYLINE SDL\r\n" +
                    "         where ? between SDL.DATEACTIVE and SDL.DATEINACTIVE\r\n" +
                    "           and SDL.PRODUCTLISTPERCUSTOMER_ID = ?) DISTINCT_PLPD";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Both date parameters are today: the first goes to the function, the second to the
            // active-period test.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index, plpcID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                // sum() over no rows gives NULL, and getLong reads NULL as 0, so the result is 0
                // when nothing is active.
                result = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public int getInventoryInCirc(long plpcID, Date adjustmentDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int inventoryInCirc = 0;
        try {
            final String sqlStatement =
                    "select " + TABLE_FIELDS_NOTLOADED[0] + " as INVENTORYINCIRC from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, adjustmentDate);

            stmt.setLong(2, plpcID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                inventoryInCirc = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return inventoryInCirc;
    }

}
