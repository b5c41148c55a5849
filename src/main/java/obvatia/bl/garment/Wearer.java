/*
 * Persistent record of one wearer, holding identity and name fields, the owning customer, activity
 * and flag dates, web-login and e-mail data, emblem texts and the list of the wearer's
 * employments. It only stores and returns values, and no setter derives or checks another field.
 * Pairs such as the current and previous customer employee number, or password and converted
 * password, must therefore be set one by one. Getters return the stored objects themselves, so a
 * list or date obtained from one can be changed in place.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.customer.Customer;

public class Wearer extends PersistentObject
{
	/**
	 * Held as a short, not a boolean, so callers compare numeric values; it is 0 until set.
	 */
	private short allowInactiveModifications;
	private Customer customer;
	private String customerEmployeeNumber;
	private Date dateActive;
	/**
	 * java.sql.Date is mutable and the getter returns this same object, so changing the returned
	 * date changes the wearer's stored value too.
	 */
	private Date dateInactive;
	private String firstName;
	private Flag flag;
	private String fullName;
	/**
	 * Gender is held twice, as this string and as the char sex below. Neither setter updates the
	 * other, and sex holds the zero char until set.
	 */
	private String myGender;
	private char sex;
	/**
	 * Null until setWearerEmployments is called. The class does not set each employment's wearer
	 * link, so both sides of the relation are filled separately.
	 */
	private List<WearerEmployment> wearerEmployments;
	private long wearerNumber;
	/**
	 * The previous value sits in prevDummyForPool, and setting one leaves the other unchanged. A
	 * change from pool to non-pool is therefore only visible if the old value was saved before the
	 * new one was set.
	 */
	private boolean dummyForPool;
	private boolean changeDateInactive;
	private String convertedPassword;
	private Date creationDate;
	private String emailAddress;
	private int emailStatus;
	private String emblemName;
	private String emblemNameLine2;
	private int emblemNameOption;
	private Date flagStartDate;
	private Date installDate;
	private long languageID;
	/**
	 * Password and convertedPassword are independent fields; this class neither derives one from
	 * the other nor clears either.
	 */
	private String password;
	private String remark;
	private String searchName;
	private boolean webWearer;
	private boolean prevDummyForPool;
	private int minWearerEmploymentSeq;
	/**
	 * Stored with its minimum counterpart. Both are 0 until set, and neither is checked against
	 * the other or against the employment list.
	 */
	private int maxWearerEmploymentSeq;
	private String prevCustomerEmployeeNumber;
	private ArrayList<DialogFlexFields> allDialogFlexFields;
	/**
	 * Boxed Long elements should be compared with equals. == only matches reliably for values from
	 * -128 to 127 that the Long cache shares, so two separately boxed 1000L values may not be ==.
	 */
	private List<Long> canceledWorkOrderNumbers;
	private ActivateAction activateAction;

	public Wearer()
	{
		// A new wearer passes -1 as its id to PersistentObject; the other constructor takes the id
		// of an existing record.
		super(-1);
	}

	public Wearer(long id)
	{
		super(id);
	}

	public short getAllowInactiveModifications()
	{
		return allowInactiveModifications;
	}

	public void setAllowInactiveModifications(short allowInactiveModifications)
	{
		this.allowInactiveModifications = allowInactiveModifications;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public String getCustomerEmployeeNumber()
	{
		return customerEmployeeNumber;
	}

	public void setCustomerEmployeeNumber(String customerEmployeeNumber)
	{
		this.customerEmployeeNumber = customerEmployeeNumber;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public Flag getFlag()
	{
		return flag;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getMyGender()
	{
		return myGender;
	}

	public void setMyGender(String myGender)
	{
		this.myGender = myGender;
	}

	public char getSex()
	{
		return sex;
	}

	public void setSex(char sex)
	{
		this.sex = sex;
	}

	public List<WearerEmployment> getWearerEmployments()
	{
		return wearerEmployments;
	}

	public void setWearerEmployments(List<WearerEmployment> wearerEmployments)
	{
		this.wearerEmployments = wearerEmployments;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public boolean isDummyForPool()
	{
		return dummyForPool;
	}

	public void setDummyForPool(boolean dummyForPool)
	{
		this.dummyForPool = dummyForPool;
	}

	public void setChangeDateInactive(boolean changeDateInactive)
	{
		this.changeDateInactive = changeDateInactive;
	}

	public void setConvertedPassword(String convertedPassword)
	{
		this.convertedPassword = convertedPassword;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public void setEmailStatus(int emailStatus)
	{
		this.emailStatus = emailStatus;
	}

	public void setEmblemName(String emblemName)
	{
		this.emblemName = emblemName;
	}

	public void setEmblemNameLine2(String emblemNameLine2)
	{
		this.emblemNameLine2 = emblemNameLine2;
	}

	public void setEmblemNameOption(int emblemNameOption)
	{
		this.emblemNameOption = emblemNameOption;
	}

	public void setFlagStartDate(Date flagStartDate)
	{
		this.flagStartDate = flagStartDate;
	}

	public void setInstallDate(Date installDate)
	{
		this.installDate = installDate;
	}

	public void setLanguageID(long languageID)
	{
		this.languageID = languageID;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public void setSearchName(String searchName)
	{
		this.searchName = searchName;
	}

	public void setWebWearer(boolean webWearer)
	{
		this.webWearer = webWearer;
	}

	public void setPrevDummyForPool(boolean prevDummyForPool)
	{
		this.prevDummyForPool = prevDummyForPool;
	}

	public boolean isChangeDateInactive()
	{
		return changeDateInactive;
	}

	public String getConvertedPassword()
	{
		return convertedPassword;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public int getEmailStatus()
	{
		return emailStatus;
	}

	public String getEmblemName()
	{
		return emblemName;
	}

	public String getEmblemNameLine2()
	{
		return emblemNameLine2;
	}

	public int getEmblemNameOption()
	{
		return emblemNameOption;
	}

	public Date getFlagStartDate()
	{
		return flagStartDate;
	}

	public Date getInstallDate()
	{
		return installDate;
	}

	public long getLanguageID()
	{
		return languageID;
	}

	public String getPassword()
	{
		return password;
	}

	public String getRemark()
	{
		return remark;
	}

	public String getSearchName()
	{
		return searchName;
	}

	public boolean isWebWearer()
	{
		return webWearer;
	}

	public boolean isPrevDummyForPool()
	{
		return prevDummyForPool;
	}

	public void setMinWearerEmploymentSeq(int minWearerEmploymentSeq)
	{
		this.minWearerEmploymentSeq = minWearerEmploymentSeq;
	}

	public void setMaxWearerEmploymentSeq(int maxWearerEmploymentSeq)
	{
		this.maxWearerEmploymentSeq = maxWearerEmploymentSeq;
	}

	public String getPrevCustomerEmployeeNumber()
	{
		return prevCustomerEmployeeNumber;
	}

	public void setPrevCustomerEmployeeNumber(String prevCustomerEmployeeNumber)
	{
		this.prevCustomerEmployeeNumber = prevCustomerEmployeeNumber;
	}

	public ArrayList<DialogFlexFields> getAllDialogFlexFields()
	{
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields)
	{
		this.allDialogFlexFields = allDialogFlexFields;
	}

	/** What activating the wearer again does. */
	public enum ActivateAction
	{
		/**
		 * The only constant. getActivateAction returns null until a value is set, and a switch
		 * over a null enum throws NullPointerException, so a null check must come first.
		 */
		REACTIVATE
	}

	public ActivateAction getActivateAction()
	{
		return activateAction;
	}

	public void setActivateAction(ActivateAction activateAction)
	{
		this.activateAction = activateAction;
	}

	public List<Long> getCanceledWorkOrderNumbers()
	{
		return canceledWorkOrderNumbers;
	}

	public void setCanceledWorkOrderNumbers(List<Long> canceledWorkOrderNumbers)
	{
		this.canceledWorkOrderNumbers = canceledWorkOrderNumbers;
	}
}
