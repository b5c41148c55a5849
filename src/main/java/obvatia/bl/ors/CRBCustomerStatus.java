package obvatia.bl.ors;

/** Statuses of a cleanroom batch customer (CLEANROOMBATCHCUSTOMER.CRBCUSTOMERSTATUS), with their stored codes. */
public enum CRBCustomerStatus
{
	/** All delivery notes of the batch customer are generated. */
	CLOSED(1);

	/**
	 * Codes are stored in the column, so changing one would misread existing rows.
	 */
	private final int code;

	CRBCustomerStatus(int code)
	{
		this.code = code;
	}

	/** The code stored in the column. */
	public int get()
	{
		return code;
	}
}
