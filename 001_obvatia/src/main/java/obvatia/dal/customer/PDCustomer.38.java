package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	@Override
	public ArrayList<Customer> loadCustomersForMoveWearerEmployment(long pCurrentCustomerID, long pWebUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadCustomers = null;
		ResultSet rs = null;
		ArrayList customers = null;
		Customer customer = null;
		int idx = 0;
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		// This value is bound to cdd.typeofmerchadise, and only customers with at least one
		// delivery day of this merchandise type are returned.
		int garmentDepartment = 2;
		String garmentsWebPortal = "Y";
		// The customer is excluded twice, once as c.customer_id and once as wuc.customer_id, and
		// parameters 2 and 4 both receive pCurrentCustomerID. The trunc of the current timestamp
		// compares dateinactive against the start of today, so a customer that goes inactive today
		// is already left out.
		String query = "select c.customer_id, c.customernumber, c.name from customer c, \n" 
			+ "webusercustomer wuc, customerinternetoptions cio\n" 
			+ "where c.customer_id = wuc.customer_id\n"
			+ "and c.customer_id = cio.customer_id\n"
			+ "and c.dateinactive > trunc( ? )\n"
			+ "and c.customer_id != ?\n"
			+ "and wuc.webuser_id = ?\n"
			+ "and wuc.customer_id != ?\n"
			+ "and exists (select 1 from customerdeliveryday cdd where cdd.customer_id = c.customer_id and cdd.typeofmerchadise = ?) "
			+ "and cio.garmentsWebPortal= ? ";
		try {
			stmtLoadCustomers = con.prepareStatement(query);
			stmtLoadCustomers.setTimestamp(1, sysDate);
			stmtLoadCustomers.setLong(2, pCurrentCustomerID);
			stmtLoadCustomers.setLong(3, pWebUserID);
			stmtLoadCustomers.setLong(4, pCurrentCustomerID);
			stmtLoadCustomers.setLong(5, garmentDepartment);
			stmtLoadCustomers.setString(6, garmentsWebPortal);
			rs = stmtLoadCustomers.executeQuery();

			customers = new ArrayList<Customer>();
			while (rs.next()) {
				idx = 1;
				customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customers.add(customer);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			customers = null;
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadCustomers != null) {
					stmtLoadCustomers.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return customers;
	}

	@Override
	public int countMoveToCostCentersForCustomerWebUserCount(long pCustomerID, long pWebUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int costCenterCount = 0;
		try {
			// This counts the active-department cost centers of the customer that the web user may
			// see. If the web user has department rows for this customer, only those departments
			// count. If there are none, every department counts. Each customer/web user pair is
			// bound three times, at parameters 1-2, 3-4 and 5-6.
			String sqlStatement = "select count(distinct cc.costcenter_id)\n" + "from webusercustomer wcu, costcenter cc, distributionpoint dp, department dpt \n"
					+ "where cc.customer_id = wcu.customer_id \n" + "and dp.costcenter_id = cc.costcenter_id\n" + "and dpt.department_id = dp.department_id\n"
					+ "and dpt.active = 'Y'\n" + "and wcu.customer_id = ?\n" + "and wcu.webuser_id = ?\n" + "and ((dp.department_id in (select wd.department_id\n"
					+ "                             from webusercustomer wc, webuserdepartment wd\n" + "                            where wd.webusercustomer_id = wc.webusercustomer_id\n"
					+ "                              and wc.customer_id = ?\n" + "                              and wc.webuser_id = ?))\n"
					+ " or  (not exists (select 1\n" + "                    from webusercustomer wc, webuserdepartment wd\n"
					+ "                   where wd.webusercustomer_id = wc.webusercustomer_id\n" + "                     and wc.customer_id = ?\n"
					+ "                     and wc.webuser_id = ?)))\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pCustomerID);
			stmt.setLong(2, pWebUserID);
			stmt.setLong(3, pCustomerID);
			stmt.setLong(4, pWebUserID);
			stmt.setLong(5, pCustomerID);
			stmt.setLong(6, pWebUserID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				costCenterCount = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// This returns 0 both when nothing matches and when the query fails.
		return costCenterCount;
	}

	@Override
	public boolean isRelatedCommonCustomer(final long pCommonCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement= null;
		try {
			sqlStatement = "SELECT C.CUSTOMER_ID " 
						  + "FROM CUSTOMER C " 
						  + "WHERE C.CUSTOMER_ID = ? " 
						  + "      AND C.CUSTOMERRELATED = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pCommonCustomerID);
			// This matches only customers whose CUSTOMERRELATED flag is 1.
			stmt.setInt(2, 1);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList getDebtorMAAndBonusCustomer(final long pCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The list holds, in order, bonuspaidto (Integer), debtor_id, masteraccount_id and
		// bonuscustomer_id (Long). It is empty when the customer does not exist or the query
		// fails. The -1 defaults are never added.
		ArrayList debtMABns = new ArrayList();
		try {
			String sqlStatement = "select c.bonuspaidto, c.debtor_id, c.masteraccount_id, c.bonuscustomer_id\n" 
					+ "  from customer c\n" 
					+ " where c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pCustomerID);

			rs = stmt.executeQuery();
			int bonuspaidto = 0;
			long debtID = -1;
			long maID = -1;
			long bnsID = -1;

			if (rs.next()) {
				bonuspaidto = rs.getInt(1);
				// getLong returns 0 for SQL NULL, so a missing debtor, master account or bonus
				// customer shows up as 0, not -1.
				debtID = rs.getLong(2);
				maID = rs.getLong(3);
				bnsID = rs.getLong(4);
				debtMABns.add(bonuspaidto);
				debtMABns.add(debtID);
				debtMABns.add(maID);
				debtMABns.add(bnsID);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return debtMABns;
	}

	@Override
	public void updateCustomerEdiValues(final long pEdiinfo_id, final boolean pBool1, final boolean pBool2, final boolean pBool3, final boolean pBool4)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		String setString = "";
		try {
			if (pBool1) {
				setString = " set C.EDIVALUE1 = ? ";
			}
			if (pBool2) {
				if ("".equals(setString)) {
					setString = " set C.EDIVALUE2 = ? ";
				} else {
					setString += ", C.EDIVALUE2 = ? ";
				}
			}
			if (pBool3) {
				if ("".equals(setString)) {
					setString = " set C.EDIVALUE3 = ? ";
				} else {
					setString += ", C.EDIVALUE3 = ? ";
				}
			}
			if (pBool4) {
				if ("".equals(setString)) {
					setString = " set C.EDIVALUE4 = ? ";
				} else {
					setString += ", C.EDIVALUE4 = ? ";
				}
			}
			// SYSTEMUSER_ID and TIMESTAMP are always set. With no flag true, setString stays empty
			// and the SQL becomes "update CUSTOMER C , C.SYSTEMUSER_ID", which the database
			// rejects; the exception then goes to the handler and nothing is updated.
			sqlStatement = "update CUSTOMER C " 
							+ setString 
							+ ", C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? "
							+ " where C.EDIINFO_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the same flag order used to build the SET clause. Example:
			// with pBool2 and pBool4 true, indexes 1 and 2 take the two EDIVALUE columns, 3 the
			// user, 4 the timestamp and 5 pEdiinfo_id.
			int index = 1;
			// Each selected EDI value column is set to an empty string, not to a value passed in
			// by the caller.
			if (pBool1) {
				stmt.setString(index++, "");
			}
			if (pBool2) {
				stmt.setString(index++, "");
			}
			if (pBool3) {
				stmt.setString(index++, "");
			}
			if (pBool4) {
				stmt.setString(index++, "");
			}
			stmt.setLong(index++, getSession().getSysUserProfile().getID());// SystemUser_ID
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, pEdiinfo_id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);

		}
	}

	@Override
	public void updateCustomerForReplacedPerson(final long pContactPersonID, final long pReplaceContactPersonID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		// The user and timestamp are read once, so all three updates stamp the same values.
		long systemUserId = getSession().getSysUserProfile().getID();
		Timestamp currentTimestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());

		try {
			DbUtils.close(stmt);
			// The contact person is swapped in three tables in turn, customer consignment contact,
			// EDI contact and survey type contact, all on the connection from Transaction. If one
			// statement fails, the later ones are skipped, and the earlier ones stay unless the
			// surrounding transaction rolls back.
			sqlStatement = "update CUSTOMER C\n" 
						 + "   set C.CONSIGNMENTCONTACTPERSON_ID = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ?\n"
						 + " where C.CONSIGNMENTCONTACTPERSON_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, pReplaceContactPersonID);
			stmt.setLong(index++, systemUserId);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index, pContactPersonID);
			stmt.executeUpdate();
			
			// The previous statement is closed before stmt is reassigned, so only the last one is
			// left for the finally block to close.
			DbUtils.close(stmt);
			sqlStatement = "update CUSTOMEREDIINFO C\n" 
						 + "   set C.EDICONTACTPERSON_ID = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ?\n"
						 + " where C.EDICONTACTPERSON_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, pReplaceContactPersonID);
			stmt.setLong(index++, systemUserId);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index, pContactPersonID);
			stmt.executeUpdate();

			DbUtils.close(stmt);
			sqlStatement = "update CUSTOMERSURVEYTYPE C\n" 
						 + "   set C.CONTACTPERSON_ID = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ?\n"
						 + " where C.CONTACTPERSON_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, pReplaceContactPersonID);
			stmt.setLong(index++, systemUserId);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index, pContactPersonID);
			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long getCustomerNumberById(final long pID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		// -1 is returned when no customer has this id or the query fails. A NULL customernumber
		// reads as 0.
		long customerNumber = -1;
		try {
			sqlStatement = "select c.customernumber from customer c where c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				customerNumber = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customerNumber;
	}
	
	/**
	 * updates the subcontractor value for all customers of a specific plant
	 * @param pPlantID the plant whose business units the customers use
	 *  */
	@Override
	public void updateCustomerSubContractor(final int subcontractorValue, final long pPlantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		String setString = "";
		try {

			// Only customers whose default business unit and default invoice business unit both
			// belong to the plant are updated, which is why pPlantID is bound twice.
			sqlStatement = "update customer c "
					+ "   set c.subcontractor = ?, c.timestamp = ?, c.systemuser_id = ? "
					+ " where c.defaultbusinessunit_id in "
					+ "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) "
					+ "   and c.defaultinvoicebusinessunit_id in "
					+ "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, subcontractorValue);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSysUserID());

			stmt.setLong(index++, pPlantID);
			stmt.setLong(index++, pPlantID);
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * This sets the encrypted id on the customer and on its debtor, master account and common
	 * customer, but only on those that are already non-null. The scalar subqueries return NULL
	 * when a linked id matches no row.
	 */
	public void loadEncryptedIds(Customer customer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = (" select c.encryptedid, "
					+ "\t\t\t\t(select dp.encryptedid from customer dp where dp.customer_id = c.debtor_id), "
					+ "\t\t\t\t(select ma.encryptedid from customer ma where ma.customer_id = c.masteraccount_id), "
					+ "\t\t\t\t(select cc.encryptedid from customer cc where cc.customer_id = c.commoncustomer_id) "
					+ " from customer c " + " where c.customer_id = ? ");

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customer.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				customer.setEncryptedId(rs.getString(1));
				if (customer.getDebtor() != null) {
					customer.getDebtor().setEncryptedId(rs.getString(2));
				}
				if (customer.getMasterAccount() != null) {
					customer.getMasterAccount().setEncryptedId(rs.getString(3));
				}
				if (customer.getCommonCustomer() != null) {
					customer.getCommonCustomer().setEncryptedId(rs.getString(4));
				}
			} else {
				// A missing customer is reported through the exception handler inside this method,
				// since the catch below also receives this throw.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public Customer getCustomerForDeliveryPoint(long pDeliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// This returns null when the delivery point does not exist or the query fails.
		Customer cust = null;
		try {
			String sqlStatement = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME "
					+ " FROM DELIVERYPOINT DP, CUSTOMER C "
					+ " WHERE DP.CUSTOMER_ID = C.CUSTOMER_ID "
					+ " AND DP.DELIVERYPOINT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pDeliveryPointID);
			rs = stmt.executeQuery();
	
			if (rs.next()) {
				int idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cust;
	}

	@Override
	public List<Customer> getCustomersForMoveClientOnWeb(long pCurrentCustomerID, long pWebUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> customersList = new ArrayList<Customer>();
		try {
			// This selects other customers flagged with CUSTOMERCLIENTS 0 that have a delivery day
			// of merchandise type 5 and are linked to the web user.
			String sqlStatement = "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME \n"
					+ "  from CUSTOMER C, CUSTOMERRESIDENTIALSETTINGS CRS \n"
					+ " where C.CUSTOMER_ID <> ? \n"
					+ "   and CRS.CUSTOMER_ID = C.CUSTOMER_ID \n"
					+ "   and CRS.CUSTOMERCLIENTS = ? \n"
					+ "   and exists (select 1 \n"
					+ "          from CUSTOMERDELIVERYDAY CDD \n"
					+ "         where CDD.CUSTOMER_ID = C.CUSTOMER_ID \n"
					+ "           and CDD.TYPEOFMERCHADISE = ?) \n"
					+ "   and exists (select 1 \n"
					+ "          from WEBUSERCUSTOMER WUC \n"
					+ "         where WUC.WEBUSER_ID = ? \n"
					+ "           and WUC.CUSTOMER_ID = C.CUSTOMER_ID) \n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, pCurrentCustomerID);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 5);	
			stmt.setLong(index++, pWebUserID);
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				int idx = 1;
				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				customersList.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customersList;
	}
	
	@Override
	public boolean existsCustomerWithAddress(final long pPrevAddressID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The address id is checked against the invoice, mail and visit address columns, so
			// any one use counts. A database error is treated as no match.
			String sqlStatement = "select c.customer_id\n" 
					+ "  from customer c\n" 
					+ " where c.invoiceaddress_id = ?\n" 
					+ "    or c.mailaddress_id = ?\n"
					+ "    or c.visitaddress_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, pPrevAddressID);
			stmt.setLong(index++, pPrevAddressID);
			stmt.setLong(index++, pPrevAddressID);
			rs = stmt.executeQuery();

			return rs.next();
		} catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public String getCustomerLanguageCode(long pCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String languageCode = null;
		try {
			sqlStatement = "select l.code from customer c, languages l \n"
						 + "where c.language_id = l.language_id \n"
						 + "and c.customer_id = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pCustomerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				languageCode = rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return languageCode;
	}
	
	@Override
	public void loadCustReturnGarmentAndLinen(Customer customer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String languageCode = null;
		try {
			// If the customer row is missing, the return flags on the customer stay as they were.
			sqlStatement = "SELECT c.returngarments, c.returnlinen FROM customer c WHERE c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				customer.setReturnGarments(rs.getInt(1));
				customer.setReturnLinen(rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<DTONumber> findAllCustomersForProcessBuffer(long plantID) throws ServerArchipelException {
		// DISTINCT collapses repeated buffer rows of the same customer. The name is shown as "name
		// (number)". Example: customer "Acme" with number 42 is shown as "Acme (42)".
		String sql = " SELECT DISTINCT c.customer_id, \n"
				+ "          c.name || ' (' || c.customernumber || ')' name \n"
				+ "     FROM uniqueitembufferinfo ubi, customer c \n"
				+ "    WHERE ubi.plant_id = ? \n"
				+ "      AND c.customer_id = ubi.relatedcustomer_link_id";
		List<DTONumber> customers = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTONumber customer = new DTONumber(rs.getLong(1));
				customer.setName(rs.getString(2));
				customers.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customers;
	}
}
