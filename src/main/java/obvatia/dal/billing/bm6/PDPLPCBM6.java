/*
 * Maps one PLPCBM6 row, keyed by the product list per customer id, to a PLPCBM6 object. The
 * constructor sets the insert, select, update, delete and lock SQL. create and store share a
 * single binder, loadInfo reads the factors through BM6Rows, and loadDetails attaches the
 * PLPCBM6DELDAYS rows. Every write stamps the given system user and the current time.
 */
package obvatia.dal.billing.bm6;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.PLPCBM6DelDays;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The billing method 6 factors of a customer's product line (PLPCBM6, keyed by
 * PRODUCTLISTPERCUSTOMER_ID): inventory maintenance percentage and one-off price multiplier;
 * load adds its delivery days (PLPCBM6DELDAYS).
 */
@Repository
public class PDPLPCBM6 extends PersistenceDelegate<PLPCBM6> implements IPDPLPCBM6
{
	public PDPLPCBM6()
	{
		// CREATE and STORE list their columns in the same order (the two factors, user, timestamp,
		// then the id last), which lets bind fill either one.
		CREATE = "insert into PLPCBM6 (" + BM6Rows.FACTORS + ", SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERCUSTOMER_ID) values (" + getParams(5) + ")";
		LOAD = "select " + BM6Rows.FACTORS + ", SYSTEMUSER_ID, TIMESTAMP from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?";
		STORE = "update PLPCBM6 set INVENTORYMAINTPERC = ?, ONEOFFPRICEMULTIPLIER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ? for update";
		TABLENAME = "PLPCBM6";
		TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
	}

	/**
	 * The key is not generated: the row reuses the product line's id, and that id is returned
	 * unchanged.
	 */
	@Override
	public long create(PreparedStatement stmt, PLPCBM6 po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PLPCBM6 po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row means the product line has no PLPCBM6 row yet; this is
		// reported with the NO_DATA_FOUND code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Fills parameters 1 to 5 in that shared order, so a change to either statement's column order
	 * must be mirrored here; an unset factor is bound as a NUMERIC NULL.
	 */
	private static void bind(PreparedStatement stmt, PLPCBM6 po, long sysUserID) throws SQLException
	{
		int i = 1;
		if ( po.getInventoryMaintPerc() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setDouble(i++, po.getInventoryMaintPerc());
		if ( po.getOneOffPriceMultiplier() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setDouble(i++, po.getOneOffPriceMultiplier());
		stmt.setLong(i++, sysUserID);
		// The timestamp comes from the server clock at bind time, not from the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCBM6 po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// Columns 1 and 2 hold the factors and columns 3 and 4 the user and timestamp,
			// matching LOAD's select list.
			BM6Rows.readFactors(rs, 1, po);
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		}
	}

	/** The product line's delivery days. */
	@Override
	public void loadDetails(PLPCBM6 po) throws ServerArchipelException
	{
		po.setPlpcBM6DelDays(BM6Rows.deliveryDays(po.getID(), PLPCBM6DelDays::new));
	}

	@Override
	public boolean existsPlpcBM6(long productListPerCustomerID) throws ServerArchipelException
	{
		// Counts the matching rows, so the result is true for one or more rows and false for none.
		return GarmentJdbc.queryLong("select count(*) from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?", productListPerCustomerID) > 0;
	}
}
