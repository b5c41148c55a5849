/*
 * Tests how route devices receive delivery point photos and how a driver deletes one by name,
 * using a test server and rows the class inserts once. Each test goes through the route web
 * service bean, then checks what the service returns or what stays in the database.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryPointImageDTO;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;

/** The photos of the delivery points (where to leave the goods) on the drivers' devices. */
public class RouteAssistantDeliveryPointImageTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Fixture: 1361 is active and 1362 inactive, both on delivery point 1351; 1363 is active
		// on 1352; 1364 is on 1353, which no stop of route controls 1341 or 1342 reaches.
		RouteAssistantMobileWSTest.execute("INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, DELIVERYPOINT_ID, STOPNUMBER) VALUES (1331, 1341, 1351, 1)",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, DELIVERYPOINT_ID, STOPNUMBER) VALUES (1332, 1342, 1352, 1)",
				"INSERT INTO DELIVERYPOINTIMAGE (DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, IMAGE, ACTIVE) VALUES (1361, 1351, 'door.jpg', X'0102', 'Y')",
				"INSERT INTO DELIVERYPOINTIMAGE (DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, IMAGE, ACTIVE) VALUES (1362, 1351, 'old.jpg', X'0103', 'N')",
				"INSERT INTO DELIVERYPOINTIMAGE (DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, IMAGE, ACTIVE) VALUES (1363, 1352, 'dock.jpg', X'0104', 'Y')",
				"INSERT INTO DELIVERYPOINTIMAGE (DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, IMAGE, ACTIVE) VALUES (1364, 1353, 'other.jpg', X'0105', 'Y')");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	/**
	 * Asks for both route controls' images, passing the IDs the device already holds, and checks
	 * the error code is "OK". It returns the image IDs in the order the response lists them.
	 */
	private static List<Long> synchronize(List<Long> onDevice) throws Exception
	{
		DeliveryPointImagesSynchronizeRequest request = new DeliveryPointImagesSynchronizeRequest();
		request.setRouteControlIDs(Arrays.asList(1341L, 1342L));
		request.setCurrentDeliveryPointImageIDs(onDevice);
		DeliveryPointImagesSynchronizeResponse response = Main.getBean(RouteAssistantMobileWS.class).synchronizeDeliveryPointImages(request);
		assertEquals("OK", response.getErrorCode());
		return response.getDeliveryPointImages().stream().map(DeliveryPointImageDTO::getDeliveryPointImageID).collect(Collectors.toList());
	}

	@Test
	public void theDeviceGetsTheActiveImagesOfItsRoutesDeliveryPointsThatItLacks() throws Exception
	{
		// With nothing on the device, only 1361 and 1363 come back, since 1362 is inactive and
		// 1364 is off these routes. Once 1361 is held, only 1363 remains to send.
		assertEquals(Arrays.asList(1361L, 1363L), synchronize(Collections.emptyList()));
		assertEquals(Arrays.asList(1363L), synchronize(Arrays.asList(1361L)));
	}

	@Test
	public void aDriverDeletesAnImageOfTheDeliveryPointByItsName() throws Exception
	{
		// The delete carries the image name in the first string value and the delivery point in
		// the first number value.
		RouteTransaction delete = new RouteTransaction();
		delete.setStringValue1("door.jpg");
		delete.setNumberValue1(1351);
		Main.getBean(RouteAssistantMobileWS.class).processDeleteDeliveryPointImageTransaction(delete);
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select count(*) from DELIVERYPOINTIMAGE where DELIVERYPOINTIMAGE_ID in (1361, 1362)"))
		{
			rs.next();
			// One of the two rows on delivery point 1351 is gone. The sync below shows it was
			// door.jpg (1361).
			assertEquals(1, rs.getInt(1));
		}
		assertEquals(Arrays.asList(1363L), synchronize(Collections.emptyList()));
	}
}
