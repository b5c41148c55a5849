/*
 * Maps season types to SEASONTYPE rows, with their descriptions kept through the helper in
 * SEASONTYPE_DESC, which is set up after injection. create and store bind code, user, current time
 * and id in one order, then rewrite the descriptions. loadInfo reads the same columns back, then
 * the descriptions. The class also maps selection properties to columns and tells whether any
 * customer's product line row uses a season type.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.customer.SeasonType;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The season types (SEASONTYPE, descriptions in SEASONTYPE_DESC) that group the seasons a product line is rented in. */
@Repository
public class PDSeasonType extends PersistenceDelegate<SeasonType> implements IPDSeasonType
{
	/**
	 * Shared by CREATE and LOAD, so the insert's values and the load's columns stay in the order
	 * bind and loadInfo use.
	 */
	private static final String COLUMNS = "CODE, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDSeasonType(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into SEASONTYPE (" + COLUMNS + ", SEASONTYPE_ID) values (" + getParams(4) + ")";
		LOAD = "select " + COLUMNS + " from SEASONTYPE where SEASONTYPE_ID = ?";
		STORE = "update SEASONTYPE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SEASONTYPE_ID = ?";
		REMOVE = "delete from SEASONTYPE where SEASONTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SEASONTYPE where SEASONTYPE_ID = ? for update";
		TABLENAME = "SEASONTYPE";
		TABLENAME_ID = "SEASONTYPE_ID";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("SEASONTYPE_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, SeasonType po, long sysUserID) throws Exception
	{
		// The id must be set first: bind writes it as the last parameter, and the descriptions are
		// keyed by it.
		po.setID(getTableNextID(Transaction.getConnection(), "SEASONTYPE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SeasonType po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// A season type with no row fails here, before its descriptions are touched.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, SeasonType po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, po.getCode());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Index 4 holds the id, which is both the insert's last column and the update's where
		// clause.
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SeasonType po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			po.setCode(rs.getString(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	/** The columns of the properties the season types are selected by: code and active. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		if ( "code".equals(property) )
			return "CODE";
		if ( "active".equals(property) )
			return "ACTIVE";
		// Any other property has no column and gives null.
		return null;
	}

	/** Whether a customer's product line is rented by seasons of the type. */
	@Override
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException
	{
		// Counts every product line row that names the type; one is enough for true.
		return GarmentJdbc.queryLong("select count(*) from PRODUCTLISTPERCUSTOMER where SEASONTYPE_ID = ?", seasonTypeID) > 0;
	}
}
