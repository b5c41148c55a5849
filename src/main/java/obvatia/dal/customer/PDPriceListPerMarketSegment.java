/*
 * Maps rows that give a market segment a general price list, with a priority and an active and
 * inactive date, to objects. create takes the next id from getTableNextID and inserts; store
 * updates and fails when no row has the id; both go through bind, which fills the same eight
 * parameters in the same order. loadInfo reads a row back by id, turning a NULL segment or price
 * list into a null reference.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the general price lists of a market segment by priority, active from DATEACTIVE to DATEINACTIVE (table PRICELISTPERMARKETSEGMENT). */
@Repository
public class PDPriceListPerMarketSegment extends PersistenceDelegate<PriceListPerMarketSegment> implements IPDPriceListPerMarketSegment
{
	public PDPriceListPerMarketSegment()
	{
		// The column order here and in STORE must match bind: segment, price list, priority,
		// active date, inactive date, user, time, then the id.
		CREATE = "insert into PRICELISTPERMARKETSEGMENT (MARKETSEGMENT_ID, GENERALPRICELIST_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "PRICELISTPERMARKETSEGMENT_ID) values (" + getParams(8) + ")";
		LOAD = "select PRICELISTPERMARKETSEGMENT_ID, MARKETSEGMENT_ID, GENERALPRICELIST_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from PRICELISTPERMARKETSEGMENT where PRICELISTPERMARKETSEGMENT_ID = ?";
		STORE = "update PRICELISTPERMARKETSEGMENT set MARKETSEGMENT_ID = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRICELISTPERMARKETSEGMENT_ID = ?";
		REMOVE = "delete from PRICELISTPERMARKETSEGMENT where PRICELISTPERMARKETSEGMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRICELISTPERMARKETSEGMENT where PRICELISTPERMARKETSEGMENT_ID = ? for update";
		TABLENAME = "PRICELISTPERMARKETSEGMENT";
		TABLENAME_ID = "PRICELISTPERMARKETSEGMENT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PriceListPerMarketSegment po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "PRICELISTPERMARKETSEGMENT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PriceListPerMarketSegment po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PriceListPerMarketSegment po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing segment or price list becomes SQL NULL, and i moves on in both branches, so
		// every later parameter keeps its place.
		if ( po.getMarketSegment() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getMarketSegment().getID());
		if ( po.getGeneralPriceList() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getGeneralPriceList().getID());
		stmt.setShort(i++, po.getPriority());
		stmt.setDate(i++, po.getDateActive());
		stmt.setDate(i++, po.getDateInactive());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Here i is 8, the id's place both as the last insert column and in the update's where
		// clause.
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PriceListPerMarketSegment po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			// LOAD selects the id first, so the read indexes run one ahead of bind's: the segment
			// is column 2 here but parameter 1 there.
			po.setID(rs.getLong(i++));
			long id = rs.getLong(i++);
			// getLong gives 0 for a NULL column; wasNull tells the two apart, so a NULL segment
			// becomes null rather than a segment with id 0.
			po.setMarketSegment(rs.wasNull() ? null : new MarketSegment(id));
			id = rs.getLong(i++);
			po.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(id));
			// A NULL priority reads as 0.
			po.setPriority(rs.getShort(i++));
			po.setDateActive(rs.getDate(i++));
			po.setDateInactive(rs.getDate(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}
}
