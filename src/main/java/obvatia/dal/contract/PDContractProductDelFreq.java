/*
 * Persists the delivery frequencies allowed for a contract product, one CONTRACTPRODUCTDELFREQ row
 * per frequency with its own generated id, and lists them by contract product. create takes a new
 * id from getTableNextID and binds the rest through bind, while store reuses bind and places the
 * key after it. Every full row is mapped by read according to the SELECT column order. A bulk
 * variant returns only pairs of contract product id and frequency for a list of contract products.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProductDelFreq;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RSContractProdComplDelFreqDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractProductDelFreq, the delivery frequencies a contract product allows (CONTRACTPRODUCTDELFREQ). */
@Repository
public class PDContractProductDelFreq extends PersistenceDelegate<ContractProductDelFreq> implements IPDContractProductDelFreq
{
	/**
	 * Ends with a space so a where clause can be appended directly; read depends on its
	 * five-column order.
	 */
	private static final String SELECT = "select CONTRACTPRODUCTDELFREQ_ID, CONTRACTPRODUCT_ID, DELIVERYFREQUENCY, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTDELFREQ ";

	public PDContractProductDelFreq()
	{
		TABLENAME = "CONTRACTPRODUCTDELFREQ";
		TABLENAME_ID = "CONTRACTPRODUCTDELFREQ_ID";
		CREATE = "insert into CONTRACTPRODUCTDELFREQ (CONTRACTPRODUCTDELFREQ_ID, CONTRACTPRODUCT_ID, DELIVERYFREQUENCY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update CONTRACTPRODUCTDELFREQ set CONTRACTPRODUCT_ID = ?, DELIVERYFREQUENCY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTDELFREQ_ID = ?";
		LOAD = SELECT + "where CONTRACTPRODUCTDELFREQ_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTDELFREQ where CONTRACTPRODUCTDELFREQ_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTDELFREQ where CONTRACTPRODUCTDELFREQ_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductDelFreq po, long sysUserID) throws Exception
	{
		// The key is fetched first and bound as parameter 1, so bind continues at 2.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTDELFREQ");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductDelFreq po, long sysUserID) throws Exception
	{
		// bind sets parameters 1 to 4 and returns 5, the position of the key in STORE's where
		// clause.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, ContractProductDelFreq po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractProductID());
		stmt.setInt(index++, po.getDeliveryFrequency());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductDelFreq po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported as NO_DATA_FOUND instead of leaving po unchanged.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * Reads by fixed position, matching both SELECT and LOAD.
	 */
	private static ContractProductDelFreq read(ResultSet rs, ContractProductDelFreq po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setContractProductID(rs.getLong(2));
		po.setDeliveryFrequency(rs.getInt(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
		return po;
	}

	@Override
	public List<ContractProductDelFreq> getContractProductFrequencyList(long contractProductID) throws ServerArchipelException
	{
		List<ContractProductDelFreq> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sorted by frequency, so the list comes back in ascending order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where CONTRACTPRODUCT_ID = ? order by DELIVERYFREQUENCY");
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractProductDelFreq()));
		}
		catch ( SQLException e )
		{
			// If handle returns instead of throwing, the frequencies read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<RSContractProdComplDelFreqDTO> getAllRSContractProdComplDelFreqForRA(List<Long> contractProductIDs) throws ServerArchipelException
	{
		List<RSContractProdComplDelFreqDTO> list = new ArrayList<>();
		// A null or empty list returns at once without a query, which also avoids an empty in ()
		// list.
		if ( contractProductIDs == null || contractProductIDs.isEmpty() )
			return list;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// One ? is needed per id, since the loop below binds exactly size() values starting at
			// 1; rows come back grouped by contract product and sorted by frequency within each.
			stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCT_ID, DELIVERYFREQUENCY from CONTRACTPRODUCTDELFREQ where CONTRACTPRODUCT_ID in "
					+ addMarksInSQLStatement(contractProductIDs.size()) + " order by CONTRACTPRODUCT_ID, DELIVERYFREQUENCY");
			int index = 1;
			for ( Long id : contractProductIDs )
				stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				RSContractProdComplDelFreqDTO dto = new RSContractProdComplDelFreqDTO();
				// The DTO's id field receives the contract product id, not a row id.
				dto.setRsContractProdDtoID(rs.getLong(1));
				dto.setDeliveryFrequency(rs.getInt(2));
				list.add(dto);
			}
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
}
