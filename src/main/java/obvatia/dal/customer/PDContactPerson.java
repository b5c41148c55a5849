/*
 * Maps ContactPerson objects to CONTACTPERSON rows through the generic PersistenceDelegate and
 * adds customer-scoped queries. One COLUMNS list drives the insert, the update, the single-row
 * load and both list queries, and the bind and read helpers walk it in the same order, so a column
 * added there must be added to both helpers. The list queries go through find or its own loop,
 * which sort by contact person number and then ID; first then picks the lowest-numbered match for
 * the statement and invoice contact person lookups. Flag columns hold Y or N strings.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contact persons of customers, numbered per customer (table CONTACTPERSON). */
@Repository
public class PDContactPerson extends PersistenceDelegate<ContactPerson> implements IPDContactPerson
{
	/**
	 * Eleven columns, with CONTACTPERSON_ID kept out so that it can follow them as the insert's
	 * last value, the update's where key and position 12 of the list queries.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, CONTACTPERSONFUNCTION_ID, PHONE, MOBILEPHONE, EMAIL, INVOICECONTACTPERSON, ACTIVE, "
			+ "SYSTEMUSER_ID, TIMESTAMP";

	public PDContactPerson()
	{
		// Twelve placeholders: the eleven columns plus the ID.
		CREATE = "insert into CONTACTPERSON (" + COLUMNS + ", CONTACTPERSON_ID) values (" + getParams(12) + ")";
		LOAD = "select " + COLUMNS + " from CONTACTPERSON where CONTACTPERSON_ID = ?";
		// Replacing each comma with ' = ?,' turns the list into the set clause: 'CUSTOMER_ID,
		// CONTACTPERSONNUMBER' becomes 'CUSTOMER_ID = ?, CONTACTPERSONNUMBER', and the trailing '
		// = ?' covers the last column, TIMESTAMP.
		STORE = "update CONTACTPERSON set " + COLUMNS.replace(",", " = ?,") + " = ? where CONTACTPERSON_ID = ?";
		REMOVE = "delete from CONTACTPERSON where CONTACTPERSON_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTACTPERSON where CONTACTPERSON_ID = ? for update";
		TABLENAME = "CONTACTPERSON";
		TABLENAME_ID = "CONTACTPERSON_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContactPerson po, long sysUserID) throws Exception
	{
		// The ID is assigned before bind so that the final parameter carries the new key.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTACTPERSON"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContactPerson po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row is reported as NO_DATA_FOUND, the same way as in loadInfo.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContactPerson po, long sysUserID) throws SQLException
	{
		// A running index keeps positions in COLUMNS order: customer 1, number 2 and so on up to
		// TIMESTAMP at 11, leaving 12 for the ID.
		int i = 1;
		// A missing customer is written as SQL NULL instead of calling getID on null.
		if ( po.getCustomer() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getCustomer().getID());
		stmt.setInt(i++, po.getContactPersonNumber());
		stmt.setString(i++, po.getName());
		// A function whose ID is zero or less is also written as NULL, so a function object with
		// ID 0 stores no reference.
		if ( po.getContactPersonFunction() == null || po.getContactPersonFunction().getID() <= 0 )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getContactPersonFunction().getID());
		stmt.setString(i++, po.getPhone());
		stmt.setString(i++, po.getMobilePhone());
		stmt.setString(i++, po.getEMail());
		// Booleans are stored as Y or N.
		stmt.setString(i++, po.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(i++, po.isActive() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// No increment here: i is 12, the ID position in both CREATE and STORE.
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactPerson po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * Reads columns 1 to 11 in COLUMNS order; callers that also select the ID read it themselves
	 * at position 12.
	 */
	private static void read(ResultSet rs, ContactPerson po) throws SQLException
	{
		int i = 1;
		long customerID = rs.getLong(i++);
		// wasNull must be checked right after getLong, since getLong returns 0 for SQL NULL; a
		// NULL customer gives a null reference rather than a Customer with ID 0.
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		po.setContactPersonNumber(rs.getInt(i++));
		po.setName(rs.getString(i++));
		long functionID = rs.getLong(i++);
		// A NULL function reads back as null, which matches bind writing NULL for a missing or
		// non-positive function ID.
		po.setContactPersonFunction(rs.wasNull() ? null : new ContactPersonFunction(functionID));
		po.setPhone(rs.getString(i++));
		po.setMobilePhone(rs.getString(i++));
		po.setEMail(rs.getString(i++));
		// Any value other than Y, including NULL, reads as false.
		po.setInvoiceContactPerson("Y".equals(rs.getString(i++)));
		po.setActive("Y".equals(rs.getString(i++)));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i));
	}

	/** The customer's contact persons that the condition picks, by number. */
	private List<ContactPerson> find(String condition, long customerID) throws ServerArchipelException
	{
		List<ContactPerson> result = new ArrayList<>();
		// The condition string is placed into the where clause after the customer filter; ordering
		// by number and then ID gives a fixed order even when two rows share a number.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + ", CONTACTPERSON_ID from CONTACTPERSON "
				+ "where CUSTOMER_ID = ? and " + condition + " order by CONTACTPERSONNUMBER, CONTACTPERSON_ID"))
		{
			stmt.setLong(1, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
				{
					// Column 12 is CONTACTPERSON_ID, selected after the eleven COLUMNS, so the
					// object gets its ID before read fills in the rest.
					ContactPerson contactPerson = new ContactPerson(rs.getLong(12));
					read(rs, contactPerson);
					result.add(contactPerson);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// An empty list means the customer has no row that matches the condition.
		return result;
	}

	private static ContactPerson first(List<ContactPerson> contactPersons)
	{
		// Returns null for an empty list, otherwise the first match in number order.
		return contactPersons.isEmpty() ? null : contactPersons.get(0);
	}

	@Override
	public ContactPerson getStatementContactPerson(long customerID) throws ServerArchipelException
	{
		// STATEMENTCONTACTPERSON is used only in this filter; it is not in COLUMNS, so this class
		// never reads or writes it. With several matches the lowest number wins: flagged rows
		// numbered 3 and 1 give number 1.
		return first(find("STATEMENTCONTACTPERSON = 'Y' and ACTIVE = 'Y'", customerID));
	}

	@Override
	public ContactPerson getInvoiceCPWhenStatementCPNotFound(long customerID) throws ServerArchipelException
	{
		// The same selection over the invoice flag; it gives null when the customer has no active
		// invoice contact person.
		return first(find("INVOICECONTACTPERSON = 'Y' and ACTIVE = 'Y'", customerID));
	}

	/** The customer's contact person with the highest number, null when it has none. */
	@Override
	public ContactPerson getLastContactPersonForCustomer(long customerID) throws ServerArchipelException
	{
		// The always-true condition 1 = 1 makes find return all of the customer's rows, active or
		// not; after sorting, the last one has the highest number, so numbers 1, 2 and 5 give 5.
		List<ContactPerson> contactPersons = find("1 = 1", customerID);
		return contactPersons.isEmpty() ? null : contactPersons.get(contactPersons.size() - 1);
	}

	/** The customer's other contact persons are no longer its invoice contact person. */
	@Override
	public void uncheckAllOtherInvoiceContactPersons(long customerID, long contactPersonID) throws ServerArchipelException
	{
		// Only rows still flagged Y are touched, and the given contact person is left out so that
		// it keeps its flag; if contactPersonID matches none of the customer's rows, every invoice
		// flag of the customer is cleared.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update CONTACTPERSON set INVOICECONTACTPERSON = 'N' "
				+ "where CUSTOMER_ID = ? and CONTACTPERSON_ID <> ? and INVOICECONTACTPERSON = 'Y'"))
		{
			stmt.setLong(1, customerID);
			stmt.setLong(2, contactPersonID);
			// The count of updated rows is not used; zero is a normal result when no other contact
			// person was flagged.
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The active contact persons of the customers, by customer and number. */
	@Override
	public List getContactPersonsForRA(List<Long> customerIDs) throws ServerArchipelException
	{
		List<ContactPerson> result = new ArrayList<>();
		// Null or empty input returns an empty list before any SQL, so no condition is built for
		// zero IDs.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return result;
		// The customer condition is built for as many placeholders as there are IDs; sorting by
		// customer first keeps each customer's contact persons together, in number order.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + ", CONTACTPERSON_ID from CONTACTPERSON where ACTIVE = 'Y' and "
				+ prepareConditionsForSqlInSplitted("CUSTOMER_ID", customerIDs.size()) + " order by CUSTOMER_ID, CONTACTPERSONNUMBER, CONTACTPERSON_ID"))
		{
			int i = 1;
			// Each ID takes the next position from 1, in list order, matching the placeholders of
			// the condition; duplicate IDs are bound as given.
			for ( Long customerID : customerIDs)
				stmt.setLong(i++, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
				{
					// Same row layout as in find: the ID at column 12, the rest filled in by read.
					ContactPerson contactPerson = new ContactPerson(rs.getLong(12));
					read(rs, contactPerson);
					result.add(contactPerson);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}
}
