/*
 * Holds one line of an emblem template: the emblem's look (colors, palette, font and size, fabric,
 * images, lettering lines, embroidery files, stitch count), where and how it goes on a garment,
 * stock room return data, contract data, a price and a sales price, an optional return reason, its
 * embroidery colors and its per-type price lists. The line points back to its template through a
 * direct reference, while EmbroideryColor points to a line only by id. Apart from the
 * constructors, every method reads or writes one field, with no checks between related fields.
 */
package obvatia.bl.garment;

import java.util.HashMap;
import java.util.Map;
import obvatia.bl.customer.GenericPrice;
import java.util.ArrayList;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class EmblemTemplateLine extends PersistentObject implements IPOChild
{
	private int attachmentBy;
	private Color bkgColor;
	private Color borderColor;
	private String colorPalette;
	private String description;
	private String description2;
	private Image emblemImage;
	/**
	 * Back reference to the owning template. Setting it does not add this line to the template's
	 * list, so the caller has to set both sides to keep them in step.
	 */
	private EmblemTemplate emblemTemplate;
	private int emblemType;
	/**
	 * Both embroidery file paths are plain strings; nothing here checks that they exist or that
	 * they differ.
	 */
	private String embroideryFilePathOriginal;
	private String embroideryFilePathProduction;
	/**
	 * The three lettering lines are stored independently of the embroideryLettering flag, so
	 * setting the flag to false does not clear them.
	 */
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private Fabric fabric;
	private EmblemFont font;
	private int fontSize;
	/**
	 * Placement and its image are separate fields, so changing the placement leaves the old
	 * placementImage in place.
	 */
	private Placement placement;
	private Image placementImage;
	private Product product;
	private int qtyPerGarment;
	/**
	 * The return stock room and location are set apart from returnToStock, and clearing that flag
	 * keeps both references.
	 */
	private StockRoom returnStockRoom;
	private double setupFee;
	private SizeDefinition sizeDefinition;
	private int stitchCount;
	private StockRoomLocation stockRoomLocation;
	private int styleCode;
	private Color textColor;
	/**
	 * All flags start false and all numbers start at zero, so isActive() returns false on a new
	 * line until setActive(true) is called.
	 */
	private boolean active;
	private boolean customColor;
	private boolean customSize;
	private boolean customerSupplied;
	private boolean detach;
	private boolean embroideryLettering;
	private boolean returnToStock;
	private String contractCode;
	private String contractDescription;
	/**
	 * The contract id, code and description are three independent fields. Setting the id does not
	 * look up or refresh the code and description.
	 */
	private long contractID;
	/**
	 * A single price and a sales price, kept beside the per-type lists in allPrices. Nothing here
	 * derives one from the other.
	 */
	private GenericPrice price;
	private GenericPrice salesPrice;
	/**
	 * Starts as the char zero, unlike WeighingTicketLine, which starts at 'X'. setDbFlag is the
	 * only way it changes.
	 */
	private char dbFlag;
	/**
	 * Wildcard type: callers can read colors of any EmbroideryColor subclass, but they can add
	 * only null through the returned list.
	 */
	private ArrayList<? extends EmbroideryColor> embroideryColors;
	/**
	 * Each instance gets its own empty map, so getAllPrices(type) never fails on a new line; it
	 * just returns null.
	 */
	private Map<Integer, ArrayList<GenericPrice>> allPrices = new HashMap<Integer, ArrayList<GenericPrice>>();

	public EmblemTemplateLine()
	{
		// A line built without an id is given -1, as EmblemTemplate and the price classes do.
		super(-1);
	}

	public EmblemTemplateLine(long id)
	{
		super(id);
	}

	public int getAttachmentBy()
	{
		return attachmentBy;
	}

	public void setAttachmentBy(int attachmentBy)
	{
		this.attachmentBy = attachmentBy;
	}

	public Color getBkgColor()
	{
		return bkgColor;
	}

	public void setBkgColor(Color bkgColor)
	{
		this.bkgColor = bkgColor;
	}

	public Color getBorderColor()
	{
		return borderColor;
	}

	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
	}

	public String getColorPalette()
	{
		return colorPalette;
	}

	public void setColorPalette(String colorPalette)
	{
		this.colorPalette = colorPalette;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription2()
	{
		return description2;
	}

	public void setDescription2(String description2)
	{
		this.description2 = description2;
	}

	public Image getEmblemImage()
	{
		return emblemImage;
	}

	public void setEmblemImage(Image emblemImage)
	{
		this.emblemImage = emblemImage;
	}

	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

	public int getEmblemType()
	{
		return emblemType;
	}

	public void setEmblemType(int emblemType)
	{
		this.emblemType = emblemType;
	}

	public String getEmbroideryFilePathOriginal()
	{
		return embroideryFilePathOriginal;
	}

	public void setEmbroideryFilePathOriginal(String embroideryFilePathOriginal)
	{
		this.embroideryFilePathOriginal = embroideryFilePathOriginal;
	}

	public String getEmbroideryFilePathProduction()
	{
		return embroideryFilePathProduction;
	}

	public void setEmbroideryFilePathProduction(String embroideryFilePathProduction)
	{
		this.embroideryFilePathProduction = embroideryFilePathProduction;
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

	public Fabric getFabric()
	{
		return fabric;
	}

	public void setFabric(Fabric fabric)
	{
		this.fabric = fabric;
	}

	public EmblemFont getFont()
	{
		return font;
	}

	public void setFont(EmblemFont font)
	{
		this.font = font;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	public Placement getPlacement()
	{
		return placement;
	}

	public void setPlacement(Placement placement)
	{
		this.placement = placement;
	}

	public Image getPlacementImage()
	{
		return placementImage;
	}

	public void setPlacementImage(Image placementImage)
	{
		this.placementImage = placementImage;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getQtyPerGarment()
	{
		return qtyPerGarment;
	}

	public void setQtyPerGarment(int qtyPerGarment)
	{
		this.qtyPerGarment = qtyPerGarment;
	}

	public StockRoom getReturnStockRoom()
	{
		return returnStockRoom;
	}

	public void setReturnStockRoom(StockRoom returnStockRoom)
	{
		this.returnStockRoom = returnStockRoom;
	}

	public double getSetupFee()
	{
		return setupFee;
	}

	public void setSetupFee(double setupFee)
	{
		this.setupFee = setupFee;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public int getStitchCount()
	{
		return stitchCount;
	}

	public void setStitchCount(int stitchCount)
	{
		this.stitchCount = stitchCount;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public int getStyleCode()
	{
		return styleCode;
	}

	public void setStyleCode(int styleCode)
	{
		this.styleCode = styleCode;
	}

	public Color getTextColor()
	{
		return textColor;
	}

	public void setTextColor(Color textColor)
	{
		this.textColor = textColor;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isCustomColor()
	{
		return customColor;
	}

	public void setCustomColor(boolean customColor)
	{
		this.customColor = customColor;
	}

	public boolean isCustomSize()
	{
		return customSize;
	}

	public void setCustomSize(boolean customSize)
	{
		this.customSize = customSize;
	}

	public boolean isCustomerSupplied()
	{
		return customerSupplied;
	}

	public void setCustomerSupplied(boolean customerSupplied)
	{
		this.customerSupplied = customerSupplied;
	}

	public boolean isDetach()
	{
		return detach;
	}

	public void setDetach(boolean detach)
	{
		this.detach = detach;
	}

	public boolean isEmbroideryLettering()
	{
		return embroideryLettering;
	}

	public void setEmbroideryLettering(boolean embroideryLettering)
	{
		this.embroideryLettering = embroideryLettering;
	}

	public boolean isReturnToStock()
	{
		return returnToStock;
	}

	public void setReturnToStock(boolean returnToStock)
	{
		this.returnToStock = returnToStock;
	}

	public void setContractCode(String contractCode)
	{
		this.contractCode = contractCode;
	}

	public void setContractDescription(String contractDescription)
	{
		this.contractDescription = contractDescription;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
	}

	public void setPrice(GenericPrice price)
	{
		this.price = price;
	}

	public void setSalesPrice(GenericPrice salesPrice)
	{
		this.salesPrice = salesPrice;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show up here.
	 */
	public void setEmbroideryColors(ArrayList<? extends EmbroideryColor> embroideryColors)
	{
		this.embroideryColors = embroideryColors;
	}

	public ArrayList<? extends EmbroideryColor> getEmbroideryColors()
	{
		return embroideryColors;
	}

	/** The prices of this line per price type. */
	public ArrayList<GenericPrice> getAllPrices(int priceType)
	{
		// Returns null when the type was never set. A type set to null also gives null, so the two
		// cases look alike.
		return allPrices.get(priceType);
	}

	public void setAllPrices(int priceType, ArrayList<GenericPrice> prices)
	{
		// Replaces any list already stored for the type rather than adding to it.
		allPrices.put(priceType, prices);
	}

	public String getContractCode()
	{
		return contractCode;
	}

	public String getContractDescription()
	{
		return contractDescription;
	}

	public long getContractID()
	{
		return contractID;
	}

	public GenericPrice getPrice()
	{
		return price;
	}

	public GenericPrice getSalesPrice()
	{
		return salesPrice;
	}

	/**
	 * Returns the live map, not a copy, so a put or remove on it changes this line's prices just
	 * as setAllPrices does.
	 */
	public Map<Integer, ArrayList<GenericPrice>> getAllPrices()
	{
		return allPrices;
	}

	/**
	 * Declared after the methods but an ordinary field; it stays null until setReturnReason is
	 * called.
	 */
	private ReasonCode returnReason;

	public ReasonCode getReturnReason()
	{
		return returnReason;
	}

	public void setReturnReason(ReasonCode returnReason)
	{
		this.returnReason = returnReason;
	}
}
