/*
 * Checks that a correction run over March 2031 invoices the printed packing notes of two
 * customers. For each customer it builds a product group, product, product-list entry with billing
 * method 4, department, distribution point, and a printed note of 12 pieces dated inside the
 * period. A copied list entry with billing method 1, which the inline comment calls the correction
 * method, is then added. The run is configured through the periodical-invoice DTO. The checks read
 * the header dated on the period's last day, its invoice type and quantity, and the header ID
 * written back onto the note lines.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;

/** Correction invoices: the delivery notes of a period of the customers whose products are billed by the correction method. */
public class CorrectionInvoicesTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		InvoicingFixture.removeSettings();
	}

	@Before
	public void startSession()
	{
		InvoicingFixture.startSession();
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void theCustomersOfTheCorrectionMethodGetCorrectionInvoicesOfTheirNotes() throws Exception
	{
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19002, 2, 'Wash', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 2)");
		// Size definition and finishing method 19711 are shared by both customers' list entries
		// and note lines, so both notes match the same price keys.
		InvoicingFixture.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (19711, 'I19C')");
		InvoicingFixture.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (19711, 'I19C', 'Y', 1)");
		// The status is looked up by type and code instead of by a fixed ID, taking the lowest ID
		// if several rows match.
		long printed = ((Number) InvoicingFixture.select("select min(STATUS_ID) from STATUS where STATUSTYPE = 'PN' and CODE = '30'")).longValue();
		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// Offsets customer IDs into this test's ID block, for example 19011 gives 19711; the
			// later copy of entries 19711 and 19712 relies on exactly these two values.
			long id = customer + 19710 - 19010;
			InvoicingFixture.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (?, 'I19C', ?)", id, customer);
			InvoicingFixture.update("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (?, ?, 'Y')", customer, id);
			InvoicingFixture.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (?, 'I19C', ?, 1, 'Y')", id, id);
			InvoicingFixture.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (?, ?, ?, 19711, 19711, DATE '2025-01-01', DATE '2099-12-31', 4)", id, customer, id);
			InvoicingFixture.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?, ?, 7, 'Y')", id, customer);
			InvoicingFixture.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?, ?, ?, 7, 'Y')",
					id, id, customer);
			// A delivery date of 2031-03-05 falls inside the 2031-03-01 to 2031-03-31 period set
			// on the DTO.
			InvoicingFixture.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, ORIGIN, INVOICEBUSINESSUNIT_ID) "
					+ "values (?, ?, DATE '2031-03-05', ?, ?, 1, 19001)", id, id, printed, id);
			InvoicingFixture.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
					+ "values (?, ?, ?, 19711, 19711, 12)", id, id, id);
		}
		// the correction selection compares the customers' and the products' periods
		InvoicingFixture.update("update CUSTOMER set DATEINACTIVE = DATE '2099-12-31' where CUSTOMER_ID in (19011, 19012) and DATEINACTIVE is null");
		// and a product of each billed by the correction method (1)
		InvoicingFixture.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
				+ "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD, CHANGESPERWEEK) select PRODUCTLISTPERCUSTOMER_ID + 10, CUSTOMER_ID, PRODUCT_ID, 19719, FINISHINGMETHOD_ID, "
				+ "DATEACTIVE, DATEINACTIVE, 1, 'N' from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID in (19711, 19712)");
		// The DTO sets no invoice date, only the period, the business unit, the frequency and the
		// customer number range.
		InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
		dto.setCallbackobject(new CallbackObject("I19"));
		dto.setInvoiceBU(new BusinessUnit(InvoicingFixture.BU));
		dto.setInvoiceFrequency(new InvoiceFrequency(0));
		// The run is bounded by customer numbers 19011 to 19012, the same values the inline update
		// uses as customer IDs.
		dto.setMinCustomerNo(19011);
		dto.setMaxCustomerNo(19012);
		dto.setFromDate(java.sql.Date.valueOf("2031-03-01"));
		dto.setToDate(java.sql.Date.valueOf("2031-03-31"));

		Main.getBean(BillingMgr.class).generateCorrectionInvoice(dto);

		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// The header is looked up by the period's end date, which the assertion expects as its
			// invoice date since no separate one was set.
			Object headerID = InvoicingFixture.select("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = DATE '2031-03-31'", customer);
			assertNotNull(headerID);
			// A correction invoice is expected to carry invoice type 6.
			assertEquals(6L, ((Number) InvoicingFixture.select("select INVOICETYPE from INVOICEHEADER where INVOICEHEADER_ID = ?", headerID)).longValue());
			// The billed quantity must equal the single note line's delivered amount of 12, so no
			// piece is billed twice through the two list entries.
			assertEquals(12.0, ((Number) InvoicingFixture.select("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
			// The note ID is recomputed with the same offset as above; its lines must point to the
			// new header.
			assertEquals(headerID, InvoicingFixture.select("select min(INVOICEHEADER_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", customer + 19710 - 19010));
		}
	}
}
