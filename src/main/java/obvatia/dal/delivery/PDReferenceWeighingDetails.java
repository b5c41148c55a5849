/*
 * Persists the details rows of reference weighings by id, writing only the user and timestamp
 * columns, and looks up piece weights. create takes the next id of the table and then reuses
 * store, so an insert binds the same three parameters as an update. store and loadInfo throw
 * NO_DATA_FOUND when no row matches. getPieceWeight reads the detail columns directly, through its
 * own join to the weighings.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The details of reference weighings (REFERENCEWEIGHINGDETAILS): the weight of a piece of a
 * product and size. The entity holds no fields of its own: a detail is written with its id, the
 * columns are read by the queries.
 */
@Repository
public class PDReferenceWeighingDetails extends PersistenceDelegate<ReferenceWeighingDetails> implements IPDReferenceWeighingDetails
{
	public PDReferenceWeighingDetails()
	{
		// CREATE and STORE list their three parameters in the same order (user, timestamp, id),
		// which is what lets create bind through store.
		CREATE = "insert into REFERENCEWEIGHINGDETAILS (SYSTEMUSER_ID, TIMESTAMP, REFERENCEWEIGHINGDETAILS_ID) values (?, ?, ?)";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from REFERENCEWEIGHINGDETAILS where REFERENCEWEIGHINGDETAILS_ID = ?";
		STORE = "update REFERENCEWEIGHINGDETAILS set SYSTEMUSER_ID = ?, TIMESTAMP = ? where REFERENCEWEIGHINGDETAILS_ID = ?";
		REMOVE = "delete from REFERENCEWEIGHINGDETAILS where REFERENCEWEIGHINGDETAILS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REFERENCEWEIGHINGDETAILS where REFERENCEWEIGHINGDETAILS_ID = ? for update";
		TABLENAME = "REFERENCEWEIGHINGDETAILS";
		TABLENAME_ID = "REFERENCEWEIGHINGDETAILS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ReferenceWeighingDetails po, long sysUserID) throws Exception
	{
		// The id is set on the object before store runs, because store binds it as the third
		// parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "REFERENCEWEIGHINGDETAILS"));
		store(stmt, po, sysUserID);
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ReferenceWeighingDetails po, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		// A statement that touches no row, for an insert or an update, is reported as
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReferenceWeighingDetails po) throws Exception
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

	/** The piece weight of the product and size of the latest reference weighing that has one; 0 when none has. */
	@Override
	public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException
	{
		// Rows are sorted newest weighing date first, with ties broken by the highest detail id,
		// so the first element is the value returned; the left outer join also keeps details whose
		// weighing row is not found.
		java.util.List<Double> weights = GarmentJdbc.queryList("select D.PIECEWEIGHT from REFERENCEWEIGHINGDETAILS D "
				+ "left outer join REFERENCEWEIGHING R on R.REFERENCEWEIGHING_ID = D.REFERENCEWEIGHING_ID where D.PRODUCT_ID = ? and D.SIZEDEFINITION_ID = ? "
				+ "and D.PIECEWEIGHT is not null order by R.WEIGHINGDATE desc, D.REFERENCEWEIGHINGDETAILS_ID desc", rs -> rs.getDouble(1), productID, sizeID);
		// Example: weights [2.5, 2.1] from two weighings give 2.5; no detail with a non-null
		// weight gives 0.
		return weights.isEmpty() ? 0 : weights.get(0);
	}
}
