/*
 * Tests the persistence delegates against scratch tables that are made once per class. TestItem
 * goes through PDTestItem for create, load, store, remove, stale copies, paging, caching and row
 * locks. TestChild goes through PDTestChild for flag-driven child writes, and
 * DescriptionObjectPDHelper handles per-language descriptions. The @After hook rolls back each
 * test's transaction, so rows vanish unless a test commits them.
 */
package obvatia.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.util.SelectionCriteria;

public class PersistenceDelegateTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		Connection con = Transaction.getConnection();
		con.createStatement().execute("create table T_PDTEST (T_PDTEST_ID number primary key, NAME varchar2(50), SYSTEMUSER_ID number, TIMESTAMP timestamp)");
		con.createStatement().execute("create sequence SEQ_T_PDTEST");
		// NAME is unique in T_PDCHILD, which is what makes the order of removals and inserts in
		// storeAll visible to a test.
		con.createStatement().execute("create table T_PDCHILD (T_PDCHILD_ID number primary key, PARENT_ID number, NAME varchar2(50) unique, SYSTEMUSER_ID number, TIMESTAMP timestamp)");
		con.createStatement().execute("create sequence SEQ_T_PDCHILD");
		con.createStatement().execute("create table T_PDTEST_DESC (T_PDTEST_ID number, LANGUAGE_ID number, DESCRIPTION varchar2(100), LONGDESCRIPTION varchar2(1000), SYSTEMUSER_ID number, TIMESTAMP timestamp, primary key (T_PDTEST_ID, LANGUAGE_ID))");
		// Committing ends the setup transaction, so the tables and sequences are there for every
		// test.
		Transaction.end(true);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	private static TestItem loaded(long id) throws Exception
	{
		TestItem item = new TestItem(id);
		Main.getBean(PDTestItem.class).load(item);
		return item;
	}

	@Test
	public void createLoadStoreAndRemoveGoThroughTheStatements() throws Exception
	{
		PDTestItem pd = Main.getBean(PDTestItem.class);
		TestItem item = new TestItem(-1);
		item.setName("first");
		long id = pd.create(item);
		assertTrue(id > 0);
		assertEquals(id, item.getID());
		// A second create right after the first yields the next id.
		assertEquals(id + 1, pd.create(new TestItem(-1)));

		TestItem copy = loaded(id);
		assertEquals("first", copy.getName());
		copy.setName("second");
		pd.store(copy);
		// the stored object can be stored again: it holds the timestamp it wrote
		Thread.sleep(5);
		copy.setName("third");
		pd.store(copy);
		assertEquals("third", loaded(id).getName());

		pd.remove(id);
		try
		{
			loaded(id);
			fail("a removed row must not load");
		}
		catch ( NoDataFoundException expected)
		{
		}
	}

	@Test
	public void storingAStaleCopyThrowsRecordChangedWithTheLastWriter() throws Exception
	{
		PDTestItem pd = Main.getBean(PDTestItem.class);
		TestItem item = new TestItem(-1);
		item.setName("original");
		long id = pd.create(item);
		TestItem mine = loaded(id);
		TestItem theirs = loaded(id);

		// The pause gives theirs a later timestamp than the one both copies read, so mine is stale
		// when it is stored.
		Thread.sleep(5);
		theirs.setName("theirs");
		pd.store(theirs);
		mine.setName("mine");
		try
		{
			pd.store(mine);
			fail("a copy read before another write must not be stored");
		}
		catch ( RecordChangedException expected)
		{
			// The exception carries the row's update info as theirs left it, so its timestamp
			// equals the one theirs received.
			assertEquals(theirs.getTimestamp(), expected.getPOUpdateInfo().getTimestamp());
		}
		assertEquals("theirs", loaded(id).getName());
	}

	@Test
	public void genericLoadFindsTheDelegateOfTheClass() throws Exception
	{
		TestItem item = new TestItem(-1);
		item.setName("generic");
		long id = Main.getBean(PDTestItem.class).create(item);
		// The call goes through PDTestChild, yet the TestItem row loads, so genericLoad picks its
		// delegate by the class it is passed.
		assertEquals("generic", Main.getBean(PDTestChild.class).genericLoad(id, TestItem.class).getName());
	}

	private static TestChild child(long parentID, String name)
	{
		TestChild child = new TestChild(-1);
		child.setParentID(parentID);
		child.setName(name);
		return child;
	}

	@Test
	public void storeAllWritesEachChildAsItsDbFlagSays() throws Exception
	{
		PDTestChild pd = Main.getBean(PDTestChild.class);
		List<TestChild> children = new ArrayList<>(Arrays.asList(child(1, "a"), child(1, "b")));
		pd.storeAll(1, children, false);
		// Both new children carry the default flag 'I', so the first storeAll inserts both, and
		// afterwards the first one reads 'X'.
		assertEquals('X', children.get(0).getDbFlag());

		// the removed child frees its name for the inserted one: removals run first
		children.get(0).setDbFlag('D');
		children.get(1).setName("b2");
		children.get(1).setDbFlag('U');
		// The new "a" is placed at index 0, ahead of the 'D' child in list order, so its insert
		// succeeds only if the removal runs first.
		children.add(0, child(1, "a"));
		pd.storeAll(1, children, false);

		assertEquals(2, children.size());
		List<String> names = new ArrayList<>();
		for ( TestChild c : Main.getBean(PDTestItem.class).genericLoadAll(1, TestChild.class))
			names.add(c.getName());
		// Children load ordered by id, so "b2", written first, comes before the later "a", and the
		// removed child has left the list.
		assertEquals(Arrays.asList("b2", "a"), names);
	}

	@Test
	public void descriptionsAreStoredPerLanguageAsTheirFlagsSay() throws Exception
	{
		DescriptionObjectPDHelper helper = Main.getBean(DescriptionObjectPDHelper.class);
		helper.initialize("T_PDTEST_DESC");
		List<DescriptionObject> descriptions = new ArrayList<>(Arrays.asList(
				new DescriptionObject('I', new Language(1), "one"), new DescriptionObject('I', new Language(2), "two")));
		// Both descriptions have flag 'I', so object 77 gets one row per language in the table the
		// helper was initialized with.
		helper.storeDescriptions(77, 5, descriptions);
		assertEquals(2, helper.loadDescriptions(77).size());

		descriptions.get(0).setDescription("uno");
		descriptions.get(0).setDbFlag('U');
		descriptions.get(1).setDbFlag('D');
		helper.storeDescriptions(77, 5, descriptions);
		assertEquals(1, helper.loadDescriptions(77).size());
		assertEquals("uno", DescriptionObjectPDHelper.getDescription("T_PDTEST", 77, 1));
		// After 'U' and 'D', the static lookup by table name reads "uno" for language 1, and
		// language 2 reads null.
		assertNull(helper.getDescription(77, 2));
	}

	@Test
	public void aPagedListCountsItsRowsOrLoadsThemFromTheBeginRow() throws Exception
	{
		PDTestItem pd = Main.getBean(PDTestItem.class);
		for ( String name : new String[] { "page c", "page a", "page b" })
		{
			TestItem item = new TestItem(-1);
			item.setName(name);
			pd.create(item);
		}
		// The from-where text carries its own marker, bound at index 1 before
		// doBindRowLoadVariables binds what the criteria add.
		String fromWhere = "from T_PDTEST where NAME like ?";
		SelectionCriteria sc = new SelectionCriteria();
		sc.setVisibleColumns(new ArrayList<>(Arrays.asList(0)));
		sc.setOrderedColumns(new ArrayList<>(Arrays.asList(0)));
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				Main.getBean(PersistenceDelegateHelper.class).prepareDynamicSql(sc, fromWhere, "T_PDTEST_ID", "T_PDTEST_ID", pd)))
		{
			stmt.setString(1, "page%");
			pd.doBindRowLoadVariables(stmt, sc);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			// With no begin row set, the generated query returns the row count in its first
			// column, here the three "page" rows.
			assertEquals(3, rs.getLong(1));
		}

		// Sorted by name the rows are "page a", "page b", "page c", and starting at row 2 yields
		// the last two, so begin rows count from 1.
		sc.setBeginRow(2);
		List<String> names = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				Main.getBean(PersistenceDelegateHelper.class).prepareDynamicSql(sc, fromWhere, "T_PDTEST_ID", "T_PDTEST_ID", pd)))
		{
			stmt.setString(1, "page%");
			pd.doBindRowLoadVariables(stmt, sc);
			ResultSet rs = stmt.executeQuery();
			while ( rs.next())
				names.add(rs.getString(2));
		}
		assertEquals(Arrays.asList("page b", "page c"), names);
	}

	@Test
	public void whileTheTransactionCachesTheClassALoadComesFromTheCache() throws Exception
	{
		PDTestItem pd = Main.getBean(PDTestItem.class);
		TestItem item = new TestItem(-1);
		item.setName("cached");
		long id = pd.create(item);
		List<Class<?>> cached = Arrays.asList(TestItem.class);
		Transaction.startCaching(cached);
		try
		{
			assertEquals("cached", loaded(id).getName());
			// The direct update bypasses the delegate, and while TestItem is cached the next load
			// still returns the cached name.
			Transaction.getConnection().createStatement().executeUpdate("update T_PDTEST set NAME = 'changed' where T_PDTEST_ID = " + id);
			assertEquals("cached", loaded(id).getName());
		}
		finally
		{
			Transaction.stopCaching();
		}
		assertEquals("changed", loaded(id).getName());
	}

	@Test
	public void aNowaitCheckOnARowAnotherTransactionLockedFailsAtOnce() throws Exception
	{
		PDTestItem pd = Main.getBean(PDTestItem.class);
		TestItem item = new TestItem(-1);
		item.setName("locked");
		long id = pd.create(item);
		// Committing lets the other thread see the row, and the lock taken next belongs to this
		// thread's transaction.
		Transaction.end(true);
		pd.lockAndGetUpdateInfo(loaded(id), "NOWAIT");

		AtomicReference<Exception> failure = new AtomicReference<>();
		Thread other = new Thread(() -> {
			try
			{
				// The main thread holds the row lock, so the NOWAIT check fails at once with
				// ResourceBusyException instead of waiting.
				pd.checkTimestamp(loaded(id), "NOWAIT");
			}
			catch ( Exception e)
			{
				failure.set(e);
			}
			finally
			{
				Transaction.end(false);
			}
		});
		other.start();
		// The bounded join keeps a check that waits on the lock from hanging the test, and failure
		// then stays null so the assertion fails.
		other.join(5000);
		assertTrue(failure.get() instanceof ResourceBusyException);
	}
}
