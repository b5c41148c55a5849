/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

/** The kind of a sale transaction of a quotation (or of one of its lines). */
public enum SaleTransactionType
{
	SALE,
	RENTAL;

	/** the constant of the value; an unknown value throws IllegalArgumentException */
	public static SaleTransactionType fromValue(String v)
	{
		return valueOf(v);
	}
}
