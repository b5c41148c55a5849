/*
 * Stores and loads products through the product bean and lists them through the product service. A
 * plant setting TAXDEFINITION 'US' for plant 8777 is committed once for the class and deleted
 * after it. Each test runs in a nested session for that plant, with product group 8701 inserted on
 * the transaction; transaction and session are ended afterwards. One helper builds every product
 * with fixed lookup IDs, so tests vary only code, group, model flag and descriptions.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.Country;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;

public class PDProductTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Inserted before any session exists, for plant 8777, which every test's session uses.
		settings("INSERT INTO PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) VALUES (8777, 'TAXDEFINITION', 'US')");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		// A committed row is not undone when each test's transaction ends, so it is deleted here,
		// again on a connection of its own.
		settings("DELETE FROM PLANTSYSTEMSETTING WHERE PLANT_ID = 8777");
	}

	/** Settings are read on a connection of their own, so they are committed. */
	private static void settings(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			stmt.execute(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		session.setPlant(new Plant(8777));
		ServerSessionMgr.startNestedSession(session);
		Connection con = Transaction.getConnection();
		// Group 8701 exists only in this test's transaction and is the group every helper-built
		// product refers to.
		con.createStatement().execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (8701, 'PG-SHIRTS')");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static Product product(String code)
	{
		// Starts with ID -1 and lookup IDs 1 to 5; EAN number and fulfilment group are both -999.
		Product p = new Product(-1);
		p.setCode(code);
		p.setActive(true);
		p.setFabric(new Fabric(1));
		p.setColor(new Color(2));
		p.setSizeType(new SizeType(3));
		p.setWashingProcess(new WashingProcess(4));
		p.setRegistrationUnit(new RegistrationUnit(5));
		p.setProductGroup(new ProductGroup(8701));
		p.setEANNumber(-999);
		p.setFulFillmentGroup(-999);
		return p;
	}

	@Test
	public void aProductIsStoredWithItsDescriptionsAndLoadedBack() throws Exception
	{
		IPDProduct pd = Main.getBean(IPDProduct.class);
		Product p = product("SHIRT-W");
		p.addDescription(new DescriptionObject('I', new Language(1), "White shirt"));
		p.addDescription(new DescriptionObject('I', new Language(2), "Chemise blanche"));
		p.addLongDescription(new DescriptionObject('I', new Language(1), "White shirt, long sleeves"));
		long id = pd.create(p);

		Product loaded = new Product(id);
		pd.loadInfo(loaded);
		assertEquals("SHIRT-W", loaded.getCode());
		assertTrue(loaded.isActive());
		assertEquals(8701, loaded.getProductGroup().getID());
		// Two short descriptions and one long one were added. loadInfo brings back both languages,
		// and the link reports language 1's text as well.
		assertEquals(2, loaded.getAllDescriptions().size());
		assertEquals("White shirt", loaded.getDescription(new Language(1)).getDescription());
		assertEquals("Chemise blanche", loaded.getDescription(new Language(2)).getDescription());
		assertEquals("White shirt, long sleeves", loaded.getAllLongDescriptions().get(0).getDescription());
		assertEquals("Chemise blanche", pd.getDescription(id, 2));
		assertEquals("the link carries the same descriptions", "White shirt", pd.getLinkDescription(id, 1));
	}

	@Test
	public void storingAProductMovesItsLinkToTheNewGroupAndUpdatesAndRemovesDescriptions() throws Exception
	{
		Transaction.getConnection().createStatement().execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (8702, 'PG-COATS')");
		IPDProduct pd = Main.getBean(IPDProduct.class);
		Product p = product("COAT");
		p.addDescription(new DescriptionObject('I', new Language(1), "Coat"));
		p.addDescription(new DescriptionObject('I', new Language(2), "Manteau"));
		long id = pd.create(p);

		Product edited = new Product(id);
		pd.loadInfo(edited);
		edited.setCode("COAT-B");
		edited.setProductGroup(new ProductGroup(8702));
		// With flag 'U' store is expected to rewrite language 1's text, and with 'D' to drop
		// language 2, leaving one description.
		edited.getDescription(new Language(1)).setDbFlag('U');
		edited.getDescription(new Language(1)).setDescription("Blue coat");
		edited.getDescription(new Language(2)).setDbFlag('D');
		pd.store(edited);

		Product loaded = new Product(id);
		pd.loadInfo(loaded);
		assertEquals("COAT-B", loaded.getCode());
		assertEquals(8702, loaded.getProductGroup().getID());
		assertEquals(1, loaded.getAllDescriptions().size());
		assertEquals("Blue coat", pd.getDescription(id, 1));
		assertEquals("Blue coat", pd.getLinkDescription(id, 1));
		// The dropped language has no link description either, and the PRODUCT_LINK row carries
		// the new code and the code of group 8702.
		assertEquals(null, pd.getLinkDescription(id, 2));
		try (java.sql.ResultSet rs = Transaction.getConnection().createStatement()
				.executeQuery("select CODE, PRODUCTGROUPCODE from PRODUCT_LINK where PRODUCT_ID = " + id))
		{
			assertTrue(rs.next());
			assertEquals("COAT-B", rs.getString(1));
			assertEquals("PG-COATS", rs.getString(2));
		}
	}

	@Test
	public void aModelPointsAtItsParentProductAndAnyOtherProductAtItself() throws Exception
	{
		IPDProduct pd = Main.getBean(IPDProduct.class);
		long parentID = pd.create(product("JACKET"));
		Product model = product("JACKET-M");
		model.setModel(true);
		model.setParentProduct(new Product(parentID));
		long modelID = pd.create(model);

		// A product that is not a model answers its own ID as parent, the model answers its
		// parent's, and an unknown ID gives -1.
		assertEquals(parentID, pd.getParentProductId(parentID));
		assertEquals(parentID, pd.getParentProductId(modelID));
		assertEquals("no such product", -1, pd.getParentProductId(99999));
		assertTrue(pd.hasModels(parentID));
		assertFalse(pd.hasModels(modelID));
	}
	@Test
	public void theProductListShowsEachProductsManagementInformationGroup() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.executeUpdate("insert into FABRIC (FABRIC_ID, CODE) values (4500201, 'COTTON')");
			st.executeUpdate("insert into COLOR (COLOR_ID) values (4500202)");
			st.executeUpdate("insert into SIZETYPE (SIZETYPE_ID, CODE) values (4500203, 'ST45')");
			st.executeUpdate("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (4500204, 'WP45')");
			st.executeUpdate("insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE) values (4500205, 'PCS')");
			st.executeUpdate("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (4500206, 45, 'Weaver')");
			st.executeUpdate("insert into MISPRODUCT (MISPRODUCT_ID, CODE) values (4500207, 'MIS-TOWELS')");
			st.executeUpdate("insert into PRODUCTRANKING (PRODUCTRANKING_ID, RANKING) values (4500213, 'A')");
			st.executeUpdate("insert into COUNTRY (COUNTRY_ID, CODE, DEFINETAX) values (4500208, 'US', 'Y')");
			st.executeUpdate("insert into TAXGROUP (TAXGROUP_ID, CODE, DESCRIPTION) values (4500209, 'TG45', 'Linen tax')");
			st.executeUpdate("insert into PRODUCTTAX (PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID) values (4500211, 4500208, 4500209)");
			// Each product is its own parent. Only 4500211 gets MIS product 4500207 and ranking
			// 4500213 while the other gets nulls, and only 4500211 has a tax row, for country
			// 4500208.
			for ( long id : new long[] { 4500211, 4500212 } )
				st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, PARENTPRODUCT_ID, FABRIC_ID, COLOR_ID, SIZETYPE_ID, WASHINGPROCESS_ID, REGISTRATIONUNIT_ID, SUPPLIER_ID, MISPRODUCT_ID, PRODUCTRANKING_ID)"
						+ " values (" + id + ", 'T45-" + id + "', " + id + ", 4500201, 4500202, 4500203, 4500204, 4500205, 4500206, " + (id == 4500211 ? "4500207, 4500213" : "null, null") + ")");
		}
		// the plant taxes by US rules: the products' tax groups are those of its country
		BusinessUnit bu = new BusinessUnit(4500210);
		bu.setPlant(new Plant(8777));
		bu.getPlant().setCountry(new Country(4500208));
		// The session's business unit carries plant 8777 in country 4500208, the country whose
		// PRODUCTTAX row gives tax group TG45.
		ServerSessionMgr.getCurrentSession().setBusinessUnit(bu);
		SelectionCriteria sc = new SelectionCriteria();
		// 'T45-%' is expected to match just the two products inserted above.
		sc.addCondition("code", SelectionCriteria.LIKE, "T45-%", SelectionCriteria.AND);
		java.util.List<Product> list = Main.getBean(ProductService.class).genericGetAll(sc, Product.class);
		// Sorting by code fixes index 0 as 4500211 and index 1 as 4500212, whatever order
		// genericGetAll returns.
		list.sort(java.util.Comparator.comparing(Product::getCode));
		assertEquals(2, list.size());
		assertEquals("T45-4500211", list.get(0).getCode());
		assertEquals("MIS-TOWELS", list.get(0).getMISProduct().getCode());
		assertEquals("Weaver", list.get(0).getSupplier().getName());
		assertEquals("TG45", list.get(0).getTaxGroup().getCode());
		assertEquals("A", list.get(0).getProductRanking().getRanking());
		// The product without an MIS product yields null rather than an empty object.
		assertEquals(null, list.get(1).getMISProduct());
	}
}
