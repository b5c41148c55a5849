/*
 * Keeps the lines of a pack, each holding a product, an optional size, an optional finishing
 * method and an amount, as child rows under PACK_ID. create and store share bindFields. load reads
 * a pack's lines, optionally limited to one size, and is used by loadAll, by loadAllPackContents
 * (which returns nothing for pack type 0) and by the RA variant, which merges several packs.
 * Related objects are set as id-only instances.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The contents lines of a pack product (PACKCONTENTS); their parent is the pack (PACK_ID). */
@Repository
public class PDPackContents extends PDPOChild<PackContents> implements IPDPackContents
{
	/**
	 * The text ends just after the PACK_ID parameter so that load can append a size filter and the
	 * ordering.
	 */
	private static final String SELECT = "select PC.PACKCONTENTS_ID, PC.PRODUCT_ID, PC.SIZEDEFINITION_ID, PC.FINISHINGMETHOD_ID, PC.AMOUNT, "
			+ " PC.SYSTEMUSER_ID, PC.TIMESTAMP from PACKCONTENTS PC where PC.PACK_ID = ? ";

	public PDPackContents()
	{
		super("insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update PACKCONTENTS set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKCONTENTS_ID = ?",
				"delete from PACKCONTENTS where PACKCONTENTS_ID = ?");
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		Product pack = ((PackContents) po).getPack();
		// -1 marks a line that has no pack.
		return pack != null ? pack.getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long packID, PackContents contents, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "PACKCONTENTS");
		// The id and the pack are set on contents before the insert, so they are already set if
		// executeUpdate fails.
		contents.setID(id);
		contents.setPack(new Product(packID));
		stmt.setLong(1, id);
		stmt.setLong(2, packID);
		bindFields(stmt, contents, sysUserID, 3);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackContents contents, long sysUserID) throws Exception
	{
		int index = bindFields(stmt, contents, sysUserID, 1);
		stmt.setLong(index, contents.getID());
		stmt.executeUpdate();
	}

	private static int bindFields(PreparedStatement stmt, PackContents contents, long sysUserID, int index) throws Exception
	{
		// The product is required, since getProduct() is not checked for null. The size and
		// finishing method may be absent and are written as NULL.
		stmt.setLong(index++, contents.getProduct().getID());
		if ( contents.getSizeDefinition() != null )
			stmt.setLong(index++, contents.getSizeDefinition().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if ( contents.getFinishingMethod() != null )
			stmt.setLong(index++, contents.getFinishingMethod().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, contents.getAmount());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Returns the next index. Bound from 1 it returns 7, where store puts PACKCONTENTS_ID.
		return index;
	}

	@Override
	public ArrayList<PackContents> loadAll(long packID) throws ServerArchipelException
	{
		return load(packID, null);
	}

	/** Pack type 0 has no pack, so it has no contents. */
	@Override
	public ArrayList<PackContents> loadAllPackContents(long packID, SizeDefinition sizeDefinition, int packType) throws ServerArchipelException
	{
		if ( packType == 0 )
			return new ArrayList<>();
		return load(packID, sizeDefinition);
	}

	private ArrayList<PackContents> load(long packID, SizeDefinition sizeDefinition) throws ServerArchipelException
	{
		ArrayList<PackContents> all = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// With a size the query has two parameters, the pack id and then the size id. Without
			// one, only the pack id is bound.
			stmt = Transaction.getConnection().prepareStatement(SELECT
					+ (sizeDefinition != null ? " and PC.SIZEDEFINITION_ID = ? " : "") + " order by PC.PACKCONTENTS_ID");
			stmt.setLong(1, packID);
			if ( sizeDefinition != null )
				stmt.setLong(2, sizeDefinition.getID());
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				PackContents contents = new PackContents(rs.getLong(1));
				contents.setPack(new Product(packID));
				contents.setProduct(new Product(rs.getLong(2)));
				// getLong returns 0 for NULL, so wasNull is what tells a missing size or method
				// apart from id 0.
				long sizeID = rs.getLong(3);
				contents.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeID));
				long fmID = rs.getLong(4);
				contents.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(fmID));
				contents.setAmount(rs.getInt(5));
				contents.setSystemUserID(rs.getLong(6));
				contents.setTimestamp(rs.getTimestamp(7));
				all.add(contents);
			}
		}
		catch ( Exception e)
		{
			// Any failure, SQL or not, goes to handle. The finally block closes the result set and
			// statement in every case.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return all;
	}

	@Override
	public ArrayList<PackContents> loadUniqueItemServiceContentsForRA(java.util.List<Long> productIDs) throws ServerArchipelException
	{
		ArrayList<PackContents> all = new ArrayList<>();
		if ( productIDs == null )
			return all;
		// Each id is read as a pack id and null entries are skipped. The lines are added in list
		// order, with each pack's lines ordered by id.
		for ( Long packID : productIDs )
		{
			if ( packID != null )
				all.addAll(load(packID, null));
		}
		return all;
	}
}
