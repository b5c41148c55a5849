/*
 * Reads and updates the soil count lines at the stops of one route control. The query ties each
 * count to its stop through the distribution point's department customer, and to the route's
 * driving day. Its filters can be switched on or off. Rows become SoilCountLine objects that carry
 * only ids, linked to their soil count, stop and customer. The quantities can then be written back
 * line by line.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The soil count lines (pick-ups) of the stops of a route control, read and updated for straight even return. */
@Repository
public class StraightEvenReturnPDHelper
{
	/**
	 * The soil count lines counted on the driving date at the stops of the route control, with
	 * their soil count, stop and customer. stopID, distributionPointID: -1 for all.
	 * onlyNotProcessed: only lines with more counted than processed. checkOnPLPCEndDate: only
	 * articles still on the customer's product list on the driving date.
	 */
	public List<SoilCountLine> getSoilCountLinesForRouteControl(long routeControlID, long stopID, long distributionPointID, boolean onlyNotProcessed,
			boolean checkOnPLPCEndDate) throws ServerArchipelException
	{
		// The connection belongs to the thread's transaction, so only the statement and result set
		// are closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SoilCountLine> lines = new ArrayList<>();
		try
		{
			// Each optional filter is written as (? = -1 or column = ?), so its value is bound
			// twice. With stopID -1 the test -1 = -1 holds and every stop passes; with 17 only
			// stop 17 passes. nvl counts a missing processed quantity as 0, so a line counted 5
			// with nothing processed qualifies. Both optional clauses add no parameters.
			String sql = "select SCL.SOILCOUNTLINE_ID, SCL.PRODUCT_LINK_ID, SCL.SIZEDEFINITION_LINK_ID, SCL.FINISHINGMETHOD_ID, SCL.COUNTED, "
					+ "SCL.PROCESSEDSOILCOUNT, SC.SOILCOUNT_ID, SC.DISTRIBUTIONPOINT_LINK_ID, ST.STOP_ID, ST.CUSTOMER_LINK_ID "
					+ "from SOILCOUNTLINE SCL, SOILCOUNT SC, STOP ST, ROUTECONTROL RC, DISTRIBUTIONPOINT DP, DEPARTMENT D "
					+ "where SC.SOILCOUNT_ID = SCL.SOILCOUNT_ID and RC.ROUTECONTROL_ID = ? and ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
					+ "and trunc(SC.COUNTDATE) = trunc(RC.DRIVINGDATE) and DP.DISTRIBUTIONPOINT_ID = SC.DISTRIBUTIONPOINT_LINK_ID "
					+ "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ST.CUSTOMER_LINK_ID "
					+ "and (? = -1 or ST.STOP_ID = ?) and (? = -1 or SC.DISTRIBUTIONPOINT_LINK_ID = ?) "
					+ (onlyNotProcessed ? "and SCL.COUNTED > nvl(SCL.PROCESSEDSOILCOUNT, 0) " : "")
					+ (checkOnPLPCEndDate ? "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ST.CUSTOMER_LINK_ID "
							+ "and PLPC.PRODUCT_ID = SCL.PRODUCT_LINK_ID and PLPC.SIZEDEFINITION_ID = SCL.SIZEDEFINITION_LINK_ID "
							+ "and PLPC.FINISHINGMETHOD_ID = SCL.FINISHINGMETHOD_ID "
							+ "and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > RC.DRIVINGDATE)) " : "")
					+ "order by ST.STOP_ID, SC.DISTRIBUTIONPOINT_LINK_ID, SCL.SOILCOUNTLINE_ID";
			stmt = con.prepareStatement(sql);
			// The order is route control, then stop twice and distribution point twice, matching
			// the placeholders.
			int i = 1;
			stmt.setLong(i++, routeControlID);
			stmt.setLong(i++, stopID);
			stmt.setLong(i++, stopID);
			stmt.setLong(i++, distributionPointID);
			stmt.setLong(i++, distributionPointID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Columns are read in select order. Every linked object is built from its id
				// alone, without loading it.
				int idx = 1;
				SoilCountLine scl = new SoilCountLine(rs.getLong(idx++));
				scl.setProduct(new Product(rs.getLong(idx++)));
				scl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				scl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				scl.setCounted(rs.getInt(idx++));
				// getInt returns 0 for a NULL processed count.
				scl.setProcessedSoilCount(rs.getInt(idx++));
				SoilCount sc = new SoilCount(rs.getLong(idx++));
				sc.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				Stop stop = new Stop(rs.getLong(idx++));
				stop.setCustomer(new Customer(rs.getLong(idx++)));
				// The stop, with its customer, hangs on the soil count, and the soil count hangs
				// on the line.
				sc.setStop(stop);
				scl.setSoilCount(sc);
				scl.setDbFlag('X');
				lines.add(scl);
			}
		} catch (Exception e)
		{
			// Any failure goes to the server exception handler; lines read before it stay in the
			// list.
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/** Writes the counted and processed quantities of the soil count line. */
	public void updateSoilCountLineQuantities(SoilCountLine scl) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Both quantities are written together, so callers must set both on the line first.
			stmt = con.prepareStatement("update SOILCOUNTLINE set COUNTED = ?, PROCESSEDSOILCOUNT = ? where SOILCOUNTLINE_ID = ?");
			stmt.setInt(1, scl.getCounted());
			stmt.setInt(2, scl.getProcessedSoilCount());
			stmt.setLong(3, scl.getID());
			stmt.executeUpdate();
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(stmt);
		}
	}
}
