/*
 * Every statement keys the card by the customer's id, which customerID takes from the linked
 * customer or else from the card's own id. Because of this, create draws no new id, and store,
 * load and remove all address the one row per customer. bind serves both CREATE and STORE. store
 * first copies the current row into the history table and then updates it.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * The credit card of a customer (table CUSTOMERCREDITCARD, keyed by the customer: the card's id is
 * the customer's id): the gateway's token of the card with its dates, the masked number, the
 * brand and the expiry. What the card reader gave (track data, key serial number) is sent to the
 * gateway and not kept. Storing a card keeps the card it replaces in CUSTOMERCREDITCARDHIST.
 */
@Repository
public class PDCustomerCreditCard extends PersistenceDelegate<CustomerCreditCard> implements IPDCustomerCreditCard
{
	/**
	 * Shared by the main insert, select and update and by the history copy in store, so the
	 * columns line up in all of them.
	 */
	private static final String FIELDS = "CARDTYPE, TOKEN, TOKENEXPIRYDATE, TOKENCREATEDATE, MASKEDCARDNUMBER, CARDEXPIRYMONTH, CARDEXPIRYYEAR";

	public PDCustomerCreditCard()
	{
		// Ten placeholders: seven card fields, user, time stamp and customer id, in bind's order.
		CREATE = "insert into CUSTOMERCREDITCARD (" + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(10) + ")";
		LOAD = "select " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCREDITCARD where CUSTOMER_ID = ?";
		STORE = "update CUSTOMERCREDITCARD set CARDTYPE = ?, TOKEN = ?, TOKENEXPIRYDATE = ?, TOKENCREATEDATE = ?, MASKEDCARDNUMBER = ?, CARDEXPIRYMONTH = ?,"
				+ " CARDEXPIRYYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERCREDITCARD where CUSTOMER_ID = ?";
		// Reads the updater and time stamp while taking a row lock on the customer's card.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCREDITCARD where CUSTOMER_ID = ? for update";
		TABLENAME = "CUSTOMERCREDITCARD";
		TABLENAME_ID = "CUSTOMER_ID";
	}

	private static long customerID(CustomerCreditCard po)
	{
		// Falls back to the card's own id when no customer is linked; once create has run, that is
		// the same value.
		return po.getCustomer() != null ? po.getCustomer().getID() : po.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerCreditCard po, long sysUserID) throws Exception
	{
		po.setID(customerID(po));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerCreditCard po, long sysUserID) throws Exception
	{
		// The insert copies the stored row with a new history id, the acting user and the current
		// time; if the customer has no card yet it copies nothing. It runs before the update so
		// that the kept values are the old ones.
		try (PreparedStatement history = Transaction.getConnection().prepareStatement("insert into CUSTOMERCREDITCARDHIST (CUSTOMERCREDITCARDHIST_ID, CUSTOMER_ID, "
				+ FIELDS + ", SYSTEMUSER_ID, TIMESTAMP) select ?, CUSTOMER_ID, " + FIELDS + ", ?, ? from CUSTOMERCREDITCARD where CUSTOMER_ID = ?"))
		{
			history.setLong(1, getTableNextID(Transaction.getConnection(), "CUSTOMERCREDITCARDHIST"));
			history.setLong(2, sysUserID);
			history.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			history.setLong(4, customerID(po));
			history.executeUpdate();
		}
		bind(stmt, po, sysUserID);
		// No updated row means no card is stored for the customer; in that case the history insert
		// above copied nothing.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, CustomerCreditCard po, long sysUserID) throws SQLException
	{
		int i = 1;
		// The card type is stored by its code, and no type stores NULL.
		stmt.setString(i++, po.getCardType() != null ? po.getCardType().getCode() : null);
		stmt.setString(i++, po.getToken());
		stmt.setDate(i++, po.getTokenExpiryDate());
		stmt.setDate(i++, po.getTokenCreateDate());
		stmt.setString(i++, po.getMaskedCardNumber());
		stmt.setInt(i++, po.getCardExpiryMonth());
		stmt.setInt(i++, po.getCardExpiryYear());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, customerID(po));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerCreditCard po) throws Exception
	{
		stmt.setLong(1, customerID(po));
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			String cardType = rs.getString(i++);
			// Cleared first so that an unknown or NULL code leaves no type from an earlier load.
			po.setCardType(null);
			for ( CustomerCreditCard.CardType type : CustomerCreditCard.CardType.values())
				if ( type.getCode().equals(cardType) )
					po.setCardType(type);
			po.setToken(rs.getString(i++));
			po.setTokenExpiryDate(rs.getDate(i++));
			po.setTokenCreateDate(rs.getDate(i++));
			po.setMaskedCardNumber(rs.getString(i++));
			po.setCardExpiryMonth(rs.getInt(i++));
			po.setCardExpiryYear(rs.getInt(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
			// A card loaded by its own id gets a Customer of that id.
			if ( po.getCustomer() == null )
				po.setCustomer(new Customer(po.getID()));
		}
	}
}
