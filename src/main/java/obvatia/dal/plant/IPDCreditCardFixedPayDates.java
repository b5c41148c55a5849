package obvatia.dal.plant;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

/** The fixed dates on which credit card payments are charged. */
public interface IPDCreditCardFixedPayDates extends IPersistenceDelegateBasic
{
	/** The first fixed payment date on or after the driving date, or null when none is set. */
	LocalDate getNextCreditCardPaymentDate(Date drivingDate) throws ServerArchipelException;
}
