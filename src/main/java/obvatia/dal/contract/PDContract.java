/*
 * Reads and writes contract rows and answers questions about the contracts a customer is on at a
 * date, the compliancy rules a contract keeps and which values route check-in may change. It also
 * applies the bulk updates of termination, reactivation and extension. Most queries are plain SQL
 * run through the private helpers queryLong, queryString, exists and update, which bind parameters
 * by position, pass SQLExceptions to ExceptionHandlerServer and fall back to a default. Queries
 * that ask which contract a customer is on append CUSTOMER_ON_CONTRACT last, so its customer and
 * two date binds follow the query's own parameters.
 */
package obvatia.dal.contract;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.IContractFields;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Persistence delegate for Contract (CONTRACT). A customer is on a contract while a contract
 * customer (CONTRACTCUSTOMER) of it covers the date; category 3 is a primary contract, 1 a
 * secondary one. Flags are stored 'Y'/'N'.
 */
@Repository
public class PDContract extends PersistenceDelegate<Contract> implements IPDContract
{
	/** the compliancy rule that keeps a value to the users of the contract's maintenance group */
	private static final int RULE_RESTRICTED = 2;
	/** the contract product groups whose values the route check-in screen may change: billing, pricing, logistics */
	private static final int[] CHECK_IN_GROUPS = { 10, 11, 12 };

	/**
	 * Shared by CREATE and LOAD, so this order must match bind and loadInfo; 19 columns. DURATION,
	 * the lost reason and competitor, the employee and the ALLOWNONCONTRACT flags are outside it,
	 * so a load or store never touches them.
	 */
	private static final String COLUMNS = "CODE, DESCRIPTION, CATEGORY, BRANDED, ADDRESS_ID, CURRENCY_ID, CUSTOMER_ID, MASTERAGREEMENT_ID, OWNER, PRIMARYCONTRACT_ID,"
			+ " PURCHASEORDER, PURCHASEORDERTYPE, SIGNDATE, STARTDATE, ENDDATE, TERMINATIONDATE, STATUS_ID, USEPRODSIZESURCHARGEPRICING, CONTRACTTYPE_ID";

	/** the contract the customer is on at the date (binds: customer, date, date) */
	private static final String CUSTOMER_ON_CONTRACT = " exists (select 1 from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = C.CONTRACT_ID and CC.CUSTOMER_LINK_ID = ?"
			+ " and CC.STARTDATE <= ? and (CC.ENDDATE is null or CC.ENDDATE >= ?))";

	/**
	 * The SQL is set on the inherited fields; CREATE, STORE and LOAD all build on COLUMNS.
	 */
	public PDContract()
	{
		TABLENAME = "CONTRACT";
		TABLENAME_ID = "CONTRACT_ID";
		// 22 placeholders: the new id, the 19 columns, then system user and timestamp.
		CREATE = "insert into CONTRACT (CONTRACT_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// bind fills parameters 1 to 21 and answers 22, the where-clause id.
		STORE = "update CONTRACT set CODE = ?, DESCRIPTION = ?, CATEGORY = ?, BRANDED = ?, ADDRESS_ID = ?, CURRENCY_ID = ?, CUSTOMER_ID = ?, MASTERAGREEMENT_ID = ?,"
				+ " OWNER = ?, PRIMARYCONTRACT_ID = ?, PURCHASEORDER = ?, PURCHASEORDERTYPE = ?, SIGNDATE = ?, STARTDATE = ?, ENDDATE = ?, TERMINATIONDATE = ?,"
				+ " STATUS_ID = ?, USEPRODSIZESURCHARGEPRICING = ?, CONTRACTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		LOAD = "select " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP from CONTRACT where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACT where CONTRACT_ID = ?";
		// Reads the audit columns while locking the row (for update).
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACT where CONTRACT_ID = ? for update";
	}

	/**
	 * Only these six properties have a contract-specific column; any other is left to the
	 * inherited mapping.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "code": return "CONTRACT.CODE";
			case "description": return "CONTRACT.DESCRIPTION";
			case "category": return "CONTRACT.CATEGORY";
			case "startDate": return "CONTRACT.STARTDATE";
			case "endDate": return "CONTRACT.ENDDATE";
			case "terminationDate": return "CONTRACT.TERMINATIONDATE";
			default: return super.getDBColumnByProperty(property);
		}
	}

	@Override
	public long create(PreparedStatement stmt, Contract po, long sysUserID) throws Exception
	{
		// The id comes from getTableNextID before the insert; bind then fills parameters 2 to 22.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACT");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Contract po, long sysUserID) throws Exception
	{
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		// No updated row means the contract is gone, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, Contract po, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setInt(index++, po.getCategory());
		stmt.setString(index++, po.isBranded() ? "Y" : "N");
		// A missing reference passes -1, which setID stores as NULL.
		setID(stmt, index++, po.getAddress() != null ? po.getAddress().getID() : -1);
		setID(stmt, index++, po.getCurrency() != null ? po.getCurrency().getID() : -1);
		setID(stmt, index++, po.getCustomer() != null ? po.getCustomer().getID() : -1);
		setID(stmt, index++, po.getMasterAgreement() != null ? po.getMasterAgreement().getID() : -1);
		stmt.setString(index++, po.getOwner());
		// A primary contract id of 0 or below is stored as NULL too, so loadInfo reads a contract
		// without one back as 0.
		setID(stmt, index++, po.getPrimaryContractID());
		stmt.setString(index++, po.getPurchaseOrder());
		stmt.setInt(index++, po.getPurchaseOrderType());
		stmt.setDate(index++, po.getSignDate());
		stmt.setDate(index++, po.getStartDate());
		stmt.setDate(index++, po.getEndDate());
		// A contract without a termination date is stored with ABSDateUtils.getABSMaxDate();
		// loadInfo reads that value back, not null.
		stmt.setDate(index++, po.getTerminationDate() != null ? po.getTerminationDate() : ABSDateUtils.getABSMaxDate());
		setID(stmt, index++, po.getStatus() != null ? po.getStatus().getID() : -1);
		stmt.setString(index++, po.isUseProdSizeSurchargePricing() ? "Y" : "N");
		setID(stmt, index++, po.getContractType() != null ? po.getContractType().getID() : -1);
		stmt.setLong(index++, sysUserID);
		// Stamped from the server clock at binding time.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException
	{
		// Any id of 0 or below becomes SQL NULL, so both the -1 sentinel and an unset 0 are stored
		// as NULL.
		if ( id > 0 )
			stmt.setLong(index, id);
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Contract po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 1;
			po.setCode(rs.getString(index++));
			po.setDescription(rs.getString(index++));
			po.setCategory(rs.getInt(index++));
			po.setBranded("Y".equals(rs.getString(index++)));
			// getLong answers 0 for a NULL column, so the id > 0 test turns a NULL reference into
			// a null object.
			long id = rs.getLong(index++);
			po.setAddress(id > 0 ? new Address(id) : null);
			id = rs.getLong(index++);
			po.setCurrency(id > 0 ? new Currency(id) : null);
			id = rs.getLong(index++);
			po.setCustomer(id > 0 ? new Customer(id) : null);
			id = rs.getLong(index++);
			po.setMasterAgreement(id > 0 ? new MasterAgreement(id) : null);
			po.setOwner(rs.getString(index++));
			po.setPrimaryContractID(rs.getLong(index++));
			po.setPurchaseOrder(rs.getString(index++));
			po.setPurchaseOrderType(rs.getInt(index++));
			po.setSignDate(rs.getDate(index++));
			po.setStartDate(rs.getDate(index++));
			po.setEndDate(rs.getDate(index++));
			po.setTerminationDate(rs.getDate(index++));
			id = rs.getLong(index++);
			po.setStatus(id > 0 ? new Status(id) : null);
			po.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
			id = rs.getLong(index++);
			po.setContractType(id > 0 ? new ContractType(id) : null);
			po.setSystemUserID(rs.getLong(index++));
			po.setTimestamp(rs.getTimestamp(index));
		}
	}

	// ---------------------------------------------------------------- helpers

	private static Date today()
	{
		// Today's date in the server's default time zone, with no time part, for the date
		// comparisons of CUSTOMER_ON_CONTRACT.
		return Date.valueOf(LocalDate.now());
	}

	private static void bindAll(PreparedStatement stmt, Object... params) throws SQLException
	{
		// Parameters are bound 1-based in the order given; null goes in as Types.NULL and any
		// other value through setObject, so its Java type decides the SQL type.
		for ( int i = 0; i < params.length; i++ )
		{
			if ( params[i] == null )
				stmt.setNull(i + 1, Types.NULL);
			else
				stmt.setObject(i + 1, params[i]);
		}
	}

	/** The first column of the first row as a long; the default when there is no row or it is null. */
	private static long queryLong(long defaultValue, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, params);
			rs = stmt.executeQuery();
			// wasNull is needed because getLong answers 0 for NULL; an aggregate over no rows,
			// such as max, gives one NULL row and so the default.
			if ( rs.next() )
			{
				long value = rs.getLong(1);
				if ( !rs.wasNull() )
					return value;
			}
		}
		catch (SQLException e)
		{
			// If the handler returns rather than throwing, control falls through to the default.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Both are closed in finally, on success and on failure.
			DbUtils.close(rs, stmt);
		}
		return defaultValue;
	}

	private static String queryString(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, params);
			rs = stmt.executeQuery();
			// The first column of the first row; null when there is no row.
			return rs.next() ? rs.getString(1) : null;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private static boolean exists(String sql, Object... params) throws ServerArchipelException
	{
		// The query is wrapped as a derived table and counted, so one row always comes back and 0
		// means no match. Example: two matching contracts count 2, answering true.
		return queryLong(0, "select count(1) from (" + sql + ")", params) > 0;
	}

	private static int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, params);
			// Answers the number of rows changed; 0 after a handled SQLException.
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Whether a contract the customer is on today has the flag set to the value. */
	private boolean customerContractFlag(long customerID, String column, String value) throws ServerArchipelException
	{
		Date today = today();
		// The column name is concatenated into the SQL, so callers pass fixed column names; the
		// binds are the flag value, then customer, today and today.
		return exists("select 1 from CONTRACT C where C." + column + " = ? and" + CUSTOMER_ON_CONTRACT, value, customerID, today, today);
	}

	private static long sysUserID()
	{
		return obvatia.bl.session.ServerSessionMgr.getCurrentSysUserID();
	}

	private static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	// ---------------------------------------------------------------- contract rules per customer

	/**
	 * Resets the compliancy links of the contract through the database's procedure
	 * RESETCOMPLIANCYLINKS(contract code, out result), which removes its compliancy rules per
	 * attribute and commits; answers the procedure's result, how many were removed.
	 */
	@Override
	public int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException
	{
		CallableStatement stmt = null;
		try
		{
			// The out parameter must be registered before execute; getInt then reads the
			// procedure's result.
			stmt = Transaction.getConnection().prepareCall("{call RESETCOMPLIANCYLINKS(?, ?)}");
			stmt.setString(1, contractCode);
			stmt.registerOutParameter(2, Types.NUMERIC);
			stmt.execute();
			return stmt.getInt(2);
		}
		catch (SQLException e)
		{
			// A failing call goes to the handler and answers 0 if that returns.
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** A special charge may be edited for the customer unless it comes from a contract the customer is on today. */
	@Override
	public boolean canEditSpecialCharges(long customerID, long contractID) throws ServerArchipelException
	{
		// No contract given: nothing restricts editing.
		if ( contractID <= 0 )
			return true;
		Date today = today();
		// The charge is locked only while the customer is on that contract today; a past or future
		// link leaves it editable.
		return !exists("select 1 from CONTRACT C where C.CONTRACT_ID = ? and" + CUSTOMER_ON_CONTRACT, contractID, customerID, today, today);
	}

	/** The lost reason and competitor the contract was terminated with, as a new gain/loss record; null when the contract does not exist. */
	@Override
	public ContractCustomerGainLoss createContractCustomerGainLossFromContractInfo(long contractID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select LOSTREASON_ID, LOSTCOMPETITOR_ID from CONTRACT where CONTRACT_ID = ?");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			// No contract row gives null rather than an empty record.
			if ( !rs.next() )
				return null;
			ContractCustomerGainLoss gainLoss = new ContractCustomerGainLoss();
			// A NULL reason or competitor reads as 0 and becomes a null reference.
			long reasonID = rs.getLong(1);
			gainLoss.setLostReason(reasonID > 0 ? new GainLostReason(reasonID) : null);
			long competitorID = rs.getLong(2);
			gainLoss.setLostCompetitor(competitorID > 0 ? new Competitor(competitorID) : null);
			return gainLoss;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException
	{
		return customerContractFlag(customerID, "BRANDED", "Y");
	}

	@Override
	public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException
	{
		// True only when a contract the customer is on today says 'Y'; with no contract or a NULL
		// flag the answer is false.
		return customerContractFlag(customerID, "ALLOWNONCONTRACTPRODUCTS", "Y");
	}

	/** A product list line may hold a product outside the contract unless a contract the customer is on forbids it (no contract: allowed). */
	@Override
	public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException
	{
		// Inverse test on 'N': true with no contract or a NULL flag, false only when a contract
		// today says 'N'. Example: a customer on no contract is allowed here but gets false from
		// isContractAllowNonContractProducts.
		return !customerContractFlag(customerID, "ALLOWNONCONTRACTPRODUCTS", "N");
	}

	@Override
	public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException
	{
		// True only when a contract the customer is on today says 'N' explicitly; a NULL flag or
		// no contract gives false. The two methods below follow the same rule.
		return customerContractFlag(customerID, "ALLOWNONCONTRACTEMBTEMP", "N");
	}

	@Override
	public boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException
	{
		return customerContractFlag(customerID, "ALLOWNONCONTRACTWEARERFUNC", "N");
	}

	@Override
	public boolean isContractNotAllowingNonContractSpecialCharges(long customerID) throws ServerArchipelException
	{
		return customerContractFlag(customerID, "ALLOWNONCONTRACTSPECIALCHARGES", "N");
	}

	@Override
	public boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException
	{
		return customerContractFlag(customerID, "USEPRODSIZESURCHARGEPRICING", "Y");
	}

	/** Whether the customer is the owner of a contract. */
	@Override
	public boolean isCustomerContractOwner(long customerID) throws ServerArchipelException
	{
		return exists("select 1 from CONTRACT C where C.CUSTOMER_ID = ?", customerID);
	}

	@Override
	public boolean isContractBranded(long contractID) throws ServerArchipelException
	{
		return exists("select 1 from CONTRACT C where C.CONTRACT_ID = ? and C.BRANDED = 'Y'", contractID);
	}

	@Override
	public int getContractCategory(long contractID) throws ServerArchipelException
	{
		// 0 when the contract does not exist or has no category.
		return (int) queryLong(0, "select CATEGORY from CONTRACT where CONTRACT_ID = ?", contractID);
	}

	/** The purchase order type of the contract the customer is on today; 0 when none. */
	@Override
	public int getPurchaseOrderTypeForCustomer(long customerID) throws ServerArchipelException
	{
		Date today = today();
		// With several contracts today the highest type wins; with none, max yields NULL and so 0.
		return (int) queryLong(0, "select max(C.PURCHASEORDERTYPE) from CONTRACT C where" + CUSTOMER_ON_CONTRACT, customerID, today, today);
	}

	@Override
	public DTOCode getContractByCustomerAndDate(long customerID, Date date) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Category descending puts primary contracts (3) before secondary ones (1), and among
			// equals the lowest id comes first; only the first row is used.
			stmt = Transaction.getConnection().prepareStatement("select C.CONTRACT_ID, C.CODE, C.DESCRIPTION from CONTRACT C where" + CUSTOMER_ON_CONTRACT
					+ " order by C.CATEGORY desc, C.CONTRACT_ID");
			bindAll(stmt, customerID, date, date);
			rs = stmt.executeQuery();
			return rs.next() ? new DTOCode(rs.getLong(1), rs.getString(2), rs.getString(3)) : null;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The primary contract of the customer at the date: the primary contract it is on, else the primary of the secondary one; -1 when none. */
	@Override
	public long getPrimaryContractForCustomerID(long customerID, Date date) throws ServerArchipelException
	{
		// Example: a customer on secondary contract 42 with primary 7 gets 7; if also on primary
		// contract 9, the category order puts 9 first. Secondary contracts without a primary are
		// filtered out.
		return queryLong(-1, "select case when C.CATEGORY = 3 then C.CONTRACT_ID else C.PRIMARYCONTRACT_ID end from CONTRACT C where" + CUSTOMER_ON_CONTRACT
				+ " and (C.CATEGORY = 3 or C.PRIMARYCONTRACT_ID > 0) order by C.CATEGORY desc", customerID, date, date);
	}

	/** The contract that the customer is on today and that holds the special charge; -1 when none. */
	@Override
	public long getContractForCustomerAndSpecialCharge(long customerID, long specialChargeID) throws ServerArchipelException
	{
		Date today = today();
		// If several contracts match, the first row returned is used.
		return queryLong(-1, "select C.CONTRACT_ID from CONTRACT C, CONTRACTSPECIALCHARGE CSC where CSC.CONTRACT_ID = C.CONTRACT_ID and CSC.SPECIALCHARGE_ID = ? and"
				+ CUSTOMER_ON_CONTRACT, specialChargeID, customerID, today, today);
	}

	@Override
	public String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException
	{
		// null when the contract product does not exist.
		return queryString("select C.DESCRIPTION from CONTRACT C, CONTRACTPRODUCT CP where CP.CONTRACTPRODUCT_ID = ? and C.CONTRACT_ID = CP.CONTRACT_ID", contractProductID);
	}

	@Override
	public String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException
	{
		// Sorted by contract product end date descending, so among dated links the one ending last
		// comes first.
		return queryString("select C.DESCRIPTION from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTPRODUCTPLPC CPLPC where CPLPC.PRODUCTLISTPERCUSTOMER_ID = ?"
				+ " and CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID and C.CONTRACT_ID = CP.CONTRACT_ID order by CP.ENDDATE desc", plpcID);
	}

	@Override
	public ContractDTO getContractMinimalInfo(long contractID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// DURATION is read here although it is not among COLUMNS.
			stmt = Transaction.getConnection().prepareStatement("select CODE, DESCRIPTION, STARTDATE, ENDDATE, DURATION from CONTRACT where CONTRACT_ID = ?");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			// A light DTO with code, description, dates and duration, for callers that do not need
			// a full load.
			ContractDTO dto = new ContractDTO(contractID);
			dto.setCode(rs.getString(1));
			dto.setDescription(rs.getString(2));
			dto.setStartDate(rs.getDate(3));
			dto.setEndDate(rs.getDate(4));
			dto.setDuration(rs.getInt(5));
			return dto;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The contracts that have not ended, for the contract price update. */
	@Override
	public List<ContractDTO> getAllContractsForContractPriceUpdateComboBox() throws ServerArchipelException
	{
		List<ContractDTO> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// An end date of today still counts as running, while a termination date of today
			// excludes the contract, since that test is strict.
			stmt = Transaction.getConnection().prepareStatement("select CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, DURATION from CONTRACT"
					+ " where (ENDDATE is null or ENDDATE >= ?) and (TERMINATIONDATE is null or TERMINATIONDATE > ?) order by CODE");
			Date today = today();
			bindAll(stmt, today, today);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ContractDTO dto = new ContractDTO(rs.getLong(1));
				dto.setCode(rs.getString(2));
				dto.setDescription(rs.getString(3));
				dto.setStartDate(rs.getDate(4));
				dto.setEndDate(rs.getDate(5));
				dto.setDuration(rs.getInt(6));
				list.add(dto);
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
		return list;
	}

	/** The contracts the customers are on at the route date (the plant's route assistants get them all). */
	@Override
	public List<RSContractsDTO> getAllRSContractsForRA(List<Long> customerIDList, Date minRouteDate, long plantID) throws ServerArchipelException
	{
		List<RSContractsDTO> list = new ArrayList<>();
		// No customers: an empty list without running a query.
		if ( customerIDList == null || customerIDList.isEmpty() )
			return list;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The IN condition is built for the number of ids; the parameters are the ids in
			// order, then the route date twice.
			stmt = Transaction.getConnection().prepareStatement("select distinct CC.CONTRACT_ID from CONTRACTCUSTOMER CC where "
					+ prepareConditionsForSqlInSplitted("CC.CUSTOMER_LINK_ID", customerIDList.size())
					+ " and CC.STARTDATE <= ? and (CC.ENDDATE is null or CC.ENDDATE >= ?) order by CC.CONTRACT_ID");
			// A new list, so the dates can be appended after the ids without changing the caller's
			// list.
			List<Object> params = new ArrayList<>(customerIDList);
			params.add(minRouteDate);
			params.add(minRouteDate);
			bindAll(stmt, params.toArray());
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				RSContractsDTO dto = new RSContractsDTO();
				// Only the contract id is filled in.
				dto.setContract_id(rs.getLong(1));
				list.add(dto);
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
		return list;
	}

	/** The compliancy rule the contract keeps for its emblem templates; 999 (no rule) when none. */
	@Override
	public int getCompliancyAttributeRuleForContractEmblemTemplate(long contractID) throws ServerArchipelException
	{
		// Looks up the rule of the attribute named by EMBLEM_TEMPLATE_GROUP; no row or a NULL rule
		// gives 999.
		return (int) queryLong(999, "select CCO.COMPLIANCYRULE from CONTRACTCOMPLIANCY CCO, CONTRACTATTRIBUTE CA where CCO.CONTRACT_ID = ?"
				+ " and CA.CONTRACTATTRIBUTE_ID = CCO.CONTRACTATTRIBUTE_ID and CA.INTERNALNAME = ?", contractID, IContractFields.FIELDS.EMBLEM_TEMPLATE_GROUP.getName());
	}

	/** Whether a contract the customer is on today keeps a compliancy rule for the attribute (the billing comment then follows the contract). */
	@Override
	public boolean isCommentFromContractCompliancyRuleBased(long customerID, long contractAttributeID, int commentType) throws ServerArchipelException
	{
		Date today = today();
		// Any non-null rule counts, whatever its value.
		return exists("select 1 from CONTRACT C, CONTRACTCOMPLIANCY CCO where CCO.CONTRACT_ID = C.CONTRACT_ID and CCO.CONTRACTATTRIBUTE_ID = ?"
				+ " and CCO.COMPLIANCYRULE is not null and" + CUSTOMER_ON_CONTRACT, contractAttributeID, customerID, today, today);
	}

	@Override
	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException
	{
		// The user belongs to the maintenance group when the user's user group is one of those
		// linked to the contract.
		return exists("select 1 from CONTRACTUSERGROUP CUG, SYSTEMUSER SU where CUG.CONTRACT_ID = ? and SU.SYSTEMUSER_ID = ? and SU.USERGROUP_ID = CUG.USERGROUP_ID",
				contractID, systemUserID);
	}

	/** Whether another customer of the contract already has an install date. */
	@Override
	public boolean hasOtherCustomersWithInstallDate(long contractCustomerID, long contractID) throws ServerArchipelException
	{
		// The given contract customer itself is left out, so its own install date does not count.
		return exists("select 1 from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = ? and CC.CONTRACTCUSTOMER_ID <> ? and CC.INSTALLDATE is not null",
				contractID, contractCustomerID);
	}

	// ---------------------------------------------------------------- route check-in

	/**
	 * Which values of a contract adjustment the route check-in screen may change, one per contract
	 * product group (billing, pricing, logistics): all but those the contract keeps to its
	 * maintenance group (rule 2).
	 */
	@Override
	public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contractID) throws ServerArchipelException
	{
		// One entry per group, in the order 10, 11, 12. Example: rule 2 on an attribute of group
		// 11 alone gives true, false, true; a contract id with no rows, such as -1, gives all
		// true.
		ArrayList<Boolean> editable = new ArrayList<>();
		for ( int group : CHECK_IN_GROUPS )
			editable.add(!exists("select 1 from CONTRACTCOMPLIANCY CCO, CONTRACTATTRIBUTE CA where CCO.CONTRACT_ID = ? and CA.CONTRACTATTRIBUTE_ID = CCO.CONTRACTATTRIBUTE_ID"
					+ " and CA.GROUPNUMBER = ? and CCO.COMPLIANCYRULE = ?", contractID, group, RULE_RESTRICTED));
		return editable;
	}

	/** As for the contract of the product list line's contract product (no contract: all editable). */
	@Override
	public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpcID) throws ServerArchipelException
	{
		// The contract of the contract product linked to the line, the one ending last first; -1
		// when there is none, which yields all true.
		long contractID = queryLong(-1, "select CP.CONTRACT_ID from CONTRACTPRODUCTPLPC CPLPC, CONTRACTPRODUCT CP where CPLPC.PRODUCTLISTPERCUSTOMER_ID = ?"
				+ " and CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID order by CP.ENDDATE desc", plpcID);
		return getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(contractID);
	}

	/** As for the contract product, on a contract the customer is on today, of the product at the distribution point (no contract: all editable). */
	@Override
	public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldpID) throws ServerArchipelException
	{
		Date today = today();
		// From the distribution point line through distribution point, department and customer to
		// a contract customer active today, then to a contract product of that contract with the
		// same product, size definition and finishing method; the first row is used, -1 when none.
		long contractID = queryLong(-1, "select CP.CONTRACT_ID from PRODUCTLISTPERDISTRIBPOINT PD, DISTRIBUTIONPOINT DP, DEPARTMENT D, CONTRACTCUSTOMER CC, CONTRACTPRODUCT CP"
				+ " where PD.PRODUCTLISTPERDISTRIBPOINT_ID = ? and DP.DISTRIBUTIONPOINT_ID = PD.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and CC.CUSTOMER_LINK_ID = D.CUSTOMER_ID and CC.STARTDATE <= ? and (CC.ENDDATE is null or CC.ENDDATE >= ?) and CP.CONTRACT_ID = CC.CONTRACT_ID"
				+ " and CP.PRODUCT_ID = PD.PRODUCT_ID and CP.SIZEDEFINITION_ID = PD.SIZEDEFINITION_ID and CP.FINISHINGMETHOD_ID = PD.FINISHINGMETHOD_ID", pldpID, today, today);
		return getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(contractID);
	}

	// ---------------------------------------------------------------- updates

	/** The owner shown is the name of the contract's employee when one is set. */
	@Override
	public void loadEmployeeData(Contract contract) throws ServerArchipelException
	{
		String name = queryString("select E.NAME from CONTRACT C, EMPLOYEE E where C.CONTRACT_ID = ? and E.EMPLOYEE_ID = C.EMPLOYEE_ID", contract.getID());
		// When the contract has no employee the owner keeps its stored value.
		if ( name != null )
			contract.setOwner(name);
	}

	/** The contract's amendments end at its termination date. */
	@Override
	public void endContractAmendments(Contract contract) throws ServerArchipelException
	{
		// Only rows still open or ending after the termination date are shortened to it; rows
		// ending earlier keep their end. Each changed row is stamped with the session's system
		// user and the current time.
		update("update CONTRACTAMENDMENT set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?)",
				contract.getTerminationDate(), sysUserID(), now(), contract.getID(), contract.getTerminationDate());
	}

	/** The contract's customers end at its termination date. */
	@Override
	public void endContractCustomers(Contract contract) throws ServerArchipelException
	{
		// Same rule as for the amendments, applied to the contract customers.
		update("update CONTRACTCUSTOMER set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?)",
				contract.getTerminationDate(), sysUserID(), now(), contract.getID(), contract.getTerminationDate());
	}

	/** The contract's price lists end at its termination date. */
	@Override
	public void endContractPriceList(Contract contract) throws ServerArchipelException
	{
		// Same end-date rule for the contract's price lists;
		// updateGeneralPriceListWhenContractPriceListEnded reads these end dates.
		update("update CONTRACTPRICELIST set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?)",
				contract.getTerminationDate(), sysUserID(), now(), contract.getID(), contract.getTerminationDate());
	}

	/** The contract's customers stop using the contract's price lists at its termination date. */
	@Override
	public void endPriceListPerCustomers(Contract contract) throws ServerArchipelException
	{
		// Limited to price lists linked to the contract and to customers linked to it at any date;
		// links already inactive before the termination date are kept.
		update("update PRICELISTPERCUSTOMER set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where GENERALPRICELIST_ID in (select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ?)"
				+ " and CUSTOMER_ID in (select CC.CUSTOMER_LINK_ID from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)",
				contract.getTerminationDate(), sysUserID(), now(), contract.getID(), contract.getID(), contract.getTerminationDate());
	}

	/**
	 * The general price lists of the contract whose contract price list has ended (before today) and that no other contract's
	 * price list still uses after its termination become inactive.
	 */
	@Override
	public void updateGeneralPriceListWhenContractPriceListEnded(Contract contract) throws ServerArchipelException
	{
		// Binds in order: user, timestamp, contract, today, contract, termination date. A general
		// price list stays active while another contract's price list using it has no end or ends
		// after this contract's termination date.
		update("update GENERALPRICELIST set ACTIVE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where GENERALPRICELIST_ID in (select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ? and CPL.ENDDATE < ?)"
				+ " and not exists (select 1 from CONTRACTPRICELIST CPL2 where CPL2.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID"
				+ " and CPL2.CONTRACT_ID <> ? and (CPL2.ENDDATE is null or CPL2.ENDDATE > ?))",
				sysUserID(), now(), contract.getID(), today(), contract.getID(), contract.getTerminationDate());
	}

	/** The terminated contract runs again until the new end date. */
	@Override
	public void reactivateTerminatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException
	{
		// The new end date arrives as a long and is converted with ABSDateUtils.fromLongToDate.
		Date endDate = ABSDateUtils.fromLongToDate(newContractEndDate);
		// Clears the lost reason and competitor and resets the termination date to the ABS
		// maximum, the value stored for no termination; customers, amendments and price lists are
		// not touched here.
		update("update CONTRACT set ENDDATE = ?, TERMINATIONDATE = ?, LOSTREASON_ID = null, LOSTCOMPETITOR_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?",
				endDate, ABSDateUtils.getABSMaxDate(), sysUserID(), now(), contract.getID());
		// The in-memory contract is updated to match the row.
		contract.setEndDate(endDate);
		contract.setTerminationDate(ABSDateUtils.getABSMaxDate());
	}

	/** The contract starts at the date (updateStartDate) and ends its duration in months after it (updateEndDate). */
	@Override
	public void updateContractDates(ContractDTO contract, long invoiceDate, boolean updateStartDate, boolean updateEndDate) throws ServerArchipelException
	{
		Date date = ABSDateUtils.fromLongToDate(invoiceDate);
		// Without updateStartDate the stored start is kept, but the invoice date is still the base
		// of a new end date.
		Date startDate = updateStartDate ? date : contract.getStartDate();
		Date endDate = contract.getEndDate();
		// A duration of 0 or less keeps the end date. Example: 12 months from the 15th of a month
		// ends on the 14th of the same month a year later.
		if ( updateEndDate && contract.getDuration() > 0 )
			endDate = Date.valueOf(date.toLocalDate().plusMonths(contract.getDuration()).minusDays(1));
		// Both dates are written even when only one of them changed.
		update("update CONTRACT set STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?", startDate, endDate, sysUserID(), now(), contract.getID());
		contract.setStartDate(startDate);
		contract.setEndDate(endDate);
	}

	@Override
	public void updateContractForEmblemTemplate(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException
	{
		updateFlag(contractID, "ALLOWNONCONTRACTEMBTEMP", allowNonContractEmbTemp);
	}

	@Override
	public void updateContractForSpecialCharges(long contractID, boolean allowNonContractSpecialCharges) throws ServerArchipelException
	{
		updateFlag(contractID, "ALLOWNONCONTRACTSPECIALCHARGES", allowNonContractSpecialCharges);
	}

	@Override
	public void updateContractForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException
	{
		updateFlag(contractID, "ALLOWNONCONTRACTWEARERFUNC", allowNonContractWearerFunction);
	}

	private void updateFlag(long contractID, String column, boolean value) throws ServerArchipelException
	{
		// The column name is concatenated into the SQL, so callers pass fixed names; the flag is
		// stored as 'Y' or 'N'.
		update("update CONTRACT set " + column + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?", value ? "Y" : "N", sysUserID(), now(), contractID);
	}

	/** The contracts of the replaced contact person go to the replacing one. */
	@Override
	public void updateContractForReplacedPerson(long oldContactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		// Moves every contract of the old contact person, with no contract filter.
		update("update CONTRACT set CONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTPERSON_ID = ?", newContactPersonID, sysUserID(), now(), oldContactPersonID);
	}

	@Override
	public void updateExtendedContract(long contractID, long startDate, int newDuration, long newEndDate, long newRenegotiatedDate) throws ServerArchipelException
	{
		// A renegotiated date of 0 or less is stored as NULL.
		update("update CONTRACT set STARTDATE = ?, DURATION = ?, ENDDATE = ?, RENEGOTIATEDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?",
				ABSDateUtils.fromLongToDate(startDate), newDuration, ABSDateUtils.fromLongToDate(newEndDate),
				newRenegotiatedDate > 0 ? ABSDateUtils.fromLongToDate(newRenegotiatedDate) : null, sysUserID(), now(), contractID);
	}

	/** The contract ends at the termination date with the lost reason and competitor. */
	@Override
	public void updateTerminatedContract(long contractID, long startDate, long lostReasonCodeID, long lostCompetitorID, long newTerminationDate) throws ServerArchipelException
	{
		Date terminationDate = ABSDateUtils.fromLongToDate(newTerminationDate);
		// The termination date is written to both TERMINATIONDATE and ENDDATE; reason and
		// competitor ids of 0 or less are stored as NULL.
		update("update CONTRACT set STARTDATE = ?, TERMINATIONDATE = ?, ENDDATE = ?, LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?",
				ABSDateUtils.fromLongToDate(startDate), terminationDate, terminationDate, lostReasonCodeID > 0 ? Long.valueOf(lostReasonCodeID) : null,
				lostCompetitorID > 0 ? Long.valueOf(lostCompetitorID) : null, sysUserID(), now(), contractID);
	}
}
