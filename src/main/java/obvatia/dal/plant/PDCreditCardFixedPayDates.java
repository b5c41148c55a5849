package obvatia.dal.plant;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The fixed dates on which a plant charges its customers' credit cards (CREDITCARDFIXEDPAYDATES), per plant. */
@Repository
public class PDCreditCardFixedPayDates implements IPDCreditCardFixedPayDates
{
	/**
	 * Gives -1 when there is no session, business unit or plant, and the query still runs with
	 * that id.
	 */
	private static long getPlantID()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		if ( session == null || session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null )
			return -1;
		return session.getCurrentBusinessUnit().getPlant().getID();
	}

	/** The first fixed pay date of the current plant after the driving date; null when none is kept. */
	@Override
	public LocalDate getNextCreditCardPaymentDate(Date drivingDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The date must be strictly after the driving date, so a pay date equal to it is
			// skipped.
			stmt = Transaction.getConnection().prepareStatement("select min(PAYDATE) from CREDITCARDFIXEDPAYDATES where PLANT_ID = ? and PAYDATE > ?");
			stmt.setLong(1, getPlantID());
			stmt.setDate(2, drivingDate);
			rs = stmt.executeQuery();
			// min() yields one row holding NULL when no date matches, which becomes a null result.
			Date next = rs.next() ? rs.getDate(1) : null;
			return next != null ? next.toLocalDate() : null;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			// Runs on every path, including the early returns.
			DbUtils.close(rs, stmt);
		}
	}
}
