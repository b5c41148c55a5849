package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The garment dispensers of customers, per interface type (table CUSTOMERGARMENTDISPENSER). */
@Repository
public class PDCustomerGarmentDispenser implements IPDCustomerGarmentDispenser
{
	@Override
	public boolean existsCGDForCustomer(long customerID, int interfaceType) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and INTERFACE = ?");
			stmt.setLong(1, customerID);
			stmt.setInt(2, interfaceType);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
