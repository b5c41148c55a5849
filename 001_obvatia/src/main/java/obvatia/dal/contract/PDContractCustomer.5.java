package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.MasterAgreement;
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

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {

	@Override
	public ArrayList<ContractCustomer> getContractCustomerForContractID(long contractID, boolean isShowOnlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		try {
			String sqlStatement = " select cc.contractcustomer_id, cc.customer_link_id, c.customernumber, c.name, cc.startdate, cc.enddate, cc.systemuser_id, cc.timestamp "
								+ " from contractcustomer cc, customer c "
								+ " where cc.contract_id = ? "
								+ "  and cc.customer_link_id = c.customer_id ";
			// Active means ending strictly after today; a link whose end date is today is left
			// out.
			if (isShowOnlyActive) {
				sqlStatement += "  and cc.enddate > ? ";								
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			if (isShowOnlyActive) {
				// Today's date is bound only when the filter clause was appended, keeping
				// placeholder 2 in step with the SQL.
				stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));				
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setCustomer(new Customer(cc.getCustomerID()));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setStartDate(rs.getDate(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return null;
        } finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}
	
	
	@Override
	public ArrayList<ContractCustomer> getContractCustomerCollectionForCombo(long contractID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		try {
			// Left joins to brand and QM group mean a link with several brands or groups yields
			// one row per combination, so the same ContractCustomer ID can appear more than once;
			// absent brand or group gives null codes.
			String sqlStatement = " select cc.contractcustomer_id, cc.customer_link_id, c.customernumber, c.name, cc.contract_id, cc.startdate, cc.enddate, cc.systemuser_id, cc.timestamp, cb.code, cb.description, cq.code, cq.description "
								+ " \tfrom contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id "
								+ "                           left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id"
							    + "						 left outer join contractcustomerqmgroup ccq on  cc.contractcustomer_id = ccq.contractcustomer_id "
								+ "   \t\t\t\t\t\t\t\t\t\t\t left outer join contractqmgroup cq on ccq.CONTRACTQMGROUP_ID = cq.CONTRACTQMGROUP_ID , customer c "
								+ " where cc.contract_id = ?  "
								+ " \t and cc.startdate <= ?  "
								+ " \t and cc.enddate >= ?  "
								+ " \t and cc.customer_link_id = c.customer_id ";
			stmt= con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, ABSDateUtils.fromLongToDate(cpoStartDateLong));
			stmt.setDate(3, ABSDateUtils.fromLongToDate(cpoEndDateLong));

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				// Columns are read by position, so this order must match the select list exactly.
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				long customerID = rs.getLong(index++);
				cc.setCustomerID(customerID);
				cc.setCustomer(new Customer(customerID));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				long cotractID = rs.getLong(index++);
				cc.setContractID(cotractID);
				cc.setContract(new Contract(cotractID));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				cc.setQmCode(rs.getString(index++));
				cc.setQmDescription(rs.getString(index++));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return null;
        } finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	
	@Override
	public boolean hasCustomerAlreadyBillingOrAllInclusiveContract(long customerID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "	select cc2.* "
								+ " \tfrom contractcustomer cc2, contract c "
								+ " where cc2.customer_link_id = ? "
								+ " \t and cc2.contract_id = c.contract_id "
								+ " \t and cc2.startdate < ? "
								+ " \t and cc2.enddate > ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(cpoStartDateLong));
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(cpoEndDateLong));

			rs = stmt.executeQuery();
			// Only the presence of a first row matters; the selected columns are never read.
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


	@Override
	public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "	update CONTRACTCUSTOMER CC "
						+ "           set CC.STARTDATE     = ?, "
						+ "              CC.ENDDATE       = ?, "
						+ "              CC.SYSTEMUSER_ID = ?, "
						+ "              CC.TIMESTAMP     = ?, "
						+ "              CC.INSTALLDATE   = ?, "
						+ "       		 CC.PURCHASEORDERNUMBER = ? "
						+ "   where CC.CONTRACTCUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
			stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
			// Modifying user and timestamp come from the current session and clock, not from the
			// passed object, so its own values for these are ignored.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(index++, contractCustomer.getInstallDate());
			stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
			stmt.setLong(index++, contractCustomer.getID());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}


	@Override
	public ArrayList<ContractCustomer> getAllContractCustomerForProcessing(long contractPriceListID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		try {
			String sqlStatement = "select cc.CONTRACTCUSTOMER_ID, "
	      				+ "              cc.CUSTOMER_LINK_ID, "
	      				+ "              c.MASTERACCOUNT, "
	      				+ "              c.MASTERACCOUNT_ID, "
	      				+ "   				cc.STARTDATE, "
	      				+ "              cc.ENDDATE "
			      	+ "         from CONTRACTCUSTOMER cc "
			      	+ "         join CONTRACTPRICELIST cpl on cpl.CONTRACT_ID = cc.CONTRACT_ID "
			      	+ "         join CUSTOMER c on c.CUSTOMER_ID = cc.CUSTOMER_LINK_ID"
			      	+ "        where cpl.CONTRACTPRICELIST_ID = ? "
			      	+ "          and cc.STARTDATE < cpl.ENDDATE "
			      	+ "          and cpl.ENDDATE <= cc.ENDDATE";
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractPriceListID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				Customer c = new Customer(rs.getLong(index++));
				c.setUseMasterAccount(rs.getInt(index++));
				c.setMasterAccount(new MasterAccount(rs.getLong(index++)));
				// Own master account is set only when the flag read from MASTERACCOUNT equals 2
				// and the master account ID equals the customer's own ID.
				c.setOwnMasterAccount(c.getUseMasterAccount() == 2 && c.getMasterAccount().getID() == c.getID() ? true : false);
				cc.setCustomer(c);
				cc.setCustomerID(c.getID());
				cc.setStartDate(rs.getDate(index++));
				cc.setEndDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}


	@Override
	public ArrayList<Contract> getAllActiveContractAs(long customerID, long ccStartDateLong, long ccEndDateLong, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date newStartDate = ABSDateUtils.fromLongToDate(ccStartDateLong);
		Date newEndDate = ABSDateUtils.fromLongToDate(ccEndDateLong);
		ArrayList<Contract> contracts = new ArrayList<Contract>();
		try {
			// Three overlap tests: a link matches if it contains the new start, contains the new
			// end, or starts and ends within the new period. Bound dates are inclusive at both
			// ends, so touching on a single day counts as overlap.
			String sqlStatement = "select c.contract_id, c.customer_link_id, c.masteragreement_id, c.code, c.description, c.startdate, c.enddate "
					      + "  from contractcustomer cc, contract c "
					      + " where cc.customer_link_id = ? "
					      + "   and cc.contract_id = c.contract_id "
					      + "   and c.category in (?, ?) "
					      + "   and ((cc.startdate <= ? and ? <= cc.enddate) or "
					      + "       (cc.startdate <= ? and ? <= cc.enddate) or "
					      + "			(cc.startdate <= ? and ? <= cc.enddate))"
					      + (contractID != -1 ? "		and (cc.contract_id <> ?)" : "");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			// Category filter takes the two values 3 and 1 in that order; the placeholder count
			// must match the three overlap pairs bound below.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newEndDate);
			if (contractID != -1) {
				stmt.setLong(index++, contractID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Contract contract = new Contract(rs.getLong(index++));
				long id = rs.getLong(index++); 
				// getLong returns 0 for SQL NULL, so wasNull is checked to leave customer and
				// master agreement unset instead of linking to ID 0.
				if (!rs.wasNull()) {
					contract.setCustomer(new Customer(id));
				}
				id = rs.getLong(index++); 
				if (!rs.wasNull()) {
					contract.setMasterAgreement(new MasterAgreement(id));
				}
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));
				contracts.add(contract);
			}
		} catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmt);
		}		
		return contracts;
	}

}
