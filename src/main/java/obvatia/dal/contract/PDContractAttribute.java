/*
 * Maps contract attributes to and from the CONTRACTATTRIBUTE table and lists the internal names of
 * a contract's pricing attributes. The constructor supplies the SQL texts used by the inherited
 * persistence flow. create takes a new ID from the table's next-ID lookup. create and store then
 * share one binder whose parameter order fits both the insert and the update, with the ID last.
 * loadInfo fills the object from the LOAD row, skipping the ID column.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractAttribute;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The contract attributes compliancy can be kept for (CONTRACTATTRIBUTE): internal name, group and sequence number. */
@Repository
public class PDContractAttribute extends PersistenceDelegate<ContractAttribute> implements IPDContractAttribute
{
	/** The compliancy group of the pricing attributes. */
	private static final int PRICING_GROUP = 11;

	public PDContractAttribute()
	{
		CREATE = "insert into CONTRACTATTRIBUTE (INTERNALNAME, GROUPNUMBER, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP, CONTRACTATTRIBUTE_ID) values (" + getParams(6) + ")";
		LOAD = "select CONTRACTATTRIBUTE_ID, INTERNALNAME, GROUPNUMBER, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ?";
		STORE = "update CONTRACTATTRIBUTE set INTERNALNAME = ?, GROUPNUMBER = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTATTRIBUTE_ID = ?";
		REMOVE = "delete from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ? for update";
		TABLENAME = "CONTRACTATTRIBUTE";
		TABLENAME_ID = "CONTRACTATTRIBUTE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractAttribute attribute, long sysUserID) throws Exception
	{
		// Set first because bind writes the ID into the sixth placeholder, which is
		// CONTRACTATTRIBUTE_ID in the insert.
		attribute.setID(getTableNextID(Transaction.getConnection(), "CONTRACTATTRIBUTE"));
		bind(stmt, attribute, sysUserID);
		stmt.executeUpdate();
		return attribute.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractAttribute attribute, long sysUserID) throws Exception
	{
		bind(stmt, attribute, sysUserID);
		// No updated row means the ID is not in the table. The SQLException carries NO_DATA_FOUND
		// as its vendor code so callers can tell this case apart.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractAttribute attribute, long sysUserID) throws SQLException
	{
		// Same order as the CREATE columns and the STORE set list, so the trailing ID lands in the
		// insert's ID column or in the update's where clause. The timestamp is stamped with the
		// current time on every write.
		int i = 1;
		stmt.setString(i++, attribute.getInternalName());
		stmt.setInt(i++, attribute.getGroupNumber());
		stmt.setInt(i++, attribute.getSequenceNumber());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, attribute.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractAttribute attribute) throws Exception
	{
		stmt.setLong(1, attribute.getID());
		try (ResultSet rs = reload(stmt, attribute))
		{
			// Starts at column 2 because column 1 of LOAD is the ID, which the caller has already
			// set.
			attribute.setInternalName(rs.getString(2));
			attribute.setGroupNumber(rs.getInt(3));
			attribute.setSequenceNumber(rs.getInt(4));
			attribute.setSystemUserID(rs.getLong(5));
			attribute.setTimestamp(rs.getTimestamp(6));
		}
	}

	/** The internal names of the contract's compliancy attributes in the pricing group, by sequence number. */
	@Override
	public List<String> getContractAttributesForPricing(long contractID) throws ServerArchipelException
	{
		// Only attributes linked to the contract through COMPLIANCYGROUPATTRIBUTES and in group 11
		// qualify. For example, pricing attributes with sequence numbers 3 and 1 come back in the
		// order 1, 3.
		return GarmentJdbc.queryList("select CA.INTERNALNAME from CONTRACTATTRIBUTE CA join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID "
				+ "where CGA.CONTRACT_ID = ? and CA.GROUPNUMBER = ? order by CA.SEQUENCENUMBER", rs -> rs.getString(1), contractID, PRICING_GROUP);
	}
}
