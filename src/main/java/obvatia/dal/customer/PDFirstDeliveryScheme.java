package obvatia.dal.customer;

import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The delivery schemes a new customer's first deliveries follow, per plant (table FIRSTDELIVERYSCHEME), for the route assistant. */
@Repository
public class PDFirstDeliveryScheme implements IPDFirstDeliveryScheme
{
	/** The first delivery schemes of the plant: id, code and description (Object[3]), by code. */
	@Override
	public List getAllFirstDeliverySchemesForRA(long plantID) throws ServerArchipelException
	{
		// Each row is an untyped Object[] of id, code and description, and callers index it by
		// position, so this column order must not change.
		return PDQueries.query("select FIRSTDELIVERYSCHEME_ID, CODE, DESCRIPTION from FIRSTDELIVERYSCHEME where PLANT_ID = ? order by CODE",
				rs -> new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3) }, plantID);
	}
}
