package obvatia.dal.scan;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDSizeDefinition pdSizeDefinition;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Counts the customer's non-pool items of the product whose full rent ended more than flagDelay weeks ago
     * and that do not carry the flag yet.
     *
     * @param customer_id
     * @param product_id
     * @param size_id size to match when sizes is null
     * @param flag_id
     * @param flagDelay delay in weeks
     * @param sizes sizes to exclude; null to match size_id instead
     * @return
     * @throws ServerArchipelException
     */

    public int countItemsToBeFlagged(long customer_id, long product_id, long size_id, long flag_id, int flagDelay, ArrayList<Long> sizes) throws ServerArchipelException {
        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        try{
        	String sqlStatement= "SELECT COUNT(*) FROM (" +
                            "SELECT NP.UNIQUEITEM_ID " +
                            "FROM UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI, " +
                            "UNIQUEITEM UI " +
                            "WHERE NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
                            "AND WR.WEARER_ID = WE.WEARER_ID " +
                            "AND UI.UNIQUEITEM_ID=NP.UNIQUEITEM_ID " +
                            "AND WR.CUSTOMER_ID = ? " +
                            "AND UI.PRODUCT_ID = ? " +
                            "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " +
                            "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 " +
                            "AND NOT EXISTS (SELECT UIF.UNIQUEITEM_ID FROM UNIQUEITEMFLAG UIF WHERE UIF.FLAG_ID=? "+
                            "AND UIF.UNIQUEITEM_ID=NP.UNIQUEITEM_ID " +
                            "AND UIF.STARTDATE <=SYSDATE) ";
            // A null sizes list filters on the single size_id. A non-empty list excludes those
            // sizes instead. An empty list adds no size filter at all, so every size is counted.
            if (sizes == null)
                sqlStatement += "AND UI.SIZEDEFINITION_ID = ? ";
            else if (!sizes.isEmpty()) {
                sqlStatement += "AND UI.SIZEDEFINITION_ID NOT IN (";
                StringBuilder result = new StringBuilder("");
                for (int i = 0; i < sizes.size(); i++)
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{(i == 0 ? "" : ", "), "?"} );
                sqlStatement += result.toString() + ")";
            }
            sqlStatement += ")" ;
            stmt=con.prepareStatement(sqlStatement);
            int index=1;
            stmt.setLong(index++, customer_id);
            stmt.setLong(index++, product_id);
            // The delay is given in weeks and the query multiplies it by 7, so a delay of 2
            // requires more than 14 days since the full rent ended.
            stmt.setInt(index++, flagDelay);
            stmt.setLong(index++, flag_id);
            // Parameters are bound in the same order the placeholders were appended above:
            // customer, product, delay, flag, then size or the excluded sizes.
            if (sizes == null)
                stmt.setLong(index++, size_id);
            else if (!sizes.isEmpty()) {
                 for (int i = 0; i < sizes.size(); i++)
                     stmt.setLong(index++, sizes.get(i));
            }
            rs=stmt.executeQuery();
            // A COUNT query always returns one row; the check only guards against an empty result.
            boolean exists = rs.next();
            if (!exists)
                return 0;
            else
                return rs.getInt(1);
        }
        catch(Exception e){
            // When the handler does not rethrow, the method falls through and returns 0.
            ExceptionHandlerServer.handle(e);
        }
        finally{
           DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public UniqueItem getUniqueItemByIDCodeRouteAssistant(String idCode, long stopID ) throws ServerArchipelException{
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs=null;
        UniqueItem uniqueitem=null;
        boolean primary=true;
        try{
           conn=Transaction.getConnection();
            String selectString =
                    "SELECT A.UNIQUEITEM_ID, A.POOLITEM, A.STATUSCHANGEDATE, A.STAYCHANGEDATE, " +
                    "A.LASTINSCANDATE, A.LASTOUTSCANDATE, A.LASTSCANDATE, " +
                    " A.CUSTOMEROWNED, A.STATUS_ID, " +
                    " A.PREVSTATUS_ID, A.PREVSTAY_ID, A.STAY_ID, A.PRODUCT_ID, " +
                    " (SELECT P.TYPEOFMERCHANDISE FROM PRODUCT P WHERE P.PRODUCT_ID = A.PRODUCT_ID) TOM, "+
                    "A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, " +
                    " A.RELATEDCUSTOMER_ID, A.DISTRIBUTIONPOINT_ID, A.LASTDISTRIBUTIONPOINT_LINK_ID, " +
                    " A.LASTWEAREREMPLOYMENT_LINK_ID, A.BATCHNUMBER, A.BUSINESSUNIT_ID, A.SYSTEMUSER_ID, A.TIMESTAMP ";

            stmt=conn.prepareStatement(selectString +
                    ",(SELECT B.SECONDARYID " +
                    " FROM SECONDARYUNIQUEITEM B " +
                    " WHERE A.UNIQUEITEM_ID = B.UNIQUEITEM_ID), A.BUSINESSUNIT_ID " +
                    " FROM UNIQUEITEM A, STOP S, BUSINESSUNIT BU, ROUTECONTROL RC " +
                    " WHERE A.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                    " AND BU.PLANT_ID = RC.PLANT_ID " +
                    " AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID AND S.STOP_ID = ? " +
                    " AND A.PRIMARYID = ?  " +
                    " AND A.IDCODESEQUENCENUMBER = ? ");

            // Look up by primary id first, only the row with id code sequence number 1; when none
            // matches, the secondary id path below is tried.
            int index=1;
            stmt.setLong(index++, stopID);
            stmt.setString(index++,idCode);
            stmt.setInt(index++,1);
            rs = stmt.executeQuery();
            if(!rs.next())
            {
            	// not found by primary id: look it up by secondary id
            	if (stmt != null)
            		stmt.close();
                stmt=conn.prepareStatement(selectString+
                        ", A.PRIMARYID FROM UNIQUEITEM A, SECONDARYUNIQUEITEM B, STOP S, BUSINESSUNIT BU, ROUTECONTROL RC " +
                        " WHERE B.UNIQUEITEM_ID = A.UNIQUEITEM_ID " +
                        " AND B.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                        " AND BU.PLANT_ID = RC.PLANT_ID " +
                        " AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                        " AND S.STOP_ID = ? " +
                        " AND B.SECONDARYID = ? ");
                index=1;
                stmt.setLong(index++, stopID);
                stmt.setString(index++,idCode);
                rs = stmt.executeQuery();
                primary=false;
                if(!rs.next()){
                    // A missing item in both lookups becomes an SQLException with the
                    // NO_DATA_FOUND code, which the catch below turns into a null result.
                    throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND  );
                }
            }
            uniqueitem=null;
            index=1;
            // Columns are read strictly in SELECT order; inserting or reordering a selected column
            // means shifting every getter below.
            long id=rs.getLong(index++); 
            int type=rs.getInt(index++);
            // Pool types 1 and 3 build a UniqueItemPool and every other value builds a
            // UniqueItemNonPool; the same test decides the later casts, so both must change
            // together.
            if(type==1||type==3)uniqueitem=new UniqueItemPool(id);
            else uniqueitem=new UniqueItemNonPool(id);
            // The sequence number is set to 1 whichever lookup matched.
            uniqueitem.setIdCodeSequenceNumber(1);
            uniqueitem.setPoolItem(type);
            uniqueitem.setStatusChangeDate(rs.getTimestamp(index++));
            uniqueitem.setStayChangeDate(rs.getTimestamp(index++));
            uniqueitem.setLastInScanDate(rs.getTimestamp(index++));
            uniqueitem.setLastOutScanDate(rs.getTimestamp(index++));
            uniqueitem.setLastScanDate(rs.getTimestamp(index++));
            uniqueitem.setCustomerOwned("Y".equals(rs.getString(index++)));
            id=rs.getLong(index++);
            if(rs.wasNull())uniqueitem.setStatus(null);
            else uniqueitem.setStatus(new Status(id));
            id=rs.getLong(index++);
            if(rs.wasNull())uniqueitem.setPrevStatus(null);
            else uniqueitem.setPrevStatus(new Status(id));
            id=rs.getLong(index++);
            if(rs.wasNull())uniqueitem.setPrevStay(null);
            else uniqueitem.setPrevStay(new Stay(id));
            id=rs.getLong(index++);
            if(rs.wasNull())uniqueitem.setStay(null);
            else uniqueitem.setStay(new Stay(id));
            id=rs.getLong(index++);
            if(rs.wasNull()){
                uniqueitem.setProduct(null);
                // The type of merchandise column always follows the product column, so it must be
                // skipped even when the product is null, or every later column would be read one
                // position off.
                index++; //typeOfMerchandise is null
            }
            else {
                uniqueitem.setProduct(new Product(id));
                uniqueitem.getProduct().setTypeOfMerchandise(rs.getInt(index++));
            }
            id=rs.getLong(index++);
            if(rs.wasNull())uniqueitem.setSizeDefinition(null);
            else uniqueitem.setSizeDefinition(new SizeDefinition(id));
            id=rs.getLong(index++);
            if(rs.wasNull())uniqueitem.setFinishingMethod(null);
            else uniqueitem.setFinishingMethod(new FinishingMethod(id));
            id=rs.getLong(index++);
            if(rs.wasNull())uniqueitem.setRelatedCustomer(null);
            else uniqueitem.setRelatedCustomer(new Customer(id));
            // The distribution point columns are read only for pool types 1 and 3; other types
            // skip them so the column index stays aligned for the fields that follow.
            if(type==1||type==3){
                 id=rs.getLong(index++);
                 if(rs.wasNull())((UniqueItemPool)uniqueitem).setDistributionPoint(null);
                 else ((UniqueItemPool)uniqueitem).setDistributionPoint(new DistributionPoint(id));
                 id=rs.getLong(index++);
                 if(rs.wasNull())((UniqueItemPool)uniqueitem).setLastDistributionPointLink(null);
                 else ((UniqueItemPool)uniqueitem).setLastDistributionPointLink(new DistributionPointLink(id));
            }
            else {
                // Non-pool details are loaded through the non-pool delegate instead of from this
                // row.
                pdUniqueItemNonPool.loadInfo((UniqueItemNonPool)uniqueitem);
                index++;//id of distributionpoint
                index++;//id of last distributionpoint link
            }
            id=rs.getLong(index++);
            if(rs.wasNull())uniqueitem.setLastWearerEmpLink(null);
            else uniqueitem.setLastWearerEmpLink(new WearerEmploymentLink(id));
            uniqueitem.setBatchNumber(rs.getString(index++));
            uniqueitem.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
            uniqueitem.setSystemUserID(rs.getLong(index++));
            uniqueitem.setTimestamp(rs.getTimestamp(index++));
            
            // The last column depends on which query matched: the primary query ends with the
            // secondary id, the fallback query ends with the primary id, and the scanned code
            // fills the other one.
            if(primary){
            	uniqueitem.setPrimaryID(idCode);
                uniqueitem.setSecondaryID(rs.getString(index++));
            }
            else{
            	uniqueitem.setPrimaryID(rs.getString(index++));
                uniqueitem.setSecondaryID(idCode);
            }
        }
        catch(Exception ex){
            // Any failure, including item not found, is handled without rethrowing and returns
            // null, so callers must treat null as not found.
            ExceptionHandlerServer.handle(ex,false);
            return null;
        }
        finally{
           DbUtils.close(rs, stmt);
        }
        return uniqueitem;
    }


    @Override
    public ArrayList<SendReportsByEmail.POEmailEntity> getOnSiteScanToBeSendByEmail(long stopID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SendReportsByEmail.POEmailEntity> data = null;
        try {
            String sqlStatement ="SELECT CP.EMAIL RSEMAIL, CP.NAME CPNAME, CP.CONTACTPERSONNUMBER CPNUMBER, C.EMAIL CEMAIL, C.NAME CNAME, C.CUSTOMERNUMBER CNUMBER "+
            "FROM STOP S LEFT OUTER JOIN (ROUTESTOP RS LEFT OUTER JOIN CONTACTPERSON CP ON RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID ) ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID, "+
            "CUSTOMER C "+
            "WHERE S.CUSTOMER_LINK_ID = C.CUSTOMER_ID AND S.STOP_ID = ?";


            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stopID);
            // The list is created before the query, so a stop with no matching row returns an
            // empty list, while a failure before this point may return null.
            data = new ArrayList<SendReportsByEmail.POEmailEntity>();
            long id = 0;
            long noteNumber = -1;
            long custNr = 0;
            long cpNumber = 0;
            String custName = "";
            String cpName = "";
            String email = null;
            int pnOrigin = -1;
            SendReportsByEmail.POEmailEntity pn  =null;
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                email = rs.getString(idx++);
                // With no contact person e-mail, the contact person name and number are skipped
                // and the customer e-mail is used; otherwise the contact person's name and number
                // are kept and the customer e-mail column is skipped. Either way the index ends at
                // the customer name.
                if(email == null){
                    // no contact person e-mail: use the customer's e-mail
                    idx++;
                    idx++;
                    email = rs.getString(idx++);
                }else{
                    cpName =rs.getString(idx++);
                    cpNumber =rs.getLong(idx++);
                    idx++;
                }
                custName = rs.getString(idx++);
                custNr = rs.getLong(idx++);
                // The id, note number and origin are fixed placeholder values (0, -1, -1) and not
                // read from the row.
                pn = new SendReportsByEmail.POEmailEntity(id, noteNumber, custNr, custName, cpNumber, cpName, email, true, pnOrigin);
                data.add(pn);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return data;
    }
    
    /**
     * Loads the in-circulation non-pool items of the current business unit whose customer has delivery days
     * that the wearer's department does not have, at most five per customer.
     * 
     * @param delayEvenExchange : delayed even exchange of the customer's product list entry to match
     * 
     * @return the matching unique items, or null if there are none
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllUniqueItemForHolidayLogistics(int delayEvenExchange)throws ServerArchipelException{


        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        ArrayList data=null;
		// The internal business unit setting also adds the product, product group and customer
		// activity joins and a second business unit parameter; if reading it fails, it stays 0 and
		// the plain query is used.
		int ssScanInternalBU = 0;
        
		try {
			ssScanInternalBU = systemSettingsAndModulesMgr.getIntSettingValue("SCANINTERNALBU");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

        try{
            // The bind order is two dates, the star size, the delayed even exchange value, the
            // in-circulation status, then the current business unit once or twice, matching the
            // placeholder order in this text.
            String sqlStatement="select distinct UNIQUEITEM.UNIQUEITEM_ID, UNIQUEITEM.PRIMARYID, (SELECT sui.secondaryid\n" +
            		            "          FROM secondaryuniqueitem sui\n" +
            		            "         WHERE sui.uniqueitem_id = uniqueitem.uniqueitem_id) secIdCode,\n" +
            		            "       UNIQUEITEM.Poolitem, \n"+
			                    "       UNIQUEITEM.Businessunit_Id, \n"+ 
			                    "       bu.plant_id, WEARER.wearer_id, "+
			                    "     WEARER.CUSTOMER_ID, cu.customernumber   \n"+
			                    "       from UNIQUEITEM, PRODUCTLISTPERCUSTOMER plpc , customer cu, distributionpoint dp, department dep, " +
			                    " \n"+
			                    "            UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER , businessunit bu "+(ssScanInternalBU > 0 ? ", product pr, productgroup prg, customeractivities cua \n" : "")+
			                    "          where UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID and  \n" +
			                    "                UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and  \n" +
			                    "                WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and  \n"+
			                    "                WEARER.CUSTOMER_ID = plpc.customer_id and\n" + 
			                    "              plpc.customer_id = cu.customer_id and \n" + 
			                    "                plpc.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID and \n"+
			                    "                plpc.dateactive <=  ? and \n"+
			                    "                plpc.dateinactive > ?  and \n"+ 
			                    "               (plpc.SIZEDEFINITION_ID = UNIQUEITEM.SIZEDEFINITION_ID or plpc.sizedefinition_id = ?)  and     \n" +
			                    "              ((UNIQUEITEM.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID and UNIQUEITEM.FINISHINGMETHOD_ID is not null) OR    \n" +
			                    "               (UNIQUEITEM.FINISHINGMETHOD_ID is null)) and\n" + 
			                    "             UNIQUEITEM.Businessunit_Id = bu.businessunit_id and "+
			                    "            bu.plant_id in (1,3,5) and "+
			                    "               plpc.delayedevenexchange = ? and \n"+
			                    "             WEAREREMPLOYMENT.Distributionpoint_Id = dp.distributionpoint_id and \n"+
			                    "             dp.department_id = dep.department_id and "+
			                    "             uniqueitem.status_id = ? and \n"+
			                    "   exists (select distinct CUSTOMERDELIVERYDAY.DAY_ID, \n" +
			                  "     DAY.DAYNUMBER \n" +  
			                  "     from CUSTOMERDELIVERYDAY, DAY \n" +
			                  "     where CUSTOMERDELIVERYDAY.CUSTOMER_ID = cu.customer_id and \n" +
			                  "           CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and \n" +
			                  "           not exists (select DELIVERYDAY.DAY_ID from DELIVERYDAY \n" +
			                  "                       where DEPARTMENT_ID = dep.department_id and CUSTOMERDELIVERYDAY.DAY_ID = DELIVERYDAY.DAY_ID))"+
			                 (ssScanInternalBU > 0 ? 
			                " and  pr.product_id = UNIQUEITEM.product_id " +
			                "              and pr.productgroup_id = prg.productgroup_id " +
			    			"              and prg.activity_id = cua.activity_id " +
			    			"              and cua.customer_id = plpc.customer_id and " 					                 
			                 : " and ")+
			                "                (bu.businessunit_id = ?  " + 
			    			(ssScanInternalBU > 0 ? "              or cua.internalprocessingbu_id = ? ) " : " ) ")+
			                "             --and  UNIQUEITEM.PRIMARYID = '73456599' \n" +
			                "              and cu.customernumber not in (219943, 234348, 234377, 215546, 215553, 215942 ) \n"+
			                "              order by cu.customernumber";

            stmt=con.prepareStatement(sqlStatement);
            int idx=1;
            // The same current date bounds both the active and the inactive date, so only product
            // list entries valid today match.
            Date sysdate=new Date(System.currentTimeMillis());
            long sizeStar=pdSizeDefinition.getSizeStarID();
            long statusInCirc=appServerCache.getStatusID("UI", "20", getSession().getLocale());

            stmt.setDate(idx++,sysdate);
			stmt.setDate(idx++,sysdate);
			// A product list entry with the star size matches any item size.
			stmt.setLong(idx++,sizeStar);
			stmt.setInt(idx++,delayEvenExchange);
			stmt.setLong(idx++,statusInCirc);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			if (ssScanInternalBU > 0)
	            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID()); 
            

            rs=stmt.executeQuery();
            
            long prevCust = -1L;
            
            int noIdPErCust = 0;
            
            // Results stay null until the first row, so the caller gets null instead of an empty
            // list when nothing matches.
            while(rs.next()){
                if(data==null)
                    data=new ArrayList();
                UniqueItem ui=new UniqueItemNonPool(rs.getLong(1));
                ui.setPrimaryID(rs.getString(2));
                ui.setSecondaryID(rs.getString(3));
                ui.setPoolItem(rs.getInt(4));
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
                ui.getBusinessUnit().setPlant(new Plant(rs.getLong(6)));
                ((UniqueItemNonPool)ui).setWearerEmployment(new WearerEmployment(-1L));
                ((UniqueItemNonPool)ui).getWearerEmployment().setWearer(new Wearer(rs.getLong(7)));
                ((UniqueItemNonPool)ui).getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(8)));
                // rows are ordered by customer; keep at most five items per customer
                if (rs.getLong(8) == prevCust)
                	noIdPErCust++;
                else {
                	prevCust = rs.getLong(8);
                	noIdPErCust = 1;
                }
                // The sixth and later items of a customer are skipped, so at most five are
                // returned per customer.
                if (noIdPErCust >= 6)
                	continue;
                ((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(9)); 
                data.add(ui);                
            }


        }
        catch(SQLException e){
            // Only SQL errors are caught here; other exceptions from the cache or session lookups
            // propagate.
            ExceptionHandlerServer.handle(e);
        }    
        finally{
            DbUtils.close(rs, stmt);
        }
        return data;   
    }
    
    @Override
    public ArrayList getNonPoolItemsForInscanTransaction(long cust_id)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Item ids are returned as Long values; the list is empty when nothing matches or the
		// query fails.
		ArrayList items = new ArrayList();
		try {
			String sqlStatement = "select np.uniqueitem_id \n" +
				"  from uniqueitem               ui, \n" + 
				"       uniqueitemnonpool        np, \n" + 
				"       wearer                   w, \n" + 
				"       weareremployment         we, \n" + 
				"       garmentdispenser         gd, \n" + 
				"       customergarmentdispenser cgd \n" + 
				" where ui.uniqueitem_id = np.uniqueitem_id \n" + 
				"   and np.weareremployment_id = we.weareremployment_id \n" + 
				"   and we.wearer_id = w.wearer_id \n" + 
				"   and w.customer_id = ? \n" + 
				"   and we.garmentdispenser_id is not null \n" + 
				"   and we.garmentdispenser_id = gd.garmentdispenser_id \n" + 
				"   and w.customer_id = cgd.customer_id \n" +
				"   and ui.lastinscandate > cgd.lastimport\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++,cust_id);
			rs = stmt.executeQuery();

			while (rs.next()) {
				long uinpid = rs.getLong(1);
				items.add(Long.valueOf(uinpid));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return items;
	}



}
