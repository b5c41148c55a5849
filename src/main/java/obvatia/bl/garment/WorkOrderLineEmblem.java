/*
 * Holds one emblem of a work order line: its emblem template line, the product and size, the
 * placement, how it is attached, up to three lines of embroidery lettering, and the quantities
 * requested and issued. It has only getters and setters, so none of the values is validated or
 * derived from another. The link back to its WorkOrderLine is kept separately from that line's
 * emblem list.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.PersistentObject;

public class WorkOrderLineEmblem extends PersistentObject implements IPOChild
{
	private EmblemTemplateLine emblemTemplateLine;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * The embroideryLettering flag and the three lettering lines are independent: setting the flag
	 * to false leaves any stored lines in place, and the lines can be filled while the flag is
	 * false.
	 */
	private boolean embroideryLettering;
	private char dbFlag;
	/**
	 * qtyIssued and qtyRequested are separate ints starting at 0; nothing here keeps the issued
	 * quantity at or below the requested quantity.
	 */
	private int qtyIssued;
	private int attachmentBy;
	private Placement placement;
	/**
	 * setWorkOrderLine only assigns this field; it does not put this emblem into the line's
	 * allEmblems list, so keeping both sides matched is the caller's task.
	 */
	private WorkOrderLine workOrderLine;
	private int qtyRequested;

	public WorkOrderLineEmblem()
	{
		// Passes -1 as the id, as WorkOrderLine's no-argument constructor also does.
		super(-1);
	}

	public WorkOrderLineEmblem(long id)
	{
		super(id);
	}

	public EmblemTemplateLine getEmblemTemplateLine()
	{
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine)
	{
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public String getEmbroideryLetteringLine1()
	{
		return embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine1(String embroideryLetteringLine1)
	{
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2()
	{
		return embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine2(String embroideryLetteringLine2)
	{
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3()
	{
		return embroideryLetteringLine3;
	}

	public void setEmbroideryLetteringLine3(String embroideryLetteringLine3)
	{
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public boolean isEmbroideryLettering()
	{
		return embroideryLettering;
	}

	public void setEmbroideryLettering(boolean embroideryLettering)
	{
		this.embroideryLettering = embroideryLettering;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public void setQtyIssued(int qtyIssued)
	{
		this.qtyIssued = qtyIssued;
	}

	public void setAttachmentBy(int attachmentBy)
	{
		this.attachmentBy = attachmentBy;
	}

	public void setPlacement(Placement placement)
	{
		this.placement = placement;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine)
	{
		this.workOrderLine = workOrderLine;
	}

	public WorkOrderLine getWorkOrderLine()
	{
		return workOrderLine;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public int getQtyIssued()
	{
		return qtyIssued;
	}

	public int getAttachmentBy()
	{
		return attachmentBy;
	}

	public Placement getPlacement()
	{
		return placement;
	}

	public void setQtyRequested(int qtyRequested)
	{
		this.qtyRequested = qtyRequested;
	}

	public int getQtyRequested()
	{
		return qtyRequested;
	}
}
