package obvatia.dal.scan;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dto.billing.FlagsProcessingDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * A decrease of a wearer inventory line from the route (new maximum in the first number, changes
 * per week in the second): the line gets the new maximum (the old one kept as temporary maximum,
 * the circulation following it when so set), the items over the maximum are to be returned, and
 * with the return flag setting on, the wearer's items over the maximum get the return flag.
 */
@Component
@Scope("prototype")
public class FlagsProcessor
{
	private IPDWearerInventory pdWearerInventory;

	public void processAttachOrRemoveFlags(FlagsProcessingDTO dto) throws ServerArchipelException
	{
		RouteTransaction rt = dto.getRouteTransaction();
		WearerInventory wi = dto.getWearerInventory();
		// The route number is truncated to int.
		int newMax = (int) rt.getNumberValue1();
		// Old maximum minus new, e.g. 10 to 7 gives 3; an increase gives a negative value.
		int decrease = wi.getMaxInventory() - newMax;
		// The message names the step under way, and is replaced before flagging.
		dto.setErrorMessage("Error when decreasing the maximum inventory of wearer inventory " + wi.getID());
		// The old maximum is saved before it is overwritten.
		wi.setTemporaryMaxInventory(wi.getMaxInventory());
		wi.setMaxInventory(newMax);
		// A second number of 0 or less keeps the current changes per week.
		if (rt.getNumberValue2() > 0)
			wi.setChangesPerWeek((int) rt.getNumberValue2());
		if (dto.getMakeCircEqualToMaxOnChangeMax() == 1)
			wi.setCircInventory(newMax);
		// Adds to what is still pending: 2 pending plus a decrease of 3 gives 5.
		if (decrease > 0)
			wi.setQtyToBeReturnedDecreaseMax(wi.getQtyToBeReturnedDecreaseMax() + decrease);
		pdWearerInventory.store(wi);
		// The line is stored first; flags are set only on a real decrease with the setting on.
		if (decrease <= 0 || dto.getSettingFlagReturnItems() == 0)
			return;
		dto.setErrorMessage("Error when flagging the items to return of wearer inventory " + wi.getID());
		pdWearerInventory.attachOrRemoveFlagUniqueItem(wi, false, null, dto.getWearer());
		// Non-unique items are flagged only when the line has a wearer employment.
		if (wi.getWearerEmployment() != null)
			pdWearerInventory.attachDecreaseFlagNonUniqueItem(wi.getWearerEmployment().getID(), decrease);
	}
}
