package obvatia.dal.customer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.AddressTaxArea;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WebUserInfoDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber3;
import obvatia.dto.customer.DTOCustomerSortingDefinitionInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Each query reads columns by position, so the select lists and the index sequences in the row
 * loops must stay in the same order.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Returns one customer object per customer/address pair, so a customer whose visit, mail and
	 * invoice addresses differ appears up to three times.
	 */
	@Override
	public List<Customer> getCollectionForProcessVertexAddressCleaning() throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> result = null;

		try {
			// The OR join matches any of the three address roles. The inner join on
			// ADDRESSTAXAREAID drops addresses that have no tax area row.
			String sqlStatement = "select C.CUSTOMER_ID,\r\n" + 
					"       C.CUSTOMERNUMBER,\r\n" + 
					"       C.NAME,\r\n" + 
					"       CTR.COUNTRY_ID,\r\n" + 
					"       CTR.DESCRIPTION,\r\n" + 
					"       A.ADDRESS_ID,\r\n" + 
					"       A.CITY,\r\n" + 
					"       A.STREET,\r\n" + 
					"       A.STREET2,\r\n" + 
					"       A.STATE,\r\n" + 
					"       A.ZIPCODE,\r\n" + 
					"       A.COUNTY,\r\n" + 
					"       ATR.TAXAREAID,\r\n" + 
					"       ATR.MANUALLYSETSYSTEMUSER_ID,\r\n" + 
					"       ATR.MANUALLYSETTIMESTAMP,\r\n" + 
					"       case\r\n" + 
					"         when C.VISITADDRESS_ID = A.ADDRESS_ID then 'VISIT'\r\n" + 
					"         when C.MAILADDRESS_ID = A.ADDRESS_ID then 'MAIL'\r\n" + 
					"         when C.INVOICEADDRESS_ID = A.ADDRESS_ID then 'INVOICE'\r\n" + 
					"       end as ADDRESS_CLEANED" + 
					"  from CUSTOMER C\r\n" + 
					"  join ADDRESS A\r\n" + 
					"    on (C.VISITADDRESS_ID = A.ADDRESS_ID or C.MAILADDRESS_ID = A.ADDRESS_ID or\r\n" + 
					"       C.INVOICEADDRESS_ID = A.ADDRESS_ID)\r\n" + 
					"  join BUSINESSUNIT BU\r\n" + 
					"    on C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
					"  join ADDRESSTAXAREAID ATR\r\n" + 
					"    on ATR.ADDRESS_ID = A.ADDRESS_ID\r\n" + 
					"  join COUNTRY CTR\r\n" + 
					"    on CTR.COUNTRY_ID = C.COUNTRY_ID\r\n" + 
					" where C.DATEACTIVE <= sysdate\r\n" + 
					"   and C.DATEINACTIVE >= sysdate\r\n" + 
					"   and C.ACTIVE = 'Y'\r\n" + 
					"   and BU.PLANT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			// Bound to the plant of the session's current business unit, not to the business unit
			// itself, so every business unit of that plant is included.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			result = new ArrayList<Customer>();
			while (rs.next()) {
				int index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setName(rs.getString(index++));

				customer.setCountry(new Country(rs.getLong(index++)));
				customer.getCountry().setDescription(rs.getString(index++));

				long addressID = rs.getLong(index++);

				// Every address, whatever its role, is stored in the invoice address slot. The
				// role is kept only in the dummy string read last.
				customer.setInvoiceAddress(new Address(addressID));
				customer.getInvoiceAddress().setCity(rs.getString(index++));
				customer.getInvoiceAddress().setStreet(rs.getString(index++));
				customer.getInvoiceAddress().setStreet2(rs.getString(index++));
				customer.getInvoiceAddress().setState(rs.getString(index++));
				customer.getInvoiceAddress().setZipCode(rs.getString(index++));
				customer.getInvoiceAddress().setCounty(rs.getString(index++));

				AddressTaxArea addressTaxArea = new AddressTaxArea(addressID);
				addressTaxArea.setTaxAreaID(rs.getString(index++));
				// A NULL user id comes back as 0 from getLong.
				addressTaxArea.setManuallySetSystemUserID(rs.getLong(index++));
				addressTaxArea.setManuallySetTimestamp(rs.getTimestamp(index++));
				customer.getInvoiceAddress().setTaxArea(addressTaxArea);
				// This is the last column, so index is not incremented. It holds 'VISIT', 'MAIL'
				// or 'INVOICE', and is NULL when no role matches.
				customer.setDummyString(rs.getString(index));
				result.add(customer);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * The list is empty when the customer does not exist. Otherwise it holds exactly two entries,
	 * either of which may be null.
	 */
	@Override
	public List<String> getExtranamesByCustomerId(long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		List<String> extraNames = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select C.EXTRANAME1, C.EXTRANAME2 " + " from CUSTOMER C "
					+ "\twhere C.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				extraNames.add(rs.getString(idx++));
				extraNames.add(rs.getString(idx));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return extraNames;
	}

	@Override
	public List<Customer> getCustomersNotAssignedToTruck() throws ServerArchipelException {

		List<Customer> customers = new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The subquery filters out NULL ids because a NOT IN list containing NULL would make
			// the outer query return no rows.
			String sqlStatement = "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME\r\n" + 
					"  from CUSTOMER C\r\n" + 
					" where (C.DEFAULTBUSINESSUNIT_ID = ? or C.DEFAULTINVOICEBUSINESSUNIT_ID = ? or\r\n" + 
					"       exists (select CA.CUSTOMER_ID\r\n" + 
					"                 from CUSTOMERACTIVITIES CA\r\n" + 
					"                where CA.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"                  and (CA.PROCESSBUSINESSUNIT_ID = ? or\r\n" + 
					"                      CA.INVOICEBUSINESSUNIT_ID = ?)))\r\n" + 
					"   and C.ACTIVE = ?\r\n" + 
					"   and C.DATEACTIVE <= ?\r\n" + 
					"   and C.DATEINACTIVE >= ?\r\n" + 
					"   and C.CUSTOMERTYPE = ?\r\n" + 
					"   and C.CUSTOMER_ID not in\r\n" + 
					"       (select T.INTERNALCUSTOMER_ID\r\n" + 
					"          from TRUCK T\r\n" + 
					"         where T.INTERNALCUSTOMER_ID is not null)\r\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// The same business unit id fills the four placeholders for default, default invoice,
			// process and invoice business units.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(index++, "Y");
			// Both bounds use the current time, so only customers active at this moment match.
			stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
			// customer type of internal customers
			stmt.setLong(index, 3L);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				Customer cust = new Customer(rs.getLong(index++));
				cust.setNumber(rs.getLong(index++));
				cust.setName(rs.getString(index));

				customers.add(cust);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customers;
	}

	/**
	 * Returns null when the route control does not exist, its truck is not found, or the truck has
	 * no internal customer.
	 */
	@Override
	public Customer getInternalCustomerForTruckOfRoute(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer customer = null;

		try {
			String sqlStatement = "select T.INTERNALCUSTOMER_ID,\r\n" + 
					"       C.DEFAULTINVOICEBUSINESSUNIT_ID,\r\n" + 
					"       C.CUSTOMERNUMBER\r\n" + 
					"  from ROUTECONTROL RC, TRUCK T, CUSTOMER C\r\n" + 
					" where RC.ROUTECONTROL_ID = ?\r\n" + 
					"   and T.CODE = RC.TRUCKCODE\r\n" + 
					"   and T.INTERNALCUSTOMER_ID = C.CUSTOMER_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				customer = new Customer(rs.getLong(index++));
				// Only the id is set on the business unit; its other fields stay unloaded.
				customer.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(index++)));
				customer.setNumber(rs.getLong(index));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customer;
	}

	@Override
	public void updateCustomerSortingInfo(DTOCustomerSortingDefinitionInfo dtoCustomerSortingDefinitionInfo)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update CUSTOMER C\n" + 
					"set C.SORTCUSTOMER_ID = ?, C.ALTERNATESORTING = ?,\n" + 
					"C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ?\n" + 
					"where C.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			// An id of 0 or below clears the sort customer by storing NULL.
			if (dtoCustomerSortingDefinitionInfo.getSortCustomerID() > 0)
				stmt.setLong(idx++, dtoCustomerSortingDefinitionInfo.getSortCustomerID());
			else
				stmt.setNull(idx++, java.sql.Types.NUMERIC);

			stmt.setString(idx++, dtoCustomerSortingDefinitionInfo.isAlternateSorting() ? "Y" : "N");
			stmt.setLong(idx++, getSysUserID());
			// The user and timestamp columns record who changed the row and when.
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, dtoCustomerSortingDefinitionInfo.getCustomerID());
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns distinct customer ids. UNION also removes ids that appear in both sources.
	 */
	@Override
	public List<Long> getCustomerIDsForContactSync(long routeControlID, long mobileDeviceID, boolean isOffCycle)
			throws ServerArchipelException {

		List<Long> customerIDs = new ArrayList<Long>();
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement1 = " select distinct RS.CUSTOMER_ID" + "   from ROUTE R" + "   join ROUTESTOP RS"
					+ "     on R.ROUTE_ID = RS.ROUTE_ID" + "   join EMPLOYEE EM"
					+ "     on R.DRIVER_ID = EM.EMPLOYEE_ID" + "   join MOBILEDEVICE MD"
					+ "     on EM.MOBILEDEVICE_ID = MD.MOBILEDEVICE_ID" + "  where MD.MOBILEDEVICE_ID = ?";

			String sqlStatement2 = "select distinct S.CUSTOMER_LINK_ID " + " from STOP S " + "where S.ROUTECONTROL_ID = ?";
			int index = 1;

			// off-cycle routes also take the customers of the device's driver routes
			if (isOffCycle) {

				// The device parameter comes first because sqlStatement1 is first in the UNION
				// text.
				stmt = con.prepareStatement(sqlStatement1 + " UNION \r\n" + sqlStatement2);
				stmt.setLong(index++, mobileDeviceID);
				stmt.setLong(index, routeControlID);
			} else {

				stmt = con.prepareStatement(sqlStatement2);
				stmt.setLong(index, routeControlID);
			}
			// Reset to 1 so the single result column is read in both branches.
			index = 1;
			rs = stmt.executeQuery();
			while (rs.next()) {
				customerIDs.add(Long.valueOf(rs.getLong(index)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customerIDs;
	}

	@Override
	public Customer retrieveCustomerMinimalInfoForTeleservices(long customerNumber) throws ServerArchipelException {

		Customer customer = null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select C.CUSTOMER_ID, C.NAME, C.DEFAULTBUSINESSUNIT_ID, BU.CODE\r\n" + 
					"  from CUSTOMER C\r\n" + 
					"  join BUSINESSUNIT BU\r\n" + 
					"    on C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
					" where C.CUSTOMERNUMBER = ?";

			// index is not incremented by the bind, so reading below starts again at column 1.
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index, customerNumber);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// The customer number is copied from the argument rather than read back from the
				// row.
				customer = new Customer();
				customer.setID(rs.getLong(index++));
				customer.setNumber(customerNumber);
				customer.setName(rs.getString(index++));
				customer.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				customer.getDefaultBU().setCode(rs.getString(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return customer;
	}

	/**
	 * When no row exists the DTO is returned empty. A NULL CONTRACTUSAGE reads as 0.
	 */
	@Override
	public DTONumber getCustomerMasterAccountSettings(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		DTONumber contractUsageAndRestrictMA = new DTONumber();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select C.CONTRACTUSAGE, C.RESTRICTONMAPRODUCTS from CUSTOMER C where C.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				contractUsageAndRestrictMA.setNumber(rs.getInt(idx++));
				// The name field carries RESTRICTONMAPRODUCTS, not a name.
				contractUsageAndRestrictMA.setName(rs.getString(idx));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractUsageAndRestrictMA;
	}

	/**
	 * True only when the customer exists, uses internet ordering and has the contacts web portal
	 * option set.
	 */
	@Override
	public boolean isCustomerUsingContactsWebPortal(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1\n" + "  from CUSTOMER C\n  join CUSTOMERINTERNETOPTIONS CIO\n    on C.CUSTOMER_ID = CIO.CUSTOMER_ID\n"
					+ " where C.CUSTOMER_ID = ?"
					+ "\n and C.INTERNETORDERING = 'Y'\n and CIO.CONTACTSWEBPORTAL = 'Y'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	@Override
	public List<WebUserInfoDTO> getWebUserInfoListForCustomerID(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WebUserInfoDTO> webUserInfoDTOList = new ArrayList<WebUserInfoDTO>();

		try {
			String sqlStatement = "select WUC.WEBUSER_ID,\r\n" + 
					"       WU.LOGINNAME,\r\n" + 
					"       (select count(1)\r\n" + 
					"          from WEBUSERCUSTOMER WUC2\r\n" + 
					"         where WUC2.WEBUSER_ID = WUC.WEBUSER_ID) TOTALNOOFCUSTOMERS\r\n" + 
					"  from WEBUSERCUSTOMER WUC, WEBUSER WU\r\n" + 
					" where WUC.CUSTOMER_ID = ? \r\n" + 
					"   and WUC.WEBUSER_ID = WU.WEBUSER_ID\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				WebUserInfoDTO webUserInfoDTO = new WebUserInfoDTO();
				webUserInfoDTO.setWebUserID(rs.getLong(index++));
				webUserInfoDTO.setLoginName(rs.getString(index++));
				webUserInfoDTO.setNoOfCustomer(rs.getInt(index++));
				webUserInfoDTOList.add(webUserInfoDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return webUserInfoDTOList;
	}

	@Override
	public List<Long> getDelToCustomerListWithoutInvoiceContactPersonAndEmail(long debtorID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> customerNumberList = new ArrayList<Long>();
		List<DTONumber3> delToDTOList = new ArrayList<DTONumber3>();
		try {
			// Per customer number, the query counts all active contact persons, the non-invoice
			// contact persons, and the invoice contact persons without an email. Customers with no
			// active contact person yield no row at all.
			String sqlStatement = " select C.CUSTOMERNUMBER," + "         count(*) as TOTALCP,"
					+ "        sum(case" + "              when CP.INVOICECONTACTPERSON = 'N' then 1" + "              else 0"
					+ "            end) as NOCP," + "        sum(case"
					+ "              when CP.INVOICECONTACTPERSON = 'Y' and CP.EMAIL is null then 1" + "              else 0"
					+ "            end) as NOTCPEMAIL" + "   from CUSTOMER C"
					+ "   join CONTACTPERSON CP" + "     on CP.CUSTOMER_ID = C.CUSTOMER_ID" + "  where C.DEBTOR_ID = ?"
					+ "    and C.ACTIVE = 'Y'" + "    and CP.ACTIVE = 'Y'"
					+ "  group by C.CUSTOMERNUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, debtorID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column order is customer number followed by the three counts.
				DTONumber3 dto = new DTONumber3(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4));
				delToDTOList.add(dto);
			}
		} catch (SQLException exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A customer is kept when it has no invoice contact person or when exactly one invoice
		// contact person lacks an email. The first case covers both a count of 0 and every contact
		// being a non-invoice one. For example, 3 contacts that are all non-invoice gives 3 == 3,
		// so the customer is kept.
		customerNumberList = delToDTOList.stream()
				.filter(dto -> dto.getNumber() == 0l || dto.getNumber() == dto.getNumber2() || dto.getNumber3() == 1l)
				.map(dto -> dto.getID()).collect(Collectors.toList());

		return customerNumberList;
	}

	@Override
	public boolean isCustomerPrintLoadOptimizedDocument(long packingNoteNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select C.PRINTLOADOPTIMIZERDOCUMENT\r\n" + 
					"  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C\r\n" + 
					" where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
					"   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + 
					"   and D.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"   and PN.NOTENUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteNumber);
			rs = stmt.executeQuery();
			// An unknown packing note number, or one with no customer chain through distribution
			// point and department, yields false.
			if (!rs.next()) {
				return false;
			} else {
				// Only the value 1 means true, and a NULL value reads as 0.
				return rs.getInt(1) == 1 ? true : false;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public void updateFirstServiceDate(long customerID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // The "is null" condition makes the first recorded delivery date stick. Later calls
            // update nothing, including the user and timestamp columns.
            sqlStatement = "update CUSTOMER " + 
                            "             set FIRSTSERVICEDATE = ?, " + 
                            "                 SYSTEMUSER_ID = ?, " + 
                            "                 TIMESTAMP = ? " + 
                            "           where CUSTOMER_ID = ? " + 
                            "             and FIRSTSERVICEDATE is null";
            stmt = con.prepareStatement(sqlStatement);
            int idx=1;
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, customerID);
            stmt.executeUpdate();
            
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}
}
