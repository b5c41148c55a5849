/*
 * Maps the replacement prices of a general price list between GeneralReplacementPrice objects and
 * the GENERALREPLACEMENTPRICE table, joining in product and size codes. The constructor sets the
 * inherited SQL strings. bind fills the insert and the update alike, because both list their nine
 * values in the same order with the id last, and read turns a SELECT row back into an object. The
 * private select serves both queries: it appends the caller's condition and any criteria condition
 * to SELECT, binds the caller's values first, and orders by product code, size code, start date
 * and id.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence of the replacement prices of a general price list by product, size and start date (table GENERALREPLACEMENTPRICE). */
@Repository
public class PDGeneralReplacementPrice extends PersistenceDelegate<GeneralReplacementPrice> implements IPDGeneralReplacementPrice
{
	/**
	 * Eleven columns, whose positions read depends on; the outer joins keep prices whose product
	 * or size is null or missing.
	 */
	private static final String SELECT = "select GP.GENERALREPLACEMENTPRICE_ID, GP.GENERALPRICELIST_ID, GP.PRODUCT_ID, P.CODE, GP.SIZEDEFINITION_ID, SD.CODE, "
			+ "GP.SIZEBILLINGGROUP_ID, GP.STARTDATE, GP.PRICE, GP.SYSTEMUSER_ID, GP.TIMESTAMP from GENERALREPLACEMENTPRICE GP "
			+ "left join PRODUCT P on P.PRODUCT_ID = GP.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = GP.SIZEDEFINITION_ID ";

	public PDGeneralReplacementPrice()
	{
		// Nine placeholders for nine columns, the id last as in STORE's where clause, so bind's
		// order suits both.
		CREATE = "insert into GENERALREPLACEMENTPRICE (GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, SIZEBILLINGGROUP_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "GENERALREPLACEMENTPRICE_ID) values (" + getParams(9) + ")";
		LOAD = SELECT + "where GP.GENERALREPLACEMENTPRICE_ID = ?";
		STORE = "update GENERALREPLACEMENTPRICE set GENERALPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SIZEBILLINGGROUP_ID = ?, STARTDATE = ?, PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALREPLACEMENTPRICE_ID = ?";
		REMOVE = "delete from GENERALREPLACEMENTPRICE where GENERALREPLACEMENTPRICE_ID = ?";
		// Locks the price row and returns its last change user and timestamp.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALREPLACEMENTPRICE where GENERALREPLACEMENTPRICE_ID = ? for update";
		TABLENAME = "GENERALREPLACEMENTPRICE";
		TABLENAME_ID = "GENERALREPLACEMENTPRICE_ID";
	}

	/** The columns of the criteria's properties (product, size, size billing group by id; start date; price). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only the listed properties have columns; any other name gives null.
		switch ( property )
		{
			case "product":
			case "productID":
				return "GP.PRODUCT_ID";
			case "sizeDefinition":
			case "sizeDefinitionID":
				return "GP.SIZEDEFINITION_ID";
			case "sizeBillingGroup":
			case "sizeBillingGroupID":
				return "GP.SIZEBILLINGGROUP_ID";
			case "startDate":
				return "GP.STARTDATE";
			case "price":
				return "GP.PRICE";
			default:
				return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, GeneralReplacementPrice po, long sysUserID) throws Exception
	{
		// The new id is taken from getTableNextID before bind, since bind writes it as the last
		// parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "GENERALREPLACEMENTPRICE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GeneralReplacementPrice po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row means the id is not stored; this raises an SQLException
		// with the NO_DATA_FOUND code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A null reference becomes SQL NULL of type NUMERIC.
		if ( po == null )
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	private static void bind(PreparedStatement stmt, GeneralReplacementPrice po, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, po.getGeneralPriceList());
		setID(stmt, i++, po.getProduct());
		setID(stmt, i++, po.getSizeDefinition());
		setID(stmt, i++, po.getSizeBillingGroup());
		// A null start date binds NULL; any other date is passed on by its milliseconds.
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDouble(i++, po.getPrice());
		stmt.setLong(i++, sysUserID);
		// The stored timestamp is the moment of binding, paired with the given user id.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static GeneralReplacementPrice read(ResultSet rs, GeneralReplacementPrice po) throws SQLException
	{
		int i = 1;
		// Reads by position in SELECT's order: id, list, product and code, size and code, billing
		// group, start date, price, user, timestamp.
		po.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		// getLong returns 0 for NULL, so wasNull is checked immediately to yield null rather than
		// an object with id 0.
		po.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(id));
		id = rs.getLong(i++);
		Product product = rs.wasNull() ? null : new Product(id);
		// The code column is consumed even for a null product, to keep the index in step.
		String code = rs.getString(i++);
		if ( product != null )
			product.setCode(code);
		po.setProduct(product);
		id = rs.getLong(i++);
		SizeDefinition size = rs.wasNull() ? null : new SizeDefinition(id);
		code = rs.getString(i++);
		if ( size != null )
			size.setCode(code);
		po.setSizeDefinition(size);
		id = rs.getLong(i++);
		po.setSizeBillingGroup(rs.wasNull() ? null : new SizeBillingGroup(id));
		po.setStartDate(rs.getDate(i++));
		po.setPrice(rs.getDouble(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i));
		po.setDbFlag('X');
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralReplacementPrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// No row for the id raises NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The rows of the where clause, its values bound in order, then the criteria's values. */
	private ArrayList<GeneralReplacementPrice> select(String where, SelectionCriteria sc, Object... values) throws ServerArchipelException
	{
		ArrayList<GeneralReplacementPrice> all = new ArrayList<>();
		String scWhere = getSQLWhere(sc);
		// The SQL is SELECT, then "where " plus the caller's condition, then " and " plus the
		// criteria's condition if there is one, then the fixed order; the final id makes the order
		// total.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + where + (scWhere != null ? " and " + scWhere : "")
				+ " order by P.CODE, SD.CODE, GP.STARTDATE, GP.GENERALREPLACEMENTPRICE_ID"))
		{
			int i = 1;
			// The values fill placeholders from 1 in their given order; doBindVariables continues
			// at the next free index, e.g. 4 after three values.
			for ( Object value : values)
				stmt.setObject(i++, value);
			if ( scWhere != null )
				doBindVariables(i, stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new GeneralReplacementPrice()));
			}
		}
		catch ( SQLException e)
		{
			// Should the handler return instead of throwing, whatever rows were read are returned.
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	/** The prices of the general price list matching the criteria. */
	@Override
	public ArrayList<GeneralReplacementPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		return select("GP.GENERALPRICELIST_ID = ?", sc, generalPriceListID);
	}

	/** The prices of the general price list for the product line's product and size. */
	@Override
	public List<GeneralReplacementPrice> getGeneralReplacementPricesList(GeneralPriceList generalPriceList, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// Three values for three placeholders; a product or size missing from the line binds -1,
		// so only rows holding -1 there would match.
		return select("GP.GENERALPRICELIST_ID = ? and GP.PRODUCT_ID = ? and GP.SIZEDEFINITION_ID = ?", null, generalPriceList.getID(),
				plpc.getProduct() == null ? -1L : plpc.getProduct().getID(), plpc.getSizeDefinition() == null ? -1L : plpc.getSizeDefinition().getID());
	}
}
