/*
 * Maps the INVOICELINETAX rows of an invoice line, one per tax authority, to and from
 * InvoiceLineTax objects for the PersistenceDelegate base, which runs the statements the
 * constructor sets and passes them to create, store and loadInfo. create and store share bind, so
 * insert and update write the nine non-key columns in one order, and readDataIntoObject reads the
 * same ten columns back. For credit invoices the original line's tax rows are copied to the credit
 * line with negated amounts, and all taxes of an invoice header can be deleted in one statement.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineTax;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The taxes of an invoice line per tax authority (state, county, city): amount, percentage and jurisdiction layer. */
@Repository
public final class PDInvoiceLineTax extends PersistenceDelegate<InvoiceLineTax> implements IPDInvoiceLineTax
{
	/**
	 * Ten columns in the order readDataIntoObject reads them and the CREATE placeholders take
	 * them, so a change here must be matched there and in bind.
	 */
	private static final String COLUMNS = "INVOICELINETAX_ID, INVOICELINE_ID, AMOUNT, JURISDICTIONLAYER, PERCENTAGE, CITYCOUNTY_ID, STATE, TAXAUTHORITYCODE,"
			+ " SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * Columns a credit copy takes over unchanged from the original row; id, line, amount, user and
	 * timestamp are set apart in copy.
	 */
	private static final String COPY_COLUMNS = "JURISDICTIONLAYER, PERCENTAGE, CITYCOUNTY_ID, STATE, TAXAUTHORITYCODE";

	public PDInvoiceLineTax()
	{
		TABLENAME = "INVOICELINETAX";
		TABLENAME_ID = "INVOICELINETAX_ID";
		TABLE_FIELDS = COLUMNS;
		CREATE = "insert into INVOICELINETAX (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Parameters 1 to 9 come from bind started at index 1, and the row id is parameter 10.
		STORE = "update INVOICELINETAX set INVOICELINE_ID = ?, AMOUNT = ?, JURISDICTIONLAYER = ?, PERCENTAGE = ?, CITYCOUNTY_ID = ?, STATE = ?, TAXAUTHORITYCODE = ?,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINETAX_ID = ?";
		LOAD = "select " + COLUMNS + " from INVOICELINETAX where INVOICELINETAX_ID = ?";
		REMOVE = "delete from INVOICELINETAX where INVOICELINETAX_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINETAX where INVOICELINETAX_ID = ? for update";
	}

	/** The column of the line's property in selection criteria. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only the invoiceLine property maps to a column; any other name, null included, gives
		// null.
		return "invoiceLine".equals(property) ? "INVOICELINE_ID" : null;
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineTax tax, long sysUserID) throws Exception
	{
		// The id comes from getTableNextID before the insert; bind then fills parameters 2 to 10
		// and the new id is returned.
		long id = getTableNextID(Transaction.getConnection(), "INVOICELINETAX");
		stmt.setLong(1, id);
		bind(stmt, tax, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineTax tax, long sysUserID) throws Exception
	{
		int index = bind(stmt, tax, sysUserID, 1);
		stmt.setLong(index, tax.getID());
		// An update that touches no row means no row has this id; it is raised as an SQLException
		// with NO_DATA_FOUND as vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the nine non-key values from index on and returns the next free index: from 2 it fills
	 * 2 to 10 and returns 11, from 1 it fills 1 to 9 and returns 10. A missing invoice line or
	 * city/county is written as SQL NULL.
	 */
	private static int bind(PreparedStatement stmt, InvoiceLineTax tax, long sysUserID, int index) throws SQLException
	{
		if ( tax.getInvoiceLine() != null )
			stmt.setLong(index++, tax.getInvoiceLine().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, tax.getAmount());
		stmt.setInt(index++, tax.getJurisdictionLayer());
		stmt.setDouble(index++, tax.getPercentage());
		if ( tax.getCityCounty() != null )
			stmt.setLong(index++, tax.getCityCounty().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, tax.getState());
		stmt.setString(index++, tax.getTaxAuthorityCode());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineTax tax) throws Exception
	{
		stmt.setLong(1, tax.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, tax, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineTax tax, int idx) throws SQLException
	{
		tax.setID(rs.getLong(idx++));
		// getLong gives 0 for SQL NULL, so wasNull right after it tells a missing invoice line
		// from id 0; the city/county is read the same way. The method returns idx plus ten.
		long id = rs.getLong(idx++);
		tax.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(id));
		tax.setAmount(rs.getDouble(idx++));
		tax.setJurisdictionLayer(rs.getInt(idx++));
		tax.setPercentage(rs.getDouble(idx++));
		id = rs.getLong(idx++);
		tax.setCityCounty(rs.wasNull() ? null : new CityCounty(id));
		tax.setState(rs.getString(idx++));
		tax.setTaxAuthorityCode(rs.getString(idx++));
		tax.setSystemUserID(rs.getLong(idx++));
		tax.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void copyLinesForCreditInvoice(long origInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException
	{
		copy(origInvoiceLineID, creditInvoiceLineID);
	}

	/** A credited percentage special charge line takes its taxes as the original line had them, negated. */
	@Override
	public void copyLinesForCreditInvoiceSpecialChargeLine(long origInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException
	{
		copy(origInvoiceLineID, creditInvoiceLineID);
	}

	/** Copies the original line's tax rows to the credit line, amounts negated, each with an id of its own. */
	private void copy(long origInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException
	{
		// The original's rows are read first, then one insert-select per row copies it, binding a
		// new id from SEQ_INVOICELINETAX, the credit line, the user, the time and the original row
		// id; the amount is negated, so 12.50 becomes -12.50.
		for ( InvoiceLineTax original : getInvoiceLineTaxDetails(origInvoiceLineID))
			update("insert into INVOICELINETAX (INVOICELINETAX_ID, INVOICELINE_ID, AMOUNT, " + COPY_COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) select ?, ?, -AMOUNT, "
					+ COPY_COLUMNS + ", ?, ? from INVOICELINETAX where INVOICELINETAX_ID = ?", getSequenceNextVal("SEQ_INVOICELINETAX"), creditInvoiceLineID,
					getSysUserID(), new Timestamp(System.currentTimeMillis()), original.getID());
	}

	@Override
	public void deleteTaxesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException
	{
		// Removes the taxes of every line of the header through a subquery on INVOICELINE; the
		// lines themselves stay.
		update("delete from INVOICELINETAX where INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)", invoiceHeaderID);
	}

	/** The line's taxes by jurisdiction layer. */
	@Override
	public List<InvoiceLineTax> getInvoiceLineTaxDetails(long invoiceLineID) throws ServerArchipelException
	{
		List<InvoiceLineTax> taxes = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from INVOICELINETAX where INVOICELINE_ID = ? order by JURISDICTIONLAYER,"
					+ " INVOICELINETAX_ID");
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceLineTax tax = new InvoiceLineTax();
				readDataIntoObject(rs, tax, 1);
				taxes.add(tax);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Result set and statement are closed whether the read succeeds or fails.
			DbUtils.close(rs, stmt);
		}
		return taxes;
	}

	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Parameters bind by position, params[0] at index 1, with setObject taking the SQL
			// type from the Java type.
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
