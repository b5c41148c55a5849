/*
 * Maps a contract's quantity control component, two flags stored as 'Y' or 'N', to a row keyed by
 * the contract id, and answers whether a customer's contracts active today control quantities.
 * create and store go through one binder that also runs the statement and raises NO_DATA_FOUND on
 * an update count of zero. The product lookups share a query prefix whose four parameters are the
 * customer, today twice and the product; exists binds those and then the extra values in the order
 * the appended conditions expect. Active today means STARTDATE on or before today and ENDDATE
 * after it, so a contract ending today no longer counts.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractComponentQtyCtrl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persists the quantity control component of a contract (CONTRACTCOMPONENTQTYCTRL), one row per
 * contract keyed by CONTRACT_ID; the controls are stored as 'Y'/'N' like on CONTRACTCUSTOMER.
 */
@Repository
public class PDContractComponentQtyCtrl extends PersistenceDelegate<ContractComponentQtyCtrl> implements IPDContractComponentQtyCtrl
{
	/** The customer's contract products active today, with their quantity control. */
	private static final String ACTIVE_CONTRACT_PRODUCTS = "select COD.QUANTITYCONTROL from CONTRACTCUSTOMER CC"
			+ " join CONTRACTPRODUCT CP on CP.CONTRACT_ID = CC.CONTRACT_ID"
			+ " join CONTRACTPRODUCTORDERDELIVERY COD on COD.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
			+ " where CC.CUSTOMER_LINK_ID = ? and CC.STARTDATE <= ? and CC.ENDDATE > ? and CP.PRODUCT_ID = ?";

	public PDContractComponentQtyCtrl()
	{
		CREATE = "insert into CONTRACTCOMPONENTQTYCTRL (WEARERQTYCONTROL, CPLQTYCONTROL, SYSTEMUSER_ID, TIMESTAMP, CONTRACT_ID) values (?, ?, ?, ?, ?)";
		STORE = "update CONTRACTCOMPONENTQTYCTRL set WEARERQTYCONTROL = ?, CPLQTYCONTROL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		LOAD = "select WEARERQTYCONTROL, CPLQTYCONTROL, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentQtyCtrl po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// The statement has already run inside bind; the contract id is returned as the row's key.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentQtyCtrl po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
	}

	private static void bind(PreparedStatement stmt, ContractComponentQtyCtrl po, long sysUserID) throws SQLException
	{
		// loadInfo reads back only an exact 'Y' as true, so a null or any other stored value loads
		// as false.
		stmt.setString(1, po.isWearerQtyControl() ? "Y" : "N");
		stmt.setString(2, po.isCplQtyControl() ? "Y" : "N");
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
		// The statement runs here, so create and store must not execute it again; zero affected
		// rows becomes NO_DATA_FOUND for the insert and the update alike.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentQtyCtrl po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setWearerQtyControl("Y".equals(rs.getString(1)));
			po.setCplQtyControl("Y".equals(rs.getString(2)));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		}
	}

	/** The contract's component; a NoDataFoundException when the contract has none. */
	@Override
	public ContractComponentQtyCtrl getContractComponentQtyControl(long contractID) throws ServerArchipelException
	{
		ContractComponentQtyCtrl po = new ContractComponentQtyCtrl(contractID);
		loadInfo(po);
		return po;
	}

	/** Whether a contract product of the customer for the product, size and finishing method has the required quantity control. */
	@Override
	public boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int requiredQtyControl)
			throws ServerArchipelException
	{
		// The appended conditions add three parameters after the prefix's four: size definition,
		// finishing method and the required control value, which exists binds in that order with
		// setObject.
		return exists(ACTIVE_CONTRACT_PRODUCTS + " and CP.SIZEDEFINITION_ID = ? and CP.FINISHINGMETHOD_ID = ? and COD.QUANTITYCONTROL = ?", customerID,
				productID, sizeDefinitionID, finishingMethodID, requiredQtyControl);
	}

	/** Whether a contract product of the customer for the product has any quantity control (above 0). */
	@Override
	public boolean doesProductHaveQtyControl(long customerID, long productID) throws ServerArchipelException
	{
		// Any delivery setting above 0 counts, whatever the contract product's size or finishing
		// method.
		return exists(ACTIVE_CONTRACT_PRODUCTS + " and COD.QUANTITYCONTROL > 0", customerID, productID);
	}

	/** Whether the customer's contract active today controls quantities per consumption point (CPLQTYCONTROL). */
	@Override
	public boolean getConsumptionPointQtyControl(long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select CC.CPLQTYCONTROL from CONTRACTCUSTOMER CC"
					+ " where CC.CUSTOMER_LINK_ID = ? and CC.STARTDATE <= ? and CC.ENDDATE > ? and CC.CPLQTYCONTROL = 'Y'");
			// Today's date without a time of day is bound to both date parameters.
			Date today = Date.valueOf(LocalDate.now());
			stmt.setLong(1, customerID);
			stmt.setDate(2, today);
			stmt.setDate(3, today);
			rs = stmt.executeQuery();
			// One matching row is enough; the query already restricts the flag to 'Y'.
			return rs.next();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Binds the prefix's four parameters itself, then each extra value in order from index 5, and
	 * is true as soon as the query yields a row. After an SQLException the result is false only if
	 * the handler returns normally.
	 */
	private static boolean exists(String sql, long customerID, long productID, Object... more) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			Date today = Date.valueOf(LocalDate.now());
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setLong(idx++, productID);
			for ( Object value : more)
				stmt.setObject(idx++, value);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
