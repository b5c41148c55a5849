package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public int getPackingSequence(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select (CASE WHEN pps.packingsequence is null THEN p.PACKINGSEQUENCE ELSE pps.packingsequence END) seq\n" + 
					"from product p\n" + 
					"left outer join plantproductsettings pps\n" + 
					"on pps.product_id = p.product_id and pps.plant_id = ? \n" +
					"where p.product_id = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			// The first placeholder is the plant of the session's current business unit, so the
			// plant-specific sequence overrides the product's own value only for that plant.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// No product row gives 0, the same value returned when the query fails and the handler
			// does not rethrow.
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	@Override
	public Map<Long, Integer> getPackingSequencesFromPNLs(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Integer> productPackingSequences = new HashMap<>();
		List<Long> productIDs = packingNoteLines.stream().map(packingNoteLine -> packingNoteLine.getProduct().getID()).collect(Collectors.toList());
		// An empty list returns an empty map without querying, because an IN condition over zero
		// IDs would not form valid SQL.
		if (productIDs.isEmpty()) return productPackingSequences;
		try {
			// @formatter:off
			String sqlStatement = "select P.PRODUCT_ID,\r\n" + 
					"       (case\r\n" + 
					"         when PPS.PACKINGSEQUENCE is null then\r\n" + 
					"          P.PACKINGSEQUENCE\r\n" + 
					"         else\r\n" + 
					"          PPS.PACKINGSEQUENCE\r\n" + 
					"       end) SEQ\r\n" + 
					"  from PRODUCT P\r\n" + 
					"  left outer join PLANTPRODUCTSETTINGS PPS\r\n" + 
					"    on PPS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"   and PPS.PLANT_ID = ?\r\n" + 
					" where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIDs, productIDs.size());
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			// Only the plant ID is bound here; the product IDs are written into the SQL text by
			// prepareConditionsForSqlInSplitted.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Products with no row in PRODUCT are absent from the map, and a product repeated
				// across packing note lines ends up as a single key.
				productPackingSequences.put(rs.getLong(1), rs.getInt(2));
			}
			return productPackingSequences;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productPackingSequences;
	}

	@Override
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Stays null when a SQLException is handled, so callers can get null rather than an empty
		// list.
		ArrayList result = null;
		Language language = getSession().getSysUserProfile().getLanguage();
		long languageID = language.getID();
		try {
			String sqlStatement = "SELECT PRODUCT.PRODUCT_ID,\nPRODUCT.CODE,\n" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ",\n"
					+ getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR") + ",\n" + getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC")
					+ ",\nPRODUCTGROUP.CODE,\nPRODUCT.SIZEBREAKDOWN\n" + "FROM PRODUCT,\nPRODUCTGROUP\nWHERE PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
			String sqlWhere = null;
			if (sc != null) {
				sqlWhere = this.getSQLWhere(sc);
			}
			if (sqlWhere != null)
				sqlStatement += " AND " + sqlWhere;
			// Sorting is by the third column, the product description in the user's language, not
			// by code.
			sqlStatement = sqlStatement.concat(" order by 3 asc");
			stmt = con.prepareStatement(sqlStatement);
			// Bind order must follow the SQL text: the three description sub-selects come before
			// the WHERE clause, so their language placeholders take positions 1 to 3 and the
			// criteria start at 4.
			int idx = 1;
			// first 3 parameters are for language translation
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			result = new ArrayList();
			while (rs.next()) {
				idx = 1;
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setColor(new Color());
				product.getColor().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setFabric(new Fabric());
				product.getFabric().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(idx++));
				// Only the exact value "Y" counts as size breakdown; null or any other value gives
				// false.
				product.setSizeBreakDown("Y".equals(rs.getString(idx++)));
				result.add(product);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException {
		// A null product or one with an ID of 0 or less is not loaded and gives null instead of
		// the argument.
		if (product != null && product.getID() > 0) {
			product.setAllProductSizes(genericLoadAll(product.getID(), ProductSize.class));
			product.setAllProductFinishingMethods(genericLoadAll(product.getID(), ProductFinishingMethod.class));
			String sizeBreakDown = (String) HelperService.getObjectByCode("PRODUCT", "SIZEBREAKDOWN", 1, new String[] { "PRODUCT_ID" },
					new Object[] { product.getID() });
			product.setSizeBreakDown("Y".equals(sizeBreakDown));
			return product;
		}
		return null;
	}

	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID) throws ServerArchipelException {
		return getProcessingBUByProductGroup(productID, customerID, -1, true);
	}

	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID, boolean loadInfoBU)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID,\n" + 
					"       (select BU.CODE\n" + 
					"          from BUSINESSUNIT BU\n" + 
					"         where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID)\n" + 
					"  from CUSTOMERACTIVITIES CA\n" + 
					" where CA.ACTIVITY_ID = (select PG.ACTIVITY_ID\n" + 
					"                           from PRODUCTGROUP PG, PRODUCT P\n" + 
					"                          where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" + 
					"                            and P.PRODUCT_ID = ?)\n" + 
					"   and CA.CUSTOMER_ID = ?\n" + 
					" order by 2 asc";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			index = 1;
			BusinessUnit bu = new BusinessUnit(rs.getLong(index++));
			bu.setCode(rs.getString(index++));
			// The first row, ordered by business unit code, is used when no default is given (-1)
			// or when it already is the default.
			if (defaultBusinessUnitID == -1 || bu.getID() == defaultBusinessUnitID) {
				// With loadInfoBU false only the ID and code are filled in.
				if (loadInfoBU)
					genericLoad(bu);
				return bu;
			} else {
				// look for the default business unit among the remaining rows
				while (rs.next()) {
					index = 1;
					long businessUnitID = rs.getLong(index++);
					if (businessUnitID == defaultBusinessUnitID) {
						bu = new BusinessUnit(businessUnitID);
						bu.setCode(rs.getString(index++));
						if (loadInfoBU)
							genericLoad(bu);
						return bu;
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public Product getProductFabricInfo(long productID, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select  p.remarkforweb, \n "   
					  + getCFsDescriptionSubSelect("P.COLOR_ID", "COLOR", String.valueOf(languageID))
					  + ",  " + getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC", String.valueOf(languageID))+ ", p.image_id   " +          
					  "from product p \n" +
					  " where p.product_id = ? ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (!rs.next())
				return null;

			Product product = new Product(productID);
			// Columns are read in select order: remark, color description, fabric description,
			// image ID.
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));
			Color color = new Color();
			ArrayList<DescriptionObject> descrColor = new ArrayList<DescriptionObject>(1);
			DescriptionObject dobColor = new DescriptionObject();
			dobColor.setLanguage(new Language(languageID));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor);
			color.setAllDescriptions(descrColor);
			product.setColor(color);
			
			Fabric fabric = new Fabric();
			ArrayList<DescriptionObject> descrFabric = new ArrayList<DescriptionObject>(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languageID));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF);
			fabric.setAllDescriptions(descrFabric);
			product.setFabric(fabric);
			product.setImage(new Image(rs.getLong(idx++)));
			return product;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	@Override
	public Product getProductFabricInfoForWeb(long productID, WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select  p.remarkforweb, \n"   
					  + getCFsDescriptionSubSelectForWeb("P.COLOR_ID", "COLOR")
					  + ", " + getCFsDescriptionSubSelectForWeb("P.FABRIC_ID", "FABRIC")+ ", p.image_id   " +          
					  "from product p \n" +
					  " where p.product_id = ? ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			// Each web description sub-select takes two placeholders, the web user language then
			// the plant language, so color and fabric use 1 to 4 and the product ID is 5.
			int idx = 1;
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			stmt.setLong(idx, productID);
			rs = stmt.executeQuery();
			idx = 1;
			if (!rs.next())
				return null;

			Product product = new Product(productID);
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));
			Color color = new Color();
			ArrayList<DescriptionObject> descrColor = new ArrayList<DescriptionObject>(1);
			DescriptionObject dobColor = new DescriptionObject();
			// Descriptions are tagged with the web user language even when the text came from the
			// plant language.
			dobColor.setLanguage(new Language(languages.getWebUserLanguageID()));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor);
			color.setAllDescriptions(descrColor);
			product.setColor(color);
			
			Fabric fabric = new Fabric();
			ArrayList<DescriptionObject> descrFabric = new ArrayList<DescriptionObject>(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languages.getWebUserLanguageID()));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF);
			fabric.setAllDescriptions(descrFabric);
			product.setFabric(fabric);
			product.setImage(new Image(rs.getLong(idx++)));
			return product;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select DEFAULTSALESGRADE_ID \n" + "from product p\n" + "where p.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return new QualityGrade(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList<Product> getAllProductsFromDeliveryHistory(ArrayList<Long> customerIDs, WebLanguagesDTO languages)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> result = null;

		try {
			String sqlStatement = "select distinct P.PRODUCT_ID, P.CODE, \n"
					+ getCFsDescriptionSubSelectForWeb("P.PRODUCT_ID", "PRODUCT") + " \n" + "from PRODUCT P \n" + "where exists (select 1\r\n"
					+ "          from DELIVERYHISTORY DH\r\n" + "           where dh.product_link_id = p.product_id \r\n"
					+ "           and DH.CUSTOMER_LINK_ID in (" + getParams(customerIDs.size()) + ")" + ") \n"
					+ " order by P.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			// The two language placeholders of the description sub-select come before the customer
			// IDs of the IN list, which follow in list order.
			int index = 1;
			stmt.setLong(index++, languages.getWebUserLanguageID());
			stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			for (Long l : customerIDs) {
				stmt.setLong(index++, l);
			}
			rs = stmt.executeQuery();
			result = new ArrayList<Product>();
			Product p = null;
			while (rs.next()) {
				index = 1;
				p = new Product(rs.getLong(index++));
				p.setCode(rs.getString(index++));
				p.addDescription(new DescriptionObject('X', null, rs.getString(index++)));
				// The query is already distinct, but a product can still occur twice when its
				// description sub-select differs between rows; contains relies on Product
				// equality.
				if (!result.contains(p)) {
					result.add(p);
				}
			}
		} catch (Exception e) {
			// On failure null is returned, not a partial list.
			result = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The module check decides the SQL shape: with related loan billing one more column is
			// set, and the product ID moves from placeholder 12 to 13.
			boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
			String sqlStatement = "update product set rentturnovergroup_id = ?, washturnovergroup_id = ?, washcogturnovergroup_id = ?, "
					+ "replacementturnovergroup_id = ?, salesturnovergroup_id = ?, lossturnovergroup_id = ?, "
					+ "advanceturnovergroup_id = ?, correctionsturnovergroup_id = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, rentnotretturnovergroup_id = ? ";
			if (hasRelatedLoanBilling) {
				sqlStatement += ",loanturnovergroup_id = ?  where product_id = ? ";
			} else {
				sqlStatement += "where product_id = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Every turnover group getter must return a non-null group, since its ID is read
			// directly.
			stmt.setLong(index++, p.getRentTurnoverGroup().getID());
			stmt.setLong(index++, p.getWashTurnoverGroup().getID());
			stmt.setLong(index++, p.getWashCOGTurnoverGroup().getID());
			stmt.setLong(index++, p.getReplacementTurnoverGroup().getID());

			stmt.setLong(index++, p.getSalesTurnoverGroup().getID());
			stmt.setLong(index++, p.getLossTurnoverGroup().getID());

			stmt.setLong(index++, p.getAdvanceTurnoverGroup().getID());
			stmt.setLong(index++, p.getCorrectionsTurnoverGroup().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, p.getRentNotRetTurnoverGroup().getID());
			// This bind must stay under the same condition as the extra column, otherwise the
			// placeholder count no longer matches.
			if (hasRelatedLoanBilling)
				stmt.setLong(index++, p.getLoanTurnoverGroup().getID());
			stmt.setLong(index++, p.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long determineLanguageTranslateDescriptionLA(long webUserID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned when the web user is not linked to the customer or the query fails.
		long languageID = -1;
		try {
			// @formatter:off
			String sqlStatement = "select w.webuser_id,\n" +
					"       c.customer_id,\n" +
					"       coalesce((select l1.language_id\n" +
					"                  from languages l1\n" +
					"                 where l1.language_id = w.language_id\n" +
					"                   and l1.translatedescription = 'Y'),\n" +
					"                (select l2.language_id\n" +
					"                   from languages l2\n" +
					"                  where l2.language_id = c.language_id\n" +
					"                    and l2.translatedescription = 'Y'),\n" +
					"                (select l3.language_id\n" +
					"                   from languages l3\n" +
					"                  where l3.language_id = p.language_id\n" +
					"                    and l3.translatedescription = 'Y'),\n" +
					"                (select min(l4.language_id)\n" +
					"                   from languages l4\n" +
					"                  where l4.translatedescription = 'Y')) language_id\n" +
					"  from webusercustomer wc, webuser w, customer c, plant p\n" +
					" where wc.webuser_id = w.webuser_id\n" +
					"   and wc.customer_id = c.customer_id\n" +
					"   and p.plant_id = w.plant_id\n" +
					"   and w.webuser_id = ?\n" +
					"   and c.customer_id = ?\n";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				languageID = rs.getLong(3);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close errors are passed to the handler on their own so they do not replace the
			// result of the query.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return languageID;
	}

	@Override
	public String getProductDescription(boolean showLongProductDescription, String columnIDName, String tableName) {
		// Both variants return only SQL text, which the caller places in its own statement and
		// binds the matching language parameters for.
		return showLongProductDescription ? getCFsLongDescriptionSubSelectForWeb(columnIDName, tableName)
				: getCFsDescriptionSubSelectForWeb(columnIDName, tableName);

	}

	private void populateLastCustomerProduct(long customerID) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call populate_lacustomerproduct(?)}");
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.execute();
		} catch (Exception thr) {
			ExceptionHandlerServer.handle(thr);
			// A failed call rolls back the whole current transaction, not only this statement,
			// after the handler has run.
			Transaction.rollback();
		} finally {
			DbUtils.close(stmt);
		}
	}

}
