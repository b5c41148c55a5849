/*
 * Holds one container entry of a packing note as a persisted object: the container and its type,
 * weighing data (gross and tare weight, soil portion, category, ticket line, timestamps), a price
 * and amount, and special sizes. Each field is plain storage with a getter and setter and no
 * derived values. The parent note is referred to only by its long id, and a char flag starts at
 * 'X' for every new instance.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;

import java.sql.Timestamp;

/**
 * Implements IPOChild next to PersistentObject; the id passed to the one-argument constructor goes
 * to PersistentObject.
 */
public class PackingNoteContainer extends PersistentObject implements IPOChild
{
	/**
	 * The parent is held by id, not by reference, and reads 0 until set;
	 * PackingNote.addPackingNoteContainer leaves it unset, so the caller must fill it.
	 */
	private long packingNoteID;
	/**
	 * A short, so only -32768 to 32767.
	 */
	private short sequenceNumber;
	private Container container;
	private ContainerType containerType;
	private UniqueCurtain uniqueCurtain;
	private WeighingCategory weighingCategory;
	private WeighingTicketLine weighingTicketLine;
	/**
	 * Gross weight, tare weight and soil portion are stored separately as given; nothing here
	 * computes one from the others.
	 */
	private double grossWeight;
	private double tareWeight;
	private double soilPortion;
	/**
	 * Stored beside the weights but not applied to them: setting it does not round grossWeight or
	 * tareWeight.
	 */
	private int weightDecimals;
	/**
	 * Amount and price are independent doubles; the class does not derive one from the other or
	 * from the weights.
	 */
	private double amount;
	private double price;
	/**
	 * Tax group code and weighing sequence are strings, null until set.
	 */
	private String taxGroupCode;
	private String weighingSequencenr;
	/**
	 * The three timestamps are null until set and are set separately from each other.
	 */
	private Timestamp weighingTimestamp;
	private Timestamp deliveryScanTimestamp;
	private Timestamp cutainScanTimestamp;
	/**
	 * Both flags start false and are read and written only through their own accessors here.
	 */
	private boolean referenceWeighing;
	private boolean createContainerScanAfterStore;
	/**
	 * Special length, width and quantity are ints, 0 until set, with no range checks.
	 */
	private int specialLength;
	private int specialWidth;
	private int specialQuantity;
	/**
	 * Starts as 'X' on every instance, whichever constructor runs, because field initializers
	 * apply after the super call.
	 */
	private char dbFlag = 'X';

	public PackingNoteContainer()
	{
	}

	public PackingNoteContainer(long id)
	{
		super(id);
	}

	public long getPackingNoteID()
	{
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID)
	{
		this.packingNoteID = packingNoteID;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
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

	public UniqueCurtain getUniqueCurtain()
	{
		return uniqueCurtain;
	}

	public void setUniqueCurtain(UniqueCurtain uniqueCurtain)
	{
		this.uniqueCurtain = uniqueCurtain;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	public WeighingTicketLine getWeighingTicketLine()
	{
		return weighingTicketLine;
	}

	public void setWeighingTicketLine(WeighingTicketLine weighingTicketLine)
	{
		this.weighingTicketLine = weighingTicketLine;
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

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public String getTaxGroupCode()
	{
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode)
	{
		this.taxGroupCode = taxGroupCode;
	}

	public String getWeighingSequencenr()
	{
		return weighingSequencenr;
	}

	public void setWeighingSequencenr(String weighingSequencenr)
	{
		this.weighingSequencenr = weighingSequencenr;
	}

	public Timestamp getWeighingTimestamp()
	{
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp)
	{
		this.weighingTimestamp = weighingTimestamp;
	}

	public Timestamp getDeliveryScanTimestamp()
	{
		return deliveryScanTimestamp;
	}

	public void setDeliveryScanTimestamp(Timestamp deliveryScanTimestamp)
	{
		this.deliveryScanTimestamp = deliveryScanTimestamp;
	}

	public Timestamp getCutainScanTimestamp()
	{
		return cutainScanTimestamp;
	}

	public void setCutainScanTimestamp(Timestamp cutainScanTimestamp)
	{
		this.cutainScanTimestamp = cutainScanTimestamp;
	}

	public boolean isReferenceWeighing()
	{
		return referenceWeighing;
	}

	public void setReferenceWeighing(boolean referenceWeighing)
	{
		this.referenceWeighing = referenceWeighing;
	}

	public boolean isCreateContainerScanAfterStore()
	{
		return createContainerScanAfterStore;
	}

	public void setCreateContainerScanAfterStore(boolean createContainerScanAfterStore)
	{
		this.createContainerScanAfterStore = createContainerScanAfterStore;
	}

	public int getSpecialLength()
	{
		return specialLength;
	}

	public void setSpecialLength(int specialLength)
	{
		this.specialLength = specialLength;
	}

	public int getSpecialWidth()
	{
		return specialWidth;
	}

	public void setSpecialWidth(int specialWidth)
	{
		this.specialWidth = specialWidth;
	}

	public int getSpecialQuantity()
	{
		return specialQuantity;
	}

	public void setSpecialQuantity(int specialQuantity)
	{
		this.specialQuantity = specialQuantity;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	/**
	 * Accepts any char; nothing here checks the value or restores 'X'.
	 */
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
