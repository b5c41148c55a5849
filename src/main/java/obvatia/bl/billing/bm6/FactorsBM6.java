/*
 * Gathers billing method 6 factors: a weekly usage, one level object and a list of
 * per-deliveries-a-week values. The level object and the list start as empty, non-null instances,
 * while weeklyUsage stays null until set.
 */
package obvatia.bl.billing.bm6;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;

public class FactorsBM6 extends PersistentObject
{
	public FactorsBM6()
	{
		super();
	}

	public FactorsBM6(long id)
	{
		super(id);
	}

	private Integer weeklyUsage;

	public void setWeeklyUsage(Integer weeklyUsage)
	{
		this.weeklyUsage = weeklyUsage;
	}

	/** The levels on which billing method 6 factors are kept. */
	public enum BM6Levels
	{
		PLPCBM6
	}

	private BasicPersistentObjectBM6 levelBM6 = new BasicPersistentObjectBM6();
	/**
	 * No setter exists, so callers fill the list returned by getListBM6DelDays rather than
	 * replacing it.
	 */
	private List<BasicPersistentObjectBM6DelDays> listBM6DelDays = new ArrayList<>();

	public Integer getWeeklyUsage()
	{
		return weeklyUsage;
	}

	public BasicPersistentObjectBM6 getLevelBM6()
	{
		return levelBM6;
	}

	public void setLevelBM6(BasicPersistentObjectBM6 levelBM6)
	{
		this.levelBM6 = levelBM6;
	}

	public List<BasicPersistentObjectBM6DelDays> getListBM6DelDays()
	{
		return listBM6DelDays;
	}
}
