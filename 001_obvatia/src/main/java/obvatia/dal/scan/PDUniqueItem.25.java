package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProduct pdProduct;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public void putFlagForWInvInCirculationGarments(long wInvID, long statusID, long flagID, java.sql.Date dateInactive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement pdstmt = null;
        try {
            String sqlStatement =
                    "insert into UNIQUEITEMFLAG (" +
                    "UNIQUEITEM_ID, " +
                    "FLAG_ID, " +
                    "STARTDATE, " +
                    "FREETEXTITEM, " +
                    "SYSTEMUSER_ID, " +
                    "TIMESTAMP) " +
                    "select UI.UNIQUEITEM_ID, " +
                    "?, " +
                    "?, " +
                    "null, " +
                    "?, " +
                    "? " +
                    "from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP " +
                    "where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
                    "and UINP.WEARERINVENTORY_ID = ? " +
                    "and UI.STATUS_ID = ? " +
                    "and not exists (select * from UNIQUEITEMFLAG UIF where " +
                    "UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                    "and UIF.FLAG_ID = ?) ";
            pdstmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in placeholder order: flag, start date, user and timestamp for
            // the inserted values, then inventory, status and flag again for the filter and the
            // not-exists check.
            int idx = 1;
            pdstmt.setLong(idx++, flagID);
            pdstmt.setDate(idx++, dateInactive);
            pdstmt.setLong(idx++, getSysUserID());
            pdstmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            pdstmt.setLong(idx++, wInvID);
            pdstmt.setLong(idx++, statusID);
            pdstmt.setLong(idx++, flagID);
            // The number of inserted rows is not checked, so an inventory with no matching items
            // is not reported as an error.
            pdstmt.executeUpdate();
        }
        catch (Exception e) {
            // Any exception, not just SQLException, goes to the central handler and the statement
            // is still closed in the finally block.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(pdstmt);
        }
    }
    
    @Override
    public void updateFlagForWInvInCirculationGarments(long wInvID, long statusID, long flagID, java.sql.Date dateInactive, boolean onlyChangeIfNewDateIsEarlier) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement pdstmt = null;
        try {
            String sqlStatement =
                    "update UNIQUEITEMFLAG UF " +
                    "set UF.STARTDATE = ?, " +
                    "UF.SYSTEMUSER_ID = ?, " +
                    "UF.TIMESTAMP = ? " +
                    " where UF.UNIQUEITEM_ID IN " +
                    " (select UI.UNIQUEITEM_ID" +
                    "  from UNIQUEITEM UI JOIN UNIQUEITEMNONPOOL UINP ON UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
                    (onlyChangeIfNewDateIsEarlier ? "     JOIN UNIQUEITEMFLAG UIF ON UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" : "") +
                    "    where UINP.WEARERINVENTORY_ID = ? " +
                    "      and UI.STATUS_ID = ? " +
                        (onlyChangeIfNewDateIsEarlier ? " and UIF.STARTDATE > ?) " : ")") +
                    " and UF.FLAG_ID = ? " +
                    " and UF.STARTDATE <> ? ";
            pdstmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            pdstmt.setDate(idx++, dateInactive);
            pdstmt.setLong(idx++, getSysUserID());
            pdstmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            pdstmt.setLong(idx++, wInvID);
            pdstmt.setLong(idx++, statusID);
            // This bind must stay in step with the conditional SQL above; otherwise every later
            // placeholder shifts by one.
            if (onlyChangeIfNewDateIsEarlier) {
                pdstmt.setDate(idx++, dateInactive);
            }
            pdstmt.setLong(idx++, flagID);
            pdstmt.setDate(idx++, dateInactive);
            pdstmt.executeUpdate();
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(pdstmt);
        }
    }
    
    @Override
    public UniqueItemNonPool getNonPoolGarmentForWEB(long uiID,  WebLanguagesDTO languages) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement pdstmt = null;
        ResultSet rs = null;
        Date today = new Date(System.currentTimeMillis());
        // The statement is chosen by the item's pool value: 2 reads the garment from
        // UNIQUEITEMNONPOOL, any other value reads it through the open temporary wearer
        // assignment.
        int poolItem = getPoolItem(uiID);
        // This setting decides which product description expression pdProduct builds into the
        // select.
        boolean showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
        try {
            String sqlStatement = "";
            if (poolItem==2) {
                sqlStatement =
                    "select UI.PRIMARYID, " +
                    "UINP.GARMENTSEQUENCENUMBER, " +
                    "UI.PRODUCT_ID, " +
                    "P.CODE, " +
                    " COALESCE ((select PLPC.CUSTOMDESCRIPTION from PRODUCTLISTPERCUSTOMER PLPC where " +
                    " PLPC.PRODUCT_ID = UI.PRODUCT_ID" +
                    " and PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID" +
                    " and PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID" +
                    " and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID" +
                    " and PLPC.DATEACTIVE <= ?" +
                    " and PLPC.DATEINACTIVE > ?), " +
                    pdProduct.getProductDescription(showLongProductDescription, 
                                                      "UI.PRODUCT_ID", "product") +
                    "), UI.SIZEDEFINITION_ID, " +
                    "S.CODE, " +
                    getCFsDescriptionSubSelectForWeb("UI.SIZEDEFINITION_ID",
                                                     "SIZEDEFINITION") +
                    ", UINP.WEAREREMPLOYMENT_ID, " +
                    "WE.WEARER_ID, " +
                    "WEARER.WEARERNUMBER, " +
                    "WEARER.FULLNAME, " +
                    "UIFI.QUALITYGRADE_ID, " +
                    getCFsDescriptionSubSelectForWeb("UIFI.QUALITYGRADE_ID", 
                                                        "QUALITYGRADE") +
                    ", UIFI.LASTISSUEDATE, " +
                    "UI.STAY_ID, " +
                    getCFsDescriptionSubSelectForWeb("UI.STAY_ID", 
                                                        "STAY") +
                    ", UINP.WASHESTHISISSUE, " +
                    "UI.WASHESTOTAL, " +
                    "UINP.REPAIRSTHISISSUE, " +
                    "UI.REPAIRSTOTAL, " +
                    "UINP.REWASHTHISISSUE, " +
                    "UI.REWASHTOTAL, " +
                    "UIFI.LASTISSUEDATE, " +
                    "UIFI.DAYSINCIRCPREVISSUE, " +
                    "UINP.FREEEXTRAGARMENT, " +
                    "UI.FINISHINGMETHOD_ID, " +
                    "WEARER.CUSTOMER_ID, " +
                    "P.IMAGE_ID " +
                    ", UI.LASTSCANDATE" +
                    ", SUI.SECONDARYID" +
                    ", ui.customerowned" +
                    " from UNIQUEITEM UI left outer join SECONDARYUNIQUEITEM SUI on UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID" +
                    ",UNIQUEITEMNONPOOL UINP, " +
                    "WEAREREMPLOYMENT WE, " +
                    "WEARER, " +
                    "PRODUCT P, " +
                    "SIZEDEFINITION S, " +
                    "UNIQUEITEMFIXEDINFO UIFI" +
                    " where UI.UNIQUEITEM_ID = ?" +
                    " and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
                    " and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
                    " and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" +
                    " and WE.WEARER_ID = WEARER.WEARER_ID" +
                    " and UI.PRODUCT_ID = P.PRODUCT_ID" +
                    " and UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID ";
            }
            else {
                // For a temporary assignment the sequence number is fixed at 1, the per-issue
                // counters are 0 and the free-extra-garment flag is 'N'.
                sqlStatement =
                    "select UI.PRIMARYID, " +
                    "1, " + 
                    "UI.PRODUCT_ID, " +
                    "P.CODE, " +
                    " COALESCE ((select PLPC.CUSTOMDESCRIPTION from PRODUCTLISTPERCUSTOMER PLPC where " +
                    " PLPC.PRODUCT_ID = UI.PRODUCT_ID" +
                    " and PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID" +
                    " and PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID" +
                    " and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID" +
                    " and PLPC.DATEACTIVE <= ?" +
                    " and PLPC.DATEINACTIVE > ?), " +
                    pdProduct.getProductDescription(showLongProductDescription, 
                                                      "UI.PRODUCT_ID", "product") +
                    "), UI.SIZEDEFINITION_ID, " +
                    "S.CODE, " +
                    getCFsDescriptionSubSelectForWeb("UI.SIZEDEFINITION_ID",
                                                     "SIZEDEFINITION") +
                    ", WTA.WEAREREMPLOYMENT_ID, " +
                    "WE.WEARER_ID, " +
                    "WEARER.WEARERNUMBER, " +
                    "WEARER.FULLNAME, " +
                    "UIFI.QUALITYGRADE_ID, " +
                    getCFsDescriptionSubSelectForWeb("UIFI.QUALITYGRADE_ID", 
                                                        "QUALITYGRADE") +
                    ", UIFI.LASTISSUEDATE, " +
                    "UI.STAY_ID, " +
                    getCFsDescriptionSubSelectForWeb("UI.STAY_ID", 
                                                        "STAY") +
                    ", 0, " + 
                    "UI.WASHESTOTAL, " +
                    "0, " + 
                    "UI.REPAIRSTOTAL, " +
                    "0, " + 
                    "UI.REWASHTOTAL, " +
                    "UIFI.LASTISSUEDATE, " +
                    "UIFI.DAYSINCIRCPREVISSUE, " +
                    "\'N\', " + 
                    "UI.FINISHINGMETHOD_ID, " +
                    "WEARER.CUSTOMER_ID, " +
                    "P.IMAGE_ID " +
                    ", UI.LASTSCANDATE" +
                    ", SUI.SECONDARYID" +
                    ", ui.customerowned" +
                    " from UNIQUEITEM UI left outer join SECONDARYUNIQUEITEM SUI on UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID" +
                    ",WEARERTEMPASSIGNMENT WTA, " +
                    "WEAREREMPLOYMENT WE, " +
                    "WEARER, " +
                    "PRODUCT P, " +
                    "SIZEDEFINITION S, " +
                    "UNIQUEITEMFIXEDINFO UIFI" +
                    " where UI.UNIQUEITEM_ID = ?" +
                    " and WTA.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID" +
                    " and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
                    " and WTA.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" +
                    " and WE.WEARER_ID = WEARER.WEARER_ID" +
                    " and UI.PRODUCT_ID = P.PRODUCT_ID" +
                    " and UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID" +
                    " and  WTA.RETURNFROMWEARERDATE is null";
            
            }
            pdstmt = con.prepareStatement(sqlStatement);
            // Binds follow placeholder order: two dates for the custom-description window, then
            // four user/plant language pairs, one each for the description sub-selects, and
            // finally the item ID.
            int idx = 1;
            pdstmt.setDate(idx++, today);
            pdstmt.setDate(idx++, today);
            pdstmt.setLong(idx++, languages.getWebUserLanguageID());
            pdstmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            pdstmt.setLong(idx++, languages.getWebUserLanguageID());
            pdstmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            pdstmt.setLong(idx++, languages.getWebUserLanguageID());
            pdstmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            pdstmt.setLong(idx++, languages.getWebUserLanguageID());
            pdstmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            pdstmt.setLong(idx++, uiID);
            rs = pdstmt.executeQuery();
            // Only the first matching row is used.
            if (rs.next()) {
                UniqueItemNonPool uniqueitem = new UniqueItemNonPool(uiID);
                uniqueitem.setPrimaryID(rs.getString(1));
                uniqueitem.setGarmentSequenceNumber(rs.getInt(2));
                uniqueitem.setProduct(new Product(rs.getLong(3)));
                uniqueitem.getProduct().setCode(rs.getString(4));
                String description = rs.getString(5);
                uniqueitem.getProduct().addDescription(new DescriptionObject('X', null, description));
                uniqueitem.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                uniqueitem.getSizeDefinition().setCode(rs.getString(7));
                description = rs.getString(8);
                uniqueitem.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));

                uniqueitem.setWearerEmployment(new WearerEmployment(rs.getLong(9)));
                uniqueitem.getWearerEmployment().setWearer(new Wearer(rs.getLong(10)));
                uniqueitem.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(11));
                uniqueitem.getWearerEmployment().getWearer().setFullName(rs.getString(12));

                uniqueitem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uiID));

                // A null quality grade leaves the fixed info without a grade, and its description
                // column is not read.
                long id = rs.getLong(13);
                if(!rs.wasNull()) {
                    uniqueitem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
                    description = rs.getString(14);
                    uniqueitem.getUniqueItemFixedInfo().getQualityGrade().addDescription(new DescriptionObject('X', null, description));
                }
                // Column 15 sets the last issue date, and column 24 overwrites it later with the
                // same column.
                uniqueitem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(15));

                uniqueitem.setStay(new Stay(rs.getLong(16)));
                uniqueitem.getStay().addDescription(new DescriptionObject('X', null, rs.getString(17)));

                uniqueitem.setWashesThisIssue(rs.getInt(18));
                uniqueitem.setWashesTotal(rs.getInt(19));
                uniqueitem.setRepairsThisIssue(rs.getInt(20));
                uniqueitem.setRepairsTotal(rs.getInt(21));
                uniqueitem.setRewashThisIssue(rs.getInt(22));
                uniqueitem.setRewashTotal(rs.getInt(23));
                uniqueitem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(24));
                uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(25));
                // Only an exact "Y" counts as a free extra garment, while customer-owned below
                // also accepts "y".
                uniqueitem.setFreeExtraGarment("Y".equals(rs.getString(26)));
                uniqueitem.setFinishingMethod(new FinishingMethod(rs.getLong(27)));
                uniqueitem.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(28)));
                
                //check for a customer specific custom product on the customerproductlist
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(today, 
                                                                                 uniqueitem.getWearerEmployment().getWearer().getCustomer().getID(),
                                                                                 uniqueitem.getProduct().getID(),
                                                                                 uniqueitem.getSizeDefinition().getID(),
                                                                                 uniqueitem.getFinishingMethod().getID());
                
                if (plpc!=null && plpc.getCustomCode() !=null) {
                    uniqueitem.getProduct().setCode(plpc.getCustomCode());
                }
                if (plpc!=null && plpc.getCustomDescription() !=null) {
                    // The description list is cleared first so that the custom description is the
                    // product's only description.
                    uniqueitem.getProduct().setAllDescriptions(new ArrayList());
                    uniqueitem.getProduct().addDescription(new DescriptionObject('X', null, plpc.getCustomDescription()));
                }
                
                long imageid = rs.getLong(29);
                // A null image ID leaves the product without an image instead of creating one with
                // ID 0.
                if (!rs.wasNull()) {
                    uniqueitem.getProduct().setImage(new Image(imageid));
                }
                // The remaining columns are read by a running index starting at 30, so a column
                // added to both selects must be read here in the same order.
                int index = 30;
                uniqueitem.setLastScanDate(rs.getTimestamp(index++));
                uniqueitem.setSecondaryID(rs.getString(index++));
                uniqueitem.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(index++)));
                return uniqueitem;
            } 
            else {
                // No row, for example a pool item with no open temporary assignment, ends up in
                // the exception handler like any other failure.
                throw new NoDataFoundException("", "");
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Only reached if the handler does not throw.
            return null;
        }
        finally {
            DbUtils.close(rs, pdstmt);
        }
    }
    
    @Override
    public String getDBColumnByProperty(String property) {
        if(property.equals("fullName"))
            return "WEARER.FULLNAME";
        if(property.equals("customerEmployeeNumber"))
            return "WEARER.CUSTOMEREMPLOYEENUMBER";
        if(property.equals("wearerNumber"))
            return "WEARER.WEARERNUMBER";
        if(property.equals("wearer_ID"))
            return "WEARER.WEARER_ID";
        if(property.equals("searchName"))
            return "WEARER.SEARCHNAME";
        if(property.equals("primaryID"))
            return "UNIQUEITEM.PRIMARYID";
        if(property.equals("code"))
            return "PRODUCT.CODE";
        if(property.equals("activeStockLocation"))
            return "UNIQUEITEM.ACTIVESTOCKLOCATION_ID";
        if(property.equals("finishingMethod"))
            return "UNIQUEITEM.FINISHINGMETHOD_ID";
        if(property.equals("product"))
            return "UNIQUEITEM.PRODUCT_ID";
        if(property.equals("sizeDefinition"))
            return "UNIQUEITEM.SIZEDEFINITION_ID";
        if(property.equals("wearerEmployment"))
            return "WEAREREMPLOYMENT.WEAREREMPLOYMENT_id";
        if(property.equals("freeExtraGarment"))
            return "uniqueitemnonpool.freeextragarment";
        if(property.equals("pool"))
            return "UNIQUEITEM.POOLITEM";
        if(property.equals("customerOwned"))
            return "UNIQUEITEM.CUSTOMEROWNED";
        if(property.equals("UNIQUEITEM_ID"))
            return "UNIQUEITEM.UNIQUEITEM_ID";
        // Unknown names fail instead of being placed into SQL text, so only the listed columns can
        // be used.
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    @Override
    public ArrayList getUniqueItemsForActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement pdstmt = null;
        ResultSet rs = null;
        ArrayList al=null;
        try {
            String sqlStatement =
                    "select a.uniqueitem_id, a.relatedcustomer_id, a.product_id, a.sizedefinition_id from uniqueitem a where a.activestocklocation_id = ? ";
            pdstmt = con.prepareStatement(sqlStatement);
            pdstmt.setLong(1, activeStockLocationID);
            rs = pdstmt.executeQuery();
            // The fetch size is only used as the starting capacity; the list still grows for every
            // row.
            al = new ArrayList(rs.getFetchSize());
            while(rs.next()) {
                long id = rs.getLong(1);
                UniqueItemPool obj = new UniqueItemPool(id);
                long id2 = rs.getLong(2);
                // A null related customer leaves it unset instead of creating a customer with ID
                // 0.
                if(!rs.wasNull())
                    obj.setRelatedCustomer(new Customer(id2));
                obj.setProduct(new Product(rs.getLong(3)));
                obj.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                al.add(obj);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, pdstmt);
        }
        // If the handler returns without throwing, the result is null when the failure came before
        // the list was created, or a partly filled list otherwise.
        return al;
    }
}
