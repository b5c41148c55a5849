package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Creates the route controls that delivery notes are linked to and processes (finalizes) lists
 * of delivery notes.
 */
@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject
{
	private Session session = ServerSessionMgr.getCurrentSession();

	private DeliveryService deliveryService;
	private IPDRouteControl pdRouteControl;
	private IPDPackingNote pdPackingNote;
	private AppServerCache appServerCache;

	/** A new route control (packing status 1) for the route and driving date. */
	public RouteControl createNewRouteControl(Route route, Date drivingDate) throws ServerArchipelException
	{
		return createNewRouteControl(route, drivingDate, null, 1, false);
	}

	/**
	 * Creates the route control of the route for the driving date: plant as given (else the
	 * route's), the route's driver and truck, the given packing status and every other status at
	 * its start value. When another process created it meanwhile, that one is returned.
	 */
	public RouteControl createNewRouteControl(Route route, Date drivingDate, Plant plant, int packingStatus,
			boolean logUniqueConstrainedException) throws ServerArchipelException
	{
		if (route == null || drivingDate == null)
			return null;
		RouteControl rc = new RouteControl();
		rc.setRoute(route);
		rc.setDrivingDate(drivingDate);
		rc.setOriginalDrivingDate(drivingDate);
		rc.setPlant(plant != null ? plant : route.getPlant());
		rc.setDriver(route.getDriver());
		rc.setTruck(route.getTruck());
		rc.setPackingDay(route.getPackingDay());
		rc.setPackingDeadline(route.getPackingDeadLine());
		rc.setLoadingDock(route.getLoadingDock());
		rc.setPackingstatus(packingStatus > 0 ? packingStatus : 1);
		rc.setSettlementstatus(1);
		rc.setSoilcountstatus(1);
		rc.setInvoicesGenStatus(1);
		rc.setReturnStatus(1);
		try
		{
			rc.setID(pdRouteControl.create(rc, logUniqueConstrainedException));
		} catch (UniqueConstrainedException e)
		{
			return pdRouteControl.getRouteControlForRouteAndDate(route.getID(), drivingDate);
		}
		if (!hasModule(ABSModules.SCRUTINY) && hasModule(ABSModules.INTERNALCALC))
			pdRouteControl.createRouteControlInternalBU(rc.getID());
		return rc;
	}

	/**
	 * Processes every delivery note of the list that is still new or in progress (through
	 * DeliveryService.processDeliveryNote), each committed when processed; a note that fails is
	 * rolled back (with what is not yet committed) and reported, and the others go on.
	 * routeControlID: only notes of that route control, -1 for all.
	 */
	public void processDeliveryNotes(CallbackObject callback, List<PackingNote> packingNotes, Plant plant, boolean correctionTicket,
			String dialogCode, long routeControlID, long webServiceLogID) throws ServerArchipelException
	{
		if (packingNotes == null || packingNotes.isEmpty())
			return;
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(callback, dialogCode,
				"ProcessDeliveryNotes", session);
		if (routeControlID > 0)
			proxyPL.setRouteControlID(routeControlID);
		proxyPL.startProcess();
		try
		{
			long statusNew = appServerCache.getStatusID("PN", "10", getCurrentLocale());
			long statusInProgress = appServerCache.getStatusID("PN", "20", getCurrentLocale());
			proxyPL.setNoOfUnitsBar(packingNotes.size());
			for (PackingNote pn : packingNotes)
			{
				if (callback != null && callback.isCancelled())
					break;
				proxyPL.incrementBar();
				if (routeControlID > 0 && (pn.getRouteControl() == null || pn.getRouteControl().getID() != routeControlID))
					continue;
				if (pn.getStatus() == null)
					pdPackingNote.loadPackingNoteStatus(pn);
				long statusID = pn.getStatus() != null ? pn.getStatus().getID() : statusNew;
				if (statusID != statusNew && statusID != statusInProgress)
					continue;
				try
				{
					deliveryService.processDeliveryNote(proxyPL, pn, plant, correctionTicket, false);
					Transaction.commit();
					proxyPL.setMessage("Delivery note " + pn.getNoteNumber() + " processed"
							+ (webServiceLogID > 0 ? " (web service log " + webServiceLogID + ")" : ""));
				} catch (RecordChangedException e)
				{
					Transaction.rollback();
					proxyPL.setErrorMessage("Delivery note " + pn.getNoteNumber() + ": " + e.getMessage());
				} catch (ServerArchipelException e)
				{
					Transaction.rollback();
					proxyPL.setErrorMessage("Delivery note " + pn.getNoteNumber() + ": " + e.getMessage());
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		} finally
		{
			proxyPL.endProcess(session);
		}
	}
}
