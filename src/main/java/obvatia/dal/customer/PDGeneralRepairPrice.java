/*
 * Loads the repair prices of one general price list, each with its start date, price and last
 * change user and time, ordered by start date and then id, optionally narrowed by selection
 * criteria.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Reads the repair prices of a general price list (table GENERALREPAIRPRICE). */
@Repository
public class PDGeneralRepairPrice implements IPDGeneralRepairPrice
{
	/** The list's prices matching the criteria (conditions on the table's columns), by start date. */
	@Override
	public ArrayList loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<GenericRepairPrice> all = new ArrayList<>();
		// With no criteria there is no extra condition; otherwise the criteria's clause is
		// appended, as returned, right after the list condition.
		String where = sc == null ? null : sc.getWhereClause(null);
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select GENERALREPAIRPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from GENERALREPAIRPRICE "
				+ "where GENERALPRICELIST_ID = ?" + (where == null ? "" : where) + " order by STARTDATE, GENERALREPAIRPRICE_ID"))
		{
			stmt.setLong(1, generalPriceListID);
			if ( where != null )
				sc.bindVariables(stmt, 2);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					GenericRepairPrice price = new GenericRepairPrice(rs.getLong(1));
					price.setStartDate(rs.getDate(2));
					price.setPrice(rs.getDouble(3));
					price.setSystemUserID(rs.getLong(4));
					price.setTimestamp(rs.getTimestamp(5));
					// The list is set from the parameter rather than read from a column, since
					// every row returned has that list id.
					price.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
					price.setDbFlag('X');
					all.add(price);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}
}
