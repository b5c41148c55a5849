/*
 * Checks the delivery scheme data access bean and the static week calculation in
 * DeliverySchemeProceduresUtil. Before each test a nested session with language 1 is started, and
 * that language decides which description getDescription without an argument returns. After each
 * test the session and the transaction are ended. The first test stores a scheme with descriptions
 * in two languages and reads them back, while the second computes delivery weeks without the
 * database.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;

public class PDDeliverySchemeTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSessionAndTransaction()
	{
		ServerSessionMgr.endNestedSession();
		Transaction.end(false);
	}

	@Test
	public void aDeliverySchemeIsLoadedBackWithTheDescriptionOfTheSessionLanguage() throws Exception
	{
		IPDDeliveryScheme pd = Main.getBean(IPDDeliveryScheme.class);
		DeliveryScheme scheme = new DeliveryScheme(-1);
		scheme.setCode("2W");
		scheme.setFrequency(2);
		scheme.setOffsetWeek(1);
		// One description per language, each flagged 'I'. Language 1 matches the session language
		// set in startSession.
		scheme.addDescription(new DescriptionObject('I', new Language(1), "every second week"));
		scheme.addDescription(new DescriptionObject('I', new Language(2), "elke tweede week"));
		long id = pd.create(scheme);
		assertTrue(id > 0);

		DeliveryScheme copy = new DeliveryScheme(id);
		pd.load(copy);
		assertEquals("2W", copy.getCode());
		assertEquals(2, copy.getFrequency());
		assertEquals(1, copy.getOffsetWeek());
		// Without an argument the text for language 1, the session language, comes back, while the
		// second language has to be asked for explicitly.
		assertEquals("every second week", copy.getDescription());
		assertEquals("elke tweede week", copy.getDescription(new Language(2)).getDescription());
	}

	@Test
	public void aSchemeDeliversEveryFrequencyWeeksCountedFromTheReferenceWeekShiftedByItsOffset()
	{
		// reference week 1 of 2024; every 4 weeks from week 1, shifted by 2 weeks: weeks 3, 7, 11, ...
		ArrayList<Integer> weeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(1, 2024, 2024, 4, 2);
		assertEquals(Arrays.asList(3, 7, 11), weeks.subList(0, 3));
		// Each delivery adds 4 weeks to week 3, so the last one in 2024 is 3 + 4 × 12 = 51, as 55
		// lies beyond that year's 52 weeks.
		assertEquals(Integer.valueOf(51), weeks.get(weeks.size() - 1));
		// a weekly scheme delivers in every week of the year, 2020 having 53
		assertEquals(53, DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(1, 2024, 2020, 1, 0).size());
		// the count runs on over the turn of the year: 2025 starts 52 weeks after week 1 of 2024
		assertEquals(Integer.valueOf(3), DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(1, 2024, 2025, 4, 2).get(0));
	}
}
