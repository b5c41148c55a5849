package obvatia.dal.product;

/** The columns of the WASHINGPROCESS table, for selections on a product's washing process. */
public final class PDWashingProcess
{
	private PDWashingProcess()
	{
	}

	/** The column of a washing process property. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "WASHINGPROCESS.WASHINGPROCESS_ID";
		else if ( "code".equals(propertyName) )
			return "WASHINGPROCESS.CODE";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}
}
