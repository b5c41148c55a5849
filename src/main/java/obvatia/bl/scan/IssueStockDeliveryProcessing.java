package obvatia.bl.scan;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

import obvatia.bl.Main;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.WarningException;
import obvatia.exceptions.ServerArchipelException;

/**
 * Issues stock on a stock delivery work order line: the quantity leaves stock through the
 * stock transactions of the reservations (the given grade's reservation first; the pick list
 * line's reservation when picking), the line's filled quantity grows by it and the issued
 * pieces go on the work order's stock transfer. A unique id code issues its garment (one piece).
 */
@Component
public class IssueStockDeliveryProcessing
{
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrder pdWorkOrder;
	private IPDUniqueItem pdUniqueItem;

	/** Returns the quantity issued (a unique id code always issues 1). */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList<StockReservationPerGrade> reservations,
			boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue)
			throws ServerArchipelException
	{
		return issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, idCode, quantity, calledFromReceiveItemsFromPO,
				substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue, false);
	}

	/** As above; from back orders the reservations are taken in their order, whatever their grade. */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList<StockReservationPerGrade> reservations,
			boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue,
			boolean issueFromBackOrders) throws ServerArchipelException
	{
		// An ID code counts only when it is non-null and non-empty; then one piece is issued
		// whatever quantity says. Otherwise quantity is used as given, unchecked.
		boolean unique = idCode != null && !idCode.isEmpty();
		int toIssue = unique ? 1 : quantity;
		long uniqueItemID = -1;
		if ( unique )
		{
			uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false);
			// Thrown before any stock, line or transfer change, so an unknown code leaves
			// everything as it was.
			if ( uniqueItemID <= 0 )
				throw new WarningException("Unknown ID code " + idCode, "");
		}
		StockReservationPerGrade srg = null;
		if ( pll != null && pll.getStockReservationPerGrade() != null )
			srg = pll.getStockReservationPerGrade();
		else if ( reservations != null )
		{
			// The first reservation is taken, then replaced by each one of the requested grade, so
			// the last match wins: grades 2, 5, 5 with grade 5 give the third. From back orders
			// only the first is kept.
			for ( StockReservationPerGrade r : reservations )
			{
				if ( srg == null || (!issueFromBackOrders && r.getQualityGrade() != null && r.getQualityGrade().getID() == qualityGradeID) )
					srg = r;
			}
		}
		// With no reservation no stock transaction is written, yet the line's quantity still
		// grows.
		if ( srg != null )
			Main.getBean(ScanService.class).updateStockTransactionsWO(calledFromReceiveItemsFromPO, workOrderLineID, -1, srg.getID(), reasonCodeID,
					toIssue, 0, unique, -1, -1, -1, uniqueItemID, referenceImmediateIssue);
		pdWorkOrderLine.updateQuantity(workOrderLineID, toIssue);
		WorkOrderLine wol = new WorkOrderLine(workOrderLineID);
		pdWorkOrderLine.loadInfo(wol);
		// the issued pieces (the garment of the id code) go on the stock transfer of the work order
		WorkOrder wo = new WorkOrder(workOrderID);
		// The work order is attached to the line because the stock transfer call gets only the
		// line.
		pdWorkOrder.loadInfo(wo);
		wol.setWorkOrder(wo);
		Main.getBean(ScanService.class).createOrStoreStockTransferObjects(wol, qualityGradeID, idCode, toIssue, uniqueItemID, reservations,
				issueFromBackOrders);
		return toIssue;
	}
}
