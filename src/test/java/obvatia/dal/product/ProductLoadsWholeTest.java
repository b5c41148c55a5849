/*
 * Checks that a product created through IPDProduct loads back with its referenced color, fabric
 * and color description. It also checks that a pool garment loaded through IPDUniqueItem carries
 * that fully loaded product and reports itself lost while an open loss row exists. A plant setting
 * is committed once for the class on a separate connection and deleted afterwards. All other rows
 * are inserted per test on the session's transaction and end with it. The nested session ties the
 * work to business unit 21003 in plant 21004, the plant the setting is written for.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;

public class ProductLoadsWholeTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		settings("insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) values (21004, 'TAXDEFINITION', 'US')");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		// Runs after all tests because the setting row was committed and outlives the ended
		// transactions.
		settings("delete from PLANTSYSTEMSETTING where PLANT_ID = 21004");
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
		BusinessUnit bu = new BusinessUnit(21003);
		// The business unit and the session both point at plant 21004, the plant whose setting
		// startServer inserted.
		bu.setPlant(new Plant(21004));
		session.setBusinessUnit(bu);
		session.setPlant(new Plant(21004));
		ServerSessionMgr.startNestedSession(session);
		// The reference rows go through the session's transaction, so each test inserts them
		// afresh and they end with that transaction.
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into COLOR (COLOR_ID, CODE) values (21011, 'I21RED')");
			st.execute("insert into COLOR_DESC (COLOR_ID, LANGUAGE_ID, DESCRIPTION) values (21011, 1, 'Red')");
			st.execute("insert into FABRIC (FABRIC_ID, CODE) values (21012, 'I21COT')");
			st.execute("insert into SIZETYPE (SIZETYPE_ID, CODE) values (21013, 'I21ST')");
			st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (21014, 'I21WP')");
			st.execute("insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE) values (21015, 'I21PC')");
			st.execute("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (21016, 'I21PG')");
		}
	}

	@After
	public void endTransaction()
	{
		// The transaction is ended before the nested session it belongs to is closed.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aProductLoadsWhole() throws Exception
	{
		IPDProduct pd = Main.getBean(IPDProduct.class);
		// ID -1 marks a product not yet stored; create returns the new ID, which is then loaded
		// into a fresh object.
		Product p = new Product(-1);
		p.setCode("I21SHIRT");
		p.setActive(true);
		p.setFabric(new Fabric(21012));
		p.setColor(new Color(21011));
		p.setSizeType(new SizeType(21013));
		p.setWashingProcess(new WashingProcess(21014));
		p.setRegistrationUnit(new RegistrationUnit(21015));
		p.setProductGroup(new ProductGroup(21016));
		p.setEANNumber(-999);
		p.setFulFillmentGroup(-999);
		long id = pd.create(p);
		Product loaded = new Product(id);
		pd.load(loaded);
		// The codes and the language-1 description show that load follows the reference IDs
		// instead of leaving bare ID objects.
		assertEquals("I21RED", loaded.getColor().getCode());
		assertEquals("I21COT", loaded.getFabric().getCode());
		assertEquals("Red", loaded.getColor().getDescription(new Language(1)).getDescription());

		// These rows are inserted after create because the UNIQUEITEM row refers to the generated
		// product ID.
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (21021, 'I21M')");
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) values (21003, 'I21BU', 21004)");
			st.execute("insert into STAY (STAY_ID, STAYTYPE, STAYNR) values (21022, 1, 21)");
			st.execute("insert into STATUS (STATUS_ID, STATUSTYPE, CODE) values (21023, 'UI', 'I21')");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, BUSINESSUNIT_ID, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED)"
					+ " values (21031, 'I21G1', 1, 21003, 21023, 21022, " + id + ", 21021, 'N')");
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (21031)");
			// LOSSSTATUS 0 is the open loss that the final assertion relies on.
			st.execute("insert into UNIQUEITEMLOSTINPLANT (UNIQUEITEMLOSTINPLANT_ID, UNIQUEITEM_ID, LOSSSTATUS) values (21032, 21031, 0)");
		}
		// The row has POOLITEM 1 and is read into a UniqueItemPool.
		UniqueItem garment = new UniqueItemPool(21031);
		Main.getBean(IPDUniqueItem.class).load(garment);
		// The garment's product arrives loaded down to its color code, not just its ID.
		assertEquals("I21RED", garment.getProduct().getColor().getCode());
		assertTrue("an open loss in the plant makes the garment lost", garment.isLost());
	}
}
