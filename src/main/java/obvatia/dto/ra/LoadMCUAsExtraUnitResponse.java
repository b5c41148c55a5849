package obvatia.dto.ra;

/**
 * The mat carry unit loaded as extra unit and an error code.
 */
public class LoadMCUAsExtraUnitResponse
{
	/**
	 * Null until set; a response carrying only an error code has no unit.
	 */
	private MatCarryUnitDTO matCarryUnitDTO;
	private String errorCode;

	public MatCarryUnitDTO getMatCarryUnitDTO()
	{
		return matCarryUnitDTO;
	}

	public void setMatCarryUnitDTO(MatCarryUnitDTO matCarryUnitDTO)
	{
		this.matCarryUnitDTO = matCarryUnitDTO;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}
}
