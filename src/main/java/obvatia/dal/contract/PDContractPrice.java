/*
 * Stores contract prices, each row holding a contract, kind, price type, price and start date, and
 * finds the price in force on a day. The insert and update share one parameter layout with the id
 * last, so a single bind fills both. read follows SELECT's column order and serves loadInfo and,
 * as a row mapper, the GarmentJdbc query in getActualPrice. updateStartDate moves a row's start
 * date in a table named by the caller.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The prices of the contracts by kind, price type and start date (CONTRACTPRICE). */
@Repository
public class PDContractPrice extends PersistenceDelegate<ContractPrice> implements IPDContractPrice
{
	/**
	 * The trailing space lets where clauses be appended. read depends on this column order.
	 */
	private static final String SELECT = "select CONTRACTPRICE_ID, CONTRACT_ID, KIND, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICE ";

	public PDContractPrice()
	{
		// The id column is last, as in STORE's where clause, so both statements take bind's eight
		// values.
		CREATE = "insert into CONTRACTPRICE (CONTRACT_ID, KIND, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CONTRACTPRICE_ID) values (" + getParams(8) + ")";
		LOAD = SELECT + "where CONTRACTPRICE_ID = ?";
		STORE = "update CONTRACTPRICE set CONTRACT_ID = ?, KIND = ?, PRICETYPE = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRICE_ID = ?";
		REMOVE = "delete from CONTRACTPRICE where CONTRACTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICE where CONTRACTPRICE_ID = ? for update";
		TABLENAME = "CONTRACTPRICE";
		TABLENAME_ID = "CONTRACTPRICE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractPrice price, long sysUserID) throws Exception
	{
		// The id is assigned before bind because bind writes it as the last parameter.
		price.setID(getTableNextID(Transaction.getConnection(), "CONTRACTPRICE"));
		bind(stmt, price, sysUserID);
		stmt.executeUpdate();
		return price.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractPrice price, long sysUserID) throws Exception
	{
		bind(stmt, price, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractPrice price, long sysUserID) throws SQLException
	{
		int i = 1;
		// The price must carry a contract; its id fills CONTRACT_ID.
		stmt.setLong(i++, price.getContract().getID());
		stmt.setInt(i++, price.getKind());
		stmt.setInt(i++, price.getPriceType());
		stmt.setDouble(i++, price.getPrice());
		stmt.setDate(i++, price.getStartDate());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, price.getID());
	}

	private static ContractPrice read(ResultSet rs, ContractPrice price) throws SQLException
	{
		int i = 1;
		price.setID(rs.getLong(i++));
		// The contract is restored as a Contract holding only its id.
		price.setContract(new Contract(rs.getLong(i++)));
		price.setKind(rs.getInt(i++));
		price.setPriceType(rs.getInt(i++));
		price.setPrice(rs.getDouble(i++));
		price.setStartDate(rs.getDate(i++));
		price.setSystemUserID(rs.getLong(i++));
		price.setTimestamp(rs.getTimestamp(i));
		return price;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPrice price) throws Exception
	{
		stmt.setLong(1, price.getID());
		try (ResultSet rs = reload(stmt, price))
		{
			read(rs, price);
		}
	}

	/** The price of the kind and type with the latest start date on or before the date; null when none. */
	@Override
	public IPOPrice getActualPrice(long contractID, Date date, int kind, int priceType) throws ServerArchipelException
	{
		// The newest start wins, with ties broken by the higher id. With starts on day 1, day 10
		// and day 20, asking for day 15 returns the day-10 row. Asking for a day before every
		// start returns null. Arguments follow the placeholders: contract, kind, type, date.
		List<ContractPrice> prices = GarmentJdbc.queryList(SELECT + "where CONTRACT_ID = ? and KIND = ? and PRICETYPE = ? and STARTDATE <= ? "
				+ "order by STARTDATE desc, CONTRACTPRICE_ID desc", rs -> read(rs, new ContractPrice()), contractID, kind, priceType, date);
		return prices.isEmpty() ? null : prices.get(0);
	}

	/** Sets STARTDATE of the row with the id in the table (CONTRACTPRICE or its draft table, keyed by TABLE_ID). */
	@Override
	public int updateStartDate(String tableName, long recordID, Date startDate) throws ServerArchipelException
	{
		// The key column is derived as the table name plus "_ID", so the table passed in must
		// follow that naming.
		return GarmentJdbc.update("update " + tableName + " set STARTDATE = ? where " + tableName + "_ID = ?", startDate, recordID);
	}
}
