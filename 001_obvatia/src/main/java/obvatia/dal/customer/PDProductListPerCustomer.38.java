package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
implements IPDProductListPerCustomer {

	@Override
	public void removeProductDeliveryDaysWhenNotInCustomerDeliveryDays(long custID, int tom)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		PreparedStatement stmtRemove = null;
		ResultSet rs = null;
		try{
			stmtRemove = con.prepareStatement("delete from PRODUCTDELIVERYDAY  where PRODUCTLISTPERCUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE = ?");
			String sqlStatement = "select  PDD.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
					"                PDD.DAY_ID,\r\n" + 
					"                PDD.DELIVERYTYPE\r\n" + 
					"  from PRODUCTDELIVERYDAY PDD, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P\r\n" + 
					" where PLPC.PRODUCTLISTPERCUSTOMER_ID = PDD.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
					"   and PLPC.CUSTOMER_ID = ?\r\n" + 
					"   and P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
					"   and P.TYPEOFMERCHANDISE = ?\r\n" + 
					"   and not exists (select CDD.DAY_ID\r\n" + 
					"          from CUSTOMERDELIVERYDAY CDD\r\n" + 
					"         where CDD.TYPEOFMERCHADISE = P.TYPEOFMERCHANDISE\r\n" + 
					"           and CDD.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
					"           and CDD.DAY_ID = PDD.DAY_ID)";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			stmt.setInt(2, tom);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// DELIVERYTYPE is taken as its first character only, so the delete matches on that
				// single character.
				char delType = rs.getString(3).charAt(0);
				stmtRemove.setLong(1, rs.getLong(1));				
				// DAY_ID is read as a byte, so day ids are expected to fit in -128..127.
				stmtRemove.setLong(2, rs.getByte(2));			
				stmtRemove.setString(3, String.valueOf(delType));
				// Rows are deleted one by one while the select result set is still open, inside
				// the caller's transaction.
				stmtRemove.executeUpdate();				
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtRemove);
		}
	}

	@Override
	public boolean existsAnotherFinMethodForInvWashBasedOnSoil(long custID, long prodID, long sizeID, long finMethID, Date startDate, Date endDate, long plpcID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean exists  = false;
		try{
			sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.productlistpercustomer_id \n"  +
				"from productlistpercustomer plpc \n"+
				"where plpc.customer_id = ? \n"+
				"      and plpc.product_id = ? \n"+
				"      and plpc.sizedefinition_id = ? \n"+
				"      and plpc.finishingmethod_id <> ? \n"+
				"      and plpc.dateactive < ? \n"+
				"      and plpc.dateinactive > ? \n"+
				"      and plpc.productlistpercustomer_id <> ? \n"+
				"      and plpc.invwashbasedonsoil = 'Y' " ; 
			stmt =con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, custID);
			stmt.setLong(idx++, prodID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finMethID);
			// The bind order is crossed on purpose: DATEACTIVE < endDate and DATEINACTIVE >
			// startDate selects rows whose period overlaps the given one.
			stmt.setDate(idx++, endDate);
			stmt.setDate(idx++, startDate);
			stmt.setLong(idx++, plpcID);
			rs = stmt.executeQuery();
			exists  = rs.next();
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);			
		}
		return exists;
	}

	@Override
	public boolean getPLPCCustomerRelated(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean custRel = false;
		try{
			sqlStatement = "SELECT /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PLPC.CUSTOMERRELATED , SZ.CODE FROM PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SZ" +
			" WHERE PLPC.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND PLPC.CUSTOMER_ID = ? AND PLPC.PRODUCT_ID = ? AND PLPC.FINISHINGMETHOD_ID = ? AND (SZ.SIZEDEFINITION_ID = ? OR SZ.CODE = '*')" +
			" AND PLPC.DATEACTIVE<= SYSDATE AND PLPC.DATEINACTIVE > SYSDATE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, finishingMethodID);
			stmt.setLong(4, sizeDefinitionID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Rows are read until a non-'*' size row is found; if only the '*' row matches,
				// its flag is the one returned. With no row at all the result is false.
				custRel = "Y".equals(rs.getString(1));		
				// a row for the exact size wins over the '*' size row
				if(!"*".equals(rs.getString(2))){
					break;
				}
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);			
		}
		return custRel;
	}

	@Override
	public String getSortAddressPerCustProdSizeFmForOutscanScreen(long businessUnitID, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ret = null ;

		try{
			String sqlStatement = " select sapc.sortaddress\n" + 
					"  from sortaddressperprodpercust sapc,\n" + 
					"      businessunit bu,\n" + 
					" (select sd.sizedefinition_id sizestarID from sizedefinition sd where sd.code = '*')\n" +
					" where sapc.productlistpercustomer_id = F_GetIDColumnFromActivePLPC("+
					"?, ?, ?, ?, sizestarID, ?, 0)\n"+
					"       and bu.plant_id = sapc.plant_id\n"+		
					"       and bu.businessunit_id= ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			// Today's date from the application server clock, not SYSDATE of the database.
			stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(idx++, businessUnitID);
			rs = stmt.executeQuery();
			if(rs.next()){

				ret =  rs.getString(1);
			}

		}
		catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return ret;
	}


	@Override
	public boolean isPLPCCodeUniquely(Date date, long customerID,
			long productID, long sizeDefinitionID, long finishingMethodID)
					throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isCodeUniquely = false;
		try{
			String sqlStatement = "SELECT /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ CODEUNIQUELY FROM PRODUCTLISTPERCUSTOMER WHERE" +
					" CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? AND FINISHINGMETHOD_ID = ? AND DATEACTIVE <= ? AND DATEINACTIVE >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			stmt.setDate(5, date);
			stmt.setDate(6, date);	
			rs = stmt.executeQuery();
			if(rs.next()){
				isCodeUniquely = "Y".equals(rs.getString(1));		
			}
		}
		catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return isCodeUniquely ;
	}

	@Override
	public int getSpecificPutUpTypeByPLPC(Date date, long customerID, long productID, long sizeDefinitionID
			, long finishingMethodID) throws ServerArchipelException{
		
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(date, customerID, productID, sizeDefinitionID,
				finishingMethodID);
		return getSpecificPutUpTypeByPLPC(plpc, productID);
	}

	/**
	 * @param plpc If <> null and <> 0 returns the value of the <code>plpc.getSpecificPutUpType()</code>.
	 * @return If <code>plpc</code> == null or <code>plpc.getSpecificPutUpType()</code> == 0 returns  
	 * the put-up type from the plant product settings of the current business unit's plant,
	 * falling back to the put-up type of the product.
	 */
	@Override
	public int getSpecificPutUpTypeByPLPC(ProductListPerCustomer plpc, long productID) throws ServerArchipelException{
		
		// A specific put-up type of 0 on the PLPC means not set, so the plant or product value is
		// used.
		if(plpc != null && plpc.getSpecificPutUpType() != 0){
			return plpc.getSpecificPutUpType();
		}
		return getSpecificPutUpTypeByProductID(productID);
	}

	@Override
	public int getSpecificPutUpTypeByProductID(long productID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantProductSettings ps = null;
		int putUpType = 0;
		try{
			String sqlStatement = "select PS.PUTUPTYPE, P.PUTUPTYPE\r\n" + 
					"  from PRODUCT P\r\n" + 
					"  left outer join PLANTPRODUCTSETTINGS PS\r\n" + 
					"    on PS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"   and PS.PLANT_ID = ?\r\n" + 
					" where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			if(rs.next()){
				putUpType = rs.getInt(1);
				//null check
				if(rs.wasNull()){
					putUpType = -1;
				}
				// wasNull still reflects the getInt(1) call here, since no column was read in
				// between.
				if(rs.wasNull() || putUpType == 0){
					//if setting for the plant is not defined
					return rs.getInt(2);
				}
			}
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return putUpType;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerWithMaxImageCare(Date date, long customerID,
			long productID, long sizeDefinitionID)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean isPlpcSizeStar = false;
		boolean isPLPCEndDatedAsCustomerInactive = false;
		try {
			// first pass looks for active rows, second pass ignores the inactive date
			for (int j=0; j < 2; j++) {
				isPlpcSizeStar = false;
				sqlStatement = getSqlStatementForPLPCWithMaxImageCare(isPLPCEndDatedAsCustomerInactive);

				stmt =con.prepareStatement(sqlStatement);
				stmt = bindDataIntoStatement(date, customerID, productID, sizeDefinitionID, stmt, isPLPCEndDatedAsCustomerInactive);
				rs = stmt.executeQuery();
				boolean hasNext = rs.next();
				if (!hasNext) {
					isPlpcSizeStar = true;
					DbUtils.close(rs, stmt);
					stmt =con.prepareStatement(sqlStatement);
					stmt = bindDataIntoStatement(date, customerID, productID, getSpecialSizeID(), stmt, isPLPCEndDatedAsCustomerInactive);
					rs = stmt.executeQuery();
				}
				// hasNext is checked first so rs.next() is only called on the '*' size result set;
				// calling it on the exact-size set again would skip the row already positioned on.
				if (hasNext || rs.next()) {
					break;
				}
				// Both passes found nothing for either size, so no row exists even ignoring the
				// end date.
				if(isPLPCEndDatedAsCustomerInactive){
					return null;
				}
				isPLPCEndDatedAsCustomerInactive = true;
				DbUtils.close(rs, stmt);
			}
			
			// Reached only after break, so rs is positioned on the first row, which is the one
			// with the latest DATEACTIVE among those at maximum IMAGECARE.
			int i = 1;
			ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(i++));
			plpc.setImageCare(rs.getInt(i++));
			plpc.setFinishingMethod(new FinishingMethod(rs.getLong(i)));
			plpc.setCustomerID(customerID);
			plpc.setCustomer(new Customer(customerID));
			plpc.setProduct(new Product(productID));
			// Records which size actually matched, so delivery days are loaded for the '*' size
			// when the fallback was used.
			plpc.setSizeDefinition(new SizeDefinition(isPlpcSizeStar ? getSpecialSizeID() : sizeDefinitionID));
			plpc.setDeliveryDays(loadActiveDeliveryDays(Transaction.getConnection(), plpc.getID(), date, customerID, productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			return plpc;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	 private PreparedStatement bindDataIntoStatement(Date date, long customerID,
	 		long productID, long sizeDefinitionID,
			PreparedStatement stmt, boolean isPLPCEndDatedAsCustomerInactive)
			throws SQLException {
		int index = 1;
		 // The statement repeats its product/size/customer/date binds twice, once for the outer
		 // query and once for the MAX(IMAGECARE) subquery, so the loop runs exactly twice in that
		 // same order.
		 for (int i=0; i < 2; i++) {
		 	stmt.setLong(index++, productID); 
		 	stmt.setLong(index++, sizeDefinitionID);
		 	stmt.setLong(index++, customerID);
		 	stmt.setDate(index++, date);
		 	// The DATEINACTIVE bind is skipped when the statement was built without that
		 	// condition; the two methods must agree on this flag or the parameter count will not
		 	// match.
		 	if (!isPLPCEndDatedAsCustomerInactive)
		 		stmt.setDate(index++, date);
		 }
		return stmt;
	}

	private String getSqlStatementForPLPCWithMaxImageCare(boolean isPLPCEndDatedAsCustomerInactive){
		String sqlStatement = " SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.IMAGECARE, PLPC.FINISHINGMETHOD_ID\n" +
		"FROM PRODUCTLISTPERCUSTOMER PLPC\n" +
		"WHERE PLPC.PRODUCT_ID = ? \n" +
		"AND PLPC.SIZEDEFINITION_ID = ? \n" +
		"AND PLPC.CUSTOMER_ID = ? \n" +
		"AND PLPC.DATEACTIVE <= ?  \n" +
		(isPLPCEndDatedAsCustomerInactive ? "" :
			"AND PLPC.DATEINACTIVE >= ?  \n") +
			"AND PLPC.IMAGECARE = (SELECT MAX(PLPC2.IMAGECARE)\n" +
			"                      FROM PRODUCTLISTPERCUSTOMER PLPC2\n" +
			"                      WHERE PLPC2.PRODUCT_ID = ? \n" +
			"                      AND PLPC2.SIZEDEFINITION_ID = ? \n" +
			"                      AND PLPC2.CUSTOMER_ID = ? \n" +
			"                      AND PLPC2.DATEACTIVE <= ?  \n" +
			(isPLPCEndDatedAsCustomerInactive ? "" : " AND PLPC2.DATEINACTIVE >= ? ") +
			") ";
		sqlStatement += " ORDER BY DATEACTIVE desc"; 
		return sqlStatement;
	}
	
	@Override
	public PersistentObject getPLPCForNonPoolItem(long uiID, long productID,
			long sizeDefinitionID, long finishingMethodID)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		long ret = 0;
		try{
			String sqlStatement = "SELECT plpc.productlistpercustomer_id, " +
					"plpc.treatmentcheckscheme_id " +
					"FROM uniqueitemnonpool uinp, " +
					"productlistpercustomer plpc, " +
					"wearer w, " +
					"weareremployment we " +
					"WHERE plpc.customer_id = w.customer_id " +
					"AND w.wearer_id = we.wearer_id " +
					"AND we.weareremployment_id = uinp.weareremployment_id " +
					"AND uinp.uniqueitem_id = ? " +
					"AND plpc.product_id = ? " +
					"AND plpc.sizedefinition_id = ? " +
					"AND plpc.finishingmethod_id = ? " +
					"AND plpc.dateactive <= ? " +
					"AND ? <= plpc.dateinactive" + 
					" order by plpc.dateactive desc";
			stmt = con.prepareStatement(sqlStatement);
			java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
			stmt.setLong(1, uiID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			stmt.setDate(5, currentDate);	
			stmt.setDate(6, currentDate);	
			rs = stmt.executeQuery();
			// Falls back to the '*' size row when no row matches the exact size; the same
			// statement is rebound with only the size changed.
			if(!rs.next()){
				rs.close();
				stmt.setLong(1, uiID);
				stmt.setLong(2, productID);
				stmt.setLong(3, getSpecialSizeID());
				stmt.setLong(4, finishingMethodID);
				stmt.setDate(5, currentDate);	
				stmt.setDate(6, currentDate);	
				rs = stmt.executeQuery();
				if(rs.next()){
					plpc = new ProductListPerCustomer(rs.getLong(1));
					long treatmentCheckSchemeID = rs.getLong(2);
					// A null TREATMENTCHECKSCHEME_ID leaves the scheme unset rather than setting
					// id 0.
					if (!rs.wasNull()) {
						plpc.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
					}
				}
			}else{
				plpc = new ProductListPerCustomer(rs.getLong(1));
				long treatmentCheckSchemeID = rs.getLong(2);
				if (!rs.wasNull()) {
					plpc.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
				}
			}
		}
		catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}

	@Override
	public Date getStartDateForNextActivePlpc(long customerID, long productID,
			long sizeDefinitionID, long finishingMethodId, Date date)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date minDateActive = null;

		try{
			String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ \t\t\t\t" +
					"min(PLPC.DATEACTIVE) \t " +
					"from PRODUCTLISTPERCUSTOMER PLPC  " +
					"where PLPC.CUSTOMER_ID = ? \t \t" +
					"and PLPC.PRODUCT_ID = ? \t\t" +
					"and PLPC.SIZEDEFINITION_ID = ? \t\t" +
					"and PLPC.FINISHINGMETHOD_ID = ? \t\t" +
					"and PLPC.DATEACTIVE > ? " ;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);		
			stmt.setLong(idx++, productID);			
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodId);
			stmt.setDate(idx++, date);
			rs = stmt.executeQuery();
			if(rs.next()){
				// MIN returns one row even with no match, giving null when no later PLPC exists.
				minDateActive = rs.getDate(1);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return minDateActive;
	}

	@Override
	public ArrayList getCollectionForProductConversion(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodId, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try{
			ProductListPerCustomer plpc = null;
			String sqlStatement = "SELECT (case when s.code = '*' then 0 else 1 end), plpc.productlistpercustomer_id, fm.code, S.CODE \n" +
			"FROM productlistpercustomer plpc, finishingmethod fm, sizedefinition s \n" +
			"WHERE plpc.customer_id = ? \n" +
			"      and plpc.product_id = ? \n"+
			(sizeDefinitionID > 0 ? " and plpc.sizedefinition_id = ? \n" : "") +
			(finishingMethodId > 0 ? " and plpc.finishingmethod_id = ? \n" : "") +
			"      and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
			"      and plpc.sizedefinition_id = s.sizedefinition_id \n" +
			"      and plpc.dateactive <= ? \n" +
			"      and plpc.dateinactive > ? \n" +
			"ORDER BY 1 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);		
			stmt.setLong(idx++, productID);
			if(sizeDefinitionID > 0){
				stmt.setLong(idx++, sizeDefinitionID);
			}
			if(finishingMethodId > 0){
				stmt.setLong(idx++, finishingMethodId);
			}
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			rs = stmt.executeQuery();
			// The list capacity is only a hint taken from the fetch size, not the row count.
			data = new ArrayList(rs.getFetchSize());
			while(rs.next()){
				idx = 1;
				idx++;//first column is always 0 or 1 and is only used for the ordering
				plpc = new ProductListPerCustomer(rs.getLong(idx++));
				loadInfo(plpc);
				plpc.getFinishingMethod().setCode(rs.getString(idx++));
				plpc.getSizeDefinition().setCode(rs.getString(idx++));
				data.add(plpc);
			}
		}
		catch (SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return data;
	}

}
