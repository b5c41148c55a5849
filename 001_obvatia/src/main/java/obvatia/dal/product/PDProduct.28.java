package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Reads the LA customer products of one customer, with descriptions in the given language. A
	 * custom product description wins over the translated one. Size and finishing descriptions are
	 * null when no translation exists. On SQL errors the handler is called and the rows read so
	 * far are returned.
	 */
	private ArrayList<LAProductDTO> getProductDataOnlyLA(long languageID, long customerID)
			throws ServerArchipelException {
		ArrayList<LAProductDTO> products = new ArrayList<LAProductDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The first three placeholders are all the language; the fourth is the customer. The
		// setters below depend on this order.
		String sqlStatement = "select a.lacustomerproduct_id,\n"
				+ "       a.customer_id,\n"
				+ "       a.product_id,\n"
				+ "       a.sizedefinition_id,\n"
				+ "       a.finishingmethod_id,\n"
				+ "       a.productcode,\n"
				+ "       a.sizecode,\n"
				+ "       a.finmethodcode,\n"
				+ "       nvl(a.productcustomdesc,\n"
				+ "           (select pd.description\n"
				+ "              from product_desc pd\n"
				+ "             where pd.product_id = a.product_id\n"
				+ "               and pd.language_id = ?)) productdesc,\n"
				+ "       (select sd.description\n"
				+ "          from sizedefinition_desc sd\n"
				+ "         where sd.sizedefinition_id = a.sizedefinition_id\n"
				+ "           and sd.language_id = ?) sizedesc,\n"
				+ "       (select fd.description\n"
				+ "          from finishingmethod_desc fd\n"
				+ "         where fd.finishingmethod_id = a.finishingmethod_id\n"
				+ "           and fd.language_id = ?) finmethoddesc,\n"
				+ "       a.typeofmerchandise,\n"
				+ "       a.sizesequence,\n"
				+ "       a.codeuniquely,\n"
				+ "       a.onsiteinventorycount\n"
				+ "  from lacustomerproduct a\n" + " where a.customer_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, customerID);
			LAProductDTO product = null;
			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				// Columns are read by position, so the setter order must follow the select list
				// exactly.
				index = 1;
				product = new LAProductDTO();
				product.setCustomerProductID(rs.getLong(index++));
				product.setCustomerID(rs.getLong(index++));
				product.setProductID(rs.getLong(index++));
				product.setSizeDefinitionID(rs.getLong(index++));
				product.setFinishingMethodID(rs.getLong(index++));
				product.setProductCode(rs.getString(index++));
				product.setSizeCode(rs.getString(index++));
				product.setFinishingMethodCode(rs.getString(index++));
				product.setProductDescription(rs.getString(index++));
				product.setSizeDescription(rs.getString(index++));
				product.setFinishingMethodDescription(rs.getString(index++));
				product.setTypeOfMerchandise(rs.getLong(index++));

				product.setSizeSequence(rs.getLong(index++));
				product.setCodeUniquely(rs.getString(index++));
				product.setOnSiteInventory(rs.getString(index++));
				products.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return products;
	}

	@Override
	public ArrayList<LAProductDTO> getProductDataForLA(long webUserID,
			long customerID) throws ServerArchipelException {
		
		long languageID = determineLanguageTranslateDescriptionLA(webUserID,
				customerID);
		// The customer product table is refreshed by a stored procedure before it is read, so the
		// query below sees the current rows. Keep this call between the language lookup and the
		// select.
		populateLastCustomerProduct(customerID);
		return getProductDataOnlyLA(languageID, customerID);
	}
	
	

	/**
	 * Resolves the language used for GA descriptions. The result is -1 when the web user is not
	 * linked to the customer, in which case description subselects match no row.
	 */
	private long determineLanguageTranslateDesciptionGA(long webUserID,
			long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long languageID = -1;

		// Picks the first translatable language of the web user, the customer
		// or the plant, falling back to the lowest translatable language
		String sqlStatement = "select w.webuser_id,\n"
				+ "       c.customer_id,\n"
				+ "       coalesce((select l1.language_id\n"
				+ "                  from languages l1\n"
				+ "                 where l1.language_id = w.language_id\n"
				+ "                   and l1.translatedescription = 'Y'),\n"
				+ "                (select l2.language_id\n"
				+ "                   from languages l2\n"
				+ "                  where l2.language_id = c.language_id\n"
				+ "                    and l2.translatedescription = 'Y'),\n"
				+ "                (select l3.language_id\n"
				+ "                   from languages l3\n"
				+ "                  where l3.language_id = p.language_id\n"
				+ "                    and l3.translatedescription = 'Y'),\n"
				+ "                (select min(l4.language_id)\n"
				+ "                   from languages l4\n"
				+ "                  where l4.translatedescription = 'Y')) language_id\n"
				+ "  from webusercustomer wc, webuser w, customer c, plant p\n"
				+ " where wc.webuser_id = w.webuser_id\n"
				+ "   and wc.customer_id = c.customer_id\n"
				+ "   and p.plant_id = w.plant_id\n"
				+ "   and w.webuser_id = ?\n" + "   and c.customer_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// At most one row is used; the coalesce makes language_id null only if no language is
			// translatable, and getLong then yields 0.
			if (rs.next()) {
				languageID = rs.getLong(3);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return languageID;
	}
	
	private void populateLastCustomerProductGA(long customerID) throws ServerArchipelException{
		CallableStatement stmt = null;
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call populate_gacustomerproduct(?)}");
			// Returning early here skips execution but still closes the statement in finally.
			if (stmt == null) {
				return;
			}
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.execute();
		} catch (Exception thr) {
			ExceptionHandlerServer.handle(thr);
			// A failing refresh rolls back the shared transaction, so any earlier work on this
			// connection is undone too.
			Transaction.rollback();
		} finally {
			DbUtils.close(stmt);
		}		
	}

	@Override
	public ArrayList<GAProductDTO> getProductDataForGA(long webUserID,
			long customerID) throws ServerArchipelException {
		long languageID = determineLanguageTranslateDesciptionGA(webUserID,
				customerID);
		// Refresh gacustomerproduct through the stored procedure before reading it; the order
		// matters for the same reason as in the LA variant.
		populateLastCustomerProductGA(customerID);
		return getProductDataOnlyGA(languageID, customerID);
	}

	/**
	 * Same as the LA reader but over gacustomerproduct; keep both queries and their column order
	 * in step.
	 */
	private ArrayList<GAProductDTO> getProductDataOnlyGA(long languageID,
			long customerID) throws ServerArchipelException {
		ArrayList<GAProductDTO> products = new ArrayList<GAProductDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Placeholders 1 to 3 are the language and 4 is the customer.
		String sqlStatement = "select a.gacustomerproduct_id,\n"
				+ "       a.customer_id,\n"
				+ "       a.product_id,\n"
				+ "       a.sizedefinition_id,\n"
				+ "       a.finishingmethod_id,\n"
				+ "       a.productcode,\n"
				+ "       a.sizecode,\n"
				+ "       a.finmethodcode,\n"
				+ "       nvl(a.productcustomdesc,\n"
				+ "           (select pd.description\n"
				+ "              from product_desc pd\n"
				+ "             where pd.product_id = a.product_id\n"
				+ "               and pd.language_id = ?)) productdesc,\n"
				+ "       (select sd.description\n"
				+ "          from sizedefinition_desc sd\n"
				+ "         where sd.sizedefinition_id = a.sizedefinition_id\n"
				+ "           and sd.language_id = ?) sizedesc,\n"
				+ "       (select fd.description\n"
				+ "          from finishingmethod_desc fd\n"
				+ "         where fd.finishingmethod_id = a.finishingmethod_id\n"
				+ "           and fd.language_id = ?) finmethoddesc,\n"
				+ "       a.typeofmerchandise,\n"
				+ "       a.sizesequence,\n"
				+ "       a.codeuniquely,\n"
				+ "       a.onsiteinventorycount\n"
				+ "  from gacustomerproduct a\n" + " where a.customer_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, customerID);
			GAProductDTO product = null;
			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				// Positional reads; the order must match the select list above.
				index = 1;
				product = new GAProductDTO();
				product.setCustomerProductID(rs.getLong(index++));
				product.setCustomerID(rs.getLong(index++));
				product.setProductID(rs.getLong(index++));
				product.setSizeDefinitionID(rs.getLong(index++));
				product.setFinishingMethodID(rs.getLong(index++));
				product.setProductCode(rs.getString(index++));
				product.setSizeCode(rs.getString(index++));
				product.setFinishingMethodCode(rs.getString(index++));
				product.setProductDescription(rs.getString(index++));
				product.setSizeDescription(rs.getString(index++));
				product.setFinishingMethodDescription(rs.getString(index++));
				product.setTypeOfMerchandise(rs.getLong(index++));

				product.setSizeSequence(rs.getLong(index++));
				product.setCodeUniquely(rs.getString(index++));
				product.setOnSiteInventory(rs.getString(index++));
				products.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return products;
	}

	@Override
	public List<ProductDTO> getAllProductsForRA(
			List<Long> customerIDList, List<Long> rsContractsProdIds, List<Long> packingNoteList)
			throws ServerArchipelException {

		// An empty or null customer list returns null rather than an empty list, so callers must
		// check for null. Without this guard the IN conditions built below would be empty.
		if (customerIDList == null || customerIDList.isEmpty())
			return null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductDTO> list = null;
		String sqlStatement = null;
		// With the SmartBarcodes module each select gets an extra product sort group column
		boolean hasSmartBarcodes = this.systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);

		try {
			// Every branch of this union must produce the same column list in the same order,
			// including the optional sort group column, or the union fails. When hasSmartBarcodes
			// is true all four selects carry the extra column; when false none of them do.
			sqlStatement = "select p.product_id,\n"
					+ "       p.code,\n"
					+ "       nvl((select pd.description\n"
					+ "              from product_desc pd\n"
					+ "              where pd.product_id = p.product_id\n"
					+ "              and pd.language_id = ?),p.code) description,\n"
					+ "       p.productgroup_id,\n"
					+ "       p.typeofmerchandise,\n"
					+ "       p.active,\n"
					+ "\t\t\t\tp.allowoneofforderingonra\n"
					+ (hasSmartBarcodes 
					? ", (select psg.code\n" + 
							  "          \t\t\t\t\t\t\tfrom productsortgroup psg\n" + 
							  "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n"
					: "")
					+ " from product p\n"
					+ " where p.typeofmerchandise <= 3\n"
					+ " and p.product_id in ((select pl.product_id\n"
					+ "                          from productlistpercustomer pl\n"
					+ "                         where "+prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size())+") \n" 
					+(
						(packingNoteList != null && !packingNoteList.isEmpty())?
						"                      union \t\t\t\t\t\t\t\t\t\t\t (select distinct PNL.PRODUCT_ID\r\n" + 
					    "  \t\t\t\t\t\t\t\t\t\t     from PACKINGNOTELINE PNL\r\n" + 
					    " \t\t\t\t\t\t\t\t\t\t\t  where "+prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNoteList, packingNoteList.size())+")"
					    : " "
					)
					+ " ) \n"
					+" union\n"
					+ " select p.product_id,\n"
					+ "       p.code,\n"
					+ "       nvl((select pd.description\n"
					+ " \t\t\t\t\t\tfrom product_desc pd\n"
					+ "\t\t\t\t\t\t  where pd.product_id = p.product_id\n"
					+ " \t\t\t\t\t\tand pd.language_id = ?),p.code) description,\n"
					+ "       p.productgroup_id,\n"
					+ "       p.typeofmerchandise,\n"
					+ "       p.active,\n"
					+ "\t\t\t\tp.allowoneofforderingonra\n"
					+ (hasSmartBarcodes 
					? ", (select psg.code\n" + 
							  "          \t\t\t\t\t\t\tfrom productsortgroup psg\n" + 
							  "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n"
					: "")
					// products in wearer inventory that are not in the customer's product list
					+ " from product p\n"
					+ " where p.typeofmerchandise <= 3\n"
					+ " and p.product_id in (select wi.product_id\n"
					+ "\t\t\t\t\t\t\t\t\t\t   from wearerinventory wi, wearer w, weareremployment we\n"
					+ " \t\t\t\t\t\t\t\t\t\t where wi.weareremployment_id = we.weareremployment_id\n"
					+ " \t\t\t\t\t\t\t\t\t\t and w.wearer_id = we.wearer_id\n"
					+ "                      and "+prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size())+")"
					+" "
					+ " and p.product_id not in (select pl.product_id\n"
					+ "                          from productlistpercustomer pl\n"
					+ "                          where  "+prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size())+")"
					+ " "
					+ " union"
					+ "\n"
					+ "\tselect p.product_id,\n"
					+ "       p.code,\n"
					+ "       nvl((select pd.description\n"
					+ "             from product_desc pd\n"
					+ "            where pd.product_id = p.product_id\n"
					+ "              and pd.language_id = ?),\n"
					+ "           p.code) description,\n"
					+ "       p.productgroup_id,\n"
					+ "       p.typeofmerchandise,\n"
					+ "       p.active,\n"
					+ "\t\t\t\tp.allowoneofforderingonra\n"
					+ (hasSmartBarcodes 
					? ", (select psg.code\n" + 
							  "          \t\t\t\t\t\t\tfrom productsortgroup psg\n" + 
							  "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n"
					: "")
					+ " from unrelatedloan u, product p\n"
					+ " where u.product_id = p.product_id\n"
					+ " and "+prepareConditionsForSqlInSplitted("U.CUSTOMER_ID", customerIDList, customerIDList.size())
							+ (rsContractsProdIds != null && !rsContractsProdIds.isEmpty() ? 
								 " union\n" +
								 "\tselect p.product_id,\n" + 
								 "       p.code,\n" + 
								 "       nvl((select pd.description\n" + 
								 "             from product_desc pd\n" + 
								 "            where pd.product_id = p.product_id\n" + 
								 "              and pd.language_id = ?),\n" +
								 "           p.code) description,\n" + 
								 "       p.productgroup_id,\n" +
								 "       p.typeofmerchandise,\n" + 
								 "       p.active,\n"
								 + "\t\t\t\tp.allowoneofforderingonra\n"
								+ (hasSmartBarcodes 
								? ", (select psg.code\n" + 
								  "          \t\t\t\t\t\t\tfrom productsortgroup psg\n" + 
								  "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n"
							: "")
					+ " from product p\n" +
								" where "+prepareConditionsForSqlInSplitted("P.PRODUCT_ID", rsContractsProdIds, rsContractsProdIds.size()) : "");
			// The bind count must match the number of language placeholders: three from the first
			// three selects, plus a fourth only when the contracts select was appended. Any IN
			// lists built by prepareConditionsForSqlInSplitted are spliced into the text rather
			// than bound, so they do not shift these indexes.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			if (rsContractsProdIds != null && !rsContractsProdIds.isEmpty())
				stmt.setLong(4, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint, used here as the initial capacity; the list
			// still grows to hold every row.
			list = new ArrayList<ProductDTO>(rs.getFetchSize());

			while (rs.next()) {
				ProductDTO prodDTO = new ProductDTO();
				int index = 1;
				prodDTO.setId(rs.getLong(index++));
				prodDTO.setProductCode(rs.getString(index++));
				prodDTO.setProductDesc(rs.getString(index++));
				prodDTO.setProductGroupID(rs.getLong(index++));
				prodDTO.setTypeOfMerchandise(rs.getInt(index++));
				// Flags are stored as 'Y'/'N' text; any value other than 'Y', including null,
				// becomes false.
				prodDTO.setActiveYN("Y".equals(rs.getString(index++)));
				prodDTO.setAllowOneOffOrderingOnRA("Y".equals(rs.getString(index++)));
				// The sort group is read only when the select includes that column; otherwise
				// index already points past the last column, so an empty string is used instead.
				prodDTO.setProductSortGroup(hasSmartBarcodes ? rs.getString(index) : "");
				list.add(prodDTO);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * This method will be used to get description of the specified product, in
	 * the current language.
	 */
	@Override
	public String getProductDescriptionForProduct(long productID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns the long description in the session language, or null when no row exists or the
		// query fails.
		String sqlStatement = null;
		String result = null;

		try {
			sqlStatement = "SELECT PD.LONGDESCRIPTION\n"
					+ "  FROM PRODUCT_DESC PD\n" + " WHERE PD.PRODUCT_ID = ?\n"
					+ "   AND PD.LANGUAGE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getString(1);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public Product getProductMinimalInfo(long productID) throws ServerArchipelException
	{
		return getProductMinimalInfo(productID, getSession().getCurrentLanguage().getID());
	}
	

	/**
	 * Reads only the code and one description from product_link. The description comes from
	 * getCFsDescriptionSubSelect with a "?" placeholder, so the language is bound first and the id
	 * second. Returns null when no row matches or an error was handled.
	 */
	public Product getProductMinimalInfo(long productID, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// NOTE: If for some reason you need more fields here please create
		// new method

		try {
			String sqlStatement = "select p.code, \n"
					+ getCFsDescriptionSubSelect("p.product_link_id", "PRODUCT_LINK", String.valueOf("?"))
					+ "  from product_link p\n" + " where " + "p.product_link_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, productID);
			// idx is positional: 1 is the code, 2 is the description subselect.
			int idx = 1;
			rs = stmt.executeQuery();

			if (rs.next()) {
				Product product = new Product(productID);
				product.setCode(rs.getString(idx++));
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject dobProd = new DescriptionObject();
				// The product carries a single description, tagged with the requested language.
				dobProd.setLanguage(new Language(languageID));
				dobProd.setDescription(rs.getString(idx++));
				descrProd.add(dobProd);
				product.setAllDescriptions(descrProd);

				return product;
			}

			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;

	}


}
