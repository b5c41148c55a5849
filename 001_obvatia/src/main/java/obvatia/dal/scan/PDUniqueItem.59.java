package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Unique Item
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem{

    /**
     * {@inheritDoc}
     */
	@Override
	public void updateStatusForRouteReturnedToStock(long uiID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			/*
			Update UniqueItem table by setting STATUS_ID = Status.ID of the Status with CODE = 80 & TABLENAME = UI
			and PREVSTATUS_ID = current STATUS_ID
			 */
			long statusRRID = appServerCache.getStatusID("UI", "80", getSession().getLocale());
			con = Transaction.getConnection();
			String sqlStatement = "update UNIQUEITEM UI "
	               + "   set UI.STATUSCHANGEDATE = sysdate, "
	               + "       UI.PREVSTATUS_ID    = UI.STATUS_ID, "
	               + "       UI.STATUS_ID        = ?, "
	               + "       UI.SYSTEMUSER_ID    = ?, "
	               + "       UI.TIMESTAMP        = ? "
	               + " where UI.UNIQUEITEM_ID = ? ";
	        stmt = con.prepareStatement(sqlStatement);
	        int index = 1;
	        stmt.setLong(index++, statusRRID);
	        stmt.setLong(index++, getSysUserID());
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, uiID);
	        stmt.executeUpdate();
		}
		catch(Exception ex){
			// Errors are passed to the handler and the method then just returns, so a caller
			// cannot tell from the return whether the update ran. Only the statement is closed;
			// the connection belongs to the Transaction.
			ExceptionHandlerServer.handle(ex);
			return;
		}finally{
			DbUtils.close(stmt);
		}
	}
    /**
     * {@inheritDoc}
     */
	@Override
	public void updateStatusToPreviousStatus(long uniqueItemID) throws ServerArchipelException {
		Connection con = null;
        PreparedStatement stmt = null;
        try {
        	con = Transaction.getConnection();
        	String sqlStatement = "update UNIQUEITEM UI "
                     + "   set UI.STATUSCHANGEDATE = sysdate, "
                     + "\t\t\t\tUI.PREVSTATUS_ID    = UI.STATUS_ID, "
                     + "       UI.STATUS_ID = "
                     + "case "
                     + "                         when UI.PREVSTATUS_ID is null or (UI.STATUS_ID = ? and UI.PREVSTATUS_ID = ?) then "
                     + "                          ? "
                     + "                         else "
                     + "                          UI.PREVSTATUS_ID "
                     + "                       end, "
                     + "      UI.SYSTEMUSER_ID    = ?, "
                     + "       UI.TIMESTAMP        = ? "
                     + " where UI.UNIQUEITEM_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // The first two binds are both the id of UI status 70, for the STATUS_ID and PREVSTATUS_ID
        // tests in the CASE; the third is the fallback status 20.
        stmt.setLong(index++, appServerCache.getStatusID("UI", "70", getSession().getLocale()));
        stmt.setLong(index++, appServerCache.getStatusID("UI", "70", getSession().getLocale()));
        stmt.setLong(index++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, uniqueItemID);
        stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(stmt);
        }
		
	}
    /**
     * {@inheritDoc}
     */
	@Override
	public Customer getCustomerForTemporaryAssignPoolGarment(long uniqueItemID) throws ServerArchipelException {
		Customer customer = null;
		Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	con = Transaction.getConnection();
        	String sqlStatement = "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME\r\n"
        							+ "  from WEARERTEMPASSIGNMENT WTA, WEAREREMPLOYMENT WE, WEARER W, CUSTOMER C\r\n" 
        							+ " where WTA.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" 
        							+ "   and WE.WEARER_ID = W.WEARER_ID\r\n" 
        							+ "   and W.CUSTOMER_ID = C.CUSTOMER_ID\r\n" 
        							+ "   and WTA.UNIQUEITEM_LINK_ID = ?\r\n";
        	
        	stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, uniqueItemID);
            rs = stmt.executeQuery();
            // Only the first matching temporary assignment is used. If there is none, the method
            // returns null, and it also returns null when the query fails.
            if (rs.next()) {
                index = 1;
                // Columns are read by position in the order CUSTOMER_ID, CUSTOMERNUMBER, NAME, as
                // listed in the SELECT.
                customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
            }
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return customer;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customer;
	}
	/**
     * {@inheritDoc}
     */
	@Override
	public boolean isNotCustomerLogoMat(String idCode) throws ServerArchipelException {
		// The connection is taken outside the try, so a failure to get it is not passed through
		// the exception handler.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select UI.UNIQUEITEM_ID\r\n" + 
        			"  from UNIQUEITEM UI, PRODUCT P\r\n" + 
        			" where UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
        			"   and P.BULKPACKINGACTIVESTOCKTYPE <> ?\r\n" + 
        			"   and UI.PRIMARYID = ?";
        	stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	// A product whose BULKPACKINGACTIVESTOCKTYPE is 1 counts as a customer logo mat. The
        	// method returns true only if the item exists with a product of another type. A null
        	// type does not pass the <> test, so that item also returns false.
        	stmt.setLong(index++, 1L);
        	stmt.setString(index++, idCode);
        	rs = stmt.executeQuery();
        	if (rs.next())
        		return true;
        	else
        		return false;
        }catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
            DbUtils.close(rs, stmt);
        }
	}
	/**
     * {@inheritDoc}
     */
	@Override
	public boolean isLogoMatQuit(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	String sqlStatement = "select UI.UNIQUEITEM_ID "
                				+ "  from UNIQUEITEM UI, UNIQUEITEMFLAG UIF, AUTOMATICFLAG AF " 
                				+ " where UI.PRIMARYID = ? "
                				+ "   and UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID "
                				+ "   and UIF.FLAG_ID = AF.FLAG_ID "
                				+ "   and AF.AUTOMATICFLAG_ID = ? ";
        	stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	stmt.setString(index++, idCode);
        	// Checks whether the item carries the flag linked to automatic flag 13. A missing item
        	// and a query error both return false.
        	stmt.setLong(index++, 13L);
        	rs = stmt.executeQuery();
        	if (rs.next())
        		return true;
        	else
        		return false;
        }catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
            DbUtils.close(rs, stmt);
        }
	}
	/**
     * {@inheritDoc}
     */
	@Override
	public List<Long> updateUniqueItemNonPoolChargedForLossStatus(long wearerInvID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> uiIdList = new ArrayList<Long>();
        List<Long> uiPrimaryIdList = new ArrayList<Long>();
        try {
        	
        	//Get the Ids of the UniqueItems
        	String sqlStatement = "select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? and CHARGEDFORLOSS = ?";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setLong(idx++, wearerInvID);
        	stmt.setString(idx++, "N");
        	rs = stmt.executeQuery();
        	while(rs.next())
        	{
        		uiIdList.add(rs.getLong(1));
        	}
        	
        	// The first result set and statement are closed before the variables are reused, so
        	// the finally block only has to close the last ones.
        	DbUtils.close(rs, stmt);
        	
        	// With no uncharged items, no update runs and the method returns an empty list.
        	if(!uiIdList.isEmpty())
        	{
        		// The same WHERE clause is built once and used for both the update and the primary
        		// id query, so both cover exactly the ids read above. The list size is passed as
        		// the split size.
        		String whereUiIdList = " where " + prepareConditionsForSqlInSplitted("UNIQUEITEM_ID", uiIdList, uiIdList.size());
            	//Update UNIQUEITEMNONPOOL
                sqlStatement = "update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+whereUiIdList;
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setString(idx++, "Y");
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()) );
                stmt.executeUpdate();
                
                // rs is still the closed result set from the first query; closing it again comes
                // before rs is reassigned.
                DbUtils.close(rs, stmt);
                
                //After updating, get the primary ids of the updated unique items
                sqlStatement = "select PRIMARYID from UNIQUEITEM " + whereUiIdList;
                stmt = con.prepareStatement(sqlStatement);
                rs = stmt.executeQuery();
                while(rs.next())
                {
                	uiPrimaryIdList.add(rs.getLong(1));
                }
        	}

        }catch (Exception e) {
			// On failure the method still returns whatever primary ids were collected, possibly
			// none, after the handler has run.
			ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
        }
		return uiPrimaryIdList;
	}
    /**
     * {@inheritDoc}
     */
	@Override
	public UniqueItemPool getUniqueItemForScanMatStorage(String idCode, boolean storage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final long languageID = getSession().getCurrentLanguage().getID();
        try {
        	String sqlStatement =   "select UI.UNIQUEITEM_ID,\r\n" + 
        			"       UI.DISTRIBUTIONPOINT_ID,\r\n" + 
        			"       DECODE(UI.ACTIVESTOCKLOCATION_ID,\r\n" + 
        			"              null,\r\n" + 
        			"              ASLC.ACTIVESTOCKLOCATION_ID,\r\n" + 
        			"              UI.ACTIVESTOCKLOCATION_ID) ACTIVESTOCKLOCATION_ID,\r\n" + 
        			"       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
        			"       PLPC.CUSTOMER_ID,\r\n" + 
        			"       C.NAME,\r\n" + 
        			"       P.PRODUCT_ID,\r\n" + 
        			"       P.TYPEOFMERCHANDISE,\r\n" + 
        			"       case\r\n" + 
        			"         when PEI.SPECIFICBULKPACKINGTYPE in (?, ?) then\r\n" + 
        			"          PEI.SPECIFICBULKPACKINGTYPE\r\n" + 
        			"         else\r\n" + 
        			"          P.BULKPACKINGACTIVESTOCKTYPE\r\n" + 
        			"       end as BULKPACKINGACTIVESTOCKTYPE, \r\n" + 
        			"       (select PDS.DESCRIPTION\r\n" + 
        			"          from PRODUCT_DESC PDS\r\n" + 
        			"         where PDS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
        			"           and PDS.LANGUAGE_ID = ?) as PRODUCTDESC,\r\n" + 
        			"       DP.DELIVERYPOINT_ID,\r\n" + 
        			"       DP.DEPARTMENT_ID,\r\n" + 
        			"       UI.STATUS_ID,\r\n" + 
        			"       S.CODE,\r\n" + 
        			"       (select ST.DESCRIPTION\r\n" + 
        			"          from STATUS_DESC ST\r\n" + 
        			"         where ST.STATUS_ID = S.STATUS_ID\r\n" + 
        			"           and ST.LANGUAGE_ID = ?) as STATUSDESC,\r\n" + 
        			"       PEI.SPECIFICBULKPACKINGTYPE,\r\n" + 
        			"       UI.RELATEDCUSTOMER_ID\r\n";
	 			// The storage columns are appended after UI.RELATEDCUSTOMER_ID, so every column
	 			// before them keeps the same position whether storage is true or false, and the
	 			// mapper can read fixed positions for the shared part.
	 			if (storage) {
	 			sqlStatement += 
	 			"       ,UI.BUSINESSUNIT_ID,\r\n" +
	 			"\t\t\t\tUI.SIZEDEFINITION_ID,\r\n" + 
	 			"       SU.SECONDARYID,\r\n" + 
	 			"       UI.STAY_ID,\r\n" + 
	 			"\t\t\t\tUI.PREVSTAY_ID,\r\n" + 
	 			"       UIFI.LASTISSUEDATE,\r\n" + 
	 			"       UI.CUSTOMEROWNED,\r\n" + 
	 			"       UIFI.QUALITYGRADE_ID\r\n";
 			}
 			sqlStatement += 
            "  from UNIQUEITEM UI\r\n" + 
            "  left outer join DISTRIBUTIONPOINT DP\r\n" + 
            "    on UI.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
            "  join PRODUCT P\r\n" + 
            "    on UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
            "  left outer join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
            "    on (UI.RELATEDCUSTOMER_ID = PLPC.CUSTOMER_ID and " + 
            "       UI.PRODUCT_ID = PLPC.PRODUCT_ID and\r\n" + 
            "       UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and\r\n" + 
            "       (UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\r\n" + 
            "       PLPC.SIZEDEFINITION_ID =\r\n" + 
            "       (select SD.SIZEDEFINITION_ID\r\n" + 
            "            from SIZEDEFINITION SD\r\n" + 
            "           where SD.CODE = '*')))\r\n" + 
            "  left outer join CUSTOMER C\r\n" + 
            "    on PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
            "  join STATUS S\r\n" + 
            "    on UI.STATUS_ID = S.STATUS_ID\r\n";
            // This inner join to UNIQUEITEMFIXEDINFO is only added in storage mode, so with
            // storage true an item without a fixed info row returns no row at all and ends up in
            // the fallback lookup.
            if (storage) {
            sqlStatement += 
            "  join UNIQUEITEMFIXEDINFO UIFI\r\n" + 
                "    on UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\r\n" + 
                "  left outer join SECONDARYUNIQUEITEM SU\r\n" + 
                "    on UI.UNIQUEITEM_ID = SU.UNIQUEITEM_ID\r\n";
            }
            sqlStatement +=
            		" left outer join PLPCEXTRAINFO PEI\r\n" + 
            			"    on PEI.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
            			" left outer join ACTIVESTOCKLOCATIONCONTENT ASLC\r\n" + 
            			"    on ASLC.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\r\n" + 
            			"   and ASLC.PRODUCT_ID = UI.PRODUCT_ID\r\n" + 
            			"   and UI.FINISHINGMETHOD_ID =\r\n" + 
            			"       DECODE(ASLC.FINISHINGMETHOD_ID,\r\n" + 
            			"              UI.FINISHINGMETHOD_ID,\r\n" + 
            			"              ASLC.FINISHINGMETHOD_ID,\r\n" + 
            			"              UI.FINISHINGMETHOD_ID)\r\n" + 
            			"   and (ASLC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID or\r\n" + 
            			"       ASLC.SIZEDEFINITION_ID =\r\n" + 
            			"       (select SD.SIZEDEFINITION_ID\r\n" + 
            			"           from SIZEDEFINITION SD\r\n" + 
            			"          where SD.CODE = '*'))\r\n" + 
            " where UI.PRIMARYID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Binds the two values in the CASE: a PEI.SPECIFICBULKPACKINGTYPE of 1 or 2 overrides
            // the product's bulk packing type, and any other value, including null, keeps the
            // product's type.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // The last placeholder is the primary id; the bind order here must match the
            // placeholder order in the SELECT list, so columns with a placeholder cannot be moved
            // without reordering these calls.
            stmt.setString(index, idCode);
            
            rs = stmt.executeQuery();
            final int productListPerCustomerIdPosition = 4;
            // Column 4 is PLPC.PRODUCTLISTPERCUSTOMER_ID from the outer join; a missing PLPC row
            // reads as null, which getLong returns as 0, so an item with no product list entry for
            // its related customer falls through to the distribution point lookup instead of being
            // mapped here.
            if (rs.next() && rs.getLong(productListPerCustomerIdPosition) > 0) {
                return mapUniqueItemForScanMatStorage(rs, idCode, storage);
            } else { //there is no PLPC to a customer where the customer is the end customer , try to find the related customer through the distribution point
                // Runs a second query through the department's customer; that method opens its own
                // statement, and this method's statement and result set stay open until the
                // finally block closes them after it returns.
                return getUniqueItemForScanMatStorageWithPLPCFromDistributionPoint(idCode, storage);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
	}
    /**
     * {@inheritDoc}
     */
	@Override
	public UniqueItemPool getUniqueItemForScanMatStorageWithPLPCFromDistributionPoint(String idCode, boolean storage) throws ServerArchipelException {
		 Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        final long languageID = getSession().getCurrentLanguage().getID();
	        try {
	        	//get UniqueItem Pool
	 			String sqlStatement =
	 					"select UI.UNIQUEITEM_ID,\r\n" + 
	 					"       UI.DISTRIBUTIONPOINT_ID,\r\n" + 
	 					"       DECODE(UI.ACTIVESTOCKLOCATION_ID,\r\n" + 
	 					"              null,\r\n" + 
	 					"              ASLC.ACTIVESTOCKLOCATION_ID,\r\n" + 
	 					"              UI.ACTIVESTOCKLOCATION_ID) ACTIVESTOCKLOCATION_ID,\r\n" + 
	 					"       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
	 					"       PLPC.CUSTOMER_ID,\r\n" + 
	 					"       C.NAME,\r\n" + 
	 					"       P.PRODUCT_ID,\r\n" + 
	 					"       P.TYPEOFMERCHANDISE,\r\n" + 
	 					"       case\r\n" + 
	 					"         when PEI.SPECIFICBULKPACKINGTYPE in (?, ?) then\r\n" + 
	 					"          PEI.SPECIFICBULKPACKINGTYPE\r\n" + 
	 					"         else\r\n" + 
	 					"          P.BULKPACKINGACTIVESTOCKTYPE\r\n" + 
	 					"       end as BULKPACKINGACTIVESTOCKTYPE, \r\n" + 
	 					"       (select PDS.DESCRIPTION\r\n" + 
	 					"          from PRODUCT_DESC PDS\r\n" + 
	 					"         where PDS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
	 					"           and PDS.LANGUAGE_ID = ?) as PRODUCTDESC,\r\n" + 
	 					"       DP.DELIVERYPOINT_ID,\r\n" + 
	 					"       DP.DEPARTMENT_ID,\r\n" + 
	 					"       UI.STATUS_ID,\r\n" + 
	 					"       S.CODE,\r\n" + 
	 					"       (select ST.DESCRIPTION\r\n" + 
	 					"          from STATUS_DESC ST\r\n" + 
	 					"         where ST.STATUS_ID = S.STATUS_ID\r\n" + 
	 					"           and ST.LANGUAGE_ID = ?) as STATUSDESC,\r\n" + 
	 					"       PEI.SPECIFICBULKPACKINGTYPE,\r\n" + 
	 					"       UI.RELATEDCUSTOMER_ID\r\n";
	 			if (storage) {
		 			sqlStatement = sqlStatement +
		 					"       ,UI.BUSINESSUNIT_ID,\r\n" +
		 					"\t\t\t\tUI.SIZEDEFINITION_ID,\r\n" + 
		 					"       SU.SECONDARYID,\r\n" + 
		 					"       UI.STAY_ID,\r\n" + 
		 					"\t\t\t\tUI.PREVSTAY_ID,\r\n" + 
		 					"       UIFI.LASTISSUEDATE,\r\n" + 
		 					"       UI.CUSTOMEROWNED,\r\n" + 
		 					"       UIFI.QUALITYGRADE_ID\r\n";
	 			}
	 					sqlStatement = sqlStatement +
	 					"  from UNIQUEITEM UI\r\n" + 
	 					"  left outer join DISTRIBUTIONPOINT DP\r\n" + 
	 					"    on UI.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
	 					"  join DEPARTMENT D\r\n" + 
	 					"    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + 
	 					"  join PRODUCT P\r\n" + 
	 					"    on UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
	 					"  left outer join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
	 					"    on (D.CUSTOMER_ID = PLPC.CUSTOMER_ID and " + 
	 					"       UI.PRODUCT_ID = PLPC.PRODUCT_ID and\r\n" + 
	 					"       UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and\r\n" + 
	 					"       (UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\r\n" + 
	 					"       PLPC.SIZEDEFINITION_ID =\r\n" + 
	 					"       (select SD.SIZEDEFINITION_ID\r\n" + 
	 					"            from SIZEDEFINITION SD\r\n" + 
	 					"           where SD.CODE = '*')))\r\n" + 
	 					"  left outer join CUSTOMER C\r\n" + 
	 					"    on PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
	 					"  join STATUS S\r\n" + 
	 					"    on UI.STATUS_ID = S.STATUS_ID\r\n";
		            if (storage) {
		            	sqlStatement +=
		            			"  join UNIQUEITEMFIXEDINFO UIFI\r\n" + 
		   	             		 "    on UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\r\n" + 
		   	             		 "  left outer join SECONDARYUNIQUEITEM SU\r\n" + 
		   	             		 "    on UI.UNIQUEITEM_ID = SU.UNIQUEITEM_ID\r\n";
		   	         }
		            sqlStatement +=
	 					" left outer join PLPCEXTRAINFO PEI\r\n" + 
	 					"    on PEI.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
	 					" left outer join ACTIVESTOCKLOCATIONCONTENT ASLC\r\n" + 
	 					"    on ASLC.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\r\n" + 
	 					"   and ASLC.PRODUCT_ID = UI.PRODUCT_ID\r\n" + 
	 					"   and UI.FINISHINGMETHOD_ID =\r\n" + 
	 					"       DECODE(ASLC.FINISHINGMETHOD_ID,\r\n" + 
	 					"              UI.FINISHINGMETHOD_ID,\r\n" + 
	 					"              ASLC.FINISHINGMETHOD_ID,\r\n" + 
	 					"              UI.FINISHINGMETHOD_ID)\r\n" + 
	 					"   and (ASLC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID or\r\n" + 
	 					"       ASLC.SIZEDEFINITION_ID =\r\n" + 
	 					"       (select SD.SIZEDEFINITION_ID\r\n" + 
	 					"           from SIZEDEFINITION SD\r\n" + 
	 					"          where SD.CODE = '*'))\r\n" + 
	 					" where UI.PRIMARYID = ?";
	 			
	 			stmt = con.prepareStatement(sqlStatement);
	 			int index = 1;
	 			// Same bind order as the first lookup: the two special bulk packing types, the
	 			// language for the product description, the language for the status description,
	 			// then the primary id.
	 			stmt.setInt(index++, 1);
	 			stmt.setInt(index++, 2);
	 			stmt.setLong(index++, languageID);
	 			stmt.setLong(index++, languageID);
	 			stmt.setString(index, idCode);

	 			
	 			rs = stmt.executeQuery();
	 			// Returns the first row even when its PRODUCTLISTPERCUSTOMER_ID is null, because
	 			// there is no further fallback after this query.
	 			if (rs.next()) {
	 				return mapUniqueItemForScanMatStorage(rs, idCode, storage);
	 			} else {
	 				return null;
	 			}
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        } finally {
	            DbUtils.close(rs, stmt);
	        }
	}

}
