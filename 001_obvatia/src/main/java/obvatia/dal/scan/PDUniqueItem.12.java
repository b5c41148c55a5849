package obvatia.dal.scan;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements
		IPDUniqueItem {

	private IPDWearerEmployment pdWearerEmployment;	
	
	/*
	 * Returns the number of items attached to the given wearer inventory.
	 */
	@Override
	public long getMaxInventoryFromUniqueItem(long wearereinventory_id)
	throws ServerArchipelException {
		
		// The connection belongs to the current transaction, so only the statements and result
		// sets are closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		String sqlStatement = ""; 
		
		// The result is the count of non-free non-pool unique items plus all non-unique items of
		// the inventory. If an error is handled, the count reached so far is returned.
		try
		{
			// Non-pool unique items that are not free extra garments
			sqlStatement = "select count(*) " +
			"from uniqueitem ui, uniqueitemnonpool uinp " +		"where ui.uniqueitem_id = uinp.uniqueitem_id " +
																"       and uinp.wearerinventory_id = ? " +
																"       and uinp.freeextragarment <> 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearereinventory_id);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				result = rs.getLong(1);
			}
			// The first result set and statement are closed before they are reused, and the
			// finally block closes only the second pair.
			DbUtils.close(rs, stmt);
			sqlStatement = "select count(*) " +
			"from nonuniqueitem nui where nui.wearerinventory_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearereinventory_id);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				result += rs.getLong(1);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return result;
	}

	@Override
	public long getMaxFreeOfChargeFromUniqueItem(long wearereinventory_id)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		
		try
		{
			sqlStatement = "select count(*) " +
			"from uniqueitem ui, uniqueitemnonpool uinp " +
			"where ui.uniqueitem_id = uinp.uniqueitem_id " +
			"       and uinp.wearerinventory_id = ? " +
			"       and uinp.freeextragarment = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearereinventory_id);
			rs = stmt.executeQuery();
			
			// count(*) always yields one row. The fallback of 0 is reached only after a handled
			// error.
			if(rs.next())
				return rs.getLong(1);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return 0;
	}

	@Override
	public int updateFinishingMethodForWearerEmployment(
			long wearerEmployment_id, 
			long product_id,
			long size_id,
			long finishingMethod_id,
			long flagID)
			throws ServerArchipelException {
		
			// Passing -1 as sizeStar_id means any size_id other than -1 filters on that single
			// size.
			return updateFinishingMethodForWearerEmployment(wearerEmployment_id, product_id, size_id, -1l, finishingMethod_id, flagID);
	
	}
/**
 * Sets the new finishing method and size on the unique items of a product in the
 * given wearer inventory and records a scan for each of them.
 */
	@Override
	public int updateFinishingMethodForWearerInv(
			long wearerEmpl_id,
			long wearerInv_id, 
			long product_id,
			long size_id,
			long newsize_id,
			long newFinMethod_ID,
			long flagID,
			long reasoncode_id
			)
			throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null, stmtUpd = null;
			ResultSet rs = null;
			int countUpdated = 0;
			
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
			try
			{
				String sqlStatement = "";
				java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
				ArrayList uniqueItemIds = new ArrayList();
				sqlStatement = "select u.uniqueitem_id from uniqueitem u, uniqueitemnonpool p " +
						"where p.wearerinventory_id = ? and u.uniqueitem_id = p.uniqueitem_id and u.product_id = ? ";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, wearerInv_id);
				stmt.setLong(2, product_id);
					
				rs = stmt.executeQuery();
				
				while(rs.next())
					uniqueItemIds.add(rs.getLong(1));
				
				// The ids are collected before the update so the count and the per-item scans
				// cover the same rows that the update touches.
				if(!uniqueItemIds.isEmpty())
				{
					stmtUpd = con.prepareStatement("update uniqueitem set " +
													"finishingmethod_id = ?, " +
													"sizedefinition_id = ?, " + 
													" iteminfoupdatedate=?, " + 
													"systemuser_id = ?, " +
													"timestamp = ? " +
													" where  uniqueitem.product_id = ? " +
													"and exists (select p.uniqueitem_id " +
													"                from uniqueitemnonpool p " +
													"                where p.wearerinventory_id = ? and " +
													"                       p.uniqueitem_id = uniqueitem.uniqueitem_id " +
													" )");

					stmtUpd.setLong(1, newFinMethod_ID);
					stmtUpd.setLong(2, newsize_id);
					stmtUpd.setDate(3,currentDate);

					stmtUpd.setLong(4, getSysUserID());
					stmtUpd.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
					stmtUpd.setLong(6, product_id);
					stmtUpd.setLong(7, wearerInv_id);
					stmtUpd.executeUpdate();
				}
				
				// The returned count is the number of ids selected, not the driver's update count.
				// It is 0 when the product has no items in this inventory.
				countUpdated = uniqueItemIds.size();
				
				Iterator it = uniqueItemIds.iterator();
				//Below for each uniqueItemID UniqueItemFixedInfo object is created. 
				long transactionTypeID = 0;
				// A size change records the scan with transaction type 82. A finishing method
				// change alone uses 80.
				if (newsize_id != size_id)
				{
					transactionTypeID = 82L;
				}
				else
				{
					transactionTypeID = 80L;							
				}
				WearerEmployment we = new WearerEmployment(wearerEmpl_id);
				pdWearerEmployment.loadRelatedInfo(we);
				while(it.hasNext())
				{
					long id = ((Long)it.next()).longValue();
					
					UniqueItemNonPool ui = new UniqueItemNonPool(id);
					loadInfo(ui);
					genericLoadInfo(ui);
					
					UniqueItemFixedInfo uif = new UniqueItemFixedInfo(id);
					genericLoadInfo(uif);
					uif.setReasonCode(new ReasonCode(reasoncode_id));
					ui.setUniqueItemFixedInfo(uif);
					ui.setWearerEmployment(we);
					genericStore(uif);
					
					if(flagID != -1)
					{
						// Flag creation errors are swallowed, so one failing flag does not stop
						// the update or the scan of that item. A flagID of -1 means no flag is
						// set.
						try
						{
							UniqueItemFlag uiflag = new UniqueItemFlag(flagID);
							uiflag.setUniqueItemID(id);
							uiflag.setStartDate(today);
							genericCreate(uiflag);
						}
						catch(Exception ignore)
						{
							
						}
					}
					// The first attempt stores the scan with the false flag of genericCreate. If
					// it throws, the thread waits one second, builds a new scan with a fresh time
					// and stores it with the one-argument form. A second failure propagates to the
					// caller.
					try{
						Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
						scan.setReasonCode(new ReasonCode(reasoncode_id));
						genericCreate(scan, false);
					}
					catch(Exception e)
					{
						// An interrupt during the wait is swallowed, and the retry still runs.
						try{
							Thread.sleep(1000);
						}
						catch(Exception ignore)
						{
						}
						Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
						scan.setReasonCode(new ReasonCode(reasoncode_id));
						genericCreate(scan);
					}
				}
			}
			catch(SQLException e){
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				try{
					DbUtils.close(rs,stmt);
					DbUtils.close(stmtUpd);					
				}
				catch(Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
			}
			return countUpdated;
	}

	
	public int updateFinishingMethodForWearerEmployment(
				long wearerEmployment_id, 
				long product_id,
				long size_id,
				long sizeStar_id,
				long finishingMethod_id,
				long flagID)
				throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null, stmtUpd = null;
			ResultSet rs = null;
			String sqlStatement = "";
			int countUpdated = 0;
			
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
			
			try
			{
				
				ArrayList uniqueItemIds = new ArrayList();
				
				sqlStatement = "select u.uniqueitem_id from uniqueitem u, uniqueitemnonpool p " +
						"where p.weareremployment_id = ? and u.uniqueitem_id = p.uniqueitem_id and u.product_id = ? ";
				
				// When size_id equals sizeStar_id, all sizes of the product are targeted and the
				// size filter and its parameter are left out. The placeholder count of the query
				// and of the update must change together with this condition.
				if(size_id != sizeStar_id)//A single size is requested
					sqlStatement += "  and u.sizedefinition_id = ? ";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, wearerEmployment_id);
				stmt.setLong(2, product_id);
				if(size_id != sizeStar_id)//A single size is requested
					stmt.setLong(3, size_id);
					
				rs = stmt.executeQuery();
				
				while(rs.next())
					uniqueItemIds.add(rs.getLong(1));
				
				if(!uniqueItemIds.isEmpty())
				{
					
					// The EXISTS subquery repeats the selection criteria so the update hits the
					// same rows as the id list.
					stmtUpd = con.prepareStatement("update uniqueitem set " +
							"finishingmethod_id = ?, " +
							"systemuser_id = ?, " + 
							"timestamp = ? " + 
							" where exists (select u.uniqueitem_id " +
							"                from uniqueitem u, uniqueitemnonpool p " +
							"                where p.weareremployment_id = ? and " +
							"                       u.uniqueitem_id = p.uniqueitem_id and " + 
							"                       u.uniqueitem_id = uniqueitem.uniqueitem_id and " +
							"                       u.product_id = ? " +
							"                       " + (size_id != sizeStar_id ? 
							"  and u.sizedefinition_id = ? " : "") + ")");
						
					stmtUpd.setLong(1, finishingMethod_id);
					stmtUpd.setLong(2, getSysUserID());
					stmtUpd.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));

					stmtUpd.setLong(4, wearerEmployment_id);
					stmtUpd.setLong(5, product_id);
					if(size_id != sizeStar_id)//A single size is requested
						stmtUpd.setLong(6, size_id);
					stmtUpd.executeUpdate();
				}
				
				countUpdated = uniqueItemIds.size();
				
				Iterator it = uniqueItemIds.iterator();
				//Below for each uniqueItemID UniqueItemFixedInfo object is created. 
				long transactionTypeID = 80L;
				WearerEmployment we = new WearerEmployment(wearerEmployment_id);
				pdWearerEmployment.loadRelatedInfo(we);
				
				while(it.hasNext())
				{
					long id = ((Long)it.next()).longValue();
					
					UniqueItemNonPool ui = new UniqueItemNonPool(id);
					loadInfo(ui);
					genericLoadInfo(ui);
					
					UniqueItemFixedInfo uif = new UniqueItemFixedInfo(id);
					genericLoadInfo(uif);
					ui.setUniqueItemFixedInfo(uif);
					ui.setWearerEmployment(we);

					if(flagID != -1)
					{
						try
						{
							UniqueItemFlag uiflag = new UniqueItemFlag(flagID);
							uiflag.setUniqueItemID(id);
							uiflag.setStartDate(today);
							genericCreate(uiflag);
						}
						catch(Exception ignore)
						{
							
						}
					}
					// This uses the same one-retry pattern as the wearer inventory variant, with
					// no reason code on the scan.
					try{
						Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
						scan.setReasonCode(null);
						genericCreate(scan, false);
					}
					catch(Exception e)
					{
						try{
							Thread.sleep(1000);
						}
						catch(Exception ignore)
						{
						}
						Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
						scan.setReasonCode(null);
						
						genericCreate(scan);
					}
					
				}
			}
			catch(SQLException e){
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				try{
					DbUtils.close(rs,stmt);
					DbUtils.close(stmtUpd);					
				}
				catch(Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
			}
			return countUpdated;
		}

	@Override
	public int updateFinishingMethodFoUniqueItemPool(
			long distributionPoint_id,
			long product_id,
			long size_id,
			long sizeStar_id,
			long finishingMethod_id,
			long customerRelated_id
		)
		throws ServerArchipelException {				
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null, stmtUpd = null;
		String sqlStatement = "";
		int countUpdated = 0;
		ResultSet rs = null;
		
		try
		{			
			ArrayList uniqueItemIds = new ArrayList();
		
			// Only pool items in status "20" or "30" that have a related customer are selected. A
			// customerRelated_id of 0 or less skips the customer filter.
			sqlStatement = "select ui.uniqueitem_id\n" +
							"  from uniqueitem ui\n" +
							" where ui.distributionpoint_id = ?\n" +
							"   and ui.poolitem = ?\n" +
							"   and ui.product_id = ?\n" +
							((size_id != sizeStar_id) ? 
							"   and ui.sizedefinition_id = ?\n" : "") +
							"   and (ui.status_id = ?\n" +
							"    or ui.status_id = ? )\n" +
							"   and ui.relatedcustomer_id is not null\n" +
							((customerRelated_id > 0) ? 
							"   and ui.relatedcustomer_id = ?" : "");
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound by a running index because the optional size and customer
			// filters shift later positions.
			int index = 1;
			stmt.setLong(index++, distributionPoint_id);
			// The value 1 is bound to poolitem, which restricts the selection to pool items.
			stmt.setInt(index++, 1);
			stmt.setLong(index++, product_id);
			
			if(size_id != sizeStar_id)//A single size is requested
				stmt.setLong(index++, size_id);
			
			stmt.setLong(index++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID("UI", "30", getSession().getLocale()));
			
			if(customerRelated_id > 0)
				stmt.setLong(index++, customerRelated_id);
			
			rs = stmt.executeQuery();
			
			while(rs.next())
				uniqueItemIds.add(rs.getLong(1));
			
			if(!uniqueItemIds.isEmpty())
			{
				//The update is done in chunks of at most 999 ids
				int lowerBound = 0, upperBound = (uniqueItemIds.size() >= 1000) ? 999 : uniqueItemIds.size();
				boolean finished = false;
				do{
					sqlStatement = "update uniqueitem" +
							" set finishingmethod_id = ?, systemuser_id = ?, timestamp = ?" +
							" where uniqueitem_id in (";

					{//One ? per id of the chunk
						StringBuffer sb = new StringBuffer(sqlStatement);
						
						for (int k=lowerBound; k<upperBound; k++)
							sb.append("?, ");
					
						// This drops the trailing ", " after the last placeholder. A chunk is
						// never empty here, so at least one "?" remains.
						sqlStatement = sb.toString().substring(0, sb.toString().length()-2) + ")";
					}
				
					stmtUpd = con.prepareStatement(sqlStatement);
				
					index = 1;
				
					stmtUpd.setLong(index++, finishingMethod_id);
					stmtUpd.setLong(index++, getSysUserID());
					stmtUpd.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
				
					for (int k=lowerBound; k<upperBound; k++)
						stmtUpd.setLong(index++, ((Long)uniqueItemIds.get(k)).longValue());
					
					stmtUpd.executeUpdate();
					
					// The loop ends only when upperBound reaches the list size. Every branch sets
					// upperBound to lowerBound+999 or to the size, so the size is always reached.
					if(upperBound == uniqueItemIds.size())
						finished = true;
					else
					{
						// Each chunk prepares a fresh statement, so the previous one is closed
						// first. The last one is closed in the finally block.
						stmtUpd.close();
						lowerBound = upperBound;
						// The next chunk ends 999 past lowerBound only if at least 1000 ids remain
						// from lowerBound. Otherwise it takes the rest. With exactly 999 left, the
						// rest is the whole remainder, so the loop still stops when upperBound
						// equals the size.
						upperBound = uniqueItemIds.size() >= lowerBound+1000 ? lowerBound+999 : uniqueItemIds.size();
					}
						
				}while(!finished);
			}
			
			countUpdated = uniqueItemIds.size();
			
			Iterator it = uniqueItemIds.iterator();
			//Below for each uniqueItemID UniqueItemFixedInfo object is created. 
			long transactionTypeID = 80L;
			while(it.hasNext())
			{
				long id = ((Long)it.next()).longValue();
				
				UniqueItemPool ui = new UniqueItemPool(id);
				loadInfo(ui);
								
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo(id);
				genericLoadInfo(uif);
				ui.setUniqueItemFixedInfo(uif);
				ui.setDistributionPoint(new DistributionPoint(distributionPoint_id));
				
				// This uses the same one-retry pattern. Pool items carry no reason code and no
				// wearer employment, only the distribution point.
				try{
					Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
					scan.setReasonCode(null);
					
					genericCreate(scan, false);
				}
				catch(Exception e)
				{
					try{
						Thread.sleep(1000);
					}
					catch(Exception ignore)
					{
					}
					Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
					scan.setReasonCode(null);
					
					genericCreate(scan);
				}
				
			}
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try{
				DbUtils.close(rs,stmt);
				DbUtils.close(stmtUpd);					
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return countUpdated;
	}

	@Override
	public boolean uniqueItemNonPoolExists(long uniqueItemID) throws ServerArchipelException {
		return uniqueItemNonPoolExists(uniqueItemID, -1, -1);
	}
	
	@Override
	public boolean uniqueItemNonPoolExists(long uniqueItemID, long customerNumber, long wearerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			String sql = "SELECT UNIQUEITEM_ID FROM UNIQUEITEMNONPOOL UINP ";
			
			// Wearer and customer numbers filter only when both are given. If either is -1, only
			// the item id is checked.
			if(customerNumber != -1 && wearerNumber != -1)
				sql += " ,\n" +
					"       WEAREREMPLOYMENT  WE,\n" +
					"       WEARER            W,\n" +
					"       CUSTOMER_LINK     CL\n" +
					" WHERE UINP.UNIQUEITEM_ID = ?\n" +
					"   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
					"   AND WE.WEARER_ID = W.WEARER_ID\n" +
					"   AND W.WEARERNUMBER = ?\n" +
					"   AND CL.CUSTOMER_ID = W.CUSTOMER_ID\n" +
					"   AND CL.CUSTOMERNUMBER = ? ";
			else
				sql += " WHERE  UINP.UNIQUEITEM_ID = ? ";
			
								
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, uniqueItemID);
			
			if(customerNumber != -1 && wearerNumber != -1)
			{
				stmt.setLong(2, wearerNumber);
				stmt.setLong(3, customerNumber);
			}
			
			rs = stmt.executeQuery();
			// This reports true if at least one row matches. On any exception the error is handed
			// to the handler and false is returned.
			return rs.next();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			
			return false;
		}

		finally
		{
			DbUtils.close(rs, stmt);
		}

	}
	
	

	@Override
	public long getUniqueItemID(String barcodeStr) throws ServerArchipelException {
		return getUniqueItemID(barcodeStr, true);
	}
	
	
	@Override
	public long getUniqueItemID(String barcodeStr, boolean checkBusinessUnit) throws ServerArchipelException {
		return getUniqueItemID(barcodeStr, checkBusinessUnit, false, true, true);
	}
	
	@Override
	public long getUniqueItemID(
			String idCodeStr, 
			boolean checkBusinessUnit, 
			boolean checkForTemporaryID, 
			boolean checkForPrimaryID, 
			boolean checkForSecondaryID) throws ServerArchipelException
	{
		// The temporary, primary and secondary flags given here are replaced by false, true and
		// true. A buId of -1 is passed.
		return getUniqueItemID(idCodeStr, checkBusinessUnit, false, true, true, -1L);
	}
	
	@Override
	public long getUniqueItemID(String barcodeStr, long buId) throws ServerArchipelException {
		return getUniqueItemID(barcodeStr, true, false, true, true, buId);
	}
	
	@Override
	public long getUniqueItemID(
			String idCodeStr, 
			boolean checkBusinessUnit, 
			boolean checkForTemporaryID, 
			boolean checkForPrimaryID, 
			boolean checkForSecondaryID,
			long buId,
			boolean orPackContents) throws ServerArchipelException
	{
		return getUniqueItemID(idCodeStr, checkBusinessUnit, checkForTemporaryID, checkForPrimaryID, checkForSecondaryID, buId, orPackContents, false);
	}
	
	@Override
	public long getUniqueItemID(
			String idCodeStr, 
			boolean checkBusinessUnit, 
			boolean checkForTemporaryID, 
			boolean checkForPrimaryID, 
			boolean checkForSecondaryID,
			long buId,
			boolean orPackContents,
			boolean internalBU) throws ServerArchipelException
	{
		// The last argument false is passed as the value of the next overload's extra parameter.
		return getUniqueItemID(idCodeStr, checkBusinessUnit, checkForTemporaryID, checkForPrimaryID, checkForSecondaryID, buId, orPackContents, internalBU, false);
	}
	
}
