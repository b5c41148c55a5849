package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements
		IPDProductListPerCustomer {

	/**
	 * Returneaza produsele active (tip marfa 2) din lista de produse a clientului, cate
	 * unul pentru fiecare cod de produs. Un produs care are dimensiunea '*' este marcat
	 * ca avand dimensiune speciala.
	 * 
	 * @return List
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Product> getPLPCForInitialUpload(long customerID, long plantLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> resultArrayList = new ArrayList<Product>();
		String sqlStatement = null;

		try {
			// Rows come back sorted by product code and then size code, and the loop below depends
			// on that order to keep one product per code. The first placeholder sits inside the
			// desc2 sub-select, so it is bound before the customer id.
			sqlStatement = "SELECT DISTINCT (COALESCE(P.LEGACYPRODUCTCODE, P.CODE, null)) PRODUCTCODE, "
					+ "S.CODE SIZECODE, PLPC.CUSTOMDESCRIPTION, "
					+ getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "c.language_id")
					+ " desc1, "
					+ getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "?")
					+ " desc2,"
					+ "    P.PRODUCT_ID  FROM PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION S, CUSTOMER C "
					+ " WHERE PLPC.PRODUCT_ID = P.PRODUCT_ID "
					+ " AND C.CUSTOMER_ID = PLPC.CUSTOMER_ID "
					+ " AND PLPC.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID "
					+ " AND PLPC.CUSTOMER_ID = ? "
					+ " AND P.TYPEOFMERCHANDISE = ? "
					+ " AND PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? "
					+ " ORDER BY PRODUCTCODE, S.CODE ";

			stmt = con.prepareStatement(sqlStatement);
			// This is the plant language used for desc2. desc1 uses the customer's own language
			// taken from the joined CUSTOMER row.
			stmt.setLong(1, plantLanguageID);
			stmt.setLong(2, customerID);
			// 2 is the type of merchandise this upload accepts. The same value is bound in every
			// query of this class that filters on it.
			stmt.setInt(3, 2);
			// The same current date fills both bounds, so only lines active today are returned
			// (DATEACTIVE <= today <= DATEINACTIVE).
			stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
			String lastProduct = "";
			boolean hasSizeStar = false;
			rs = stmt.executeQuery();
			rs.setFetchSize(100);

			while (rs.next()) {
				Product p = new Product();
				String pCode = rs.getString(1);
				
				p.setID(rs.getLong(6));
				p.setCode(rs.getString(1));
				// The description in the customer's language (desc1) wins. The one in the plant
				// language (desc2) is used only when desc1 is null or empty.
				if (p.getDescription(getSession().getCurrentLanguage()) == null
						|| p.getDescription(getSession().getCurrentLanguage()).getDescription() == null
						|| "".equals(p.getDescription(getSession().getCurrentLanguage()).getDescription())) {

					String cDesc = rs.getString(4);
					if (cDesc == null || "".equals(cDesc)) {
						p.addDescription(new DescriptionObject(
								'X',
								getSession().getCurrentLanguage(), rs.getString(5)));
					} else {
						p.addDescription(new DescriptionObject(
								'X',
								getSession().getCurrentLanguage(), cDesc));
					}
				}

				String sizeCode = rs.getString(2);
				// Only the '*' size row marks a product as special size, and only that row gives
				// the long description from CUSTOMDESCRIPTION.
				if ("*".equals(sizeCode)) {
					hasSizeStar = true;
					String customDesc = rs.getString(3);
					if (customDesc != null && !"".equals(customDesc)) {
						p.addLongDescription(new DescriptionObject(
								'X',
								getSession().getCurrentLanguage(), customDesc));
					}
				} else if (!lastProduct.equals(pCode)) {
					hasSizeStar = false;
				}

				// Later rows with the same code are skipped, so only the first row of each code is
				// kept. A '*' on a skipped row only sets the flag, which the next product's first
				// row then clears. The product is therefore marked special only when '*' sorts
				// first among its sizes.
				if (!"".equals(lastProduct) && lastProduct.equals(pCode)) {
					continue;
				}
				lastProduct = pCode;
				p.setSpecialSize(hasSizeStar);
				resultArrayList.add(p);
				// The flag is cleared after each product is added, so each product starts
				// unmarked.
				hasSizeStar = false;
			}

		} catch (Exception e) {
			// Errors are passed to the handler and not rethrown here. Whatever rows were read
			// before the error are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * Returneaza dimensiunile de care dispune un client pentru un un anumit produs
	 * 
	 * @return List dinmeniuni din productliststable
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getPLPCSizesForInitialUpload(long customerID, long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			// The '*' size is left out (parameter 6), so the list holds only real sizes, in
			// size-code order.
			sqlStatement = 
				"select distinct plpc.sizedefinition_id, s.code, plpc.customer_id from productlistpercustomer plpc, sizedefinition s, PRODUCT P "
				+ "where plpc.sizedefinition_id = s.sizedefinition_id and plpc.customer_id = ? and plpc.product_id = ? "
				+ " AND P.PRODUCT_ID = plpc.product_id "
				+ " AND P.TYPEOFMERCHANDISE = ? "
				+ " AND PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? "
				+ " AND s.code <> ? order by s.code ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setInt(3, 2);
			stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
			stmt.setString(6, "*");
			rs = stmt.executeQuery();
			rs.setFetchSize(100);

			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				SizeDefinition s = new SizeDefinition(rs.getLong(1));
				s.setCode(rs.getString(2));
				resultArrayList.add(s);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On error the caller gets an empty list, never null.
			return new ArrayList();
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * Returneaza descrierea (customdescription sau descriere de la product) a unui anumit
	 * produs, null sunt dimensiuni, parametrul sizeCode este null
	 * 
	 * @return descrierea
	 */
	@Override
	public String getPLPCDescriptionForInitialUpload(long customerID, String productCode, String sizeCode)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		String hlp = "";

		try {
			// First lookup: the line for the requested size, or the '*' line when no size is
			// given. There is no date filter, so inactive lines are found too.
			sqlStatement = "select plpc.customer_id, p.code, s.code, plpc.CUSTOMDESCRIPTION, "
						+ getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "c.language_id")
						+ " desc1, "
						+ getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "?")
						+ " desc2"
						+ " from productlistpercustomer plpc, product p, sizedefinition s, customer c "
						+ " where plpc.customer_id = ? "
						+ " and  plpc.product_id = p.product_id "
						+ " and p.code = ? "
						+ " AND P.TYPEOFMERCHANDISE = ? "
						+ " and s.sizedefinition_id = plpc.sizedefinition_id "
						+ " and s.code = ? and c.customer_id = plpc.customer_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, customerID);
			stmt.setString(3, productCode);
			stmt.setInt(4, 2);
			// A null or empty sizeCode means the '*' line.
			if (sizeCode == null || "".equals(sizeCode))
				stmt.setString(5, "*");
			else
				stmt.setString(5, sizeCode);

			rs = stmt.executeQuery();
			if (rs.next()) {
				hlp = rs.getString(4);
				if (hlp == null || "".equals(hlp)) {
					// For a '*' lookup, only CUSTOMDESCRIPTION is accepted here. The product
					// descriptions are tried in the second query instead.
					if (sizeCode != null && !"".equals(sizeCode)) {
						hlp = rs.getString(5);
						if (hlp == null || "".equals(hlp)) {
							hlp = rs.getString(6);
							if (hlp != null && !"".equals(hlp))
								return hlp;
						} else {
							return hlp;
						}
					}

				} else
					return hlp;
			}
			// Falling through to here means the first lookup gave nothing usable. The statement is
			// closed before the variable is reused.
			rs.close();
			DbUtils.close(stmt);
			// nu s-a gasit nicio descriere, recurgem la linia cu dimensiunea '*'
			sqlStatement = "select plpc.customer_id, p.code, s.code, plpc.customcode, "
						+ getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "c.language_id")
						+ " desc1, "
						+ getCFsDescriptionSubSelect("p.product_id", "PRODUCT", "?")
						+ " desc2"
						+ " from productlistpercustomer plpc, product p, sizedefinition s, customer c "
						+ " where plpc.customer_id = ? "
						+ " and  plpc.product_id = p.product_id and p.code = ? "
						+ " AND P.TYPEOFMERCHANDISE = ? "
						+ " and s.sizedefinition_id = plpc.sizedefinition_id "
						+ " and s.code = ? "
						+ " and c.customer_id = plpc.customer_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, customerID);
			stmt.setString(3, productCode);
			stmt.setInt(4, 2);
			stmt.setString(5, "*");

			rs = stmt.executeQuery();
			if (rs.next()) {
				hlp = rs.getString(4);
				if (hlp == null || "".equals(hlp)) {
					hlp = rs.getString(5);
					if (hlp == null || "".equals(hlp)) {
						hlp = rs.getString(6);
						if (hlp == null || "".equals(hlp))
							return "";
						else
							return hlp;
					} else {
						return hlp;
					}
				} else
					return hlp;
			} else {
				// An empty string, never null, means no description was found. The same holds on
				// error.
				return "";
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returneaza un plpc activ al clientului care are zi de facturare (tip livrare 'B')
	 * doar in ziua data
	 * 
	 * @return ProductListPerCustomer
	 */
	@Override
	public ProductListPerCustomer getPLPCWithoutOtherBillingDay(long customerID, long dayID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		String sqlStatement = null;

		try {

			// Selects a line that has a 'B' delivery on the given day and no 'B' delivery on any
			// other day. Both checks use the same dayID, which is why it is bound twice. The
			// two-argument sub-select takes the first placeholder, the session language.
			sqlStatement =
				"select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, P.CODE, "
				+ getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT")
				+ "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P "
				+ " where PLPC.CUSTOMER_ID = ? "
				+ "   and PLPC.PRODUCT_ID = P.PRODUCT_ID "
				+ "   and exists (select 1 "
				+ "                 from PRODUCTDELIVERYDAY PD "
				+ "                where PD.DAY_ID = ? "
				+ "                  and PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ "                  and PD.DELIVERYTYPE = 'B') "
				+ "   and not exists (select 1 "
				+ "                     from PRODUCTDELIVERYDAY PD"
				+ "                    where PD.DAY_ID != ? "
				+ "                      and PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ "                      and PD.DELIVERYTYPE = 'B') "
				+ "   and PLPC.DATEINACTIVE >= ? "; // activ

			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order: language, customer, day, day, today.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, customerID);
			stmt.setLong(3, dayID);
			stmt.setLong(4, dayID);
			// Only DATEINACTIVE is checked. A line whose DATEACTIVE is still in the future counts
			// as active here.
			stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));

			rs = stmt.executeQuery();

			// Only the first matching row is used, even if several lines qualify. The result is
			// null when none qualify or on error.
			if (rs.next()) {
				plpc = new ProductListPerCustomer(rs.getLong(1));
				plpc.setProduct(new Product(rs.getLong(2)));
				plpc.getProduct().setCode(rs.getString(3));
				plpc.getProduct().addDescription(
						new DescriptionObject('X',
								getSession().getCurrentLanguage(), rs.getString(4)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return plpc;
	}//getPLPCWithoutOtherBillingDay

	/**
	 * Returneaza plpc-urile active ale clientului care au zile de facturare (tip livrare
	 * 'B') doar in zilele schemei de livrare date
	 * 
	 * @return List
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getPLPCWithoutOtherBillingDays(long customerID, long deliverySchemeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			// Same rule as the single-day query, but applied to the days of a delivery scheme. A
			// line qualifies if it has a 'B' on some day of scheme deliverySchemeID and no 'B' on
			// any day that belongs to another scheme of the customer.
			sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, P.CODE, "
						+ getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT")
						+ " from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P "
						+ " where PLPC.CUSTOMER_ID = ? "
						+ " and PLPC.PRODUCT_ID = P.PRODUCT_ID "
						+ " and exists (select 1 "
						+ "                from PRODUCTDELIVERYDAY PD, CUSTOMERDELIVERYSCHEME CDS "
						+ "               where CDS.CUSTOMER_ID = PLPC.CUSTOMER_ID "
						+ "                 and CDS.DELIVERYSCHEME_ID = ? "
						+ "                 and PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
						+ "                 and PD.DAY_ID = CDS.DAY_ID "
						+ "                 and PD.DELIVERYTYPE = 'B') "
						+ " and not exists (select 1"
						+ "                    from PRODUCTDELIVERYDAY PD, CUSTOMERDELIVERYSCHEME CDS"
						+ "                   where CDS.CUSTOMER_ID = PLPC.CUSTOMER_ID"
						+ "                     and CDS.DELIVERYSCHEME_ID != ? "
						+ "                     and PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
						+ "                     and PD.DAY_ID = CDS.DAY_ID "
						+ "                     and PD.DELIVERYTYPE = 'B') "
						+ " and PLPC.DATEINACTIVE >= ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, customerID);
			// The scheme id is bound twice: once for the exists check and once for the not-exists
			// check.
			stmt.setLong(3, deliverySchemeID);
			stmt.setLong(4, deliverySchemeID);
			stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));

			rs = stmt.executeQuery();
			// The fetch size is only used as a starting capacity for the list. It does not limit
			// the number of rows.
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
				plpc.setProduct(new Product(rs.getLong(2)));
				plpc.getProduct().setCode(rs.getString(3));
				plpc.getProduct().addDescription(
						new DescriptionObject('X',
								getSession().getCurrentLanguage(), rs.getString(4)));
				resultArrayList.add(plpc);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * Returneaza plpc activ pentru un anumit customer
	 * 
	 * @param long
	 * @return List
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getActivePLPCForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			// All lines with DATEINACTIVE on or after today are returned, whatever their
			// DATEACTIVE.
			sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.IMAGECARE, PLPC.SRCMETHOD "
						+ "from PRODUCTLISTPERCUSTOMER PLPC "
						+ "where PLPC.CUSTOMER_ID = ? "
						+ "and PLPC.DATEINACTIVE >= ? "; // activ

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));

			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
				plpc.setProduct(new Product(rs.getLong(2)));
				plpc.setImageCare(rs.getInt(3));
				plpc.setSrcMethod(rs.getInt(4));
				resultArrayList.add(plpc);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * Copiaza zilele de livrare ale produselor clientului din ziua fromDayID in ziua
	 * toDayID si actualizeaza tipul de livrare din ziua noua
	 * 
	 * @param long,long,long
	 * @throws ServerArchipelException
	 */
	@Override
	public void copyDeliveryDay(long customerID, long fromDayID, long toDayID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			// Copies each of the customer's source-day rows to toDayID, keeping its delivery type.
			// Lines that already have a row on toDayID are skipped, so the insert never creates a
			// second row for the same line and day. All copied rows share one user id and one
			// timestamp.
			sqlStatement =
				"insert into PRODUCTDELIVERYDAY(PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select PDD.PRODUCTLISTPERCUSTOMER_ID, ?, PDD.DELIVERYTYPE, ?, ? "
				+ "from PRODUCTDELIVERYDAY PDD, PRODUCTLISTPERCUSTOMER PLPC "
				+ "where PDD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ "and PLPC.CUSTOMER_ID = ? "
				+ "and PDD.DAY_ID = ? "
				+ "and not exists (select 1 "
				+ "from PRODUCTDELIVERYDAY PDD1 "
				+ "where PDD1.PRODUCTLISTPERCUSTOMER_ID = PDD.PRODUCTLISTPERCUSTOMER_ID "
				+ "and PDD1.DAY_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.setLong(5, fromDayID);
			stmt.setLong(6, toDayID);

			stmt.executeUpdate();
			stmt.close();

			// in ziua noua, livrarile existente devin 'B' daca in ziua sursa sunt 'B'
			sqlStatement =
				"update PRODUCTDELIVERYDAY  "
				+ "set DELIVERYTYPE = 'B' "
				+ "where DAY_ID = ? "
				+ "and DELIVERYTYPE != 'B' "
				+ "and exists (select 1 "
				+ "from PRODUCTLISTPERCUSTOMER PLPC "
				+ "where PLPC.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID "
				+ "and PLPC.CUSTOMER_ID = ?) "
				+ "and exists (select 1 "
				+ "from PRODUCTDELIVERYDAY PDD2 "
				+ "where PDD2.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID "
				+ "and PDD2.DAY_ID = ? and PDD2.DELIVERYTYPE = 'B') ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, fromDayID);

			stmt.executeUpdate();
			stmt.close();

			// in ziua noua, 'P' devine 'B' daca in ziua sursa este 'D'
			sqlStatement =
				"update PRODUCTDELIVERYDAY  "
				+ "set DELIVERYTYPE = 'B' "
				+ "where DAY_ID = ? "
				+ "and DELIVERYTYPE = 'P' "
				+ "and exists (select 1 "
				+ "from PRODUCTLISTPERCUSTOMER PLPC "
				+ "where PLPC.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID "
				+ "and PLPC.CUSTOMER_ID = ?) "
				+ "and exists (select 1 "
				+ "from PRODUCTDELIVERYDAY PDD2 "
				+ "where PDD2.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID "
				+ "and PDD2.DAY_ID = ? "
				+ "and PDD2.DELIVERYTYPE = 'D')  ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, fromDayID);

			stmt.executeUpdate();

		} catch (Exception e) {
			// The three statements run in order and are not undone here if a later one fails.
			// Earlier changes stay on the shared connection.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}//copyDeliveryDay

	/**
	 * Sterge zilele de livrare din ziua data pentru produsele clientului
	 * 
	 * @param long,long
	 * @throws ServerArchipelException
	 */
	@Override
	public void deleteDeliveryDay(long customerID, long fromDayID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// Only rows of this customer's lines on the given day are deleted. Rows of other
			// customers on the same day are kept.
			sqlStatement = "delete from PRODUCTDELIVERYDAY "
						+ " where DAY_ID = ? "
						+ "and exists (select 1 "
						+ "from PRODUCTLISTPERCUSTOMER PLPC "
						+ "where PLPC.PRODUCTLISTPERCUSTOMER_ID = PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID "
						+ "and PLPC.CUSTOMER_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, fromDayID);
			stmt.setLong(2, customerID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
