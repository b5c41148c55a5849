/*
 * Carries a wearer employment in flattened form: the wearer, department, function, delivery and
 * distribution points, locker and garment dispenser as code or number DTOs, plus dispense credit,
 * card number and a one-character dbFlag. The long constructor fills sixteen of these fields.
 * codeLabelLayout, dTOWearer, flag, nameLabelLayout, systemUserID, timestamp and
 * dTODeptPerDistributionPoint are set only through their setters. Every accessor reads or writes
 * one field with no checks, so nulls and any values pass through unchanged.
 */
package obvatia.dto.garment;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import java.io.Serializable;
import java.sql.Timestamp;

public class DTOWearerEmploymentSmall implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Held apart from dTOWearer below: the constructor and setWearer fill this field, setDTOWearer
	 * fills the other, and neither copies into the other. A reader must use the accessor that
	 * matches how the object was built.
	 */
	private DTOWearer wearer;
	private DTONumber department;
	private short sequenceNumber;
	private DTOCode wearerFunction;
	private DTOCode deliveryPoint;
	private DTOCode locker;
	/**
	 * Each location keeps its own delivery point code, apart from deliveryPoint; setting one of
	 * these codes does not touch the others.
	 */
	private DTOCode lockerDeliveryPoint;
	private DTOCode garmentDispenser;
	private DTOCode garmentDispenserDeliveryPoint;
	/**
	 * A plain int with no bounds check, so a negative value is stored as given.
	 */
	private int dispenseCredit;
	private String cardNumber;
	private DTOCode externalLocker;
	/**
	 * Holds the zero char when the object comes from a constructor other than the long one,
	 * because no other code here gives it a value.
	 */
	private char dbFlag;

	private long id;
	private LabelLayout codeLabelLayout;
	private DTOWearer dTOWearer;
	/**
	 * Typed as Flag, whereas DTOWearerSmall keeps its flag as a DTOCode, so a value cannot move
	 * between the two without conversion.
	 */
	private Flag flag;
	private LabelLayout nameLabelLayout;
	private long systemUserID;
	/**
	 * Set only through setTimestamp; it is null after any constructor.
	 */
	private Timestamp timestamp;
	/**
	 * Set only by its setter and independent of department and distributionPoint, which the long
	 * constructor fills.
	 */
	private DTONumber dTODeptPerDistributionPoint;
	private DTONumber distributionPoint;
	private DTOCode distributionPointCostCenter;

	public DTOWearerEmploymentSmall()
	{
	}

	/**
	 * Takes distributionPoint and distributionPointCostCenter between deliveryPoint and locker, so
	 * callers must pass arguments in this exact positional order. Many neighbouring parameters
	 * share the type DTOCode, so a swapped pair compiles without error.
	 */
	public DTOWearerEmploymentSmall(long id, DTOWearer wearer, DTONumber department, short sequenceNumber, DTOCode wearerFunction, DTOCode deliveryPoint, DTONumber distributionPoint, DTOCode distributionPointCostCenter, DTOCode locker, DTOCode lockerDeliveryPoint, DTOCode garmentDispenser, DTOCode garmentDispenserDeliveryPoint, int dispenseCredit, String cardNumber, DTOCode externalLocker, char dbFlag)
	{
		this.id = id;
		this.wearer = wearer;
		this.department = department;
		this.sequenceNumber = sequenceNumber;
		this.wearerFunction = wearerFunction;
		this.deliveryPoint = deliveryPoint;
		this.distributionPoint = distributionPoint;
		this.distributionPointCostCenter = distributionPointCostCenter;
		this.locker = locker;
		this.lockerDeliveryPoint = lockerDeliveryPoint;
		this.garmentDispenser = garmentDispenser;
		this.garmentDispenserDeliveryPoint = garmentDispenserDeliveryPoint;
		this.dispenseCredit = dispenseCredit;
		this.cardNumber = cardNumber;
		this.externalLocker = externalLocker;
		this.dbFlag = dbFlag;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout)
	{
		this.codeLabelLayout = codeLabelLayout;
	}

	public void setDTOWearer(DTOWearer dTOWearer)
	{
		this.dTOWearer = dTOWearer;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout)
	{
		this.nameLabelLayout = nameLabelLayout;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setDTODeptPerDistributionPoint(DTONumber dTODeptPerDistributionPoint)
	{
		this.dTODeptPerDistributionPoint = dTODeptPerDistributionPoint;
	}

	public void setDistributionPoint(DTONumber distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public void setDistributionPointCostCenter(DTOCode distributionPointCostCenter)
	{
		this.distributionPointCostCenter = distributionPointCostCenter;
	}

	public DTOWearer getWearer()
	{
		return wearer;
	}

	public void setWearer(DTOWearer wearer)
	{
		this.wearer = wearer;
	}

	public DTONumber getDepartment()
	{
		return department;
	}

	public void setDepartment(DTONumber department)
	{
		this.department = department;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public DTOCode getWearerFunction()
	{
		return wearerFunction;
	}

	public void setWearerFunction(DTOCode wearerFunction)
	{
		this.wearerFunction = wearerFunction;
	}

	public DTOCode getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DTOCode deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public DTOCode getLocker()
	{
		return locker;
	}

	public void setLocker(DTOCode locker)
	{
		this.locker = locker;
	}

	public DTOCode getLockerDeliveryPoint()
	{
		return lockerDeliveryPoint;
	}

	public void setLockerDeliveryPoint(DTOCode lockerDeliveryPoint)
	{
		this.lockerDeliveryPoint = lockerDeliveryPoint;
	}

	public DTOCode getGarmentDispenser()
	{
		return garmentDispenser;
	}

	public void setGarmentDispenser(DTOCode garmentDispenser)
	{
		this.garmentDispenser = garmentDispenser;
	}

	public DTOCode getGarmentDispenserDeliveryPoint()
	{
		return garmentDispenserDeliveryPoint;
	}

	public void setGarmentDispenserDeliveryPoint(DTOCode garmentDispenserDeliveryPoint)
	{
		this.garmentDispenserDeliveryPoint = garmentDispenserDeliveryPoint;
	}

	public int getDispenseCredit()
	{
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit)
	{
		this.dispenseCredit = dispenseCredit;
	}

	public String getCardNumber()
	{
		return cardNumber;
	}

	public void setCardNumber(String cardNumber)
	{
		this.cardNumber = cardNumber;
	}

	public DTOCode getExternalLocker()
	{
		return externalLocker;
	}

	public void setExternalLocker(DTOCode externalLocker)
	{
		this.externalLocker = externalLocker;
	}

	/**
	 * Sets only the id; every reference stays null, the numbers stay 0 and dbFlag holds the zero
	 * char.
	 */
	public DTOWearerEmploymentSmall(long id)
	{
		this.id = id;
	}

	public LabelLayout getCodeLabelLayout()
	{
		return codeLabelLayout;
	}

	public DTOWearer getDTOWearer()
	{
		return dTOWearer;
	}

	public Flag getFlag()
	{
		return flag;
	}

	public LabelLayout getNameLabelLayout()
	{
		return nameLabelLayout;
	}

	public long getSystemUserID()
	{
		return systemUserID;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public DTONumber getDTODeptPerDistributionPoint()
	{
		return dTODeptPerDistributionPoint;
	}

	public DTONumber getDistributionPoint()
	{
		return distributionPoint;
	}

	public DTOCode getDistributionPointCostCenter()
	{
		return distributionPointCostCenter;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
