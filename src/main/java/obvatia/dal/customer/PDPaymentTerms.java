/*
 * Reads PAYMENTTERMS rows into PaymentTerms objects, and only the load statement is set here.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the payment terms (table PAYMENTTERMS): days to pay, discount days and discount. */
@Repository
public class PDPaymentTerms extends PersistenceDelegate<PaymentTerms> implements IPDPaymentTerms
{
	public PDPaymentTerms()
	{
		LOAD = "select CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTTERMTYPE, SYSTEMUSER_ID, TIMESTAMP from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
		TABLENAME = "PAYMENTTERMS";
		TABLENAME_ID = "PAYMENTTERMS_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PaymentTerms po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing id raises an SQLException whose vendor code is NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
			po.setNetPaymentDays(rs.getInt(2));
			po.setDiscountDays(rs.getInt(3));
			po.setPaymentDiscount(rs.getDouble(4));
			// The term type is read as a byte. JDBC getByte gives 0 for a null column, as getInt
			// and getDouble do for the day counts and the discount.
			po.setPaymentTermType(rs.getByte(5));
			po.setSystemUserID(rs.getLong(6));
			po.setTimestamp(rs.getTimestamp(7));
		}
	}
}
