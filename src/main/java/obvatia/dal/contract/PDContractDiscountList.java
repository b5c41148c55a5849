/*
 * Maps a contract's links to general discount lists, each with a price type and a start and end
 * date, and writes the discounts of those lists. createOrUpdateGeneralDiscountListForContract
 * finds the link of a price type valid today or creates a general list and a link, then hands the
 * discounts to saveDiscounts, which writes each according to its db flag into the table of that
 * price type. The end-date changes for terminated and extended contracts share one update that
 * never sets an end before the list's start. create and store share bind, which returns the next
 * free index so the id goes first on insert and last on update.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDiscountList;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GenericDiscount;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Persistence delegate for ContractDiscountList (CONTRACTDISCOUNTLIST): the general discount lists
 * (GENERALDISCOUNTLIST) of a contract, one per price type and period, and the discounts of the
 * contract's own list.
 */
@Repository
public class PDContractDiscountList extends PersistenceDelegate<ContractDiscountList> implements IPDContractDiscountList
{
	/**
	 * read maps these eight columns in this order; the trailing space lets "from" follow directly.
	 */
	private static final String COLUMNS = "CDL.CONTRACTDISCOUNTLIST_ID, CDL.CONTRACT_ID, CDL.GENERALDISCOUNTLIST_ID, CDL.PRICETYPE, CDL.STARTDATE, CDL.ENDDATE, CDL.SYSTEMUSER_ID, CDL.TIMESTAMP ";

	/**
	 * Creates the general discount list when a contract has none valid today for a price type.
	 */
	private IPDGeneralDiscountList pdGeneralDiscountList;

	public PDContractDiscountList()
	{
		TABLENAME = "CONTRACTDISCOUNTLIST";
		TABLENAME_ID = "CONTRACTDISCOUNTLIST_ID";
		CREATE = "insert into CONTRACTDISCOUNTLIST (CONTRACTDISCOUNTLIST_ID, CONTRACT_ID, GENERALDISCOUNTLIST_ID, PRICETYPE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CONTRACTDISCOUNTLIST set CONTRACT_ID = ?, GENERALDISCOUNTLIST_ID = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTRACTDISCOUNTLIST_ID = ?";
		LOAD = "select " + COLUMNS + "from CONTRACTDISCOUNTLIST CDL where CDL.CONTRACTDISCOUNTLIST_ID = ?";
		REMOVE = "delete from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractDiscountList po, long sysUserID) throws Exception
	{
		// The new id is fetched before binding and returned; the object's own id is not used on
		// insert.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTDISCOUNTLIST");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractDiscountList po, long sysUserID) throws Exception
	{
		// bind starts at 1 and returns 8, the index of the id in the where clause.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, ContractDiscountList po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractID());
		stmt.setLong(index++, po.getGeneralDiscountListID());
		stmt.setInt(index++, po.getPriceType());
		stmt.setDate(index++, po.getStartDate());
		stmt.setDate(index++, po.getEndDate());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Returns the index after the timestamp, the start index plus seven.
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractDiscountList po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static ContractDiscountList read(ResultSet rs, ContractDiscountList po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		po.setContractID(rs.getLong(index++));
		po.setGeneralDiscountListID(rs.getLong(index++));
		po.setPriceType(rs.getInt(index++));
		po.setStartDate(rs.getDate(index++));
		po.setEndDate(rs.getDate(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	/**
	 * The contract's list of the price type valid today gets the discounts (as their db flags
	 * say); without one a general discount list named after the contract is created and linked to
	 * the contract from today to its end.
	 */
	@Override
	public ContractDiscountList createOrUpdateGeneralDiscountListForContract(int priceType, Contract contract, List discounts) throws ServerArchipelException
	{
		Date today = Date.valueOf(LocalDate.now());
		ContractDiscountList cdl = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Validity includes both ends here: STARTDATE on or before today and ENDDATE on or
			// after it. Only the first row is read, so when several links cover today the one
			// starting latest is used.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from CONTRACTDISCOUNTLIST CDL"
					+ " where CDL.CONTRACT_ID = ? and CDL.PRICETYPE = ? and CDL.STARTDATE <= ? and CDL.ENDDATE >= ? order by CDL.STARTDATE desc");
			stmt.setLong(1, contract.getID());
			stmt.setInt(2, priceType);
			stmt.setDate(3, today);
			stmt.setDate(4, today);
			rs = stmt.executeQuery();
			if ( rs.next() )
				cdl = read(rs, new ContractDiscountList());
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Also reached when the lookup failed and the handler returned, in which case a new list
		// and link are created.
		if ( cdl == null )
		{
			GeneralDiscountList gdl = new GeneralDiscountList();
			// The new general list takes the contract's code and description and the requested
			// price type.
			gdl.setCode(contract.getCode());
			gdl.setDescription(contract.getDescription());
			gdl.setPriceType(priceType);
			long gdlID = pdGeneralDiscountList.create(gdl);
			cdl = new ContractDiscountList();
			cdl.setContractID(contract.getID());
			cdl.setGeneralDiscountListID(gdlID);
			cdl.setPriceType(priceType);
			// The link runs from today to the contract's end date.
			cdl.setStartDate(today);
			cdl.setEndDate(contract.getEndDate());
			create(cdl);
		}
		// A null discount list leaves all discounts untouched; the link is still found or created.
		if ( discounts != null )
			saveDiscounts(priceType, cdl.getGeneralDiscountListID(), discounts);
		return cdl;
	}

	/** Writes the discounts of the general discount list: 'I' inserted, 'U' updated, 'D' deleted (and left out of the list). */
	private void saveDiscounts(int priceType, long generalDiscountListID, List discounts) throws ServerArchipelException
	{
		// Price type 1 selects wash discounts, 5 weight discounts and any other value rent
		// discounts, so price type 2 writes to GENERALRENTDISCOUNT; the key column is the table
		// name plus _ID.
		String table = priceType == 1 ? "GENERALWASHDISCOUNT" : priceType == 5 ? "GENERALWEIGHTDISCOUNT" : "GENERALRENTDISCOUNT";
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try
		{
			for ( Iterator it = discounts.iterator(); it.hasNext();)
			{
				GenericDiscount discount = (GenericDiscount) it.next();
				// One time value per discount, used by both insert and update.
				Timestamp now = new Timestamp(System.currentTimeMillis());
				switch ( discount.getDbFlag() )
				{
					case 'D':
						stmt = Transaction.getConnection().prepareStatement("delete from " + table + " where " + table + "_ID = ?");
						stmt.setLong(1, discount.getID());
						stmt.executeUpdate();
						// Removed through the iterator so the loop can go on; the caller's list no
						// longer holds deleted discounts.
						it.remove();
						break;
					case 'I':
						// The new id is written back to the discount after the insert, and flag
						// 'X' marks it as saved.
						long id = getTableNextID(Transaction.getConnection(), table);
						stmt = Transaction.getConnection().prepareStatement("insert into " + table + " (" + table
								+ "_ID, GENERALDISCOUNTLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, DISCOUNT, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)");
						stmt.setLong(1, id);
						stmt.setLong(2, generalDiscountListID);
						// productID and sizeDefinitionID give null for a discount that is neither
						// a rent nor a wash discount.
						stmt.setObject(3, productID(discount));
						stmt.setObject(4, sizeDefinitionID(discount));
						stmt.setDouble(5, discount.getDiscount());
						stmt.setDate(6, discount.getStartDate());
						stmt.setLong(7, sysUserID);
						stmt.setTimestamp(8, now);
						stmt.executeUpdate();
						discount.setID(id);
						discount.setDbFlag('X');
						break;
					case 'U':
						stmt = Transaction.getConnection().prepareStatement("update " + table
								+ " set DISCOUNT = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + table + "_ID = ?");
						stmt.setDouble(1, discount.getDiscount());
						stmt.setDate(2, discount.getStartDate());
						stmt.setLong(3, sysUserID);
						stmt.setTimestamp(4, now);
						stmt.setLong(5, discount.getID());
						stmt.executeUpdate();
						discount.setDbFlag('X');
						break;
					default:
						// Other flags, such as 'X', are skipped; no statement was opened for them,
						// so nothing needs closing.
						continue;
				}
				// Each discount gets its own statement, closed here; setting it to null keeps
				// finally from closing it a second time.
				DbUtils.close(stmt);
				stmt = null;
			}
		}
		catch ( SQLException e )
		{
			// An SQLException ends the loop, so later discounts keep their flags and are not
			// written.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private static Long productID(GenericDiscount discount)
	{
		// A rent or wash discount gives its product; any other discount type gives null.
		PersistentObject product = discount instanceof GeneralRentDiscount ? ((GeneralRentDiscount) discount).getProduct()
				: discount instanceof GeneralWashDiscount ? ((GeneralWashDiscount) discount).getProduct() : null;
		return product != null ? product.getID() : null;
	}

	private static Long sizeDefinitionID(GenericDiscount discount)
	{
		PersistentObject size = discount instanceof GeneralRentDiscount ? ((GeneralRentDiscount) discount).getSizeDefinition()
				: discount instanceof GeneralWashDiscount ? ((GeneralWashDiscount) discount).getSizeDefinition() : null;
		return size != null ? size.getID() : null;
	}

	/** Of the customers, those that have the contract's discount list of the price type among their discount lists. */
	@Override
	public List<Long> hasCustomerDiscountForPriceType(long contractID, List<Long> customerIDs, int priceType) throws ServerArchipelException
	{
		List<Long> result = new ArrayList<>();
		if ( customerIDs == null || customerIDs.isEmpty() )
			return result;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// distinct returns each customer once however many lists match. Parameters: contract,
			// price type, then every customer id in list order.
			stmt = Transaction.getConnection().prepareStatement("select distinct DL.CUSTOMER_ID from DISCOUNTLISTPERCUSTOMER DL, CONTRACTDISCOUNTLIST CDL"
					+ " where DL.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID and CDL.CONTRACT_ID = ? and CDL.PRICETYPE = ?"
					+ " and DL.CUSTOMER_ID in " + addMarksInSQLStatement(customerIDs.size()));
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setInt(index++, priceType);
			for ( Long id : customerIDs )
				stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(rs.getLong(1));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The contract's lists ending after the termination date end on it (not before their start). */
	@Override
	public void updateContractDiscountListsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException
	{
		Date date = ABSDateUtils.fromLongToDate(newTerminationDateLong);
		// Lists ending after the termination date get it as their end. Example: a list starting
		// after the termination date ends on its own start, since the update keeps the later of
		// the two dates.
		updateEndDates(contract.getID(), date, "CDL.ENDDATE > ?", date);
	}

	/** The contract's lists ending on or after the old contract end are extended to the new end. */
	@Override
	public void updateContractDiscountListsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException
	{
		// Only lists ending on or after the old contract end move to the new end; lists that ended
		// earlier stay as they are.
		updateEndDates(contract.getID(), ABSDateUtils.fromLongToDate(newEndDateLong), "CDL.ENDDATE >= ?", ABSDateUtils.fromLongToDate(contractEndDateLong));
	}

	private void updateEndDates(long contractID, Date newEndDate, String condition, Date conditionDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The case keeps the later of the list's start and the new end, so no end falls before
			// its start; both case placeholders get the new end, and the condition's date is bound
			// last.
			stmt = Transaction.getConnection().prepareStatement("update CONTRACTDISCOUNTLIST CDL"
					+ " set CDL.ENDDATE = case when CDL.STARTDATE > ? then CDL.STARTDATE else ? end, CDL.SYSTEMUSER_ID = ?, CDL.TIMESTAMP = ?"
					+ " where CDL.CONTRACT_ID = ? and " + condition);
			int index = 1;
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newEndDate);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			stmt.setDate(index, conditionDate);
			stmt.executeUpdate();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
