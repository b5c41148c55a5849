package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	/**
	* Returns the garments and non-garments of a given customer for a work order
	* @param long
	* 			customerID
	* @param long
	* 			distributionPointID
	* @param boolean
	* 			excludeGarments
	* @param int
	* 			filterForSalesOnly
	* @return ArrayList
	* 			resultArray
	*/
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID,boolean excludeGarments, int filterForSalesOnly)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList  resultArrayList = null;
		String sqlStatement = null;
		try{
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID " +
						   "from PRODUCTLISTPERCUSTOMER, PRODUCT " +
						   "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " +
						   "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
						   "and PRODUCT.MODEL = 'Y' "+
						   "and (" + (!excludeGarments ? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " " ) + " (PRODUCT.TYPEOFMERCHANDISE = 1)) " +
						   "and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  " +
						   "and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			// A positive distribution point narrows the list to uniquely coded pool items or
			// products linked to that point; zero or negative skips the filter and its bind
			// entirely.
			if (distributionPointID > 0){
				sqlStatement = sqlStatement +
							   " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or exists (select 1 from productlistperdistribpoint plpdp where plpdp.distributionpoint_id = ?  "+
							   "and plpdp.product_id = product.product_id))"; 
			}
			// 0: only products that are not sales-only; 1: also products billed with method 4
			if (filterForSalesOnly == 0){
			   sqlStatement = sqlStatement + " and PRODUCT.SALESONLY = ? ";
			}else if (filterForSalesOnly == 1){
			   sqlStatement = sqlStatement + " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) "; 
			}
			// The second branch returns parent products that are not models, only when the
			// customer has no active model child of the same merchandise type, so a parent is not
			// listed alongside its own model variants.
			sqlStatement = sqlStatement +
					   	   " union all " +
					       " select distinct PRODUCT.PRODUCT_ID " +
					       " from PRODUCTLISTPERCUSTOMER, PRODUCT " +
					       " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " +
					       "  PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " +
					       " PRODUCT.MODEL != 'Y' and ("+
					       (!excludeGarments ? "(PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ") + 
					       " (PRODUCT.TYPEOFMERCHANDISE = 1)" +
					       ") and " +
					       " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "+
					       "and not exists  (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B "+ 
					       "where A.CUSTOMER_ID = ? and A.PRODUCT_ID = B.PRODUCT_ID and B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE "+
					       "and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID  and ? between A.DATEACTIVE and A.DATEINACTIVE )"  ;
			if (distributionPointID > 0){
				sqlStatement = sqlStatement +
								" and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or exists (select 1 from productlistperdistribpoint plpdp where plpdp.distributionpoint_id = ?  "+
								"and plpdp.product_id = product.product_id))"; 
				}
			if (filterForSalesOnly == 0){
				sqlStatement = sqlStatement + " and PRODUCT.SALESONLY = ? ";
			}else if (filterForSalesOnly == 1){
				sqlStatement = sqlStatement + " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) "; 
			}

			// Placeholders are numbered in the order the SQL text is built, so the binds below
			// must follow that same order: customer, today, optional distribution point,
			// sales-only values, then customer, today, customer, today for the second branch and
			// its subquery, then the optional pair again.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++,customerID);
			// Each branch compares against the current date, so only list entries active today are
			// returned.
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			if (distributionPointID > 0){
				stmt.setLong(index++, distributionPointID);
			}
			if (filterForSalesOnly == 0){
				stmt.setString(index++,"N");
			}else if (filterForSalesOnly == 1){
				stmt.setString(index++,"N");
				stmt.setInt(index++,4);
			}
			stmt.setLong(index++,customerID);
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			stmt.setLong(index++,customerID);
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			if (distributionPointID > 0){
				stmt.setLong(index++, distributionPointID);
			}
			if (filterForSalesOnly == 0){
				stmt.setString(index++,"N");
			}else if (filterForSalesOnly == 1){
				stmt.setString(index++,"N");
				stmt.setInt(index++,4);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity hint; the list grows as rows are added.
			resultArrayList = new  ArrayList(rs.getFetchSize());
			while (rs.next()){
				Product product = new Product (rs.getLong(1));
				// Every product found is loaded in full with its modification groups, one extra
				// load per row.
				loadInfo(product);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
			return resultArrayList;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return null;
	}
	
	
	@Override
	public long getMaxLegacyProductCode()throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = "select getmaxlegacyproductcode() from dual ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// With no row from the database function the method returns 0.
			if (rs.next()){
				return rs.getLong(1);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return 0;
	}
	
	
	@Override
	public ArrayList getCollectionToExportForLeanLift(SelectionCriteria sc)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = new ArrayList();
		String sqlStatement = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try{
			// Legacy codes fall back to the regular product and size codes when empty, and the
			// description uses the session language.
			sqlStatement = "select PRODUCT.PRODUCT_ID , coalesce(PRODUCT.LEGACYPRODUCTCODE, PRODUCT.CODE), "+
						   getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT",String.valueOf(languageID))+
						   ", PRODUCT.VOLUMEUNITS, SIZEDEFINITION.SIZEDEFINITION_ID, coalesce(SIZEDEFINITION.LEGACYSIZECODE, SIZEDEFINITION.CODE)"+
						   " from PRODUCT, PRODUCTSIZE, SIZEDEFINITION"+
						   " where  PRODUCT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID "+
						   " and SIZEDEFINITION.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID "+
						   " and "+ getSQLWhere(sc) +
						   " order by PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			doBindVariables(stmt,sc);
			rs = stmt.executeQuery();
			// One ProductSize is produced per product and size row, each carrying its own Product
			// instance, so a product with several sizes appears several times.
			while (rs.next()){
				Product product = new Product(rs.getLong(1));
				product.setLegacyProductCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X',null,rs.getString(3)));
				product.setVolumeUnits((float)rs.getDouble(4));
				ProductSize ps = new ProductSize (rs.getLong(5));
				ps.setLegacySizeCode(rs.getString(6));
				ps.setProduct(product);
				resultArrayList.add(ps);
			}
			return resultArrayList;
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return null;
	}
}
