/*
 * Checks that storing an invoice line type changes its description and leaves its turnover group
 * as it was. The row is inserted by SQL with turnover group 4405302, loaded through the store,
 * renamed, stored, and then read back by SQL from the same table.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDInvoiceLineTypeTest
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
		session.setSysUserProfile(new SysUserProfile(5));
		// The session's user profile 5 is the same system user that the inserted row names.
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/** Storing a line type changes its data and keeps the turnover group it has. */
	@Test
	public void aStoredLineTypeKeepsItsTurnoverGroup() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (4405301, 4405301, 'Line type', 0, 4405302, 5, TIMESTAMP '2026-03-02 10:00:00')");
		}
		IPDInvoiceLineType pd = Main.getBean(IPDInvoiceLineType.class);
		InvoiceLineType type = new InvoiceLineType();
		type.setID(4405301);
		pd.load(type);
		// The turnover group is never set here, yet the query below still expects 4405302 after
		// the store; the description is the only field changed.
		type.setFactoryDescription("Line type renamed");

		pd.store(type);

		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select DESCRIPTION, TURNOVERGROUP_ID from INVOICELINETYPE where INVOICELINETYPE_ID = 4405301"))
		{
			assertTrue(rs.next());
			assertEquals("Line type renamed", rs.getString(1));
			assertEquals(4405302, rs.getLong(2));
		}
	}
}
