/*
 * Persists stock movements and removes them per stock reservation per grade. The 17 COLUMNS plus
 * the id make up the insert, load and update text. bind writes them in that order with the id
 * last, so create and store can share it, and loadInfo reads them back by the same positions.
 * Optional ids are sent to the database as NULL when they are not positive and come back as -1
 * when they are NULL. The remaining methods change or delete rows directly through GarmentJdbc.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.StockTransaction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the stock movements (STOCKTRANSACTION) of a stock reservation per grade. */
@Repository
public class PDStockTransaction extends PersistenceDelegate<StockTransaction> implements IPDStockTransaction
{
	private static final String COLUMNS = "STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, REASONCODE_ID, TRANSACTIONTYPE_ID, UNIQUEITEM, TRANSACTIONTIMESTAMP, "
			+ "FROMSTOCKROOMLOCATION_ID, TOSTOCKROOMLOCATION_ID, DOCUMENTTYPE, DOCUMENTNUMBER, DOCUMENTPREFIX, STOCKVALUATIONMETHOD, PRICE, DOCUMENTREFERENCE, "
			+ "QUANTITY, SYSTEMUSER_ID, TIMESTAMP";

	public PDStockTransaction()
	{
		// 18 placeholders: the 17 columns followed by the id.
		CREATE = "insert into STOCKTRANSACTION (" + COLUMNS + ", STOCKTRANSACTION_ID) values (" + getParams(18) + ")";
		LOAD = "select STOCKTRANSACTION_ID, " + COLUMNS + " from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
		// Every column is set from bind's first 17 values; the 18th value, the id, is the where
		// id.
		STORE = "update STOCKTRANSACTION set " + COLUMNS.replace(",", " = ?,") + " = ? where STOCKTRANSACTION_ID = ?";
		REMOVE = "delete from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSACTION where STOCKTRANSACTION_ID = ? for update";
		TABLENAME = "STOCKTRANSACTION";
		TABLENAME_ID = "STOCKTRANSACTION_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransaction po, long sysUserID) throws Exception
	{
		// Set before bind, which writes the id as the last value.
		po.setID(getTableNextID(Transaction.getConnection(), "STOCKTRANSACTION"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockTransaction po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, StockTransaction st, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, st.getStockReservationPerGradeID());
		stmt.setDate(i++, st.getTransactionDate());
		setID(stmt, i++, st.getReasonCodeID());
		setID(stmt, i++, st.getTransactionTypeID());
		// Written as 'Y' or 'N'; loadInfo also accepts TRUE in any case, and 1.
		stmt.setString(i++, st.isUnique() ? "Y" : "N");
		stmt.setTimestamp(i++, st.getTransactionTimestamp());
		setID(stmt, i++, st.getFromStockRoomLocationID());
		setID(stmt, i++, st.getToStockRoomLocationID());
		stmt.setInt(i++, st.getDocumentType());
		stmt.setLong(i++, st.getDocumentNumber());
		stmt.setString(i++, st.getDocumentPrefix());
		stmt.setInt(i++, st.getStockValuationMethod());
		stmt.setDouble(i++, st.getCalculationPrice());
		stmt.setString(i++, st.getDocumentReference());
		stmt.setInt(i++, st.getQuantity());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Index 18 is both the insert's id column and the update's where id.
		stmt.setLong(i, st.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// An id of 0 or less is stored as NULL.
		if ( id > 0 )
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	private static long id(ResultSet rs, int idx) throws SQLException
	{
		long id = rs.getLong(idx);
		// getLong returns 0 for NULL, so wasNull tells a real NULL apart and maps it to -1, which
		// the object uses for none.
		return rs.wasNull() ? -1 : id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransaction st) throws Exception
	{
		stmt.setLong(1, st.getID());
		try (ResultSet rs = reload(stmt, st))
		{
			int i = 1;
			st.setID(rs.getLong(i++));
			st.setStockReservationPerGradeID(id(rs, i++));
			st.setTransactionDate(rs.getDate(i++));
			st.setReasonCodeID(id(rs, i++));
			st.setTransactionTypeID(id(rs, i++));
			String unique = rs.getString(i++);
			st.setUnique("Y".equals(unique) || "TRUE".equalsIgnoreCase(unique) || "1".equals(unique));
			st.setTransactionTimestamp(rs.getTimestamp(i++));
			st.setFromStockRoomLocationID(id(rs, i++));
			st.setToStockRoomLocationID(id(rs, i++));
			st.setDocumentType(rs.getInt(i++));
			st.setDocumentNumber(rs.getLong(i++));
			st.setDocumentPrefix(rs.getString(i++));
			st.setStockValuationMethod(rs.getInt(i++));
			st.setCalculationPrice(rs.getDouble(i++));
			st.setDocumentReference(rs.getString(i++));
			st.setQuantity(rs.getInt(i++));
			st.setSystemUserID(rs.getLong(i++));
			st.setTimestamp(rs.getTimestamp(i));
		}
	}

	@Override
	public void deleteStockTransactionForStockReservationPerGradeId(Long stockReservationPerGradeId)
	{
		try
		{
			// The work order and purchase order link rows are deleted first, while the subquery
			// can still find the movements, and only then the movements themselves.
			GarmentJdbc.update("delete from WORKORDERSTOCKTRANSACTION where STOCKTRANSACTION_ID in (select STOCKTRANSACTION_ID from STOCKTRANSACTION "
					+ "where STOCKRESERVATIONPERGRADE_ID = ?)", stockReservationPerGradeId);
			GarmentJdbc.update("delete from PURCHASEORDERSTOCKTRANSACTION where STOCKTRANSACTION_ID in (select STOCKTRANSACTION_ID from STOCKTRANSACTION "
					+ "where STOCKRESERVATIONPERGRADE_ID = ?)", stockReservationPerGradeId);
			GarmentJdbc.update("delete from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch ( ServerArchipelException e)
		{
			// A failure is only logged: the caller gets no exception, and deletes that already ran
			// are not undone by this method.
			logger.error("Deleting the stock transactions of stock reservation per grade " + stockReservationPerGradeId + " failed", e);
		}
	}

	/** Sets the transaction type and the stock reservation per grade of the movement. */
	@Override
	public void updateStockTransaction(long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID) throws ServerArchipelException
	{
		// The row is stamped with getSysUserID and the current time, the same way bind stamps a
		// stored row.
		GarmentJdbc.update("update STOCKTRANSACTION set TRANSACTIONTYPE_ID = ?, STOCKRESERVATIONPERGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where STOCKTRANSACTION_ID = ?", transactionTypeID, stockReservationPerGradeID, getSysUserID(), new Timestamp(System.currentTimeMillis()),
				stockTransactionID);
	}

	/** As updateStockTransaction(id, type, grade), also setting the document number and type of the movement. */
	@Override
	public void updateStockTransaction(long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID, long documentNumber, int documentType)
			throws ServerArchipelException
	{
		// Stamped with the user and the current time like the shorter overload.
		GarmentJdbc.update("update STOCKTRANSACTION set TRANSACTIONTYPE_ID = ?, STOCKRESERVATIONPERGRADE_ID = ?, DOCUMENTNUMBER = ?, DOCUMENTTYPE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSACTION_ID = ?", transactionTypeID, stockReservationPerGradeID, documentNumber, documentType,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), stockTransactionID);
	}
}
