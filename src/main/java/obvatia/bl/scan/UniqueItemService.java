package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** The unique items of products delivered as a unique item service (e.g. a cabinet placed at the customer). */
@Service
public class UniqueItemService implements MethodObject
{
	private IPDUniqueItem pdUniqueItem;
	private AppServerCache appServerCache;

	/**
	 * Creates a unique item (status UI 20) related to the note's customer and distribution point
	 * for every unit delivered on the line. Failures are logged, so a note store goes on.
	 */
	public void createUniqueItemForUniqItemService(PackingNote pn, PackingNoteLine pnl)
	{
		// The delivered amount is used when it is above zero, else the amount to be delivered.
		// Example: delivered 0 and to be delivered 3 creates 3 items. A result of zero or below
		// creates none.
		int quantity = pnl.getDeliveredAmount() > 0 ? pnl.getDeliveredAmount() : pnl.getToBeDeliveredAmount();
		try
		{
			// The status is looked up once, before the loop, and shared by all created items. A
			// failed lookup creates no item.
			Status status = new Status(appServerCache.getStatusID("UI", "20", getCurrentLocale()));
			for (int i = 0; i < quantity; i++)
			{
				UniqueItem ui = new UniqueItem(-1);
				ui.setProduct(pnl.getProduct());
				ui.setSizeDefinition(pnl.getSizeDefinition());
				ui.setFinishingMethod(pnl.getFinishingMethod());
				ui.setCustomer(pn.getCustomer());
				ui.setRelatedCustomer(pn.getCustomer());
				if (pn.getDistributionPoint() != null)
				{
					ui.setDistributionPointID(pn.getDistributionPoint().getID());
					ui.setLastDistributionPoint(pn.getDistributionPoint());
				}
				ui.setBusinessUnit(pn.getProcessBU());
				ui.setLastDeliveryNoteNumber(pn.getNoteNumber());
				ui.setStatus(status);
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
				// The id returned by create replaces the -1 on the object.
				ui.setID(pdUniqueItem.create(ui));
			}
		} catch (ServerArchipelException e)
		{
			// The loop stops at the first failure, so no further items are created for this line.
			ExceptionHandlerServer.handleWithLogOnly(e, "Unique item service for packing note " + pn.getNoteNumber());
		}
	}
}
