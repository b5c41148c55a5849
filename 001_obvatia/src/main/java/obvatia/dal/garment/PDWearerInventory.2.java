package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDWearerInvPrice pdWearerInvPrice;
	@Override
	public ArrayList<WearerInventory> getCollection (SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerInventory> al = null;
		long customerID = - 1;
		long depID = - 1;
		boolean loadDepartmentInfoInWearerEmployment = false;
		try {
			if (sc != null) {
				// The flag is removed from the criteria so that getSQLWhere below does not turn it
				// into a column condition. It also adds two trailing columns to the select list.
				if (sc.getAndRemoveCondition("loadDepartmentInfo") != null) {
					loadDepartmentInfoInWearerEmployment = true;
				}
			}
			String sqlSelect = "select WEARERINVENTORY.WEARERINVENTORY_ID, WEARERINVENTORY.WEAREREMPLOYMENT_ID, WEARERINVENTORY.PRODUCT_ID, WEARERINVENTORY.SIZEDEFINITION_ID,   " + 
			"WEARERINVENTORY.FINISHINGMETHOD_ID, WEARERINVENTORY.EMBLEMTEMPLATE_ID,  " + 
			"WEARERINVENTORY.SPECIALGRADE_ID, WEARERINVENTORY.MAXINVENTORY, WEARERINVENTORY.FREEOFCHARGEQTY, WEARERINVENTORY.CIRCINVENTORY, WEARERINVENTORY.CHANGESPERWEEK,  " + 
			"WEARERINVENTORY.SYSTEMUSER_ID, WEARERINVENTORY.TIMESTAMP, WEARERINVENTORY.MAXFREEOFCHARGE, WEARERINVENTORY.DATEACTIVE, WEARERINVENTORY.DATEINACTIVE, WEARERINVENTORY.SWINGSUITSTATUS, WEARERINVENTORY.SEASON_ID,  " + 
			"WEARERINVENTORY.RETURNEDQTY, WEARERINVENTORY.QTYTOBERETURNEDREPLACEMENT,WEARERINVENTORY.QTYTOBERETURNEDDECREASEMAX, WEARERINVENTORY.TEMPORARYRENTSTOPSTARTDATE," +
			"WEARERINVENTORY.TEMPORARYRENTSTOPENDDATE , " +
			"WEARERINVENTORY.REMARK,  " + 
			"WEARERINVENTORY.DISPENSECREDIT, WEARERINVENTORY.PERSONALIZEDGARMENT, WEARERINVENTORY.ISSUEDQUIT, WEARERINVENTORY.QTYTOBERETURNEDDECREASEFREE, " +
			"WEARERINVENTORY.RENTSTOPDEACTIVATEDBYITEM_ID,  " +
			"WEARERINVENTORY.TEMPORARYMAXINVENTORY " +
			(loadDepartmentInfoInWearerEmployment ? ", WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DEPARTMENT_ID " : "");
			String sqlFrom = " from WEARERINVENTORY ";
			String sqlWhere = null;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("customer");
				if (co != null) {
					customerID = ((Long)co.value).longValue();
					sqlFrom += " join WEAREREMPLOYMENT on WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID  join WEARER on WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID ";
					sqlWhere = " where WEARER.CUSTOMER_ID = ? ";
				}
				co = sc.getAndRemoveCondition("department");
				if (co != null) {
					depID = ((Long)co.value).longValue();
					// This appends to sqlWhere without checking for null. Its " and ..." only
					// forms valid SQL when the customer condition already opened the WHERE clause.
					sqlWhere = sqlWhere + " and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? ";
				}
				// The department filter and the extra selected columns both refer to
				// DISTRIBUTIONPOINT, so the join is added when either is requested. The join goes
				// through WEAREREMPLOYMENT, which is only joined by the customer condition.
				if (depID > -1  || loadDepartmentInfoInWearerEmployment) {
					sqlFrom += " join DISTRIBUTIONPOINT on DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID ";
				}
				// These flags only add SQL text and bind no parameter. Like the department filter,
				// they assume the WHERE clause is already open.
				if (sc.getAndRemoveCondition("totalcircInventory") != null) sqlWhere = sqlWhere + " and WEARERINVENTORY.CIRCINVENTORY + WEARERINVENTORY.FREEOFCHARGEQTY > 0 ";
				if (sc.getAndRemoveCondition("totalmaxInventory") != null) sqlWhere = sqlWhere + " and WEARERINVENTORY.MAXINVENTORY + WEARERINVENTORY.MAXFREEOFCHARGE > 0 ";
			}
			String sqlFromSelectionCriteria = getSQLWhere(sc);
			if (sqlFromSelectionCriteria != null) {
				if (sqlWhere != null) sqlWhere = sqlWhere + " and " + sqlFromSelectionCriteria;
					else sqlWhere = " where " + sqlFromSelectionCriteria;
			}
			// Parameters are bound by position in the order their placeholders were appended:
			// customer first, then department, then whatever getSQLWhere produced. Adding a new
			// condition means keeping both this bind order and the SQL text order in step.
			stmt = con.prepareStatement(sqlSelect + sqlFrom + (sqlWhere != null ? sqlWhere : ""));
			int idx = 1;	
			if (customerID > -1) {
				stmt.setLong(idx++, customerID);
			}
			if (depID > -1) {
				stmt.setLong(idx++, depID);
			}
			if (sqlFromSelectionCriteria != null) doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint. The list still grows to hold every row.
			al = new ArrayList<WearerInventory>(rs.getFetchSize());
			while (rs.next()) {
				// Columns are read strictly by position in the select order. The two optional
				// department columns come last, so they are read only when loadDepartmentInfo was
				// requested.
				int index = 1;
				long id = rs.getLong(index ++);
				WearerInventory wearerinventory = new WearerInventory(id);
				wearerinventory.setDbFlag('X');
				wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(index++)));
				wearerinventory.setProduct(new Product(rs.getLong(index++)));
				wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				id = rs.getLong(index ++);
				// A zero id stands for no emblem template. getLong returns 0 for SQL NULL, so NULL
				// and an explicit 0 are treated alike.
				if (id == 0) {
					wearerinventory.setEmblemTemplate(null);
				} else {
					wearerinventory.setEmblemTemplate(new EmblemTemplate(id));
				}
				id = rs.getLong(index ++);
				if (id == 0) {
					wearerinventory.setSpecialGrade(null);
				} else {
					wearerinventory.setSpecialGrade(new QualityGrade(id));
				}				
				wearerinventory.setMaxInventory(rs.getInt(index ++));
				wearerinventory.setFreeOfChargeQty(rs.getInt(index ++));
				wearerinventory.setCircInventory(rs.getInt(index ++));
				wearerinventory.setChangesPerWeek(rs.getShort(index ++));
				wearerinventory.setSystemUserID(rs.getLong(index ++));
				wearerinventory.setTimestamp(rs.getTimestamp(index ++));
				wearerinventory.setMaxFreeOfCharge(rs.getInt(index ++));
				wearerinventory.setDateActive(rs.getDate(index ++));
				wearerinventory.setDateInActive(rs.getDate(index ++));
				wearerinventory.setSwingSuitStatus(rs.getShort(index ++));
				id = rs.getLong(index ++);
				if (id == 0) {
					wearerinventory.setSeason(null);
				} else {
					wearerinventory.setSeason(new Season(id));
				}
				wearerinventory.setReturnedQty(rs.getInt(index ++));
				wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(index ++));
				wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(index ++));
				wearerinventory.setTemporaryRentStopStartDate(rs.getDate(index ++));
				wearerinventory.setTemporaryRentStopEndDate(rs.getDate(index ++));
				wearerinventory.setRemark(rs.getString(index ++));
				wearerinventory.setDispenseCredit(rs.getInt(index ++));
				wearerinventory.setPersonalizedGarment("Y".equals(rs.getString(index ++)));
				wearerinventory.setIssuedQuit(rs.getLong(index ++));
				wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(index ++));
				wearerinventory.setRentStopDeactivatedByItemID(rs.getInt(index ++));
				wearerinventory.setTemporaryMaxInventory(rs.getInt(index ++));
				
				// The employment was built above from its id only. Here it gets a distribution
				// point and department holding ids alone, e.g. point 17 in department 4.
				if (loadDepartmentInfoInWearerEmployment) {
					wearerinventory.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(index ++)));
					wearerinventory.getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(index ++)));
				}
			    genericLoadInfo(wearerinventory.getProduct());
			    genericLoadInfo(wearerinventory.getSizeDefinition());
			    genericLoadInfo(wearerinventory.getFinishingMethod());
			    if (wearerinventory.getSpecialGrade() != null) genericLoadInfo(wearerinventory.getSpecialGrade());
			    if (wearerinventory.getEmblemTemplate() != null) genericLoadInfo(wearerinventory.getEmblemTemplate());
			    if (wearerinventory.getSeason() != null) {
				    genericLoadInfo(wearerinventory.getSeason());
				    genericLoadInfo(wearerinventory.getSeason().getSeasonType());
			    }
		    	// The price comes either from the customer's product price list or from the
		    	// inventory's own price rows. Only the second path fills the default prices.
		    	if (takePriceFromWearerFunction(wearerinventory)) {
			    	wearerinventory.setActualPrice(getPriceFromPLPC(wearerinventory));
		    	} else {
			    	wearerinventory.setDefaultPrices(genericLoadAll(wearerinventory.getID(), WearerInvPrice.class));
			    	wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(wearerinventory.getID()));
		    	}
			    wearerinventory.setAllModifications(loadAllModifications(wearerinventory.getID()));
			    wearerinventory.setNumberOfSubstitutes(getNumberOfSubstitutesForWearerInventory(wearerinventory.getID()));
			    al.add(wearerinventory);
			}
		}
		catch (SQLException e) { 
			ExceptionHandlerServer.handle(e); 
		}
		finally { 
			DbUtils.close(rs,stmt);	
		}
		// Stays null if the statement failed and ExceptionHandlerServer.handle returned without
		// throwing. Callers then get null, not an empty list.
		return al;
	}
	@Override
	public void load (WearerInventory po) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			WearerInventory wearerinventory = (WearerInventory) po;
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, wearerinventory.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as a SQLException carrying the NO_DATA_FOUND code, so it
			// goes through the same handler as database errors.
			if (! rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Columns are read by fixed position from LOAD. Reordering that statement shifts every
			// index below.
			wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
			wearerinventory.setProduct(new Product(rs.getLong(3)));
			wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
			wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
			if (rs.getLong(6) == 0) {
				wearerinventory.setEmblemTemplate(null);
			} else wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));
			long id = rs.getLong(7);
			// Unlike the emblem and season columns, this uses wasNull. A stored 0 therefore still
			// yields a QualityGrade with id 0.
			if (rs.wasNull()) wearerinventory.setSpecialGrade(null);
				else wearerinventory.setSpecialGrade(new QualityGrade(id));
			wearerinventory.setMaxInventory(rs.getInt(8));
			wearerinventory.setFreeOfChargeQty(rs.getInt(9));
			wearerinventory.setCircInventory(rs.getInt(10));
			wearerinventory.setChangesPerWeek(rs.getInt(11));
			wearerinventory.setSystemUserID(rs.getLong(12));
			wearerinventory.setTimestamp(rs.getTimestamp(13));
			wearerinventory.setMaxFreeOfCharge(rs.getInt(14));
			wearerinventory.setDateActive(rs.getDate(15));
			wearerinventory.setDateInActive(rs.getDate(16));		
			wearerinventory.setSwingSuitStatus(rs.getShort(17));
			if (rs.getLong(18) == 0) wearerinventory.setSeason(null);
				else wearerinventory.setSeason(new Season(rs.getLong(18)));
			wearerinventory.setReturnedQty(rs.getInt(19));
			wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(20));
			wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(21));
			wearerinventory.setTemporaryRentStopStartDate(rs.getDate(22));
			wearerinventory.setTemporaryRentStopEndDate(rs.getDate(23));
			wearerinventory.setRemark(rs.getString(24));
			wearerinventory.setDispenseCredit(rs.getInt(25));
			wearerinventory.setPersonalizedGarment("Y".equals(rs.getString(26)));
			wearerinventory.setLossChargeDate(rs.getDate(27));
			id = rs.getLong(28);
			// Only positive ids link an invoice line. Zero and NULL both clear it.
			if (id > 0) wearerinventory.setLossChargeInvoiceLine(new InvoiceLineProduct(id));
				else wearerinventory.setLossChargeInvoiceLine(null);
			wearerinventory.setIssuedQuit(rs.getLong(29));
			wearerinventory.setSelectFlagReturn(rs.getInt(30));

			long idContractPurchaseOrder = rs.getLong(31);
			if (rs.wasNull()) wearerinventory.setContractPurchaseOrder(null);
				else wearerinventory.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPurchaseOrder));
			long idContractPurchaseOrderLine = rs.getLong(32);
			if (rs.wasNull()) wearerinventory.setContractPurchaseOrderLine(null);
				else wearerinventory.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPurchaseOrderLine));
			id = rs.getLong(33);
			if (!rs.wasNull()) wearerinventory.setWearerInvoiceCategory(new WearerInvoiceCategory(id));
			else wearerinventory.setWearerInvoiceCategory(null);
			int oldValue = rs.getInt(34);
			// -1 marks that no earlier maximum was recorded, as distinct from a real previous
			// value of 0.
			if (!rs.wasNull()) wearerinventory.setOldMaxInventory(oldValue);
			else wearerinventory.setOldMaxInventory(-1);
			oldValue = rs.getInt(35);
			if (!rs.wasNull()) wearerinventory.setOldChangesPerWeek(oldValue);
			else wearerinventory.setOldChangesPerWeek(-1);
			wearerinventory.setReplStillToBeCharged(rs.getString(36));
			wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(37));
			wearerinventory.setRentStopDeactivatedByItemID(rs.getInt(38));
			wearerinventory.setTemporaryMaxInventory(rs.getInt(39));
			// Modifications and the replacement work order are loaded before loadDetails, which
			// adds the referenced product, price and credit data.
			wearerinventory.setAllModifications(loadAllModifications(wearerinventory.getID()));
			wearerinventory.setWorkOrder(getReplacementWorkOrder(wearerinventory.getID()));
			loadDetails (wearerinventory); 
		}
		catch (SQLException sqle) { 
			ExceptionHandlerServer.handle(sqle); 
		}
		finally { 
			DbUtils.close(rs, stmt);	
		}
	}
	@Override
	public long getCustomerIDFromWearerInventory(long wiID) throws ServerArchipelException {
		// Returns -1 when no row matches the id, or when the handler swallows an error.
		long customerID = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"  select w.customer_id"
				+"     from weareremployment we, wearer w, wearerinventory wi"
				+"    where we.wearer_id = w.wearer_id"
				+"      and wi.weareremployment_id = we.weareremployment_id"
				+"      and wi.wearerinventory_id = ? ";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, wiID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerID = rs.getLong(1);
			}
		}
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return customerID;
	}
	/**
	 * Loads whether the product, size and finishing method are defined for the customer.
	 * @param po the wearer inventory
	 * @param custID the customer
	 */
	@Override
	public void loadDetailForPLPCDefined(PersistentObject po, long custID) throws ServerArchipelException {
		// Each check depends on the previous one. A size counts as defined only if the product is,
		// and a finishing method only if the size is. Once a step fails, the next is marked
		// undefined without querying.
		WearerInventory wearerinventory = (WearerInventory)po;
		pdProduct.loadProductDefined(wearerinventory.getProduct(), custID);
		if (! wearerinventory.getProduct().isProductDefined()) {
			wearerinventory.getSizeDefinition().setProductSizeDefined(false);
		} else {
			pdSizeDefinition.loadProductSizeDefined(wearerinventory.getSizeDefinition(), custID, wearerinventory.getProduct().getID());
		}
		if (! wearerinventory.getSizeDefinition().isProductSizeDefined()) {
			wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(false);
		} else {
			pdFinishingMethod.loadProductSizeFMDefined(wearerinventory.getFinishingMethod(), custID, wearerinventory.getProduct().getID(),
					wearerinventory.getSizeDefinition().getID());
		}
	}	
	@Override
	public void loadDetails(WearerInventory po) throws ServerArchipelException {
		WearerInventory wearerinventory = (WearerInventory)po;
		genericLoadInfo(wearerinventory.getProduct());
		genericLoadInfo(wearerinventory.getSizeDefinition());
		genericLoadInfo(wearerinventory.getFinishingMethod());
		if (wearerinventory.getWearerInvoiceCategory() != null) {
			genericLoad(wearerinventory.getWearerInvoiceCategory());	
		}

	    // Only the price-list path sets a price here. Otherwise the actual price is left as it
	    // was.
	    if (takePriceFromWearerFunction(wearerinventory)) {
	    	wearerinventory.setActualPrice(getPriceFromPLPC(wearerinventory));
	    }     
		wearerinventory.setAllWearerInventoryCredits(loadAllWearerInventoryCredits(wearerinventory.getID()));
		wearerinventory.setNumberOfSubstitutes(getNumberOfSubstitutesForWearerInventory(wearerinventory.getID()));
		if (wearerinventory.getContractPurchaseOrder() != null) {
			genericLoadInfo(wearerinventory.getContractPurchaseOrder());
		}
		if (wearerinventory.getContractPurchaseOrderLine() != null) {
			genericLoadInfo(wearerinventory.getContractPurchaseOrderLine());
		}
	}
	/**
	 * create and store share one routine and differ only in the flag. The wearer employment id is
	 * passed as the parent key, so the employment must already be set.
	 */
	@Override
	public long create (PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception {
		return createOrStore(stmt, po.getWearerEmployment().getID(), po, sysUserID, true);
	}
	@Override
	public void store (PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception {
		createOrStore(stmt, po.getWearerEmployment().getID(), po, sysUserID, false);
	}
}
