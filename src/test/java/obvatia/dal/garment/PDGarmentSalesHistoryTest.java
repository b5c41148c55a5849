/*
 * Checks that setting sales history lines to invoiced writes the invoice id, the invoice's
 * currency and each line's price and amount to the rows. The test inserts two bare rows by SQL and
 * builds matching objects that carry only id, price and amount. It passes them with the invoice to
 * the bean, then reads the rows back by SQL in id order.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDGarmentSalesHistoryTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Inserts the row with quantity 1 and returns an object for the same id. Price and amount
	 * exist only on the object until setLinesToInvoiced writes them.
	 */
	private static GarmentSalesHistory sold(Statement stmt, long id, double price, double amount) throws Exception
	{
		stmt.execute("insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, QUANTITY) values (" + id + ", 1)");
		GarmentSalesHistory line = new GarmentSalesHistory(id);
		line.setSalesPrice(price);
		line.setAmount(amount);
		return line;
	}

	@Test
	public void soldGarmentsInvoicedGetTheInvoiceAndPriceAndAnUnknownAmountStaysEmpty() throws Exception
	{
		List<GarmentSalesHistory> lines = new ArrayList<GarmentSalesHistory>();
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			lines.add(sold(stmt, 601, 25.0, 50.0));
			// The second line's amount of -999 ends up as a null amount in the row, as the
			// read-back shows.
			lines.add(sold(stmt, 602, 12.5, -999.0));
		}
		InvoiceHeader invoice = new InvoiceHeader(44);
		// The currency is set on the invoice header, not on the lines, and is checked on the first
		// row.
		invoice.setCurrency(new Currency(3));
		Main.getBean(IPDGarmentSalesHistory.class).setLinesToInvoiced(lines, invoice);

		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select SALESPRICE, AMOUNT, INVOICEHEADER_ID, CURRENCY_ID from GARMENTSALESHISTORY "
						+ "where GARMENTSALESHISTORY_ID in (601, 602) order by GARMENTSALESHISTORY_ID"))
		{
			// The rows are ordered by id, so the two next calls step through 601 and then 602.
			rs.next();
			assertEquals(25.0, rs.getDouble(1), 0.001);
			assertEquals(50.0, rs.getDouble(2), 0.001);
			assertEquals(44, rs.getLong(3));
			assertEquals(3, rs.getLong(4));
			rs.next();
			assertEquals(12.5, rs.getDouble(1), 0.001);
			// getObject is used because getDouble would report the empty amount as 0.
			assertNull(rs.getObject(2));
			assertEquals(44, rs.getLong(3));
		}
	}
}
