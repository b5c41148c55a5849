/*
 * Holds the facts used when validating a packing note: its id and plant department id, its status
 * as a string, two yes/no facts about where it is defined and processed, and an earlier external
 * packing status. No method here compares or checks the values; they are only stored and returned.
 */
package obvatia.dto.inwatec;

public class DTOInwatecValidationInfo
{
	private long packingNoteID;
	private long plantDepartmentID;
	/**
	 * The status is kept as a String, while previousExternalPackingStatus is an int, so the two
	 * cannot be compared directly.
	 */
	private String packingNoteStatus;
	/**
	 * Primitive booleans that default to false, so an unset fact reads the same as a negative one.
	 */
	private boolean packingNoteDefinedOnPlantDep;
	private boolean packingNoteProcessedByBU;
	/**
	 * An int that is 0 when never set, so a real status of 0 cannot be told apart from an unset
	 * one.
	 */
	private int previousExternalPackingStatus;

	public long getPackingNoteID()
	{
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID)
	{
		this.packingNoteID = packingNoteID;
	}

	public long getPlantDepartmentID()
	{
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID)
	{
		this.plantDepartmentID = plantDepartmentID;
	}

	public String getPackingNoteStatus()
	{
		return packingNoteStatus;
	}

	public void setPackingNoteStatus(String packingNoteStatus)
	{
		this.packingNoteStatus = packingNoteStatus;
	}

	public boolean isPackingNoteDefinedOnPlantDep()
	{
		return packingNoteDefinedOnPlantDep;
	}

	public void setPackingNoteDefinedOnPlantDep(boolean packingNoteDefinedOnPlantDep)
	{
		this.packingNoteDefinedOnPlantDep = packingNoteDefinedOnPlantDep;
	}

	public boolean isPackingNoteProcessedByBU()
	{
		return packingNoteProcessedByBU;
	}

	public void setPackingNoteProcessedByBU(boolean packingNoteProcessedByBU)
	{
		this.packingNoteProcessedByBU = packingNoteProcessedByBU;
	}

	public int getPreviousExternalPackingStatus()
	{
		return previousExternalPackingStatus;
	}

	public void setPreviousExternalPackingStatus(int previousExternalPackingStatus)
	{
		this.previousExternalPackingStatus = previousExternalPackingStatus;
	}
}
