package obvatia.dal.garment;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment
{
    
    private IPDWearerInventory pdWearerInventory;
    private IPDCustomer pdCustomer;
    private IPDProductListPerCustomer pdProductListPerCustomer;

    /**
      * Method, to check or not is there embroidery/lettering for certain emblemtemplate 
      * @param IDs
      * @return
      * @throws obvatia.exceptions.ServerArchipelException
      */
     @Override
     public ArrayList checkForEmbroideryLettering(ArrayList IDs) throws ServerArchipelException
     {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList result = new ArrayList();
         try
         {
             // getParams builds one placeholder per ID; an empty list would give "IN ( )", so
             // callers should pass at least one ID.
             String sqlStatement =
                "SELECT distinct(etl.emblemtemplate_id) " +
                "FROM emblemtemplateline etl " +
                "WHERE etl.emblemtemplate_id IN ( " + getParams(IDs.size()) + " ) " +
                    "AND upper(etl.embroiderylettering) = 'Y' " +
                    "AND etl.emblemtype = ?";

             stmt = con.prepareStatement(sqlStatement);
             // Placeholders are 1-based: one per ID, then the emblem type, so with three IDs the
             // type goes into position 4.
             int index =0;
             for(int i=0;i<IDs.size();i++)
             {
                 ++index;
                 stmt.setLong(index,(Long)IDs.get(i));
             }

             ++index;
             // Emblem type 2 is fixed for this check.
             stmt.setInt (index, 2);

             rs = stmt.executeQuery();

             while (rs.next())
             {
                 // Returns the distinct template IDs that have embroidery or lettering; templates
                 // without it are simply absent.
                 result.add(rs.getLong(1));
             }
         }
         catch (Exception e)
         {
             ExceptionHandlerServer.handle(e);
         }
         finally
         {
             DbUtils.close(rs,stmt);
         }
         return result;
     }

    
    @Override
    public boolean createWearerEmploymentForLctTransaction(long customerID,
            Wearer wearer, long productID, Date deliveryDate, String transactionCode)
    throws ServerArchipelException {
        WearerEmployment weareremployment = new WearerEmployment(-1);
        weareremployment.setWearer(wearer);
        weareremployment.setSequenceNumber((short)1);
        boolean plpcFound = false;

        // set delivery info by last department of the customer
        long distibutionPointID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
        weareremployment.setDistributionPoint(new DistributionPoint(distibutionPointID));
        // Loads the distribution point so that getDeliveryPoint() below returns its stored
        // delivery point rather than an empty object.
        genericLoadInfo(weareremployment.getDistributionPoint());
        long gdID = getGarmentDispenserForLctTransaction(customerID);
        // A customer with a garment dispenser gets the dispenser; otherwise the delivery point is
        // copied from the distribution point, so exactly one of the two is set here.
        if (gdID == -1) {
            weareremployment.setDeliveryPoint(weareremployment.getDistributionPoint().getDeliveryPoint());
        } else {
            weareremployment.setGarmentDispenser(new GarmentDispenser(gdID));
            genericLoadInfo(weareremployment.getGarmentDispenser());
        }

        // create wearer employment
        create(weareremployment);

        // create wearer inventory
        ProductListPerCustomer plpc =
            pdProductListPerCustomer.getPLPCForLctTransaction(customerID, productID);
        if (plpc   != null) {
            pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(
                    weareremployment.getID(), productID,
                    plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                    transactionCode, deliveryDate
            );
            plpcFound = true;
        } else {
            // Thrown after create() has already stored the employment, so a missing product-list
            // entry leaves an employment without inventory unless the surrounding transaction is
            // rolled back.
            throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
        }
        return plpcFound;
    }

    @Override
    public boolean updateWearerEmploymentForLctTransaction(long customerID,
            long wearerID, long productID, Date deliveryDate, String transactionCode)
            throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            String sqlStatement = null;
            boolean plpcFound = false;
            try {
                
                sqlStatement = "UPDATE WEAREREMPLOYMENT_LINK WL SET WL.WEARERSEARCHNAME = ?, " +
                            "WL.SYSTEMUSER_ID = ?, " +
                            "WL.TIMESTAMP = ? " +
                    "WHERE WL.WEAREREMPLOYMENT_ID = (SELECT WE.WEAREREMPLOYMENT_ID FROM WEAREREMPLOYMENT WE, WEARER W " +
                                "WHERE WE.WEARER_ID=W.WEARER_ID AND WE.SEQUENCENUMBER = 1 AND W.WEARER_ID = ? )  ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setString(1, transactionCode);
                stmt.setLong(2, getSysUserID());
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(4, wearerID);
                int nrRows = stmt.executeUpdate();
                
                logger.debug("updateWearerEmploymentForLctTransaction, updated WEAREREMPLOYMENT_LINK for WEARER_ID=" + wearerID +
                ". NR rows updated = " + nrRows);

                String sqlString = "SELECT" + " WE.WEAREREMPLOYMENT_ID FROM WEAREREMPLOYMENT WE, WEARER W " +
                        "WHERE WE.WEARER_ID = W.WEARER_ID AND WE.SEQUENCENUMBER = 1";
                
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("W.WEARER_ID",1,Long.valueOf(wearerID),9);
                // The subselect has no customer filter, so a wearer without a sequence-1
                // employment falls back to creating one; toInt yields -1 when no row comes back.
                long id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);          

                // With no sequence-1 employment the link update above matched no rows, so the
                // create path builds the employment and its inventory from scratch and returns its
                // result directly.
                if (id == -1) {
                    Wearer w = new Wearer(wearerID);
                    genericLoadInfo(w);
                    return createWearerEmploymentForLctTransaction(customerID,
                            w, productID, deliveryDate, transactionCode);
                }

                ProductListPerCustomer plpc = 
                    pdProductListPerCustomer.getPLPCForLctTransaction(customerID, productID);
                if (plpc   != null) {
                    pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(
                            id, productID,
                            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                            transactionCode, deliveryDate
                    );
                    plpcFound = true;
                } else {
                    // This throw lands in the catch below and goes through
                    // ExceptionHandlerServer.handle, so whether the caller sees it depends on that
                    // handler; if it returns, the method returns false.
                    throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(stmt);
            }
            return plpcFound;
        
    }



    // returns -1 when the customer has no garment dispenser
    public long getGarmentDispenserForLctTransaction(long customerID) throws ServerArchipelException
    {
        long id = -1;
        // MAX collapses several dispensers to one row and nvl turns "none" into -1. The inner join
        // with CUSTOMERGARMENTDISPENSER means a customer without such a row yields no row at all,
        // which toInt also maps to -1.
        String sqlString =  "SELECT nvl(MAX(GD.GARMENTDISPENSER_ID), -1) " +
                "  FROM CUSTOMER C " +
                    "  LEFT OUTER JOIN(GARMENTDISPENSER GD " +
                        "  JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID)"
                            + " ON GD.CUSTOMER_ID = C.CUSTOMER_ID, CUSTOMERGARMENTDISPENSER CG " +
            " WHERE C.CUSTOMER_ID = CG.CUSTOMER_ID " ;
        
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("C.CUSTOMER_ID",1,Long.valueOf(customerID),9);
        // The ID goes through toInt, so values beyond the int range are not represented as-is.
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        return id;
    }  

    @Override
    public WearerEmployment loadWEBudgetInfo(long wempID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerEmployment weareremployment = null;
        try
        {
            String sqlStatement =
                "select we.weareremployment_id,\n" +
                "       wf.wearerfunction_id,\n" +
                "       wf.annualwearerbudget,\n" +
                "       we.garmentsbudgetchangedate,\n" +
                "       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
                "       .actualbudget,\n" +
                "       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
                "       .actualreserved,\n" +
                "       case\n" +
                "         when we.garmentsbudgetchangedate is null then\n" +
                "            (case \n" +
                "              when wf.addannualbudget = 0 then\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(sysdate)) + 1,\n" +
                        "                                    getMonthAsVarchar(w.dateactive),\n" +
                        "                                    getDayAsVarchar(w.dateactive))\n"+
                "              else\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(sysdate)) + 1,'1','1')\n" +
                "            end)      \n" +
                "         else\n" +
                "           (case \n" +
                "              when wf.addannualbudget = 0 then\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(we.garmentsbudgetchangedate)) + 1,\n" +
                        "                                 getMonthAsVarchar(w.dateactive),\n" +
                        "                                 getDayAsVarchar(w.dateactive))\n"+
                "              else\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(we.garmentsbudgetchangedate)) + 1,'1','1')\n" +
                "            end)\n" +
                "       end duedate\n" +
                "  from wearer w, weareremployment we, wearerfunction wf\n" +
                " where w.wearer_id = we.wearer_id\n" +
                "   and we.wearerfunction_id = wf.wearerfunction_id\n" +
                "   and sysdate between w.dateactive and w.dateinactive\n" +
                "   and we.weareremployment_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,wempID);
            
            
            rs = stmt.executeQuery();
            
            // Columns are read by a running index, so every branch must advance idx exactly once
            // per column; otherwise later values are read from the wrong column.
            int idx = 1;
            // Only the first row is used. No row (unknown ID, or wearer not active today) returns
            // null.
            if (rs.next())
            {
                long id = rs.getLong(idx++);
                weareremployment = new WearerEmployment(id);
                id = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    weareremployment.setWearerFunction(null);
                }
                else
                {
                    weareremployment.setWearerFunction(new WearerFunction(id));
                }
                if (weareremployment.getWearerFunction()!=null)
                {
                    weareremployment.getWearerFunction().setAnnualWearerBudget(rs.getInt(idx++));
                    // The annual increase is taken to equal the function's annual budget.
                    weareremployment.setAnnualBudgetIncrease(weareremployment.getWearerFunction().getAnnualWearerBudget());
                }
                else
                {
                    // Skips the annual budget column when there is no wearer function, keeping the
                    // change date, budgets and due date on their own columns.
                    idx++;
                }
                
                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
                weareremployment.setActualBudget(rs.getInt(idx++));
                weareremployment.setReservedBudget(rs.getInt(idx++));
                weareremployment.setAnnualBudgetDueDate(rs.getDate(idx++));
               
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return weareremployment;
    }

    /**
      * Find main customer deliverypoint_id for certain wearer employment using garmentdispenser/locker/deliverypoint entities 
      * @param wearerEmpID
      * @return
      * @throws obvatia.exceptions.ServerArchipelException
      */
     @Override
     public long getMainCustomerDeliveryPointID(long wearerEmpID) throws ServerArchipelException
     {
         Connection con = null;
         PreparedStatement stmt = null;
         ResultSet rs = null;
     
         con = Transaction.getConnection();
     
         try
         {
             // The CASE order gives priority: garment dispenser first, then delivery point, then
             // locker.
             String sqlStatement =
                     "select \n" +
                     "  (case \n" +
                     "  when w.garmentdispenser_id is not null then \n\n" +
                     "     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, garmentdispenser gd where dp.deliverypoint_id = gd.deliverypoint_id \n" +
                             "            and w.garmentdispenser_id = gd.garmentdispenser_id)\n" +
                     "  when w.deliverypoint_id is not null then \n" +
                     "          (select dp.maincustomerdeliverypoint_id from deliverypoint dp where dp.deliverypoint_id = w.deliverypoint_id )\n" +
                     "  \n" +
                     "  when w.locker_id is not null then\n" +
                     "     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, locker l where l.deliverypoint_id = dp.deliverypoint_id and l.locker_id = w.locker_id)           \n" +
                     "            \n" +
                     "            \n" +
                     "  end )\n" +
                     "from weareremployment w \n" +
                     "where w.weareremployment_id = ?";
     
             stmt = con.prepareStatement(sqlStatement);
     
             int idx=1;
             stmt.setLong(idx, wearerEmpID);
     
             rs = stmt.executeQuery();
     
             // Returns -1 for no row, for a NULL result (no dispenser, delivery point or locker
             // set, or no main delivery point), and after a handled exception.
             long id = -1;
     
             if(!rs.next())
                 return -1;
     
             id = rs.getLong(1);
             if(rs.wasNull())
                 return -1;
     
             return id;
         }
         catch(Exception e)
         {
             ExceptionHandlerServer.handle(e);
         }
         finally
         {
             DbUtils.close(rs,stmt);
         }
         return -1;
     }

    @Override
    public List<Long> getWEForABSStandardInitialUpload(long customerID,
            String minGD, String maxGD, int selectedInterfaceType, int selectedSeqNo) throws ServerArchipelException {
                Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                List<Long> result = new ArrayList<Long>();
                // The same date binds both bounds, so only wearers active on the current day
                // (dateactive <= today < dateinactive) are selected.
                Date currentDate = new Date(System.currentTimeMillis());
                try{
                    String sqlStatement =
                            "select we.weareremployment_id \n" +
                            "  from weareremployment we, wearer w, garmentdispenser gd, customergarmentdispenser cgd \n" +
                            " where we.wearer_id = w.wearer_id \n" +
                            "   and w.customer_id = ? \n" +
                            "   and we.garmentdispenser_id is not null \n" +
                            "   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
                            "   and gd.code >= ? \n" +
                            "   and gd.code <= ? " +
                    "   and w.dateactive <= ? \n" +
                    "   and w.dateinactive > ? \n" +
                    "   and cgd.customer_id = w.customer_id " +
                    "   and cgd.interface = ? and cgd.sequencenumber = ? " +
                    		"\t\tand GD.SEQUENCENUMBER = ? " +
                    "   and w.dummyforpool = 'N' order by w.wearernumber ";

                    stmt = con.prepareStatement(sqlStatement);

                    int index = 1;
                    stmt.setLong(index++, customerID);
                    stmt.setString(index++, minGD);
                    stmt.setString(index++, maxGD);
                    stmt.setDate(index++, currentDate);
                    stmt.setDate(index++, currentDate);
                    stmt.setInt(index++, selectedInterfaceType);
                    stmt.setInt(index++, selectedSeqNo);
                    // The selected sequence number filters both the customer-dispenser link and
                    // the dispenser itself.
                    stmt.setInt(index, selectedSeqNo);

                    rs = stmt.executeQuery();

                    while(rs.next()){
                        result.add(rs.getLong(1));
                    }
                }catch(Exception e){
                    ExceptionHandlerServer.handle(e);
                }finally{
                    DbUtils.close(rs,stmt);
                }
                return result;
    }

    @Override
    public List<Long> getPoolItemForExportGarments(long customerID,
            String minGD, String maxGD, Date fromIssueDate, Date toIssueDate, int selectedInterfaceType, int selectedSeqNo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<Long>();
        Date currentDate = new Date(System.currentTimeMillis());
        try{
            String sqlStatement =
                    "select ui.uniqueitem_id \n" +
                    "  from uniqueitem          ui, \n" +
                    "       uniqueitemfixedinfo uif, \n" +
                    "       distributionpoint   dp, \n" +
                    "       department          d, \n" +
                    "       weareremployment    we, \n" +
                    "       garmentdispenser    gd, \n" +
					"\t\t\t\tcustomergarmentdispenser cgd," +
                    "       product p, \n" +
                    "       sizedefinition sd \n" +
                    " where ui.uniqueitem_id = uif.uniqueitem_id \n" +
                    "   and ui.poolitem = ? \n" +
                    "   and ui.distributionpoint_id = dp.distributionpoint_id \n" +
                    "   and dp.department_id = d.department_id \n" +
                    "   and d.customer_id = ?\n" +
                    "   and ui.businessunit_id = ? \n" +
                    "   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
                    "   and we.distributionpoint_id = dp.distributionpoint_id \n" +
                    "   and gd.code >= ? \n" +
                    "   and gd.code <= ? \n" +

                    "";
                // The issue-date bounds are optional and each adds a clause only when set; the
                // bind order below must follow the same conditions or every later parameter
                // shifts.
                boolean fromIsNull = fromIssueDate == null;
                if(!fromIsNull){
                    sqlStatement +=
                            "   and uif.lastissuedate >= ? \n";
                }
                boolean toIsNull = toIssueDate == null;
                if(!toIsNull){
                    sqlStatement +=
                    "   and uif.lastissuedate <= ? \n";
                }

                sqlStatement += "   and cgd.interface = ? " +
						"   and cgd.sequencenumber = ? " +
						"   and gd.sequencenumber = ? " +
						"   and ui.product_id = p.product_id \n" +
                    "   and ui.sizedefinition_id = sd.sizedefinition_id \n" +
                    " order by p.code, sd.code, ui.primaryid";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Selects pool items only (poolitem = 1) within the session's current business unit.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setString(index++, minGD);
            stmt.setString(index++, maxGD);
            
            if(!fromIsNull){
                stmt.setDate(index++, fromIssueDate);
            }
            if(!toIsNull){
                stmt.setDate(index++, toIssueDate);
            }
            // These three binds always come last, after any optional date bounds.
            stmt.setInt(index++, selectedInterfaceType);
			stmt.setInt(index++, selectedSeqNo);
			stmt.setInt(index++, selectedSeqNo);

            rs = stmt.executeQuery();

            while(rs.next()){
                result.add(rs.getLong(1));
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        return result;
    }

    @Override
    public List<UniqueItemNonPool> getGarmentsInCirculationForABSStandardInitExport(long customerID,
            String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned, int selectedInterfaceType, int selectedSeqNo)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            String sqlStatement =
                    getSqlStatementForGarmentsInCirculationForABSStandardInitExport(fromIssueDate, includeAssigned, selectedSeqNo);

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setString(index++, minGDCode);
            stmt.setString(index++, maxGDCode);
            stmt.setLong(index++, selectedInterfaceType);
			stmt.setLong(index++, selectedSeqNo);
			stmt.setLong(index++, selectedSeqNo);
            // Two binds of today's date come after the fixed customer, code range, interface and
            // sequence parameters.
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));

            // Only fromIssueDate decides whether date binds are added; when it is set, toIssueDate
            // is bound as well, even if null.
            if (fromIssueDate!=null){
                if (!includeAssigned){
                    stmt.setString(index++, "20");
                    stmt.setDate(index++, fromIssueDate);
                    stmt.setDate(index++, toIssueDate);
                }
                else {
                    stmt.setString(index++, "20");
                    stmt.setString(index++, "30");
                    stmt.setDate(index++, fromIssueDate);
                    stmt.setDate(index++, toIssueDate);
                }
            }
            else {
                if (!includeAssigned){
                    stmt.setString(index++, "20");
                }
                else {
                    stmt.setString(index++, "20");
                    stmt.setString(index++, "30");
                }
            }

            rs = stmt.executeQuery();

            List<UniqueItemNonPool> all = new ArrayList<UniqueItemNonPool>();
            UniqueItemNonPool ui;

            // The columns are mapped by fixed position (1 to 19, not in order), so they must match
            // the select list built by the statement helper.
            while(rs.next()){
                ui = new UniqueItemNonPool();
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
                ui.getWearerEmployment().getWearer().setDummyForPool("Y".equals(rs.getString(9)));
                ui.getWearerEmployment().getWearer().setSearchName(rs.getString(11));
                ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(16));
                ui.setProduct(new Product());
                ui.setSizeDefinition(new SizeDefinition());
                ui.getProduct().setCode(rs.getString(2));
                ui.setPrimaryID(rs.getString(3));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
                ui.getSizeDefinition().setCode(rs.getString(5));
                ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
                ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(6));
                ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(13));
                ui.getWearerEmployment().getGarmentDispenser().setUseSecondaryID("Y".equals(rs.getString(19)));
                ui.setWashesTotal(rs.getInt(7));
                ui.setSecondaryID(rs.getString(8));
                ui.setGarmentSequenceNumber(rs.getInt(10));
                ui.setWearerInventory(new WearerInventory());
                ui.getWearerInventory().setPersonalizedGarment("Y".equals(rs.getString(12)));
                ui.getProduct().setLegacyProductCode(rs.getString(14));
                ui.getSizeDefinition().setLegacySizeCode(rs.getString(15));
                ui.setCustomerOwned("Y".equals(rs.getString(17)));
                ui.setPoolItem(rs.getInt(18));
                all.add(ui);
            }
            return all;
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        // Returns null only after a handled exception; a successful query with no rows returns an
        // empty list.
        return null;
    }
    

}
