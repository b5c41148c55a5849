/*
 * Reads and checks exchange carts, which are containers flagged EXCHANGECART = 'Y', and lists the
 * customers who have such carts, grouped with the delivery schemes of a given weekday. Loading
 * fills a cart's distribution point, user and timestamp from a statement bound to the cart's id.
 * The customer listing runs one joined query sorted by customer, then folds the flat rows into one
 * DTO per customer in a single pass.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

/** Exchange carts: containers marked as such (CONTAINER.EXCHANGECART = 'Y'), known by the container's id, with the distribution point they serve. */
@Repository
public class PDExchangeCart extends PersistenceDelegate<ExchangeCart> implements IPDExchangeCart
{
	public PDExchangeCart()
	{
		// The one placeholder is the container id that loadInfo binds; a container without the 'Y'
		// flag yields no row, just like a missing one.
		LOAD = "select DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, TIMESTAMP from CONTAINER where CONTAINER_ID = ? and EXCHANGECART = 'Y'";
		TABLENAME = "CONTAINER";
		TABLENAME_ID = "CONTAINER_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCart cart) throws Exception
	{
		stmt.setLong(1, cart.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// No row means the container is absent or not an exchange cart; either case is
			// reported as NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			long id = rs.getLong(1);
			// getLong returns 0 for an SQL null, so a cart without a distribution point gets null
			// rather than a point with id 0.
			cart.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
			cart.setSystemUserID(rs.getLong(2));
			cart.setTimestamp(rs.getTimestamp(3));
		}
	}

	@Override
	public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException
	{
		// Uses the same filter as LOAD, so this is true exactly when loading the container as a
		// cart would find a row.
		return GarmentJdbc.queryLong("select count(*) from CONTAINER where CONTAINER_ID = ? and EXCHANGECART = 'Y'", containerID) > 0;
	}

	/**
	 * The customers with exchange carts at their distribution points delivered on the weekday of
	 * the "selectedDate" condition, each with its delivery schemes of that day (the lowest first);
	 * the action and dialog narrow nothing.
	 */
	@Override
	public List<DTOCustomerPerExchangeCarts> getCustomersForDate(SelectionCriteria criteria, long exchangeCartAction, String dialogName)
			throws ServerArchipelException
	{
		SelectionCriteria.ConditionObject co = criteria.getConditionForField("selectedDate");
		// Without a selectedDate condition the current date is used, so the listing falls back to
		// today's weekday.
		java.util.Date selectedDate = co != null ? (java.util.Date) co.value : new java.util.Date();
		// distinct collapses the repeats that arise when one customer has several exchange carts
		// or distribution points. The sort by customer keeps each customer's rows together for the
		// grouping loop below.
		List<Object[]> rows = GarmentJdbc.queryList("select distinct C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK "
				+ "from CONTAINER CT join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = CT.DISTRIBUTIONPOINT_ID join CUSTOMER C on C.CUSTOMER_ID = DP.CUSTOMER_ID "
				+ "join CUSTOMERDELIVERYSCHEME CD on CD.CUSTOMER_ID = C.CUSTOMER_ID join DAY D on D.DAY_ID = CD.DAY_ID "
				+ "join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = CD.DELIVERYSCHEME_ID where CT.EXCHANGECART = 'Y' and D.DAYNUMBER = ? "
				+ "order by C.CUSTOMER_ID, DS.DELIVERYSCHEME_ID", rs -> new Object[] { rs.getLong(1), rs.getLong(2), rs.getString(3),
						new DeliveryScheme(rs.getLong(4), rs.getString(5), rs.getInt(6), rs.getInt(7)) }, ABSDateUtils.getABSDayOfWeek(selectedDate));
		List<DTOCustomerPerExchangeCarts> customers = new ArrayList<>();
		Customer customer = null;
		for ( Object[] row : rows )
		{
			// A new DTO is started only when the customer id changes. Rows (7, A), (7, B), (9, C)
			// give two entries: customer 7 with schemes A and B, then customer 9 with C. This
			// relies on the order by CUSTOMER_ID; unsorted rows would split a customer into
			// several entries.
			if ( customer == null || customer.getID() != (Long) row[0] )
			{
				customer = new Customer((Long) row[0]);
				customer.setNumber((Long) row[1]);
				customer.setName((String) row[2]);
				customer.setAllDeliverySchemes(new ArrayList<>());
				DTOCustomerPerExchangeCarts dto = new DTOCustomerPerExchangeCarts();
				dto.setCustomer(customer);
				customers.add(dto);
			}
			// Index 3 holds the DeliveryScheme built in the row mapper, so it is added to the
			// scheme list of the current customer.
			customer.getAllDeliverySchemes().add(row[3]);
		}
		return customers;
	}
}
