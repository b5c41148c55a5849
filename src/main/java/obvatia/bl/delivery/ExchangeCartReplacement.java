/*
 * Persistent record that pairs a container with an exchange cart. Both references are set and read
 * through plain accessors with no checks, so either one may be null.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ExchangeCartReplacement extends PersistentObject
{
	private Container container;
	private ExchangeCart exchangeCart;

	public ExchangeCartReplacement()
	{
	}

	public ExchangeCartReplacement(long id)
	{
		super(id);
	}

	public Container getContainer()
	{
		return container;
	}

	public void setContainer(Container container)
	{
		this.container = container;
	}

	public ExchangeCart getExchangeCart()
	{
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart)
	{
		this.exchangeCart = exchangeCart;
	}
}
