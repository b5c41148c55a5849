/*
 * Describes one emblem on a contract emblem template: its product and size, colors, fabric,
 * placement, font, images, embroidery files and lettering, several integer codes and on/off
 * options, and two prices. It extends EmblemTemplateLine and adds only plain fields with getters
 * and setters, so every value comes back exactly as stored and none is derived from another. The
 * id constructor hands the id on to EmblemTemplateLine; the no-arg one leaves every field here at
 * its default.
 */
package obvatia.bl.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.Placement;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** A line (emblem) of a contract emblem template (CONTRACTEMBTEMPLINE). */
public class ContractEmbTempLine extends EmblemTemplateLine
{
	/**
	 * 'X' on every new instance until setDbFlag changes it.
	 */
	private char dbFlag = 'X';
	/**
	 * Two parent links are kept: this contract template and a general EmblemTemplate. They are set
	 * separately and nothing here keeps them in step; ContractEmbTemp is itself an EmblemTemplate
	 * subtype, so both fields can hold the same object.
	 */
	private ContractEmbTemp contractEmbTemp;
	private EmblemTemplate emblemTemplate;
	private Product product;
	private SizeDefinition sizeDefinition;
	private String description;
	/**
	 * description and description2 are independent strings, both null until set.
	 */
	private String description2;
	/**
	 * Three separate Color references, each null until set; setting one leaves the others
	 * unchanged.
	 */
	private Color textColor;
	private Color borderColor;
	private Color bkgColor;
	private Fabric fabric;
	private Placement placement;
	/**
	 * emblemType, attachmentBy and styleCode are plain int codes with no validation, all 0 on a
	 * new instance.
	 */
	private int emblemType;
	private int attachmentBy;
	/**
	 * 0 on a new instance; any int, negative values included, is accepted.
	 */
	private int qtyPerGarment;
	/**
	 * Emblem and placement images are separate references and may point to the same Image.
	 */
	private Image emblemImage;
	private Image placementImage;
	private EmblemFont font;
	/**
	 * Kept apart from font, so a size can be stored with no font set.
	 */
	private int fontSize;
	/**
	 * Paths are stored as plain strings; nothing here checks that the files exist or that the two
	 * paths differ.
	 */
	private String embroideryFilePathOriginal;
	private String embroideryFilePathProduction;
	/**
	 * Plain count, 0 until set, and not tied to the embroidery files.
	 */
	private int stitchCount;
	/**
	 * A double amount, 0.0 by default, stored apart from the price fields below.
	 */
	private double setupFee;
	private String colorPalette;
	/**
	 * The flag and the three lettering lines are stored independently: lines may be set while the
	 * flag is false, and the flag may be true with all three lines null.
	 */
	private boolean embroideryLettering;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	/**
	 * Independent on/off options, all false until set.
	 */
	private boolean customColor;
	private boolean customSize;
	private int styleCode;
	private boolean customerSupplied;
	private boolean active;
	/**
	 * price and salesPrice are two separate GenericPrice objects; setting one leaves the other
	 * untouched, and both are null on a new instance.
	 */
	private GenericPrice price;
	private GenericPrice salesPrice;

	public ContractEmbTempLine()
	{
	}

	public ContractEmbTempLine(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public ContractEmbTemp getContractEmbTemp()
	{
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp)
	{
		this.contractEmbTemp = contractEmbTemp;
	}

	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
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

	public Color getTextColor()
	{
		return textColor;
	}

	public void setTextColor(Color textColor)
	{
		this.textColor = textColor;
	}

	public Color getBorderColor()
	{
		return borderColor;
	}

	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
	}

	public Color getBkgColor()
	{
		return bkgColor;
	}

	public void setBkgColor(Color bkgColor)
	{
		this.bkgColor = bkgColor;
	}

	public Fabric getFabric()
	{
		return fabric;
	}

	public void setFabric(Fabric fabric)
	{
		this.fabric = fabric;
	}

	public Placement getPlacement()
	{
		return placement;
	}

	public void setPlacement(Placement placement)
	{
		this.placement = placement;
	}

	public int getEmblemType()
	{
		return emblemType;
	}

	public void setEmblemType(int emblemType)
	{
		this.emblemType = emblemType;
	}

	public int getAttachmentBy()
	{
		return attachmentBy;
	}

	public void setAttachmentBy(int attachmentBy)
	{
		this.attachmentBy = attachmentBy;
	}

	public int getQtyPerGarment()
	{
		return qtyPerGarment;
	}

	public void setQtyPerGarment(int qtyPerGarment)
	{
		this.qtyPerGarment = qtyPerGarment;
	}

	public Image getEmblemImage()
	{
		return emblemImage;
	}

	public void setEmblemImage(Image emblemImage)
	{
		this.emblemImage = emblemImage;
	}

	public Image getPlacementImage()
	{
		return placementImage;
	}

	public void setPlacementImage(Image placementImage)
	{
		this.placementImage = placementImage;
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

	public int getStitchCount()
	{
		return stitchCount;
	}

	public void setStitchCount(int stitchCount)
	{
		this.stitchCount = stitchCount;
	}

	public double getSetupFee()
	{
		return setupFee;
	}

	public void setSetupFee(double setupFee)
	{
		this.setupFee = setupFee;
	}

	public String getColorPalette()
	{
		return colorPalette;
	}

	public void setColorPalette(String colorPalette)
	{
		this.colorPalette = colorPalette;
	}

	public boolean isEmbroideryLettering()
	{
		return embroideryLettering;
	}

	public void setEmbroideryLettering(boolean embroideryLettering)
	{
		this.embroideryLettering = embroideryLettering;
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

	public int getStyleCode()
	{
		return styleCode;
	}

	public void setStyleCode(int styleCode)
	{
		this.styleCode = styleCode;
	}

	public boolean isCustomerSupplied()
	{
		return customerSupplied;
	}

	public void setCustomerSupplied(boolean customerSupplied)
	{
		this.customerSupplied = customerSupplied;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public GenericPrice getPrice()
	{
		return price;
	}

	public void setPrice(GenericPrice price)
	{
		this.price = price;
	}

	public GenericPrice getSalesPrice()
	{
		return salesPrice;
	}

	public void setSalesPrice(GenericPrice salesPrice)
	{
		this.salesPrice = salesPrice;
	}
}
