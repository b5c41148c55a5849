/*
 * Reads and changes, through PDQueries, the rows that tie a customer's clients to a product and
 * finishing method. CLIENTPRODFINISHINGMETHOD has no customer column in these queries, so each
 * statement reaches the customer by going through CLIENT.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.dal.customer.PDQueries;
import obvatia.exceptions.ServerArchipelException;

/** The filters of a customer's clients on the finishing method of a product they are assigned (table CLIENTPRODFINISHINGMETHOD). */
@Repository
public class PDClientProdFinishingMethod implements IPDClientProdFinishingMethod
{
	@Override
	public ArrayList<Long> getALLClientProductFinishingMethodFilter(long customerID, long productID, long finishingMethodID) throws ServerArchipelException
	{
		// distinct keeps a client with several matching rows from being listed twice. Each row is
		// mapped to its first column, and the ids come back sorted.
		return PDQueries.query("select distinct F.CLIENT_ID from CLIENTPRODFINISHINGMETHOD F join CLIENT C on C.CLIENT_ID = F.CLIENT_ID "
				+ "where C.CUSTOMER_ID = ? and F.PRODUCT_ID = ? and F.FINISHINGMETHOD_ID = ? order by F.CLIENT_ID", rs -> rs.getLong(1), customerID, productID,
				finishingMethodID);
	}

	@Override
	public void updateURIBeforeRemove(long clientID, long productID, long oldFinishingMethodID, long newFinishingMethodID) throws ServerArchipelException
	{
		// Moves the client's unique residential items from the old finishing method to the new
		// one, but only items linked to the product. The arguments follow the placeholder order:
		// new, client, old, product.
		PDQueries.update("update UNIQUERESIDENTIALITEM set FINISHINGMETHOD_ID = ? where CLIENT_ID = ? and FINISHINGMETHOD_ID = ? and UNIQUERESIDENTIALITEM_ID in "
				+ "(select UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEMPRODUCT where PRODUCT_ID = ?)", newFinishingMethodID, clientID, oldFinishingMethodID, productID);
	}

	@Override
	public void removeAllForPLPC(long customerID, long productID, long finishingMethodID) throws ServerArchipelException
	{
		// Deletes the matching rows for every client of the customer at once. The arguments are
		// ordered product, finishing method, customer to match the placeholders.
		PDQueries.update("delete from CLIENTPRODFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? and CLIENT_ID in (select CLIENT_ID from CLIENT where CUSTOMER_ID = ?)",
				productID, finishingMethodID, customerID);
	}
}
