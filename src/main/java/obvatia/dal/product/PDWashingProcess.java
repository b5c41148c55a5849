/*
 * Maps WashingProcess objects to the WASHINGPROCESS table, with short and long descriptions
 * through the helper bound to WASHINGPROCESS_DESC. create and store share bindFields, which
 * returns the next parameter index so create can bind the id first and store can bind it last.
 * Descriptions are written after the row in create and store, and read after the row in loadInfo.
 * The static property-to-column mapping is used for selections on washing process properties.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence delegate for WashingProcess (WASHINGPROCESS, descriptions in WASHINGPROCESS_DESC). */
@Repository
public final class PDWashingProcess extends PersistenceDelegate<WashingProcess> implements IPDWashingProcess
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDWashingProcess(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, SORTCODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update WASHINGPROCESS set CODE = ?, SORTCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WASHINGPROCESS_ID = ?";
		LOAD = "select WASHINGPROCESS_ID, CODE, SORTCODE, SYSTEMUSER_ID, TIMESTAMP from WASHINGPROCESS where WASHINGPROCESS_ID = ?";
		REMOVE = "delete from WASHINGPROCESS where WASHINGPROCESS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WASHINGPROCESS where WASHINGPROCESS_ID = ? for update";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("WASHINGPROCESS_DESC");
	}

	/** The column of a washing process property, for selections on it. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		// Both spellings of the id property map to the key column; any name other than these,
		// "code" and "sortCode" throws IllegalArgumentException.
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "WASHINGPROCESS.WASHINGPROCESS_ID";
		else if ( "code".equals(propertyName) )
			return "WASHINGPROCESS.CODE";
		else if ( "sortCode".equals(propertyName) )
			return "WASHINGPROCESS.SORTCODE";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		return getDBColumnByPropertyName(property);
	}

	@Override
	public long create(PreparedStatement stmt, WashingProcess washingProcess, long sysUserID) throws Exception
	{
		// The id is set on the object before the insert and bound in position 1, so the fields
		// start at 2.
		long id = getTableNextID(Transaction.getConnection(), "WASHINGPROCESS");
		washingProcess.setID(id);
		stmt.setLong(1, id);
		bindFields(stmt, washingProcess, sysUserID, 2);
		stmt.executeUpdate();
		// Descriptions are written only after the row exists, under the new id.
		pdDescriptionObject.storeDescriptions(id, sysUserID, washingProcess.getAllDescriptions(), washingProcess.getAllLongDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WashingProcess washingProcess, long sysUserID) throws Exception
	{
		// Starting at 1, the fields take positions 1 to 4 and the returned 5 is where the id goes,
		// matching the where clause.
		int index = bindFields(stmt, washingProcess, sysUserID, 1);
		stmt.setLong(index, washingProcess.getID());
		// Zero updated rows means the id does not exist and is reported as no-data-found;
		// descriptions are then not written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(washingProcess.getID(), sysUserID, washingProcess.getAllDescriptions(), washingProcess.getAllLongDescriptions());
	}

	/**
	 * Binds code, sort code, user and the current time from the given index and returns the index
	 * after the last one bound.
	 */
	private static int bindFields(PreparedStatement stmt, WashingProcess washingProcess, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, washingProcess.getCode());
		stmt.setString(index++, washingProcess.getSortCode());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WashingProcess washingProcess) throws Exception
	{
		stmt.setLong(1, washingProcess.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported as a no-data-found SQLException before any field is set.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 of LOAD is the id, already known, so reading starts at 2.
			int index = 2;
			washingProcess.setCode(rs.getString(index++));
			washingProcess.setSortCode(rs.getString(index++));
			washingProcess.setSystemUserID(rs.getLong(index++));
			washingProcess.setTimestamp(rs.getTimestamp(index++));
		}
		// Index 0 holds the short descriptions and index 1 the long ones.
		ArrayList<ArrayList<DescriptionObject>> descriptions = pdDescriptionObject.loadCodesAndDescriptions(washingProcess.getID());
		washingProcess.setAllDescriptions(descriptions.get(0));
		washingProcess.setAllLongDescriptions(descriptions.get(1));
	}
}
