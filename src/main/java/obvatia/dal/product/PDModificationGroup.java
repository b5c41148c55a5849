/*
 * Creates, stores and loads modification groups with their two optional repair types and an
 * unconfirmed flag. create and store share bind, which writes a missing repair type or an unset
 * flag as NULL or 'N'. read reverses this and serves both loadInfo and the RA list. Repair types
 * are carried only as id-only RepairType objects.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.RepairType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Groups of modifications (MODIFICATIONGROUP) with the repair types they are billed as. */
@Repository
public class PDModificationGroup extends PersistenceDelegate<ModificationGroup> implements IPDModificationGroup
{
	/**
	 * This order fixes read's indexes, 1 for the id through 7 for TIMESTAMP.
	 */
	private static final String COLUMNS = "MG.MODIFICATIONGROUP_ID, MG.CODE, MG.REPAIRTYPE_ID, MG.REPAIRTYPECOG_ID, MG.UNCONFIRMEDFLAG, MG.SYSTEMUSER_ID, MG.TIMESTAMP";

	public PDModificationGroup()
	{
		// CREATE takes the id first and the six fields bind fills from index 2. STORE ends with
		// the id at the index bind returns, which is 7.
		CREATE = "insert into MODIFICATIONGROUP (MODIFICATIONGROUP_ID, CODE, REPAIRTYPE_ID, REPAIRTYPECOG_ID, UNCONFIRMEDFLAG, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(7) + ")";
		LOAD = "select " + COLUMNS + " from MODIFICATIONGROUP MG where MG.MODIFICATIONGROUP_ID = ?";
		STORE = "update MODIFICATIONGROUP set CODE = ?, REPAIRTYPE_ID = ?, REPAIRTYPECOG_ID = ?, UNCONFIRMEDFLAG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATIONGROUP_ID = ?";
		REMOVE = "delete from MODIFICATIONGROUP where MODIFICATIONGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MODIFICATIONGROUP where MODIFICATIONGROUP_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ModificationGroup po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "MODIFICATIONGROUP");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ModificationGroup po, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, ModificationGroup po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getCode());
		// A missing repair type becomes 0, which setID writes as NULL.
		setID(stmt, idx++, po.getRepairType() != null ? po.getRepairType().getID() : 0);
		setID(stmt, idx++, po.getRepairTypeCOG() != null ? po.getRepairTypeCOG().getID() : 0);
		// A char of 0 means the flag is unset and is stored as 'N'. Any other char is stored as it
		// is, for example 'Y' as "Y".
		stmt.setString(idx++, String.valueOf(po.getUnconfirmedFlag() == 0 ? 'N' : po.getUnconfirmedFlag()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// Any id of zero or less is stored as a SQL NULL of type NUMERIC.
		if (id > 0)
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ModificationGroup po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	private static ModificationGroup read(ResultSet rs, ModificationGroup po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		long repairTypeID = rs.getLong(3);
		// getLong reads NULL as 0, so a missing repair type comes back as null. A present one
		// comes back as an id-only RepairType.
		po.setRepairType(repairTypeID > 0 ? new RepairType(repairTypeID) : null);
		long repairTypeCOGID = rs.getLong(4);
		po.setRepairTypeCOG(repairTypeCOGID > 0 ? new RepairType(repairTypeCOGID) : null);
		String flag = rs.getString(5);
		// A null or empty flag reads as 'N', the same default that bind writes. Otherwise only the
		// first character is kept.
		po.setUnconfirmedFlag(flag == null || flag.isEmpty() ? 'N' : flag.charAt(0));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
		return po;
	}

	@Override
	public List<ModificationGroup> getAllModificationGroupsForRA() throws ServerArchipelException
	{
		return GarmentJdbc.queryList("select " + COLUMNS + " from MODIFICATIONGROUP MG order by MG.CODE", rs -> read(rs, new ModificationGroup()));
	}
}
