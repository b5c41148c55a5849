/*
 * Maps wearers to rows of WEARER with the same bind and read pattern as the other delegates, and
 * adds queries and bulk updates for wearers. read and bind mirror each other through COLUMNS. read
 * also records the loaded pool flag and employee number in the wearer's "prev" fields. The bulk
 * updates stamp the current user and time themselves. The install-date update for an invoice
 * object falls back to the variant that takes the invoice id whenever the object lacks a customer
 * or a date.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.TreeSet;

import org.springframework.stereotype.Repository;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the wearers (table WEARER). */
@Repository
public class PDWearer extends PersistenceDelegate<Wearer> implements IPDWearer
{
	/**
	 * Twenty-seven columns; with WEARER_ID they make the 28 parameters of the insert and the
	 * update.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, FIRSTNAME, EMBLEMNAME, EMBLEMNAMELINE2, EMBLEMNAMEOPTION, "
			+ "CUSTOMEREMPLOYEENUMBER, SEX, MYGENDER, DUMMYFORPOOL, DATEACTIVE, DATEINACTIVE, REMARK, FLAG_ID, FLAGSTARTDATE, CONVERTEDPASSWORD, "
			+ "CREATIONDATE, EMAILADDRESS, EMAILSTATUS, INSTALLDATE, LANGUAGE_ID, PASSWORD, WEBWEARER, SYSTEMUSER_ID, TIMESTAMP";

	public PDWearer()
	{
		CREATE = "insert into WEARER (" + COLUMNS + ", WEARER_ID) values (" + getParams(28) + ")";
		LOAD = "select WEARER_ID, " + COLUMNS + " from WEARER where WEARER_ID = ?";
		STORE = "update WEARER set " + COLUMNS.replace(",", " = ?,") + " = ? where WEARER_ID = ?";
		REMOVE = "delete from WEARER where WEARER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEARER where WEARER_ID = ? for update";
		TABLENAME = "WEARER";
		TABLENAME_ID = "WEARER_ID";
	}

	/** The wearer's employments (an employment's own load brings its inventory). */
	@Override
	@SuppressWarnings("unchecked")
	public void loadDetails(Wearer wearer) throws ServerArchipelException
	{
		// The employments are fetched through the IPDWearerEmployment bean by wearer id and
		// replace the wearer's list.
		wearer.setWearerEmployments(Main.getBean(IPDWearerEmployment.class).loadAll(wearer.getID()));
	}

	@Override
	public long create(PreparedStatement stmt, Wearer wearer, long sysUserID) throws Exception
	{
		// The id is assigned before bind, because bind writes it as parameter 28.
		wearer.setID(getTableNextID(Transaction.getConnection(), "WEARER"));
		bind(stmt, wearer, sysUserID);
		stmt.executeUpdate();
		return wearer.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Wearer wearer, long sysUserID) throws Exception
	{
		bind(stmt, wearer, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, Wearer w, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, w.getCustomer());
		stmt.setLong(i++, w.getWearerNumber());
		stmt.setString(i++, w.getFullName());
		stmt.setString(i++, w.getSearchName());
		stmt.setString(i++, w.getFirstName());
		stmt.setString(i++, w.getEmblemName());
		stmt.setString(i++, w.getEmblemNameLine2());
		stmt.setInt(i++, w.getEmblemNameOption());
		stmt.setString(i++, w.getCustomerEmployeeNumber());
		// A sex of char 0 is stored as NULL and any other char as a one-character string; read
		// maps NULL or empty back to 0.
		stmt.setString(i++, w.getSex() == 0 ? null : String.valueOf(w.getSex()));
		stmt.setString(i++, w.getMyGender());
		stmt.setString(i++, w.isDummyForPool() ? "Y" : "N");
		stmt.setDate(i++, w.getDateActive());
		stmt.setDate(i++, w.getDateInactive());
		stmt.setString(i++, w.getRemark());
		setID(stmt, i++, w.getFlag());
		stmt.setDate(i++, w.getFlagStartDate());
		stmt.setString(i++, w.getConvertedPassword());
		stmt.setDate(i++, w.getCreationDate());
		stmt.setString(i++, w.getEmailAddress());
		stmt.setInt(i++, w.getEmailStatus());
		stmt.setDate(i++, w.getInstallDate());
		// A language id of 0 or less is stored as NULL; read gets 0 back for NULL.
		if ( w.getLanguageID() > 0 )
			stmt.setLong(i++, w.getLanguageID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setString(i++, w.getPassword());
		stmt.setString(i++, w.isWebWearer() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, w.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	private static Wearer read(ResultSet rs, Wearer w) throws SQLException
	{
		int i = 1;
		w.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		w.setCustomer(id > 0 ? new Customer(id) : null);
		w.setWearerNumber(rs.getLong(i++));
		w.setFullName(rs.getString(i++));
		w.setSearchName(rs.getString(i++));
		w.setFirstName(rs.getString(i++));
		w.setEmblemName(rs.getString(i++));
		w.setEmblemNameLine2(rs.getString(i++));
		w.setEmblemNameOption(rs.getInt(i++));
		w.setCustomerEmployeeNumber(rs.getString(i++));
		String sex = rs.getString(i++);
		// An empty string is treated like NULL, so charAt(0) is never called on it.
		w.setSex(sex != null && !sex.isEmpty() ? sex.charAt(0) : 0);
		w.setMyGender(rs.getString(i++));
		w.setDummyForPool("Y".equals(rs.getString(i++)));
		// The loaded pool flag is kept alongside the current one.
		w.setPrevDummyForPool(w.isDummyForPool());
		w.setDateActive(rs.getDate(i++));
		w.setDateInactive(rs.getDate(i++));
		w.setRemark(rs.getString(i++));
		id = rs.getLong(i++);
		w.setFlag(id > 0 ? new Flag(id) : null);
		w.setFlagStartDate(rs.getDate(i++));
		w.setConvertedPassword(rs.getString(i++));
		w.setCreationDate(rs.getDate(i++));
		w.setEmailAddress(rs.getString(i++));
		w.setEmailStatus(rs.getInt(i++));
		w.setInstallDate(rs.getDate(i++));
		w.setLanguageID(rs.getLong(i++));
		w.setPassword(rs.getString(i++));
		w.setWebWearer("Y".equals(rs.getString(i++)));
		w.setSystemUserID(rs.getLong(i++));
		w.setTimestamp(rs.getTimestamp(i));
		// Runs after the employee number is read, so the "prev" copy holds the stored value.
		w.setPrevCustomerEmployeeNumber(w.getCustomerEmployeeNumber());
		return w;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Wearer wearer) throws Exception
	{
		// Executes the query itself instead of using reload, and raises NO_DATA_FOUND when no row
		// has the id.
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, wearer.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, wearer);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long getDeliveryPointOfEmployment(long wearerID, int sequenceNumber) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the first row is read when several employments share the sequence number.
			stmt = Transaction.getConnection().prepareStatement("select DELIVERYPOINT_ID from WEAREREMPLOYMENT where WEARER_ID = ? and SEQUENCENUMBER = ?");
			stmt.setLong(1, wearerID);
			stmt.setInt(2, sequenceNumber);
			rs = stmt.executeQuery();
			if ( rs.next() )
			{
				long id = rs.getLong(1);
				// Both a missing row and a NULL DELIVERYPOINT_ID give -1.
				if ( !rs.wasNull() )
					return id;
			}
			return -1;
		}
		catch ( SQLException e)
		{
			// If the handler returns, the method returns -1 as it does for a missing row.
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the wanted number if no wearer of the customer uses it. Otherwise it returns the
	 * lowest unused number counted up from lowerBound, or -1 when that number reaches upperBound.
	 * For example, with used numbers {1, 2, 3, 5}, wanted 2 and lowerBound 1, the result is 4;
	 * with upperBound 4 the result is -1.
	 */
	@Override
	public long getFirstFreeWearerPerCustomerNumber(long customerID, long wantedWearerNumber, int lowerBound, Long upperBound) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// All the customer's numbers are loaded into a set, so each contains check is a lookup
			// instead of a query.
			stmt = Transaction.getConnection().prepareStatement("select WEARERNUMBER from WEARER where CUSTOMER_ID = ? and WEARERNUMBER is not null");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			TreeSet<Long> used = new TreeSet<>();
			while ( rs.next() )
				used.add(rs.getLong(1));
			// The wanted number is returned without checking either bound.
			if ( !used.contains(wantedWearerNumber) )
				return wantedWearerNumber;
			long number = lowerBound;
			while ( used.contains(number) )
				number++;
			// upperBound is exclusive, and a null upperBound means there is no limit.
			if ( upperBound != null && number >= upperBound )
				return -1;
			return number;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void setWearerInactive(Customer customer, Date inactiveDate) throws ServerArchipelException
	{
		// The shared update helper binds the date, user, time, customer id and then the date
		// again. Wearers with no inactive date, or with one later than the given date, get the
		// given date; an earlier or equal inactive date is kept.
		update("update WEARER set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)",
				inactiveDate, customer.getID());
	}

	/** Wearers of the invoice's delivery customer without an install date get the invoice date. */
	@Override
	public void updateWearerInstallDate(InvoiceHeader invoice) throws ServerArchipelException
	{
		// The customer is the invoice's delivery customer if set, otherwise its customer,
		// otherwise -1.
		long customerID = invoice.getDelToCustomerID() > 0 ? invoice.getDelToCustomerID()
				: invoice.getCustomer() != null ? invoice.getCustomer().getID() : -1;
		// Without a customer or an invoice date, the SQL variant reads both from INVOICEHEADER,
		// using only DELTOCUSTOMER_LINK_ID for the customer.
		if ( customerID <= 0 || invoice.getInvoiceDate() == null )
		{
			updateWearerInstallDate(invoice.getID());
			return;
		}
		PreparedStatement stmt = null;
		try
		{
			// Only wearers that have no install date yet are changed, so earlier install dates
			// stay as they are.
			stmt = Transaction.getConnection().prepareStatement(
					"update WEARER set INSTALLDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and INSTALLDATE is null");
			stmt.setDate(1, invoice.getInvoiceDate());
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateWearerInstallDate(long invoiceHeaderID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// If no invoice has this id, the customer subquery yields NULL, the "=" comparison
			// matches no wearer, and nothing is updated.
			stmt = Transaction.getConnection().prepareStatement("update WEARER W set INSTALLDATE = (select IH.INVOICEDATE from INVOICEHEADER IH where IH.INVOICEHEADER_ID = ?), "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where W.INSTALLDATE is null "
					+ "and W.CUSTOMER_ID = (select IH.DELTOCUSTOMER_LINK_ID from INVOICEHEADER IH where IH.INVOICEHEADER_ID = ?)");
			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			// The invoice id is bound twice, once for the date subquery and once for the customer
			// subquery.
			stmt.setLong(4, invoiceHeaderID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Runs the update that sets a date, the user and time, for the id, with the date again as last parameter. */
	private void update(String sql, Date date, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setDate(1, date);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			// The SQL passed in must place its placeholders in exactly the order date, user, time,
			// id and date, as the setWearerInactive statement does.
			stmt.setLong(4, id);
			stmt.setDate(5, date);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
