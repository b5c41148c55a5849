/*
 * Groups modifications under a code and links them to two repair types, a plain one and one under
 * the COG name, plus a one-character unconfirmed flag. Every member stores and returns references
 * as given.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RepairType;

/** A group of modifications (MODIFICATIONGROUP) with the repair types they are billed as. */
public class ModificationGroup extends PersistentObject
{
	private String code;
	/**
	 * Returned as stored, so changes a caller makes to the list show here; null until set.
	 */
	private ArrayList<Modification> modifications;
	private RepairType repairType;
	private RepairType repairTypeCOG;
	/**
	 * Reads as the zero character until set, whereas PackContents starts its dbFlag at 'X'.
	 */
	private char unconfirmedFlag;

	public ModificationGroup()
	{
	}

	public ModificationGroup(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public ArrayList<Modification> getModifications()
	{
		return modifications;
	}

	public void setModifications(ArrayList<Modification> modifications)
	{
		this.modifications = modifications;
	}

	public RepairType getRepairType()
	{
		return repairType;
	}

	public void setRepairType(RepairType repairType)
	{
		this.repairType = repairType;
	}

	public RepairType getRepairTypeCOG()
	{
		return repairTypeCOG;
	}

	public void setRepairTypeCOG(RepairType repairTypeCOG)
	{
		this.repairTypeCOG = repairTypeCOG;
	}

	public char getUnconfirmedFlag()
	{
		return unconfirmedFlag;
	}

	public void setUnconfirmedFlag(char unconfirmedFlag)
	{
		this.unconfirmedFlag = unconfirmedFlag;
	}
}
