package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject
{
	private IPDRouteControl pdRouteControl;
	
	private IPDDepartment pdDepartment;
	
	private IPDDistributionPoint pdDistributionPoint;
	
	private IPDSoilTicket pdSoilTicket;
	
	private IPDDeliveryVariations pdDeliveryVariations;

	private IPDPackingNote pdPackingNote;
	
	private IPDStop pdStop;
	
	private IPDRouteStop pdRouteStop;
	
	private IPDProductListPerCustomer pdProductListPerCustomer;
	
	private IPDTransportArticle pdTransportArticle;
	
	private AppServerCache appServerCache;
	
	protected void writeDeliveryVariationsSoilCountBagTag(SoilHeader soilHeader, SoilLine soilLine, int qtySoil,
			int qtyHeavySoil, int qtyCleanReturn, ABSResourceBundle res) throws Exception
	{
		String errorMessage = res.getString("msgCompleteSoilTicket_13");
		try
		{
			// A line with no delayed even exchange produces no delivery variations at all,
			// whatever the counted quantities are.
			if (soilLine.getDelayedEvenExchange() == 0)
			{
				return;
			}
			DeliveryVariations dvSoilCount = new DeliveryVariations();
			
			dvSoilCount.setDistributionPoint(new DistributionPoint(((SoilCount) soilHeader).getDistributionPoint()
					.getID()));
			dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
			dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
			dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
			dvSoilCount.setOrigin(1);
			dvSoilCount.setFixedAmount(false);
			dvSoilCount.setProcessed(false);
			dvSoilCount.setPackingNote(null);
			dvSoilCount.setCauseNote(null);
			dvSoilCount.setUpdateRentQty(false);
			dvSoilCount.setAdjustmentReason(null);
			dvSoilCount.setReference(null);
			dvSoilCount.setSoilCountDate(soilHeader.getCountDate());
			
			if (((SoilCount) soilHeader).getBagTag() != null)
			{
				dvSoilCount.setDeliveryDate(((SoilCount) soilHeader).getBagTag().getPlannedDeliveryDate());
			}
			
			// soil (values of -999 and below are ignored)
			if (qtySoil > 0)
			{
				dvSoilCount.setAmount(qtySoil);
				dvSoilCount.setSoilCountSubType(1);
				
				pdDeliveryVariations.createOrStoreDV(dvSoilCount, false);
				// Reset the ID so the next create for another sub-type inserts a new variation
				// instead of overwriting the one just stored; the same object is reused for soil,
				// heavy soil and clean return.
				dvSoilCount.setID(-1L);
			}
			else if (qtySoil < 0 && qtySoil > -999)
			{
				dvSoilCount.setAmount(qtySoil);
				dvSoilCount.setSoilCountSubType(1);
				
				// A negative count between -1 and -998 goes through the update-or-delete path
				// instead of a plain create, and the ID is not reset afterwards.
				pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
			}
			
			// HS
			if (qtyHeavySoil > 0)
			{
				dvSoilCount.setAmount(qtyHeavySoil);
				dvSoilCount.setSoilCountSubType(4);
				
				pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
				dvSoilCount.setID(-1L);
			}
			else if (qtyHeavySoil < 0 && qtyHeavySoil > -999)
			{
				dvSoilCount.setAmount(qtyHeavySoil);
				dvSoilCount.setSoilCountSubType(4);
				pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
			}
			
			// CR
			if (qtyCleanReturn > 0)
			{
				dvSoilCount.setAmount(qtyCleanReturn);
				dvSoilCount.setSoilCountSubType(5);
				
				pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
				dvSoilCount.setID(-1L);
			}
			else if (qtyCleanReturn < 0 && qtyCleanReturn > -999)
			{
				dvSoilCount.setAmount(qtyCleanReturn);
				dvSoilCount.setSoilCountSubType(5);
				pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
			}
			
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
			throw e;
		}
		
	}
	
	/**
	 * Create soil tickets: for each stop in a route control that has soil tickets and no soil ticket yet, create one
	 * soil ticket. Afterwards the route control is marked with SOILTICKETSPRINTED = 'Y'.
	 * 
	 * @param routeControls
	 *            list of route controls to be processed for soil tickets creation
	 * @throws ServerArchipelException
	 */
	public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode)
			throws ServerArchipelException
	{
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		String errorMessage = "";
		try
		{
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CreateSoilTickets",
					ServerSessionMgr.getCurrentSession(), true);
			proxyPL.startProcess();
			for (Iterator<RouteControl> itRC = routeControls.iterator(); itRC.hasNext();)
			{
				RouteControl rc = itRC.next();
				
				// lock route control row before soil ticket processing
				pdRouteControl.lockRouteControl(rc.getID());
				
				errorMessage = "Cannot find stops per route " + rc.getRoute().getRouteNumber() + " for day "
						+ rc.getDrivingDate();
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("routeControl", 1, rc.getID(), 9);
				ArrayList<Stop> stopsPerRouteControl = pdStop.getCollection(sc);
				
				for (Iterator<Stop> itSTOPS = stopsPerRouteControl.iterator(); itSTOPS.hasNext();)
				{
					Stop stop = itSTOPS.next();
					if (stop.getRouteStop() == null)
					{
						continue;
					}
					pdRouteStop.loadInfo(stop.getRouteStop());
					
					// Stops whose route stop carries zero or fewer soil tickets are skipped.
					if (stop.getRouteStop().getSoilTickets() <= 0)
					{
						continue;
					}
					long soilTicketID = 0;
					try
					{
						errorMessage = "Cannot find soilticket for stop " + stop.getStopNumber() + " /route "
								+ rc.getRoute().getRouteNumber() + " /day " + rc.getDrivingDate() + " /customer "
								+ stop.getCustomer().getNumber();
						// A stop with no soil ticket row leaves the ID at 0, which triggers
						// creation below; any other lookup error is only reported, and since the
						// ID also stays 0 a ticket is still attempted.
						soilTicketID = HelperService.getIDByCode("SOILTICKET", "STOP_ID", "SOILTICKET_ID",
								stop.getID());
					}
					catch (ExhaustedResultSetException e)
					{
						// no soil ticket yet for this stop
					}
					catch (Exception e)
					{
						proxyPL.setErrorMessage(errorMessage + e.getMessage());
					}
					
					if (soilTicketID == 0)
					{
						// Called through the proxy so the transactional annotation applies; each
						// soil ticket commits in its own new transaction, so one failing stop does
						// not roll back tickets already made for other stops.
						runThroughProxy(this).createSoilTicket(proxyPL, rc, stop);
					}
					else
					{
						proxyPL.setMessage("For stop " + stop.getStopNumber() + " soil ticket is already generated!");
					}
				}
				
				// The route control is flagged even when no ticket was created for any of its
				// stops, including when every stop was skipped.
				pdRouteControl.updateColumn("RouteControl", "SOILTICKETSPRINTED", rc.getID(), "Y");
				
			}
		}
		catch (ServerArchipelException e)
		{
			proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
			ExceptionHandlerServer.handle(e, errorMessage);
		}
		catch (ProcessCancelledException e)
		{
			proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
			ExceptionHandlerServer.handle(e, errorMessage);
		}
		finally
		{
			// If building the listener itself failed, proxyPL is still null here.
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createSoilTicket(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, Stop stop)
	{
		String errorMessage = "";
		try
		{
			SoilTicket soilTicket = new SoilTicket();
			soilTicket.setCustomer(stop.getCustomer());
			soilTicket.setStop(stop);
			soilTicket.setRouteControl(routeControl);
			soilTicket.setRouteStopNumber(stop.getStopNumber());
			soilTicket.setInvoiceNumber(0);
			soilTicket.setInvoiceDate(routeControl.getDrivingDate());
			soilTicket.setProcessBusinessUnit(getCurrentBusinessUnit());
			
			// Count, import and export dates start at the maximum date, not null, until the ticket
			// is actually counted, imported or exported.
			soilTicket.setCountDate(ABSDateUtils.getABSMaxDate());
			soilTicket.setImportDate(ABSDateUtils.getABSMaxDate());
			soilTicket.setExportDate(ABSDateUtils.getABSMaxDate());
			soilTicket.setEmployee(null);
			soilTicket.setAllSoilTicketsLines(new ArrayList<SoilTicketLine>());
			errorMessage = "Cannot find soil lines";
			// create lines
			ArrayList soilPLPC = pdProductListPerCustomer
					.getSoilPLPC(stop.getCustomer(), routeControl.getDrivingDate());
			boolean hasAUJCustom = hasModule(ABSModules.AUJCUSTOM);
			
			if (soilPLPC != null)
			{
				Iterator itSoilPLPC = soilPLPC.iterator();
				while (itSoilPLPC.hasNext())
				{
					errorMessage = "";
					ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
					// With the AUJCUSTOM module every product qualifies; otherwise products of
					// merchandise type 2 that are coded uniquely are left out. Lines with the
					// special size are always excluded.
					if ((hasAUJCustom || plpc.getProduct().getTypeOfMerchandise() != 2 || !plpc.isCodeUniquely())
							&& plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID())
					{
						SoilTicketLine stl = new SoilTicketLine(-1); // new white line
						stl.setProduct(plpc.getProduct());
						stl.setSizeDefinition(plpc.getSizeDefinition());
						stl.setFinishingMethod(plpc.getFinishingMethod());
						stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						stl.setUnrelatedLoan(false);
						stl.setDbFlag('I');
						
						soilTicket.getAllSoilTicketsLines().add(stl);
					}
				}
			}
			// The ticket is only stored when at least one line qualified; otherwise just an error
			// message is reported and nothing is written.
			if (!soilTicket.getAllSoilTicketsLines().isEmpty())
			{
				errorMessage = "Cannot create soil ticket for stop " + stop.getStopNumber();
				pdSoilTicket.create(soilTicket);
				proxyPL.setMessage("For stop " + stop.getStopNumber() + " generated soil ticket "
						+ soilTicket.getSoilTicketNumber());
			}
			else
			{
				proxyPL.setErrorMessage("No soil lines found. Soil ticket for stop " + stop.getStopNumber()
						+ " cannot be created.");
			}
		}
		catch (ServerArchipelException e)
		{
			proxyPL.setErrorMessage(errorMessage + " Soil ticket for stop cannot be created");
		}
		catch (ProcessCancelledException e)
		{
			proxyPL.setErrorMessage(errorMessage + " Soil ticket for stop cannot be created");
		}
	}
	
	private PackingNote createCorrectionDeliveryNote(InvoiceHeader invoice, ArrayList invoiceLines,
			ABSResourceBundle resSettlement, DistributionPoint dip) throws Exception
	{
		PackingNote pn = new PackingNote();
		
		ArrayList pnl = new ArrayList(invoiceLines.size());
		Department dep = new Department(pdDepartment.getFirstDepartmentOfCustomer(invoice.getCustomer().getID()));
		pdDepartment.loadInfo(dep);
		// When no distribution point was passed in, with an ID of 0 or less, the first one of the
		// customer's first department is loaded into the given object.
		if (dip.getID() <= 0)
		{
			getFirstDistributionPointAndLoadInfo(dip, dep.getID());
		}
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(invoice.getInvoiceDate());
		pn.setDeliveryDate(invoice.getInvoiceDate());
		pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", getCurrentLocale())));
		pn.setRemark(resSettlement.getString("msgCompleteSettlement_24"));
		pn.setDistributionPoint(dip);
		pn.setDeliveryPoint(dip.getDeliveryPoint());
		pn.setTransportArticle((TransportArticle) pdTransportArticle.getDefaultTransportArticle());
		
		pn.setProcessBU(getCurrentBusinessUnit());
		pn.setInternalProcessingBU(pn.getProcessBU());
		pn.setInvoiceBU(invoice.getInvoiceBusinessUnit());
		pn.setPlantDepartment(ServerSessionMgr.getCurrentSession().getDefaultPlantDepartmentForSession());
		
		// The note cannot be created without a plant department for the session, so this fails
		// before anything is written.
		if (pn.getPlantDepartment() == null)
		{
			throw new ServerArchipelException(resSettlement.getString("msgCompleteSettlement_26"));
		}
		
		pn.setRoute(invoice.getRouteStop() != null ? invoice.getRouteStop().getRoute() : null);
		if (invoice.getStop() != null)
		{
			pdStop.loadInfo(invoice.getStop());
		}
		pn.setStop(invoice.getStop());
		pn.setStopNumber(invoice.getStop() != null ? invoice.getStop().getStopNumber() : 0);
		pn.setRouteControl(invoice.getRouteControl());
		
		pn.setSequenceNumber((byte) 1);
		
		pn.setOccupancy(dep.getOccupancy());
		
		pn.setInvoiceHeaderShortCut(invoice);
		
		pn.setOriginalDate(invoice.getInvoiceDate());
		pn.setEndDateForUse(invoice.getInvoiceDate());
		
		pn.setOrigin(3);
		pn.setInvoiceStatus(2);
		pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(invoice.getInvoiceDate()));
		pn.setCorrectedNoteNumber(0);
		pn.setConsignmentNoteID(-1);
		
		InvoiceLineProduct invoiceline;
		for (Iterator it = invoiceLines.iterator(); it.hasNext();)
		{
			invoiceline = (InvoiceLineProduct) it.next();
			// Invoice lines with the same product, size and finishing method are merged into one
			// packing note line by adding their delivered quantities. For example, lines of 3 and
			// -5 give one line of -2.
			PackingNoteLine pnlFound = getExistingPackingNoteLine(pnl, invoiceline);
			if (pnlFound != null)
			{
				// same product/size/finishing already on the note: add the quantity
				pnlFound.setDeliveredAmount(pnlFound.getDeliveredAmount()
						+ (int) invoiceline.getAdjustmentDeliveredQty());
				pnlFound.setInvoiceHeader(invoice);
				
			}
			else
			{
				PackingNoteLine line = new PackingNoteLine();
				
				line.setDbFlag('I');
				line.setProduct(invoiceline.getProduct());
				line.setSizeDefinition(invoiceline.getSizeDefinition());
				line.setFinishingMethod(invoiceline.getFinishingMethod());
				line.setDeliveredAmount((int) invoiceline.getAdjustmentDeliveredQty());
				line.setCustomCode(invoiceline.getCode());
				// Descriptions longer than 30 characters are cut to their first 30 characters;
				// null and shorter values are kept as they are.
				if (invoiceline.getDescription() != null && invoiceline.getDescription().length() > 30)
					line.setCustomDesc(invoiceline.getDescription().substring(0, 30));
				else
					line.setCustomDesc(invoiceline.getDescription());
				line.setAdjustmentReason(invoiceline.getAdjustmentReason());
				line.setOrigin(3);
				line.setInvoiceHeader(invoice);
				line.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(invoice.getInvoiceDate(),
						invoice.getCustomer().getID(), invoiceline.getProduct().getID(), invoiceline
								.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID()));
				line.setPackingNote(pn);
				pnl.add(line);
			}
		}
		
		pn.setAllPackingNoteLines(pnl);
		pdPackingNote.create(pn);
		
		return pn;
	}
	
	private void getFirstDistributionPointAndLoadInfo(DistributionPoint dip, long departmentID)
			throws ServerArchipelException
	{
		dip.setID(pdDistributionPoint.getFirstDistributionPointOfDepartment(departmentID, false));
		pdDistributionPoint.loadInfo(dip);
	}
	
	private PackingNoteLine getExistingPackingNoteLine(ArrayList pnls, InvoiceLineProduct il)
	{
		if (pnls == null || pnls.isEmpty())
		{
			return null;
		}
		
		PackingNoteLine pnl;
		for (Iterator it = pnls.iterator(); it.hasNext();)
		{
			pnl = (PackingNoteLine) it.next();
			
			// Matching uses equals on product, size definition and finishing method; all three
			// must match.
			if (il.getProduct().equals(pnl.getProduct()) && il.getSizeDefinition().equals(pnl.getSizeDefinition())
					&& il.getFinishingMethod().equals(pnl.getFinishingMethod()))
			{
				return pnl;
			}
		}
		return null;
	}
	
	/**
	 * Gets the soil count of a distribution point for the given date.
	 * 
	 * @param dipID
	 * @param customerID
	 * @param ldate
	 * @param loadCircInventory
	 * @param alsoLoanProd
	 * @return the soil count, or null on error
	 * @throws ServerArchipelException
	 */
	public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCircInventory,
			boolean alsoLoanProd) throws ServerArchipelException
	{
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		try
		{
			SoilCount soilCount = getSoilCount(dipID, customerID, date, loadCircInventory, false, alsoLoanProd, null);
			return soilCount;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// Reached only after an exception was handled, so callers must expect null.
		return null;
	}
	
	/**
	 * <b>Description:</b> Gets soil count per distribution points within the route.
	 * 
	 * @param routeControl
	 * @param loadCircInv
	 * @param stopId
	 * @return list of soil counts
	 */
	public ArrayList getSoilCounts(RouteControl routeControl, boolean loadCircInv, long stopId)
			throws ServerArchipelException
	{
		return getSoilCounts(routeControl, loadCircInv, stopId, false);
	}
	
	/**
	 * <b>Description:</b> Gets soil count per distribution points within the route.
	 * 
	 * @param routeControl
	 * @param loadCircInv
	 * @param stopId
	 *            -1 for all stops; otherwise only existing soil counts are loaded
	 * @param isForRouteAssistant
	 * @return list of soil counts, empty on error
	 * @throws ServerArchipelException
	 */
	public ArrayList getSoilCounts(RouteControl routeControl, boolean loadCircInv, long stopId,
			boolean isForRouteAssistant) throws ServerArchipelException
	{
		try
		{
			boolean onlyExisting = false;
			// Any specific stop, meaning a value other than -1, switches loading to existing soil
			// counts only.
			if (stopId != -1)
			{
				onlyExisting = true;
			}
			ArrayList soilCounts = new ArrayList();
			
			ArrayList dipPerRouteControl = pdDistributionPoint
					.getAllActiveDistrPointsForRouteControl(routeControl.getID(), stopId);
			
			// An empty list, not null, is returned when the route control has no active
			// distribution points.
			if (dipPerRouteControl == null || dipPerRouteControl.isEmpty())
			{
				return soilCounts;
			}
			
			long previousCustomerID = -1;
			Stop firstStopPerCustomer = null;
			for (Iterator itDip = dipPerRouteControl.iterator(); itDip.hasNext();)
			{
				DistributionPoint dip = (DistributionPoint) itDip.next();
				
				// load soil counts and create new if any
				List<SoilCount> soilCountsPerDP = runThroughProxy(this).loadOrCreateSoilCount(dip.getID(),
						routeControl.getDrivingDate());
				
				for (Iterator<SoilCount> itSCL = soilCountsPerDP.iterator(); itSCL.hasNext();)
				{
					SoilCount soilCount = itSCL.next();
					
					// fill information on new list, the same information as on simple getSoilCount()
					soilCount = getSoilCount(dip.getID(), dip.getDepartment().getCustomer().getID(),
							routeControl.getDrivingDate(), loadCircInv, onlyExisting, false, soilCount,
							isForRouteAssistant);
					
					Stop stop = pdStop.getFirstStopForDeliveryPoint(dip.getDepartment().getCustomer().getID(),
							routeControl.getID(), dip.getDeliveryPoint().getID());
					
					soilCount.setDistributionPoint(dip);
					// Customer stops are only fetched when the customer changes from the previous
					// distribution point, so the list is assumed to be grouped by customer for
					// this cache to hold.
					if (previousCustomerID != dip.getDepartment().getCustomer().getID())
					{
						// fetch customer stops
						List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(dip.getDepartment().getCustomer()
								.getID(), routeControl.getID(), true);
						
						// use first stop if no dip stop found
						firstStopPerCustomer = stops.get(0);
					}
					
					// set dip stop or the first stop for the customer
					soilCount.setStop(stop == null ? firstStopPerCustomer : stop);
					
					previousCustomerID = dip.getDepartment().getCustomer().getID();
					soilCounts.add(soilCount);
				}
			}
			return soilCounts;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// Every exception is handled here and an empty list is returned instead of rethrowing.
		return new ArrayList(); // fall safe
	}
}
