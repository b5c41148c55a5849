package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SortingColor;
import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDProduct pdProduct;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDOptimaHistory pdOptimaHistory;
	private IPDAutoSoilQuantity pdAutoSoilQuantity;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public List<PackingNote> generateDeliveryNotesFromWorkOrder(
			CallbackObject progress, WorkOrderForDeliveryNoteGeneration wopo,
			boolean throwRCLockedException)
			throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		if (progress != null)
			proxyPL = new ProxyCallbackProgressListener(progress);
		try {
			if(progress != null)
				proxyPL.startProcess();
			// origin not set on the work order: read it from the database
			if (wopo.getWorkOrder().getOrigin() == 0) {
				int origin = ((BigDecimal) HelperService
						.getObjectByCode(
								"workorder",
								"origin",
								1,
								new String[] { "workorder_id" },
								new Object[] { Long.valueOf(wopo.getWorkOrder()
										.getID()) })).intValue();
				wopo.getWorkOrder().setOrigin(origin);
			}
			DeliveryNoteGenerator dnp = Main
					.getBean(DeliveryNoteGenerator.class);
			PropertiesChecked dnpProp = new PropertiesChecked(null);
			dnpProp.setBooleanProperty("throwRCLockedException",
					throwRCLockedException);
			dnp.initialize(dnpProp);
			return dnp.generate(proxyPL, wopo);
		} catch (Exception e) {
			if(proxyPL != null)
				proxyPL.setMessage("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			if(progress != null)
				proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Returns null without touching anything when the session has no current batch job. Otherwise
	 * it resolves the department's batch job content ID and delegates to the scan service with a
	 * delivery date.
	 */
	public SortingColor createBatchJobContentAndCpl(CleanCountDelivery ccd,
			boolean manualDeliveryDate) throws ServerArchipelException {
		if (getSession().getCurrentBatchJob() == null) {
			return null;
		}
		pdDistributionPoint.loadInfo(ccd.getDistributionPoint());
		Department dep = ccd.getDistributionPoint().getDepartment();
		pdDepartment.loadInfo(ccd.getDistributionPoint().getDepartment());
		long id = 0;
		// No matching BATCHJOBCONTENT row leaves id at 0, so the department carries ID 0 into the
		// scan service call.
		try {
			id = HelperService.getIDByCode("BATCHJOBCONTENT",
					"BATCHJOBCONTENT_ID",
					"BATCHJOB_ID", Long.valueOf(
							getSession().getCurrentBatchJob().getID()),
					"DEPARTMENT_LINK_ID", Long.valueOf(
							dep.getID()));
		} catch (ExhaustedResultSetException e) {
		}
		dep.setBatchJobContentID(id);
		if (manualDeliveryDate) {
			return scanService.createBatchJobContentAndCpl(dep, ccd.getDeliveryDate());
		}else{
			// The next delivery date is computed from today for this customer, department and
			// delivery point. When none is found, the date already on the clean count delivery is
			// used instead.
			Date date = contractService.getNextDeliveryDateWithRouteStop(new Date(
					System.currentTimeMillis()), dep.getCustomer().getID(),
					dep.getID(), 0, true, ccd.getDistributionPoint()
							.getDeliveryPoint().getID());
			return scanService.createBatchJobContentAndCpl(dep, (date == null) ? ccd
					.getDeliveryDate() : date);
		}
	}
	
	/**
	 * Adds or subtracts this product's optima figure on today's history row for the current plant
	 * department and workstation. Example: quantity 10 with optima factor 3 gives 3.333.
	 */
	public void createOptimaHistory(Product product, double quantity, boolean increase)
			throws ServerArchipelException {
		// A zero optima factor leaves the figure at 0.0, which also avoids dividing by zero.
		double optimaFigure = 0.0;
		if (product.getOptimaFactor() != 0) {
			// round with only 3 decimals
			optimaFigure = ABSNumberUtils.round(quantity / product.getOptimaFactor(), 3);
		}
		OptimaHistory oh = new OptimaHistory();
		oh.setPlantDepartment(getSession().getCurrentBatchJob()
				.getPlantDepartment());
		oh.setWorkstation(getSession().getWorkstation());
		oh.setDeliveryDate(new Date(System.currentTimeMillis()));
		try {
			pdOptimaHistory.loadInfo(oh,false);
			if (increase) {
				oh.setQuantity(oh.getQuantity() + optimaFigure);
			} else {
				oh.setQuantity(oh.getQuantity() - optimaFigure);
			}
			pdOptimaHistory.store(oh);
		} catch (NoDataFoundException e) {
			// no history yet: created at the first increase
			if (increase) {
				oh.setQuantity(optimaFigure);
				pdOptimaHistory.create(oh);
			}
		}
	}
	
	/**
	 * Throws when the on-site quantity plus qty would exceed the inventory in circulation. This
	 * applies only to product lists with billing method 3 and inventory billing type 0.
	 */
	public void checkOnSiteInvLimitCircInventory(long customerID,
			long productID, long sizeID, long finishingMethodID, int qty,
			Date date) throws ServerArchipelException {
		ProductListPerCustomer plpc = pdProductListPerCustomer
				.getProductListPerCustomer(
						new Date(System.currentTimeMillis()), customerID,
						productID, sizeID, finishingMethodID);
		if (plpc != null
				&& plpc.getBillingMethod() == 3
				&& plpc.getInventoryBillingType() == 0) {
			long qtyOnSite = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc
					.getID(), date);
			if ((qtyOnSite + qty) > plpc.getInventoryInCirc()) {
				// The exception message carries the remaining allowed quantity. Example: 50 in
				// circulation with 45 on site gives "5".
				throw new ServerArchipelException(String.valueOf(plpc
						.getInventoryInCirc()
						- qtyOnSite), "");
			}
		}
	}
	
	/**
	 * Only merchandise type 1 is checked, and only product lists with billing method 1 whose
	 * quantities do not change per week. The limit is the fixed rent quantity at the given date.
	 */
	public void checkOnSiteInvLimit(long customerID, long productID,
			long sizeID, long finishingMethodID, int qty, Date date)
			throws ServerArchipelException {
		// Any other type of merchandise has no on-site limit.
		if (pdProduct.getTypeOfMerchandise(productID) != 1) {
			return;
		}
		ProductListPerCustomer plpc = pdProductListPerCustomer
				.getProductListPerCustomer(
						new Date(System.currentTimeMillis()), customerID,
						productID, sizeID, finishingMethodID);
		if (plpc != null && plpc.getBillingMethod() == 1
				&& !plpc.isChangesPerWeek()) {
			long qtyOnSite = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc
					.getID(), date);
			long fixedRentQty = pdProductListPerCustomer
					.getFixedRentQuantity(date, plpc.getCustomer().getID(),
							plpc.getProduct().getID(), plpc
									.getSizeDefinition().getID(), plpc
									.getFinishingMethod().getID(), true);
			if ((qtyOnSite + qty) > fixedRentQty) {
				// The message is the quantity still allowed, fixed rent quantity minus on site. It
				// can be negative when the site is already over the limit.
				throw new ServerArchipelException(String.valueOf(fixedRentQty
						- qtyOnSite), "");
			}
		}
	}
	
	/**
	 * True as soon as one line with a non-zero delivered amount maps to a product list whose soil
	 * count method is above 0. Lines that were not delivered are ignored.
	 */
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID,
			long customerID, Date deliveryDate)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packingnote_id",
				1, Long.valueOf(packingNoteID),
				9);
		ArrayList lines = pdPackingNoteLine.getCollection(sc);
		if (lines != null) {
			for (Iterator it = lines.iterator(); it.hasNext();) {
				PackingNoteLine pnl = (PackingNoteLine) it.next();
				if (pnl.getDeliveredAmount() == 0)
					continue;
				ProductListPerCustomer plpc = pdProductListPerCustomer
						.getProductListPerCustomerLoadInfo(deliveryDate,
								customerID, pnl.getProduct().getID(), pnl
										.getSizeDefinition().getID(), pnl
										.getFinishingMethod().getID());
				if (plpc != null && plpc.getSoilCountMethod() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ends a delivery day of a scheme for standard delivery lines at one delivery point, then
	 * removes the scheme day, its delivery days, any auto soil quantities and the route stops.
	 */
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) 
		throws ServerArchipelException{
		CustomerDeliverySchemePerWeek csdw = pdCustomerDeliveryScheme.getCustomerDeliverySchemePerWeek(customerID, deliverySchemeID);
		// The scheme has more days only when it holds at least two. Only then is a running line
		// split so that it can keep serving the remaining days.
		boolean hasMoreDays = csdw.getAllDays() != null && csdw.getAllDays().size() > 1;
		
		Date currentDate = new Date(System.currentTimeMillis());
		Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);
		
		List<StandardDeliveryLine> standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesForDeliverySchemeAndDay(customerID, deliverySchemeID, dayID, deliveryPointID);
		
		for (StandardDeliveryLine sdl : standardDeliveries)
		{
			// Lines that start today or later have not run yet. The day is dropped from them, or
			// the line is deleted when no day is left.
			if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) <= 0)
			{
				updateOrRemoveFutureSDL(new Day(dayID), sdl);
			}
			else if (hasMoreDays && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0)
			{
				createNewSDLInFutureForRemainingDeliveryDays(currentDate, yesterday, new Day(dayID), sdl);
			}
			else if (!hasMoreDays && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0)
			{
				// A still-running line on a single-day scheme is closed as of yesterday rather
				// than deleted, which keeps its past period.
				sdl.setDateInactive(yesterday);
				pdStandardDeliveryLine.store(sdl);
			}
		}
		
		pdCustomerDeliveryScheme.removeCustomerDeliveryScheme(customerID, dayID, deliverySchemeID);
		pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(customerID, -1L);
		int autoSoilsystemSetting = 0;
		try{
			// A missing or unreadable AUTOSOIL setting is logged and treated as 0, so auto soil
			// quantities are left alone instead of aborting the deletion.
			autoSoilsystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL");
		}catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			autoSoilsystemSetting = 0;
		}
		if (autoSoilsystemSetting == 1)
			pdAutoSoilQuantity.removeASQOnDeleteCustomerDeliveryDay(customerID, dayID);
		pdCustomerDeliveryScheme.deleteRouteStops(customerID, dayID, deliverySchemeID);
	}

	public void updateSDLsForDepartment(long departmentID, List<Day> deletedDepartmentDeliveryDays)
			throws ServerArchipelException
	{
		for (Day removedDay : deletedDepartmentDeliveryDays)
		{
			List<StandardDeliveryLine> standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesLinesForDepartment(departmentID, removedDay.getID());
			if (standardDeliveries.isEmpty())
				continue;

			updateSDLsWhenDeliveryDayIsRemoved(removedDay, standardDeliveries);
		}
	}

	/**
	 * Returns the customer visit days for this department that are no longer in the department's
	 * own delivery days. removeAll relies on Day equality.
	 */
	public List<Day> getRemovedDeliveryDays(Department dept) throws ServerArchipelException
	{
		List<Integer> customerDeliveryDaysID = pdCustomer.getVisitDaysOfCustomer(dept.getCustomer().getID(), dept.getID(), -1);
		List<Day> customerDeliveryDays = customerDeliveryDaysID.stream().map(d -> new Day(d)).collect(Collectors.toList());

		customerDeliveryDays.removeAll(dept.getAllDeliveryDays());

		return customerDeliveryDays;
	}

	private void updateSDLsWhenDeliveryDayIsRemoved(Day removedDay, List<StandardDeliveryLine> standardDeliveries)
			throws ServerArchipelException
	{
		Date currentDate = Date.valueOf(LocalDate.now());
		Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);
		for (StandardDeliveryLine sdl : standardDeliveries)
		{
			if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) <= 0)
			{
				updateOrRemoveFutureSDL(removedDay, sdl);
			}
			else if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0 && sdl.getAllAmounts() != null && sdl.getAllAmounts().size() > 1)
			{
				createNewSDLInFutureForRemainingDeliveryDays(currentDate, yesterday, removedDay, sdl);
			}
			else if ((sdl.getAllAmounts() == null || sdl.getAllAmounts().size() <= 1) && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) <  0)
			{
				sdl.setDateInactive(yesterday);
				pdStandardDeliveryLine.store(sdl);
			}
				
		}
	}

	/**
	 * Deletes the line when removing the day leaves no amounts. A null amount list also counts as
	 * empty.
	 */
	private void updateOrRemoveFutureSDL(Day day, StandardDeliveryLine sdl) throws ServerArchipelException
	{
		if (sdl.getAllAmounts() != null)
		{
			sdl.getAllAmounts().remove(day);
		}
		if (sdl.getAllAmounts() == null || sdl.getAllAmounts().isEmpty())
		{
			pdStandardDeliveryLine.remove(sdl.getID());
		}
		else
		{
			pdStandardDeliveryLine.store(sdl);
		}
	}

	/**
	 * Order matters here. The existing line is stored first with yesterday as its end date. The
	 * same object is then reused with today to the original end date and the day removed, and
	 * created as a new record.
	 */
	private void createNewSDLInFutureForRemainingDeliveryDays(Date currentDate, Date yesterday, Day day, StandardDeliveryLine sdl) throws ServerArchipelException 
	{
		Date endDate = sdl.getDateInactive();
		sdl.setDateInactive(yesterday);

		pdStandardDeliveryLine.store(sdl);

		sdl.setDateActive(currentDate);
		sdl.setDateInactive(endDate);
		if (sdl.getAllAmounts() != null)
		{
			sdl.getAllAmounts().remove(day);
		}

		pdStandardDeliveryLine.create(sdl);
	}


	public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.processDeliveriesAndPickUps(
				routeControl, allDeliveriesAndPickUps, false);
	}

	/**
	 * The first route control is processed with firstCycle true, and every later one with false.
	 * Lines are filtered per route control before processing.
	 */
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls,
			List allDeliveriesAndPickUps) throws ServerArchipelException {
		if (routeControls != null && routeControls.getRouteControls() != null) {
			boolean hasModuleROUTEASSISTANTPDS = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTPDS);
			try {
				ArrayList lines = null;
				boolean firstCycle = true;
				for (Iterator it = routeControls.getRouteControls().iterator(); it.hasNext();) {
					RouteControl routeControl = (RouteControl) it.next();
					lines = StraightEvenReturnProcessing.getLinesForRouteControl(allDeliveriesAndPickUps, routeControl.getID(), firstCycle, hasModuleROUTEASSISTANTPDS);
					processDeliveriesAndPickUps(routeControl, lines);
					firstCycle = false;
				}
			} catch (RecordChangedException ex) {
				throw new RecordChangedException(ex.getPOUpdateInfo(),
						getResourceBundle().getString("Packingnote_is_locked"));
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		} 
	}
	
	/**
	 * Collects lines for all route controls and tags each line with its route control. With
	 * onlySoilCounted, lines without a soil count line are removed. Returns null when there are no
	 * route controls or on failure.
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id)
			throws ServerArchipelException {
		if (routeControls != null && routeControls.getRouteControls() != null) {
			try {
				ArrayList allDeliveriesAndPickUp = new ArrayList();
				for (Iterator it = routeControls.getRouteControls().iterator(); it
						.hasNext();) {
					RouteControl routeControl = (RouteControl) it.next();
					ArrayList lines = getAllDeliveriesAndPickUps(routeControl,stop_id,distributionPoint_id);
					if (lines != null) {
						for (Iterator itLines = lines.iterator(); itLines
								.hasNext();) {
							DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines
									.next();
							if (onlySoilCounted
									&& deliveryOrPickUp.getSoilCountLine() == null) {
								itLines.remove();
							} else {
								deliveryOrPickUp.setRouteControl(routeControl);
							}
						}
						allDeliveriesAndPickUp.addAll(lines);
					}
				}
				return allDeliveriesAndPickUp;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Same as the four-argument variant, but it also passes checkOnPLPCEndDate through to the
	 * per-route-control lookup.
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate)
			throws ServerArchipelException {
		if (routeControls != null && routeControls.getRouteControls() != null) {
			try {
				ArrayList allDeliveriesAndPickUp = new ArrayList();
				for (Iterator it = routeControls.getRouteControls().iterator(); it
						.hasNext();) {
					RouteControl routeControl = (RouteControl) it.next();
					ArrayList lines = getAllDeliveriesAndPickUps(routeControl,stop_id,distributionPoint_id, checkOnPLPCEndDate);
					if (lines != null) {
						for (Iterator itLines = lines.iterator(); itLines
								.hasNext();) {
							DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines
									.next();
							if (onlySoilCounted
									&& deliveryOrPickUp.getSoilCountLine() == null) {
								itLines.remove();
							} else {
								deliveryOrPickUp.setRouteControl(routeControl);
							}
						}
						allDeliveriesAndPickUp.addAll(lines);
					}
				}
				return allDeliveriesAndPickUp;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} else {
			return null;
		}
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		// -1 for the stop and distribution point is passed when no filter is wanted.
		return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, -1L, -1L);
	}
	
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl,stop_id,distributionPoint_id, false, false, checkOnPLPCEndDate, null);
	}

}
