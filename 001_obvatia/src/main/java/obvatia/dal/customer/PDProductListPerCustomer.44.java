package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerExtended;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public int getBundleSize(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int bundleSize = 0;
		String sqlStatement = null;
		boolean hadNext = false;
		
		try {
			sqlStatement = "SELECT PLPC.CUSTOMBUNDLESIZE FROM PRODUCTLISTPERCUSTOMER PLPC " +
					"WHERE PLPC.FINISHINGMETHOD_ID = ? AND PLPC.SIZEDEFINITION_ID = ? AND PLPC.PRODUCT_ID = ? AND PLPC.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, finMethID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
							
			hadNext = rs.next();
		    // Falls back to plant settings when no customer row exists or its custom bundle size
		    // is 0, since a 0 size counts as not set and not as a real value.
		    if (!hadNext || rs.getInt(1) == 0) {
		    	rs.close();
		    	stmt.close();
				
		    	//Try fetching from PLANTPRODUCTSIZESETTINGS
				sqlStatement = "SELECT PPSS.PACKINGAMOUNT FROM PLANTPRODUCTSIZESETTINGS PPSS WHERE PPSS.SIZEDEFINITION_ID = ? AND PPSS.PRODUCT_ID = ? AND PPSS.PLANT_ID = ?";
	
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, sizeID);
				stmt.setLong(index++, productID);
				// The plant comes from the session's current business unit, so the same
				// product/size can give different sizes per session.
				stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
				rs = stmt.executeQuery();
				hadNext = rs.next();
				
				if (!hadNext || rs.getInt(1) == 0)
				{
					rs.close();
			    	stmt.close();
					//Try fetching from PRODUCTSIZE
					sqlStatement = "SELECT PS.PACKINGAMOUNT FROM PRODUCTSIZE PS WHERE PS.SIZEDEFINITION_ID = ? AND PS.PRODUCT_ID = ?";
					
					stmt = con.prepareStatement(sqlStatement);
					index = 1;
					stmt.setLong(index++, sizeID);
					stmt.setLong(index++, productID);
					rs = stmt.executeQuery();
					hadNext = rs.next();
				}
		    }
			// After the fallbacks, rs holds the last query that ran; the result is 0 when none of
			// the three sources has a row, and it can still be 0 when the last row read holds 0.
			bundleSize = hadNext ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return bundleSize;
	}

	@Override
	public ProductListPerCustomer loadPLPForWeb(long productID , long sizeID , long fmID, long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		try {
			String sqlStatement = "select plpc.productlistpercustomer_id, plpc.wearergarmentsbudgetvalue, " +
					" plpc.allowmodificationsforsales, plpc.allowmodificationsforrent, plpc.automaticsales\n" +
					"from productlistpercustomer plpc\n" +
					"where plpc.product_id = ?\n" +
					"and( plpc.sizedefinition_id = ? or plpc.sizedefinition_id = ?)\n" +
					"and plpc.finishingmethod_id = ? and plpc.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, getSpecialSizeID());
			stmt.setLong(idx++, fmID);
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				idx = 1;
				plpc = new ProductListPerCustomer(rs.getLong(idx++));
				plpc.setWearerGarmentsBudgetValue(rs.getInt(idx++));
				// Flag columns are true only for "Y"; null or any other value reads as false.
				plpc.setAllowModificationsForSales(("Y".equals(rs.getString(idx++))));
				plpc.setAllowModificationsForRent(("Y".equals(rs.getString(idx++))));
				plpc.setAutomaticSales(("Y".equals(rs.getString(idx++))));
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}
	
	private boolean hasTextileControlling()
	{
		boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
		boolean hasBUDGETMGMTINVOICING = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
		
		return hasTextileControlling || hasBUDGETMGMTINVOICING;
	}
	
	private boolean hasBudgetBI()
	{
		boolean hasBudgetControl = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETCONTROL);
		boolean hasWebPortalBI = systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPORTALBI);
		
		return hasBudgetControl && hasWebPortalBI;
	}
	
	private boolean hasTrade()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
	}
	
	@Override
	public ArrayList<String> getCustomDescriptions(Date date, long customerID,
			long productID, long sizeID, long finishingID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		ArrayList<String> list;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " select plpc.customcode,plpc.customdescription from productlistpercustomer plpc\n" +
					"where plpc.customer_id=?\n" +
					"and plpc.product_id=?\n" +
					"and plpc.finishingmethod_id=?\n" +
					"and plpc.sizedefinition_id=?\n" +
					"and plpc.dateactive<=?\n" +
					"and plpc.dateinactive>?";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingID);
			stmt.setLong(index++, sizeID);
			stmt.setDate(index++, date); 
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				list = new ArrayList<String>(2);
				String code = rs.getString(1);
				String desc = rs.getString(2);
				// When both columns are null the row counts as missing, and the method returns an
				// empty list rather than two nulls.
				if (code != null || desc != null)
				{
					list.add(code);
					list.add(desc);
					return list;
				}
				
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<String>();
	}
	
	@Override
	public ArrayList getDefaultValuesForStockTakeInsert(long customerID, long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int billingMet = -1;
		int minTurnAround = -1;
		int soilCountMeth = -1;
		int chargeExcess = -1;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select plpc.billingmethod, plpc.minimumturnaround, plpc.soilcountmethod, plpc.chargeexcess " + 
							   "from productlistpercustomer plpc " +
							   "where plpc.customer_id = ? and plpc.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list always gets four entries on
			// success.
			resultArrayList = new ArrayList(rs.getFetchSize());
			
			// a value that differs between rows falls back to its default
			boolean firstTime = true;
		    while (rs.next()) {
		        if (firstTime) {
		            billingMet = rs.getInt(1);
		            minTurnAround = rs.getInt(2);
		            soilCountMeth = rs.getInt(3);
		            chargeExcess = rs.getInt(4);
		            firstTime = false;
		            continue;
		        } 
		        
		        // Once a column has gone to -1 it stays -1, since no later row can equal -1 unless
		        // that row itself holds -1.
		        if (billingMet != rs.getInt(1))
		            billingMet = -1;
		        if (minTurnAround != rs.getInt(2))
		            minTurnAround = -1;
		        if (soilCountMeth != rs.getInt(3))
		            soilCountMeth = -1;
		        if (chargeExcess != rs.getInt(4))
		            chargeExcess = -1;
		    }
		      
		    // Defaults used when no row exists or when rows disagree: billing method 2, minimum
		    // turnaround 100, soil count method 1, charge excess 0. A stored -1 is also replaced
		    // by its default, because it cannot be told apart from a conflict.
		    if (billingMet == -1)
		        billingMet = 2;
		    resultArrayList.add(Integer.valueOf(billingMet));
		    
		    if (minTurnAround == -1)
		        minTurnAround = 100;
		    resultArrayList.add(Integer.valueOf(minTurnAround));
		    
		    if (soilCountMeth == -1)
		        soilCountMeth = 1;
		    resultArrayList.add(Integer.valueOf(soilCountMeth));
		    
		    if (chargeExcess == -1)
		        chargeExcess = 0;
		    
		    resultArrayList.add(Integer.valueOf(chargeExcess));
		    return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		} finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Orders extended rows by product code, then size code, then finishing method code. A null
	 * entity or a null code throws NullPointerException.
	 */
	private static class MyPLPCExtendedComparator implements Comparator {

        MyPLPCExtendedComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
        	
        	String productCode1 = ((ProductListPerCustomerExtended) o1).getProduct().getCode();
        	String productCode2 = ((ProductListPerCustomerExtended) o2).getProduct().getCode();
        	int val = productCode1.compareTo(productCode2);
        	if (val != 0) {
        		return val;
        	}
        	
        	String sizeCode1 = ((ProductListPerCustomerExtended) o1).getSizeDefinition().getCode();
        	String sizeCode2 = ((ProductListPerCustomerExtended) o2).getSizeDefinition().getCode();
        	val = sizeCode1.compareTo(sizeCode2);
        	if (val != 0) {
        		return val;
        	}
        	
        	String FMCode1 = ((ProductListPerCustomerExtended) o1).getFinishingMethod().getCode();
        	String FMCode2 = ((ProductListPerCustomerExtended) o2).getFinishingMethod().getCode();
        	val = FMCode1.compareTo(FMCode2);

        	return val;
        }
    }
	
	@Override
	public boolean existsSDLForPLPC(long plpcID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsSDL = false;
		
		try {
			String sqlStatement = "select sda.amount\n" +
					"  from standarddeliveryline sdl, standarddeliveryamount sda\n" +
					" where sdl.standarddeliveryline_id = sda.standarddeliveryline_id\n" +
					"   and sdl.dateactive <= sysdate\n" +
					"   and sdl.dateinactive > sysdate\n" +
					"   and sdl.productlistpercustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only an active line with a positive amount counts; lines with zero or negative
				// amounts are ignored.
				if(rs.getDouble(1)>0)
					existsSDL = true;
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return existsSDL;
	}
	
	@Override
	public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp timestamp = null;
		
		try {
			String sqlStatement = "select plpc.timestamp from productlistpercustomer plpc where plpc.productlistpercustomer_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			// The id is one row's key, so at most one timestamp is read; null means no row was
			// found.
			while (rs.next()) {
				timestamp = rs.getTimestamp(1);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return timestamp;
	}
	
   @Override
   public List<Long> getPLPCForGDABSStandardInitialUpload(long customerID)  throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = new java.sql.Date(System.currentTimeMillis());
		try {
		
			String sqlStatement = " select plpc.productlistpercustomer_id\n" +
					"  from productlistpercustomer plpc, product p, sizedefinition sd, finishingmethod fm \n" +
					" where plpc.customer_id = ? \n" +
					"   and plpc.dateactive <= ? \n" +
					"   and plpc.dateinactive > ? \n" +
					"   and plpc.product_id = p.product_id \n" +
					"   and plpc.sizedefinition_id = sd.sizedefinition_id\n" +
					"   and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
					"   and p.typeofmerchandise = ?  order by p.code, sd.code, fm.code";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			// 2 is the typeofmerchandise value this upload selects.
			stmt.setInt(index++, 2);
			
			rs = stmt.executeQuery();
			List<Long> list = new ArrayList<Long>();
			long plpcID;
			// Rows keep the query's order by product, size and finishing method code. Ids that are
			// not positive are skipped.
			while (rs.next()) {
				plpcID = rs.getLong(1);
				if(plpcID > 0){
					list.add(plpcID);
				}
			}
			
			return list;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<Long>();
	}
   
	@Override
	public void updateRentBUFromPLPC(long customerID, long fromBU, long toBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update productlistpercustomer plpc\n" +
					"   set plpc.rentbusinessunit_id = ?\n" +
					" where plpc.customer_id = ?\n" +
					"   and plpc.rentbusinessunit_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toBU);
			stmt.setLong(2, customerID);
			stmt.setLong(3, fromBU);
			// Moves every product list row of the customer from one rent business unit to the
			// other. When no row has fromBU, nothing changes.
			stmt.executeUpdate();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}

	@Override
	public ProductListPerCustomer getPLPCRentBU(long customerID,
			long productID, long sizeID, long finishingmethodID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		try {
			String sqlStatement = "   select plpc.productlistpercustomer_id, plpc.rentbusinessunit_id\n" +
					"   from productlistpercustomer plpc\n" +
					"   where plpc.product_id = ?\n" +
					"   and plpc.sizedefinition_id = ?\n" +
					"   and plpc.finishingmethod_id = ?\n" +
					"   and plpc.customer_id = ?\n" +
					"   and ? between DATEACTIVE AND DATEINACTIVE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			stmt.setLong(3, finishingmethodID);
			stmt.setLong(4, customerID);
			stmt.setDate(5, deliveryDate != null ? deliveryDate : new  Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			// When several rows match, the last one returned wins, and its order is not fixed
			// because the query has no ORDER BY.
			while (rs.next()) {
				plpc = new ProductListPerCustomer(rs.getLong(1));
				long rentBuID = rs.getLong(2);
    			// A rent business unit id of 0 or less is read as none, and the business unit is
    			// left unset.
    			if(rentBuID > 0) plpc.setRentBusinessUnit(new BusinessUnit(rentBuID));
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}
	
	@Override
	public void updatePLPCRentBusinessUnitForRQA(long customerID,
			long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update productlistpercustomer plpc \n" +
					"   set plpc.rentbusinessunit_id = ? \n" +
					" where plpc.customer_id = ? \n" +
					"   and plpc.product_id = ? \n" +
					"   and plpc.sizedefinition_id = ? \n" +
					"   and plpc.finishingmethod_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Sets the rent business unit to the session's current business unit for every row of
			// this key, whatever their active dates.
			stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingmethodID);
			stmt.executeUpdate();
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public int getPLPCSelfPayment(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "SELECT SELFPAYMENT FROM PRODUCTLISTPERCUSTOMER " +
								  "WHERE  CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? AND FINISHINGMETHOD_ID = ? " +
								  "AND  ? between DATEACTIVE AND DATEINACTIVE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);
			stmt.setDate(5, new  Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (rs.next()) return rs.getInt(1);
			else return 0;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return 0;
		} finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerForUniqueItemLoadInfo(Date date,
			UniqueItem uniqueItem) throws ServerArchipelException {
		// billingMethod -1 together with the flags loadInfo=false, useSizeStar=true and no date or
		// future-active checks.
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, -1, false, true, false, false);
		
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(
			Date date, UniqueItem uniqueItem) throws ServerArchipelException {
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, -1);
	}

	
	@Override
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(
			Date date, UniqueItem uniqueItem, int billingMethod) throws ServerArchipelException  {
		// When only a billing method is given, loadInfo and useSizeStar are both true. The
		// four-argument overload instead sets useSizeStar to false.
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, billingMethod, true, true);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(
			Date date, UniqueItem uniqueItem, int billingMethod, boolean bLoadInfo)
			throws ServerArchipelException {
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, billingMethod, bLoadInfo, false);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(
			Date date, UniqueItem uniqueItem, int billingMethod, boolean bLoadInfo, boolean useSizeStar)
			throws ServerArchipelException {
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, billingMethod, bLoadInfo, useSizeStar, false);
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date date, UniqueItem uniqueItem, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate) throws ServerArchipelException { 
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, false);
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(
			Date date, UniqueItem uniqueItem, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive)
			throws ServerArchipelException {
		
		// An item without a finishing method searches with -1.
		long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
		
		ProductListPerCustomer plpc = null;
		
		//first search for the item's own product/size/finishing method, then for its substitute
		if (uniqueItem.getCustomer() != null) {
			plpc = getProductListPerCustomer(date, 
					uniqueItem.getCustomer().getID(),
					uniqueItem.getProduct().getID(),
					uniqueItem.getSizeDefinition().getID(),
					finishingMethodID,
					billingMethod,
					bLoadInfo,
					useSizeStar,
					exactMatchOnStartDate,
					checkFutureActive);
		}
			
		// The substitute is tried only when the item's own product finds no row, and both the
		// substitute product and size must be set. The finishing method stays the item's own.
		if (plpc == null && uniqueItem.getCustomer() != null && uniqueItem.getSubstituteProduct() != null && uniqueItem.getSubstituteSizeDefinition() != null) {
			plpc = getProductListPerCustomer(date, 
					uniqueItem.getCustomer().getID(),
					uniqueItem.getSubstituteProduct().getID(),
					uniqueItem.getSubstituteSizeDefinition().getID(),
					finishingMethodID,
					billingMethod,
					bLoadInfo,
					useSizeStar,
					exactMatchOnStartDate,
					checkFutureActive);
		}
			
		return plpc;
	}

}
