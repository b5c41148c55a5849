/*
 * Reads CUSTOMERGARMENTDISPENSER rows with plain JDBC on the connection of the current
 * Transaction. It offers an existence check per customer and interface, a list per customer with
 * an optional interface filter, and a load that fills a given dispenser in place. Every method
 * sends any exception to ExceptionHandlerServer.handle. Each closes only its result set and
 * statement, leaving the connection to the transaction. A flag column maps to true only for Y, so
 * N and NULL both give false.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.CustomerGarmentDispenser;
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
			// count(*) gives one row, so next() is a guard; any count above zero, such as 2, means
			// true.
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
		// Reached only when handle returns without throwing; the caller then gets false.
		return false;
	}

	@Override
	public List<CustomerGarmentDispenser> getAllDispensersForCustomer(long customerID, int interfaceType) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CustomerGarmentDispenser> dispensers = new ArrayList<>();
		try
		{
			// An interfaceType of -1 drops the filter and lists every interface of the customer.
			// The setInt below must use the same test so that the placeholders and bindings match.
			stmt = con.prepareStatement("select INTERFACE, USEDISPENSEROBLIGATED, USEWEARERIDFIELD from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?"
					+ (interfaceType != -1 ? " and INTERFACE = ?" : "") + " order by INTERFACE");
			stmt.setLong(1, customerID);
			if ( interfaceType != -1 )
				stmt.setInt(2, interfaceType);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				CustomerGarmentDispenser dispenser = new CustomerGarmentDispenser();
				dispenser.setCustomerID(customerID);
				dispenser.setInterfaceI(rs.getInt(1));
				dispenser.setUseDispenserObligated("Y".equals(rs.getString(2)));
				dispenser.setUseWearerIDField("Y".equals(rs.getString(3)));
				dispensers.add(dispenser);
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// After a handled error the list holds only the rows read before it.
		return dispensers;
	}

	@Override
	public void loadInfo(CustomerGarmentDispenser dispenser) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select USEDISPENSEROBLIGATED, USEWEARERIDFIELD from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and INTERFACE = ?");
			stmt.setLong(1, dispenser.getCustomerID());
			stmt.setInt(2, dispenser.getInterfaceI());
			rs = stmt.executeQuery();
			// A missing customer and interface pair is raised as NO_DATA_FOUND and leaves the
			// dispenser's flags untouched.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			dispenser.setUseDispenserObligated("Y".equals(rs.getString(1)));
			dispenser.setUseWearerIDField("Y".equals(rs.getString(2)));
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
