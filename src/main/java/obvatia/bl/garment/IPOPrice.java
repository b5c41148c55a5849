package obvatia.bl.garment;

/** An object that carries a price. */
public interface IPOPrice
{
	/**
	 * The price the object carries; the implementing class decides what it is the price of.
	 */
	double getPrice();
}
