/*
 * Exercises a range of ScanService operations, plus one of UniqueItemService, each against rows
 * the test inserts itself. Covered are sequence numbers on a wearer's line, wash counting, flags,
 * route returns, chip codes, stock transfers, cleanroom batch rejection, service unique items,
 * residual value charges, active stock delivery, stock quantities and purchase order checks. Two
 * system settings are inserted once and committed for the class, guarded so that existing values
 * are kept. Each test runs in a nested session for user profile 7, whose transaction is ended
 * after the test. The helpers insert garments as SQL rows and return matching in-memory objects
 * for the service calls.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class ScanServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// shared reference data, read on connections of their own: the route return action
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// The not exists guards leave a value that is already present untouched.
			stmt.execute("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select 'DEFAULTROUTERETURNACTION', '1' from DUAL "
					+ "where not exists (select 1 from SYSTEMSETTING where CODE = 'DEFAULTROUTERETURNACTION')");
			stmt.execute("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select 'USEWORKORDERPICKING', 'N' from DUAL "
					+ "where not exists (select 1 from SYSTEMSETTING where CODE = 'USEWORKORDERPICKING')");
		}
		// Ends the transaction the settings were written on, with true, before any test opens its
		// session.
		Transaction.end(true);
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs one statement on the current test transaction, so its rows last only as long as that
	 * transaction.
	 */
	private static void execute(String sql) throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute(sql);
		}
	}

	/**
	 * Reads the first column of the first row as a long.
	 */
	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A garment of a wearer's line (non pool) with its washes in total and in this issue. */
	private static UniqueItem garment(long id, long wearerInventoryID, int sequence, int washesTotal, int washesThisIssue) throws Exception
	{
		// A non-pool garment needs both a UNIQUEITEM row with POOLITEM 2 and a UNIQUEITEMNONPOOL
		// row holding its wearer line, sequence and washes this issue.
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, WASHESTOTAL) values (" + id + ", 'G" + id + "', 2, " + washesTotal + ")");
		execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, GARMENTSEQUENCENUMBER, WASHESTHISISSUE) values (" + id + ", "
				+ wearerInventoryID + ", " + sequence + ", " + washesThisIssue + ")");
		// The returned object carries only id, pool flag and wash total. Wearer inventory and
		// washes this issue exist only in the rows.
		UniqueItem item = new UniqueItemNonPool(id);
		item.setPoolItem(2);
		item.setWashesTotal(washesTotal);
		return item;
	}

	private static void nonUniqueGarment(long id, long wearerInventoryID, int sequence) throws Exception
	{
		// A non-unique garment on the same wearer line takes up a sequence number, just as a
		// unique one does.
		execute("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, FREEITEM, CHARGEDFORLOSS) values (" + id + ", "
				+ wearerInventoryID + ", " + sequence + ", 'N', 'N')");
	}

	@Test
	public void theNextGarmentOfAWearerLineGetsTheFirstNumberNoUniqueOrNonUniqueGarmentOfTheLineHas() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		// A line with no garments starts at 1.
		assertEquals(1, scanService.getNextSequenceWI(9801));
		garment(9811, 9801, 1, 0, 0);
		nonUniqueGarment(9821, 9801, 2);
		nonUniqueGarment(9822, 9801, 4);
		garment(9812, 9802, 3, 0, 0);
		assertEquals(3, scanService.getNextSequenceWI(9801));
		// Once 3 is taken too, 1 to 4 are all in use and the next is 5.
		nonUniqueGarment(9823, 9801, 3);
		assertEquals(5, scanService.getNextSequenceWI(9801));
	}

	@Test
	public void washesAreCountedAtOutscanOnlyNeverBelowZeroAndForAWearersGarmentAlsoForItsIssue() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		// An out scan ('O') adding 2: the total goes from 3 to 5, and washes this issue from 1 to
		// 3.
		scanService.updateUniqueItemWashes('O', garment(9813, 9803, 1, 3, 1), 2);
		assertEquals(5, number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 9813"));
		assertEquals(3, number("select WASHESTHISISSUE from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 9813"));

		// An in scan ('I') adds nothing, so 9814 stays at 3.
		scanService.updateUniqueItemWashes('I', garment(9814, 9803, 2, 3, 1), 2);
		// An out scan of -4 would take 3 down to -1. Instead, the total and washes this issue stay
		// at 3 and 1.
		scanService.updateUniqueItemWashes('O', garment(9815, 9803, 3, 3, 1), -4);
		assertEquals(3, number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 9814"));
		assertEquals(3, number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 9815"));
		assertEquals(1, number("select WASHESTHISISSUE from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 9815"));
	}

	@Test
	public void aFlagIsSetOnAGarmentOnceAndASecondSettingIsRefused() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		garment(9816, 9804, 1, 0, 0);
		execute("insert into FLAG (FLAG_ID, CODE) values (9831, 'REPAIR')");
		// The first call returns true. The second, for the same flag and garment, returns false
		// even though its date and remark differ, and only one UNIQUEITEMFLAG row remains.
		assertTrue(scanService.createUniqueItemFlagIfNotExists(9831, 9816, Date.valueOf("2026-03-01"), "Torn sleeve"));
		assertFalse(scanService.createUniqueItemFlagIfNotExists(9831, 9816, Date.valueOf("2026-03-05"), "Again"));
		assertEquals(1, number("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 9816"));
	}

	@Test
	public void aGarmentOfAWearerReturnedOnTheRouteIsMovedToRouteReturnedToStockAndAPoolItemIsLeftAsItIs() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		// The status id is looked up by type UI and code 20 instead of being written in as a
		// number.
		long inCirculation = number("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		UniqueItemNonPool garment = (UniqueItemNonPool) garment(9817, 9805, 1, 0, 0);
		// This update runs before pool item 9818 is inserted, so it changes only 9817. Item 9818
		// gets the same status through its own insert below.
		execute("update UNIQUEITEM set STATUS_ID = " + inCirculation + " where UNIQUEITEM_ID in (9817, 9818)");
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, STATUS_ID) values (9818, 'P9818', 1, " + inCirculation + ")");
		// Primary id and wearer inventory are set on the object here, since garment() leaves them
		// unset.
		garment.setPrimaryID("G9817");
		garment.setWearerInventory(new obvatia.bl.garment.WearerInventory(9805));
		UniqueItemPool poolItem = new UniqueItemPool(9818);
		poolItem.setPrimaryID("P9818");

		scanService.updateStatusAndDecreaseWIForRouteReturnedToStock(garment);
		scanService.updateStatusAndDecreaseWIForRouteReturnedToStock(poolItem);

		// Afterwards the non-pool garment has status code 80 and keeps its former status as
		// PREVSTATUS_ID, while the pool item is still at code 20.
		assertEquals("80", Main.getBean(obvatia.dal.scan.IPDUniqueItem.class).getStatusForUniqueItem(9817));
		assertEquals(inCirculation, number("select PREVSTATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 9817"));
		assertEquals("20", Main.getBean(obvatia.dal.scan.IPDUniqueItem.class).getStatusForUniqueItem(9818));
	}

	/**
	 * Inserts a non-pool garment of the given business unit and returns an object carrying only
	 * its id and business unit.
	 */
	private static UniqueItem garmentOfBusinessUnit(long id, long businessUnitID) throws Exception
	{
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, BUSINESSUNIT_ID) values (" + id + ", 'G" + id + "', 2, " + businessUnitID + ")");
		UniqueItem item = new UniqueItemNonPool(id);
		item.setBusinessUnit(new obvatia.bl.plant.BusinessUnit(businessUnitID));
		return item;
	}

	@Test
	public void aChipCodeMarriedToAGarmentFindsItAndNoOtherGarmentOfTheBusinessUnitCanTakeIt() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		obvatia.dal.scan.IPDUniqueItem pd = Main.getBean(obvatia.dal.scan.IPDUniqueItem.class);
		// The session's business unit, 9851, is the unit of the first two garments.
		ServerSessionMgr.getCurrentSession().setBusinessUnit(new obvatia.bl.plant.BusinessUnit(9851));
		scanService.marryChipCodeToUniqueItem(garmentOfBusinessUnit(9841, 9851), "CHIP9841");
		// Looking the chip code up returns the garment it was married to.
		assertEquals(9841, pd.getUniqueItemID("CHIP9841", false));
		try
		{
			// A second garment of the same unit is refused with the message Chip already existing.
			// Reaching fail means no exception was thrown.
			scanService.marryChipCodeToUniqueItem(garmentOfBusinessUnit(9842, 9851), "CHIP9841");
			org.junit.Assert.fail("a chip code is married to two garments");
		}
		catch ( obvatia.exceptions.ServerArchipelException e )
		{
			assertEquals("Chip already existing", e.getMessage());
		}
		// another business unit keeps its own chip codes
		scanService.marryChipCodeToUniqueItem(garmentOfBusinessUnit(9843, 9852), "CHIP9841");
		// Garment 9843 of unit 9852 takes the same code, which leaves two SECONDARYUNIQUEITEM rows
		// for it.
		assertEquals(2, number("select count(*) from SECONDARYUNIQUEITEM where SECONDARYID = 'CHIP9841'"));
	}

	@Test
	public void aSecondIssueOnAWorkOrderAddsToTheLineOfItsStockTransfer() throws Exception
	{
		obvatia.bl.plant.Plant plant = new obvatia.bl.plant.Plant(31041);
		plant.setCountry(new obvatia.bl.customer.Country(31041));
		obvatia.bl.plant.BusinessUnit businessUnit = new obvatia.bl.plant.BusinessUnit(31041);
		businessUnit.setPlant(plant);
		// The business unit's plant and country go onto the session, while country, currency and
		// customer 31041 are inserted as rows for the transfer to be built from.
		ServerSessionMgr.getCurrentSession().setBusinessUnit(businessUnit);
		execute("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (31041, 'I31', 31041)");
		execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (31041, 'EUR', 2)");
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID) values (31041, 31041, 'Customer 31', 31041)");
		obvatia.bl.garment.WorkOrder workOrder = new obvatia.bl.garment.WorkOrder(31041);
		workOrder.setOrigin(1);
		workOrder.setCustomer(new obvatia.bl.customer.Customer(31041));
		obvatia.bl.garment.WorkOrderLine line = new obvatia.bl.garment.WorkOrderLine(31041);
		line.setWorkOrder(workOrder);
		line.setProduct(new obvatia.bl.product.Product(31041));
		line.setSizeDefinition(new obvatia.bl.product.SizeDefinition(31041));
		ScanService scanService = Main.getBean(ScanService.class);
		// The first call creates a stock transfer header and returns its id. The second call,
		// which differs only in the string and the last id, returns the same header.
		long header = scanService.createOrStoreStockTransferObjects(line, 31041, "I31A", 1, 31041, null, false);
		assertEquals(header, scanService.createOrStoreStockTransferObjects(line, 31041, "I31B", 1, 31042, null, false));
		// The single line now has 2 shipped, one per call, with a STOCKTRANSFERUNIQUEITEM row for
		// each.
		assertEquals(2, number("select QTYSHIPPED from STOCKTRANSFERLINE where STOCKTRANSFERHEADER_ID = " + header));
		assertEquals(2, number("select count(*) from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERHEADER_ID = " + header));
	}

	@Test
	public void aRejectedCleanroomBatchFlagsEveryGarmentOfItForRewash() throws Exception
	{
		execute("insert into FLAG (FLAG_ID, CODE) values (31051, 'I31REWASH')");
		// Automatic flag 19 is inserted only if missing, so an existing row may point to another
		// flag. That is why the flag id is read back below rather than assumed to be 31051.
		execute("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID) select 19, 31051 from DUAL where not exists (select 1 from AUTOMATICFLAG where AUTOMATICFLAG_ID = 19)");
		execute("insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE) values (31051, 'I31T')");
		execute("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, BATCHSTATUS, CLEANROOMBATCHNUMBER, TREATMENTTYPE_ID, TIMESTAMP) values (31051, 1, 31051, 31051, "
				+ "TIMESTAMP '2026-03-01 08:00:00')");
		// Garments 31051 and 31052 go into batch 31051, and each content row reuses the garment's
		// id.
		for (long id : new long[] { 31051, 31052 })
		{
			garment(id, 31051, 1, 0, 0);
			execute("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID) values (" + id + ", 31051, " + id + ")");
		}
		Main.getBean(ScanService.class).rejectCleanroomBatch(new obvatia.bl.ors.CleanroomBatch(31051));
		long flag = number("select FLAG_ID from AUTOMATICFLAG where AUTOMATICFLAG_ID = 19");
		assertEquals(2, number("select count(*) from UNIQUEITEMFLAG where FLAG_ID = " + flag + " and UNIQUEITEM_ID in (31051, 31052)"));
		// Rejection also moves the batch status from 1 to 3.
		assertEquals(3, number("select BATCHSTATUS from CLEANROOMBATCH where CLEANROOMBATCH_ID = 31051"));
	}

	@Test
	public void aUniqueItemServiceLineGetsAUniqueItemOfTheNotesCustomerPerUnitDelivered() throws Exception
	{
		// No rows are inserted in this test. Customer 35101 reaches the note only through the
		// distribution point's department object.
		obvatia.bl.customer.Department department = new obvatia.bl.customer.Department(35101);
		department.setCustomer(new obvatia.bl.customer.Customer(35101));
		obvatia.bl.customer.DistributionPoint point = new obvatia.bl.customer.DistributionPoint(35101);
		point.setDepartment(department);
		obvatia.bl.delivery.PackingNote note = new obvatia.bl.delivery.PackingNote(35101);
		note.setDistributionPoint(point);
		note.setNoteNumber(35101);
		obvatia.bl.delivery.PackingNoteLine line = new obvatia.bl.delivery.PackingNoteLine(35101);
		line.setProduct(new obvatia.bl.product.Product(35101));
		line.setSizeDefinition(new obvatia.bl.product.SizeDefinition(35101));
		// Two units delivered, so two unique items are expected.
		line.setDeliveredAmount(2);
		Main.getBean(UniqueItemService.class).createUniqueItemForUniqItemService(note, line);
		// Each item is counted only if it has a fixed info row and carries the note number, the
		// department's customer and the line's product.
		assertEquals(2, number("select count(*) from UNIQUEITEM U, UNIQUEITEMFIXEDINFO F where U.LASTDELIVERYNOTENUMBER = 35101 "
				+ "and U.RELATEDCUSTOMER_ID = 35101 and U.PRODUCT_ID = 35101 and F.UNIQUEITEM_ID = U.UNIQUEITEM_ID"));
	}

	@Test
	public void aResidualValueChargeLineEditedForTheCustomerIsStoredWithItsNewStatusAndAmount() throws Exception
	{
		// The history row starts at status 0, amount 50, residual value 100 and charge type 3.
		execute("insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, CUSTOMER_LINK_ID, PRIMARYID, AMOUNT, RESIDUALVALUE, STATUS, CHARGETYPE) "
				+ "values (38501, 38501, 'G38501', 50, 100, 0, 3)");
		obvatia.forms.scan.OutOfCirculationHistoryPerCustomer line = new obvatia.forms.scan.OutOfCirculationHistoryPerCustomer();
		line.setID(38501);
		line.setStatus(2);
		line.setAmount(20);
		line.setResidualValue(100);
		// A 20 percent charge on the residual value of 100 agrees with the amount of 20 set above.
		line.setToBeChargePercentage(20);
		line.setExtraInfo(new OutOfCircHistExtraInfo());
		Main.getBean(ScanService.class).updateOutOfCirculationHistoryPerCustomer(java.util.List.of(line));
		assertEquals(2, number("select STATUS from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = 38501"));
		assertEquals(20, number("select AMOUNT from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = 38501"));
		assertEquals(20, number("select TOBECHARGEDPERCENTAGE from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = 38501"));
		// Charge type, customer and primary id are not set on the line object, and they stay as
		// inserted.
		assertEquals(3, number("select CHARGETYPE from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = 38501 and CUSTOMER_LINK_ID = 38501 and PRIMARYID = 'G38501'"));
	}

	@Test
	public void aRouteControlsActiveStockDeliveryListsEachDeliveredLineWithItsStopCustomerAndRequestedQuantity() throws Exception
	{
		// The PN status with code 20 is looked up by code.
		long processed = number("select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '20'");
		execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (38511, 38511)");
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (38511, 38511)");
		execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, ROUTECONTROL_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, STOPNUMBER) values (38511, 38511, 38511, "
				+ processed + ", 38511, 7)");
		// The standard amount 4 plus the variation 1 gives the 5 to be delivered, and all 5 were
		// delivered.
		execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STANDARDAMOUNT, VARIATIONAMOUNT, "
				+ "TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) values (38511, 38511, 38511, 38511, 38511, 4, 1, 5, 5)");
		// One entry is returned for the one delivered line of route control 38511.
		assertEquals(1, Main.getBean(ScanService.class).generateActiveStockDelivery(38511, false).size());
		// The stop number 7 comes from the note, and customer 38511 from the distribution point's
		// department.
		assertEquals(7, number("select STOPNUMBER from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = 38511 and PACKINGNOTELINE_ID = 38511 and CUSTOMER_ID = 38511"));
		// The requested quantity is 5, the line's amount.
		assertEquals(5, number("select QUANTITYREQUESTED from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = 38511"));
	}

	@Test
	public void aStandardGarmentTakenFromStockLeavesTheCountOfGarmentsWithModificationsAsItIs() throws Exception
	{
		execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID) values (38531, 38531)");
		execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED) values (38531, 38531, 38531, 38531, 'N')");
		execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID) values (38531, 38531, 38531)");
		// A stock quantity of 3 unique garments, 1 of them with modifications, linked through its
		// reservation per grade and stock definition to stockroom 38531.
		execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS) values (38531, 38531, 38531, 3, 1)");
		UniqueItem item = new UniqueItemPool(38531);
		item.setSizeDefinition(new obvatia.bl.product.SizeDefinition(38531));
		UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo();
		fixedInfo.setStockRoomLocation(new obvatia.bl.garment.StockRoomLocation(38531));
		// The garment reaches that stock quantity through the stockroom location on its fixed
		// info. Its product and size match the stock definition.
		item.setUniqueItemFixedInfo(fixedInfo);
		Main.getBean(ScanService.class).updateUniqueStockNoWO(item, item.getSizeDefinition(), false, 38531, false, null, -1, new obvatia.bl.product.Product(38531), false);
		// Taking the garment lowers QTYUNIQUE from 3 to 2.
		assertEquals(2, number("select QTYUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID = 38531"));
		assertEquals(1, number("select QTYUNIQUEWITHMODIFICATIONS from STOCKQUANTITY where STOCKQUANTITY_ID = 38531"));
	}

	@Test
	public void aGarmentIsValidForTheStockTransferOfItsPurchaseOrderByItsPrimaryOrSecondaryIdOnly() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		// Purchase order 4400001 has one transfer line holding garments 4400031 and 4400032.
		// Garment 4400032 also has secondary id S4400032, and 4400033 is on no transfer.
		execute("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID) values (4400001)");
		execute("insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, INTERNALPURCHASEORDERHEADER_ID) values (4400011, 4400001)");
		execute("insert into STOCKTRANSFERLINE (STOCKTRANSFERLINE_ID, STOCKTRANSFERHEADER_ID) values (4400021, 4400011)");
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM) values (4400031, 'P4400031', 1)");
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM) values (4400032, 'P4400032', 1)");
		execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM) values (4400033, 'P4400033', 1)");
		execute("insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, SECONDARYID) values (4400032, 'S4400032')");
		execute("insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERLINE_ID, UNIQUEITEM_LINK_ID) values (4400041, 4400021, 4400031)");
		execute("insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERLINE_ID, UNIQUEITEM_LINK_ID) values (4400042, 4400021, 4400032)");

		// Garments on the transfer are found by primary id or by secondary id.
		assertTrue(scanService.isValidForStockTransfer(4400001, "P4400031"));
		assertTrue(scanService.isValidForStockTransfer(4400001, "S4400032"));
		assertTrue(scanService.isValidForStockTransfer(4400001, "P4400032"));
		// A garment that is not on the transfer, or an order that has no transfer, gives false.
		assertFalse(scanService.isValidForStockTransfer(4400001, "P4400033"));
		assertFalse(scanService.isValidForStockTransfer(4400002, "P4400031"));
	}
}
