/*
 * Stores finishing codes as rows with an ID and one code column, through the PersistenceDelegate
 * base and its SQL set in the constructor. The table keeps no user or timestamp, so sysUserID goes
 * unused in create and store.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.FinishingCode;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The finishing codes (FINISHINGCODE, the code in column FINISHINGCODE). */
@Repository
public class PDFinishingCode extends PersistenceDelegate<FinishingCode> implements IPDFinishingCode
{
	public PDFinishingCode()
	{
		// The code comes first and the ID second, the same order as in the update, so create and
		// store bind alike.
		CREATE = "insert into FINISHINGCODE (FINISHINGCODE, FINISHINGCODE_ID) values (?, ?)";
		LOAD = "select FINISHINGCODE_ID, FINISHINGCODE from FINISHINGCODE where FINISHINGCODE_ID = ?";
		STORE = "update FINISHINGCODE set FINISHINGCODE = ? where FINISHINGCODE_ID = ?";
		REMOVE = "delete from FINISHINGCODE where FINISHINGCODE_ID = ?";
		TABLENAME = "FINISHINGCODE";
		TABLENAME_ID = "FINISHINGCODE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, FinishingCode po, long sysUserID) throws Exception
	{
		// The ID is assigned before binding because it is parameter 2 of the insert.
		po.setID(getTableNextID(Transaction.getConnection(), "FINISHINGCODE"));
		stmt.setString(1, po.getCode());
		stmt.setLong(2, po.getID());
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FinishingCode po, long sysUserID) throws Exception
	{
		stmt.setString(1, po.getCode());
		stmt.setLong(2, po.getID());
		// No updated row is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FinishingCode po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			po.setID(rs.getLong(1));
			po.setCode(rs.getString(2));
		}
	}

	/** Criteria property code is the FINISHINGCODE column. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The match ignores case, so "Code" and "CODE" both map to the FINISHINGCODE column; other
		// properties go to the base mapping.
		return "code".equalsIgnoreCase(property) ? "FINISHINGCODE" : super.getDBColumnByProperty(property);
	}
}
