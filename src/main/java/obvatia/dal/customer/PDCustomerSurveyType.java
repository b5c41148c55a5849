/*
 * Answers whether a customer has a survey due by a given date. It looks for any CUSTOMERSURVEYTYPE
 * row whose next survey date is on or before that date.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The survey types of customers (table CUSTOMERSURVEYTYPE). */
@Repository
public class PDCustomerSurveyType implements IPDCustomerSurveyType
{
	public boolean hasCustSurveyTypeforCustomer(long customerID, Date date, boolean forRouteAssistant) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// With forRouteAssistant set, only survey types flagged 'Y' for export to the route
			// assistant count; otherwise every type counts.
			stmt = con.prepareStatement("select 1 from CUSTOMERSURVEYTYPE CST, SURVEYTYPE ST where CST.CUSTOMER_ID = ? and CST.NEXTSURVEYDATE <= ?"
					+ " and ST.SURVEYTYPE_ID = CST.SURVEYTYPE_ID" + (forRouteAssistant ? " and ST.EXPORTTOROUTEASSISTANT = 'Y'" : ""));
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing, so a failed query reads as no
		// survey due.
		return false;
	}
}
