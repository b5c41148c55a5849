package obvatia.dto.scan;

import obvatia.bl.scan.UniqueItemNonPool;
import java.io.Serializable;

public class DTOUniqueItemReturnToStock implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UniqueItemNonPool uniqueItem;

	public UniqueItemNonPool getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItemNonPool uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

}
