/*
 * Runs the customer-side delegates for standard delivery lines, customer activities, rental
 * quantity adjustments, product lists per distribution point, product groups per customer,
 * transport articles, web user links, budget protection and internet options against the test
 * server. Each test seeds the rows its delegate joins to by direct SQL with fixed ids and fetches
 * the delegate through Main.getBean. It then writes through the delegate and checks both the write
 * and the queries built on it. Seeding and delegate calls share the current transaction's
 * connection, and @After ends that transaction with false after each test.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;

public class PDCustomerDelegatesTest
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

	/**
	 * Runs one statement on the current transaction's connection, so the seeded row is visible to
	 * delegate calls made later in the same test.
	 */
	private static void execute(String sql) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			stmt.executeUpdate();
		}
	}

	@Test
	public void aLineIsStoredWithItsAmountsAndFoundByItsQueries() throws Exception
	{
		// Day 97701 gets day number 77, the number the line's amount is kept under below. Product
		// list row 97706 ties distribution point 97702 (customer 97703, department 97704, delivery
		// point 97705) to product 97707, size 97708 and finishing method 97709, and the queries
		// below take these ids as keys.
		execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (97701, 77, 'X7')");
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID, DEPARTMENT_ID, DELIVERYPOINT_ID) values (97702, 97703, 97704, 97705)");
		execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
				+ "values (97706, 97702, 97707, 97708, 97709)");
		IPDStandardDeliveryLine pd = Main.getBean(IPDStandardDeliveryLine.class);
		Date today = new Date(System.currentTimeMillis());
		StandardDeliveryLine sdl = new StandardDeliveryLine();
		sdl.setStandardDelivery(new StandardDelivery(97710));
		sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(97706));
		sdl.setProductListPerCustomerID(97711);
		sdl.setDateActive(today);
		sdl.setLocation("A1");
		ArrayList<AmountPerDay> amounts = new ArrayList<>();
		// One amount of 5 for day number 77; it is read back below and later replaced by 9.
		amounts.add(new AmountPerDay(77, 5));
		sdl.setAllAmounts(amounts);
		long id = pd.create(sdl);

		StandardDeliveryLine loaded = new StandardDeliveryLine(id);
		// The distribution point id 97702 can only come from the seeded product list row, since
		// the line itself was given just the id 97706.
		pd.loadInfo(loaded);
		assertEquals(97711, loaded.getProductListPerCustomerID());
		assertEquals(97702, loaded.getProductListPerDistrPoint().getDistributionPoint().getID());
		assertEquals(1, loaded.getAllAmounts().size());
		assertEquals(5, ((AmountPerDay) loaded.getAllAmounts().get(0)).getAmount());

		// The lookups by product list per customer 97711, product list row 97706, standard
		// delivery 97710 and department 97704 with day 97701 each find the one line just created.
		assertTrue(pd.existsActiveLinesForPLPC(97711));
		assertTrue(pd.existsLinesForProductListDistributionPoint(97706));
		assertEquals(1, pd.loadAll(97710).size());
		assertEquals(1, pd.getAllSDLsFromPLPCMinimal(97711, today).size());
		assertEquals(1, pd.getStandardDeliveriesLinesForDepartment(97704, 97701).size());
		assertEquals(0, pd.getStandardDeliveriesForDeliverySchemeAndDay(97703, 1, 97701, 97705).size());
		// Nothing links the line to a delivery scheme or a season, so these lookups answer null,
		// -1 and false.
		assertNull(pd.getAllDeliverySchemes(97711));
		assertEquals(-1, pd.getStandardDeliveryLinePerPLPCAndSeason(97711));
		assertFalse(pd.checkWhetherSeasonTypeForStandardDeliveryLineChanged(97711, 1));
		assertEquals("no weekday has number 77", 0, pd.getAllSDLAmountInInterval(97702, 97707, 97708, 97709, today, today));
		// The update reports 1 for the single matching line and writes amount 9 for day number 77;
		// the load by parameters further down reads that 9 back.
		assertEquals(1, pd.updateStdDelAmntForAvgCalculation(97702, 97707, 97708, 97709, 77, 9, today));
		// An empty list of ids to leave out still lets the one line through.
		assertEquals(1, pd.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(97703, 97707, 97708, 97709, today, today, new ArrayList<Long>()).size());
		// The location moves from A1 to B2, and the lifespan runs from today to 2099-12-31; the
		// load with endPLPC false below shows B2.
		pd.updateStandardDeliveryLineLocation(97711, "B2", "A1");
		pd.updateSDLLifespan(97711, today, Date.valueOf("2099-12-31"), false);
		pd.unlinkStandardDeliveryLineFromSeason(97711);
		DTOStandardDeliveryLineLoadParameters params = new DTOStandardDeliveryLineLoadParameters();
		params.setId(97711);
		params.setLine(true);
		params.setDate(today);
		// With endPLPC set, the load by parameters finds no line; with it cleared, the same
		// parameters return the line with the changed location and amount.
		params.setEndPLPC(true);
		assertEquals(0, pd.loadAll(params).size());
		params.setEndPLPC(false);
		ArrayList all = pd.loadAll(params);
		assertEquals("B2", ((StandardDeliveryLine) all.get(0)).getLocation());
		assertEquals(9, ((AmountPerDay) ((StandardDeliveryLine) all.get(0)).getAllAmounts().get(0)).getAmount());
		// These updates and deletes on customer 97703 and PLPC 97711 are called for their effect
		// only, and nothing after them is checked against it.
		pd.updateStandardDeliveryLineEndDate(97703, today, null);
		pd.deleteFutureSDLofCustomer(97703, today, new Activity(1));
		pd.inactivateStandardDeliveryLines(97711);
		// Nothing is stored for PLPC 97799 or for a delivery scheme on the seeded product, size,
		// finishing method and distribution point, so both give null.
		assertNull(pd.getPLPCForAutosoilUpdate(97799));
		assertNull(pd.getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(97707, 97708, 97709, 97702));
		// Removing the line by its id leaves no line for product list row 97706.
		pd.remove(id);
		assertFalse(pd.existsLinesForProductListDistributionPoint(97706));
	}

	@Test
	public void customerActivitiesAreStoredPerCustomerActivityAndUnitAndAnswerTheirUnits() throws Exception
	{
		// Product 97803 belongs to group 97801 of activity 97802, which is how the lookups by
		// customer and product below reach the customer activity stored for that activity.
		execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (97801, 97802)");
		execute("insert into PRODUCT (PRODUCT_ID, PRODUCTGROUP_ID) values (97803, 97801)");
		IPDCustomerActivities pd = Main.getBean(IPDCustomerActivities.class);
		CustomerActivities ca = new CustomerActivities();
		ca.setCustomer(new Customer(97804));
		ca.setActivity(new Activity(97802));
		ca.setProcessBusinessUnit(new BusinessUnit(97805));
		ca.setInternalProcessingBU(new BusinessUnit(97806));
		ca.setInvoiceBusinessUnit(new BusinessUnit(97807));
		// storeAll acts on each entry by its db flag. This 'I' entry is inserted, as loadAll
		// shows, and the 'D' entry passed at the end removes it.
		ca.setDbFlag('I');
		ArrayList<CustomerActivities> list = new ArrayList<>();
		list.add(ca);
		pd.storeAll(97804, list);

		// loadInfo is keyed by customer, activity and process business unit, and fills in the
		// rest, such as invoice unit 97807.
		CustomerActivities loaded = new CustomerActivities();
		loaded.setCustomer(new Customer(97804));
		loaded.setActivity(new Activity(97802));
		loaded.setProcessBusinessUnit(new BusinessUnit(97805));
		pd.loadInfo(loaded);
		assertEquals(97807, loaded.getInvoiceBusinessUnit().getID());
		assertEquals(1, pd.loadAll(97804).size());
		assertEquals(97805, pd.getProcessBUForProduct(97804, 97803));
		assertEquals(97807, pd.getInvoiceBUForCustProduct(97804, 97803, 97805));
		assertEquals(97806, pd.getInternalBUForProduct(97804, 97803, 97805).getID());
		// The returned list holds the internal and the invoice unit; index 1 is the invoice unit
		// 97807.
		assertEquals(97807, pd.getInternalAndInvBUForProduct(97804, 97803, 97805).get(1).getID());
		assertEquals(97807, pd.getInvoiceBUForCustomer(97804));
		assertEquals(97807, pd.getInvoiceBUForActivity(97804, 97802));
		assertEquals(97805, pd.getProcessBUForPWBProduct(97804));
		// No cut-off date has been written yet, so the product's cut-off is null.
		assertNull(pd.getCutOffDateForProduct(97804, 97803));
		Date close = Date.valueOf("2030-01-31");
		// Before the cut-off update, one activity billed by unit 97807 is not invoiced up to the
		// close date. After the update the same query returns null rather than an empty list, and
		// the product's cut-off becomes the close date.
		assertEquals(1, pd.getCustomerActivitiesNotInvoced(97807, close).size());
		pd.updateCutOffDateForCustomerActivities(close, 97807);
		assertNull(pd.getCustomerActivitiesNotInvoced(97807, close));
		assertEquals(close, pd.getCutOffDateForProduct(97804, 97803));
		// PLPC 97899 has no rows, so the plant id comes back as 0.
		assertEquals(0, pd.getPlantIDForProcessingBUForPLPC(97899));
		assertNull(pd.getCustProductPlantDepartForInternal(97803, 97804));
		assertEquals(0, pd.getCustomerActivitiesForUniqueCurtain("NONE-97").size());
		// These two calls are made without checking their results.
		pd.getMinimumCutOffDateForCurrentBusinessUnit();
		pd.getPlantIDForProcessingBUForCustomer(97804);
		// Flagging the loaded entry 'D' and passing it to storeAll deletes the row, leaving
		// loadAll empty.
		loaded.setDbFlag('D');
		pd.storeAll(97804, pd.loadAll(97804).isEmpty() ? list : new ArrayList<>(java.util.List.of(loaded)));
		assertEquals(0, pd.loadAll(97804).size());
	}

	@Test
	public void rentalAdjustmentsSumToTheRentAmountAndADuplicateIsRefused() throws Exception
	{
		// Distribution point 97902 belongs to customer 97903, and product list row 97906 joins it
		// to product 97907, size 97908 and finishing method 97909.
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (97902, 97903)");
		execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
				+ "values (97906, 97902, 97907, 97908, 97909)");
		IPDRentalQuantityAdjustment pd = Main.getBean(IPDRentalQuantityAdjustment.class);
		Date day1 = Date.valueOf("2026-01-05");
		Date day2 = Date.valueOf("2026-01-12");
		obvatia.bl.customer.RentalQuantityAdjustment a = new obvatia.bl.customer.RentalQuantityAdjustment();
		a.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(97906));
		a.setAdjustmentDate(day1);
		a.setQuantity(10);
		pd.create(a);
		obvatia.bl.customer.RentalQuantityAdjustment b = new obvatia.bl.customer.RentalQuantityAdjustment();
		b.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(97906));
		b.setAdjustmentDate(day2);
		b.setQuantity(-3);
		b.setDeliveryVariation(55);
		pd.create(b);
		// The rent amount is the running sum of adjustments up to the date. On day1 only a counts
		// (10); on day2 a and b count (10 - 3 = 7), whether asked by product list row or by
		// distribution point, product, size and finishing method.
		assertEquals(10, pd.getRentAmountPerPLPDip(97906, day1));
		assertEquals(7, pd.getRentAmountForProduct(97902, 97907, 97908, 97909, day2));
		// Both keys count the same two rows.
		assertEquals(2, pd.getLineCountPerPLPDP(97906));
		assertEquals(2, pd.getLineCountPerPLPDP(97902, 97907, 97908, 97909));
		assertEquals(1, pd.getRQAForDelVar(55).size());
		// Asked by customer 97903 over day1 to day2, both adjustments are found through that
		// customer's distribution point.
		assertEquals(2, pd.getRQAPerPLPC(97903, 97907, 97908, 97909, day1, day2).size());
		// create set a's id, and the unique lookup on a's product list row and day finds that row.
		assertEquals(a.getID(), pd.getUnique(a));
		obvatia.bl.customer.RentalQuantityAdjustment dup = new obvatia.bl.customer.RentalQuantityAdjustment();
		dup.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(97906));
		dup.setAdjustmentDate(day1);
		dup.setQuantity(1);
		// dup has a's product list row and day and no delivery variation, so create with false has
		// to throw UniqueConstrainedException; if it returns, fail ends the test.
		try
		{
			pd.create(dup, false);
			org.junit.Assert.fail("a second adjustment of the day without delivery variation is refused");
		}
		catch ( obvatia.exceptions.UniqueConstrainedException expected )
		{
		}
		// The service event charge for b is made without checking its outcome; b still carries
		// variation 55 when reloaded.
		pd.createServiceEventChargeForRQA(b);
		obvatia.bl.customer.RentalQuantityAdjustment loaded = new obvatia.bl.customer.RentalQuantityAdjustment(b.getID());
		pd.loadInfo(loaded);
		assertEquals(Integer.valueOf(55), loaded.getDeliveryVariation());
		assertEquals(2, pd.loadAll(97906).size());
		// Clearing the variation keeps the quantity: the day2 sum is still 7, and no adjustment is
		// left with variation 55.
		pd.updateRentalQtyAndSetNullDelVar(loaded);
		assertEquals(7, pd.getRentAmountPerPLPDip(97906, day2));
		assertEquals(0, pd.getRQAForDelVar(55).size());
		// Once a carries variation 56, c on day1 without a variation is created without an
		// exception.
		a.setDeliveryVariation(56);
		pd.store(a);
		obvatia.bl.customer.RentalQuantityAdjustment c = new obvatia.bl.customer.RentalQuantityAdjustment();
		c.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(97906));
		c.setAdjustmentDate(day1);
		c.setQuantity(4);
		pd.create(c);
		// a is reloaded before the update. Clearing its variation then leaves one day1 row instead
		// of two, so the count drops from three to two while the day2 sum stays 10 + 4 - 3 = 11.
		pd.load(a);
		pd.updateRentalQtyAndSetNullDelVar(a);
		assertEquals(11, pd.getRentAmountPerPLPDip(97906, day2));
		assertEquals(2, pd.getLineCountPerPLPDP(97906));
	}

	@Test
	public void distributionPointLinesAreFoundByProductAndSwapTheirSequences() throws Exception
	{
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (98002, 98003)");
		IPDProductListPerDistributionPoint pd = Main.getBean(IPDProductListPerDistributionPoint.class);
		ProductListPerDistributionPoint a = new ProductListPerDistributionPoint();
		a.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(98002));
		a.setProduct(new obvatia.bl.product.Product(98007));
		a.setSizeDefinition(new obvatia.bl.product.SizeDefinition(98008));
		a.setFinishingMethod(new obvatia.bl.product.FinishingMethod(98009));
		a.setCountSequence((short) 1);
		long idA = pd.create(a);
		ProductListPerDistributionPoint b = new ProductListPerDistributionPoint();
		b.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(98002));
		b.setProduct(new obvatia.bl.product.Product(98007));
		b.setSizeDefinition(new obvatia.bl.product.SizeDefinition(98010));
		b.setFinishingMethod(new obvatia.bl.product.FinishingMethod(98009));
		b.setCountSequence((short) 2);
		long idB = pd.create(b);
		// The id lookup needs all four keys to match: a is found by its own keys, and finishing
		// method 1 gives -1.
		assertEquals(idA, pd.getPLPDPID(98002, 98007, 98008, 98009));
		assertEquals(-1, pd.getPLPDPID(98002, 98007, 98008, 1));
		// The highest count sequence of the two rows is b's 2.
		assertEquals(2, pd.getMaxSequenceForDistributionPoint(98002));
		// By customer 98003 only a has size 98008, so the query returns one row; the check adds
		// one to that size to compare with 2.
		assertEquals(2, pd.getAllPLPDP(98003, 98007, 98008, 98009).size() + 1);
		// Across sizes, both rows of product 98007 at distribution point 98002 come back.
		assertEquals(2, pd.getProductAllSizesListPerDistributionPoint(98007, 98002).size());
		assertEquals(98009, pd.getFirstFinishingMethod(98002, 98007, 98010));
		assertEquals(idA, pd.getExistingPLPDForInventoryTriggerWithoutAdjustment(98007, 98008, 98009, 98003).getID());
		// Before the swap a has sequence 1 and b has 2; after it, the lookup on a's keys returns
		// 2.
		pd.swapRows(idA, idB);
		assertEquals(2, pd.getSeqPLPDP_PDA(98002, 98007, 98008, 98009));
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		// A condition on size 98010 selects b, which the inventory tab query returns first.
		sc.addCondition("sizeDefinition", 1, Long.valueOf(98010), 9);
		assertEquals(idB, ((ProductListPerDistributionPoint) pd.getPLPDCollectionForInventoryTab(sc, 98002).get(0)).getID());
		assertEquals(0, pd.getProductListPerDistributionPointForInventory(idA).getAllRentalQuantitiesAdjustment().size());
		// Moving the rows with finishing method 98009 to 98011 returns a list whose first element
		// is 1.
		ArrayList counts = pd.changeFinishingMethod(98002, 98007, 98008, 98009, 98011, "N", 0, 1, 2, 0);
		assertEquals(Integer.valueOf(1), counts.get(0));
		pd.updatePLPDForPlannedData(98099);
		// No standard delivery line depends on a.
		assertEquals(0, pd.getNoOfDependentSDL(idA));
	}

	@Test
	public void productGroupsPerCustomerTransportArticlesAndWebUserLinks() throws Exception
	{
		// Group 98101 belongs to activity 98102, the activity the inactivation below is given.
		execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (98101, 'PG98101', 98102)");
		IPDProductGroupPerCustomer pd = Main.getBean(IPDProductGroupPerCustomer.class);
		obvatia.bl.customer.ProductGroupPerCustomer pgpc = new obvatia.bl.customer.ProductGroupPerCustomer();
		pgpc.setCustomer(new Customer(98103));
		pgpc.setProductGroup(new obvatia.bl.product.ProductGroup(98101));
		pgpc.setActive(true);
		pd.create(pgpc);
		assertTrue(pd.existsProductGroupPerCustomer(98101, 98103));
		assertEquals(1, pd.getAllProductGroupsPerCustomer(98103, 1, true).size());
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(98103), 9);
		assertEquals(1, pd.getCollection(sc).size());
		// No active product list per customer lines exist for the customer and group, so the count
		// is 0.
		assertEquals(0, pd.checkForActiveLines("PRODUCTLISTPERCUSTOMER", 98103, 98101));
		// With a null first argument, the customer and activity 98102 are enough to make group
		// 98101 inactive, as the empty active list and the loaded flag show.
		pd.setProductGroupPerCustomerInactive(null, new Customer(98103), new Activity(98102));
		assertEquals(0, pd.getAllProductGroupsPerCustomer(98103, 1, true).size());
		obvatia.bl.customer.ProductGroupPerCustomer loaded = new obvatia.bl.customer.ProductGroupPerCustomer();
		loaded.setCustomer(new Customer(98103));
		loaded.setProductGroup(new obvatia.bl.product.ProductGroup(98101));
		pd.loadInfo(loaded);
		assertFalse(loaded.isActive());
		// Removing by customer and group deletes the row altogether.
		pd.removeProductGroupPerCustomer(98103, 98101);
		assertFalse(pd.existsProductGroupPerCustomer(98101, 98103));

		// An article flagged 'Y' in DEFAULTTRANSPORTARTICLE makes the default lookup return an
		// article.
		execute("insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, DEFAULTTRANSPORTARTICLE) values (98104, 'TA', 'Y')");
		assertTrue(Main.getBean(IPDTransportArticle.class).getDefaultTransportArticle() != null);

		// Web user 98107 is linked to customer 98106 through row 98105 with approval required, and
		// department 98108 hangs off that link row.
		execute("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, CUSTOMER_ID, WEBUSER_ID, WORKORDERSUPAPPROVALREQ) values (98105, 98106, 98107, 'Y')");
		execute("insert into WEBUSERDEPARTMENT (DEPARTMENT_ID, WEBUSERCUSTOMER_ID) values (98108, 98105)");
		IPDWEBUserCustomer wuc = Main.getBean(IPDWEBUserCustomer.class);
		assertTrue(wuc.isWorkorderApprovalRequired(98106, 98107));
		assertEquals(Long.valueOf(98108), wuc.getIDsOfDepartmentsForWebUserAndCustomer(98107, 98106).get(0));
		// Deleting the customer's web user links leaves no approval requirement.
		wuc.deleteWebUserCustomerForCustomerID(98106);
		assertFalse(wuc.isWorkorderApprovalRequired(98106, 98107));
	}

	@Test
	public void aTransportArticleCreatedWithoutAStoredCustomerIsNotInsertedUnderNoCustomer() throws Exception
	{
		// The transport article is given no customer.
		obvatia.bl.customer.CustomerTransportArticle cart = new obvatia.bl.customer.CustomerTransportArticle();
		cart.setTransportArticle(new obvatia.bl.customer.TransportArticle(98112));
		// create may throw ServerArchipelException or return; the test allows both and checks only
		// that no row for article 98112 was written.
		try
		{
			Main.getBean(PDCustomerTransportArticle.class).create(cart);
		}
		catch ( obvatia.exceptions.ServerArchipelException expected )
		{
		}
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select count(*) from CUSTOMERTRANSPORTARTICLE where TRANSPORTARTICLE_ID = 98112");
				java.sql.ResultSet rs = stmt.executeQuery())
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	public void budgetProtectionAndInternetOptionsTakeTheCustomersID() throws Exception
	{
		IPDCustomerBudgetProtection pdBudget = Main.getBean(IPDCustomerBudgetProtection.class);
		obvatia.bl.customer.CustomerBudgetProtection cbp = new obvatia.bl.customer.CustomerBudgetProtection(98201);
		cbp.setGarmentLoss(true);
		cbp.setGarmentLossPercentage(12.5);
		// The budget protection is created under the id given to its constructor, and create
		// returns that customer id.
		assertEquals(98201, pdBudget.create(cbp));
		obvatia.bl.customer.CustomerBudgetProtection loadedBudget = new obvatia.bl.customer.CustomerBudgetProtection(98201);
		pdBudget.loadInfo(loadedBudget);
		assertTrue(loadedBudget.isGarmentLoss());
		// The percentage 12.5 comes back within a tolerance of 0.001.
		assertEquals(12.5, loadedBudget.getGarmentLossPercentage(), 0.001);

		IPDCustomerInternetOptions pdOptions = Main.getBean(IPDCustomerInternetOptions.class);
		obvatia.bl.customer.CustomerInternetOptions cio = new obvatia.bl.customer.CustomerInternetOptions(98201);
		cio.setWorkOrderSupApprovalReq(true);
		cio.setAutoApproveWebWorkOrder(2);
		// The internet options are kept under customer 98201, so the existence check, load and
		// removal all take that id.
		pdOptions.create(cio);
		assertTrue(pdOptions.existsInternetOptionsForCustomer(98201));
		obvatia.bl.customer.CustomerInternetOptions loadedOptions = new obvatia.bl.customer.CustomerInternetOptions(98201);
		pdOptions.loadInfo(loadedOptions);
		assertTrue(loadedOptions.isWorkOrderSupApprovalReq());
		assertEquals(2, loadedOptions.getAutoApproveWebWorkOrder());
		pdOptions.remove(98201);
		assertFalse(pdOptions.existsInternetOptionsForCustomer(98201));
	}
}
