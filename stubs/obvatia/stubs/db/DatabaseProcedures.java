package obvatia.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-ins for the stored procedures of the program's own Oracle schema that the server calls
 * through prepareCall; each is an H2 alias (in obvatia-schema.sql) onto a method here. H2 reads a
 * call's out parameter N from column N of the called function's result, so a procedure answers one
 * row of its parameters' values, the out parameters with their values out.
 */
public final class DatabaseProcedures
{
	private DatabaseProcedures()
	{
	}

	/**
	 * DPCOSTSPECIFICATION(invoice header, log job, user, out result): the cost specification per
	 * distribution point of the invoice (the invoice appendix of types 46 and 47), written anew to
	 * DPCOSTSPECIFICATION: per distribution point of the wearers its billed lines are for, the sum
	 * of their amounts (the adjusted amount of an adjusted line) and their number. Its out
	 * parameter: 1.
	 */
	public static ResultSet dpCostSpecification(Connection con, long invoiceHeaderID, long absLogProcessJobID, long sysUserID, Integer result)
			throws SQLException
	{
		if ( isColumnList(con) )
			return parameters(4);
		try (PreparedStatement stmt = con.prepareStatement("delete from DPCOSTSPECIFICATION where INVOICEHEADER_ID = ?"))
		{
			stmt.setLong(1, invoiceHeaderID);
			stmt.executeUpdate();
		}
		try (PreparedStatement stmt = con.prepareStatement("insert into DPCOSTSPECIFICATION (INVOICEHEADER_ID, DISTRIBUTIONPOINT_ID, AMOUNT, "
				+ "NUMBEROFLINES, ABSLOGPROCESSJOB_ID, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select IL.INVOICEHEADER_ID, WE.DISTRIBUTIONPOINT_ID, "
				+ "sum(case when IL.ADJUSTMENTREASON_ID is null then nvl(IL.AMOUNT, 0) else nvl(IL.ADJUSTEDAMOUNT, 0) end), count(*), ?, ?, ? "
				+ "from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID "
				+ "where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' and WE.DISTRIBUTIONPOINT_ID is not null "
				+ "group by IL.INVOICEHEADER_ID, WE.DISTRIBUTIONPOINT_ID"))
		{
			stmt.setLong(1, absLogProcessJobID);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, invoiceHeaderID);
			stmt.executeUpdate();
		}
		return parameters(4, invoiceHeaderID, absLogProcessJobID, sysUserID, 1);
	}

	/**
	 * FILLROUTESTATUSCONTROL(plant process, plant, log job, user, in out result): the route status
	 * overview of the plant, written anew to ROUTESTATUSCONTROL: per route control of the plant
	 * driving today or later, its statuses (packing, settlement, soil count, invoices generated)
	 * and its number of stops and of packing notes. Its out
	 * parameter: the number of route controls written.
	 */
	public static ResultSet fillRouteStatusControl(Connection con, long plantProcessID, long plantID, long absLogProcessJobID, long sysUserID,
			Integer result) throws SQLException
	{
		if ( isColumnList(con) )
			return parameters(5);
		try (PreparedStatement stmt = con.prepareStatement("delete from ROUTESTATUSCONTROL where PLANT_ID = ?"))
		{
			stmt.setLong(1, plantID);
			stmt.executeUpdate();
		}
		try (PreparedStatement stmt = con.prepareStatement("insert into ROUTESTATUSCONTROL (ROUTECONTROL_ID, PLANT_ID, DRIVINGDATE, ROUTE_ID, "
				+ "PACKINGSTATUS, SETTLEMENTSTATUS, SOILCOUNTSTATUS, INVOICESGENERATED, NUMBEROFSTOPS, NUMBEROFPACKINGNOTES, PLANTPROCESS_ID, "
				+ "ABSLOGPROCESSJOB_ID, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select RC.ROUTECONTROL_ID, RC.PLANT_ID, RC.DRIVINGDATE, RC.ROUTE_ID, RC.PACKINGSTATUS, RC.SETTLEMENTSTATUS, RC.SOILCOUNTSTATUS, "
				+ "RC.INVOICESGENERATED, (select count(*) from STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID), "
				+ "(select count(*) from PACKINGNOTE PN where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID), ?, ?, ?, ? "
				+ "from ROUTECONTROL RC where RC.PLANT_ID = ? and RC.DRIVINGDATE >= trunc(sysdate)"))
		{
			stmt.setLong(1, plantProcessID);
			stmt.setLong(2, absLogProcessJobID);
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, plantID);
			return parameters(5, plantProcessID, plantID, absLogProcessJobID, sysUserID, stmt.executeUpdate());
		}
	}

	/**
	 * RESETCOMPLIANCYLINKS(contract code, out result): the compliancy links of the contract reset,
	 * its compliancy rules per attribute (CONTRACTCOMPLIANCY) removed; the procedure commits, so the
	 * reset is kept whatever its caller's transaction does. Its out parameter: the number of rules
	 * removed.
	 */
	public static ResultSet resetCompliancyLinks(Connection con, String contractCode, Integer result) throws SQLException
	{
		SimpleResultSet row = new SimpleResultSet();
		row.addColumn("P1", Types.VARCHAR, 255, 0);
		row.addColumn("P2", Types.NUMERIC, 19, 0);
		if ( isColumnList(con) )
			return row;
		try (PreparedStatement stmt = con.prepareStatement(
				"delete from CONTRACTCOMPLIANCY where CONTRACT_ID in (select C.CONTRACT_ID from CONTRACT C where C.CODE = ?)"))
		{
			stmt.setString(1, contractCode);
			row.addRow(contractCode, stmt.executeUpdate());
		}
		con.commit();
		return row;
	}

	/** H2 asks a function that answers a result set for its columns first, on a connection of this URL. */
	private static boolean isColumnList(Connection con) throws SQLException
	{
		return "jdbc:columnlist:connection".equals(con.getMetaData().getURL());
	}

	/** The row of the call's count parameters with the values (none: the columns only). */
	private static ResultSet parameters(int count, Object... values)
	{
		SimpleResultSet row = new SimpleResultSet();
		for ( int i = 1; i <= count; i++ )
			row.addColumn("P" + i, Types.NUMERIC, 19, 0);
		if ( values.length > 0 )
			row.addRow(values);
		return row;
	}
}
