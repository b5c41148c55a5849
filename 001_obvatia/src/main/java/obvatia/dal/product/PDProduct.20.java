package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * @stereotype persistent
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
	
	/**
	 * Returns all substitute products witch belong to the specified product group.
	 *
	 * @param sizeID zero or less if no size is specified
	 * @param productGroupID productgroup whose members should be included in the substitute list
	 * @param onlyStock only substitute products which have stock available are returned
	 * @return returned list contains qty on stock per product
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		String sqlStatement = null;
		try {
			
			// This query returns for a specific product group all products with the available non unique and unique stock summed up.
			sqlStatement =
			" select prodid, prodcode, proddescr, sum(a)  from " +
			"(select prodid, prodcode, proddescr, sum(NUN) a  from (SELECT p.product_id prodid,  " +
			"p.code prodcode, " +
			getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + "") + " proddescr, " +
			(onlyStock ? " SRPG.STOCKRESERVATIONPERGRADE_ID id,  " +
			"( (select sum(SQ.QTYNONUNIQUE)   from STOCKQUANTITY SQ   where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID)  " +
			"+ SRPG.QTYNONUNIQUE - srpg.qtynonuniquereserved) NUN " :
			" -1, 0 NUN ") +
			"FROM "+
			(onlyStock ? " STOCKROOMSSERVICINGBU    SRBU,  " +
			" STOCKDEFINITIONPERITEM   SDPI,  " +
			" STOCKRESERVATIONPERGRADE SRPG, " : " ") +
			"  Product                  p  " +
			"WHERE  p.productgroup_id = ? " +
			"AND p.active = 'Y' "+
			(onlyStock ? " AND SRBU.BUSINESSUNIT_ID = ? " +
			"AND  SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID " +
			"AND  SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
			"AND  SDPI.PRODUCT_ID = p.product_id  " + 
			(sizeID > 0 ? 
			" AND SDPI.SIZEDEFINITION_ID = ?  " : "")+ " ) where NUN > 0 " : " ) ")+
			" group by prodid, prodcode, proddescr " +
			" UNION ALL  select prodid, prodcode, proddescr, sum(UN) a  from " +
			"(SELECT p.product_id prodid,  " +
			"p.code prodcode,  " +
			getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + "") + " proddescr, " +
			(onlyStock ? 
			" SRPG.STOCKRESERVATIONPERGRADE_ID id,  " +
			"(select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS)    from STOCKQUANTITY SQ    where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) - " +
			"       (srpg.qtyuniquereserved +srpg.qtyuniquewiithmodifreserved) UN " :
			" -1, 0 UN")+ " FROM " +
			(onlyStock ? " STOCKROOMSSERVICINGBU    SRBU,  " +
			"STOCKDEFINITIONPERITEM   SDPI,  " +
			"STOCKRESERVATIONPERGRADE SRPG, " : " ") +
			" Product                  p  " +
			"WHERE  p.productgroup_id = ? " +
			"AND p.active = 'Y'  "+
			(onlyStock ? " AND SRBU.BUSINESSUNIT_ID = ? " +
			"AND  SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID " +
			"AND  SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
			"AND  SDPI.PRODUCT_ID = p.product_id  " + 
			(sizeID > 0 ? 
			" AND SDPI.SIZEDEFINITION_ID = ?  " : "") + " ) where UN > 0 " : " ) ")+
			" group by prodid, prodcode, proddescr " +
			" order by 2) " +
			" group by prodid, prodcode, proddescr " +
			" order by prodcode "; 
			// The placeholders are bound in text order: group, then business unit and optional
			// size for the non-unique branch, then the same again for the unique branch. Changing
			// either branch's WHERE clause means changing both binding blocks below.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productGroupID);
			if (onlyStock)
			{
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				if (sizeID > 0)
					stmt.setLong(index++, sizeID);
			}
			// Second productGroupID is for the UNION ALL unique-stock branch; without it the
			// parameter count no longer matches the SQL.
			stmt.setLong(index++, productGroupID);
			if (onlyStock)
			{
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				if (sizeID > 0)
					stmt.setLong(index++, sizeID);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are read, so a driver
			// returning 0 here still works.
			all = new ArrayList(rs.getFetchSize());
			while(rs.next())
			{
				SubstituteProduct sp = new SubstituteProduct();
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				sp.setProduct(product);
				// Column 4 sums non-unique and unique stock per product, e.g. 5 non-unique plus 3
				// unique gives 8. A SQL NULL leaves the quantity unset on the substitute.
				long qtyOnStock = rs.getLong(4);
				if(!rs.wasNull()){
					sp.setQtyOnStock(qtyOnStock);
				}
				// With onlyStock the SQL already drops rows whose stock is not positive; this
				// repeats the check on the summed total so products with null or zero stock are
				// still excluded.
				if (!onlyStock ||(onlyStock && sp.getQtyOnStock() != null && sp.getQtyOnStock() > 0))
					all.add(sp);
			}
		}
		catch(Exception e)
		{
			// Errors are passed to the handler and the method falls through, so the caller may
			// receive null or a partly filled list.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return all;
	}
	
	/** 
	 * Returns sizes witch belong to the specified product.
	 */
	@Override
	public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		String sqlStatement = null;
		try
		{
			sqlStatement =
			"select d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, \n" +
			"      sum((select sum(SQ.QTYNONUNIQUE)               from STOCKQUANTITY SQ              where SQ.STOCKRESERVATIONPERGRADE_ID =  c.STOCKRESERVATIONPERGRADE_ID)         + c.qtynonunique - c.qtynonuniquereserved),  \n" +
			"      sum((select sum(f.qtyunique+f.qtyuniquewithmodifications) \n" +
			"\t\t\t  \t\tfrom stockquantity f where f.stockreservationpergrade_id = c.stockreservationpergrade_id)), \n" +
			"\t\t\t -sum(c.qtyuniquereserved+c.qtyuniquewiithmodifreserved), e.priority  \n" +
			"from stockdefinitionperitem a, stockroomsservicingbu b, stockreservationpergrade c, sizedefinition d, qualitygrade e  \n" +
			"where b.businessunit_id = ? and  \n" +
			"\t\t\ta.stockroom_id = b.stockroom_id and \n" +
			"\t\t\ta.product_id = ? and  \n" +
			"\t\t\t" + (sizeID > 0 ? "a.sizedefinition_id = ? and " : "") + "\n" +
			"\t\t\ta.stockdefinitionperitem_id = c.stockdefinitionperitem_id and \n" +
			"\t\t\ta.sizedefinition_id = d.sizedefinition_id and  \n" +
			"\t\t\tc.qualitygrade_id = e.qualitygrade_id  \n" +
			"group by d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, e.priority";

			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order is business unit, product, then size only when sizeID is positive,
			// matching the optional clause in the SQL.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, productID);
			if( sizeID > 0)
				stmt.setLong(3, sizeID);
			
			rs = stmt.executeQuery();
			all = new ArrayList(rs.getFetchSize());
			ArrayList sizes  = new ArrayList();
			while(rs.next())
			{
				SubstituteSize ss = new SubstituteSize();
				SizeDefinition size = new SizeDefinition(rs.getLong(1));
				size.setCode(rs.getString(2));
				QualityGrade qg = new QualityGrade(rs.getLong(3));
				qg.setCode(rs.getString(4));
				// Priority is column 8 because column 7 is the negated sum of reserved unique
				// quantities.
				qg.setPriority(rs.getInt(8));
				ss.setSize(size);
				ss.setQualityGrade(qg);
				ss.setQtyNonUnique(rs.getLong(5));
				// Unique availability is stock minus reservations: column 7 is already negative,
				// e.g. 10 in stock and 4 reserved gives 10 + (-4) = 6.
				ss.setQtyUnique(rs.getLong(6)+rs.getLong(7));
				// Over-reservation can make availability negative; it is clamped to zero so
				// callers never see negative quantities.
				if (ss.getQtyNonUnique() < 0)
					ss.setQtyNonUnique(0L);
				if (ss.getQtyUnique() < 0)
					ss.setQtyUnique(0L);
				if (!onlyAvailableStock ||(onlyAvailableStock && 
					 (ss.getQtyNonUnique() >0  ||  ss.getQtyUnique() > 0) ) )
				{
					all.add(ss);
					// Sizes already returned with stock are remembered so the product-size pass
					// below does not add them twice.
					sizes.add(size);
				}
			}
			// When all sizes are wanted, product sizes with no stock rows are appended without a
			// quality grade and with default quantities.
			if(!onlyAvailableStock) {
				List productSizes = genericLoadAll(productID, ProductSize.class);
				if (productSizes != null)
				{
					for (Iterator it = productSizes.iterator(); it.hasNext();)
					{
						ProductSize ps = (ProductSize)it.next();
						// A product size coded "*" is skipped and never offered as a substitute.
						if ("*".equals(ps.getCode()))
							continue;
						// The lookup builds a SizeDefinition from the ProductSize ID, so it relies
						// on SizeDefinition equality comparing by ID.
						if (!sizes.contains(new SizeDefinition(ps.getID())))
						{
							SubstituteSize ss = new SubstituteSize();
							ss.setSize(new SizeDefinition(ps.getID()));
							ss.getSize().setCode(ps.getCode());
							ss.setQualityGrade(null);
							all.add(ss);
						}
					}
				}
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
		return all;
	}

	@Override
	public ArrayList getAllStockRoomProducts( long locationID) throws ServerArchipelException {		

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		String sqlStatement = null;
		try
		{
			// DISTINCT is needed because the join to stockquantity yields one row per quantity
			// record in the location.
			sqlStatement =
			"select distinct a.product_id , a.code , " +
			getCFsDescriptionSubSelect("a.product_id", "product", getSession().getCurrentLanguage().getID() + "") + " , A.USEGRADECATEGORYDEFECT " +
			" from product a , stockreservationpergrade srg, stockdefinitionperitem sdi, stockquantity sq " +
			"  where a.active = 'Y' and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and  sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and  " +
			" sdi.product_id = a.product_id and sq.stockroomlocation_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, locationID);
			rs = stmt.executeQuery();
			all = new ArrayList(rs.getFetchSize());
			while(rs.next()){
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				// The flag is true only for the exact value "Y"; null or anything else reads as
				// false.
				product.setUseGradeCategoryDefect("Y".equals(rs.getString(4)));
				all.add(product);
			}
			return all;
		} 
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return all;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * createOrStore true inserts a new row, false updates the existing row keyed by product ID.
	 */
	public void createOrStoreProductDetailMicross(Connection conn, PersistentObject obj, 
			long sysUserID, boolean createOrStore)throws Exception{

		ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement((createOrStore)
					? 
					"insert into PRODUCTDETAILMICROSS" +
					"(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, " +
					"AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP) " +
					" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
					: 
					"update PRODUCTDETAILMICROSS  " +
					"set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, " +
					"     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, " +
					"     SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					" where PRODUCT_ID = ? ");
			// The product ID comes first for the insert but last for the update's WHERE clause, so
			// it is bound at the start or the end depending on the mode.
			int index = 1;
			if (createOrStore) {
				stmt.setLong(index++, productDetailMicross.getID());
			}
			stmt.setInt(index++, productDetailMicross.getStorageLine());
			stmt.setInt(index++, productDetailMicross.getOverFlowLine());
			stmt.setInt(index++, productDetailMicross.getOverFlowLine2());
			stmt.setInt(index++, productDetailMicross.getCleanLine());
			stmt.setDouble(index++, productDetailMicross.getAmberWeight());
			stmt.setDouble(index++, productDetailMicross.getRedWeight());
			stmt.setDouble(index++, productDetailMicross.getOverWeight());
			stmt.setInt(index++, productDetailMicross.getDryProgram());
			stmt.setLong(index++, sysUserID);
			// The timestamp is always the server's current time, not a value taken from the
			// object.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			if (!createOrStore) {
				stmt.setLong(index++, productDetailMicross.getID());
			}
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public void loadProductDetailMicross(Connection conn, PersistentObject obj) 
			throws ServerArchipelException, SQLException {

		ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(
			"select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, " + 
			"       AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP " +
			" from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
			int index = 1;
			stmt.setLong(index++, productDetailMicross.getID());
			rs = stmt.executeQuery();
			
			// A product without a detail row is reported as an error rather than leaving the
			// object unchanged.
			if(!rs.next())
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			// Reading starts at column 2 because column 1 is PRODUCT_ID, which the object already
			// holds.
			readDataIntoObjectMicross(rs, productDetailMicross, 2);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex, "",
					getResourceBundle().getString("msgPDProduct25") +" ID = " + productDetailMicross.getID() + " " +
					getResourceBundle().getString("msgPDProduct19"), false, true);
		}
		finally
		{
			if (rs != null) {
				rs.close();
			}
			DbUtils.close(stmt);
		}
	}

	/**
	 * Reads ten consecutive columns starting at index and returns the index just past them, so
	 * callers can keep reading further columns of the same row.
	 */
	public int readDataIntoObjectMicross(ResultSet rs, ProductDetailMicross productDetailMicross,
			int index) throws Exception{
		productDetailMicross.setStorageLine(rs.getInt(index++));
		productDetailMicross.setOverFlowLine(rs.getInt(index++));
		productDetailMicross.setOverFlowLine2(rs.getInt(index++));
		productDetailMicross.setCleanLine(rs.getInt(index++));
		productDetailMicross.setAmberWeight(rs.getDouble(index++));
		productDetailMicross.setRedWeight(rs.getDouble(index++));
		productDetailMicross.setOverWeight(rs.getDouble(index++));
		productDetailMicross.setDryProgram(rs.getInt(index++));
		productDetailMicross.setSystemUserID(rs.getLong(index++));
		productDetailMicross.setTimestamp(rs.getTimestamp(index++));
		return index;
	}

	//sets whether the product is defined for the customer; an inactive product is never defined
	@Override
	public void loadProductDefined(Product prod, long customerID)throws ServerArchipelException  {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
		// An inactive product is marked undefined without querying the database.
		if(!prod.isActive()){
			prod.setProductDefined(false);
			return;
		}

		try {
			String LOAD_PRODUCT_DEFINED = 
			" select "+
			PDWearerInventory.getExistPLPCForWearerInventory("PRODUCT", false, false) +
			"   from PRODUCT where product_id = ? ";
			stmt = Transaction.getConnection().prepareStatement(LOAD_PRODUCT_DEFINED);
			// Placeholder order is customer, the current date twice, then product ID. The first
			// three belong to the fragment built by getExistPLPCForWearerInventory, whose
			// placeholder count must stay in step with these bindings.
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, now);
			stmt.setDate(index++, now);
			stmt.setLong(index++, prod.getID());
			rs = stmt.executeQuery();
			if (!rs.next()){
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			// Only "Y", in any case, counts as defined.
			prod.setProductDefined("Y".equalsIgnoreCase(rs.getString(1)));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex,"");
		}finally{
			try{DbUtils.close(rs, stmt);}catch (Exception ex) {ExceptionHandlerServer.handle(ex,"");}
		}
	}

	public boolean existsProductDetailMicross(Connection conn, long productID) 
			throws ServerArchipelException, SQLException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = conn.prepareStatement(
			"SELECT PRODUCT_ID FROM PRODUCTDETAILMICROSS WHERE PRODUCT_ID = ? ");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// The ID comparison is an extra check on top of the WHERE clause; an empty result
			// returns false.
			return rs.next() && rs.getLong(1) == productID;
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex,"");
		}
		finally
		{
			if (rs != null) {
				rs.close();
			}
			DbUtils.close(stmt);
		}
		// Reached only after an error has been handled, and then reports that no row exists.
		return false;
	}

	public void removeProductDetailMicross(Connection conn, PersistentObject obj) throws Exception{

		ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement("delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
			stmt.setLong(1, productDetailMicross.getID());
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the number of customers whose product tax would change as result of a new tax for the product.
	 * Counts the customers that have a turnover group defined for the product whose tax group differs from the new one,
	 * excluding those customers that have a customer product tax definition for the product.
	 * 
	 * @param productID the id of the product for which should be found the number of the customers
	 * @param newTaxID the id of the new intended tax.
	 * @return the number of the customers
	 */	
	@Override
	public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Customers that have their own tax definition for the product keep that tax, so they
			// are excluded from the count. productID is bound twice, once for the outer query and
			// once for the NOT EXISTS subquery.
			String sqlStatement = "SELECT COUNT (DISTINCT CPTOGDEF.CUSTOMER_ID) " +
					"FROM CUSTOMERPRODUCTTOGDEF CPTOGDEF, TURNOVERGROUP TG " +
					"WHERE CPTOGDEF.PRODUCT_ID = ? "+
					"AND CPTOGDEF.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID " +
					"AND TG.TAXGROUP_ID <> ? " +
					"AND NOT EXISTS (SELECT 1 FROM CUSTOMERPRODUCTTAXDEF CPTAXDEF " + 
					"     WHERE CPTAXDEF.CUSTOMER_ID = CPTOGDEF.CUSTOMER_ID and CPTAXDEF.PRODUCT_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, newTaxID);
			stmt.setLong(3, productID);
			rs = stmt.executeQuery();
			if(rs.next())
				return rs.getLong(1);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returned when the count row is missing or an error was handled.
		return 0;
	}

	/**
	 * Returns garments and non garments for a work order, garments included.
	 *
	 * @param customerID used on the returned Products
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, int filterForSalesOnly)
			throws ServerArchipelException {
		// Uses the overload with the third argument false.
		return getGarmentsAndNonGarmentsForWorkOrder(customerID, distributionPointID, false, filterForSalesOnly);
	}

}
