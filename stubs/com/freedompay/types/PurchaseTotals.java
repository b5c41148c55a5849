/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

public class PurchaseTotals
{
	private String chargeAmount;

	public String getChargeAmount()
	{
		return chargeAmount;
	}

	public void setChargeAmount(String chargeAmount)
	{
		this.chargeAmount = chargeAmount;
	}

	private String taxTotal;

	public String getTaxTotal()
	{
		return taxTotal;
	}

	public void setTaxTotal(String taxTotal)
	{
		this.taxTotal = taxTotal;
	}

	private String dutyTotal;

	public String getDutyTotal()
	{
		return dutyTotal;
	}

	public void setDutyTotal(String dutyTotal)
	{
		this.dutyTotal = dutyTotal;
	}

	private String freightTotal;

	public String getFreightTotal()
	{
		return freightTotal;
	}

	public void setFreightTotal(String freightTotal)
	{
		this.freightTotal = freightTotal;
	}
}
