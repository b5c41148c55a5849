package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements
		IPDProductListPerCustomer {

	private DatabaseSettingsCache databaseSettingsCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private IPDProductSize pdProductSize;

	private IPDLabelLayout pdLabelLayout;

	@Override
	public ArrayList getAllProductListPerCustomer(final long customerID, final ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, final boolean filterForInternalCalcAndBatchJob)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		ArrayList resultArrayList = null;
		ProductListPerCustomer pLPerCust;
		String sqlStatement = null;
		boolean ssCOGSELECTSIZEFM;
		int settingCogAllowedOnlyPLPCExt;
		long processingBUID;
		long codeLabelLayoutId;
		long nameLabelLayoutId;

		// If the setting cannot be read, the size/finishing-method columns are left out, as if the
		// setting were false.
		try {
			// true: FM/Size handled, false: not handled
			ssCOGSELECTSIZEFM = systemSettingsAndModulesMgr.getBooleanSettingValue("COGSELECTSIZEFM");
		} catch (final Exception e) {
			ssCOGSELECTSIZEFM = false;
			ExceptionHandlerServer.handle(e);
		}

		// If the setting cannot be read, 0 is used, so neither setting-3 branch applies.
		try {
			settingCogAllowedOnlyPLPCExt = systemSettingsAndModulesMgr.getIntSettingValue("COGALLOWEDONLYPLPCEXT");
		} catch (final Exception e) {
			settingCogAllowedOnlyPLPCExt = 0;
			ExceptionHandlerServer.handle(e);
		}

		// With setting value 3, the billing-method list passed in is ignored. Billing method is
		// then restricted by the fixed clause added after the date check.
		if (settingCogAllowedOnlyPLPCExt == 3) {
			allowedBillingMethods = null;
		}

		try {
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID, PRODUCT.CODE, ";
			sqlStatement += getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT");
			if (ssCOGSELECTSIZEFM) { // FM-Size Used
				sqlStatement += ", PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, ";
				sqlStatement += getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID", "FINISHINGMETHOD");
				sqlStatement += ", PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, ";
				sqlStatement += getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID", "SIZEDEFINITION");
			}

			// Picks one processing business unit per product group. Rows where the session BU is
			// the process BU get priority 1, and rows where it is the internal processing BU get
			// priority 2. ORDER BY PRIORITY with ROWNUM = 1 keeps the first. The value comes back
			// as "id*code*gen", where gen is 1 or null.
			sqlStatement += ", (SELECT BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.CODE || '*' || BUID.GEN"
					+ " FROM (SELECT 1 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, PG.PRODUCTGROUP_ID, PBU.CODE,"
					+ " (SELECT 1\n"
					+ "                                   FROM UNIQUEIDCONFIGURATION UIC\n"
					+ "                                   WHERE UIC.GENERATEIDCODES = 'Y' AND UIC.BUSINESSUNIT_ID = PBU.BUSINESSUNIT_ID AND ROWNUM = 1) GEN  "
					+ " FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, BUSINESSUNIT PBU" + " WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID "
					+ "   AND CA.CUSTOMER_ID = ? "
					+ "    AND CA.PROCESSBUSINESSUNIT_ID = ? "
					+ "        AND CA.PROCESSBUSINESSUNIT_ID = PBU.BUSINESSUNIT_ID   UNION "

					+ "SELECT 2 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, PG.PRODUCTGROUP_ID, PBU.CODE,"
					+ " (SELECT 1\n"
					+ "                                   FROM UNIQUEIDCONFIGURATION UIC\n"
					+ "                                   WHERE UIC.GENERATEIDCODES = 'Y' AND UIC.BUSINESSUNIT_ID = PBU.BUSINESSUNIT_ID AND ROWNUM = 1) GEN  "
					+ " FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, BUSINESSUNIT PBU " + "  WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID "
					+ "      AND CA.CUSTOMER_ID = ? "
					+ "     AND CA.INTERNALPROCESSINGBU_ID = ? "
					+ "     AND CA.PROCESSBUSINESSUNIT_ID = PBU.BUSINESSUNIT_ID " + "   ORDER BY PRIORITY) BUID "
					+ "  WHERE BUID.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID AND ROWNUM = 1 ) ";

			sqlStatement += ", PRODUCTLISTPERCUSTOMER.CODELABELLAYOUT_ID, PRODUCTLISTPERCUSTOMER.NAMELABELLAYOUT_ID ";
			sqlStatement += ", PRODUCTLISTPERCUSTOMER.CUSTOMCODE , PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION "; 
			sqlStatement += " from PRODUCTLISTPERCUSTOMER, PRODUCT";

			// PRODUCTGROUP is joined only when the activity filter below needs it.
			if (filterForInternalCalcAndBatchJob) {// Filter products by product group activity
				sqlStatement += ", PRODUCTGROUP ";
			}

			if (ssCOGSELECTSIZEFM) {
				sqlStatement += ", FINISHINGMETHOD, SIZEDEFINITION ";
			}
			sqlStatement += " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
					+ "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";

			if (filterForInternalCalcAndBatchJob) {
				sqlStatement += " and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID ";
			}
			if (ssCOGSELECTSIZEFM) {
				sqlStatement += "and PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID "
						+ "and PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";
			}
			// "(col - a) * (col - b) ... = 0" is true only when col equals one of the listed
			// values. For example, methods [1, 3] give (BILLINGMETHOD - 1) * (BILLINGMETHOD - 3) =
			// 0. One placeholder is added per list entry and bound in the same order below.
			if (allowedBillingMethods != null) {
				sqlStatement += " and ";
				final StringBuilder builder = new StringBuilder(sqlStatement);
				for (int i = 0; i < allowedBillingMethods.size(); i++) {
					if (i > 0) {
						ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { "*" });
					}
					ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { "(PRODUCTLISTPERCUSTOMER.BILLINGMETHOD - ?) " });
				}
				builder.append(" = 0 ");
				sqlStatement = builder.toString();
			}
			// Same product-of-differences membership test as for billing methods, applied to the
			// product's merchandise type.
			if (allowedMerchandizeTypes != null) {
				sqlStatement += " and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID AND ";

				final StringBuilder builder = new StringBuilder(sqlStatement);
				for (int i = 0; i < allowedMerchandizeTypes.size(); i++) {
					if (i > 0) {
						ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { "*" });
					}
					ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { "(PRODUCT.TYPEOFMERCHANDISE - ?) " });
				}
				builder.append(" = 0 ");
				sqlStatement = builder.toString();
			}

			// Keeps products whose group activity is configured for the session BU, customer and
			// plant department, in either configuration table. The six parameters are bound in
			// this order.
			if (filterForInternalCalcAndBatchJob) {
				sqlStatement += " AND PRODUCTGROUP.ACTIVITY_ID in \r\n" + "       ((select ACTIVITY_ID \r\n" + "           from PLANTDEPTPERCUSTACT\r\n"
						+ "          where INTERNALPROCESSINGBU_ID = ? \r\n" + "            and CUSTOMER_ID = ? \r\n"
						+ "            and PLANTDEPARTMENT_ID = ?) \r\n" + "        \r\n" + "        union all \r\n" + "        \r\n"
						+ "        (select ACTIVITY_ID \r\n" + "           from PLANTDEPTPERCUSTACTDEPT \r\n"
						+ "          where INTERNALPROCESSINGBU_ID = ? \r\n" + "            and CUSTOMER_ID = ? \r\n"
						+ "            and PLANTDEPARTMENT_ID = ?)) ";
			}

			// Only entries whose active range includes today are returned. The date bound is the
			// current system time.
			sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");

			// Setting value 3: restrict by billing method, price usage and COG wash charging
			if (settingCogAllowedOnlyPLPCExt == 3) {
				sqlStatement += "AND ((ProductListPerCustomer.BillingMethod = ? AND\n"
						+ "       (ProductListPerCustomer.Priceusage - ?) *"
						+ "          (ProductListPerCustomer.Priceusage - ?) = 0 AND"
						+ "         ProductListPerCustomer.ChargeWashesOnlyForCOG = ? "
						+ "         )" + "         OR (ProductListPerCustomer.BillingMethod = ? AND"
						+ "         ProductListPerCustomer.Priceusage = ?" + "        AND ProductListPerCustomer.ChargeWashesOnlyForCOG = ? "
						+ "         ) OR (ProductListPerCustomer.BillingMethod = ? AND"
						+ "         ProductListPerCustomer.Priceusage = ? "
						+ "         AND ProductListPerCustomer.ChargeWashesOnlyForCOG in (?, ?, ?)"
						+ "         ))";
			}

			// The passive-stock filter is added only when the company short name matches the VEN
			// customer code, ignoring case. Its parameter is bound last, so this clause must stay
			// the final placeholder before ORDER BY.
			boolean isVEN = CustomerCode.VEN.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
			if (isVEN) {
				sqlStatement += " AND PRODUCT.RECORDPASSIVESTOCK = ? ";
			}

			sqlStatement = sqlStatement.concat(" order by PRODUCT.CODE ");
			if (ssCOGSELECTSIZEFM) {
				sqlStatement = sqlStatement.concat(", SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE");
			}

			// Parameters are bound in the same order the placeholders appear in the SQL:
			// description-subselect languages, then the processing-BU subquery, customer, billing
			// methods, merchandise types, activity filter, date, setting-3 block and VEN flag.
			// Moving any clause means moving its binding too.
			stmt = con.prepareStatement(sqlStatement);
			int pos = 1;
			stmt.setLong(pos++, getSession().getCurrentLanguage().getID());
			if (ssCOGSELECTSIZEFM) {
				stmt.setLong(pos++, getSession().getCurrentLanguage().getID());
				stmt.setLong(pos++, getSession().getCurrentLanguage().getID());
			}

			stmt.setLong(pos++, customerID);
			stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(pos++, customerID);
			stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());

			stmt.setLong(pos++, customerID);

			if (allowedBillingMethods != null) {
				for (int i = 0; i < allowedBillingMethods.size(); i++) {
					stmt.setInt(pos++, ((Integer) allowedBillingMethods.get(i)).intValue());
				}
			}

			if (allowedMerchandizeTypes != null) {
				for (int i = 0; i < allowedMerchandizeTypes.size(); i++) {
					stmt.setInt(pos++, ((Integer) allowedMerchandizeTypes.get(i)).intValue());
				}
			}

			if (filterForInternalCalcAndBatchJob) {
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentPlantDepartmentID());
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentPlantDepartmentID());

			}

			stmt.setDate(pos++, new java.sql.Date(System.currentTimeMillis()));

			// These twelve values must follow the placeholder order of the setting-3 clause: three
			// alternatives with 4, 3 and 5 placeholders.
			if (settingCogAllowedOnlyPLPCExt == 3) {
				stmt.setInt(pos++, 3);
				stmt.setInt(pos++, 1);
				stmt.setInt(pos++, 3);
				stmt.setInt(pos++, 0);

				stmt.setInt(pos++, 3);
				stmt.setInt(pos++, 3);
				stmt.setInt(pos++, 1);

				stmt.setInt(pos++, 4);
				stmt.setInt(pos++, 0);
				stmt.setInt(pos++, 0);
				stmt.setInt(pos++, 1);
				stmt.setInt(pos++, 3);
			}

			if (isVEN) {
				stmt.setString(pos++, "N");
			}

			// EXECUTE QUERY
			rs = stmt.executeQuery();
			// The fetch size is used only as a starting capacity; the list grows as rows are
			// added.
			resultArrayList = new ArrayList(rs.getFetchSize());
			final ArrayList plpcsSizeStar = new ArrayList();

			while (rs.next()) {
				index = 1;
				pLPerCust = new ProductListPerCustomer();
				pLPerCust.setProduct(new Product(rs.getLong(index++)));
				pLPerCust.getProduct().setCode(rs.getString(index++));
				pLPerCust.getProduct().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

				if (ssCOGSELECTSIZEFM) {
					pLPerCust.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
					pLPerCust.getFinishingMethod().setCode(rs.getString(index++));
					pLPerCust.getFinishingMethod().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(),
									rs.getString(index++)));
					pLPerCust.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
					pLPerCust.getSizeDefinition().setCode(rs.getString(index++));
					pLPerCust.getSizeDefinition().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(),
									rs.getString(index++)));
				}

				// The column is null when no customer activity matches, and then no processing BU
				// is set. If GEN is null the string ends after the code, so hasNextInt is false
				// and the generation flag is left untouched.
				String IDandCode = rs.getString(index++);
				if (rs.wasNull() == false) {
					final Scanner scn = new Scanner(IDandCode).useDelimiter("\\*");
					processingBUID = scn.nextLong();
					pLPerCust.setProcessingBU(new BusinessUnit(processingBUID));
					if (scn.hasNext()) {
						pLPerCust.getProcessingBU().setCode(scn.next());
					}
					if (scn.hasNextInt()) {
						pLPerCust.getProcessingBU().setHasGenerationConfiguration((scn.nextInt() > 0));
					}
				}

				// getLong returns 0 for a null column, so 0 or less means no layout is set. Each
				// layout found is loaded with its own query.
				codeLabelLayoutId = rs.getLong(index++);
				if (codeLabelLayoutId > 0) {
					final LabelLayout codeLabelLayout = new LabelLayout(codeLabelLayoutId);
					pdLabelLayout.load(codeLabelLayout);
					pLPerCust.setCodeLabelLayout(codeLabelLayout);
				}

				nameLabelLayoutId = rs.getLong(index++);
				if (nameLabelLayoutId > 0) {
					final LabelLayout nameLabelLayout = new LabelLayout(nameLabelLayoutId);
					pdLabelLayout.load(nameLabelLayout);
					pLPerCust.setNameLabelLayout(nameLabelLayout);
				}
				pLPerCust.setCustomCode(rs.getString(index++));
				pLPerCust.setCustomDescription(rs.getString(index++));

				// Entries whose size code is "*" are held back and expanded after all explicit
				// rows are read. This lets the duplicate check see every explicit
				// size/finishing-method pair, whatever the row order.
				if (ssCOGSELECTSIZEFM && "*".equals(pLPerCust.getSizeDefinition().getCode())) {
					plpcsSizeStar.add(pLPerCust);
				} else {
					resultArrayList.add(pLPerCust);
				}
			}
			if (!plpcsSizeStar.isEmpty()) {
				// The query statement is no longer needed before the per-product size loads. The
				// finally block closes it again.
				stmt.close();

				// For each product list per customer with size code "*", create one entry per
				// existing product size, unless that size / finishing method combination is
				// already in the result.
				for (Iterator it = plpcsSizeStar.iterator(); it.hasNext();) {
					final ProductListPerCustomer plpcSizeStar = (ProductListPerCustomer) it.next();
					final ArrayList productSizes = pdProductSize.loadAll(plpcSizeStar.getProduct().getID(), -1L, -1L, true, false,
							false);
					for (final Iterator itx = productSizes.iterator(); itx.hasNext();) {
						final ProductSize ps = (ProductSize) itx.next();
						if (!containsPSFMCombination(resultArrayList, ps, plpcSizeStar.getFinishingMethod())) {
							final ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
							dummyPlpc.setProduct(plpcSizeStar.getProduct());
							dummyPlpc.setSizeDefinition(ps);
							dummyPlpc.setFinishingMethod(plpcSizeStar.getFinishingMethod());
							dummyPlpc.setProcessingBU(plpcSizeStar.getProcessingBU());
							dummyPlpc.setCodeLabelLayout(plpcSizeStar.getCodeLabelLayout());
							dummyPlpc.setNameLabelLayout(plpcSizeStar.getNameLabelLayout());
							dummyPlpc.setCustomCode(plpcSizeStar.getCustomCode());
							dummyPlpc.setCustomDescription(plpcSizeStar.getCustomDescription());

							resultArrayList.add(dummyPlpc);
						}
					}
				}
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			resultArrayList = new ArrayList();
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	// Returns true when an entry for the same product, size ID and finishing method ID is already
	// in the list. Returns false for a null or empty list, or for a null size or finishing method.
	protected boolean containsPSFMCombination(final ArrayList plpcs, final ProductSize productSize, final FinishingMethod finishingMethod) {
		if (plpcs == null || plpcs.isEmpty() || productSize == null || finishingMethod == null) {
			return false;
		}

		for (final Iterator it = plpcs.iterator(); it.hasNext();) {
			final ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
			// Entries compared here must have a size definition and finishing method set. This
			// holds only when the size/finishing-method setting is on.
			if (plpc.getProduct().equals(productSize.getProduct()) && plpc.getSizeDefinition().getID() == productSize.getID()
					&& plpc.getFinishingMethod().getID() == finishingMethod.getID()) {
				return true;
			}
		}
		return false;
	}

	// Returns the merchandise type of the product behind the given entry. Returns 0 when no entry
	// matches or the query fails.
	@Override
	public int getTypeOfMerchandiseFromPLPC(final long plpcID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int typeOfMerchandise = 0;

		try {
			sqlStatement = "select p.typeofmerchandise from product p, productlistpercustomer plpc "
					+ "where p.product_id = plpc.product_id and plpc.productlistpercustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);

			rs = stmt.executeQuery();

			if (rs.next() == false) {
				// No record found: keep 0
			} else {
				typeOfMerchandise = rs.getInt(1);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close db objects
			DbUtils.close(rs, stmt);
		}
		return typeOfMerchandise;
	}

	// Returns true if any entry, for any customer, has this product and finishing method. Returns
	// false when none exists or the query fails.
	@Override
	public boolean existsPLPCForProductAndFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select 1\n" + "  from productlistpercustomer plpc\n" + " where plpc.product_id = ?\n"
					+ "   and plpc.finishingmethod_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);

			rs = stmt.executeQuery();

			if (rs.next() == false) {
				return false;
			}
			return true;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close db objects
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Checks if there is a PLPC record for the Customer custID
	 * with CodeUniquely=Y and for a product of merchandise type 5.
	 *
	 * @return boolean
	 * @param custID
	 *            long : The Customer ID
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean isPLPCUniqueCoded(final long custID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select plpc.productlistpercustomer_id from product p, productlistpercustomer plpc "
					+ "where p.product_id = plpc.product_id and plpc.customer_id = ? "
					+ " and p.typeofmerchandise = ? and plpc.codeuniquely = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			stmt.setLong(2, 5L);
			stmt.setString(3, "Y");

			rs = stmt.executeQuery();

			if (rs.next() == false) {
				return false;
			}
			return true;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close db objects
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	// Returns -1 when there is no entry for the customer, product and finishing method, or on
	// error. Returns 0 when dateAssign falls outside the first entry's active range. Returns 1
	// when it falls inside. Only the first row returned is checked.
	@Override
	public int checkImpProductAssignPLPC(final long custID, final long prodID, final long finID, final Date dateAssign)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select plpc.productlistpercustomer_id, plpc.dateactive, plpc.dateinactive from productlistpercustomer plpc "
					+ "where plpc.customer_id = ? " + " and plpc.product_id = ? and plpc.finishingmethod_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			stmt.setLong(2, prodID);
			stmt.setLong(3, finID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return -1;
			}

			Date dateActive = rs.getDate(2);
			Date dateInActive = rs.getDate(3);

			if (ABSDateUtils.compareSQLDates(dateActive, dateAssign) > 0 || ABSDateUtils.compareSQLDates(dateInActive, dateAssign) < 0) {
				return 0;
			}
			return 1;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close db objects
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

}
