package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.DTOGetActivePLPCListPerDate;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the product list entries per customer.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
        implements IPDProductListPerCustomer {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private CustomerService customerService;

    @Override
    public ProductListPerCustomer getPLPCWithFirstFinishingMethod(long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Ordering by the finishing method code makes the first row the entry with the lowest
            // finishing method code for this customer, product and size.
            String sqlStatement = "select plpc.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER plpc, " +
                "FINISHINGMETHOD fm where plpc.CUSTOMER_ID = ? and plpc.PRODUCT_ID = ? " +
                "and plpc.SIZEDEFINITION_ID = ? and plpc.FINISHINGMETHOD_ID = fm.FINISHINGMETHOD_ID order by fm.CODE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            rs = stmt.executeQuery();
            // When no entry exists for the requested size, the same statement is run again with
            // the special size, so a product listed only under that size is still found.
            if (!rs.next()) {
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, getSpecialSizeID());
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    // Null means neither the requested size nor the special size has an entry.
                    return null;
                }
            }

            // Only the ID comes from the query; loadInfo fills the rest of the entry.
            ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
            loadInfo(plpc);
            return plpc;
        } catch (SQLException sqle) {
            // SQL errors go to the handler, and the caller then receives null.
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<ProductListPerCustomer> getAllActiveProductListPerCustomerPerDate(DTOGetActivePLPCListPerDate dtoPlpc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ProductListPerCustomer> resultArrayList = new ArrayList<ProductListPerCustomer>();
        String sqlStatement = null;
        long languageID = this.getSession().getCurrentLanguage().getID();
        boolean calculateAvgQty = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWAVGDELQTY");
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

        try {
            // Placeholders are bound in the order they appear in this text. The three description
            // sub-selects come first, so positions 1 to 3 take the language ID. Any clause added
            // or moved here must be matched in the binding block below.
            sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID,  P.CODE ," +
                " PLPC.BILLINGMETHOD, " + getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + " , " +
                "PLPC.SIZEDEFINITION_ID, SD.CODE, " + getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                " PLPC.FINISHINGMETHOD_ID, FM.CODE, " + getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
                "(select ps.sequencenumber from productsize ps where\n          ps.product_id = plpc.product_id\n          and ps.sizedefinition_id = plpc.sizedefinition_id)" +
                ", PLPC.SRCMETHOD, PLPC.SRCQUANTITY, PLPC.SRCPERCENTAGESOILCOUNT, PLPC.SRCPERCENTAGEINVENTORY, " +
                "PLPC.SRCFREQUENCY, PLPC.SPECIFICPUTUPTYPE ";

            if (calculateAvgQty) {
                // The window reaches back 24 * 7 = 168 days from the active date. The first
                // sub-select sums the quantity delivered for this article. The second counts the
                // distinct delivery dates at the distribution point in the same window.
                sqlStatement += ",(select /*+index( a XAK1DELIVERYHISTORY)*/ " +
                    " sum(a.amountdelivered) " +
                    "          from deliveryhistory a " +
                    "         where a.distributionpoint_link_id = ? " +
                    "           and a.deliverydate >= ? - 24 * 7 " +
                    "           and a.deliverydate <= ? " +
                    "           and a.product_link_id = PLPC.Product_Id " +
                    "           and a.sizedefinition_link_id = PLPC.Sizedefinition_Id " +
                    "           and a.finishingmethod_id = PLPC.Finishingmethod_Id " +
                    "          and a.CUSTOMER_LINK_ID = ?) delQty, " +
                    "       (select /*+index( b XSPEEDDELIVERYHISTORY)*/ " +
                    "count(distinct b.deliverydate) " +
                    "          from deliveryhistory b " +
                    "         where b.distributionpoint_link_id = ? " +
                    "           and b.deliverydate >= ? - 24 * 7 " +
                    "           and b.deliverydate <= ?) noDeliveries";
            }

            // With source frequency 2 this counts the delivery days before the day of the week of
            // the active date. Any other frequency counts the days after it. A non-zero count is
            // read back as useSRCQty.
            sqlStatement += ", case PLPC.SRCFREQUENCY when 2 then (select count(pd.day_id)\n" +
                "                                           from productdeliveryday pd\n" +
                "                                           where pd.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                "                                           and pd.day_id < ?)\n" +
                "                              else (select count(pd.day_id)\n" +
                "                                           from productdeliveryday pd\n" +
                "                                           where pd.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                "                                           and pd.day_id > ?) \n" +
                "                              end useSRCQty " +
                ", (select PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD   where PLPD.PRODUCT_ID = PLPC.Product_Id     AND PLPD.SIZEDEFINITION_ID = PLPC.Sizedefinition_Id     AND PLPD.FINISHINGMETHOD_ID = PLPC.Finishingmethod_Id      AND PLPD.DISTRIBUTIONPOINT_ID = ? ) ";
            if (dtoPlpc.isAddRQA()) {
                // Adjustments up to and including the active date are summed. Coalesce turns "no
                // adjustments" into 0 rather than null.
                sqlStatement += ", (SELECT (coalesce(sum(R.QUANTITY), 0))\n" +
                    "          FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD\n" +
                    "         WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                    "           AND PLPD.DISTRIBUTIONPOINT_ID = ?\n" +
                    "           AND PLPD.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "           AND PLPD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "           AND PLPD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                    "           AND R.ADJUSTMENTDATE <= ?) CircInventory ";
            }
            // The plant-specific packing sequence is used when it exists, otherwise the product's
            // own.
            sqlStatement = sqlStatement + " ,coalesce((select PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS WHERE PPS.PRODUCT_ID = P.PRODUCT_ID AND PPS.PLANT_ID = ?), P.PACKINGSEQUENCE) PACKINGPRODUCTSEQUENCE ";
            sqlStatement = sqlStatement + " from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM " +
                " where PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND PLPC.CUSTOMER_ID = ? " +
                " and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                " and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
                " and SD.CODE <> '*' ";

            sqlStatement += " and PLPC.DATEACTIVE <= ? " +
                " and PLPC.DATEINACTIVE >= ? ";
            // Only products whose activity is linked to the customer for the given processing
            // business unit are kept.
            sqlStatement += " and exists (select 1\r\n" +
                "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
                "         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +
                "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                "           and CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" +
                "           and (CA.PROCESSBUSINESSUNIT_ID = ? " +
                ((hasInternalCalc) ? (" or " + PDCustomerActivities.getInternalCalcFilterForAllowedSql()) : "")
                + " )) ";

            if (dtoPlpc.isIncludeTOM3()) {
                sqlStatement += " AND P.TYPEOFMERCHANDISE =  3";
            } else if (dtoPlpc.getExcludeTOM() != null
                && !dtoPlpc.getExcludeTOM().isEmpty()) {
                sqlStatement += " and P.TYPEOFMERCHANDISE not in ("
                    + ABSStringUtils.getStringForInClause(dtoPlpc.getExcludeTOM())
                    + ") ";
            }
            // 0 keeps entries whose Bm4allowsales is not 1, and 1 keeps those where it is 1. With
            // -1 no filter is added.
            if (dtoPlpc.getPlpcToBeSkipped() == 0) {
                sqlStatement += "   and PLPC.Bm4allowsales <> ?";
            } else if (dtoPlpc.getPlpcToBeSkipped() == 1) {
                sqlStatement += "   and PLPC.Bm4allowsales = ?";
            }
            stmt = con.prepareStatement(sqlStatement);

            // Positions 1 to 3 are the description sub-selects, so the remaining parameters start
            // at 4.
            for (int i = 1; i <= 3; i++) {
                stmt.setLong(i, languageID);
            }
            int idx = 4;
            // Seven parameters, bound in the same order as the two average-quantity sub-selects.
            // Both date bounds take the active date.
            if (calculateAvgQty) {
                stmt.setLong(idx++, dtoPlpc.getDistributionPointID());
                stmt.setDate(idx++, dtoPlpc.getDateActive());
                stmt.setDate(idx++, dtoPlpc.getDateActive());
                stmt.setLong(idx++, dtoPlpc.getCustomerID());
                stmt.setLong(idx++, dtoPlpc.getDistributionPointID());
                stmt.setDate(idx++, dtoPlpc.getDateActive());
                stmt.setDate(idx++, dtoPlpc.getDateActive());
            }
            // Bound twice, once for each branch of the useSRCQty case.
            stmt.setLong(idx++, ABSDateUtils.getABSDayOfWeek(dtoPlpc.getDateActive()));
            stmt.setLong(idx++, ABSDateUtils.getABSDayOfWeek(dtoPlpc.getDateActive()));
            stmt.setLong(idx++, dtoPlpc.getDistributionPointID());
            if (dtoPlpc.isAddRQA()) {
                stmt.setLong(idx++, dtoPlpc.getDistributionPointID());
                stmt.setDate(idx++, dtoPlpc.getDateActive());
            }
            stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(idx++, dtoPlpc.getCustomerID());
            stmt.setDate(idx++, dtoPlpc.getDateActive());
            stmt.setDate(idx++, dtoPlpc.getDateActive());
            stmt.setLong(idx++, dtoPlpc.getBusinessUnitID());

            // Two business unit IDs are bound for the internal calculation filter, so that filter
            // text has to hold exactly two placeholders.
            if (hasInternalCalc) {
                stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getID());
            }
            // Binds the value 1 compared against Bm4allowsales. This is only bound when a filter
            // clause was added above.
            if (dtoPlpc.getPlpcToBeSkipped() != -1) {
                stmt.setInt(idx++, 1);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read by a running index, so their order here must follow the select
                // list, including the optional blocks.
                int index = 1;
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.getProduct().setCode(rs.getString(index++));
                plpc.setBillingMethod(rs.getInt(index++));
                plpc.getProduct().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                plpc.getSizeDefinition().setCode(rs.getString(index++));
                plpc.getSizeDefinition().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                plpc.getFinishingMethod().setCode(rs.getString(index++));
                plpc.getFinishingMethod().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
                // The product size sequence number is stored as the custom bundle size.
                plpc.setCustomBundleSize(rs.getInt(index++));
                plpc.setSrcMethod(rs.getInt(index++));
                plpc.setSrcQuantity(rs.getInt(index++));
                plpc.setSrcPercentageSoilCount(rs.getFloat(index++));
                plpc.setSrcPercentageInventory(rs.getFloat(index++));
                plpc.setSrcFrequency(rs.getInt(index++));
                plpc.setSpecificPutUpType(rs.getInt(index++));
                if (calculateAvgQty) {
                    int delQty = rs.getInt(index++);
                    int nrDeliv = rs.getInt(index++);
                    // Integer division truncates, so 50 units over 4 deliveries gives 12. With no
                    // deliveries the budget value is left unset, which avoids dividing by zero.
                    if (nrDeliv > 0) {
                        plpc.setWearerGarmentsBudgetValue(delQty / nrDeliv);
                    }
                }
                // For frequency 2 or 3 with matching delivery days, the source quantities are
                // cleared and no packing note is created. Every other entry gets a packing note.
                if (rs.getLong(index++) != 0 && (plpc.getSrcFrequency() == 2 || plpc.getSrcFrequency() == 3)) {
                    plpc.setSrcQuantity(0);
                    plpc.setSrcPercentageInventory(0);
                    plpc.setSrcPercentageSoilCount(0);
                    plpc.setCreatePackingNote(false);
                } else {
                    plpc.setCreatePackingNote(true);
                }

                plpc.setLastPLPDP(new ProductListPerDistributionPoint());
                plpc.getLastPLPDP().setCountSequence(rs.getShort(index++));

                // The rental adjustment column is only present when it was requested, so reading
                // it unconditionally would shift the packing sequence column.
                if (dtoPlpc.isAddRQA()) {
                    plpc.setTotalInCirculation(rs.getInt(index++));
                }
                // a plant specific packing sequence overrides the product's own
                int plantSpecificProductSequence = rs.getInt(index);
                // getInt returns 0 for SQL null, so wasNull distinguishes a missing value. A value
                // of 0 or below never overrides the product's sequence.
                boolean existsPlantSpecificProductSequence = !rs.wasNull();
                if(existsPlantSpecificProductSequence && plantSpecificProductSequence > 0) {
                	plpc.getProduct().setPackingSequence(plantSpecificProductSequence);
                }

                resultArrayList.add(plpc);
            }
        } catch (Exception e) {
            // Any failure is handed to the handler, and the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
            return resultArrayList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    @Override
    public void copyPLPCFromPriceList(long customerID, long generalPriceListID, Date startDate) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // One entry object is reused for every price list row. Only ID, product, size and
        // finishing method change per row.
        ProductListPerCustomer plpc = new ProductListPerCustomer(-1L);
        plpc.fillDefaultValuesResidential();
        plpc.setCodeUniquely(true);
        plpc.setCustomer(new Customer(customerID));
        plpc.setCustomerID(customerID);
        plpc.setDateActive(startDate);
        // New entries stay active from the start date up to the maximum date.
        plpc.setDateInactive(ABSDateUtils.getABSMaxDate());

        try {
            this.genericLoadInfo(plpc.getCustomer());
            boolean excludeSpecialScansProduct = false;
            // Special scan products are excluded only when the module setting holds and the
            // customer invoices special scans (setting value 1).
            if (this.hasSpecialResidentialScansWithINV()
                && plpc.getCustomer().getCustomerResidentialSettings() != null
                && plpc.getCustomer().getCustomerResidentialSettings().getInvoiceSpecialScans() == 1) {
                excludeSpecialScansProduct = true;
            }

            conn = Transaction.getConnection();
            String sqlSelect = "select distinct W.PRODUCT_ID, W.SIZEDEFINITION_ID, W.FINISHINGMETHOD_ID\n" +
                "  from GENERALWASHPRICE W, PRODUCT P\t\n" +
                " where W.GENERALPRICELIST_ID = ?\t\t\t\n" +
                "   and W.PRODUCT_ID = P.PRODUCT_ID\t\t\n" +
                "   and P.TYPEOFMERCHANDISE = ?";
            if (excludeSpecialScansProduct) {
                // Leaves out products that are special scans at a business unit processing one of
                // this customer's activities.
                sqlSelect += "   and not exists\n (select 1\n" +
                    "          from BUSINESSUNITSPECIALSCAN BUSS,\t\t\t\t\t\t\n" +
                    "               PRODUCTGROUP            PG,\t\t\t\t\t\t\t\n" +
                    "               CUSTOMERACTIVITIES      CUS\t\t\t\t\t\t\t\n" +
                    "         where BUSS.PRODUCT_ID = W.PRODUCT_ID\t\t\t\t\t\n" +
                    "           and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\t\n" +
                    "           and CUS.ACTIVITY_ID = PG.ACTIVITY_ID\t\t\t\t\n" +
                    "           and CUS.PROCESSBUSINESSUNIT_ID = BUSS.BUSINESSUNIT_ID\n" +
                    "           and CUS.CUSTOMER_ID = ?)";
            }
            stmt = conn.prepareStatement(sqlSelect);

            int i = 1;
            stmt.setLong(i++, generalPriceListID);
            // Only price list products with merchandise type 5 are copied.
            stmt.setInt(i++, 5);
            if (excludeSpecialScansProduct) {
                stmt.setLong(i++, customerID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The ID is reset to -1 before each row, so createInfo treats the reused object as
                // a new entry.
                plpc.setID(-1L);
                plpc.setProduct(new Product(rs.getLong(1)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                try {
                    // An entry that fails the lifespan check or creation is skipped without
                    // stopping the loop.
                    this.checkLifespan(plpc);
                    this.createInfo(plpc);
                } catch (ServerArchipelException e) {
                    // an entry that cannot be created is skipped
                }
                // Product group and customer activities are created even when the entry itself was
                // skipped.
                this.genericLoadInfo(plpc.getProduct());
                customerService.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());
            }
        } catch (Exception ex) {
            // On other errors the handler is called and the remaining rows are not processed.
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select MERCHANDISEBUYOUTCHARGE from CUSTOMEREXTRAINFO C " +
                "where C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // A customer without an extra-info row has no buyout charge.
            if (!rs.next())
                return false;

            // Only the exact value "Y" counts as true. Null or any other value gives false.
            return "Y".equals(rs.getString(1));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
