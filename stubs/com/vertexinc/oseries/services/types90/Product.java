/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;


public class Product
{
	private String productClass;

	public String getProductClass()
	{
		return productClass;
	}

	public void setProductClass(String productClass)
	{
		this.productClass = productClass;
	}

	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
