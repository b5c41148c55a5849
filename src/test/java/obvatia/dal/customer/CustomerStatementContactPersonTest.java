/*
 * Seeds two debtors. Each one is its own master account and shares one currency and one visit
 * address, and each has billing info and two contact persons with different invoice, statement and
 * active flags. Each customer is read through getCustomerForStatement, and the chosen person is
 * taken from its debtor's billing info. All rows are rolled back after the test.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/** A customer read for its statement carries its debtor's statement contact person, else the debtor's invoice contact person. */
public class CustomerStatementContactPersonTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		// The session language is ID 1 with its code set to EN; the test sets no user profile.
		Language language = new Language(1);
		language.setCode("EN");
		Session session = new Session();
		session.setCurrentLanguage(language);
		ServerSessionMgr.startNestedSession(session);
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// One currency and one address serve both customers.
			for ( String sql : new String[] { "INSERT INTO CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) VALUES (23501, 'I23S', 2, 2)",
					"INSERT INTO ADDRESS (ADDRESS_ID, STREET, CITY) VALUES (23502, 'Main street 1', 'Springfield')",
					"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEBTOR_ID, MASTERACCOUNT_ID, CURRENCY_ID, VISITADDRESS_ID, ACTIVE)"
							+ " VALUES (23500, 23500, 'Statement debtor', 23500, 23500, 23501, 23502, 'Y')",
					"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEBTOR_ID, MASTERACCOUNT_ID, CURRENCY_ID, VISITADDRESS_ID, ACTIVE)"
							+ " VALUES (23510, 23510, 'Invoice debtor', 23510, 23510, 23501, 23502, 'Y')",
					"INSERT INTO CUSTOMERBILLINGINFO (CUSTOMER_ID) VALUES (23500)",
					"INSERT INTO CUSTOMERBILLINGINFO (CUSTOMER_ID) VALUES (23510)",
					"INSERT INTO CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, ACTIVE, INVOICECONTACTPERSON, STATEMENTCONTACTPERSON)"
							+ " VALUES (23503, 23500, 1, 'Invoices', 'Y', 'Y', 'N')",
					"INSERT INTO CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, ACTIVE, INVOICECONTACTPERSON, STATEMENTCONTACTPERSON)"
							+ " VALUES (23504, 23500, 2, 'Statements', 'Y', 'N', 'Y')",
					// a statement contact person no longer active does not count
					"INSERT INTO CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, ACTIVE, INVOICECONTACTPERSON, STATEMENTCONTACTPERSON)"
							+ " VALUES (23511, 23510, 1, 'Gone', 'N', 'N', 'Y')",
					"INSERT INTO CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, ACTIVE, INVOICECONTACTPERSON, STATEMENTCONTACTPERSON)"
							+ " VALUES (23512, 23510, 2, 'Accounts', 'Y', 'Y', 'N')" })
				stmt.execute(sql);
		}
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Follows debtor, then billing info, then contact person; a null anywhere in that chain fails
	 * with an exception instead of an assertion.
	 */
	private static long statementContactPerson(long customerID) throws Exception
	{
		Customer customer = (Customer) Main.getBean(IPDCustomer.class).getCustomerForStatement(customerID);
		return customer.getDebtor().getCustomerBillingInfo().getContactPerson().getID();
	}

	@Test
	public void theStatementGoesToTheStatementContactPersonElseToTheInvoiceContactPerson() throws Exception
	{
		// Customer 23500 has an active invoice person (23503) and an active statement person
		// (23504); the statement person is chosen.
		assertEquals(23504, statementContactPerson(23500));
		// Customer 23510's only statement person (23511) is inactive, so the statement falls back
		// to the invoice person 23512.
		assertEquals(23512, statementContactPerson(23510));
	}
}
