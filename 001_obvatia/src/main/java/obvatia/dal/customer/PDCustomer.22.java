package obvatia.dal.customer;

import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customers: database loaders for invoice-related
 * customer data and for currency and billing lookups.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	/**
	 * Loads the customer info needed for invoicing that customer in one query.
	 */
	@Override
	public void loadCustomerInfoForInvoice(Customer cust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
                    "select 1, 1, 1,  " + // placeholder columns, so that the data starts at index 4
                    "CUST.PAYMENTMETHOD, " + 
                    "CUST.DATEACTIVE, " + 
                    "CUST.DATEINACTIVE, " + 
                    "CUST.INVOICEFREQUENCY_ID, " + 
                    "CUST.CURRENCY_ID, " + 
                    "CURRENCY.INVOICEAMOUNTDECIMALS, " + 
                    "CUST.DEBTOR_ID, " + 
                    "DEBT.CUSTOMERNUMBER, " + 
                    "DEBT.NAME, " + 
                    "CBI.CUSTOMER_ID, " + 
                    "CBI.CREDITLIMIT, " + 
                    "DEBT.INVOICEADDRESS_ID, " + 
                    "CUST.STATES_ID, " + 
                    "CUST.CITYTAXAUTHORITY_ID, " + 
                    "CUST.COUNTYTAXAUTHORITY_ID, " + 
                    "CUST.LANGUAGE_ID, " + 
                    "CUST.MINIMUMINVOICEAMOUNT, " + // 20
                    "CUST.TAXABLE, " + 
                    "CUST.COUNTRY_ID, " + 
                    "CUST.VISITADDRESS_ID, " + 
                    "CUST.PAYMENTMETHOD, " + 
                    "CURRENCY.DECIMALS, " + 
                    "CUST.LEGALNAME, " + 
                    "DEBT.LEGALNAME, " + 
                    "CUST.INVOICEADDRESS_ID, " + 
                    "CUST.EXTRANAME1, " + // 29
                    "CUST.EXTRANAME2, " + 
                    "DEBT.EXTRANAME1, " + 
                    "DEBT.EXTRANAME2, " + 
                    "CBI.CONSOLIDATEDINVOICE, " + 
                    "CBI.CREDITSQUEEZEPERC, " + 
                    "CBI.PAYMENTTERMS_ID, " + // 35
                    "CUST.PASSERBYCUSTOMER, " + 
                    "CUST.INVOICECOPIES, " + 
                    "CUST.ACTIVE, " + 
                    "CC.CLUSTER_ID," + 
                    "CUST.WEEKLYMININVAMOUNT, " + // 40
                    "CUST.GARMENTINSURANCE, " + 
                    "CUST.RENTPERIOD, " + 
                    "CUST.PAYMENTTYPE, " + 
                    "CUST.DEFAULTBUSINESSUNIT_ID, " + 
                    "CUST.REMARK ,  " + 
                    "BU.CODE, " + 
                    "BU.DESCRIPTION, " + 
                    "ST.SERVICETEAM_ID,  "  + 
                    "ST.CODE , " +
                    "ST.DESCRIPTION,   " +
                    "CUST.SPLITINVOICES, " + 
                    "DEBT.COUNTRY_ID , " + 
                    "(select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID), " +
                    "DEBT.CURRENCY_ID, " +
                    "CBI.PAYBYCUSTOMER_LINK_ID, " + 
                    "CUST.CHARGELOSSCHARGE, " + 
                    "CBI.PAYMENTTERMS_ID, " + 
                    "CBI.STATEMENTCUTOFFDATE, " + 
                    "CBI.STATEMENTFREQUENCY_ID, " + 
                    "(select PT.NETPAYMENTDAYS from PAYMENTTERMS PT where CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID)," + 
                    "(select PT.PAYMENTDISCOUNT from PAYMENTTERMS PT where CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID), " + 
                    "CCDEBT.CLUSTER_ID, " + 
                    "DEBT.PAYMENTMETHOD, " + 
                    "DEBT.PAYMENTTYPE, " + 
                    "CBI.GENERATEPAYMENT, " + 
                    "CBI.PROFILENUMBER ," + 
                    "(select min(CCOM.DESCRIPTION) " + 
                    "from CUSTOMERBILLINGCOMMENT CCOM " + 
                    "where  CCOM.CUSTOMER_ID =\n " +
                    "                                                CUST.CUSTOMER_ID and CCOM.TYPE = ?),\n" + 
                    "CONTPERS.CUSTOMER_ID, " + 
                    "CONTPERS.NAME, " + 
                    "CONTPERS.EMAIL, " + 
                    "CONTPERS.PHONE , " + 
                    "DEBT.EMAIL, " + 
                    "CBI.SENDDIRECTINVOICEBYEMAIL, " + 
                    // the debtor's contract usage is read for the customer and for the debtor
                    "DEBT.CONTRACTUSAGE," + 
                    "DEBT.CONTRACTUSAGE, " + 
                    "CUST.POREQUIRED, " + 
                    "CUST.SUBCONTRACTOR, " + 
                    "CUST.INVOICECURRENCY_ID " + 
                    (this.hasInvoiceCurrency() ? 
                    ", (SELECT C.DEFAULTCURRENCY_ID FROM PLANT P, BUSINESSUNIT BU, COUNTRY C WHERE C.COUNTRY_ID=P.COUNTRY_ID AND P.PLANT_ID=BU.PLANT_ID AND BU.BUSINESSUNIT_ID = CUST.DEFAULTINVOICEBUSINESSUNIT_ID) " : 
                    ", 1 " ) +
                    ", CURRENCY.ROUNDINGMETHOD, CBI.EMAILCONSOLIDATEDINVOICE  " + 
                "from CUSTOMER CUST  " + 
                "left outer join (CUSTOMERSPERCLUSTER CPC " + 
                                   "left outer join CUSTOMERCLUSTER CC " + 
                                   "on CC.CLUSTER_ID = CPC.CLUSTER_ID) " + 
                       "on CPC.CUSTOMER_ID = CUST.CUSTOMER_ID " + 
                "left outer join CONTACTPERSON CONTPERS " + 
                       "on CONTPERS.CUSTOMER_ID = CUST.CUSTOMER_ID and " + 
                (cust.isCustomerUsedForStatementGeneration() ? " ( CONTPERS.STATEMENTCONTACTPERSON = 'Y' " + 
                                                 "or CONTPERS.INVOICECONTACTPERSON = 'Y' ) " : "CONTPERS.INVOICECONTACTPERSON = 'Y' \n") + 
                " left outer join  SERVICETEAM ST  " +
                    "on ST.SERVICETEAM_ID = CUST.SERVICETEAM_ID   , " + 
                "CUSTOMERBILLINGINFO CBI, " + 
                "CUSTOMER DEBT " + 
                  "left outer join (CUSTOMERSPERCLUSTER CPCDEBT " + 
                                   "left outer join CUSTOMERCLUSTER CCDEBt " + 
                                   "on CCDEBT.CLUSTER_ID = CPCDEBT.CLUSTER_ID) " + 
                        "on CPCDEBT.CUSTOMER_ID = DEBT.CUSTOMER_ID, " + 
                " CURRENCY , " + 
                " BUSINESSUNIT BU " + 
                "where " + 
                "CUST.DEBTOR_ID = DEBT.CUSTOMER_ID and " + 
                "CUST.DEBTOR_ID = CBI.CUSTOMER_ID and " + 
                "CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and " + 
                "CUST.CUSTOMER_ID = ?  AND " + 
                "BU.BUSINESSUNIT_ID = CUST.DEFAULTBUSINESSUNIT_ID  " + 
                "order by CONTPERS.STATEMENTCONTACTPERSON desc ";
			stmt = con.prepareStatement(sqlStatement);
			// billing comment type
			stmt.setInt(1, 2);
			// A customer with several matching contact persons gives several rows. Only the first
			// is read, and ordering by STATEMENTCONTACTPERSON desc puts a statement contact first.
			stmt.setLong(2, cust.getID());
			rs = stmt.executeQuery();
			// No row means no customer with this id, no matching debtor, billing info row,
			// currency or default business unit. The customer is then left unchanged and no error
			// is raised.
			if (!rs.next()) {
				return;
			}
			cust.setPaymentMethod(rs.getInt(4));
			cust.setDateActive(rs.getDate(5));
			cust.setDateInactive(rs.getDate(6));
			cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(7)));
			// The frequency number is taken from the frequency id itself.
			cust.getInvoiceFrequency().setInvoiceFrequencyNumber((int) cust.getInvoiceFrequency().getID());			
			cust.setCurrency(new Currency(rs.getLong(8)));
			cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));
			// Column 25 is CURRENCY.DECIMALS, read here next to the other currency fields.
			cust.getCurrency().setDecimals(rs.getInt(25));
			cust.setDebtor(new Debtor(rs.getLong(10)));
			cust.getDebtor().setNumber(rs.getLong(11));
			cust.getDebtor().setName(rs.getString(12));
			// CBI.CUSTOMER_ID is null-checked, but the inner join on CBI means a row here always
			// has it set.
			long cbiID = rs.getLong(13);
			if (!rs.wasNull()) {
		    	cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(cbiID));
	    		cust.getDebtor().getCustomerBillingInfo().setCreditLimit(rs.getDouble(14));
	    		cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice("Y".equals(rs.getString(33)));
				cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(34));
			} 
			else cust.getDebtor().setCustomerBillingInfo(null);
			long id = rs.getLong(15);
			if (rs.wasNull()) cust.getDebtor().setInvoiceAddress(null);
			else cust.getDebtor().setInvoiceAddress(new Address(id));
			id = rs.getLong(16);
			if (rs.wasNull()) cust.setStates(null);
			else cust.setStates(new States(id));
			id = rs.getLong(17);
			if (rs.wasNull()) cust.setCityTaxAuthority(null);
			else cust.setCityTaxAuthority(new CityCounty(id));
			id = rs.getLong(18);
			if (rs.wasNull()) cust.setCountyTaxAuthority(null);
			else cust.setCountyTaxAuthority(new CityCounty(id));
			Language lang = new Language(rs.getLong(19));
			genericLoad(lang);
			cust.setLanguage(lang);
			cust.setMinimumInvoiceAmount(rs.getDouble(20));
			cust.setTaxable("Y".equals(rs.getString(21)));
			cust.setCountry(new Country(rs.getLong(22)));
			cust.setVisitAddress(new Address(rs.getLong(23)));
			genericLoadInfo(cust.getVisitAddress());
			// Column 24 repeats CUST.PAYMENTMETHOD, so this overwrites the value set from column 4
			// with the same data.
			cust.setPaymentMethod(rs.getInt(24));
 			// The billing info shares the debtor's invoice address object, which may be replaced
 			// by the customer's own instance below when the ids match.
 			if(cust.getDebtor().getCustomerBillingInfo() != null){
 				cust.getDebtor().getCustomerBillingInfo().setInvoiceAddress(cust.getDebtor().getInvoiceAddress());
 			}
			cust.setLegalName(rs.getString(26));
			cust.getDebtor().setLegalName(rs.getString(27));
			id = rs.getLong(28);
			if (rs.wasNull()) cust.setInvoiceAddress(null);
			else
				if (cust.getVisitAddress().getID() == id) cust.setInvoiceAddress(cust.getVisitAddress());
				else {
					cust.setInvoiceAddress(new Address(id));
					genericLoadInfo(cust.getInvoiceAddress());
				}
			cust.setExtraname1(rs.getString(29));
			cust.setExtraname2(rs.getString(30));
			cust.getDebtor().setExtraname1(rs.getString(31));
			cust.getDebtor().setExtraname2(rs.getString(32));
			// The debtor's address is swapped for the customer's when the ids match. The billing
			// info set above still holds the earlier object.
			if (cust.getDebtor().getInvoiceAddress() != null)
				if ((cust.getInvoiceAddress() != null) && (cust.getDebtor().getInvoiceAddress().getID() == cust.getInvoiceAddress().getID()))
					cust.getDebtor().setInvoiceAddress(cust.getInvoiceAddress());
				else
					genericLoadInfo(cust.getDebtor().getInvoiceAddress());
			if (cust.getDebtor().getCustomerBillingInfo() != null)
			   cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(35)));
			cust.setPasserByCustomer("Y".equals(rs.getString(36)));
			cust.setInvoiceCopies(rs.getInt(37));
			cust.setActive("Y".equals(rs.getString(38)));
			long clusterID = rs.getLong(39);
			// A customer without a cluster keeps whatever invoice cluster it had before.
			if (!rs.wasNull()) cust.setInvoiceCluster(new Cluster(clusterID));
			cust.setWeeklyMinInvAmount("Y".equals(rs.getString(40)));
			cust.setGarmentInsurance(rs.getInt(41));
			cust.setRentPeriod(rs.getInt(42));
			cust.setPaymentType(rs.getInt(43));
			cust.setDefaultBU(new BusinessUnit(rs.getLong(44)));
			cust.setRemark(rs.getString(45));
			cust.getDefaultBU().setCode(rs.getString(46));
			cust.getDefaultBU().setDescription(rs.getString(47));
			long servTeamID = rs.getLong(48);
			if(!rs.wasNull()){
				cust.setServiceTeam(new ServiceTeam(servTeamID));
				cust.getServiceTeam().setCode(rs.getString(49));
				cust.getServiceTeam().setDescription(rs.getString(50));
			}
			cust.setSplitInvoices(rs.getInt(51));
			cust.getDebtor().setCountry(new Country(rs.getLong(52)));
			cust.getDebtor().getCountry().setCode(rs.getString(53));
			cust.getDebtor().setCurrency(new Currency(rs.getLong(54)));
			long payByCust_id = rs.getLong(55);
			// wasNull must be taken right after reading column 55, before column 56 is read.
			boolean payByCustNull = rs.wasNull();
			cust.setChargeLossCharge("Y".equals(rs.getString(56)));
			if(!payByCustNull && cust.getDebtor().getCustomerBillingInfo() != null) {
				cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(payByCust_id));
			}
			// From here the column index advances with idx, because some reads depend on whether
			// billing info exists. Skipped columns must still move idx: CBI.PAYMENTTERMS_ID is
			// column 57, and columns 57 to 61 are the payment terms, cutoff date, statement
			// frequency, net days and discount.
			int idx = 57;
			if(cust.getDebtor().getCustomerBillingInfo() != null){
				cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
				cust.getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
				cust.getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
				cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(idx++));
			}
			else{
				// Without billing info these five columns are skipped so that idx is 62
				// (CCDEBT.CLUSTER_ID) either way.
				idx += 5;
			}
			
			long debtorclusterID = rs.getLong(idx++);
			if (!rs.wasNull()) cust.getDebtor().setInvoiceCluster(new Cluster(debtorclusterID));
			cust.getDebtor().setPaymentMethod(rs.getInt(idx++));
			cust.getDebtor().setPaymentType(rs.getInt(idx++));
			// When billing info is absent, idx is not advanced past GENERATEPAYMENT and
			// PROFILENUMBER here, so the later reads start two columns earlier than in the select
			// list.
			if(cust.getDebtor().getCustomerBillingInfo() != null){
				cust.getDebtor().getCustomerBillingInfo().setGeneratePayment(rs.getInt(idx++));
				// The profile number is stored encrypted and is decrypted before being set.
				cust.getDebtor().getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
			}
			// min() over the comments of the given type yields at most one description, or null if
			// there is none.
			String comm = rs.getString(idx++);
			if(!rs.wasNull()) {
				CustomerBillingComment comments = new CustomerBillingComment();
				comments.setDescription(comm);
				cust.getDebtor().setStatementComment(comments);
			}
			// The contact person's id, name, email and phone take four columns. A null id skips
			// the other three so the debtor email read stays on its own column.
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				ContactPerson cp = new ContactPerson(id);
				cp.setName(rs.getString(idx++));
				cp.setEMail(rs.getString(idx++));
				cp.setPhone(rs.getString(idx++));
				// This assumes billing info was set: a contact person row with a missing
				// CUSTOMERBILLINGINFO row would dereference null here.
				cust.getDebtor().getCustomerBillingInfo().setContactPerson(cp);
				
			}
			else {
				idx++;
				idx++;
				idx++;
			}
			cust.getDebtor().setEMail(rs.getString(idx++));			
			// SENDDIRECTINVOICEBYEMAIL is read only with billing info, otherwise its column is
			// skipped to keep the index in step.
			if (cust.getDebtor().getCustomerBillingInfo() != null)
				cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByEmail("Y".equalsIgnoreCase(rs.getString(idx++)));
			else
				idx++;
			// The select list has DEBT.CONTRACTUSAGE twice, so the customer and the debtor both
			// get the debtor's contract usage.
			cust.setContractUsage(rs.getInt(idx++));
			cust.getDebtor().setContractUsage(rs.getInt(idx++));
			cust.setPoRequired(rs.getInt(idx++));
			cust.setSubcontractor(rs.getInt(idx++));
			
			// A value of 0 or less, or a null read as 0, counts as no invoice currency.
			long invoiceCurrencyID = rs.getLong(idx++);
			
			if(hasInvoiceCurrency() && invoiceCurrencyID > 0L) {
				cust.setInvoiceCurrency(new Currency(invoiceCurrencyID));
				genericLoadInfo(cust.getInvoiceCurrency());
			}
			else cust.setInvoiceCurrency(null);
			
			// Without hasInvoiceCurrency() this column is the constant 1, so it is never null and
			// the plant currency is left as it was. With it, the column is the default currency of
			// the country of the plant of the customer's default invoice business unit.
			invoiceCurrencyID = rs.getLong(idx++);
			if (rs.wasNull()) cust.setPlantCurrency(null);
			else
				if (this.hasInvoiceCurrency())
					if ((cust.getInvoiceCurrency() != null) && (cust.getInvoiceCurrency().getID() == invoiceCurrencyID)) cust.setPlantCurrency(cust.getInvoiceCurrency());
					else {
						cust.setPlantCurrency(new Currency(invoiceCurrencyID));
						genericLoadInfo(cust.getPlantCurrency());	
					}
			cust.getCurrency().setRoundingMethod(rs.getInt(idx++));
			if(cust.getDebtor().getCustomerBillingInfo() != null)
				cust.getDebtor().getCustomerBillingInfo().setEmailConsolidatedInvoice(rs.getInt(idx++));
			else
				idx++;
		} catch (Exception e) {
			// Errors are passed to the handler instead of being thrown from here, so the customer
			// may be left partly filled in.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads the billing info of the debtor needed for invoicing (the
	 * consolidated invoice flag).
	 */
	@Override
	public void loadDebtorInfoForInvoice(Debtor debtor) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CBI.CONSOLIDATEDINVOICE from CUSTOMERBILLINGINFO CBI " + "where CBI.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, debtor.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) return;
			// The billing info id is the debtor id, since CUSTOMERBILLINGINFO is keyed by the
			// debtor's customer id.
			debtor.setCustomerBillingInfo(new CustomerBillingInfo(debtor.getID()));
			debtor.getCustomerBillingInfo().setConsolidatedInvoice("Y".equals(rs.getString(1)));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads just the taxable flag and the country of the customer for capped
	 * invoices.
	 */
	public void loadCustomerInfoForCappedInvoice(Customer cust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"select cust.taxable, cust.country_id\n" +
				"from customer cust\n" +
				"where cust.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust.getID());
			rs = stmt.executeQuery();
			// Without a row the customer keeps its previous taxable flag and country.
			if (rs.next()){
				cust.setTaxable("Y".equals(rs.getString(1)));
				cust.setCountry(new Country(rs.getLong(2)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** In case we just need the customer currency */
	@Override
	public Currency getCustomerCurrency(long customer_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CURRENCY_ID from CUSTOMER where CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer_id);
			rs = stmt.executeQuery();
			// A missing customer raises an exception that goes through the handler. Null is
			// returned if the handler does not rethrow.
			if (!rs.next()) 
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			Currency currency = new Currency(rs.getLong(1));
			genericLoadInfo(currency);
			return currency;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns the currency id of the customer employing the wearer, or -1 if there is no match or
	 * an error is handled.
	 */
	@Override
	public long getCustomerCurrencyByWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long currencyID = -1;
		try {
			String sqlStatement = 
				"select C.CURRENCY_ID " +
				"  from CUSTOMER C " + 
				"  join WEARER W " + 
				"    on W.CUSTOMER_ID = C.CUSTOMER_ID " + 
				"  join WEAREREMPLOYMENT WE " + 
				"    on WE.WEARER_ID = W.WEARER_ID " +  
				" where WE.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next())
				currencyID = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return currencyID;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return currencyID;
	}
	
	/**
	 * True only if a customer activity names this business unit as the customer's internal
	 * processing unit. Errors count as false.
	 */
	@Override
	public boolean isCurrentBUAnInternalProcessingBUForCustomer(long customer_id, long bu_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "select 1 from customeractivities ca "
				+ "where ca.customer_id = ? and "
				+ " ca.internalprocessingbu_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer_id);
			stmt.setLong(2, bu_id);
			rs = stmt.executeQuery();
			if(!rs.next()){
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}

}
