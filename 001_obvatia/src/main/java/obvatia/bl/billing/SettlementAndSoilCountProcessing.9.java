package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.billing.IPDSoilHistory;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject
{
	private IPDSoilHistory pdSoilHistory;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;

	/**
	 * The batch customer is resolved first because the count content row is keyed on it.
	 */
	public void processingForCleanroomBatch(final SoilHeader soilHeader,final long cleanroomBatchID,final String customerContainer,
			                                 final SoilCountLine soilLine,final int qtySoil, final DeliveryVariations dvSoilCount,final Route route,
			                                 Date requiredSterilizationDate,final long customerID) throws ServerArchipelException
	{

		CleanroomBatchCustomer cleanroomBatchCustomer = createOrUpdateCleanroomBatchCustomer(soilHeader, cleanroomBatchID,
				dvSoilCount, route, requiredSterilizationDate);

		createOrUpdateCleanroomBatchCountContent(soilHeader, customerContainer, soilLine, qtySoil, dvSoilCount,
				requiredSterilizationDate, customerID, cleanroomBatchCustomer);
	}

	public void createOrUpdateCleanroomBatchCountContent(final SoilHeader soilHeader, final String customerContainer,
			final SoilCountLine soilLine, final int qtySoil, final DeliveryVariations dvSoilCount, Date requiredSterilizationDate,
			final long customerID, final CleanroomBatchCustomer cleanroomBatchCustomer) throws ServerArchipelException
	{
		// create cleanroombatchcountcontent object 
		CleanroomBatchCountContent cleanroomBatchCountContent = new CleanroomBatchCountContent();
		cleanroomBatchCountContent.setProductLink(new ProductLink(soilLine.getProduct().getID()));
		cleanroomBatchCountContent.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
		cleanroomBatchCountContent.setFinishingMethod(soilLine.getFinishingMethod());
		cleanroomBatchCountContent.setCleanroomBatchCustomer(cleanroomBatchCustomer);
		cleanroomBatchCountContent.setCustomerContainer(customerContainer);
		cleanroomBatchCountContent.setID(pdCleanroomBatchCountContent.getUnique(cleanroomBatchCountContent));
		// drop the sterilization date when the customer's product does not require it
		requiredSterilizationDate = verifyIfSterilizationDateIsRequired(soilLine, requiredSterilizationDate, customerID);

		// An ID of zero or less means no row matches product, size, finishing method, batch
		// customer and container, so a new row is created. Otherwise only the quantity is added in
		// the database, which keeps the stored fields of the existing row.
		if (cleanroomBatchCountContent.getID() <= 0)
		{

			cleanroomBatchCountContent.setQuantity(qtySoil);
			// An ID of zero or less stores no delivery variation rather than one without an ID.
			cleanroomBatchCountContent.setDeliveryVariations(dvSoilCount.getID() > 0 ? dvSoilCount : null);
			cleanroomBatchCountContent.setEntryWorkstation(this.getCurrentWorkstation());
			cleanroomBatchCountContent.setProductWeight(soilLine.getPlpc().getSoilWeight());
			// The cast fails with a ClassCastException unless the header is a SoilCount.
			cleanroomBatchCountContent.setSoilCount((SoilCount) soilHeader);

			// only after value were check assigne the requiredSterilizationDate value
			if (requiredSterilizationDate != null)
			{
				cleanroomBatchCountContent.setRequiredSterilizationDate(requiredSterilizationDate);
			}
			pdCleanroomBatchCountContent.create(cleanroomBatchCountContent);

		}
		else
		// update the existing count content by increasing the quantity with the new
		// quantity posted from the soil header
		{

			// Adds qtySoil in one column update, so the stored quantity grows by it, for example
			// 12 plus 5 gives 17. A negative qtySoil lowers it.
			pdCleanroomBatchCountContent.updateByAddingToColumn("CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID",
					cleanroomBatchCountContent.getID(), "QUANTITY", qtySoil);
			if (requiredSterilizationDate != null)
			{
				pdCleanroomBatchCountContent.updateColumn("CLEANROOMBATCHCOUNTCONTENT", "REQUIREDSTERILIZATIONDATE",
						cleanroomBatchCountContent.getID(), requiredSterilizationDate);
			}
		}

	}
	

	public Date verifyIfSterilizationDateIsRequired( final SoilCountLine soilLine,
		 Date requiredSterilizationDate, final long customerID) throws ServerArchipelException
	{

		// A null date is returned as it is, and the customer's product list is then not queried.
		if (requiredSterilizationDate != null)
		{
			    boolean sterilizationDateRequired = pdProductListPerCustomer.isSterilizationRequired(customerID,
					soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), false);
			if (!sterilizationDateRequired)
			{
				return null;
			}

		}
		return requiredSterilizationDate;

	}

	
	public CleanroomBatchCustomer createOrUpdateCleanroomBatchCustomer(final SoilHeader soilHeader, final long cleanroomBatchID, final DeliveryVariations dvSoilCount, final Route route, Date requiredSterilizationDate)
			throws ServerArchipelException
	{
		// create cleanroomBatchCustomer

		CleanroomBatchCustomer cleanroomBatchCustomer = new CleanroomBatchCustomer();	
		cleanroomBatchCustomer.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
		// The cast fails with a ClassCastException unless the header is a SoilCount.
		cleanroomBatchCustomer.setDistributionPoint(((SoilCount) soilHeader).getDistributionPoint());
		cleanroomBatchCustomer.setDeliveryDate(dvSoilCount.getDeliveryDate());
		cleanroomBatchCustomer.setDeliveryRoute(route);
		// The date is set after the lookup, so it never takes part in finding the existing batch
		// customer.
		cleanroomBatchCustomer.setID(pdCleanroomBatchCustomer.getUnique(cleanroomBatchCustomer));
		if (requiredSterilizationDate != null)
		{
			cleanroomBatchCustomer.setRequiredSterilizationDate(requiredSterilizationDate);
		}
		// An existing row is returned as found and not updated, so a new sterilization date is
		// only stored when the row is created.
		if (cleanroomBatchCustomer.getID() <= 0)
		{
			// the object is not in archipel
			// create the object
			pdCleanroomBatchCustomer.create(cleanroomBatchCustomer);

		}
		// prepare to create cleanroombatchcountcontent object
		return cleanroomBatchCustomer;

	}

	protected void writeUpdateSoilHistory(final SoilHeader soilHeader, final SoilLine soilLine, final long customerID,
			final long dipID, int qtySoil, int qtyAbused, int qtyHeavySoil, int qtyCleanReturn, int qtyLoss) throws Exception
	{
		SoilHistory soilHistory = new SoilHistory();
		// Stays null when the header is neither a SoilTicket nor a SoilCount, and that null is
		// then passed to the date helpers.
		Date receivingDate = null;
		//verify if the object is soil ticket header
		if (soilHeader instanceof SoilTicket)
		{
			receivingDate = ((SoilTicket) soilHeader).getInvoiceDate();
		}
		//verify if the object si soil count header
		if (soilHeader instanceof SoilCount)
		{
			receivingDate = soilHeader.getCountDate();
		}
        //calculate the receivingdate day, week and year numbers
		int dayNumber = ABSDateUtils.getABSDayOfWeek(receivingDate);
		int weekNumber = ABSDateUtils.getWeekNumber(receivingDate);
		int yearNumber = ABSDateUtils.getYearNumberOfWeek(receivingDate);
		soilHistory.setCustomerLink(new CustomerLink(customerID));
		soilHistory.setDistributionPoint(new DistributionPoint(dipID));
		soilHistory.setProductLink(new ProductLink(soilLine.getProduct().getID()));
		soilHistory.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
		
		soilHistory.setProcessBusinessUnit(new BusinessUnit(soilHeader.getProcessBusinessUnit().getID()));
		soilHistory.setReceivingDate(receivingDate);
		soilHistory.setYear(yearNumber);
		soilHistory.setWeek(weekNumber);
		soilHistory.setDayNumber(dayNumber);
		// A new or updated history row is always left without an invoice header.
		soilHistory.setInvoiceHeader(null);
        // For the Soil History set up the Bag Tag from the Soil Count
		if (soilHeader instanceof SoilCount && ((SoilCount) soilHeader).getBagTag() != null)
		{
			soilHistory.setBagTag(((SoilCount) soilHeader).getBagTag());
		}
        // Get invoice bu
		long invoiceBusinessUnitID = pdCustomerActivities.getInvoiceBUForCustProduct(soilHistory.getCustomerLink().getID(),
				soilHistory.getProductLink().getID(), soilHistory.getProcessBusinessUnit().getID());
		// When the customer activities give no invoice business unit, the process business unit is
		// billed instead.
		if (invoiceBusinessUnitID > 0)
		{
			soilHistory.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
		}
		else
		{
			soilHistory.setInvoiceBusinessUnit(soilHistory.getProcessBusinessUnit());
		}
		SoilHistory soilHistoryOLD = null;

		soilHistoryOLD = pdSoilHistory.getUnique(soilHistory, true);

		//if the soil history witch should be stored have not unique id
		//  then the soil quantities are assigned 
		if (soilHistoryOLD.getID() == -1)
		{

			soilHistory.setQuantitySoil(qtySoil);
			soilHistory.setQuantityAbused(qtyAbused);
			soilHistory.setQuantityHeavySoil(qtyHeavySoil);
			soilHistory.setQuantityCleanReturn(qtyCleanReturn);
			soilHistory.setQuantityLoss(qtyLoss);
		}
		// if there is one soil history with same uniq keys
		// the quantities are added to the old object
		else
		{
			soilHistory.setID(soilHistoryOLD.getID());
			soilHistory.setQuantityAbused(soilHistoryOLD.getQuantityAbused() + qtyAbused);
			soilHistory.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + qtySoil);
			soilHistory.setQuantityHeavySoil(soilHistoryOLD.getQuantityHeavySoil() + qtyHeavySoil);
			soilHistory.setQuantityCleanReturn(soilHistoryOLD.getQuantityCleanReturn() + qtyCleanReturn);
			soilHistory.setQuantityLoss(soilHistoryOLD.getQuantityLoss() + qtyLoss);
		}
		try
		{
			if (soilHistoryOLD.getID() == -1)
			{
			    pdSoilHistory.create(soilHistory, false);
			}
			else
			{
				// update the existing soil history
			     pdSoilHistory.store(soilHistory);
			}
		}
		catch (UniqueConstrainedException ex)
		{
			// the create hit a unique constraint, so update instead
			if (soilHistoryOLD.getID() == -1)
			{
				pdSoilHistory.store(soilHistory);
			}

		}

	}
}
