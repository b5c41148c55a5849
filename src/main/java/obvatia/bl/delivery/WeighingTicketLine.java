/*
 * Holds one line of a weighing ticket: where the weighed goods belong (department, distribution
 * point), what was weighed (weighing category, container, container type), gross and tare weights
 * with a soil portion and a count of weight decimals, and the sequence number and timestamp of the
 * weighing. The line refers to its ticket only by the ticket id, not by an object, so a ticket and
 * its lines stay linked only as long as the ids agree. Every method besides the constructors reads
 * or writes one field.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.WeighingCategory;

import java.sql.Timestamp;

public class WeighingTicketLine extends PersistentObject implements IPOChild
{
	private Department department;
	private DistributionPoint distributionPoint;
	private WeighingCategory weighingCategory;
	private Container container;
	private ContainerType containerType;
	/**
	 * Gross and tare are stored separately, and no net weight is derived here. weightDecimals is
	 * kept beside them, but nothing in this class rounds the doubles to it.
	 */
	private double grossWeight;
	private double tareWeight;
	private double soilPortion;
	private int weightDecimals;
	private String weighingSequenceNr;
	private Timestamp weighingTimestamp;
	private long weighingTicketID;
	/**
	 * Starts as 'X' instead of the char default of zero, so a line built in code carries that flag
	 * until setDbFlag overwrites it.
	 */
	private char dbFlag = 'X';

	public WeighingTicketLine()
	{
	}

	public WeighingTicketLine(long id)
	{
		super(id);
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	public Container getContainer()
	{
		return container;
	}

	public void setContainer(Container container)
	{
		this.container = container;
	}

	public ContainerType getContainerType()
	{
		return containerType;
	}

	public void setContainerType(ContainerType containerType)
	{
		this.containerType = containerType;
	}

	public double getGrossWeight()
	{
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight)
	{
		this.grossWeight = grossWeight;
	}

	public double getTareWeight()
	{
		return tareWeight;
	}

	public void setTareWeight(double tareWeight)
	{
		this.tareWeight = tareWeight;
	}

	public double getSoilPortion()
	{
		return soilPortion;
	}

	public void setSoilPortion(double soilPortion)
	{
		this.soilPortion = soilPortion;
	}

	public int getWeightDecimals()
	{
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals)
	{
		this.weightDecimals = weightDecimals;
	}

	public String getWeighingSequenceNr()
	{
		return weighingSequenceNr;
	}

	public void setWeighingSequenceNr(String weighingSequenceNr)
	{
		this.weighingSequenceNr = weighingSequenceNr;
	}

	public Timestamp getWeighingTimestamp()
	{
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp)
	{
		this.weighingTimestamp = weighingTimestamp;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	/** The id of the weighing ticket the line belongs to. */
	public long getWeighingTicketID()
	{
		return weighingTicketID;
	}

	public void setWeighingTicketID(long weighingTicketID)
	{
		this.weighingTicketID = weighingTicketID;
	}
}
