/*
 * Checks two things: a new wearer inventory movement starts with bill type 0, and the bill-type
 * reset for a deleted or credited invoice touches only one customer's movements, and only when the
 * date passed is late enough. Before each test, one multi-row insert per table sets up two
 * wearers, each with an employment and an inventory line. number reads a single value by SQL.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WearerInventoryMovement;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/** A wearer inventory line's movement is written unbilled; deleting the invoice that billed the customer's movements bills them again. */
public class PDWearerInventoryMovementTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// In each chain every ID equals the customer ID, so inventory 22971 belongs to
			// customer 22971 and inventory 22972 to customer 22972.
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (22971, 22971), (22972, 22972)");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (22971, 22971), (22972, 22972)");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (22971, 22971), (22972, 22972)");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			// -1 when no row is found, so a missing movement cannot pass for bill type 0.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void theMovementsOfTheCustomerBilledUpToTheInvoiceEndAreToBeBilledAgain() throws Exception
	{
		IPDWearerInventoryMovement pd = Main.getBean(IPDWearerInventoryMovement.class);
		WearerInventoryMovement mine = new WearerInventoryMovement();
		mine.setWearerInventoryID(22971);
		long id = pd.create(mine);
		WearerInventoryMovement other = new WearerInventoryMovement();
		other.setWearerInventoryID(22972);
		long otherID = pd.create(other);
		assertEquals(0, number("select BILLTYPE from WEARERINVENTORYMOVEMENT where WEARERINVENTORYMOVEMENT_ID = " + id));

		// Both movements are marked billed (1) directly, without the delegate.
		Transaction.getConnection().createStatement().execute("update WEARERINVENTORYMOVEMENT set BILLTYPE = 1 where WEARERINVENTORYMOVEMENT_ID in (" + id + ", " + otherID + ")");
		// One day earlier (86,400,000 ms before now), the movement created just above is left at
		// 1. By these two calls, only movements up to the passed date are reset.
		pd.updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(new Date(System.currentTimeMillis() - 86400000L), 22971);
		assertEquals(1, number("select BILLTYPE from WEARERINVENTORYMOVEMENT where WEARERINVENTORYMOVEMENT_ID = " + id));
		// With the current time as the date, customer 22971's movement goes back to 0.
		pd.updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(new Date(System.currentTimeMillis()), 22971);
		assertEquals(0, number("select BILLTYPE from WEARERINVENTORYMOVEMENT where WEARERINVENTORYMOVEMENT_ID = " + id));
		// The other customer's movement keeps bill type 1, although it was billed and written at
		// the same time.
		assertEquals(1, number("select BILLTYPE from WEARERINVENTORYMOVEMENT where WEARERINVENTORYMOVEMENT_ID = " + otherID));
	}
}
