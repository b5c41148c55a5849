package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDWorkOrderLine pdWorkOrderLine;
	
	
	
	/**
	 * A replacement only updates changes per week when the reason code's inventory trigger is 6;
	 * the rest depends on the DETERMINESTARTRENT setting, the work order's activate replacement
	 * flag and its start rent from value.
	 */
	private boolean shouldUpdateWIChangesPerWeekWhenIssueingReplacement(long workOrderLineID) throws ServerArchipelException
	{
		WorkOrderLine workOrderLine = pdWorkOrderLine.getMinimumInfoForReplacementPerWol(workOrderLineID); 
		if (workOrderLine != null && workOrderLine.getReasonCode().getInventoryTrigger() == 6)
		{
			// With the setting at 1, the update happens unless the flag is 3, or if rent starts
			// from 1; otherwise the flag must not be 1, and a flag of 3 needs start rent from to
			// be neither 2 nor 3.
			if (systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT") == 1)
				return workOrderLine.getWorkOrder().getActivateReplacementFlag() != 3 ||
					workOrderLine.getWorkOrder().getStartRentFrom() == 1;
			else
				return workOrderLine.getWorkOrder().getActivateReplacementFlag() != 1 &&
					(workOrderLine.getWorkOrder().getActivateReplacementFlag() != 3 ||
					 (workOrderLine.getWorkOrder().getStartRentFrom() != 2 &&
					 	workOrderLine.getWorkOrder().getStartRentFrom() != 3));			
		}
		return false;
	}
	
	@Override
	public void updateWearerInventoryCircInventoryInBatch(List<WearerInventory> inventories) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement = 
                "update WEARERINVENTORY WI" +
                " set WI.CIRCINVENTORY = WI.CIRCINVENTORY + ?" +
                ", WI.SYSTEMUSER_ID = ?" +
                ", WI.TIMESTAMP = ? " +
                " where WI.WEARERINVENTORY_ID = ?";   
            stmt = con.prepareStatement(sqlStatement);   
            int idx = 1;

			// All rows share one timestamp call per row and are sent in a single batch; an empty
			// list executes an empty batch.
			for (WearerInventory wi : inventories)
			{
            	idx = 1;
            	stmt.setInt(idx++, wi.getCircInventory());
	            stmt.setLong(idx++, getSysUserID());
	            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	            stmt.setLong(idx, wi.getID());
	            stmt.addBatch();
			}
			stmt.executeBatch();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}	
	
	@Override
	public void updateDateInactiveForReplacedInventoriesInBatch(List<Long> replWorkOrderLineList, List<Long> issuedWearerInventoryIDLIst) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Date currentDate = Date.valueOf(LocalDate.now());
        
        try
        {
        	// Marks inventories inactive only when every circulating item carries the auto flag
        	// from getAutoFlag(4), the inventory is still active after today, it is not among the
        	// issued ones, and a unique or non-unique item references one of the replacement work
        	// order lines.
        	String sqlStatement =
                "update WEARERINVENTORY WI" +
				 "\nset WI.DATEINACTIVE  = ?," +
				 "\n     WI.SYSTEMUSER_ID = ?," +
				 "\n     WI.TIMESTAMP     = ?" +
                 "\nwhere WI.CIRCINVENTORY =" + 
                 "\n       (select count(UINP.UNIQUEITEM_ID)" + 
                 "\n          from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF" +
                 "\n         where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
                 "\n           and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID" +
                 "\n           and UIF.FLAG_ID = " + getAutoFlag(4) + ")" +
                 "\nand WI.DATEINACTIVE > ?" +
                 "\nand " + prepareConditionsForSqlNotInSplitted("WI.WEARERINVENTORY_ID", issuedWearerInventoryIDLIst.size(), 999) +
                 "\nand exists" +
                 "\n (select 1 from UNIQUEITEMNONPOOL UIN" +	
                 "\n         where " + prepareConditionsForSqlInSplitted("UIN.REPLACEMENTWORKORDERLINE_ID", replWorkOrderLineList.size()) +
                 "\n           and UIN.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
                 "\n        union all" + 
                 "\n        select 1 from NONUNIQUEITEM NU" +	
                 "\n         where " + prepareConditionsForSqlInSplitted("NU.REPLACEMENTWORKORDERLINE_ID", replWorkOrderLineList.size()) +
                 "\n           and NU.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID)";
        
        	stmt = con.prepareStatement(sqlStatement);   
            int idx = 1;
            stmt.setDate(idx++, currentDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, currentDate);
            // Bind order must match placeholder order in the text: the three SET values, the
            // DATEINACTIVE date, then the NOT IN IDs, then the two IN lists.
            for (Long wearerInventoryID : issuedWearerInventoryIDLIst)
            	stmt.setLong(idx++, wearerInventoryID);
			for (Long wolID : replWorkOrderLineList)
			{
				stmt.setLong(idx, wolID);
				// The IN list appears twice in the statement (once per union branch), so each ID
				// is bound at position idx and again at idx plus the list size; the placeholders
				// for the second branch follow the first in order.
				stmt.setLong(replWorkOrderLineList.size() + idx++, wolID);
			}
        	stmt.executeUpdate();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}		

	@Override
	public Map<Long,Long> getWearerInventoryPerWorOrderLine(List<Long> workOrderLineIDList) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		Map<Long,Long> invetoryPerWolMap = new HashMap<Long,Long>();
        
        try
        {
        	String sqlStatement =
                "select WOL.WORKORDERLINE_ID, WI.WEARERINVENTORY_ID" +
				 "\nfrom WEARERINVENTORY WI join WORKORDERLINE WOL" + 
		  		 "\n   on WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID" + 
                 "\n   and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID" +
                 "\n   and WI.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID" +
		  		 "\n  join WORKORDER WO" +
				 "\n   on WO.WORKORDER_ID = WOL.WORKORDER_ID" +
				 "\n   and WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID" +
				 "\nwhere " + prepareConditionsForSqlInSplitted("WOL.WORKORDERLINE_ID", workOrderLineIDList.size());
        
        	stmt = con.prepareStatement(sqlStatement);   
        	stmt.setFetchSize(100);
            int idx = 1;
			for (Long wokrOrderLineID : workOrderLineIDList)
				stmt.setLong(idx++, wokrOrderLineID);
        	rs = stmt.executeQuery();
        	while (rs.next())
        	{
        		idx = 1;
        		// Column 1 is the work order line ID used as key, column 2 the inventory ID.
        		invetoryPerWolMap.put(rs.getLong(idx++), rs.getLong(idx));
        	}
        	return invetoryPerWolMap;
        }
    	catch (Exception sqle)
    	{
    		ExceptionHandlerServer.handle(sqle);
    		// On failure the map built so far is returned after the handler runs, so callers may
    		// receive a partial result.
    		return invetoryPerWolMap;
    	}
        finally
        {
            DbUtils.close(rs, stmt);
        }
	}

	@Override
	public void loadWearerInventoriesForPrintQueue(List<WearerInventory> wiList, Language lang) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement =
                "select WINV.WEARERINVENTORY_ID," +
                "\nWINV.FINISHINGMETHOD_ID, (select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID)," +
                "\n" + getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                ", WINV.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, WINV.REMARK, MODIF.MODIFINFO" +      
                "\nfrom WEARERINVENTORY WINV left outer join EMBLEMTEMPLATE ET on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID" + 
               	"\nouter APPLY (select LISTAGG(WIM.SEQUENCENUMBER || ';' || M.CODE, ',') MODIFINFO" + 
                "\n   from WEARERINVENTORYMODIFICATION WIM join MODIFICATION M on WIM.MODIFICATION_ID = M.MODIFICATION_ID" + 
                "\n   where WIM.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) MODIF" + 
                "\nwhere " + prepareConditionsForSqlInSplitted("WINV.WEARERINVENTORY_ID", wiList.size());
   
        	stmt = con.prepareStatement(sqlStatement);    
    		int idx = 1;
            // The first placeholder belongs to the description sub-select, so the language ID must
            // be bound before the inventory IDs.
            stmt.setLong(idx++, lang.getID());
            for (WearerInventory wi : wiList)
            	stmt.setLong(idx++, wi.getID());
            rs = stmt.executeQuery();
            while (rs.next())
            {
            	idx = 1;
            	long wiID = rs.getLong(idx++);
            	// Assumes every returned ID is present in wiList; get(0) throws if the query
            	// returns a row for an inventory not in the list.
            	WearerInventory wearerInventory = wiList.stream().filter(wi -> wi.getID() == wiID).collect(Collectors.toList()).get(0);
        		wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        		wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
        		wearerInventory.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
            	long emblemTemplateID = rs.getLong(idx++);
            	// When there is no emblem template, the code and description columns are skipped
            	// so the index stays aligned with the remark and modification columns.
            	if (rs.wasNull())
            	{
            		wearerInventory.setEmblemTemplate(null);
            		idx++;
            		idx++;
            	}
            	else
            	{
                	wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                	wearerInventory.getEmblemTemplate().setCode(rs.getString(idx++));
                	wearerInventory.getEmblemTemplate().setDescription(rs.getString(idx++));
            	}
            	wearerInventory.setRemark(rs.getString(idx++));
            	// MODIFINFO is a comma-separated list of "sequence;code" pairs, e.g. "1;ABC,2;DEF"
            	// gives two modifications with sequence numbers 1 and 2; a code containing ',' or
            	// ';' would break the split.
            	String modifInfoList = rs.getString(idx);
            	// A null MODIFINFO leaves the inventory's modifications untouched rather than
            	// clearing them.
            	if (!rs.wasNull())
            	{
                	ArrayList<WearerInventoryModification> wiModifList = new ArrayList<WearerInventoryModification>();
            		String[] modifInfo = modifInfoList.split(",");
            		for (int i = 0; i < modifInfo.length; i++)
            		{
            			String[] modification = modifInfo[i].split(";");
            			WearerInventoryModification wim = new WearerInventoryModification();
            			wim.setSequenceNumber(Short.valueOf(modification[0]));
            			wim.setCode(modification[1]);
            			wiModifList.add(wim);
            		}
            		wearerInventory.setAllModifications(wiModifList);
            	}
            }
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
	}
	
	
    /**
     * Counts replacement work orders in one of three statuses for the same wearer employment,
     * product, size and finishing method as the given inventory.
     */
    @Override
    public boolean isReplacementOnSameWearerInventory(WearerInventory wearerInventory) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement =
				"select count(*) from workorder wo, workorderline wol, wearerinventory wi" + "\r\n" +  
				"where wo.workorder_id = wol.workorder_id" + "\r\n" +
				"and wo.weareremployment_link_id = wi.weareremployment_id" + "\r\n" +
				"and wol.product_link_id = wi.product_id" + "\r\n" +
				"and wol.sizedefinition_link_id = wi.sizedefinition_id" + "\r\n" +
				"and wol.finishingmethod_id = wi.finishingmethod_id" + "\r\n" +
				"and wi.wearerinventory_id = ?" + "\r\n" +
				"and wo.replacement = 'Y'" + "\r\n" +  
				"and wo.status_id in (?, ?, ?)";
            stmt = con.prepareStatement(sqlStatement);  
            int idx = 1;
            stmt.setLong(idx++, wearerInventory.getID());
            // Status IDs are resolved by code through the cache in the session locale; the order
            // of binding matches the three IN placeholders.
            stmt.setLong(idx++, appServerCache.getStatusID("WO", "10", getSession().getLocale()));
            stmt.setLong(idx++, appServerCache.getStatusID("WO", "05", getSession().getLocale()));
            stmt.setLong(idx, appServerCache.getStatusID("WO", "3", getSession().getLocale()));
            rs = stmt.executeQuery();
            if (rs.next())
            	return rs.getLong(1) > 0;
        	return false;
        }
    	catch (Exception sqle)
    	{
    		ExceptionHandlerServer.handle(sqle);
    		return false;
    	}
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    //Get replaced WearerInventory,
    // where replacementSTillToBeCharged = 'Y' for a specific customer
	@Override
	public List<WearerInventory> getReplacedWearerInvStillToBeCharged(long customerID) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement =
				"select " +
				"    WI.WEARERINVENTORY_ID," +
				"    WI.PRODUCT_ID," +
				"    WI.SIZEDEFINITION_ID," +
				"    WI.FINISHINGMETHOD_ID" +
				"  from WEARERINVENTORY WI" +
				"    join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID" +
				"    join WEARER W on W.WEARER_ID = WE.WEARER_ID" +
				"  where W.CUSTOMER_ID = ?"+
				"    and WI.REPL_STILLTOBECHARGED = 'Y' ";
        
        	stmt = con.prepareStatement(sqlStatement);    
            stmt.setLong(1, customerID);
        	rs = stmt.executeQuery();
        	List<WearerInventory> wearerInventoryList = new ArrayList<WearerInventory>();
        	while (rs.next())
        	{
        		int idx = 0;
        		WearerInventory wInv = new WearerInventory(rs.getLong(++idx));
	        	wInv.setProduct(new Product(rs.getLong(++idx)));
	        	wInv.setSizeDefinition(new SizeDefinition(rs.getLong(++idx)));
	        	wInv.setFinishingMethod(new FinishingMethod(rs.getLong(++idx)));
	            wInv.setReplStillToBeCharged("Y");
	        	wearerInventoryList.add(wInv);
	        	
        	}
        	return wearerInventoryList;
        }
    	catch (SQLException e)
    	{
    		ExceptionHandlerServer.handle(e);
    		return null;
    	}
        finally
        {
            DbUtils.close(rs, stmt);
        }
	}

	
}
