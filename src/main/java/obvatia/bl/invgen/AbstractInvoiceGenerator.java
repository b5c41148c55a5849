package obvatia.bl.invgen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * One invoice generation run over a list of input objects (route controls, customers, ...): it reads
 * the settings and the shared invoice data once, then lets the subclass validate and invoice each
 * input object in its own transaction, and logs what it does to the run's invoice log.
 *
 * @param <T> the kind of input object
 */
public abstract class AbstractInvoiceGenerator<T extends PersistentObject> implements MethodObject {

	private static final Logger logger = Logger.getLogger(AbstractInvoiceGenerator.class);

	protected Session session;
	protected ABSResourceBundle res;
	protected ABSResourceBundle res2;
	protected InvoiceLogger invoiceLog;
	protected InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO;
	protected InvoiceEntities invoiceEntities;
	protected List<T> inputPersistentObjects;

	protected IPDRouteControl pdRouteControl;
	protected IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	protected IPDRouteStop pdRouteStop;
	protected IPDRoute pdRoute;
	protected IPDStop pdStop;
	protected IPDCustomer pdCustomer;
	protected IPDInvoiceHeader pdInvoiceHeader;

	private InvoiceSettingAndModulesReader invoiceSettingAndModulesReader;
	private final ArrayList<InvoiceHeader> invoices = new ArrayList<>();
	private final HashMap<String, List<?>> globalCollections = new HashMap<>();

	/**
	 * Invoices the input objects: general data first, then per object its validation, its fixed data
	 * and its invoices (through the proxy, so in its own transaction). Returns the invoices made.
	 */
	public ArrayList doGenerate(List<T> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// All run state sits in instance fields and is reset here, so one instance must not run
		// two generations at once.
		invoiceParametersForGlobalUseDTO = param;
		inputPersistentObjects = inputParams;
		invoices.clear();
		globalCollections.clear();
		// Opens the session before the log, because the log's progress listener uses it.
		initializeSession();
		// a log the run opens itself is closed at its end; one set by the caller stays open for it
		boolean ownLog = invoiceLog == null;
		// A log set by the caller is kept open for the caller to close.
		if (ownLog) {
			invoiceLog = initializeInvoiceLogger(param);
		}
		try {
			// Loads the settings first. Before this, getBooleanSystemSetting fails on a null
			// reader and writeDebugMessage writes nothing.
			invoiceSettingAndModulesReader = new InvoiceSettingAndModulesReader().load();
			invoiceEntities = new InvoiceEntities();
			invoiceEntities.loadGeneralData(session);
			// False ends the run before any input object is touched; the finally block still
			// writes the count and closes a log this run opened.
			if (!initializeGeneralData(param)) {
				return new ArrayList<>(invoices);
			}
			initializeFixedData(inputParams, param);
			// Locks the sequences after the inputs are known and before the first invoice takes a
			// number.
			lockSequences();
			// initializeFixedData may have selected the input objects itself
			List<T> inputs = inputPersistentObjects;
			startOperations(inputs);
			// With null inputs, startOperations and endOperations still run, and both receive
			// null.
			if (inputs != null) {
				setNoOfUnitsBar(inputs.size());
				for (T input : inputs) {
					// each input is checked as it is loaded now, not as the caller handed it
					initializeFixedDataPersistentObjectDependent(input);
					// An input that fails validation is skipped and the run goes on; the progress
					// bar is not advanced for it.
					if (!validateParameters(input)) {
						continue;
					}
					// An exception from one input ends the whole loop: later inputs and
					// endOperations are skipped, but the finally block still runs.
					runThroughProxy(this).doGenerate(input);
				}
			}
			endOperations(inputs);
		} finally {
			// Written even when the run fails, so the log shows how many invoices were made before
			// the failure.
			writeMessage("Invoices generated: " + invoices.size());
			if (ownLog) {
				invoiceLog.end();
				// Cleared so that the next run opens a fresh log of its own.
				invoiceLog = null;
			}
		}
		// Returns a copy, so that the next run's clear does not empty the list the caller holds.
		return new ArrayList<>(invoices);
	}

	/** Invoices one input object. */
	public abstract ArrayList doGenerate(T persistentObject) throws ServerArchipelException;

	/** Whether the input object may be invoiced; the reason is logged when not. */
	protected abstract boolean validateParameters(T persistentObject) throws ServerArchipelException;

	/** Prepares the run for its input objects. */
	protected abstract void initializeFixedData(List<T> persistentObjects, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException;

	/** Loads what the input object's invoices need. */
	protected abstract void initializeFixedDataPersistentObjectDependent(T persistentObject) throws ServerArchipelException;

	/** Whether the run can go on after its general preparation. */
	public abstract boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException;

	/** Reads a data set of the input object, e.g. its route stops. */
	protected abstract List<?> collect(T persistentObject, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException;

	/** Marks the input object as being invoiced. */
	public abstract void doUpdateStatusOfPersistentObject(T persistentObject) throws ServerArchipelException;

	/** Locks the number sequences the invoices take their numbers from. */
	protected abstract void lockSequences() throws ServerArchipelException;

	/** Work before the input objects are invoiced. */
	protected abstract void startOperations(List<T> inputParams) throws ServerArchipelException;

	/** Work after all input objects are invoiced. */
	protected abstract void endOperations(List<T> inputParams) throws ServerArchipelException;

	/** Makes the delivery notes of scans done after the put up documents. */
	public abstract void generateDNForLastMinuteScans(T persistentObject) throws ServerArchipelException;

	/** Makes and exports the soil tickets of the input object. */
	public abstract void doGenerateAndExportSoilTickets(T persistentObject) throws ServerArchipelException;

	/** The data set of the input object, read once per run. */
	protected List<?> getInitialGlobalCollection(T persistentObject, GlobalCollection name, InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		// The key joins the name and the object's id, e.g. name ROUTES with id 42 gives
		// "ROUTES#42"; a null object uses -1.
		String key = name + "#" + (persistentObject != null ? persistentObject.getID() : -1L);
		List<?> collection = globalCollections.get(key);
		if (collection == null) {
			collection = collect(persistentObject, name, param);
			// A null result is cached as an empty list, so collect is called once per key and run,
			// even when it finds nothing.
			if (collection == null) {
				collection = new ArrayList<>();
			}
			globalCollections.put(key, collection);
		}
		return collection;
	}

	private void initializeSession() {
		session = ServerSessionMgr.getCurrentSession();
		// Without a current session, both bundles are asked for with a null locale.
		java.util.Locale locale = session != null ? session.getLocale() : null;
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", locale);
		res2 = ABSResourceBundle.getBundle("DeliveryNote_Res", locale);
	}

	/** The run's log: a process log named after the parameters' processing file name, shown to the caller's progress listener. */
	protected InvoiceLogger initializeInvoiceLogger(InvoiceParametersForGlobalUseDTO param) {
		if (session == null) {
			initializeSession();
		}
		// Falls back to "GenerateInvoices" when there are no parameters or no processing file
		// name.
		String processName = param != null && param.getProcessingFileName() != null ? param.getProcessingFileName() : "GenerateInvoices";
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListenerWithLogger(param != null ? param.getCallbackobject() : null,
				param != null ? param.getDialogcode() : null, processName, session);
		ScheduledProcessLogFile logFile = null;
		long jobID = -1;
		try {
			// The timestamp is to the second, so two runs with the same name in the same second
			// get the same timestamp.
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
			logFile = new ScheduledProcessLogFile(processName, timestamp, "log", InvoiceLogger.PRIORITY_MESSAGE);
			jobID = logFile.getAbsLogProcessJobID();
		} catch (ServerArchipelException e) {
			logger.error("The invoice log of " + processName + " cannot be opened: " + e.getMessage());
		}
		return new InvoiceLogger(logFile, proxyPL, jobID);
	}

	public InvoiceSettingAndModulesReader getInvoiceSettingAndModulesReader() {
		return invoiceSettingAndModulesReader;
	}

	public InvoiceEntities getInvoiceEntities() {
		return invoiceEntities;
	}

	public InvoiceLogger getInvoiceLog() {
		return invoiceLog;
	}

	public InvoiceParametersForGlobalUseDTO getInvoiceParametersForGlobalUseDTO() {
		return invoiceParametersForGlobalUseDTO;
	}

	/** the invoices made so far in this run */
	public ArrayList<InvoiceHeader> getInvoices() {
		// Returns the live list, unlike doGenerate, which returns a copy.
		return invoices;
	}

	/**
	 * A null invoice is ignored.
	 */
	public void addInvoiceGenerated(InvoiceHeader invoiceHeader) {
		if (invoiceHeader != null) {
			invoices.add(invoiceHeader);
		}
	}

	protected boolean getBooleanSystemSetting(String code) throws ServerArchipelException {
		// Usable only after doGenerate has loaded the settings; before that the reader is null.
		return invoiceSettingAndModulesReader.getBooleanSystemSetting(code);
	}

	/** A stop that was cancelled (status 1) or moved to another route (status 2) is not invoiced. */
	protected boolean validateStopStatus(Stop stop, RouteStop routeStop) {
		if (stop.getStatus() == 1) {
			// Each refusal logs the stop line before the warning, so the log shows which stop was
			// refused. The route stop must have a customer.
			writeMessageLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
			writeWarningLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": the stop is cancelled, no invoice generated");
			return false;
		}
		if (stop.getStatus() == 2) {
			writeMessageLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
			writeWarningLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": the stop is moved to another route, no invoice generated");
			return false;
		}
		return true;
	}

	/**
	 * Only logs the stop and an error; the caller decides not to invoice.
	 */
	protected void writeModuleBudgetProtectionInLicenseAndGarmentInsuranceIsApplicable(RouteStop routeStop) {
		writeMessageLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
		writeErrorLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": garment insurance "
				+ routeStop.getCustomer().getGarmentInsurance()
				+ " applies while the budget protection module is licensed; no invoice generated, the route control stays in progress");
	}

	public void setNoOfUnitsBar(int units) {
		// The progress methods do nothing when there is no log or the log has no progress
		// listener.
		if (invoiceLog != null && invoiceLog.getProxyPL() != null) {
			invoiceLog.getProxyPL().setNoOfUnitsBar(units);
		}
	}

	public void setCurrentNoOfUnitsBar(int units) {
		if (invoiceLog != null && invoiceLog.getProxyPL() != null) {
			// Sets the listener's sub-unit count, not its unit count.
			invoiceLog.getProxyPL().setNoOfSubunitsBar(units);
		}
	}

	public void incrementProgressBar() {
		if (invoiceLog != null && invoiceLog.getProxyPL() != null) {
			invoiceLog.getProxyPL().incrementBar();
		}
	}

	/** Logs the message and shows it to the user. */
	public void writeMessage(String message) {
		if (invoiceLog != null) {
			invoiceLog.writeMessage(message, true);
		}
	}

	public void writeMessageLOG(String message) {
		if (invoiceLog != null) {
			// Same as writeMessage, but passes false where writeMessage passes true.
			invoiceLog.writeMessage(message, false);
		}
	}

	public void writeWarningLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.writeMessage("WARNING " + message, false);
		}
	}

	public void writeErrorLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.setErrorMessage(false, message);
		}
	}

	/** Logs the message when the DEBUG_LEVEL setting is at least the level. */
	public void writeDebugMessage(int level, String message) {
		// With DEBUG_LEVEL 2, levels 0 to 2 are logged, e.g. "DEBUG2 text"; nothing is logged
		// before the settings are loaded.
		if (invoiceSettingAndModulesReader != null && level <= invoiceSettingAndModulesReader.getDEBUG_LEVEL()) {
			writeMessageLOG("DEBUG" + level + " " + message);
		}
	}
}
