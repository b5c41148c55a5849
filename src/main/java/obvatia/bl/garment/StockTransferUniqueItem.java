/*
 * Ties one uniquely identified item, by its primary id and optionally its pool entry, to a stock
 * transfer line and to that line's header. StockTransferHelper creates one for each scanned item
 * after the line is stored, setting the header, line and primary id but leaving the pool link
 * null.
 */
package obvatia.bl.garment;

import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.PersistentObject;

public class StockTransferUniqueItem extends PersistentObject
{
	private StockTransferLine stockTransferLine;
	private String primaryId;
	private StockTransferHeader stockTransferHeader;
	private UniqueItemPool uniqueItemLink;

	public StockTransferUniqueItem()
	{
		super(-1);
	}

	public StockTransferUniqueItem(long id)
	{
		super(id);
	}

	public StockTransferLine getStockTransferLine()
	{
		return stockTransferLine;
	}

	public void setStockTransferLine(StockTransferLine stockTransferLine)
	{
		this.stockTransferLine = stockTransferLine;
	}

	public void setPrimaryId(String primaryId)
	{
		this.primaryId = primaryId;
	}

	public void setStockTransferHeader(StockTransferHeader stockTransferHeader)
	{
		this.stockTransferHeader = stockTransferHeader;
	}

	public void setUniqueItemLink(UniqueItemPool uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public String getPrimaryId()
	{
		return primaryId;
	}

	public StockTransferHeader getStockTransferHeader()
	{
		return stockTransferHeader;
	}

	public UniqueItemPool getUniqueItemLink()
	{
		return uniqueItemLink;
	}
}
