package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    private IPDSizeDefinition pdSizeDefinition;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDSupplierProduct pdSupplierProduct;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Queues a garment-dispenser transaction of type 51 carrying the wearer's current dispenser,
     * cost center and size data. Nothing is created when the inventory has no employment,
     * dispenser, distribution point or cost center row, since the inner joins then return no row.
     */
    public void createGDTransactionChangeWearerInventory(WearerInventory wi) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                "select b.customer_id, b.wearernumber, b.searchname, b.dummyforpool, d.code, cc.code, b.customeremployeenumber "
                    + "from wearerinventory a, wearer b, weareremployment c, "
                    + "garmentdispenser d, costcenter cc, distributionpoint dp "
                    + "where a.wearerinventory_id = ? and a.weareremployment_id = c.weareremployment_id "
                    + "and c.wearer_id = b.wearer_id and c.garmentdispenser_id = d.garmentdispenser_id "
                    + "and cc.costcenter_id = dp.costcenter_id and c.distributionpoint_id = dp.distributionpoint_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wi.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                long customerId = rs.getLong(1);
                long wearernr = rs.getLong(2);
                String wearername = rs.getString(3);
                // Only "Y" marks the wearer as a pool dummy.
                boolean dummyforpool = ("Y".equals(rs.getString(4)));
                String dispenserCode = rs.getString(5);
                GDTransaction gdt = new GDTransaction();
                // The business unit is chosen per customer and product, so the inventory's product
                // must already be set.
                long buID = pdCustomerActivities.getProcessBUForProduct(customerId, wi.getProduct().getID());

                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(new Customer(customerId));
                gdt.setGdTransactionType(51);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());

                gdt.setGarmentDispenserCode(dispenserCode);
                gdt.setWearerNumber(wearernr);
                gdt.setWearerName(wearername);

                gdt.setProductCode(wi.getProduct().getCode());
                // Uses the product and size held on the passed object, not values reread from the
                // database.
                gdt.setSizeCode(wi.getSizeDefinition().getCode());

                gdt.setCredit(wi.getDispenseCredit());
                gdt.setChangesPerWeek(wi.getChangesPerWeek());
                gdt.setPersonalizedItem(wi.isPersonalizedGarment());

                gdt.setDummyForPool(dummyforpool);
                gdt.setCostCenterCode(rs.getString(6));
                gdt.setAdminNr(rs.getString(7));
                genericCreate(gdt);
            }

        } catch (Exception e) {
            // Errors are handed to the handler and no transaction is created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Counts inventory rows whose employment has a garment dispenser; an unknown ID or an error
     * both give false.
     */
    public boolean hasEmploymentGarmentDispenser(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            boolean result;
            String sqlStatement = "select count(*) from weareremployment a,wearerinventory b where b.wearerinventory_id = ?" +
                " and b.weareremployment_id = a.weareremployment_id and a.garmentdispenser_id is not null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                result = false;
            } else {
                result = rs.getInt(1) > 0;
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    //Method to retrieve the previous wearer inventory
    public WearerInventory getPreviousWearerInventory(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            WearerInventory wi;
            String sqlStatement =
                "select p.product_id,p.code,s.sizedefinition_id,s.code,a.dispensecredit,a.changesperweek, "
                    + " a.personalizedgarment,a.dateactive,a.dateinactive from wearerinventory a,product p,sizedefinition s "
                    + "where a.wearerinventory_id = ? and a.product_id = p.product_id and a.sizedefinition_id = s.sizedefinition_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                wi = null;
            } else {
                wi = new WearerInventory(wearerInventoryID);
                wi.setProduct(new Product(rs.getLong(1)));
                wi.getProduct().setCode(rs.getString(2));
                wi.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                wi.getSizeDefinition().setCode(rs.getString(4));
                wi.setDispenseCredit(rs.getInt(5));
                wi.setChangesPerWeek(rs.getInt(6));
                // Only "Y" counts as personalized; null or any other value is false.
                wi.setPersonalizedGarment("Y".equals(rs.getString(7)));
                wi.setDateActive(rs.getDate(8));
                wi.setDateInActive(rs.getDate(9));

            }
            return wi;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsCOGQuantity(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            try {
                String sqlStatement =
                    "SELECT 1 FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n" +
                        " WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND \n" + " UINP.WEAREREMPLOYMENT_ID = ? and ROWNUM < 2";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearerEmploymentID);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return false;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * This method ignores the Weareremployment.status.
     *
     * @param wearerEmploymentID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList<WearerInventory> getCollectionForWEB(long wearerEmploymentID, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The size-star ID selects the generic-size product-list row used when no exact-size row
        // exists.
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        java.sql.Date currentdate = new java.sql.Date(System.currentTimeMillis());
        int showSupplierProductCode = systemSettingsAndModulesMgr.getIntSettingValue("SHOWSUPPLIERPRODUCTCODE");
        ArrayList<WearerInventory> result = new ArrayList<>();
        int makeCircEqualToMaxOnChangeMax =
            systemSettingsAndModulesMgr.getIntSettingValue("MAKECIRC=MAXONCHANGEMAX");
        try {
            try {
                String sqlStatement =
                    "select WINV.WEARERINVENTORY_ID, WINV.PRODUCT_ID, P.CODE, "
                        + getCFsDescriptionSubSelectForWeb("WINV.PRODUCT_ID", "PRODUCT") + ", WINV.SIZEDEFINITION_ID, SDEF.CODE, "
                        + "WINV.FINISHINGMETHOD_ID, FM.CODE, WINV.MAXINVENTORY, WINV.CIRCINVENTORY "
                            // free of charge
                        + ", WINV.TEMPORARYMAXINVENTORY "
                        + ", WINV.DATEACTIVE, WINV.DATEINACTIVE "
                        + ", WINV.FREEOFCHARGEQTY, WINV.MAXFREEOFCHARGE "
                            // To recalculate the circinvcog for every wearerinventory
                        + ", (SELECT COUNT(*) FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n"
                        + "          WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND UINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n"
                        + "                AND UI.CUSTOMEROWNED = 'N') cogQty "
                            // Order via web by product/size, falling back to the size * definition
                        + ",coalesce((select PLPC.ORDERVIAWEB   "
                        + "from PRODUCTLISTPERCUSTOMER PLPC, WEAREREMPLOYMENT WEMP, WEARER W  " + "where WEMP.WEARER_ID = W.WEARER_ID  "
                        + "and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID  " + "and PLPC.CUSTOMER_ID = W.CUSTOMER_ID  "
                        + "and PLPC.PRODUCT_ID = WINV.PRODUCT_ID  " + "and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  "
                        + "and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID  " + "and PLPC.DATEACTIVE <= ?  "
                        + "and PLPC.DATEINACTIVE >= ?),   "
                        + "(select PLPC.ORDERVIAWEB  from PRODUCTLISTPERCUSTOMER PLPC, WEAREREMPLOYMENT WEMP, WEARER W  "
                        + "where WEMP.WEARER_ID = W.WEARER_ID  " + "and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID  "
                        + "and PLPC.CUSTOMER_ID = W.CUSTOMER_ID  " + "and PLPC.PRODUCT_ID = WINV.PRODUCT_ID  "
                        + "and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  " + "and PLPC.SIZEDEFINITION_ID = ?  "
                        + "and PLPC.DATEACTIVE <= ?  " + "and PLPC.DATEINACTIVE >= ?)), "
                        + "(select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) from workorder wo, workorderline wol where \n"
                        + "          wol.workorder_id =wo.workorder_id and \n" + "          wo.status_id not in ("
                        + getStatusWOCancelled() + "," + getStatusWOCompleted() + ")\n"
                        + "          and wo.weareremployment_link_id=WINV.weareremployment_id \n"
                        + "          and wol.product_link_id = WINV.product_id\n"
                        + "          and wol.sizedefinition_link_id=WINV.sizedefinition_id\n"
                        + "          and wol.finishingmethod_id = WINV.finishingmethod_id ) as pending,\n" + "   WINV.QTYTOBERETURNEDREPLACEMENT,\n"
                        + getCFsDescriptionSubSelectForWeb("WINV.SIZEDEFINITION_ID", "SIZEDEFINITION") + ",\n"
                        + getCFsDescriptionSubSelectForWeb("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ",\n"
                        + "WINV.CHANGESPERWEEK,WINV.emblemtemplate_id, \n"
                        + "(select emb.code from emblemtemplate emb where emb.emblemtemplate_id = WINV.emblemtemplate_id),\n"
                        + "(select emb.description from emblemtemplate emb where emb.emblemtemplate_id = WINV.emblemtemplate_id),\n"
                        // pool items currently assigned to the wearer
                        + "(select count(*)\r\n" + "     from WEARERTEMPASSIGNMENT WTA, UNIQUEITEM UI\r\n"
                        + "    where WTA.WEAREREMPLOYMENT_ID = WINV.WEAREREMPLOYMENT_ID\r\n"
                        + "       and WTA.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\r\n" + "       and UI.PRODUCT_ID = WINV.PRODUCT_ID\r\n"
                        + "       and UI.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID\r\n"
                        + "       and UI.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID\r\n"
                        + "       and WTA.RETURNFROMWEARERDATE is null) as ASSIGNEDPOOLITEMSPERWEARERINV \r\n"
                        + "from WEARERINVENTORY WINV, PRODUCT P, SIZEDEFINITION SDEF, FINISHINGMETHOD FM "
                        + "where WINV.WEAREREMPLOYMENT_ID = ? and WINV.PRODUCT_ID = P.PRODUCT_ID and WINV.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID and WINV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and ( (WINV.DATEINACTIVE>=?) "
                        + " or (WINV.CIRCINVENTORY > 0 and WINV.DATEINACTIVE <= ?))";

                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // Languages for the product description
                stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setDate(idx++, currentdate);
                stmt.setDate(idx++, currentdate);
                stmt.setLong(idx++, sizeStarID);
                stmt.setDate(idx++, currentdate);
                stmt.setDate(idx++, currentdate);

                // Languages for the size and finishing descriptions
                stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

                stmt.setLong(idx++, wearerEmploymentID);
                stmt.setDate(idx++, currentdate);
                // Thirteen placeholders, bound in text order: two languages for the product
                // description, the current date twice for the product/size order-via-web lookup,
                // the size-star ID and the date twice for the fallback lookup, four languages for
                // the size and finishing descriptions, then the employment ID and the date twice
                // for the outer where. Adding a subselect with a placeholder shifts every later
                // index.
                stmt.setDate(idx, currentdate);
                rs = stmt.executeQuery();
                int index = 1;
                while (rs.next()) {
                    index = 1;
                    WearerInventory wi = new WearerInventory(rs.getLong(index++));
                    wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));

                    wi.setProduct(new Product(rs.getLong(index++)));
                    // Only a setting of exactly 1 adds the supplier product code, at one lookup
                    // per row.
                    if (showSupplierProductCode == 1) {
                        SupplierProduct supplier = pdSupplierProduct.getSupplierProductForWeb(wi.getProduct().getID());
                        if (supplier != null) {
                            wi.getProduct().setSupplierProductCode(supplier.getSupplierProductCode());
                        }
                    }
                    wi.getProduct().setCode(rs.getString(index++));

                    // product name translated per language
                    String description = rs.getString(index++);
                    // Falls back to the user-language description when the web subselect returns
                    // none.
                    if (description == null) {
                        description =
                            DescriptionObjectPDHelper.getDescription("PRODUCT", wi.getProduct().getID(),
                                                                     webLanguagesDTO.getWebUserLanguageID());
                    }
                    wi.getProduct().addDescription(new DescriptionObject('X', null, description));

                    wi.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                    wi.getSizeDefinition().setCode(rs.getString(index++));
                    wi.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                    wi.getFinishingMethod().setCode(rs.getString(index++));
                    wi.setMaxInventory(rs.getInt(index++));
                    wi.setCircInventory(rs.getInt(index++));
                    wi.setTemporaryMaxInventory(rs.getInt(index++));
                    wi.setDateActive(rs.getDate(index++));
                    wi.setDateInActive(rs.getDate(index++));
                    wi.setFreeOfChargeQty(rs.getInt(index++));
                    wi.setMaxFreeOfCharge(rs.getInt(index++));

                    // To recalculate the circinvcog for every wearerinventory
                    wi.setCircInvCOG(rs.getInt(index++));
                    // Delivered quantity counts circulating plus free-of-charge items minus
                    // non-customer-owned unique items, e.g. circ 5, free 1, cogQty 2 gives 4.
                    wi.setDeliveredQtyPerInventory(wi.getCircInventory() + wi.getFreeOfChargeQty() - wi.getCircInvCOG());

                    // Order via web by product/size
                    wi.setOrderViaWeb(rs.getInt(index++) == 1);

                    // A null pending sum, when no open work-order lines match, reads as 0.
                    wi.setPendingOrder(rs.getInt(index++));

                    wi.setQtyToBeReturnedReplacement(rs.getInt(index++));
                    // size name translated per language
                    String sizeDesc = rs.getString(index++);
                    DescriptionObject dObjNew = new DescriptionObject('X', null, (sizeDesc == null) ? wi.getSizeDefinition().getCode() : sizeDesc);
                    wi.getSizeDefinition().addDescription(dObjNew);

                    String finishingDesc = rs.getString(index++);
                    // finishing name translated per language
                    dObjNew =
                        new DescriptionObject('X', null,
                                              (finishingDesc == null) ? wi.getFinishingMethod().getCode() : finishingDesc);
                    wi.getFinishingMethod().addDescription(dObjNew);

                    wi.setChangesPerWeek(rs.getInt(index++));

                    // The emblem ID, code and description are always three consecutive columns;
                    // when the ID is SQL null the code and description are skipped so that the
                    // pool-item count still lands on the right column.
                    long emblemTemplateID = rs.getLong(index++);
                    if (! rs.wasNull()) {
                        wi.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                        wi.getEmblemTemplate().setCode(rs.getString(index++));
                        wi.getEmblemTemplate().setDescription(rs.getString(index++));
                    } else {
                        // Skips the emblem code and description columns so index stays aligned
                        // with the select list.
                        index = index + 2;
                    }

                    // Loads modifications per row, so one extra load runs for every inventory
                    // returned.
                    wi.setAllModifications(loadAllModifications(wi.getID()));

                    // pool items assigned to the wearer
                    wi.setAssignedPoolItems(rs.getInt(index));

                    result.add(wi);
                }
                // Quantities are matched back through the map by the WearerInventory key, so each
                // entry is found only if the key lookup matches the objects in result.
                HashMap<WearerInventory, QuantityOrderedDTO> hash = getOrderedQtyForWearerInventory(result);
                for (int i = 0; i < result.size(); i++) {
                    WearerInventory wi = result.get(i);
                    QuantityOrderedDTO qtyToBeOrderedDTO = hash.get(wi);
                    wi.setWorkOrder(getReplacementWorkOrder(wi.getID(), true));
                    // Inventories without ordered-quantity data keep their default toBeOrdered.
                    if (qtyToBeOrderedDTO != null) {
                        // Calculate the ToBeOrdered
                        int amount =
                            qtyToBeOrderedDTO.getQuantityWoNoReplacement() - qtyToBeOrderedDTO.getQuantityMarkedForReplacement() +
                                qtyToBeOrderedDTO.getQuantityWoReplacement();
                        int quantityToUse;
                        //this affects the calculation of TopUp (tobeordered field)
                        if (makeCircEqualToMaxOnChangeMax == 0) {
                            quantityToUse = wi.getCircInventory();
                        } else {
                            quantityToUse = wi.getTemporaryMaxInventory();
                        }

                        // Example: max 10, circ 6, open orders without replacement 3, marked for
                        // replacement 1, orders with replacement 0 gives amount 2 and toBeOrdered
                        // 2. The result can be negative when more is pending than the maximum
                        // allows.
                        int toBeOrdered = wi.getMaxInventory() - quantityToUse - amount;
                        wi.setToBeOrdered(toBeOrdered);
                    }
                }

            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public void updateWearerInventoriesEndDate(long wearerID, java.sql.Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = null;
            sqlStatement =
                " update WEARERINVENTORY set WEARERINVENTORY.DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
                    + "WEARERINVENTORY.DATEINACTIVE > ? and exists (select * from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP where "
                    + "WINV.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and "
                    + "WEMP.WEARER_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            // The same date is both the new end date and the threshold, so rerunning with the same
            // date changes nothing.
            stmt.setDate(1, date);

            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setDate(4, date);

            stmt.setLong(5, wearerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the IDs of inventories that outlive their wearer's end date for this customer, after
     * cutting each back to the wearer's end date and setting the issued-quit quantity to
     * circulating plus free-of-charge. An empty list means nothing was updated.
     */
    @Override
    public List<Long> updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(
        long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<>();
        try {
            // find all wearer inventory that their dateInActive is greater than wearer end date.
            sqlStatement = "select wi.WEARERINVENTORY_ID " + "            from WEARERINVENTORY wi " +
                "            join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wi.WEAREREMPLOYMENT_ID " +
                "            join WEARER w on w.WEARER_ID = we.WEARER_ID " + "           where w.DATEINACTIVE < wi.DATEINACTIVE " +
                "             and w.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
            // Stops before building the update, which needs at least one ID in its in-condition.
            if (result.isEmpty()) {
                return result;
            }
            // Closes the select before the statement variable is reused; the finally block closes
            // the update statement.
            DbUtils.close(rs, stmt);
            int idx = 1;
            // The update runs against a join view, so the set clause can copy the wearer's end
            // date and the computed sum into each inventory row.
            sqlStatement =
                "update " + "             (select wi.DATEINACTIVE, " + "                    w.DATEINACTIVE as WEARER_DATEINACTIVE, " +
                    "                    wi.ISSUEDQUIT, " +
                    "                    wi.CIRCINVENTORY + wi.FREEOFCHARGEQTY QUIT_SUM, " +
                    "                    wi.SYSTEMUSER_ID, " + "                    wi.TIMESTAMP " +
                    "                  from WEARERINVENTORY wi " +
                    "                  join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wi.WEAREREMPLOYMENT_ID " +
                    "                  join WEARER w on w.WEARER_ID = we.WEARER_ID " + "                 where " +
                    prepareConditionsForSqlInSplitted("wi.WEARERINVENTORY_ID", result, result.size()) + ") " +
                    "             set DATEINACTIVE = WEARER_DATEINACTIVE, " + "                 ISSUEDQUIT = QUIT_SUM, " +
                    "                 SYSTEMUSER_ID = ?, " + "                 TIMESTAMP = ? ";
            stmt = con.prepareStatement(sqlStatement);

            // Only the user and timestamp are bound; the inventory IDs are written into the SQL
            // text by the in-condition helper.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            int r = stmt.executeUpdate();
            System.out.println("r =\t" + r);

        } catch (SQLException sqlEx) {
            ExceptionHandlerServer.handle(sqlEx);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

}
