/*
 * Carries one customer contact and its stages: the users who created it, took it in progress,
 * completed it and closed it, with dates for the new, in-progress, completed and closed stages. It
 * also holds its category, cause, resolution, priority and status, and the customer, department,
 * contact person, business unit and stop it concerns. Follow-up is kept three ways: a user and
 * date to follow up, a free-text note, and a list of ContactFollowUpNote children. The class is
 * plain state that checks and derives nothing, so callers keep any rule about which fields belong
 * together.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.plant.BusinessUnit;

public class Contact extends PersistentObject
{
	/**
	 * contactCause, contactResolution and contactCategory all extend PersistentObjectDesc, so each
	 * brings its own per-language descriptions with it.
	 */
	private ContactCause contactCause;
	private ContactResolution contactResolution;
	/**
	 * Starts empty rather than null, so notes can be added to a new contact at once;
	 * setFollowUpNotesList can still replace it with null.
	 */
	private List<ContactFollowUpNote> followUpNotesList = new ArrayList<>();
	/**
	 * Starts empty, like the notes list, and its setter can likewise replace it with null.
	 */
	private List<LinkContactExtraCustomers> linkContactCustomerList = new ArrayList<>();
	private long callNumber;
	/** the department of the customer the contact is about, or null for the whole customer */
	private DepartmentLink departmentLink;
	private ContactCategory contactCategory;
	private String contactNotes;
	private ContactPerson contactPerson;
	/**
	 * Kept apart from contactPerson: each is set alone, so a name may be held with or without a
	 * ContactPerson.
	 */
	private String contactPersonName;
	private CustomerLink customerLink;
	/**
	 * Each user profile field (follow-up, closed, completed, created, in progress) has a matching
	 * user name string; they are set independently, so setting one neither fills nor clears the
	 * other.
	 */
	private SysUserProfile followUpByUser;
	private String followUpByUserName;
	/**
	 * followUpDate and the stage dates are Timestamps taken as given; none is filled from the
	 * clock here.
	 */
	private Timestamp followUpDate;
	private String followUpNotes;
	private Timestamp newDate;
	/**
	 * priority and status are plain ints; no range is checked and no meaning is fixed for their
	 * values in this class.
	 */
	private int priority;
	private int status;
	private boolean defaultFollowUpDateChanged;
	/**
	 * blockDepartureOnStop and checkBeforeRouteStart are ints, not booleans, and are stored
	 * exactly as set, with no range check.
	 */
	private int blockDepartureOnStop;
	private BusinessUnit businessUnit;
	private int checkBeforeRouteStart;
	private SysUserProfile closedByUser;
	private SysUserProfile completedByUser;
	private SysUserProfile createdByUser;
	private boolean followUpByRoute;
	private SysUserProfile inProgressByUser;
	private boolean showOnRouteAssistant;
	private Timestamp closeDate;
	private String closedByUserName;
	private String completedByUserName;
	private Timestamp completedDate;
	private String createdByUserName;
	private String inProgressByUserName;
	private Timestamp inProgressDate;
	private Stop stop;

	public Contact()
	{
	}

	/**
	 * Creates a contact for an existing id; the two lists still start empty, because field
	 * initializers run after super(id).
	 */
	public Contact(long id)
	{
		super(id);
	}

	public long getCallNumber()
	{
		return callNumber;
	}

	public void setCallNumber(long callNumber)
	{
		this.callNumber = callNumber;
	}

	public ContactCategory getContactCategory()
	{
		return contactCategory;
	}

	public void setContactCategory(ContactCategory contactCategory)
	{
		this.contactCategory = contactCategory;
	}

	public String getContactNotes()
	{
		return contactNotes;
	}

	public void setContactNotes(String contactNotes)
	{
		this.contactNotes = contactNotes;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public String getContactPersonName()
	{
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName)
	{
		this.contactPersonName = contactPersonName;
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public SysUserProfile getFollowUpByUser()
	{
		return followUpByUser;
	}

	public void setFollowUpByUser(SysUserProfile followUpByUser)
	{
		this.followUpByUser = followUpByUser;
	}

	public String getFollowUpByUserName()
	{
		return followUpByUserName;
	}

	public void setFollowUpByUserName(String followUpByUserName)
	{
		this.followUpByUserName = followUpByUserName;
	}

	public Timestamp getFollowUpDate()
	{
		return followUpDate;
	}

	public void setFollowUpDate(Timestamp followUpDate)
	{
		this.followUpDate = followUpDate;
	}

	public String getFollowUpNotes()
	{
		return followUpNotes;
	}

	public void setFollowUpNotes(String followUpNotes)
	{
		this.followUpNotes = followUpNotes;
	}

	public Timestamp getNewDate()
	{
		return newDate;
	}

	public void setNewDate(Timestamp newDate)
	{
		this.newDate = newDate;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public boolean isDefaultFollowUpDateChanged()
	{
		return defaultFollowUpDateChanged;
	}

	public int getBlockDepartureOnStop()
	{
		return blockDepartureOnStop;
	}

	public void setBlockDepartureOnStop(int blockDepartureOnStop)
	{
		this.blockDepartureOnStop = blockDepartureOnStop;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public int getCheckBeforeRouteStart()
	{
		return checkBeforeRouteStart;
	}

	public void setCheckBeforeRouteStart(int checkBeforeRouteStart)
	{
		this.checkBeforeRouteStart = checkBeforeRouteStart;
	}

	public SysUserProfile getClosedByUser()
	{
		return closedByUser;
	}

	public void setClosedByUser(SysUserProfile closedByUser)
	{
		this.closedByUser = closedByUser;
	}

	public SysUserProfile getCompletedByUser()
	{
		return completedByUser;
	}

	public void setCompletedByUser(SysUserProfile completedByUser)
	{
		this.completedByUser = completedByUser;
	}

	public SysUserProfile getCreatedByUser()
	{
		return createdByUser;
	}

	public void setCreatedByUser(SysUserProfile createdByUser)
	{
		this.createdByUser = createdByUser;
	}

	public boolean isFollowUpByRoute()
	{
		return followUpByRoute;
	}

	public void setFollowUpByRoute(boolean followUpByRoute)
	{
		this.followUpByRoute = followUpByRoute;
	}

	public SysUserProfile getInProgressByUser()
	{
		return inProgressByUser;
	}

	public void setInProgressByUser(SysUserProfile inProgressByUser)
	{
		this.inProgressByUser = inProgressByUser;
	}

	public boolean isShowOnRouteAssistant()
	{
		return showOnRouteAssistant;
	}

	public void setShowOnRouteAssistant(boolean showOnRouteAssistant)
	{
		this.showOnRouteAssistant = showOnRouteAssistant;
	}

	public Timestamp getCloseDate()
	{
		return closeDate;
	}

	public void setCloseDate(Timestamp closeDate)
	{
		this.closeDate = closeDate;
	}

	public String getClosedByUserName()
	{
		return closedByUserName;
	}

	public void setClosedByUserName(String closedByUserName)
	{
		this.closedByUserName = closedByUserName;
	}

	public String getCompletedByUserName()
	{
		return completedByUserName;
	}

	public void setCompletedByUserName(String completedByUserName)
	{
		this.completedByUserName = completedByUserName;
	}

	public Timestamp getCompletedDate()
	{
		return completedDate;
	}

	public void setCompletedDate(Timestamp completedDate)
	{
		this.completedDate = completedDate;
	}

	public String getCreatedByUserName()
	{
		return createdByUserName;
	}

	public void setCreatedByUserName(String createdByUserName)
	{
		this.createdByUserName = createdByUserName;
	}

	public String getInProgressByUserName()
	{
		return inProgressByUserName;
	}

	public void setInProgressByUserName(String inProgressByUserName)
	{
		this.inProgressByUserName = inProgressByUserName;
	}

	public Timestamp getInProgressDate()
	{
		return inProgressDate;
	}

	public void setInProgressDate(Timestamp inProgressDate)
	{
		this.inProgressDate = inProgressDate;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public ContactCause getContactCause()
	{
		return contactCause;
	}

	public void setContactCause(ContactCause contactCause)
	{
		this.contactCause = contactCause;
	}

	public ContactResolution getContactResolution()
	{
		return contactResolution;
	}

	public void setContactResolution(ContactResolution contactResolution)
	{
		this.contactResolution = contactResolution;
	}

	public List<ContactFollowUpNote> getFollowUpNotesList()
	{
		// Returns the list itself, not a copy, so adding to it changes this contact; adding a note
		// does not set that note's contact, which is set on the note separately.
		return followUpNotesList;
	}

	public void setFollowUpNotesList(List<ContactFollowUpNote> followUpNotesList)
	{
		// Keeps the given list as it is, without copying, so later changes the caller makes to it
		// show here too.
		this.followUpNotesList = followUpNotesList;
	}

	/** The extra customers the contact is linked to. */
	public List<LinkContactExtraCustomers> getLinkContactCustomerList()
	{
		return linkContactCustomerList;
	}

	public void setLinkContactCustomerList(List<LinkContactExtraCustomers> linkContactCustomerList)
	{
		this.linkContactCustomerList = linkContactCustomerList;
	}

	public DepartmentLink getDepartmentLink()
	{
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink)
	{
		this.departmentLink = departmentLink;
	}

	/**
	 * An ordinary field like the others despite its place after the accessors; null until set.
	 */
	private byte[] attachment;

	/** the file attached to the contact, as its bytes */
	public byte[] getAttachment()
	{
		// Hands back the same array that was set, so writing into it alters the stored attachment.
		return attachment;
	}

	public void setAttachment(byte[] attachment)
	{
		// Keeps the caller's array without copying; passing null clears the attachment.
		this.attachment = attachment;
	}
}
