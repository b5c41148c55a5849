/*
 * Maps stock transfer lines to rows of STOCKTRANSFERLINE. create, store and bind follow the same
 * pattern as the header: first the id, then the columns in COLUMNS order, then the id as the last
 * parameter. read turns a row into a line and is shared by loadInfo and the query in
 * createOrUpdateStockTransferlineForPushOrder. Because of that, the SELECT column order (the id,
 * then COLUMNS) is the contract between them. The push-order method either adds to the quantity of
 * the first matching line through storeInfo, or builds a new line and saves it through createInfo.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the lines of stock transfers (STOCKTRANSFERLINE): per product, size, grade and customer the quantity shipped. */
@Repository
public class PDStockTransferLine extends PersistenceDelegate<StockTransferLine> implements IPDStockTransferLine
{
	/**
	 * Thirteen columns; with the id they make the fourteen parameters of the insert.
	 */
	private static final String COLUMNS = "STOCKTRANSFERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, "
			+ "UNIQUELYCODED, PIECEVALUE, PIECEVALUECURRENCY_ID, QTYSHIPPED, SHIPPINGUSER_ID, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * Ends with a space, so a where clause can be appended directly; the select reads the id
	 * first, as read expects.
	 */
	private static final String SELECT = "select STOCKTRANSFERLINE_ID, " + COLUMNS + " from STOCKTRANSFERLINE ";

	public PDStockTransferLine()
	{
		CREATE = "insert into STOCKTRANSFERLINE (" + COLUMNS + ", STOCKTRANSFERLINE_ID) values (" + getParams(14) + ")";
		LOAD = SELECT + "where STOCKTRANSFERLINE_ID = ?";
		STORE = "update STOCKTRANSFERLINE set " + COLUMNS.replace(",", " = ?,") + " = ? where STOCKTRANSFERLINE_ID = ?";
		REMOVE = "delete from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = ?";
		TABLENAME = "STOCKTRANSFERLINE";
		TABLENAME_ID = "STOCKTRANSFERLINE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransferLine po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "STOCKTRANSFERLINE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockTransferLine po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Positions 1 to 13 follow COLUMNS and position 14 is the id, which matches both the insert
	 * and the update.
	 */
	private static void bind(PreparedStatement stmt, StockTransferLine l, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, l.getStockTransferHeader());
		setID(stmt, i++, l.getProductLink());
		setID(stmt, i++, l.getSizeDefinitionLink());
		setID(stmt, i++, l.getQualityGrade());
		setID(stmt, i++, l.getCustomerLink());
		stmt.setString(i++, l.isCustomerOwned() ? "Y" : "N");
		stmt.setInt(i++, l.getUniquelyCoded());
		stmt.setDouble(i++, l.getPieceValue());
		setID(stmt, i++, l.getPieceValueCurrency());
		stmt.setDouble(i++, l.getQtyShipped());
		setID(stmt, i++, l.getShippingUser());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, l.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/**
	 * Gives -1 for SQL NULL where plain getLong would give 0. Either way the value fails the "> 0"
	 * test in read.
	 */
	private static long id(ResultSet rs, int idx) throws SQLException
	{
		long id = rs.getLong(idx);
		return rs.wasNull() ? -1 : id;
	}

	/**
	 * Fills the object it is given and returns it, so it can serve as a row mapper for new objects
	 * and as the loader for an existing one.
	 */
	private static StockTransferLine read(ResultSet rs, StockTransferLine l) throws SQLException
	{
		int i = 1;
		long id;
		l.setID(rs.getLong(i++));
		l.setStockTransferHeader((id = id(rs, i++)) > 0 ? new StockTransferHeader(id) : null);
		l.setProductLink((id = id(rs, i++)) > 0 ? new ProductLink(id) : null);
		l.setSizeDefinitionLink((id = id(rs, i++)) > 0 ? new SizeDefinitionLink(id) : null);
		l.setQualityGrade((id = id(rs, i++)) > 0 ? new QualityGrade(id) : null);
		l.setCustomerLink((id = id(rs, i++)) > 0 ? new CustomerLink(id) : null);
		l.setCustomerOwned("Y".equals(rs.getString(i++)));
		l.setUniquelyCoded(rs.getInt(i++));
		l.setPieceValue(rs.getDouble(i++));
		l.setPieceValueCurrency((id = id(rs, i++)) > 0 ? new Currency(id) : null);
		l.setQtyShipped(rs.getDouble(i++));
		l.setShippingUser((id = id(rs, i++)) > 0 ? new SysUserProfile(id) : null);
		l.setSystemUserID(rs.getLong(i++));
		l.setTimestamp(rs.getTimestamp(i));
		return l;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransferLine l) throws Exception
	{
		stmt.setLong(1, l.getID());
		try (ResultSet rs = reload(stmt, l))
		{
			read(rs, l);
		}
	}

	/**
	 * The uniquely coded (2), not customer owned line of the transfer for the product, size and
	 * grade gets the quantity added to its quantity shipped; without one a line is created.
	 */
	@Override
	public StockTransferLine createOrUpdateStockTransferlineForPushOrder(long stockTransferHeaderID, int quantity, long productID, long sizeDefinitionID,
			long qualityGradeID) throws ServerArchipelException
	{
		// The grade is compared through nvl with -1, and -1 is passed when no grade is given, so a
		// missing grade matches lines whose grade is NULL. For example, qualityGradeID 0 becomes
		// -1 and matches QUALITYGRADE_ID NULL. A NULL CUSTOMEROWNED counts as 'N'. The lines are
		// ordered by id.
		List<StockTransferLine> lines = GarmentJdbc.queryList(SELECT + "where STOCKTRANSFERHEADER_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? "
				+ "and nvl(QUALITYGRADE_ID, -1) = ? and UNIQUELYCODED = 2 and CUSTOMER_LINK_ID is null and nvl(CUSTOMEROWNED, 'N') = 'N' order by STOCKTRANSFERLINE_ID",
				rs -> read(rs, new StockTransferLine()), stockTransferHeaderID, productID, sizeDefinitionID, qualityGradeID > 0 ? qualityGradeID : -1);
		if ( !lines.isEmpty() )
		{
			// If several lines match, only the one with the lowest id is changed.
			StockTransferLine line = lines.get(0);
			// For example, a line that has shipped 5 and receives a quantity of 3 is stored with
			// 8.
			line.setQtyShipped(line.getQtyShipped() + quantity);
			storeInfo(line);
			return line;
		}
		// A new line gets only the fields that the lookup matches on, plus the quantity and the
		// shipping user. Other fields keep what the new object holds, and bind writes null links
		// as NULL.
		StockTransferLine line = new StockTransferLine();
		line.setStockTransferHeader(new StockTransferHeader(stockTransferHeaderID));
		line.setProductLink(new ProductLink(productID));
		line.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinitionID));
		// A grade of 0 or less is stored as NULL, so a later call with the same arguments finds
		// this line through the nvl match.
		line.setQualityGrade(qualityGradeID > 0 ? new QualityGrade(qualityGradeID) : null);
		line.setCustomerOwned(false);
		line.setUniquelyCoded(2);
		line.setQtyShipped(quantity);
		// The shipping user is left null when there is no session.
		line.setShippingUser(getSession() != null ? getSession().getSysUserProfile() : null);
		createInfo(line);
		return line;
	}
}
