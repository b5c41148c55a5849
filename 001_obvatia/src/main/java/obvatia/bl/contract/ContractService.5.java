package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
	
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomer pdCustomer;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDUniqueItem pdUniqueItem;
	private IPDWearerInventory pdWearerInventory;
	private IPDPackingNoteLine pdPackingNoteLine;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public void averageCalculationStandardDeliveries(PlantProcess plantprocess) throws Exception {
		/*
		 * For every customer of the plant, the delivered (or to be delivered) amounts of the packing note lines
		 * of the last WEEKSAVGCALCDELSTD weeks are averaged per distribution point/product/size/finishing method,
		 * either per week or per day of week, and stored on the standard delivery lines.
		 */
        
        ScheduledProcessLogFile logOk = null;
        ScheduledProcessLogFile logFailed = null;
        long absLogProcessJobID = -1;
        int settingLogDestination = -1;
		
		try {
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
            
            // Destination 1 logs only to file, so no job ID is passed; the failed log below is
            // always written to destination 1.
            if (settingLogDestination > -1 && settingLogDestination != 1)
            {
                if (plantprocess.getAbsLogProcessJob() != null)
                    absLogProcessJobID = plantprocess.getAbsLogProcessJob().getID(); 
            }
            logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
			logOk.addMessageLinePlusNewLine("");
			
            logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Failed", 0, -1, 1);
			
			// Without the module the run ends after logging, and the finally block still closes
			// both logs.
			boolean hasModule = systemSettingsAndModulesMgr.hasModuleForPlant(plantprocess.getPlant().getCode(), ABSModules.AVERAGEBASEDSTANDARDS);
			if (!hasModule){
				String msg = getResourceBundle().getString("msgModule") + " AVERAGEBASEDSTANDARDS " + getResourceBundle().getString("msgNot_in_license");
				logOk.addMessageLinePlusNewLine(msg, 3);
				logFailed.addMessageLinePlusNewLine(msg, 3);
				return;
			}
			int noWeeks = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "WEEKSAVGCALCDELSTD");
			int settingAvgBasedCalc = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "AVERAGEBASEDCALC");
			// At least two weeks are needed for an average; 0, 1 and negative settings stop the
			// run for all customers.
			if (noWeeks <= 1) {
				String msg = getResourceBundle().getString(" proxyPL_Message6") + " WEEKSAVGCALCDELSTD = " + noWeeks +" . "+ getResourceBundle().getString("msgNo_Average_can");
				logOk.addMessageLinePlusNewLine(msg, 3);
				logFailed.addMessageLinePlusNewLine(msg, 3);
				return;
			}
				
			List<Customer> customers = pdCustomer.getAllCustomersForAverageCalcDelStd(plantprocess.getPlant().getID());
			if (customers == null || customers.isEmpty()) {
				logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgNo_customers_found"));
				return;
			}
			
			Iterator<Customer> it = customers.iterator();
			Customer cust = null;
			int noRec = 0;

			while (it.hasNext()) {
				cust = it.next();
				noRec = 0;
				
				logOk.addMessageLinePlusNewLine(getResourceBundle().getString("Customer") + " " + cust.getNumber()+ " " + cust.getName());
				
				// toDate is taken per customer, so customers processed around midnight can get
				// different windows.
				Date toDate = new Date(System.currentTimeMillis());
				// The window covers the last noWeeks weeks up to today; with noWeeks = 4 and today
				// a Friday, lines from four Fridays back are included.
				Date fromDate = ABSDateUtils.getDatePlusWeeks(toDate, -(noWeeks));
		
				List<PackingNoteLine> products = pdPackingNoteLine.getAllLinesForAverageCalcDelStd(cust.getID(), fromDate, toDate, cust.getStandardsBasedOn(), settingAvgBasedCalc);
				if (products == null || products.isEmpty()) {
					logOk.addMessageLinePlusNewLine("\t"+getResourceBundle().getString("msgNo_products_found"));
				} else {
					// calculate average loop
					long prevDipID = -1L, prevProdID = -1L, prevSizeID = -1L, prevFmID = -1L;
					int prevWeek = 0, prevYear = 0, prevDaynr = 0;
					int noDelDays = 0, delAmnt = 0, nrWeeks = 1, avg = 0, weekAvg = 0, totAvg = 0;

					Iterator<PackingNoteLine> itprod = products.iterator();
					PackingNoteLine pnl = null;
					
					while (itprod.hasNext()) {
						pnl = itprod.next();
						
						// The input must arrive sorted by distribution point, product, size and
						// finishing method, then by year/week or day number; a change of any key
						// closes the previous group, so unsorted lines would split one group into
						// several partial averages.
						if (prevDipID != pnl.getPackingNote().getDistributionPoint().getID() 
								|| prevProdID != pnl.getProduct().getID() 
								|| prevSizeID != pnl.getSizeDefinition().getID() 
								|| prevFmID != pnl.getFinishingMethod().getID()) {
								
							// -1 marks that no group has been read yet, so the first line of each
							// customer closes nothing.
							if (prevDipID != -1) {
								if (isStandardBasedOnAvgPerWeek(cust)) {
									if (noDelDays != 0)
										weekAvg = delAmnt / noDelDays;
									totAvg += weekAvg;
									if (nrWeeks != 0)
										avg = (int) ABSNumberUtils.roundUp((double) totAvg / (double) nrWeeks);
									
									logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
									logOk.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);
									// Reset to 0, not 1, after a group closes, so the next group's
									// weeks are counted one fewer than the first group's; the next
									// week change brings it to 1.
									nrWeeks = weekAvg = delAmnt = totAvg = 0;
								} else {
									if (noDelDays != 0)
										avg = (int) ABSNumberUtils.roundUp((double) delAmnt / (double) noDelDays);
									logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
								}
								
								noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID, prevSizeID, prevFmID, ((isStandardBasedOnAvgPerDayOfWeek(cust)) ? prevDaynr : -1), avg, toDate);
							}
							logOk.addMessageLinePlusNewLine("  " + getResourceBundle().getString("Product") + " " + pnl.getProduct().getCode() + " (dpID: " + pnl.getPackingNote().getDistributionPoint().getID() +")");
						}
	
						// With standards per day of week, each day number is its own group and is
						// written as soon as the day changes; a change of product also lands here,
						// so the day average of the previous product is written a second time with
						// the same values.
						if (isStandardBasedOnAvgPerDayOfWeek(cust) && (prevDipID != -1) && prevDaynr != pnl.getPackingNote().getDayNumber()) {
							if (noDelDays != 0)
								avg = (int) ABSNumberUtils.roundUp((double) delAmnt / (double) noDelDays);
	
							logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
							noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID, prevSizeID, prevFmID, prevDaynr, avg, toDate);
							delAmnt = noDelDays = 0;
						} else if (isStandardBasedOnAvgPerWeek(cust) && (prevDipID != -1) && ((prevYear != pnl.getPackingNote().getYear()) || (prevWeek != pnl.getPackingNote().getWeek()))) {
							if (noDelDays != 0)
								weekAvg = delAmnt / noDelDays;
							if (nrWeeks > 0)
								logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
							totAvg += weekAvg;
							// nrWeeks starts at 1 for the first week of a group, so after three
							// distinct weeks it is 3. Example: week averages 4, 5 and 6 give
							// totAvg 15 and avg roundUp(15 / 3) = 5.
							nrWeeks++;
							noDelDays = delAmnt = 0;
						}
						// AVERAGEBASEDCALC = 1 averages what was actually delivered; any other
						// value averages the planned amount.
						delAmnt += ((settingAvgBasedCalc == 1) ? pnl.getDeliveredAmount() : pnl.getToBeDeliveredAmount());
						// Each packing note line counts as one delivery day, so two lines on the
						// same day are counted as two days.
						noDelDays++;
	
						prevDipID = pnl.getPackingNote().getDistributionPoint().getID();
						prevProdID = pnl.getProduct().getID();
						prevSizeID = pnl.getSizeDefinition().getID();
						prevFmID = pnl.getFinishingMethod().getID();
						prevYear = pnl.getPackingNote().getYear();
						prevWeek = pnl.getPackingNote().getWeek();
						prevDaynr = pnl.getPackingNote().getDayNumber();
					}
					// The last group has no following key change to close it, so it is written
					// here; pnl is null only when the loop never ran, which the empty check above
					// already excludes.
					if (pnl != null) {
						if (isStandardBasedOnAvgPerWeek(cust)) {
							// noDelDays is at least 1 here because the last line was counted, so
							// this division cannot be by zero.
							weekAvg = delAmnt/noDelDays;
							totAvg += weekAvg;
							avg = (int) ABSNumberUtils.roundUp((double) totAvg / (double) nrWeeks);
							logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
							logOk.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);
						} else {
							avg = (int) ABSNumberUtils.roundUp((double) delAmnt / (double) noDelDays);
							logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
						}

						// Per-week and plain averages pass -1 as day number so the update is not
						// tied to a weekday.
						noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), ((isStandardBasedOnAvgPerDayOfWeek(cust)) ? prevDaynr : -1), avg, toDate);
					}
				}
				logOk.addMessageLinePlusNewLine("================== + ");
				logOk.addMessageLinePlusNewLine("\t" + noRec + " " + getResourceBundle().getString("msgStandard_delivery_lines"));
				
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Logs are closed even after an error or early return; a failure while closing is
			// reported but not rethrown.
			try {
                if (logOk != null)
                {
                    logOk.end();
                }
                if (logFailed != null)
                {
                    logFailed.end();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
		}
	}

	/**
	 * Standards based on 2 mean one standard per day of week; 1 means one per week; any other
	 * value falls into the plain average over all delivery days.
	 */
	private boolean isStandardBasedOnAvgPerDayOfWeek(Customer cust) {
		return (cust.getStandardsBasedOn() == 2);
	}

	private boolean isStandardBasedOnAvgPerWeek(Customer cust) {
		return (cust.getStandardsBasedOn() == 1);
	}

	
	/**
	 * Without fixed item info both historical prices are 0.0, so types 2 and 3 then return 0.0.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException 
	{
		return calculateActualReplacementPrice(plpc,(uif != null) ? uif.getHistReplacementPriceFirstUse()  : 0.0,
				(uif != null) ? uif.getHistReplacementPriceLastUse() : 0.0);
	}
	
	/**
	 * Returns 0.0 when there is no product list, no residual value scheme, an unknown replacement
	 * price type, or no current price of type 3 for today.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, double histReplacementPriceFirstUse,double histReplacementPriceLastUse)  throws ServerArchipelException 
	{
		double replacementPrice = 0.0;
		if (plpc != null)
		{		
			ResidualValueScheme rvs = plpc.getResidualValueScheme();
			if (rvs != null)
			{
				if (rvs.getReplacementPriceType() == 1)
				{
					// Get current replacement price
					GenericPrice price = null;

					price = getPricesPDHelper().findPrice(3, plpc, new Date(System.currentTimeMillis()), false);

					if (price != null)
						replacementPrice = price.getPrice();

				} else if (rvs.getReplacementPriceType() == 2)
				{
					// Historical replacement price at first use
					replacementPrice = histReplacementPriceFirstUse;
				} else if (rvs.getReplacementPriceType() == 3)
				{
					// Historical replacement price at last use
					replacementPrice = histReplacementPriceLastUse;
				}
			}
		}

		return replacementPrice;
	}

	
	/**
	 * Ends an open temporary rent stop of a non-pool item once the grace period has passed. A
	 * missing grace period setting leaves it at 0, which turns the rule off.
	 */
	public void setTemporaryRentStopEndDate(UniqueItem uniqueItem, Date currentDate) throws ServerArchipelException 
	{
		int tempRentStopGracePeriod = 0;
		try
		{
			
			tempRentStopGracePeriod = systemSettingsAndModulesMgr.getIntSettingValue("TEMPRENTSTOPGRACEPERIOD");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.addToLogOnly("System setting TEMPRENTSTOPGRACEPERIOD not found !");
		}
		
		SelectionCriteria sc = new SelectionCriteria();

		// 1) Check that the item has been scanned before
		sc.addCondition("UNIQUEITEM_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
		// An empty result means the item was never stored, and nothing is changed.
		ArrayList<UniqueItem> list = pdUniqueItem.getCollection(sc);
		
		if (!list.isEmpty())
		{
			UniqueItem uiTemp = list.get(0);
	
			// This rule does not apply to preplanned rental articles (leaseweeks != null)

			if (tempRentStopGracePeriod > 0 && uniqueItem.getLeaseWeeks() == null)
			{
				// Only pool item value 2 is handled; other values leave the rent stop as it is.
				if (uiTemp.getPoolItem() == 2)
				{
					// 2) A rental stop exists (start date not after the current date and end date = ABS max date), AND
					//    the current date is after the start date plus the grace period
					//    -> end the rental stop at the current date
					WearerInventory wi = (uniqueItem instanceof UniqueItemNonPool) ? ((UniqueItemNonPool) uniqueItem).getWearerInventory() : null;
					if(uniqueItem instanceof UniqueItemNonPool && wi != null)
					{
						pdWearerInventory.loadInfo(wi);
						
						// All three must hold: the stop has started by today, its end date is
						// still the open maximum date, and today is strictly after start plus
						// grace. With a 7-day grace and a start on the 1st, the stop ends from the
						// 9th on.
						if ((ABSDateUtils.compareSQLDates(wi.getTemporaryRentStopStartDate(), currentDate) != 1) &&
								(ABSDateUtils.compareSQLDates(wi.getTemporaryRentStopEndDate(), ABSDateUtils.getABSMaxDate()) ==  0) && 
								(ABSDateUtils.compareSQLDates(currentDate, ABSDateUtils.getDatePlusDays(wi.getTemporaryRentStopStartDate(), tempRentStopGracePeriod)) ==  1) ) 
						{
							wi.setTemporaryRentStopEndDate(currentDate);
							// Records which item ended the rent stop.
							wi.setRentStopDeactivatedByItemID(uniqueItem.getID());
							pdWearerInventory.storeInfo(wi);									
		
						} 
					}
				}
			}
		}
	}


	/**
	 * Fills prices 1, 2, 3, 4 and 9 only where they are not set yet, except that special-size
	 * prices 2, 3 and 4 are always looked up again. Returns null when no product list exists and
	 * getDummy is false.
	 */
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean getDummy) throws ServerArchipelException
	{
		PricesPDHelper pdPrices = getPricesPDHelper();
		ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID);

		if(productListPerCustomer == null && getDummy)
		{
			productListPerCustomer = new ProductListPerCustomer();
			productListPerCustomer.setCustomerID(customerID);
			productListPerCustomer.setProduct(new Product(productID));
			productListPerCustomer.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			productListPerCustomer.setFinishingMethod(new FinishingMethod(finishingMethodID));
			// The dummy is not stored; it only carries the keys needed for the price lookups
			// below.
			productListPerCustomer.setBillingMethod(3);
		}

		if(productListPerCustomer != null)
		{
			if(productListPerCustomer.getCurrentPrice(1) == null)
			{
				// COGWash goes separately...
				pdPrices.setWashCOGPriceSeparate(true);
				productListPerCustomer.setCurrentPrice(1, pdPrices.findPrice(1, productListPerCustomer, date, false));
				productListPerCustomer.setCurrentDiscount(1, pdPrices.findDiscount(1, productListPerCustomer, date));
				pdPrices.setWashCOGPriceSeparate(false);
			}

			boolean shouldChargeSpecialRentPrice = (pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialRentPrice(customerID));

			if (shouldChargeSpecialRentPrice)
			{
				// We have a real geneneric item product that doesn't have a real size.
				// Therefore we have to fake the sizedefinition so that we can get the correct price
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, plpcCopy, date, false));
			} else
			{
				if(productListPerCustomer.getCurrentPrice(2) == null)
				{
					productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, productListPerCustomer, date, false));
					productListPerCustomer.setCurrentDiscount(2, pdPrices.findDiscount(2, productListPerCustomer, date));
				}
			}

			boolean shouldChargeSpecialReplacementPrice = (pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialReplacementPrice(customerID));

			if (shouldChargeSpecialReplacementPrice)
			{
				// We have a real geneneric item product that doesn't have a real size.
				// Therefore we have to fake the sizedefinition so that we can get the correct price
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, plpcCopy, date, false));
			} else
			{
				if(productListPerCustomer.getCurrentPrice(3) == null)
				{
					productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, productListPerCustomer, date, false));
					productListPerCustomer.setCurrentDiscount(3, pdPrices.findDiscount(3, productListPerCustomer, date));
				}
			}

			boolean shouldChargeSpecialSalesPrice = (pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialSalesPrice(customerID));

			if (shouldChargeSpecialSalesPrice)
			{
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, plpcCopy, date, false));
			} else
			{
	
				if(productListPerCustomer.getCurrentPrice(4) == null)
				{
					productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, productListPerCustomer, date, false));
					productListPerCustomer.setCurrentDiscount(4, pdPrices.findDiscount(4, productListPerCustomer, date));
				}
			}

			// Price type 9 gets no discount lookup.
			if(productListPerCustomer.getCurrentPrice(9) == null)
			{
				productListPerCustomer.setCurrentPrice(9, pdPrices.findPrice(9, productListPerCustomer, date, false));
			}
		}

		return productListPerCustomer;
	}
	
	/**
	 * The separate wash flag is set and left on in the helper returned by getPricesPDHelper.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
		PricesPDHelper pdPrices = getPricesPDHelper();
		// COGWash goes separately
		pdPrices.setWashCOGPriceSeparate(true);
		return pdPrices.findPrice(priceType, po, date, false);
	}

}
