package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
	/**
	 * Clears the turnovergroups whose taxgroup differs from the taxgroup of the product
	 */
	public void updateTurnoverGroups(Product obj) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "SELECT TURNOVERGROUP.TAXGROUP_ID FROM TURNOVERGROUP" +
				" WHERE TURNOVERGROUP_ID = ?";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			// Every turnover group of the product is checked the same way with the one prepared
			// statement. Each setLong replaces the earlier parameter, and each executeQuery
			// replaces the earlier result set, so only the last one is closed in finally.
			if (obj.getRentTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getRentTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					// The tax group is compared before wasNull is checked, because wasNull
					// describes the getLong just read. A turnover group without a tax group reads
					// as 0 and is kept. A turnover group id with no matching row is also kept.
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setRentTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getWashTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getWashTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setWashTurnoverGroup(null);
					}				
				}
						
			}
			if (obj.getReplacementTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getReplacementTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setReplacementTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getSalesTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getSalesTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setSalesTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getLossTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getLossTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setLossTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getAdvanceTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getAdvanceTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setAdvanceTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getCorrectionsTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getCorrectionsTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setCorrectionsTurnoverGroup(null);
					}		
				}
						
			}
			
			if (obj.getWashCOGTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getWashCOGTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setWashCOGTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getLoanTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getLoanTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setLoanTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getRentNotRetTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getRentNotRetTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setRentNotRetTurnoverGroup(null);
					}		
				}
						
			}
		}
		catch (Exception e) 
    	{
    		// Errors are passed to the handler, and the product can be left partly cleared.
    		ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}		
	}
	
	
	/**
	 * update the models which belongs to the product with the new productgroup
	 */
	private void updateModelsPerProduct(Product obj) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try
		{
			// Only model rows are changed, meaning rows whose parent is this product, excluding
			// the product itself (a product can be its own parent). Their product group, user and
			// timestamp are set to match the parent.
			sqlStatement = 	"UPDATE PRODUCT set PRODUCTGROUP_ID = ?, systemuser_id = ?, timestamp = ? where " +
							"PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,obj.getProductGroup().getID());	
			stmt.setLong(2, this.getSysUserID());
			stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));			
			stmt.setLong(4,obj.getID());
			
			stmt.executeUpdate();
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * check if a product has models
	 */
	@Override
	public boolean hasModels(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select COUNT(*) " +
							" from PRODUCT where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	
			
			
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int count = rs.getInt(1);
				// Any positive count means at least one model exists.
				return count == 0 ? false : true;
			}
			// no row returned, treated as having no models
			return false;
		}
		catch (Exception e) 
    	{
    		// A failure is reported as "no models", which is the same answer as an empty result.
    		ExceptionHandlerServer.handle(e);
    		return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * is any non-zero stock, order or reservation quantity found for the product
	 */
	
	public boolean existItemsInStock(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = " SELECT * FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C " +
				" WHERE product_id = ? and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID AND " +
				"B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID AND " +
				"(C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE <> 0 OR "+
				"B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED <> 0 OR "+
				"B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED <> 0)";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	
			
			
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return true;
			}
			// if we arrive here, no lines found
			return false;
		}
		catch (Exception e) 
    	{
    		// On failure the method answers true, so callers treat the product as still having
    		// stock.
    		ExceptionHandlerServer.handle(e);
    		return true;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * is any data found in standardlocationperproduct
	 */
	
	public boolean existStandardLocations(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
					
			sqlStatement = " SELECT * FROM STANDARDLOCATIONPERPRODUCT " +
				" WHERE PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	
			
			
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return true;
			}
			// if we arrive here, no lines found
			return false;
		}
		catch (Exception e) 
    	{
    		// On failure the method answers true, so callers treat the product as still having
    		// standard locations.
    		ExceptionHandlerServer.handle(e);
    		return true;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * remove the stock info and references to the product before it is removed
	 */

	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException 
	{		
		// delete all stockrows
		deleteStockInfo(id);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try
		{
			// unlink the product from product_link (customers products), the link rows remain
			sqlStatement = "update product_link set product_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where product_id = ?" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, this.getSysUserID());	
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3,id);
			stmt.executeUpdate();
			// The statement is closed before the variable is reused. Otherwise only the last
			// statement would be closed in finally.
			stmt.close();

			// delete from olditemtonewitem
			sqlStatement = "delete from olditemtonewitem where newproduct_id = ?" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,id);
			stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			
		}
	}

	
	
	/**
	 * check if product is to be checked on passive stock
	 */
	public boolean isRecordPassiveStock(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select recordpassivestock " +
							" from PRODUCT where PRODUCT_ID = ?";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);					
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Only an exact "Y" counts. NULL, a missing product or a failure all give false.
				return ("Y".equals(rs.getString(1)));
			}
			return false;
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    		return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * check if EANNumber is unique (can't be the same of another package) 
	 */
	public boolean isEANNumberUnique(long productID, long eanNumber) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select count(*)" +
							" from PRODUCT where PRODUCT_ID != ? and EANNUMBER = ?";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	
			stmt.setLong(2,eanNumber);	
			
					
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// The product's own row is excluded, so saving its current EAN again still counts
				// as unique.
				return (rs.getInt(1) == 0);
			}
			// COUNT(*) always returns a row, so this only matters if the driver returns none. The
			// exception is then handled like any other failure, and the EAN is reported as not
			// unique.
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    		return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * getFulfillmentGroup
	 */
	public int getFulfillmentGroup(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select fulfillmentgroup " +
							" from product where product_id = ? ";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);					
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// A NULL column reads as 0, the same value returned for a missing product or a
				// failure.
				return rs.getInt(1);
			}
			return 0;
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    		return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	
	/**
	 * Returns TYPEOFMERCHANDISE for the product. NULL, a missing product and a failure all give 0.
	 */
	public int getTypeOfMerchandise(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select TYPEOFMERCHANDISE " +
							"\tfrom PRODUCT  where PRODUCT_ID = ? ";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);					
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getInt(1);
			}
			return 0;
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    		return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * Fetch all active unique pool products that are packs or whose packing amount reaches the default bundle quantity
	 */
	public ArrayList<BundleProduct> getAllBundleProducts(long customerID, long productID, String shortDesc, boolean distinct) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BundleProduct> all = null;
		String sqlStatement = null;
		int uniqueBundleSingleProductSystemSetting = 1;
		try
		{
			// If the setting can't be read, the failure is only logged and the default 1 is used,
			// so the bundle threshold falls back to 2.
			uniqueBundleSingleProductSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			uniqueBundleSingleProductSystemSetting = 1;
		}
		
		try
		{
			
			// The "*" size definition is excluded from product sizes. For a customer, it matches
			// any size in the customer list.
			long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
		 
			
			//	get a.product_id, a.code , d.sizedefinition_id, d.code, e.finishingmethod_id, e.code, b.packingamount, descr product, descr finishingmethod, a.pack
			sqlStatement = "select a.product_id , a.code , d.sizedefinition_id ,d.code ,e.finishingmethod_id ,e.code , b.packingamount, " +
							getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID()) + "," +
							getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", ""+getSession().getCurrentLanguage().getID()) +  
							" fin_descr, a.pack "; 
			sqlStatement += ",a.shortdescription ";
			
			if (customerID > 0)
			{
				sqlStatement +=",plpc.custombundlesize ";
			}
			
			sqlStatement += " from product a ,productsize b, productfinishingmethod c, sizedefinition d, finishingmethod e ";
			
			if (customerID > 0)
			{
				sqlStatement +=", productlistpercustomer plpc ";
			} 
			
			// A setting value of 2 lets a single piece count as a bundle (threshold 1). Any other
			// value, including the fallback 1, requires a packing amount of at least 2.
			int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting == 2 ? 1 : 2;
				
			sqlStatement += "where a.active = 'Y' and a.product_id = b.product_id and a.product_id = c.product_id and b.sizedefinition_id = d.sizedefinition_id and c.finishingmethod_id = e.finishingmethod_id " +
							(productID > 0 ? " and a.product_id = " +productID : "") +
							(customerID > 0 ? "and ((a.pack = 'Y') or (b.packingamount >= "  +defaultBundleQuantity+" or plpc.custombundlesize >= "+defaultBundleQuantity+")) " : "and ((a.pack = 'Y') or (b.packingamount >= "+defaultBundleQuantity+")) ") +
							" and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";
			
			if (customerID > 0)
			{
				// Only customer list rows active today are used (dateactive <= today <=
				// dateinactive).
				sqlStatement += " and plpc.customer_id = ? and plpc.product_id = a.product_id " +
							" and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) " +
							" and plpc.finishingmethod_id = c.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive >= ? ";
			}
			
			// An empty short description adds no filter. It still switches the sort order below,
			// because only null keeps the code-based ordering.
			if (shortDesc != null && !"".equals(shortDesc)) 
			{
				sqlStatement += " and UPPER(a.shortdescription) like UPPER(?)";
			}

			if (shortDesc != null) 
			{
				sqlStatement += " order by a.shortdescription ";
			}
			else 
			{			
				sqlStatement += 	" order by a.code, b.sequencenumber, d.code, fin_descr";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizestar_id);
			if (customerID > 0)
			{
				stmt.setLong(2, customerID);
				stmt.setLong(3, sizestar_id);
				stmt.setDate(4, new Date(System.currentTimeMillis()));
				stmt.setDate(5, new Date(System.currentTimeMillis()));
			}
			if (shortDesc != null && !"".equals(shortDesc)) 
			{
				// the short description parameter follows the customer parameters
				stmt.setString(customerID > 0 ? 6 : 2, shortDesc + "%");
			}
			rs = stmt.executeQuery();
			all = new ArrayList<BundleProduct>();
			while (rs.next())
			{
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				// Columns 8 and 9 are the description subselects. Column 9 is aliased fin_descr so
				// the ordering can refer to it.
				product.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(), rs.getString(8)));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
				pfm.setCode(rs.getString(6));
				pfm.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(), rs.getString(9)));
				ps.setPackingAmount(rs.getLong(7));
				product.setPack("Y".equals(rs.getString(10)));
				product.setShortDescription (rs.getString(11)); 
				// Column 12 only exists when a customer was given. A custom bundle size of 0, 1 or
				// NULL is ignored, so the product size keeps its own packing amount.
				if (customerID > 0 && rs.getLong(12)>1)
				{
					ps.setPackingAmount(rs.getLong(12));
				}
				product.addProductSize(ps);
				product.addProductFinishingMethod(pfm);
				if (distinct)
				{
					if (!all.contains(product))
					{
						if (!all.add(product))
						{
							return all;
						}
					}
				}
				else
				{
					if (!all.add(product))
					{
						return all;
					}
				}
					
			}
			return all;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return all;
	}
	


}
