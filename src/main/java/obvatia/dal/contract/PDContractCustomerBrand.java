/*
 * Maps the brand link of a contract customer, one row per contract customer keyed by its id, and
 * answers brand membership questions for contract customers and contract products. Every row read
 * goes through read, whose seven columns in order must match both LOAD and the SELECT_CC prefix
 * used by the list queries. The list and count queries pass their values positionally to bind, so
 * each caller lists them in the order of the placeholders. exists expects a count in the first
 * column and is true only when it is above zero.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractCustomerBrand;
import obvatia.bl.contract.ContractProductBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractCustomerBrand (CONTRACTCUSTOMERBRAND): the brand of a contract customer, keyed by the contract customer. */
@Repository
public class PDContractCustomerBrand extends PersistenceDelegate<ContractCustomerBrand> implements IPDContractCustomerBrand
{
	/** a contract customer as a brand link: binds the brand id selected with it */
	private static final String SELECT_CC = "select CC.CONTRACTCUSTOMER_ID, nvl(CCB.CONTRACTBRAND_ID, ?), CC.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME, CCB.SYSTEMUSER_ID, CCB.TIMESTAMP";

	public PDContractCustomerBrand()
	{
		TABLENAME = "CONTRACTCUSTOMERBRAND";
		TABLENAME_ID = "CONTRACTCUSTOMER_ID";
		// CONTRACT_ID is not taken from the object: a subselect reads it from CONTRACTCUSTOMER for
		// the same contract customer id, which is why create binds that id twice.
		CREATE = "insert into CONTRACTCUSTOMERBRAND (CONTRACTCUSTOMER_ID, CONTRACTBRAND_ID, CONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, (select CC.CONTRACT_ID from CONTRACTCUSTOMER CC where CC.CONTRACTCUSTOMER_ID = ?), ?, ?)";
		STORE = "update CONTRACTCUSTOMERBRAND set CONTRACTBRAND_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?";
		// The join to CONTRACTCUSTOMER is inner but the one to CUSTOMER is outer, so a link
		// without a customer still loads, with number 0 and name null as getLong and getString
		// read them.
		LOAD = "select CC.CONTRACTCUSTOMER_ID, CCB.CONTRACTBRAND_ID, CC.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME, CCB.SYSTEMUSER_ID, CCB.TIMESTAMP"
				+ " from CONTRACTCUSTOMERBRAND CCB join CONTRACTCUSTOMER CC on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID"
				+ " left outer join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID where CCB.CONTRACTCUSTOMER_ID = ?";
		REMOVE = "delete from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractCustomerBrand po, long sysUserID) throws Exception
	{
		int index = 1;
		stmt.setLong(index++, po.getID());
		stmt.setLong(index++, po.getContractBrandID());
		// This third parameter feeds the subselect for CONTRACT_ID; without a matching contract
		// customer that column gets null.
		stmt.setLong(index++, po.getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The key is the object's contract customer id; nothing new is generated.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractCustomerBrand po, long sysUserID) throws Exception
	{
		int index = 1;
		stmt.setLong(index++, po.getContractBrandID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractCustomerBrand po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * Columns are read by position, so every caller must select contract customer id, brand id,
	 * customer link id, customer number, name, system user and timestamp in this order.
	 */
	private static ContractCustomerBrand read(ResultSet rs, ContractCustomerBrand po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		po.setContractBrandID(rs.getLong(index++));
		po.setCustomerID(rs.getLong(index++));
		po.setCustomerNumber(rs.getLong(index++));
		po.setCustomerName(rs.getString(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	/**
	 * Each row becomes a new object through read; if the handler returns after an SQLException,
	 * the rows read so far are returned, possibly none.
	 */
	private ArrayList<ContractCustomerBrand> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<ContractCustomerBrand> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractCustomerBrand()));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private boolean exists(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			// count(1) always yields one row, so rs.next() alone would always be true; the count
			// itself must be above zero.
			return rs.next() && rs.getInt(1) > 0;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private static void bind(PreparedStatement stmt, Object... params) throws SQLException
	{
		// Values are bound with setObject at 1-based positions in array order.
		for ( int i = 0; i < params.length; i++ )
			stmt.setObject(i + 1, params[i]);
	}

	@Override
	public boolean existsContractCustomerBrand(long contractCustomerID, long contractBrandID) throws ServerArchipelException
	{
		return exists("select count(1) from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMER_ID = ? and CONTRACTBRAND_ID = ?", contractCustomerID, contractBrandID);
	}

	@Override
	public ArrayList<ContractCustomerBrand> getSelectedContractCustomersForBrand(long brandID) throws ServerArchipelException
	{
		// The brand id is passed twice: first for the nvl in the select list, then for the where
		// clause.
		return query(SELECT_CC + " from CONTRACTCUSTOMERBRAND CCB join CONTRACTCUSTOMER CC on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID"
				+ " left outer join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID where CCB.CONTRACTBRAND_ID = ? order by C.CUSTOMERNUMBER", brandID, brandID);
	}

	/** The contract's customers whose contract has not ended and that have no brand yet (a contract customer has one brand). */
	@Override
	public ArrayList<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException
	{
		Date today = Date.valueOf(LocalDate.now());
		// The first value fills the nvl in SELECT_CC: these customers have no link row, so the
		// requested brand is shown and system user and timestamp read as 0 and null. Then come the
		// contract id and today; a null ENDDATE counts as not ended.
		return query(SELECT_CC + " from CONTRACTCUSTOMER CC left outer join CONTRACTCUSTOMERBRAND CCB on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
				+ " left outer join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID"
				+ " where CC.CONTRACT_ID = ? and (CC.ENDDATE is null or CC.ENDDATE > ?) and CCB.CONTRACTCUSTOMER_ID is null order by C.CUSTOMERNUMBER",
				brandID, contractID, today);
	}

	@Override
	public boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException
	{
		return exists("select count(1) from CONTRACTCUSTOMERBRAND where CONTRACTBRAND_ID = ?", brandID);
	}

	/**
	 * True when each of the contract products is brand-less (in no brand) or in the brand of the
	 * customer on the contract; a customer without a brand only takes brand-less products.
	 */
	@Override
	public boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException
	{
		// A null or empty list holds no product that could break the rule, so the answer is true.
		if ( contractProductIDs == null || contractProductIDs.isEmpty() )
			return true;
		// Counts the listed products that are in at least one brand but in none of the brands
		// linked to this customer on this contract, and the answer is true when that count is
		// zero. Example: product 10 in no brand is skipped by the first exists, product 11 in a
		// brand the customer has is skipped by the not exists, product 12 only in another brand
		// counts 1, so the answer is false.
		String sql = "select count(1) from CONTRACTPRODUCT CP where " + prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", contractProductIDs.size())
				+ " and exists (select 1 from CONTRACTPRODUCTBRAND CPB where CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)"
				+ " and not exists (select 1 from CONTRACTPRODUCTBRAND CPB, CONTRACTCUSTOMERBRAND CCB, CONTRACTCUSTOMER CC"
				+ " where CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID and CCB.CONTRACTBRAND_ID = CPB.CONTRACTBRAND_ID"
				+ " and CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID and CC.CONTRACT_ID = ? and CC.CUSTOMER_LINK_ID = ?)";
		// Parameter order follows the statement: the product ids for the in-conditions, then the
		// contract, then the customer.
		List<Object> params = new ArrayList<>(contractProductIDs);
		params.add(contractID);
		params.add(customerID);
		return !exists(sql, params.toArray());
	}

	@Override
	public boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomerIDs) throws ServerArchipelException
	{
		// Without contract customers none can have a product list, so the answer is false.
		if ( contractCustomerIDs == null || contractCustomerIDs.isEmpty() )
			return false;
		// True when at least one listed contract customer's customer has a product list linked to
		// the contract product that is still active, its DATEINACTIVE after today.
		String sql = "select count(1) from CONTRACTCUSTOMER CC, CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC"
				+ " where " + prepareConditionsForSqlInSplitted("CC.CONTRACTCUSTOMER_ID", contractCustomerIDs.size())
				+ " and CPLPC.CONTRACTPRODUCT_ID = ? and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ " and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID and PLPC.DATEINACTIVE > ?";
		// The ids come first, then the contract product id, then today, matching the placeholders.
		List<Object> params = new ArrayList<>(contractCustomerIDs);
		params.add(contractProductBrand.getContractProductID());
		params.add(Date.valueOf(LocalDate.now()));
		return exists(sql, params.toArray());
	}
}
