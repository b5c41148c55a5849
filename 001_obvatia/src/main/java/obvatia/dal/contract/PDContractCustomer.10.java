package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

// Queries that find and check contract customers: lookups by contract or customer,
// availability checks for adding products or customers to contracts, and the
// install date update.
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements
		IPDContractCustomer {
	
	private IPDContract pdContract;

	@Override
	public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(
			long contractID, long contractProductID,  boolean restrictToCustomersWithBrands) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Contract contract = new Contract(contractID);
		// The contract's branding is only known after loadInfo, so it must run before the fragment
		// is chosen.
		pdContract.loadInfo(contract);
		boolean areProductAndContractBranded = restrictToCustomersWithBrands && contract.isBranded();
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		// The current date comes from the application clock, not the database clock.
		Date currentDate  = new Date(System.currentTimeMillis());
		try {
			// The bind order below has to match the placeholders in this select plus the fragment
			// from getPartialSQLForAddContractProdToCust: contract ID, today twice, then the
			// contract product ID. The fragment is chosen from areProductAndContractBranded, but
			// the extra bind depends only on restrictToCustomersWithBrands. Keep the two in step
			// when editing either side.
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, " +
								"\t\t\t\tCC.CUSTOMER_LINK_ID,  " +
								"\t\t\t(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,  " +
								"\t\t\t(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),  " + 
								"\t\t\tCC.ENDDATE, " +
								"\t\t\t\tCC.STARTDATE "+
								getPartialSQLForAddContractProdToCust(areProductAndContractBranded);
			// This sorts by the CUSTOMERNUMBER alias given to the scalar subquery above.
			sqlStatement += "\torder by CUSTOMERNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (restrictToCustomersWithBrands) {
				stmt.setLong(index++, contractProductID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position, so this order must follow the select list exactly.
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean allowNonContractProductsForSpecificCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// With no matching row the answer stays true. If the customer is on several contracts,
		// only the first row returned decides the result, and that row is not ordered.
		boolean result = true;
		try {
			String sqlStatement = "select C.ALLOWNONCONTRACTPRODUCTS \n" + 
								"              from CONTRACTCUSTOMER CC, CONTRACT C\n" + 
								"  where CC. CUSTOMER_LINK_ID = ?\n" + 
								"         and C.CONTRACT_ID = CC.CONTRACT_ID\n ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			result = true;
			if (rs.next()) {
				// Only an exact "Y" counts as allowed; null or any other value gives false.
				result = "Y".equals(rs.getString(1));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public boolean existContractsLinkedToCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "select 1\n" + 
								"              from CONTRACTCUSTOMER CC\n" + 
								"  where CC.CUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			// One row is enough to prove a link exists, so the rows are not counted.
			result = rs.next();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "select 1\n" + 
								"  from CONTRACTCUSTOMER CC\n" +
								"  where CC.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractId);
			rs = stmt.executeQuery();
			result = rs.next();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}	

	@Override
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(
			long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber) throws ServerArchipelException {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
				Date currentDate  = new Date(System.currentTimeMillis());
				try {
					// The CTE keeps the highest CONTRACTCUSTOMER_ID per customer on this contract.
					// The left outer join still returns customers with no link, whose CCID is null
					// and reads back as 0. Bind order: contract ID, then date, category and
					// contract ID for the first not exists, then the same three for the second,
					// then usage and user group.
					String sqlStatement = "with CONTRACTCUSTMAX as\n" +
								" (select max(CCUST.CONTRACTCUSTOMER_ID) as CCID, CCUST.CUSTOMER_LINK_ID\n" +
								"    from CONTRACTCUSTOMER CCUST\n" +
								"   where CCUST.CONTRACT_ID = ?\n" +
								"   group by CCUST.CONTRACT_ID, CCUST.CUSTOMER_LINK_ID)\n" +
								"select CM.CCID,\n" +
								"       C.CUSTOMER_ID,\n" +
								"       C.CUSTOMERNUMBER,\n" +
								"       C.NAME,\n" +
								"       C.DATEACTIVE,\n" +
								"       C.DATEINACTIVE,\n" +
								"       C.DEFAULTBUSINESSUNIT_ID,\n" +
								"       (select B.CODE\n" +
								"          from BUSINESSUNIT B\n" +
								"         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID),\n" +
								"       (select CB.CODE\n" +
								"          from CONTRACTCUSTOMERBRAND CCB\n" +
								"          left outer join CONTRACTBRAND CB\n" +
								"            on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID\n" +
								"         where CCB.CONTRACTCUSTOMER_ID = CM.CCID),\n" +
								"       (select CB.DESCRIPTION\n" +
								"          from CONTRACTCUSTOMERBRAND CCB\n" +
								"          left outer join CONTRACTBRAND CB\n" +
								"            on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID\n" +
								"         where CCB.CONTRACTCUSTOMER_ID = CM.CCID),\n" +
								"(select CC.ENDDATE from CONTRACTCUSTOMER CC where CC.CONTRACTCUSTOMER_ID = CM.CCID) CCENDATE\n" +
																"  from CUSTOMER C\n" +
																"  left outer join CONTRACTCUSTMAX CM\n" +
																"    on C.CUSTOMER_ID = CM.CUSTOMER_LINK_ID\n" +
																" where not exists (select 1\n" +
																"          from CONTRACTCUSTOMER CC, CONTRACT CT\n" +
																"         where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
																"           and CC.CONTRACT_ID = CT.CONTRACT_ID\n" +
																"           and CC.ENDDATE > ?\n" +
																"           and CT.CATEGORY = ?\n" +
																"           and CT.CONTRACT_ID <> ?)\n" +
																"   and not exists\n" +
																" (select 1\n" +
																"          from CONTRACTCUSTOMER CC, CONTRACT CT\n" +
																"         where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
																"           and CC.CONTRACT_ID = CT.CONTRACT_ID\n" +
																"           and CC.ENDDATE > ?\n" +
																"           and CT.CATEGORY = ?\n" +
																"           and (select CPTSL.PRIMARYCONTRACT_ID\n" +
																"                  from CONTRACTPRIMARYTOSECLINK CPTSL\n" +
																"                 where CPTSL.SECONDARYCONTRACT_ID = CT.CONTRACT_ID) <> ?)\n" +
																"   and C.CONTRACTUSAGE = ?\n" +
																"   and C.DEFAULTBUSINESSUNIT_ID in\n" +
																"       (select BU.BUSINESSUNIT_ID\n" +
																"          from BUSINESSUNITSPERUSERGROUP BU\n" +
																"         where BU.USERGROUP_ID = ?)";
					// Each optional filter is appended only for a positive ID or a non-empty name.
					// The bind block below must test the same conditions in the same order, or the
					// placeholders shift.
					if (currencyID > 0) {
						sqlStatement += "   and C.CURRENCY_ID = ?\n";
					}					
					if (nationalAccountID > 0) {
						sqlStatement += "   and C.NATIONALACCOUNT_ID = ?\n";
					}
					if (chainID > 0) {
						sqlStatement += "   and C.CHAIN_ID = ?\n";
					}
					if (customerName != null && !customerName.isEmpty()) {
						sqlStatement += "   and upper(C.NAME) like ?\n";
					}
					if (customerNumber > 0) {
						sqlStatement += "   and C.CUSTOMERNUMBER = ?\n";
					}
								
					sqlStatement += "\torder by CUSTOMERNUMBER";
					stmt = con.prepareStatement(sqlStatement);
					int index = 1;
					stmt.setLong(index++, contractID);
					stmt.setDate(index++, currentDate);
					// The same category value is bound for both not exists clauses.
					stmt.setInt(index++, 3);
					stmt.setLong(index++, contractID);
					stmt.setDate(index++, currentDate);
					stmt.setInt(index++, 3);
					stmt.setLong(index++, contractID);
					stmt.setInt(index++, 1);
					// Results are limited to business units of the session user's group, so this
					// call needs a session with a profile and user group.
					stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());
					if (currencyID > 0) {
						stmt.setLong(index++, currencyID);
					}					
					if (nationalAccountID > 0) {
						stmt.setLong(index++, nationalAccountID);
					}
					if (chainID > 0) {
						stmt.setLong(index++, chainID);
					}
					if (customerName != null && !customerName.isEmpty()) {
						// Uppercasing both sides and wrapping in % makes this a case-insensitive
						// contains match. A % or _ typed in the name acts as a wildcard.
						stmt.setString(index++, "%" + customerName.toUpperCase() + "%");
					}
					if (customerNumber > 0) {
						stmt.setLong(index++, customerNumber);
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						index = 1;
						ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
						cc.setCustomer(new Customer(rs.getLong(index++)));
						cc.getCustomer().setNumber(rs.getLong(index++));
						cc.getCustomer().setName(rs.getString(index++));
						// Columns 5 and 6 are the customer's DATEACTIVE and DATEINACTIVE.
						cc.setStartDateCustomerContract(rs.getDate(index++));
						cc.setEndDateCustomerContract(rs.getDate(index++));
						cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
						cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));
						cc.setBrandCode(rs.getString(index++));
						cc.setBrandDescription(rs.getString(index++));
						// This last column overwrites the end date set two lines up, so the link's
						// end date wins. It is null for customers without a link.
						cc.setEndDateCustomerContract(rs.getDate(index++));
						contractCustomers.add(cc);
					}
					return contractCustomers;
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					return null;
				} finally {
					DbUtils.close(rs, stmt);
				}

		
	}

	@Override
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToSecondaryContract(
			long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber) throws ServerArchipelException {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
				try {
					// The contract ID fills the first three placeholders: the link ID and the two
					// brand subqueries. The fourth is matched as a secondary contract to find its
					// primary. Each scalar subquery must return at most one row per customer, or
					// the query fails. Only customers already on the linked primary contract are
					// candidates.
					String sqlStatement = "select\t(select CCUST.CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER CCUST where CCUST.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CCUST.CONTRACT_ID = ?),\n" +
						" C.CUSTOMER_ID,\n" +
						"       C.CUSTOMERNUMBER,\n" +
						"       C.NAME,\n" +
						"       C.DATEACTIVE,\n" +
						"       C.DATEINACTIVE,\n" +
						"\t\t\t\tC.DEFAULTBUSINESSUNIT_ID,\n" + 
						"\t\t\t\t(select B.CODE\n" + 
						"          from BUSINESSUNIT B\n" + 
						"         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID)\n "+
						",( select cb.code   from contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id\n" +
						"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n" +
						"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n" +
						"                                                   and cc.contract_id = ? ) \n" +
						"  ,( select cb.description   from contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id\n" +
						"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n" +
						"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n" +
						"                                                   and cc.contract_id = ? ) \n" +
						"   from CUSTOMER C\n" + 
						" where  C. CUSTOMER_ID in\n" + 
						"       (select CC.CUSTOMER_LINK_ID\n" + 
						"          from CONTRACTCUSTOMER CC\n" + 
						"         where CC.CONTRACT_ID = \n" + 
						"               (select CPTSL.PRIMARYCONTRACT_ID\n" + 
						"                  from CONTRACTPRIMARYTOSECLINK CPTSL\n" + 
						"                 where CPTSL.SECONDARYCONTRACT_ID = ?))"+ 
						"\t\t\t\tand C.CONTRACTUSAGE = ?\n"+
						"\t\t\t\tand C.DEFAULTBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BU where BU.USERGROUP_ID = ?)\n";
					// This must stay in the same order as the matching bind block below.
					if (currencyID > 0) {
						sqlStatement += "   and C.CURRENCY_ID = ?\n";
					}					
					if (nationalAccountID > 0) {
						sqlStatement += "   and C.NATIONALACCOUNT_ID = ?\n";
					}
					if (chainID > 0) {
						sqlStatement += "   and C.CHAIN_ID = ?\n";
					}
					if (customerName != null && !customerName.isEmpty()) {
						sqlStatement += "   and upper(C.NAME) like ?\n";
					}
					if (customerNumber > 0) {
						sqlStatement += "   and C.CUSTOMERNUMBER = ?\n";
					}
								
					sqlStatement += "\torder by CUSTOMERNUMBER";
					stmt = con.prepareStatement(sqlStatement);
					int index = 1;
					stmt.setLong(index++, contractID);
					stmt.setLong(index++, contractID);
					stmt.setLong(index++, contractID);
					stmt.setLong(index++, contractID);
					stmt.setInt(index++, 1);
					stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());
					if (currencyID > 0) {
						stmt.setLong(index++, currencyID);
					}					
					if (nationalAccountID > 0) {
						stmt.setLong(index++, nationalAccountID);
					}
					if (chainID > 0) {
						stmt.setLong(index++, chainID);
					}
					if (customerName != null && !customerName.isEmpty()) {
						stmt.setString(index++, "%" + customerName.toUpperCase() + "%");
					}
					if (customerNumber > 0) {
						stmt.setLong(index++, customerNumber);
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						index = 1;
						ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
						cc.setCustomer(new Customer(rs.getLong(index++)));
						cc.getCustomer().setNumber(rs.getLong(index++));
						cc.getCustomer().setName(rs.getString(index++));
						cc.setStartDateCustomerContract(rs.getDate(index++));
						cc.setEndDateCustomerContract(rs.getDate(index++));
						cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
						cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));
						cc.setBrandCode(rs.getString(index++));
						cc.setBrandDescription(rs.getString(index++));
						contractCustomers.add(cc);
					}
					return contractCustomers;
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					return null;
				} finally {
					DbUtils.close(rs, stmt);
				}
				
	}	
	
	@Override
	public ContractCustomer getContractCustomer(long customerID, long contractID) throws ServerArchipelException {
		// When no link exists this gets -1, and loadInfo is still called with that ID.
		long ccID = getContractCustomerID(customerID, contractID);
		ContractCustomer cc = new ContractCustomer(ccID);
		loadInfo(cc);
		return cc;
	}

	@Override
	public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned when no link matches, and also when the query fails and the handler
		// returns.
		long contratcCustomerID = -1;
		try {
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID\n" + 
					"  from CONTRACTCUSTOMER CC\n" + 
					"  where CC.CUSTOMER_LINK_ID = ?\n" +
					"\t\tand CC.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, contractID);
			rs = stmt.executeQuery();
			// Only the first row is used if several links share this customer and contract.
			if (rs.next()) {
				contratcCustomerID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contratcCustomerID;
	}

	/**
	 * Return true if there is at least a link CustomerContract that is active and without install date filled 
	 */
	@Override
	public boolean existsActiveContractCustomerWithoutInstallDate(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// This compares against the database sysdate rather than the Java clock. A link ending
			// exactly now is not counted as active.
			String sqlStatement = "select count(CC.CONTRACTCUSTOMER_ID)\n" + 
									"  from CONTRACTCUSTOMER CC\n" + 
									" where CC.CUSTOMER_LINK_ID = ?\n" + 
									"   and CC.INSTALLDATE is null\n" + 
									"   and CC.ENDDATE > sysdate";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// count always returns one row, so this branch decides the result.
				result = (rs.getLong(1) > 0);
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return result;
	}
	
	/**
	 * Update the installDate in the contract-customer link
	 */
	@Override
	public void updateInstallDate(long contractCustomerID, long firstInvoiceDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "\tupdate CONTRACTCUSTOMER CC\n" +
								"      set CC.INSTALLDATE = ?, CC.SYSTEMUSER_ID = ?, CC.TIMESTAMP = ?\n" +
								"    where CC.CONTRACTCUSTOMER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The invoice date arrives as a long and is converted by ABSDateUtils before binding.
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(firstInvoiceDateLong));
			// The session user is stamped on the row along with the current timestamp.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractCustomerID);
			// An unknown contractCustomerID updates zero rows without any error.
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close failures are handled here on their own, so they never replace an exception
			// from the update.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}	
}
