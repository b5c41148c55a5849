package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vertexinc.oseries.services.types90.CustomerType;
import com.vertexinc.oseries.services.types90.JurisdictionLevelCodeType;
import com.vertexinc.oseries.services.types90.LineItemQSIType;
import com.vertexinc.oseries.services.types90.LocationType;
import com.vertexinc.oseries.services.types90.LoginType;
import com.vertexinc.oseries.services.types90.QuotationRequestType;
import com.vertexinc.oseries.services.types90.QuotationResponseType;
import com.vertexinc.oseries.services.types90.VertexEnvelope;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.stubs.ws.VertexTaxServiceStandIn;
import obvatia.util.ABSResourceBundle;
import obvatia.ws.vertex.VertexCalculateTaxWSClient;

public class VertexCalculateTaxServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		BillingFixture.setting("TAXDEFINITION", "US");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	/**
	 * The session's business unit 8501 is the same one the invoice header is stored under.
	 */
	@Before
	public void startSession()
	{
		Session session = new Session();
		SysUserProfile user = new SysUserProfile(5);
		user.setName("tester");
		session.setSysUserProfile(user);
		session.setCurrentLanguage(new Language(1));
		session.setBusinessUnit(new BusinessUnit(8501));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		// Rolling back discards the rows the test wrote through the session's transaction, so this
		// test needs no delete statements.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		// Rates are cleared so that one test's jurisdiction rates do not carry into a later test.
		VertexTaxServiceStandIn.clearRates();
	}

	/**
	 * Values are bound by 1-based position. The statement runs on the session's transaction
	 * connection, so the beans see its rows before any commit.
	 */
	private static void execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.execute();
		}
	}

	/** The quotation of the lines of 100 and 50 for a customer in Pennsylvania, as the tax service answers it. */
	private static QuotationResponseType quotation(long invoiceNumber) throws Exception
	{
		VertexEnvelope envelope = new VertexEnvelope();
		LoginType login = new LoginType();
		login.setTrustedId("TRUSTED");
		envelope.setLogin(login);
		QuotationRequestType request = new QuotationRequestType();
		request.setDocumentNumber(String.valueOf(invoiceNumber));
		CustomerType customer = new CustomerType();
		LocationType destination = new LocationType();
		destination.setMainDivision("PA");
		destination.setCountry("USA");
		customer.setDestination(destination);
		request.setCustomer(customer);
		// The quotation's lines are numbered 1 and 2 with prices 100 and 50, matching the
		// invoice's line numbers and amounts.
		long number = 1;
		for (String price : new String[] { "100", "50" })
		{
			LineItemQSIType line = new LineItemQSIType();
			line.setLineItemNumber(number++);
			line.setExtendedPrice(new BigDecimal(price));
			request.getLineItem().add(line);
		}
		envelope.setQuotationRequest(request);
		LoggingDataDTO logging = new LoggingDataDTO();
		// The logging transaction id is the invoice number, the same value used as the document
		// number.
		logging.setTransactionID(invoiceNumber);
		return new VertexCalculateTaxWSClient().getQuotationResponse(logging, envelope);
	}

	@Test
	public void theTaxAnsweredForAnInvoiceGivesATaxLinePerJurisdictionLayer() throws Exception
	{
		// This currency keeps 3 decimals and rounds invoice amounts to 2.
		execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (8501, 'USD', 3, 2, 1)");
		execute("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID) values (8501, 'US', 'USA', 8501)");
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, COUNTRY_ID) values (8501, 8501, 'Diner', 'Y', 8501)");
		// Line type 8518, of type 18, is stored beside the taxed line type 8501.
		execute("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) values (8518, 18, 'Tax', 0)");
		execute("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) values (8501, 1, 'Rent', 1)");
		IPDInvoiceHeader pdHeader = Main.getBean(IPDInvoiceHeader.class);
		IPDInvoiceLine pdLine = Main.getBean(IPDInvoiceLine.class);
		InvoiceHeader header = new InvoiceHeader();
		header.setInvoiceNumber(880501);
		header.setInvoiceDate(Date.valueOf("2026-03-02"));
		header.setCustomer(new Customer(8501));
		header.setBillToCustomer(new Customer(8501));
		header.setCurrency(new Currency(8501));
		header.setInvoiceBusinessUnit(new BusinessUnit(8501));
		// create returns the new header id. Both the reload and the queries below are keyed on it.
		long id = pdHeader.create(header);
		for (int number = 1; number <= 2; number++)
		{
			InvoiceLine line = new InvoiceLine();
			line.setInvoiceHeader(header);
			line.setLineNumber(number);
			// a line of a taxed type in a tax group is taxed (US tax definition)
			InvoiceLineType type = new InvoiceLineType(8501);
			type.setTaxType(1);
			line.setInvoiceLineType(type);
			TaxGroup taxGroup = new TaxGroup();
			taxGroup.setCode("01");
			line.setTaxGroup(taxGroup);
			line.setAmount(number == 1 ? 100 : 50);
			line.setExtend(true);
			pdLine.create(line);
		}
		VertexTaxServiceStandIn.setRate("PA", JurisdictionLevelCodeType.STATE, new BigDecimal("0.06"));
		VertexTaxServiceStandIn.setRate("PA", JurisdictionLevelCodeType.CITY, new BigDecimal("0.02"));

		// the invoice as the tax calculation loads it
		InvoiceHeader invoice = new InvoiceHeader(id);
		// Both the header information and its lines are loaded before processing, so the service
		// works from the stored invoice rather than the objects built above.
		pdHeader.loadInfo(invoice);
		pdHeader.loadInvoiceLines(invoice);
		// The bundle and -1 are passed as they stand.
		Main.getBean(VertexCalculateTaxService.class).processingInABSSolute(invoice, quotation(880501), ABSResourceBundle.getBundle("MaintainInvoices_Res"), -1);

		// the state (layer 0) and the city (layer 1) each get their tax over both lines, then a tax line (numbered from 9500)
		Map<Integer, Double> taxPerLayer = new HashMap<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select JURISDICTIONLAYER, sum(AMOUNT) from INVOICELINETAX where INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)"
						+ " group by JURISDICTIONLAYER"))
		{
			stmt.setLong(1, id);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					taxPerLayer.put(rs.getInt(1), rs.getDouble(2));
			}
		}
		// Exactly two layers. The state's tax is 6% of 100 plus 6% of 50, which is 6 + 3 = 9. The
		// city's is 2% of 150, which is 3.
		assertEquals(2, taxPerLayer.size());
		assertEquals(9.0, taxPerLayer.get(0), 0.001);
		assertEquals(3.0, taxPerLayer.get(1), 0.001);
		// Tax lines are recognized by a line number of 9500 or more, so the two product lines,
		// numbered 1 and 2, are not counted.
		double taxLines = 0;
		int taxLineCount = 0;
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select AMOUNT from INVOICELINE where INVOICEHEADER_ID = ? and LINENUMBER >= 9500"))
		{
			stmt.setLong(1, id);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					taxLines += rs.getDouble(1);
					taxLineCount++;
				}
			}
		}
		// Two tax lines, one per layer, summing to 9 + 3 = 12.
		assertEquals(2, taxLineCount);
		assertEquals(12.0, taxLines, 0.001);

		// the invoice is taxed and its total now holds the tax
		InvoiceHeader taxed = new InvoiceHeader(id);
		pdHeader.loadInfo(taxed);
		assertEquals(150, taxed.getTotalAmountExclVAT(), 0.001);
		// The amount to pay is the net 150 plus the 12 of tax, which gives 162.
		assertEquals(162, taxed.getPayThisAmount(), 0.001);
	}
}
