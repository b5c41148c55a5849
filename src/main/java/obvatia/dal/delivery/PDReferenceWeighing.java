package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The reference weighings of a customer (REFERENCEWEIGHING): per weighing category the weighing of
 * a date, whose details hold the weight of a piece of a product and size. The entity holds no
 * fields of its own: a reference weighing is written with its id, the columns are read by the
 * queries.
 */
@Repository
public class PDReferenceWeighing extends PersistenceDelegate<ReferenceWeighing> implements IPDReferenceWeighing
{
	public PDReferenceWeighing()
	{
		// Only the user, the time and the id are written. The id takes the last placeholder in
		// both CREATE and STORE, so store() can bind either statement.
		CREATE = "insert into REFERENCEWEIGHING (SYSTEMUSER_ID, TIMESTAMP, REFERENCEWEIGHING_ID) values (?, ?, ?)";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from REFERENCEWEIGHING where REFERENCEWEIGHING_ID = ?";
		STORE = "update REFERENCEWEIGHING set SYSTEMUSER_ID = ?, TIMESTAMP = ? where REFERENCEWEIGHING_ID = ?";
		REMOVE = "delete from REFERENCEWEIGHING where REFERENCEWEIGHING_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REFERENCEWEIGHING where REFERENCEWEIGHING_ID = ? for update";
		TABLENAME = "REFERENCEWEIGHING";
		TABLENAME_ID = "REFERENCEWEIGHING_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ReferenceWeighing po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "REFERENCEWEIGHING"));
		// create() reuses store()'s binding. An insert reports one row, so the zero-row check does
		// not fire.
		store(stmt, po, sysUserID);
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ReferenceWeighing po, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		// The timestamp is the server clock at write time.
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReferenceWeighing po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		}
	}

	/** Whether the customer has another reference weighing of the category dated after the date. */
	@Override
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, java.sql.Date weighingDate, long referenceWeighingID)
			throws ServerArchipelException
	{
		// Only a strictly later date counts. The weighing itself is excluded by id, and another
		// weighing on the same date does not count.
		return GarmentJdbc.queryLong("select count(*) from REFERENCEWEIGHING where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ? and WEIGHINGDATE > ? "
				+ "and REFERENCEWEIGHING_ID <> ?", customerID, weighingCategoryID, weighingDate, referenceWeighingID) > 0;
	}
}
