package obvatia.bl.session;

import obvatia.bl.scan.BatchJob;
import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;

/**
 * The session a call runs in: the user, the workstation, the plant and business unit worked
 * for, the language and locale of the user's client.
 */
public class Session implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SysUserProfile sysUserProfile;
	private Workstation workstation;
	private Plant plant;
	private BusinessUnit businessUnit;
	private Language currentLanguage;
	/**
	 * JVM default until setLocale; ServerSessionMgr sets it from the plant's language.
	 */
	private Locale locale = Locale.getDefault();
	/**
	 * Made per instance, copies included, so a copy never shares its original's id; Java
	 * serialization keeps the value.
	 */
	private final String sessionUUID = UUID.randomUUID().toString();

	public Session()
	{
	}

	/** A new session with the same user, workstation, plant, business unit, language and locale. */
	public Session(Session session)
	{
		// The batch job and the conversion mark are not copied: the copy starts without a batch
		// job and with conversion false.
		this.sysUserProfile = session.sysUserProfile;
		this.workstation = session.workstation;
		this.plant = session.plant;
		this.businessUnit = session.businessUnit;
		this.currentLanguage = session.currentLanguage;
		this.locale = session.locale;
	}

	public SysUserProfile getSysUserProfile()
	{
		return sysUserProfile;
	}

	public void setSysUserProfile(SysUserProfile sysUserProfile)
	{
		this.sysUserProfile = sysUserProfile;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	/** the id that tells this session from every other one */
	public String getSessionUUID()
	{
		return sessionUUID;
	}

	/** the id of the session's workstation, -1 without one */
	public long getWorkstationID()
	{
		return workstation != null ? workstation.getID() : -1;
	}

	/** the code of the session's workstation, null without one */
	public String getWorkstationCode()
	{
		return workstation != null ? workstation.getCode() : null;
	}

	/** the id of the session's default plant department, -1 without one */
	public long getCurrentPlantDepartmentID()
	{
		// Also -1 when the workstation has no plant department.
		PlantDepartment plantDepartment = getDefaultPlantDepartmentForSession();
		return plantDepartment != null ? plantDepartment.getID() : -1;
	}

	/** the plant department new work of the session goes to: its workstation's */
	public PlantDepartment getDefaultPlantDepartmentForSession()
	{
		return workstation != null ? workstation.getPlantDepartment() : null;
	}

	public Plant getCurrentPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	/** the id of the session's plant, -1 when it has none */
	public long getCurrentPlantID()
	{
		return plant != null ? plant.getID() : -1;
	}

	public BusinessUnit getCurrentBusinessUnit()
	{
		return businessUnit;
	}

	/** Narrows the session to the business unit, and so to its plant (the session's own loaded plant stays when it is the same one). */
	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
		// A null unit, or a unit without a plant, leaves the plant as it is. E.g. with plant 7
		// set, a unit of plant 9 makes the unit's plant 9 current; a unit of plant 7 keeps the
		// session's own plant 7 object.
		if ( businessUnit != null && businessUnit.getPlant() != null && (plant == null || plant.getID() != businessUnit.getPlant().getID()) )
			this.plant = businessUnit.getPlant();
	}

	public Language getCurrentLanguage()
	{
		return currentLanguage;
	}

	public void setCurrentLanguage(Language currentLanguage)
	{
		this.currentLanguage = currentLanguage;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	/** the batch job this session books scans on, null when none */
	private BatchJob currentBatchJob;

	public BatchJob getCurrentBatchJob()
	{
		return currentBatchJob;
	}

	public void setCurrentBatchJob(BatchJob currentBatchJob)
	{
		this.currentBatchJob = currentBatchJob;
	}

	/** true while the session converts data from another system: the follow-up actions of stored objects are left out */
	private boolean conversion;

	public boolean isConversion()
	{
		return conversion;
	}

	public void setConversion(boolean conversion)
	{
		this.conversion = conversion;
	}

	/** the session as handed to the objects a user's action makes (scans, histories): a copy of this one */
	public Session toUserSession()
	{
		// Unlike the copy constructor this keeps the batch job; the conversion mark is still
		// dropped, and the copy gets a new UUID.
		Session userSession = new Session(this);
		userSession.currentBatchJob = currentBatchJob;
		return userSession;
	}
}
