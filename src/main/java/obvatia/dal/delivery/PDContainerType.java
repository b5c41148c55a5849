/*
 * Keeps container types as a bare CONTAINERTYPE row holding only the id, the writer and the time.
 * Their texts go through a DescriptionObjectPDHelper pointed at CONTAINERTYPE_DESC. loadInfo loads
 * the descriptions after the row, and the after-actions write them after each create or store,
 * keyed by the row's id.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerType;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** Persistence of container types (CONTAINERTYPE) with their descriptions (CONTAINERTYPE_DESC). */
@Repository
public class PDContainerType extends PersistenceDelegate<ContainerType> implements IPDContainerType
{
	/**
	 * Helper for the description table; initialize gives it its table name.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContainerType(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into CONTAINERTYPE (CONTAINERTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update CONTAINERTYPE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERTYPE_ID = ?";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from CONTAINERTYPE where CONTAINERTYPE_ID = ?";
		REMOVE = "delete from CONTAINERTYPE where CONTAINERTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTAINERTYPE where CONTAINERTYPE_ID = ? for update";
	}

	/**
	 * Runs once the bean is built, naming the description table the helper works on.
	 */
	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("CONTAINERTYPE_DESC");
	}

	/**
	 * Unlike the other delegates, it sets the new id on the object; storeDescriptions reads that
	 * id in actionsAfterCreatePO to key the descriptions.
	 */
	@Override
	public long create(PreparedStatement stmt, ContainerType po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERTYPE");
		stmt.setLong(1, id);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContainerType po, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Reads the writer and time, then replaces the descriptions with those the helper loads for
	 * the id. A missing row raises NO_DATA_FOUND before any description is read.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContainerType po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	/**
	 * The base actions run first, then the descriptions are written under the type's id.
	 */
	@Override
	protected void actionsAfterCreatePO(ContainerType po) throws ServerArchipelException
	{
		super.actionsAfterCreatePO(po);
		storeDescriptions(po);
	}

	@Override
	protected void actionsAfterStorePO(ContainerType po) throws ServerArchipelException
	{
		super.actionsAfterStorePO(po);
		storeDescriptions(po);
	}

	/**
	 * SQL errors from the helper go to the exception handler instead of leaving as an
	 * SQLException.
	 */
	private void storeDescriptions(ContainerType po) throws ServerArchipelException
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
}
