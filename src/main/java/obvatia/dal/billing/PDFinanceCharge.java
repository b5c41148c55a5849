package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Finance charges (FINANCECHARGE): per debtor and cut-off date the percentage charged over its
 * overdue debits, booked as an AR debit (type number 18, as the finance charge invoice line type)
 * that the next statement lists. A charge is outstanding while its debit is on no statement.
 */
@Repository
public class PDFinanceCharge implements IPDFinanceCharge
{
	/** The invoice line type of finance charges; its special charge of the customer gives the percentage. */
	private static final int FINANCE_CHARGE_LINE_TYPE = 18;
	/** CUSTOMERBILLINGINFO.FINANCECHARGEPUTON: the invoice generator charges it on the invoice. */
	private static final int FINANCECHARGE_ON_INVOICE = 1;

	/**
	 * A charge is outstanding while no statement line has its AR transaction. A charge without one
	 * always is, since null matches no line.
	 */
	private static final String OUTSTANDING = " from FINANCECHARGE FC where not exists (select 1 from STATEMENTLINE SL where SL.ARTRANSACTION_ID = FC.ARTRANSACTION_ID)";

	/** The latest cut-off date finance charges were made for; null when none were. */
	@Override
	public Date getMaxCutOffDate() throws ServerArchipelException
	{
		// max over no rows gives a null, and null gives null.
		return date(value("select max(CUTOFFDATE) from FINANCECHARGE"));
	}

	/** The earliest cut-off date of the outstanding finance charges; null when there are none. */
	@Override
	public Date existOutstandingFinanceChargesForCustomer() throws ServerArchipelException
	{
		return date(value("select min(FC.CUTOFFDATE)" + OUTSTANDING));
	}

	/** Removes the outstanding finance charges with their AR debits (those not paid in part). */
	@Override
	public void removeFinanceChargesForCustomer() throws ServerArchipelException
	{
		// A debit with a nonzero applied amount keeps its charge. A null applied amount counts as
		// unpaid, because "<> 0" is not true for null.
		List<Object[]> charges = rows("select FC.FINANCECHARGE_ID, FC.ARTRANSACTION_ID" + OUTSTANDING
				+ " and not exists (select 1 from ARTRANSACTION AT where AT.ARTRANSACTION_ID = FC.ARTRANSACTION_ID and AT.TOTALAPPLIEDAMOUNT <> 0)", 2);
		for ( Object[] charge : charges)
		{
			// The charge row goes before the debit it references.
			update("delete from FINANCECHARGE where FINANCECHARGE_ID = ?", charge[0]);
			if ( charge[1] != null )
				update("delete from ARTRANSACTION where ARTRANSACTION_ID = ?", charge[1]);
		}
	}

	@Override
	public Map<Long, Double> getOverdueAmountsForFinanceCharge(Date cutOffDate, long businessUnitID) throws ServerArchipelException
	{
		Map<Long, Double> result = new LinkedHashMap<>();
		// Debits that have a finance charge, including finance charge debits themselves, are left
		// out, so no charge is levied on a charge.
		List<Object[]> debits = rows("select AT.BILLTOCUSTOMER_LINK_ID, AT.ARTRANSACTIONDATE, CBI.FINANCECHARGEDAYS, AT.AMOUNT - NVL(AT.TOTALAPPLIEDAMOUNT, 0)"
				+ " from ARTRANSACTION AT join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = AT.BILLTOCUSTOMER_LINK_ID"
				+ " where AT.DEBITCREDIT = 'D' and AT.ISOPEN_YN = 'Y' and AT.BUSINESSUNIT_ID = ? and AT.ARTRANSACTIONDATE <= ?"
				+ " and not exists (select 1 from FINANCECHARGE FC where FC.ARTRANSACTION_ID = AT.ARTRANSACTION_ID)"
				+ " order by AT.BILLTOCUSTOMER_LINK_ID, AT.ARTRANSACTIONDATE", 4, businessUnitID, cutOffDate);
		for ( Object[] debit : debits)
		{
			long days = debit[2] != null ? ((Number) debit[2]).longValue() : 0;
			// Overdue from the transaction date plus the customer's finance charge days (none
			// means 0). For example, 30 days adds 30 × 86,400,000 = 2,592,000,000 ms. Only debits
			// overdue strictly before the cut-off with a positive open amount count, summed per
			// bill-to customer.
			long overdueSince = ((java.util.Date) debit[1]).getTime() + days * 86400000L;
			double open = debit[3] != null ? ((Number) debit[3]).doubleValue() : 0;
			if ( overdueSince < cutOffDate.getTime() && open > 0 )
				result.merge(((Number) debit[0]).longValue(), open, Double::sum);
		}
		return result;
	}

	/**
	 * Unless the debtor's billing info puts finance charges on the invoice: the percentage of its
	 * finance charge (the special charge of the finance charge line type; the new percentage from
	 * its start date on) over the overdue amount, within the charge's minimum and maximum (when
	 * set), rounded to cents, booked as an AR debit on the cut-off date.
	 */
	@Override
	public double createFinanceCharge(long debtorID, double overdueAmount, Date cutOffDate, long businessUnitID) throws ServerArchipelException
	{
		Object putOn = value("select FINANCECHARGEPUTON from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", debtorID);
		// The value is compared as trimmed text with "1", so numeric and text columns both match.
		if ( putOn != null && String.valueOf(FINANCECHARGE_ON_INVOICE).equals(putOn.toString().trim()) )
			return 0;
		List<Object[]> charges = rows("select SC.STARTDATE, SC.NEWPERCENTAGE, SC.OLDPERCENTAGE, SC.MINIMUMAMOUNT, SC.MAXIMUMAMOUNT from CUSTOMERSPECIALCHARGE CSC"
				+ " join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID join INVOICELINETYPECHARGE ILTC on ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID"
				+ " join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = ILTC.INVOICELINETYPE_ID where CSC.CUSTOMER_ID = ? and ILT.TYPE = ? order by SC.SPECIALCHARGE_ID",
				5, debtorID, FINANCE_CHARGE_LINE_TYPE);
		if ( charges.isEmpty() )
			return 0;
		// With several such charges, only the one with the lowest id is used.
		Object[] charge = charges.get(0);
		// The new percentage applies with no start date or a start on or before the cut-off;
		// otherwise the old one does.
		boolean newValue = charge[0] == null || !((java.util.Date) charge[0]).after(cutOffDate);
		double percentage = number(newValue ? charge[1] : charge[2]);
		double amount = overdueAmount * percentage / 100;
		// A zero or negative amount books nothing. This is checked before the minimum, so a
		// minimum never creates a charge from nothing.
		if ( amount <= 0 )
			return 0;
		double minimum = number(charge[3]);
		double maximum = number(charge[4]);
		if ( minimum > 0 && amount < minimum )
			amount = minimum;
		if ( maximum > 0 && amount > maximum )
			amount = maximum;
		// Rounding comes after the limits. For example, 1,234.56 × 1.5% = 18.5184 rounds to 18.52,
		// and with a maximum of 15 the charge is 15.00.
		amount = Math.round(amount * 100) / 100d;

		long sysUserID = sysUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long arTransactionID = nextVal("SEQ_ARTRANSACTION");
		// The AR debit is inserted first, since the FINANCECHARGE row holds its id. Its type is
		// the lowest debit type with number 18, both customer links are the debtor, and the
		// currency is the debtor's.
		update("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONTYPE_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID,"
				+ " PROCESSBUSINESSUNIT_ID, CURRENCY_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT, REMARK, ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, (select min(ARTRANSACTIONTYPE_ID) from ARTRANSACTIONTYPE where DEBITCREDIT = 'D' and TYPENUMBER = ?), ?, ?, ?, ?, ?,"
				+ " (select CURRENCY_ID from CUSTOMER where CUSTOMER_ID = ?), 'D', ?, 0, ?, 'Y', ?, ?)",
				arTransactionID, FINANCE_CHARGE_LINE_TYPE, cutOffDate, debtorID, debtorID, businessUnitID, businessUnitID, debtorID, amount,
				"Finance charge " + percentage + "% of " + overdueAmount, sysUserID, now);
		update("insert into FINANCECHARGE (FINANCECHARGE_ID, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID, CUTOFFDATE, OVERDUEAMOUNT, PERCENTAGE, AMOUNT, ARTRANSACTION_ID,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", nextVal("SEQ_FINANCECHARGE"), debtorID, businessUnitID, cutOffDate, overdueAmount,
				percentage, amount, arTransactionID, sysUserID, now);
		return amount;
	}

	private static Date date(Object value)
	{
		return value != null ? new Date(((java.util.Date) value).getTime()) : null;
	}

	private static double number(Object value)
	{
		return value != null ? ((Number) value).doubleValue() : 0;
	}

	private static long sysUserID()
	{
		return ServerSessionMgr.getCurrentSysUserID();
	}

	private long nextVal(String sequence) throws ServerArchipelException
	{
		// An Oracle sequence read through DUAL.
		return ((Number) value("select " + sequence + ".NEXTVAL from DUAL")).longValue();
	}

	private Object value(String sql, Object... params) throws ServerArchipelException
	{
		List<Object[]> rows = rows(sql, 1, params);
		// No row gives null.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** The rows of the query, each with its first columns values. */
	private List<Object[]> rows(String sql, int columns, Object... params) throws ServerArchipelException
	{
		List<Object[]> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				// columns must not exceed the query's column count; only the first columns are
				// read.
				Object[] row = new Object[columns];
				for ( int i = 0; i < columns; i++)
					row[i] = rs.getObject(i + 1);
				result.add(row);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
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
