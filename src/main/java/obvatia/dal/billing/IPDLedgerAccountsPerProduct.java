/*
 * Declares lookups, checks and removals of ledger accounts assigned per product, narrowed by stock
 * and ledger account type where those are given. It does not extend IPersistenceDelegate, so these
 * methods are all it offers, and its lists come back untyped.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

public interface IPDLedgerAccountsPerProduct
{

	void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException;

	void removeLedgerAccProduct(long accProdID, long accStockID, long accTypeID) throws ServerArchipelException;

	ArrayList getAllLedgerAccPerProd(long productID) throws ServerArchipelException;

	ArrayList getAllLedgerAccPerProdStock(long productId, long stockId, long accType) throws ServerArchipelException;

	boolean existLedgerAccPerProd(long productID, long ledAccTypeID) throws ServerArchipelException;

	boolean existLedgerAccPerProdStock(long productID, long stockID) throws ServerArchipelException;
}
