/*
 * Finalizes one packing note. The long process loads the note by id and returns it untouched when
 * its status is already processed (PN 30) or cancelled (PN 40). Otherwise it fills delivered
 * amounts, can check on-site inventory limits, links a missing route control, and stores the note
 * as processed. The short process only packs its two booleans into PropertiesChecked and calls the
 * long one with no log file. Both return the note object built in that call, so callers see the
 * status, timestamp and user it was given.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Timestamp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Processes (finalizes) one delivery note: checks the on-site inventory limits when asked, links
 * it to its route control and sets it to processed (status PN 30).
 * Parameters (PropertiesChecked): correctionTicket, onSiteInventory, updateEmailStatus.
 */
@Service
@Scope("prototype")
public class PackingNoteProcessor implements MethodObject
{
	/**
	 * Read once, when the instance is built, and may be null; in that case the processing user is
	 * not set on the note.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();

	private DeliveryService deliveryService;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private AppServerCache appServerCache;

	/**
	 * packingNoteID is unboxed, so a null id throws NullPointerException before anything is
	 * loaded; updateEmailStatus is left unset here and so reads as false.
	 */
	public PackingNote process(ProxyCallbackProgressListenerWithLogger proxyPL, Long packingNoteID, Plant plant, boolean correctionTicket,
			boolean onSiteInventory) throws ServerArchipelException
	{
		PropertiesChecked parameters = new PropertiesChecked(null);
		parameters.setBooleanProperty("correctionTicket", correctionTicket);
		parameters.setBooleanProperty("onSiteInventory", onSiteInventory);
		return process(proxyPL, packingNoteID.longValue(), plant, null, parameters);
	}

	/** Returns the note as processed; a note already processed or cancelled is returned unchanged. */
	public PackingNote process(ProxyCallbackProgressListenerWithLogger proxyPL, long packingNoteID, Plant plant, ScheduledProcessLogFile logFile,
			PropertiesChecked parameters) throws ServerArchipelException
	{
		boolean correctionTicket = isSet(parameters, "correctionTicket");
		boolean onSiteInventory = isSet(parameters, "onSiteInventory");
		boolean updateEmailStatus = isSet(parameters, "updateEmailStatus");

		PackingNote pn = new PackingNote(packingNoteID);
		pdPackingNote.load(pn);
		// Both status ids come from the cache by type PN and codes 30 and 40 in the current
		// locale; the check below compares ids, not codes.
		long statusProcessed = appServerCache.getStatusID("PN", "30", getCurrentLocale());
		long statusCancelled = appServerCache.getStatusID("PN", "40", getCurrentLocale());
		// A note with no status goes on to be processed.
		if (pn.getStatus() != null && (pn.getStatus().getID() == statusProcessed || pn.getStatus().getID() == statusCancelled))
		{
			deliveryService.showMessage(proxyPL, logFile, "Delivery note " + pn.getNoteNumber() + " is already processed or cancelled");
			return pn;
		}

		// A note that was never counted or scanned delivers what it ordered; a correction ticket keeps its own quantities.
		if (!correctionTicket && pn.getAllPackingNoteLines() != null
				&& pn.getAllPackingNoteLines().stream().allMatch(pnl -> pnl.getDeliveredAmount() == 0))
		{
			// The database lines are updated first, then the loaded lines get the same values, so
			// the limit check and the store below see the filled amounts; for example, a line
			// ordered 12 and delivered 0 becomes delivered 12. One non-zero line stops the
			// filling, and a note with an empty line list passes allMatch and still gets the
			// database update.
			pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(pn);
			pn.getAllPackingNoteLines().forEach(pnl -> pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount()));
		}

		if (onSiteInventory && pn.getAllPackingNoteLines() != null && pn.getCustomer() != null)
		{
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines())
			{
				// Lines with nothing delivered or no product are not checked; a missing size or
				// finishing method is passed on as -1.
				if (pnl.getDeliveredAmount() <= 0 || pnl.getProduct() == null)
					continue;
				long sizeID = pnl.getSizeDefinition() != null ? pnl.getSizeDefinition().getID() : -1L;
				long fmID = pnl.getFinishingMethod() != null ? pnl.getFinishingMethod().getID() : -1L;
				// If this check throws, the method ends before the store, so the note keeps its
				// loaded status.
				deliveryService.checkOnSiteInvLimit(pn.getCustomer().getID(), pnl.getProduct().getID(), sizeID, fmID,
						pnl.getDeliveredAmount(), pn.getDeliveryDate());
			}
		}

		// Only a note without a route control is linked; a linked note keeps its stop and route
		// control.
		if (pn.getRouteControl() == null)
			deliveryService.updateStopAndRouteControl(pn);

		pn.setStatus(new Status(statusProcessed));
		pn.setProcessedTimestamp(new Timestamp(System.currentTimeMillis()));
		if (session != null && session.getSysUserProfile() != null)
			pn.setProcessedBySystemUserID(session.getSysUserProfile().getID());
		// E-mail status 1 is set only when the parameter asks for it and the note allows e-mail;
		// otherwise the loaded value is stored.
		if (updateEmailStatus && pn.isEmailMayBeSent())
			pn.setEmailStatus(1);
		pdPackingNote.store(pn);
		// the note's store leaves out when and by whom it was processed
		pdPackingNote.updateColumn("PACKINGNOTE", "PROCESSEDTIMESTAMP", pn.getID(), pn.getProcessedTimestamp(), java.sql.Types.TIMESTAMP);
		// Written only for a positive id, so with no session the processing user column is not
		// touched.
		if (pn.getProcessedBySystemUserID() > 0)
			pdPackingNote.updateColumn("PACKINGNOTE", "PROCESSEDSYSTEMUSER_ID", pn.getID(), Long.valueOf(pn.getProcessedBySystemUserID()), java.sql.Types.NUMERIC);
		deliveryService.showMessage(proxyPL, logFile, "Delivery note " + pn.getNoteNumber() + " processed"
				+ (plant != null ? " for plant " + plant.getID() : ""));
		return pn;
	}

	/**
	 * True only when the value parses as true, ignoring case; null parameters or a missing key
	 * give false, and values such as yes or 1 also give false.
	 */
	private static boolean isSet(PropertiesChecked parameters, String key)
	{
		return parameters != null && Boolean.parseBoolean(parameters.getProperty(key, "false"));
	}
}
