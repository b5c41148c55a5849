/*
 * Checks that createReturnFeeForPreviousDelivery adds no return fee when the container's last
 * delivery already has one. Three charges go into the test transaction, the method runs, and the
 * container's charges of type 3 are counted.
 */
package obvatia.bl.customer.containerbilling;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.Transaction;

/** The container charges of a customer's containers, through ContainerBillPerCustomerProcessing. */
public class ContainerBillPerCustomerProcessingTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	/** A charge of the container 5900301 at distribution point 5900301. */
	private static void charge(long id, long packingNoteContainerID, int type, String date) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("insert into CONTAINERCHARGE (CONTAINERCHARGE_ID, CONTAINER_ID,"
				+ " DISTRIBUTIONPOINT_ID, PACKINGNOTECONTAINER_ID, CHARGETYPE, STARTDATE, ENDDATE) values (?, 5900301, 5900301, ?, ?, ?, ?)"))
		{
			// Start and end date are both set to the given date.
			stmt.setLong(1, id);
			stmt.setLong(2, packingNoteContainerID);
			stmt.setInt(3, type);
			stmt.setDate(4, java.sql.Date.valueOf(date));
			stmt.setDate(5, java.sql.Date.valueOf(date));
			stmt.execute();
		}
	}

	@Test
	public void aContainerWhoseLastDeliveryHasItsReturnFeeGetsNoOtherOne() throws Exception
	{
		// an older delivery without return fee, the last one with its return fee
		charge(5900301, 5900311, 2, "2026-01-05");
		// Charges 5900302 and 5900303 share packing note container 5900312, which ties the type 3
		// charge to the latest type 2 delivery.
		charge(5900302, 5900312, 2, "2026-01-12");
		charge(5900303, 5900312, 3, "2026-01-14");
		Main.getBean(ContainerBillPerCustomerProcessing.class).createReturnFeeForPreviousDelivery(5900301, false);
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select count(*) from CONTAINERCHARGE where CONTAINER_ID = 5900301 and CHARGETYPE = 3");
				ResultSet rs = stmt.executeQuery())
		{
			rs.next();
			// Still the single type 3 charge inserted above: 1 before the call and 1 after it.
			assertEquals(1, rs.getInt(1));
		}
	}
}
