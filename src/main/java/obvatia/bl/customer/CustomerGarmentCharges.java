/*
 * Holds two int rent calculation method codes, one for negative moves and one for positive moves,
 * each 0 until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerGarmentCharges extends PersistentObject
{
	/**
	 * Any int is accepted, and this class gives the codes no meaning of its own.
	 */
	private int rentCalcMethodNegativeMove;
	private int rentCalcMethodPositiveMove;

	public CustomerGarmentCharges()
	{
		super();
	}

	public CustomerGarmentCharges(long id)
	{
		super(id);
	}

	public int getRentCalcMethodNegativeMove()
	{
		return rentCalcMethodNegativeMove;
	}

	public void setRentCalcMethodNegativeMove(int rentCalcMethodNegativeMove)
	{
		this.rentCalcMethodNegativeMove = rentCalcMethodNegativeMove;
	}

	public int getRentCalcMethodPositiveMove()
	{
		return rentCalcMethodPositiveMove;
	}

	public void setRentCalcMethodPositiveMove(int rentCalcMethodPositiveMove)
	{
		this.rentCalcMethodPositiveMove = rentCalcMethodPositiveMove;
	}
}
