/*
 * Reads the weight prices of one general price list into GenericPrice objects, narrowed by
 * optional criteria. The query text is built on each call from the list condition and the
 * criteria's clause. The criteria then bind their own values from index 2, since index 1 holds the
 * list id.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.GenericPrice;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Reads the weight prices of a general price list (table GENERALWEIGHTPRICE). */
@Repository
public class PDGeneralWeightPrice implements IPDGeneralWeightPrice
{
	/** The list's prices matching the criteria (conditions on the table's columns), by start date. */
	@Override
	public ArrayList loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<GenericPrice> all = new ArrayList<>();
		// A null criteria or a null clause adds no condition. The clause is appended right after
		// the list condition, so it must supply its own leading space and connector. The id in the
		// order by breaks ties between equal start dates.
		String where = sc == null ? null : sc.getWhereClause(null);
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select GENERALWEIGHTPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from GENERALWEIGHTPRICE "
				+ "where GENERALPRICELIST_ID = ?" + (where == null ? "" : where) + " order by STARTDATE, GENERALWEIGHTPRICE_ID"))
		{
			stmt.setLong(1, generalPriceListID);
			if ( where != null )
				sc.bindVariables(stmt, 2);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					GenericPrice price = new GenericPrice(rs.getLong(1));
					price.setStartDate(rs.getDate(2));
					price.setPrice(rs.getDouble(3));
					price.setSystemUserID(rs.getLong(4));
					price.setTimestamp(rs.getTimestamp(5));
					// Every price read here gets the flag 'X'.
					price.setDbFlag('X');
					all.add(price);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// If the handler returns instead of throwing, the prices read so far are returned.
		return all;
	}
}
