package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.FormLayoutStatement;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for route stops that are checked or invoiced by direct invoicing. Each query's select
 * list and the reader that walks it by column index must stay in the same order.
 */
@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Builds the stop and customer query for direct invoicing. sortAsc applies only to the final
	 * key CUSTOMERNUMBER, so STOPNUMBER always sorts ascending. Columns and placeholders that
	 * depend on a flag must match what the reader and the caller expect for the same flag values.
	 * The first placeholder is the invoice business unit in the activities subquery, then any
	 * placeholders from the sales note fragment, then ROUTECONTROL_ID and INVOICEFREQUENCY_ID,
	 * then any from the trailing activities or sales note condition. Bind them in that textual
	 * order. The activities subquery yields 1 or null because of rownum < 2, never a count.
	 */
	private String getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement(boolean sortAsc, boolean hasTradeModule) {
		return //
				"select STOP.STATUS, "
						+ "       STOP.CUSTOMER_LINK_ID, "
						+ "       STOP.STOP_ID, "
						+ "       STOP.ROUTESTOP_ID, "
						+ "       STOP.STOPNUMBER, "
						+ "       CUST.CUSTOMERNUMBER, "
						+ "       CUST.NAME, "
						+ "       CUST.GARMENTRENTSPECIFICATION, "
						+ "       CUST.TAXABLE, "
						+ "       CUST.CURRENCY_ID, "
						+ "       CUST.PAYMENTMETHOD, "
						+ "       CUST.INVOICECOPIES, "
						+ "       CUST.MINIMUMINVOICEAMOUNT, "
						+ "       CUST.VISITADDRESS_ID, "
						+ "       ADDRESS.STREET, "
						+ "       ADDRESS.STREET2, "
						+ "       ADDRESS.ZIPCODE, "
						+ "       ADDRESS.CITY, "
						+ "       ADDRESS.STATE, "
						+ "       ADDRESS.COUNTY, "
						+ "       CUST.DEBTOR_ID, "
						+ "       DEBTOR.CUSTOMERNUMBER, "
						+ "       DEBTOR.NAME, "
						+ "       CUST.DIRECTINVSALESNOTES, "
						+ "       CUST.DIRECTINVSALESNOTESTYPE, "
						+ "       CUST.STATES_ID, "
						+ "       CUST.CITYTAXAUTHORITY_ID, "
						+ "       CUST.COUNTYTAXAUTHORITY_ID, "
						+ "       CUST.LANGUAGE_ID, "
						+ "       CUST.COUNTRY_ID, "
						+ "       CUST.CASHDELAYCHARGE, "
						+ "       CURRENCY.CODE, "
						+ "       CURRENCY.INVOICEAMOUNTDECIMALS, "
						+ "       ROUTESTOP.STOPTYPE, "
						+ "       CUST.CHARGERESIDUALVALUE, "
						+ "       CUST.GARMENTINSURANCE, "
						+ "       CUST.EMBLEMSPECIFICATION, "
						+ "       CUST.DAYSNOPREPCHARGE, "
						+ "       CUST.DATEACTIVE, "
						+ "       CUST.DATEINACTIVE, "
						+ "       CUST.LEGALNAME, "
						+ "       DEBTOR.LEGALNAME, "
						+ "       CBI.FINANCECHARGEPUTON, "
						+ "       CBI.FINANCECHARGEDAYS, "
						+ "       CBI.STATEMENTFREQUENCY_ID, "
						+ "       CBI.STATEMENTCUTOFFDATE, "
						+ "       CBI.SENDSTATEMENT, "
						+ "       PT.PAYMENTTERMS_ID, "
						+ "       PT.NETPAYMENTDAYS, "
						+ "       PT.DISCOUNTDAYS, "
						+ "       CBI.CREDITSQUEEZEPERC, "
						+ "       CUST.INSURANCEPRICETYPE, "
						+ "       CUST.CHARGEREPAIRS, "
						+ "       CUST.DIRECTINVSALESNOTES, "
						+ "       CUST.CHARGELOSSCHARGE, "
						+ "       CUST.SPLITINVOICES, "
						+ "       DEBTOR.INVOICEADDRESS_ID, "
						+ "       ADDRESS1.STREET, "
						+ "       ADDRESS1.STREET2, "
						+ "       ADDRESS1.ZIPCODE, "
						+ "       ADDRESS1.CITY, "
						+ "       ADDRESS1.STATE, "
						+ "       ADDRESS1.COUNTY, "
						+ "       CURRENCY.DECIMALS, "
						+ "       CUST.INVOICEFREQUENCY_ID, "
						+ "       CUST.LANGUAGE_ID, "
						+ "       CUST.CONTRACTUSAGE, "
						+ "       CUST.CHARGEREPAIRCOG, "
						+ "       CUST.VARIABLESERVICES, "
						+ "       CUST.DEFAULTBUSINESSUNIT_ID, "
						+ "       DEBTOR.EMAIL, "
						+ "       CUST.INSURANCESTARTDATE, "
						+ "       CUST.INVWEARERBREAKDOWN, "
						+ "       CUST.DEPRECIATIONLOSSCHARGE, "
						+ "       CUST.CHARGELOSSFORPOOLITEMS, "
						+ "       CUST.CHAIN_ID, "
						+ "       CUST.MASTERACCOUNT_ID, "
						+ "       CBP.CUSTOMER_ID, "
						+ "       CUST.CUSTOMGARMENTCHARGE, "
						+ "       CBI.SPECSTATEMENTHANDLINGPRICE, "
						+ "       CBI.STATEMENTLAYOUT_ID, "
						+ "       FLS.FORMLAYOUT_ID, "
						+ "       FLS.CHARGESTATEMENTHANDLING, "
						+ "       CEI.SPECIALSIZECHARGE, " //
						+ (hasMerchandiseBuyOutCharge() ? " CEI.MERCHANDISEBUYOUTCHARGE," : "")
						+ "       CEI.CHARGEEXCHANGECHARGE, "
						+ "       (select 1 from CUSTOMERACTIVITIES "
						+ "         where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID "
						+ "           and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?"
						+ "\t\t\t\t    and rownum < 2) "
						+ (hasTradeModule ? stmtGetCustomersWithSalesNote() + ", " : ", ")
						+ "       CG.NONGARMENTCHARGELOSSCHARGE, "
						+ "       CG.NONGARMENTCHARGERESIDUALVALUE  "
						+ "from STOP "
						+ "   left outer join ROUTESTOP "
						+ "     on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID "
						+ " join CUSTOMER CUST "
						+ "     on STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID "
						+ "   join ADDRESS "
						+ "     on CUST.VISITADDRESS_ID = ADDRESS.ADDRESS_ID "
						+ "   join CUSTOMER DEBTOR "
						+ "     on CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID "
						+ "   join ADDRESS ADDRESS1 "
						+ "     on DEBTOR.INVOICEADDRESS_ID = ADDRESS1.ADDRESS_ID "
						+ "   join CURRENCY "
						+ "     on CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID "
						+ "   join CUSTOMERBILLINGINFO CBI "
						+ "     on CUST.DEBTOR_ID = CBI.CUSTOMER_ID "
						+ "   join PAYMENTTERMS PT "
						+ "     on CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID "
						+ "   left outer join FORMLAYOUTSTATEMENT FLS "
						+ "     on CBI.STATEMENTLAYOUT_ID = FLS.FORMLAYOUT_ID  "
						+ "   left outer join CUSTOMERBUDGETPROTECTION CBP "
						+ "     on CUST.CUSTOMER_ID = CBP.CUSTOMER_ID  "
						+ "   left outer join CUSTOMEREXTRAINFO CEI "
						+ "     on CUST.CUSTOMER_ID = CEI.CUSTOMER_ID  "
						+ "   left outer join CUSTOMERGENERAL CG "
						+ "     on CUST.CUSTOMER_ID = CG.CUSTOMER_ID  "
						+ " where STOP.ROUTECONTROL_ID = ? "
						+ "   and CUST.INVOICEFREQUENCY_ID = ? "
						+ "   and CUST.ACTIVE = 'Y' "
						+ (!hasTradeModule ?
								" and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID ) " :
								stmtGetCustomersWithActivitiesOrWithSalesNote())
						+ " order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER "
						+ (sortAsc ? "ASC" : "DESC");
	}

	/**
	 * Maps one row of the direct invoicing query into a RouteStop. stopID and customerID are
	 * passed in because the caller has already read them from columns 3 and 2. Every read advances
	 * idx by exactly one column, so adding, removing or reordering a selected column means
	 * changing this method in step.
	 */
	private RouteStop extractRouteStopFromResultSet(ResultSet rs, long stopID, RouteControl routeControl, long customerID,
			boolean hasTradeModule) throws SQLException, ServerArchipelException {

		// Columns 1 to 3 are STATUS, CUSTOMER_LINK_ID and STOP_ID, so the reader starts at
		// ROUTESTOP_ID. STATUS is read separately, by its fixed index 1.
		int idx = 4;
		RouteStop routeStop = new RouteStop(rs.getLong(idx++));
		routeStop.setSystemUserID(stopID);
		routeStop.setStopID(stopID);
		routeStop.setStopStatus(rs.getLong(1));
		routeStop.setRoute(routeControl.getRoute());
		routeStop.setStopNumber(rs.getInt(idx++));

		// Get the customer
		routeStop.setCustomer(new Customer(customerID));
		routeStop.getCustomer().setNumber(rs.getLong(idx++));
		routeStop.getCustomer().setName(rs.getString(idx++));
		routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
		// Flag columns hold 'Y' for true. Any other value, including null, becomes false.
		routeStop.getCustomer().setTaxable("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
		routeStop.getCustomer().setPaymentMethod(rs.getInt(idx++));
		routeStop.getCustomer().setInvoiceCopies(rs.getInt(idx++));
		routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
		routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
		routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setStreet2(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setCounty(rs.getString(idx++));

		// Get the debtor
		routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
		routeStop.getCustomer().getDebtor().setName(rs.getString(idx++));
		// Initiate the billing info
		routeStop.getCustomer().getDebtor().setCustomerBillingInfo(
				new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));

		routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setDirectInvSalesNotesType(rs.getInt(idx++));

		// getLong returns 0 for SQL null, so wasNull is the only way to tell a missing link from
		// id 0. A missing link is stored as null rather than as an object with id 0.
		long statesID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setStates(null);
		} else {
			routeStop.getCustomer().setStates(new States(statesID));
		}

		// CITYTAXAUTHORITY_ID
		long cityTaxID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setCityTaxAuthority(null);
		} else {
			routeStop.getCustomer().setCityTaxAuthority(new CityCounty(cityTaxID));
		}

		// COUNTYTAXAUTHORITY_ID
		long countyTaxID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setCountyTaxAuthority(null);
		} else {
			routeStop.getCustomer().setCountyTaxAuthority(new CityCounty(countyTaxID));
		}

		// LANGUAGE_ID is selected twice. The second read overwrites this value with the same id,
		// but both columns must still be consumed to keep idx aligned.
		routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
		routeStop.getCustomer().setCountry(new Country(rs.getLong(idx++)));

		routeStop.getCustomer().setCashDelayCharge("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().getCurrency().setCode(rs.getString(idx++));
		routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
		routeStop.setStopType(rs.getInt(idx++));
		routeStop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setGarmentInsurance(rs.getInt(idx++));
		routeStop.getCustomer().setEmblemSpecification(rs.getInt(idx++));
		routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
		routeStop.getCustomer().setDateActive(rs.getDate(idx++));
		routeStop.getCustomer().setDateInactive(rs.getDate(idx++));

		routeStop.getCustomer().setLegalName(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().setLegalName(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setSendStatement(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
		routeStop.getCustomer().setInsurancePriceType(rs.getInt(idx++));
		routeStop.getCustomer().setChargeRepairs(rs.getInt(idx++));
		// DIRECTINVSALESNOTES is selected a second time here. The reread must stay so that the
		// later columns line up.
		routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setSplitInvoices(rs.getInt(idx++));

		routeStop.getCustomer().getDebtor().setInvoiceAddress(new Address(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet2(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setCity(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setState(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setCounty(rs.getString(idx++));
		routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
		routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
		routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
		routeStop.getCustomer().setContractUsage(rs.getInt(idx++));
		routeStop.getCustomer().setChargeRepairCog(rs.getInt(idx++));
		routeStop.getCustomer().setVariableServices(rs.getInt(idx++));
		routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().setEMail(rs.getString(idx++));

		// Insurance Start Date
		routeStop.getCustomer().setInsuranceStartDate(rs.getDate(idx++));

		// Invoice Wearer Breakdown
		routeStop.getCustomer().setInvWearerBreakdown(rs.getInt(idx++));

		// Depreciation Loss Charge
		routeStop.getCustomer().setDepreciationLossCharge("Y".equals(rs.getString(idx++)));

		// Charge loss for pool items
		routeStop.getCustomer().setChargeLossForPoolItems(rs.getInt(idx++));

		// Chain
		long chainID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setChain(null);
		} else {
			routeStop.getCustomer().setChain(new Chain(chainID));
		}

		// Master Account
		routeStop.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(idx++)));

		// Budget Protection
		long cbpID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setCustomerBudgetProtection(null);
		} else {
			routeStop.getCustomer().setCustomerBudgetProtection(new CustomerBudgetProtection(cbpID));
		}

		// CustomGarmentCharge
		routeStop.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(idx++)));

		// The billing info was created earlier for the debtor. It is fetched once here so the
		// statement layout reads use the same instance.
		CustomerBillingInfo cbi = routeStop.getCustomer().getDebtor().getCustomerBillingInfo();
		cbi.setSpecStatementHandlingPrice("Y".equals(rs.getString(idx++)));

		// Statement Layout
		long formLayoutID = rs.getLong(idx++);
		// CBI.STATEMENTLAYOUT_ID is null, so the two FLS columns that follow, FORMLAYOUT_ID and
		// CHARGESTATEMENTHANDLING, are skipped without being read.
		if (rs.wasNull()) {
			cbi.setStatementLayout(null);
			idx += 2;
		} else {
			cbi.setStatementLayout(new FormLayout(formLayoutID));

			// Statement Layout Statement
			long formLayoutStatementID = rs.getLong(idx++);
			// FLS is an outer join, so a layout can have no statement row. In that case its
			// handling flag column is skipped.
			if (!rs.wasNull()) {
				cbi.getStatementLayout().setFormLayoutStatement(new FormLayoutStatement(formLayoutStatementID));
				cbi.getStatementLayout().getFormLayoutStatement().setChargeStatementHandling("Y".equals(rs.getString(idx++)));
			} else {
				idx++;
			}
		}

		// Extra Info
		routeStop.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(routeStop.getCustomer().getID()));
		routeStop.getCustomer().getCustomerExtraInfo().setSpecialSizeCharge("Y".equals(rs.getString(idx++)));

		// Merchandise Buyout Charge
		if (hasMerchandiseBuyOutCharge()) {
			routeStop.getCustomer().getCustomerExtraInfo().setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx++)));
		}

		// Charge Exchange Charge
		routeStop.getCustomer().getCustomerExtraInfo().setChargeExchangeCharge("Y".equals(rs.getString(idx++)));

		// Invoice Business Unit
		// Whether the target BU has customer activities
		boolean hasCustomerActivities = rs.getInt(idx++) > 0;
		// The sales note column is present only when the trade module fragment was included in the
		// query. Pass the same hasTradeModule value that built the SQL.
		boolean hasSalesNotes = false;
		if (hasTradeModule) {
			// Check if any of other BU's has sales notes for this customer which have to be sent to the current BU
			hasSalesNotes = rs.getInt(idx++) > 0;
		}

		// Whether this BU invoices the customer
		routeStop.setInvoiceBuThisBu(hasTradeModule ? (hasCustomerActivities || hasSalesNotes) : hasCustomerActivities);

		// Customer General
		routeStop.getCustomer().setCustomerGeneral(new CustomerGeneral(routeStop.getCustomer().getID()));
		// These two CG columns must stay the last ones in the select list. CG is an outer join, so
		// a missing row reads as false.
		routeStop.getCustomer().getCustomerGeneral().setNonGarmentChargeLossCharge("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().getCustomerGeneral().setNonGarmentChargeResidualValue("Y".equals(rs.getString(idx++)));
		return routeStop;
	}

	/**
	 * Lists every stop on the route for the given invoice frequency. It does not filter on active
	 * customers or activities, and marks whether the invoicing business unit handles each stop and
	 * whether an invoice is already linked to it. On any error it returns the stops read so far
	 * instead of throwing.
	 */
	@Override
	public List<RouteStop> getRouteStopsForChecksInInvoiceDirectUS(RouteControl routeControl, Date invoiceDate,
			BusinessUnit invoiceBU, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteStop> al = new ArrayList<>();
		// Read once so the SQL text, the bound parameters and the column reads all follow the same
		// module state.
		boolean hasTradeModule = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);

		try {
			String sqlStatement = "select STOP.ROUTESTOP_ID, "
					+ "       STOP.STOP_ID, "
					+ "       STOP.CUSTOMER_LINK_ID, "
					+ "       (select count(1) " // check if the invoicing business unit has activities for this customer
					+ "          from CUSTOMERACTIVITIES "
					+ "         where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID "
					+ "           and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?) "
					+ (hasTradeModule ? stmtGetCustomersWithSalesNote() : "")
					+ "   ,(select count(1)" // check if there is already an invoice for this stop
					+ "          from INVOICEHEADER A"
					+ "         where A.DOCUMENTTYPE = ? "
					+ "           and A.INVOICETYPE in (?, ?, ?)"
					+ "           and A.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID"
					+ "           and A.STOP_ID = STOP.STOP_ID) as HASINVOICELINKEDTOSTOP "
					+ " from STOP "
					+ "   join CUSTOMER CUST "
					+ "     on STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID "
					+ " where STOP.ROUTECONTROL_ID = ? "
					+ "   and CUST.INVOICEFREQUENCY_ID = ? "
					+ " order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

			// Placeholders in order: invoice business unit, the trade-only sales note parameters,
			// document type, three invoice types, route control, invoice frequency.
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, invoiceBU.getID());

			// Stays 0 when the trade module is absent, because no sales note parameters are bound
			// then.
			long statusID = 0L;
			if (hasTradeModule) {
				// parameters of the sales note subquery
				statusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
				// Four values bound in the order the sales note subquery expects them. Changing
				// that fragment's placeholders means changing these binds.
				stmt.setInt(idx++, 11);
				stmt.setLong(idx++, statusID);
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				stmt.setInt(idx++, 0);
			}
			// document type and invoice types of the linked invoice check
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 4);

			stmt.setLong (idx++, routeControl.getID());
			stmt.setLong (idx++, invoiceFrequency.getID());

			rs = stmt.executeQuery();

			// Iterate direct invoicing stops
			while (rs.next()) {
				// Get the stop
				idx = 1;
				// idx restarts for each row. The column order here is ROUTESTOP_ID, STOP_ID,
				// CUSTOMER_LINK_ID, activity count, the optional sales note column, then
				// HASINVOICELINKEDTOSTOP.
				RouteStop routeStop = new RouteStop(rs.getLong(idx++));
				routeStop.setStopID(rs.getLong(idx++));

				// Get the customer
				routeStop.setCustomer(new Customer(rs.getLong(idx++)));

				// Whether the target BU has customer activities
				boolean hasCustomerActivities = rs.getInt(idx++) > 0;
				boolean hasSalesNotes = false;
				if (hasTradeModule) {
					// Check if any of other BU's has sales notes for this customer which have to be sent to the current BU
					hasSalesNotes = rs.getInt(idx++) > 0;
				}

				// A count above zero, for example 2 matching invoices, only marks the stop as
				// linked. The count itself is not kept.
				routeStop.setInvoiceLinkedToStop(rs.getInt(idx++) > 0);

				// Add customer/BU combination
				routeStop.setInvoiceBuThisBu(hasTradeModule ?
						(hasCustomerActivities || hasSalesNotes) : hasCustomerActivities);
				al.add(routeStop);
			}
		} catch(Exception ex) {
			// The error is handled here rather than rethrown, so a caller cannot tell a partial
			// list from a complete one.
			ExceptionHandlerServer.handle(ex);
			// on error return the stops read so far
			return al;
		} finally  {
			// always close rs and stmt in this case there is no commit or rollback
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Evaluated on every call. The query builder and the row reader each call it, so the module
	 * setting must not change between building the SQL and reading its rows.
	 */
	private boolean hasMerchandiseBuyOutCharge() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}
}
