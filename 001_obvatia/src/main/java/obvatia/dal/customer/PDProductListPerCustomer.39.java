package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.DTOSelectProductSizeFinMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
		implements IPDProductListPerCustomer {

	private IPDProduct pdProduct;

	private IPDSizeDefinition pdSizeDefinition;

	private IPDStockRoom pdStockRoom;

	@Override
	public void updateForPlantSpecificSettings(long plantID, long productID, int putUpType, long washProcessID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = " UPDATE PRODUCTLISTPERCUSTOMER PLPC SET PLPC.WASHINGPROCESS_ID = ?,"
				+ "      PLPC.SPECIFICPUTUPTYPE = ?,"
				+ "      PLPC.SYSTEMUSER_ID \t\t = ?,"
				+ "      PLPC.TIMESTAMP \t\t\t   = ?"
				+ " WHERE PLPC.PRODUCT_ID = ? AND PLPC.CUSTOMER_ID in (select CT.Customer_Id from customer CT,businessunit BU "
				+ "where CT.Defaultbusinessunit_Id = BU.Businessunit_Id AND BU.Plant_Id = ?)";

		try {
			stmt = con.prepareStatement(sqlStatement);
			// The bind order follows the SET columns first, then the product and plant in the
			// WHERE clause.
			int index = 1;
			stmt.setLong(index++, washProcessID);
			stmt.setInt(index++, putUpType);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, plantID);

			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Only loads the active and inactive dates of the PLPC
	 */
	public ProductListPerCustomer getInfoPDAProductListPerCustomer(long plpcID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ProductListPerCustomer plpc = new ProductListPerCustomer();
			String sqlStatement = " select PRODUCTLISTPERCUSTOMER_ID , DATEACTIVE, DATEINACTIVE"
					+ "  from PRODUCTLISTPERCUSTOMER"
					+ "  where PRODUCTLISTPERCUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();

			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				plpc.setDateActive(rs.getDate(2));
				plpc.setDateInactive(rs.getDate(3));

				return plpc;
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Return default Stockroom for the given PLPC key
	 */
	@Override
	public StockRoom getDefaultStockroomForPLPC(long customerID,
	                                            long productID, long sizeID, long finishingMethodID,
	                                            long reasonCodeID, boolean checkExistingPLPC) throws
			ServerArchipelException {
		// The lookup is delegated to the stockroom persistence delegate with the same key and
		// flag.
		return pdStockRoom.getDefaultStockroomForPLPC(customerID, productID, sizeID, finishingMethodID,
				reasonCodeID, checkExistingPLPC);
	}

	@Override
	/**
	 * Loads the PLPC with the codes and descriptions of its product, finishing method and size
	 */
	public ProductListPerCustomer loadPLPCminInfo(long plpc_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;

		try {
			String sqlStatement = "SELECT plpc.productlistpercustomer_id,\n"
					+ "       p.product_id, p.code, " + getCFsDescriptionSubSelect("p.PRODUCT_ID", "product", "?") + ", p.typeofmerchandise, \n"
					+ "        fm.finishingmethod_id, fm.code,\n" + getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", "?") + ", \n"
					+ "        sz.sizedefinition_id, sz.CODE,\n" + getCFsDescriptionSubSelect("sz.SIZEDEFINITION_ID", "sizedefinition", "?") + ", \n"
					+ "        plpc.dateactive\n"
					+ "  FROM productlistpercustomer plpc,\n"
					+ "       product                p,\n"
					+ "       finishingmethod        fm,\n"
					+ "       sizedefinition         sz\n"
					+ " WHERE plpc.productlistpercustomer_id = ?\n"
					+ "   and plpc.product_id = p.product_id\n"
					+ "   and plpc.finishingmethod_id = fm.finishingmethod_id\n"
					+ "   and plpc.sizedefinition_id = sz.sizedefinition_id ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// These three language IDs fill the description subselects, in the order they appear
			// in the select list. The PLPC ID is bound last because its placeholder comes after
			// them in the WHERE clause.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID()); // product
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID()); // finishingmethod
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID()); // sizedefinition

			stmt.setLong(idx++, plpc_id);
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Columns are read in select-list order, so the index is restarted at 1 after
				// binding.
				idx = 1;
				plpc = new ProductListPerCustomer(rs.getLong(idx++));

				plpc.setProduct(new Product(rs.getLong(idx++)));
				plpc.getProduct().setCode(rs.getString(idx++));
				plpc
						.getProduct()
						.addDescription(
								new DescriptionObject('X', getSession().getCurrentLanguage(), rs
										.getString(idx++)));
				plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));

				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				plpc.getFinishingMethod().setCode(rs.getString(idx++));
				plpc.getFinishingMethod().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				plpc.getSizeDefinition().setCode(rs.getString(idx++));
				plpc.getSizeDefinition().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

				plpc.setDateActive(rs.getDate(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}

	/**
	 * Return the code and name of the given Stockroom
	 */
	@Override
	public StockRoom getDefaultStockroomCodeAndName(long stockroomID) throws ServerArchipelException {
		return pdStockRoom.getCodeAndName(stockroomID);
	}

	@Override
	/**
	 * Retrieve the PLPC for adjusting an invoice line
	 */
	public ProductListPerCustomer getPLPCForInvoiceLineAdjust(long customerID, long productID,
	                                                          long sizeDefinitionID, long finishingMethodID,
	                                                          java.sql.Date drivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DEEDELIVERYSCHEME_ID \n"
					+ "                         FROM PRODUCTLISTPERCUSTOMER PLPC \n"
					+ "                             WHERE PLPC.CUSTOMER_ID = ? AND \n"
					+ "                                   PLPC.PRODUCT_ID = ? AND \n"
					+ "                                   PLPC.SIZEDEFINITION_ID = ? AND \n"
					+ "                                   PLPC.FINISHINGMETHOD_ID= ? AND \n"
					+ "                                   PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// The same driving date fills both the DATEACTIVE and the DATEINACTIVE bounds.
			stmt.setDate(index++, drivingDate);
			stmt.setDate(index++, drivingDate);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
				plpc.setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(2)));
				return plpc;
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	/**
	 * Retrieves the PLPC for creating an LctTransaction
	 */
	public ProductListPerCustomer getPLPCForLctTransaction(long customerID, long productID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;

		try {
			// The first branch takes PLPC rows whose size is a real size that is also listed in
			// PRODUCTSIZE for the product. The second branch takes PLPC rows sized '*' and
			// replaces the size with the product's size that has the lowest SEQUENCENUMBER,
			// excluding the '*' size itself. For example, with sizes of sequence 3 and 7, the size
			// with sequence 3 is returned.
			String sqlStatement =
					"SELECT FM.FINISHINGMETHOD_ID, PLPC.SIZEDEFINITION_ID, 1   "
							+ "FROM PRODUCTLISTPERCUSTOMER PLPC,        "
							+ "PRODUCT                P,        "
							+ "SIZEDEFINITION         SD,        "
							+ "FINISHINGMETHOD        FM,        "
							+ "PRODUCTSIZE            PS  "
							+ "WHERE PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID    "
							+ "AND PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID    "
							+ "AND P.PRODUCT_ID = PLPC.PRODUCT_ID    "
							+ "AND SD.CODE <> '*'    "
							+ "AND PS.PRODUCT_ID = PLPC.PRODUCT_ID    "
							+ "AND PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID    "
							+ "AND PLPC.CUSTOMER_ID = ?    "
							+ "AND PLPC.PRODUCT_ID = ?  "
							+ "UNION "
							+ "SELECT FM.FINISHINGMETHOD_ID, PS.SIZEDEFINITION_ID, 2   "
							+ "FROM PRODUCTLISTPERCUSTOMER PLPC,        "
							+ "PRODUCT                P,        "
							+ "SIZEDEFINITION         SD,        "
							+ "FINISHINGMETHOD        FM,        "
							+ "PRODUCTSIZE            PS  "
							+ "WHERE PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID           "
							+ "AND PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID    "
							+ "AND P.PRODUCT_ID = PS.PRODUCT_ID \t\t"
							+ "AND P.PRODUCT_ID = PLPC.PRODUCT_ID    "
							+ "AND SD.CODE = '*'    "
							+ "AND PS.SEQUENCENUMBER =        "
							+ "(SELECT MIN(PS_MIN.SEQUENCENUMBER)           "
							+ "FROM PRODUCTSIZE PS_MIN          "
							+ "WHERE PS_MIN.PRODUCT_ID = P.PRODUCT_ID          "
							+ "AND PS_MIN.SIZEDEFINITION_ID <> SD.SIZEDEFINITION_ID        "
							+ ")    "
							+ "AND PLPC.CUSTOMER_ID = ?    "
							+ "AND PLPC.PRODUCT_ID = ?  "
							+ "ORDER BY 3 ";

			stmt = con.prepareStatement(sqlStatement);
			// The same two values are bound twice because each UNION branch has its own customer
			// and product placeholders.
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, customerID);
			stmt.setLong(4, productID);
			rs = stmt.executeQuery();

			// Only the first row is used. ORDER BY 3 sorts rows with an explicit size (tag 1)
			// ahead of rows derived from a '*' size (tag 2), so the customer's own size wins when
			// both exist.
			if (rs.next()) {
				// The ID is -1 because the result is not tied to one stored PLPC row. The object
				// carries only the finishing method and size.
				plpc = new ProductListPerCustomer(-1L);
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(1)));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(2)));

			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return plpc;
	}

	@Override
	/**
	 * Checks if another PLPC of the customer already uses the same shortcountcode
	 */
	public ProductListPerCustomer getPLPCWithSameShortCountCode(long customerID, String shortCountCode,
	                                                            long productID, long sizeID, long fmID) throws
			ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		try {
			String sqlStatement = "select plpc.productlistpercustomer_id, p.product_id, p.code, s.sizedefinition_id, s.code, fm.finishingmethod_id, fm.code  \n"
					+ "from productlistpercustomer plpc, product_link p, sizedefinition_link s, finishingmethod fm\n"
					+ " where plpc.customer_id = ?\n"
					+ "   and plpc.shortcountcode = ?\n"
					+ "   and (plpc.product_id <> ? or plpc.sizedefinition_id <> ? or\n"
					+ "       plpc.finishingmethod_id <> ?)\n"
					+ "   and plpc.product_id = p.product_id\n"
					+ "   and s.sizedefinition_id = plpc.sizedefinition_id\n"
					+ "   and plpc.finishingmethod_id = fm.finishingmethod_id";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setString(index++, shortCountCode);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, fmID);
			rs = stmt.executeQuery();
			// Only the first conflicting PLPC is returned, or null when none exists or the
			// SQLException is handled.
			if (rs.next()) {
				index = 1;
				plpc = new ProductListPerCustomer(rs.getLong(index++));
				plpc.setProduct(new Product(rs.getLong(index++)));
				plpc.getProduct().setCode(rs.getString(index++));

				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				plpc.getSizeDefinition().setCode(rs.getString(index++));

				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				plpc.getFinishingMethod().setCode(rs.getString(index++));
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}

	/**
	 * For a given Customer: clear the Customer-Related flag on all PLPC records
	 */
	@Override
	public void updateCustomerRelated(long customerID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			stmt = conn.prepareStatement("update productlistpercustomer plpc \n"
					+ "set plpc.customerrelated = 'N', plpc.systemuser_id = ?, plpc.timestamp = ?\n"
					+ " where plpc.customerrelated = 'Y' \n"
					+ "and plpc.customer_id = ? ");
			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, customerID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Quick search method for the product, size and finishing method of an exactly matching short code
	 */
	@Override
	public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long customerID, String shortCode) throws
			ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement =
				"SELECT plpc.shortcountcode,\n"
						+ "       plpc.product_id,\n"
						+ "       plpc.sizedefinition_id,\n"
						+ "       plpc.finishingmethod_id\n"
						+ "  FROM productlistpercustomer plpc\n"
						+ " WHERE plpc.dateactive <= ? and plpc.dateinactive > ? and\n"
						+ "  upper(plpc.shortcountcode) = ?";

		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			// A null shortCode throws here before the query runs.
			stmt.setString(index++, shortCode.toUpperCase());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			index = 1;
			DTOSelectProductSizeFinMethod dto = new DTOSelectProductSizeFinMethod();
			dto.setShortCode(rs.getString(index++));
			dto.setProductID(rs.getLong(index++));
			dto.setSizeID(rs.getLong(index++));
			dto.setFinishingMethodID(rs.getLong(index++));
			return dto;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	/**
	 *
	 * Get all PSFM combinations for a Customer. Results limited to type of merchandise 5
	 */
	public ArrayList getAllPSFMForShortCode(long customerID, String shortCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "SELECT plpc.shortcountcode,\n"
				+ "       plpc.product_id,\n"
				+ "       p.code,\n"
				+ "       (select description\n"
				+ "          from product_desc pd\n"
				+ "         where pd.product_id = plpc.product_id\n"
				+ "           and pd.language_id = ?),\n"
				+ "       plpc.sizedefinition_id,\n"
				+ "       s.code,\n"
				+ "       plpc.finishingmethod_id,\n"
				+ "       fm.code,\n"
				+ "       (select description\n"
				+ "          from finishingmethod_desc fd\n"
				+ "         where fd.finishingmethod_id = plpc.finishingmethod_id\n"
				+ "           and fd.language_id = ?)\n"
				+ "  FROM productlistpercustomer plpc,\n"
				+ "       product                p,\n"
				+ "       sizedefinition         s,\n"
				+ "       finishingmethod        fm\n"
				+ " WHERE plpc.customer_id = ? and plpc.dateactive <= ? and plpc.dateinactive > ? "
				+ (!shortCode.isEmpty() ? " and upper(plpc.shortcountcode) like ? " : "")
				+ "and p.typeofmerchandise = ? and\n"
				+ "  plpc.product_id = p.product_id and\n"
				+ "  plpc.sizedefinition_id = s.sizedefinition_id and s.code <> '*' and\n"
				+ "  plpc.finishingmethod_id = fm.finishingmethod_id";
		//AND TYPE OF MERCHANDISE NOT 1 or 2 (ALWAYS 5)
		ArrayList result = new ArrayList();
		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// The two language IDs come first because the description subselects appear before the
			// WHERE clause. A missing description yields a null text in the DTO.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			stmt.setLong(index++, customerID);
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			if (!shortCode.isEmpty()) {
				// The uppercased code plus '%' makes this a prefix match. For example, "ab"
				// matches short codes starting with "AB" in any case.
				stmt.setString(index++, shortCode.toUpperCase() + "%");
			}
			stmt.setInt(index++, 5);

			rs = stmt.executeQuery();
			DTOSelectProductSizeFinMethod dto = null;

			while (rs.next()) {
				index = 1;
				dto = new DTOSelectProductSizeFinMethod();
				dto.setShortCode(rs.getString(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));

				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));

				dto.setFinishingMethodID(rs.getLong(index++));
				dto.setFinishingMethodCode(rs.getString(index++));
				dto.setFinishingMethodDescription(rs.getString(index++));

				result.add(dto);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Retrieve the billing method from the given PLPC key
	 *
	 * @return billingmethod value or -1 if no PLPC found
	 */
	@Override
	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID) throws
			ServerArchipelException {
		return getPLPCBillingMethod(customerID, productID, sizeID, finishingmethodID, null);
	}

	/**
	 * Retrieve the billing method from the given PLPC key
	 *
	 * @return billingmethod value or -1 if no PLPC found
	 */
	@Override
	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID,
	                                Date deliveryDate) throws ServerArchipelException {
		return getPLPCBillingMethod(customerID, productID, sizeID, finishingmethodID, deliveryDate, false);
	}

	/**
	 * Retrieve the billing method from the given PLPC key
	 *
	 * @return billingmethod value or -1 if no PLPC found
	 */
	@Override
	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID,
	                                Date deliveryDate, boolean calledFromSoilTicket) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when neither the exact size nor the '*' fallback finds a row. It also stays -1
		// when the SQLException is handled.
		int billingMethod = -1;
		int tom = -1;
		try {
			String sqlStatement = " select plpc.billingmethod\n"
					+ "  from productlistpercustomer plpc\n"
					+ " where plpc.product_id = ?\n"
					+ "   and plpc.sizedefinition_id = ?\n"
					+ "   and plpc.finishingmethod_id = ?\n"
					+ "   and plpc.customer_id = ?\n"
					+ "   and ? between DATEACTIVE AND DATEINACTIVE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			stmt.setLong(3, finishingmethodID);
			stmt.setLong(4, customerID);
			stmt.setDate(5, deliveryDate != null ? deliveryDate : new java.sql.Date(System.currentTimeMillis()));

			rs = stmt.executeQuery();
			if (rs.next()) {
				billingMethod = rs.getInt(1);
			}

			// The '*' size fallback runs only when all of these hold: the call does not come from
			// a soil ticket, a delivery date was given, the exact size found nothing, and the
			// product's type of merchandise is 1 or 2. When deliveryDate is null, the lookup uses
			// today and never falls back.
			if (!calledFromSoilTicket) {
				if (deliveryDate != null) {
					if (billingMethod == -1) {
						// The first result set and statement are closed before the variables are
						// reused. Otherwise the finally block would release only the second pair.
						if (rs != null) {
							rs.close();
						}

						DbUtils.close(stmt);
						tom = pdProduct.getTypeOfMerchandise(productID);
						// fall back to the '*' size for these types of merchandise
						if ((tom == 1) || (tom == 2)) {
							long sizeStarID = pdSizeDefinition.getSizeStarID();
							sqlStatement =
									" select plpc.billingmethod from productlistpercustomer plpc\n" +
											"where plpc.product_id=?\n" +
											"and plpc.sizedefinition_id = ?\n" +
											"and plpc.finishingmethod_id=?\n" +
											" and plpc.customer_id = ?\n" +
											"and ? between DATEACTIVE AND DATEINACTIVE ";
							stmt = con.prepareStatement(sqlStatement);
							stmt.setLong(1, productID);
							stmt.setLong(2, sizeStarID);
							stmt.setLong(3, finishingmethodID);
							stmt.setLong(4, customerID);
							stmt.setDate(5, deliveryDate);

							rs = stmt.executeQuery();
							if (rs.next()) {
								billingMethod = rs.getInt(1);
							}
						}
					}
				}
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return billingMethod;
	}

}
