package obvatia.util;

/**
 * Cells shared by the table row helpers.
 */
public abstract class TableRowHelper
{
	/**
	 * The replacement still to be charged, followed by the previous max inventory when there is
	 * one, e.g. "2 (previous max. 5)"; null when nothing is still to be charged.
	 */
	public String getReplacementStillToBeCharged(ABSResourceBundle res, String replStillToBeCharged, long oldMaxInventory)
	{
		// Blank or whitespace only counts as nothing to charge.
		if (replStillToBeCharged == null || replStillToBeCharged.trim().isEmpty())
			return null;
		// An old max of 0 or less is left out, e.g. "2" stays "2".
		if (oldMaxInventory <= 0)
			return replStillToBeCharged;
		return replStillToBeCharged + " (" + res.getString("msgPreviousMaxInventory") + " " + oldMaxInventory + ")";
	}
}
