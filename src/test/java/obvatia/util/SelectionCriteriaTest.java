/*
 * Checks how SelectionCriteria turns conditions into SQL text and bind values. It does so first as
 * plain strings, then against ROUTE rows on a live connection, and last when the values of one
 * field are taken out. Every condition in the where text begins with " AND ", so the text is
 * appended to a query that already has a WHERE.
 */
package obvatia.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;

public class SelectionCriteriaTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Test
	public void conditionsBecomeTheWhereClauseAndItsBindValues()
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("routeNumber", SelectionCriteria.GREATER_OR_EQUAL, 10L, 9);
		sc.addCondition("description", SelectionCriteria.EQUAL, "null", 9);
		sc.addCondition("PLANT_ID", SelectionCriteria.IN, new ArrayList<>(Arrays.asList(1L, 2L)), 9);
		sc.addCondition("active", SelectionCriteria.NOT_EQUAL, Boolean.FALSE, 9);
		sc.addCondition("ROUTECODE", SelectionCriteria.NOT_EQUAL, null, 9);

		// The mapper turns routeNumber into a column name. Returning null keeps the field's own
		// name.
		String where = sc.getWhereClause(field -> field.equals("routeNumber") ? "R.ROUTENUMBER" : null);

		// The string "null" with EQUAL becomes IS NULL, and Java null with NOT_EQUAL becomes IS
		// NOT NULL, neither taking a placeholder. The list of two gives two placeholders in IN.
		assertEquals(" AND R.ROUTENUMBER >= ? AND description IS NULL AND PLANT_ID IN (?, ?) AND active <> ?"
				+ " AND ROUTECODE IS NOT NULL", where);
		// Bind values follow placeholder order, and Boolean.FALSE is bound as "N".
		assertEquals(Arrays.asList(10L, 1L, 2L, "N"), sc.getBindValues());
	}

	@Test
	public void theClauseSelectsTheMatchingRowsOfTheDatabase() throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try
		{
			try (Statement stmt = con.createStatement())
			{
				// Only 9103 passes all three conditions: 9101 has number 5, 9102 has a NULL code,
				// and 9104 is plant 3.
				stmt.execute("INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, ROUTECODE) VALUES (9101, 1, 5, 'A')");
				stmt.execute("INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, ROUTECODE) VALUES (9102, 1, 15, NULL)");
				stmt.execute("INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, ROUTECODE) VALUES (9103, 2, 25, 'C')");
				stmt.execute("INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, ROUTECODE) VALUES (9104, 3, 35, 'D')");
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("ROUTENUMBER", SelectionCriteria.GREATER, 10, 9);
			sc.addCondition("PLANT_ID", SelectionCriteria.IN, Arrays.asList(1L, 2L), 9);
			sc.addCondition("ROUTECODE", SelectionCriteria.NOT_EQUAL, null, 9);
			List<Long> ids = new ArrayList<>();
			try (PreparedStatement stmt = con.prepareStatement(
					"SELECT ROUTE_ID FROM ROUTE WHERE ROUTE_ID > 9100" + sc.getWhereClause(null) + " ORDER BY ROUTE_ID"))
			{
				// Binding starts at parameter 1 and gives 3 for the three values 10, 1 and 2. The
				// IS NOT NULL condition binds nothing.
				assertEquals(3, sc.bindVariables(stmt, 1));
				try (ResultSet rs = stmt.executeQuery())
				{
					while ( rs.next())
						ids.add(rs.getLong(1));
				}
			}
			assertEquals(Arrays.asList(9103L), ids);
			// The count is 3, the same as the number of conditions added.
			assertEquals(3, sc.getNoOfConditionsUsedToBindVariables());
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	@Test
	public void valuesOfAFieldAreTakenOutOfTheCriteria()
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("possibleStatuses", SelectionCriteria.EQUAL, "10", 9);
		sc.addCondition("product", SelectionCriteria.EQUAL, 4L, 9);
		sc.addCondition("POSSIBLESTATUSES", SelectionCriteria.IN, Arrays.asList("20", "30"), 9);

		// Field names match without regard to case, so both possibleStatuses conditions are taken:
		// the EQUAL value first, then the IN elements, in condition order. Only product stays, now
		// at index 0.
		assertEquals(Arrays.asList("10", "20", "30"), sc.getValuesForFieldAndDelete("possibleStatuses"));
		assertEquals(1, sc.getNoConditions());
		assertEquals("product", sc.getField(0));
	}
}
