package obvatia.dal.garment;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The products in stock rooms: the stock of the truck of a route (V_STOCKROOMPERROUTE), for the route assistant. */
@Repository
public class PDStockRoomProduct implements IPDStockRoomProduct
{
	/** One row (column name to value: PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY) per article in the stock room of the route control's truck. */
	@Override
	public List getTruckStockForRA(long routeControlID) throws ServerArchipelException
	{
		// NVL keeps a missing quantity from turning the sum NULL. Quantities of all grades add up
		// per product, size and finishing method.
		return new ArrayList<>(GarmentJdbc.queryList("select SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SDI.FINISHINGMETHOD_ID, "
				+ "sum(NVL(SQ.QTYNONUNIQUE, 0) + NVL(SQ.QTYUNIQUE, 0)) QUANTITY from V_STOCKROOMPERROUTE V "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKROOM_ID = V.STOCKROOM_ID "
				+ "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
				+ "join STOCKQUANTITY SQ on SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID where V.ROUTECONTROL_ID = ? "
				+ "group by SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SDI.FINISHINGMETHOD_ID order by SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SDI.FINISHINGMETHOD_ID",
				PDStandardInventory::row, routeControlID));
	}
}
