/*
 * Maps alternatives of pack contents lines to PACKCONTENTSALTERNATIVE rows as children of a pack
 * product, with PDPOChild as the base class. The constructor hands the insert, update and delete
 * statements to that base. create and store share bindFields, which binds the five value columns
 * starting at a given index, and getParentID derives the pack id from an alternative. loadAll
 * reads every alternative of one pack through a join with PACKCONTENTS.
 */
package obvatia.dal.ors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The alternatives of the contents lines of a pack (PACKCONTENTSALTERNATIVE); their parent is the
 * pack product, whose contents lines (PACKCONTENTS.PACK_ID) they belong to.
 */
@Repository
public class PDPackContentsAlternative extends PDPOChild<PackContentsAlternative>
{
	public PDPackContentsAlternative()
	{
		super("insert into PACKCONTENTSALTERNATIVE (PACKCONTENTSALTERNATIVE_ID, PACKCONTENTS_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update PACKCONTENTSALTERNATIVE set PACKCONTENTS_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKCONTENTSALTERNATIVE_ID = ?",
				"delete from PACKCONTENTSALTERNATIVE where PACKCONTENTSALTERNATIVE_ID = ?");
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// The parent is reached through the contents line's pack; the result is -1 when the
		// contents line or its pack is missing.
		PackContents packContents = ((PackContentsAlternative) po).getPackContents();
		return packContents != null && packContents.getPack() != null ? packContents.getPack().getID() : -1;
	}

	@Override
	public long create(PreparedStatement stmt, PackContentsAlternative alternative, long sysUserID) throws Exception
	{
		// Placeholder 1 of the insert is the id, so the fields start at 2.
		long id = getTableNextID(Transaction.getConnection(), "PACKCONTENTSALTERNATIVE");
		alternative.setID(id);
		stmt.setLong(1, id);
		bindFields(stmt, alternative, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackContentsAlternative alternative, long sysUserID) throws Exception
	{
		// The update lists the fields first and the id last: bindFields from 1 binds placeholders
		// 1 to 5 and returns 6, where the id goes.
		int index = bindFields(stmt, alternative, sysUserID, 1);
		stmt.setLong(index, alternative.getID());
		stmt.executeUpdate();
	}

	private static int bindFields(PreparedStatement stmt, PackContentsAlternative alternative, long sysUserID, int index) throws Exception
	{
		// The contents line and the product must be set, since a null one ends in a
		// NullPointerException. Only the size definition may be missing, and it is then stored as
		// NULL.
		stmt.setLong(index++, alternative.getPackContents().getID());
		stmt.setLong(index++, alternative.getProduct().getID());
		if ( alternative.getSizeDefinition() != null )
			stmt.setLong(index++, alternative.getSizeDefinition().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Returns the next free index, one past the timestamp.
		return index;
	}

	/** The alternatives of all contents lines of the pack product. */
	@Override
	public ArrayList<PackContentsAlternative> loadAll(long packID) throws ServerArchipelException
	{
		ArrayList<PackContentsAlternative> all = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The join with PACKCONTENTS selects the alternatives of every contents line of the
			// pack, ordered by alternative id.
			stmt = Transaction.getConnection().prepareStatement("select PCA.PACKCONTENTSALTERNATIVE_ID, PCA.PACKCONTENTS_ID, PCA.PRODUCT_ID, PCA.SIZEDEFINITION_ID, "
					+ " PCA.SYSTEMUSER_ID, PCA.TIMESTAMP from PACKCONTENTSALTERNATIVE PCA, PACKCONTENTS PC "
					+ " where PCA.PACKCONTENTS_ID = PC.PACKCONTENTS_ID and PC.PACK_ID = ? order by PCA.PACKCONTENTSALTERNATIVE_ID");
			stmt.setLong(1, packID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				PackContentsAlternative alternative = new PackContentsAlternative(rs.getLong(1));
				// The contents line holds only its own id and the pack id the query was called
				// with.
				PackContents packContents = new PackContents(rs.getLong(2));
				packContents.setPack(new Product(packID));
				alternative.setPackContents(packContents);
				alternative.setProduct(new Product(rs.getLong(3)));
				long sizeID = rs.getLong(4);
				alternative.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeID));
				alternative.setSystemUserID(rs.getLong(5));
				alternative.setTimestamp(rs.getTimestamp(6));
				all.add(alternative);
			}
		}
		catch ( Exception e)
		{
			// Errors go to the server exception handler; when it returns, the list built so far is
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return all;
	}
}
