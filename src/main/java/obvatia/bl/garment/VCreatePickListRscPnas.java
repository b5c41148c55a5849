/*
 * Serializable value holder grouping a packing note, a list of packing-note line ids, a product, a
 * size definition, a quantity and a coding switch. Fields are stored as given, and nothing checks
 * that they agree with each other.
 */
package obvatia.bl.garment;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing an instance also serializes the packing note, product and size definition it refers
 * to, so each non-null one must itself be serializable or writing fails with
 * NotSerializableException.
 */
public class VCreatePickListRscPnas implements Serializable
{
	private static final long serialVersionUID = 1L;

	private PackingNote packingNote;
	private ArrayList packingNoteLineIDs;
	private Product product;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private boolean codeUniquely;

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}

	public ArrayList getPackingNoteLineIDs()
	{
		return packingNoteLineIDs;
	}

	public void setPackingNoteLineIDs(ArrayList packingNoteLineIDs)
	{
		this.packingNoteLineIDs = packingNoteLineIDs;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setCodeUniquely(boolean codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

}
