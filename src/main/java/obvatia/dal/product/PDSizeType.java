/*
 * Maps SizeType objects to the SIZETYPE table, with short and long descriptions through the helper
 * bound to SIZETYPE_DESC. create and store share bindFields, which returns the next free parameter
 * index so each caller can put the id where its statement needs it. loadInfo reads the row and
 * then the descriptions, and getSizeTypeCodeForProduct joins a product to its size type. The
 * static property-to-column mapping is used for selections on size type properties.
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
import obvatia.bl.product.SizeType;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for SizeType (SIZETYPE, descriptions in SIZETYPE_DESC). */
@Repository
public final class PDSizeType extends PersistenceDelegate<SizeType> implements IPDSizeType
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDSizeType(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into SIZETYPE (SIZETYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update SIZETYPE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZETYPE_ID = ?";
		LOAD = "select SIZETYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from SIZETYPE where SIZETYPE_ID = ?";
		REMOVE = "delete from SIZETYPE where SIZETYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SIZETYPE where SIZETYPE_ID = ? for update";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("SIZETYPE_DESC");
	}

	/** The column of a size type property, for selections on it. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		// Both spellings of the id property map to the key column; any other name than these and
		// "code" throws IllegalArgumentException.
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "SIZETYPE.SIZETYPE_ID";
		else if ( "code".equals(propertyName) )
			return "SIZETYPE.CODE";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		return getDBColumnByPropertyName(property);
	}

	@Override
	public long create(PreparedStatement stmt, SizeType sizeType, long sysUserID) throws Exception
	{
		// The id is set on the object before the insert and bound in position 1, so the fields
		// start at 2.
		long id = getTableNextID(Transaction.getConnection(), "SIZETYPE");
		sizeType.setID(id);
		stmt.setLong(1, id);
		// Binds positions 2 to 4; the returned index is not needed here.
		bindFields(stmt, sizeType, sysUserID, 2);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(id, sysUserID, sizeType.getAllDescriptions(), sizeType.getAllLongDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SizeType sizeType, long sysUserID) throws Exception
	{
		// Starting at 1 the fields take positions 1 to 3 and the returned 4 is where the id goes,
		// matching the where clause.
		int index = bindFields(stmt, sizeType, sysUserID, 1);
		stmt.setLong(index, sizeType.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(sizeType.getID(), sysUserID, sizeType.getAllDescriptions(), sizeType.getAllLongDescriptions());
	}

	/**
	 * Binds code, user and the current time from the given index and returns the index after the
	 * last one bound.
	 */
	private static int bindFields(PreparedStatement stmt, SizeType sizeType, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, sizeType.getCode());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SizeType sizeType) throws Exception
	{
		stmt.setLong(1, sizeType.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported as a no-data-found SQLException.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id, already known, so reading starts at 2.
			int index = 2;
			sizeType.setCode(rs.getString(index++));
			sizeType.setSystemUserID(rs.getLong(index++));
			sizeType.setTimestamp(rs.getTimestamp(index++));
		}
		// Index 0 holds the short descriptions and index 1 the long ones.
		ArrayList<ArrayList<DescriptionObject>> descriptions = pdDescriptionObject.loadCodesAndDescriptions(sizeType.getID());
		sizeType.setAllDescriptions(descriptions.get(0));
		sizeType.setAllLongDescriptions(descriptions.get(1));
	}

	@Override
	public String getSizeTypeCodeForProduct(long productID) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select ST.CODE from PRODUCT P, SIZETYPE ST where ST.SIZETYPE_ID = P.SIZETYPE_ID and P.PRODUCT_ID = ?"))
		{
			stmt.setLong(1, productID);
			try (ResultSet rs = stmt.executeQuery())
			{
				// Null if the product does not exist or has no matching size type.
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
}
