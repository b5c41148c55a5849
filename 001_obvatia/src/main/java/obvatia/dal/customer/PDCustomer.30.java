package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * checks if for the given customerID a PLPC exist which is marked 
	 * as an automatic sales item(automatic sales set to Y )
	 * @param customerID Long
	 * @throws ServerArchipelException 
	 */
	@Override
	public boolean existsPLPCForCustWithAutomaticSalesON(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean blnTrue = false;
		try {
			// only products with type of merchandise 2 are counted
			String sqlStatement =
				"select COUNT(1) from productlistpercustomer plpc, product p  where plpc.customer_id = ?  and   plpc.automaticsales = 'Y'   and   p.product_id = plpc.product_id   and   p.typeofmerchandise = 2 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					blnTrue = true;
				}
			}
		} catch (Exception ex) {
			// Errors are passed to the handler and not rethrown, so the caller gets false both
			// when no row matches and when the query fails.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return blnTrue;
	}  

	/**
	 * Returns the description of the plant department with the given id,
	 * or a blank when none is found.
	 * 
	 * @param id
	 *            long
	 * @throws ServerArchipelException 
	 */

	private String getPlantDeparment(long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select pd.description from plantdepartment pd where pd.plantdepartment_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// A single blank, not an empty string, is returned both when no department matches and
			// when the query fails.
			if (!rs.next())
				return " ";
			else
				return rs.getString(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return " ";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * This method gets all the customers needed to 
	 * export to indaut
	 * @param plantId
	 * @return ArrayList
	 * @throws ServerArchipelException 
	 */
	@Override
	public ArrayList getCustomersForExportToIndaut(long plantId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList customers = new ArrayList();
		Address madr = null;
		Address vadr = null;
		Address invadr = null;
		MarketSegment mkseg = null;
		Debtor debt = null;
		CustomerBillingInfo cbi = null;
		ServiceTeam st = null;
		SalesArea sa = null;
		String remark = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
				"select cu.customer_id, cu.customernumber, cu.searchname, cu.name, cu.mailaddress_id, mailadr.street, mailadr.zipcode, mailadr.city, \n" + 
				"       cu.visitaddress_id, adr.street, adr.zipcode, adr.city, coalesce(invadr.address_id, debtadr.address_id), \n" + 
				"       cu.phoneno, cu.faxno, debt.customernumber, mark.code, coalesce((select cbid.consolidatedinvoice\n" + 
				"                                                                                               from customerbillinginfo cbid\n" + 
				"                                                                                               where cbid.customer_id=debt.customer_id ),'N') consolidated,\n" + 
				"       cu.remark , cu.active, cu.dateactive ,cu.extraname1, \n" + 
				"       serv.code, s.code, cu.dateinactive, (select r.code\n" + 
				"                                            from reasoncode r, contractspercustomer cc\n" + 
				"                                            where cc.customer_id=cu.customer_id\n" + 
				"                                            and cc.lostreason_id=r.reasoncode_id\n" + 
				"                                            and cc.dateactive >= (select max(cc2.dateactive)\n" + 
				"                                                                  from contractspercustomer cc2\n" + 
				"                                                                  where cc2.customer_id=cu.customer_id )) reasoncd,\n" + 
				"       cu.legalname,cu.legacycustomernumber                                                                \n" + 
				"from   customer cu left outer join address invadr on cu.invoiceaddress_id=invadr.address_id\n" + 
				"       left outer join serviceteam serv on cu.serviceteam_id=serv.serviceteam_id\n" + 
				"       , address mailadr, address adr, \n" + 
				"        customer debt left outer join address debtadr on debt.invoiceaddress_id=debtadr.address_id,\n" + 
				"       marketsegment mark, salesarea s, businessunit dbu \n" + 
				"where cu.defaultbusinessunit_id = dbu.businessunit_id and \n" + 
				"(dbu.plant_id = ? \n" + 
				"or exists (select 1\n" + 
				"          from customeractivities cua , businessunit buproc\n" + 
				"          where cua.processbusinessunit_id = buproc.businessunit_id\n" + 
				"          and cua.customer_id=cu.customer_id\n" + 
				"          and buproc.plant_id = ? )\n" + 
				"or exists (select 1\n" + 
				"          from customeractivities cua , businessunit buinv\n" + 
				"          where cua.processbusinessunit_id = buinv.businessunit_id\n" + 
				"          and cua.customer_id=cu.customer_id\n" + 
				"          and buinv.plant_id = ? ))\n" + 
				"and cu.mailaddress_id = mailadr.address_id\n" + 
				"and cu.visitaddress_id = adr.address_id\n" + 
				"and cu.debtor_id = debt.customer_id\n" + 
				"and cu.marketsegment_id=mark.marketsegment_id\n" + 
				"and cu.salesarea_id =s.salesarea_id";
			stmt = con.prepareStatement(sqlStatement);
			// The plant id is bound three times: once for the default business unit and once for
			// each of the two exists subselects.
			stmt.setLong(1, plantId);
			stmt.setLong(2, plantId);
			stmt.setLong(3, plantId);
			rs = stmt.executeQuery();
			// Every column is read by position through idx, which is reset for each row. Adding,
			// removing or moving a column in the select means changing the reads below in the same
			// order.
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				Customer cu = new Customer(rs.getLong(idx++));
				cu.setNumber(rs.getLong(idx++));
				cu.setSearchName(rs.getString(idx++));
				cu.setName(rs.getString(idx++));
				madr = new Address(rs.getLong(idx++));
				madr.setStreet(rs.getString(idx++));
				madr.setZipCodeNotNull(rs.getString(idx++));
				madr.setCity(rs.getString(idx++));
				cu.setMailAddress(madr);
				vadr = new Address(rs.getLong(idx++));
				vadr.setStreet(rs.getString(idx++));
				vadr.setZipCodeNotNull(rs.getString(idx++));
				vadr.setCity(rs.getString(idx++));
				cu.setVisitAddress(vadr);
				// The invoice address is the customer's own invoice address when one is set, and
				// otherwise the debtor's invoice address, through the coalesce in the select.
				invadr = new Address(rs.getLong(idx++));
				// Only the address id comes from the row, so the other address fields are loaded
				// separately here.
				genericLoadInfo(invadr);
				cu.setInvoiceAddress(invadr);
				cu.setPhoneNo(rs.getString(idx++));
				cu.setFaxNo(rs.getString(idx++));
				debt = new Debtor();
				debt.setNumber(rs.getLong(idx++));
				cu.setDebtor(debt);

				mkseg = new MarketSegment();
				mkseg.setCode(rs.getString(idx++));
				cu.setMarketSegment(mkseg);
				cbi = new CustomerBillingInfo();
				// The consolidated flag defaults to 'N' in the query when the debtor has no
				// billing info row, so a missing row reads as false.
				cbi.setConsolidatedInvoice("Y".equals(rs.getString(idx++)));
				cu.getDebtor().setCustomerBillingInfo(cbi);
				remark = rs.getString(idx++);
				// Semicolons and newlines in the remark become spaces. Null and empty remarks are
				// kept as they are.
				if (remark != null && !"".equals(remark)) {
					remark = remark.replace(';', ' ');
					remark = remark.replace('\n', ' ');
				}
				cu.setRemark(remark);
				cu.setActive("Y".equals(rs.getString(idx++)));
				cu.setDateActive(rs.getDate(idx++));
				cu.setExtraname1(rs.getString(idx++));
				st = new ServiceTeam();
				st.setCode(rs.getString(idx++));
				cu.setServiceTeam(st);
				sa = new SalesArea();
				sa.setCode(rs.getString(idx++));
				cu.setSalesArea(sa);
				cu.setDateInactive(rs.getDate(idx++));
				cu.setVatNumber(rs.getString(idx++));
				cu.setLegalName(rs.getString(idx++));
				cu.setLegacyCustomerNumber(rs.getString(idx++));
				customers.add(cu);

			}

		} catch (Exception e) {
			// On an error, the customers read so far are still returned, so the list may be
			// partial.
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return customers;

	}

	/**
	 * returns the customer of the delivery point linked to the given distribution point,
	 * or null if none is found
	 * @param id id of the distribution point
	 * @return
	 * @throws ServerArchipelException 
	 */
	@Override
	public PersistentObject getCustomerForDistributionPoint(long id) throws ServerArchipelException {

		Customer customer = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"SELECT B.CUSTOMER_ID " + " FROM DISTRIBUTIONPOINT A " + " LEFT OUTER JOIN DELIVERYPOINT B ON A.DELIVERYPOINT_ID = B.DELIVERYPOINT_ID where a.DISTRIBUTIONPOINT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// A distribution point without a delivery point still returns a row through the outer
			// join. In that case the customer id is SQL null and getLong gives 0.
			if (!rs.next()) {
				// no customer found , so data error in TP
				return null;
			} else
				// OK customer found
				return new Customer(rs.getLong(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// reached only on error
		return null;
	}
	/**
	 * Get the debtors with a customer number in the given range whose default or
	 * default invoice business unit is the given one.
	 * @param minNumber lowest customer number
	 * @param maxNumber highest customer number
	 * @param buID id of the business unit
	 * @return the debtors found
	 * @throws ServerArchipelException 
	 */
	@Override
	public ArrayList<Customer> getCollectionOfDebtorsByCustomerNumberRange(long minNumber, long maxNumber, long buID) throws ServerArchipelException {
		ArrayList list = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {
			// Both bounds of the number range are inclusive. Only customers that are their own
			// debtor, where CUSTOMER_ID equals DEBTOR_ID, are selected.
			String sqlStatement =
				" select C.CUSTOMER_ID, C.CUSTOMERNUMBER "
					+ " from CUSTOMER C"
					+ " where C.CUSTOMERNUMBER >= ? "
					+ "  and C.CUSTOMERNUMBER <= ? "
					+ "  and (C.DEFAULTBUSINESSUNIT_ID = ? or C.DEFAULTINVOICEBUSINESSUNIT_ID = ?) and C.CUSTOMER_ID=C.DEBTOR_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, minNumber);
			stmt.setLong(2, maxNumber);
			// The business unit id is bound twice, to match either the default or the default
			// invoice business unit.
			stmt.setLong(3, buID);
			stmt.setLong(4, buID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				cust = new Customer(rs.getLong(1));
				cust.setNumber(rs.getLong(2));
				list.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;

	}

	/**
	 * Returns this invoice freq default for the given customer
	 * @param custID
	 * @return
	 * @throws ServerArchipelException 
	 */
	@Override
	public InvoiceFrequency getCustomerDefaultFrequency(long custID) throws ServerArchipelException {
		Customer customer = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"SELECT CU.INVOICEFREQUENCY_ID," + "I.INVOICEFREQUENCYNUMBER, I.FACTORYDESCRIPTION, " + PersistenceDelegate.getCFsDescriptionSubSelect("I.INVOICEFREQUENCY_ID",
			"INVOICEFREQUENCY") + "FROM CUSTOMER CU, INVOICEFREQUENCY I\n" + "WHERE CU.CUSTOMER_ID = ? \n" + "AND I.INVOICEFREQUENCY_ID = CU.INVOICEFREQUENCY_ID";

			stmt = con.prepareStatement(sqlStatement);

			// The description subselect sits in the select list, before the WHERE clause, so its
			// language placeholder is parameter 1 and the customer id moves to parameter 2.
			// Changing where the subselect sits changes this order.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, custID);
			rs = stmt.executeQuery();
			// The inner join with INVOICEFREQUENCY means a customer without an invoice frequency
			// gives no row, so null is returned.
			if (!rs.next()) {
				return null;
			} else {
				// OK customer found
				InvoiceFrequency invf = new InvoiceFrequency(rs.getLong(1));
				invf.setInvoiceFrequencyNumber(rs.getInt(2));
				invf.setFactoryDescription(rs.getString(3));
				DescriptionObject dobj = new DescriptionObject();
				dobj.setDescription(rs.getString(4));
				dobj.setLanguage(new Language(languageID));
				invf.addDescription(dobj);
				return invf;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// reached only on error
		return null;
	}

	/**
	 * Returns this custs default business unit id
	 * @param custID
	 * @return
	 * @throws ServerArchipelException 
	 */
	@Override
	public long getCustomerDefaultBusinessUnitID(long custID) throws ServerArchipelException {
		Customer customer = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT CU.DEFAULTBUSINESSUNIT_ID " + "FROM CUSTOMER CU " + "WHERE CU.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, custID);
			rs = stmt.executeQuery();
			// -1 stands for both an unknown customer and a failed query. A null business unit
			// column is read by getLong as 0.
			if (!rs.next()) {
				return -1;
			} else {
				// OK customer found
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// reached only on error
		return -1;
	}

	/**
	 * Returns this custs plant id
	 * @param custID
	 * @return
	 * @throws ServerArchipelException 
	 */
	@Override
	public long getCustomerPlantID(long custID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A customer without a matching plant department gives no row here, so the method
			// returns -1.
			String sqlStatement = "select PLANT_ID from CUSTOMER C, PLANTDEPARTMENT P " + "where C.CUSTOMER_ID = ? " + "and C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, custID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			} else {
				// OK customer found
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// reached only on error
		return -1;
	}

	/**
	 * get the debtors that are set for financechargegeneration
	 * @param businessUnitID
	 * @param onlyActive
	 * @return
	 * @throws ServerArchipelException 
	 */
	@Override
	public HashMap<Customer, ArrayList<Customer>> getDebtorsForFinanceChargeGenerationMap(long businessUnitID, boolean onlyActive) throws ServerArchipelException {
		HashMap<Customer, ArrayList<Customer>> ret = new HashMap<Customer, ArrayList<Customer>>();
		ArrayList<Customer> list = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows are ordered by debtor id, so each debtor's customers come in one run. The map
			// holds no order of its own.
			String sqlStatement =
				" SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DEBTOR_ID, D.CUSTOMERNUMBER, D.NAME, CBI.FINANCECHARGEPUTON, CBI.STATEMENTPERCUSTOMER \n" 
					+ " FROM CUSTOMER C, CUSTOMER D, CUSTOMERBILLINGINFO CBI\n" 
					+ " WHERE C.DEBTOR_ID = D.CUSTOMER_ID\n" 
					+ "       AND D.CUSTOMER_ID = CBI.CUSTOMER_ID\n" 
					+ "       AND C.ACTIVE = ? \n" 
					+ "       AND (C.DEFAULTBUSINESSUNIT_ID = ? \n" 
					+ "             OR\n" 
					+ "            C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n" 
					+ "                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?)\n" 
					+ "           ) order by c.debtor_id";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// With onlyActive false, only customers whose ACTIVE flag is 'N' are selected, not all
			// customers.
			stmt.setString(idx++, onlyActive ? "Y" : "N");
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);
			Customer cust = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				Debtor debtor = new Debtor(rs.getLong(idx++));
				debtor.setNumber(rs.getLong(idx++));
				debtor.setName(rs.getString(idx++));
				CustomerBillingInfo cbi = new CustomerBillingInfo();
				cbi.setFinanceChargePutOn(rs.getInt(idx++));
				cbi.setStatementPerCustomer("Y".equalsIgnoreCase(rs.getString(idx++)));
				debtor.setCustomerBillingInfo(cbi);
				cust.setDebtor(debtor);

				// A debtor key is first stored with a null list, so the null check below tells a
				// debtor's first row apart from later rows.
				if (!ret.keySet().contains(debtor))
					ret.put(debtor, null);
				list = ret.get(debtor);
				if (list == null) {
					list = new ArrayList<Customer>();
					// the debtor itself is only the key, not one of its customers
					if (cust.getID() != debtor.getID())
						list.add(cust);
					ret.put(debtor, list);
				} else {
					list.add(cust);
				}

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	/**
	 * get the debtors that are set for financechargegeneration
	 * @param businessUnitID
	 * @param onlyActive
	 * @return
	 * @throws ServerArchipelException 
	 */
	@Override
	public List<Customer> getDebtorsForFinanceChargeGeneration(long businessUnitID, boolean onlyActive) throws ServerArchipelException {
		List<Customer> list = new ArrayList<Customer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				" SELECT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME \n" + " FROM CUSTOMER \n" + " WHERE CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID \n"
				+ "       AND CUSTOMER.ACTIVE = ? \n" + "       AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? \n" + "             OR\n"
				+ "            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n" + "                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?)) ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// As in the map variant, false selects only inactive debtors. The business unit id is
			// bound for both the default business unit test and the activity subselect.
			stmt.setString(idx++, onlyActive ? "Y" : "N");
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);
			Customer cust = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				list.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	/**
	 *  Returns id off the day with the given number if customer is requested on this day
	 *  otherwise -1
	 * 
	 * @param customerID
	 * @param dayNumber
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public long isDeliveryDay(long customerID, int dayNumber) throws ServerArchipelException {
		// no filter on the type of merchandise

		return isDeliveryDay(customerID, dayNumber, -1);
	}

	/**
	 * Retrieves a deliveryday of a certain type of merchandise
	 * @param customerID
	 * @param dayNumber
	 * @param typeOfMerchandise type to filter on, or a value of 0 or below for no filter
	 * @return
	 * @throws ServerArchipelException 
	 */
	@Override
	public long isDeliveryDay(long customerID, int dayNumber, int typeOfMerchandise) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		try {
			stmtLoadAll =
				con.prepareStatement("select "
					+ " c.DAY_ID"
					+ " from CUSTOMERDELIVERYDAY c, DAY d"
					+ " where CUSTOMER_ID = ? and d.DAYNUMBER = ? and c.DAY_ID = d.DAY_ID "
					+ (typeOfMerchandise > 0 ? " and c.TYPEOFMERCHADISE = ? " : ""));
			stmtLoadAll.setLong(1, customerID);
			stmtLoadAll.setInt(2, dayNumber);
			if (typeOfMerchandise > 0) {
				// Types 3 and 4 have no delivery days of their own here and are looked up with
				// type 1, so the bound value can differ from the argument.
				if (typeOfMerchandise == 3 || typeOfMerchandise == 4) {
					// types 3 and 4 take the delivery day described for type 1
					stmtLoadAll.setInt(3, 1);
				} else {
					stmtLoadAll.setInt(3, typeOfMerchandise);
				}
			}

			rs = stmtLoadAll.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return -1;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// The statement is closed here before the result set.
				if (stmtLoadAll != null)
					stmtLoadAll.close();
				DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return -1;
	}

	/**
	 *  Searches if any customer has the given customer as its common customer
	 * @param customerID
	 * @return true or false
	 * @throws ServerArchipelException 
	 */
	@Override
	public boolean existsCommonCustomer(long customerID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		String sql = "SELECT COUNT(*) FROM CUSTOMER C WHERE 1 = 1 ";
		// The customer id is added as a condition, so the base query's WHERE 1 = 1 lets the
		// condition be appended.
		sc.addCondition("C.COMMONCUSTOMER_ID", 1, Long.valueOf(customerID), 9);

		// A count that cannot be converted becomes -1, which reads as false.
		int count = ABSNumberUtils.toInt(this.selectOneColumnGeneric(sql, sc), -1);
		return count > 0;
	}

	/**
	 * Checks if exists a non active sdl for this customer
	 * @param customerID id of the customer
	 * @return true if it exists at least one sdl, else false
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsNonActiveSDLPerCustomer(long customerID) throws ServerArchipelException{
		SelectionCriteria sc = new SelectionCriteria();		
		String sql="SELECT COUNT(*) " +
				"  FROM CUSTOMERDELIVERYSCHEME  A," +
				"DELIVERYSCHEME B, DAY   ," +
				"STANDARDDELIVERYLINE C  , PRODUCTLISTPERCUSTOMER D  "+
				"WHERE   A.DAY_ID = DAY.DAY_ID  "+
				"  AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID  "+
				"  AND C.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID "+
				"AND   C.PRODUCTLISTPERCUSTOMER_ID = D.PRODUCTLISTPERCUSTOMER_ID "+
				"AND   D.CUSTOMER_ID =A.CUSTOMER_ID  "+
				"  AND C.DATEINACTIVE < SYSDATE     " ;

		sc.addCondition("A.CUSTOMER_ID", 1, Long.valueOf(customerID), 9);

		int count = ABSNumberUtils.toInt(this.selectOneColumnGeneric(sql, sc), -1);
		return count > 0;
		
	}

}
