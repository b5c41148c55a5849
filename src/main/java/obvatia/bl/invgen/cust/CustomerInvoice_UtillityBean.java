package obvatia.bl.invgen.cust;

import java.sql.Date;

import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.util.ABSDateUtils;

/** Preparations a customer invoice shares with every line generator: the rent period and the skip flags. */
@Service
public class CustomerInvoice_UtillityBean {

	/** number of days of the period after the invoice date that rent is checked for */
	public static final int NEXT_PERIOD_DAYS = 7;

	/**
	 * Sets the period rent is checked for (prices in the future): the week that follows the invoice
	 * date. Without a start date the invoice period starts on the invoice date.
	 */
	public void setGarmentRentStop(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, AbstractInvoiceGenerator<?> parentInvoiceGenerator) {
		Date invoiceDate = invoiceHeader.getInvoiceDate();
		// A start date that is already set is kept. Only a missing one is filled in.
		if (invoiceHeader.getStartDate() == null) {
			invoiceHeader.setStartDate(invoiceDate);
		}
		// The next period starts the day after the invoice date and runs NEXT_PERIOD_DAYS days,
		// both ends included. An invoice on day 10 gives days 11 to 17.
		Date nextStart = ABSDateUtils.getDatePlusDays(invoiceDate, 1);
		invoiceHeader.setNextPeriodStartDate(nextStart);
		invoiceHeader.setNextPeriodEndDate(ABSDateUtils.getDatePlusDays(nextStart, NEXT_PERIOD_DAYS - 1));
		if (parentInvoiceGenerator != null) {
			parentInvoiceGenerator.writeDebugMessage(5, "Rent period " + invoiceHeader.getNextPeriodStartDate() + " - "
					+ invoiceHeader.getNextPeriodEndDate());
		}
	}

	/**
	 * Sets which handling charge lines are left to a later invoice (DIRECTINVHANDLINGCHARGES, with US
	 * delivery days only): 1 skips the lines of garments, resp. linen, when they are not billed on
	 * the invoice date, 2 skips them unless the customer is billed on that day at all.
	 */
	public void defineSkipVariables(InvoiceParametersForCustomerDTO parameters, InvoiceEntities invoiceEntities,
			InvoiceSettingAndModulesReader settings, Date invoiceDate) {
		Customer customer = parameters.getCustomer();
		// Without US delivery days, or with a DIRECTINVHANDLINGCHARGES value other than 1 or 2,
		// nothing is skipped. All five flags are written on every call, so no flag carries over
		// from an earlier call.
		boolean skipGarm = false;
		boolean skipLinen = false;
		if (settings.isDeliveryDaysUS()) {
			boolean billedGarm = customer.isBilledGarmOnDate(invoiceDate);
			boolean billedLinen = customer.isBilledLinenOnDate(invoiceDate);
			if (settings.getDirectInvoiceHandlingCharges() == 1) {
				skipGarm = !billedGarm;
				skipLinen = !billedLinen;
			} else if (settings.getDirectInvoiceHandlingCharges() == 2) {
				// Setting 2 skips garments and linen together, and only when the customer is
				// billed for neither on the invoice date.
				skipGarm = !billedGarm && !billedLinen;
				skipLinen = skipGarm;
			}
		}
		invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm(skipGarm);
		invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen(skipLinen);
		// issue, emblem and restocking charges concern garments
		invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipGarm);
		invoiceEntities.setSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipGarm);
		invoiceEntities.setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipGarm);
	}
}
