package obvatia.dal.product;

/** The columns of the WEIGHINGCATEGORY table, for selections on a product's weighing category. */
public final class PDWeighingCategory
{
	private PDWeighingCategory()
	{
	}

	/** The column of a weighing category property. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID";
		else if ( "code".equals(propertyName) )
			return "WEIGHINGCATEGORY.CODE";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}
}
