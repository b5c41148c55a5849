/*
 * Checks that creating a soil ticket takes its number from a sequence named after the session's
 * business unit code, and numbers lines that have no line number from 800 upward in list order. It
 * also checks that a keypad count of -999 is stored as NULL and that loadInfo reads the header
 * fields back. The class creates and commits sequence SEQ_SOILTICKET_ST1 starting at 500, and each
 * test's session uses business unit code ST1 so that the sequence is the one picked.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDSoilTicketTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// soil ticket numbers are counted per business unit
		Transaction.getConnection().createStatement().execute("create sequence if not exists SEQ_SOILTICKET_ST1 start with 500");
		// Commits the sequence so that it exists outside the per-test transactions, which are
		// rolled back.
		Transaction.end(true);
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		BusinessUnit businessUnit = new BusinessUnit(61);
		// The code ST1, not the ID 61, is what matches the sequence name's suffix.
		businessUnit.setCode("ST1");
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Builds a new line with dbFlag 'I' that carries only its invoice line number and keypad
	 * count; a line number of 0 means the line has no number yet.
	 */
	private static SoilTicketLine newLine(int invoiceLineNumber, int countKeyPad)
	{
		SoilTicketLine line = new SoilTicketLine();
		line.setDbFlag('I');
		line.setInvoiceLineNumber(invoiceLineNumber);
		line.setCountKeyPad(countKeyPad);
		return line;
	}

	@Test
	public void aNewTicketGetsTheNextNumberOfItsUnitAndItsUnnumberedLinesGetNumbersFrom800() throws Exception
	{
		IPDSoilTicket pd = Main.getBean(IPDSoilTicket.class);
		SoilTicket ticket = new SoilTicket();
		ticket.setInvoiceDate(Date.valueOf("2026-03-02"));
		ticket.setRouteStopNumber(4);
		ArrayList<SoilTicketLine> lines = new ArrayList<>();
		// The first and third lines are unnumbered, the second keeps its own number 5, and the
		// third has the unknown count -999.
		lines.add(newLine(0, 12));
		lines.add(newLine(5, 3));
		lines.add(newLine(0, -999));
		ticket.setAllSoilTicketsLines(lines);
		long id = pd.create(ticket);

		assertEquals(500, ticket.getSoilTicketNumber());
		assertEquals(800, lines.get(0).getInvoiceLineNumber());
		assertEquals(5, lines.get(1).getInvoiceLineNumber());
		assertEquals(801, lines.get(2).getInvoiceLineNumber());

		// A second ticket, even one without lines, takes the sequence's next value, 501.
		SoilTicket second = new SoilTicket();
		pd.create(second);
		assertEquals(501, second.getSoilTicketNumber());

		// stored: an unknown count (-999) is stored empty
		Map<Integer, Integer> countPerLineNumber = new HashMap<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select INVOICELINENUMBER, COUNTKEYPAD from SOILTICKETLINE where SOILTICKET_ID = ?"))
		{
			stmt.setLong(1, id);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					int lineNumber = rs.getInt(1);
					int count = rs.getInt(2);
					// getInt returns 0 for SQL NULL, so wasNull is what tells a stored NULL apart
					// from a stored 0.
					countPerLineNumber.put(lineNumber, rs.wasNull() ? null : count);
				}
			}
		}
		assertEquals(3, countPerLineNumber.size());
		assertEquals(Integer.valueOf(12), countPerLineNumber.get(800));
		assertEquals(Integer.valueOf(3), countPerLineNumber.get(5));
		// containsKey proves that row 801 was written, and the null value proves that its -999
		// count was stored as NULL.
		assertTrue(countPerLineNumber.containsKey(801));
		assertNull(countPerLineNumber.get(801));

		// The ticket carries only its ID, so every value asserted below comes from loadInfo.
		SoilTicket loaded = new SoilTicket(id);
		pd.loadInfo(loaded);
		assertEquals(4, loaded.getRouteStopNumber());
		assertEquals(Date.valueOf("2026-03-02"), loaded.getInvoiceDate());
		assertEquals(500, loaded.getSoilTicketNumber());
	}
}
