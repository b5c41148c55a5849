package obvatia.bl.plant;

import obvatia.bl.GenericService;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Service;

/**
 * Plant services. The per business unit sequences (work orders, consignment notes, ...) are
 * locked while numbers are drawn from them, so that one process at a time numbers its documents
 * in order.
 */
@Service
public class PlantService extends GenericService
{
	/**
	 * Holds one lock per business unit and sequence name. Each lock is created on first use and
	 * never removed. The map is static, so all instances in this JVM share it.
	 */
	private static final ConcurrentHashMap<String, ReentrantLock> BU_SEQUENCE_LOCKS = new ConcurrentHashMap<>();

	private IPDPlantDepartment pdPlantDepartment;

	/** The departments of the plant. */
	public List<PlantDepartment> getAllPlantDepartments(long plantID) throws ServerArchipelException
	{
		return pdPlantDepartment.getAllPlantDepartments(plantID);
	}

	/**
	 * Waits until the sequence of the business unit is free and takes it for this thread, until it
	 * is unlocked or, as a database lock, until the thread's transaction ends.
	 */
	public static void lockBUSequence(BusinessUnit businessUnit, String sequenceName)
	{
		ReentrantLock lock = BU_SEQUENCE_LOCKS.computeIfAbsent(lockKey(businessUnit, sequenceName), k -> new ReentrantLock());
		lock.lock();
		// Frees the lock when the transaction ends if the caller has not unlocked it first. The
		// isHeldByCurrentThread check keeps unlock from throwing IllegalMonitorStateException
		// after an explicit unlock.
		Transaction.onEnd(() -> {
			if ( lock.isHeldByCurrentThread() )
				lock.unlock();
		});
	}

	/** Frees the sequence of the business unit; nothing happens when this thread does not hold it. */
	public static void unlockBUSequence(BusinessUnit businessUnit, String sequenceName)
	{
		// Uses get rather than computeIfAbsent, so unlocking never creates a lock.
		ReentrantLock lock = BU_SEQUENCE_LOCKS.get(lockKey(businessUnit, sequenceName));
		if ( lock != null && lock.isHeldByCurrentThread() )
			lock.unlock();
	}

	private static String lockKey(BusinessUnit businessUnit, String sequenceName)
	{
		// A null business unit maps to -1, so all calls without one share one lock per sequence
		// name. For example, id 42 with "orders" gives "42:orders".
		return (businessUnit == null ? -1 : businessUnit.getID()) + ":" + sequenceName;
	}
}
