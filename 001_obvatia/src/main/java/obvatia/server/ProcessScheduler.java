package obvatia.server;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ServerArchipelException;

/**
 * The program's scheduler: every SchedulerPeriodSeconds (settings; none or 0: off) it runs the
 * active scheduled processes of the plants (PLANTPROCESS) one after another. A process runs
 * through the IScheduledProcessProcessor bean whose class name is the process's code, in a
 * session of its plant, when its validateSettings allows it, logging to a log named after the
 * process. The plant process keeps its last run and status: 1 running, 2 done, 3 failed.
 */
@Component
public class ProcessScheduler
{
	public static final String SETTING_PERIOD = "SchedulerPeriodSeconds";
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_FAILED = 3;

	private static final Logger logger = Logger.getLogger(ProcessScheduler.class);

	private IPDPlantProcess pdPlantProcess;
	private IPDPlant pdPlant;
	private ApplicationContext applicationContext;
	private ScheduledExecutorService executor;

	public ProcessScheduler(ApplicationContext applicationContext)
	{
		this.applicationContext = applicationContext;
	}

	@PostConstruct
	public void start()
	{
		long period = Long.parseLong(Main.getSettings().getProperty(SETTING_PERIOD, "0").trim());
		if (period <= 0)
			return;
		executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "obvatia-scheduler"));
		executor.scheduleWithFixedDelay(this::runActiveProcesses, period, period, TimeUnit.SECONDS);
	}

	@PreDestroy
	public void stop()
	{
		if (executor != null)
			executor.shutdownNow();
	}

	/** Runs every active plant process once. */
	public void runActiveProcesses()
	{
		try
		{
			List<Long> ids = pdPlantProcess.getActivePlantProcessIDs();
			Transaction.end(true);
			for (long id : ids)
				runPlantProcess(id);
		}
		catch (RuntimeException | ServerArchipelException e)
		{
			Transaction.end(false);
			logger.error("The scheduler could not read the plant processes", e);
		}
	}

	/** Runs the plant process; answers the status it ended with. */
	public int runPlantProcess(long plantProcessID)
	{
		int status = STATUS_FAILED;
		ScheduledProcessLogFile log = null;
		Session session = new Session();
		ServerSessionMgr.startNestedSession(session);
		try
		{
			PlantProcess plantProcess = new PlantProcess(plantProcessID);
			pdPlantProcess.loadInfo(plantProcess);
			Plant plant = plantProcess.getPlant();
			pdPlant.loadInfo(plant);
			session.setPlant(plant);
			pdPlantProcess.updateRun(plantProcessID, new Timestamp(System.currentTimeMillis()), STATUS_RUNNING);
			Transaction.end(true);

			String code = plantProcess.getProcess().getCode();
			String logName = plantProcess.getProcess().getLogFileName() != null ? plantProcess.getProcess().getLogFileName() : code;
			int destination = ScheduledProcessLogFile.getSettingLogDestination(plant);
			long logJobID = -1;
			if (destination != ScheduledProcessLogFile.DESTINATION_FILE)
			{
				AbsLogProcessJob job = Main.getBean(LogProcessJob.class).createAbsLogProcessJobObject(new ContextAbsLogProcessJobCreation(code));
				logJobID = job != null ? job.getID() : -1;
			}
			log = new ScheduledProcessLogFile(logName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), null, 0, logJobID, destination, null);
			IScheduledProcessProcessor processor = processor(code);
			if (processor == null)
				log.addMessageLine("No scheduled process " + code);
			else if (processor.validateSettings(plantProcess, log))
			{
				processor.execute(plantProcess, log);
				status = STATUS_DONE;
			}
			else
				status = STATUS_DONE;
			Transaction.end(true);
		}
		catch (RuntimeException | ServerArchipelException e)
		{
			Transaction.end(false);
			logger.error("Scheduled plant process " + plantProcessID + " failed", e);
			if (log != null)
			{
				try
				{
					log.addMessageLine("Failed: " + e.getMessage());
				}
				catch (ServerArchipelException logFailure)
				{
					logger.error(logFailure.getMessage());
				}
			}
		}
		finally
		{
			if (log != null)
				log.end(true);
			try
			{
				pdPlantProcess.updateRun(plantProcessID, new Timestamp(System.currentTimeMillis()), status);
				Transaction.end(true);
			}
			catch (RuntimeException | ServerArchipelException e)
			{
				Transaction.end(false);
				logger.error("The run of plant process " + plantProcessID + " could not be recorded", e);
			}
			ServerSessionMgr.endNestedSession();
		}
		return status;
	}

	/** the processor bean whose class is named by the code, null when there is none */
	private IScheduledProcessProcessor processor(String code)
	{
		for (Map.Entry<String, IScheduledProcessProcessor> entry : applicationContext.getBeansOfType(IScheduledProcessProcessor.class).entrySet())
		{
			Class<?> type = AopUtils.getTargetClass(entry.getValue());
			if (type.getSimpleName().equals(code))
				return entry.getValue();
		}
		return null;
	}
}
