/*
 * A persistent record that ties a product id, a stockroom id and a ledger account type to an
 * account number, and only holds these values through plain getters and setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/** The ledger account of a product in a stockroom (ids), by ledger account type. */
public class LedgerAccountPerProduct extends PersistentObject
{
	private long productID;
	private long stockRoomID;
	private long ledgerAccountType;
	private String accountNumber;

	public LedgerAccountPerProduct()
	{
	}

	/**
	 * The id goes to PersistentObject; in either constructor the ids start at 0 and the account
	 * number at null, and no setter checks what it is given.
	 */
	public LedgerAccountPerProduct(long id)
	{
		super(id);
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getStockRoomID()
	{
		return stockRoomID;
	}

	public void setStockRoomID(long stockRoomID)
	{
		this.stockRoomID = stockRoomID;
	}

	public long getLedgerAccountType()
	{
		return ledgerAccountType;
	}

	public void setLedgerAccountType(long ledgerAccountType)
	{
		this.ledgerAccountType = ledgerAccountType;
	}

	public String getAccountNumber()
	{
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber)
	{
		this.accountNumber = accountNumber;
	}
}
