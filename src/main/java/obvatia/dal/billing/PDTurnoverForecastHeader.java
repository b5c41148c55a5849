/*
 * Stores, checks and removes turnover forecasts for one business unit, customer, year and week,
 * and reads the finalized invoice lines that make up a customer's turnover over a date range. A
 * forecast is written as one header row plus its lines, all stamped with the same user and time.
 * Removal deletes the lines before the headers. The private exists and bind helpers bind values
 * positionally with setObject, so each SQL string lists its placeholders in the order the values
 * are passed.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.bl.billing.TurnoverForecastLine;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Turnover forecasts per customer and week (TURNOVERFORECASTHEADER) with their amounts per turnover group (TURNOVERFORECASTLINE). */
@Repository
public class PDTurnoverForecastHeader extends PersistenceDelegate<TurnoverForecastHeader> implements IPDTurnoverForecastHeader
{
	/**
	 * Callers must bind business unit, customer, year and week in this order.
	 */
	private static final String WHERE_WEEK = " where H.BUSINESSUNIT_ID = ? and H.CUSTOMER_ID = ? and H.YEAR = ? and H.WEEK = ?";

	@Override
	public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year, int fromPeriod, int toPeriod) throws ServerArchipelException
	{
		// The period bounds are compared with H.WEEK and are inclusive. The result is true when at
		// least one header in the range has a line.
		return exists("select 1 from TURNOVERFORECASTHEADER H, TURNOVERFORECASTLINE L where L.TURNOVERFORECASTHEADER_ID = H.TURNOVERFORECASTHEADER_ID"
				+ " and H.BUSINESSUNIT_ID = ? and H.YEAR = ? and H.WEEK between ? and ?", businessUnit.getID(), year, fromPeriod, toPeriod);
	}

	@Override
	public boolean existsForecast(long businessUnitID, long customerID, int year, int week) throws ServerArchipelException
	{
		return exists("select 1 from TURNOVERFORECASTHEADER H" + WHERE_WEEK, businessUnitID, customerID, year, week);
	}

	@Override
	public void removeForecast(long businessUnitID, long customerID, int year, int week) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		// Lines are deleted before their headers, both selected by the same week condition, so no
		// line is left pointing at a deleted header.
		try (PreparedStatement lines = con.prepareStatement("delete from TURNOVERFORECASTLINE where TURNOVERFORECASTHEADER_ID in"
				+ " (select H.TURNOVERFORECASTHEADER_ID from TURNOVERFORECASTHEADER H" + WHERE_WEEK + ")");
				PreparedStatement headers = con.prepareStatement("delete from TURNOVERFORECASTHEADER H" + WHERE_WEEK))
		{
			bind(lines, businessUnitID, customerID, year, week);
			lines.executeUpdate();
			bind(headers, businessUnitID, customerID, year, week);
			headers.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public long createForecast(TurnoverForecastHeader forecast) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		// The user falls back to 0 when there is no session or no user profile.
		long sysUserID = getSession() != null && getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : 0;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (PreparedStatement header = con.prepareStatement("insert into TURNOVERFORECASTHEADER (TURNOVERFORECASTHEADER_ID, BUSINESSUNIT_ID,"
				+ " CUSTOMER_ID, YEAR, WEEK, FORECASTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)");
				PreparedStatement line = con.prepareStatement("insert into TURNOVERFORECASTLINE (TURNOVERFORECASTLINE_ID, TURNOVERFORECASTHEADER_ID,"
						+ " TURNOVERGROUP_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)"))
		{
			// Keys come from sequences. The header ID is set on the forecast once its row is
			// inserted, and each line gets its own ID before its insert. All rows share the same
			// timestamp.
			long id = getSequenceNextVal(con, "SEQ_TURNOVERFORECASTHEADER");
			bind(header, id, forecast.getBusinessUnit().getID(), forecast.getCustomer().getID(), forecast.getYear(), forecast.getWeek(),
					forecast.getForecastDate(), sysUserID, now);
			header.executeUpdate();
			forecast.setID(id);
			for (TurnoverForecastLine forecastLine : forecast.getLines())
			{
				forecastLine.setID(getSequenceNextVal(con, "SEQ_TURNOVERFORECASTLINE"));
				bind(line, forecastLine.getID(), id, forecastLine.getTurnoverGroup().getID(), forecastLine.getAmount(), sysUserID, now);
				line.executeUpdate();
			}
			return id;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// -1 is the result if the handler returns instead of throwing.
			return -1;
		}
	}

	@Override
	public ArrayList<InvoiceLine> getInvoicedTurnover(long customerID, Date fromDate, Date toDate) throws ServerArchipelException
	{
		ArrayList<InvoiceLine> lines = new ArrayList<>();
		Connection con = Transaction.getConnection();
		// Only finalized invoices of the customer (matched through DELTOCUSTOMER_LINK_ID) count,
		// and only their lines with a turnover group and EXTEND = 'Y'. A missing start or end date
		// falls back to the invoice date, and an invoice is kept when its period overlaps the
		// range: start <= toDate and end >= fromDate. For example, with the range 1 to 31 March,
		// an invoice with no dates that is dated 15 March passes both tests.
		try (PreparedStatement stmt = con.prepareStatement("select IL.TURNOVERGROUP_ID, IL.AMOUNT, IH.INVOICEHEADER_ID, IH.STARTDATE, IH.ENDDATE,"
				+ " IH.INVOICEDATE from INVOICELINE IL, INVOICEHEADER IH where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
				+ " and IH.DELTOCUSTOMER_LINK_ID = ? and IH.FINALIZATIONTIMESTAMP is not null and IL.TURNOVERGROUP_ID is not null"
				+ " and IL.EXTEND = 'Y' and coalesce(IH.STARTDATE, IH.INVOICEDATE) <= ? and coalesce(IH.ENDDATE, IH.INVOICEDATE) >= ?"
				+ " order by IH.INVOICEHEADER_ID"))
		{
			// The parameters go in the order of the SQL: customer, then toDate for the start test,
			// then fromDate for the end test.
			bind(stmt, customerID, toDate, fromDate);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					InvoiceLine invoiceLine = new InvoiceLine();
					invoiceLine.setTurnoverGroup(new TurnoverGroup(rs.getLong(1)));
					invoiceLine.setAmount(rs.getDouble(2));
					InvoiceHeader invoiceHeader = new InvoiceHeader(rs.getLong(3));
					invoiceHeader.setStartDate(rs.getDate(4));
					invoiceHeader.setEndDate(rs.getDate(5));
					invoiceHeader.setInvoiceDate(rs.getDate(6));
					invoiceLine.setInvoiceHeader(invoiceHeader);
					lines.add(invoiceLine);
				}
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return lines;
	}

	private boolean exists(String sql, Object... values) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			bind(stmt, values);
			rs = stmt.executeQuery();
			// Only the presence of a first row is checked.
			return rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * values[0] is bound to parameter 1, and so on.
	 */
	private static void bind(PreparedStatement stmt, Object... values) throws SQLException
	{
		for (int i = 0; i < values.length; i++)
			stmt.setObject(i + 1, values[i]);
	}
}
