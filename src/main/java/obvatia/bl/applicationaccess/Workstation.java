/*
 * Persistent workstation record: its code and description, the plant, department and business unit
 * it belongs to, how it handles delivery notes, and an optional UHF concentrator. It is made of
 * plain getters and setters with no derived values.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;

/**
 * Every reference field starts null and both int options start at 0 until they are set.
 */
public class Workstation extends PersistentObject
{
	private String code;
	private String description;
	private Plant plant;
	private PlantDepartment plantDepartment;
	private BusinessUnit businessUnit;
	/** 1: delivery notes of all plant departments are handled at this workstation, 0: only its own department's */
	private int delNoteAllPlantDepartments;
	/** how far back delivery notes may be consulted here (1 and 2 limit it to recent notes) */
	private int delNoteHistoryConsult;

	public Workstation()
	{
	}

	/**
	 * Constructor for an existing record; the id is handed to PersistentObject and the other
	 * fields stay unset.
	 */
	public Workstation(long id)
	{
		super(id);
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public int getDelNoteAllPlantDepartments()
	{
		return delNoteAllPlantDepartments;
	}

	public void setDelNoteAllPlantDepartments(int delNoteAllPlantDepartments)
	{
		this.delNoteAllPlantDepartments = delNoteAllPlantDepartments;
	}

	public int getDelNoteHistoryConsult()
	{
		return delNoteHistoryConsult;
	}

	public void setDelNoteHistoryConsult(int delNoteHistoryConsult)
	{
		this.delNoteHistoryConsult = delNoteHistoryConsult;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/** the plant the workstation is at */
	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	/**
	 * Declared apart from the other fields but behaves like them: it stays null until
	 * setUhfConcentrator is called.
	 */
	private UHFConcentrator uhfConcentrator;

	public UHFConcentrator getUhfConcentrator()
	{
		return uhfConcentrator;
	}

	public void setUhfConcentrator(UHFConcentrator uhfConcentrator)
	{
		this.uhfConcentrator = uhfConcentrator;
	}
}
