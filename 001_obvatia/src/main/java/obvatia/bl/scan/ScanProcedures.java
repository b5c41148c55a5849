package obvatia.bl.scan;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/** The steps of scanning garments in and out; one instance per scanning session. */
@Service
@Scope("prototype")
public class ScanProcedures
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PlantProcess plantProcess;
	private int deliveryDetermination;

	/**
	 * Prepares the procedures for a run, in the plant process when one runs them (null outside a
	 * plant process): reads the delivery determination setting, the plant's own value in a plant
	 * process, else the system's value; a setting that can't be read counts as 0.
	 */
	public void initialize(PlantProcess plantProcess) throws ServerArchipelException
	{
		this.plantProcess = plantProcess;
		try
		{
			if ( plantProcess != null && plantProcess.getPlant() != null )
				deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "DELIVERYDETERMINATION");
			else
				deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		}
		catch (ServerArchipelException ex)
		{
			deliveryDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATION error reading systemsetting");
		}
	}

	/** The DELIVERYDETERMINATION setting read by initialize: 0 plans from the delivery schemes, 1 from the unique item routes. */
	public int getDeliveryDetermination()
	{
		return deliveryDetermination;
	}
}
