/*
 * The static helpers of ContractCompliancyHelper are checked on maps built in memory, with no
 * server or database. Each map stands for one template and is keyed by column name. Each key holds
 * a ContractPair of two values, and the EMBLEMTEMPLATE key holds the pair of ids. The compliance
 * checks take a list of such maps plus a component group. Dates are computed relative to today, so
 * the expected results do not change as time passes.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import obvatia.bl.contract.ContractCompliancyHelper.ComponentGroup;
import obvatia.bl.contract.ContractCompliancyHelper.ContractPair;

public class ContractCompliancyHelperTest
{
	private static Date daysFromToday(int days)
	{
		return Date.valueOf(LocalDate.now().plusDays(days));
	}

	/**
	 * Builds a map holding only the id pair under EMBLEMTEMPLATE. Each test then adds the column
	 * pairs it compares.
	 */
	private static Map<String, ContractPair> template(long id, long contractID)
	{
		Map<String, ContractPair> map = new HashMap<>();
		map.put(ContractCompliancyHelper.EMBLEMTEMPLATE, new ContractPair<Long, Long>(id, contractID));
		return map;
	}

	@Test
	public void theCurrentPriceIsTheLatestStartDateNotAfterToday()
	{
		// Of the start dates 30 days ago, yesterday and 5 days ahead, the latest one not after
		// today is yesterday, at index 1. A date of today counts, a list of only future dates
		// gives -1, and so does null.
		assertEquals(1, ContractCompliancyHelper.findCurrentDateIndex(Arrays.asList(daysFromToday(-30), daysFromToday(-1), daysFromToday(5))));
		assertEquals(0, ContractCompliancyHelper.findCurrentDateIndex(Arrays.asList(daysFromToday(0))));
		assertEquals(-1, ContractCompliancyHelper.findCurrentDateIndex(Arrays.asList(daysFromToday(3))));
		assertEquals(-1, ContractCompliancyHelper.findCurrentDateIndex(null));
	}

	@Test
	public void aTemplateCompliesWhenEveryColumnMatchesAndExistsOnBothSides()
	{
		Map<String, ContractPair> same = template(11, 21);
		same.put("CODE", new ContractPair<Object, Object>("ET1", "ET1"));
		// Null on both sides counts as a match, so this template complies.
		same.put("ACTIVE", new ContractPair<Object, Object>(null, null));
		assertTrue(ContractCompliancyHelper.isCompliant(Collections.singletonList(same), ComponentGroup.ET));

		Map<String, ContractPair> differs = template(11, 21);
		differs.put("CODE", new ContractPair<Object, Object>("ET1", "ET2"));
		// This overload writes its findings into the builder, and the name of the differing column
		// appears there.
		StringBuilder output = new StringBuilder();
		assertFalse(ContractCompliancyHelper.isCompliant(Collections.singletonList(differs), ComponentGroup.ET, output));
		assertTrue(output.toString().contains("CODE"));

		Map<String, ContractPair> line = template(11, 21);
		// A template line id of -1 on one side, against 31 on the other, is enough to fail the
		// check.
		line.put(ContractCompliancyHelper.EMBLEMTEMPLATELINE, new ContractPair<Long, Long>(-1L, 31L));
		assertFalse(ContractCompliancyHelper.isCompliant(Collections.singletonList(line), ComponentGroup.ET));
	}

	@Test
	public void pricesComplyWhenTheCurrentPricesAreEqualWhateverTheHistory()
	{
		Map<String, ContractPair> prices = template(11, 21);
		// On the first side, the starts 60 and 10 days ago make index 1 current, giving 2.5. On
		// the second side, the starts 5 days ago and 10 days ahead make index 0 current, also
		// giving 2.5. The prices are equal, so they comply.
		prices.put("PRICE", new ContractPair<List<Double>, List<Double>>(Arrays.asList(1.0, 2.5), Arrays.asList(2.5, 9.0)));
		prices.put("STARTDATE", new ContractPair<List<Date>, List<Date>>(Arrays.asList(daysFromToday(-60), daysFromToday(-10)),
				Arrays.asList(daysFromToday(-5), daysFromToday(10))));
		assertTrue(ContractCompliancyHelper.isPriceCompliant(Collections.singletonList(prices), ComponentGroup.ET));

		// Now the second side's starts are 5 days ago and yesterday, so index 1 is current and its
		// price is 9.0. Against 2.5, that fails.
		prices.put("STARTDATE", new ContractPair<List<Date>, List<Date>>(Arrays.asList(daysFromToday(-60), daysFromToday(-10)),
				Arrays.asList(daysFromToday(-5), daysFromToday(-1))));
		assertFalse(ContractCompliancyHelper.isPriceCompliant(Collections.singletonList(prices), ComponentGroup.ET));
	}

	@Test
	public void embroideryColorsComplyInOrderAndAContractWithoutColorsAsksNothing()
	{
		Map<String, ContractPair> colors = template(11, 21);
		colors.put(ContractCompliancyHelper.EMBLEMTEMPLATELINE, new ContractPair<Long, Long>(12L, 22L));
		// The same colors in a different order do not comply.
		colors.put("COLOR_ID", new ContractPair<List<Long>, List<Long>>(Arrays.asList(1L, 2L), Arrays.asList(2L, 1L)));
		assertFalse(ContractCompliancyHelper.isEmbroideryColorCompliant(Collections.singletonList(colors)));

		// With an empty second list there is nothing to match, so the line complies.
		colors.put("COLOR_ID", new ContractPair<List<Long>, List<Long>>(Arrays.asList(1L, 2L), Collections.emptyList()));
		assertTrue(ContractCompliancyHelper.isEmbroideryColorCompliant(Collections.singletonList(colors)));
	}

	@Test
	public void valuesReadFromTheDatabaseCompareByValue()
	{
		// Numeric values are converted by column: QTY 5.00 becomes the long 5, and PRICE 2.50
		// becomes the double 2.5. A column name gets the prefix "C_". The SQL trimmer drops the
		// comma before the trailing space.
		assertEquals(5L, ContractCompliancyHelper.castColumnValue("QTY", new BigDecimal("5.00")));
		assertEquals(2.5, ContractCompliancyHelper.castColumnValue("PRICE", new BigDecimal("2.50")));
		assertEquals("C_CODE", ContractCompliancyHelper.synonimAsContract("CODE"));
		assertEquals("select a, b ", ContractCompliancyHelper.removeLastCharSqlStatement("select a, b, "));
	}
}
