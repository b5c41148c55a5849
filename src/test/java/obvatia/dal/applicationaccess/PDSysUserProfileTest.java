/*
 * Exercises several access-layer delegates, each fetched from Main.getBean by its interface. They
 * cover user profiles and groups, contact resolutions, route-assistant sync records, contact sync,
 * email settings and trucks. Rows are written through the delegates or through exec inside the
 * test's transaction, and the @After hook rolls that transaction back.
 */
package obvatia.dal.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDTruck;

public class PDSysUserProfileTest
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

	private static void exec(String sql) throws Exception
	{
		// exec runs on the transaction's connection without committing, so the delegates in the
		// same test see its rows and the rollback removes them.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			stmt.executeUpdate();
		}
	}

	@Test
	public void aUserIsFoundByNameWithItsGroup() throws Exception
	{
		IPDUserGroup pdGroup = Main.getBean(IPDUserGroup.class);
		UserGroup group = new UserGroup();
		group.setGroupName("Drivers");
		// The group gets its new id before the user refers to it, so the user is stored with that
		// group.
		group.setID(pdGroup.create(group));
		IPDSysUserProfile pd = Main.getBean(IPDSysUserProfile.class);
		SysUserProfile user = new SysUserProfile();
		user.setName("pdw-user");
		user.setFullName("Pat Driver");
		user.setUserGroup(group);
		pd.create(user);

		SysUserProfile found = pd.getSysUserProfileByUsername("pdw-user");
		assertEquals("Pat Driver", found.getFullName());
		assertEquals("Drivers", found.getUserGroup().getGroupName());
		// An unknown user name gives null rather than an exception.
		assertNull(pd.findSysUser("nobody-such"));
		assertTrue(pdGroup.getUserGroupsForContract().size() >= 1);
	}

	@Test
	public void theDefaultResolutionAndTheSyncRecordsAndTheTruck() throws Exception
	{
		IPDContactResolution pd = Main.getBean(IPDContactResolution.class);
		ContactResolution resolution = new ContactResolution();
		resolution.setCode("FIXED");
		resolution.setDefaultResolution(true);
		resolution.setID(pd.create(resolution));
		assertEquals("FIXED", pd.getDefaultContactResolution().getCode());

		exec("insert into ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, TOKEN) values (5101, 'tok')");
		exec("insert into ROUTEASSISTANTSYNCREQUEST (ROUTEASSISTANTSYNCREQUEST_ID, ROUTECONTROL_ID) values (5201, 5101)");
		IPDRouteAssistantSyncRequest pdSync = Main.getBean(IPDRouteAssistantSyncRequest.class);
		// Route control 5101 has a token row and a sync request, so it is listed once, and after
		// its sent and sync timestamps are updated it is no longer listed.
		assertEquals(1, pdSync.getTokensFromRouteControls().size());
		pdSync.updateSentTimeStampForRouteControl(5101);
		pdSync.updateSyncTimestamp(5101);
		assertTrue(pdSync.getTokensFromRouteControls().isEmpty());
		Main.getBean(IPDContactRASync.class).addNewContactsRASync(Collections.singletonList(new obvatia.dto.ra.ContactDTO()), 5101, 1);

		assertFalse(Main.getBean(IPDEmailSetting.class).existEmailSettingForDocType(1, 16));
		exec("insert into TRUCK (TRUCK_ID, PLANT_ID, CODE, MAXCONTAINERS) values (5301, 5401, 'T1', 12)");
		exec("insert into ROUTECONTROL (ROUTECONTROL_ID, PLANT_ID, TRUCKCODE) values (5501, 5401, 'T1')");
		IPDTruck pdTruck = Main.getBean(IPDTruck.class);
		// The route control reaches the truck through plant 5401 and truck code T1, and the
		// capacity returned is that truck's MAXCONTAINERS of 12.
		assertEquals(12, pdTruck.getTruckCapacityForRouteControl(5501));
		pdTruck.updateTruckMileage("T1", 5401, 1234.5);
		assertEquals(1, pdTruck.getActiveTrucksforRA(5401).size());
	}
}
