package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(
			Date deliveryDate, long plantID, long businessUnitID,
			String minDepotCode, String maxDepotCode, int minRouteNumber,
			int maxRouteNumber) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> al = null;

		try {

			Connection con = Transaction.getConnection();

			String
					sqlStatement = "select c.customer_id, "
							+ getTableFields(true)
							+ "FROM ROUTECONTROL RC, ROUTE R "
							+ "LEFT OUTER JOIN DEPOT D ON D.DEPOT_ID = R.DEPOT_ID, "
							+ "STOP S, CUSTOMER C, CUSTOMER MA "
							+ " WHERE RC.ROUTE_ID = R.ROUTE_ID "
							+ "   AND R.DRIVINGDAY_ID = ? "
							+ "   AND MA.CUSTOMER_ID = C.CUSTOMER_ID "
							+ "   AND RC.DRIVINGDATE = ? "
							+ "   AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
							+ "   AND S.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
							+ "   AND EXISTS (SELECT 1 "
							+ "          FROM CUSTOMERACTIVITIES\n"
							+ "        WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID "
							+ "           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) "
							+ "   AND C.ACTIVE = 'Y' "
							+ "   AND EXISTS (SELECT 1 "
							+ "          FROM DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D "
							+ "         WHERE DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
							+ "           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
							+ "           AND D.CUSTOMER_ID = C.CUSTOMER_ID "
							+ "           AND DV.DELIVERYDATE <= ? "
							+"  AND DV.PROCESSED = ?) "

							+ "   AND S.STATUS NOT IN (?, ?) "
							+ "   AND NVL (S.ROUTESTOP_ID, 0) = 0 ";

			// Equal depot codes select a single depot plus a route-number range. Different codes
			// select a depot code range and ignore the route numbers. maxDepotCode is only read
			// when minDepotCode is not null.
			if (minDepotCode != null) {

				if (minDepotCode.equals(maxDepotCode)) {

					sqlStatement += " and D.CODE = ? and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
				} else {

					sqlStatement += " and D.CODE >= ? and D.CODE <= ?";
				}
			} else {

				// With no depot code, a minRouteNumber of -1 means no route filter at all. Any
				// other value limits the result to routes that have no depot, within the given
				// route range.
				if (minRouteNumber != -1) {

					sqlStatement += " and nvl(R.DEPOT_ID, 0) = 0 and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
				}
			}

			stmt = con.prepareStatement(sqlStatement);

			// Bind order must follow the placeholders in the SQL text: driving day, delivery date,
			// business unit, delivery date again, processed flag, two stop statuses, then the
			// optional depot or route range. Changing the filter branches above without changing
			// the matching branches below shifts every later parameter.
			int index = 1;

			// The first placeholder compares against R.DRIVINGDAY_ID, so the date is turned into
			// the day number used by ABSDateUtils, not the raw date.
			stmt.setInt(index++, ABSDateUtils.getABSDayOfWeek(deliveryDate));
			stmt.setDate(index++, deliveryDate);
			stmt.setLong(index++, businessUnitID);
			stmt.setDate(index++, deliveryDate);
			stmt.setString(index++, "N");
			// These two values fill "S.STATUS NOT IN (?, ?)", so stops with status 1 or 2 are left
			// out.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);

			// These branches mirror the ones that built the SQL text and must stay in step with
			// them. When the two depot codes are equal, the route-number range is bound as well;
			// when they differ, only the depot code range is bound and the route numbers are
			// ignored.
			if (minDepotCode != null) {

				if (minDepotCode.equals(maxDepotCode)) {

					stmt.setString(index++, minDepotCode);
					stmt.setInt(index++, minRouteNumber);
					stmt.setInt(index++, maxRouteNumber);
				} else {

					stmt.setString(index++, minDepotCode);
					stmt.setString(index++, maxDepotCode);
				}
			} else {

				if (minRouteNumber != -1) {

					stmt.setInt(index++, minRouteNumber);
					stmt.setInt(index++, maxRouteNumber);
				}
			}

			rs = stmt.executeQuery();

			// The fetch size is only a driver hint and is used here as the starting capacity; it
			// does not limit how many rows are read.
			al = new ArrayList<Customer>(rs.getFetchSize());

			while (rs.next()) {

				Customer cust = new Customer(rs.getLong(1));
				// Column 1 holds customer_id, so the fields from getTableFields(true) begin at
				// column 2.
				readDataIntoObject(rs, cust, 2, true);
				al.add(cust);

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the handler returns instead of throwing, this is still null, which callers must tell
		// apart from an empty list.
		return al;
	}

	@Override
	public Customer getCustomerDetailsForUniqueItem(long id)
			throws ServerArchipelException {
		return getCustomerDetailsForUniqueItem(id, false);
	}

	@Override
	public Customer getCustomerDetailsForUniqueItem(long id,
			boolean fromContract) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "SELECT  C.GARMENTBATCHSORTING, C.CUSTOMERNUMBER, C.NAME "
					+ "  FROM CUSTOMER C "
					+ " WHERE CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, id);

			rs = stmt.executeQuery();

			// A missing customer raises an exception that is routed through the same handler as
			// database errors.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle()
						.getString("No_data_found"));
			}
			Customer cust = null;

			// Outside the contract path, the customer is built by getCustomerVariableServices and
			// then gets the three columns below. The contract path starts from a bare Customer
			// holding only the id.
			if (!fromContract) {
				cust=getCustomerVariableServices(id);
			} else {
				cust = new Customer(id);
			}
			cust.setGarmentBatchSorting(rs.getInt(1));
			cust.setNumber(rs.getLong(2));
			cust.setName(rs.getString(3));
			return cust;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public void loadCustomerGrades(Customer customer)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select \n"
					+  "c.qualitygrade_id, qg.code, qg.priority ,\n"
					+  "c.firstdaysgrade_id, fday.code, fday.priority,\n"
					+  "c.firstissuegrade_id, fissue.code, fissue.priority\n"
					+  "\n"
					+  "from customer c \n"
					+  "\n"
					+  "left outer join qualitygrade qg on qg.qualitygrade_id=c.qualitygrade_id\n"
					+  "\n"
					+  "left outer join qualitygrade fday on fday.qualitygrade_id=c.firstdaysgrade_id\n"
					+  "\n"
					+  "left outer join qualitygrade fissue on fissue.qualitygrade_id=c.firstissuegrade_id\n"
					+  "\n"
					+  "where c.customer_ID=? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());

			rs = stmt.executeQuery();
			// Each grade takes three columns: id, code and priority. When the id is null, index is
			// advanced twice by hand so the next grade still starts at the right column, for
			// example 1→4→7.
			int index = 1;
			// If no row matches, the customer's grades are left unchanged rather than set to null.
			if (rs.next()) {
				long id=rs.getLong(index++);
				if(rs.wasNull()){
					customer.setQualityGrade(null);
					index++;
					index++;
				}else{
					customer.setQualityGrade(new QualityGrade(id));
					customer.getQualityGrade().setCode(rs.getString(index++));
					customer.getQualityGrade().setPriority(rs.getInt(index++));
				}
				id=rs.getLong(index++);
				if(rs.wasNull()){
					customer.setFirstDaysGrade(null);
					index++;
					index++;
				}else{
					customer.setFirstDaysGrade(new QualityGrade(id));
					customer.getFirstDaysGrade().setCode(rs.getString(index++));
					customer.getFirstDaysGrade().setPriority(rs.getInt(index++));
				}
				id=rs.getLong(index++);
				if(rs.wasNull()){
					customer.setFirstIssueGrade(null);
					index++;
					index++;
				}else{
					customer.setFirstIssueGrade(new QualityGrade(id));
					customer.getFirstIssueGrade().setCode(rs.getString(index++));
					customer.getFirstIssueGrade().setPriority(rs.getInt(index++));
				}

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<LACustomerDTO> getLACustomers(List<Long> webUsercustomerIDs, boolean hasShipmentCheckScanModule)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<LACustomerDTO> customers = new ArrayList<LACustomerDTO>();
		// The setting is read before the try block, so a failure here is not passed to
		// ExceptionHandlerServer. Compare loadGACustomer, which catches it and falls back to true.
		boolean displayStreet = systemSettingsAndModulesMgr.getBooleanSettingValue("DISPLAYSTREET2");

		try {
			// The WHERE clause puts the id-list condition from prepareConditionsForSqlInSplitted
			// ahead of the other filters. The later placeholders assume that condition adds no "?"
			// of its own; if it did, the bind order set below would shift.
			String sqlStatement = "select C.CUSTOMER_ID,\r\n" +
					"       C.NAME,\r\n" +
					"       C.CUSTOMERNUMBER,\r\n" +
					"       A.STREET,\r\n" +
					"       A.STREET2,\r\n" +
					"       A.ZIPCODE,\r\n" +
					"       A.CITY,\r\n" +
					"       A.STATE,\r\n" +
					"       CO.CODE,\r\n" +
					"       CO.DESCRIPTION,\r\n" +
					"       case\r\n" +
					"         when S.VALUE = ? then\r\n" +
					"          case\r\n" +
					"            when (select count(1)\r\n" +
					"                    from PRODUCTLISTPERCUSTOMER P\r\n" +
					"                   where P.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
					"                     and P.DATEACTIVE <= TRUNC(sysdate)\r\n" +
					"                     and P.DATEINACTIVE >= TRUNC(sysdate)\r\n" +
					"                     and P.ONSITEINVENTORYCOUNT = ?) > 0 then\r\n" +
					"             'Y'\r\n" +
					"            else\r\n" +
					"             'N'\r\n" +
					"          end\r\n" +
					"         else\r\n" +
					"          'N'\r\n" +
					"       end INVENTORYYN,\r\n" +
					"       case\r\n" +
					"         when (select count(1)\r\n" +
					"                 from STOCKCOUNTSCHEDULE SC\r\n" +
					"                where SC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
					"                  and SC.REPLENISHMENTTYPE = ?) > 0 then\r\n" +
					"          'Y'\r\n" +
					"         else\r\n" +
					"          'N'\r\n" +
					"       end STOCKCOUNTYN,\r\n" +
					"       NVL(CI.ORDERBYDATEWEBPORTAL, 'N') ORDERBYDATEYN,\r\n" +
					"       case\r\n" +
					"         when C.ALLOCATIONMETHOD > ? then\r\n" +
					"          'Y'\r\n" +
					"         else\r\n" +
					"          'N'\r\n" +
					"       end REALLOCATIONYN,\r\n" +
					"       NVL(CI.ORDERLINEN, 'N') ORDERLINENYN,\r\n" +
					"       NVL(CI.ORDERGARMENTS, 'N') ORDERGARMENTSYN,\r\n" +
					"       NVL(CI.ORDERSALESITEMS, 'N') ORDERSALESITEMSYN,\r\n" +
					"       C.IMPORTOCCUPANCYHHT RECORDOCCUPANCYYN,\r\n" +
					"       C.ALLOWNEGATIVESTOCKCOUNT ALLOWNEGSTOCKCOUNTYN,\r\n" +
					"       C.SENDTOLAUNDRYSCAN SENDTOLAUNDRYSCANYN,\r\n" +
					"       C.RECEIVEFROMLAUNDRYSCAN RECEIVEFROMLAUNDRYSCANYN,\r\n" +
					"       C.LOSSCHARGETRIGGER,\r\n" +
					"       C.CHARGELOSSUNIQUEPOOLDAYS,\r\n"+
					"       NVL(CI.MAXORDERQTYWEB, 0)\r\n" +
					"  from CUSTOMER C\r\n" +
					"  left outer join CUSTOMERINTERNETOPTIONS CI\r\n" +
					"    on (CI.CUSTOMER_ID = C.CUSTOMER_ID), ADDRESS A, BUSINESSUNIT B,\r\n" +
					" SYSTEMSETTING S, COUNTRY CO\r\n" +
					" where " + PersistenceDelegate.prepareConditionsForSqlInSplitted(
					"C.CUSTOMER_ID", webUsercustomerIDs, webUsercustomerIDs.size()) + "" +
					"   and A.ADDRESS_ID = C.VISITADDRESS_ID\r\n" +
					"   and B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID\r\n" +
					"   and S.PLANT_ID = B.PLANT_ID\r\n" +
					"   and C.COUNTRY_ID = CO.COUNTRY_ID\r\n" +
					"   and S.NAME = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);

			// The five binds follow the order of the "?" marks: S.VALUE 'Y', ONSITEINVENTORYCOUNT
			// 'Y', REPLENISHMENTTYPE 0, ALLOCATIONMETHOD greater than 0, and the setting name
			// last. index is not incremented after the final bind.
			int index = 1;
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 0);
			stmt.setString(index, "RECORDONSITEINVENTORY");

			rs = stmt.executeQuery();
			while (rs.next()) {
				// index is reset for every row, because the same variable was used for the bind
				// positions.
				index = 1;
				LACustomerDTO customer = new LACustomerDTO();
				customer.setCustomerID(rs.getLong(index++));
				customer.setCustomerName(rs.getString(index++));
				customer.setCustomerNumber(rs.getLong(index++));
				String street1 = rs.getString(index++);
				String street2 = rs.getString(index++);
				String zipCode = rs.getString(index++);
				String city = rs.getString(index++);
				String state = rs.getString(index++);
				String countryCode = rs.getString(index++);
				String countryDescription = rs.getString(index++);
				Address address = new Address();
				address.setStreet(street1);
				address.setStreet2(street2);
				address.setZipCode(zipCode);
				address.setCity(city);
				address.setState(state);
				customer.setCustomerAddressString(
						address.getAddressFormatedByCountryCode(countryCode, countryDescription, displayStreet));
				customer.setInventoryYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setOrderByDateYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setReallocationYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setOrderLinenYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setOrderSalesYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setRecordOccupancyYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setAllowNegStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
				// Both laundry-scan flags are true only when the customer column is 'Y' and the
				// caller reports that the shipment check scan module is present.
				customer.setSendToLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);
				customer.setReceiveFromLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);
				customer.setLossForPoolTrigger(rs.getInt(index++));
				customer.setLossForPoolDays(rs.getInt(index++));
				// NVL in the query turns a missing internet-options row into 0, so a missing row
				// reads as 0, not null.
				customer.setMaxOrderQty(rs.getInt(index));
				customers.add(customer);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return customers;
	}

	@Override
	public GACustomerDTO loadGACustomer(GACustomerDTO customer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The inner join on SYSTEMSETTING with S.NAME means a customer whose plant has no
			// RECORDONSITEINVENTORY row returns no row at all, and the method then returns null.
			String sqlStatement = "select C.CUSTOMER_ID,\r\n" +
					"       C.NAME,\r\n" +
					"       C.CUSTOMERNUMBER,\r\n" +
					"       A.STREET,\r\n" +
					"       A.STREET2,\r\n" +
					"       A.ZIPCODE,\r\n" +
					"       A.CITY,\r\n" +
					"       A.STATE,\r\n" +
					"       CO.CODE,\r\n" +
					"       CO.DESCRIPTION,\r\n" +
					"       case\r\n" +
					"         when S.VALUE = 'Y' then\r\n" +
					"          case\r\n" +
					"            when (select count(1)\r\n" +
					"                    from PRODUCTLISTPERCUSTOMER P\r\n" +
					"                   where P.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
					"                     and P.DATEACTIVE <= TRUNC(sysdate)\r\n" +
					"                     and P.DATEINACTIVE >= TRUNC(sysdate)\r\n" +
					"                     and P.ONSITEINVENTORYCOUNT = 'Y') > 0 then\r\n" +
					"             'Y'\r\n" +
					"            else\r\n" +
					"             'N'\r\n" +
					"          end\r\n" +
					"         else\r\n" +
					"          'N'\r\n" +
					"       end INVENTORYYN,\r\n" +
					"       NVL(CI.ORDERLINEN, 'N') ORDERLINENYN,\r\n" +
					"       NVL(CI.ORDERGARMENTS, 'N') ORDERGARMENTSYN,\r\n" +
					"       NVL(CI.ORDERSALESITEMS, 'N') ORDERSALESITEMSYN,\r\n" +
					"       case\r\n" +
					"         when CI.GASALOCKERFEEDSCAN > 0 then\r\n" +
					"          'Y'\r\n" +
					"         else\r\n" +
					"          'N'\r\n" +
					"       end LOCKERFEEDSCANYN\r\n" +
					"  from CUSTOMER C\r\n" +
					"  left outer join CUSTOMERINTERNETOPTIONS CI\r\n" +
					"    on (CI.CUSTOMER_ID = C.CUSTOMER_ID), ADDRESS A, BUSINESSUNIT B,\r\n" +
					" SYSTEMSETTING S, COUNTRY CO\r\n" +
					" where C.CUSTOMER_ID = ?\r\n" +
					"   and A.ADDRESS_ID = C.VISITADDRESS_ID\r\n" +
					"   and B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID\r\n" +
					"   and S.PLANT_ID = B.PLANT_ID\r\n" +
					"   and C.COUNTRY_ID = CO.COUNTRY_ID\r\n" +
					"   and S.NAME = 'RECORDONSITEINVENTORY'\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getCustomerID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 2; // first customer id already set
				customer.setCustomerName(rs.getString(index++));
				customer.setCustomerNumber(rs.getLong(index++));
				String street1 = rs.getString(index++);
				String street2 = rs.getString(index++);
				String zipCode = rs.getString(index++);
				String city = rs.getString(index++);
				String state = rs.getString(index++);
				String countryCode = rs.getString(index++);
				String countryDescription = rs.getString(index++);
				Address address = new Address();
				address.setStreet(street1);
				address.setStreet2(street2);
				address.setZipCode(zipCode);
				address.setCity(city);
				address.setState(state);
				boolean displayStreet = true;
				try {
					// A failure reading the setting is handled on its own so the address can still
					// be formatted, keeping true as the default.
					displayStreet = systemSettingsAndModulesMgr.getBooleanSettingValue("DISPLAYSTREET2");
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				}
				customer.setCustomerAddressString(
						address.getAddressFormatedByCountryCode(countryCode, countryDescription, displayStreet));
				customer.setInventoryYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setOrderLinenYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setOrderSalesYN("Y".equalsIgnoreCase(rs.getString(index++)));
				customer.setLockerFeedScanYN("Y".equalsIgnoreCase(rs.getString(index++)));
				return customer;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no row matches or when the handler does not rethrow. The DTO passed in may
		// already hold some of the fields set above.
		return null;
	}

	@Override
	public long getTimeZoneHrsDiff(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
 
		// The result is 0 when the customer, business unit or plant is not found, when the plant's
		// value is null, or when the query fails and the handler returns.
		long timestampDiff = 0;
 
		try {
 
			String sqlStatement = 
				"select nvl(p.timezonehrsdiff, 0)\n" +
				"  from plant p, businessunit b, customer c\n" +
				" where p.plant_id = b.plant_id\n" +
				"   and b.businessunit_id = c.defaultbusinessunit_id\n" +
				"   and c.customer_id = ?";
 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerID);
 
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				timestampDiff = rs.getLong(1);
			} else {
				timestampDiff = 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return timestampDiff;
	}
}
