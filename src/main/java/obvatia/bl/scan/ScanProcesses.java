package obvatia.bl.scan;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;
import obvatia.util.SendReportsFromServer;

/** Scans made outside the plant, by the route assistant at the customer's site. */
@Component
@Scope("prototype")
public class ScanProcesses
{
	/** Transaction type of a soil (pick-up) scan at the customer, as route returns record it. */
	public static final long TRANSACTION_SOIL_PICKUP = 18L;
	/** Export type of the reports made here: PDF. */
	public static final int EXPORT_TYPE_PDF = 1;

	private IPDUniqueItem pdUniqueItem;
	private IPDScan pdScan;
	private IPDStop pdStop;
	private IPDCustomer pdCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PlantProcess plantProcess;

	public void initialize(PlantProcess plantProcess)
	{
		this.plantProcess = plantProcess;
	}

	/**
	 * Records the soil scans made on site at the stop: each entry is [id code, scan time in
	 * milliseconds]; a code that is no unique item of the session's business unit is logged and
	 * skipped. True when at least one scan was recorded.
	 */
	public boolean processOnSiteSoilScan(RALogFile log, ArrayList soilScans, long stopID, String mobileDeviceCode, double raVersion)
			throws ServerArchipelException
	{
		Session session = ServerSessionMgr.getCurrentSession();
		boolean recorded = false;
		for ( Object entry : soilScans )
		{
			// Each entry must be a list with at least one element, or the cast or get(0) throws.
			ArrayList values = (ArrayList) entry;
			String idCode = (String) values.get(0);
			// The time is optional; with no second element the scan keeps whatever timestamp
			// makeScan gave it.
			Object time = values.size() > 1 ? values.get(1) : null;
			// The lookup is limited to the session's current business unit, so a code known only
			// in another unit counts as unknown.
			UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(session.getCurrentBusinessUnit().getID(), idCode, true);
			if ( ui == null )
			{
				writeInLog(log, "On site soil scan of stop " + stopID + ": unknown id code " + idCode, 3);
				continue;
			}
			Scan scan = ui.makeScan(session, TRANSACTION_SOIL_PICKUP);
			// A time that is not a Number, such as a string, is ignored the same way as a missing
			// one.
			if ( time instanceof Number )
				scan.setScanTimestamp(ABSMobileUtils.fromLongToTimestampForMobile(((Number) time).longValue(), MobileAppCode.RA, raVersion));
			scan.setScanStation(mobileDeviceCode);
			// The stop ID goes into the batch number as text, e.g. stop 4711 becomes "4711".
			scan.setBatchnumber(String.valueOf(stopID));
			pdScan.create(scan);
			recorded = true;
		}
		// False for an empty list or when every code was unknown.
		return recorded;
	}

	/** Exports the on-site scan list of the stop (scan type: 1 soil, 2 delivery, 3 both) as PDF under the plant's PDF export path and customer number. */
	public boolean onsiteScanListPDF(Plant plant, long stopID, int scanType) throws ServerArchipelException
	{
		Stop stop = new Stop(stopID);
		pdStop.load(stop);
		Customer customer = stop.getCustomer();
		// A stop without a customer is exported under customer number 0.
		if ( customer != null )
			pdCustomer.loadInfo(customer);
		SendReportsFromServer reports = Main.getBean(SendReportsFromServer.class);
		reports.initialize(systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH"), EXPORT_TYPE_PDF);
		return reports.exportOnsiteScanList(plant, stopID, customer != null ? customer.getNumber() : 0, scanType);
	}

	public void writeInLog(RALogFile log, String msg, int priority)
	{
		if ( log != null )
			log.write(msg, priority);
	}

	public PlantProcess getPlantProcess()
	{
		return plantProcess;
	}
}
