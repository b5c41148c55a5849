/*
 * Keeps delivery terms as rows of DELIVERYTERM that hold only the id, the writer and the time.
 * create and store share one bind because CREATE lists the id last, matching the parameter order
 * of STORE.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.DeliveryTerm;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the delivery terms of customers (table DELIVERYTERM). */
@Repository
public class PDDeliveryTerm extends PersistenceDelegate<DeliveryTerm> implements IPDDeliveryTerm
{
	public PDDeliveryTerm()
	{
		CREATE = "insert into DELIVERYTERM (SYSTEMUSER_ID, TIMESTAMP, DELIVERYTERM_ID) values (" + getParams(3) + ")";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYTERM where DELIVERYTERM_ID = ?";
		STORE = "update DELIVERYTERM set SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYTERM_ID = ?";
		REMOVE = "delete from DELIVERYTERM where DELIVERYTERM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYTERM where DELIVERYTERM_ID = ? for update";
		// Table and id column names are kept in the base class fields.
		TABLENAME = "DELIVERYTERM";
		TABLENAME_ID = "DELIVERYTERM_ID";
	}

	/**
	 * The new id is set on the term first, because bind reads it from the term for the third
	 * parameter.
	 */
	@Override
	public long create(PreparedStatement stmt, DeliveryTerm term, long sysUserID) throws Exception
	{
		term.setID(getTableNextID(Transaction.getConnection(), "DELIVERYTERM"));
		bind(stmt, term, sysUserID);
		stmt.executeUpdate();
		return term.getID();
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryTerm term, long sysUserID) throws Exception
	{
		bind(stmt, term, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Positions 1 to 3 are writer, current time and id, for both CREATE and STORE.
	 */
	private static void bind(PreparedStatement stmt, DeliveryTerm term, long sysUserID) throws SQLException
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, term.getID());
	}

	/**
	 * A missing row raises an SQLException with the NO_DATA_FOUND code; try-with-resources closes
	 * the result set.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryTerm term) throws Exception
	{
		stmt.setLong(1, term.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			term.setSystemUserID(rs.getLong(1));
			term.setTimestamp(rs.getTimestamp(2));
		}
	}
}
