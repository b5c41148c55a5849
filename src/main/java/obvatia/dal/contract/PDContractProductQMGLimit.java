/*
 * Stores the limits a contract product has within a contract quantity management group
 * (CONTRACTPRODUCTQMGLIMIT) and computes the totals a limit is measured against. create draws a
 * new id from the table sequence, and a shared bind fills the six data parameters for both insert
 * and update. Lookups find a limit by product list line or by distribution point and product. The
 * sums total either the quantities of active standard delivery lines or rental quantity
 * adjustments. Both use GROUP_PLPCS as a subquery, so the group id and contract product id are
 * always their first two parameters. All queries run on the current Transaction's connection.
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

import obvatia.bl.contract.ContractProductQMGLimit;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ContractProductQMGLimit (CONTRACTPRODUCTQMGLIMIT), and the sums over
 * the customers of a quantity management group (CONTRACTCUSTOMERQMGROUP) that its limits are
 * checked against.
 */
@Repository
public class PDContractProductQMGLimit extends PersistenceDelegate<ContractProductQMGLimit> implements IPDContractProductQMGLimit
{
	/**
	 * The trailing space lets callers append "from" directly. The column order is the order read
	 * expects.
	 */
	private static final String COLUMNS = "L.CONTRACTPRODUCTQMGLIMIT_ID, L.CONTRACTPRODUCT_ID, L.CONTRACTQMGROUP_ID, L.LIMITTYPE, L.MAXQUANTITY, L.SYSTEMUSER_ID, L.TIMESTAMP ";

	/** the product list lines of the group's customers that are linked to the contract product; binds group, contract product */
	private static final String GROUP_PLPCS = "select CPPLPC.PRODUCTLISTPERCUSTOMER_ID"
			+ "  from CONTRACTCUSTOMERQMGROUP CCQ, CONTRACTCUSTOMER CC, PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPPLPC"
			+ " where CCQ.CONTRACTQMGROUP_ID = ?"
			+ "   and CC.CONTRACTCUSTOMER_ID = CCQ.CONTRACTCUSTOMER_ID"
			+ "   and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID"
			+ "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
			+ "   and CPPLPC.CONTRACTPRODUCT_ID = ?";

	/**
	 * Used to load each standard delivery line by id in
	 * getStandardDeliveryLinesForContractProductAndGroup.
	 */
	private IPDStandardDeliveryLine pdStandardDeliveryLine;

	public PDContractProductQMGLimit()
	{
		TABLENAME = "CONTRACTPRODUCTQMGLIMIT";
		TABLENAME_ID = "CONTRACTPRODUCTQMGLIMIT_ID";
		CREATE = "insert into CONTRACTPRODUCTQMGLIMIT (CONTRACTPRODUCTQMGLIMIT_ID, CONTRACTPRODUCT_ID, CONTRACTQMGROUP_ID, LIMITTYPE, MAXQUANTITY, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CONTRACTPRODUCTQMGLIMIT set CONTRACTPRODUCT_ID = ?, CONTRACTQMGROUP_ID = ?, LIMITTYPE = ?, MAXQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTRACTPRODUCTQMGLIMIT_ID = ?";
		LOAD = "select " + COLUMNS + "from CONTRACTPRODUCTQMGLIMIT L where L.CONTRACTPRODUCTQMGLIMIT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTQMGLIMIT where CONTRACTPRODUCTQMGLIMIT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTQMGLIMIT where CONTRACTPRODUCTQMGLIMIT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductQMGLimit po, long sysUserID) throws Exception
	{
		// The id comes from getTableNextID on the transaction's connection before the insert, and
		// it is returned as the new object's id.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTQMGLIMIT");
		stmt.setLong(1, id);
		// The id takes parameter 1, so the data columns start at 2.
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductQMGLimit po, long sysUserID) throws Exception
	{
		// bind starting at 1 returns 7, which is STORE's key position after the six set
		// parameters.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Returns the index after the last one set. For example, a start of 2 sets parameters 2 to 7
	 * and returns 8.
	 */
	private static int bind(PreparedStatement stmt, ContractProductQMGLimit po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractProductID());
		stmt.setLong(index++, po.getContractQMGroupID());
		stmt.setInt(index++, po.getLimitType());
		stmt.setLong(index++, po.getMaxQuantity());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductQMGLimit po) throws Exception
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
	 * Column order must match COLUMNS, which every query in this class selects first.
	 */
	private static ContractProductQMGLimit read(ResultSet rs, ContractProductQMGLimit po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		po.setContractProductID(rs.getLong(index++));
		po.setContractQMGroupID(rs.getLong(index++));
		po.setLimitType(rs.getInt(index++));
		po.setMaxQuantity(rs.getLong(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	/** The limits the query selects (COLUMNS first), its parameters bound in order. */
	private List<ContractProductQMGLimit> queryLimits(String sql, Object... params) throws ServerArchipelException
	{
		List<ContractProductQMGLimit> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Parameters bind one-based, in the order of the ? marks in sql, with setObject
			// choosing the type from each value.
			for ( int i = 0; i < params.length; i++ )
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractProductQMGLimit()));
		}
		catch ( SQLException e )
		{
			// If handle returns, the caller gets whatever rows were read before the failure.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private int queryInt(String sql, List<Object> params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.size(); i++ )
				stmt.setObject(i + 1, params.get(i));
			rs = stmt.executeQuery();
			// 0 when the query gives no row. The sum queries here wrap their totals in nvl, so an
			// empty match also gives 0.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<ContractProductQMGLimit> getAllQMGLimitsForRA(List<Long> contractProductIDs) throws ServerArchipelException
	{
		// A null or empty list returns an empty result without querying, since an IN list needs at
		// least one mark.
		if ( contractProductIDs == null || contractProductIDs.isEmpty() )
			return new ArrayList<>();
		// Sorted by contract product, then group, then limit type.
		return queryLimits("select " + COLUMNS + "from CONTRACTPRODUCTQMGLIMIT L where L.CONTRACTPRODUCT_ID in "
				+ addMarksInSQLStatement(contractProductIDs.size()) + " order by L.CONTRACTPRODUCT_ID, L.CONTRACTQMGROUP_ID, L.LIMITTYPE",
				contractProductIDs.toArray());
	}

	@Override
	public ContractProductQMGLimit getQMGLimitForPLPC(long plpcID, int limitType) throws ServerArchipelException
	{
		List<ContractProductQMGLimit> list = queryLimits("select " + COLUMNS
				+ "  from CONTRACTPRODUCTQMGLIMIT L, CONTRACTPRODUCTPLPC CPPLPC, PRODUCTLISTPERCUSTOMER PLPC, CONTRACTCUSTOMER CC, CONTRACTCUSTOMERQMGROUP CCQ"
				+ " where CPPLPC.PRODUCTLISTPERCUSTOMER_ID = ?"
				+ "   and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ "   and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID"
				+ "   and CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
				+ "   and L.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID"
				+ "   and L.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID"
				+ "   and L.LIMITTYPE = ?", plpcID, limitType);
		// Only the first matching limit is returned. With no order by, the database decides which
		// row that is when several groups match.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public ContractProductQMGLimit getQMGLimitForProduct(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int limitType)
			throws ServerArchipelException
	{
		// today is bound twice: the contract customer must have started on or before it and end
		// after it.
		Date today = Date.valueOf(LocalDate.now());
		List<ContractProductQMGLimit> list = queryLimits("select " + COLUMNS
				+ "  from CONTRACTPRODUCTQMGLIMIT L, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC, CONTRACTCUSTOMERQMGROUP CCQ, DISTRIBUTIONPOINT DP"
				+ " where DP.DISTRIBUTIONPOINT_ID = ?"
				+ "   and CC.CUSTOMER_LINK_ID = DP.CUSTOMER_ID"
				+ "   and CC.STARTDATE <= ? and CC.ENDDATE > ?"
				+ "   and CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
				+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID"
				+ "   and CP.PRODUCT_ID = ? and CP.SIZEDEFINITION_ID = ? and CP.FINISHINGMETHOD_ID = ?"
				+ "   and L.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
				+ "   and L.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID"
				+ "   and L.LIMITTYPE = ?", distributionPointID, today, today, productID, sizeDefinitionID, finishingMethodID, limitType);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public List<StandardDeliveryLine> getStandardDeliveryLinesForContractProductAndGroup(long contractProductID, long contractQMGroupID) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// GROUP_PLPCS takes parameters 1 and 2, and the DATEINACTIVE date is parameter 3. Only
			// lines still active after today are included.
			stmt = Transaction.getConnection().prepareStatement("select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL"
					+ " where SDL.PRODUCTLISTPERCUSTOMER_ID in (" + GROUP_PLPCS + ") and SDL.DATEINACTIVE > ? order by SDL.STANDARDDELIVERYLINE_ID");
			stmt.setLong(1, contractQMGroupID);
			stmt.setLong(2, contractProductID);
			stmt.setDate(3, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while ( rs.next() )
				ids.add(rs.getLong(1));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The lines are loaded only after the result set and statement are closed, so each
		// loadInfo call runs after this query has finished.
		List<StandardDeliveryLine> lines = new ArrayList<>(ids.size());
		for ( long id : ids )
		{
			StandardDeliveryLine sdl = new StandardDeliveryLine(id);
			pdStandardDeliveryLine.loadInfo(sdl);
			lines.add(sdl);
		}
		return lines;
	}

	@Override
	public int getSumOfStandardDeliveryQuantities(ContractProductQMGLimit limit, List<Long> excludedSdlIDs) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		params.add(limit.getContractQMGroupID());
		params.add(limit.getContractProductID());
		params.add(Date.valueOf(LocalDate.now()));
		// Excluded ids are appended after the three base parameters, matching their marks at the
		// end of the SQL. For example, excluding 5 and 9 makes the list group, product, today, 5,
		// 9.
		String excluded = "";
		if ( excludedSdlIDs != null && !excludedSdlIDs.isEmpty() )
		{
			excluded = " and SDL.STANDARDDELIVERYLINE_ID not in " + addMarksInSQLStatement(excludedSdlIDs.size());
			params.addAll(excludedSdlIDs);
		}
		// Limit type 2 sums each line's FIXEDRENTQUANTITY. Every other type sums the
		// STANDARDDELIVERYAMOUNT amounts of each line.
		String quantity = limit.getLimitType() == 2 ? "SDL.FIXEDRENTQUANTITY"
				: "(select sum(SDA.AMOUNT) from STANDARDDELIVERYAMOUNT SDA where SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID)";
		return queryInt("select nvl(sum(" + quantity + "), 0) from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERCUSTOMER_ID in (" + GROUP_PLPCS
				+ ") and SDL.DATEINACTIVE > ?" + excluded, params);
	}

	@Override
	public int getSumOfCirculatingInventory(ContractProductQMGLimit limit, long excludedRentalQuantityAdjustmentID) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		params.add(limit.getContractQMGroupID());
		params.add(limit.getContractProductID());
		// The excluded adjustment id binds last, matching the final <> condition.
		params.add(excludedRentalQuantityAdjustmentID);
		// Adjustments are matched to the group's customer product list lines through the
		// distribution point's customer and the same product, size definition and finishing
		// method. nvl gives 0 when none match.
		return queryInt("select nvl(sum(RQA.QUANTITY), 0)"
				+ "  from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP, PRODUCTLISTPERCUSTOMER PLPC"
				+ " where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ "   and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID"
				+ "   and PLPC.CUSTOMER_ID = DP.CUSTOMER_ID"
				+ "   and PLPC.PRODUCT_ID = PLPD.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID = PLPD.FINISHINGMETHOD_ID"
				+ "   and PLPC.PRODUCTLISTPERCUSTOMER_ID in (" + GROUP_PLPCS + ")"
				+ "   and RQA.RENTALQTYADJUSTMENT_ID <> ?", params);
	}
}
