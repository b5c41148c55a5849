package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UniqueItem rows and the stored procedures run after their insert,
 * update or delete. SQL errors are passed to ExceptionHandlerServer.handle instead of being thrown
 * from the JDBC calls.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    /**
     * Fallback return-from-customer date, used when the session has no "returnFromCustomerDateOld"
     * value, so parameter 7 of the Lindstrom procedure is never bound from null.
     */
    private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
 
    /**
     * Calls the procedure that adjusts the max-items-in-circulation data for Lindstrom.
     * For operation 2 the old session values are passed, otherwise they are passed as null.
     */
    private void triggerAfterInsertOrUpdateOrDeleteForLinstrom(long uniqueItemID, int operation) throws ServerArchipelException {
        // The connection is taken before the Lindstrom check, but nothing is prepared unless that
        // check passes.
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;
        if(!isLindstrom()) return;

        try {
            // Read for both branches, because parameter 7 is always bound from this value,
            // whatever the operation.
            Timestamp returnFromCustomerDateOld = (Timestamp)getSessionVariable("returnFromCustomerDateOld", DEFAULT_TIMESTAMP);
            // Only operation 2 passes the old session values. Every other operation binds
            // parameters 3 to 6 as NULL.
            if(operation == 2){
	            stmt = conn.prepareCall("{call adjust_sqmaxitemincirculation_LST(?, ?, ?, ?, ?, ?, ?)}");
	            stmt.setLong(1, uniqueItemID); // ID
	            stmt.setInt(2, operation);
	            // The cast and unboxing require "statusIDOld" to be a Long in the session. If it
	            // is absent, the failure goes to the catch block and the procedure is not called.
	            stmt.setLong(3, ((Long)getSessionVariable("statusIDOld")).longValue());  // OldstatusID
	            Timestamp lastScanDateOld = (Timestamp)getSessionVariable("lastScanDateOld");
	            // Bound as java.sql.Date, so only the date part of the old timestamp reaches the
	            // procedure.
	            if (lastScanDateOld == null) stmt.setNull(4, java.sql.Types.DATE);
	            else stmt.setDate(4, new java.sql.Date(lastScanDateOld.getTime()));
	            Timestamp lastInScanDateOld = (Timestamp)getSessionVariable("lastInScanDateOld");
	            if (lastInScanDateOld == null) stmt.setNull(5, java.sql.Types.DATE);
	            else stmt.setDate(5, new java.sql.Date(lastInScanDateOld.getTime()));
	            Timestamp statusChangeDateOld = (Timestamp)getSessionVariable("statusChangeDateOld");
	            if (statusChangeDateOld == null) stmt.setNull(6, java.sql.Types.DATE);
	            else stmt.setDate(6, new java.sql.Date(statusChangeDateOld.getTime()));
	            // Always set, because returnFromCustomerDateOld falls back to DEFAULT_TIMESTAMP.
	            stmt.setDate(7, new java.sql.Date(returnFromCustomerDateOld.getTime()));
	            stmt.execute();
            }
            else{
            	stmt = conn.prepareCall("{call adjust_sqmaxitemincirculation_LST(?, ?, ?, ?, ?, ?, ?)}");
            	// The running index must end at 7, matching the seven placeholders of the call.
            	int index = 1;
                stmt.setLong(index++, uniqueItemID); // ID
	            stmt.setInt(index++, operation);
	            stmt.setNull(index++, java.sql.Types.NUMERIC);  // OldstatusID
                stmt.setNull(index++, java.sql.Types.DATE);
                stmt.setNull(index++, java.sql.Types.DATE);
                stmt.setNull(index++, java.sql.Types.DATE);
                // Uses index and not index++, because this is the last parameter.
                stmt.setDate(index, new java.sql.Date(returnFromCustomerDateOld.getTime()));
                stmt.execute();
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }		
    }

    /**
     * Calls the procedure that creates or stores max-items-in-circulation data for a unique item.
     * @param uniqueItemID
     * @param qty
     * @param returnFromCustomerDate
     * @throws ServerArchipelException
     */
    private void triggerAfterInsertOrUpdateOrDelete(long uniqueItemID, int qty, Timestamp returnFromCustomerDate) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        boolean checkInvoiceBU = true;
        CallableStatement stmt = null;
        try {
            // If the setting cannot be read, the check stays enabled (true).
            checkInvoiceBU = systemSettingsAndModulesMgr.getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("System setting checkInvoiceBU not found !");
            checkInvoiceBU = true;
        }
        try {
            stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createOrStoreOnTrigger_UI(?, ?, ?, ?)}");
            stmt.setLong(1, uniqueItemID);
            stmt.setInt(2, qty);
            // returnFromCustomerDate must not be null. Its getTime() failure is routed to the
            // exception handler and the procedure does not run.
            java.sql.Date d = new java.sql.Date(returnFromCustomerDate.getTime());
            stmt.setDate(3, d);
            // The setting is passed as 1 when enabled and 2 when disabled, not as a boolean.
            stmt.setInt(4, (checkInvoiceBU ? 1 : 2));
            stmt.execute();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }		
    }


    /**
     * Uses the transaction's connection and the current session user.
     */
    public void storeLink(UniqueItem uniqueitem) throws ServerArchipelException {
        storeLink(Transaction.getConnection(), uniqueitem, getSysUserID());
    }

    //To store a link-object 
    public void storeLink(Connection con, UniqueItem uniqueitem, long sysUserID)
    throws ServerArchipelException {

        PreparedStatement stmt = null;
        try {
            // Parameter order is uniqueitem_id, systemuser_id, timestamp, then the link id in the
            // WHERE clause. The statement overload below binds them in that order.
            stmt = con.prepareStatement("UPDATE uniqueitem_link SET uniqueitem_id = ?,systemuser_id = ?, timestamp = ? WHERE uniqueitem_link_id = ? ");
            storeLink(stmt, uniqueitem, sysUserID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    /**
     * Binds the statement and closes it after executing. Callers must not reuse stmt after this
     * returns.
     */
    public void storeLink(PreparedStatement stmt, UniqueItem uniqueitem, long sysUserID) throws SQLException {
        int i;
        i = 1;
        // The item's own ID is bound both as uniqueitem_id and as the uniqueitem_link_id key, so
        // this only updates the link row whose ID equals the item ID.
        stmt.setLong(i++, uniqueitem.getID());
        stmt.setLong(i++, sysUserID);
        // The timestamp comes from the application server clock, not the database clock.
        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(i++, uniqueitem.getID());
        stmt.executeUpdate();
        stmt.close();
        return;
    }

    /**
     * Returns null if an exception is handled before the list is created. Otherwise it returns a
     * list, which may be empty.
     */
    @Override
    public ArrayList<UniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<UniqueItem> al = null;
        try {
            
            // The "0 = 0" condition lets optional criteria be appended with a plain " AND ". The
            // reads below depend on this exact column order.
            String sqlStatement = "select UNIQUEITEM_ID,\r\n"
                +"       PRIMARYID,\r\n"
                +"       IDCODESEQUENCENUMBER,\r\n"
                +"       STATUSCHANGEDATE,\r\n"
                +"       STAYCHANGEDATE,\r\n"
                +"       LASTINSCANDATE,\r\n"
                +"       LASTOUTSCANDATE,\r\n"
                +"       LASTSCANDATE,\r\n"
                +"       ITEMINFOUPDATEDATE,\r\n"
                +"       WASHESTOTAL,\r\n"
                +"       REPAIRSTOTAL,\r\n"
                +"       REWASHTOTAL,\r\n"
                +"       CUSTOMEROWNED,\r\n"
                +"       BUSINESSUNIT_ID,\r\n"
                +"       STATUS_ID,\r\n"
                +"       PREVSTATUS_ID,\r\n"
                +"       PREVSTAY_ID,\r\n"
                +"       STAY_ID,\r\n"
                +"       PRODUCT_ID,\r\n"
                +"       SIZEDEFINITION_ID,\r\n"
                +"       FINISHINGMETHOD_ID,\r\n"
                +"       RELATEDCUSTOMER_ID,\r\n"
                +"       DISTRIBUTIONPOINT_ID,\r\n"
                +"       LASTDISTRIBUTIONPOINT_LINK_ID,\r\n"
                +"       SYSTEMUSER_ID,\r\n"
                +"       TIMESTAMP,\r\n"
                +"       PLANNEDDELIVERYDATE,\r\n"
                +"       POOLITEM\r\n"
                +"  from UNIQUEITEM\r\n"
                +" where 0 = 0";

            String sqlWhere = getSQLWhere(sc);
            // Variables are bound only when a where clause was produced, so criteria without
            // conditions need no binding.
            if(sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            //Get a prepared statement instance
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere != null) {
                doBindVariables(stmt,sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity. A value of 0 is allowed, and the list
            // grows as rows are added.
            al = new ArrayList<UniqueItem>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                UniqueItemNonPool uniqueitem = new UniqueItemNonPool(id);
                // Column 1 (UNIQUEITEM_ID) was read for the constructor, so field reads start at
                // 2.
                int idx = 2;
                uniqueitem.setPrimaryID(rs.getString(idx++));
                uniqueitem.setIdCodeSequenceNumber( rs.getInt(idx++));
                java.sql.Timestamp time4 = rs.getTimestamp(idx++);
                if (rs.wasNull())
                    uniqueitem.setStatusChangeDate(null);
                else
                    uniqueitem.setStatusChangeDate(time4);
               java.sql.Timestamp time5 = rs.getTimestamp(idx++);
                if (rs.wasNull())
                    uniqueitem.setStayChangeDate(null);
                else
                    uniqueitem.setStayChangeDate(time5);
               java.sql.Timestamp time6 = rs.getTimestamp(idx++);
                if (rs.wasNull())
                    uniqueitem.setLastInScanDate(null);
                else
                    uniqueitem.setLastInScanDate(time6);
               java.sql.Timestamp time7 = rs.getTimestamp(idx++);
                if (rs.wasNull())
                    uniqueitem.setLastOutScanDate(null);
                else
                    uniqueitem.setLastOutScanDate(time7);
               java.sql.Timestamp time8 = rs.getTimestamp(idx++);
                if (rs.wasNull())
                    uniqueitem.setLastScanDate(null);
                else
                    uniqueitem.setLastScanDate(time8);
                // Read with getDate, so any time-of-day part of ITEMINFOUPDATEDATE is dropped.
                uniqueitem.setItemInfoUpdateDate(rs.getDate(idx++));
                uniqueitem.setWashesTotal( rs.getInt(idx++));
                uniqueitem.setRepairsTotal( rs.getInt(idx++));
                uniqueitem.setRewashTotal( rs.getInt(idx++));
                // Only "Y" counts as customer-owned. NULL or any other value gives false.
                uniqueitem.setCustomerOwned("Y".equals(rs.getString(idx++)));
                long id15 = rs.getLong(idx++);
                if (rs.wasNull())
                    uniqueitem.setBusinessUnit(null);
                else
                    uniqueitem.setBusinessUnit(new BusinessUnit(id15));
                long id16 = rs.getLong(idx++);
                if (rs.wasNull())
                    uniqueitem.setStatus(null);
                else
                    uniqueitem.setStatus(new Status(id16));
                long id17 = rs.getLong(idx++);
                if (rs.wasNull())
                    uniqueitem.setPrevStatus(null);
                else
                    uniqueitem.setPrevStatus(new Status(id17));
               long id18 = rs.getLong(idx++);
                if (rs.wasNull())
                    uniqueitem.setStay(null);
                else
                    uniqueitem.setStay(new Stay(id18));
                uniqueitem.setStay(new Stay(rs.getLong(idx++)));
                long id20 = rs.getLong(idx++);
                if (rs.wasNull())
                    uniqueitem.setProduct(null);
                else
                    uniqueitem.setProduct(new Product(id20));
                long id21 = rs.getLong(idx++);
                if (rs.wasNull())
                    uniqueitem.setSizeDefinition(null);
                else
                    uniqueitem.setSizeDefinition(new SizeDefinition(id21));
                long id22 = rs.getLong(idx++);
                if (rs.wasNull())
                    uniqueitem.setFinishingMethod(null);
                else
                    uniqueitem.setFinishingMethod(new FinishingMethod(id22));
               long id23 = rs.getLong(idx++);
                if (rs.wasNull())
                    uniqueitem.setRelatedCustomer(null);
                else
                    uniqueitem.setRelatedCustomer(new Customer(id23));
                // DISTRIBUTIONPOINT_ID, LASTDISTRIBUTIONPOINT_LINK_ID and PLANNEDDELIVERYDATE are
                // selected but skipped. The increments keep idx aligned with the select list.
                idx++; //DistributionPoint
                idx++; //LastDistPoint
                uniqueitem.setSystemUserID(rs.getLong(idx++));
                uniqueitem.setTimestamp(rs.getTimestamp(idx++));
                idx++; //planneddeliverydate not used
                // POOLITEM is read with getInt, so NULL becomes 0.
                uniqueitem.setPoolItem(rs.getInt(idx++));
                al.add(uniqueitem);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    /**
     * Fetch the OR-pack unique items of a packing note
     * @param sc criteria, its packingnote_id condition selects the packing note
     * @return the unique items found
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemORPack(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOUniqueItemForUndoOutScan> al = null;
        long languageID = getSession().getCurrentLanguage().getID();        
        long packingNoteId = -1;
        // Remove packingnote_id from sc since it only is used for filtering and will give invalid sql
        SelectionCriteria.ConditionObject co = sc.getConditionForField("packingnote_id");
        if (co != null) {
            // The condition value must be a Long. Without the condition, packingNoteId stays -1
            // and is bound as is.
            packingNoteId = ((Long)(co.value)).longValue();
            sc.removeCondition(co);
        }
        try {
        	// The eight placeholders are bound in order: four language IDs, one for each
        	// description subselect, then poolitem, packtype, the packing note ID and the poolitem
        	// in the NOT EXISTS clause.
        	String sqlStatement = "select ui.uniqueitem_id,  \n" +
        							"       ui.primaryid,\n" +
        							"       ui.expirationdate, \n" +
        							"       (select sr.chargenumber from uniqueorpacksterile uorp, sterilizationrun sr where\n"+
        							"             ui.uniqueitem_id=uorp.uniqueitem_id\n"+
        							"             and uorp.sterilizationrun_id=sr.sterilizationrun_id) batchnumber,\n"+
        							"       ui.product_id, \n" +
        							"       p.code, \n" +
        							getCFsDescriptionSubSelect("p.product_id", "product", String.valueOf("?")) + "," +
        							"        ui.sizedefinition_id,\n" +
        							"       s.code,\n" +
        							getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition", String.valueOf("?")) + "," +
        							"        ui.finishingmethod_id,\n" +
        							"       fm.code,\n" +
        							getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", String.valueOf("?")) + "," +
        							"        pnl.packingnoteline_id,"+
                                    "       porp.treatmenttype_id, \n"+
        							"       tt.code, \n" +
        							getCFsDescriptionSubSelect("tt.treatmenttype_id", "treatmenttype", String.valueOf("?"))+
        							"  from uniqueitem      ui\n"+
                                    "\t left outer join finishingmethod fm \n"+
                                    "    on fm.finishingmethod_id = ui.finishingmethod_id, \n"+
        							"       product         p,\n" +
        							"       sizedefinition  s,\n" +
        							"       deliveryscan    ds,\n" +
        							"       packingnote     pn,\n" +
        							"       packingnoteline pnl, \n" +
                                    "       productorpack porp \n" +
                                    "  left outer join treatmenttype tt \n" +
                                    "    on tt.treatmenttype_id = porp.treatmenttype_id \n"+
        							" where pnl.product_id = p.product_id\n" +
        							"   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
        							"   and ds.packingnote_id = pnl.packingnote_id\n" +
        							"   and pnl.packingnote_id = pn.packingnote_id\n" +
        							"   and ds.product_link_id=pnl.product_id\n" +
        							"   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n" +
        							"   and ds.finishingmethod_id=pnl.finishingmethod_id\n" +
        							"   and p.product_id = ui.product_id " +
                                    "   and p.product_id = porp.product_id \n"+
        							"   and s.sizedefinition_id = ui.sizedefinition_id " +
                                    "   and ui.poolitem = ? \n" +
        							"   and p.packtype= ? \n" +
        							"   and pn.packingnote_id = ? \n" +
                                    "   and (p.orpackcontentsallowed = 0 or \n" +
                                    "         not exists (select 1 \n" +
         							"  \t\t\t\t\t\t\t\t\t\tfrom deliveryscan dsa \n" +
         							"  \t\t\t\t\t\t\t\t\t\tjoin uniqueitem uia \n" +
         							"  \t\t\t\t\t\t\t\t\t\t  on dsa.uniqueitem_link_id = uia.uniqueitem_id \n" +
         							"  \t\t\t\t\t\t\t\t\t\tjoin uniqueorpackcontents uop \n" +
        							"   \t\t\t\t\t\t\t\t\t  on uop.uniqueitem_id = uia.uniqueitem_id \n" + 
        							"  \t\t\t\t\t\t\t\t\t\tjoin uniqueorpackuniquecontents c \n" +
        							"    \t\t\t\t\t\t\t\t\t\ton c.uniqueorpackcontents_id = uop.uniqueorpackcontents_id \n" +
        							" \t\t\t\t\t\t\t\t\t where dsa.packingnote_id = pn.packingnote_id \n" +
        							"   \t\t\t\t\t\t\t\t\t and c.uniqueitem_id = ui.uniqueitem_id \n" +
        							"   \t\t\t\t\t\t\t\t\t and uia.poolitem = ?) \n" +
        							"         ) ";
            stmt = con.prepareStatement(sqlStatement);

            //bindVariables start
            int idx =1;
            // The four language binds must stay first and stay in step with the four
            // getCFsDescriptionSubSelect calls, in text order.
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            // The pool item and pack type values here must stay identical to those in
            // getCountUniqueItemORPack, or the list and the count diverge.
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, packingNoteId);
            // Bound separately for the NOT EXISTS subquery. It must equal the outer poolitem
            // value.
            stmt.setLong(idx++, 3L);
            
            //bindVariables end
            rs = stmt.executeQuery();
            
            DTOUniqueItemForUndoOutScan dto = null;
            al = new ArrayList<DTOUniqueItemForUndoOutScan>();

            while(rs.next()) {
            	// The column index restarts at 1 for each row.
            	idx=1;
            	dto = new DTOUniqueItemForUndoOutScan(rs.getLong(idx++));
            	dto.setUiPrimaryID(rs.getString(idx++));
            	dto.setExpirationDate(rs.getDate(idx++));
            	dto.setBatchNumber(rs.getString(idx++));
            	// Each DTOCode consumes three columns: id, code and description.
            	dto.setProduct(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
            	dto.setSize(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
            	long id = rs.getLong(idx++);
            	// Finishing method comes from an outer join and can be NULL. When it is, its code
            	// and description columns are skipped so idx stays aligned.
            	if(!rs.wasNull())
            		dto.setFinishingMethod(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
            	else
            		idx += 2;

            	// The packing note line is paired with the packing note ID bound in the query, not
            	// one read from the row.
            	DTONumber packingNoteLine = new DTONumber(rs.getLong(idx++), packingNoteId);
            	dto.setPackingNoteLine(packingNoteLine);

                id = rs.getLong(idx++);
            	// Treatment type is also outer-joined. When it is NULL, its two remaining columns
            	// are skipped the same way.
            	if(!rs.wasNull())
            		dto.setTreatmentType(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
            	else
            		idx += 2;
            	al.add(dto);
            }
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * Counts the rows matched by the same join and filters as getCollectionUniqueItemORPack, but
     * without the OR-pack contents exclusion. The count can therefore exceed that list's size.
     */
    @Override
    public int getCountUniqueItemORPack(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int noOfUniqueItems = 0;
        try {
        	String sqlStatement = "select count(ui.uniqueitem_id) " +
        			"  from uniqueitem      ui,\n"+
        			"       product         p,\n" +
        			"       deliveryscan    ds,\n" +
        			"       packingnote     pn,\n" +
        			"       packingnoteline pnl\n" +
        			" where pnl.product_id = p.product_id\n" +
        			"   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
        			"   and ds.packingnote_id = pnl.packingnote_id\n" +
        			"   and pnl.packingnote_id = pn.packingnote_id\n" +
        			"   and ds.product_link_id=pnl.product_id\n" +
        			"   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n" +
        			"   and ds.finishingmethod_id=pnl.finishingmethod_id     \n" +
        			"   and p.product_id = ui.product_id     \n" +
        			"   and ui.poolitem = ? \n" +
        			"   and p.packtype= ? \n" +
        			"   and pn.packingnote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, 3L);
            stmt.setLong(2, 2L);
            stmt.setLong(3, packingNoteID);
            rs = stmt.executeQuery();
            // count always yields one row. The fallback to 0 only applies when the query fails.
            if (rs.next()) {
                noOfUniqueItems = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return noOfUniqueItems;

    }
}
