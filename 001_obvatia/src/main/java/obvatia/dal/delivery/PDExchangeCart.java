package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Exchange carts: containers marked as such (CONTAINER.EXCHANGECART = 'Y'), known by the container's id, with the distribution point they serve. */
@Repository
public class PDExchangeCart extends PersistenceDelegate<ExchangeCart> implements IPDExchangeCart
{
	public PDExchangeCart()
	{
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
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			long id = rs.getLong(1);
			cart.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
			cart.setSystemUserID(rs.getLong(2));
			cart.setTimestamp(rs.getTimestamp(3));
		}
	}

	@Override
	public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select count(*) from CONTAINER where CONTAINER_ID = ? and EXCHANGECART = 'Y'", containerID) > 0;
	}

	/** No job asks the customers of the exchange carts per date. */
	@Override
	public List<DTOCustomerPerExchangeCarts> getCustomersForDate(SelectionCriteria criteria, long exchangeCartAction, String dialogName)
			throws ServerArchipelException
	{
		throw new UnsupportedOperationException("getCustomersForDate");
	}
}
