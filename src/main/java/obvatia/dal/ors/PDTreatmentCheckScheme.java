/*
 * Maps treatment check schemes to TREATMENTCHECKSCHEME rows, which hold only the id, user and
 * timestamp. Their descriptions go to TREATMENTCHECKSCHEME_DESC through the injected
 * DescriptionObjectPDHelper, which initialize points at that table after construction. create,
 * store and loadInfo each handle the scheme row first and its descriptions after it. Before a
 * scheme row is removed, actionsBeforeRemovePO deletes its description rows.
 */
package obvatia.dal.ors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence delegate for TreatmentCheckScheme (TREATMENTCHECKSCHEME, descriptions in TREATMENTCHECKSCHEME_DESC). */
@Repository
public class PDTreatmentCheckScheme extends PersistenceDelegate<TreatmentCheckScheme> implements IPDTreatmentCheckScheme
{
	/**
	 * The helper for the description table, set up for TREATMENTCHECKSCHEME_DESC in initialize.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDTreatmentCheckScheme(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into TREATMENTCHECKSCHEME (TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update TREATMENTCHECKSCHEME set SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEME_ID = ?";
		LOAD = "select TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ?";
		REMOVE = "delete from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ? for update";
		TABLENAME = "TREATMENTCHECKSCHEME";
		TABLENAME_ID = "TREATMENTCHECKSCHEME_ID";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("TREATMENTCHECKSCHEME_DESC");
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws obvatia.exceptions.ServerArchipelException
	{
		// Description rows keyed by the scheme id are deleted first, so none remain for a removed
		// scheme.
		removeRecords("TREATMENTCHECKSCHEME_DESC", "TREATMENTCHECKSCHEME_ID", id);
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentCheckScheme scheme, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTCHECKSCHEME");
		scheme.setID(id);
		stmt.setLong(1, id);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// Descriptions are written only after the scheme row exists, under the same id, with short
		// and long descriptions passed separately.
		pdDescriptionObject.storeDescriptions(id, sysUserID, scheme.getAllDescriptions(), scheme.getAllLongDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentCheckScheme scheme, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, scheme.getID());
		// No updated row means the scheme no longer exists; the exception comes before
		// storeDescriptions, so the descriptions are then left untouched.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(scheme.getID(), sysUserID, scheme.getAllDescriptions(), scheme.getAllLongDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentCheckScheme scheme) throws Exception
	{
		stmt.setLong(1, scheme.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id that is already known, so reading starts at column 2.
			scheme.setSystemUserID(rs.getLong(2));
			scheme.setTimestamp(rs.getTimestamp(3));
		}
		// Descriptions are loaded after the result set is closed; index 0 goes to the descriptions
		// and index 1 to the long descriptions.
		ArrayList<ArrayList<DescriptionObject>> descriptions = pdDescriptionObject.loadCodesAndDescriptions(scheme.getID());
		scheme.setAllDescriptions(descriptions.get(0));
		scheme.setAllLongDescriptions(descriptions.get(1));
	}
}
