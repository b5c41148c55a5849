/*
 * Ties a product to a stock room as one stock item row. The size, customer and ownership that
 * StockRoomService also matches such rows on are not held here.
 */
package obvatia.bl.garment;

import obvatia.bl.product.Product;
import obvatia.bl.PersistentObject;

public class StockDefinitionPerItem extends PersistentObject
{

	public StockDefinitionPerItem()
	{
		super(-1);
	}

	public StockDefinitionPerItem(long id)
	{
		super(id);
	}

	private Product product;

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	private StockRoom stockRoom;

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}
}
