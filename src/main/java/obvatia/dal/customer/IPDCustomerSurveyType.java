package obvatia.dal.customer;

import java.sql.Date;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate of the customer survey types (the kinds of survey a route assistant puts
 * to a customer, each with its next survey date).
 */
public interface IPDCustomerSurveyType
{
	/** Whether a survey of the customer is due on the date (next survey date on or before it); forRouteAssistant: of a type exported to the route assistant. */
	public boolean hasCustSurveyTypeforCustomer(long customerID, Date date, boolean forRouteAssistant) throws ServerArchipelException;
}
