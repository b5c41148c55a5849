package obvatia.dal.customer;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends obvatia.dal.PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Copies the delivery day settings of a customer from one day to another.
	 * @param customerID long
	 * @param fromDayID long
	 * @param toDayID long
	 */
	@Override
	public void copyDeliveryDay(long customerID, long fromDayID, long toDayID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			// Copy all deliveryday information new day..
			ArrayList days = getAllDeliveryDays(customerID, 1);
			// Checked before any insert, so it tells whether the target day already had delivery
			// rows for this customer before this copy; the DELIVERYDAY copy at the end depends on
			// that earlier state.
			boolean dayExists = days.contains(new Day(toDayID));

			// Copies each merchandise type of the source day onto the target day, skipping types
			// the target day already has, so running the copy twice adds no duplicate rows.
			String sqlStatement =
				"insert into CUSTOMERDELIVERYDAY"
					+ "(CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select CUSTOMER_ID, ?, DELIVERYTYPE, TYPEOFMERCHADISE, ?, ? "
					+ "from CUSTOMERDELIVERYDAY CDD1 "
					+ "where CDD1.CUSTOMER_ID = ? "
					+ "and CDD1.DAY_ID = ? "
					+ "and not exists "
					+ "(select 1 "
					+ "from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CDD1.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? "
					+ "and CDD2.TYPEOFMERCHADISE = CDD1.TYPEOFMERCHADISE)";
			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order: target day, user, timestamp, customer, source day, and the target
			// day again for the "not exists" check.
			stmt.setLong(1, toDayID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.setLong(5, fromDayID);
			stmt.setLong(6, toDayID);
			stmt.executeUpdate();
			stmt.close();

			// If there are two copy's of new day then UPDATE DELIVERYTYPE to "B"
			sqlStatement =
				"update CUSTOMERDELIVERYDAY "
					+ "set DELIVERYTYPE = 'B' "
					+ "where CUSTOMER_ID = ? "
					+ "and DAY_ID = ? "
					+ "and DELIVERYTYPE != 'B' "
					+ "and exists "
					+ "(select 1 "
					+ "from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? "
					+ "and CDD2.DELIVERYTYPE = 'B' "
					+ "and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// If there are two copy's of new day then UPDATE DELIVERYTYPE to "D"
			sqlStatement =
				"update CUSTOMERDELIVERYDAY "
					+ " set DELIVERYTYPE = 'D' "
					+ "where CUSTOMER_ID = ? "
					+ "and DAY_ID = ? "
					+ "and DELIVERYTYPE = 'P' "
					+ "and exists "
					+ "(select 1 "
					+ "from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? "
					+ "and CDD2.DELIVERYTYPE = 'D' "
					+ "and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// "delete old dd 'META INFO'
			sqlStatement =
				"delete from DELIVERYDAY "
					+ "where DAY_ID = ? "
					+ "and exists "
					+ "(select 1 "
					+ "from DEPARTMENT "
					+ "where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
					+ "and DEPARTMENT.CUSTOMER_ID = ?) "
					+ "and not exists (select 1 from DELIVERYDAY DD1 where DD1.DEPARTMENT_ID = DELIVERYDAY.DEPARTMENT_ID and DD1.DAY_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// "copy dd 'META INFO'
			if (!dayExists) {
				// Adds a target-day row for each of the customer's departments that has the source
				// day but not yet the target day.
				sqlStatement =
					"insert into DELIVERYDAY"
						+ "(DAY_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) "
						+ "select ?, DEPARTMENT_ID, ?, ? "
						+ "from DELIVERYDAY DD1 "
						+ "where DD1.DAY_ID = ? "
						+ "and not exists "
						+ "(select 1 from DELIVERYDAY DD2 where DD2.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DD2.DAY_ID = ?) "
						+ "and exists "
						+ "(select 1 from DEPARTMENT "
						+ "where DEPARTMENT.DEPARTMENT_ID = DD1.DEPARTMENT_ID "
						+ "and DEPARTMENT.CUSTOMER_ID = ?)";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, toDayID);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, fromDayID);
				stmt.setLong(5, toDayID);
				stmt.setLong(6, customerID);
				stmt.executeUpdate();
			}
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

	/**
	 * Removes a delivery day of a customer, together with the delivery day
	 * records of the customer's departments.
	 * @param customerID long
	 * @param fromDayID long
	 */
	@Override
	public void deleteDeliveryDay(long customerID, long fromDayID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Delivery rows go first, then the DELIVERYDAY rows of every department of this
			// customer for that day.
			String sqlStatement =
				"delete from CUSTOMERDELIVERYDAY "
					+ "where CUSTOMER_ID = ? "
					+ "and DAY_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			sqlStatement =
				"delete from DELIVERYDAY "
					+ "where DAY_ID = ? "
					+ "and exists "
					+ "(select 1 "
					+ "from DEPARTMENT "
					+ "where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
					+ "and DEPARTMENT.CUSTOMER_ID = ?) ";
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

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getCustomersToPrintOrderForm(
		Date deliveryDate,
		int selectionType,
		String minDepotCode,
		String maxDepotCode,
		long minRouteNr,
		long maxRouteNr,
		long minCustomerNr,
		long maxCustomerNr,
		String minCommMeth,
		String maxCommMeth,
		long languageID,
		long plantID)
		throws ServerArchipelException {

		DeliverySchemeProcedures deliverySchemeProcedures =
			Main.getBean(DeliverySchemeProcedures.class);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// The driving day number used for the route selections; selection type 3 ignores it.
			int dayNr = ABSDateUtils.getABSDayOfWeek(deliveryDate);
			Connection con = Transaction.getConnection();
			String sqlStatement = "";
			// Selection 1 filters by day and communication method, selection 2 also by depot,
			// route range and plant, and selection 3 by customer number range. Each placeholder
			// added here must be bound in the same order in the switch below.
			switch (selectionType) {
				case 1 :
					// The first half takes stops with a delivery point, but only on routes where
					// the customer has no stop without one. The second half takes the stops
					// without a delivery point, so each customer/route pair appears through one
					// half only.
					sqlStatement =
						"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id, "//key
  + " r.routenumber || ' ' || r.description  "
							+ "from route r, routestop rs, customer c, day dy, communicationmethod cm where "
							+ "       dy.daynumber = ? and "
							+ "       r.drivingday_id = dy.day_id "
							+ "      and rs.route_id = r.route_id "
							+ "      and rs.customer_id = c.customer_id "
							+ "      and cm.communicationmethod_id = c.communicationmethod_id "
							+ "      and cm.code >= ? and cm.code <= ? "
							+ "      and rs.deliverypoint_id is not null "
							+ "and not exists "
							+ "(select rs1.deliverypoint_id "
							+ " from routestop rs1 "
							+ "where c.customer_id = rs1.customer_id "
							+ "  and rs1.route_id = r.route_id "
							+ "  and rs1.deliverypoint_id is null) "
							+ (languageID != -1
								? " and c.language_id = ? "
								: "")
							+ "union "
							+ "select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id "//key
							+ " , "
  + " r.routenumber || ' ' || r.description "
							+ "from route r, routestop rs, customer c, day dy, communicationmethod cm where "
							+ "       dy.daynumber = ? and "
							+ "       r.drivingday_id = dy.day_id "
							+ "      and rs.route_id = r.route_id "
							+ "      and rs.customer_id = c.customer_id "
							+ "      and cm.communicationmethod_id = c.communicationmethod_id "
							+ "      and cm.code >= ? and cm.code <= ? "
							+ "      and rs.deliverypoint_id is null "
							+ (languageID != -1
								? " and c.language_id = ? "
								: "")
							+ ")";
					break;
				case 2 :
					sqlStatement =
						"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id " //key
  + ", "
  + " r.routenumber || ' ' || r.description "
							+ "from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm where "
							+ "       d.code >= ? and d.code <= ? "
							+ "       and dy.daynumber = ? "
							+ "       and r.depot_id = d.depot_id "
							+ "      and r.drivingday_id = dy.day_id "
							+ "      and rs.route_id = r.route_id "
							+ "      and rs.customer_id = c.customer_id "
							+ "      and cm.communicationmethod_id = c.communicationmethod_id "
							+ "      and cm.code >= ? and cm.code <= ? "
							+ "      and r.routenumber >= ? and r.routenumber <= ? "
							+ "      and rs.deliverypoint_id is not null "
							+ "and not exists "
							+ "(select rs1.deliverypoint_id "
							+ " from routestop rs1 "
							+ "where c.customer_id = rs1.customer_id "
							+ "  and rs1.route_id = r.route_id "
							+ "  and rs1.deliverypoint_id is null) "
							+ (languageID != -1
								? " and c.language_id = ? "
								: "")
							+ "    and d.plant_id=? "
							+ "union "
							+ "select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id " //key
  + ", "
  + " r.routenumber || ' ' || r.description "
							+ "from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm where "
							+ "       d.code >= ? and d.code <= ? "
							+ "       and dy.daynumber = ? "
							+ "       and r.depot_id = d.depot_id "
							+ "      and r.drivingday_id = dy.day_id "
							+ "      and rs.route_id = r.route_id "
							+ "      and rs.customer_id = c.customer_id "
							+ "      and cm.communicationmethod_id = c.communicationmethod_id "
							+ "      and cm.code >= ? and cm.code <= ? "
							+ "      and r.routenumber >= ? and r.routenumber <= ? "
							+ "      and rs.deliverypoint_id is null "
							+ (languageID != -1
								? " and c.language_id = ?"
								: "")
							+ "      and d.plant_id=? "
							+ ")";
					break;
				case 3 :
					sqlStatement =
						"select c.customer_id, c.customernumber from customer c, communicationmethod cm "
							+ "where "
							+ "c.customernumber >= ? and c.customernumber <= ? "
							+ "and "
							+ "      cm.code >= ? and cm.code <= ? "
							+ "and "
							+ "      cm.communicationmethod_id = c.communicationmethod_id "
							+ "and "
							+ "      c.active = 'Y' "
							+ "and "
							+ "? between c.dateactive and c.dateinactive "
							+ (languageID != -1
								? " and c.language_id = ? "
								: "");
					break;
			}
			// Columns 3 and 4 are route number and stop number, so stops print in driving order.
			if ((selectionType == 1) || (selectionType == 2))
				sqlStatement = sqlStatement + " ORDER BY 3, 4 ";
			if (selectionType == 3)
				sqlStatement = sqlStatement + " ORDER BY c.customernumber ";
			stmt = con.prepareStatement(sqlStatement);

			// A languageID of -1 means no language filter, and then no placeholder is bound for
			// it.
			int cond = 1;
			switch (selectionType) {
				case 1 :
					stmt.setInt(cond++, dayNr);
					stmt.setString(cond++, minCommMeth);
					stmt.setString(cond++, maxCommMeth);
					if (languageID != -1) {
						stmt.setLong(cond++, languageID);
					}
					stmt.setInt(cond++, dayNr);
					stmt.setString(cond++, minCommMeth);
					stmt.setString(cond++, maxCommMeth);
					if (languageID != -1) {
						// This is the last placeholder of selection 1, so the counter is not
						// advanced.
						stmt.setLong(cond, languageID);
					}
					break;
				case 2 :
					stmt.setString(cond++, minDepotCode);
					stmt.setString(cond++, maxDepotCode);
					stmt.setInt(cond++, dayNr);
					stmt.setString(cond++, minCommMeth);
					stmt.setString(cond++, maxCommMeth);
					stmt.setLong(cond++, minRouteNr);
					stmt.setLong(cond++, maxRouteNr);
					// The language placeholder precedes plant_id in each half because the language
					// clause is appended before "d.plant_id=?" in the SQL.
					if (languageID != -1) {
						stmt.setLong(cond++, languageID);
					}
					stmt.setLong(cond++, plantID);
					stmt.setString(cond++, minDepotCode);
					stmt.setString(cond++, maxDepotCode);
					stmt.setInt(cond++, dayNr);
					stmt.setString(cond++, minCommMeth);
					stmt.setString(cond++, maxCommMeth);
					stmt.setLong(cond++, minRouteNr);
					stmt.setLong(cond++, maxRouteNr);
					if (languageID != -1) {
						stmt.setLong(cond++, languageID);
					}
					stmt.setLong(cond++, plantID);
					break;
				case 3 :
					stmt.setLong(1, minCustomerNr);
					stmt.setLong(2, maxCustomerNr);
					stmt.setString(3, minCommMeth);
					stmt.setString(4, maxCommMeth);
					// Only customers active on today's date are selected, whatever the delivery
					// date.
					stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
					if (languageID != -1) {
						stmt.setLong(6, languageID);
					}
					break;
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity; the list still grows with every row.
			al = new ArrayList<Customer>(rs.getFetchSize());
			while (rs.next()) {
				Customer c = new Customer(rs.getLong(1));
				if (selectionType != 3) {
					// For the route selections, only customers that isCustomerVisitedByEndOfWeek
					// accepts for the delivery date are returned.
					if (deliverySchemeProcedures
						.isCustomerVisitedByEndOfWeek(
							deliveryDate,
							c.getID(),
							false)) {
						// Columns 5, 6 and 7 are routestop_id, deliverypoint_id and route_id. A
						// SQL NULL becomes 0 instead of the 0 that getLong would return silently.
						long idrsID = rs.getLong(5);
						if (!rs.wasNull()) {
							c.setTdcCode(idrsID);
						} else {
							c.setTdcCode(0);
						}

						idrsID = rs.getLong(6);
						if (!rs.wasNull()) {
							c.setIlnNumber(idrsID);
						} else {
							c.setIlnNumber(0);
						}

						idrsID = rs.getLong(7);
						if (!rs.wasNull()) {
							c.setContractWeeksLeft(idrsID);
						} else {
							c.setContractWeeksLeft(0);
						}

						// Column 8 is route number and description joined by a space.
						c.setExtraname1(rs.getString(8));
						al.add(c);
					}
				}
				if (selectionType == 3) {
					// Selection 3 keeps one entry per customer. The contains check relies on
					// Customer equality.
					if (!al.contains(c)) {
						al.add(c);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Stays null when the query fails before the list is created, after the handler has run.
		return al;
	}

	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
		// The visit address was stored by actionsBeforeRemovePO. It is deleted here, after the
		// customer removal, and then cleared so a later removal cannot reuse it.
		if (getSessionVariable("visitAddressID", null) != null) {
			removeAddress((Long) getSessionVariable("visitAddressID", null));
			setSessionVariable("visitAddressID", null);
		}

		// ROUTESTOPS
		removeStopsForDeleteCustomer(id);
	}

	/**
	 * Unlinks the customer from the link tables and remembers its visit address
	 * in the session, so that it can be removed afterwards.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// The link tables are unlinked before the customer row itself is removed.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// DISTRIBUTIONPOINT_LINK
			String sqlStatement =
				"UPDATE distributionpoint_link SET distributionpoint_id = null "
					+"WHERE department_link_id IN "
					+"       (select department_link_id from department_link a, customer_link b "
					+"\t\t\twhere a.customer_link_id = b.customer_link_id "
					+"and b.customer_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();

			// DEPARTMENT_LINK
			sqlStatement =
				"UPDATE department_link SET department_id = null "
					+"WHERE department_link_id IN "
					+"      (select department_link_id from department_link a, customer_link b "
					+"\t\t\twhere a.customer_link_id = b.customer_link_id "
					+"and b.customer_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();

			// CUSTOMER_LINK
			sqlStatement =
				"update customer_link set customer_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();

			// COSTCENTER_LINK
			sqlStatement =
				"update costcenter_link set costcenter_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();

			// DELIVERYPOINT_LINK
			sqlStatement =
				"update deliverypoint_link set deliverypoint_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();

			// Address
			setSessionVariable("visitAddressID", null);
			sqlStatement = "select visitaddress_id from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				setSessionVariable("visitAddressID", rs.getLong(1));
			}
			stmt.close();
			rs.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * @param addressID long
	 */
	private void removeAddress(long addressID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		try {
			String sqlStatement = "delete from address where address_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, addressID);
			stmt.executeUpdate();
			stmt.close();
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

	/**
	 * Tells whether the customer has a locker management record.
	 * @param customerID long
	 */
	private boolean existsCustomerLockerManagement(long customerID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		try {
			sqlStatement =
				"SELECT CUSTOMER_ID "
					+ "FROM CUSTOMERLOCKERMANAGEMENT "
					+ "WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			// No row means no locker management; a failed query also yields false after the
			// handler runs.
			if (!rs.next()) {
				return false;
			}
			return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the id of the customer's bulk delivery department, or -1 if there is none.
	 * @param customerID long
	 */
	@Override
	public long getBulkDeliveryDepartment(long customerID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		try {
			sqlStatement =
				"SELECT D.DEPARTMENT_ID "
					+ "FROM DEPARTMENT D "
					+ "WHERE D.BULKDELIVERIESDEPT = 'Y' AND D.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// If several departments are marked as bulk, the first row returned is used.
			if (!rs.next()) {
				return -1;
			} else {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
