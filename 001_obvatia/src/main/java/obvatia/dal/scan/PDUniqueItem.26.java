package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    /*** Private reference to a IPDUniqueItemFlag object. */
    private IPDUniqueItemFlag pdUniqueItemFlag;

    /**
    * Gets a list with unique items.
    *
    * @param   sc selection criteria
    * @return  list (of objects) - Array List
    * @throws  ServerArchipelException
    */
    @Override
    public ArrayList getUniqueItemsSmall(SelectionCriteria sc) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        long languageID = getSession().getCurrentLanguage().getID();
        UniqueItem uniqueItem;
        int poolItem;
        boolean onlyFirstOne = false;
        //check if there is a condition for onlyFirstOne
        SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyFirstOne");
        if(co!=null){
            onlyFirstOne = (Boolean)co.value;
            sc.removeCondition(co);
        }
        String sqlStatement, sqlWhere = null;

        try {
            sqlStatement = "SELECT UNIQUEITEM_ID," +
                " PRIMARYID," +
                " POOLITEM," +
                " UNIQUEITEM.PRODUCT_ID,"+
                " UNIQUEITEM.SIZEDEFINITION_ID,"+
                " UNIQUEITEM.SYSTEMUSER_ID,"+
                " UNIQUEITEM.TIMESTAMP," +
                " PRODUCT.CODE," +
                " PRODUCT_DESC.DESCRIPTION," +
                " SIZEDEFINITION.CODE," +
                " SIZEDEFINITION_DESC.DESCRIPTION,"+
				" width,"+
				" length from UNIQUEITEM " +
                getCFsDescription("UNIQUEITEM.PRODUCT_ID", "PRODUCT") +
                getCFsDescription("UNIQUEITEM.SIZEDEFINITION_ID", "SIZEDEFINITION") +
                ", PRODUCT, SIZEDEFINITION " +
                "where PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID and " +
                "SIZEDEFINITION.SIZEDEFINITION_ID = UNIQUEITEM.SIZEDEFINITION_ID ";
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            // The first two placeholders belong to the language-specific description joins for
            // product and size, so criteria values start at index 3.
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            if (sqlWhere != null) {
                doBindVariables(3, stmt, sc);
            }
            rs = stmt.executeQuery();
            while(rs.next()){

                poolItem = rs.getInt(3);
                long id = rs.getLong(1);
                // POOLITEM value 2 marks a non-pool item; any other value builds a pool item.
                if(poolItem == 2)
                    uniqueItem=new UniqueItemNonPool(id);
                else
                    uniqueItem = new UniqueItemPool(id);
                uniqueItem.setPrimaryID(rs.getString(2));
                uniqueItem.setPoolItem(poolItem);
                uniqueItem.setProduct(new Product(rs.getLong(4)));
                uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                uniqueItem.setSystemUserID(rs.getLong(6));
                uniqueItem.setTimestamp(rs.getTimestamp(7));
                uniqueItem.getProduct().setCode(rs.getString(8));
                uniqueItem.getProduct().addDescription(
                    new DescriptionObject(' ',
                        getSession().getCurrentLanguage(),
                        rs.getString(9)));
                uniqueItem.getSizeDefinition().setCode(rs.getString(10));
                uniqueItem.getSizeDefinition().addDescription(
                    new DescriptionObject(' ',
                        getSession().getCurrentLanguage(),
                        rs.getString(11)));
                uniqueItem.getSizeDefinition().setWidth(rs.getString(12));
                uniqueItem.getSizeDefinition().setLength(rs.getString(13));
                al.add(uniqueItem);
                // With onlyFirstOne set, the list holds at most one item, the first row returned.
                if (onlyFirstOne) return al;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
    * Method to calculate the number of customers in the unique items.
    *
    * @param   sc selection criteria
    * @return long number of customers
    * @throws  ServerArchipelException
    */
    @Override
    public long noOfCustomersInUniqueItems(SelectionCriteria sc)
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement, sqlWhere = null;

        try {
            //get the number of customers
            sqlStatement = "SELECT count(distinct UNIQUEITEM.RELATEDCUSTOMER_ID) from UNIQUEITEM " +
            "where 0 = 0 ";
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // 0 is also returned after a handled error, so a failure looks like an empty selection
        // unless the handler throws.
        return 0;
    }

/**
    * Method to calculate the number of product codes/product-sizes in the unique items.
    *
    * @param   sc selection criteria
    * @return long number of product codes/product-sizes
    * @throws  ServerArchipelException
    */
    @Override
    public long noOfProductSizesInUniqueItems(SelectionCriteria sc)
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement, sqlWhere = null;

        try {
            //first get the number of product codes
            sqlStatement = "SELECT count(distinct UNIQUEITEM.PRODUCT_ID) from UNIQUEITEM " +
            "where 0 = 0 ";
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                long noOfProducts = rs.getLong(1);
                // When more than one product matches, that count is returned; with one or zero
                // products the distinct size count is returned instead, under the same criteria.
                if(noOfProducts > 1) {
                    return noOfProducts;
                } else {
                    // The first statement is closed here because only the second statement and its
                    // result set reach the finally block.
                    stmt.close();
                    //get the number of product sizes now
                    sqlStatement = "SELECT count(distinct UNIQUEITEM.SIZEDEFINITION_ID) from UNIQUEITEM " +
                    "where 0 = 0 ";
                    if (sqlWhere != null) {
                        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                    }
                    stmt = con.prepareStatement(sqlStatement);
                    if (sqlWhere != null) {
                        doBindVariables(stmt, sc);
                    }
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                }//end check if there is only one product code given
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Returns the expected unique items for this scan action
     *
     * @param productID the product of the scanned item
     * @param sizeID the size of the scanned item
     * @param customerID the related customer
     * @return the expected pool unique items
     * @throws ServerArchipelException if a db error occurs
     */
    @Override
    public ArrayList getExpectedItemsForActiveOutscan(long productID,
            long sizeID, long customerID) throws ServerArchipelException{

            Connection con = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                con = obvatia.dal.Transaction.getConnection();
                long flagID = 0;
                // items that already carry auto flag 13 are not expected
                Flag flag = getAutoFlag(13);
                if(flag!=null)
                    flagID = flag.getID();
                String sqlStatement = "select a.uniqueitem_id, a.primaryid, b.activestocklocation_id, b.section, b.location from " +
                    "uniqueitem a, activestocklocation b where " +
                    "a.product_id = ? and a.sizedefinition_id = ? and " +
                    "a.activestocklocation_id = b.activestocklocation_id and " +
                    "not exists " +
                    "(select c.uniqueitem_id from uniqueitemflag c where  " +
                    "c.uniqueitem_id = a.uniqueitem_id and " +
                    "c.flag_id = ? " +
                    "and c.startdate <= ? )";
                // first see if a customer has been set as active
                if (customerID > 0) {
                    sqlStatement = sqlStatement + " and a.relatedcustomer_id = ? ";
                }
                else {
                    // Without an active customer only items with no related customer match; a null
                    // relatedcustomer_id counts as 0 here, so unassigned items are expected too.
                    sqlStatement = sqlStatement + " and nvl(a.relatedcustomer_id, 0) = 0 ";
                }
                sqlStatement = sqlStatement + " order by b.priority,b.section,b.location ";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(1, productID);
                stmt.setLong(2, sizeID);
                // Parameter order follows the SQL text: product, size, flag, today, then the
                // customer only when one was added to the statement.
                stmt.setLong(3, flagID);
                stmt.setDate(4, new Date(System.currentTimeMillis()));
                if (customerID > 0) {
                    stmt.setLong(5, customerID);
                }
                rs = stmt.executeQuery();
                // getFetchSize is a driver hint, not a row count, so it only sets the starting
                // capacity.
                ArrayList al = new ArrayList(rs.getFetchSize());
                // The caller learns no order of types from the list; rows come ordered by stock
                // location priority, then section, then location, so the first entry is the
                // preferred pick.
                while (rs.next()) {
                    UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
                    ui.setPrimaryID(rs.getString(2));
                    ui.setActiveStockLocation(new ActiveStockLocation(rs.getLong(3)));
                    ui.getActiveStockLocation().setSection(rs.getString(4));
                    ui.getActiveStockLocation().setLocation(rs.getString(5));
                    al.add(ui);
                }
                return al;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            } finally {
                DbUtils.close(rs, stmt);
            }
            // null is returned only if the handler does not rethrow; callers get an empty list,
            // not null, when nothing matches.
            return null;
    }

    /**
    * Gets an ArrayList of all the products still in possess of wearers.
    *
    * @param   natAccountCode, chainCode, masterAccountID, debtorID, minCustNo, maxCustNo
    * the first of natAccountCode, chainCode, masterAccountID and debtorID that is set selects the customers.
    *
    * @return  ArrayList
    * @throws ServerArchipelException
    */
    @Override
    public java.util.ArrayList getAllForResValuePerWearerReport(String natAccountCode, String chainCode, long masterAccountID, long debtorID, long minCustNo, long maxCustNo,
                        boolean allDepartments, long minDepartment, long maxDepartment,
                        boolean allWearers, long minWearer, long maxWearer,
                        boolean allEmployments, int minEmployment, int maxEmployment,
                        boolean allFunctions, String minFunction, String maxFunction,
                        boolean allProducts, String minProduct, String maxProduct,
                        boolean allFinishing, String minFinishing, String maxFinishing,
                        boolean allFlags, String minFlag, String maxFlag,
                        boolean onlyInactiveWearers)
    throws ServerArchipelException {
        java.sql.Connection con = null;
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlOrderValue, sqlSelection;

        try {
            con = Transaction.getConnection();
            String sqlTables = "UNIQUEITEM             UI,"+ "\n" +
                               "       UNIQUEITEMNONPOOL      UINP,"+ "\n" +
                               "       UNIQUEITEMFIXEDINFO    UIF,"+ "\n" +
                               "       STATUS                 S,"+ "\n" +
                               "       WEAREREMPLOYMENT       WE,"+ "\n" +
                               "       WEARER                 W"+ "\n";

            String sqlWhere = "WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"+ "\n" +
                              "   AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID"+ "\n" +
                              "   AND UI.STATUS_ID = S.STATUS_ID"+ "\n" +
                              "   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"+ "\n" +
                              "   AND WE.WEARER_ID = W.WEARER_ID"+ "\n" +
                              "   AND W.CUSTOMER_ID IN (SELECT CUSTOMER.CUSTOMER_ID"+ "\n" +
                              "           FROM CUSTOMER CUSTOMER"+ "\n";
            //depending on what has been put the select query changes
            String sqlSelection1 = " WHERE CUSTOMER.NATIONALACCOUNT_ID ="+ "\n" +
                                   "       (SELECT NA.NATIONALACCOUNT_ID"+ "\n" +
                                   "          FROM NATIONALACCOUNT NA"+ "\n" +
                                   "         WHERE NA.CODE = ?)";
            String sqlSelection2 = " WHERE CUSTOMER.CHAIN_ID ="+ "\n" +
                                   "       (SELECT CH.CHAIN_ID FROM CHAIN CH WHERE CH.CODE = ?)";
            String sqlSelection3 = " WHERE CUSTOMER.MASTERACCOUNT_ID ="+ "\n" +
                                   "       (SELECT CUST.MASTERACCOUNT_ID"+ "\n" +
                                   "          FROM CUSTOMER CUST"+ "\n" +
                                   "         WHERE CUST.CUSTOMERNUMBER = ?)";
            String sqlSelection4 = " WHERE CUSTOMER.DEBTOR_ID ="+ "\n" +
                                   "       (SELECT CUST.DEBTOR_ID"+ "\n" +
                                   "          FROM CUSTOMER CUST"+ "\n" +
                                   "         WHERE CUST.CUSTOMERNUMBER = ?)";

            // The first non-empty selector wins: national account, then chain, then master
            // account, then debtor. A null code or an id of 0 or less counts as not set.
            if(natAccountCode != null){
                sqlSelection = sqlSelection1;
            }
            else if(chainCode != null){
                sqlSelection = sqlSelection2;
            }
            else if(masterAccountID>0){
                sqlSelection = sqlSelection3;
            }
            else if(debtorID>0){
                sqlSelection = sqlSelection4;
            }
            else {
                sqlSelection = "";
            }

            // With no range the customer-number filter starts its own WHERE clause; this only fits
            // when no account selection above was chosen, since those already open the WHERE.
            if(maxCustNo <= 0){ //just one customer has been selected
                sqlSelection += " WHERE CUSTOMER.CUSTOMERNUMBER >= ?" +
                " AND CUSTOMER.CUSTOMERNUMBER <= ?" +
                  " )";
            }
            else{ //a range of cust numbers has been selected
                sqlSelection += " AND CUSTOMER.CUSTOMERNUMBER >= ?" +
                " AND CUSTOMER.CUSTOMERNUMBER <= ?" +
                  " )";
            }
            //now add this sqlSelection to the sqlWhere
            sqlWhere = sqlWhere + sqlSelection;
            sqlOrderValue = "ORDER BY UI.PRODUCT_ID,"+ "\n" +
                            "          UI.SIZEDEFINITION_ID,"+ "\n" +
                            "          UI.FINISHINGMETHOD_ID"+ "\n";

            if(!allDepartments){
                sqlTables+=",department f,distributionpoint dip ";
                sqlWhere+="and we.distributionpoint_id = dip.distributionpoint_id " +
                    "and dip.department_id = f.department_id " +
                    "and f.departmentnumber >= ? and f.departmentnumber <= ? ";
            }
            if(!allWearers)
                sqlWhere+=" and w.wearernumber >= ? and w.wearernumber <= ? ";
            if(!allEmployments)
                sqlWhere+= "and we.sequencenumber >= ? and we.sequencenumber <= ? ";
            if(!allFunctions)
            {
                sqlTables+=",wearerfunction g ";
                sqlWhere += "and we.wearerfunction_id = g.wearerfunction_id " +
                "and g.code >= ? and g.code <= ? ";
            }
            if(!allProducts){
                sqlTables+=",product p ";
                sqlWhere+="and ui.product_id = p.product_id " +
                    "and p.code >= ? and p.code <= ? ";
            }
            if(!allFinishing){
                sqlTables+=",finishingmethod fin ";
                sqlWhere+="and ui.finishingmethod_id = fin.finishingmethod_id " +
                    "and fin.code >= ? and fin.code <= ? ";
            }
            // Joining flags can return an item once per matching flag row; the DISTINCT in the
            // select collapses those duplicates.
            if(!allFlags){
                sqlTables+=",uniqueitemflag i, flag j ";
                sqlWhere+=" and ui.uniqueitem_id = i.uniqueitem_id " +
                    "and i.flag_id = j.flag_id " +
                    "and j.code >= ? and j.code <= ?";
            }
            // A wearer counts as inactive when today is before its active date or after its
            // inactive date; the same date is bound twice below.
            if(onlyInactiveWearers){
                sqlWhere+=" and (w.dateactive > ? or w.dateinactive < ? ) ";
            }
            // Column order here fixes the idx++ reads in the loop below; adding or moving a column
            // means changing both together.
            String sqlStatement = "SELECT DISTINCT UI.UNIQUEITEM_ID,"+ "\n" +
                "                UI.PRODUCT_ID,"+ "\n" +
                "                UI.SIZEDEFINITION_ID,"+ "\n" +
                "                UI.FINISHINGMETHOD_ID,"+ "\n" +
                "                UI.WASHESTOTAL,"+ "\n" +
                "                UIF.DAYSINCIRCPREVISSUE,"+ "\n" +
                "                UIF.LASTISSUEDATE,"+ "\n" +
                "                UI.RESIDUALVALUE,"+ "\n" +
                "                UI.RESIDUALVALUEAMOUNT,"+ "\n" +
                "                UIF.ENDDATEFULLRENT,"+ "\n" +
                "                UIF.FIRSTISSUEDATE," +
                "                UIF.HISTREPLACEMENTPRICELASTISSUE,"+ "\n" +
                "                UIF.HISTREPLACEMENTPRICEFIRSTISSUE,"+ "\n" +
                "                S.STATUS_ID," +
                "                S.CODE," +
                "                W.CUSTOMER_ID" +
                "                 FROM "+sqlTables+sqlWhere+sqlOrderValue;
            stmt = con.prepareStatement(sqlStatement);


            int index=1;
            // Binding must mirror the if-else chain above, which picks only the first set
            // selector; setting more than one of these shifts every later parameter index.
            if(natAccountCode != null){
                stmt.setString(index++, natAccountCode);
            }
            if(chainCode != null){
                stmt.setString(index++, chainCode);
            }
            if(masterAccountID>0){
                stmt.setLong(index++, masterAccountID);
            }
            if(debtorID>0){
                stmt.setLong(index++, debtorID);
            }

            //now either a range or one cust no is filled in
            stmt.setLong(index++, minCustNo);
            if(maxCustNo>0){
                stmt.setLong(index++, maxCustNo);
            }
            else if(minCustNo>0){
                stmt.setLong(index++, minCustNo);
            }
            // Optional range parameters are bound in the same order as the filters were appended
            // to the WHERE text: departments, wearers, employments, functions, products,
            // finishing, flags, inactive dates.
            if(!allDepartments){
                stmt.setLong(index++, minDepartment);
                stmt.setLong(index++, maxDepartment);
            }
            if(!allWearers){
                stmt.setLong(index++, minWearer);
                stmt.setLong(index++, maxWearer);
            }
            if(!allEmployments){
                stmt.setInt(index++, minEmployment);
                stmt.setInt(index++, maxEmployment);
            }
            if(!allFunctions){
                stmt.setString(index++,minFunction);
                stmt.setString(index++, maxFunction);
            }
            if(!allProducts){
                stmt.setString(index++, minProduct);
                stmt.setString(index++, maxProduct);
            }
            if(!allFinishing){
                stmt.setString(index++, minFinishing);
                stmt.setString(index++, maxFinishing);
            }
            if(!allFlags){
                stmt.setString(index++, minFlag);
                stmt.setString(index++, maxFlag);
            }
            if(onlyInactiveWearers){
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
            }


            rs = stmt.executeQuery();
            ArrayList al = new ArrayList(rs.getFetchSize());
            UniqueItemNonPool ui;
            while (rs.next()){
                // idx restarts at 1 for every row and advances one column per read, matching the
                // select list order.
                int idx=1;
                ui = new UniqueItemNonPool(rs.getLong(idx++));
                ui.setProduct(new Product(rs.getLong(idx++)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                ui.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                ui.setWashesTotal(rs.getInt(idx++));

                // Fixed info is created with the item's own id so it stays tied to this item.
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(idx++));
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(idx++));
                // Flags are loaded per row with a separate call, so a large result issues one
                // extra query per item.
                ui.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(ui.getID(),
true));

                // Empty employment and wearer objects are made only to carry the customer id read
                // at the end of the row.
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.setResidualValue(rs.getDouble(idx++));
                ui.setResidualValueAmount(rs.getDouble(idx++));
                ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(idx++));
                ui.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(idx++));
                ui.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(rs.getDouble(idx++));
                ui.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(rs.getDouble(idx++));
                ui.setStatus(new Status(rs.getLong(idx++)));
                ui.getStatus().setCode(rs.getString(idx++));

                ui.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx++)));

                al.add(ui);
            }//end while more records
            return al;
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the exception handler returns without throwing.
        return null;
    }
}
