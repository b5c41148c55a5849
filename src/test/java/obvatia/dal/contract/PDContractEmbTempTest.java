/*
 * Checks that making a customer's emblem template compliant with a contract writes NULL when the
 * contract's value for a column is empty. A change is a map from column name to a pair of the
 * customer's value and the contract's value; the EMBLEMTEMPLATE entry carries the template IDs.
 * The transaction is rolled back after the test.
 */
package obvatia.dal.contract;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractCompliancyHelper;
import obvatia.bl.contract.ContractCompliancyHelper.ContractPair;
import obvatia.dal.Transaction;

public class PDContractEmbTempTest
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

	@Test
	public void aCustomersEmblemTemplateMadeCompliantTakesTheContractsEmptyValueAsNull() throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			st.executeUpdate("insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (9921, 'ET9921', 'Logo', 9922)");
		}
		// LinkedHashMap keeps the entries in insertion order, with the EMBLEMTEMPLATE ID pair
		// first; the seeded row 9921 is the first ID of that pair.
		Map<String, ContractPair> et = new LinkedHashMap<>();
		et.put(ContractCompliancyHelper.EMBLEMTEMPLATE, new ContractPair<>(9921L, 9923L));
		// The customer's description is Logo and the contract's is null.
		et.put("DESCRIPTION", new ContractPair<>("Logo", null));
		// One change, wrapped in a list, and the update reports true.
		assertTrue(Main.getBean(IPDContractEmbTemp.class).updateCompliancyEntityEmblemTemplate(List.of(et)));
		try ( Statement st = Transaction.getConnection().createStatement();
				ResultSet rs = st.executeQuery("select DESCRIPTION from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = 9921") )
		{
			rs.next();
			// getString returns null only for SQL NULL, so the description became NULL and not an
			// empty string.
			assertNull(rs.getString(1));
		}
	}
}
