/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

import java.math.BigDecimal;

public class TaxesType
{
	private BigDecimal effectiveRate;

	public BigDecimal getEffectiveRate()
	{
		return effectiveRate;
	}

	public void setEffectiveRate(BigDecimal effectiveRate)
	{
		this.effectiveRate = effectiveRate;
	}

	private BigDecimal calculatedTax;

	public BigDecimal getCalculatedTax()
	{
		return calculatedTax;
	}

	public void setCalculatedTax(BigDecimal calculatedTax)
	{
		this.calculatedTax = calculatedTax;
	}

	private Jurisdiction jurisdiction;

	public Jurisdiction getJurisdiction()
	{
		return jurisdiction;
	}

	public void setJurisdiction(Jurisdiction jurisdiction)
	{
		this.jurisdiction = jurisdiction;
	}
}
