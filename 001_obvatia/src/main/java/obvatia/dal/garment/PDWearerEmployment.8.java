package obvatia.dal.garment;

import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {
	
	private IPDCustomerActivities pdCustomerActivities;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDWEBUser pdWebUser;
	
	private IPDBusinessUnit pdBusinessUnit;

	// Loads the wearer function and the wearer inventories of one product, without prices.
	@Override
	public WearerEmployment loadReplacementInfo(WearerEmployment wearerEmployment, long product_id) 
												   throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
	    ResultSet rs = null;
	        
	    try {
	    	String sqlStatement = "select WE.WEARERFUNCTION_ID, WI.WEARERINVENTORY_ID, WI.SPECIALGRADE_ID " +
	    			              "from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where " +
	    			              "WE.WEAREREMPLOYMENT_ID = ? and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
	    			              "and WI.PRODUCT_ID = ?";
	    	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1,wearerEmployment.getID());
	    	stmt.setLong(2,product_id);
	    	rs = stmt.executeQuery();

	    	long id;
	    	long id2;
	    	long id3;	  	    
	    	ArrayList wearerInventories = new ArrayList();
	    	boolean firsttime = true;
	    	while(rs.next()) {	
	    		// The function is taken from the first row only, since every row comes from the
	    		// same employment. With no rows the function is left as it was and the inventories
	    		// become an empty list.
	    		if (firsttime) {
		    		id = rs.getLong(1);
		    		// As above, a NULL function id reads as 0 from getLong, so wasNull is what
		    		// separates "no function" from id 0.
		    		if (rs.wasNull())
		    			wearerEmployment.setWearerFunction(null);
		    		else {
		    			wearerEmployment.setWearerFunction(new WearerFunction(id));
		    			genericLoadInfo(wearerEmployment.getWearerFunction());
		    		}
		    		firsttime = false;
	    		}
	    		id2 = rs.getLong(2);
	    		WearerInventory wi = new WearerInventory(id2);
	    		wi.setProduct(new Product(product_id));
	    		id3 = rs.getLong(3);
	    		// wasNull is needed because getLong returns 0 for a SQL NULL. Without it a missing
	    		// special grade would become a QualityGrade with id 0.
	    		if (rs.wasNull())
	    			wi.setSpecialGrade(null);
	    		else {
	    			wi.setSpecialGrade(new QualityGrade(id3));
	    			genericLoadInfo(wi.getSpecialGrade());
	    		}
	    		wearerInventories.add(wi);
	    	}
	    	wearerEmployment.setWearerInventories(wearerInventories);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	    	DbUtils.close(rs,stmt);
	    }
		return wearerEmployment;
	}
	
	
	@Override
	public void setWearer (Wearer w) {
		setSessionVariable("wearer", w);
	}
	
	@Override
	public Wearer getWearer () {
		return (Wearer) getSessionVariable("wearer");
	}
	
	@Override
	protected void actionsBeforeRemove(long parentID, WearerEmployment po)
		throws ServerArchipelException {
			actionsBeforeRemovePO(po.getID());
		}
	
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		
		WearerEmployment we = new WearerEmployment(id);
		try {
			loadJustInfo(we);
		} catch (SQLException ndfex) {
		    throw new NoDataFoundException(
		    		"\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
		    		ndfex.getMessage());
		}
		// Dispenser transactions are only written when a dispenser is linked. The distribution
		// point, department, function, cost center and wearer are loaded first because the
		// transaction builders read their codes and names.
		if (we.getGarmentDispenser() != null) //send disconnect to GD
		{
			genericLoadInfo(we.getDistributionPoint());
			genericLoadInfo(we.getDistributionPoint().getDepartment());
			if (we.getWearerFunction() != null)
				genericLoadInfo(we.getWearerFunction());
			genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
			
			genericLoadInfo(we.getWearer());
			// The wearer is put in the session because createGDTransactionsForDeleteOrDisconnect
			// reads it from the "wearer" session variable, not from the employment.
			setWearer(we.getWearer());
			createGDTransactionsForDeleteOrDisconnect(we, true);
			createGDTransactionsProductWearerInventory(we, true);
		}
		// The link is cleared whether or not a dispenser was linked.
		removeLink(id);
	}

	@Override
	public void removeLink(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		try {
			String sqlStatement =
				"update weareremployment_link set weareremployment_id = null, " +
				"SYSTEMUSER_ID = ? , TIMESTAMP = ? where weareremployment_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e1 ) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, boolean rag) 
		throws ServerArchipelException
	{
		// With no inventory, every matching unique item of the employment is selected.
		createGDTransactionsRagOrDisconnectUniqueItems(we, null, rag);
	}

	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, WearerInventory wi, boolean rag) 
		throws ServerArchipelException
	{
		createGDTransactionsRagOrDisconnectUniqueItems(we, wi, rag, null);
	}
	
	@Override
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, WearerInventory wi, boolean rag, UniqueItemNonPool ui) 
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
	  
		try {
			String sqlStatement = 
				"select a.primaryid, " +
				       "      c.lastissuedate, " +
				       "      p.code, " +
				       "      nvl(s.legacysizecode, s.code), " +
				       "      (select q.code " +
				       "         from qualitygrade q " +
				       "        where c.qualitygrade_id = q.qualitygrade_id), " +
				       "      a.washestotal, " +
				       "      (select su.secondaryid " +
				       "         from secondaryuniqueitem su " +
				       "        where a.uniqueitem_id = su.uniqueitem_id), " +
				       "a.customerowned, " +
				       "a.product_id " +
				"  from uniqueitem          a, " +
				"       uniqueitemnonpool   b, " +
				"       uniqueitemfixedinfo c, " +
				"       product             p, " +
				"       sizedefinition      s " +
				"where b.uniqueitem_id = a.uniqueitem_id " +
				"  and c.uniqueitem_id = a.uniqueitem_id " +
				"  and a.status_id in (select status.status_id " +
				"                       from status " +
				"                      where status.code in (?, ?) " +
				"                        and status.statustype = ?) " +
				"  and a.product_id = p.product_id " +
				"  and a.sizedefinition_id = s.sizedefinition_id" +
				(wi == null ? "   and b.weareremployment_id = ?" :
				" and b.wearerinventory_id = ? ") +
				(ui == null ? "" : " and b.uniqueitem_id = ?");

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setString(i++, "30");
			stmt.setString(i++, "20");
			stmt.setString(i++, "UI");
			// The binds must follow the placeholder order of this statement: two status codes,
			// then the status type, then the employment or inventory id, then the unique item id
			// if one was given.
			stmt.setLong(i++, (wi == null ? we.getID() : wi.getID()));
			if (ui != null) {
				stmt.setLong(i++, ui.getID());
			}
			rs = stmt.executeQuery();

			GDTransaction gdt;
			Wearer wearer = getSessionVariable("wearer", we.getWearer());
			BusinessUnit bu;
			while(rs.next()) 
			{
				gdt = new GDTransaction();
				// The business unit is resolved per product, from column 9, so items of one wearer
				// may get different business units.
				long buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(9));
				bu = new BusinessUnit(buID);
				gdt.setBusinessUnit(bu);
				gdt.setCustomer(wearer.getCustomer());
				// Type 22 is written when rag is true, and 23 otherwise.
				gdt.setGdTransactionType(rag ? 22 : 23);
				gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				// The previous dispenser's code is used, since the items are leaving that
				// dispenser.
				gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
				gdt.setWearerNumber(wearer.getWearerNumber());
				gdt.setPrimaryID(rs.getString(1));
				gdt.setLastIssueDate(rs.getDate(2));
				gdt.setProductCode(rs.getString(3));
				gdt.setSizeCode(rs.getString(4));
				gdt.setGradeCode(rs.getString(5));
				gdt.setNumberOfWashings(rs.getLong(6));
				gdt.setDummyForPool(wearer.isDummyForPool());
				gdt.setSecondaryID(rs.getString(7));
				// Only the exact value "Y" counts as customer owned. Null or any other value gives
				// false.
				gdt.setCustomerOwned("Y".equals(rs.getString(8)));
				gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
				genericCreate(gdt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}
	
	@Override
	public void createGDTransactionsForDeleteOrDisconnect(WearerEmployment we, boolean delete) 
		throws ServerArchipelException
	{
		// The previous dispenser is loaded first because its code is read below.
		genericLoadInfo(we.getPrevGarmentDispenser());
		GDTransaction gdt = new GDTransaction();
		Wearer wearer = (Wearer) getSessionVariable("wearer");
		gdt.setCustomer(wearer.getCustomer());
		// The customer's default business unit is used when set, otherwise the session's current
		// one.
		gdt.setBusinessUnit((wearer.getCustomer().getDefaultBU() != null) ? wearer.getCustomer().getDefaultBU() : getSession().getCurrentBusinessUnit());
		// Type 12 is written for delete and 13 for disconnect.
		gdt.setGdTransactionType(delete ? 12 : 13); 
		gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
		gdt.setStatus(getStatusNewGD());
		gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
		gdt.setWearerNumber(wearer.getWearerNumber());
		gdt.setWearerName(wearer.getFullName());
		gdt.setWearerDateActive(wearer.getDateActive());
		gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
		gdt.setCardNumber(we.getPrevCardNumber());
		gdt.setSex(String.valueOf(wearer.getSex()));
		gdt.setMyGender(wearer.getMyGender());
		if (we.getWearerFunction() != null)
		{
			// The export code wins unless it is null or empty, in which case the plain function
			// code is used. The same rule is applied in the insert and change builders.
			if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
				gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
			} else {
				gdt.setFunctionCode(we.getWearerFunction().getCode());
			}
		}
		gdt.setWearerDateInactive(wearer.getDateInactive());
		gdt.setCredit(we.getPrevDispenseCredit());
		gdt.setWearerFirstName(wearer.getFirstName());
		gdt.setDummyForPool(wearer.isDummyForPool());
		// The current dispenser, if any, is sent as the old dispenser code next to the previous
		// dispenser's code.
		if (we.getGarmentDispenser() != null)
			gdt.setOldGDCode(we.getGarmentDispenser().getCode());
		if (wearer.getCustomerEmployeeNumber() != null)
			gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
		// The cost center is optional here. When the department or cost center is missing, no cost
		// center code is sent.
		if (we.getDistributionPoint().getDepartment() != null && 
			we.getDistributionPoint().getDepartment().getCostCenter() != null)
			gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
		genericCreate(gdt);
	}
	
	@Override
	public void createGDTransactionsForInsert(WearerEmployment we, boolean insert) 
		throws ServerArchipelException
	{
		GDTransaction gdt = new GDTransaction();
		long webUserId = 0;
		long webUserPlantId = 0;
		BusinessUnit webUserBu = null;
		Wearer wearer = getSessionVariable("wearer", we.getWearer());
		
		// Each step runs only if the one before gave a positive id: web user, then that user's
		// plant, then the plant's first business unit. If any step gives 0 or null, the customer's
		// default business unit is used.
		if (we.getWebUserID() > 0)
		{
			webUserId = we.getWebUserID();
		}
		
		if (webUserId > 0)
		{
			webUserPlantId = pdWebUser.getWEBUserPlantID(webUserId);
		}
		
		if (webUserPlantId > 0)
		{
			webUserBu = pdBusinessUnit.getFirstBusinessUnitOfPlant(webUserPlantId);
			
		}
		
		if (webUserBu != null)
		{
			gdt.setBusinessUnit(webUserBu);
		} else
		{
			BusinessUnit customerDefaultBU = wearer.getCustomer().getDefaultBU();
			// The default business unit is loaded before it is set on the transaction.
			pdBusinessUnit.loadInfo(customerDefaultBU);
			gdt.setBusinessUnit(customerDefaultBU);
		}
		
		GarmentDispenser gd = we.getGarmentDispenser();
		pdGarmentDispenser.loadInfo(gd);
		gdt.setCustomer(wearer.getCustomer());
		gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
		// Type 10 is written for insert and 14 otherwise.
		gdt.setGdTransactionType(insert ? 10 : 14);
		gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
		gdt.setStatus(getStatusNewGD());
		gdt.setGarmentDispenserCode(gd.getCode());
		gdt.setWearerNumber(wearer.getWearerNumber());
		gdt.setWearerName(wearer.getFullName());
		gdt.setWearerDateActive(wearer.getDateActive());
		gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
		// Insert and change use the current card number and credit, while delete and disconnect
		// use the previous ones.
		gdt.setCardNumber(we.getCardNumber());
		gdt.setSex(String.valueOf(wearer.getSex()));
		gdt.setMyGender(wearer.getMyGender());
		if (we.getWearerFunction() != null)
		{
			if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
				gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
			} else {
				gdt.setFunctionCode(we.getWearerFunction().getCode());
			}
		}
		gdt.setWearerDateInactive(wearer.getDateInactive());
		gdt.setCredit(we.getDispenseCredit());
		gdt.setWearerFirstName(wearer.getFirstName());
		gdt.setDummyForPool(wearer.isDummyForPool());
		if (wearer.getCustomerEmployeeNumber() != null)
			gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
		if (we.getDistributionPoint().getDepartment() != null && 
			we.getDistributionPoint().getDepartment().getCostCenter() != null)
		{
			// The cost center is loaded before its code is read.
			genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter()
			);
			gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
		}
		
		genericCreate(gdt);
	}
	
	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment we) 
		throws ServerArchipelException
	{
		createGDTransactionsIssueUniqueItems(we, null);
	}
	
	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment we, WearerInventory wi) 
		throws ServerArchipelException
	{
		createGDTransactionsIssueUniqueItems(we, wi, null);
	}
	
	@Override
	public void createGDTransactionsIssueUniqueItems(WearerEmployment we, WearerInventory wi, UniqueItemNonPool ui) 
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
       
		try {
			String sqlStatement = 
				"select a.primaryid, " +
				       "c.lastissuedate, " +
				       "p.code, " +
				       "nvl(s.legacysizecode, s.code), " +
				       "q.code, " +
				       "a.washestotal, " +
				       "su.secondaryid, " +
				       "a.customerowned, " +
				       "a.product_id " +
				       (wi  != null ? ", wi.personalizedgarment " : "") +
				"from uniqueitem a left outer join secondaryuniqueitem su on a.uniqueitem_id = su.uniqueitem_id ," + 
				"uniqueitemnonpool b, " +
				"uniqueitemfixedinfo c, " +
				"status, " +
				"product p," +
				"sizedefinition s, " +
				"qualitygrade q " +
				(wi  != null ? ", wearerinventory wi " : "") +
				"where b.uniqueitem_id = a.uniqueitem_id " +
				"and c.uniqueitem_id = a.uniqueitem_id " +
				"and a.status_id = status.status_id " +
				"and a.product_id = p.product_id " +	
				"and a.sizedefinition_id = s.sizedefinition_id " +
				"and c.qualitygrade_id = q.qualitygrade_id " +
				(wi  != null ? "and b.wearerinventory_id = wi.wearerinventory_id " : "") + 
				"and "
				+ (wi == null ? " b.weareremployment_id = ? " : " b.wearerinventory_id = ? ") +
				"and status.code in (?, ?) " + 
				(ui == null ? "" : " and b.uniqueitem_id = ?");
		
			stmt = con.prepareStatement(sqlStatement);
			// This statement puts the employment or inventory id placeholder before the status
			// codes, so the id is bound first here. The order differs from the rag/disconnect
			// query and must follow the SQL text.
			stmt.setLong(1, (wi == null ? we.getID() : wi.getID()));
			stmt.setString(2, "30");
			stmt.setString(3, "20");
			if (ui != null) {
				stmt.setLong(4, ui.getID());
			}
			rs = stmt.executeQuery();

			GDTransaction gdt;
			long buID;
			Wearer wearer = (Wearer) getSessionVariable("wearer"); 
			while(rs.next()) 
			{
				int idx=1;
				gdt = new GDTransaction();
				gdt.setCustomer(wearer.getCustomer());
				// Issued items always get type 20, whatever the inventory or item filter.
				gdt.setGdTransactionType(20); 
				gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
				gdt.setWearerNumber(wearer.getWearerNumber());
				gdt.setWearerName(wearer.getFullName());
				gdt.setPrimaryID(rs.getString(idx++));
				gdt.setLastIssueDate(rs.getDate(idx++));
				gdt.setProductCode(rs.getString(idx++));
				gdt.setSizeCode(rs.getString(idx++));
				gdt.setGradeCode(rs.getString(idx++));
				gdt.setNumberOfWashings(rs.getLong(idx++));
				gdt.setDummyForPool(wearer.isDummyForPool());
				gdt.setSecondaryID(rs.getString(idx++));
				gdt.setCustomerOwned("Y".equals(rs.getString(idx++)));
				buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(idx++));
				gdt.setBusinessUnit(new BusinessUnit(buID));
				// At this point idx is 10, which is the personalizedgarment column. That column
				// only exists when wi is non-null, so the wi check must stay first to avoid
				// reading a column that is not there.
				gdt.setPersonalizedItem(wi != null && "Y".equals(rs.getString(idx)));
				gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
				genericCreate(gdt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public void createGDTransactionsForChangeWearer(WearerEmployment we) throws ServerArchipelException {
		GDTransaction gdt = new GDTransaction();
		Wearer wearer = (Wearer) getSessionVariable("wearer");
		gdt.setCustomer(wearer.getCustomer());
		gdt.setBusinessUnit((wearer.getCustomer().getDefaultBU() != null) ? wearer.getCustomer().getDefaultBU() : getSession().getCurrentBusinessUnit());
		gdt.setGdTransactionType(11); 
		gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
		gdt.setStatus(getStatusNewGD());
		gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
		
		gdt.setWearerNumber(wearer.getWearerNumber());
		gdt.setWearerName(wearer.getFullName());
		gdt.setWearerDateActive(wearer.getDateActive());
		gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
		gdt.setCardNumber(we.getCardNumber());
		gdt.setSex(String.valueOf(wearer.getSex()));
		gdt.setMyGender(wearer.getMyGender());
		if (we.getWearerFunction() != null)
		{
			if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
				gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
			} else {
				gdt.setFunctionCode(we.getWearerFunction().getCode());
			}
		}
		gdt.setWearerDateInactive(wearer.getDateInactive());
		gdt.setCredit(we.getDispenseCredit());
		gdt.setWearerFirstName(wearer.getFirstName());
		gdt.setDummyForPool(wearer.isDummyForPool());
		// The old admin number is only sent when a previous number exists and differs from the
		// current one.
		if (wearer.getPrevCustomerEmployeeNumber() != null && !wearer.getPrevCustomerEmployeeNumber().equals(wearer.getCustomerEmployeeNumber()))
			gdt.setOldAdminNumber(wearer.getPrevCustomerEmployeeNumber());

		if (wearer.getCustomerEmployeeNumber() != null)
			gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
			
		// The previous dispenser's code is sent as the old one when there is a previous dispenser.
		if (we.getPrevGarmentDispenser() != null)
			gdt.setOldGDCode(we.getPrevGarmentDispenser().getCode()); 
		
		// The cost center is only loaded when its code is missing or empty. The chain from
		// distribution point to cost center must be non-null here.
		if (we.getDistributionPoint().getDepartment().getCostCenter().getCode() == null || "".equals(we.getDistributionPoint().getDepartment().getCostCenter().getCode()))
			genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
		gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
					
		genericCreate(gdt);
	}

}
