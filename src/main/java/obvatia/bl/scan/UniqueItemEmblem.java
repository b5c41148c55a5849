/*
 * Holds one emblem record: a product and size or a free description, its quantities and type, the
 * attach date, the template line, return stock data and a back reference to its UniqueItem. All
 * members are plain getters and setters except belongsTo, which decides whether this emblem
 * matches a given product, size, description and type.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Date;
import obvatia.bl.PersistentObject;

public class UniqueItemEmblem extends PersistentObject
{
	private String description;
	private Product product;
	/**
	 * A whole-number quantity, while requestedQty is a double; nothing here relates the two
	 * values.
	 */
	private long quantity;
	private StockRoom returnStockRoom;
	private SizeDefinition sizeDefinition;
	private StockRoomLocation stockRoomLocation;
	private boolean detach;
	private boolean returnToStock;
	private Date attachDate;
	private long attachedBeforeQty;
	/**
	 * emblemTemplateLine and emblemTemplateLineID have separate setters, so the id is not taken
	 * from the object and the two can differ.
	 */
	private EmblemTemplateLine emblemTemplateLine;
	private long emblemTemplateLineID;
	private int emblemType;

	public UniqueItemEmblem()
	{
		super(-1);
	}

	public UniqueItemEmblem(long id)
	{
		super(id);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public StockRoom getReturnStockRoom()
	{
		return returnStockRoom;
	}

	public void setReturnStockRoom(StockRoom returnStockRoom)
	{
		this.returnStockRoom = returnStockRoom;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public boolean isDetach()
	{
		return detach;
	}

	public void setDetach(boolean detach)
	{
		this.detach = detach;
	}

	public boolean isReturnToStock()
	{
		return returnToStock;
	}

	public void setReturnToStock(boolean returnToStock)
	{
		this.returnToStock = returnToStock;
	}

	public void setAttachDate(Date attachDate)
	{
		this.attachDate = attachDate;
	}

	public void setAttachedBeforeQty(long attachedBeforeQty)
	{
		this.attachedBeforeQty = attachedBeforeQty;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine)
	{
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public void setEmblemTemplateLineID(long emblemTemplateLineID)
	{
		this.emblemTemplateLineID = emblemTemplateLineID;
	}

	public void setEmblemType(int emblemType)
	{
		this.emblemType = emblemType;
	}

	private ReasonCode returnReason;

	public ReasonCode getReturnReason()
	{
		return returnReason;
	}

	public void setReturnReason(ReasonCode returnReason)
	{
		this.returnReason = returnReason;
	}

	private boolean fromStock;

	public boolean isFromStock()
	{
		return fromStock;
	}

	public void setFromStock(boolean fromStock)
	{
		this.fromStock = fromStock;
	}

	private double requestedQty;

	public double getRequestedQty()
	{
		return requestedQty;
	}

	public void setRequestedQty(double requestedQty)
	{
		this.requestedQty = requestedQty;
	}

	private long wOEmblemLineID;

	public long getWOEmblemLineID()
	{
		return wOEmblemLineID;
	}

	public void setWOEmblemLineID(long wOEmblemLineID)
	{
		this.wOEmblemLineID = wOEmblemLineID;
	}

	/**
	 * True when this emblem is the given one: with a product, the same product and size (no size
	 * matches no size) and emblem type; without a product, a product-less emblem of the same
	 * description and emblem type.
	 */
	public boolean belongsTo(Product otherProduct, SizeDefinition otherSize, String otherDescription, int otherEmblemType)
	{
		// The type is compared first, so an emblem of another type never matches, whatever its
		// product or description.
		if ( emblemType != otherEmblemType )
			return false;
		// A given product selects the product-and-size comparison, and otherDescription is then
		// ignored.
		if ( otherProduct != null )
		{
			// Products are compared by id, so two distinct objects for the same product match.
			if ( product == null || product.getID() != otherProduct.getID() )
				return false;
			// -1 stands for no size on either side. Example: two null sizes give -1 == -1, a
			// match; a null size here against size 3 gives -1 versus 3, no match.
			long sizeID = sizeDefinition != null ? sizeDefinition.getID() : -1;
			long otherSizeID = otherSize != null ? otherSize.getID() : -1;
			return sizeID == otherSizeID;
		}
		// Without a given product the other size is ignored. Objects.equals treats two null
		// descriptions as equal, and an emblem that has its own product never matches here.
		return product == null && java.util.Objects.equals(description, otherDescription);
	}

	/**
	 * Back reference to the item, set only through setUniqueItem; belongsTo does not look at it.
	 */
	private UniqueItem uniqueItem;

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public Date getAttachDate()
	{
		return attachDate;
	}

	public long getEmblemTemplateLineID()
	{
		return emblemTemplateLineID;
	}

	public int getEmblemType()
	{
		return emblemType;
	}

	public long getAttachedBeforeQty()
	{
		return attachedBeforeQty;
	}

	public EmblemTemplateLine getEmblemTemplateLine()
	{
		return emblemTemplateLine;
	}
}
