/*
 * Makes sample invoices for route controls. initializeFixedData drops repeated route controls and
 * rejects an empty selection, and validateParameters skips those whose invoices are already
 * generated. For each route control, doGenerate reads the ROUTESTOP collection, which collect
 * fills from pdRouteStop. It keeps the stops that pass the business unit check and the customer
 * filters of isSelected, and runs one CustomerInvoiceGeneratorRouteControlUS per stop in its own
 * nested dummy session. The status update, last-minute delivery notes and soil tickets are
 * overridden to only load or log, so the route control's invoice status is not changed by them.
 */
package obvatia.bl.invgen;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * Sample invoices (invoice type 9, to pick the products in the plant) of the route controls: for
 * each route stop of a customer in the parameters' number range, chain and master account, the
 * invoice the route control would give, without marking anything as invoiced.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorSampleDirectUS extends AbstractInvoiceGenerator<RouteControl> {

	/**
	 * Gives the dummy sessions that each stop is processed in.
	 */
	private ServerSessionMgr serverSessionMgr;

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(RouteControl routeControl) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		List<RouteStop> routeStops = (List<RouteStop>) getInitialGlobalCollection(routeControl, GlobalCollection.ROUTESTOP,
				invoiceParametersForGlobalUseDTO);
		InvoiceParametersForDirectDTO param = (InvoiceParametersForDirectDTO) invoiceParametersForGlobalUseDTO;
		for (RouteStop routeStop : routeStops) {
			// Skipped stops open no session; a stop is skipped when its invoice business unit is
			// not this one or its customer fails the number, chain or master account filters.
			if (!routeStop.isInvoiceBuThisBu() || !isSelected(routeStop.getCustomer(), param)) {
				continue;
			}
			// Each stop runs in its own nested session, copied as a dummy from the current one. A
			// ServerArchipelException of one stop is logged and the loop goes on with the next
			// stop. The finally ends the nested session whether or not the stop failed, so a
			// failing stop leaves no session open.
			try {
				ServerSessionMgr.startNestedSession(serverSessionMgr.createNewDummySessionFromSession(ServerSessionMgr.getCurrentSession()));
				processStop(routeStop, routeControl);
			} catch (ServerArchipelException ex) {
				writeErrorLOG(ex.getMessage());
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		}
		// The progress bar moves once per route control, not once per stop.
		incrementProgressBar();
		return new ArrayList<>(getInvoices());
	}

	/** Whether the customer falls in the parameters' customer number range, chain and master account (0 or less: any). */
	private static boolean isSelected(Customer customer, InvoiceParametersForDirectDTO param) {
		// A bound of 0 or less means no bound. Example: with min 100 and max 0, customer 50 is
		// rejected here, and customer 150 passes both number checks.
		if (param.getMinCustomerNo() > 0 && customer.getNumber() < param.getMinCustomerNo()) {
			return false;
		}
		if (param.getMaxCustomerNo() > 0 && customer.getNumber() > param.getMaxCustomerNo()) {
			return false;
		}
		// When a chain is asked for, a customer without a chain is rejected.
		if (param.getChainID() > 0 && (customer.getChain() == null || customer.getChain().getID() != param.getChainID())) {
			return false;
		}
		// The same rule as the chain: when a master account is asked for, a customer without one
		// is rejected.
		return param.getMasterAccountID() <= 0
				|| (customer.getMasterAccount() != null && customer.getMasterAccount().getID() == param.getMasterAccountID());
	}

	private void processStop(RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException {
		// The stop is built from the route stop's system user id, filled by pdStop, and then tied
		// to the route control and customer.
		Stop stop = new Stop(routeStop.getSystemUserID());
		pdStop.loadInfo(stop);
		stop.setRouteControl(routeControl);
		stop.setCustomer(routeStop.getCustomer());
		// The route stop takes the route control's route, which custParams.setRoute reads back
		// below.
		routeStop.setRoute(routeControl.getRoute());
		// When the stop status does not validate, the stop gets no sample invoice and nothing is
		// logged here.
		if (!validateStopStatus(stop, routeStop)) {
			return;
		}
		// A new customer generator is made for each stop and pointed back to this run as its
		// parent.
		CustomerInvoiceGeneratorRouteControlUS cig = Main.getBean(CustomerInvoiceGeneratorRouteControlUS.class);
		cig.setParentAbstractInvoiceGenerator(this);
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(routeStop.getCustomer());
		custParams.setStop(stop);
		custParams.setRouteStop(routeStop);
		custParams.setRouteControl(routeControl);
		custParams.setRoute(routeStop.getRoute());
		custParams.setSampleInvoice(true);
		// Invoice date, period start and period end are all the route control's driving date. The
		// date is also written into the shared global parameters, so each stop overwrites it
		// before its generator reads them.
		Date invoiceDate = routeControl.getDrivingDate();
		custParams.setStartDate(invoiceDate);
		custParams.setEndDate(invoiceDate);
		invoiceParametersForGlobalUseDTO.setInvoiceDate(invoiceDate);
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		cig.doGenerate(routeStop, invoiceEntities, custParams);
	}

	/** Only route controls whose invoices are not generated yet give sample invoices. */
	@Override
	protected boolean validateParameters(RouteControl routeControl) throws ServerArchipelException {
		// Status 3 is the value this check treats as invoices already generated; such route
		// controls give no sample invoices.
		if (routeControl.getInvoicesGenStatus() == 3) {
			writeMessageLOG("\tInvoices are already generated !");
			return false;
		}
		return true;
	}

	@Override
	protected void initializeFixedData(List<RouteControl> routeControls, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// An empty or null selection aborts the run with an exception instead of returning
		// quietly.
		if (routeControls == null || routeControls.isEmpty()) {
			writeMessageLOG("No Route Control selected !");
			throw new ServerArchipelException("No Route Control selected !");
		}
		// the selection names a route control once for each of its customers: each is invoiced once
		LinkedHashMap<Long, RouteControl> once = new LinkedHashMap<>();
		for (RouteControl routeControl : routeControls) {
			once.putIfAbsent(routeControl.getID(), routeControl);
		}
		// First-seen order is kept. Example: ids 7, 5, 7 give the route controls 7 and 5, in that
		// order.
		inputPersistentObjects = new ArrayList<>(once.values());
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(RouteControl routeControl) throws ServerArchipelException {
		// The route control is loaded before its route, since the route comes from it; the log
		// line then needs the route number.
		pdRouteControl.loadInfo(routeControl);
		pdRoute.loadInfo(routeControl.getRoute());
		writeMessageLOG("Sample invoices for Route " + routeControl.getRoute().getRouteNumber() + ", Date " + routeControl.getDrivingDate());
	}

	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return param instanceof InvoiceParametersForDirectDTO;
	}

	@Override
	protected List<?> collect(RouteControl routeControl, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		switch (name) {
		case ROUTESTOP:
			// Reads the stops at the route control's original driving date, in the current
			// business unit, for the direct invoice frequency. Sort type 1 passes true as the last
			// flag.
			return pdRouteStop.getRouteStopsAtCustomersToInvoiceForDirectUS(routeControl, routeControl.getOriginalDrivingDate(),
					session.getCurrentBusinessUnit(), invoiceEntities.getDirectInvoiceFrequency(),
					((InvoiceParametersForDirectDTO) param).getSorttype() == 1);
		default:
			// Only ROUTESTOP is collected here; any other name throws.
			throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
		}
	}

	/** Sample invoices leave the route control's invoice status as it is. */
	@Override
	public void doUpdateStatusOfPersistentObject(RouteControl routeControl) throws ServerArchipelException {
		// The route control is reloaded only so that the status it keeps can be logged; nothing is
		// written.
		pdRouteControl.loadInfo(routeControl);
		writeDebugMessage(3, "Route control " + routeControl.getID() + " keeps invoice status " + routeControl.getInvoicesGenStatus());
	}

	@Override
	protected void lockSequences() throws ServerArchipelException {
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
	}

	@Override
	protected void startOperations(List<RouteControl> inputParams) throws ServerArchipelException {
		writeMessage("Sample invoices for " + inputParams.size() + " route controls");
	}

	@Override
	protected void endOperations(List<RouteControl> inputParams) throws ServerArchipelException {
		writeMessage("Sample invoices made: " + getInvoices().size());
	}

	/** Sample invoices take the delivery notes as they are; no notes are made for last minute scans. */
	@Override
	public void generateDNForLastMinuteScans(RouteControl routeControl) throws ServerArchipelException {
		writeDebugMessage(3, "No delivery notes for last minute scans on sample invoices of route control " + routeControl.getID());
	}

	/** Sample invoices give no soil tickets. */
	@Override
	public void doGenerateAndExportSoilTickets(RouteControl routeControl) throws ServerArchipelException {
		writeDebugMessage(3, "No soil tickets for sample invoices of route control " + routeControl.getID());
	}
}
