package obvatia.dal.customer;
import obvatia.bl.customer.CustomerProductValidCombination;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer
		extends PersistenceDelegate<ProductListPerCustomer>
		implements IPDProductListPerCustomer
{
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDProductSize pdProductSize;

	@Override
	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Without a date, the lookup ignores validity periods and returns the first row the
			// database yields. With a date, the range is half-open: DATEACTIVE <= date <
			// DATEINACTIVE.
			String sqlStatement = " select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " + 
                " where CUSTOMER_ID = ? and " + 
                " PRODUCT_ID = ? " + ((date != null) ? "and  DATEACTIVE <= ? and " + 
				" DATEINACTIVE > ? " : "");
			
			stmt = con.prepareStatement( sqlStatement );
			
			int index = 1;
			stmt.setLong( index++, customerID );
			stmt.setLong( index++, productID );
			// The same date is bound twice, once for each bound of the range.
			if( date != null ) 
			{
				stmt.setDate( index++, date );
				stmt.setDate( index++, date );
			}
			
			rs = stmt.executeQuery();
		
			if( !rs.next() )
				return null;
				
			return new ProductListPerCustomer( rs.getLong( 1 ) );
		}
		catch( SQLException sqle )
		{ 
			ExceptionHandlerServer.handle(sqle);
			return null;
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
	}

	@Override
	public ProductListPerCustomer getOldProductListPerCustomer( Date date,
																long customerID, 
	                                                            long productID,
	                                                            long sizeDefinitionID,
	                                                            long finishingMethodID ) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Picks the most recently ended row with an exact size and finishing-method match
			// whose DATEINACTIVE is not after the date. When none exists, the same statement is
			// run again with the special size ID.
			String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where " +
			"CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEINACTIVE <= ? order by DATEINACTIVE desc";
			
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
			stmt.setLong( 2, productID );
			stmt.setLong( 3, sizeDefinitionID );
			stmt.setLong( 4, finishingMethodID );
			stmt.setDate( 5, date );
			
			rs = stmt.executeQuery();
		
			// The retry rebinds all five parameters on the same statement, so the order must match
			// the first binding.
			if( !rs.next() ) 
			{
				stmt.setLong( 1, customerID );
				stmt.setLong( 2, productID );
				stmt.setLong( 3, getSpecialSizeID() );
				stmt.setLong( 4, finishingMethodID );
				stmt.setDate( 5, date );
				
				rs = stmt.executeQuery();

				if( !rs.next() )
					return null;
			}
				
			ProductListPerCustomer plpc = new ProductListPerCustomer( rs.getLong( 1 ) );
			
			// Only the fallback result and the exact-match result are loaded; the existence lookup
			// returns a bare ID.
			loadInfo( plpc );
			
			return plpc;
		}
		catch( SQLException sqle )
		{ 
			ExceptionHandlerServer.handle(sqle);
			return null;
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
	}
	
	@Override
	public ArrayList getProdContractSizeCollection(long customerID, long productID, boolean excludeConvertedPlpc, long fmID, Date deliveryDate, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException
	{
		ArrayList al = null;
		
		try
		{
			// Type 1 asks for sizes. Price-list filters are off (-1), and fmID limits the sizes to
			// one finishing method when it is greater than 0.
			ArrayList retIDs = getProdContractItemCollection(customerID, productID, (byte) 1, -1, -1, -1, deliveryDate, excludeConvertedPlpc, fmID);

			al = new ArrayList(retIDs.size());
			
			// When no map is given, the sizes are fetched for the product here, one lookup per
			// call.
			if( productSizesMap == null )
				productSizesMap = pdProductSize.getProductAllSizes( productID );
			
			ProductSize productSize = null;
			
			long ids = -1;
			
			for( int i = 0; i < retIDs.size(); i++ )
			{
				try
				{
					ids = ((Long )retIDs.get(i)).longValue(); 
					// IDs of 0 or less are skipped, so the list can be shorter than the number of
					// returned IDs.
					if( ids > 0 )
					{
						SizeDefinition sizeDefinition= new SizeDefinition( ids );
						
						sizeDefinition.setCode( pdSizeDefinition.getSizeDefinitionCode(ids) );
						sizeDefinition.setAllDescriptions( pdSizeDefinition.getAllDescriptions(ids) );
						
						productSize = (ProductSize )productSizesMap.get( ids );
						
						// A size counts as defined only if the product has a ProductSize for it
						// whose ID is not -1.
						sizeDefinition.setProductSizeDefined( productSize != null && productSize.getID() != -1  );
						sizeDefinition.setStandardLength( productSize != null && productSize.isStandardLength() );
						
						al.add( sizeDefinition );
					}
				} 
				catch (ServerArchipelException sae)
				{
					ExceptionHandlerServer.handleWithLogOnly(sae, "");
				}
			}
		}
		catch ( 	SQLException sqle  )
		{
			ExceptionHandlerServer.handle(sqle);
		}
		
		return al;
	}
	
	@Override
	public ArrayList getProdContractSizesInPriceListPerCustomer( long customerID, 
                                                                 long productID, 
                                                                 long filterForPriceListPerCustomer_CustomerID, 
                                                                 long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException
	{
		ArrayList al;
		
		try
		{
			// The size filter is -1 here, so only the customer and finishing-method price-list
			// filters apply.
			ArrayList retIDs = getProdContractItemCollection(customerID, productID, (byte) 1, 
                                                             filterForPriceListPerCustomer_CustomerID, 
                                                             -1, 
                                                             filterForPriceListPerCustomer_FinMethodID, false);

			al = new ArrayList(retIDs.size());
			
			long ids = -1;
			
			for( int i = 0; i < retIDs.size(); i++ )
			{
				try
				{
					ids = ((Long )retIDs.get(i)).longValue(); 
					if( ids > 0 )
					{
						SizeDefinition sizeDefinition= new SizeDefinition( ids );
						
						genericLoad( sizeDefinition );
						
						al.add( sizeDefinition );
					}
				} 
				catch (NoDataFoundException e )
				{
				}
			}
		}
		catch ( 	SQLException sqle  )
		{
			ExceptionHandlerServer.handle(sqle);
			return new ArrayList();
		}
		
		return al;
	}
	
	@Override
	public ArrayList getProdContractFinMethCollection(long customerID, long productID) throws ServerArchipelException
	{
		// Uses the current date, and converted rows are not excluded.
		return getProdContractFinMethCollection( customerID, productID, new Date(System.currentTimeMillis()) );
	}
	
	@Override
	public ArrayList getProdContractFinMethCollection(long customerID, long productID, Date date) throws ServerArchipelException
	{
		return getProdContractFinMethCollection( customerID, productID, date, false);
	}
	
	@Override
	public ArrayList getProdContractFinMethCollection(long customerID, long productID, Date date, boolean excludeConvertedPlpc) throws ServerArchipelException
	{
		ArrayList al = null;
		
		try
		{
			ArrayList retIDs = getProdContractItemCollection(customerID, productID, (byte) 2, -1, -1, -1, date, excludeConvertedPlpc);
			
			al = new ArrayList(retIDs.size());
			
			long ids = -1;
			
			FinishingMethod finMeth;
			for( int i = 0; i < retIDs.size(); i++ )
			{
				try
				{
					ids = ((Long )retIDs.get(i)).longValue(); 
					if( ids > 0 )
					{
						finMeth= new FinishingMethod( ids );
						
						genericLoad( finMeth );
						
						// Inactive finishing methods are left out of the result.
						if( finMeth.isActive() )
						{
							// Check if the finMeth is defined in the Sizes
							finMeth.setProductFinishingMethodDefined( pdProduct.existsFinMethodSize( productID, finMeth.getID() ) );
							
							al.add( finMeth );
						}
					}
				} 
				catch (NoDataFoundException e)
				{
				}
			}
		}
		catch ( 	SQLException sqle  )
		{
			// After an SQL failure this returns null, while the price-list variants return an
			// empty list.
			ExceptionHandlerServer.handle(sqle);
			al = null;
		}
		
		return al;
	}	

	@Override
	public ArrayList getProdContractFinMethInPriceListPerCustomer(long customerID, 
                                                                  long productID, 
                                                                  long filterForPriceListPerCustomer_CustomerID, 
                                                                  long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException
	{
		ArrayList al;
		
		try
		{
			// The finishing-method filter is -1 here, so only the customer and size price-list
			// filters apply.
			ArrayList retIDs = getProdContractItemCollection(customerID, productID, (byte) 2, 
                                                             filterForPriceListPerCustomer_CustomerID, 
                                                             filterForPriceListPerCustomer_SizeDefID, 
                                                             -1, false);

			al = new ArrayList(retIDs.size());
			
			long ids = -1;
			
			for( int i = 0; i < retIDs.size(); i++ )
			{
				try
				{
					ids = ((Long )retIDs.get(i)).longValue(); 
					if( ids > 0 )
					{
						FinishingMethod finMeth= new FinishingMethod( ids );
						
						genericLoad( finMeth );

						if( finMeth.isActive() )
							al.add( finMeth );
					}
				} 
				catch (NoDataFoundException e )
				{
				}
			}
		}
		catch ( 	SQLException sqle  )
		{
			ExceptionHandlerServer.handle(sqle);
			return new ArrayList();
		}
		
		return al;
	}
	
	@Override
	public ArrayList getProdContractValidCombinations(long customerID, long productID, 
                                                      boolean all) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try
		{
			String sqlStatement = "SELECT DISTINCT PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, " + 
			                      "SIZEDEFINITION.CODE, " +
			                      "PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, PRODUCTLISTPERCUSTOMER.DATEACTIVE, PRODUCTLISTPERCUSTOMER.DATEINACTIVE " +
			                      "FROM PRODUCTLISTPERCUSTOMER, SIZEDEFINITION, FINISHINGMETHOD " + 
								  "WHERE PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " + 
								  "AND PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " + 
								  "AND PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " + 
								  "AND PRODUCTLISTPERCUSTOMER.PRODUCT_ID =  ? " +
                                  "AND PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ";
			 
			// With all set, rows that start in the future are kept; the DATEINACTIVE check still
			// drops rows that have expired.
			if( !all )									  
				sqlStatement += "AND PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? "; 
			
			sqlStatement += "ORDER BY PRODUCTLISTPERCUSTOMER.DATEACTIVE ASC ";
										  
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
			stmt.setLong( 2, productID );
			stmt.setDate( 3, new Date(System.currentTimeMillis()) );
			if( !all )
				stmt.setDate( 4, new Date(System.currentTimeMillis()) );
			
			rs = stmt.executeQuery();
		
			// getFetchSize is only a capacity hint and may be 0; the list grows as needed.
			al = new ArrayList(rs.getFetchSize());
			
			while( rs.next() )
			{
				long sizeDefinitionID = rs.getLong( 2 );
				long finishingMethodID = rs.getLong( 4 );
				              
				// A code of "*" marks a wildcard size or finishing method. It is passed on as -1
				// rather than as its real ID.
				if ("*".equals(rs.getString( 3 )))
					sizeDefinitionID = -1;
				
				if ("*".equals(rs.getString( 5 )))
					finishingMethodID = -1;
				
				CustomerProductValidCombination cpvc = new CustomerProductValidCombination( rs.getLong( 1 ),
				                                                                            sizeDefinitionID,
				                                                                            finishingMethodID,
																							rs.getDate( 6 ), 
																							rs.getDate( 7 ) );
				
				// contains depends on CustomerProductValidCombination.equals, so duplicates
				// removed here are the ones that class treats as equal.
				if ( !al.contains( cpvc ) )
					al.add( cpvc );
			}
			
			return al;
		}
		catch( SQLException sqle )
		{ 
			ExceptionHandlerServer.handle(sqle);
			return new ArrayList();
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * A convenience method which uses today's date.
	 */
	private ArrayList getProdContractItemCollection(long customerID, long productID, 
	                                                byte type,
	                                                long filterForPriceListPerCustomer_CustomerID, 
                                                    long filterForPriceListPerCustomer_SizeDefID, 
                                                    long filterForPriceListPerCustomerFinishingMethodID,
                                                    boolean excludeConvertedPlpc) throws ServerArchipelException, SQLException
	{
		// Date-less variant; it delegates using the current date.
		Date today = new Date(System.currentTimeMillis());
		return getProdContractItemCollection(customerID, productID, type, 
                                             filterForPriceListPerCustomer_CustomerID, 
												filterForPriceListPerCustomer_SizeDefID, 
												filterForPriceListPerCustomerFinishingMethodID, 
												today, excludeConvertedPlpc);
				
	}

	/**
	 * A convenience method without a finishing method filter (fmID -1).
	 */
	private ArrayList getProdContractItemCollection(long customerID, long productID, 
	                                                byte type,
	                                                long filterForPriceListPerCustomer_CustomerID, 
													long filterForPriceListPerCustomer_SizeDefID, 
													long filterForPriceListPerCustomerFinishingMethodID,
													Date date, boolean excludeConvertedPlpc) throws ServerArchipelException, SQLException
	{
		return getProdContractItemCollection(customerID, productID, type, 
												filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID, 
												filterForPriceListPerCustomerFinishingMethodID, 
                                                date, excludeConvertedPlpc, -1);				
	}
	
	/**
	 * Builds and runs the shared ID query behind the size and finishing-method lists. type 1
	 * returns SIZEDEFINITION_IDs ordered by PRODUCTSIZE.SEQUENCENUMBER; any other type returns
	 * FINISHINGMETHOD_IDs. A filter value of -1 switches that filter off; fmID is applied only
	 * when greater than 0. SQL errors are not handled here and reach the caller.
	 */
	private ArrayList getProdContractItemCollection(long customerID, long productID, 
            byte type,
            long filterForPriceListPerCustomer_CustomerID, 
												long filterForPriceListPerCustomer_SizeDefID, 
												long filterForPriceListPerCustomerFinishingMethodID,
												Date date, boolean excludeConvertedPlpc, long fmID) throws ServerArchipelException, SQLException
	{  
		Connection con = Transaction.getConnection();
  	    
		PreparedStatement stmt = null;
  	    ResultSet rs = null;
  	    
		try
		{
			ArrayList retID = null;
			
			// Rows whose size is the star size join every PRODUCTSIZE row of the product, so they
			// expand into each defined size's sequence.
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			
			String sqlStatement = "SELECT DISTINCT";
			
			// type 1: sizes, otherwise finishing methods
			if( type == 1 )
					sqlStatement += " a.SIZEDEFINITION_ID, b.SEQUENCENUMBER FROM PRODUCTLISTPERCUSTOMER a left outer join PRODUCTSIZE b on (a.SIZEDEFINITION_ID = b.SIZEDEFINITION_ID or a.SIZEDEFINITION_ID = " + sizeStarID +") WHERE a.PRODUCT_ID = b.PRODUCT_ID AND a.CUSTOMER_ID = ? AND a.PRODUCT_ID =  ? AND " + (fmID > 0 ? "  a.finishingmethod_id = ? AND " : "") + "? between a.DATEACTIVE AND a.DATEINACTIVE ";
			else
				sqlStatement += " a.FINISHINGMETHOD_ID FROM PRODUCTLISTPERCUSTOMER a WHERE a.CUSTOMER_ID = ? AND a.PRODUCT_ID =  ? AND ? between a.DATEACTIVE AND a.DATEINACTIVE ";
				
			if( filterForPriceListPerCustomer_CustomerID > -1 )
			{
				// Keeps a row only if an active general price list exists for the filter customer,
				// not yet inactive on the given date, with a wash, rent or sales price for this
				// product and size. The UNION ALL inside EXISTS needs just one matching branch.
				sqlStatement += " and exists (select 1\n" + 
								 "              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n" + 
								 "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + 
								 "                    gp.generalpricelist_id = w.generalpricelist_id and\n" + 
								 "                    gp.active = 'Y' and \n" + 
								  "                    ? < plc.dateinactive and\n" + 
								 "                    plc.customer_id = ? and\n" +
								 "                    w.product_id = a.PRODUCT_ID and\n" +
								 "                     w.sizedefinition_id = a.sizedefinition_id and\n" +
								 "                    w.finishingmethod_id = a.finishingmethod_id "
				 				  + ((filterForPriceListPerCustomer_SizeDefID > -1)  ? " and w.sizedefinition_id = ? " : "")
				                  + ((filterForPriceListPerCustomerFinishingMethodID > -1) ? " and w.finishingmethod_id = ? " : "") +
								   "             union all\n" + 
								   "             select 1\n" + 
								   "              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n" + 
  								   "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + 
  								   "                    gp.generalpricelist_id = r.generalpricelist_id and\n" + 
  								   "                    gp.active = 'Y' and \n" + 
  								    "                    ? < plc.dateinactive and\n" + 
  								   "                    plc.customer_id = ? and\n" +
  								   "                    r.product_id = a.PRODUCT_ID and\n" +
  		                           "\t\t                 r.sizedefinition_id = a.sizedefinition_id and\n" +
  		                           "\t\t                 r.finishingmethod_id = a.finishingmethod_id \n"
                                    + ((filterForPriceListPerCustomer_SizeDefID > -1)  ? " and r.sizedefinition_id = ? " : "")
                                    + ((filterForPriceListPerCustomerFinishingMethodID > -1) ? " and r.finishingmethod_id = ? " : "") +
								   "             union all\n" + 
								   "             select 1\n" + 
							       "              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n" + 
								   "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + 
								   "                    gp.generalpricelist_id = s.generalpricelist_id and\n" + 
								   "                    gp.active = 'Y' and \n" + 
								    "                    ? < plc.dateinactive and\n" + 
								   "                    plc.customer_id = ? and\n" +
								   "                    s.product_id = a.PRODUCT_ID and \n" +
								   "                     s.sizedefinition_id = a.sizedefinition_id \n"
								   +  ((filterForPriceListPerCustomer_SizeDefID > -1)  ? " and s.sizedefinition_id = ? " : "") + " ) ";
			}

			if ( excludeConvertedPlpc )
			{
				// Leaves out rows that are the source of a conversion with status 1 that has
				// started by the given date, so only rows not yet converted remain.
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" +
				"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" +
				"                       AND pcl.sourceplpc_id = a.productlistpercustomer_id \n" +
				"                       AND pc.status = ? AND pc.startdate <= ?) "; // only the converted PLPCs are eliminated
			}
			
			if( type == 1 )
				sqlStatement += "ORDER BY b.SEQUENCENUMBER ";
			
			stmt = con.prepareStatement( sqlStatement );
			
			// Placeholders are numbered in the order their SQL fragments were appended: customer,
			// product, optional fmID, date, then the three price-list branches, then the
			// conversion status and date. Any new fragment needs its setter at the matching
			// position. For example, with every filter on and excludeConvertedPlpc set, there are
			// 4 + 4 + 4 + 3 + 2 = 17 parameters.
			int idx = 1;
			stmt.setLong( idx++, customerID );
			stmt.setLong( idx++, productID );
			if (fmID > 0)
				stmt.setLong( idx++, fmID );
			
			stmt.setDate( idx++, date );

			if( filterForPriceListPerCustomer_CustomerID > -1 ) 
			{
				stmt.setDate( idx++, date );
				stmt.setLong( idx++, filterForPriceListPerCustomer_CustomerID );
				if( filterForPriceListPerCustomer_SizeDefID > -1 )
					stmt.setLong( idx++, filterForPriceListPerCustomer_SizeDefID );
				if( filterForPriceListPerCustomerFinishingMethodID > -1 )
					stmt.setLong( idx++, filterForPriceListPerCustomerFinishingMethodID );

				stmt.setDate( idx++, date );
				// The rent branch takes the same date, customer, size and finishing-method
				// parameters as the wash branch, in the same order.
				stmt.setLong( idx++, filterForPriceListPerCustomer_CustomerID );
				if( filterForPriceListPerCustomer_SizeDefID > -1 )
					stmt.setLong( idx++, filterForPriceListPerCustomer_SizeDefID );
				if( filterForPriceListPerCustomerFinishingMethodID > -1 )
					stmt.setLong( idx++, filterForPriceListPerCustomerFinishingMethodID );
				
				// The sales-price branch has no finishing-method condition, so only the date, the
				// customer and an optional size are bound here. Binding a finishing method here
				// would shift every later parameter.
				stmt.setDate( idx++, date );
				stmt.setLong( idx++, filterForPriceListPerCustomer_CustomerID );
				if( filterForPriceListPerCustomer_SizeDefID > -1 )
					stmt.setLong( idx++, filterForPriceListPerCustomer_SizeDefID );
			}

			if( excludeConvertedPlpc )
			{
				stmt.setInt( idx++, 1 );
				stmt.setDate( idx++, date );
			}
			
			rs = stmt.executeQuery();
		
			retID = new ArrayList();
			
			while( rs.next() )
			{
				retID.add( Long.valueOf( rs.getLong( 1 ) ) );
			}
			
			return retID;

		} finally {
			try
			{
				DbUtils.close( rs, stmt );
			}
			catch ( Exception e )
			{
				ExceptionHandlerServer.handleWithLogOnly( e, "" );
			}
		}
	}

	/**
	 * Returns the destination row of a started conversion with status 1 whose source is plpcId. It
	 * returns null if there is none, and the first row if several exist. Only IDs are filled in
	 * the Product, SizeDefinition and FinishingMethod.
	 */
	@Override
	public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
		PreparedStatement stmt = null;
  	    ResultSet rs = null;
  	    ProductListPerCustomer result = null;
  	    
		try
		{
			Connection con = Transaction.getConnection();
			
			String sqlStatement = "SELECT destplpc.productlistpercustomer_id, destplpc.product_id, destplpc.sizedefinition_id, destplpc.finishingmethod_id \n" +
	        "FROM productconversionline pcl, productconversion pc, productlistpercustomer destplpc \n" +
	        "WHERE pc.productconversion_id = pcl.productconversion_id \n" +
	        "      AND pcl.sourceplpc_id = ? \n" +
	        "      AND pc.status = ? AND pc.startdate <= ? \n" + 
	        "      AND pcl.destinationplpc_id = destplpc.productlistpercustomer_id ";
			
			stmt = con.prepareStatement( sqlStatement );
			
			int idx = 1;
			Date sysDate = new Date(System.currentTimeMillis());
			
			stmt.setLong( idx++, plpcId );
			stmt.setInt( idx++, 1 );
			stmt.setDate( idx++, sysDate);
			
			rs = stmt.executeQuery();
		
			if (rs.next()) 
			{
				idx = 1;
				
				result = new ProductListPerCustomer(rs.getLong( idx++ ));
				result.setProduct( new Product( rs.getLong( idx++ ) ) );
				result.setSizeDefinition( new SizeDefinition( rs.getLong( idx++ ) ) );
				result.setFinishingMethod( new FinishingMethod( rs.getLong( idx++ ) ) );
			}

		} catch( Exception ex )
		{
			ExceptionHandlerServer.handle( ex );
		} finally {
			try
			{
				DbUtils.close( rs, stmt );
			}
			catch ( Exception ex )
			{
				ExceptionHandlerServer.handle( ex );
			}
		}
		
		return result;
	}
	
	
}
