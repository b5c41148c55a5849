package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.DTOUniqueItemService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem>
implements IPDUniqueItem {
		
	private IPDSizeDefinition pdSizeDefinition;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    // With storage set, the row also carries the columns needed to store the item.
    private UniqueItemPool mapUniqueItemForScanMatStorage(ResultSet rs, String idCode, boolean storage) throws SQLException 
    {	
    	// Columns are read strictly by position, so the caller's select list must follow this
    	// order; the storage columns must come after the related customer column.
    	int index = 1;
		
		UniqueItemPool uniqueItemPool = new UniqueItemPool(rs.getLong(index++));
		uniqueItemPool.setPrimaryID(idCode);
		uniqueItemPool.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		long activeStockLocationId = rs.getLong(index++);
		// getLong returns 0 for SQL NULL, so wasNull is checked to leave the stock location unset
		// rather than pointing to ID 0.
		if (!rs.wasNull())
			uniqueItemPool.setActiveStockLocation(new ActiveStockLocation(activeStockLocationId));			
		uniqueItemPool.setPlpc(new ProductListPerCustomer(rs.getLong(index++)));
		Customer customer = new Customer(rs.getLong(index++));
		customer.setName(rs.getString(index++));
		uniqueItemPool.getPlpc().setCustomer(customer);
		uniqueItemPool.setProduct(new Product(rs.getLong(index++)));
		uniqueItemPool.getProduct().setTypeOfMerchandise(rs.getInt(index++));
		uniqueItemPool.getProduct().setBulkPackingActiveStockType(rs.getInt(index++));
		uniqueItemPool.getProduct().setDescription(rs.getString(index++));
		uniqueItemPool.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
		uniqueItemPool.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
		uniqueItemPool.setStatus(new Status(rs.getLong(index++)));
		uniqueItemPool.getStatus().setCode(rs.getString(index++));
		uniqueItemPool.getStatus().setDescription(rs.getString(index++));
		// The extra info is keyed by the PLPC ID, so it can only be built after setPlpc above.
		PLPCExtraInfo plpcExtraInfo = new PLPCExtraInfo(uniqueItemPool.getPlpc().getID());
		uniqueItemPool.getPlpc().setPlpcExtraInfo(plpcExtraInfo);
		uniqueItemPool.getPlpc().getPlpcExtraInfo().setSpecificBulkPackingType(rs.getInt(index++));
		long customerID = rs.getLong(index++);
		// A null related customer leaves the field unset instead of creating a Customer with ID 0.
		if (!rs.wasNull())
			uniqueItemPool.setRelatedCustomer(new Customer(customerID));	
		// Without storage, none of these columns are read, so the result set may end at the
		// related customer column.
		if (storage)
		{
			uniqueItemPool.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			uniqueItemPool.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			uniqueItemPool.setSecondaryID(rs.getString(index++));
			uniqueItemPool.setStay(new Stay(rs.getLong(index++)));
			long prevStayId = rs.getLong(index++);
			if (!rs.wasNull())
				uniqueItemPool.setPrevStay(new Stay(prevStayId));	
			// The fixed info reuses the item ID from the first column, so the item and its fixed
			// info share one ID.
			uniqueItemPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemPool.getID()));
			uniqueItemPool.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
			// Only an exact "Y" marks the item as customer owned; null or any other value gives
			// false.
			uniqueItemPool.setCustomerOwned("Y".equals(rs.getString(index++)));
			// This is the last storage column, so index is not advanced.
			uniqueItemPool.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(index)));
		}
		return uniqueItemPool;
	}		
	
	@Override
	public UniqueItem getUniqueItemForRouteControlBulkPacking(long routeControlBulkPackingID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem ui = null;
		try
		{
			String sqlStatement = getUniqueItemForRouteControlBulkPackingQuery();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlBulkPackingID);
			rs = stmt.executeQuery();
			// If several items share the stock location, the loop keeps only the last row; with no
			// rows the method returns null.
			while (rs.next())
	        {
	      		int index = 1;
	      		ui = new UniqueItemPool(rs.getLong(index++));
	        }
		}
		catch(Exception e)
		{
			// The handler is called and the method goes on to return whatever was built so far,
			// possibly null.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return ui;
	}

	// Packing by stop links the stock location to the stop instead of the bulk packing.
	public String getUniqueItemForRouteControlBulkPackingQuery() throws ServerArchipelException
	{
		String sqlStatement;
		// Any nonzero setting value switches to the stop table. The query then takes a
		// ROUTECONTROLBULKPACKSTOP ID in the same single parameter.
		boolean packByStop = systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP") != 0;
    	if (packByStop)
    		sqlStatement = "select UI.UNIQUEITEM_ID\r\n" +
					  "  from UNIQUEITEM UI, ROUTECONTROLBULKPACKSTOP RCBPS\r\n" +
					  " where RCBPS.ACTIVESTOCKLOCATION_ID = UI.ACTIVESTOCKLOCATION_ID\r\n" +
					  "   and RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n"; 
    	else
    		sqlStatement = "select UI.UNIQUEITEM_ID\r\n" +
					  "  from UNIQUEITEM UI, ROUTECONTROLBULKPACKING RCBP\r\n" +
					  " where RCBP.ACTIVESTOCKLOCATION_ID = UI.ACTIVESTOCKLOCATION_ID\r\n" +
					  "   and RCBP.ROUTECONTROLBULKPACKING_ID = ?\r\n";
		return sqlStatement;
	}
		
	@Override
	public List<UniqueItemNonPool> getAllUniqueItemsPerWearerInvForDecrease(long wInvID, int decreasedQty) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItemNonPool> uniqueItems = new ArrayList<UniqueItemNonPool>();
		try
		{
			// ROWNUM caps the result at decreasedQty rows, so a quantity of zero or less returns
			// an empty list. Items linked through UNIQUEITEMMBYO are never returned.
			String sqlStatement = "select UI.UNIQUEITEM_ID\r\n" +
								  "  from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFO\r\n" +
								  " where UINP.WEARERINVENTORY_ID = ?\r\n" +
								  "   and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
							      "   and UIFO.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
								  "   and not exists\r\n" +
								  " (select 1\r\n" +
								  "          from UNIQUEITEMMBYO UM\r\n" +
								  "         where UM.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID)\r\n" +
								  "  and ROWNUM <= ? \r\n" +
								  " order by UIFO.FIRSTISSUEDATE, UI.WASHESTOTAL, UI.UNIQUEITEM_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wInvID);
			// The second placeholder is the row cap, not a filter value.
			stmt.setInt(2, decreasedQty);
			rs = stmt.executeQuery();
			while (rs.next())
	        {
	      		int index = 1;
	      		UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(index++));
	      		uniqueItems.add(ui);
	        }
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return uniqueItems;
	}

	@Override
	public boolean isIDCodeAlreadyScannedForBPA(String idCode) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
	      	// This matches only items not placed in any stock location and not in the stay looked
	      	// up below.
	      	String sqlStatement = "select 1\r\n" +
				  				  "  from UNIQUEITEM UI\r\n" +
				  				  " where UI.PRIMARYID = ?\r\n" +
				  				  "   and UI.ACTIVESTOCKLOCATION_ID is null\r\n" +
				  				  "   and UI.STAY_ID <> ?";
	      	stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, idCode);
			// The stay ID comes from the cache with fixed arguments and the default locale, not
			// the session locale.
			stmt.setLong(index++, appServerCache.getStayID(1, 34, Locale.getDefault()));
	      	rs = stmt.executeQuery();
	      	// Any matching row means the code is already scanned. After a handled exception the
	      	// method answers false.
	      	if (!rs.next())
	      		return false;
	      	return true;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public UniqueItemPool getUniqueItemStoredInActiveStockLocation(long activeStockLocationID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItemPool uniqueItem = null;
		// index is reused for both the parameter position and the column position, so it is reset
		// before reading.
		int index = 1;
		try
		{
	      	String sqlStatement = "select UI.UNIQUEITEM_ID, UI.PRIMARYID\r\n" +
				  				  "  from UNIQUEITEM UI\r\n" +
				  				  " where UI.ACTIVESTOCKLOCATION_ID = ?";
	      	stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, activeStockLocationID);
	      	rs = stmt.executeQuery();
	      	// Only the first matching row is used; with no match the method returns null.
	      	if (rs.next())
	      	{
				index = 1;
				uniqueItem = new UniqueItemPool(rs.getLong(index++));
				uniqueItem.setPrimaryID(rs.getString(index++));
	      	}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return uniqueItem;
	}

	@Override
	public boolean hasUniqueItemFlagAttached(long uniqueItemID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
	      	// Only flags whose REPAIR column equals "Y" count. Other attached flags give false.
	      	String sqlStatement = "select 1 " +
				  				  " from UNIQUEITEMFLAG UIF, FLAG F" +
				  				  " where UIF.FLAG_ID = F.FLAG_ID" +
				  				  "   and UIF.UNIQUEITEM_ID = ?" +
				  				  "   and F.REPAIR = ?";
	      	stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, uniqueItemID);
			stmt.setString(index, "Y");
	      	rs = stmt.executeQuery();
	      	if (!rs.next())
	      		return false;
	      	return true;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public List<UniqueItem> getAllSmartBarcodesHavingPrimaryID(long businessUnitID, String idCode, long wearerInventoryID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItem> list = new ArrayList<UniqueItem>();
		try
		{	
	      	String sqlStatement = "select UI.UNIQUEITEM_ID"+
		                          "   from UNIQUEITEM UI"+ 
		                          "   join UNIQUEITEMNONPOOL UINP"+
		                          "     on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"+
	                              "  where UI.PRIMARYID = ?"+  
	                              "    and UI.STATUS_ID = ?"+ 
	                              "    and UINP.WEARERINVENTORY_ID = ?"+
	                              "  and rownum <= 1";
	      	
	      	stmt = con.prepareStatement(sqlStatement);
	      	
			int index = 1;
			stmt.setString(index++, idCode);
			// The status ID is resolved by code "20" in the session locale, so getSession must be
			// available here.
			stmt.setLong(index++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
			stmt.setLong(index, wearerInventoryID);			
	      	rs = stmt.executeQuery();
	      	while (rs.next())
	      	{
				list.add(new UniqueItemNonPool(rs.getLong(1)));
	      	}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<Long> getUniqueItemsForStatusUpdate(long wInvID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> uniqueItems = new ArrayList<Long>();
		try
		{
			String sqlStatement = "select UI.UNIQUEITEM_ID\r\n" +
								  "  from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI\n" +
								  " where UINP.WEARERINVENTORY_ID = ?\r\n" +
								  "   and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
								  "   and ui.status_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wInvID);
			// Only items whose status matches code "70", resolved in the session locale, are
			// returned.
			stmt.setLong(2, appServerCache.getStatusID("UI", "70", getSession().getLocale()));
			rs = stmt.executeQuery();
			while (rs.next())
			{
				uniqueItems.add(rs.getLong(1));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return uniqueItems;
	}
	
	@Override
	public UniqueItemNonPool getUniqueItemInfoForOnsiteDeliveryScan(String primaryID, long routeControlID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The outer joins keep the item when secondary, fixed info, non-pool or employment
			// rows are missing. The plant join through BU and RC restricts it to the route
			// control's plant.
			String sqlStatement = "select UI.UNIQUEITEM_ID,        " +
								  "UI.PRIMARYID,        " +
								  "SUI.SECONDARYID,        " +
								  "UI.STATUS_ID,        " +
								  "UI.STAY_ID,        " +
								  "UI.BUSINESSUNIT_ID,        " +
								  "UI.PRODUCT_ID,        " +
								  "UI.SIZEDEFINITION_ID,        " +
								  "UI.PREVSTATUS_ID,        " +
								  "UI.PREVSTAY_ID,        " +
								  "UI.CUSTOMEROWNED,        " +
								  "UIFI.LASTISSUEDATE,        " +
								  "UINP.WEAREREMPLOYMENT_ID,        " +
								  "WEMP.DISTRIBUTIONPOINT_ID,        " +
								  "(select W.CUSTOMER_ID           " +
								  "from WEARER W          " +
								  "where W.WEARER_ID = WEMP.WEARER_ID),       " +
								  "UI.TIMESTAMP,       " +
								  "UI.SYSTEMUSER_ID   " +
								  "from UNIQUEITEM UI   " +
								  "left outer join SECONDARYUNIQUEITEM SUI     " +
								  "on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID   " +
								  "left outer join UNIQUEITEMFIXEDINFO UIFI     " +
								  "on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID   " +
								  "left outer join UNIQUEITEMNONPOOL UINP     " +
								  "on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID   " +
								  "left outer join WEAREREMPLOYMENT WEMP     " +
								  "on WEMP.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID, BUSINESSUNIT BU,  " +
								  "ROUTECONTROL RC  " +
								  "where UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID    " +
								  "and BU.PLANT_ID = RC.PLANT_ID    " +
								  "and UI.PRIMARYID = ?    " +
								  "and RC.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, primaryID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			// null means no item with this primary ID in that plant; null is also returned after a
			// handled exception.
			if(!rs.next())
				return null;
			int index = 1;
			UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(index++));
			uniqueItemNonPool.setPrimaryID(rs.getString(index++));
			uniqueItemNonPool.setSecondaryID(rs.getString(index++));
			// Status, stay, business unit, product and size are wrapped even when their column is
			// null, which gives objects with ID 0.
			uniqueItemNonPool.setStatus(new Status(rs.getLong(index++)));
			uniqueItemNonPool.setStay(new Stay(rs.getLong(index++)));
			uniqueItemNonPool.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			uniqueItemNonPool.setProduct(new Product(rs.getLong(index++)));
			uniqueItemNonPool.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			// Previous status and stay are optional; wasNull keeps them unset instead of using ID
			// 0.
			long prevStatusID = rs.getLong(index++);
			if (!rs.wasNull())
				uniqueItemNonPool.setPrevStatus(new Status(prevStatusID));
			long prevStayID = rs.getLong(index++);
			if (!rs.wasNull())
				uniqueItemNonPool.setPrevStay(new Stay(prevStayID));
			uniqueItemNonPool.setCustomerOwned("Y".equals(rs.getString(index++)));
			uniqueItemNonPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemNonPool.getID()));
			uniqueItemNonPool.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
			// When the outer joins find no employment, these objects are still created, with ID 0
			// and a Wearer that has only a customer.
			uniqueItemNonPool.setWearerEmployment(new WearerEmployment(rs.getLong(index++)));
			uniqueItemNonPool.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
			uniqueItemNonPool.getWearerEmployment().setWearer(new Wearer());
			uniqueItemNonPool.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(index++)));
			uniqueItemNonPool.setTimestamp(rs.getTimestamp(index++));
			uniqueItemNonPool.setSystemUserID(rs.getLong(index++));
			return uniqueItemNonPool;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	@Override
	public List<DTOUniqueItemService> getUniqueItemServiceReferences(long customerID, long productID) throws ServerArchipelException
	{				
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;	
		List<DTOUniqueItemService> infoList = new ArrayList<DTOUniqueItemService>();		
		try
		{	
			con = Transaction.getConnection();
			// distinct is needed because the pack contents and cabinet joins can return the same
			// item more than once.
			String sqlStatement = "select distinct UI.UNIQUEITEM_ID, UI.PRIMARYID, UIFI.REMARK\r\n" +
								  "  from UNIQUEITEM               UI,\r\n" +
								  "       UNIQUEITEMFIXEDINFO      UIFI,\r\n" +
								  "       PACKCONTENTS             PC,\r\n" +
								  "       PRODUCTUNIQUEITEMSERVICE PACKCABINET,\r\n" +
								  "       PRODUCTUNIQUEITEMSERVICE CONTENTCABINET\r\n" +
								  " where UI.RELATEDCUSTOMER_ID = ? \r\n" +
								  "   and UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\r\n" +
								  "   and UI.PRODUCT_ID = PC.PACK_ID\r\n" +
								  "   and PACKCABINET.PRODUCT_ID = PC.PACK_ID\r\n" +
								  "   and PACKCABINET.TYPE = 1 \r\n" +
								  "   and CONTENTCABINET.PRODUCT_ID = PC.PRODUCT_ID\r\n" +
								  "   and CONTENTCABINET.TYPE = 2 \r\n" +
								  "   and PC.PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();	
			while(rs.next())
			{	
				int index = 1;
				DTOUniqueItemService dto = new DTOUniqueItemService();
				dto.setID(rs.getLong(index++));
				dto.setPrimaryID(rs.getString(index++));
				dto.setRemark(rs.getString(index++));
				infoList.add(dto);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}	
		return infoList;	
	}
	
	@Override
	public int countUniqueItemsServicePerPLPC(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The star size means any size, so the size filter is dropped for it.
			long sizeStarId = pdSizeDefinition.getSizeStarID();
			String sqlStatement = "select count(UI.UNIQUEITEM_ID) " +
					         "\r\n  from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI " +
					         "\r\n where UI.RELATEDCUSTOMER_ID = ? " +
					         "\r\n   and UI.PRODUCT_ID = ? " +
					         "\r\n   and UI.FINISHINGMETHOD_ID = ? " +
					         "\r\n   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
					         "\r\n   and UI.STATUS_ID in (?, ?) " + 
					         (sizeID != sizeStarId ? " and UI.sizedefinition_id = ? " : "");			
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			stmt.setLong(i++, finMethID);			
			// Two statuses, codes "20" and "30", are counted, resolved with the default locale.
			stmt.setLong(i++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(i++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
			if(sizeID != sizeStarId)
				stmt.setLong(i++, sizeID);				
			rs = stmt.executeQuery();
			// count always returns one row, so this branch only guards an empty result; errors
			// also give 0.
			if(!rs.next())
				return 0;
			return rs.getInt(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}	
	}
	
	@Override
	public boolean isUniqueItemProductOfTypeService(long uniqueItemID) throws ServerArchipelException
	{	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{		
			String sql = "select 1 " +
					 "\r\n  from UNIQUEITEM UI, PRODUCTUNIQUEITEMSERVICE PUIS " +
					 "\r\n where UI.UNIQUEITEM_ID = ? " +
					 "\r\n   and UI.PRODUCT_ID = PUIS.PRODUCT_ID " +
					 "\r\n   and PUIS.TYPE = 1 \r\n";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// True when at least one type 1 service row exists for the item's product.
			return rs.next();
	  	}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}	
		// Reached only after a handled exception.
		return false;
	}
}
