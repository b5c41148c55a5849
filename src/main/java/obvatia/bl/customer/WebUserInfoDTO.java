/*
 * Carries a web user's login name, id and customer count as plain values; unlike WEBUser it is not
 * a PersistentObject and holds only the id, and a new instance has a count and id of 0.
 */
package obvatia.bl.customer;

/**
 * A web portal user and the number of customers it sees.
 */
public class WebUserInfoDTO
{
	private String loginName;
	private int noOfCustomer;
	private long webUserID;

	public WebUserInfoDTO()
	{
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public int getNoOfCustomer()
	{
		return noOfCustomer;
	}

	public void setNoOfCustomer(int noOfCustomer)
	{
		this.noOfCustomer = noOfCustomer;
	}

	public long getWebUserID()
	{
		return webUserID;
	}

	public void setWebUserID(long webUserID)
	{
		this.webUserID = webUserID;
	}
}
