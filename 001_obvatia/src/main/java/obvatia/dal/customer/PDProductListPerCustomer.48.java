package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private IPDSizeDefinition pdSizeDefinition;



	/**
	 * Returns the first matching row's soil weight, with no check on active dates. 0.0 means no
	 * row, a NULL value, or an error that was handled.
	 */
	@Override
	public double getSoilWeight(long customerId, long productId, long sizeId, long finishingMethId) throws ServerArchipelException {
		
		String sqlStatement = "\tSELECT PLPC.SOILWEIGHT\r\n" + 
				"  FROM PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				" WHERE PLPC.PRODUCT_ID = ?\r\n" + 
				"   AND PLPC.SIZEDEFINITION_ID = ?\r\n" + 
				"   AND PLPC.FINISHINGMETHOD_ID = ?\r\n" + 
				"   AND PLPC.CUSTOMER_ID = ? ";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Connection con = Transaction.getConnection();

		try {
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1,productId);
			stmt.setLong(2,sizeId);
			stmt.setLong(3,finishingMethId);
			stmt.setLong(4,customerId);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				// A NULL SOILWEIGHT reads as 0.0 through getDouble, the same value returned when
				// no row matches.
				return rs.getDouble(1);
			}				
			
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return 0.0;

	}

	@Override
	public boolean isSterilizationRequired(long customerId, long productId, long sizeId,	long finishingMethId, boolean treatmentsPerSubcontractorNotDefined) throws ServerArchipelException {
		
		String sqlStatement = 
			"   select PLPC.STERILISATIONREQUIRED " + 
			"     from PRODUCTLISTPERCUSTOMER PLPC" + 
			"     where PLPC.PRODUCT_ID = ? " + 
			"      and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID = ?)" + 
			"      and PLPC.FINISHINGMETHOD_ID = ? " + 
			"      and PLPC.CUSTOMER_ID = ? " + 
			(treatmentsPerSubcontractorNotDefined ? 
					"      and PLPC.TREATMENTSPERSUBCONTRACTOR_ID is null" :
					"      and PLPC.TREATMENTSPERSUBCONTRACTOR_ID is not null");
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Connection con = Transaction.getConnection();
		
		// The size lookup runs before the try, so a failure here skips ExceptionHandlerServer and
		// propagates as is.
		long sizeStarID = pdSizeDefinition.getSizeStarID();

		
		try {
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1,productId);
			stmt.setLong(2,sizeId);
			stmt.setLong(3,sizeStarID);
			stmt.setLong(4,finishingMethId);
			stmt.setLong(5,customerId);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				// Only the exact string "Y" means required; null, a missing row, or a swallowed
				// error all give false.
				return "Y".equals(rs.getString(1));
			}				
			
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	@Override
	public boolean hasWashPrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		boolean hasPrice = false;
		
		try {
			
			// Delegates to the database function pack_price.Wash_Price_Display, selected from dual
			// to get a single row.
			sqlStatement = "select pack_price.Wash_Price_Display(?, ?, ?, ?) from dual";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				// only whether a price exists matters, not its value
				rs.getDouble(1);
				if (!rs.wasNull()) {
					hasPrice = true;
				}
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return hasPrice;
	}
	
	@Override
	public boolean useChippingRateExchangeCart(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		boolean useChippingRate = false;
		
		try {
			
			sqlStatement = "select PLPC.USECHIPPINGRATEEXCHCART\r\n" + 
					"  from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
					" where PLPC.PRODUCT_ID = ?\r\n" + 
					"   and PLPC.SIZEDEFINITION_ID = ?\r\n" + 
					"   and PLPC.FINISHINGMETHOD_ID = ?\r\n" + 
					"   and PLPC.CUSTOMER_ID = ?\r\n" + 
					"\t\tand PLPC.DATEACTIVE <= sysdate\r\n" + 
					"   and PLPC.DATEINACTIVE > sysdate";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			stmt.setLong(3, finishingMethodID);
			stmt.setLong(4, customerID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				// The flag counts only when the value is exactly 1; a NULL column reads as 0 and
				// gives false.
				useChippingRate = (rs.getInt(1) == 1);
			}
			
		} catch (SQLException e) {
			
			ExceptionHandlerServer.handle(e);
			
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return useChippingRate;
	}
	
	@Override
	public ProductListPerCustomer getAdditionalInfoForSoilTicket(long productID, long sizeID, long finishingMethID, long customerID) throws ServerArchipelException {
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Connection con = Transaction.getConnection();
		ProductListPerCustomer plpc = null;
		
		try {

			String sqlStatement = 	"  select PLPC.PRODUCTLISTPERCUSTOMER_ID, \n" + 
									"       PLPC.CODEUNIQUELY, \n" + 
									"       P.PRODUCT_ID, \n" + 
									"       P.TYPEOFMERCHANDISE \n" + 
									"  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P \n" + 
									" where PLPC.PRODUCT_ID = P.PRODUCT_ID \n" + 
									"   and PLPC.PRODUCT_ID = ? \n" + 
									"   and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID = ?) \n" + 
									"   and PLPC.FINISHINGMETHOD_ID = ? \n" + 
									"   and PLPC.CUSTOMER_ID = ? \n" + 
									"   and PLPC.DATEACTIVE <= ? \n" + 
									"   and PLPC.DATEINACTIVE >= ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			// The special size id lets a generic size row match as well as the exact size.
			stmt.setLong(index++, getSpecialSizeID());
			stmt.setLong(index++, finishingMethID);
			stmt.setLong(index++, customerID);
			// Both date bounds take the same current moment, but each call builds its own
			// instance, so the two can differ across a midnight boundary.
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			stmt.setDate(index++, new Date(System.currentTimeMillis()));

			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				index = 1;
				
				plpc = new ProductListPerCustomer(rs.getLong(index++));
				plpc.setCodeUniquely("Y".equals(rs.getString(index++)));
				plpc.setProduct(new Product(rs.getLong(index++)));
				plpc.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				
			}
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
		}finally{
			
			DbUtils.close(rs, stmt);
		}
		
		return plpc;
	}

	
	private boolean hasBudgetProtection() {

		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
	}

	private boolean hasBudgetProtectionMLP() {

		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTIONMLP);
	}

	private boolean hasSpecialResidentialScansWithINV() {

		return "INV".equals(systemSettingsAndModulesMgr.getModuleValue(ABSModules.SPECIALRESIDENTIALSCANS));
	}


	@Override
	public ProductListPerCustomer getPLPCForSpecialScanProduct(long customerID, long productID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		
		
		try {

			String sqlStatement =	"select PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + 
									"       PLPC.SIZEDEFINITION_ID,\n" + 
									"       PLPC.FINISHINGMETHOD_ID\n" + 
									"  from PRODUCTLISTPERCUSTOMER PLPC\n" + 
									" where PLPC.SIZEDEFINITION_ID <> ?\n" + 
									"   and PLPC.PRODUCT_ID = ?\n" + 
									"   and PLPC.CUSTOMER_ID = ?\n" + 
									"   and PLPC.DATEACTIVE <= ?\n" + 
									"   and PLPC.DATEINACTIVE > ?\n" + 
									" order by PLPC.PRODUCTLISTPERCUSTOMER_ID desc";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			
			// A date-only value from the JVM's default time zone; both bounds get the same
			// instance.
			Date date = Date.valueOf(LocalDate.now());
			
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				index = 1;
				
				plpc = new ProductListPerCustomer(rs.getLong(index++));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				// Customer and product come from the arguments because the query does not select
				// them.
				plpc.setCustomerID(customerID);
				plpc.setProduct(new Product(productID));
			}
			
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return plpc;
	}


	@Override
	public ProductListPerCustomer getProductListPerCustomerForLA(long customerID, ProductListPerDistributionPoint plpd) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		
		try {

			String sqlStatement =	
									" select PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
									"        PLPC.CUSTOMCODE,\r\n" + 
									"        PLPC.CUSTOMDESCRIPTION,\r\n" + 
									"        PLPC.ONSITEINVENTORYCOUNT\r\n" + 
									"   from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
									"  where PLPC.CUSTOMER_ID = ?\r\n" + 
									"    and PLPC.PRODUCT_ID = ?\r\n" + 
									"    and (PLPC.SIZEDEFINITION_ID = ?\r\n" + 
									"    or PLPC.SIZEDEFINITION_ID = (select SIZEDEFINITION_ID\r\n" + 
									"                  \t\t\t\t\t        from SIZEDEFINITION\r\n" + 
									"                  \t\t\t\t\t       where CODE = '*'))\r\n" + 
									"    and PLPC.FINISHINGMETHOD_ID = ?\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, customerID);
			stmt.setLong(index++, plpd.getProduct().getID());
			stmt.setLong(index++, plpd.getSizeDefinition().getID());
			stmt.setLong(index++, plpd.getFinishingMethod().getID());
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				index = 1;
				
				plpc = new ProductListPerCustomer(rs.getLong(index++));
				plpc.setCustomCode(rs.getString(index++));
				plpc.setCustomDescription(rs.getString(index++));
				plpc.setOnSiteInventoryCount("Y".equals(rs.getString(index++)));
			}
			
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return plpc;
	}

	@Override
	public List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long clientID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductListPerCustomer> plpcList = new ArrayList<>();
		
		try {

			String sqlStatement =	

					" select PLPC.PRODUCTLISTPERCUSTOMER_ID," + 
					"       PLPC.PRODUCT_ID," + 
					"       PLPC.SIZEDEFINITION_ID," + 
					"       PLPC.FINISHINGMETHOD_ID" + 
					"  from PRODUCTLISTPERCUSTOMER PLPC join product p on p.product_id=plpc.product_id, CLIENT C" + 
					" where SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE" + 
					"   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + 
					"   and C.CLIENT_ID = ? " + 
					"   and (\r\n" + 
					"   p.typeofmerchandise < ? or \r\n" + 
					"   ( p.typeofmerchandise = ? and \r\n" + 
					"   ( ( PLPC.CLIENTFILTERSTANDARD = ? and not exists\r\n" + 
					"        (select 1\r\n" + 
					"            from CLIENTPRODFINISHINGMETHOD CPFM\r\n" + 
					"           where CPFM.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
					"             and CPFM.CLIENT_ID = C.CLIENT_ID)) or\r\n" + 
					"       (PLPC.CLIENTFILTERSTANDARD = ? and exists\r\n" + 
					"        (select 1\r\n" + 
					"            from CLIENTPRODFINISHINGMETHOD CPFM\r\n" + 
					"           where CPFM.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
					"             and CPFM.CLIENT_ID = C.CLIENT_ID\r\n" + 
					"             and CPFM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID))\r\n" + 
					"             ) )\r\n" + 
					"   )";

			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, clientID);
			// Products with typeofmerchandise below 5 are always listed. For type 5, a row with
			// CLIENTFILTERSTANDARD 1 is listed only when the client has no
			// CLIENTPRODFINISHINGMETHOD row for the product. A row with CLIENTFILTERSTANDARD 0 is
			// listed only when the client has a row for that exact finishing method. Keep the bind
			// order in step with the placeholders.
			stmt.setInt(index++, 5);
			stmt.setInt(index++, 5);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			
			rs = stmt.executeQuery();

			while(rs.next()) {
				
				index = 1;
				
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
				plpc.setProduct(new Product(rs.getLong(index++)));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));

				plpcList.add(plpc);
			}
						
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return plpcList;
	}

	@Override
	public long getExistingStandardProduct(long customerID, long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {

			String sqlStatement =	
				" select PLPC.PRODUCTLISTPERCUSTOMER_ID, nvl (crs.ClientFilterAssignProduct, 0) \r\n" +
				"   from PRODUCTLISTPERCUSTOMER PLPC left outer join CustomerResidentialSettings crs on crs.customer_id = plpc.customer_id \r\n" + 
				"  where (SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE)" + 
				"    and PLPC.CUSTOMER_ID = ?\r\n" + 
				"    and PLPC.PRODUCT_ID = ?\r\n" + 
				"    and PLPC.CLIENTFILTERSTANDARD = ? ";
															
														
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setInt(index++, 1);
			
			rs = stmt.executeQuery();

			// Only a row whose customer's residential setting equals 2 counts; nvl turns a missing
			// CustomerResidentialSettings row into 0, so such customers always get -1.
			if(rs.next() && rs.getLong(2) == 2L) {

				return rs.getLong(1);
			}
						
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		// -1 means no active standard row for the customer and product, or the customer's setting
		// is not 2; the first row wins when several match.
		return -1L;
	}

	@Override
	public void removeStandardFromProduct(long plpcID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		
		try {

			String sqlStatement = 	"  update PRODUCTLISTPERCUSTOMER PLPC"
									+ "   SET PLPC.CLIENTFILTERSTANDARD = ? , PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ?\n" 
									+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			// A value of 0 clears the standard flag. The updater and timestamp are recorded for
			// auditing, and a missing id updates nothing without raising an error.
			stmt.setInt(1, 0);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, plpcID);

			stmt.executeUpdate();

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(stmt);
		}
		
	}

	@Override
	public long getStandardFinishingMethodForCustomer(long customerID, long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {

			String sqlStatement =	
				" select PLPC.FINISHINGMETHOD_ID\n" + 
				"   from PRODUCTLISTPERCUSTOMER PLPC\n" + 
				"  where (SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE)\n" + 
				"\t\t and PLPC.CUSTOMER_ID = ?\n" + 
				"    and PLPC.PRODUCT_ID = ?\n" + 
				"    and PLPC.CLIENTFILTERSTANDARD = ? ";
														
														
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setInt(index++, 1);
			
			rs = stmt.executeQuery();

			
			if(rs.next()) {

				return rs.getLong(1);

			} else {
				
				// This exception is thrown inside the try, so it reaches the catch below and goes
				// to ExceptionHandlerServer.handle; the method returns -1 only if handle does not
				// rethrow.
				throw new ServerArchipelException(getResourceBundle("ProductListPerCustomer_Res").getString("msgNotExistsStandardFM"), "");
			}

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return -1L;
		
	}

	@Override
	public long getSingleNotStandardProductFinishingMethod(long customerID, long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns -1 when no active non-standard row exists, the finishing method id when exactly
		// one does, and 0 when there are two or more.
		long plpcID = -1L;
		
		try {

			String sqlStatement = 
											
				" select PLPC.FINISHINGMETHOD_ID \r\n" + 
				"   from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				"  where (SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE)" + 
				"    and PLPC.CUSTOMER_ID = ?\r\n" + 
				"    and PLPC.PRODUCT_ID = ?\r\n" + 
				"    and PLPC.CLIENTFILTERSTANDARD = ? " + 
				"\t\t and rownum < 3";
				
				
														
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setInt(index++, 0);
			
			rs = stmt.executeQuery();

			
			if(rs.next()) {

				plpcID = rs.getLong(1);
			} 
			
			// more than one finishing method: no single one
			if (rs.next()) {
				
				plpcID = 0L;
			}
			
		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return plpcID;
	}
	
	@Override
	public void updateStandardForProduct(long plpcID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		
		try {

			String sqlStatement = 	"  update PRODUCTLISTPERCUSTOMER PLPC"
									+ "   SET PLPC.CLIENTFILTERSTANDARD = ? , PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ?\n" 
									+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			// A value of 1 marks the row as standard. Nothing here clears other standard rows for
			// the same customer and product.
			stmt.setInt(1, 1);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, plpcID);

			stmt.executeUpdate();

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(stmt);
		}
		
	}

	@Override
	public long getStandardFinishingMethodForClient(long clientID, long productID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {

			String sqlStatement =	
				" select PLPC.FINISHINGMETHOD_ID\n" + 
				"   from PRODUCTLISTPERCUSTOMER PLPC, CLIENT C\n" + 
				"  where (SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE)\n" + 
				"\t\t and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
				"    and C.CLIENT_ID = ?\n" + 
				"    and PLPC.PRODUCT_ID = ?\n" + 
				"    and PLPC.CLIENTFILTERSTANDARD = ? ";
														
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, clientID);
			stmt.setLong(index++, productID);
			stmt.setInt(index++, 1);
			
			rs = stmt.executeQuery();

			if(rs.next()) {

				return rs.getLong(1);

			} else {
				
				// The exception goes to the catch below like any other; -1 comes back only if the
				// handler does not rethrow.
				throw new ServerArchipelException(getResourceBundle("ProductListPerCustomer_Res").getString("msgNotExistsStandardFM"), "");
			}

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
		return -1L;
		
	}


}
