package obvatia.dal.delivery;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The orders a customer places over the internet for a distribution point and date
 * (INTERNETORDER), with a line per product, size and finishing method (INTERNETORDERLINE): its
 * ordering type and the standard delivery amount of the line. An order is not processed until
 * PROCESSED is 'Y'.
 */
@Repository
public class PDInternetOrder extends PersistenceDelegate<InternetOrder> implements IPDInternetOrder
{
	private static final String LINE = "select INTERNETORDERLINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, nvl(TYPE, 0), STANDARDDELIVERYAMOUNT "
			+ "from INTERNETORDERLINE ";

	public PDInternetOrder()
	{
		LOAD = "select ORDERDATE, SYSTEMUSER_ID, TIMESTAMP from INTERNETORDER where INTERNETORDER_ID = ?";
		TABLENAME = "INTERNETORDER";
		TABLENAME_ID = "INTERNETORDER_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InternetOrder io) throws Exception
	{
		stmt.setLong(1, io.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			io.setDate(rs.getDate(1));
			io.setSystemUserID(rs.getLong(2));
			io.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The order with its lines. */
	@Override
	public void load(InternetOrder io) throws ServerArchipelException
	{
		loadInfo(io);
		io.setInternetOrderLines(GarmentJdbc.queryList(LINE + "where INTERNETORDER_ID = ? order by INTERNETORDERLINE_ID", PDInternetOrder::readLine, io.getID()));
	}

	private static InternetOrderLine readLine(ResultSet rs) throws SQLException
	{
		InternetOrderLine line = new InternetOrderLine(rs.getLong(1));
		line.setProduct(new Product(rs.getLong(2)));
		line.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
		long id = rs.getLong(4);
		line.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		line.setType(rs.getInt(5));
		int amount = rs.getInt(6);
		line.setStandardDeliveryAmount(rs.wasNull() ? null : Integer.valueOf(amount));
		return line;
	}

	private static long sysUserID()
	{
		return ServerSessionMgr.getCurrentSession() != null && ServerSessionMgr.getCurrentSession().getSysUserProfile() != null
				? ServerSessionMgr.getCurrentSession().getSysUserProfile().getID() : -1;
	}

	/** The not processed orders of the distribution point, by date, without their lines. */
	@Override
	public ArrayList<InternetOrder> getNotProcessedForDistrPoint(long distributionPointID) throws ServerArchipelException
	{
		return new ArrayList<>(GarmentJdbc.queryList("select INTERNETORDER_ID, ORDERDATE from INTERNETORDER where DISTRIBUTIONPOINT_ID = ? and nvl(PROCESSED, 'N') = 'N' "
				+ "order by ORDERDATE, INTERNETORDER_ID", rs -> {
					InternetOrder io = new InternetOrder(rs.getLong(1));
					io.setDate(rs.getDate(2));
					return io;
				}, distributionPointID));
	}

	@Override
	public long createLine(long internetOrderID, InternetOrderLine line) throws ServerArchipelException
	{
		long id = GarmentJdbc.nextID("INTERNETORDERLINE");
		GarmentJdbc.update("insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TYPE, "
				+ "STANDARDDELIVERYAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, internetOrderID, line.getProduct().getID(),
				line.getSizeDefinition().getID(), line.getFinishingMethod() != null ? Long.valueOf(line.getFinishingMethod().getID()) : null, line.getType(),
				line.getStandardDeliveryAmount(), sysUserID(), new Timestamp(System.currentTimeMillis()));
		line.setID(id);
		return id;
	}

	/** A stored line (id set) gets its amount and type written; a new one is created. checkTimestamp: the line must be as it was read. */
	@Override
	public void createOrStoreLine(long internetOrderID, InternetOrderLine line, boolean checkTimestamp) throws ServerArchipelException
	{
		if ( line.getID() <= 0 )
		{
			createLine(internetOrderID, line);
			return;
		}
		int updated = GarmentJdbc.update("update INTERNETORDERLINE set TYPE = ?, STANDARDDELIVERYAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNETORDERLINE_ID = ?"
				+ (checkTimestamp && line.getTimestamp() != null ? " and TIMESTAMP = ?" : ""), checkTimestamp && line.getTimestamp() != null
						? new Object[] { line.getType(), line.getStandardDeliveryAmount(), sysUserID(), new Timestamp(System.currentTimeMillis()), line.getID(),
								line.getTimestamp() }
						: new Object[] { line.getType(), line.getStandardDeliveryAmount(), sysUserID(), new Timestamp(System.currentTimeMillis()), line.getID() });
		if ( updated == 0 )
			throw new ServerArchipelException("Internet order line " + line.getID() + " was changed or removed", "");
	}

	/** The lines of the product, size and finishing method go from the distribution point's not processed orders. */
	@Override
	public void deleteNotProcessedForDistrPoint(long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		GarmentJdbc.update("delete from INTERNETORDERLINE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and nvl(FINISHINGMETHOD_ID, -1) = ? and INTERNETORDER_ID in "
				+ "(select INTERNETORDER_ID from INTERNETORDER where DISTRIBUTIONPOINT_ID = ? and nvl(PROCESSED, 'N') = 'N')", productID, sizeID, finishingMethodID,
				distributionPointID);
	}

	/**
	 * The lines of the product and size (any size with a size star) in the distribution point's not
	 * processed orders take the new finishing method; a line whose order already holds the article
	 * with the new one is left. Returns { changed, left }.
	 */
	@Override
	public ArrayList changeFinishingMethod(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID, long newFinishingMethodID,
			long sizeStarID) throws ServerArchipelException
	{
		List<long[]> lines = GarmentJdbc.queryList("select IOL.INTERNETORDERLINE_ID, IOL.INTERNETORDER_ID, IOL.SIZEDEFINITION_ID from INTERNETORDERLINE IOL "
				+ "join INTERNETORDER IO on IO.INTERNETORDER_ID = IOL.INTERNETORDER_ID where IO.DISTRIBUTIONPOINT_ID = ? and nvl(IO.PROCESSED, 'N') = 'N' "
				+ "and IOL.PRODUCT_ID = ? and (? > 0 or IOL.SIZEDEFINITION_ID = ?) and nvl(IOL.FINISHINGMETHOD_ID, -1) = ?",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, distributionPointID, productID, sizeStarID, sizeID, oldFinishingMethodID);
		int changed = 0;
		int left = 0;
		for ( long[] line : lines )
		{
			if ( GarmentJdbc.queryLong("select count(*) from INTERNETORDERLINE where INTERNETORDER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
					+ "and nvl(FINISHINGMETHOD_ID, -1) = ?", line[1], productID, line[2], newFinishingMethodID) > 0 )
			{
				left++;
				continue;
			}
			changed += GarmentJdbc.update("update INTERNETORDERLINE set FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNETORDERLINE_ID = ?",
					newFinishingMethodID, sysUserID(), new Timestamp(System.currentTimeMillis()), line[0]);
		}
		ArrayList result = new ArrayList();
		result.add(Integer.valueOf(changed));
		result.add(Integer.valueOf(left));
		return result;
	}

	/** The standard amount of the standard delivery line on the date: the amount while the line is active then, else 0. */
	@Override
	public int returnStdAmount(long standardDeliveryLineID, Date date, long customerID, long departmentID, int standardDeliveryAmount) throws ServerArchipelException
	{
		long active = GarmentJdbc.queryLong("select count(*) from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ? and nvl(DATEACTIVE, ?) <= ? "
				+ "and (DATEINACTIVE is null or DATEINACTIVE > ?)", standardDeliveryLineID, date, date, date);
		return active > 0 ? standardDeliveryAmount : 0;
	}
}
