/*
 * Maps the lines of a contract purchase order to CONTRACTPURCHASEORDERLINE rows, with the insert,
 * update, load, delete and lock SQL handed to PersistenceDelegate by the constructor. create and
 * store share bind, whose parameter order matches CREATE after the id and STORE before the
 * where-clause id. loadInfo reads the LOAD columns in their listed order.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence delegate for ContractPurchaseOrderLine (CONTRACTPURCHASEORDERLINE). */
@Repository
public class PDContractPurchaseOrderLine extends PersistenceDelegate<ContractPurchaseOrderLine> implements IPDContractPurchaseOrderLine
{
	public PDContractPurchaseOrderLine()
	{
		TABLENAME = "CONTRACTPURCHASEORDERLINE";
		TABLENAME_ID = "CONTRACTPURCHASEORDERLINE_ID";
		CREATE = "insert into CONTRACTPURCHASEORDERLINE (CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDER_ID, LINENUMBER, PRICE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CONTRACTPURCHASEORDERLINE set CONTRACTPURCHASEORDER_ID = ?, LINENUMBER = ?, PRICE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTRACTPURCHASEORDERLINE_ID = ?";
		// LOAD does not select the id; loadInfo keeps the id already set on the object.
		LOAD = "select CONTRACTPURCHASEORDER_ID, LINENUMBER, PRICE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?";
		REMOVE = "delete from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ? for update";
	}

	/**
	 * Names are qualified with the table name. Unknown properties throw IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		if ( "contractPurchaseOrderID".equals(property) || "CONTRACTPURCHASEORDER_ID".equals(property) )
			return "CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDER_ID";
		if ( "lineNumber".equals(property) )
			return "CONTRACTPURCHASEORDERLINE.LINENUMBER";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public long create(PreparedStatement stmt, ContractPurchaseOrderLine po, long sysUserID) throws Exception
	{
		// The id is fetched before the insert and goes to parameter 1. bind fills 2 to 7.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDERLINE");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractPurchaseOrderLine po, long sysUserID) throws Exception
	{
		// bind returns 7, the where-clause placeholder. An update count of 0 throws NO_DATA_FOUND.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes six values from index on and returns the next index. The user and timestamp come from
	 * the caller and the clock.
	 */
	private static int bind(PreparedStatement stmt, ContractPurchaseOrderLine po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractPurchaseOrderID());
		stmt.setInt(index++, po.getLineNumber());
		stmt.setDouble(index++, po.getPrice());
		stmt.setLong(index++, po.getQuantity());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPurchaseOrderLine po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Positions follow the LOAD column list.
			int index = 1;
			po.setContractPurchaseOrderID(rs.getLong(index++));
			po.setLineNumber(rs.getInt(index++));
			po.setPrice(rs.getDouble(index++));
			po.setQuantity(rs.getLong(index++));
			po.setSystemUserID(rs.getLong(index++));
			po.setTimestamp(rs.getTimestamp(index));
		}
	}
}
