/*
 * Finds a pack in PACKCONTENTS that lists a product as contents, and returns the pack id, or null
 * when there is none.
 */
package obvatia.dal.ors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The OR pack products and the packs they are contents of (PACKCONTENTS). */
@Repository
public class PDProductORPack implements IPDProductORPack
{
	@Override
	public Long isORPackContents(long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// min returns one row even when no row matches, with a null value in that case; when
			// several packs list the product, the lowest pack id is returned.
			stmt = Transaction.getConnection().prepareStatement("select min(PACK_ID) from PACKCONTENTS where PRODUCT_ID = ?");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if ( rs.next() )
			{
				long packID = rs.getLong(1);
				if ( !rs.wasNull() )
					return packID;
			}
			// Reached when the min was null, which means no pack lists the product.
			return null;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
