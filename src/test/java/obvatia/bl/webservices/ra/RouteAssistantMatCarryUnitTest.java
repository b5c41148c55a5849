/*
 * Loads mat carry units as extra units on route control 1271 through the web service bean and
 * checks either the returned unit or the error code of a refusal. Committed container rows cover
 * one loadable unit with two mats, an empty one, an inactive one, a container that is no mat carry
 * unit, and one not yet unloaded from another route. The transaction is ended after each test.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.Transaction;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MatCarryUnitDTO;
import obvatia.exceptions.WebServicesException;

/** A driver scans a mat carry unit to take it along as an extra unit on his route. */
public class RouteAssistantMatCarryUnitTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Each refused case differs from MCU-1 in one respect: MCU-OLD by its past DATEINACTIVE,
		// BOX-1 by having no MATCARRYUNIT row, and MCU-2 by UNLOADED 'N' on route control 1270.
		RouteAssistantMobileWSTest.execute(
				"INSERT INTO CONTAINER (CONTAINER_ID, PRIMARYID, SECONDARYID, CONTAINERTYPE_ID, DATEINACTIVE) VALUES (1261, 'MCU-1', 'S-1', 1260, DATE '2099-12-31')",
				"INSERT INTO CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, DATEINACTIVE) VALUES (1262, 'MCU-OLD', 1260, DATE '2020-01-01')",
				"INSERT INTO CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, DATEINACTIVE) VALUES (1263, 'BOX-1', 1260, DATE '2099-12-31')",
				"INSERT INTO CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, DATEINACTIVE) VALUES (1264, 'MCU-2', 1260, DATE '2099-12-31')",
				"INSERT INTO CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, DATEINACTIVE) VALUES (1265, 'MCU-3', 1260, DATE '2099-12-31')",
				"INSERT INTO MATCARRYUNIT (CONTAINER_ID) VALUES (1261)",
				"INSERT INTO MATCARRYUNIT (CONTAINER_ID) VALUES (1262)",
				"INSERT INTO MATCARRYUNIT (CONTAINER_ID) VALUES (1264)",
				"INSERT INTO MATCARRYUNIT (CONTAINER_ID) VALUES (1265)",
				"INSERT INTO MATCARRYUNITCONTENTS (CONTAINER_ID, UNIQUEITEM_LINK_ID) VALUES (1261, 1267)",
				"INSERT INTO MATCARRYUNITCONTENTS (CONTAINER_ID, UNIQUEITEM_LINK_ID) VALUES (1261, 1266)",
				// MCU-1 was unloaded from yesterday's route; MCU-2 is still on another route
				"INSERT INTO ROUTECONTROLCONTAINER (ROUTECONTROL_ID, CONTAINER_ID, UNLOADED) VALUES (1270, 1261, 'Y')",
				"INSERT INTO ROUTECONTROLCONTAINER (ROUTECONTROL_ID, CONTAINER_ID, UNLOADED) VALUES (1270, 1264, 'N')");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	/**
	 * Every request targets route control 1271, which the returned unit reports back as its route
	 * ID.
	 */
	private static LoadMatCarryUnitAsExtraUnitRequest request(String idCode)
	{
		LoadMatCarryUnitAsExtraUnitRequest request = new LoadMatCarryUnitAsExtraUnitRequest();
		request.setIdCode(idCode);
		request.setRouteControlID(1271);
		return request;
	}

	/**
	 * Returns the code of the expected WebServicesException; the AssertionError from fail is not
	 * caught here, and return null is there only for the compiler.
	 */
	private static String refusal(String idCode) throws Exception
	{
		try
		{
			Main.getBean(RouteAssistantMobileWS.class).loadMatCarryUnitAsExtraUnit(request(idCode));
			fail("the unit is refused");
			return null;
		}
		catch ( WebServicesException e)
		{
			return e.getErrorCode();
		}
	}

	@Test
	public void aMatCarryUnitIsLoadedWithItsMats() throws Exception
	{
		LoadMCUAsExtraUnitResponse response = Main.getBean(RouteAssistantMobileWS.class).loadMatCarryUnitAsExtraUnit(request("MCU-1"));
		assertEquals("OK", response.getErrorCode());
		MatCarryUnitDTO unit = response.getMatCarryUnitDTO();
		assertEquals(1261, unit.getContainerID());
		assertEquals(1260, unit.getContainerTypeID());
		assertEquals("S-1", unit.getSecondaryIdCode());
		assertEquals(1271, unit.getRouteID());
		assertEquals(2, unit.getStatus());
		// The mats were inserted as 1267 then 1266 but come back in ascending order; with two mats
		// MCU-1 reports usage 1, while the empty MCU-3 below reports 2.
		assertEquals(Arrays.asList(1266L, 1267L), unit.getMatCarryUnitContentList());
		assertEquals(1, unit.getUsage());

		// an empty unit
		assertEquals(2, Main.getBean(RouteAssistantMobileWS.class).loadMatCarryUnitAsExtraUnit(request("MCU-3")).getMatCarryUnitDTO().getUsage());
	}

	@Test
	public void aUnitIsRefusedWithTheCodeOfItsFirstFault() throws Exception
	{
		// NOSUCH matches no container's PRIMARYID; each other code follows from the single
		// difference set up in startServer.
		assertEquals("ERR_MAT_CARRY_UNIT_001", refusal("NOSUCH"));
		assertEquals("ERR_MAT_CARRY_UNIT_004", refusal("MCU-OLD"));
		assertEquals("ERR_MAT_CARRY_UNIT_002", refusal("BOX-1"));
		assertEquals("ERR_MAT_CARRY_UNIT_003", refusal("MCU-2"));
	}
}
