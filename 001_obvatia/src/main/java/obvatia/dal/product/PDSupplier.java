package obvatia.dal.product;

/** The columns of the SUPPLIER table, for selections on a product's supplier. */
public final class PDSupplier
{
	private PDSupplier()
	{
	}

	/** The column of a supplier property. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "SUPPLIER.SUPPLIER_ID";
		else if ( "supplierNumber".equals(propertyName) )
			return "SUPPLIER.SUPPLIERNUMBER";
		else if ( "name".equals(propertyName) )
			return "SUPPLIER.NAME";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}
}
