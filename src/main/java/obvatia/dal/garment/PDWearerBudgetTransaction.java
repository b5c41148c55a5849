/*
 * Persists wearer budget transactions and books issues against a wearer employment's budget. The
 * constructor sets the SQL that the PersistenceDelegate base works with. Both create and store go
 * through bind, which fills the twelve data columns and then the ID, so one order serves the
 * insert (ID last in the values) and the update (ID in the where clause). loadInfo reads the
 * columns back in the LOAD order. updateBudgetForIssue derives the new totals from the totals it
 * is passed and stores them as a new transaction.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The garment budget transactions of wearer employments (WEARERBUDGETTRANSACTION): adjustments of
 * the budget and of the reserved budget with the totals after them. Origin 1 initial budget,
 * 5 reservation by a work order, 6 issue, 9 reset.
 */
@Repository
public class PDWearerBudgetTransaction extends PersistenceDelegate<WearerBudgetTransaction> implements IPDWearerBudgetTransaction
{
	/** Origin of the transactions booked by an issue. */
	public static final byte ORIGIN_ISSUE = 6;

	/**
	 * This column order is shared by the insert, the select and the update; bind and loadInfo
	 * index by it.
	 */
	private static final String COLUMNS = "WEAREREMPLOYMENT_ID, PRODUCT_ID, WEBUSER_ID, TRANSACTIONDATE, BUDGETADJUSTMENT, ACTUALBUDGET, RESERVEDADJUSTMENT, "
			+ "ACTUALRESERVED, ORIGIN, WORKORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP";

	public PDWearerBudgetTransaction()
	{
		// Twelve columns plus the ID give 13 placeholders, with the ID last to match bind.
		CREATE = "insert into WEARERBUDGETTRANSACTION (" + COLUMNS + ", WEARERBUDGETTRANSACTION_ID) values (" + getParams(13) + ")";
		LOAD = "select WEARERBUDGETTRANSACTION_ID, " + COLUMNS + " from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ?";
		// Each comma becomes " = ?," and " = ?" is appended for the last column, so the list
		// becomes the set clause; for example "A, B" turns into "A = ?, B = ?".
		STORE = "update WEARERBUDGETTRANSACTION set " + COLUMNS.replace(",", " = ?,") + " = ? where WEARERBUDGETTRANSACTION_ID = ?";
		REMOVE = "delete from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ? for update";
		TABLENAME = "WEARERBUDGETTRANSACTION";
		TABLENAME_ID = "WEARERBUDGETTRANSACTION_ID";
	}

	@Override
	public long create(PreparedStatement stmt, WearerBudgetTransaction po, long sysUserID) throws Exception
	{
		// The ID is taken before binding because bind writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "WEARERBUDGETTRANSACTION"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WearerBudgetTransaction po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means the row no longer exists, which is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, WearerBudgetTransaction t, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, t.getWearerEmployment());
		setID(stmt, i++, t.getProduct());
		setID(stmt, i++, t.getWebUser());
		stmt.setDate(i++, t.getTransactionDate());
		stmt.setInt(i++, t.getBudgetAdjustment());
		stmt.setInt(i++, t.getActualBudget());
		stmt.setInt(i++, t.getReservedAdjustment());
		stmt.setInt(i++, t.getActualReserved());
		stmt.setInt(i++, t.getOrigin());
		// A work order number of 0 or less is stored as NULL.
		if ( t.getWorkWorderNumber() > 0 )
			stmt.setLong(i++, t.getWorkWorderNumber());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The last parameter fills the ID column in the insert and the where clause in the update.
		stmt.setLong(i, t.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing reference or an ID of 0 or less binds NULL.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerBudgetTransaction t) throws Exception
	{
		stmt.setLong(1, t.getID());
		try (ResultSet rs = reload(stmt, t))
		{
			int i = 1;
			long id;
			// Column 1 is the ID because LOAD selects it before COLUMNS.
			t.setID(rs.getLong(i++));
			// JDBC returns 0 for NULL, so an ID of 0 or less leaves the reference null.
			t.setWearerEmployment((id = rs.getLong(i++)) > 0 ? new WearerEmployment(id) : null);
			t.setProduct((id = rs.getLong(i++)) > 0 ? new Product(id) : null);
			t.setWebUser((id = rs.getLong(i++)) > 0 ? new WEBUser(id) : null);
			t.setTransactionDate(rs.getDate(i++));
			t.setBudgetAdjustment(rs.getInt(i++));
			t.setActualBudget(rs.getInt(i++));
			t.setReservedAdjustment(rs.getInt(i++));
			t.setActualReserved(rs.getInt(i++));
			t.setOrigin(rs.getByte(i++));
			t.setWorkWorderNumber(rs.getLong(i++));
			t.setSystemUserID(rs.getLong(i++));
			t.setTimestamp(rs.getTimestamp(i));
		}
	}

	/**
	 * Books the issue: the budget goes down by the garments' budget value times the quantity; an
	 * issue for a work order (number > 0) also releases that much of the budget it reserved.
	 */
	@Override
	public void updateBudgetForIssue(long wearerEmploymentID, long productID, long workOrderNumber, int garmentBudgetValue, int actualBudget,
			int reservedBudget, int quantity, boolean issueUnique) throws ServerArchipelException
	{
		// For example, a budget value of 25 and quantity 2 give 50; a total of zero or less books
		// nothing.
		int value = garmentBudgetValue * quantity;
		if ( value <= 0 )
			return;
		WearerBudgetTransaction t = new WearerBudgetTransaction();
		t.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
		t.setProduct(productID > 0 ? new Product(productID) : null);
		t.setTransactionDate(new Date(System.currentTimeMillis()));
		t.setBudgetAdjustment(-value);
		// For example, an actual budget of 200 becomes 150; nothing here stops it from going
		// negative.
		t.setActualBudget(actualBudget - value);
		// Only an issue for a work order releases reserved budget, and never more than the
		// positive reserve. For example, value 50 with reserve 30 gives -30, leaving 0; a reserve
		// of -5 gives 0.
		int reservedAdjustment = workOrderNumber > 0 ? -Math.min(value, Math.max(reservedBudget, 0)) : 0;
		t.setReservedAdjustment(reservedAdjustment);
		t.setActualReserved(reservedBudget + reservedAdjustment);
		t.setOrigin(ORIGIN_ISSUE);
		t.setWorkWorderNumber(workOrderNumber);
		createInfo(t);
	}
}
