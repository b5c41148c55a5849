package obvatia.dal.contract;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {
	
	private ServerVersionCheckMgr serverVersionCheckMgr;
	
	protected boolean isOracle112Compatible() {
		return serverVersionCheckMgr.isOracleVersionGreaterOrEqualWith(11, 2);
	}

	@Override
	public ContractCustomer getActiveContractCustomer(long customerID, java.sql.Date dateActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractCustomer cc = null;
		String ccPurchaseOrderNumber = null;
		Contract c = null;
		
		try{
			String sqlStatement = "   " +
					"select CC.CONTRACTCUSTOMER_ID, " +
					"               CC.CONTRACT_ID, CC.PURCHASEORDERNUMBER, " +              
					"              CC.EXPIRATIONDATE, " +               
					"               E1.EMPLOYEE_ID, " +                 
					"               E1.NAME, " +                 
					"               E2.EMPLOYEE_ID, " +                 
					"               E2.NAME " +              
					"          from CONTRACT C " +          
					"          join CONTRACTCUSTOMER CC " +            
					"            on CC.CONTRACT_ID = C.CONTRACT_ID " +          
					"          left outer join EMPLOYEE E1 " +            
					"            on C.SALESEMPLOYEE_ID = E1.EMPLOYEE_ID " +          
					"          left outer join EMPLOYEE E2 " +            
					"            on C.ACCOUNTMANAGER_ID = E2.EMPLOYEE_ID " +         
					"         where CC.CUSTOMER_LINK_ID = ? " +           
					"           and CC.STARTDATE <= ? " +           
					"           and CC.ENDDATE > ? " +         
					"         order by CC.STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, dateActive);
			stmt.setDate(3, dateActive);
			rs = stmt.executeQuery();
			// Only the first row is used; the order by STARTDATE desc makes it the most recently
			// started link active on dateActive (STARTDATE <= date < ENDDATE, end date exclusive).
			if(rs.next()) {
				int index = 1;
				cc = new ContractCustomer(rs.getLong(index++));
				long contractID = rs.getLong(index++);
				cc.setContractID(contractID);
				c = new Contract(contractID);
				genericLoadInfo(c);
				ccPurchaseOrderNumber = rs.getString(index++);
				cc.setExpirationDate(rs.getDate(index++));
				cc.setStartDate(c.getStartDate());
				cc.setEndDate(c.getEndDate());
				cc.setCode(c.getCode());
				cc.setPurchaseOrderType(c.getPurchaseOrderType());
				
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing sales
				// employee from a real ID.
				long _id = rs.getLong(index++);
				if(!rs.wasNull()){
					cc.setSalesEmployee(new Employee(_id));
					cc.getSalesEmployee().setName(rs.getString(index++));
				} else {
					cc.setSalesEmployee(null);
					// skip the sales employee name column
					index++;
				}
				
				_id = rs.getLong(index++);
				if(!rs.wasNull()) {
					cc.setAccountManager(new Employee(_id));
					cc.getAccountManager().setName(rs.getString(index++));
				} else
					cc.setAccountManager(null);
			} else {				                                                                      
				// The first result set and statement are closed before the variables are reused
				// for the fallback query; otherwise they would never be released.
				DbUtils.close(rs, stmt);
				// Fallback when no link is active: the latest link whose ENDDATE is on or before
				// dateActive, but only for contracts with an automatic extension period, which can
				// count as running past their stored end date.
				sqlStatement = " " +
						"select CC.CONTRACTCUSTOMER_ID,\r\n" + 
						"       CC.CONTRACT_ID, CC.PURCHASEORDERNUMBER" +
						"  from CONTRACT C\r\n" + 
						"  join CONTRACTCUSTOMER CC\r\n" + 
						"    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
						" where CC.CUSTOMER_LINK_ID = ?\r\n" + 
						"   and CC.ENDDATE <= ?\r\n" + 
						"   and C.AUTEXTENSIONPERIOD > 0\r\n" + 						
						" order by CC.STARTDATE desc";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setDate(2, dateActive);
				rs = stmt.executeQuery();
				if(rs.next()) {
					int index = 1;
					cc = new ContractCustomer(rs.getLong(index++));
					long contractID = rs.getLong(index++);
					cc.setContractID(contractID);
					c = new Contract(contractID);
					genericLoadInfo(c);
					ccPurchaseOrderNumber = rs.getString(index++);
					// This branch sets no expiration date, purchase order type or employees,
					// unlike the active branch.
					cc.setStartDate(c.getStartDate());
					cc.setEndDate(c.getEndDate());
					cc.setCode(c.getCode());
				}
			}
			// check for multiple ContractCustomers
			if (c != null){
				// c is non-null only when a row was read, so rs is open and cc is set here.
				if (rs.next()){
					cc.setPurchaseOrder("Multiple");
				} else {
					setPurchaseOrderForContractCustomer(cc, ccPurchaseOrderNumber, c.getPurchaseOrder());
				}
			}
			return cc;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * A link-level purchase order number wins unless it is null or blank (whitespace only); then
	 * the contract's purchase order is used.
	 */
	private void setPurchaseOrderForContractCustomer(
			ContractCustomer cc, 
			String ccPurchaseOrderNumber, 
			String contractPurchaseOrder) {
		if (ccPurchaseOrderNumber != null && !ccPurchaseOrderNumber.isBlank()){
			cc.setPurchaseOrder(ccPurchaseOrderNumber);
		} else {
			cc.setPurchaseOrder(contractPurchaseOrder);
		}
		
	}
	
	@Override
	public void storeContractCustomer(long customerID, ArrayList contractCust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is taken before the loop, so all rows inserted in one call carry the same
		// TIMESTAMP.
		java.sql.Timestamp sysDate = new java.sql.Timestamp(System.currentTimeMillis());
		
		try {
			// The CREATE statement is prepared once and rebound for each new entry; its 14
			// placeholders follow the setter order below.
			stmt = con.prepareStatement(CREATE);
			
			for(Iterator it = contractCust.iterator();it.hasNext();) {
				ContractCustomer contractCustomer = (ContractCustomer) it.next();
				if(contractCustomer.getTimestamp() == null) {
					long id = 0;
					try{
						// The new ID is drawn before binding and also written back onto the
						// object, so the caller sees the stored ID.
						id = getTableNextID(con, "CONTRACTCUSTOMER");
					} catch(Exception ex) {
						// Any failure to get an ID becomes an SQLException, which the outer catch
						// hands to ExceptionHandlerServer; remaining entries are not inserted.
						DbUtils.close(stmt);
						throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
					}
					contractCustomer.setID(id);
    				stmt.setLong(1, contractCustomer.getID());	
    				stmt.setLong(2, contractCustomer.getContractID());
    				stmt.setLong(3, contractCustomer.getCustomerID());
    				stmt.setDate(4, contractCustomer.getStartDateCustomerContract());
    				stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
    				stmt.setLong(6, getSysUserID());
    				stmt.setTimestamp(7, sysDate);
    				stmt.setString(8, contractCustomer.getPurchaseOrderNumber());
    				stmt.setInt(9, contractCustomer.getPOValue());
    				stmt.setDate(10, contractCustomer.getExpirationDate());
    				stmt.setDate(11, contractCustomer.getPOStartDate());
    				stmt.setDate(12, contractCustomer.getInstallDate());
    				// Boolean flags are stored as "Y" or "N".
    				stmt.setString(13, contractCustomer.isWearerQtyControl() ? "Y" : "N");
    				stmt.setString(14, contractCustomer.isCplQtyControl() ? "Y" : "N");			    			    
    				stmt.execute();
				}
			}
		} catch(SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * The aliases c and cc here are the ones getDBColumnByProperty returns, so both must change
	 * together. The trailing contracttype join is an inner join in the where clause, so a contract
	 * without a type yields no row.
	 */
	private static String getSQLSelectAll() {
		return "select cc.contractcustomer_id, c.contract_id, cc.customer_link_id, "+
		"            	c.code, c.description, cc.startdate, cc.enddate, coalesce(customer.name, c.owner), "+
		"            	coalesce(cp.name, c.contactpersonname), cc.systemuser_id, cc.timestamp, c.signdate, "+
		"            	c.startdate, c.enddate, c.terminationdate, c.duration, c.termofnotice, c.autextensionperiod,"+
		"             c.purchaseorder, ct.code, ct.description, "+
		"             customer.customernumber, customer.name, c.accountmanager_id, em.name, customer.masteraccountrelation, "+
		"             customer.masteraccount, customer.masteraccount_id, c2.customernumber, "+
		"             bu.description, bu.code, "+
		"             addr.street, addr.Zipcode, addr.City, "+//Address
		"             cc.purchaseordernumber, "    +
		"             cc.purchaseordervalue, "     +
		"             cc.expirationdate, "         +
		"             cc.postartdate, "            +
		"             cc.installdate, "            +
		"             cc.wearerqtycontrol, "       +
		"             cc.cplqtycontrol, " +
		"             cb.code, "                   +
		"             cb.description,  "           +
		"             cq.code, "                   +
		"             cq.description,             ccgl.contractcustomer_id "          +
		"           from contract c " +                         
		"             join contractcustomer cc on c.contract_id = cc.contract_id " +                                      
		"             left outer join customer on cc.customer_link_id = customer.customer_id \t"+                        
		" \t\t\t\t\t\tleft outer join contractcustomerbrand ccb on ccb.contractcustomer_id = cc.contractcustomer_id  "+  
		"             left outer join contractbrand cb on cb.contractbrand_id = ccb.contractbrand_id  "+                
		" \t\t\t\t\t\tleft outer join contractcustomerqmgroup ccq on ccq.contractcustomer_id = cc.contractcustomer_id  "+   
		"             left outer join contractqmgroup cq on cq.CONTRACTQMGROUP_ID = ccq.CONTRACTQMGROUP_ID "  +              
		"             left outer join contactperson cp on c.contactperson_id = cp.contactperson_id  "+                    
		"             left outer join employee em on c.accountmanager_id = em.employee_id "      +                         
		"             left outer join customer c2 on customer.masteraccount_id = c2.customer_id   "+                      
		"             left outer join businessunit bu on customer.defaultbusinessunit_id = bu.businessunit_id  "+         
		"             left outer join address addr on customer.visitaddress_id = addr.address_id "+
		"             left outer join contractcustomergainloss ccgl on ccgl.contractcustomer_id = cc.contractcustomer_id,  "+
		"           contracttype ct  " +              
		"           where              " +
		"            	c.contracttype_id = ct.contracttype_id ";
	}
	
	@Override
	public void putEndDateOnCustPriceLists(ContractCustomer contractCustomer, boolean putEndDate)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			// gives an end date to pricelists of type manual (usage = 1) and, if putEndDate, basic (usage = 0) pricelists
			sqlStatement = "update pricelistpercustomer " +
			"   set dateinactive = ?, systemuser_id = ?, timestamp =? " +
			" where customer_id = ? and dateinactive > ? " +
			"   and exists (select cp.generalpricelist_id" +
			"                  from contractpricelist cp, contractcustomer cc, generalpricelist gpl " +
			"                 where cp.contract_id = cc.contract_id " +   
			"                   and cc.contract_id = ? " +           
			"                   and cc.customer_link_id = pricelistpercustomer.customer_id " +    
			"                   and cp.generalpricelist_id = pricelistpercustomer.generalpricelist_id " +
			"                   and gpl.generalpricelist_id = cp.generalpricelist_id ";
			// Without putEndDate only usage 1 price lists are ended; with it usage 0 ones too.
			if(putEndDate)
				sqlStatement = sqlStatement + "and (gpl.usage = 1 or gpl.usage = 0)";
			else
				sqlStatement = sqlStatement + "and gpl.usage = 1 ";
				
			sqlStatement = sqlStatement + " ) ";
			stmt = con.prepareStatement(sqlStatement); 
			// Parameters 1 and 5 are both the link end date: the new dateinactive and the lower
			// bound for which rows change.
			stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contractCustomer.getCustomerID());
			stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(6, contractCustomer.getContractID());
			stmt.executeUpdate();
			stmt.close();
			
			// save end date to contractcustomer
			sqlStatement = "update contractcustomer c " +
			"  set c.enddate = ?, systemuser_id = ?, timestamp = ? "+
			" where c.contractcustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contractCustomer.getID());
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e){
				ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList contracts = null;
		
		try {
			String sqlStatement = "select contract_id, code, description, owner, startdate, enddate, terminationdate from ";
			
			// For 2 and 3 the from clause becomes a subquery aliased "contract" that keeps only
			// contracts with no owning customer or whose owner has masteraccount other than 2; for
			// 1 the plain contract table is read.
			if ((select == 2) || (select == 3)) {
				sqlStatement = sqlStatement + " ( select contract_id,       code, description, "
				         +"       coalesce(customer.Name, Contract.owner) owner,"
				         +"       startdate, enddate, terminationdate\n"
				         +" from contract  "
				         +" left outer join customer on contract.customer_link_id = customer.customer_id"
				         +" where nvl(contract.customer_link_id, 0) = 0 "
				         +"    or (customer.customer_id is not null and customer.masteraccount <> 2)  "
				         +"  ) ";
			}
			       
			// A contract qualifies if its termination date equals the maximum date (so not
			// terminated) or lies after today; the first two placeholders both take
			// ABSDateUtils.getABSMaxDate().
			sqlStatement = sqlStatement + "contract where (contract.terminationdate = ? or "+
			       "       (contract.terminationdate != ? and contract.terminationdate > ?)) and "+
			       "      not exists (select 1 from contractcustomer cc where cc.customer_link_id = ? and cc.contract_id = contract.contract_id) "; 
					
			if (select == 1)					
				sqlStatement = sqlStatement + "   and "+
				       "      exists (select 1 from contractcustomer cc "+
				       "              where cc.contract_id = contract.contract_id and "+
				       "                    cc.customer_link_id = ? and "+
				       "                    cc.enddate > sysdate) ";
			else if (select == 2)
				sqlStatement = sqlStatement + "  and "+
				       "       not exists (select 1 from contractcustomer cc "+
				       "                      where cc.contract_id = contract.contract_id ) ";
				       
			else
				sqlStatement = sqlStatement +	 "  and "+
				       "      exists (select 1 from contractcustomer cc "+
				       "              where cc.contract_id = contract.contract_id and "+
				       "                    cc.customer_link_id = ? and "+
				       "                    cc.enddate > sysdate) ";
			       
			// The text filter is added only for a non-blank value, and the matching bind below
			// uses the same test, so placeholder count and bindings stay in step.
			if ((containsValue != null) && !("".equals(containsValue.trim())))
					sqlStatement = sqlStatement + " and lower(contract.description) like ?";
			
			sqlStatement = sqlStatement + " order by code  ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(index++, custID);

			if (select == 1)
				stmt.setLong(index++, linkedToCustID);
			else if (select == 3)
				stmt.setLong(index++, linkedToCustID);
			// select == 2 needs no linked customer
			if ((containsValue != null) && !("".equals(containsValue.trim())))
				stmt.setString(index++, "%" + containsValue.toLowerCase() + "%");
			rs = stmt.executeQuery();
			
			// Nu even alle velden uit de rs lezen
			contracts = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				int index1 = 1;
				long id = rs.getLong(index1++);
				Contract contract = new Contract(id);
				contract.setCode(rs.getString(index1++));
				contract.setDescription(rs.getString(index1++));
				contract.setOwner(rs.getString(index1++));
				contract.setStartDate(rs.getDate(index1++));
				contract.setEndDate(rs.getDate(index1++));
				contract.setTerminationDate(rs.getDate(index1++));
				contracts.add(contract);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return contracts;
	}
								
	
	@Override
	public long getUnique(ContractCustomer po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ContractCustomer contractCustomer = (ContractCustomer) po;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, " +
				"SYSTEMUSER_ID, TIMESTAMP, INSTALLDATE from CONTRACTCUSTOMER " +
				"where CONTRACT_ID = ? and CUSTOMER_LINK_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractCustomer.getContractID());
			stmt.setLong(2, contractCustomer.getCustomerID());
		
			rs = stmt.executeQuery();

			if(!rs.next())
				return -1;
			
			contractCustomer.setID(rs.getLong(1));
			contractCustomer.setStartDate(rs.getDate(2));
			contractCustomer.setEndDate(rs.getDate(3));
			contractCustomer.setSystemUserID(rs.getLong(4));
			contractCustomer.setTimestamp(rs.getTimestamp(5));
			contractCustomer.setInstallDate(rs.getDate(6));
			return contractCustomer.getID();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long getParentID(PersistentObject po) {
		ContractCustomer obj = (ContractCustomer)po;
		return obj.getID();
	}
	@Override
	protected String getErrorMessage(PersistentObject po) {
		ContractCustomer obj = (ContractCustomer)po;
		return obj.toString();
	}
	
	@Override
	public String getDBColumnByProperty(String property) {
		if(property.equals("code")) {
			return "c.CODE";
		} else if(property.equals("startDate")) {
			return "cc.STARTDATE";
		} else if(property.equals("endDate")) {
			return "cc.ENDDATE";
		} else if(property.equals("contract")) {
			return "cc.CONTRACT_ID";
		} else if(property.equals("customerID")) {
			return "cc.CUSTOMER_LINK_ID";
		} else if(property.equals("installDate")) {
			return "cc.INSTALLDATE";
		} else if(property.equals("wearerQtyControl")) {
			return "cc.WEARERQTYCONTROL";
		} else if(property.equals("cplQtyControl")) {
			return "cc.CPLQTYCONTROL";
		}
		return super.getDBColumnByProperty(property);
	}
	
	@Override
	public ArrayList<Contract> setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, java.sql.Date inactiveDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());
		long sysUserID = getSession().getSysUserProfile().getID();
		ResultSet rs = null;
		ArrayList<Contract> al = new ArrayList<>();
		try{
			String sqlStatement =
			"  select  C.CONTRACT_ID,        C.CODE,\r\n" + 
			"        C.DESCRIPTION,\r\n" + 
			"        C.STARTDATE,\r\n" + 
			"        C.SIGNDATE, \r\n" + 
			"        CC.CONTRACTCUSTOMER_ID \r\n" + 
			"   from CONTRACTCUSTOMER CC, CONTRACT C\r\n" + 
			"  where CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
			"    and CC.CUSTOMER_LINK_ID = ? \r\n" + 
			"    and CC.ENDDATE > ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setDate(2, inactiveDate);
			rs = stmt.executeQuery();
			while(rs.next()) {
				int idx = 1;
				long contractId = rs.getLong(idx++);
				Contract contract = new Contract(contractId);
				contract.setCode(rs.getString(idx++));
				contract.setDescription(rs.getString(idx++));
				contract.setStartDate(rs.getDate(idx++));
				contract.setSignDate(rs.getDate(idx++));
				long contractCustomerId = rs.getLong(idx);
				contract.setCustomerContractCache(new ContractCustomer(contractCustomerId));
				al.add(contract);
				
				sqlStatement = "update CONTRACTCUSTOMER " + 
				"set ENDDATE = greatest(?, STARTDATE), SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
				"where CONTRACTCUSTOMER_ID = ?";
				// A new update statement is prepared for each row and closed at once, so only one
				// is open at any time while rs stays open.
				stmt2 = con.prepareStatement(sqlStatement);
				int i = 1;
				stmt2.setDate(i++, inactiveDate);
				stmt2.setLong(i++, sysUserID);
				stmt2.setTimestamp(i++, timeStamp);
				stmt2.setLong(i++, contractCustomerId);
				stmt2.execute();
				DbUtils.close(stmt2); // belangrijk.
				// Progress advances once per link ended.
				proxyPL.incrementBar();

			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmt2);
		}
		return al;
	}
	
	@Override
	public void remove(ContractCustomer po) throws ServerArchipelException {
		super.remove(po);
		
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractCustomer po) throws SQLException {
		super.remove(stmt, parentID, po);
   	}

	@Override
	public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean customerHasContracts = false;
		Date currentDate = new Date(System.currentTimeMillis());
		try{
			String sqlStatement = " select 1 from contractcustomer cc \n" + 
					"   where cc.customer_link_id = ? and cc.enddate > ? \n" + 
					"UNION ALL \n" + 
					" select 2 from contractspercustomer cpc\n" + 
					"   where cpc.customer_id =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, currentDate);
			stmt.setLong(3, customerID);

			rs = stmt.executeQuery();
			if(rs.next()) {
				customerHasContracts = true;
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customerHasContracts;
		
	}

}
