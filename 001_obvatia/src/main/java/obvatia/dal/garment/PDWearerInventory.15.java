package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The PDWearerInventory class is the persistent peer for the WearerInventory business logic.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> 
                               implements IPDWearerInventory  {

	/**
	 * Returns a raw list of WearerInventory for the given customer, or null when an error is
	 * handled instead of thrown.
	 */
	@Override
	public ArrayList getAllWearerInventoriesWithCredits(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	
    	try
    	{
    		// Returns only inventories that still have at least one uninvoiced, non-zero credit.
    		// The rows are locked for update, so this must run inside the caller's transaction
    		// until the credits are invoiced.
    		String sqlStatement
						=  "select " 
						+ 		  "WINV.WEARERINVENTORY_ID, "
						+ 		  "WINV.WEAREREMPLOYMENT_ID, "
						+ 		  "WINV.PRODUCT_ID, "
						+ 		  "WINV.SIZEDEFINITION_ID, "
						+ 		  "WINV.FINISHINGMETHOD_ID, "
						+ 		  "WINV.CIRCINVENTORY, "
						+ 		  "WEMP.LOCKER_ID, "
						+ 		  "LOCKER.BANK, "
						+ 		  "LOCKER.LOCKER, "
						+ 		  "WEARER.WEARER_ID, "
						+ 		  "WEARER.WEARERNUMBER, "
						+ 		  "WEARER.FULLNAME, "
						+ 		  "WEARER.CUSTOMEREMPLOYEENUMBER, "
						+ 		  "WEMP.SEQUENCENUMBER, "
								    
						+ 		  "WINV.SWINGSUITSTATUS, "
								  
						+ 		  "WINV.LOSSCHARGEINVOICELINE_ID, "
						+ 		  "IL.PRICE, "
								  
								//Costcenter information
						+ 		  "WEMP.DISTRIBUTIONPOINT_ID, "
						+ 		  "DIP.COSTCENTER_ID, "
						+ 		  "CC.CODE "
								  
						+ "from WEARERINVENTORY WINV "
						+ " left outer join INVOICELINE IL on WINV.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID "
						+ ", WEARER "
						+ ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID "
						+ ", DISTRIBUTIONPOINT DIP, COSTCENTER CC "
						+ "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
						+ "and WEMP.WEARER_ID = WEARER.WEARER_ID "
				                + "and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
						+ "and DIP.COSTCENTER_ID = CC.COSTCENTER_ID "
						+ "and WEARER.CUSTOMER_ID = ? "
						+ "and exists "
						        + "(select *"
			                               						+ " from WEARERINVENTORYCREDIT WIC "
			                  							+ "where WIC.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
			                 							+ "and nvl(WIC.INVOICEHEADER_ID, 0) = 0 "
			                 							+ "and WIC.AMOUNT <> 0)"
					+ "order by WINV.WEAREREMPLOYMENT_ID "
					+ " for update of WINV.WEARERINVENTORY_ID ";
			    
	    		stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
			
				rs = stmt.executeQuery();

    		
	    	ArrayList al = new ArrayList();
    		
			//Run through all records
		    	//Check increment
		    long lastWEmpID = -1;
		    
		    WearerEmployment wEmp = null;
    		while (rs.next())
        	{
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				wInv.setProduct(new Product(rs.getLong(3)));
				wInv.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
				wInv.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				wInv.setCircInventory(rs.getInt(6));
				
				long wEmpID = rs.getLong(2);
				// Rows are ordered by WEAREREMPLOYMENT_ID, so all inventories of one employment
				// arrive together and share a single WearerEmployment instance. Removing the order
				// by would create duplicate employment objects.
				if (lastWEmpID != wEmpID)
				{
					lastWEmpID = wEmpID;
					wEmp = new WearerEmployment(wEmpID);
					// LOCKER is outer-joined, so a wearer without a locker yields getLong 0 and
					// null bank/locker strings, giving a Locker with ID 0 rather than no locker.
					wEmp.setLocker(new Locker(rs.getLong(7)));
					wEmp.getLocker().setBank(rs.getString(8));
					wEmp.getLocker().setLocker(rs.getString(9));
					wEmp.setWearer(new Wearer(rs.getLong(10)));
					wEmp.getWearer().setWearerNumber(rs.getLong(11));
					wEmp.getWearer().setFullName(rs.getString(12));
					wEmp.getWearer().setCustomerEmployeeNumber(rs.getString(13));
					wEmp.setSequenceNumber(rs.getShort(14));
					
					//Costcenter information
					wEmp.setDistributionPoint(new DistributionPoint(rs.getLong(18)));
					wEmp.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(19)));
					wEmp.getDistributionPoint().getCostCenter().setCode(rs.getString(20));
				}
				wInv.setSwingSuitStatus(rs.getShort(15));
				
				long invLineID = rs.getLong(16);
				// getLong returns 0 for SQL NULL, so wasNull is checked first; an ID of 0 or below
				// is also treated as no loss charge line.
				if (!rs.wasNull() && invLineID > 0)
				{
					wInv.setLossChargeInvoiceLine(new InvoiceLineProduct(invLineID));
					wInv.getLossChargeInvoiceLine().setPrice(rs.getDouble(17));
				}
				else
					wInv.setLossChargeInvoiceLine(null);
				
				wInv.setWearerEmployment(wEmp);
				
				al.add(wInv);
        	}
    		
    		return al;
    	}	
    	catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
    	finally
    	{
		DbUtils.close(rs, stmt);
	}
    	
    	// Reached only after ExceptionHandlerServer.handle returns without throwing; callers then
    	// receive null instead of a list.
    	return null;
	}
	
	/**
	 * Loads the credits of one inventory that are not yet on an invoice and locks them for update,
	 * so updateOpenCredits can mark them in the same transaction.
	 */
	@Override
	public ArrayList loadAllOpenCredits(long wearerInventoryID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmtLoadAll = null;
    	ResultSet rs = null;
		
        try
        {
        	stmtLoadAll = con.prepareStatement
			("select WEARERINVENTORYCREDIT_ID, "
			+		" RETURNDATE, "
			+		"QUANTITY, "
			+		"AMOUNT, "
			+		"SYSTEMUSER_ID, "
			+		"TIMESTAMP "
			+ "from WEARERINVENTORYCREDIT " 
			+ "where WEARERINVENTORY_ID = ? " 
			+ "and nvl(INVOICEHEADER_ID, 0) = 0 "
				//==> niet creditable als er debetlijn voor bestaat die niet is opgenomen in een factuur (in afwachting van afdruk)
			+ " and (exists ( select 1 from invoiceheader ih, invoiceline il "
			+ "              where ih.invoiceheader_id = il.invoiceheader_id "
			+ "             and WEARERINVENTORYCREDIT.losschargeinvoiceline_id = il.invoiceline_id "
			+ "             and ih.status_id = ? ) OR NVL(WEARERINVENTORYCREDIT.LOSSCHARGEINVOICELINE_ID, 0) = 0) "
			+ " for update of WEARERINVENTORYCREDIT_ID ");
        	
        	
        	
        	// Resolves the invoice status ID for code "IN"/"2" from the application cache in the
        	// session locale; it is bound to the status check in the exists clause.
        	long statusId = appServerCache.getStatusID("IN", "2", getSession().getLocale());
        	stmtLoadAll.setLong(1, wearerInventoryID);
        	stmtLoadAll.setLong(2, statusId);
        	
        	rs = stmtLoadAll.executeQuery();
			ArrayList result = new ArrayList();
			WearerInventoryCredit wic;
			while (rs.next())
			{
				wic = new WearerInventoryCredit(rs.getLong(1));
				wic.setReturnDate(rs.getDate(2));
				wic.setQuantity(rs.getInt(3));
				wic.setAmount(rs.getDouble(4));
				wic.setSystemUserID(rs.getLong(5));
				wic.setTimestamp(rs.getTimestamp(6));
				
				result.add(wic);
			}
			
			return result;
		}
		catch(Exception sqle){
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
		    	DbUtils.close(rs, stmtLoadAll);
		}
        
		return null;
	}
	
	/**
	 * Stamps every given credit with the invoice header, current user and one shared timestamp. A
	 * null or empty list does nothing. Each element must be a WearerInventoryCredit or the cast
	 * fails.
	 */
	@Override
	public void updateOpenCredits(List credits, long invoiceHeaderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
		
    	// The timestamp is taken once so all credits updated in this call carry the same value.
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    	
    	try
        {
			if (credits == null || credits.isEmpty())
				return;
			
			String sqlStatement = "update WEARERINVENTORYCREDIT "
					+ "set INVOICEHEADER_ID = ?, "
						+ "SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? "
					+ "where WEARERINVENTORYCREDIT_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
        	Iterator it = credits.iterator();
			WearerInventoryCredit wic;
        	while (it.hasNext())
        	{
				wic = (WearerInventoryCredit) it.next();

				stmt.setLong(1, invoiceHeaderID);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				
				stmt.setLong(4, wic.getID());
				
				// One update per credit; an ID with no matching row updates nothing and raises no
				// error.
				stmt.executeUpdate();
        	}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
		    	DbUtils.close(stmt);
		}
		
	}

	/**
	 * Loads every credit of an inventory, invoiced or not, with invoice number and date where an
	 * invoice header is set. Returns null on a handled error before the list is created.
	 */
	@Override
	public ArrayList<WearerInventoryCredit> loadAllWearerInventoryCredits(long wearerInventoryID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		
    	ArrayList<WearerInventoryCredit> all=null;
        try
        {
        	String sqlStatement = null;
        
			sqlStatement ="select a.wearerinventorycredit_id, "
					+ "a.returndate, a.quantity, a.amount, a.invoiceheader_id, "
					+ "a.systemuser_id, a.timestamp, b.invoicenumber, b.invoicedate "
					+ "from wearerinventorycredit a left outer join invoiceheader b "
					+					"on a.invoiceheader_id = b.invoiceheader_id "
					+ "where a.wearerinventory_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, wearerInventoryID);
        	rs = stmt.executeQuery();
			
        	// getFetchSize is only a driver hint and may be 0; it is used as initial capacity, not
        	// as a row count.
        	all = new ArrayList<WearerInventoryCredit>(rs.getFetchSize());
			WearerInventoryCredit wic;
			long invnr;
			while (rs.next())
			{
				wic = new WearerInventoryCredit(rs.getLong(1));
				wic.setReturnDate(rs.getDate(2));
				wic.setQuantity(rs.getInt(3));
				wic.setAmount(rs.getDouble(4));
				long id5 = rs.getLong(5);
				// An invoice header ID of 0 or below, including SQL NULL read as 0, means the
				// credit is not invoiced.
				if (id5>0) {
					wic.setInvoiceHeader(new InvoiceHeader(id5));
				} else {
					wic.setInvoiceHeader(null);
				}
				wic.setSystemUserID(rs.getLong(6));
				wic.setTimestamp(rs.getTimestamp(7));
				
				
				//Details invoice
				if (id5>0) {
					invnr = rs.getLong(8);
					// The header is outer-joined, so a header ID without a matching INVOICEHEADER
					// row gives a null number; -1 and a null date mark that case.
					if (rs.wasNull()) {
						wic.getInvoiceHeader().setInvoiceNumber(-1);
						wic.getInvoiceHeader().setInvoiceDate(null);
					} else {
						wic.getInvoiceHeader().setInvoiceNumber(invnr);
						wic.getInvoiceHeader().setInvoiceDate(rs.getDate(9));
					}
				}
				
				all.add(wic);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
		    	DbUtils.close(rs, stmt);
		}
        
		return all;
	}
	
	/**
	 * Selects active inventories of a customer, product and finishing method in a department
	 * number range, locked for an emblem update. A size or wearer function ID of -1 means no
	 * filter on it; for size, each row's size code is read instead.
	 */
	@Override
	public ArrayList getAllWearerInventoriesForUpdateEmblem(long customerID,
															long productID,
															long sizedefinitionID,
															long finishingmethodID,
															long wearerfunctionID,
															boolean bOverwriteExistingEmblem,
															long minDepNo,
															long maxDepNo,
															boolean connectYN) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	
    	try
    	{
			String sqlStatement = "";
			
	    		sqlStatement
							=  "select WINV.WEARERINVENTORY_ID, "
							+ 		  "WINV.WEAREREMPLOYMENT_ID, "
							+ 		  "WEARER.WEARER_ID, "
							+ 		  "WEARER.WEARERNUMBER, "
							+ 		  "WEARER.FULLNAME, "
							+ 		  "WINV.EMBLEMTEMPLATE_ID, "
							+ 		  "WEMP.SEQUENCENUMBER "
								  
							+ (sizedefinitionID==-1 ? ", SIZEDEFINITION.CODE " : "")
							
							+ "from WEARERINVENTORY WINV, DISTRIBUTIONPOINT D, DEPARTMENT DEP  "
							+ ", WEARER,    WEAREREMPLOYMENT WEMP   "
							+ (sizedefinitionID==-1 ? ", SIZEDEFINITION " : "")
							+ "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
							+ "and WEMP.WEARER_ID = WEARER.WEARER_ID "
							+ "AND WEARER.CUSTOMER_ID = ? "
							+ "AND WINV.PRODUCT_ID = ? "
							+ "AND WINV.FINISHINGMETHOD_ID = ? "
							+ "AND WINV.DATEACTIVE <= ? "
							+ "AND WINV.DATEINACTIVE >= ? "
							+ " AND WEMP.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID  "
							+ " AND D.DEPARTMENT_ID = DEP.DEPARTMENT_ID  "
							+ " AND DEP.DEPARTMENTNUMBER >= ?  "
							+ " AND DEP.DEPARTMENTNUMBER <= ? ";
					
	 			if (sizedefinitionID != -1)
	 			{
	 				sqlStatement = sqlStatement
	 							+ " AND WINV.SIZEDEFINITION_ID = ? ";
	 			}
	 			else
	 			{
					sqlStatement = sqlStatement
								+ " AND WINV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";
	 			}
					
	 			if (wearerfunctionID!= -1)
	 			{
	 				sqlStatement = sqlStatement
	 							+ " AND WEMP.WEARERFUNCTION_ID = ? ";
	 			}
				
	 			// Existing emblems are kept out of the result only when connecting without
	 			// overwrite; for disconnecting, all matching rows are returned.
	 			if (bOverwriteExistingEmblem == false && connectYN)
	 			{
	 				sqlStatement = sqlStatement
	 							+ " AND nvl(WINV.EMBLEMTEMPLATE_ID, 0) = 0 ";
	 			}
						
	 			sqlStatement = sqlStatement
							+ " order by WEARER.WEARERNUMBER "
							+ " for update of WINV.EMBLEMTEMPLATE_ID ";
	 			
	    		stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, finishingmethodID);
				stmt.setDate(4, ABSDateUtils.getTruncSysdate());
				stmt.setDate(5, ABSDateUtils.getTruncSysdate());
				
				stmt.setLong(6, minDepNo);
				stmt.setLong(7, maxDepNo);
				
				// Optional parameters follow the fixed seven in the same order as their SQL
				// clauses were appended, so both blocks must stay in step.
				int index=8;
	 			if (sizedefinitionID != -1)
	 			{
	 				stmt.setLong(index++, sizedefinitionID);
	 			}
				
	 			if (wearerfunctionID!= -1)
	 			{
	 				stmt.setLong(index++, wearerfunctionID);
	 			}
	 			
				rs = stmt.executeQuery();
    		
	    	ArrayList al = new ArrayList();
    		
			//Run through all records
    		WearerEmployment wEmp = null;
    		
			long wEmpID;
			long wEmbID;
    		while (rs.next())
        	{
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				
				wEmpID = rs.getLong(2);
				// Each row gets its own WearerEmployment, unlike
				// getAllWearerInventoriesWithCredits which shares one per employment.
				wEmp = new WearerEmployment(wEmpID);
				wEmp.setWearer(new Wearer(rs.getLong(3)));
				wEmp.getWearer().setWearerNumber(rs.getLong(4));
				wEmp.getWearer().setFullName(rs.getString(5));
				
				wEmbID = rs.getLong(6);
				// wasNull distinguishes a missing emblem from an ID read as 0.
				if(rs.wasNull()) {
					wInv.setEmblemTemplate(null);
				} else {
					wInv.setEmblemTemplate(new EmblemTemplate(wEmbID));
				}
					
				wEmp.setSequenceNumber(rs.getShort(7));
				
				wInv.setWearerEmployment(wEmp);
				
				if (sizedefinitionID==-1)
				{
					wInv.setSizeDefinition(new SizeDefinition());
					wInv.getSizeDefinition().setCode(rs.getString(8));
				}
				
				al.add(wInv);
        	}
    		
    		return al;
    	}
    	catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
    	finally
    	{
			DbUtils.close(rs, stmt);
		}
    	
    	// Reached only when a handled error did not throw.
    	return null;
	}
	
	/**
	 * Update emblemtemplate_id attribute
	 * 
	 * @param winvID winvID
	 * @param emblemID emblemID
	 * 
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean updateEmblem (long winvID, long emblemID)throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = conn.prepareStatement("update wearerinventory "
						+ "\tset emblemtemplate_id = ?, systemuser_id = ?, timestamp = ? "
						+ "\twhere wearerinventory_id = ? ");					
			
				//bij emblemID = -999, verwijdering van het embleem
				if (emblemID == -999)
					stmt.setNull(1,  java.sql.Types.NUMERIC);
				else
						stmt.setLong(1, emblemID);	
				  
				stmt.setLong(2, getSession().getSysUserProfile().getID());		
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, winvID);		
				
			stmt.executeUpdate();
			// True means the update ran, even if no row had the given ID; false is returned only
			// after a handled error.
			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
    		DbUtils.close(stmt);        
		}

		return false;
	}
	
	/**
	 * Update remark bij wearerinventory, overschrijven
	 */
	@Override
	public void updateRemark(long wearerInventoryID, String newRemark) 
			throws ServerArchipelException {
	
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt =
				conn.prepareStatement(
					"update WEARERINVENTORY "
							+ "\tset REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
							+ "\twhere WEARERINVENTORY_ID = ? "
							+ " and (REMARK != ? or REMARK is null)");

			int index = 1;
			stmt.setString(index++, newRemark);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, wearerInventoryID);
			stmt.setString(index, newRemark);

			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public String getUniqueItemForUpdateEmblem(long wearerInventoryID, long flagID,boolean connectYN) throws ServerArchipelException
	{		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUI = null;
		PreparedStatement stmtUpd = null;
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtDelete = null;
		
		ResultSet rs = null;
		ResultSet rsUI = null;
		
		try
		{
			stmtUpd = conn.prepareStatement(" update uniqueitemflag "
											   +"\tset startdate = ?, systemuser_id = ?, timestamp = ? "
											   +"\twhere uniqueitem_id = ? and flag_id = ? ");
											   
			stmt = conn.prepareStatement(" select DISTINCT uinp.uniqueitem_id, ui.primaryid "
										+" from uniqueitemnonpool uinp, uniqueitem ui , wearerinventory wi "
										+" where uinp.wearerinventory_id = ?"
										+" and ui.uniqueitem_id = uinp.uniqueitem_id"
										+" and  wi.emblemtemplate_id is not null"
										+" and wi.wearerinventory_id = uinp.wearerinventory_id "
										+" and exists "
										+" (select etl.emblemtemplateline_id from emblemtemplateline etl " 
										+"     where etl.emblemtemplate_id = wi.emblemtemplate_id and "
										+"    not exists "
										+"      (select uie.uniqueitem_link_id from uniqueitememblem uie where uie.uniqueitem_link_id = ui.uniqueitem_id "
										+"        and (etl.product_id = uie.product_link_id and etl.sizedefinition_id =  uie.sizedefinition_link_id and " 
										+"          etl.emblemtype =  uie.emblemtype and etl.qtypergarment >= uie.quantity))) "
										+"UNION select DISTINCT uinp.uniqueitem_id, ui.primaryid "
										+"from uniqueitemnonpool uinp, uniqueitem ui, wearerinventory wi "
										+" where uinp.wearerinventory_id = ?"
										+" and ui.uniqueitem_id = uinp.uniqueitem_id"
										+" and wi.emblemtemplate_id is not null "
										+" and not exists "
										+" (select uie.uniqueitem_link_id from uniqueitememblem uie where uie.uniqueitem_link_id = ui.uniqueitem_id)");
																				
			stmtUI = conn.prepareStatement("select UIF.UNIQUEITEM_ID , UIF.STARTDATE  "
										+"from   UNIQUEITEMFLAG UIF "
										+" where   UIF.UNIQUEITEM_ID = ? "
										+" AND  UIF.FLAG_ID = ? "
										+"   for update of UIF.STARTDATE ");				
			
			stmtCreate = conn.prepareStatement("insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) values (?, ?, ?, ?, ?)");
			
			stmtDelete = conn.prepareStatement("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
			
			stmt.setLong(1, wearerInventoryID);
			// The same inventory ID fills both halves of the UNION.
			stmt.setLong(2, wearerInventoryID);
			rs = stmt.executeQuery();

			StringBuilder uniqueItem = new StringBuilder();
			Date currentdate = new Date(System.currentTimeMillis());
		
			while (rs.next())										   
			{
				stmtUI.setLong(1, rs.getLong(1));
				stmtUI.setLong(2, flagID);
				
				// rsUI is reassigned every loop without being closed; only the last one is closed
				// in finally.
				rsUI = stmtUI.executeQuery();
				
				if (connectYN == true)
				{
					if (rsUI.next())
					{
						// An existing flag is only moved to today when it starts in the future; a
						// flag already started is left alone and its item is not reported.
						if (rsUI.getDate(2).compareTo(currentdate) > 0)
						{
							stmtUpd.setDate(1, currentdate);
							stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
							stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
							stmtUpd.setLong(4, rsUI.getLong(1));
							stmtUpd.setLong(5, flagID);	
							stmtUpd.executeUpdate();
							
							ABSStringUtils.concatenateStringsToStringBuilder(uniqueItem, new String[] {rs.getString(2) + "; "});
						}
					}
					else
					{
						stmtCreate.setLong(1, rs.getLong(1));
						stmtCreate.setLong(2, flagID);
						stmtCreate.setDate(3, currentdate);
						stmtCreate.setLong(4, getSession().getSysUserProfile().getID());
						stmtCreate.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
						
						stmtCreate.execute();
						
						ABSStringUtils.concatenateStringsToStringBuilder(uniqueItem, new String[] {rs.getString(2) + "; "});
					}
				}
				else {
					stmtDelete.setLong(1, rs.getLong(1));
					stmtDelete.setLong(2, flagID);
					stmtDelete.execute();
					
					ABSStringUtils.concatenateStringsToStringBuilder(uniqueItem, new String[] {rs.getString(2) + "; "});
				}
			}
			
			return uniqueItem.toString();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
				// Statements are closed one by one in a guarded block so a close failure is passed
				// to the handler and does not hide the earlier result.
				try {
					DbUtils.close(rs);					
					  
					if ( rsUI != null ) { 
						rsUI.close();
					}
					DbUtils.close(stmt);
					
					if ( stmtUpd != null ) { 
						stmtUpd.close();
					}
					if ( stmtCreate != null ) { 
						stmtCreate.close();
					}
					if ( stmtUI != null ) { 
						stmtUI.close();
					}
					if ( stmtDelete != null ) { 
						stmtDelete.close();
					}
					
				} catch ( Exception e) {
					ExceptionHandlerServer.handle(e);
				}
		}
		
		return "";
	}
}
