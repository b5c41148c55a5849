package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	private DatabaseSettingsCache databaseSettingsCache;

	@Override
	public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

		// Defaults to true, so a failed query or an empty result treats the report as having
		// records; only a non-null count of 0 yields false.
		boolean hasRecordsToPrintingOrderFormReport = true;

		try {
			// The view name carries the company short name, so a separate view must exist per
			// company.
			sqlStatement = 			"select count(1) from V_ORDERFORM_SUM_" + databaseSettingsCache.getCompanyShortName() + " VOFS where VOFS.REPORTPARAM_ID = ? and VOFS.CUSTOMER_ID = ? and VOFS.DISTRIBUTIONPOINT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, reportParamRunID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, distributionPointID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				long count = rs.getLong(1);
				if (!rs.wasNull()) {
					hasRecordsToPrintingOrderFormReport = count > 0;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasRecordsToPrintingOrderFormReport;
	}

	@Override
	public long getProductByCode(String productCode)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

		// -1 is returned when no product has the code or when the handler swallows an exception.
		long productID = -1;

		try {
			sqlStatement = "select P.PRODUCT_ID from PRODUCT P where P.CODE = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, productCode);

			rs = stmt.executeQuery();

			if (rs.next()) {
				productID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productID;
	}


	@Override
	public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) 	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "";

		ArrayList all = new ArrayList();

		try {
			Date today = new Date(System.currentTimeMillis());
			sqlStatement = 			"select distinct P.PRODUCT_ID,\n" +
											"                P.CODE,\n" +
											"                (select PD.DESCRIPTION\n" +
											"                   from PRODUCT_DESC PD\n" +
											"                  where PD.PRODUCT_ID = P.PRODUCT_ID\n" +
											"                    and PD.LANGUAGE_ID = ?)\n" +
											"  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n" +
											" where PLPC.PRODUCT_ID = P.PRODUCT_ID\n" +
											"   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
											"   and PLPC.CUSTOMER_ID = ?\n" +
											"   and PLPC.DATEACTIVE <= ?\n" +
											"   and PLPC.DATEINACTIVE > ?\n" +
											"   and PLPC.CODEUNIQUELY = ?\n" +
											"   and PLPC.PRODUCT_ID = P.PRODUCT_ID\n" +
											"   and P.TYPEOFMERCHANDISE = ?\n" +
											"\t\tand (C.CLIENTFILTERASSIGNPRODUCT <> ?\n" +
											"\t\t\t\t\tor exists(select 1 from PRODUCTLISTPERCUSTOMER PLPC1 where\n" +
											"\t\t\t\t\t\t\t\tPLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID and\n" +
											"\t\t\t\t\t\t\t\tPLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
											"   \t\t\t\t\t\tand ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n" +
											"   \t\t\t\t\t\tand PLPC1.CLIENTFILTERSTANDARD = ?))\n";

			stmt = con.prepareStatement(sqlStatement);
			// Parameters bind in the order of the ? markers: language, customer, today twice for
			// the active window, "Y", type 5, filter value 2, today for the nested window, then
			// standard filter 1.
			int idx = 1;
			stmt.setLong(	idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setString(idx++, "Y");
			stmt.setInt(idx++, 5);
			stmt.setInt(idx++, 2);

			// Unlike the outer check, which excludes DATEINACTIVE, the nested "between" includes
			// both boundary dates.
			stmt.setDate(idx++, today);

			stmt.setInt(idx++, 1);

			rs = stmt.executeQuery();

			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				all.add(p);
			}
		} catch (Exception e) {
			// Returns null rather than a partial list when the query fails and the handler does
			// not rethrow.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {

			DbUtils.close(rs, stmt);
		}
		return all;
	}


	@Override
	public void loadProductORPackCode(ProductORPack po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = 		"select P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())) + "  from PRODUCT P " +
											" where P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, po.getID());

			rs = stmt.executeQuery();

			// Only the current language's description is loaded, and it replaces all previous
			// descriptions of the object.
			if (rs.next()) {
				po.setCode(rs.getString(1));
				ArrayList descr = new ArrayList(1);
				DescriptionObject dob = new DescriptionObject();
				dob.setLanguage(getSession().getCurrentLanguage());
				dob.setDescription(rs.getString(2));
				descr.add(dob);
				po.setAllDescriptions(descr);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long[] getFabricIDsForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Unfound products and null second or third fabric IDs leave 0 in the corresponding slots.
		long[] fabrics = new long[3];


		try {

			String sqlStatement = 		"select P.FABRIC_ID, P.FABRIC2_ID, P.FABRIC3_ID " +
													"  from PRODUCT P " +
													" where P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				fabrics[0] = rs.getLong(1);
				long id = rs.getLong(2);
				// getLong returns 0 for SQL NULL; wasNull is checked so a null ID leaves the slot
				// at its default rather than relying on that 0.
				if (!rs.wasNull()) fabrics[1] = id;
				id = rs.getLong(3);
				if (!rs.wasNull()) fabrics[2] = id;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return fabrics;
	}

	@Override
	public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOCodeDesc[] fabrics = new DTOCodeDesc[3];


		try {

			String sqlStatement = 		"select P.FABRIC_ID," +
											"        (select F1.CODE from FABRIC F1 where F1.FABRIC_ID = P.FABRIC_ID), " + getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC") +
											"," +
											"        P.FABRIC2_ID," +
											"        (select F2.CODE from FABRIC F2 where F2.FABRIC_ID = P.FABRIC2_ID), " + getCFsDescriptionSubSelect("P.FABRIC2_ID", "FABRIC") +
											"," +
											"        P.FABRIC3_ID," +
											"        (select F3.CODE from FABRIC F3 where F3.FABRIC_ID = P.FABRIC3_ID), " + getCFsDescriptionSubSelect("P.FABRIC3_ID", "FABRIC") +
											"  from PRODUCT P " +
											" where P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			long languageID = getSession().getCurrentLanguage().getID();

			// The three description sub-selects each take the language ID as a parameter, so they
			// occupy placeholders 1 to 3 and the product ID is the fourth.
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);

			stmt.setLong(4, productID);

			rs = stmt.executeQuery();
			DTOCodeDesc dto;
			if (rs.next()) {

				int idx = 1;

				// The first fabric is always filled when a row exists; slots 1 and 2 stay null
				// when their IDs are null, and all three stay null when the product is not found.
				dto = new DTOCodeDesc(rs.getLong(idx++));
				dto.setCode(rs.getString(idx++));
				dto.setDescription(rs.getString(idx++));
				fabrics[0] = dto;

				// Columns come in groups of three (ID, code, description) per fabric; when an
				// optional ID is null its remaining two columns must still be stepped over so the
				// next group is read from the right index.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dto = new DTOCodeDesc(id);
					dto.setCode(rs.getString(idx++));
					dto.setDescription(rs.getString(idx++));
					fabrics[1] = dto;
				} else {
					// skip the code and description columns of the second fabric
					idx += 2;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dto = new DTOCodeDesc(id);
					dto.setCode(rs.getString(idx++));
					dto.setDescription(rs.getString(idx++));
					fabrics[2] = dto;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return fabrics;
	}

	@Override
	public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {


			String sqlStatement =
				"select P.TYPEOFMERCHANDISE\n" +
					"  from CONTRACTPRODUCT CP, PRODUCT P\n" +
					" where CP.PRODUCT_ID = P.PRODUCT_ID\n" +
					"   and CP.CONTRACTPRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);

			rs = stmt.executeQuery();

			// 0 is returned both when the contract product is missing and after a handled SQL
			// error.
			if (!rs.next()) return 0;
			else return rs.getInt(1);

		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<DeliveryDay> getLinenDeliveryDays(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DeliveryDay> linenDeliveryDays = new ArrayList<>();

		try {

			// Rows are returned only when the customer has no delivery days of merchandise type 2;
			// any type 2 entry empties the result.
			String sqlStatement =
				" select CDD.DAY_ID, CDD.DELIVERYTYPE from CUSTOMERDELIVERYDAY CDD" +
				" where CDD.TYPEOFMERCHADISE = ? and CDD.CUSTOMER_ID = ? and not exists " +
				"(select 1 from CUSTOMERDELIVERYDAY CDD2 " +
				" where CDD2.TYPEOFMERCHADISE = ? and CDD2.CUSTOMER_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, 1);
			stmt.setLong(2, customerID);

			stmt.setInt(3, 2);
			stmt.setLong(4, customerID);

			rs = stmt.executeQuery();

			DeliveryDay deliveryDay;
			while (rs.next()) {
				deliveryDay = new DeliveryDay(new Day(rs.getLong(1)));
				// Takes the first character of DELIVERYTYPE; a null or empty value throws, and it
				// is not caught because only SQLException is handled.
				deliveryDay.setDeliveryType(rs.getString(2).charAt(0));
				linenDeliveryDays.add(deliveryDay);
			}

		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return linenDeliveryDays;
	}

	@Override
	public int getTypeOfMerchandiseForPLPC(long plpcID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {


			String sqlStatement =
				" select P.TYPEOFMERCHANDISE" +
					" from PRODUCT P " +
					" where P.PRODUCT_ID = (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC " +
					"where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);

			rs = stmt.executeQuery();

			// 0 is returned when the PRODUCTLISTPERCUSTOMER entry is missing or a handled SQL
			// error occurs.
			if (!rs.next()) return 0;
			else return rs.getInt(1);

		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the released garment products of the contract that are currently valid. <br>
	 * For contract garment rent specification 6, only products whose contract product
	 * billing method is 3 are returned.
	 */
	@Override
	public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(
			long contractID, int contractGarmentRentSpecification)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;

		String sqlStatement = null;

		try {


			sqlStatement =
					"\tselect distinct CONTRACTPRODUCT.PRODUCT_ID\n" +
					"  \tfrom CONTRACT\n" +
					"  \tjoin CONTRACTPRODUCT\n" +
					"    \ton CONTRACT.CONTRACT_ID = CONTRACTPRODUCT.CONTRACT_ID\n" +
					"  \tjoin PRODUCT\n" +
					"    \ton CONTRACTPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID\n";

			// The billing join and its filter are added together, both only for specification 6;
			// adding one without the other would leave the billing condition unresolved.
			if (contractGarmentRentSpecification == 6) {
				sqlStatement = sqlStatement +
					" join CONTRACTPRODUCTBILLING\n" +
					" \t\t\ton CONTRACTPRODUCTBILLING.CONTRACTPRODUCT_ID = CONTRACTPRODUCT.CONTRACTPRODUCT_ID\n";}

			sqlStatement = sqlStatement +
					"  where CONTRACT.CONTRACT_ID = ?\n" +
					"    and CONTRACTPRODUCT.Released = 'Y' " +
					"    and sysdate between CONTRACTPRODUCT.STARTDATE and CONTRACTPRODUCT.ENDDATE\n"+
					"    and PRODUCT.TYPEOFMERCHANDISE = 2\n";
			if (contractGarmentRentSpecification == 6) {
				sqlStatement = sqlStatement +
					"  and CONTRACTPRODUCTBILLING.BILLINGMETHOD = 3\n";}


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractID);

			rs = stmt.executeQuery();
			// The fetch size is only a sizing hint for the list, not the row count.
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				Product cp = new  Product(rs.getLong(1));
				// Each product is loaded one by one after its ID is read, so one extra load per
				// returned product.
				loadInfo(cp);
				resultArrayList.add(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	@Override
	public boolean existsProductForSearchField(long processedBUID, long customerID,
			List allowedTypesOfMerchandize) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean existsProductForSearchField = false;

		try{
			 sqlStatement=
            "select 1" +
            " from PRODUCT " +
            "left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
            " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
            " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID " +
            " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID " +
            " where 0=0 ";

			 // A null list or one with 5 or more types adds no merchandise filter at all; size 4
			 // is expressed as exclusion of the one missing type, sizes 2 and 3 as an IN list.
			 if (allowedTypesOfMerchandize!=null && allowedTypesOfMerchandize.size() < 5){
				if (allowedTypesOfMerchandize.size() == 1){
					sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE = ? ";
				}
				else{
					if(allowedTypesOfMerchandize.size() == 4){
						sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
					}
					else{
						sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE IN (";

						StringBuilder result = new StringBuilder(sqlStatement);
						// Appends size-1 "?, " markers and the closing "?)" follows, giving one
						// placeholder per list element; for 3 types the clause ends "IN (?, ?, ?)
						// ".
						for (int i = 0; i < allowedTypesOfMerchandize.size()-1; i++){
				            ABSStringUtils.concatenateStringsToStringBuilder(result,new String[]{"?, "});
				        }
						sqlStatement= result.toString();
						sqlStatement += "?) ";
					}
				}
			}

			// Parameter order must match the order placeholders are appended: merchandise types
			// first, then business unit, then customer; -1 means "no filter" for either ID.
			if (processedBUID!=-1l || customerID!=-1l){
				sqlStatement += "and (exists\n";

				if (processedBUID!=-1l){
					sqlStatement +=
	                "(select 1\n" +
	                "           from BUSINESSUNITACTIVITIES, PRODUCTGROUP PG\n" +
	                "          where BUSINESSUNIT_ID = ?\n" +
	                "            and BUSINESSUNITACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID\n" +
	                "            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID)\n";

					// When both IDs are given the two exists clauses are joined by "or", so a
					// product qualifies if either condition holds.
					if (customerID!=-1l)
						sqlStatement += " or exists\n";
				}

				if (customerID!=-1l){
					sqlStatement +=
	                "(select 1\n" +
	                "           from CUSTOMER C\n" +
	                "          where C.CUSTOMER_ID = ?\n" +
	                "            and C.CUSTOMERTYPE > 0)\n";
				}
				sqlStatement += ")\n";
			}
			// The query only tests existence, so one row is enough.
			sqlStatement += " and ROWNUM < 2\n";
			stmt = con.prepareStatement(sqlStatement);
			int numberOfConditions = 0;
			// Binding mirrors the SQL built above: with 4 allowed types the first missing value
			// among 3, 1, 2, 4, 5 fills the single "<>" placeholder; otherwise each element is
			// bound in list order, so the list must hold Integers.
			if (allowedTypesOfMerchandize!=null && allowedTypesOfMerchandize.size() < 5){
				if(allowedTypesOfMerchandize.size() == 4){
					// bind the single type of merchandise that is not allowed
					if (!allowedTypesOfMerchandize.contains(3)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 3);
					}
					else if (!allowedTypesOfMerchandize.contains(1)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 1);
					}
					else if (!allowedTypesOfMerchandize.contains(2)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 2);
					}
					else if (!allowedTypesOfMerchandize.contains(4)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 4);
					}
					else if (!allowedTypesOfMerchandize.contains(5)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 5);
					}
				}
				else{
					for (Object obj : allowedTypesOfMerchandize) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, (Integer) obj);
					}
				}
			}

			if (processedBUID!=-1l){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, processedBUID);
			}

			if (customerID!=-1l){
				numberOfConditions++;
				stmt.setLong(numberOfConditions,customerID);
			}
			rs = stmt.executeQuery();
			// Any returned row means true; on an exception the handler runs and false is returned
			// unless it rethrows.
			if(rs.next()){
				existsProductForSearchField = true;
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsProductForSearchField;
	}



}
