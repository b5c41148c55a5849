/*
 * Persists conversion lines, each linking a product conversion with a source and a destination
 * line of the customer's product list, and finds lines by those links. The create, store and
 * loadInfo methods share one column order, with the id appended last for writing. The
 * four-argument getProductLineToConvertTo filters with -1 meaning any value and returns the lines
 * with the latest conversion start first. The two-argument form asks it for converting conversions
 * only and keeps that first line.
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
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The customer's product lines a product conversion converts and the line each becomes (PRODUCTCONVERSIONLINE). */
@Repository
public class PDProductConversionLine extends PersistenceDelegate<ProductConversionLine> implements IPDProductConversionLine
{
	/**
	 * The order shared by the statements: CREATE and STORE add the id after it, and LOAD selects
	 * exactly these five columns, read by index in loadInfo.
	 */
	private static final String COLUMNS = "PRODUCTCONVERSION_ID, SOURCEPLPC_ID, DESTINATIONPLPC_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductConversionLine()
	{
		// Six placeholders: the five shared columns and then the id, the order bind fills.
		CREATE = "insert into PRODUCTCONVERSIONLINE (" + COLUMNS + ", PRODUCTCONVERSIONLINE_ID) values (" + getParams(6) + ")";
		LOAD = "select " + COLUMNS + " from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ?";
		// Lists the same columns in the same order as COLUMNS, since bind is shared with CREATE.
		STORE = "update PRODUCTCONVERSIONLINE set PRODUCTCONVERSION_ID = ?, SOURCEPLPC_ID = ?, DESTINATIONPLPC_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSIONLINE_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ? for update";
		TABLENAME = "PRODUCTCONVERSIONLINE";
		TABLENAME_ID = "PRODUCTCONVERSIONLINE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ProductConversionLine po, long sysUserID) throws Exception
	{
		// The id is set before bind because bind writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONLINE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProductConversionLine po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means no line has the id; raised as an SQLException carrying
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ProductConversionLine po, long sysUserID) throws SQLException
	{
		int i = 1;
		// Any of the three links may be null and becomes SQL NULL; i advances in every branch, so
		// user, time and id always land on 4, 5 and 6.
		if ( po.getProductConversion() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProductConversion().getID());
		if ( po.getSourcePLPC() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getSourcePLPC().getID());
		if ( po.getDestinationPLPC() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getDestinationPLPC().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConversionLine po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			// LOAD selects COLUMNS without the line id, so column 1 is the conversion; wasNull
			// turns a NULL link into a null reference instead of an id of 0.
			long productConversionID = rs.getLong(i++);
			po.setProductConversion(rs.wasNull() ? null : new ProductConversion(productConversionID));
			long sourcePLPCID = rs.getLong(i++);
			po.setSourcePLPC(rs.wasNull() ? null : new ProductListPerCustomer(sourcePLPCID));
			long destinationPLPCID = rs.getLong(i++);
			po.setDestinationPLPC(rs.wasNull() ? null : new ProductListPerCustomer(destinationPLPCID));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/**
	 * The conversion lines of the source line and/or into the destination line, of the conversion and
	 * of conversions in the status (-1: any), each with its destination line's product, size and
	 * finishing method.
	 */
	@Override
	public List<ProductConversionLine> getProductLineToConvertTo(long sourcePLPCID, long destinationPLPCID, long productConversionID, long status) throws ServerArchipelException
	{
		// Each filter is written as (? = -1 or column = ?) and so binds its value twice, hence the
		// doubled arguments; -1 switches a filter off. With source 12, destination -1, conversion
		// -1 and status 1, only lines of source 12 in conversions of status 1 are kept. Rows come
		// with the latest start date first, so index 0 is the latest conversion.
		return GarmentJdbc.queryList("select PCL.PRODUCTCONVERSIONLINE_ID, PCL.PRODUCTCONVERSION_ID, PCL.SOURCEPLPC_ID, D.PRODUCTLISTPERCUSTOMER_ID, D.PRODUCT_ID, D.SIZEDEFINITION_ID, D.FINISHINGMETHOD_ID"
				+ " from PRODUCTCONVERSIONLINE PCL join PRODUCTCONVERSION PC on PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID"
				+ " left outer join PRODUCTLISTPERCUSTOMER D on D.PRODUCTLISTPERCUSTOMER_ID = PCL.DESTINATIONPLPC_ID"
				+ " where (? = -1 or PCL.SOURCEPLPC_ID = ?) and (? = -1 or PCL.DESTINATIONPLPC_ID = ?) and (? = -1 or PCL.PRODUCTCONVERSION_ID = ?) and (? = -1 or PC.STATUS = ?)"
				+ " order by PC.STARTDATE desc, PCL.PRODUCTCONVERSIONLINE_ID", rs -> {
					ProductConversionLine line = new ProductConversionLine(rs.getLong(1));
					// The conversion and source ids are read without a null check; the inner join
					// on the conversion ensures that id is present.
					line.setProductConversion(new ProductConversion(rs.getLong(2)));
					line.setSourcePLPC(new ProductListPerCustomer(rs.getLong(3)));
					long destinationID = rs.getLong(4);
					// The test on column 4 decides whether a destination joined; only then are its
					// product, size and finishing method read, so a line without one keeps no
					// destination.
					if ( !rs.wasNull() )
					{
						ProductListPerCustomer destination = new ProductListPerCustomer(destinationID);
						destination.setProduct(new Product(rs.getLong(5)));
						destination.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
						destination.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
						line.setDestinationPLPC(destination);
					}
					return line;
				}, sourcePLPCID, sourcePLPCID, destinationPLPCID, destinationPLPCID, productConversionID, productConversionID, status, status);
	}

	/** The latest converting line of the source line (of the conversion, -1: any); null when there is none. */
	@Override
	public ProductConversionLine getProductLineToConvertTo(long sourcePLPCID, long productConversionID) throws ServerArchipelException
	{
		// -1 leaves the destination open and the status is fixed to converting; the first line
		// returned belongs to the conversion with the latest start date.
		List<ProductConversionLine> lines = getProductLineToConvertTo(sourcePLPCID, -1, productConversionID, PDProductConversion.STATUS_CONVERTING);
		return lines.isEmpty() ? null : lines.get(0);
	}
}
