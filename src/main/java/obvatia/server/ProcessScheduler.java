package obvatia.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.AbsTransactionProxyCreator;

/**
 * The program's scheduler: every SchedulerPeriodSeconds (settings; none or 0: off) it runs the
 * active scheduled processes of the plants (PLANTPROCESS) one after another. A process's code
 * names its entry (see runEntry); it runs in a session of its plant (the plant with its language
 * and locale, the plant's first business unit, the plant process's system user), with a log job
 * of the run on the plant process and a log named after the process. The plant process keeps its
 * last run and status: 1 running, 2 done, 3 failed (also when the entry marks it so).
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
	private IPDSysUserProfile pdSysUserProfile;
	private ServerSessionMgr serverSessionMgr;
	private ApplicationContext applicationContext;
	private ScheduledExecutorService executor;

	public ProcessScheduler(ApplicationContext applicationContext)
	{
		this.applicationContext = applicationContext;
	}

	@PostConstruct
	public void start()
	{
		// The period is in seconds; a value that is not a number fails startup with
		// NumberFormatException.
		long period = Long.parseLong(Main.getSettings().getProperty(SETTING_PERIOD, "0").trim());
		if (period <= 0)
			return;
		executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "obvatia-scheduler"));
		// Fixed delay on one thread, so runs never overlap; with period 60, a run lasting 90 s
		// starts the next 150 s after its own start.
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
			// Ends the reading transaction so that each process runs in its own transactions.
			Transaction.end(true);
			// runPlantProcess catches the failures of a run, so one failed process doesn't stop
			// the rest.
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
		// Stays failed unless the entry returns normally and doesn't mark the process failed.
		int status = STATUS_FAILED;
		ScheduledProcessLogFile log = null;
		AbsLogProcessJob job = null;
		// An empty outer session; finally always ends it, and ends the plant's session only once
		// that was started.
		ServerSessionMgr.startNestedSession(new Session());
		boolean processSession = false;
		try
		{
			PlantProcess plantProcess = new PlantProcess(plantProcessID);
			pdPlantProcess.loadInfo(plantProcess);
			Session session = serverSessionMgr.createDummySession(plantProcess.getPlant());
			if (plantProcess.getSystemUserID() > 0)
			{
				SysUserProfile user = new SysUserProfile(plantProcess.getSystemUserID());
				pdSysUserProfile.loadInfo(user);
				session.setSysUserProfile(user);
			}
			ServerSessionMgr.startNestedSession(session);
			processSession = true;
			Plant plant = plantProcess.getPlant();
			Timestamp lastRun = new Timestamp(System.currentTimeMillis());
			plantProcess.setLastRun(lastRun);
			plantProcess.setStatus(STATUS_RUNNING);
			// Committed before the entry runs, so "running" is kept even when the entry's batch is
			// rolled back.
			pdPlantProcess.updateRun(plantProcessID, lastRun, STATUS_RUNNING);
			Transaction.end(true);

			String code = plantProcess.getProcess().getCode();
			if (plantProcess.getProcess().getLogFileName() == null)
				plantProcess.getProcess().setLogFileName(code);
			job = Main.getBean(LogProcessJob.class).createAbsLogProcessJobObject(new ContextAbsLogProcessJobCreation(code));
			plantProcess.setAbsLogProcessJob(job);
			int destination = ScheduledProcessLogFile.getSettingLogDestination(plant);
			// The log gets the job id only when its destination isn't the file alone; otherwise it
			// gets -1.
			long logJobID = job != null && destination != ScheduledProcessLogFile.DESTINATION_FILE ? job.getID() : -1;
			log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), new SimpleDateFormat("yyyyMMddHHmmss").format(lastRun), null, 0,
					logJobID, destination, null);
			// Called through the proxy so that @AbsTransactional applies; calling runEntry on this
			// directly would skip it. A code naming no entry leaves the status failed.
			if (AbsTransactionProxyCreator.proxyOf(this).runEntry(code, plantProcess, log))
				status = plantProcess.getStatus() == STATUS_FAILED ? STATUS_FAILED : STATUS_DONE;
			else
				log.addMessageLine("No scheduled process " + code);
		}
		catch (Exception e)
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
				if (job != null)
					Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(job.getID());
				// Overwrites "running" with the final status in its own transaction; a failure
				// here is only logged.
				pdPlantProcess.updateRun(plantProcessID, new Timestamp(System.currentTimeMillis()), status);
				Transaction.end(true);
			}
			catch (RuntimeException | ServerArchipelException e)
			{
				Transaction.end(false);
				logger.error("The run of plant process " + plantProcessID + " could not be recorded", e);
			}
			if (processSession)
				ServerSessionMgr.endNestedSession();
			ServerSessionMgr.endNestedSession();
		}
		return status;
	}

	/**
	 * Runs the entry the process code names, as one batch whose work is kept when it returns:
	 * an IScheduledProcessProcessor bean by its class name, or "Bean.method", a public method of
	 * the bean of that class name, given the plant process, the run's log, the plant, the
	 * process's id for an int (the calling process) and nothing (null) for the rest, such as a
	 * progress listener. Answers false when the code names no entry.
	 */
	@AbsTransactional(batchMode = true)
	public boolean runEntry(String code, PlantProcess plantProcess, ScheduledProcessLogFile log) throws Exception
	{
		IScheduledProcessProcessor processor = processor(code);
		if (processor != null)
		{
			// When validation fails, execute is skipped but the run still counts as done.
			if (processor.validateSettings(plantProcess, log))
				processor.execute(plantProcess, log);
			return true;
		}
		// The class name is what comes before the last dot: "Foo.bar" is bean Foo, method bar; no
		// dot or a leading dot names no method.
		int dot = code.lastIndexOf('.');
		Object bean = dot > 0 ? bean(code.substring(0, dot)) : null;
		Method method = bean != null ? method(AopUtils.getTargetClass(bean), code.substring(dot + 1)) : null;
		if (method == null)
			return false;
		Class<?>[] types = method.getParameterTypes();
		Object[] arguments = new Object[types.length];
		for (int i = 0; i < types.length; i++)
		{
			// Each int parameter gets the process id, cast so that ids above the int range wrap;
			// any other type gets null.
			if (types[i] == PlantProcess.class)
				arguments[i] = plantProcess;
			else if (types[i] == ScheduledProcessLogFile.class)
				arguments[i] = log;
			else if (types[i] == Plant.class)
				arguments[i] = plantProcess.getPlant();
			else if (types[i] == int.class)
				arguments[i] = (int) plantProcess.getProcess().getID();
		}
		Object result;
		try
		{
			result = method.invoke(bean, arguments);
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the method's own exception so it reaches the caller and rolls back the
			// batch; an Error stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		// A collection is logged by its size and other results as they are; void or null logs
		// nothing.
		if (result != null)
			log.addMessageLine(code + ": " + (result instanceof Collection ? ((Collection<?>) result).size() : result));
		return true;
	}

	/** the processor bean whose class is named by the code, null when there is none */
	private IScheduledProcessProcessor processor(String code)
	{
		Object bean = bean(code);
		return bean instanceof IScheduledProcessProcessor ? (IScheduledProcessProcessor) bean : null;
	}

	/** the bean whose class has the simple name, null when there is none */
	private Object bean(String className)
	{
		for (String name : applicationContext.getBeanDefinitionNames())
		{
			Class<?> type = applicationContext.getType(name);
			// getUserClass lets a proxied class match its own simple name; on equal simple names
			// the first bean definition wins.
			if (type != null && ClassUtils.getUserClass(type).getSimpleName().equals(className))
				return applicationContext.getBean(name);
		}
		return null;
	}

	/** the public method of the name whose parameters a scheduled run can fill (primitives: only an int) */
	private static Method method(Class<?> type, String name)
	{
		for (Method method : type.getMethods())
		{
			// Among overloads, the first one getMethods returns is taken, and that order isn't
			// fixed.
			if (method.getName().equals(name)
					&& Arrays.stream(method.getParameterTypes()).allMatch(t -> !t.isPrimitive() || t == int.class))
				return method;
		}
		return null;
	}
}
