/*
 * Creates a product group through its bean, attaches a product to it by direct insert, and checks
 * the group's lookups by product and its description per language. The transaction is ended after
 * each test.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.Transaction;

public class PDProductGroupTest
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

	private static void product(long id, long productGroupID) throws Exception
	{
		// Each product gets code 'P' plus its ID and points at the given group.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (?, ?, ?)"))
		{
			stmt.setLong(1, id);
			stmt.setString(2, "P" + id);
			stmt.setLong(3, productGroupID);
			stmt.executeUpdate();
		}
	}

	@Test
	public void theGroupOfAProductIsFoundWithItsCodeAndActivity() throws Exception
	{
		IPDProductGroup pd = Main.getBean(IPDProductGroup.class);
		// The group starts with ID -1, and create returns the ID it is stored under, which the
		// product then references.
		ProductGroup group = new ProductGroup(-1);
		group.setCode("PG-COATS");
		group.setActivity(new Activity(5));
		group.addDescription(new DescriptionObject('I', new Language(1), "Coats"));
		long groupID = pd.create(group);
		product(8101, groupID);

		ProductGroup found = pd.getProductGroupForProduct(8101);
		assertEquals(groupID, found.getID());
		assertEquals("PG-COATS", found.getCode());
		assertEquals(5, found.getActivity().getID());
		assertEquals("PG-COATS", pd.getProductGroupCode(8101));
		assertEquals("Coats", pd.getDescription(groupID, 1));
		// Only language 1 got a description, so language 2 gives null, as does a product ID that
		// has no row.
		assertNull("no description in another language", pd.getDescription(groupID, 2));
		assertNull("a product that does not exist has no group", pd.getProductGroupForProduct(8199));
	}
}
