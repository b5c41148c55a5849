/*
 * One line of a client delivery note: which product, in which size and with which finishing
 * method, and how many. The line is joined to its note only through its own clientDeliveryNote
 * field, because the note class keeps no list of its lines.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** A line of a client delivery note: a product, size and finishing method delivered to a client. */
public class ClientDeliveryNoteLine extends PersistentObject
{
	/**
	 * The back-reference from the line to its note; to find a note's lines, look for the lines
	 * that point to that note.
	 */
	private ClientDeliveryNote clientDeliveryNote;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * A plain int that reads 0 on a new line until setQuantity is called.
	 */
	private int quantity;

	public ClientDeliveryNoteLine()
	{
	}

	public ClientDeliveryNoteLine(long id)
	{
		super(id);
	}

	public ClientDeliveryNote getClientDeliveryNote()
	{
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote)
	{
		this.clientDeliveryNote = clientDeliveryNote;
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

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
}
