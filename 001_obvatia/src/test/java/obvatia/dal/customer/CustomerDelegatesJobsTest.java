package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.TurnoverGroupForInvoiceLineProcessing;
import obvatia.bl.billing.TurnoverGroupForInvoiceLineProcessingDTO;
import obvatia.bl.contract.ContractMgr;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.Debtor;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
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
		java.sql.Connection con = Main.getConnectionHelper().openCon(null);
		try (java.sql.Statement st = con.createStatement())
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
		clm.setDBFlag('I');
		long id = newCustomer(18010, clm).getID();
		assertEquals(Arrays.asList("1"), column("select CHARGERENT from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = " + id));

		IPDCustomer pd = Main.getBean(IPDCustomer.class);
		Customer loaded = new Customer(id);
		pd.load(loaded);
		assertEquals(1, loaded.getCustomerLockerManagement().getChargeRent());
		assertEquals(0, loaded.getCustomerLockerManagement().getChargeService());
		loaded.getCustomerLockerManagement().setChargeService(1);
		loaded.getCustomerLockerManagement().setDBFlag('U');
		// the store reads the billing tab setting on a connection of its own
		executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) values ('BILLINGTAB', '1')");
		try
		{
			pd.store(loaded);
		}
		finally
		{
			executeCommitted("delete from SYSTEMSETTING where CODE = 'BILLINGTAB'");
		}
		Customer copy = new Customer(id);
		pd.load(copy);
		assertEquals(1, copy.getCustomerLockerManagement().getChargeService());
		assertEquals(1, copy.getCustomerLockerManagement().getFixedNumberBank());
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
		assertEquals(1, pdInterface.updateBillCust(18020, 18099));
		assertEquals(18099L, ((Number) column("select ABSBILLTOCUSTOMERNR from CUSTOMERINTERFACE where ABSDELTOCUSTOMERNR = 18020").get(0)).longValue());
		assertEquals(0, pdInterface.updateBillCust(18098, 18099));
	}

	@Test
	public void anInvoiceLineIsBookedOnTheCustomersTurnoverGroupOfItsProductAndType() throws Exception
	{
		execute("insert into CUSTOMERPRODUCTTOGDEF (CUSTOMERPRODUCTTOGDEF_ID, CUSTOMER_ID, PRODUCT_ID, TYPE, TURNOVERGROUP_ID) values (18030, 18031, 18032, 2, 18033)");
		Currency currency = new Currency(18004);
		currency.setInvoiceAmountDecimals(2);
		TurnoverGroupForInvoiceLineProcessing processing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

		// a wash line (type 2) of the product: its amount on the customer's turnover group, in the line's processing unit
		InvoiceLineProduct wash = washLine(18032, 49.996);
		processing.updateTurnoverGroupForInvoiceLine(data(wash, 18031, currency));
		Map<String, Double> expected = new HashMap<>();
		expected.put("18033||18002", 50.0);
		assertEquals(expected, wash.getAmountPerCustomerTurnoverGroupAndBU());

		// a product the customer defines no turnover group of keeps the line's own (none here)
		InvoiceLineProduct other = washLine(18034, 10);
		processing.updateTurnoverGroupForInvoiceLine(data(other, 18031, currency));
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
		execute("insert into PLANTDEPTPERCUSTACT (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, PLANTDEPARTMENT_ID) "
				+ "values (18040, 18041, 18042, 18043, 18044)",
				"insert into PLANTDEPTPERCUSTACTDEPT (CUSTOMER_ID, DEPARTMENT_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, PLANTDEPARTMENT_ID) "
				+ "values (18040, 18045, 18041, 18042, 18043, 18046)");
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.validatePlantDeptForBatchJobAndInternalCalc(validation(18044, 18047));
		scanProcedures.validatePlantDeptForBatchJobAndInternalCalc(validation(18046, 18045));
		for ( long[] refused : new long[][] { { 18046, 18047 }, { 18044, 18045 } } )
		{
			try
			{
				scanProcedures.validatePlantDeptForBatchJobAndInternalCalc(validation(refused[0], refused[1]));
				fail("plant department " + refused[0] + " does not process department " + refused[1]);
			}
			catch ( ServerArchipelException e)
			{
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
		Transaction.end(true);
		try
		{
			ContractMgr contractMgr = Main.getBean(ContractMgr.class);
			TemporaryDeliveryStop stop = new TemporaryDeliveryStop();
			stop.setStartDate(Date.valueOf("2026-06-01"));
			stop.setEndDate(Date.valueOf("2026-06-14"));
			contractMgr.addTempDelStops(stop, 18051, 18053, 18054, 18055, 20260601, 20260614, null);
			List<Object> ids = column("select TEMPORARYDELIVERYSTOP_ID from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 18056 and STARTDATE = DATE '2026-06-01' "
					+ "and ENDDATE = DATE '2026-06-14' and TEMPSTOPRENTFORDATE = 'Y'");
			assertEquals(1, ids.size());
			long id = ((Number) ids.get(0)).longValue();

			ArrayList overlapping = contractMgr.getOverlappingTemporaryDelStops(18051, 18053, 18054, 18055, 20260610, 20260620);
			assertEquals(Arrays.asList(id), overlapping);
			assertTrue(contractMgr.getOverlappingTemporaryDelStops(18051, 18053, 18054, 18055, 20260615, 20260620).isEmpty());

			// kept, the overlapping stop takes the new period and the line gets no second stop
			ArrayList keep = new ArrayList(overlapping);
			keep.add(0, Boolean.FALSE);
			contractMgr.addTempDelStops(new TemporaryDeliveryStop(), 18051, 18053, 18054, 18055, 20260610, 20260620, keep);
			assertEquals(Arrays.asList(Date.valueOf("2026-06-20")), column("select ENDDATE from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 18056"));
		}
		finally
		{
			Transaction.end(false);
			execute("delete from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 18056", "delete from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = 18056",
					"delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 18052", "delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = 18050");
			Transaction.end(true);
		}
	}

	/** The value of the system setting; null when it is not set. */
	private static String setting(String code) throws Exception
	{
		List<Object> values = column("select SETTINGVALUE from SYSTEMSETTING where CODE = '" + code + "'");
		return values.isEmpty() ? null : (String) values.get(0);
	}

	@Test
	public void aCreditInvoiceOfACostCentersInvoiceIsCreatedWithItsSplitUpCode() throws Exception
	{
		// the invoice address is chosen (the cost center's first) only while settlement is not active, a setting read on a connection of its own
		String settlement = setting("SETTLEMENTACTIVE");
		executeCommitted(settlement == null ? "insert into SYSTEMSETTING (CODE, SETTINGVALUE) values ('SETTLEMENTACTIVE', 'N')"
				: "update SYSTEMSETTING set SETTINGVALUE = 'N' where CODE = 'SETTLEMENTACTIVE'");
		obvatia.dal.billing.BillingFixture.status(18060, "IN", "1");
		try
		{
			insertInvoicedCustomer();
			execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (18061, 'Cost Center Lane 1', '1800', 'Town')",
					"insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID, INVOICEADDRESS_ID) values (18062, 'I18CC', 'Kitchen', 18063, 18061)");
			obvatia.dal.billing.IPDInvoiceHeader pdHeader = Main.getBean(obvatia.dal.billing.IPDInvoiceHeader.class);
			obvatia.bl.billing.InvoiceHeader header = new obvatia.bl.billing.InvoiceHeader();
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
			obvatia.bl.billing.InvoiceHeader original = new obvatia.bl.billing.InvoiceHeader(id);
			pdHeader.load(original);
			original.setInvoiceLines(new ArrayList<>());

			long creditID = Main.getBean(obvatia.bl.billing.CreditInvoiceService.class).addManualCreditInvoiceHeader(original, false, true, null, null);
			assertEquals(Arrays.asList("I18CC"), column("select SPLITUPCODE from INVOICEHEADER where INVOICEHEADER_ID = " + creditID + " and INVOICETYPE = 2"));
		}
		finally
		{
			executeCommitted(settlement == null ? "delete from SYSTEMSETTING where CODE = 'SETTLEMENTACTIVE'"
					: "update SYSTEMSETTING set SETTINGVALUE = '" + settlement + "' where CODE = 'SETTLEMENTACTIVE'");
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
}
