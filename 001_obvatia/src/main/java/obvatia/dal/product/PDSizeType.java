package obvatia.dal.product;

/** The columns of the SIZETYPE table, for selections on a product's size type. */
public final class PDSizeType
{
	private PDSizeType()
	{
	}

	/** The column of a size type property. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "SIZETYPE.SIZETYPE_ID";
		else if ( "code".equals(propertyName) )
			return "SIZETYPE.CODE";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}
}
