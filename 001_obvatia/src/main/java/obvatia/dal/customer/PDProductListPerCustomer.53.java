package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private IPDSizeDefinition pdSizeDefinition;


    @Override
    public boolean isFirstPLPCForCustomerAndProductUniquelyCoded(long customerID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // rownum <= 1 keeps only one arbitrary matching row; if several active lines exist for
            // the customer and product, which flag gets checked is not defined.
            String sqlStatement = "select PLPC.CODEUNIQUELY \n" +
                    "from PRODUCTLISTPERCUSTOMER PLPC\n" +
                    "where PLPC.PRODUCT_ID = ?\n" +
                    "and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE\n" +
                    "and PLPC.CUSTOMER_ID = ? and rownum <= 1";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, productID);
            // The truncated system date is compared, so a line whose DATEINACTIVE is today still
            // counts as active (between is inclusive on both ends).
            stmt.setDate(i++, ABSDateUtils.getTruncSysdate());
            stmt.setLong(i, customerID);
            rs = stmt.executeQuery();
            // No row, or a flag other than "Y", including NULL, gives false.
            return rs.next() && "Y".equals(rs.getString(1));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Any failure is passed to the handler and then reported as "not uniquely coded".
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<ProductListPerCustomer> getPLPCShortInfoForIDs(List<Long> plpcIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductListPerCustomer> productListPerCustomers = new ArrayList<>();
        try {
            String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
                    "       PLPC.DATEACTIVE,\r\n" +
                    "       PLPC.DATEINACTIVE,\r\n" +
                    "\t\t\t\tPLPC.ALLOWRETURNTOSTOCK,\r\n" +
                    "\t\t\t\tPLPC.BUDGETUSAGE,\r\n" +
                    "       P.PRODUCT_ID,\r\n" +
                    "       P.CODE,\r\n" +
                    "       P.ACTIVE,\r\n" +
                    "       P.TYPEOFMERCHANDISE,\r\n" +
                    getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") +
                    ",        SD.SIZEDEFINITION_ID,\r\n" +
                    "       SD.CODE,\r\n" +
                    getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") +
                    ",        FM.FINISHINGMETHOD_ID,\r\n" +
                    "       FM.ACTIVE,\r\n" +
                    "       FM.CODE,\r\n" +
                    getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                    ",        C.CUSTOMER_ID,\r\n" +
                    "       C.CUSTOMERNUMBER,\r\n" +
                    "       C.NAME,\r\n" +
                    "       C.INVOICEFREQUENCY_ID,\r\n" +
                    "       C.ACTIVE,\r\n" +
                    "\t\t\t\tC.DATEACTIVE,\r\n" +
                    "       C.DATEINACTIVE,\r\n" +
                    "  \t\t\tC.CUSTOMERRELATED,\r\n" +
                    "       C.DEBTOR_ID,\r\n" +
                    "       C.MASTERACCOUNT_ID,\r\n" +
                    "       C.COMMONCUSTOMER_ID,\r\n" +
                    "       C.OTHERCUSTOMER_ID," +
                    "       CU.CURRENCY_ID,\r\n" +
                    "       CU.CODE,\r\n" +
                    "       CU.DESCRIPTION,\r\n" +
                    "       CU.DECIMALS\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "  join PRODUCT P\r\n" +
                    "    on PLPC.PRODUCT_ID = P.PRODUCT_ID\r\n" +
                    "  join SIZEDEFINITION SD\r\n" +
                    "    on PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
                    "  join FINISHINGMETHOD FM\r\n" +
                    "    on PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" +
                    "  join CUSTOMER C\r\n" +
                    "    on PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                    "  join CURRENCY CU\r\n" +
                    "    on C.CURRENCY_ID = CU.CURRENCY_ID" +
                    "      where " + prepareConditionsForSqlInSplitted("PLPC.PRODUCTLISTPERCUSTOMER_ID", plpcIDs, plpcIDs.size());
            // The three leading placeholders are the language IDs used by the three description
            // sub-selects; the IN-list condition is expected to add no further placeholders.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Product, size definition and finishing method descriptions are all read in the
            // current session language, so each one gets the same language ID.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read strictly in select-list order; adding, removing or moving a
                // column in the query means shifting every read after it.
                idx = 1;
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
                plpc.setDateActive(rs.getDate(idx++));
                plpc.setDateInactive(rs.getDate(idx++));
                plpc.setAllowReturnToStock(rs.getInt(idx++));
                plpc.setBudgetUsage(rs.getInt(idx++));
                // Budget usage 2 loads the distribution points with no budget through an extra
                // query per row, so a large ID list with many such rows costs one round trip each.
                if (plpc.getBudgetUsage() == 2)
                    plpc.setAllPLPCDistribPointNoBudget(genericLoadAll(plpc.getID(), PLPCDistribPointNoBudget.class));
                plpc.setProduct(new Product(rs.getLong(idx++)));
                plpc.getProduct().setCode(rs.getString(idx++));
                plpc.getProduct().setActive("Y".equals(rs.getString(idx++)));
                plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                plpc.getProduct().setDescription(rs.getString(idx++));
                plpc.getProduct().setAllDescriptions(new ArrayList<>());
                // Only the single description fetched for the session language is kept, so the
                // object carries one description and not the full set of translations.
                plpc.getProduct().getAllDescriptions().add(new DescriptionObject('X', getSession().getCurrentLanguage(), plpc.getProduct().getDescription()));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpc.getSizeDefinition().setCode(rs.getString(idx++));
                plpc.getSizeDefinition().setDescription(rs.getString(idx++));
                plpc.getSizeDefinition().setAllDescriptions(new ArrayList<>());
                plpc.getSizeDefinition().getAllDescriptions().add(new DescriptionObject('X', getSession().getCurrentLanguage(), plpc.getSizeDefinition().getDescription()));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                plpc.getFinishingMethod().setActive("Y".equals(rs.getString(idx++)));
                plpc.getFinishingMethod().setCode(rs.getString(idx++));
                plpc.getFinishingMethod().setDescription(rs.getString(idx++));
                plpc.getFinishingMethod().setAllDescriptions(new ArrayList<>());
                plpc.getFinishingMethod().getAllDescriptions().add(new DescriptionObject('X', getSession().getCurrentLanguage(), plpc.getFinishingMethod().getDescription()));
                plpc.setCustomer(new Customer(rs.getLong(idx++)));
                plpc.getCustomer().setNumber(rs.getLong(idx++));
                plpc.getCustomer().setName(rs.getString(idx++));
                plpc.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                plpc.getCustomer().setActive("Y".equals(rs.getString(idx++)));
                plpc.getCustomer().setDateActive(rs.getDate(idx++));
                plpc.getCustomer().setDateInactive(rs.getDate(idx++));
                plpc.getCustomer().setCustomerRelated(rs.getInt(idx++));
                // Debtor, master account, common customer and other customer are nullable foreign
                // keys; getLong returns 0 for SQL NULL, so wasNull decides whether a reference is
                // set at all.
                long debtorID = rs.getLong(idx++);
                if (!rs.wasNull())
                    plpc.getCustomer().setDebtor(new Debtor(debtorID));
                long masterAccountID = rs.getLong(idx++);
                if (!rs.wasNull())
                    plpc.getCustomer().setMasterAccount(new MasterAccount(masterAccountID));
                long commonCustomerID = rs.getLong(idx++);
                if (!rs.wasNull())
                    plpc.getCustomer().setCommonCustomer(new Customer(commonCustomerID));
                long otherCustomerID = rs.getLong(idx++);
                if (!rs.wasNull())
                    plpc.getCustomer().setOtherCustomer(new Customer(otherCustomerID));
                plpc.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
                plpc.getCustomer().getCurrency().setCode(rs.getString(idx++));
                plpc.getCustomer().getCurrency().setDescription(rs.getString(idx++));
                // The last column is read with idx as it stands, with no increment, matching the
                // final select column, the currency decimals.
                plpc.getCustomer().getCurrency().setDecimals(rs.getInt(idx));
                productListPerCustomers.add(plpc);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return productListPerCustomers;
    }

    @Override
    public void updateDateActiveAndDateInactiveForPLPC(long plpcID, Date dateActive, Date dateInactive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "   set PLPC.DATEACTIVE    = ?,\r\n" +
                    "       PLPC.DATEINACTIVE  = ?,\r\n" +
                    "       PLPC.SYSTEMUSER_ID = ?,\r\n" +
                    "       PLPC.TIMESTAMP     = ?\r\n" +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, dateActive);
            stmt.setDate(index++, dateInactive);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            // The audit timestamp is taken from the application server clock and not from the
            // database.
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index, plpcID);

            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void increaseQuantityReturnedWith(long plpcID, int qtyToAdd) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "   set PLPC.QUANTITYRETURNED = QUANTITYRETURNED + ?,\r\n" +
                    "       PLPC.SYSTEMUSER_ID = ?,\r\n" +
                    "       PLPC.TIMESTAMP     = ?\r\n" +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The int quantity is bound with setLong and widened without loss.
            stmt.setLong(index++, qtyToAdd);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index, plpcID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public List<Long> getAllSizesFromActivePlpcBM1RentForCustomerProduct(long customerID, long productID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> sizeList = new ArrayList<>();
        try {
            String sqlStatement = "select PLPC.SIZEDEFINITION_ID\n" +
                    "from PRODUCTLISTPERCUSTOMER PLPC\n" +
                    "where PLPC.CUSTOMER_ID = ?\n" +
                    "and PLPC.PRODUCT_ID = ?\n" +
                    "and PLPC.DATEINACTIVE > ?\n" +
                    "and PLPC.DATEACTIVE <= ?\n" +
                    "and PLPC.BILLINGMETHOD = 1\n" +
                    "and PLPC.BM1RENTCPWMAX > 0";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setDate(index++, date);
            stmt.setDate(index, date);
            rs = stmt.executeQuery();
            while (rs.next()) {
                sizeList.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sizeList;
    }

    @Override
    public boolean existActivePLPCLinesWithRentBM1CPWMax(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n" +
                    "from PRODUCTLISTPERCUSTOMER PLPC\n" +
                    "where PLPC.CUSTOMER_ID = ?\n" +
                    "and PLPC.DATEINACTIVE > ?\n" +
                    "and PLPC.BM1RENTCPWMAX > 0";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            // LocalDate.now() uses the server's default time zone, not the database clock.
            stmt.setDate(index, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public void updateSRCMethod(long plpcID, int srcMethod) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // SYSTEMUSER_ID and TIMESTAMP are left untouched here, unlike the other updates in
            // this class.
            String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC" +
                    "   set PLPC.SRCMETHOD = ?" +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, srcMethod);
            stmt.setLong(index, plpcID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existActivePLPC(long customerID, long productID, long sizeDefinitionID, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n" +
                    "from PRODUCTLISTPERCUSTOMER PLPC\n" +
                    "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?  and ? between DATEACTIVE and DATEINACTIVE ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setDate(index, deliveryDate);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public boolean existActivePLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The wildcard size ID is fetched once per call, before the query, and is concatenated
        // into the SQL text as a numeric literal.
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        try {
            String sqlStatement = "select 1\n" +
                    "from PRODUCTLISTPERCUSTOMER PLPC \n" +
                    "where CUSTOMER_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? \n and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID = " + sizeStarID + ") \n and ? between DATEACTIVE and DATEINACTIVE ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setDate(index, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public boolean existsPLPCWithChargeRentStock(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER\r\n" +
                    " where CUSTOMER_ID = ?\r\n" +
                    "   and CHARGERENTONSTOCK = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setString(index, "Y");
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public double getBM6InventoryMaintPercFactor(long plpcID) throws ServerArchipelException {
        double invMaint = 0.0;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select PACK_BM6.GETCURRENTFACTORS(?) as FACTORS from DUAL ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The function returns a database object type; its second attribute, index 1, is
                // the inventory maintenance factor. Reordering that type's attributes changes what
                // is read here.
                Struct jdbcStruct = (Struct) rs.getObject(1);
                Object[] obj = jdbcStruct.getAttributes();
                // A null attribute or a query with no row gives 0.0; the value is parsed through
                // its string form.
                invMaint = obj[1] != null ? Double.parseDouble(obj[1].toString()) : 0.0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invMaint;
    }

    @Override
    public double existsRentOnStockChargePercentage(long customerID, SQStockCharge sqStockCharge) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double percentage = 0;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "select PLPC.RENTONSTOCKSTOCKCHARGEPERCENTAGE\r\n" +
                    "   from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "  where PLPC.DATEACTIVE <= ?\r\n" +
                    "    and PLPC.DATEINACTIVE > ?\r\n" +
                    "    and PLPC.CUSTOMER_ID = ?\r\n" +
                    "    and PLPC.PRODUCT_ID = ?\r\n" +
                    "    and (PLPC.SIZEDEFINITION_ID = ? or\r\n" +
                    "        (PLPC.SIZEDEFINITION_ID = 1 or\r\n" +
                    "        PLPC.SIZEDEFINITION_ID =\r\n" +
                    "        (select S.SIZEDEFINITION_ID\r\n" +
                    "             from SIZEDEFINITION S\r\n" +
                    "            where S.CODE = '*')))";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, sqStockCharge.getStatusQuoHeader().getStatusQuoDate());
            stmt.setDate(index++, sqStockCharge.getStatusQuoHeader().getStatusQuoDate());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, sqStockCharge.getProduct().getID());
            stmt.setLong(index, sqStockCharge.getSizeDefinition().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A NULL percentage reads as 0 through getDouble.
                percentage = rs.getDouble(1);
                return percentage;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // No matching line, or any failure, yields 0.
        return percentage;
    }

    @Override
    public void removeAutoSoilInfoForProduct(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // All lines of the product are changed, for every customer and whatever their dates.
            String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC" +
                    "   set PLPC.AUTOSOIL = 0, PLPC.AUTOSOILPERCENTAGE = 0," +
                    "       PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ?" +
                    " where PLPC.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, productID);
            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // No result set is opened here, so only the statement needs closing.
            DbUtils.close(stmt);
        }
    }

}
