/*
 * Creates, stores and loads modification rows and keeps their descriptions through a helper bound
 * to MODIFICATION_DESC, writing them after each create or store. getGroupByProductAndSeq turns a
 * product's group sequence number into a group id, then reads the group code and loads its
 * modifications. That last step goes through select, which also serves the full RA list and loads
 * the descriptions of each modification it reads.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The modifications of garments (MODIFICATION, descriptions in MODIFICATION_DESC), each in a
 * modification group; a product has its groups in sequence (PRODUCTMODIFICATIONGROUP).
 */
@Repository
public class PDModification extends PersistenceDelegate<Modification> implements IPDModification
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDModification(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into MODIFICATION (MODIFICATION_ID, STOCKWITHSTANDARDSIZE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select STOCKWITHSTANDARDSIZE, SYSTEMUSER_ID, TIMESTAMP from MODIFICATION where MODIFICATION_ID = ?";
		STORE = "update MODIFICATION set STOCKWITHSTANDARDSIZE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATION_ID = ?";
		REMOVE = "delete from MODIFICATION where MODIFICATION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MODIFICATION where MODIFICATION_ID = ? for update";
		// The id comes first, then STOCKWITHSTANDARDSIZE. readDataIntoObject starts after the id.
		TABLE_FIELDS = "MODIFICATION_ID, STOCKWITHSTANDARDSIZE";
	}

	/** Reads the fields after MODIFICATION_ID, which the callers read themselves. */
	@Override
	public int readDataIntoObject(ResultSet rs, Modification po, int idx) throws SQLException
	{
		// Only "Y" is true, so null or "N" is false. The returned index points to the column after
		// this one, for example 3 when called with 2.
		po.setStockWithStandardSize("Y".equals(rs.getString(idx++)));
		return idx;
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("MODIFICATION_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Modification po, long sysUserID) throws Exception
	{
		// The id is taken before the insert and set on po only after executeUpdate succeeds.
		long id = getTableNextID(Transaction.getConnection(), "MODIFICATION");
		stmt.setLong(1, id);
		stmt.setString(2, po.isStockWithStandardSize() ? "Y" : "N");
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Modification po, long sysUserID) throws Exception
	{
		stmt.setString(1, po.isStockWithStandardSize() ? "Y" : "N");
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getID());
		// A count of zero means no row had this id. It is raised with the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Modification po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// LOAD does not select the id, so the columns start at 1 with STOCKWITHSTANDARDSIZE.
			po.setStockWithStandardSize("Y".equals(rs.getString(1)));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	protected void actionsAfterCreatePO(Modification po) throws ServerArchipelException
	{
		storeDescriptions(po);
	}

	@Override
	protected void actionsAfterStorePO(Modification po) throws ServerArchipelException
	{
		storeDescriptions(po);
	}

	private void storeDescriptions(Modification po) throws ServerArchipelException
	{
		try
		{
			pdDescriptionObject.storeDescriptions(po.getID(), getSysUserID(), po.getAllDescriptions());
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The group at the sequence number of the product's groups, with its modifications; null when there is none. */
	@Override
	public ModificationGroup getGroupByProductAndSeq(long productID, int sequenceNumber) throws ServerArchipelException
	{
		long groupID = GarmentJdbc.queryLong("select MODIFICATIONGROUP_ID from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? and SEQUENCENUMBER = ?",
				productID, sequenceNumber);
		// An id of zero or less is taken to mean the product has no group at this sequence number.
		if (groupID <= 0)
			return null;
		ModificationGroup group = new ModificationGroup(groupID);
		// Reading the code as a list and taking the first element gives a null code when the group
		// row is missing, instead of an error.
		group.setCode(GarmentJdbc.queryList("select CODE from MODIFICATIONGROUP where MODIFICATIONGROUP_ID = ?", rs -> rs.getString(1), groupID)
				.stream().findFirst().orElse(null));
		// The filter uses the group id column of MODIFICATION, bound as the only parameter.
		group.setModifications(new ArrayList<>(select(" where M.MODIFICATIONGROUP_ID = ?", groupID)));
		return group;
	}

	@Override
	public List<Modification> getAllModificatiosForRA() throws ServerArchipelException
	{
		return select("");
	}

	private List<Modification> select(String where, Object... params) throws ServerArchipelException
	{
		// The where text goes between the table alias and the order by, so it must begin with a
		// space. An empty string returns every modification, ordered by id.
		List<Modification> modifications = GarmentJdbc.queryList("select M.MODIFICATION_ID, M.STOCKWITHSTANDARDSIZE, M.SYSTEMUSER_ID, M.TIMESTAMP from MODIFICATION M"
				+ where + " order by M.MODIFICATION_ID", rs -> {
					Modification m = new Modification(rs.getLong(1));
					m.setStockWithStandardSize("Y".equals(rs.getString(2)));
					m.setSystemUserID(rs.getLong(3));
					m.setTimestamp(rs.getTimestamp(4));
					return m;
				}, params);
		try
		{
			// This runs one description query per modification. If one fails, handle is called and
			// the list is still returned.
			for (Modification m : modifications)
				m.setAllDescriptions(pdDescriptionObject.loadDescriptions(m.getID()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return modifications;
	}
}
