/*
 * Serializable value holder grouping a product, quality grade, size definition, quantity,
 * packing-note line ids, a note number and a stock reservation per grade. Fields are stored and
 * returned as given, without cross-checks.
 */
package obvatia.bl.garment;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.io.Serializable;
import java.util.ArrayList;

public class VCreatePickListRscPnps implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList, so element types are not checked at compile time and readers cast each
	 * element. The getter hands back this same list rather than a copy.
	 */
	private ArrayList packingNoteLineIDs;
	private Product product;
	private QualityGrade qualityGrade;
	/**
	 * No range check is made, so negative or zero quantities are stored unchanged.
	 */
	private int quantity;
	private SizeDefinition sizeDefinition;
	private boolean codeUniquely;
	/**
	 * Stays 0 until setNoteNumber is called.
	 */
	private long noteNumber;
	private StockReservationPerGrade stockReservationPerGrade;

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

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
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

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade)
	{
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

}
