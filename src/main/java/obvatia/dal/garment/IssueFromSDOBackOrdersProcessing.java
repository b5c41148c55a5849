package obvatia.dal.garment;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.exceptions.ServerArchipelException;

/** Issuing the back orders of stock delivery orders (SDO) from stock. */
@Component
public class IssueFromSDOBackOrdersProcessing
{
	private IPDStockRoom pdStockRoom;

	/**
	 * The value of issuing the quantity of the stock reservation of the line's requested grade,
	 * valued by the grade's stock valuation method.
	 */
	public StockValueDTO calculateStockTransactionPrice(WorkOrderLine wol, long stockReservationPerGradeID, int quantity)
			throws ServerArchipelException
	{
		// The value follows the line's requested grade. A line without one throws
		// NullPointerException here.
		QualityGrade grade = wol.getRequestedGrade();
		ProductSizeQuality psq = new ProductSizeQuality();
		psq.setQualityGradeId(grade.getID());
		psq.setStockReservationPerGrade_ID(stockReservationPerGradeID);
		psq.setValuationMethod(grade.getStockValuationMethod());
		psq.setQuantity(quantity);
		// getProductValue takes a list, so the single grade, reservation, method and quantity go
		// in as one entry.
		ArrayList<ProductSizeQuality> psqL = new ArrayList<>(1);
		psqL.add(psq);
		return pdStockRoom.getProductValue(psqL, -1);
	}
}
