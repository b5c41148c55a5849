package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.LinkContactExtraCustomers;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence for customer data. Each method takes its connection from Transaction and closes only
 * its own statement and result set, never the connection.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;		
	
	@Override
	public List<LinkContactExtraCustomers> getCustomersForContactAdd (long masterCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
        List<LinkContactExtraCustomers> linkedCustomers = new ArrayList<>();
		
		// A setting value of 1 makes both halves of the query inner-join CUSTOMERDELIVERYSCHEME,
		// so customers without a delivery scheme drop out. Any other value adds no join.
		int ssAddContactWithNoDeliveryScheme = systemSettingsAndModulesMgr.getIntSettingValue("ADDCONTACTWITHNODELSCHEME");
		
		int index = 1;
		try {

			// The first half finds customers linked through a contract whose owner is the master.
			// The second half finds customers whose master account is billed to or is the master.
			// The union removes duplicate rows between the two halves.
			String sqlStatement =
				 "with LINKEDCONTACTCUSTOMER as\r\n"
				+" (select C.CUSTOMER_ID,\r\n" 
				+"         C.CUSTOMERNUMBER,\r\n"
				+"         C.NAME,\r\n"
				+"         C.DATEACTIVE,\r\n"
				+"         C.DATEINACTIVE,\r\n"
				+"         BU.BUSINESSUNIT_ID,\r\n"
				+"         BU.CODE,\r\n"
				+"         R.ROUTECODE,\r\n"
                +"\t\t\t\t\tRS.ROUTESTOP_ID\r\n"
				+"    from CUSTOMER C\r\n"
				+"    join CONTRACTCUSTOMER CC\r\n"
				+"      on CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n"
				+"    join CONTRACT CT\r\n"
				+"      on CC.CONTRACT_ID = CT.CONTRACT_ID\r\n"
				+"    join BUSINESSUNIT BU\r\n"
				+"      on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID\r\n"
				+"    left outer join ROUTESTOP RS\r\n"
				+"      on RS.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
				+"    left outer join ROUTE R\r\n"
				+"      on RS.ROUTE_ID = R.ROUTE_ID\r\n"
				+ (ssAddContactWithNoDeliveryScheme == 1 ? ("join CUSTOMERDELIVERYSCHEME CDS\n      on C.CUSTOMER_ID = CDS.CUSTOMER_ID\n") : " ") 
				+"   where CC.CUSTOMER_LINK_ID <> ?\r\n"
				+"     and CT.CUSTOMER_LINK_ID = ?\r\n"
				+"     and C.DATEACTIVE <= sysdate\r\n"
				+"     and C.ACTIVE = 'Y'\r\n"
				+"   group by C.CUSTOMER_ID,\r\n"
				+"            C.CUSTOMERNUMBER,\r\n"
				+"            C.NAME,\r\n"
				+"            C.DATEACTIVE,\r\n"
				+"            C.DATEINACTIVE,\r\n"
				+"            BU.BUSINESSUNIT_ID,\r\n"
				+"            BU.CODE,\r\n"
				+"            R.ROUTECODE,\r\n"
                +"\t\t\t\t\t\t RS.ROUTESTOP_ID\r\n"
				+"  union\r\n"
				+"  select C.CUSTOMER_ID,\r\n"
				+"         C.CUSTOMERNUMBER,\r\n"
				+"         C.NAME,\r\n"
				+"         C.DATEACTIVE,\r\n"
				+"         C.DATEINACTIVE,\r\n"
				+"         BU.BUSINESSUNIT_ID,\r\n"
				+"         BU.CODE,\r\n"
				+"         R.ROUTECODE,\r\n"
                +"\t\t\t\t\tRS.ROUTESTOP_ID\r\n"
				+"    from CUSTOMER C\r\n"
				+"    join BUSINESSUNIT BU\r\n"
				+"      on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID\r\n"
				+"    left outer join ROUTESTOP RS\r\n"
				+"      on RS.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
				+"    left outer join ROUTE R\r\n"
				+"      on RS.ROUTE_ID = R.ROUTE_ID\r\n"
				+ (ssAddContactWithNoDeliveryScheme == 1 ? ("join CUSTOMERDELIVERYSCHEME CDS\n      on C.CUSTOMER_ID = CDS.CUSTOMER_ID\n") : " ")
				+"   where C.CUSTOMER_ID <> ?\r\n"
				+"     and C.DATEACTIVE <= sysdate\r\n"
				+"     and C.ACTIVE = 'Y'\r\n"
				+"     and exists\r\n"
				+"   (select 1\r\n"
				+"            from CUSTOMERBILLINGINFO CBI\r\n"
				+"           where CBI.CUSTOMER_ID = C.MASTERACCOUNT_ID\r\n"
				+"             and (CBI.PAYBYCUSTOMER_LINK_ID = ? or CBI.CUSTOMER_ID = ?))\r\n"
				+"   group by C.CUSTOMER_ID,\r\n"
				+"            C.CUSTOMERNUMBER,\r\n"
				+"            C.NAME,\r\n"
				+"            C.DATEACTIVE,\r\n"
				+"            C.DATEINACTIVE,\r\n"
				+"            BU.BUSINESSUNIT_ID,\r\n"
				+"            BU.CODE,\r\n"
				+"            R.ROUTECODE,\r\n"
                +"\t\t\t\t\t   RS.ROUTESTOP_ID)\r\n"
				+"select distinct CUSTOMER_ID,\r\n"
				+"                CUSTOMERNUMBER,\r\n"
				+"                name,\r\n"
				+"                DATEACTIVE,\r\n"
				+"                DATEINACTIVE,\r\n"
				+"                BUSINESSUNIT_ID,\r\n"
				+"                CODE,\r\n"
				+"                (case\r\n"
                +"                  when count(ROUTECODE) OVER(partition by CUSTOMER_ID) > 1 then\r\n"
				+"                   '<Multiple>'\r\n"
				+"                  else\r\n"
				+"                   GETROUTESTOPCODE(ROUTESTOP_ID)\r\n"
				+"                end) as ROUTECODE\r\n"
				+"  from LINKEDCONTACTCUSTOMER\r\n"
				+" group by CUSTOMER_ID,\r\n"
				+"          CUSTOMERNUMBER,\r\n"
				+"          name,\r\n"
				+"          DATEACTIVE,\r\n"
				+"          DATEINACTIVE,\r\n"
				+"          BUSINESSUNIT_ID,\r\n"
				+"          CODE,\r\n"
				+"          ROUTECODE,\r\n"
				+"\t\t\t\t\t ROUTESTOP_ID";

			// There are five placeholders, and every one takes the master ID: two in the contract
			// half, then the exclusion and the two billing checks in the second half. If a
			// placeholder is added to the query, this binding list must change to match.
			stmt = con.prepareStatement(sqlStatement);

		    stmt.setLong(index++, masterCustomerID);
		    stmt.setLong(index++, masterCustomerID);
		    stmt.setLong(index++, masterCustomerID);
		    stmt.setLong(index++, masterCustomerID);
			stmt.setLong(index++, masterCustomerID);
			rs = stmt.executeQuery();

			// A customer with more than one route code gets '<Multiple>' as its route text, so it
			// can still appear once per route stop row. The distinct only merges rows that end up
			// the same after that.
			while (rs.next()) {
				index = 1;
				
				LinkContactExtraCustomers lcc = new LinkContactExtraCustomers();
				
				lcc.setCustomerID(rs.getLong(index++));
				
				lcc.setCustomerNumber(rs.getLong(index++));
				lcc.setCustomerName(rs.getString(index++));
				lcc.setStartDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				lcc.setEndDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				lcc.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				
				lcc.getBusinessUnit().setCode(rs.getString(index++));
				lcc.setRouteStopCode(rs.getString(index++));
				
				linkedCustomers.add(lcc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return linkedCustomers;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return linkedCustomers;
	}

	/**
	 * Returns a Customer that always carries the given ID. If no row matches, the number, business
	 * unit, name and invoice address stay unset.
	 */
	@Override
	public Customer loadCustInfoForFreedomPay(long customerID)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Customer cust = new Customer(customerID);
		
		try {
			String sqlStatement =
					"select C.CUSTOMERNUMBER, "
				+"\t\t\t\tC.DEFAULTBUSINESSUNIT_ID, "
				+"\t\t\t\tC.NAME, "
				+"\t\t\t\tA.ZIPCODE "
				+"\t from CUSTOMER c "
				+"\t left outer join ADDRESS a "
				+"\t\t on A.ADDRESS_ID = C.INVOICEADDRESS_ID"
				+ "  where C.CUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				int idx = 1;
				
				cust.setNumber(rs.getLong(idx++));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				cust.setName(rs.getString(idx++));
				
				Address invAddress = new Address();
				invAddress.setZipCodeNotNull(rs.getString(idx++));
				cust.setInvoiceAddress(invAddress);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return cust;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return cust;
	}

	
	@Override
	public long getAddressID(long customerID, String addressType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		long addressID = 0;
		
		try {
			// addressType is concatenated into the column name, so only letters, digits and
			// underscores are allowed. For example, "INVOICE" selects C.INVOICEADDRESS_ID. A null
			// or invalid value is routed to the handler and gives 0.
			if (addressType == null || !addressType.matches("[A-Za-z0-9_]*")) {
				throw new IllegalArgumentException("Invalid address type: " + addressType);
			}
			
			String sqlStatement =
					  "select C." + addressType + "ADDRESS_ID"
					+"   from CUSTOMER C"
					+"  where C.CUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			
			// Returns 0 when the customer does not exist or the column is null.
			if (rs.next()) {
				addressID = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return addressID;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return addressID;
	}
	
	
	@Override
	public long getMasterAccountNumber(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		long masterAccountNumber = 0;
		
		try {
			// The scalar subquery yields null when there is no master account. getLong turns that
			// null into 0, so 0 means either no customer or no master.
			String sqlStatement =
					  "select (select MA.CUSTOMERNUMBER"
					+"           from CUSTOMER MA"
					+"          where MA.CUSTOMER_ID = C.MASTERACCOUNT_ID)"
					+"   from CUSTOMER C"
					+"  where C.CUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				masterAccountNumber = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return masterAccountNumber;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return masterAccountNumber;
	}
	
	
	@Override
	public Map<Integer, List<DeliveryDay>> getDeliveryDaysForPLPC(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Keys 1 and 2 are always present, even when empty, so callers can call get(1) or get(2)
		// without a null check.
		Map<Integer, List<DeliveryDay>> deliveryDays = new HashMap<>();
		deliveryDays.put(1, new ArrayList<DeliveryDay>());
		deliveryDays.put(2, new ArrayList<DeliveryDay>());
		
		int index = 1;

		Language language = getSession().getCurrentLanguage();
		
		try {
			String sqlStatement = getDeliveryDaysForPLPCSQLStatement();
			stmt = con.prepareStatement(sqlStatement);
			
			// Binding order follows the SQL: language, customer, then the two merchandise types 1
			// and 2 for the IN list.
			stmt.setLong(index++, language.getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, 1);
			stmt.setLong(index, 2);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				
				DeliveryDay deliveryDay = new DeliveryDay(new Day(rs.getLong(index++)));
				// The delivery type must be a non-empty string. A null or empty value throws here
				// and ends the loop through the handler.
				deliveryDay.setDeliveryType(rs.getString(index++).charAt(0));
				deliveryDay.setDayNumber(rs.getByte(index++));
				deliveryDay.setSystemUserID(rs.getLong(index++));
				deliveryDay.setTimestamp(rs.getTimestamp(index++));
				deliveryDay.setColor(rs.getString(index++));
				deliveryDay.addCode(new DescriptionObject('X', language, rs.getString(index++)));
				deliveryDay.addDescription(new DescriptionObject('X', language, rs.getString(index++)));
				deliveryDay.setActiveRouteStopForDeliveryDay("Y".equals(rs.getString(index++)) ? true : false );
				// The last column is TYPEOFMERCHADISE. Any value other than 1 goes under key 2.
				if (rs.getInt(index) == 1) {
					deliveryDays.get(1).add(deliveryDay);
				} else {
					deliveryDays.get(2).add(deliveryDay);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return deliveryDays;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryDays;
	}
	

	@Override
	public void updateChargeLossChargeAndResidualValueForBillAssure (boolean isEnableBillAssure, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement =
					  " update CUSTOMER C\n"
					+"    set C.CHARGELOSSCHARGE    = ?,\n"
					+"        C.CHARGERESIDUALVALUE = ?,\n"
					+"        C.SYSTEMUSER_ID       = ?,\n"
					+"        C.TIMESTAMP           = ?\n"
					+"  where C.CUSTOMER_ID = ? ";

			DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
    		// Enabling bill assure turns both charge flags off ('N'). Disabling it turns both on
    		// ('Y').
    		stmt.setString(idx++, (isEnableBillAssure == true) ? "N" : "Y");
    		stmt.setString(idx++, (isEnableBillAssure == true) ? "N" : "Y");
    		stmt.setLong(idx++, getSysUserID());
    		// The audit user and the timestamp are written together with the flags on every call.
    		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
    		stmt.setLong(idx, customerID);
    		stmt.execute();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}		
	}

	
	/**
	 * Binds in order: language ID, customer ID, merchandise type, merchandise type. The VISITED
	 * column is 'Y' only when a route stop that is active today serves this customer on that day's
	 * route and scheme.
	 */
	private String getDeliveryDaysForPLPCSQLStatement () {
		return "select CDD.DAY_ID,\r\n"
				+"       CDD.DELIVERYTYPE,\r\n"
				+"       D.DAYNUMBER,\r\n"
				+"       D.SYSTEMUSER_ID,\r\n"
				+"       D.TIMESTAMP,\r\n"
				+"       D.COLOR,\r\n"
				+"       DD.CODE,\r\n"
				+"       DD.DESCRIPTION,\r\n"
				+"       case\r\n"
				+"         when exists (select RS.ROUTESTOP_ID\r\n"
				+"                 from ROUTESTOP              RS,\r\n"
				+"                      DELIVERYSCHEMESPERSTOP DS,\r\n"
				+"                      ROUTE                  R,\r\n"
				+"                      CUSTOMERDELIVERYSCHEME CDS\r\n"
				+"                where CDS.CUSTOMER_ID = CDD.CUSTOMER_ID\r\n"
				+"                  and CDS.DAY_ID = CDD.DAY_ID\r\n"
				+"                  and DS.ROUTESTOP_ID = RS.ROUTESTOP_ID\r\n"
				+"                  and R.ROUTE_ID = RS.ROUTE_ID\r\n"
				+"                  and R.DRIVINGDAY_ID = CDS.DAY_ID\r\n"
				+"                  and CDS.CUSTOMER_ID = RS.CUSTOMER_ID\r\n"
				+"                  and CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n"
				+"                  and RS.DATEACTIVE <= sysdate\r\n"
				+"                  and RS.DATEINACTIVE > sysdate) then\r\n"
				+"          'Y'\r\n"
				+"         else\r\n"
				+"          'N'\r\n"
				+"       end VISITED,\r\n"	
				+"       CDD.TYPEOFMERCHADISE\r\n"
				+"  from CUSTOMERDELIVERYDAY CDD\r\n"
				+"  join day D\r\n"
				+"    on D.DAY_ID = CDD.DAY_ID\r\n"
				+"  left outer join DAY_DESC DD\r\n"
				+"    on DD.DAY_ID = D.DAY_ID\r\n"
				+"   and DD.LANGUAGE_ID = ?\r\n"
				+" where CUSTOMER_ID = ?\r\n"
				+"   and CDD.TYPEOFMERCHADISE in (?, ?)"
				; 
	}
	
	@Override
	public long getCustomerPlantForDeafultBU(long customerID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		String sql = 	"select C.PLANT_ID\r\n" +
						"  from CUSTOMER B, BUSINESSUNIT C\r\n"+
						" where B.DEFAULTBUSINESSUNIT_ID = C.BUSINESSUNIT_ID";
						
		sc.addCondition("B.CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
		// Yields -1 when no row is found or the value is not a number.
		int plantID = ABSNumberUtils.toInt(selectOneColumnGeneric(sql, sc) , -1);
		return plantID;
	}	

	
	@Override
	public long countRouteStopCode (long customerID) throws ServerArchipelException {
		long count = 0;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			// The count is taken over distinct route stop codes for stops that are still active,
			// not over stops. For example, three stops that share one code count as 1.
			sqlStatement =
					  "select count(distinct GETROUTESTOPCODE(RS.ROUTESTOP_ID))"
					+"  from ROUTESTOP RS"
					+" where RS.CUSTOMER_ID = ?"
					+"   and RS.DATEINACTIVE > sysdate";
	
            stmt = con.prepareStatement(sqlStatement);

    		stmt.setLong(1, customerID);
    		rs = stmt.executeQuery();

    		// An aggregate without group by always returns one row. The else branch exists only as
    		// a guard.
    		if (rs.next()) {
    			count = rs.getLong(1);
    		} else {
    			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
    		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return count;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return count;
	}

	
	/**
	 * Removes the STOP rows linked to the customer. Failures go to the handler and are not
	 * rethrown.
	 */
	private void removeStopsForDeleteCustomer (long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement =
					  "delete from STOP S"
					+" where S.CUSTOMER_LINK_ID = ?";
			
            stmt = con.prepareStatement(sqlStatement);

    		stmt.setLong(1, customerID);
    		
    		stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}		
	}
	
	
	@Override
	public ArrayList<Customer> getCustomersListForDebtor(long debtorID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> result = new ArrayList<Customer>();
		try {
			String sqlStatement =
					"select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME\n"
					+"  from CUSTOMER C\n"
					+" where C.DEBTOR_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, debtorID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				Customer customer = new Customer(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				customer.setName(rs.getString(3));

				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	
	/**
	 * Each argument that is 0 or blank adds no filter. partialName must not be null, because it is
	 * trimmed before the check.
	 */
	@Override
	public List<Customer> getCustomersForProductConversionWizard(long buID, long marketSegmentID,  long masterAccountID,
																 long chainID, String partialName, long custNumber,
																 List<Long> selectedBUsIDsList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> result = new ArrayList<Customer>();
		
		try {
			String sqlStatement =
					 "select C.CUSTOMER_ID,\n"
					+"       C.CUSTOMERNUMBER,\n"
					+"       C.NAME,\n"
					+"       C.DATEACTIVE,\n"
					+"       C.DATEINACTIVE,\n"
					+"\t\t\t\tBU.BUSINESSUNIT_ID,\n"					
					+"       BU.CODE\n"
					+"  from CUSTOMER C, BUSINESSUNIT BU\n"
					+" where C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n";
			
			// loading by BU
			if (buID != 0) {
				sqlStatement += "   and C.DEFAULTBUSINESSUNIT_ID = ?\n";
			} else if (!selectedBUsIDsList.isEmpty()) {
				sqlStatement += " and " + prepareConditionsForSqlInSplitted (
						"C.DEFAULTBUSINESSUNIT_ID", selectedBUsIDsList, selectedBUsIDsList.size());
			}
			
			// loading by market segment
			if (marketSegmentID != 0) {
				sqlStatement += "   and C.MARKETSEGMENT_ID = ?\n";
			}

			// loading by master account
			if (masterAccountID != 0) {
				sqlStatement += "   and C.MASTERACCOUNT_ID = ?\n";
			}

			// loading by chain
			if (chainID != 0) {
				sqlStatement += "   and C.CHAIN_ID = ?\n";
			}	
			
			// loading by customer name
			if (!partialName.trim().isEmpty()) {
				sqlStatement += "   and C.NAME like '%' || ? || '%'\n";
			}

			// loading by customer number - the last condition
			if (custNumber != 0) {
				sqlStatement += "   and C.CUSTOMERNUMBER = ?";
			}
			
			// Values are bound in the same order the conditions were appended. Any new filter must
			// be added at the same position in both sequences.
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			// loading by BU
			if (buID != 0) {
				stmt.setLong(idx++, buID);
			}

			// loading by market segment
			if (marketSegmentID != 0) {
				stmt.setLong(idx++, marketSegmentID);
			}			

			// loading by master account
			if (masterAccountID != 0) {
				stmt.setLong(idx++, masterAccountID);
			}

			// loading by chain
			if (chainID != 0) {
				stmt.setLong(idx++, chainID);
			}
			
			// loading by customer name
			if (!partialName.trim().isEmpty()) {
				stmt.setString(idx++, partialName.trim());
			}	
			
			// loading by customer number - the last condition
			if (custNumber != 0) {
				// The customer number is bound last and without incrementing, matching its
				// position as the final condition.
				stmt.setLong(idx, custNumber);
			}				
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				customer.setDateActive(rs.getDate(index++));
				customer.setDateInactive(rs.getDate(index++));
				
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index));
				customer.setDefaultBU(bu);

				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}	
	
}
