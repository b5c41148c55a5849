package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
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
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{
    /** System Settings And Modules Management. */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /** Persistence delegate for Size Definition layer. */
    private IPDSizeDefinition pdSizeDefinition;

    /**
     * Builds a select-list fragment that starts with a comma, so it must be appended after at
     * least one other column, and the outer query must alias the customer as C and the product row
     * as P.
     */
    private String getImageCareQuerry()
    {
        StringBuffer imageCareQuerry = new StringBuffer();
        imageCareQuerry.append(", (select max(IMAGECAREPRICE.IMAGECAREID)\r\n");
        // NVL turns "no price row" into 0 in both branches, so the outer max is never null and is
        // 0 only when neither a customer price nor a general insurance price applies.
        imageCareQuerry.append("          from ((select NVL(min(CUSTOMERIMAGECAREPRICE_ID), 0) as IMAGECAREID\r\n");
        imageCareQuerry.append("                           from CUSTOMERIMAGECAREPRICE CIP\r\n");
        imageCareQuerry.append("                          where CIP.CUSTOMER_ID = C.CUSTOMER_ID\r\n");
        imageCareQuerry.append("                            and CIP.PRODUCT_ID = P.PRODUCT_ID\r\n");
        imageCareQuerry.append("                            and CIP.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID\r\n");
        // Only prices whose start date is strictly before now count, so a price starting this very
        // moment is not yet used.
        imageCareQuerry.append("                            and CIP.STARTDATE < sysdate) union all\r\n");
        imageCareQuerry.append("                        (select NVL(min(GIP.GENERALINSURANCEPRICE_ID), 0) as IMAGECAREID\r\n");
        imageCareQuerry.append("                           from PRICELISTPERCUSTOMER PRPC\r\n");
        imageCareQuerry.append("                           join GENERALINSURANCEPRICE GIP\r\n");
        imageCareQuerry.append("                             on GIP.GENERALPRICELIST_ID =\r\n");
        imageCareQuerry.append("                                PRPC.GENERALPRICELIST_ID\r\n");
        // Only price list entries of type 9 are looked at for the general insurance price.
        imageCareQuerry.append("                          where PRPC.PRICETYPE = 9\r\n");
        imageCareQuerry.append("                            and PRPC.CUSTOMER_ID = P.CUSTOMER_ID\r\n");
        imageCareQuerry.append("                            and PRPC.GENERALPRICELIST_ID is not null\r\n");
        imageCareQuerry.append("                            and PRPC.DATEACTIVE < sysdate\r\n");
        imageCareQuerry.append("                            and GIP.STARTDATE < sysdate\r\n");
        imageCareQuerry.append("                            and GIP.PRODUCT_ID = P.PRODUCT_ID\r\n");
        imageCareQuerry.append("                            and GIP.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID)) IMAGECAREPRICE)");
        imageCareQuerry.append(" as IMAGECAREDAMAGEINSURANCE \r\n");

        return imageCareQuerry.toString();
    }

    /*
     * Reads, starting at index, the garment insurance and its date, then the
     * budget protection columns (if that module is on) and the image care
     * column (if that module is on).
     */
    private void populateCustProdDTOWithDamageAndLossInsuranceDataForRA(ResultSet rs, CustomerProductDTO cpDTO, int index, java.sql.Date minRouteDate) throws SQLException
    {
        boolean hasImageCareModule = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
        boolean hasRouteAssistantBillDamageModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTBILLDAMAGE);
        boolean hasBudgetProtectionModule = hasBudgetProtection();

        // With neither module nor the loss-garment replacement switched on, no columns are read
        // and the DTO keeps whatever insurance values it held before.
        if (hasRouteAssistantBillDamageModule || isAllowRAReplaceLossGarment())
        {
            int customerGarmentInsurance = rs.getInt(index++);
            java.sql.Date customerGarmentInsuranceDate = rs.getDate(index++); //RA should be valid(customer garment insurance date should be small or equal to route date) to be true for the RA flows: lose garment and replace garment 
            // Damage cover holds only for garment insurance codes 4, 5 or 7, and only when that
            // insurance date is on or before minRouteDate; any other code or a later date gives 0.
            cpDTO.setDamageInsurance((customerGarmentInsurance == 4 || customerGarmentInsurance == 5 || customerGarmentInsurance == 7) && ABSDateUtils.compareSQLDates(customerGarmentInsuranceDate, minRouteDate) <= 0 ? 1 : 0);
            // Loss cover holds for codes 2, 3, 6 or 7 under the same date rule, so code 7 sets
            // both damage and loss.
            cpDTO.setLossInsurance((customerGarmentInsurance == 2 || customerGarmentInsurance == 3 || customerGarmentInsurance == 6 || customerGarmentInsurance == 7) && ABSDateUtils.compareSQLDates(customerGarmentInsuranceDate, minRouteDate) <= 0? 1 : 0);
            
            if (hasBudgetProtectionModule)
            {
                if (cpDTO.getBudgetProtection() == null)
                {
                    cpDTO.setBudgetProtection(new PLPCBudgetProtection(cpDTO.getPlpc_id()));
                }
            
                // The two budget protection columns are read straight after the insurance date, so
                // the select list must add them in that same place whenever the module is on.
                cpDTO.getBudgetProtection().setGarmentMaintenance("Y".equals(rs.getString(index++)));
                cpDTO.getBudgetProtection().setGarmentLossPercentage(rs.getDouble(index++));
        
                // With budget protection on, these values replace the ones set from the garment
                // insurance code above.
                cpDTO.setDamageInsurance(cpDTO.getBudgetProtection().isGarmentMaintenance() ? 1 : 0);
                // Loss counts only when garment loss is set and the percentage is exactly 100; a
                // value such as 99.5 gives 0.
                cpDTO.setLossInsurance(cpDTO.getBudgetProtection().isGarmentLoss() && cpDTO.getBudgetProtection().getGarmentLossPercentage() == 100 ? 1 : 0);
            }
            
            if (hasImageCareModule)
            {
                // The index is not advanced after this read, so the image care column has to be
                // the last one this method reads.
                int customerImageCareID = rs.getInt(index);
                // With image care on, this overrides both the insurance-code result and the budget
                // protection result; an id of 0 (no price row found) clears damage and loss.
                cpDTO.setDamageInsurance(customerImageCareID > 0 ? 1 : 0);
                // Loss under image care depends on the DTO's image care code already being set (2,
                // 3, 6 or 7), not on a column read here.
                cpDTO.setLossInsurance(customerImageCareID > 0 && 
                        (cpDTO.getImageCare() == 2 || cpDTO.getImageCare() == 3 || 
                         cpDTO.getImageCare() == 6 || cpDTO.getImageCare() == 7) ? 1 : 0);            
            }
        }
    }
    
    @Override
    public boolean isFreeCleanChange(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        boolean free = false;
        try
        {
            sqlStatement = "select FREECLEANCHANGE from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? " +
            "and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ";
            if (finishingMethodID > 0)
            {
                // The index hint is put in place of the leading "select " (seven characters), so
                // the base query must keep that exact prefix.
                sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " + sqlStatement.substring(7) /* select */ +
                " and FINISHINGMETHOD_ID = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setDate(4, date);
            stmt.setDate(5, date);
            // The finishing method filter and its parameter are added only for ids above 0, so 0
            // or a negative id matches any finishing method.
            if (finishingMethodID > 0)
                stmt.setLong(6, finishingMethodID);

            rs = stmt.executeQuery();
            // When the exact size has no active row, the same statement is run again with the '*'
            // size; an exact-size row always wins over the '*' row.
            if (!rs.next())
            {
                // Check with special 'don't care' size
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, getSpecialSizeID());
                stmt.setDate(4, date);
                stmt.setDate(5, date);
                if (finishingMethodID > 0)
                    stmt.setLong(6, finishingMethodID);

                DbUtils.close(rs);
                rs = stmt.executeQuery();
                if (!rs.next())
                {
                    // No active row for either the exact or the '*' size means the change is not
                    // free.
                    free = false; // there is no active PLPC combination
                }
                else
                {
                    // Only the value "Y" counts as free; null or any other value gives false.
                    free = "Y".equals(rs.getString(1));
                }
            }
            else
            {
                free = "Y".equals(rs.getString(1));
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
        return free;
    }

    @Override
    public List<ProductListPerCustomer> getSoilCountFilteredOnDeliveryScheme(List<ProductListPerCustomer> allPLPC, long dipID, Date date) throws ServerArchipelException
    {
        List<ProductListPerCustomer> filteredPLPC = new ArrayList<ProductListPerCustomer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
        try
        {
            /* A PL with a delivery line without delivery scheme
             * is not filtered and therefore still present in the result list!
             */
            sqlStatement = "SELECT DISTINCT sdl.deliveryscheme_id, ds.code, ds.defaultdeliveryscheme, ds.frequency, ds.offsetweek, ds.systemuser_id, ds.timestamp \n"
                + "  FROM PRODUCTLISTPERDISTRIBPOINT plpdp, standarddeliveryline sdl\n"
                + "  LEFT OUTER JOIN deliveryscheme ds\n"
                + "    ON ds.deliveryscheme_id = sdl.deliveryscheme_id\n"
                + " WHERE plpdp.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id\n"
                + "   AND plpdp.distributionpoint_id = ?\n"
                + "   AND plpdp.product_id = ?\n"
                + "   AND plpdp.sizedefinition_id = ?\n"
                + "   AND plpdp.finishingmethod_id = ?\n"
                + "   AND sdl.dateactive <= ? \n"
                + "   AND ? < sdl.dateinactive \n"
                + "ORDER BY sdl.deliveryscheme_id NULLS FIRST ";

            stmt = con.prepareStatement(sqlStatement);
            DeliveryScheme ds = null;
            ProductListPerCustomer plpc = null;
            ArrayList<DeliveryScheme> listDS = null;
            Iterator<ProductListPerCustomer> it = allPLPC.iterator();
            while (it.hasNext())
            {
                plpc = it.next();
                boolean okToAdd = false;
                stmt.clearParameters();
                int index = 1;
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
                stmt.setDate(index++, date);
                // The same date is bound twice: the line must be active on or before it and become
                // inactive strictly after it.
                stmt.setDate(index++, date);
                // Each pass reopens the result set without closing the previous one; only the last
                // one is closed in the finally block.
                rs = stmt.executeQuery();
                listDS = new ArrayList<DeliveryScheme>();
                while (rs.next())
                {
                    index = 1;
                    long id = rs.getLong(index++);
                    //Add the PL if we found a column with null on the first column.
                    //This is possible due to an outer join
                    if (rs.wasNull())
                    {
                        okToAdd = true;
                        break;
                    }
                    ds = new DeliveryScheme(id);
                    ds.setCode(rs.getString(index++));
                    ds.setDefault("Y".equals(rs.getString(index++)));
                    ds.setFrequency(rs.getInt(index++));
                    ds.setOffsetWeek(rs.getInt(index++));
                    ds.setSystemUserID(rs.getLong(index++));
                    ds.setTimestamp(rs.getTimestamp(index++));
                    listDS.add(ds);
                }
                // An entry with no matching delivery lines at all gives an empty list and is left
                // out of the result.
                if (!okToAdd && !listDS.isEmpty()) 
                    okToAdd = dsp.isDateInDelSchemeList(date, listDS);
                if (okToAdd) 
                    filteredPLPC.add(plpc);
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
        return filteredPLPC;
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerForGD(long customerNumber, String productCode, String sizeCode) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try
        {

            sqlStatement = 
                "SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID, P.PRODUCT_ID, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID\n" +
                "  FROM PRODUCTLISTPERCUSTOMER PLPC,\n" +
                "       CUSTOMER               C,\n" +
                "       PRODUCT                P,\n" +
                "       SIZEDEFINITION         SD,\n" +
                "       FINISHINGMETHOD        FM\n" +
                " WHERE PLPC.PRODUCT_ID = P.PRODUCT_ID\n" +
                "   AND PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                "   AND PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                "   AND PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                "   AND PLPC.DATEACTIVE <= ?\n" +
                "   AND PLPC.DATEINACTIVE > ?\n" +
                "   AND nvl(P.LEGACYPRODUCTCODE, P.CODE) = ?\n" +
                "   AND (nvl(SD.LEGACYSIZECODE, SD.CODE) = ?  OR nvl(SD.LEGACYSIZECODE, SD.CODE) = '*')\n" +
                "   AND C.CUSTOMERNUMBER = ?\n "+
                "ORDER BY PLPC.GDIMPORTRELEVANT DESC, FM.CODE";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Both dates are now, so only entries active today match; DATEINACTIVE is strict, so
            // an entry ending today is already excluded.
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setString(index++, productCode);
            stmt.setString(index++, sizeCode);
            stmt.setLong(index++, customerNumber);

            rs = stmt.executeQuery();

            // Null means no active matching entry exists for that customer, product and size.
            if (rs.next())
            {
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                plpc.setProduct(new Product(rs.getLong(2)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                plpc.getSizeDefinition().setCode(rs.getString(4));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(5)));

                return plpc;
            }
            else
            {
                return null;
            }
        }
        catch (Exception sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch (Exception sqle)
            {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        // Reached only after an exception was handled, so callers also get null on error.
        return null;
    }

    @Override
    public long getResidualValueSchemeID(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try
        {
            // Matches the given size or the special '*' size; the first row found is returned.
            sqlStatement = "SELECT PLPC.RESIDUALVALUESCHEME_ID FROM PRODUCTLISTPERCUSTOMER PLPC " +
                "WHERE PLPC.FINISHINGMETHOD_ID = ? AND (PLPC.SIZEDEFINITION_ID = ? or "+
                " PLPC.SIZEDEFINITION_ID = ? ) AND PLPC.PRODUCT_ID = ? AND PLPC.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, finMethID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, getSpecialSizeID());
            stmt.setLong(index++, productID);
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();
            if (!rs.next())
                return -1; //the RVSchemeID is not found

            return rs.getLong(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Also -1 when an exception was handled.
        return -1;
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDProductListPerCustomer#updatePLPCPreWashFromCustomer(long, int)
     */
    @Override
    public void updatePLPCPreWashFromCustomer(long customerID, int preWash) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try
        {
            // Only entries not yet inactive at this moment are changed, and only for products
            // whose own pre-wash status is 2.
            sqlStatement = " UPDATE PRODUCTLISTPERCUSTOMER PLPC " +
                
                " SET PLPC.ALLOWPREWASH = ? " +
                
                " WHERE PLPC.DATEINACTIVE > ? " +
                " AND PLPC.CUSTOMER_ID = ? " +
                " AND PLPC.PRODUCT_ID IN (SELECT P.PRODUCT_ID FROM PRODUCT P " +
                
                " WHERE P.PRODUCT_ID = PLPC.PRODUCT_ID " +
                " AND P.ALLOWPREWASH = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            
            
            int index = 1;
            
            // preWash is written as given into ALLOWPREWASH.
            stmt.setLong(index++, preWash);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, customerID);
            // Status 2 is refer to Product Pre-Wash Enum value
            stmt.setInt(index++, 2);

            stmt.executeUpdate();
        }
        catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDProductListPerCustomer#updatePLPCPreWashFromProduct(long, boolean, int)
     */
    @Override
    public void updatePLPCPreWashFromProduct(long productID, boolean filterPLPC, int preWash) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try
        {
            sqlStatement = " UPDATE PRODUCTLISTPERCUSTOMER PLPC " +
                
                " SET PLPC.ALLOWPREWASH = ? " +
                
                " WHERE PLPC.DATEINACTIVE > ? " +
                " AND PLPC.PRODUCT_ID = ? ";
            
            // When switching on, only customers with pre-wash for garments set to 1 are touched;
            // filterPLPC then further limits it to entries whose ALLOWPREWASH is still 0.
            if (preWash == 1)
            { 
                sqlStatement = sqlStatement + " AND PLPC.CUSTOMER_ID IN (SELECT C.CUSTOMER_ID FROM CUSTOMER C " +
                    " WHERE PLPC.CUSTOMER_ID = C.CUSTOMER_ID " +
                    " AND C.PREWASHFORGARMENTS = ?) ";
                if (filterPLPC)
                {
                    sqlStatement = sqlStatement + " AND PLPC.ALLOWPREWASH = ? ";
                }
                
            }
            
            // When switching off with filterPLPC, only entries that currently have a pre-wash
            // value above 0 are changed.
            if (preWash == 0 && filterPLPC)
            {
                sqlStatement = sqlStatement + " AND PLPC.ALLOWPREWASH > ? ";            
            }
            
            stmt = con.prepareStatement(sqlStatement);
                       
            int index = 1;
            
            // Parameters are bound in the same order the clauses were appended above; adding a
            // clause means adding its bind at the same point.
            stmt.setLong(index++, preWash);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, productID);
            
            if (preWash == 1)
            {
                stmt.setByte(index++, (byte)1);
                if (filterPLPC)
                {
                    stmt.setInt(index++, 0);
                }
            }
            
            if (preWash == 0 && filterPLPC)
            {
                stmt.setInt(index++, 0);
            }

            stmt.executeUpdate();
        }
        catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDProductListPerCustomer#existsPLPCForAllowPreWashCustomer(long, boolean, boolean)
     */
    @Override
    public boolean existsPLPCForAllowPreWashCustomer(long customerID, boolean filterProduct, boolean filterPLPC) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        
        try
        {            
            sqlStatement = " SELECT 1 " +
                " FROM PRODUCTLISTPERCUSTOMER PLPC " +
                " INNER JOIN CUSTOMER C ON PLPC.CUSTOMER_ID = C.CUSTOMER_ID ";
            
            if (filterProduct)
            {
                sqlStatement = sqlStatement + " INNER JOIN PRODUCT P ON PLPC.PRODUCT_ID = P.PRODUCT_ID ";
            }
            
            sqlStatement = sqlStatement + " WHERE PLPC.DATEINACTIVE > ? " +
                " AND C.CUSTOMER_ID = ? ";
            
            if (filterProduct)
            {
                sqlStatement = sqlStatement + " AND P.ALLOWPREWASH = ? ";
            }
            
            if (filterPLPC)
            {
                sqlStatement = sqlStatement + " AND PLPC.ALLOWPREWASH > ? ";
            }
            
            // ROWNUM < 2 stops after the first match, since only whether any row exists is needed.
            sqlStatement = sqlStatement + " AND ROWNUM < 2 ";
            
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            
            // An entry counts as current when its DATEINACTIVE is after this moment.
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, customerID);            
            // Status 2 is refer to Product Pre-Wash Enum value
            if (filterProduct)
            {
                stmt.setInt(index++, 2);
            }
            if (filterPLPC)
            {
                stmt.setInt(index++, 0);
            }
                        
            rs = stmt.executeQuery();

            if (rs.next())
                return true;

            return false;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // A handled error is reported as "no such entry" rather than passed on.
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDProductListPerCustomer#existsPLPCForAllowPreWashProduct(long, boolean, boolean, boolean)
     */
    @Override
    public boolean existsPLPCForAllowPreWashProduct(long productID, boolean filterCustomer, boolean filterPLPC, boolean plpcWithPreWash) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        
        try
        {            
            sqlStatement = " SELECT 1 " +
                " FROM PRODUCTLISTPERCUSTOMER PLPC " +
                " INNER JOIN PRODUCT P ON PLPC.PRODUCT_ID = P.PRODUCT_ID ";
            
            if (filterCustomer)
            {
                sqlStatement = sqlStatement + " INNER JOIN CUSTOMER C ON PLPC.CUSTOMER_ID = C.CUSTOMER_ID ";
            }
            
            sqlStatement = sqlStatement + " WHERE PLPC.DATEINACTIVE > ? " +
                " AND P.PRODUCT_ID = ? ";
            
            if (filterCustomer)
            {
                sqlStatement = sqlStatement + " AND C.PREWASHFORGARMENTS = ? ";
            }
            
            // plpcWithPreWash picks the ALLOWPREWASH test: above 0 when true, exactly 0 when
            // false; both bind the single value 0 below.
            if (filterPLPC && plpcWithPreWash)
            {
                sqlStatement = sqlStatement + " AND PLPC.ALLOWPREWASH > ? ";
            }
            
            if (filterPLPC && !plpcWithPreWash)
            {
                sqlStatement = sqlStatement + " AND PLPC.ALLOWPREWASH = ? ";
            }
            
            sqlStatement = sqlStatement + " AND ROWNUM < 2 ";
            
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, productID);            
            // Customer has pre-wash for garments switched on
            if (filterCustomer)
            {
                stmt.setByte(index++, (byte)1);
            }
            if (filterPLPC)
            {
                // This one bind serves whichever of the two ALLOWPREWASH tests was appended.
                stmt.setInt(index++, 0);
            }
                        
            rs = stmt.executeQuery();

            if (rs.next())
                return true;

            return false;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Gets the special size id. "Don't care" size is represented like sizeStar '*' 
     * @return returns the sizeStar ID
     * @throws ServerArchipelException
     */
    @Override
    public long getSpecialSizeID() throws ServerArchipelException
    {
        return pdSizeDefinition.getSizeStarID();
    }
}
