/*
 * Links straight even returns to the stops that pick them up and queries what is outstanding or
 * due. All database access goes through queryLong and update, which bind their arguments by
 * position and pass SQL errors to ExceptionHandlerServer. Cancelling, deleting and undeliverable
 * stops all run the same update that clears STOP_ID. Dates are compared on trunc(PICKUPDATE),
 * which drops the time of day.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The straight even returns (STRAIGHTEVENRETURN): per business unit, distribution point and
 * article the quantity expected to be picked up on a pick-up date, linked to the stop that picks
 * it up (no stop: outstanding).
 */
@Repository
public class PDStraightEvenReturn implements IPDStraightEvenReturn
{
	@Override
	public boolean existsRecordsInYearlyStop(long customerID, Date drivingDate, DeliveryPoint deliveryPoint) throws ServerArchipelException
	{
		// The delivery point id is bound twice: -1 (no point given) makes the first test true and
		// drops the filter, while any other id restricts the count to that point.
		return queryLong("select count(*) from STRAIGHTEVENRETURN where CUSTOMER_ID = ? and trunc(PICKUPDATE) = ? and STOP_ID is null "
				+ "and QTYEXPECTED > 0 and (? = -1 or DELIVERYPOINT_ID = ?)", customerID, drivingDate, idOf(deliveryPoint), idOf(deliveryPoint)) > 0;
	}

	@Override
	public void updateOutstandingStraightEvenReturns(long businessUnitID, long distributionPointID, long productID, long sizeID, long finishingMethodID,
			long deliverySchemeID, long oldDeliverySchemeID, Date pickUpDate) throws ServerArchipelException
	{
		// Parameters come in this order: new scheme and pick-up date, then the keys, then the old
		// scheme last; only outstanding rows, with no stop, are moved.
		update("update STRAIGHTEVENRETURN set DELIVERYSCHEME_ID = ?, PICKUPDATE = ? where BUSINESSUNIT_ID = ? and DISTRIBUTIONPOINT_ID = ? "
				+ "and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DELIVERYSCHEME_ID = ? and STOP_ID is null",
				deliverySchemeID, pickUpDate, businessUnitID, distributionPointID, productID, sizeID, finishingMethodID, oldDeliverySchemeID);
	}

	/** The returns linked to the cancelled stop become outstanding again. */
	@Override
	public void updateRecordsForCancelStop(long stopID) throws ServerArchipelException
	{
		update("update STRAIGHTEVENRETURN set STOP_ID = null where STOP_ID = ?", stopID);
	}

	@Override
	public void updateRecordsForCancelStop(ArrayList stopList) throws ServerArchipelException
	{
		// A null list does nothing; each element must be a Stop or the cast fails, and each stop
		// runs its own update.
		if (stopList == null)
			return;
		for (Object stop : stopList)
			updateRecordsForCancelStop(((Stop) stop).getID());
	}

	/** The returns linked to the deleted stop become outstanding again. */
	@Override
	public void updateRecordsForDeletedStop(long stopID) throws ServerArchipelException
	{
		updateRecordsForCancelStop(stopID);
	}

	@Override
	public void updateRecordsForMoveStop(long stopID, long newStopID) throws ServerArchipelException
	{
		// The new stop id is bound first, to the set clause.
		update("update STRAIGHTEVENRETURN set STOP_ID = ? where STOP_ID = ?", newStopID, stopID);
	}

	/** Outstanding returns of the customer (and delivery point, when given) of the plant due by the driving date. */
	@Override
	public void updateRecordsForStop(long customerID, Date drivingDate, long stopID, DeliveryPoint deliveryPoint, long plantID) throws ServerArchipelException
	{
		// Example: a null delivery point and plantID 0 link every outstanding return of the
		// customer picked up on or before the driving date; a positive plantID keeps only the
		// business units of that plant.
		update("update STRAIGHTEVENRETURN set STOP_ID = ? where CUSTOMER_ID = ? and STOP_ID is null and trunc(PICKUPDATE) <= ? "
				+ "and (? = -1 or DELIVERYPOINT_ID = ?) and (? <= 0 or BUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?))",
				stopID, customerID, drivingDate, idOf(deliveryPoint), idOf(deliveryPoint), plantID, plantID);
	}

	@Override
	public int getQtyToPick(long customerID, long stopID, long productID, long sizeID, long finishingMethodID, Date date) throws ServerArchipelException
	{
		// nvl makes the sum 0 when no row matches, and the long sum is cast to int.
		return (int) queryLong("select nvl(sum(QTYEXPECTED), 0) from STRAIGHTEVENRETURN where CUSTOMER_ID = ? and STOP_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and trunc(PICKUPDATE) <= ?", customerID, stopID, productID, sizeID,
				finishingMethodID, date);
	}

	@Override
	public void updateStraightEvenReturnForUndeliverableStop(long stopID) throws ServerArchipelException
	{
		updateRecordsForCancelStop(stopID);
	}

	private static long idOf(DeliveryPoint deliveryPoint)
	{
		// -1 marks a missing delivery point for the (? = -1 or ...) filters.
		return deliveryPoint != null ? deliveryPoint.getID() : -1L;
	}

	private static void bind(PreparedStatement stmt, Object... params) throws SQLException
	{
		for (int i = 0; i < params.length; i++)
		{
			// Null arguments are bound as DATE nulls; in the calls shown, only Date arguments can
			// be null.
			if (params[i] == null)
				stmt.setNull(i + 1, Types.DATE);
			else
				stmt.setObject(i + 1, params[i]);
		}
	}

	private static long queryLong(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			// No row, or a handled SQL error, yields 0.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private static void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			// The updated row count is not checked, so matching no row is not an error.
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
