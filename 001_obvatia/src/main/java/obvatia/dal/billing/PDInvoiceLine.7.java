package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDCustomerSpecialChargeTogDef;
import obvatia.dal.customer.IPDCustomerWeighingCategTogDef;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

	private IPDUnrelatedLoan pdUnrelatedLoan;
	private IPDWearerInventory pdWearerInventory;
	private IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;
	private IPDCustomerProductTogDef pdCustomerProductTogDef;
	private IPDCustomerSpecialChargeTogDef pdCustomerSpecialChargeTogDef;
	private IPDCustomerWeighingCategTogDef pdCustomerWeighingCategTogDef;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public long updateAmountForTaxInvoiceLine(final long taxInvoiceLineID, final double amount, final double overAmount, final double overAmountTotal)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// A zero amount removes the tax line and returns -1 as a marker; callers must treat -1
			// as deleted, not as an ID. Note AMOUNT receives overAmount and ADJUSTEDAMOUNT
			// receives amount.
			if (amount == 0.0) {
				String sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, taxInvoiceLineID);
				stmt.execute();
				return -1;
			} else {
				String sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?, " + " INVOICELINE.TIMESTAMP = ?, " + " INVOICELINE.AMOUNT = ? , "
						+ " INVOICELINE.ADJUSTEDAMOUNT = ? " + " WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmount);
				stmt.setDouble(4, amount);
				stmt.setLong(5, taxInvoiceLineID);
				stmt.execute();
				// The first statement is closed here because stmt is reused; the finally block
				// closes only the last one.
				DbUtils.close(stmt);
				
				sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?, " + " INVOICELINEVARIOUS.TIMESTAMP = ?,"
						+ " INVOICELINEVARIOUS.OVERAMOUNT = ? " + " WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmountTotal);
				stmt.setLong(4, taxInvoiceLineID);
				stmt.execute();
								
				return taxInvoiceLineID;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Reached only after an exception was handled, so the caller gets the original ID as if
		// the update succeeded.
		return taxInvoiceLineID;
	}

	@Override
	public double getRoundedAmount(final double percentage, final double overAdjustedAmount, final int decimals) throws ServerArchipelException {
		// setting value 3 rounds to whole units
		int roundTotalAmntInvoice = systemSettingsAndModulesMgr.getIntSettingValue("ROUNDTOTALINVOICEAMNT");
		// Example: 19 percent of 105.26 with 2 decimals gives 20.00, and with setting 3 gives 20.
		return roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(overAdjustedAmount * percentage / 100.0, 0) : ABSNumberUtils.round(overAdjustedAmount
				* percentage / 100.0, decimals);
	}
	
	@Override
	public long updateAmountForStatesTaxInvoiceLine(final InvoiceLineVarious taxInvoiceLine, final double overAmountForStates) throws ServerArchipelException {
		return updateAmountForStatesTaxInvoiceLine(taxInvoiceLine, overAmountForStates, 0.0);
	}

	@Override
	public long updateAmountForStatesTaxInvoiceLine(final InvoiceLineVarious taxInvoiceLine, final double overAmountForStates, final double taxAmountForState) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			boolean hasInvoiceLineTax = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICELINETAX);
			
			int roundTotalAmntInvoice = systemSettingsAndModulesMgr.getIntSettingValue("ROUNDTOTALINVOICEAMNT");
			int decimals = taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
			
			// The over-amount is rounded before the zero test, so a value that rounds to zero also
			// deletes the line.
			double overAmountForState = roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(overAmountForStates, 0) : ABSNumberUtils
					.round(overAmountForStates, decimals);
			
			if (overAmountForState == 0.0) {
				String sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, taxInvoiceLine.getID());
				stmt.execute();
				return -1;
			} else {
				double newTaxAmount = 0;
				// With the invoice line tax module the supplied state tax is only rounded; without
				// it the tax is recomputed from the line percentage. The one-argument overload
				// passes 0.0, which yields a zero tax under the module.
				if (hasInvoiceLineTax) {
					newTaxAmount = roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(taxAmountForState, 0) : ABSNumberUtils.round(taxAmountForState, decimals);
				} else {
					newTaxAmount = getRoundedAmount(taxInvoiceLine.getPercentage(), overAmountForState, decimals);
				}
				String sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?, " + " INVOICELINE.TIMESTAMP = ?,"
						+ " INVOICELINE.AMOUNT = ? " + " WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, newTaxAmount);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();
				DbUtils.close(stmt);
				
				sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?, " + " INVOICELINEVARIOUS.TIMESTAMP = ?,"
						+ " INVOICELINEVARIOUS.OVERAMOUNT = ? " + " WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmountForState);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();
								
				return taxInvoiceLine.getID();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return taxInvoiceLine.getID();
	}

	@Override
	public ArrayList processPossibleLossInvoiceLine(final long customerID, final Date invoiceDate, final int garmentInsurance, final int weeksWarnLossCharge, final boolean processLossInSettlement) throws ServerArchipelException {
		ArrayList wiLines = null;

		// Only insurance modes 2 and 3 process possible loss; otherwise null is returned.
		if (garmentInsurance == 2 || garmentInsurance == 3) {
			// The reference date lies weeksWarnLossCharge weeks before the invoice date, e.g. 3
			// weeks gives invoiceDate minus 21 days.
			List<WearerInventory> wiList = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customerID, ABSDateUtils.getDatePlusDays(invoiceDate,
					(-1 * weeksWarnLossCharge * 7)), weeksWarnLossCharge, true);

			if (wiList == null || wiList.isEmpty()) {
				// Geen wearerinventory gevonden
				return wiLines;
			} else {
				// The list is created only when processing in settlement, so callers get null
				// otherwise even when rows were updated.
				if (processLossInSettlement){
					wiLines = new ArrayList(wiList.size());
				}
				Iterator<WearerInventory> it = wiList.iterator();
				while (it.hasNext()) {
					WearerInventory wi = (WearerInventory) it.next();
					// Sets returned quantity to the full circulating inventory of each found row.
					updateColumn("WEARERINVENTORY", "RETURNEDQTY", wi.getID(), wi.getCircInventory(), 4);
					if (processLossInSettlement){
						wiLines.add(wi);
					}
				}
			}
		}
		return wiLines;
	}

	/**
	 * Processes the loss for a given customer, product, size, and finishing method
	 * ID. When relatedProduct is 2, the loss is also processed as an unrelated loan.
	 * 
	 * When processLossInSettlement is positive, or a loss charge period applies, returns
	 * the IDs of the wearer inventories of the wearer employment for the product and size.
	 */
	@Override
	public List<Long> processLossInvoiceLine(final long customerID, final long productID, final long sizeID, final long finMethID, final long wearerEmploymentID, final Date invoiceDate, 
			final double billedQty, final long subType, final int relatedProduct, final String referenceNumber, final int processLossInSettlement, final boolean weeksLossChargePeriod, final long invoiceLineID,
			final boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine)
			throws ServerArchipelException {
		List<Long> wiLines = null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int rows = 0;

		try {
			// Adjust the returned quantity of the latest inactive product list row, never below zero
			if (hasToUpdateProductListPerCustomerForProcessLossInvoiceLine) {		
				stmt = con.prepareStatement(
					"update PRODUCTLISTPERCUSTOMER\n" + 
					"   set QUANTITYRETURNED = greatest(QUANTITYRETURNED + ?, 0),\n" + 
					"       SYSTEMUSER_ID    = ?,\n" + 
					"       TIMESTAMP        = ?\n" + 
					" where CUSTOMER_ID = ?\n" + 
					"   and PRODUCT_ID = ?\n" + 
					"   and SIZEDEFINITION_ID = ?\n" + 
					"   and FINISHINGMETHOD_ID = ?\n" + 
					"   and DATEINACTIVE < ?\n" + 
					"   and DATEINACTIVE = (select max(DATEINACTIVE)\n" + 
					"                         from PRODUCTLISTPERCUSTOMER\n" + 
					"                        where CUSTOMER_ID = ?\n" + 
					"                          and PRODUCT_ID = ?\n" + 
					"                          and SIZEDEFINITION_ID = ?\n" + 
					"                          and FINISHINGMETHOD_ID = ?)");
				int index = 1;
				stmt.setDouble(index++, billedQty);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeID);
				stmt.setLong(index++, finMethID);
				stmt.setDate(index++, invoiceDate);
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeID);
				stmt.setLong(index, finMethID);
				rows = stmt.executeUpdate();
				stmt.close();
			}
			
			// WearerInventory
			if (subType == 33L
					|| subType == 36L
					|| subType == 35L
					|| subType == 34L
					|| subType == 39L
					|| subType == 1L) {
				if (relatedProduct == 0) {
					// The increment is the whole circulating inventory only when
					// processLossInSettlement is 2 and the subtype is neither 36 nor 39; every
					// other case binds one placeholder, so the parameter binding below must follow
					// the same branches.
					stmt = con.prepareStatement("update wearerinventory  " +
							"\tset returnedqty = returnedqty + "
							+ ( processLossInSettlement == 2 && subType != 36L && subType != 39L ? " CIRCINVENTORY " : " ? " )
							+ ", systemuser_id = ?, timestamp = ? "
							+ (subType != 36L ? " "
									: "")
							+ "  where exists (select 1\n"
							+ "          from uniqueitemfixedinfo, uniqueitemnonpool unp\n"
							+ "         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n"
							+ "         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n"
							+ "         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n"
							+ "        union\n" + "        select 1\n"
							+ "          from nonuniqueitem non\n"
							+ "         where non.losschargeinvoiceline_id = ?\n"
							+ "         and non.wearerinventory_id = wearerinventory.wearerinventory_id ) ");

					int i = 1;
					// The branches bind the increment placeholder exactly when the SQL above has
					// one: billedQty for 0, zero for 1, zero for subtypes 36 and 39 otherwise. Any
					// other combination binds nothing, because the SQL adds CIRCINVENTORY instead.
					if (processLossInSettlement == 0) {
						stmt.setDouble(i++, billedQty);
					} else if (processLossInSettlement == 1) {
						stmt.setDouble(i++, 0d);
					} else if (subType == 36L || subType == 39L) {
						stmt.setDouble(i++, 0d);
					}
					stmt.setLong(i++, getSysUserID());
					stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
					
					// The same invoice line ID is bound twice, once for the unique-item branch and
					// once for the non-unique-item branch of the union.
					stmt.setLong(i++, invoiceLineID);
					
					stmt.setLong(i++, invoiceLineID);

					rows = stmt.executeUpdate();
					stmt.close();
					i = 1;

					// Loss charge dates are stamped only inside the charge period and never for
					// subtypes 36 and 39, matching the condition that later decides whether IDs
					// are returned.
					if (weeksLossChargePeriod && (subType != 36L && subType != 39L)) {
						String updateUIF = "update uniqueitemfixedinfo" + "\n"
								+ "set systemuser_id = ?, timestamp = ? , "
								+ "losschargedate = ? "
								+ " where uniqueitemfixedinfo.losschargeinvoiceline_id = ?";
						stmt = con.prepareStatement(updateUIF);
						stmt.setLong(i++, getSysUserID());
						stmt.setTimestamp(i++,
								new Timestamp(System.currentTimeMillis()));
						stmt.setDate(i++, invoiceDate);
						stmt.setLong(i++, invoiceLineID);
						rows = stmt.executeUpdate();
						stmt.close();
					}

					/***************************************************************
					 * Additional check on negative quantities As well as setting
					 * the returned quantity to the circulating inventory
					 **************************************************************/
					stmt = con.prepareStatement("update wearerinventory  "
							+ "\tset returnedqty = circinventory "
							+ "\twhere returnedqty > circinventory and "
							+ "  exists (select 1\n"
							+ "          from uniqueitemfixedinfo, uniqueitemnonpool unp\n"
							+ "         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n"
							+ "         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n"
							+ "         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n"
							+ "        union\n"
							+ "        select 1\n"
							+ "          from nonuniqueitem non\n"
							+ "         where non.losschargeinvoiceline_id = ?\n"
							+ "         and non.wearerinventory_id = wearerinventory.wearerinventory_id) ");
					i = 1;
					stmt.setLong(i++, invoiceLineID);
					stmt.setLong(i++, invoiceLineID);
					rows = stmt.executeUpdate();
					stmt.close();

					stmt = con.prepareStatement("update wearerinventory  "
							+ "\tset returnedqty = 0 "
							+ "\twhere returnedqty < 0 and "
							+ "  exists (select 1\n"
							+ "          from uniqueitemfixedinfo, uniqueitemnonpool unp\n"
							+ "         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n"
							+ "         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n"
							+ "         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n"
							+ "        union\n"
							+ "        select 1\n"
							+ "          from nonuniqueitem non\n"
							+ "         where non.losschargeinvoiceline_id = ?\n"
							+ "         and non.wearerinventory_id = wearerinventory.wearerinventory_id)");
					i = 1;
					stmt.setLong(i++, invoiceLineID);
					stmt.setLong(i++, invoiceLineID);
					rows = stmt.executeUpdate();
					stmt.close();
					// Returns every wearer inventory ID of the employment for this product and
					// size, not only the rows just updated; otherwise the result stays null.
					if (processLossInSettlement > 0
							|| (weeksLossChargePeriod && (subType != 36L && subType != 39L))) {
						stmt = con.prepareStatement("select wi.wearerinventory_id " +
								"\tfrom weareremployment we, wearerinventory wi " + 
								"\twhere we.weareremployment_id = wi.weareremployment_id and " + 
								"\twe.weareremployment_id = ? and " + 
								"\twi.product_id = ? and " + 
								"\twi.sizedefinition_id = ? ");
						stmt.setLong(1, wearerEmploymentID);
						stmt.setLong(2, productID);
						stmt.setLong(3, sizeID);
						rs = stmt.executeQuery();
						wiLines = new ArrayList<Long>();
						while (rs.next()) {
							wiLines.add(rs.getLong(1));
						}
					}
				}
			}
			/***************************************************************
			 * related product
			 **************************************************************/
			if (relatedProduct == 2) {
				pdUnrelatedLoan.processUnrelatedLoan(customerID, productID,
						sizeID, billedQty, referenceNumber, "billedforlossqty",
						true);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wiLines;
	}

	/**
	 * Sets the 'amountPerCustomerTurnoverGroupAndBU' of invoiceLine on the correct type of object (InvoiceLineProduct, InvoiceLineVariaous,...)
	 * 
	 */
	@Override
	public void fillCustomerTurnoverGroupForInvoiceLine(final InvoiceLine invoiceline, final Customer customer, final Currency currency, final boolean isTaxDefinitionUS, final boolean shouldDetermineTurnoverGroupOnCustomerLevel) throws ServerArchipelException {
		
		// The US tax definition always uses the single current business unit and skips the
		// customer-level lookup.
		if(isTaxDefinitionUS) {
			computeAmountPerCustomerForTaxDefinitionUS(invoiceline);
			return;
		}
		if(shouldDetermineTurnoverGroupOnCustomerLevel){
			determineAmountPerCustomerTurnoverGroupAndBU(invoiceline, customer, currency);
		}
		// Runs after the customer-level lookup and fills the map only if that lookup left it null.
		computeAmountPerCustomerForTaxDefinitionEU(invoiceline);
	}

	/**
	 * Sets the amountPerCustomerGroup based on the invoiceline amount, per processing business unit of its activities
	 * @param invoiceline
	 */
	private void computeAmountPerCustomerForTaxDefinitionEU(InvoiceLine invoiceline) {
		// An existing map is kept. A missing processing business unit, or ID 0, falls back to the
		// session's current business unit.
		if (invoiceline.getAmountPerCustomerTurnoverGroupAndBU() == null && invoiceline.getTurnoverGroup() != null) {
			long buID = -1;
			if (invoiceline.getProcessingBusinessUnit() != null) {
				buID = invoiceline.getProcessingBusinessUnit().getID();
			}
			if (buID == -1 || buID == 0)
				buID = getSession().getCurrentBusinessUnit().getID();				

			Map<String, Double> map = new HashMap<String, Double>();
			List<InvoiceLineActivity> invoiceLineActivities = invoiceline.getAllInvoiceLineActivities();
			if (invoiceLineActivities != null && !invoiceLineActivities.isEmpty()) {
				for (Iterator<InvoiceLineActivity> it = invoiceLineActivities.iterator(); it.hasNext();) {
					InvoiceLineActivity ilA = it.next();
					buID = ilA.getProcessingBusinessUnit().getID();
					// Keys are "turnoverGroupID||businessUnitID"; amounts of activities in the
					// same unit are summed, e.g. 10.0 and 5.5 in unit 4 of group 7 give "7||4" =
					// 15.5.
					if (map.get(invoiceline.getTurnoverGroup().getID() + "||" + buID) != null) {
						map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, ilA.getAmount() + map.get(invoiceline.getTurnoverGroup().getID() + "||" + buID));
					} else {
						map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, ilA.getAmount());
					}
				}
			} else {
				// Without activities the whole line amount goes to the single business unit chosen
				// above.
				map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, invoiceline.getAmount());
			}
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU(map);
		}
	}

	/**
	 * Sets the 'amountPerCustomerTurnoverGroupAndBU' based on the customer turnover group found for the invoice line type
	 * @param invoiceline
	 * @param customer
	 * @param currency
	 * @throws ServerArchipelException
	 */
	private void determineAmountPerCustomerTurnoverGroupAndBU(InvoiceLine invoiceline, Customer customer, Currency currency) throws ServerArchipelException {

		// The cast to int assumes type IDs fit in an int. Cases 2, 5, 7 and 8, and type 1 when it
		// falls through, require an InvoiceLineProduct.
		switch ((int) invoiceline.getInvoiceLineType().getID()) {

		case 1:
			// Type 1 lines with a next period start date and subtype 8, 4 or 0 get no
			// customer-level map; the EU computation then fills it.
			if (invoiceline.getInvoiceHeader().getNextPeriodStartDate() != null
					&& (invoiceline.getInvoiceLineSubType() == 8L
							|| invoiceline.getInvoiceLineSubType() == 4L || invoiceline
							.getInvoiceLineSubType() == 0L)) {
				invoiceline.setAmountPerCustomerTurnoverGroupAndBU(null);
				break;
			}
			// otherwise handled like a product line
		case 2:
		case 5:
		case 7:
		case 8:
			if (((InvoiceLineProduct) invoiceline).getProduct() != null)
				invoiceline.setAmountPerCustomerTurnoverGroupAndBU(pdCustomerProductTogDef.getCustomerProductTogForInvoiceLine(customer.getID(),
							((InvoiceLineProduct) invoiceline).getProduct().isModel() ? ((InvoiceLineProduct) invoiceline).getProduct().getParentProduct().getID()
								: ((InvoiceLineProduct) invoiceline).getProduct().getID(), currency.getInvoiceAmountDecimals(), invoiceline));
			break;
		case 3:
		case 4:
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU(pdCustomerWeighingCategTogDef.getCustomerProductTogForInvoiceLine(customer.getID(),
							((InvoiceLineProduct) invoiceline).getWeighingCategory().getID(), invoiceline.getAmount(), currency.getInvoiceAmountDecimals(),
						invoiceline.getAllInvoiceLineActivities()));
			break;
		case 6:
		case 10:
		case 11:
		case 12:
		case 17:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU(pdCustomerInvLineTypeTogDef.getCustomerProductTogForInvoiceLine(customer.getID(), invoiceline, currency.getInvoiceAmountDecimals()));
			break;
		case 16:
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU( pdCustomerSpecialChargeTogDef.getCustomerProductTogForInvoiceLine(customer.getID(), invoiceline.getCode(), invoiceline.getAmount(), currency.getInvoiceAmountDecimals(),invoiceline.getAllInvoiceLineActivities()));
			break;
		default:
			// Unlisted types clear the map so the EU computation builds it from the line itself.
			invoiceline.setAmountPerCustomerTurnoverGroupAndBU(null);
		}
	}

	/**
	 * Sets the amountPerCustomerGroup based on the invoiceline amount only, for the current business unit.
	 */
	private void computeAmountPerCustomerForTaxDefinitionUS(InvoiceLine invoiceline) {
		Map<String, Double> map = new HashMap<String, Double>();
		// Requires a non-null turnover group; any existing map is replaced.
		map.put(invoiceline.getTurnoverGroup().getID() + "||" + getSession().getCurrentBusinessUnit().getID(), invoiceline.getAmount());

		invoiceline.setAmountPerCustomerTurnoverGroupAndBU(map);
	}
}
