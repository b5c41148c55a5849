/*
 * Persistent, described flag record with a code, booleans for cancel-scan assignment and delivery
 * prohibition, automatic-flag settings and two integer kinds, transfer and flag type. Each setter
 * changes only its own field, so setting autoFlag, for example, leaves attachedAutoFlag and
 * autoNotSelectableFlag as they were.
 */
package obvatia.bl.garment;

import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.PersistentObjectDesc;

public class Flag extends PersistentObjectDesc
{
	private String code;
	private boolean assignFlagCancelScan;
	private boolean prohibitDelivery;
	/**
	 * Linked automatic flag, possibly null; nothing here requires it to agree with autoFlag.
	 */
	private AutomaticFlag attachedAutoFlag;
	private boolean autoFlag;
	private boolean autoNotSelectableFlag;
	/**
	 * Integer stored exactly as given, with no range check.
	 */
	private int transfer;
	private int flagType;

	public Flag()
	{
		super(-1);
	}

	public Flag(long id)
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

	public boolean isAssignFlagCancelScan()
	{
		return assignFlagCancelScan;
	}

	public void setAssignFlagCancelScan(boolean assignFlagCancelScan)
	{
		this.assignFlagCancelScan = assignFlagCancelScan;
	}

	public boolean isProhibitDelivery()
	{
		return prohibitDelivery;
	}

	public void setProhibitDelivery(boolean prohibitDelivery)
	{
		this.prohibitDelivery = prohibitDelivery;
	}

	public void setAttachedAutoFlag(AutomaticFlag attachedAutoFlag)
	{
		this.attachedAutoFlag = attachedAutoFlag;
	}

	public void setAutoFlag(boolean autoFlag)
	{
		this.autoFlag = autoFlag;
	}

	public void setAutoNotSelectableFlag(boolean autoNotSelectableFlag)
	{
		this.autoNotSelectableFlag = autoNotSelectableFlag;
	}

	public void setTransfer(int transfer)
	{
		this.transfer = transfer;
	}

	public AutomaticFlag getAttachedAutoFlag()
	{
		return attachedAutoFlag;
	}

	public boolean isAutoFlag()
	{
		return autoFlag;
	}

	public boolean isAutoNotSelectableFlag()
	{
		return autoNotSelectableFlag;
	}

	public int getTransfer()
	{
		return transfer;
	}

	public int getFlagType()
	{
		return flagType;
	}

	public void setFlagType(int flagType)
	{
		this.flagType = flagType;
	}
}
