/*
 * Loads a stay from STAY by its ID, with its descriptions from STAY_DESC through
 * DescriptionObjectPDHelper, and looks up a stay's ID from its stay type and number. The helper is
 * bound to STAY_DESC in initialize after construction, before it serves loadDescriptions.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.garment.Stay;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of stays (table STAY: per stay type the numbered places a garment can be), with their descriptions (STAY_DESC). */
@Repository
public class PDStay extends PersistenceDelegate<Stay> implements IPDStay
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDStay(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// LOAD takes one parameter, the stay ID, which loadInfo binds.
		LOAD = "select STAYNR from STAY where STAY_ID = ?";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("STAY_DESC");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Stay po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing stay is raised as an SQLException carrying NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setStayNr(rs.getInt(1));
		}
		// Descriptions are read after the result set is closed.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	public long getStayID(int stayType, int stayNr) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select STAY_ID from STAY where STAYTYPE = ? and STAYNR = ?");
			stmt.setInt(1, stayType);
			stmt.setInt(2, stayNr);
			rs = stmt.executeQuery();
			// No stay of that type and number is raised the same way and passed to handle; -1 is
			// returned only when handle returns.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			return rs.getLong(1);
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
}
