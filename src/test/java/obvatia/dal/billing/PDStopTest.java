/*
 * Checks that storing a second delivery signature for the same stop keeps the first signature's
 * person identification and adds only the GPS time that the first one left empty. The result is
 * read directly from DELIVERYSIGNATURE, and the transaction is rolled back after the test.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.Stop;
import obvatia.dal.Transaction;

public class PDStopTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
	}

	@Test
	public void aSignatureStoredAgainOnlyFillsWhatTheFirstLeftEmpty() throws Exception
	{
		IPDStop pdStop = Main.getBean(IPDStop.class);
		DeliverySignature first = new DeliverySignature();
		first.setStop(new Stop(900001));
		first.setPersonIdentification("J. Driver");
		// The first signature sets only a person identification and leaves the GPS time empty.
		pdStop.createStopSignature(first);

		DeliverySignature second = new DeliverySignature();
		second.setStop(new Stop(900001));
		second.setPersonIdentification("Someone else");
		second.setGpsTime("12:00");
		// The second one differs in person and also brings a GPS time.
		pdStop.createStopSignature(second);

		try (PreparedStatement stmt = Transaction.getConnection()
				.prepareStatement("select PERSONIDENTIFICATION, GPSTIME from DELIVERYSIGNATURE where STOP_ID = ?"))
		{
			stmt.setLong(1, 900001);
			try (ResultSet rs = stmt.executeQuery())
			{
				// Only the first row is read: its name comes from the first signature and its GPS
				// time from the second.
				rs.next();
				assertEquals("J. Driver", rs.getString(1));
				assertEquals("12:00", rs.getString(2));
			}
		}
	}
}
