package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionDTO;

public class RAMobileContractManagementTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		RouteAssistantMobileWSTest.execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (1241, 'RAC', 'Contract plant')",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, APPROVEMANUALLY_YN) VALUES (500, 'N')",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, APPROVEMANUALLY_YN) VALUES (501, 'Y')");
	}

	@Before
	public void startSession()
	{
		Language language = new Language(1);
		language.setCode("EN");
		Session session = new Session();
		session.setCurrentLanguage(language);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static TransactionDTO contractTransaction(int type, long deviceID)
	{
		TransactionDTO dto = new TransactionDTO();
		dto.setType(type);
		dto.setRouteID(1242L);
		dto.setTransactionDtoID(deviceID);
		dto.setCreationTimestamp(20260302143005L);
		dto.setLongDate1(20260310081500L);
		dto.setLong3(-3L);
		return dto;
	}

	/** As the upload does it: the plant's settings, the device's app version, then the device's contract transactions. */
	@Test
	public void contractTransactionsAreStoredWithTheDevicesDatesAndTheirTypesApproval() throws Exception
	{
		RAMobileContractManagement contracts = Main.getBean(RAMobileContractManagement.class);
		contracts.initLogFilePlantAndSettings(new Plant(1241), null);
		contracts.versionPDA = "900";
		contracts.processAllContractTrans(Arrays.asList(contractTransaction(500, 91), contractTransaction(501, 92), contractTransaction(502, 93)));

		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select DEVICETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID, PDACREATIONTIMESTAMP, DATEVALUE1, NUMBERVALUE3,"
						+ " APPROVALSTATUS from ROUTETRANSACTION where ROUTECONTROL_ID = 1242 order by DEVICETRANSACTION_ID"))
		{
			assertTrue(rs.next());
			assertEquals(91, rs.getLong(1));
			assertEquals(500, rs.getLong(2));
			// the device's yyyyMMddHHmmss in its local time
			assertEquals(Timestamp.valueOf("2026-03-02 14:30:05"), rs.getTimestamp(3));
			// a date value keeps the day only
			assertEquals(Timestamp.valueOf("2026-03-10 00:00:00"), rs.getTimestamp(4));
			// the quantity is stored without its sign
			assertEquals(3, rs.getLong(5));
			assertEquals(1, rs.getInt(6));

			assertTrue(rs.next());
			assertEquals(92, rs.getLong(1));
			// its type is approved by hand: it waits
			assertEquals(0, rs.getInt(6));

			// type 502 is no contract transaction: not stored
			assertFalse(rs.next());
		}
	}
}
