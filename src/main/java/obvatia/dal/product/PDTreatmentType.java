/*
 * Loads TreatmentType objects from TREATMENTTYPE and lists the active ones; only LOAD is set, so
 * this delegate only reads. The list method returns id-only objects ordered by code, and loadInfo
 * fills them in.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The treatment types of cleanroom batches (TREATMENTTYPE). */
@Repository
public class PDTreatmentType extends PersistenceDelegate<TreatmentType> implements IPDTreatmentType
{
	public PDTreatmentType()
	{
		LOAD = "select CODE, DESCRIPTION, COLOR, ACTIVE, CHARACTERISTICSTEMPLATE, SYSTEMUSER_ID, TIMESTAMP from TREATMENTTYPE where TREATMENTTYPE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentType tt) throws Exception
	{
		stmt.setLong(1, tt.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported as a no-data-found SQLException.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			tt.setCode(rs.getString(1));
			tt.setDescription(rs.getString(2));
			tt.setColor(rs.getInt(3));
			// Only "N" marks a type inactive, so a null ACTIVE loads as active even though
			// getAllActiveTreatmentTypes lists only 'Y' rows.
			tt.setActive(!"N".equals(rs.getString(4)));
			tt.setCharacteristicsTemplate(rs.getString(5));
			tt.setSystemUserID(rs.getLong(6));
			tt.setTimestamp(rs.getTimestamp(7));
		}
	}

	@Override
	public List<TreatmentType> getAllActiveTreatmentTypes() throws ServerArchipelException, SQLException
	{
		// Database errors are not handled here; they propagate after the finally block has closed
		// the result set and statement.
		List<TreatmentType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select TREATMENTTYPE_ID from TREATMENTTYPE where ACTIVE = 'Y' order by CODE");
			rs = stmt.executeQuery();
			// Each entry holds only its id; callers load the rest through loadInfo.
			while ( rs.next() )
				result.add(new TreatmentType(rs.getLong(1)));
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
