/*
 * Keeps gain and loss reasons, each a code plus a Y/N gain flag, together with their descriptions.
 * The descriptions go through the injected DescriptionObjectPDHelper, which is bound to
 * GAINLOSTREASON_DESC once the bean is built. They are written after each insert or update of the
 * reason's row and read after each load.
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

import obvatia.bl.customer.GainLostReason;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The reasons customers are gained or lost (GAINLOSTREASON, descriptions in GAINLOSTREASON_DESC). */
@Repository
public class PDGainLostReason extends PersistenceDelegate<GainLostReason> implements IPDGainLostReason
{
	private static final String COLUMNS = "CODE, GAINREASON, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDGainLostReason(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// Five placeholders: the four COLUMNS, then the id, in the order bind sets them.
		CREATE = "insert into GAINLOSTREASON (" + COLUMNS + ", GAINLOSTREASON_ID) values (" + getParams(5) + ")";
		// LOAD selects no id, so loadInfo reads CODE from the first column.
		LOAD = "select " + COLUMNS + " from GAINLOSTREASON where GAINLOSTREASON_ID = ?";
		STORE = "update GAINLOSTREASON set CODE = ?, GAINREASON = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GAINLOSTREASON_ID = ?";
		REMOVE = "delete from GAINLOSTREASON where GAINLOSTREASON_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GAINLOSTREASON where GAINLOSTREASON_ID = ? for update";
		TABLENAME = "GAINLOSTREASON";
		TABLENAME_ID = "GAINLOSTREASON_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// This runs after construction and before any use, so the helper knows its table before
		// descriptions are stored or loaded.
		pdDescriptionObject.initialize("GAINLOSTREASON_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, GainLostReason po, long sysUserID) throws Exception
	{
		// The id must be set before bind, which writes it last, and before the descriptions, which
		// are stored under it.
		po.setID(getTableNextID(Transaction.getConnection(), "GAINLOSTREASON"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GainLostReason po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// When the row is gone, the exception is raised before any descriptions are written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, GainLostReason po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, po.getCode());
		// The flag is stored as Y or N. loadInfo turns anything other than Y, including NULL, back
		// into false.
		stmt.setString(i++, po.isGainReason() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GainLostReason po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			po.setCode(rs.getString(i++));
			po.setGainReason("Y".equals(rs.getString(i++)));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
		// The descriptions are fetched after the result set is closed, under the id that was
		// already set on the object.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	/** Every gain and loss reason with its descriptions, by code, as the mobile device lists them. */
	@Override
	public List<GainLostReason> getAllGainLostReasonCodesForPDA() throws ServerArchipelException
	{
		// One query fetches the ids, then there is one loadInfo call per reason, so n reasons cost
		// n further loads, each with its descriptions.
		List<GainLostReason> reasons = GarmentJdbc.queryList("select GAINLOSTREASON_ID from GAINLOSTREASON order by CODE", rs -> new GainLostReason(rs.getLong(1)));
		for ( GainLostReason reason : reasons)
			loadInfo(reason);
		return reasons;
	}
}
