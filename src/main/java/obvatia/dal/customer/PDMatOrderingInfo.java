/*
 * Inserts and deletes MATORDERINGINFO rows, which hold only an id, a user and a timestamp. No load
 * or update statement is set here.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.MatOrderingInfo;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

/** Persistence of how customers order their mats (table MATORDERINGINFO), written when a mat product line is added. */
@Repository
public class PDMatOrderingInfo extends PersistenceDelegate<MatOrderingInfo> implements IPDMatOrderingInfo
{
	public PDMatOrderingInfo()
	{
		CREATE = "insert into MATORDERINGINFO (SYSTEMUSER_ID, TIMESTAMP, MATORDERINGINFO_ID) values (" + getParams(3) + ")";
		REMOVE = "delete from MATORDERINGINFO where MATORDERINGINFO_ID = ?";
		TABLENAME = "MATORDERINGINFO";
		TABLENAME_ID = "MATORDERINGINFO_ID";
	}

	@Override
	public long create(PreparedStatement stmt, MatOrderingInfo po, long sysUserID) throws Exception
	{
		// The next table id is stored on the object before binding, because it fills the last
		// placeholder and is also the return value.
		po.setID(getTableNextID(Transaction.getConnection(), "MATORDERINGINFO"));
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		stmt.executeUpdate();
		return po.getID();
	}
}
