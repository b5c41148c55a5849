/*
 * Stores a web user's login name and the Plant it refers to, as plain fields set through setters;
 * WebUserInfoDTO carries the same login name together with a customer count and the user's id.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A user of the customer web portal.
 */
public class WEBUser extends PersistentObject
{
	private String loginName;
	private Plant plant;

	public WEBUser()
	{
		super();
	}

	public WEBUser(long id)
	{
		super(id);
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
