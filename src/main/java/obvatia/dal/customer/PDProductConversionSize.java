/*
 * Reads and writes the rows that map a product conversion's source size to a destination size, and
 * picks the row that applies to a given size. The constructor sets the SQL that the base
 * persistence delegate runs, and create, store and loadInfo fill or read those statements.
 * getProductConversionSize prefers a row for the exact source size over a row whose source size
 * has the code star. getSizeToConvertTo builds on it and reduces the row to a destination size id.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The sizes a product conversion converts and the size each becomes (PRODUCTCONVERSIONSIZE); the size star stands for every size. */
@Repository
public class PDProductConversionSize extends PersistenceDelegate<ProductConversionSize> implements IPDProductConversionSize
{
	/**
	 * Column order shared by CREATE and LOAD; bind and loadInfo use these positions, so a change
	 * here must be made in all three places.
	 */
	private static final String COLUMNS = "PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Each statement lists PRODUCTCONVERSIONSIZE_ID last, so one bind method serves both the
	 * insert and the update.
	 */
	public PDProductConversionSize()
	{
		CREATE = "insert into PRODUCTCONVERSIONSIZE (" + COLUMNS + ", PRODUCTCONVERSIONSIZE_ID) values (" + getParams(6) + ")";
		LOAD = "select " + COLUMNS + " from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ?";
		STORE = "update PRODUCTCONVERSIONSIZE set PRODUCTCONVERSION_ID = ?, SOURCESIZEDEFINITION_ID = ?, DESTINATIONSIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSIONSIZE_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ? for update";
		TABLENAME = "PRODUCTCONVERSIONSIZE";
		TABLENAME_ID = "PRODUCTCONVERSIONSIZE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ProductConversionSize po, long sysUserID) throws Exception
	{
		// The id comes from the table's next id on the transaction's connection before binding,
		// because bind writes it into the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONSIZE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProductConversionSize po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// If no row is updated, the id does not exist, and this is reported as an SQLException
		// whose vendor code is NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds parameters 1 to 6 in COLUMNS order with the id last; a missing conversion or size
	 * definition is bound as SQL NULL, and the timestamp is always the current time.
	 */
	private static void bind(PreparedStatement stmt, ProductConversionSize po, long sysUserID) throws SQLException
	{
		int i = 1;
		if ( po.getProductConversion() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProductConversion().getID());
		if ( po.getSourceSizeDefinition() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getSourceSizeDefinition().getID());
		if ( po.getDestinationSizeDefinition() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getDestinationSizeDefinition().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConversionSize po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			long productConversionID = rs.getLong(i++);
			// wasNull after getLong tells a NULL column apart from a stored 0; only NULL gives a
			// null reference.
			po.setProductConversion(rs.wasNull() ? null : new ProductConversion(productConversionID));
			long sourceSizeDefinitionID = rs.getLong(i++);
			po.setSourceSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sourceSizeDefinitionID));
			long destinationSizeDefinitionID = rs.getLong(i++);
			po.setDestinationSizeDefinition(rs.wasNull() ? null : new SizeDefinition(destinationSizeDefinitionID));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The conversion's row for the source size, else its row for the size star; null when it converts no such size. */
	@Override
	public ProductConversionSize getProductConversionSize(long productConversionID, long sizeID) throws ServerArchipelException
	{
		// The order by ranks an exact source size as 0 and a star row as 1. For example, with rows
		// for size 12 and for star, asking for 12 puts the size-12 row first, while asking for 14
		// matches only the star row.
		long id = GarmentJdbc.queryLong("select PRODUCTCONVERSIONSIZE_ID from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSION_ID = ? and (SOURCESIZEDEFINITION_ID = ? "
				+ "or SOURCESIZEDEFINITION_ID in (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?)) order by case when SOURCESIZEDEFINITION_ID = ? then 0 else 1 end",
				productConversionID, sizeID, "*", sizeID);
		// A negative id from the query is taken to mean that no row matched.
		if ( id < 0 )
			return null;
		ProductConversionSize size = new ProductConversionSize(id);
		loadInfo(size);
		return size;
	}

	/** The size the conversion turns the source size into; -1 when it converts no such size (the wearer inventory does not change it). */
	@Override
	public long getSizeToConvertTo(long productConversionID, long sizeID, long wearerInventoryID) throws ServerArchipelException
	{
		ProductConversionSize size = getProductConversionSize(productConversionID, sizeID);
		// Both a missing row and a row with no destination size give -1.
		return size == null || size.getDestinationSizeDefinition() == null ? -1 : size.getDestinationSizeDefinition().getID();
	}
}
