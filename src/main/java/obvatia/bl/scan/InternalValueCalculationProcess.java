package obvatia.bl.scan;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * The process that calculates the internal value of the garments in circulation, as a percentage
 * of the garment's cost: the quality grade's internal value percentage (100 for non-unique pieces
 * and items without grade), lowered evenly over the residual value scheme's internal value
 * weeks since first issue (not lowered without such a scheme). Each garment gets a line in the
 * process log: ID code (or wearer inventory), customer number, product, size, weeks in
 * circulation and internal value percentage; an item whose customer could not be determined is
 * logged with the reason.
 */
@Component
@Scope("prototype")
public class InternalValueCalculationProcess
{
	private int processedUniqueItems;
	private int processedNonUniqueItems;
	private IPDProductListPerCustomer pdProductListPerCustomer;

	public void processUniqueItem(OutputStreamWriter log, UniqueItemPool uniqueItem, ArrayList<CostPriceListPerPlant> costPriceLists)
			throws IOException
	{
		if ( uniqueItem.getBatchNumber() != null )
		{
			log.write(uniqueItem.getPrimaryID() + ";" + uniqueItem.getBatchNumber() + "\r\n");
			return;
		}
		UniqueItemFixedInfo uifi = uniqueItem.getUniqueItemFixedInfo();
		QualityGrade grade = uifi != null ? uifi.getQualityGrade() : null;
		double gradePercentage = grade != null ? grade.getInternalValuePercentage() : 100;
		Date firstIssue = uifi != null ? uifi.getFirstIssueDate() : null;
		long weeks = weeksSince(firstIssue);
		double percentage = lowered(gradePercentage, weeks, uniqueItem.getResidualValueScheme());
		log.write(uniqueItem.getPrimaryID() + ";" + uniqueItem.getDebtOrMasterAccntRelatedCustNumber() + ";"
				+ (uniqueItem.getDTOProd() != null ? uniqueItem.getDTOProd().getCode() : "") + ";"
				+ (uniqueItem.getDTOSize() != null ? uniqueItem.getDTOSize().getCode() : "") + ";" + weeks + ";"
				+ ABSNumber.format(percentage) + "\r\n");
		log.flush();
		processedUniqueItems++;
	}

	public void processNonUniqueItem(OutputStreamWriter log, NonUniqueItem nonUniqueItem) throws IOException, ServerArchipelException
	{
		long weeks = weeksSince(nonUniqueItem.getIssueDate());
		// the scheme of the customer's product list line of the wearer's product, size and finishing method
		WearerInventory inventory = nonUniqueItem.getWearerInventory();
		ProductListPerCustomer plpc = inventory != null && inventory.getProduct() != null && inventory.getSizeDefinition() != null
				? pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()), nonUniqueItem.getCustID(),
						inventory.getProduct().getID(), inventory.getSizeDefinition().getID(),
						inventory.getFinishingMethod() == null ? -1L : inventory.getFinishingMethod().getID())
				: null;
		double percentage = lowered(100, weeks, plpc != null ? plpc.getResidualValueScheme() : null);
		log.write("WI" + (nonUniqueItem.getWearerInventory() != null ? nonUniqueItem.getWearerInventory().getID() : -1) + ";"
				+ nonUniqueItem.getCustID() + ";"
				+ (nonUniqueItem.getWearerInventory() != null && nonUniqueItem.getWearerInventory().getProduct() != null
						? nonUniqueItem.getWearerInventory().getProduct().getCode() : "") + ";"
				+ (nonUniqueItem.getWearerInventory() != null && nonUniqueItem.getWearerInventory().getSizeDefinition() != null
						? nonUniqueItem.getWearerInventory().getSizeDefinition().getCode() : "") + ";" + weeks + ";"
				+ ABSNumber.format(percentage) + "\r\n");
		log.flush();
		processedNonUniqueItems++;
	}

	public int getProcessedUniqueItems()
	{
		return processedUniqueItems;
	}

	public int getProcessedNonUniqueItems()
	{
		return processedNonUniqueItems;
	}

	private static long weeksSince(Date date)
	{
		if ( date == null )
			return 0;
		Date today = new Date(System.currentTimeMillis());
		return Math.max(0, ABSDateUtils.getDaysBetween(date, today) / 7);
	}

	private static double lowered(double percentage, long weeks, ResidualValueScheme scheme)
	{
		if ( scheme == null || scheme.getInternalValueMaxWeeks() <= 0 )
			return percentage;
		return percentage * Math.max(0, 1 - (double) weeks / scheme.getInternalValueMaxWeeks());
	}

	private static final class ABSNumber
	{
		static String format(double value)
		{
			return String.format(java.util.Locale.ROOT, "%.2f", value);
		}
	}
}
