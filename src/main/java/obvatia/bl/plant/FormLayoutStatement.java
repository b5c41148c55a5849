/*
 * Mutable bean for a statement layout that carries one boolean.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** A statement form layout (FORMLAYOUTSTATEMENT). */
public class FormLayoutStatement extends PersistentObject
{
	/**
	 * False by default, so the handling stays off until the setter turns it on.
	 */
	private boolean chargeStatementHandling;


	public FormLayoutStatement()
	{
	}

	public FormLayoutStatement(long id)
	{
		super(id);
	}

	public boolean isChargeStatementHandling()
	{
		return chargeStatementHandling;
	}

	public void setChargeStatementHandling(boolean chargeStatementHandling)
	{
		this.chargeStatementHandling = chargeStatementHandling;
	}
}
