/*
 * Tests the route assistant's contact handling in four ways. It checks that the injected
 * data-access fields of the web service, invoicing, contract and contact-sync beans and the
 * billing and PD classes are filled, and that the contact sync answers only the contacts and
 * follow-up notes the device lacks. It also checks that a driver's change through
 * RAMobileContactSyncService adds a follow-up note, and that the upload's private
 * processStopTransactions stores new and updated contacts and contact persons. The class fixture
 * is one plant, business unit, device, driver and route control 23020 with customers on stops
 * 23021 and 23022. Each test's session carries that plant, that unit and user 23004, and the
 * stored rows must show them; the static target method unwraps Spring proxies for these and the
 * invoice-line tests.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactFollowUpNote;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.applicationaccess.IPDTeleservicesExport;
import obvatia.dal.billing.DialogFlexFieldPDHelper;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDRouteControlRADownload;
import obvatia.dal.billing.IPDRouteTransactionForWebX;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContactPersonFunction;
import obvatia.dal.customer.IPDPredefinedContactNotes;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.mobile.IPDMAATemplateDetail;
import obvatia.dal.mobile.IPDMAATemplateHeader;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.WebServicesException;

/** The route assistant's contacts: the contact sync's new contacts and notes, a driver's change of a contact, and the contact transactions of an upload. */
public class RouteAssistantContactsTest
{
	/**
	 * The interface types whose fields must hold an injected bean. Fields are matched by exact
	 * type equality, so a field declared as a subtype or supertype is not counted.
	 */
	private static final List<Class<?>> DELEGATES = Arrays.asList(IPDContact.class, IPDContactFollowUpNote.class, IPDDialogFlexFields.class,
			IPDTeleservicesExport.class, IPDContactPerson.class, IPDContactPersonFunction.class, IPDPredefinedContactNotes.class,
			IPDRouteControlRADownload.class, IPDInvoiceLineAdjust.class, IPDTaxDefinition.class, IPDRouteTransactionForWebX.class,
			IPDMAATemplateHeader.class, IPDMAATemplateDetail.class);

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Contacts 23040 (customer 23010, person Ben) and 23041 (customer 23011, no person) are
		// open, and 23042 has status 6. 23043 is open but already listed in CONTACTRASYNC for
		// device 23002, as note 23052 is in CONTACTFOLLOWUPNOTERASYNC. The sequence name ends with
		// the unit's code I23BU. Route transaction types 204, 205, 214, 215 and 216 are added only
		// where missing, so a row another class inserted stays as it is.
		RouteAssistantMobileWSTest.execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (23000, 'I23P', 'Contacts plant')",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) VALUES (23001, 'I23BU', 23000)",
				"INSERT INTO CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) VALUES (23005, 'I23', 2, 2)",
				"CREATE SEQUENCE IF NOT EXISTS SEQ_CONTACTMGR_I23BU START WITH 1",
				"INSERT INTO MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, CODE) VALUES (23002, 23000, 'I23PDA')",
				"INSERT INTO EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID, MOBILEDEVICE_ID) VALUES (23003, 2303, 'Driver', 23000, 23002)",
				"INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, FULLNAME) VALUES (23004, 'I23DRIVER', 'Contact Driver')",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID) VALUES (23010, 23010, 'First customer', 23001, 23010, 23005)",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID) VALUES (23011, 23011, 'Second customer', 23001, 23011, 23005)",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) VALUES (23020, 23020, 23000, DATE '2026-03-02')",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) VALUES (23021, 23020, 23010, 1)",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) VALUES (23022, 23020, 23011, 2)",
				"INSERT INTO CONTACTCATEGORY (CONTACTCATEGORY_ID, CODE) VALUES (23030, 'I23CAT')",
				"INSERT INTO CONTACTPERSONFUNCTION (CONTACTPERSONFUNCTION_ID, CODE) VALUES (23031, 'I23BUYER')",
				"INSERT INTO CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, ACTIVE, INVOICECONTACTPERSON, TIMESTAMP) VALUES (23032, 23010, 1, 'Anna', 'Y', 'N', TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, ACTIVE, INVOICECONTACTPERSON, TIMESTAMP) VALUES (23033, 23010, 2, 'Ben', 'Y', 'N', TIMESTAMP '2026-03-01 08:00:00')",
				// open contacts of both customers, a closed one and one the driver's device already has
				"INSERT INTO CONTACT (CONTACT_ID, CALLNUMBER, CUSTOMER_LINK_ID, CONTACTCATEGORY_ID, CONTACTPERSON_ID, STATUS, SHOWONROUTELIST, CONTACTNOTES, TIMESTAMP)"
						+ " VALUES (23040, 1, 23010, 23030, 23033, 1, 'Y', 'Mats are dirty', TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO CONTACT (CONTACT_ID, CALLNUMBER, CUSTOMER_LINK_ID, CONTACTCATEGORY_ID, STATUS, SHOWONROUTELIST, CONTACTNOTES, TIMESTAMP)"
						+ " VALUES (23041, 2, 23011, 23030, 1, 'Y', 'More towels', TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO CONTACT (CONTACT_ID, CALLNUMBER, CUSTOMER_LINK_ID, STATUS, SHOWONROUTELIST, TIMESTAMP) VALUES (23042, 3, 23011, 6, 'Y', TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO CONTACT (CONTACT_ID, CALLNUMBER, CUSTOMER_LINK_ID, STATUS, SHOWONROUTELIST, TIMESTAMP) VALUES (23043, 4, 23010, 1, 'Y', TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO CONTACTRASYNC (CONTACTRASYNC_ID, CONTACT_ID, ROUTECONTROL_ID, MOBILEDEVICE_ID, SYSTEMUSER_ID, TIMESTAMP) VALUES (23044, 23043, 23020, 23002, 23004, TIMESTAMP '2026-03-01 09:00:00')",
				"INSERT INTO CONTACTFOLLOWUPNOTE (CONTACTFOLLOWUPNOTE_ID, CONTACT_ID, NOTE, CREATIONTIMESTAMP) VALUES (23050, 23040, 'Called back', TIMESTAMP '2026-03-01 10:00:00')",
				"INSERT INTO CONTACTFOLLOWUPNOTE (CONTACTFOLLOWUPNOTE_ID, CONTACT_ID, NOTE, CREATIONTIMESTAMP) VALUES (23051, 23041, 'Ordered', TIMESTAMP '2026-03-01 11:00:00')",
				"INSERT INTO CONTACTFOLLOWUPNOTE (CONTACTFOLLOWUPNOTE_ID, CONTACT_ID, NOTE, CREATIONTIMESTAMP) VALUES (23052, 23041, 'Sent before', TIMESTAMP '2026-03-01 07:00:00')",
				"INSERT INTO CONTACTFOLLOWUPNOTERASYNC (CONTACTFOLLOWUPNOTERASYNC_ID, CONTACTFOLLOWUPNOTE_ID, ROUTECONTROL_ID, MOBILEDEVICE_ID) VALUES (23053, 23052, 23020, 23002)",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID) SELECT 204 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 204)",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID) SELECT 205 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 205)",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID) SELECT 214 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 214)",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID) SELECT 215 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 215)",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID) SELECT 216 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 216)");
	}

	@Before
	public void startSession()
	{
		Language language = new Language(1);
		language.setCode("EN");
		Plant plant = new Plant(23000);
		plant.setCode("I23P");
		BusinessUnit businessUnit = new BusinessUnit(23001);
		businessUnit.setPlant(plant);
		Session session = new Session();
		session.setCurrentLanguage(language);
		session.setPlant(plant);
		session.setBusinessUnit(businessUnit);
		// User 23004's id and FULLNAME "Contact Driver" come back on the updated contact and its
		// new note, and business unit 23001 comes back on the new contact.
		session.setSysUserProfile(new SysUserProfile(23004));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/** the object behind the bean's proxy, whose fields the injector filled */
	static <T> T target(T bean) throws Exception
	{
		// Loops because a proxy's target can itself be a proxy; a bean that is not a proxy is
		// returned as it is. The cast to T is unchecked.
		Object target = bean;
		while ( AopUtils.isAopProxy(target) )
			target = ((Advised) target).getTargetSource().getTarget();
		return (T) target;
	}

	@Test
	public void everyBeanFieldOfTheseDelegatesIsFilled() throws Exception
	{
		List<Class<?>> holders = Arrays.asList(RouteAssistantMobileWS.class, RAMobileInvoicing.class, RAMobileContractManagement.class,
				RAMobileContactSyncService.class, BillingMgr.class, BillingService.class, SettlementAndSoilCountProcessing.class, PDBusinessUnit.class,
				PDRouteStop.class, PDWearerEmployment.class, PDCustomer.class, PDRouteTransaction.class, DialogFlexFieldPDHelper.class);
		int checked = 0;
		for ( Class<?> holder : holders)
		{
			// The proxy's own fields are not the injected ones, so the check reads them from the
			// target.
			Object bean = target(Main.getBean(holder));
			// Walks up to Object so that fields declared in superclasses are checked too.
			for ( Class<?> c = holder; c != Object.class; c = c.getSuperclass())
				for ( Field field : c.getDeclaredFields())
					if ( DELEGATES.contains(field.getType()) )
					{
						field.setAccessible(true);
						assertNotNull(holder.getSimpleName() + "." + field.getName(), field.get(bean));
						checked++;
					}
		}
		// Passes when the filled fields found number at least the 13 delegate types; a null field
		// has already failed at assertNotNull.
		assertTrue(checked >= DELEGATES.size());
	}

	@Test
	public void theContactSyncAnswersTheNewContactsAndNotesOfTheRoutesCustomers() throws Exception
	{
		ContactDataSyncRequest request = new ContactDataSyncRequest();
		// Route control 23020, whose stops are customers 23010 and 23011.
		request.setRouteControlID(23020);
		MobileDevice device = new MobileDevice(23002);
		device.setSystemUserID(23004);
		ContactDataSyncResponse response = Main.getBean(RouteAssistantMobileWS.class).getNewContactsAndFollowUpNotes(request, device);

		List<ContactDTO> contacts = response.getContacts();
		// 23042 is left out for its status 6, and 23043 because the device already has it.
		assertEquals(Arrays.asList(23040L, 23041L), contacts.stream().map(ContactDTO::getId).collect(Collectors.toList()));
		assertEquals(23010, contacts.get(0).getCustomerID());
		assertEquals(23033, contacts.get(0).getContactPersonID());
		assertEquals("Mats are dirty", contacts.get(0).getContactNotes());
		// -1 stands for contact 23041's missing person.
		assertEquals(-1, contacts.get(1).getContactPersonID());
		// Contact 23040's own note list holds only its note 23050.
		assertEquals(Arrays.asList("Called back"), contacts.get(0).getFollowUpNotesList().stream().map(ContactFollowUpNoteDTO::getNote).collect(Collectors.toList()));
		// the note the device got before is not sent again
		List<ContactFollowUpNoteDTO> notes = response.getContactFollowUpNotes();
		// 23052 is left out as already synced, leaving 23050 and 23051 in that order.
		assertEquals(Arrays.asList(23050L, 23051L), notes.stream().map(ContactFollowUpNoteDTO::getId).collect(Collectors.toList()));
		assertEquals(23041, notes.get(1).getContactID());
		// CREATIONTIMESTAMP 2026-03-01 11:00:00 as yyyyMMddHHmmss.
		assertEquals(20260301110000L, notes.get(1).getCreationTimestamp());
	}

	/** Behind the module gate, as the contact sync runs it: the driver's change of a contact, with a follow-up note, is stored on the contact. */
	@Test
	public void theContactSyncStoresADriversChangeWithItsFollowUpNote() throws Exception
	{
		RAMobileContactSyncService sync = Main.getBean(RAMobileContactSyncService.class);
		// Plant 23000's settings and versionPDA 900 are set before the transaction is processed.
		sync.initLogFilePlantAndSettings(new Plant(23000), null);
		sync.versionPDA = "900";
		// Type 205 for contact 23041 of customer 23011 at stop 23022. long1 names the contact,
		// long2 the status 3 and string2 the note's text.
		TransactionDTO change = contactTransaction(205, 2306, 23022, 23011);
		change.setLong1(23041L);
		change.setLong2(3L);
		change.setString2("Manager is back on Monday");
		// The status returned is the one long2 asked for.
		assertEquals(3, sync.processUpdateContactTransactionOnSync(sync.createDefaultTransaction(change)).getStatus());

		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select C.STATUS, N.NOTE, N.CREATEDBYUSER_ID, N.CREATIONTIMESTAMP from CONTACT C join CONTACTFOLLOWUPNOTE N"
						+ " on N.CONTACT_ID = C.CONTACT_ID where C.CONTACT_ID = 23041 order by N.CREATIONTIMESTAMP desc"))
		{
			// Newest first: the note the sync added, then 23051 at 11:00 and 23052 at 07:00.
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertEquals("Manager is back on Monday", rs.getString(2));
			assertEquals(23004, rs.getLong(3));
			// The note takes the transaction's creation time 20260302101500 and its creating user
			// 23004.
			assertEquals(java.sql.Timestamp.valueOf("2026-03-02 10:15:00"), rs.getTimestamp(4));
			// the notes it had stay
			assertTrue(rs.next());
			assertTrue(rs.next());
			assertFalse(rs.next());
		}
	}

	/**
	 * One contact transaction on route control 23020 by user 23004 at 2026-03-02 10:15:00. The
	 * caller gives the type, device id, stop and customer.
	 */
	private static TransactionDTO contactTransaction(int type, long deviceID, long stopID, long customerID)
	{
		TransactionDTO dto = new TransactionDTO();
		dto.setType(type);
		dto.setTransactionDtoID(deviceID);
		dto.setRouteID(23020L);
		dto.setStopID(stopID);
		dto.setCustomerID(customerID);
		dto.setCreationSystemUserID(23004L);
		dto.setCreationTimestamp(20260302101500L);
		return dto;
	}

	/** Behind the module gate, as the upload runs them: the stop transactions of the route with a new and an updated contact, a new, an updated and a replaced contact person. */
	@Test
	public void anUploadStoresItsContactTransactions() throws Exception
	{
		RouteAssistantMobileWS ws = target(Main.getBean(RouteAssistantMobileWS.class));
		try
		{
			// The gate turns the request away with ERR_LOGIN_011, so the test goes on behind it
			// and calls the private step directly.
			ws.validateRequest("I23P", "I23PDA", "I23DRIVER", "uploadRouteData");
			fail("the route assistant's module is not licensed");
		}
		catch ( WebServicesException e)
		{
			assertEquals("ERR_LOGIN_011", e.getErrorCode());
		}
		// Set on the unwrapped target, which is the object the reflective call below runs on.
		ws.versionPDA = "900";

		// Type 204 takes category 23030 in long2, person 23032 (Anna) in long8 and the notes in
		// string1.
		TransactionDTO newContact = contactTransaction(204, 2301, 23021, 23010);
		newContact.setLong2(23030L);
		newContact.setLong8(23032L);
		newContact.setString1("Wants a bigger mat");
		// Type 205 on contact 23041: long5 names the contact and string2 holds the follow-up note.
		TransactionDTO updatedContact = contactTransaction(205, 2302, 23022, 23011);
		updatedContact.setLong5(23041L);
		updatedContact.setLong6(2L);
		updatedContact.setString2("Driver spoke to the manager");
		// Type 214 adds a person to customer 23010, with function 23031 in long3 and the name and
		// phone in string1 and string2.
		TransactionDTO newPerson = contactTransaction(214, 2303, 23021, 23010);
		newPerson.setLong3(23031L);
		newPerson.setString1("Carla");
		newPerson.setString2("555-0101");
		// Type 215 renames person 23032 and sets the email from string4.
		TransactionDTO updatedPerson = contactTransaction(215, 2304, 23021, 23010);
		updatedPerson.setLong1(23032L);
		updatedPerson.setLong3(23031L);
		updatedPerson.setString1("Anna Smith");
		updatedPerson.setString4("anna@customer.example");
		// In type 216, long1 is the person replaced (Ben, 23033) and long3 the one who replaces
		// him (Anna, 23032).
		TransactionDTO replacedPerson = contactTransaction(216, 2305, 23021, 23010);
		replacedPerson.setLong1(23033L);
		replacedPerson.setLong3(23032L);

		// processStopTransactions is private and takes the list, so it is called through
		// reflection.
		Method processStopTransactions = RouteAssistantMobileWS.class.getDeclaredMethod("processStopTransactions", List.class);
		processStopTransactions.setAccessible(true);
		// List order matters: the new contact is stored while 23032 is still named Anna, before
		// the 215 rename.
		processStopTransactions.invoke(ws, Arrays.asList(newContact, updatedContact, newPerson, updatedPerson, replacedPerson));

		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			try (ResultSet rs = stmt.executeQuery("select count(*) from ROUTETRANSACTION where ROUTECONTROL_ID = 23020 and PROCESSEDSTATUS = 2"))
			{
				rs.next();
				// All five transactions are stored with PROCESSEDSTATUS 2.
				assertEquals(5, rs.getInt(1));
			}
			// Leaves out the fixture's two contacts of customer 23010, so only the contact type
			// 204 made is left.
			try (ResultSet rs = stmt.executeQuery("select C.CONTACTCATEGORY_ID, C.CONTACTPERSON_ID, C.CONTACTPERSONNAME, C.CONTACTNOTES, C.STATUS, C.STOP_ID, C.BUSINESSUNIT_ID,"
					+ " C.CALLNUMBER from CONTACT C where C.CUSTOMER_LINK_ID = 23010 and C.CONTACT_ID not in (23040, 23043)"))
			{
				assertTrue(rs.next());
				assertEquals(23030, rs.getLong(1));
				assertEquals(23032, rs.getLong(2));
				// The person's name when the contact was stored, not the later "Anna Smith".
				assertEquals("Anna", rs.getString(3));
				assertEquals("Wants a bigger mat", rs.getString(4));
				assertEquals(1, rs.getInt(5));
				assertEquals(23021, rs.getLong(6));
				// Stop 23021 comes from the transaction and business unit 23001 from the session.
				assertEquals(23001, rs.getLong(7));
				// Only that a positive call number was given is checked.
				assertTrue(rs.getLong(8) > 0);
				assertFalse(rs.next());
			}
			// Leaves out the fixture's notes on 23041, so only the note the upload added is left.
			try (ResultSet rs = stmt.executeQuery("select C.STATUS, C.INPROGRESSBYUSERNAME, N.NOTE, N.CREATEDBYUSER_ID, N.CREATIONTIMESTAMP from CONTACT C"
					+ " join CONTACTFOLLOWUPNOTE N on N.CONTACT_ID = C.CONTACT_ID where C.CONTACT_ID = 23041 and N.CONTACTFOLLOWUPNOTE_ID not in (23051, 23052)"))
			{
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
				// The FULLNAME of session user 23004.
				assertEquals("Contact Driver", rs.getString(2));
				assertEquals("Driver spoke to the manager", rs.getString(3));
				assertEquals(23004, rs.getLong(4));
				assertEquals(java.sql.Timestamp.valueOf("2026-03-02 10:15:00"), rs.getTimestamp(5));
				assertFalse(rs.next());
			}
			// Ordered by CONTACTPERSONNUMBER: Anna (1), Ben (2), then the new person.
			try (ResultSet rs = stmt.executeQuery("select CONTACTPERSONNUMBER, NAME, PHONE, CONTACTPERSONFUNCTION_ID, ACTIVE, EMAIL from CONTACTPERSON"
					+ " where CUSTOMER_ID = 23010 order by CONTACTPERSONNUMBER"))
			{
				assertTrue(rs.next());
				assertEquals("Anna Smith", rs.getString(2));
				assertEquals("anna@customer.example", rs.getString(6));
				assertTrue(rs.next());
				// Ben was replaced by Anna
				assertEquals("Ben", rs.getString(2));
				assertEquals("N", rs.getString(5));
				assertTrue(rs.next());
				// Carla gets number 3, after the fixture's 1 and 2.
				assertEquals(3, rs.getInt(1));
				assertEquals("Carla", rs.getString(2));
				assertEquals("555-0101", rs.getString(3));
				assertEquals(23031, rs.getLong(4));
				assertEquals("Y", rs.getString(5));
				assertFalse(rs.next());
			}
			try (ResultSet rs = stmt.executeQuery("select CONTACTPERSON_ID from CONTACT where CONTACT_ID = 23040"))
			{
				rs.next();
				// The type 216 replacement moved contact 23040 from Ben to Anna.
				assertEquals(23032, rs.getLong(1));
			}
		}
	}
}
