package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.CreditInvoiceService;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.TurnoverGroupForInvoiceLineProcessing;
import obvatia.bl.billing.TurnoverGroupForInvoiceLineProcessingDTO;
import obvatia.bl.contract.ContractMgr;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerRetCredit;
import obvatia.dal.customer.serviceevent.IPDGeneralServiceEventPrice;
import obvatia.dal.customer.serviceevent.IPDServiceEventCharge;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/** The jobs that stopped on the customer delegates nothing implemented, from their own entries. */
public class CustomerDelegatesJobsTest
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
		// Business unit 18002 of plant 18003 matches the plant and business unit rows the tests
		// insert.
		session.setSysUserProfile(new SysUserProfile(18001));
		BusinessUnit bu = new BusinessUnit(18002);
		bu.setPlant(new Plant(18003));
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Each statement runs in the test transaction, which is rolled back after each test.
	 */
	private static void execute(String... statements) throws Exception
	{
		for ( String sql : statements)
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
			{
				stmt.executeUpdate();
			}
	}

	private static List<Object> column(String sql) throws Exception
	{
		List<Object> values = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql); ResultSet rs = stmt.executeQuery())
		{
			while ( rs.next() )
				values.add(rs.getObject(1));
		}
		return values;
	}

	@Test
	public void everyCustomerDelegateInterfaceHasItsBean()
	{
		for ( Class<?> type : Arrays.asList(IPDCostCenter.class, IPDCostCenterGroup.class, IPDCurrencyExchangeRate.class, IPDCustomerExchangeCharge.class,
				IPDCustomerInterface.class, IPDCustomerInvLineTypeTaxDef.class, IPDCustomerInvLineTypeTogDef.class, IPDCustomerProductTaxDef.class,
				IPDCustomerProductTogDef.class, IPDCustomerSpecialChargeTogDef.class, IPDCustomerWeighingCategTogDef.class, IPDCustomerLockerManagement.class,
				IPDCustomerSBCHistory.class, IPDCustomerWeightDiscount.class, IPDDistribPointBgProtection.class, IPDEDIInfo.class, IPDFirstDeliveryScheme.class,
				IPDMatOrderingInfo.class, IPDNonBusinessDay.class, IPDPaymentTerms.class, IPDPlantDeptPerCustAct.class, IPDPlantDeptPerCustActDept.class,
				IPDTemporaryDeliveryStop.class, IPDWEBUser.class, IPDGeneralContainerDelPrice.class, IPDGeneralContainerRentPrice.class,
				IPDGeneralContainerRetCredit.class, IPDGeneralServiceEventPrice.class, IPDServiceEventCharge.class, IPDClient.class, IPDDepartmentRoom.class,
				IPDClientProdFinishingMethod.class, IPDCustomerResidentialSettings.class))
			assertNotNull(type.getSimpleName(), Main.getBean(type));
	}

	private static void executeCommitted(String sql) throws Exception
	{
		// Runs on a connection of its own and commits, so the change outlives the test's rollback
		// and is seen by server code reading on its own connection. It must be undone by hand, as
		// restoreSettings does.
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			st.executeUpdate(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/** A new customer of the session's business unit with the number, created as the program creates it. */
	private static Customer newCustomer(long number, CustomerLockerManagement lockerManagement) throws Exception
	{
		// The reference rows creating a customer refers to. They live only in the test
		// transaction.
		execute("insert into PLANT (PLANT_ID, CODE, COUNTRY_ID) values (18003, 'I18', 18005)",
				"insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (18002, 'I18', 'Laundry I18', 18003)",
				"insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (18004, 'I18', 2, 2, 1)",
				"insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID) values (18005, 'I18', 'Country I18', 18004)",
				"insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (18006, 'I18', 'Language I18')",
				"insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (18007, 'I18')",
				"insert into SALESAREA (SALESAREA_ID, CODE, DESCRIPTION) values (18008, 'I18', 'Area I18')",
				"insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE, DESCRIPTION) values (18009, 'I18', 'By mail')",
				"insert into FORMLAYOUT (FORMLAYOUT_ID, CODE) values (18011, 'I18')",
				"insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (18012, 4, 'Monthly')");
		// -1 marks a new customer. create gives it its ID, which the callers read afterwards.
		Customer c = new Customer(-1);
		c.setNumber(number);
		c.setName("Customer I18");
		c.setLegalName("Customer I18 Ltd");
		c.setActive(true);
		c.setDateActive(Date.valueOf("2026-01-01"));
		c.setOwnDebtor(true);
		c.setDebtor(new Debtor(-1));
		c.setOwnMasterAccount(true);
		c.setDefaultBU(new BusinessUnit(18002));
		c.setDefaultInvoiceBU(new BusinessUnit(18002));
		c.setCurrency(new Currency(18004));
		c.setCountry(new Country(18005));
		c.setLanguage(new Language(18006));
		c.setMarketSegment(new MarketSegment(18007));
		c.setSalesArea(new SalesArea(18008));
		c.setCommunicationMethod(new CommunicationMethod(18009));
		c.setDeliveryNoteLayout(new FormLayout(18011));
		c.setInvoiceFrequency(new InvoiceFrequency(18012));
		Address visit = new Address(-1);
		visit.setStreet("Main 18");
		c.setVisitAddress(visit);
		Address mail = new Address(-1);
		mail.setStreet("Box 18");
		c.setMailAddress(mail);
		c.setCustomerBillingInfo(new CustomerBillingInfo());
		// The locker management flag follows whether settings are passed, so null creates a
		// customer without them.
		c.setLockerManagement(lockerManagement != null);
		c.setCustomerLockerManagement(lockerManagement);
		Main.getBean(IPDCustomer.class).create(c);
		return c;
	}

	@Test
	public void aCustomerIsCreatedStoredAndLoadedWithItsLockerManagement() throws Exception
	{
		CustomerLockerManagement clm = new CustomerLockerManagement();
		clm.setChargeRent(1);
		clm.setFixedNumberBank(1);
		// 'I' stores the locker settings as a new row. 'U' below stores the change to the existing
		// one.
		clm.setDBFlag('I');
		long id = newCustomer(18010, clm).getID();
		assertEquals(Arrays.asList("1"), column("select CHARGERENT from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = " + id));

		IPDCustomer pd = Main.getBean(IPDCustomer.class);
		Customer loaded = new Customer(id);
		pd.load(loaded);
		assertEquals(1, loaded.getCustomerLockerManagement().getChargeRent());
		// A charge that was never set loads as 0.
		assertEquals(0, loaded.getCustomerLockerManagement().getChargeService());
		loaded.getCustomerLockerManagement().setChargeService(1);
		loaded.getCustomerLockerManagement().setDBFlag('U');
		storeWithBillingTab(loaded);
		Customer copy = new Customer(id);
		pd.load(copy);
		assertEquals(1, copy.getCustomerLockerManagement().getChargeService());
		assertEquals(1, copy.getCustomerLockerManagement().getFixedNumberBank());
	}

	private static void storeWithBillingTab(Customer customer) throws Exception
	{
		// The store is done with the BILLINGTAB setting at 1. The previous value is restored even
		// when the store throws.
		Map<String, String> previous = setSettings("BILLINGTAB", "1");
		try
		{
			Main.getBean(IPDCustomer.class).store(customer);
		}
		finally
		{
			restoreSettings(previous);
		}
	}

	@Test
	public void aCustomersNewInvoiceAddressIsItsCostCentersOneUntilItIsRemoved() throws Exception
	{
		long id = newCustomer(18015, null).getID();
		// Cost center 18017 belongs to another customer, 18018. The new invoice address must not
		// reach it.
		execute("insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (18016, 'I18CC', 'Kitchen', " + id + ")",
				"insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (18017, 'I18CD', 'Other customer', 18018)");
		IPDCustomer pd = Main.getBean(IPDCustomer.class);
		Customer customer = new Customer(id);
		pd.load(customer);
		Address invoiceAddress = new Address(-1);
		invoiceAddress.setStreet("Invoice Street 18");
		customer.setInvoiceAddress(invoiceAddress);
		storeWithBillingTab(customer);
		long addressID = customer.getInvoiceAddress().getID();
		assertTrue(addressID > 0);
		assertEquals(Arrays.asList(addressID), longs(column("select INVOICEADDRESS_ID from COSTCENTER where COSTCENTER_ID = 18016")));
		assertEquals(Arrays.asList((Object) null), column("select INVOICEADDRESS_ID from COSTCENTER where COSTCENTER_ID = 18017"));

		// the removed invoice address is no cost center's any more
		Customer loaded = new Customer(id);
		pd.load(loaded);
		loaded.setInvoiceAddress(null);
		// Both the cleared address and the ID to delete are set, and the address row itself is
		// then deleted.
		loaded.setInvoiceAdressIDToBeDeleted(addressID);
		storeWithBillingTab(loaded);
		assertEquals(Arrays.asList((Object) null), column("select INVOICEADDRESS_ID from COSTCENTER where COSTCENTER_ID = 18016"));
		assertEquals(Arrays.asList(), column("select ADDRESS_ID from ADDRESS where ADDRESS_ID = " + addressID));
	}

	private static List<Long> longs(List<Object> values)
	{
		List<Long> result = new ArrayList<>();
		for ( Object value : values)
			result.add(((Number) value).longValue());
		return result;
	}

	@Test
	public void withoutTheCrmModuleANewCustomerIsNotExportedAndTheExportStepWritesItForTheCrm() throws Exception
	{
		Customer customer = newCustomer(18020, null);
		assertEquals("without the CRM module nothing is exported", Arrays.asList(), column("select NAME from CUSTOMERINTERFACE where ABSDELTOCUSTOMERNR = 18020"));

		// the step behind the gate: the customer written for the CRM, then billed to another
		IPDCustomerInterface pdInterface = Main.getBean(IPDCustomerInterface.class);
		Plant plant = new Plant(18003);
		plant.setCode("I18");
		customer.getMarketSegment().setCode("I18");
		pdInterface.exportCustomerInterface(plant, customer, null, "N");
		assertEquals(Arrays.asList("I18"), column("select MARKETSEGMENTCODE from CUSTOMERINTERFACE where ABSDELTOCUSTOMERNR = 18020 and PROCESSED = 'N' and PLANTNUMBER = 'I18'"));
		// Answers the number of rows updated: 1 for customer 18020, and 0 below for a number with
		// no row.
		assertEquals(1, pdInterface.updateBillCust(18020, 18099));
		assertEquals(18099L, ((Number) column("select ABSBILLTOCUSTOMERNR from CUSTOMERINTERFACE where ABSDELTOCUSTOMERNR = 18020").get(0)).longValue());
		assertEquals(0, pdInterface.updateBillCust(18098, 18099));
	}

	@Test
	public void anInvoiceLineIsBookedOnTheCustomersTurnoverGroupOfItsProductAndType() throws Exception
	{
		// Customer 18031 books type 2 lines of product 18032 on turnover group 18033. Product
		// 18034 has no definition.
		execute("insert into CUSTOMERPRODUCTTOGDEF (CUSTOMERPRODUCTTOGDEF_ID, CUSTOMER_ID, PRODUCT_ID, TYPE, TURNOVERGROUP_ID) values (18030, 18031, 18032, 2, 18033)",
				"insert into PRODUCT (PRODUCT_ID, CODE) values (18032, 'I18P'), (18034, 'I18Q')");
		Currency currency = new Currency(18004);
		currency.setInvoiceAmountDecimals(2);
		TurnoverGroupForInvoiceLineProcessing processing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

		// a wash line (type 2) of the product: its amount on the customer's turnover group, in the line's processing unit
		InvoiceLineProduct wash = washLine(18032, 49.996);
		processing.updateTurnoverGroupForInvoiceLine(data(wash, 18031, currency));
		Map<String, Double> expected = new HashMap<>();
		// The key is the turnover group and business unit joined by "||". 49.996 rounds to 50.0 at
		// the currency's 2 invoice amount decimals.
		expected.put("18033||18002", 50.0);
		assertEquals(expected, wash.getAmountPerCustomerTurnoverGroupAndBU());

		// a product the customer defines no turnover group of keeps the line's own (none here)
		InvoiceLineProduct other = washLine(18034, 10);
		processing.updateTurnoverGroupForInvoiceLine(data(other, 18031, currency));
		// The map stays null for a product without a definition, even though line type 2 maps to
		// turnover group 18035.
		assertNull(other.getAmountPerCustomerTurnoverGroupAndBU());
	}

	private static InvoiceLineProduct washLine(long productID, double amount)
	{
		InvoiceLineProduct line = new InvoiceLineProduct();
		line.setInvoiceLineType(new InvoiceLineType(2));
		line.setProduct(new Product(productID, "I18P"));
		line.setAmount(amount);
		line.setProcessingBusinessUnit(new BusinessUnit(18002));
		return line;
	}

	private static TurnoverGroupForInvoiceLineProcessingDTO data(InvoiceLineProduct line, long customerID, Currency currency)
	{
		TurnoverGroupForInvoiceLineProcessingDTO data = new TurnoverGroupForInvoiceLineProcessingDTO();
		data.setInvoiceline(line);
		data.setCustomer(new Customer(customerID));
		data.setCurrency(currency);
		Map<Integer, TurnoverGroup> perLineType = new HashMap<>();
		perLineType.put(2, new TurnoverGroup(18035));
		data.setTurnoverGroupsPerLineTypes(perLineType);
		data.setShouldDetermineTurnoverGroupOnCustomerLevel(true);
		return data;
	}

	@Test
	public void anItemIsProcessedByThePlantDepartmentsOfItsCustomersActivityUnlessItsDepartmentHasItsOwn() throws Exception
	{
		// Activity 18041 of customer 18040 goes to plant department 18044. Department 18045 has
		// its own, 18046.
		execute("insert into PLANTDEPTPERCUSTACT (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, PLANTDEPARTMENT_ID) "
				+ "values (18040, 18041, 18042, 18043, 18044)",
				"insert into PLANTDEPTPERCUSTACTDEPT (CUSTOMER_ID, DEPARTMENT_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, PLANTDEPARTMENT_ID) "
				+ "values (18040, 18045, 18041, 18042, 18043, 18046)");
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// Department 18047 has no row of its own, so the activity's 18044 is accepted. For 18045
		// only its own 18046 is.
		scanProcedures.validatePlantDeptForBatchJobAndInternalCalc(validation(18044, 18047));
		scanProcedures.validatePlantDeptForBatchJobAndInternalCalc(validation(18046, 18045));
		// Refused: 18046 for a department it is not the own plant department of, and 18044 for a
		// department that has its own.
		for ( long[] refused : new long[][] { { 18046, 18047 }, { 18044, 18045 } } )
		{
			try
			{
				scanProcedures.validatePlantDeptForBatchJobAndInternalCalc(validation(refused[0], refused[1]));
				fail("plant department " + refused[0] + " does not process department " + refused[1]);
			}
			catch ( ServerArchipelException e)
			{
				// The refusal message names the plant department.
				assertTrue(e.getMessage().contains(String.valueOf(refused[0])));
			}
		}
	}

	private static CollectionForPlantDeptValidation validation(long plantDepartmentID, long departmentID)
	{
		CollectionForPlantDeptValidation ids = new CollectionForPlantDeptValidation();
		ids.setPlantDepartmentID(plantDepartmentID);
		ids.setCustomerID(18040);
		ids.setDepartmentID(departmentID);
		ids.setActivityID(18041);
		ids.setProcessingBuID(18042);
		ids.setInternalBuID(18043);
		return ids;
	}

	@Test
	public void temporaryStopsAreAddedToTheCustomersLinesOfTheProductAndOverlappingOnesAreKeptStretched() throws Exception
	{
		// the manager commits its work: the rows are committed and removed afterwards
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (18050, 18051)",
				"insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
						+ "values (18052, 18050, 18053, 18054, 18055)",
				"insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values (18056, 18052, DATE '2026-01-01')");
		// The manager commits on its own, so the rows are committed first. The finally block
		// deletes them and commits again.
		Transaction.end(true);
		try
		{
			ContractMgr contractMgr = Main.getBean(ContractMgr.class);
			TemporaryDeliveryStop stop = new TemporaryDeliveryStop();
			stop.setStartDate(Date.valueOf("2026-06-01"));
			stop.setEndDate(Date.valueOf("2026-06-14"));
			// The dates are passed both as dates and as yyyymmdd numbers: 20260601 is 1 June 2026.
			// null keeps no overlapping stop.
			contractMgr.addTempDelStops(stop, 18051, 18053, 18054, 18055, 20260601, 20260614, null);
			List<Object> ids = column("select TEMPORARYDELIVERYSTOP_ID from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 18056 and STARTDATE = DATE '2026-06-01' "
					+ "and ENDDATE = DATE '2026-06-14' and TEMPSTOPRENTFORDATE = 'Y'");
			assertEquals(1, ids.size());
			long id = ((Number) ids.get(0)).longValue();

			// 10 to 20 June overlaps the stop of 1 to 14 June. 15 to 20 June does not.
			ArrayList overlapping = contractMgr.getOverlappingTemporaryDelStops(18051, 18053, 18054, 18055, 20260610, 20260620);
			assertEquals(Arrays.asList(id), overlapping);
			assertTrue(contractMgr.getOverlappingTemporaryDelStops(18051, 18053, 18054, 18055, 20260615, 20260620).isEmpty());

			// kept, the overlapping stop takes the new period and the line gets no second stop
			ArrayList keep = new ArrayList(overlapping);
			// Boolean.FALSE is placed before the overlapping stop IDs. With this list the existing
			// stop is stretched to 20 June, and no second stop is added.
			keep.add(0, Boolean.FALSE);
			contractMgr.addTempDelStops(new TemporaryDeliveryStop(), 18051, 18053, 18054, 18055, 20260610, 20260620, keep);
			assertEquals(Arrays.asList(Date.valueOf("2026-06-20")), column("select ENDDATE from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 18056"));
		}
		finally
		{
			// Rolls back whatever is left open before the cleanup deletes are committed.
			Transaction.end(false);
			execute("delete from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 18056", "delete from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = 18056",
					"delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 18052", "delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = 18050");
			Transaction.end(true);
		}
	}

	/**
	 * Sets the system settings (code, value pairs), committed as the server reads them on a
	 * connection of its own; answers the values they had (null: none) for restoreSettings.
	 */
	private static Map<String, String> setSettings(String... codesAndValues) throws Exception
	{
		Map<String, String> previous = new HashMap<>();
		// The arguments are read as code, value pairs. An odd count fails on the last code's
		// missing value.
		for ( int i = 0; i < codesAndValues.length; i += 2)
		{
			List<Object> values = column("select SETTINGVALUE from SYSTEMSETTING where CODE = '" + codesAndValues[i] + "'");
			// null records that no row existed, so restoreSettings deletes the row instead of
			// updating it.
			previous.put(codesAndValues[i], values.isEmpty() ? null : (String) values.get(0));
			executeCommitted(values.isEmpty() ? "insert into SYSTEMSETTING (CODE, SETTINGVALUE) values ('" + codesAndValues[i] + "', '" + codesAndValues[i + 1] + "')"
					: "update SYSTEMSETTING set SETTINGVALUE = '" + codesAndValues[i + 1] + "' where CODE = '" + codesAndValues[i] + "'");
		}
		return previous;
	}

	private static void restoreSettings(Map<String, String> previous) throws Exception
	{
		for ( Map.Entry<String, String> setting : previous.entrySet())
			executeCommitted(setting.getValue() == null ? "delete from SYSTEMSETTING where CODE = '" + setting.getKey() + "'"
					: "update SYSTEMSETTING set SETTINGVALUE = '" + setting.getValue() + "' where CODE = '" + setting.getKey() + "'");
	}

	@Test
	public void aCreditInvoiceOfACostCentersInvoiceIsCreatedWithItsSplitUpCode() throws Exception
	{
		// the invoice address is chosen (the cost center's first) only while settlement is not active, a setting read on a connection of its own
		Map<String, String> previous = setSettings("SETTLEMENTACTIVE", "N");
		try
		{
			insertInvoicedCustomer();
			execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (18061, 'Cost Center Lane 1', '1800', 'Town')",
					"insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID, INVOICEADDRESS_ID) values (18062, 'I18CC', 'Kitchen', 18063, 18061)");
			IPDInvoiceHeader pdHeader = Main.getBean(IPDInvoiceHeader.class);
			InvoiceHeader header = new InvoiceHeader();
			header.setInvoiceNumber(18064);
			header.setInvoiceDate(Date.valueOf("2026-03-02"));
			header.setCustomer(new Customer(18063));
			header.setBillToCustomer(new Customer(18063));
			header.setCurrency(new Currency(18004));
			header.setInvoiceBusinessUnit(new BusinessUnit(18002));
			header.setSplitUpCode("I18CC");
			header.setPayThisAmount(100);
			header.setTotalAmountExclVAT(100);
			long id = pdHeader.create(header);
			InvoiceHeader original = new InvoiceHeader(id);
			pdHeader.load(original);
			// An empty line list, so the credit invoice is made of the header alone.
			original.setInvoiceLines(new ArrayList<>());

			long creditID = Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(original, false, true, null, null);
			// The row with the returned ID must be of type 2 and carry the cost center's split up
			// code.
			assertEquals(Arrays.asList("I18CC"), column("select SPLITUPCODE from INVOICEHEADER where INVOICEHEADER_ID = " + creditID + " and INVOICETYPE = 2"));
		}
		finally
		{
			restoreSettings(previous);
		}
	}

	private static void insertInvoicedCustomer() throws Exception
	{
		execute("insert into PLANT (PLANT_ID, CODE, COUNTRY_ID) values (18003, 'I18', 18005)",
				"insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (18002, 'I18', 'Laundry I18', 18003)",
				"insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (18004, 'I18', 2, 2, 1)",
				"insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID) values (18005, 'I18', 'Country I18', 18004)",
				"insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (18006, 'I18', 'Language I18')",
				"insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (18065, 'Main 18', '1800', 'Town')",
				"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, ACTIVE, DATEACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
						+ "CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID) values (18063, 18063, 'Customer I18', 'Customer I18 Ltd', 'Y', DATE '2026-01-01', "
						+ "18063, 18063, 18002, 18004, 18005, 18006, 18065)",
				"insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGECODE) values (18063, 18063, 18063, 'Customer I18', 'I18')",
				"insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (18063)");
	}

	@Test
	public void aSoilCountOfALineOnATemporaryDeliveryStopIsProcessedWithoutDelivery() throws Exception
	{
		// with setting 2 a count that hits a temporary delivery stop is processed without delivery
		Map<String, String> previous = setSettings("ALWAYSCONSIDERDELSTOPCPL", "2", "RECORDONSITEINVENTORY", "N", "DELVARDATEDETERMINATION", "0",
				"SOILCOUNTCHECKDELSCHEME", "0", "ROUTECONTROLCREATION", "0", "NODELIVERYOFREJECTS", "0");
		try
		{
			insertInvoicedCustomer();
			execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (18070, 18063)",
					"insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (18071, 18063, 'I18')",
					"insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID, DEPARTMENT_ID, DELIVERYPOINT_ID) values (18072, 18063, 18070, 18071)",
					"insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (18073, 'I18P', 1)",
					"insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
							+ "values (18074, 18072, 18073, 18075, 18076)",
					"insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values (18077, 18074, DATE '2026-01-01')",
					"insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE, TEMPSTOPRENTFORDATE) "
							+ "values (18078, 18077, DATE '2000-01-01', DATE '2999-12-31', 'Y')");
			// counted at a workstation of a plant department
			Workstation workstation = new Workstation(18079);
			workstation.setPlantDepartment(new PlantDepartment(18080));
			// The workstation's plant department is read from the current session during
			// processing.
			ServerSessionMgr.getCurrentSession().setWorkstation(workstation);
			SoilCount soilCount = new SoilCount();
			DistributionPoint dp = new DistributionPoint(18072);
			soilCount.setDistributionPoint(dp);
			soilCount.setCountDate(Date.valueOf("2026-03-02"));
			soilCount.setProcessBusinessUnit(new BusinessUnit(18002));
			SoilLine line = new SoilLine();
			line.setProduct(new Product(18073));
			line.setSizeDefinition(new SizeDefinition(18075));
			line.setFinishingMethod(new FinishingMethod(18076));
			line.setCounted(5);
			line.setDelayedEvenExchange(1);
			soilCount.setAllSoilLines(new ArrayList<>(Arrays.asList(line)));
			// (a count whose customer is not delivered on the next days still writes its variations)
			Main.getBean(SettlementAndSoilCountProcessing.class).processCompleteSoilCount(soilCount, false, -1, null, true, null);
			// Processed 'Y' on the distribution point's variation shows the count went through
			// without delivery.
			assertEquals(Arrays.asList("Y"), column("select PROCESSED from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 18072"));
		}
		finally
		{
			restoreSettings(previous);
		}
	}

	@Test
	public void theFirstGarmentsRouteFromTodaySkipsTheDaysTheCustomerIsClosed() throws Exception
	{
		// Taken from the clock, so the route's driving day always matches the run day.
		Date today = new Date(System.currentTimeMillis());
		int weekday = ABSDateUtils.getABSDayOfWeek(today);
		// a garments route driving on today's weekday
		execute("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DRIVINGDAY_ID) values (18100, 18100, " + weekday + ")",
				"insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, ROUTE_ID, RETURNROUTE_ID, DATEACTIVE, DATEINACTIVE) values (18101, 18102, 18100, 18100, DATE '2000-01-01', DATE '2999-12-31')",
				"insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (18102, " + weekday + ", 2, 'D')");
		DeliveryService deliveryService = Main.getBean(DeliveryService.class);
		// Element 1 of the answer is the route date and element 0 is the route stop.
		assertEquals(today.toString(), deliveryService.getFirstRouteForGarmentsFromToday(18102, -1).get(1).toString());

		// closed today (status 1), open but not delivered (status 3) a week on: the route of the week after
		Date nextWeek = ABSDateUtils.getDatePlusDays(today, 7);
		// Date.toString gives yyyy-mm-dd, which the DATE literal takes.
		execute("insert into NONBUSINESSDAY (CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) values (18102, DATE '" + today + "', 1)",
				"insert into NONBUSINESSDAY (CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) values (18102, DATE '" + nextWeek + "', 3)");
		ArrayList route = deliveryService.getFirstRouteForGarmentsFromToday(18102, -1);
		assertEquals(18101, ((RouteStop) route.get(0)).getID());
		assertEquals(nextWeek.toString(), route.get(1).toString());
	}

	@Test
	public void aCustomerIsLoadedForInvoicingWithItsDebtorsPaymentTerms() throws Exception
	{
		insertInvoicedCustomer();
		execute("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT) values (18110, 'I18', 30, 8, 2)",
				"update CUSTOMERBILLINGINFO set PAYMENTTERMS_ID = 18110 where CUSTOMER_ID = 18063");
		// The customer is its own debtor (DEBTOR_ID 18063), so the payment terms are found through
		// the debtor's billing info.
		Customer customer = Main.getBean(BillingMgr.class).loadCustomerInfoForInvoice(new Customer(18063));
		PaymentTerms terms = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms();
		assertEquals("I18", terms.getCode());
		assertEquals(30, terms.getNetPaymentDays());
		assertEquals(8, terms.getDiscountDays());
		assertEquals(2, terms.getPaymentDiscount(), 0);
	}

	@Test
	public void aCustomersProductTaxesAndTurnoverGroupsAreStoredByTypeAndListed() throws Exception
	{
		// the manager commits its work: the rows are removed afterwards
		try
		{
			BillingMgr billingMgr = Main.getBean(BillingMgr.class);
			CustomerProductTaxTurnoverDef defs = new CustomerProductTaxTurnoverDef();
			defs.setCustomerID(18120);
			defs.setProduct(new Product(18121));
			defs.setRentTax(new TaxGroup(18122));
			defs.setSalesTax(new TaxGroup(18123));
			CustomerProductTogDef wash = new CustomerProductTogDef();
			wash.setCustomer(new Customer(18120));
			wash.setProduct(new Product(18121));
			wash.setType(2);
			wash.setTurnoverGroup(new TurnoverGroup(18124));
			wash.setDbFlag('I');
			defs.setWashTurnoverGroups(new ArrayList<>(Arrays.asList(wash)));
			billingMgr.storeCustomerProductTaxTurnoverDefs(defs);
			// Three definitions: the rent tax, the sales tax and the wash turnover group.
			assertEquals("two taxes and a turnover group", 3, billingMgr.getAllCustomerProductTaxTurnoverDefs(18120, 18121).size());

			// stored again without the sales tax and with the wash turnover group removed
			defs.setSalesTax(null);
			// 'D' removes the turnover group. The null sales tax removes that tax, leaving only
			// the rent tax (type 1, group 18122).
			wash.setDbFlag('D');
			billingMgr.storeCustomerProductTaxTurnoverDefs(defs);
			ArrayList all = billingMgr.getAllCustomerProductTaxTurnoverDefs(18120, 18121);
			assertEquals(1, all.size());
			CustomerProductTaxDef rent = (CustomerProductTaxDef) all.get(0);
			assertEquals(1, rent.getType());
			assertEquals(18122, rent.getTaxGroup().getID());
		}
		finally
		{
			// The rows the manager committed are deleted and the deletes committed.
			Transaction.end(false);
			execute("delete from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = 18120", "delete from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = 18120");
			Transaction.end(true);
		}
	}
}
