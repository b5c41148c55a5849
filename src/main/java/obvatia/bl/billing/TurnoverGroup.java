package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class TurnoverGroup extends PersistentObjectDesc
{
	private String code;

	public TurnoverGroup()
	{
	}

	public TurnoverGroup(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/** the ledger accounts of the turnover group (specific to a country and market segment when so loaded) */
	private java.util.ArrayList ledgerAccounts;

	/**
	 * Null until set. The list is raw, so its element types are not checked on the way in or out.
	 */
	public java.util.ArrayList getLedgerAccounts()
	{
		return ledgerAccounts;
	}

	public void setLedgerAccounts(java.util.ArrayList ledgerAccounts)
	{
		this.ledgerAccounts = ledgerAccounts;
	}
}
