/*
 * Checks that ScanProcedures takes the DELIVERYDETERMINATION setting from the plant of the process
 * it is initialized with, and falls back to the system-wide value. Existing rows are deleted
 * first, so the values are known. A system value of 1 and a plant 41 value of 0 are then committed
 * on a separate connection, and both are deleted after the class.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;

public class ScanProceduresTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		execute("DELETE FROM PLANTSYSTEMSETTING WHERE CODE = 'DELIVERYDETERMINATION'",
				"DELETE FROM SYSTEMSETTING WHERE CODE = 'DELIVERYDETERMINATION'",
				"INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('DELIVERYDETERMINATION', '1')",
				"INSERT INTO PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) VALUES (41, 'DELIVERYDETERMINATION', '0')");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		execute("DELETE FROM PLANTSYSTEMSETTING WHERE CODE = 'DELIVERYDETERMINATION'",
				"DELETE FROM SYSTEMSETTING WHERE CODE = 'DELIVERYDETERMINATION'");
	}

	/**
	 * Runs all the statements on one connection and commits them together.
	 */
	private static void execute(String... sqls) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			for ( String sql : sqls)
				stmt.execute(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void theDeliveryDeterminationIsThePlantsOwnInAPlantProcessElseTheSystems() throws Exception
	{
		ScanProcedures outsideProcess = Main.getBean(ScanProcedures.class);
		outsideProcess.initialize(null);
		// With no process, the system value 1 is returned.
		assertEquals(1, outsideProcess.getDeliveryDetermination());

		PlantProcess plantProcess = new PlantProcess();
		plantProcess.setPlant(new Plant(41));
		ScanProcedures inProcess = Main.getBean(ScanProcedures.class);
		inProcess.initialize(plantProcess);
		assertEquals(0, inProcess.getDeliveryDetermination());

		PlantProcess otherPlant = new PlantProcess();
		otherPlant.setPlant(new Plant(42));
		// The same bean, initialized again for plant 42, which has no plant row, returns the
		// system value. The plant 41 value therefore does not carry over.
		inProcess.initialize(otherPlant);
		assertEquals(1, inProcess.getDeliveryDetermination());
	}
}
