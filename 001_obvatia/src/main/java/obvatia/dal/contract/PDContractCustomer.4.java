package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerGainLoss;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for CONTRACTCUSTOMER rows, the link between a contract and a customer with its
 * period, purchase order data and quantity-control flags.
 */
@Repository
public final class PDContractCustomer  extends PDPOChild<ContractCustomer> implements IPDContractCustomer{
	
	private IPDContractCustomerGainLoss pdContractCustomerGainLoss;

	@Override
	public long create(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID) throws SQLException{

		// The ID comes from the table's ID sequence before the insert, so the caller gets it back
		// without reading the row again. Any failure to get it becomes an SQLException with a
		// localized message.
		long id = -1;
		ContractCustomer contractCustomer = po;
		// get Next ID
		id= 0 ;
		try {
			id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
		} catch (Exception ex) { throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID")); }

		// Parameter 1 is always the new ID, so the remaining values start at index 2. Their order
		// must match the column order of the statement the caller prepared.
		stmt.setLong(1, id);
		// The ID is set on the object before execute, so it keeps the new ID even if the insert
		// fails.
		contractCustomer.setID(id);
		int index = 2;
		stmt.setLong(index++, contractCustomer.getContractID());
		// The parent ID is what goes into this row's customer link.
		stmt.setLong(index++, parentID);
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
		stmt.setInt(index++, contractCustomer.getPOValue());
		stmt.setDate(index++, contractCustomer.getExpirationDate());
		stmt.setDate(index++, contractCustomer.getPOStartDate());
		stmt.setDate(index++, contractCustomer.getInstallDate());
		// Booleans are stored as "Y"/"N" text, not as numbers.
		stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
		stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");

		stmt.execute();
		return id;
	}

	/**
	 * Returns true as soon as any customer on the contract has a master account other than
	 * newOwnerMasterAccountID. A contract with no customers gives false.
	 */
	@Override
	// Check if CONTRACT has CUSTOMER objects with different CUSTOMER MASTER ACCOUNT then the new Owner of the CUSTOMER CONTRACT
	public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException{

		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasDiffMasterAccount = false;
		ArrayList<Long> customerContractIDs = new ArrayList<Long>();

		try {
			
			// DISTINCT keeps one row per master account, so the loop compares each account only
			// once.
			String sqlStatement = " select distinct c.masteraccount_id\n"
        			+ "  from contractcustomer cc, customer c\n"
        			+ " where cc.customer_link_id = c.customer_id\n"
        			+ "   and cc.contract_id = ? "; // contract ID
        	
            stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, contractID);
        	rs = stmt.executeQuery();

             // The list holds master account IDs, despite its name.
             while (rs.next()) {
            	 customerContractIDs.add(rs.getLong(1));
             }
               
            // if CUSTOMER MASTER ACCOUNT <> new Owner contains any customer with different MasterAccouontID, the the contract has different Owner.
            if (!customerContractIDs.isEmpty()) {
            	for (long customerContractID : customerContractIDs ) {
            		if (customerContractID != newOwnerMasterAccountID) {
            			hasDiffMasterAccount = true;
            			break;
            		}
            	}
			}
             
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Closing in finally frees the statement and result set on both success and failure.
			DbUtils.close(rs, stmt);
		}
		
		return hasDiffMasterAccount;
	}


	/**
	 * Writes the purchase order fields and the end date. The user comes from getSysUserID(), not
	 * from the session profile used by the other updates.
	 */
	@Override
	public void updatePO(ContractCustomer cc) throws ServerArchipelException{
		
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update contractcustomer \n"
					                     + "                               set purchaseordernumber = ?,\n"
					                     + "                                   purchaseordervalue  = ?,\n"
					                     + "                                   expirationdate      = ?,\n"
					                     + "                                   postartdate         = ?,\n"
					                     + "                                   enddate             = ?,\n"
					                     + "                                   systemuser_id       = ?,\n"
					                     + "                                   timestamp           = ?\n"
					                     + "                             where contractcustomer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, cc.getPurchaseOrderNumber());
			stmt.setInt(idx++, cc.getPOValue());
			stmt.setDate(idx++, cc.getExpirationDate());
			stmt.setDate(idx++, cc.getPOStartDate());
			stmt.setDate(idx++, cc.getEndDateCustomerContract());
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, cc.getID());

			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException {
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			sqlStatement = "update contractcustomer c " +
			  " set c.enddate = ?, systemuser_id = ?, timestamp = ? " +
			  " where c.contractcustomer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(2, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contractCustomer.getID());
			stmt.executeUpdate();		
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * "Active" means the period has started and not yet ended: startdate <= today < enddate. A row
	 * that ends today is not returned.
	 */
	@Override
	public ArrayList<ContractCustomer> getActiveContractCustomersForContractID(long contractID, boolean withLoad) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The same date is bound to both bounds, so both checks use one instant.
		Date currentDate = new Date(System.currentTimeMillis());

		try {
			 String sqlStatement = "  \tselect cc.contractcustomer_id, cc.enddate, cc.startdate"
	                 + "    \tfrom contractcustomer cc "
	                 + "    where cc.contract_id = ? "
	                 + "      and cc.startdate <= ? "
	                 + " \t\t and cc.enddate > ? ";

				stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			rs = stmt.executeQuery();
			
			ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
			while (rs.next()) {
				int index = 1;
		        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
		        // With withLoad, loadInfo runs before the dates are set. The end and start dates
		        // read from this query are applied last and take precedence.
		        if (withLoad) {
					loadInfo(cc);
				} 
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<ContractCustomer>();
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Uses the same active-today filter as getActiveContractCustomersForContractID, but with
	 * brand, QM group and gain/loss details in one query.
	 */
	@Override
	public ArrayList<ContractCustomer> getAlInfoForActiveContractCustomersByContractID(long contractID) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = new Date(System.currentTimeMillis());

		try {
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,        CC.ENDDATE, CC.STARTDATE"
			  + ", CC.CONTRACT_ID, CC.CUSTOMER_LINK_ID, CC.STARTDATE, CC.ENDDATE, CC.SYSTEMUSER_ID"
			  + ",        CC.TIMESTAMP, CC.PURCHASEORDERNUMBER, CC.PURCHASEORDERVALUE, CC.EXPIRATIONDATE, CC.POSTARTDATE"
			  + ",        CB.CODE, CB.DESCRIPTION"
			  + ",        CQ.CODE, CQ.DESCRIPTION"
			  + ",        CC.INSTALLDATE, CC.WEARERQTYCONTROL, CC.CPLQTYCONTROL"
			  + ",        CCGL.CONTRACTCUSTOMER_ID"
			  + ",       E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME"
			  + ",             E2.EMPLOYEE_ID, E2.EMPLOYEENUMBER, E2.NAME"
			  + ",          GC.COMPETITOR_ID, GC.CODE, GC.NAME"
			  + ",        GR.GAINLOSTREASON_ID, GR.CODE, " + getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON")
			  + ",        LC.COMPETITOR_ID, LC.CODE, LC.NAME"
			  + ",        LR.GAINLOSTREASON_ID, LR.CODE, " + getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON")
			  + ",       CCGL.SYSTEMUSER_ID, CCGL.timestamp"
			  + "   from CONTRACTCUSTOMER CC"
			  + "   left outer join CONTRACTCUSTOMERBRAND CCB on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
			  + "   left outer join CONTRACTBRAND CB on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID"
			  + "   left outer join CONTRACTCUSTOMERQMGROUP CCQ on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
			  + "   left outer join CONTRACTQMGROUP CQ on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID"
			  + "   left outer join CONTRACTCUSTOMERGAINLOSS CCGL on CCGL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
			  + "   left outer join EMPLOYEE E on E.EMPLOYEE_ID = CCGL.SALESEMPLOYEE_ID"
			  + "       left outer join EMPLOYEE E2 on E2.EMPLOYEE_ID = CCGL.SALESEMPLOYEE2_ID"
			  + "     left outer join GAINLOSTREASON GR on GR.GAINLOSTREASON_ID = CCGL.GAINREASON_ID"
			  + "   left outer join GAINLOSTREASON LR on LR.GAINLOSTREASON_ID = CCGL.LOSTREASON_ID"
			  + "   left outer join COMPETITOR GC on GC.COMPETITOR_ID = CCGL.GAINCOMPETITOR_ID"
			  + "   left outer join COMPETITOR LC on LC.COMPETITOR_ID = CCGL.LOSTCOMPETITOR_ID"
			  + "   where CC.CONTRACT_ID = ?"
			  + "     and CC.STARTDATE <= ?"
			  + "     and CC.ENDDATE > ?";

				stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The bind order follows where the placeholders appear in the text: gain reason
			// description, loss reason description, contract ID, then the two dates.
			stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, contractID);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx, currentDate);
			rs = stmt.executeQuery();
			
			ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
			while (rs.next()) {
				int index = 1;
		        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				// Columns 1-3 are read here. setDataIntoContractCustomer starts at column 4,
				// CONTRACT_ID, and returns the index of the next unread column.
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
  				index = this.setDataIntoContractCustomer(cc, rs, index);
  				
				// This column is the contract customer ID from the gain/loss join. It is read as a
				// long, so a missing gain/loss row gives 0.
				ContractCustomerGainLoss contractcustomergainloss = new ContractCustomerGainLoss(rs.getLong(index++));
				cc.setContractCustomerGainLoss(contractcustomergainloss);
				// The gain/loss reader continues from the salesperson columns. Reordering the
				// SELECT list would shift every later field.
				this.pdContractCustomerGainLoss.readDataIntoObject(rs, index, contractcustomergainloss);

				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<ContractCustomer>();
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}


    /**
     * Same active-today filter. Each gain/loss record is loaded separately by the contract
     * customer's ID, so there is one extra load per row.
     */
    @Override
    public ArrayList<ContractCustomer> getActiveContractCustomersWithInfoForContractID(long contractID) throws ServerArchipelException{
        Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
        Date currentDate = new Date(System.currentTimeMillis());
        try {
         String sqlStatement =  " select CC.CONTRACTCUSTOMER_ID, CC.ENDDATE, CC.STARTDATE \r\n" +
                         "   from CONTRACTCUSTOMER CC \r\n" +
                         "  where CC.CONTRACT_ID = ?  \r\n"   +   // contract ID
                         "    and CC.STARTDATE <= ?   \r\n"   +        // current Date
                         "    and CC.ENDDATE > ?      \r\n"   ;       // current Date

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, contractID);
                stmt.setDate(2, currentDate);
                stmt.setDate(3, currentDate);
                rs = stmt.executeQuery();
              
                while (rs.next()) {
                        int index = 1;
                        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                        cc.setEndDate(rs.getDate(index++));
                        cc.setStartDate(rs.getDate(index++));
                        
                        // The gain/loss object shares its ID with its contract customer.
                        cc.setContractCustomerGainLoss(new ContractCustomerGainLoss(cc.getID()));
                        this.genericLoad(cc.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
                        contractCustomers.add(cc);
               } 
            } 
            catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
            }
            finally {
                    DbUtils.close(rs, stmt);
            }
        // If the query fails, whatever rows were read before the error are still returned.
        return contractCustomers;
    }



	
	/**
	 * Returns rows ending strictly after the given date. Rows ending on that exact day are left
	 * out. On failure it returns null, not an empty list.
	 */
	@Override
	public ArrayList<ContractCustomer> getContractCustomersForContractIDAndEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		// The long is turned into a SQL date before binding.
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);

		try {
			 String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate"
	                 + "    \tfrom contractcustomer cc "
	                 + "    where cc.contract_id = ? "
	                 + " \t\t and cc.enddate > ? ";

				stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
		        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
		        cc.setCustomerID(rs.getLong(index++));
		        cc.setEndDate(rs.getDate(index++));
		        cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same as the method above, but uses >=, so rows ending on the given date are included.
	 */
	@Override
	public ArrayList<ContractCustomer> getContractCustomerForContractIDAndSameEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);

		try {
			 String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate"
	                 + "    \tfrom contractcustomer cc "
	                 + "    where cc.contract_id = ? "
	                 + " \t\t and cc.enddate >= ? ";

				stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Same on-or-after filter as getContractCustomerForContractIDAndSameEndDate, applied to a
	 * termination date.
	 */
	@Override
	public ArrayList<ContractCustomer> getContractCustomersForContractIDAndTerminationDate(long contractID, long contractTerminationDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractTerminationDateLong);

		try {
			 String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate"
	                 + "    \tfrom contractcustomer cc "
	                 + "    where cc.contract_id = ? "
	                 + " \t\t and cc.enddate >= ? ";

				stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Moves each listed row's end date to the new date. Only rows still ending on or after the old
	 * contract end date are changed, and only if their customer's DATEINACTIVE is later than the
	 * database's current time. Other rows are silently left alone.
	 */
	@Override
	public void updateContractCustomersForExtendedContract(List<ContractCustomer> contractCustomers, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
			
			sqlStatement = "\tupdate contractcustomer cc  " +
						"\tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +  
						"  where cc.contractcustomer_id = ?  " +
						"\tand cc.enddate >= ? " +   
						"   and exists (select 1\r\n"+
				        "          from CUSTOMER C\r\n"+
				        "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n"+
				        "           and C.DATEINACTIVE > sysdate)"
						;  
			
				// One prepared statement is reused and run once for each item in the list.
				stmt = con.prepareStatement(sqlStatement);
				for (ContractCustomer cc : contractCustomers) {
					int index = 1;
					// The end date is never put before the row's own start date. For example, with
					// a new end date of 1 Mar and a start date of 15 Mar, the end date is set to
					// 15 Mar.
					stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, cc.getStartDate()) >= 0 ? newEndDate : cc.getStartDate() );
					stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
					stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(index++, cc.getID());
					// The old contract end date guards the update, so rows already cut short
					// before it are not extended.
					stmt.setDate(index, ABSDateUtils.fromLongToDate(contractEndDateLong));
					stmt.executeUpdate();
				}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets each listed row's end date to the termination date, never earlier than its start date.
	 * Rows already ending before the termination date are left unchanged. Unlike the extension
	 * update, there is no customer-activity check.
	 */
	@Override
	public void updateContractCustomersForTerminatedContract(ArrayList<ContractCustomer> contractCustomers, long newTerminationDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
			
			sqlStatement = "\tupdate contractcustomer cc  " +
						"\tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +  
						"  where cc.contractcustomer_id = ?  " +
						"\tand cc.enddate >= ? " ;  
			
				stmt = con.prepareStatement(sqlStatement);
				for (ContractCustomer cc : contractCustomers) {
					int index = 1;
					stmt.setDate(index++, ABSDateUtils.compareSQLDates(newTerminationDate, cc.getStartDate()) >= 0 ? newTerminationDate : cc.getStartDate());
					stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
					stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(index++, cc.getID());
					// The termination date acts both as the new value and as the lower bound in
					// the WHERE clause.
					stmt.setDate(index++, newTerminationDate);
					stmt.executeUpdate();
				}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Errors while closing are passed to the handler too, so they don't escape from
			// finally.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);			}
		}
	}
}
