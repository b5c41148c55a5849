/*
 * Builds rent invoice lines for one product-list-per-customer entry (plpc) and adds them to the
 * invoice header. The quantity depends on the billing method: method 1 uses standard delivery
 * lines, split into one line per price when price depends on delivery frequency. Method 2 uses
 * delivered amounts checked against a minimum, method 3 uses inventory in circulation or on-site
 * inventory, and garment rent is built per wearer inventory or summed over wearer inventories. The
 * steps share inherited fields (price, bExtend, firstLineExtend, deliveredAmount,
 * autoReplaceAmount, delSchemeCode, standardDeliveryLines). The quantity steps set these fields
 * before createRentLine reads them, so that call has to come last. Each line takes the next line
 * number from invoiceEntities, and extending lines with source method 4 go on to
 * InvoiceLineRentAutoReplacement.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.RentBasedOnMaxInventoryCalculator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineOveruse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance on each request for this bean, so the per-run
 * fields set while building lines are not carried from one lookup to the next.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentDirectUS extends AbstractInvoiceLineRentGenerator {

	public InvoiceLineRentDirectUS() {
		super(1, 0);
	}

	/**
	 * Runs in two stages. createRentGarmentBM2ANDLinenALLBM invoices every price group except the
	 * last, and createRentLine then writes that last group using the price, bExtend, delSchemeCode
	 * and delivered amount left in the fields by the final loop pass. createRentLine is also
	 * called when the first stage returns 0 (no qualifying delivery line, or the plpc is not
	 * billing method 1 with price frequency), and then it works with whatever those fields already
	 * hold.
	 */
	@Override
	public int doProcess_BM1_Frecuency(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, ProductListPerCustomer plpc)
			throws ServerArchipelException {
		int billQty = createRentGarmentBM2ANDLinenALLBM(plpc, invoiceHeader, invoiceEntities);
		// Soil data is passed as null here, so on this path only the intermediate price-group
		// lines built by the helper carry soil figures.
		createRentLine(plpc, invoiceHeader, invoiceEntities, null, billQty);
		return billQty;
	}

	/**
	 * Works only for billing method 1 with rent price frequency; for any other plpc it returns 0
	 * without touching the fields. Qualifying delivery lines are grouped into lists keyed by the
	 * price found for their delivery frequency. Each group except the last is invoiced directly,
	 * and the last group's results stay in the fields for the caller.
	 */
	private int createRentGarmentBM2ANDLinenALLBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
			InvoiceEntities invoiceEntities) throws ServerArchipelException {
		int billQuantity = 0;
		// When this map is non-null and not empty, every line built here and in createRentLine
		// reports deliveredAmountIncludingNoCharge as its delivered amount, whether or not it is
		// the first extending line.
		HashMap<String, Integer> delAmountsPerScheme = custInvGen.getParam().getInvoiceLineRentInvoiceEntities()
				.getDelAmountsPerScheme();
		// Looked up for the current business unit, customer, product, size, finishing method and
		// the day of week of the invoice date. It is copied onto a line only when it is not null.
		SoilReasonability soilResonability = pdSoilTicketLine
				.getSoilReasonability(
						session.getCurrentBusinessUnit().getID(), invoiceHeader.getCustomer().getID(),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID(), ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));

		if (plpc.getBillingMethod() == 1) {
			custInvGen.writeDebugMessage(4,
					"standardDeliveryLines=" + (standardDeliveryLines == null ? 0 : standardDeliveryLines.size()));
			if (plpc.isRentPriceFrequency()) {
				custInvGen.writeDebugMessage(4, "Rent price frequency");
				// Raw map from a Double price to an ArrayList of StandardDeliveryLine. Because it
				// is a HashMap, its keys are not visited in price order, so the group left to
				// createRentLine is not chosen by price.
				HashMap sdlPerPrice = new HashMap<>();
				if (standardDeliveryLines != null && !standardDeliveryLines.isEmpty()) {
					// -1 means that no group has been opened yet, so the first qualifying line
					// always goes through the price lookup and sets currentList.
					int frequency = -1;
					GenericPrice gPrice;
					ArrayList currentList = null;
					StandardDeliveryLine sdl;
					for (Iterator it = standardDeliveryLines.iterator(); it.hasNext(); ) {
						sdl = (StandardDeliveryLine) it.next();
						// Lines without a delivery scheme are skipped, and shouldBillRentFromSDL
						// decides for the others whether they count toward rent on the invoice
						// date.
						if (sdl.getDeliveryScheme() != null && iLR_UtilityBean.shouldBillRentFromSDL(custInvGen, sdl,
								invoiceHeader.getInvoiceDate(), false, true)) {
							// A price is looked up again only when the frequency differs from the
							// previous qualifying line. Example: frequencies 2, 2, 3 in that order
							// give a lookup for 2, the second line joins that list, and the third
							// triggers a lookup for 3. If frequency 3 also prices at 10.0, that
							// line lands in the same list, because the map is keyed by price and
							// not by frequency.
							if (frequency == -1 || frequency != sdl.getDeliveryScheme().getFrequency()) {
								frequency = sdl.getDeliveryScheme().getFrequency();

								// The price is searched by the plpc rent type, the frequency, the
								// customer and the delivery line's own product, size and finishing
								// method, as of the invoice end date.
								gPrice = pdPrices.findChangesPerWeekPrice(
										plpc.getRentType(custInvGen.getSettingOrModule().hasUnderUseModule()), frequency,
										invoiceHeader.getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(),
										sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
										sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
										invoiceHeader.getEndDate(), false, false, false);
								// -999.0 is the key used when no price exists, so all unpriced
								// lines are still collected into one group instead of being
								// dropped.
								Double dprice = (gPrice == null) ? Double.valueOf(-999.0D) : Double.valueOf(gPrice.getPrice());

								currentList = (ArrayList) sdlPerPrice.get(dprice);
								if (currentList == null) {
									currentList = new ArrayList();
								}
								// Registers a newly created list. For a list that already existed,
								// this only replaces the entry with the same list.
								sdlPerPrice.put(dprice, currentList);

								custInvGen.writeDebugMessage(4, "Frequency=" + frequency + ", Price=" + dprice);
							}
							// currentList cannot be null at this point, because the first
							// qualifying line always passes through the branch above and assigns
							// it.
							currentList.add(sdl);
						}
					}

					// With no qualifying line there is nothing to split. The caller still calls
					// createRentLine with a quantity of 0.
					if (sdlPerPrice.isEmpty()) {
						return 0;
					}
					// The keys are copied into a list so that enumIter.hasNext() can tell whether
					// the current group is the last one; the order still follows the HashMap key
					// order.
					ArrayList<Double> dPrices = new ArrayList(sdlPerPrice.keySet());
					Iterator<Double> enumIter = dPrices.iterator();
					while (enumIter.hasNext()) {
						Double dprice = enumIter.next();
						// Writes the shared price field. After the loop it holds the last group's
						// price, and createRentLine uses that price.
						this
								.price = (dprice == null) ? -999.0D : dprice.doubleValue();
						// Also a shared field: after the loop it holds the last group's delivered
						// amount, which createRentLine may use as the line's delivered quantity.
						deliveredAmountIncludingNoCharge =
								iLR_UtilityBean.calculateDeliveredAmount((ArrayList) sdlPerPrice.get(dprice), delAmountsPerScheme, false);

						// Overwritten on each pass. The value returned to the caller, and handed
						// to createRentLine, is the quantity of the last group only.
						billQuantity = iLR_UtilityBean
								.calculateRentQtyFromSDL(custInvGen, invoiceHeader.getInvoiceDate(), (ArrayList) sdlPerPrice
										.get(dprice));
						delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(),
								(ArrayList) sdlPerPrice.get(dprice));
						// With the delivery-days-US setting, a line extends when the plpc is
						// billed on the invoice date; without it, a line extends when the
						// customer's payment method is 1. The next step can only narrow this to
						// false.
						this.bExtend = custInvGen.getSettingOrModule().isDeliveryDaysUS() ?
								plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) :
								(
										this.customer.getPaymentMethod() == 1);

						// An extending group stays extending only if isDelivered finds its
						// delivery lines delivered on the invoice date.
						if (this.bExtend) {
							this.bExtend =
									iLR_UtilityBean.isDelivered(invoiceHeader.getInvoiceDate(), (ArrayList) sdlPerPrice.get(dprice));
						}
						// dprice is never null here, since the keys are either a looked-up price
						// or -999.0. The price is stored on the product list entry as its rent
						// price, so code that reads the current price sees this group's value.
						if (dprice != null) {

							// A new price object carrying only this group's price is set as the
							// plpc's current rent price for this group.
							gPrice = new GenericPrice();
							gPrice.setPrice(this.price);
							plpc.setCurrentPrice(PRICETYPE_RENT, gPrice);
						}

						// every price group but the last is invoiced here; the last one is left to createRentLine
						if (enumIter.hasNext() &&
								invoiceLineUtilityBean.checkInvoiceLineData(
										custInvGen, plpc.getProduct(), plpc.getSizeDefinition(),
										plpc.getFinishingMethod(), this.price, billQuantity, "Rent", this.customer.getNumber())) {

							// The delivered amount is cast to int. It is
							// deliveredAmountIncludingNoCharge for the first extending line or
							// when per-scheme amounts exist, and otherwise it is the
							// deliveredAmount field.
							InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(invoiceHeader,
									plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
									plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
									plpc.getSoilCountMethod(), this.price, this.discount,
									(int) (((this.bExtend && this.firstLineExtend) || (delAmountsPerScheme != null
											&& !delAmountsPerScheme.isEmpty())) ? deliveredAmountIncludingNoCharge :
											this.deliveredAmount), billQuantity, plpc
											.getInventoryInCirc(),
									this.bExtend, this.taxGroup, this.specialCharges, this.custSpecChargeAmounts,
									plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);
							// Only the first extending line gets the including-no-charge amount.
							// Once firstLineExtend is cleared, later lines fall back to the other
							// amount, and in createRentLine that fallback is 0.
							if (this.bExtend && this.firstLineExtend) {
								this.firstLineExtend = false;
							}

							// getAndIncrementLastLineNumber hands out increasing numbers, so each
							// line added here gets its own number in creation order.
							invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
							invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
							invoiceLine.setDeliverySchemeCode(this.delSchemeCode);

							if (soilResonability != null) {
								invoiceLine.setSoil1(soilResonability.getCurrentQty());
								invoiceLine.setSoil2(soilResonability.getPickupQty1());
								invoiceLine.setSoilAverage(soilResonability.getSoilAverage());
							}

							invoiceHeader.getInvoiceLines().add(invoiceLine);

							// A source method of 4 on an extending line triggers the
							// auto-replacement charge, built from this rent line with the same
							// special charges.
							if (plpc.getSrcMethod() == 4 && invoiceLine.isExtend()) {
								InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main
										.getBean(InvoiceLineRentAutoReplacement.class);
								invoiceLineRentAutoReplacement
										.doProcessBasedOnRent(plpc, invoiceLine, invoiceEntities, this.specialCharges,
												this.custSpecChargeAmounts, invoiceHeader);
							}
							// add material billing
							if (plpc.getProduct().getTypeOfMerchandise() == 1 &&
									invoiceHeader.getCustomer().getCustomerBudgetProtection() != null &&
									invoiceHeader.getCustomer().getCustomerBudgetProtection().getMaterialMaintenancePercentage() > 0.0D &&
									plpc.getPlpcBudgetProtection() != null &&
									(plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999.0D ||
											plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0.0D ||
											plpc.getPlpcBudgetProtection().getMlpSpecificPercentage() > 0.0D) &&
									plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) && billQuantity != 0) {
								// The overuse step runs only when all of these hold: merchandise
								// type 1; the customer's budget protection has a material
								// maintenance percentage above 0; the plpc's budget protection has
								// its specific percentage at -999.0 or above 0, or its other
								// percentage above 0; the plpc is billed on the invoice date; and
								// the group quantity is not 0.
								InvoiceLineOveruse invoiceLineOveruse = Main.getBean(InvoiceLineOveruse.class);
								invoiceLineOveruse.doProcess(custInvGen, invoiceHeader, invoiceEntities, plpc, billQuantity,
										this.price);
							}
						}
					}
				}
			}
		}

		// Returns the last group's quantity, or 0 when the plpc is not billing method 1 with rent
		// price frequency.
		return billQuantity;
	}


	/**
	 * Billing method 2 computes the quantity from delivered amounts against a minimum, and billing
	 * method 3 takes it from inventory. Any other method leaves it at 0. createRentLine then
	 * writes the line, this time with soil data.
	 */
	@Override
	public void doProcess_otherBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
								  InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO param)
			throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

		int billQuantity = 0;

		SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(
				session.getCurrentBusinessUnit().getID(), invoiceHeader.getCustomer().getID(),
				plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
				ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));


		if (plpc.getBillingMethod() == 2) {
			// deliveredAmount is a shared field, so this subtraction also changes what the minimum
			// comparison and createRentLine see later in this run.
			if (custInvGen.getSettingOrModule().isModuleSRCRENT() && plpc.getSrcMethod() > 0 &&
					plpc.isDeliverReplaceQty())
				this.deliveredAmount -= this.autoReplaceAmount;
			this.delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(),
					this.standardDeliveryLines);

			custInvGen.writeDebugMessage(4, "Rent based on min");
			custInvGen.writeDebugMessage(4,
					"standardDeliveryLines=" + ((this.standardDeliveryLines == null) ? 0 : this.standardDeliveryLines.size()));

			boolean billDeliveredAmt_YN = false;
			// Decides whether the minimum is applied (true) or the plain delivered amount is
			// billed (false). Case 4: delivered on the date and more delivered than auto-replaced.
			// Case 1: delivered on the date and the date is the week's last delivery. Case 2:
			// delivered on the date, replaced by a delivery-week test when a scheme is set. Case
			// 5: delivered on the date. Case 3 and any other value give false.
			switch (plpc.getMinFrequency()) {

				case 4:
					billDeliveredAmt_YN =
							(plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate()) && this.deliveredAmount > this.autoReplaceAmount);
					break;
				case 1:
					billDeliveredAmt_YN = (plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate()) &&
							plpc.isDateLastDeliveryOfWeek(invoiceHeader.getInvoiceDate()));
					break;
				case 2:
					billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());

					// Case 2 with a scheme ignores the delivered-on-date result and bills the
					// minimum in every week that the scheme's frequency and offset mark as a
					// delivery week.
					int year = ABSDateUtils.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
					int week = ABSDateUtils.getWeekNumber(invoiceHeader.getInvoiceDate());
					if (plpc.getDeeDeliveryScheme() != null) {
						billDeliveredAmt_YN =
								DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme()
										.getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
					}
					break;
				case 5:
					billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
					if (plpc.getDeeDeliveryScheme() == null) {
						custInvGen
								.writeWarningLOG("Customer " + invoiceHeader.getCustomer().getNumber() +
										": No delivery scheme is set in product list per customer for product" + plpc.getProduct().getCode() +

										", size " + plpc.getSizeDefinition().getCode() + ", finishing method " + plpc.getFinishingMethod()
										.getCode() + "!");
						// Without a scheme, the plpc is switched to min frequency 4 and the case-4
						// rule is applied. The switch also keeps the min-frequency-5 block below,
						// which reads the scheme, from running.
						plpc.setMinFrequency(4);
						billDeliveredAmt_YN =
								(billDeliveredAmt_YN && this.deliveredAmount > this.autoReplaceAmount);
					}
					break;
				case 3:
					break;
			}
			if (billDeliveredAmt_YN) {
				// Only weekly minimums (frequency 1) subtract rent already generated between
				// startDayOfWeek and endDayOfWeek, so the weekly minimum is not charged again on a
				// later delivery day in the same week.
				int alreadyBilledAmount =
						(plpc.getMinFrequency() == 1) ? pdInvoiceLine
								.getBilledAmountRentGenerated(invoiceHeader.getCustomer().getID(), plpc
										.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc
										.getFinishingMethod().getID(), this.startDayOfWeek, this.endDayOfWeek, true) : 0;
				// After a product conversion in the past week, rent already billed on the source
				// plpc in the same span also counts toward this week's minimum.
				if (plpc.getBillingMethod() == 2 &&
						plpc.getMinFrequency() == 1 &&
						pdProductListPerCustomer.existMultipleProductDeliveryDays(plpc.getID()) &&
						pdProductListPerCustomer.isProductConversionInThePastWeek(plpc.getProduct().getID(), this.customer
								.getID(), invoiceHeader.getInvoiceDate()) &&
						pdProductListPerCustomer.existProductConversionLines(plpc.getID(), invoiceHeader
								.getInvoiceDate())) {
					ProductListPerCustomer sourcePLPC =
							pdProductListPerCustomer.retrieveProductConversionSourcePLPC(plpc.getID(), invoiceHeader
									.getInvoiceDate());

					if (sourcePLPC != null) {
						alreadyBilledAmount = alreadyBilledAmount +
								pdInvoiceLine.getBilledAmountRentGenerated(this.customer
										.getID(), sourcePLPC.getProduct().getID(), sourcePLPC.getSizeDefinition().getID(), sourcePLPC
										.getFinishingMethod().getID(), this.startDayOfWeek, this.endDayOfWeek, true);
					}
				}
				// Clamped so that a negative billed total cannot raise the remaining minimum above
				// minQuantity.
				if (alreadyBilledAmount < 0) {
					alreadyBilledAmount = 0;
				}
				custInvGen.writeDebugMessage(4,
						"Already billed " + alreadyBilledAmount + " in " + this.startDayOfWeek + "/" + this.endDayOfWeek);
				int minQuantity = plpc.getMinQuantityToInvoice();
				// With charge replacement setting 2, auto-replaced pieces are added to the minimum
				// when they will not be charged on their own line. That is the case when the
				// type-3 price is zero, line type 8 is missing, the plpc does not invoice type 8,
				// or the merchandise type is not 1. The setting is meant for min frequency 4, so
				// other frequencies are logged as a warning.
				if (custInvGen.getSettingOrModule().getChargeReplacement() == 2 &&
						(plpc.isPriceZero(3) ||
								invoiceEntities.getInvoiceLineTypes().get(8) == null ||
								!plpc.shouldInvoice(8, 0) ||
								plpc.getProduct().getTypeOfMerchandise() != 1)) {
					minQuantity = (int) (minQuantity + this.autoReplaceAmount);
					if (plpc.getMinFrequency() != 4) {
						custInvGen.writeWarningLOG("Customer " + this.customer.getNumber() +
								": Charge replacement system setting is on, but min frequency is " + plpc.getMinFrequency());
					}
				}
				// Under delivery-days-US with a weekly minimum, rent already generated this week
				// (fetched with the last flag false) is added to the delivered amount before the
				// comparison.
				if (custInvGen.getSettingOrModule().isDeliveryDaysUS() &&
						plpc.getMinFrequency() == 1 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
					this.deliveredAmount += pdInvoiceLine
							.getBilledAmountRentGenerated(this.customer.getID(), plpc.getProduct().getID(), plpc
									.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), this.startDayOfWeek, this.endDayOfWeek, false);
				}


				// Bills the larger of the remaining minimum and the delivered amount. Example:
				// minimum 50, already billed 20, delivered 25 gives max(30, 25) = 30; with 40
				// delivered it gives 40.
				billQuantity = (int) Math.max((minQuantity - alreadyBilledAmount), this.deliveredAmount);
				// Per-delivery minimums (frequency 4) bill nothing when nothing was delivered,
				// even though the remaining minimum is positive.
				if (plpc.getMinFrequency() == 4 && this.deliveredAmount <= 0.0D) {
					billQuantity = 0;
				}
				// For frequency 5 the minimum is kept only in a scheme delivery week. It also
				// needs the plpc billed on the date (delivery-days-US) or the customer delivered
				// on that weekday under the scheme; otherwise quantity and extend are cleared.
				if (plpc.getMinFrequency() == 5) {
					int year = ABSDateUtils.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
					int week = ABSDateUtils.getWeekNumber(invoiceHeader.getInvoiceDate());

					boolean isWeekDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme()
							.getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());

					if (!isWeekDeliveryWeek) {
						billQuantity = 0;
						this.bExtend = false;
					} else if (custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
						boolean plpcBilledOnDate = plpc.isBilledOnDate(invoiceHeader.getInvoiceDate());
						if (!plpcBilledOnDate) {
							billQuantity = 0;
							this.bExtend = false;
						}
					} else {
						int day = ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate());


						boolean isCustDelivered = pdCustomerDeliveryScheme.isCustomerDeliveredOnDay(invoiceHeader.getCustomer()
								.getID(), plpc.getDeeDeliveryScheme().getID(), plpc.getProduct().getTypeOfMerchandise(), day);
						if (!isCustDelivered) {
							billQuantity = 0;
							this.bExtend = false;
						}
					}
				}
			} else {
				// With no minimum applied, the delivered amount is billed as is, truncated to an
				// int.
				billQuantity = (int) this.deliveredAmount;
			}
			// This overrides every quantity computed above, the minimum included. Example:
			// delivered 30 and auto-replaced 5 bill 25.
			if (plpc.isAutoReplacementDifference()) {
				billQuantity = (int) (this.deliveredAmount - this.autoReplaceAmount);
			}
			boolean tempDelStopDefined = false;
			// A temporary delivery stop bills nothing. autoReplaceAmount is zeroed as well,
			// because createRentLine would otherwise add it back onto the quantity.
			if (custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting() == 1 &&
					custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
				tempDelStopDefined = pdTemporaryDeliveryStop
						.hasTempDelStopForRent(this.customer.getID(), plpc.getProduct().getID(), plpc
								.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1L,
								invoiceHeader.getInvoiceDate());

				if (tempDelStopDefined) {
					billQuantity = 0;
					this.autoReplaceAmount = 0.0D;
				}
			}

		} else {


			// Inventory billing type 3 bills the on-site inventory, but only when on-site
			// inventory recording is enabled; without it, the quantity stays 0 after a log
			// message. Every other type bills the plpc's inventory in circulation.
			if (plpc.getBillingMethod() == 3) {
				this.delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(),
						this.standardDeliveryLines);
				if (plpc.getInventoryBillingType() == 3) {
					if (custInvGen.getSettingOrModule().isRecOnSiteInventory()) {
						billQuantity = this.pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(),
								invoiceHeader.getInvoiceDate());
					} else {
						custInvGen.writeMessageLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() +
								": On-Site Inventory Only for Product " + plpc.getProduct().getCode() + ", Size " +
								plpc.getSizeDefinition().getCode() + ", Finishing Method " + plpc.getFinishingMethod().getCode());
					}
				} else {
					billQuantity = plpc.getInventoryInCirc();
				}
			}
		}

		createRentLine(plpc, invoiceHeader, invoiceEntities, soilResonability, billQuantity);
	}


	/**
	 * Shared last step for all non-garment paths. It reads the fields set by the quantity steps
	 * (price, discount, bExtend, firstLineExtend, delSchemeCode, autoReplaceAmount).
	 * checkInvoiceLineData decides whether a line is written at all.
	 */
	protected void createRentLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
								  InvoiceEntities invoiceEntities, SoilReasonability soilResonability, int billQuantity)
			throws ServerArchipelException {
		boolean tempDelStopDefined;
		// For merchandise type 1 under the source rent module, when the plpc charges rent on
		// source items and is billed on the date, the auto-replaced amount is billed on top. A
		// temporary stop then clears both the quantity and the amount.
		if (plpc.getProduct().getTypeOfMerchandise() == 1 &&
				custInvGen.getSettingOrModule().isModuleSRCRENT() &&
				plpc.getSrcMethod() != 0 && plpc.getSrcChargeRent() == 1 &&
				plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
			billQuantity = (int) (billQuantity + this.autoReplaceAmount);
			if (custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting() == 1 &&
					custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
				tempDelStopDefined = this.pdTemporaryDeliveryStop
						.hasTempDelStopForRent(this.customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc
								.getFinishingMethod().getID(), -1L, invoiceHeader.getInvoiceDate());

				if (tempDelStopDefined) {
					billQuantity = 0;
					this.autoReplaceAmount = 0.0D;
				}
			}
		}
		HashMap delAmountsPerScheme = custInvGen.getParam().getInvoiceLineRentInvoiceEntities().getDelAmountsPerScheme();
		if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc
				.getSizeDefinition(), plpc.getFinishingMethod(), this.price, billQuantity, "Rent", invoiceHeader
				.getCustomer().getNumber())) {


			// For billing method 1, or method 2 with frequency 5, a true base extend is replaced
			// by bExtend. So the result is the base value AND bExtend, and the quantity step can
			// only turn extension off.
			boolean extend = custInvGen.getSettingOrModule().isDeliveryDaysUS() ?
					plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) :
					(
							this.customer.getPaymentMethod() == 1);
			if (plpc.getBillingMethod() == 1 && extend ||
					plpc.getBillingMethod() == 2 && plpc.getMinFrequency() == 5 &&
							extend) {

				extend = this.bExtend;
			}

			// A linen plpc on billing method 1 with zero quantity gets no line unless its delivery
			// lines carry a fixed rent quantity, so fixed-rent entries still produce a line at 0.
			if (plpc.getBillingMethod() == 1 &&
					plpc.getProduct().getTypeOfMerchandise() == 1 && billQuantity == 0 &&
					invoiceEntities
							.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc).stream()
							.mapToInt(sdl -> sdl.getFixedRentQuantity()).sum() == 0) {

				return;
			}

			// Delivered quantity on the line: the billed quantity for method 2 with
			// auto-replacement difference; otherwise deliveredAmountIncludingNoCharge for the
			// first extending line or when per-scheme amounts exist; otherwise 0.
			InvoiceLineProduct rentInvoiceLine =
					createProductInvoiceLineUS(
							invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc
									.getFinishingMethod(), plpc.getCustomCode(), plpc
									.getCustomDescription(), plpc.getBillingMethod(), plpc
									.getSoilCountMethod(), this.price, this.discount, (plpc
									.getBillingMethod() == 2 && plpc.isAutoReplacementDifference()) ? billQuantity : ((this.bExtend && this.firstLineExtend) ||
									(delAmountsPerScheme != null && !delAmountsPerScheme
											.isEmpty())) ? deliveredAmountIncludingNoCharge : 0.0D, billQuantity, plpc
									.getInventoryInCirc(), extend,
							this.taxGroup, this.specialCharges, this.custSpecChargeAmounts, plpc
							.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);


			rentInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			rentInvoiceLine.setDeliverySchemeCode(this.delSchemeCode);

			// Only method-2 lines record the minimum quantity and minimum turnaround that the
			// quantity was measured against.
			if (plpc.getBillingMethod() == 2) {
				rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
				rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
			}

			if (soilResonability != null) {
				rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
				rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
				rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
			}
			setSpecialSizeGroupPrice(rentInvoiceLine, plpc, invoiceHeader, 2);
			invoiceHeader.getInvoiceLines().add(rentInvoiceLine);

			// Same auto-replacement hand-off as for the price-group lines, applied to the line
			// just added.
			if (plpc.getSrcMethod() == 4 && rentInvoiceLine.isExtend()) {
				InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main
						.getBean(InvoiceLineRentAutoReplacement.class);
				invoiceLineRentAutoReplacement
						.doProcessBasedOnRent(plpc, rentInvoiceLine, invoiceEntities, this.specialCharges,
								this.custSpecChargeAmounts, invoiceHeader);
			}
		}
	}

	/**
	 * Bills the plpc's on-site inventory quantity. Without on-site inventory recording, it only
	 * logs a warning and writes nothing. It uses local price, discount and extend values read from
	 * the plpc, not the shared fields set by the other quantity steps.
	 */
	@Override
	public void doProcess_BM3(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
							  InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO param)
			throws ServerArchipelException {
		if (!custInvGen.getSettingOrModule().isRecOnSiteInventory()) {
			custInvGen.writeWarningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() +
					": On-Site Inventory Only for Product " + plpc.getProduct().getCode() + ", Size " + plpc
					.getSizeDefinition().getCode() + ", Finishing Method " + plpc.getFinishingMethod().getCode());
			return;
		}
		Customer customer = invoiceHeader.getCustomer();
		SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(
				session.getCurrentBusinessUnit().getID(), customer.getID(),
				plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
				ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));


		int billQuantity = this.pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(), invoiceHeader
				.getInvoiceDate());

		double price = plpc.getCurrentPriceValue(PRICETYPE_RENT);
		double discount = plpc.getCurrentDiscountValue(2);
		// This local always holds true and hides the bExtend field, so the billing-method-1 branch
		// below leaves extend as it was.
		boolean bExtend = true;

		if (invoiceLineUtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc
				.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber())) {



			boolean extend = custInvGen.getSettingOrModule().isDeliveryDaysUS() ?
					plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) :
					(
							customer.getPaymentMethod() == 1);
			if (plpc.getBillingMethod() == 1 && extend) {
				extend = bExtend;
			}
			// The delivered quantity is deliveredQtyPerInventory when that module is on, and
			// deliveredAmountIncludingNoCharge otherwise.
			InvoiceLineProduct rentInvoiceLine = createProductInvoiceLineUS(
					invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc
							.getFinishingMethod(), plpc.getCustomCode(), plpc
							.getCustomDescription(), plpc.getBillingMethod(), plpc
							.getSoilCountMethod(), price, discount, custInvGen.getSettingOrModule().isModuleDeliveredQtyPerInventory() ?
									this.deliveredQtyPerInventory :
											this.deliveredAmountIncludingNoCharge, billQuantity, plpc
							.getInventoryInCirc(),

					extend,
					this.taxGroup, this.specialCharges, this.custSpecChargeAmounts, plpc
					.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, false);


			rentInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());

			if (plpc.getBillingMethod() == 2) {
				rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
				rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
			}

			if (soilResonability != null) {
				rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
				rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
				rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
			}

			setSpecialSizeGroupPrice(rentInvoiceLine, plpc, invoiceHeader, 2);

			invoiceHeader.getInvoiceLines().add(rentInvoiceLine);

			// All wearer inventories in the customer's collection are recorded as processed for
			// delivered quantity, not only those of this plpc.
			if (this.isDeliveredQtyPerInventory) {
				ArrayList<WearerInventory> wearerInventories =
						(ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);
				invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventoriesForDeliveredQty()
						.addAll(wearerInventories);
			}

			if (plpc.getSrcMethod() == 4 && rentInvoiceLine.isExtend()) {
				InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main
						.getBean(InvoiceLineRentAutoReplacement.class);
				invoiceLineRentAutoReplacement
						.doProcessBasedOnRent(plpc, rentInvoiceLine, invoiceEntities, this.specialCharges,
								this.custSpecChargeAmounts, invoiceHeader);
			}
		}
	}


	/**
	 * Garment rent specifications 1 and 2 give one line per wearer inventory; under specification
	 * 2 the line is merged into the wearer's matching line. Specification 4 sums all matching
	 * inventories into one line. Specifications 3 and 5 return at once, and any other value builds
	 * nothing and only appends the empty processed lists. Matched inventories are removed from the
	 * working collection so that a later plpc does not bill them again.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void doProcessGarmentRentInvLinesPerPLPC(InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader,
													ProductListPerCustomer plpc, InvoiceParametersForCustomerDTO param)
			throws ServerArchipelException {
		ArrayList<WearerInventory> wearerInventories =
				(ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);

		// Returns before anything is recorded when there are no wearer inventories left to
		// process.
		if (wearerInventories == null || wearerInventories.isEmpty()) {
			return;
		}
		if (this.customer.getGarmentRentSpecification() == 3 ||
				this.customer.getGarmentRentSpecification() == 5) {
			return;
		}

		custInvGen.writeDebugMessage(5, "GRSPEC=" + this.customer.getGarmentRentSpecification() + " Product=" +
				plpc.getProduct().getID() + ", Size=" + plpc.getSizeDefinition().getID() +
				", FinMethod=" + plpc.getFinishingMethod().getID());
		WearerInventory wInventory;
		int billedQty, inventory, deliveredQty, bm2TemporaryStopRentSetting;
		double price, discount;
		InvoiceLineProduct prodInvLine;
		Date tempStartDate = null, tempEndDate = null;
		boolean hasInvoicedSwingSuit = false;

		bm2TemporaryStopRentSetting = custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting();

		boolean hasUnderUse = custInvGen.getSettingOrModule().hasUnderUseModule(), tempDelStopDefined;
		boolean forCompanyWMU = custInvGen.getSettingOrModule().isForCompanyWMU();

		boolean isSetForCustomGarmentCharge = false;
		// Custom garment charge lines are possible only when invoice line type 34 exists, the
		// module is on and the customer has the flag. The plpc's residual value scheme is loaded
		// here because the charge price is later divided by its calculation weeks.
		if (invoiceEntities.getInvoiceLineTypes().get(34) != null &&
				custInvGen.getSettingOrModule().isModuleCustomGarmentCharge() && this.customer
				.isCustomGarmentCharge()) {
			isSetForCustomGarmentCharge = true;
			if (plpc.getResidualValueScheme() != null) {
				this.pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
		}
		// Customers of the company whose short name equals the AUS code skip the
		// non-zero-circulation check for billing method 1 and for method 3 with inventory type 2.
		boolean isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(getCompanyShortName());
		boolean chargeReplacedProduct = custInvGen.getSettingOrModule().isChargeReplacedProduct();


		// Both lists are filled during the loop and appended to the processed entities at the very
		// end. An early return or exception therefore records nothing.
		ArrayList<WearerInventory> processedWearerInventoriesForDeliveredQty = new ArrayList<>();
		ArrayList<WearerInventory> processedWearerInventories = new ArrayList<>();

		if (this.customer.getGarmentRentSpecification() == 1 ||
				this.customer.getGarmentRentSpecification() == 2) {

			Iterator it = wearerInventories.iterator();
			while (it.hasNext()) {

				wInventory = (WearerInventory) it.next();
				// The loss-charged quantity is loaded before the filter because the circulation
				// arithmetic below subtracts it from circInventory.
				boolean chargeLossBasedOnStay = (custInvGen.getSettingOrModule()
						.getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1);
				wInventory.setLossChargedQty(this.pdWearerInventory
						.loadLossChargedQty(wInventory.getID(), chargeLossBasedOnStay));

				// An inventory is handled only if all of these hold: it belongs to the plpc; it
				// has non-zero circulation, or the invoice type is 9, or the AUS exception
				// applies; and, when replaced products are charged, its replacement flag is null
				// or "Y". Inventories failing this stay in the collection for other plpcs.
				if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInventory.getProduct(), wInventory
						.getSizeDefinition(), wInventory.getFinishingMethod()) &&
						(wInventory.getCircInventory() != 0 || invoiceHeader.getInvoiceType() == 9 ||
								(isAUS && ((plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2) ||
										plpc.getBillingMethod() == 1))) &&
						(!chargeReplacedProduct ||
								(chargeReplacedProduct && (wInventory
										.getReplStillToBeCharged() == null || "Y".equals(wInventory
										.getReplStillToBeCharged()))))) {

					custInvGen.writeDebugMessage(6, "WInventory=" + wInventory.getID() + " Product=" + wInventory.getProduct()
							.getID() + ", Size=" + wInventory.getSizeDefinition().getID() + ", FinMethod=" +
							wInventory.getFinishingMethod().getID() + ", winv.circ=" + wInventory.getCircInventory() + ", winv.loss=" +
							wInventory.getLossChargedQty() + ", winv.changes=" + wInventory.getChangesPerWeek());

					boolean considerLine = true, hasTempRentStop;
					hasTempRentStop = false;

					ArrayList<Long> notInvoicedReplacingWI = (ArrayList<Long>) custInvGen
							.getInitialCollection(CustomerCollection.REPL_WI_ID);

					// The continue skips the it.remove() at the bottom, so inventories on this
					// list stay in the collection.
					if (!notInvoicedReplacingWI.isEmpty() && notInvoicedReplacingWI
							.contains(Long.valueOf(wInventory.getID()))) {
						custInvGen.writeDebugMessage(6, "Not invoiced processed WI" + wInventory.getID());
						continue;
					}
					// A replaced inventory still to be charged is billed only when its replacement
					// is in the not-invoiced list. If not, and its max inventory (method 3) or
					// changes per week (method 1) changed from the old value, the flag is cleared
					// and the line is billed anyway. Otherwise the flag becomes "N". Either result
					// is saved at once.
					if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {

						long replWiID = this.pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);

						if (replWiID > 0L) {
							considerLine = notInvoicedReplacingWI.contains(Long.valueOf(replWiID));

							if (!considerLine) {
								if ((
										plpc.getBillingMethod() == 3 && wInventory.getMaxInventory() > 0 &&
												wInventory.getOldMaxInventory() > 0 && wInventory
												.getOldMaxInventory() != wInventory.getMaxInventory()) || (
										plpc.getBillingMethod() == 1 && wInventory.getChangesPerWeek() > 0 &&
												wInventory.getOldChangesPerWeek() > 0 && wInventory
												.getChangesPerWeek() != wInventory.getOldChangesPerWeek())) {
									wInventory.setReplStillToBeCharged(null);
									considerLine = true;
								} else {
									wInventory.setReplStillToBeCharged("N");
								}

								wInventory.setStoreReplStillToBeCharged(true);
								this.pdWearerInventory.updateReplStillToBeCharged(Arrays.asList(
										new WearerInventory[]{wInventory}));
							}
						}
					} else if (!chargeReplacedProduct) {

						long replWiID = this.pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), true);
						custInvGen.writeDebugMessage(6, "    Found workorder for replacement " + replWiID + ")");
						if (replWiID > 0L &&
								wInventory.getCircInventory() - wInventory.getLossChargedQty() < 0) {
							custInvGen.writeDebugMessage(6, "Not invoiced replaced" + wInventory.getID());
							continue;
						}

						considerLine = (invoiceHeader.getInvoiceType() == 9 || this.pdWearerInventory
								.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate()));

						if (!considerLine) {
							custInvGen.writeDebugMessage(6,
									"    WInv not considered because there is no unique or non unique item in circulation issued based on it");
						}
					}

					// Uses a non-negative test here (circulation equal to loss still passes),
					// while the summed specification-4 path below requires a strictly positive
					// remainder.
					if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc
							.getBillingMethod() == 1 && plpc.isChangesPerWeek() && considerLine && chargeReplacedProduct) {
						considerLine = (wInventory.getCircInventory() - wInventory
								.getLossChargedQty() >= 0 || invoiceHeader.getInvoiceType() == 9);

						if (!considerLine) {
							custInvGen.writeDebugMessage(6, "    WInv not considered because CircInventory(" + wInventory
									.getCircInventory() + ") <= ReturnedQty (" + wInventory
									.getLossChargedQty() + ")");

						} else {
							considerLine = this.pdWearerInventory
									.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());

							if (!considerLine) {
								custInvGen.writeDebugMessage(6,
										"     WInv not considered because there is no unique or non unique item in circulation issued based on it");
							}
						}
					}

					// For merchandise type 2 on method 3 with inventory type 1 or 2, or method 2
					// with inventory type 2, this replaces whatever considerLine was set to above
					// with the in-circulation check.
					if (hasWInvInvoicableItemsInCirculation(plpc)) {
						considerLine = this.pdWearerInventory
								.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());

						if (!considerLine) {
							custInvGen.writeDebugMessage(6,
									"     WInv not considered because there is no unique or non unique item in circulation issued based on it");
						}
					}

					// A rent stop is active when the invoice date lies between its start and end
					// dates, both inclusive. The dates go into method-level variables, so they
					// keep the last inventory's values.
					if (forCompanyWMU) {
						tempStartDate = wInventory.getTemporaryRentStopStartDate();
						tempEndDate = wInventory.getTemporaryRentStopEndDate();

						if (tempStartDate != null && tempEndDate != null &&
								ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader
										.getInvoiceDate()) <= 0 &&
								ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader
										.getInvoiceDate()) >= 0) {

							hasTempRentStop = true;
						}
					}

					tempDelStopDefined = false;
					// On method 3, a temporary delivery stop for the wearer's distribution point
					// skips the inventory with no line, but it is still removed from the
					// collection.
					if (plpc.getBillingMethod() == 3) {
						tempDelStopDefined = this.pdTemporaryDeliveryStop
								.hasTempDelStopForRent(this.customer.getID(), wInventory.getProduct().getID(), wInventory
												.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(),
										wInventory.getWearerEmployment().getDistributionPoint().getID(),
										invoiceHeader.getInvoiceDate());
					}

					if (considerLine && !tempDelStopDefined) {
						billedQty = 0;
						deliveredQty = 0;

						// Delivered quantity comes from the inventory record in
						// delivered-quantity-per-inventory mode, and from delivery scans
						// otherwise.
						if (this.isDeliveredQtyPerInventory) {
							deliveredQty = wInventory.getDeliveredQtyPerInventory();
						} else {

							deliveredQty = this.pdDeliveryScan
									.getRealDeliveredQty(wInventory.getWearerEmployment().getID(), invoiceHeader
											.getCustomer().getID(), wInventory.getProduct().getID(), wInventory
											.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, this.deliveryNotes);
						}

						custInvGen.writeDebugMessage(6, "Delqty=" + deliveredQty);

						// Changes per week is billed, using the old value or 0 for a replaced
						// inventory still to be charged, plus one for a swing suit. Over-use
						// raises it to the delivered count. Example: 3 changes with a swing suit
						// gives 4; with 6 delivered and over-use on, it gives 6.
						if (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()) {
							billedQty = ("Y".equals(wInventory.getReplStillToBeCharged())) ?
									(chargeReplacedProduct ?
											wInventory.getOldChangesPerWeek() :
											0) :
									wInventory.getChangesPerWeek();
							if (wInventory.getSwingSuitStatus() == 1) {

								billedQty++;
								// hasInvoicedSwingSuit is never reset inside the loop, so every
								// line built after the first swing suit is passed true.
								hasInvoicedSwingSuit = true;
							}
							if (plpc.isChargeOverUse() && billedQty < deliveredQty) {
								billedQty = deliveredQty;
							}
						} else if (plpc.getBillingMethod() == 3) {

							// Inventory type 1 bills circulation minus loss, or the max inventory
							// on a type-9 invoice with zero circulation. Type 2 bills the max
							// inventory, using the old max or 0 for a replaced inventory still to
							// be charged.
							if (plpc.getInventoryBillingType() == 1) {
								billedQty = (invoiceHeader.getInvoiceType() == 9 && wInventory
										.getCircInventory() == 0) ? wInventory.getMaxInventory() :
										wInventory.getCircInventory() - wInventory.getLossChargedQty();
							} else if (plpc.getInventoryBillingType() == 2) {

								billedQty = ("Y".equals(wInventory.getReplStillToBeCharged())) ?
										(chargeReplacedProduct ?
												wInventory.getOldMaxInventory() :
												0) :
										wInventory.getMaxInventory();
							}

							if (wInventory.getSwingSuitStatus() == 1 && plpc
									.getBillingMethod() == 1) {
								billedQty++;
								hasInvoicedSwingSuit = true;
							}
						}

						// Method 2 with inventory type 2 hands the whole calculation to the
						// max-inventory calculator, which also receives the delivered quantity.
						if (plpc.getBillingMethod() == 2 && plpc.getInventoryBillingType() == 2) {
							RentBasedOnMaxInventoryCalculator calculator = Main
									.getBean(RentBasedOnMaxInventoryCalculator.class);

							billedQty = calculator
									.calcMinQtyOnMaxInventoryBM2(invoiceHeader, plpc, wInventory, deliveredQty);
						}

						// A product-level temporary stop zeroes the quantity, but the line is
						// still created, so the stop stays visible on the invoice.
						tempDelStopDefined = false;
						if (bm2TemporaryStopRentSetting == 1 &&
								custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
							tempDelStopDefined = this.pdTemporaryDeliveryStop.hasTempDelStopForRent(this.customer
									.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc
									.getFinishingMethod().getID(), -1L, invoiceHeader.getInvoiceDate());
							if (tempDelStopDefined) {
								billedQty = 0;
							}
						}

						// -999.0 marks a missing price. In that case rent types 1, 5 and 7 take
						// the special-size price for the wearer's size (when that module applies)
						// or the plpc rent price. Rent type 2 looks up the price for this
						// inventory's changes per week.
						price = (wInventory.getActualPrice() != null) ? wInventory.getActualPrice().getPrice() :
								-999.0D;
						if (price == -999.0D) {
							if (plpc.getRentType(hasUnderUse) == 1 || plpc
									.getRentType(hasUnderUse) == 5 || plpc
									.getRentType(hasUnderUse) == 7) {

								if (custInvGen.getSettingOrModule().isModuleChargeSpecialSize() &&
										this.pdPrices.shouldChargeSpecialRentPrice(this.customer.getID())) {

									// A copy of the plpc carries the wearer's size into the price
									// search without changing the size on the shared plpc.
									ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
									plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());

									GenericRentPrice grp = this.pdPrices
											.findRentPrice(plpcCopy, invoiceHeader.getInvoiceDate());
									if (grp != null) {
										price = grp.getPrice();
									}
								} else {
									price = plpc.getCurrentPriceValue(PRICETYPE_RENT);
								}
							}

							if (plpc.getRentType(hasUnderUse) == 2) {

								GenericRentPrice grp =
										this.pdPrices.findChangesPerWeekPrice(2,
												(chargeReplacedProduct && "Y"
														.equals(wInventory.getReplStillToBeCharged())) ? wInventory.getOldChangesPerWeek() :
														wInventory.getChangesPerWeek(),
												this.customer.getID(), plpc.getProduct().getID(), wInventory.getSizeDefinition()
														.getID(), plpc.getFinishingMethod().getID(), invoiceHeader
														.getInvoiceDate(),
												(custInvGen.getSettingOrModule().getChangesPerWeekPricing() == 0), true, false);
								if (grp != null) {
									price = grp.getPrice();
								}
							}
						}

						discount = plpc.getCurrentDiscountValue(2);

						// Only specification 1 runs checkInvoiceLineData; specification 2 writes
						// the line without that check, apart from the rent-stop case below.
						boolean dataOk = true;
						if (this.customer.getGarmentRentSpecification() == 1) {
							dataOk = invoiceLineUtilityBean
									.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc
													.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent",
											this.customer.getNumber());
						}
						// Under WMU, a specification-2 inventory on rent stop gets no line when
						// the wearer has another employment with inventory in the stop period.
						if (forCompanyWMU && this.customer.getGarmentRentSpecification() == 2 && hasTempRentStop &&
								this.pdWearerInventory
										.existsOtherWearerInvEmployment(wInventory.getWearerEmployment()
												.getID(), invoiceHeader.getInvoiceDate(), tempStartDate, tempEndDate)) {
							dataOk = false;
						}

						if (dataOk) {
							invoiceEntities.getSizeDefinitionFromList(wInventory.getSizeDefinition());
							invoiceLineUtilityBean.updateStrDescription(wInventory.getSizeDefinition(),
									invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
							if (this.isDeliveredQtyPerInventory) {
								processedWearerInventoriesForDeliveredQty.add(wInventory);
							}
							if (wInventory.getSwingSuitStatus() == 1 && plpc.getBillingMethod() == 1) {
								processedWearerInventories.add(wInventory);
							}

							// Clamped after checkInvoiceLineData has run, so that check saw the
							// raw value. Example: circulation 2 and loss 3 give -1, which is
							// billed as 0.
							if (billedQty < 0) {
								billedQty = 0;
							}

							prodInvLine = createProductInvoiceLineUS(invoiceHeader, plpc
											.getProduct(), wInventory.getSizeDefinition(), plpc
											.getFinishingMethod(), plpc.getCustomCode(),
									(forCompanyWMU && hasTempRentStop) ? ("RENT STOP SINCE " +
											ABSStringUtils.getABSDateFormatted(this.session.getLocale(),
													tempStartDate)) :
											plpc.getCustomDescription(),
									plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQty, billedQty,
									getInventoryQtyBasedOnConditions(invoiceHeader, plpc, chargeReplacedProduct, wInventory),
									custInvGen.getSettingOrModule().isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader
											.getInvoiceDate()) : (customer
											.getPaymentMethod() == 1),
									this.taxGroup, this.specialCharges,
									this.custSpecChargeAmounts, plpc
											.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, hasInvoicedSwingSuit);

							// A rent-stopped line carries the "RENT STOP SINCE" description and is
							// not extended.
							if (forCompanyWMU && hasTempRentStop) {
								prodInvLine.setExtend(false);
							}

							// Special size group pricing is applied with the wearer's size, not
							// the plpc's.
							ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
							plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
							setSpecialSizeGroupPrice(prodInvLine, plpcCopy, invoiceHeader, 2);
							// Specification 1 always appends the line with a new number.
							// Specification 2 looks for the wearer's existing line in the
							// product's invoice column.
							if (this.customer.getGarmentRentSpecification() == 1) {
								prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
								invoiceHeader.getInvoiceLines().add(prodInvLine);
							} else {
								int matchLine =
										invoiceLineUtilityBean.findMatchingLineNumber(custInvGen.getSettingOrModule(), wInventory.getWearerEmployment(), invoiceHeader
														.getInvoiceLines(),
												custInvGen.getSettingOrModule().getLineNoForColumn()[plpc.getProduct()
														.getInvoiceColumn()], plpc
														.getProduct().getID());

								if (matchLine != -1) {
									InvoiceLineProduct prodInvLineParent = (InvoiceLineProduct) invoiceHeader
											.getInvoiceLines().get(matchLine);
									prodInvLine.setLineNumber(prodInvLineParent.getLineNumber());
									// With the same code, quantities and amount are added onto the
									// parent and its size is cleared, since it now covers several
									// sizes; prodInvLine itself is not added to the header. With a
									// different code, the new line shares the parent's number and
									// is inserted at the parent's index, which moves the parent
									// down one place.
									if (prodInvLine.getCode().equals(prodInvLineParent.getCode())) {

										prodInvLineParent.setSizeDefinition(null);
										prodInvLineParent.setBilledQty(prodInvLineParent
												.getBilledQty() + prodInvLine.getBilledQty());
										prodInvLineParent.setAmount(prodInvLineParent
												.getAmount() + prodInvLine.getAmount());

										prodInvLineParent.setDeliveredQty(prodInvLineParent
												.getDeliveredQty() + prodInvLine.getDeliveredQty());
										prodInvLineParent.setInventoryQty(prodInvLineParent
												.getInventoryQty() + prodInvLine.getInventoryQty());
										if (prodInvLineParent.getPrice() == 0.0D) {
											prodInvLineParent.setPrice(prodInvLine.getPrice());
										}
									} else {

										invoiceHeader.getInvoiceLines().add(matchLine, prodInvLine);
									}
								} else {

									prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
									invoiceHeader.getInvoiceLines().add(prodInvLine);
								}

								// The product's short description is set from the configured
								// description column of its invoice column.
								prodInvLine.getProduct()
										.setShortDescription(this.custInvGen
												.getSettingOrModule().getDescColumn()[plpc
												.getProduct().getInvoiceColumn()]);
							}
							prodInvLine.setInvoiceLineSubType(this.customer.getGarmentRentSpecification());
							if (wInventory.getWearerEmployment() != null) {
								this.pdWearerEmploymentLink
										.loadRelatedInfoForInvoice(wInventory.getWearerEmployment());
							}
							prodInvLine.setWearerEmployment(wInventory.getWearerEmployment());
							prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());

							// A custom garment charge line follows the rent line only when all of
							// these hold: the product is flagged, or the inventory's emblem
							// template is an embroidery; a residual value scheme exists; the
							// quantity is above 0; and the plpc is billed on the date.
							if (isSetForCustomGarmentCharge && ((plpc.getProduct()
									.isCustomGarmentCharge()) || (wInventory
									.getEmblemTemplate() != null && wInventory.getEmblemTemplate().isEmbroidery())) &&
									plpc.getResidualValueScheme() != null && billedQty > 0 &&
									plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
								custInvGen.writeDebugMessage(4, "CREATE CUSTOM GARMENT CHARGE LINE");

								InvoiceLineProduct ilCGC =
										createCustomGarmentChargeLine(invoiceEntities, invoiceHeader, this.specialCharges, this.custSpecChargeAmounts,
												billedQty, plpc, wInventory);

								ilCGC.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
								invoiceHeader.getInvoiceLines().add(ilCGC);
							}
						}
					}
					// Only inventories that passed the plpc filter are removed, including ones not
					// billed because of a stop or considerLine. The reduced list is then handed to
					// reduceDataToProcess.
					it.remove();
				}
			}

			// Before the collection is reduced, inactive replaced inventories of this plpc are
			// marked as no longer to be charged.
			updateInactiveReplacedNoLongerToBeCharged(plpc);
			custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, wearerInventories);
		} else if (this.customer.getGarmentRentSpecification() == 4) {
			billedQty = 0;
			inventory = 0;
			deliveredQty = 0;

			Iterator it = wearerInventories.iterator();
			// haveWInvSameTempRentStop stays true until two consecutive matched inventories have
			// different rent stop dates. Under WMU, existWInvWithoutTempRentStop starts false and
			// turns true once any inventory has no active stop. A line is built only if either
			// flag is true.
			boolean haveWInvSameTempRentStop = true;
			boolean hasTempRentStop = false;
			boolean existWInvWithoutTempRentStop = true;
			if (custInvGen.getSettingOrModule().isForCompanyWMU()) {
				existWInvWithoutTempRentStop = false;
			}
			Date prevTempStartDate = null;
			Date prevTempEndDate = null;

			while (it.hasNext()) {
				wInventory = (WearerInventory) it.next();

				custInvGen.writeDebugMessage(6, "WInventory= Product=" + wInventory.getProduct().getID() + ", Size=" +
						wInventory.getSizeDefinition().getID() + ", FinMethod=" +
						wInventory.getFinishingMethod().getID());

				if (invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInventory.getProduct(), wInventory
						.getSizeDefinition(), wInventory.getFinishingMethod()) &&
						(wInventory.getCircInventory() != 0 ||
								(plpc.getInventoryBillingType() == 1 && invoiceHeader.getInvoiceType() == 9) ||
								(isAUS && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2) ||
								plpc.getBillingMethod() == 1) &&
						(!chargeReplacedProduct ||
								(chargeReplacedProduct && (wInventory
										.getReplStillToBeCharged() == null || "Y".equals(wInventory
										.getReplStillToBeCharged()))))) {
					hasTempRentStop = false;
					tempDelStopDefined = false;
					if (plpc.getBillingMethod() == 3) {
						tempDelStopDefined = this.pdTemporaryDeliveryStop
								.hasTempDelStopForRent(this.customer.getID(), wInventory.getProduct().getID(), wInventory
												.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(),
										wInventory.getWearerEmployment().getDistributionPoint().getID(),
										invoiceHeader.getInvoiceDate());
					}
					boolean considerLine = true;

					// Unlike specifications 1 and 2, a replaced inventory here is billed only when
					// its replacement has no invoicable items in circulation. When it is not
					// billed, the flag is updated to null or "N" and saved.
					if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {

						long replWiID = this.pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
						if (replWiID > 0L) {

							considerLine = !this.pdWearerInventory
									.hasInvoicableItemsInCirculation(replWiID, invoiceHeader.getInvoiceDate());

							if (!considerLine) {
								if ((wInventory.getMaxInventory() > 0 &&
										wInventory.getOldMaxInventory() > 0 && wInventory
										.getOldMaxInventory() != wInventory.getMaxInventory()) || (
										wInventory.getChangesPerWeek() > 0 &&
												wInventory.getOldChangesPerWeek() > 0 && wInventory
												.getChangesPerWeek() != wInventory.getOldChangesPerWeek())) {
									wInventory.setReplStillToBeCharged(null);
								} else {
									wInventory.setReplStillToBeCharged("N");
								}

								this.pdWearerInventory.updateReplStillToBeCharged(Arrays.asList(
										new WearerInventory[]{wInventory}));
							}
						}
					}

					if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc
							.getBillingMethod() == 1 && plpc.isChangesPerWeek() && considerLine) {
						// Requires a strictly positive remainder: circulation equal to loss
						// excludes the inventory here.
						considerLine = (wInventory.getCircInventory() - wInventory
								.getLossChargedQty() > 0);
						if (!considerLine) {
							custInvGen.writeDebugMessage(6, "    WInv not considered because CircInventory(" + wInventory
									.getCircInventory() + ") <= ReturnedQty (" + wInventory
									.getLossChargedQty() + ")");

						} else {
							considerLine = this.pdWearerInventory
									.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());

							if (!considerLine) {
								custInvGen.writeDebugMessage(6,
										"     WInv not considered because there is no unique or non unique item in circulation issued based on it");
							}
						}
					}

					if (hasWInvInvoicableItemsInCirculation(plpc)) {
						considerLine = this.pdWearerInventory
								.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());

						if (!considerLine) {
							custInvGen.writeDebugMessage(6,
									"     WInv not considered because there is no unique or non unique item in circulation issued based on it");
						}
					}

					if (custInvGen.getSettingOrModule().isForCompanyWMU()) {
						tempStartDate = wInventory.getTemporaryRentStopStartDate();
						tempEndDate = wInventory.getTemporaryRentStopEndDate();
						// The dates are compared only with the previous matched inventory, and
						// only when both sides are non-null.
						if ((prevTempStartDate != null && tempStartDate != null && ABSDateUtils
								.compareSQLDates(tempStartDate, prevTempStartDate) != 0) || (
								prevTempEndDate != null && tempEndDate != null && ABSDateUtils
										.compareSQLDates(tempEndDate, prevTempEndDate) != 0)) {
							haveWInvSameTempRentStop = false;
						}

						if (tempStartDate != null && tempEndDate != null &&
								ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader
										.getInvoiceDate()) <= 0 &&
								ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader
										.getInvoiceDate()) >= 0) {

							hasTempRentStop = true;
						} else {
							existWInvWithoutTempRentStop = true;
						}
						prevTempStartDate = tempStartDate;
						prevTempEndDate = tempEndDate;
					}

					// Inventories that are not considered, are rent-stopped or have a delivery
					// stop still count for the stop flags above, but add nothing to the sums.
					if (considerLine && !hasTempRentStop && !tempDelStopDefined) {

						int deliveredQtyA = 0;
						if (this.isDeliveredQtyPerInventory) {
							deliveredQtyA = wInventory.getDeliveredQtyPerInventory();
						} else {

							deliveredQtyA = this.pdDeliveryScan
									.getRealDeliveredQty(wInventory.getWearerEmployment().getID(), invoiceHeader
											.getCustomer()
											.getID(), wInventory.getProduct().getID(), wInventory
											.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, this.deliveryNotes);
						}
						custInvGen.writeDebugMessage(6, "Delqty=" + deliveredQtyA);

						if (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()) {
							// Example: inventories with 3 and 2 changes, where the second had 5
							// deliveries with over-use on, sum to 3 + 2 + (5 − 2) = 8.
							billedQty += (chargeReplacedProduct && "Y"
									.equals(wInventory.getReplStillToBeCharged())) ? wInventory.getOldChangesPerWeek() :
									wInventory.getChangesPerWeek();
							if (plpc.isChargeOverUse() && wInventory
									.getChangesPerWeek() < deliveredQtyA) {
								billedQty += deliveredQtyA - wInventory.getChangesPerWeek();
							}
						} else if (plpc.getInventoryBillingType() == 1) {

							billedQty += (invoiceHeader.getInvoiceType() == 9 && wInventory
									.getCircInventory() == 0) ? wInventory.getMaxInventory() :
									wInventory.getCircInventory() - wInventory
											.getLossChargedQty();
						} else if (plpc.getInventoryBillingType() == 2) {

							billedQty += (chargeReplacedProduct && "Y"
									.equals(wInventory.getReplStillToBeCharged())) ? wInventory.getOldMaxInventory() :
									wInventory.getMaxInventory();
						}

						// The inventory figure is always circulation minus loss, whatever rule was
						// used for the billed quantity.
						inventory += wInventory.getCircInventory() - wInventory.getLossChargedQty();
						deliveredQty += deliveredQtyA;
						// This records the inventory whose delivered quantity was just counted as processed.
						if (this.isDeliveredQtyPerInventory) {
							processedWearerInventoriesForDeliveredQty.add(wInventory);
						}
					}
					it.remove();
				}
			}

			updateInactiveReplacedNoLongerToBeCharged(plpc);
			custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, wearerInventories);

			// Method 3 with an inventory type other than 1 or 2 ignores the per-wearer sum and
			// bills the plpc's inventory in circulation.
			if (plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() != 1 &&
					plpc.getInventoryBillingType() != 2) {
				billedQty = plpc.getInventoryInCirc();
			}
			tempDelStopDefined = false;
			if (bm2TemporaryStopRentSetting == 1 && custInvGen.getSettingOrModule().isDeliveryDaysUS()) {
				tempDelStopDefined = this.pdTemporaryDeliveryStop.hasTempDelStopForRent(this.customer
						.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc
						.getFinishingMethod().getID(), -1L, invoiceHeader.getInvoiceDate());
				if (tempDelStopDefined) {
					billedQty = 0;
				}
			}

			// Rent types 1 and 5 take the plpc rent price. Type 2 takes the changes-per-week price
			// for one change. Any other type keeps -999.0, which goes to checkInvoiceLineData as
			// is.
			price = -999.0D;
			if (plpc.getRentType(hasUnderUse) == 1 || plpc
					.getRentType(hasUnderUse) == 5) {
				price = plpc.getCurrentPriceValue(PRICETYPE_RENT);
			}
			if (plpc.getRentType(hasUnderUse) == 2) {
				GenericRentPrice grp = this.pdPrices.findChangesPerWeekPrice(2, 1, this.customer.getID(),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false,
						custInvGen.getSettingOrModule().isSetPricePerChange(), false);
				if (grp != null) {
					price = grp.getPrice();
				}
			}
			discount = plpc.getCurrentDiscountValue(2);

			if (invoiceLineUtilityBean
					.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc
									.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty,
							"Rent", this.customer.getNumber()) &&
					(existWInvWithoutTempRentStop || haveWInvSameTempRentStop)) {

				// tempStartDate and tempEndDate hold the dates of the last matched inventory
				// checked under WMU; without WMU they stay null, and no stop is detected.
				if (tempStartDate != null && tempEndDate != null &&
						ABSDateUtils.compareSQLDates(tempStartDate, invoiceHeader
								.getInvoiceDate()) <= 0 &&
						ABSDateUtils.compareSQLDates(tempEndDate, invoiceHeader
								.getInvoiceDate()) >= 0) {

					hasTempRentStop = true;
				}

				prodInvLine = createProductInvoiceLineUS(invoiceHeader, plpc
								.getProduct(), plpc.getSizeDefinition(), plpc
								.getFinishingMethod(), plpc.getCustomCode(),
						(forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop) ?
								("RENT STOP SINCE " +
										ABSStringUtils.getABSDateFormatted(this.session.getLocale(),
												tempStartDate)) :
								plpc.getCustomDescription(),
						plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQty, billedQty,
						inventory,
						custInvGen.getSettingOrModule().isDeliveryDaysUS() ?
								plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) :
								(this.customer.getPaymentMethod() == 1), this.taxGroup, this.specialCharges,
						this.custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc,
						false);

				prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
				invoiceHeader.getInvoiceLines().add(prodInvLine);
				prodInvLine.setInvoiceLineSubType(this.customer.getGarmentRentSpecification());
				// The summed line belongs to no single wearer.
				prodInvLine.setWearerEmployment(null);
				prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
				if (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop) {
					prodInvLine.setExtend(false);
				}
			}
		}


		// Reached by every path that did not return early. Unknown specifications append two empty
		// lists.
		invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventoriesForDeliveredQty()
				.addAll(processedWearerInventoriesForDeliveredQty);

		invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventories()
				.addAll(processedWearerInventories);
	}

	/**
	 * True for merchandise type 2 on billing method 3 with inventory type 1 or 2, or on billing
	 * method 2 with inventory type 2. When true, each inventory's in-circulation check replaces
	 * the earlier considerLine result.
	 */
	private boolean hasWInvInvoicableItemsInCirculation(ProductListPerCustomer plpc) {
		return (plpc.getProduct().getTypeOfMerchandise() == 2 && ((plpc

				.getBillingMethod() == 3 && (plpc.getInventoryBillingType() == 1 || plpc

				.getInventoryBillingType() == 2)) || (plpc

				.getBillingMethod() == 2 && plpc.getInventoryBillingType() == 2)));
	}

	/**
	 * Method 1 for the company with the PCO code reports the max inventory (the old max for a
	 * replaced inventory still to be charged when replaced products are charged). Method 2 with
	 * inventory type 2 reports the max inventory, and a type-9 invoice with zero circulation does
	 * too. Everything else reports circulation minus loss.
	 */
	private int getInventoryQtyBasedOnConditions(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
												 boolean chargeReplacedProduct, WearerInventory wInventory) {
		return (plpc.getBillingMethod() == 1 &&

				CustomerCode.PCO.getCode().equalsIgnoreCase(getCompanyShortName())) ? (chargeReplacedProduct &&

				"Y".equals(wInventory.getReplStillToBeCharged())) ? wInventory.getOldMaxInventory() :

				wInventory.getMaxInventory() : (

				plpc.getBillingMethod() == 2 && plpc.getInventoryBillingType() == 2) ? wInventory

				.getMaxInventory() : (
				invoiceHeader.getInvoiceType() == 9 && wInventory
						.getCircInventory() == 0) ? wInventory
				.getMaxInventory() : wInventory
				.getCircInventory() - wInventory
				.getLossChargedQty();
	}

	/**
	 * The price is the plpc's type-3 price spread over the residual scheme's calculation weeks and
	 * rounded to the currency's decimals. Example: 52.00 over 26 weeks gives 2.00. If the type-3
	 * price is -999.0 or the weeks are 0, -999.0 is kept, and the division is never done with 0
	 * weeks.
	 */
	private InvoiceLineProduct createCustomGarmentChargeLine(InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader, List specialCharges, Map<SpecialCharge, Double> map, int billedQty, ProductListPerCustomer plpc, WearerInventory wInventory) throws ServerArchipelException {
		Double price = Double.valueOf(-999.0D);
		if (plpc.getCurrentPriceValue(3) != -999.0D && plpc
				.getResidualValueScheme().getCalculationWeeks() != 0) {

			price = Double.valueOf(ABSNumberUtils.round(plpc
							.getCurrentPriceValue(3) / plpc.getResidualValueScheme().getCalculationWeeks(),
					invoiceHeader.getCurrency().getDecimals()));
		}
		InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(
				(InvoiceLineType) invoiceEntities.getInvoiceLineTypes().get(Integer.valueOf(34)),
				invoiceHeader,
				plpc
						.getProduct(),

				wInventory.getSizeDefinition(),
				plpc.getFinishingMethod(),
				plpc
						.getCustomCode(),
				plpc
						.getCustomDescription(),
				plpc
						.getBillingMethod(), 0, price

						.doubleValue(), 0.0D, 0.0D, billedQty, billedQty, true,

				this.taxGroup, specialCharges, map, 0.0D, true, plpc

				.getProcessBU_ID(),
				plpc, false);



		invoiceLine.setWearerEmployment(wInventory.getWearerEmployment());

		// As for the rent line, the special size group price is looked up with the wearer's size
		// on a copy of the plpc.
		ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
		plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
		setSpecialSizeGroupPrice(invoiceLine, plpcCopy, invoiceHeader, 2);

		// The tax type comes from invoice line type 34, which the caller has already checked
		// exists.
		invoiceLine.setTaxType(((InvoiceLineType) invoiceEntities.getInvoiceLineTypes().get(34))
				.getTaxType());

		return invoiceLine;
	}


	/**
	 * The quantity comes from the delivery lines that invoiceEntities returns for this plpc.
	 * Extension and the scheme code come from the standardDeliveryLines field. The line is written
	 * without soil data.
	 */
	@Override
	protected int doProcess_BM1(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		custInvGen.writeDebugMessage(4, "Rent price normal");

		int billQuantity = iLR_UtilityBean.calculateRentQtyFromSDL(custInvGen, invoiceHeader.getInvoiceDate(), invoiceEntities
				.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc));

		this.bExtend = iLR_UtilityBean.isDelivered(invoiceHeader.getInvoiceDate(), this.standardDeliveryLines);
		this.delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(),
				this.standardDeliveryLines);

		createRentLine(plpc, invoiceHeader, invoiceEntities, null, billQuantity);
		return billQuantity;
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return AbstractInvoiceLineGenerator_PLPCbased.InvoiceLineGenerator.RENT.getName();
	}

	/**
	 * Every inactive replaced inventory that belongs to the plpc is set to "N" and flagged for
	 * storing. The database update runs once for the whole batch, and only when at least one
	 * inventory matched.
	 */
	private void updateInactiveReplacedNoLongerToBeCharged(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		ArrayList<WearerInventory> replacedWI =
				(ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.INACTIVE_REPLACED_NO_LONGER_CHARGED_WI);
		ArrayList<WearerInventory> wiToProcess = new ArrayList<>();
		for (WearerInventory wi : replacedWI) {
			if (this.invoiceLineUtilityBean.lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi
					.getFinishingMethod())) {
				wi.setReplStillToBeCharged("N");
				wi.setStoreReplStillToBeCharged(true);
				wiToProcess.add(wi);
			}
		}
		if (!wiToProcess.isEmpty()) {
			this.pdWearerInventory.updateReplStillToBeCharged(wiToProcess);
		}
	}
}
