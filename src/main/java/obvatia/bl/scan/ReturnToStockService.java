package obvatia.bl.scan;

import java.util.Date;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.ResidualValueScheme;

/** Taking garments back into stock: how old an item is by its residual value scheme. */
@Service
public class ReturnToStockService extends GenericService
{
	/** The item's age on the date (today for null) by the scheme: washes or weeks in circulation. */
	public int getItemAgeAtDate(ResidualValueScheme rvs, UniqueItem uniqueItem, Date date)
	{
		// An item without fixed info is aged as if it had 0 days in previous circulation and no
		// last issue date.
		UniqueItemFixedInfo fixedInfo = uniqueItem.getUniqueItemFixedInfo();
		// A null date means the age is taken as of the current moment. The total washes are always
		// passed.
		return rvs.getAge(date != null ? date : new Date(), fixedInfo != null ? fixedInfo.getDaysInCircPrevIssue() : 0,
				fixedInfo != null ? fixedInfo.getLastIssueDate() : null, uniqueItem.getWashesTotal());
	}
}
