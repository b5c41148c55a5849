package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.bl.contract.IContractInUseByColumns;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer
{
	private IPDContractUserGroup pdContractUserGroup;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				// The WHERE fragment from the criteria is appended with AND, so getSQLSelectAll
				// must already end in a WHERE clause.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Bind variables are only bound when a WHERE fragment exists, so the placeholders and
			// the bound values stay in step.
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = getArrayFromRS(rs);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<ContractCustomer> getArrayFromRS(ResultSet rs) throws SQLException, ServerArchipelException
	{
		// The fetch size is only a capacity hint; a fetch size of 0 still yields a growable list.
		ArrayList<ContractCustomer> al = new ArrayList<ContractCustomer>(rs.getFetchSize());
		long id;
		java.sql.Timestamp tempSQLTimeStamp = null;
		Set<Long> contractIds = new HashSet<Long>();

		while (rs.next())
		{
			int index = 1;
			id = rs.getLong(index++);
			ContractCustomer contractCustomer = new ContractCustomer(id);

			long contractID = rs.getLong(index++);
			contractCustomer.setContractID(contractID);
			contractIds.add(contractID);
			contractCustomer.setContract(new Contract(contractID));

			long custID = rs.getLong(index++);
			contractCustomer.setCustomerID(custID);
			contractCustomer.setCustomer(new Customer(custID));
			contractCustomer.setCode(rs.getString(index++));
			contractCustomer.setDescription(rs.getString(index++));
			contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
			contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
			contractCustomer.setOwner(rs.getString(index++));
			// wasNull refers to the owner column just read; when it is NULL the contact person
			// column is skipped but still counted, so later indexes stay aligned.
			if (!rs.wasNull())
			{
				contractCustomer.setContactPersonName(rs.getString(index++));
			}
			else
			{
				index++;
			}

			long sysUser_ID = rs.getLong(index++);
			contractCustomer.setSystemUserID(sysUser_ID);
			tempSQLTimeStamp = rs.getTimestamp(index++);
			contractCustomer.setTimestamp(tempSQLTimeStamp);

			contractCustomer.setSignDate(rs.getDate(index++));
			contractCustomer.setStartDate(rs.getDate(index++));
			contractCustomer.setEndDate(rs.getDate(index++));
			contractCustomer.setTerminationDate(rs.getDate(index++));
			contractCustomer.setDuration(rs.getShort(index++));
			contractCustomer.setTermOfNotice(rs.getShort(index++));
			contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
			contractCustomer.setPurchaseOrder(rs.getString(index++));

			contractCustomer.setContractType(new ContractType(contractID));
			contractCustomer.getContractType().setCode(rs.getString(index++));
			contractCustomer.getContractType().setDescription(rs.getString(index++));

			// The customer is always set just above, so this branch is always taken; both branches
			// advance the index by the same two columns.
			if (contractCustomer.getCustomer() != null)
			{
				contractCustomer.getCustomer().setNumber(rs.getLong(index++));
				contractCustomer.getCustomer().setName(rs.getString(index++));
			}
			else
			{
				index += 2;
			}

			// The account manager id is read without advancing; on a non-null id the index moves
			// past id and name, on null it skips both, so either path consumes two columns.
			id = rs.getLong(index);
			if (!rs.wasNull())
			{
				contractCustomer.setAccountManager(new Employee(id));
				index++;
				contractCustomer.getAccountManager().setName(rs.getString(index++));
			}
			else
			{
				contractCustomer.setAccountManager(null);
				index += 2;
			}

			// Consumes three columns either way: master account relation, use-master-account flag,
			// and one column that is skipped without being read.
			if (contractCustomer.getCustomer() != null)
			{
				contractCustomer.getCustomer().setMasterAccountRelation(rs.getInt(index++));
				contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
				index++;
			}
			else
			{
				index += 3;
			}

			if (contractCustomer.getCustomer() != null)
			{
				// the master account is only shown when the customer does not use it itself
				long masterNumber = rs.getLong(index++);
				if (!rs.wasNull() && contractCustomer.getCustomer().getUseMasterAccount() != 1)
				{
					contractCustomer.getCustomer().setMasterAccount(new MasterAccount());
					contractCustomer.getCustomer().getMasterAccount().setNumber(masterNumber);
				}

				contractCustomer.getCustomer().setDefaultBU(new BusinessUnit());
				contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
				contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				contractCustomer.getCustomer().setVisitAddress(new Address());
				contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
				contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
				contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
			}
			else
			{
				// Six columns in the else path match the master number, two business unit fields
				// and three address fields read above.
				index += 6;
			}

			contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
			contractCustomer.setPOValue(rs.getInt(index++));
			contractCustomer.setExpirationDate(rs.getDate(index++));
			contractCustomer.setPOStartDate(rs.getDate(index++));
			contractCustomer.setInstallDate(rs.getDate(index++));

			contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
			contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
			contractCustomer.setBrandCode(rs.getString(index++));
            contractCustomer.setBrandDescription(rs.getString(index++));
            contractCustomer.setQmCode(rs.getString(index++));
            contractCustomer.setQmDescription(rs.getString(index++));
            
            long idx = rs.getLong(index);
			// Gain/loss row is loaded only when its id column is not SQL NULL; otherwise the field
			// is left unset, not cleared.
			if (!rs.wasNull())
			{
				contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
				genericLoad(contractCustomer.getContractCustomerGainLoss(),ContractCustomerGainLoss.class);
			}

			al.add(contractCustomer);
		}
		
		// User groups are fetched in one batch for all distinct contract ids rather than per row;
		// a contract with no groups gets an empty list, never null.
		if(!ABSCollectionsUtils.isEmpty(contractIds)){
			Map<Long, List<ContractUserGroup>> contractUserGroupsByContractIds = pdContractUserGroup.loadAllByContractIds(contractIds);
			al.stream().forEach(cc ->{
				cc.setContractUserGroup(contractUserGroupsByContractIds.getOrDefault(cc.getContractID(), new ArrayList<>()));
			});
		}

		return al;
	}

	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			String sqlStatement = " from contract c " +
				 "  join contractcustomer cc " +
				 "    on c.contract_id = cc.contract_id " +
				 "  left outer join customer " +
				 "    on cc.customer_link_id = customer.customer_id " +
				 "  left outer join employee em " +
				 "    on c.accountmanager_id = em.employee_id " +
				 "  left outer join customer c2 " +
				 "    on customer.masteraccount_id = c2.customer_id " +
				 "  left outer join businessunit bu " +
				 "    on customer.defaultbusinessunit_id = bu.businessunit_id " +
				 "  left outer join address addr " +
				 "    on customer.visitaddress_id = addr.address_id " +
				 "\t left outer join customerbillinginfo cbi " +
				 "    on cbi.customer_id = customer.customer_id, " +
				 "contracttype ct " +
				 " where c.contracttype_id = ct.contracttype_id ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// The number of configurable columns equals the number of public fields on
			// IContractInUseByColumns, so adding a field there changes the size of the visibility
			// array.
			int nrCols = IContractInUseByColumns.class.getFields().length;
	    	boolean [] columns = getVisibleColumns(sc, nrCols);
	    	boolean [] extraColumns = getVisibleAdditionalColumns(sc);
	    	
	    	// columns that are always selected, ahead of the configurable ones
			String fixedColumns =
				"cc.contractcustomer_id, cc.purchaseordernumber, cc.purchaseordervalue, cc.postartdate, " +
				" cc.expirationdate, cc.installdate," +
				"c.contract_id, c.code, c.description, cc.customer_link_id," +
				"             cbi.customer_id, customer.customernumber, customer.name";
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "c.contract_id",this );

			stmt = con.prepareStatement(sqlToExecute);

	    	boolean isCount = isCountSelect(sc);
	    	
			int index = 1;
			if (sqlWhere != null)
			{
				doBindVariables(index, stmt, sc);
				// Row-load variables are bound after the criteria variables; the index is advanced
				// by the number of conditions the criteria bound.
				index += sc.getNoOfConditionsUsedToBindVariables();
			}
			doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList();
		
			// A count query returns a single row whose first column holds the count, so the list
			// holds just that number and no customers.
			if (isCount && rs.next())
			{
				al.add(rs.getLong(1));
				return al;
			}
			
			ContractCustomer contractCustomer = null;

			while (rs.next())
			{
				index = 1;
				contractCustomer = new ContractCustomer(rs.getLong(index++));
				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));

				long id = rs.getLong(index++);
				contractCustomer.setContractID(id);
				contractCustomer.setContract(new Contract(id));
				contractCustomer.setCode(rs.getString(index++));
				contractCustomer.setDescription(rs.getString(index++));
				
				id = rs.getLong(index++);
				contractCustomer.setCustomerID(id);
				contractCustomer.setCustomer(new Customer(id));
				
				// The billing info id comes from the left join; NULL means no billing info row,
				// and the dependent columns 7, 8, 30 to 33 and 36 to 39 are then skipped or not
				// read.
				id = rs.getLong(index++);
				if(!rs.wasNull())
				{
					contractCustomer.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo(id));
				}
				else
				{
					contractCustomer.getCustomer().setCustomerBillingInfo(null);
				}
				
				contractCustomer.getCustomer().setNumber(rs.getLong(index++));
				contractCustomer.getCustomer().setName(rs.getString(index++));

				// The extra columns are read in a fixed order, index 0 through 8, after the fixed
				// columns and before the configurable ones; the SQL built by prepareDynamicSql
				// must emit them in this same order.
				if (extraColumns[0])
				{
					id = rs.getLong(index++);
					if (!rs.wasNull())
					{
						contractCustomer.setAccountManager(new Employee(id));						
					}
					else
					{
						contractCustomer.setAccountManager(null);
					}
				}
				
				if (extraColumns[1])
					contractCustomer.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(index++)));
				if (extraColumns[2])
					contractCustomer.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				if (extraColumns[3])
					contractCustomer.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
				
				if (extraColumns[4])
					contractCustomer.getCustomer().setSalesArea(new SalesArea(rs.getLong(index++)));
				if (extraColumns[5])
					contractCustomer.getCustomer().setChain(new Chain(rs.getLong(index++)));
				if (extraColumns[6])
					contractCustomer.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				// When the customer has no billing info the column is still present in the row, so
				// the index is advanced without reading it.
				if (extraColumns[7])
				{
					if(contractCustomer.getCustomer().getCustomerBillingInfo() != null)
					{
						contractCustomer.getCustomer().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(index++)));
					}
					else
					{
						index++;
					}
				}
				if (extraColumns[8])
				{
					if(contractCustomer.getCustomer().getCustomerBillingInfo() != null)
					{
						contractCustomer.getCustomer().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
					}
					else
					{
						index++;
					}
				}			

				// Configurable columns are read in ascending index order, matching
				// getDBColumnNameByIndex; gaps such as 16 to 18 and 40 have no column.
				if (columns[4])
					contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
				if (columns[5])
					contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
				// The name is only stored when an account manager was created from the extra
				// columns; otherwise the column is skipped.
				if (columns[6])
				{
					if (contractCustomer.getAccountManager() != null)
					{
						contractCustomer.getAccountManager().setName(rs.getString(index++));
					}
					else
					{
						index++;
					}
				}
				if (columns[7])
					contractCustomer.setSystemUserID(rs.getLong(index++));	
				if (columns[8])
					contractCustomer.setTimestamp(rs.getTimestamp(index++));

				if (columns[9])
					contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
				if (columns[10])
					contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
				if (columns[11])
					contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
				if (columns[12])
					contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				if (columns[13])
					contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
				if (columns[14])
					contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
				if (columns[15])
					contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
				if (columns[19])
					contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
				if (columns[20])
					contractCustomer.getCustomer().getMasterAccount().setName(rs.getString(index++));
				if (columns[21])
					contractCustomer.getCustomer().setDateActive(rs.getDate(index++));
				if (columns[22])
					contractCustomer.getCustomer().setDateInactive(rs.getDate(index++));
				if (columns[23])
					contractCustomer.getCustomer().getSalesArea().setCode(rs.getString(index++));
				if (columns[24])
					contractCustomer.getCustomer().setSicCode(rs.getString(index++));
				if (columns[25])
					contractCustomer.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
				if (columns[26])
					contractCustomer.getCustomer().getChain().setCode(rs.getString(index++));
				// Columns 27 and above are read only with the contract management module; this
				// check must agree with whatever decides which of these columns are selected.
				if (hasContractManagement())
				{
					if (columns[27])
					{	 
						// aggregated prices; only the first one is used
						Double price = 0.0;
						// The prices come aggregated into one string: with listagg they are
						// ordered by start date descending and separated by ';', otherwise by ','.
						// For "12.5;10.0" the price is 12.5; a string with no separator is parsed
						// whole, and an empty or null string gives 0.0.
						String prices = rs.getString(index++);
						if (prices != null && !"".equals(prices.trim()))
						{
							int idx = -1;
							if (isOracle112Compatible())
							{
								idx = prices.indexOf(';');
							}
							else
							{
								idx = prices.indexOf(',');
							}
							if (idx > 0)
								price = Double.valueOf(prices.substring(0, idx));
							else
								price = Double.valueOf(prices);
						}
						contractCustomer.getCustomer().setAllPrepChargePrices(new ArrayList<CustomerPrepCharge>());
						CustomerPrepCharge customerPrepCharge = new CustomerPrepCharge();
						customerPrepCharge.setPrice(price);
						contractCustomer.getCustomer().getAllPrepChargePrices().add(customerPrepCharge);
					}

					if (columns[28])
						contractCustomer.getCustomer().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
					if (columns[29])
						contractCustomer.getCustomer().setMinimumInvoiceAmount(rs.getDouble(index++));
					// Columns 30 to 33 are read only when billing info exists; if they are
					// selected while billing info is null their values are not consumed here.
					if(contractCustomer.getCustomer().getCustomerBillingInfo() != null)
					{
					    if (columns[30])
						contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatement(rs.getInt(index++));
					    if (columns[31])
						contractCustomer.getCustomer().getCustomerBillingInfo().getStatementFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
					    if (columns[32])
						contractCustomer.getCustomer().getCustomerBillingInfo().setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
					    if (columns[33])
						contractCustomer.getCustomer().getCustomerBillingInfo().setStatementPerCustomer("Y".equals(rs.getString(index++)));
					}
				    if (columns[34])
					{
						 // The comment takes the contract customer's customer id; type 1 in the
						 // column SQL is the invoice comment and type 2 the statement comment.
						 contractCustomer.getCustomer().setInvoiceComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
						 contractCustomer.getCustomer().getInvoiceComment().setDescription(rs.getString(index++));
					}
				    if (columns[35])
					{
					     contractCustomer.getCustomer().setStatementComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
					     contractCustomer.getCustomer().getStatementComment().setDescription(rs.getString(index++));
					}
				    if(contractCustomer.getCustomer().getCustomerBillingInfo() != null)
				    {	
					if (columns[36])
						contractCustomer.getCustomer().getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(index++));
					if (columns[37])
						contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(index++));
					if (columns[38])
						contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(index++));
					if (columns[39])
						contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatementByEMail("Y".equals(rs.getString(index++)));
				    }
					
					if (columns[41])
						contractCustomer.getCustomer().setGarmentInsurance(rs.getInt(index++));
					if (columns[42])
						contractCustomer.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(index++)));
				}
				
				al.add(contractCustomer);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;

	}
	
	@Override
	public String getDBColumnNameByIndex(int index)
	{
		// Indexes here must match the columns[] indexes used when reading rows; an unmapped index
		// returns an empty string.
		switch (index)
		{
			case 4: return "cc.startdate";
			case 5: return "cc.enddate";
			case 6: return "em.name";
			case 7: return "cc.systemuser_id";
			case 8: return "cc.timestamp";
			case 9: return "customer.masteraccount";
			case 10: return "c2.customernumber";
			case 11: return "bu.description";
			case 12: return "bu.code";
			case 13: return "addr.street";
			case 14: return "addr.Zipcode";
			case 15: return "addr.City";
			case 19: return "c2.customernumber";
			case 20: return "c2.name";
			case 21: return "customer.dateactive";
			case 22: return "customer.dateinactive";
			case 23: return "(select sa.code from salesarea sa where sa.salesarea_id = customer.salesarea_id)";
			case 24: return "customer.siccode";
			case 25: return "customer.legacycustomernumber";
			case 26: return "(select ch.code from chain ch where ch.chain_id = customer.chain_id)";
			// The aggregation function depends on the same compatibility flag that chooses the
			// separator when the prices are parsed, so both must change together.
			case 27: return "(select " + (isOracle112Compatible() ? "listagg(cpc.price, ';') within group (order by cpc.startdate desc)" : "stragg(cpc.price)") + " from customerprepcharge cpc where cpc.customer_id = customer.customer_id and cpc.startdate <= SYSDATE)";
			case 28: return "(select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = customer.invoicefrequency_id)";
			case 29: return "customer.minimuminvoiceamount";
			case 30: return "cbi.sendstatement";
			case 31: return "(select sfr.invoicefrequencynumber from invoicefrequency sfr where sfr.invoicefrequency_id = cbi.statementfrequency_id)";
			case 32: return "cbi.attachinvoicecopies";
			case 33: return "cbi.statementpercustomer";			
			case 34: return "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 1)";
			case 35: return "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 2)";
			case 36: return "(select pt.code from paymentterms pt where pt.paymentterms_id = cbi.paymentterms_id)";
			case 37: return "cbi.financechargedays";
			case 38: return "cbi.financechargeputon";
			case 39: return "cbi.sendstatementbyemail";			
			case 41: return "customer.garmentinsurance";
			case 42: return "customer.customgarmentcharge";
			case 44: return "cc.installdate";
			
			// An empty string is returned for any index without a column.
			default: return "";

		}
	}
	
	public boolean hasContractManagement()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
	}
	
	public boolean hasContractPO()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
	}
	
}
