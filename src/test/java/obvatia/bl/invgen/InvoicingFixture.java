/*
 * Builds the invoicing tests' shared reference data and gives the tests one-statement SQL helpers
 * that commit on their own connections. make writes the billing settings on every call, but it
 * inserts the rows only on the first successful call while the class is loaded. removeSettings
 * undoes only the settings. startSession opens a nested server session for user 5 in business unit
 * 19001, and callers end it with ServerSessionMgr.endNestedSession. routeControl and
 * miscellaneousCharge add per-test rows tied to route 19001 and the two customers.
 */
package obvatia.bl.invgen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.BillingFixture;

/**
 * The invoicing tests' reference data (ids 19000-19999, codes I19...), written committed once, as the
 * invoice runs read it on connections of their own: a plant and business unit, two customers
 * (19011, 19012) delivered on Wednesdays on route 19001, invoice statuses and the line type of
 * miscellaneous charges.
 */
public final class InvoicingFixture
{
	/**
	 * The business unit that make inserts, which is also the business unit of startSession's
	 * session.
	 */
	public static final long BU = 19001;
	/**
	 * Each customer id is also used as its own debtor, master account, customer link, activity and
	 * route stop id.
	 */
	public static final long CUSTOMER_A = 19011;
	public static final long CUSTOMER_B = 19012;

	/** the settings the runs read that are off here */
	private static final String[] SETTINGS_OFF = { "ROUTERETURNITEMREDUCTION", "AUTOASSIGNLATEPACKINGNOTE", "DEBUG_LEVEL", "SETTLEMENTACTIVE", "DELIVERYDAYS_US",
			"RECORDONSITEINVENTORY", "FULLUSEDELIVERYNOTE", "PACKINGNOTEOBLIGATED", "CHARGEREPLACEDPRODUCT", "SETPRICEPERCHANGE", "ZEROAMOUNTINVOICELINES",
			"FORCOMPANYWMU", "COEFFICIENTCALCULATION", "SIZESPECIALCHARGEOPTIONS", "WEEKSWARNLOSSCHARGE", "LOSSCHARGEINVENTORYTYPE", "BM4BILLONBDAYONLY",
			"BM2TEMPSTOPRENT", "CHANGESPERWEEKPRICING", "CHARGEREPLACEMENT", "DIRECTINVHANDLINGCHARGES", "INSURANCELOSSWARNING", "INVOICEINSURANCEMETHOD",
			"LOSSFORPOOLMETHOD", "EMBLEMSONSALESNOTE", "USELOSSWARNPERIODENDCUST", "WARNLOSSPERIOD", "CHARGELOSSUSINGSTAY",
			"CHARGELOSSFORDECREASEMAX", "CANCELREDELIVERYINVOICE", "CONTRACTSTARTDATECONTROL", "CONTRACTENDDATECONTROL",
			"PREPANDEMBCHARGEON1STINV", "CONTAINERRECORDINGACTIVE" };

	/**
	 * Set only after every insert has succeeded. If an insert throws, it stays false, and the next
	 * make runs all the inserts again from the first one.
	 */
	private static boolean made;

	private InvoicingFixture()
	{
	}

	/** The settings added are removed again. */
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	/**
	 * Synchronized so that two callers cannot both find made false and insert the rows twice.
	 */
	public static synchronized void make() throws Exception
	{
		// Settings are written before the made check because removeSettings, called at the end of
		// each test class, removes them while the inserted rows remain.
		for ( String code : SETTINGS_OFF)
			BillingFixture.setting(code, "0");
		BillingFixture.setting("TAXDEFINITION", "EU");
		// The loop starts at column 1, so with NO_OF_INVOICE_COLUMNS of n, columns 1 to n-1 get
		// "I19" (n-1 settings).
		for ( int column = 1; column < InvoiceSettingAndModulesReader.NO_OF_INVOICE_COLUMNS; column++)
			BillingFixture.setting("INVOICECOLUMN" + column, "I19");
		if ( made )
			return;
		// Type 13 is inserted only when no type 13 exists, so an existing one is kept;
		// ManualInvoicesTest picks whichever type 13 has the smallest id.
		update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19013, 13, 'Miscellaneous', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 13)");
		update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (19001, 'I19', 2, 2, 1)");
		update("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID, DEFAULTCURRENCY_ID) values (19001, 'I19', 'Country', 19001, 19001)");
		update("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (19001, 'I19', 'English')");
		update("insert into PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID, LANGUAGE_ID) values (19001, 'I19', 'Plant', 19001, 19001)");
		update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (19001, 'I19', 'Laundry', 19001)");
		// "if not exists" lets the sequence outlive the run without a later create failing.
		update("create sequence if not exists SEQ_CONSIGNMENT_I19 start with 1900001");
		update("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (19001, 'Main 1', '1000', 'Town')");
		update("insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS) values (19001, 'I19', 30, 0)");
		update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (19001, 'I19', 1, 0)");
		// Day number 3 is the Wednesday of the class comment; the route drives on it and both
		// customers are delivered on it.
		update("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (19003, 3, 'I19')");
		update("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (19001, 19001, 19001, 'Route', 19003, 19001, 'Y')");
		for ( long customer : new long[] { CUSTOMER_A, CUSTOMER_B })
		{
			// The four bound values are the customer id, bound to CUSTOMER_ID, CUSTOMERNUMBER,
			// DEBTOR_ID and MASTERACCOUNT_ID.
			update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, ACTIVE, DATEACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
					+ "CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, PAYMENTMETHOD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Customer', 'Customer Ltd', 'Y', DATE '2025-01-01', "
					+ "?, ?, 19001, 19001, 19001, 19001, 19001, 19001, 0, 1, 5, TIMESTAMP '2026-01-01 00:00:00')",
					customer, customer, customer, customer);
			update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGECODE) values (?, ?, ?, 'Customer', 'EN')", customer, customer, customer);
			update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 19001)", customer);
			update("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID) values (?, ?, 19001, 19001, 0)",
					customer, customer);
			update("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, 19003, 1, 'D')", customer);
			// The stop number is customer - 19010, so customer 19011 is stop 1 and customer 19012
			// is stop 2.
			update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, STOPNUMBER, CUSTOMER_ID, STOPTYPE) values (?, 19001, ?, ?, 1)", customer, customer - 19010, customer);
			update("insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (?, ?, 19003, 19001)", customer, customer);
		}
		made = true;
	}

	/** A route control of route 19001 on the Wednesday, packed and settled, with a stop per customer (stop id = route control id + customer - 19010). */
	public static void routeControl(long id, String drivingDate) throws Exception
	{
		// The driving date is spliced into the SQL text, not bound, so it must be a literal such
		// as "2026-03-04".
		update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, PACKINGSTATUS, INVOICESGENERATED, SETTLEMENTSTATUS, SYSTEMUSER_ID, "
				+ "TIMESTAMP) values (?, 19001, 19001, DATE '" + drivingDate + "', DATE '" + drivingDate + "', 4, 0, 1, 5, TIMESTAMP '2026-01-01 00:00:00')", id);
		// Stop ids are id + customer - 19010: route control 500 gives stops 501 and 502. Each stop
		// refers to the customer link and route stop rows that share the customer's id.
		for ( long customer : new long[] { CUSTOMER_A, CUSTOMER_B })
			update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, ROUTESTOP_ID, STOPNUMBER, STATUS, STOPTYPE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (?, ?, ?, ?, ?, 0, 1, 5, TIMESTAMP '2026-01-01 00:00:00')",
					id + customer - 19010, id, customer, customer, customer - 19010);
	}

	/** A miscellaneous charge of the customer, not invoiced yet. */
	public static void miscellaneousCharge(long id, long customer, String date, double amount) throws Exception
	{
		// The amount is bound to both PRICE and AMOUNT with quantity 1; the date is spliced into
		// the text like routeControl's.
		update("insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CHARGESTATUS, CUSTOMER_ID, BUSINESSUNIT_ID, CHARGEDATE, CODE, DESCRIPTION, QUANTITY, PRICE, AMOUNT) "
				+ "values (?, 0, ?, 19001, DATE '" + date + "', 'I19', 'Charge', 1, ?, ?)", id, customer, amount, amount);
	}

	/** A session of a user in the business unit of the plant. */
	public static void startSession()
	{
		// The profile, language, plant and unit are built from ids only; user 5 matches the
		// SYSTEMUSER_ID of the inserted rows.
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(19001));
		Plant plant = new Plant(19001);
		plant.setLanguage(new Language(19001));
		BusinessUnit businessUnit = new BusinessUnit(BU);
		businessUnit.setCode("I19");
		businessUnit.setPlant(plant);
		session.setPlant(plant);
		session.setBusinessUnit(businessUnit);
		ServerSessionMgr.startNestedSession(session);
	}

	/**
	 * Runs one statement with values bound by position from 1 in the order given, commits it and
	 * returns the row count. The fresh connection keeps the write outside the session's
	 * Transaction, so rolling that back leaves the row in place.
	 */
	public static int update(String sql, Object... values) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			for ( int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			int rows = stmt.executeUpdate();
			con.commit();
			return rows;
		}
		finally
		{
			// In finally, so the connection is closed whether the statement succeeds or throws.
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/** The first column of the first row (null for none), read committed. */
	public static Object select(String sql, Object... values) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			for ( int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				// Further rows and columns are ignored; an empty result gives null.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
