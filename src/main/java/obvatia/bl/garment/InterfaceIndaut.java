/*
 * Static-only helper whose private constructor prevents instances. getLineFromUniqueItem walks the
 * unique item, its fixed info and its wearer employment, feeding each value to add, which appends
 * it and a separator. date and timestamp turn dates into text or pass null on unchanged. A missing
 * fixed info, employment, wearer, locker, product or similar link gives an empty field instead of
 * an exception, but a null unique item is not handled.
 */
package obvatia.bl.garment;

import java.text.SimpleDateFormat;
import java.util.List;

import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemFixedInfo;

/**
 * The garment export for the Indaut interface: one line per unique item, its fields separated by
 * semicolons in the order the export query reads them, then the last emblem scan times and the
 * deposit stock location. Dates are yyyyMMdd, timestamps yyyyMMddHHmmss, an absent value is empty.
 */
public final class InterfaceIndaut
{
	public static final String SEPARATOR = ";";

	private InterfaceIndaut()
	{
	}

	public static String getLineFromUniqueItem(UniqueItemNonPool ui)
	{
		UniqueItemFixedInfo uif = ui.getUniqueItemFixedInfo();
		WearerEmployment we = ui.getWearerEmployment();
		StringBuilder line = new StringBuilder();
		add(line, ui.getPrimaryID());
		add(line, ui.getResidualValue());
		// Null checks go level by level, so a missing employment or wearer leaves the
		// wearer-number field empty.
		add(line, we != null && we.getWearer() != null ? we.getWearer().getWearerNumber() : null);
		add(line, uif != null ? date(uif.getPurchaseDate()) : null);
		add(line, uif != null ? date(uif.getFirstIssueDate()) : null);
		add(line, uif != null ? date(uif.getLastIssueDate()) : null);
		add(line, ui.getProduct() != null ? ui.getProduct().getCode() : null);
		add(line, ui.getSizeDefinition() != null ? ui.getSizeDefinition().getCode() : null);
		add(line, ui.getBatchNumber());
		// Always written as Y or N, never as an empty field.
		add(line, ui.isCustomerOwned() ? "Y" : "N");
		add(line, uif != null ? date(uif.getLastOnStockDate()) : null);
		add(line, ui.getWashesThisIssue());
		add(line, ui.getProduct() != null && ui.getProduct().getWashingProcess() != null ? ui.getProduct().getWashingProcess().getCode() : null);
		add(line, ui.getSecondaryID());
		add(line, ui.getRepairsThisIssue());
		add(line, ui.getRepairsTotal());
		add(line, ui.getWashesTotal());
		add(line, ui.getRewashTotal());
		add(line, uif != null && uif.getQualityGrade() != null ? uif.getQualityGrade().getCode() : null);
		add(line, ui.getStay() != null ? ui.getStay().getStayNr() : null);
		add(line, ui.getStatus() != null ? ui.getStatus().getCode() : null);
		add(line, timestamp(ui.getLastInScanDate()));
		add(line, timestamp(ui.getLastScanDate()));
		add(line, uif != null ? date(uif.getEndDateFullRent()) : null);
		add(line, we != null && we.getLocker() != null ? we.getLocker().getBank() : null);
		add(line, we != null && we.getLocker() != null ? we.getLocker().getLocker() : null);
		add(line, uif != null ? uif.getRemark() : null);
		List<?> emblemScans = ui.getAllEmblems();
		// There are always exactly five emblem columns: with two scans, columns three to five stay
		// empty, and a sixth scan is left out. Each entry is cast to Scan, so a list holding other
		// types fails with ClassCastException.
		for ( int i = 0; i < 5; i++ )
			add(line, emblemScans != null && i < emblemScans.size() ? timestamp(((Scan) emblemScans.get(i)).getScanTimestamp()) : null);
		// Appended without add, so the line ends on this value and has no trailing separator.
		line.append(ui.getDepositStockLocation() == null ? "" : ui.getDepositStockLocation());
		return line.toString();
	}

	private static void add(StringBuilder line, Object value)
	{
		// Null becomes an empty field; for example, the values A, null and 3 in turn give A;;3; so
		// far.
		line.append(value == null ? "" : String.valueOf(value)).append(SEPARATOR);
	}

	private static String date(java.util.Date d)
	{
		// A fresh SimpleDateFormat per call keeps concurrent callers from sharing formatter state;
		// it uses the default time zone, so the same instant can give a different day on a server
		// set to another zone.
		return d == null ? null : new SimpleDateFormat("yyyyMMdd").format(d);
	}

	private static String timestamp(java.util.Date d)
	{
		return d == null ? null : new SimpleDateFormat("yyyyMMddHHmmss").format(d);
	}
}
