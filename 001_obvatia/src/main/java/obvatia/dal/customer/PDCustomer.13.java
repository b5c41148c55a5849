package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer>
        implements IPDCustomer {
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns one Customer per matching customer, filled from a single joined query and ordered by
     * customer number. The two flags add weighing-category filters on top of the selection
     * criteria.
     */
    @Override
    public ArrayList getDetailsCollection(SelectionCriteria sc, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The setting is read before the query, so all rows of one call use the same value.
        boolean hasMinInvoiceAmntToBeReached = systemSettingsAndModulesMgr.getBooleanSettingValue("MININVOICEAMNTTOBEREACHED");
        try {
            /* get the string that should be appended to the list after the
             * where clause  */
            String whereClause = getSQLWhere(sc);
            /* write the statement */
            String sqlColumns = "select distinct " +

                    "CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  "
                    + "CUSTOMER.NAME, CUSTOMER.PHONENO, "
                    + "CUSTOMER.LEGALNAME, "
                    + "CUSTOMER.FAXNO, CUSTOMER.EMAIL, CUSTOMER.DATEACTIVE, "
                    + "CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, CUSTOMER.REMARK, "
                    + "CUSTOMER.SICCODE, CUSTOMER.SEARCHNAME, CUSTOMER.LEGACYCUSTOMERNUMBER, CUSTOMER.OCCUPANCYFROMSTOCKCOUNT, "
                    + "CUSTOMER.DEBTOR_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, CUSTOMER.MASTERACCOUNT_ID, CUSTOMER.MASTERACCOUNT, CUSTOMER.MARKETSEGMENT_ID, "
                    + "CUSTOMER.SALESAREA_ID, CUSTOMER.CURRENCY_ID, CUSTOMER.COUNTRY_ID, CUSTOMER.LANGUAGE_ID, "
                    + "CUSTOMER.VISITADDRESS_ID, CUSTOMER.MAILADDRESS_ID, CUSTOMER.COMMUNICATIONMETHOD_ID, CUSTOMER.SOILCOUNT, "
                    + "CUSTOMER.DELIVERYNOTELAYOUT_ID, CUSTOMER.CONSIGNMENTNOTELAYOUT_ID, "
                    + "CUSTOMER.consignmentnotelevel, CUSTOMER.INTERNETORDERING, CUSTOMER.IMPORTOCCUPANCYHHT, CUSTOMER.RETURNLINEN, CUSTOMER.RETURNGARMENTS, "
                    + "CUSTOMER.CODEGARMENTSUNIQUELY,  CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP, ADDRESS.ZIPCODE, ADDRESS.CITY, "
                    + "BUSINESSUNIT.CODE, A.CUSTOMERNUMBER,  B.CUSTOMERNUMBER, MARKETSEGMENT.CODE,  SALESAREA.CODE, "
                    + "CURRENCY.CODE, LANGUAGES.CODE, COMMUNICATIONMETHOD.CODE, FORMLAYOUT.CODE,  COUNTRY.CODE, "
                    + "DNL.CODE, "
                    + "CUSTOMER.LOCKERMANAGEMENT, CUSTOMER.USESGARMENTDISPENSER,  CUSTOMER.SWINGSUITDELIVERY, CUSTOMER.GARMENTRENTSPECIFICATION, "
                    + "CUSTOMER.CHARGEREPAIRS, "
                    + "CUSTOMER.DAYSNOPREPCHARGE, CUSTOMER.DAYSSPECIALGRADE, CUSTOMER.FIRSTDAYSGRADE_ID, CUSTOMER.FIRSTISSUEGRADE_ID,  "
                    + "CUSTOMER.QUALITYGRADE_ID, CUSTOMER.SERVICETEAM_ID,  CUSTOMER.STANDARDQTYDEFINITION, "
                    + "CUSTOMER.CORRECTSHORTAGES,CUSTOMER.CORRECTOVERDELIVERIES , "
                    + "Q1.CODE, Q2.CODE, Q3.CODE, SERVICETEAM.CODE,  "
                    + "CUSTOMER.INVOICELAYOUT_ID,INVL.CODE,CUSTOMER.INVOICECOPIES,CUSTOMER.MINIMUMINVOICEAMOUNT,CUSTOMER.TAXABLE,CUSTOMER.PAYMENTMETHOD, "
                    + " CUSTOMER.PAYMENTTYPE, CUSTOMER.STATES_ID, STATES.NAME, CUSTOMER.COUNTYTAXAUTHORITY_ID, COUNTY.NAME,  "
                    + " CUSTOMER.CITYTAXAUTHORITY_ID, CITY.NAME , CUSTOMER.CUSTOMERMARKINGGARMENT, CUSTOMER.INVOICEFREQUENCY_ID,  "
                    + " ADDRESS.STATE, ADDRESS.STREET, ADDRESS.STREET2, "
                    + " CUSTOMER.CODELABELLAYOUT_ID,CUSTOMER.NAMELABELLAYOUT_ID,CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE,CUSTOMER.EMBLEMSPECIFICATION, "
                    + " LABELLAYOUT.DESCRIPTION, LABELLAYOUT2.DESCRIPTION,  CUSTOMER.ALLOWNEGATIVESTOCKCOUNT, CUSTOMER.OUTSCANSORT, "
                    + " CUSTOMER.CHARGEWASHFIRSTISSUE,CUSTOMER.ALLOWAUTOMATICSALES,CUSTOMER.CUSTOMERRELATED, "
                    + " CUSTOMER.CHARGERESIDUALVALUE,  "
                    + " CUSTOMERCLUSTER.CLUSTER_ID, "
                    + " case WHEN 1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) THEN CUSTOMERCLUSTER.CODE "
                    + " WHEN 0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) THEN null "
                    + " ELSE '<multiple>' END,"
                    + "CUSTOMER.RENTPERIOD,CUSTOMER.SPLITINVOICES,CUSTOMER.VATNUMBER, "
                    + " CHAIN.CHAIN_ID,CHAIN.CODE, CUSTOMER.GARMENTINSURANCE, "
                    + " CUSTOMER.INVOICEADDRESS_ID, CUSTOMER.ILNNUMBER,  "
                    + " CUSTOMER.USESBUNDLES,  CUSTOMER.EXTRANAME1, CUSTOMER.EXTRANAME2, "
                    + " CUSTOMER.SCANSONDELIVERYNOTE, CUSTOMER.ASSOCIATIONTYPE,   "
                    + " CUSTOMER.DIRECTINVDELIVERIES, CUSTOMER.DIRECTINVCLEANWEIGHTS, CUSTOMER.DIRECTINVSOILWEIGHTS, CUSTOMER.DIRECTINVMINIMUMAMOUNT,  "
                    + " CUSTOMER.USECOVERPAGE, CUSTOMERINTERNETOPTIONS.ORDERSALESITEMS, CUSTOMERINTERNETOPTIONS.ORDERGARMENTS, "
                    + " CUSTOMERINTERNETOPTIONS.ORDERLINEN, CUSTOMERINTERNETOPTIONS.MAINTAINSTOCKLEVELS, CUSTOMERINTERNETOPTIONS.MAINTAINSTDDEL, CUSTOMER.BULKPACKING,  "
                    + " CUSTOMER.OWNEDCONTAINER, CUSTOMER.EDIMETHOD, B.EDIMETHOD, CUSTOMER.delnoteforbulkputupitems,  "
                    + " B.OWNEDCONTAINER mastAccnt_OwnedContainer, A.OWNEDCONTAINER bill_OwnedContainer,  CUSTOMER.INSURANCEPRICETYPE, CUSTOMER.PASSERBYCUSTOMER, "
                    + " CUSTOMER.MISTURNOVERSEGMENT_ID, MISTURNOVERSEGMENT.CODE, "
                    + " CUSTOMER.DEPOSITSTOCKALLOWED,CUSTOMER.SEASONAUTOFLAGALLOWED,CUSTOMER.SIGNATUREREQUIRED, CUSTOMER.Weeklymininvamount, "
                    + " CUSTOMER.outscanconfirmwearerchng, CUSTOMER.flatratedtypecharge, customer.inscanbasedforecast, customer.loadingprogram, "
                    + " CUSTOMER.DIRECTINVSALESNOTES, CUSTOMER.DIRECTINVSALESNOTESTYPE, CUSTOMER.DELIVERYNOTEWITHPRICES, CUSTOMER.AUTOLOADPACKING, "
                    + " CUSTOMER.chargeprecharges, CUSTOMER.chargerestockingfee, CUSTOMER.chargestockcharge, CUSTOMER.PLANTDEPARTMENT_ID, PD.CODE, "
                    + " CUSTOMER.CHARGELOSSCHARGE, CUSTOMER.NATIONALACCOUNT_ID, NATIONALACCOUNT.NAME, "
                    + " CUSTOMER.INHERITMAPRICELIST, CUSTOMER.RESTRICTONMAPRODUCTS, "
                    + " CUSTOMER.CHARGEREPAIRCOG ,CUSTOMER.COMPLETNESSCHECKCONTAINER, CUSTOMER.ALLOCATIONMETHOD, CUSTOMER.cogallowedonlyplpc, "
                    + " CUSTOMER.standardsbasedon,CUSTOMER.CUSTOMERRANKING_ID, CUSTOMERRANKING.RANKING, CUSTOMER.COCNUMBER, CUSTOMER.PNNUMBER, CUSTOMER.USEWEARERGARMENTSBUDGET, "
                    + " CBI.CONSOLIDATEDINVOICE,CUSTOMER.allowothercontracts,Customer.allowotherpricelists, Customer.masteraccountrelation, "
                    + " CUSTOMER.priceconcerncode, CUSTOMER.priceconcerncode, CUSTOMER.SUPPRESSPRINTDELNOTE, CUSTOMER.SUPPRESSPRINTDELNOTEBATCH , CHAIN.NAME, NATIONALACCOUNT.CODE, "
                    + " CUSTOMER.customertype, CUSTOMER.orderingstockroom_id, STOCKROOM.CODE, STOCKROOM.NAME, "
                    + " CUSTOMER.SOLDTOCUSTOMER, CUSTOMER.BILLTOCUSTOMER, CUSTOMER.MININVAMOUNTTOBEREACHED, "
                    + " CUSTOMER.SPLITINVOICESPERACTIVITY, CUSTOMER.CONTRACTPERIOD, CUSTOMER.PROLONGATIONPERIOD, "
                    + " CUSTOMER.CANCELADVANCEPERIOD, PT.CODE, CUSTOMER.TAXEXEMPTCODE, CUSTOMER.CONTRACTUSAGE, CUSTOMER.INOUTSCANCONFIRMDEPTCHANGE, CUSTOMER.OUTSCANCONFIRMDEPTCPCHANGE, "
                    + " CUSTOMER.DIRECTINVALLSERVICES, CUSTOMER.INTERNALCALCPERCENTAGELOG, CUSTOMER.INTERNALCALCPERCENTAGECOG, CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT, CUSTOMER.TARGETACCOUNT, "
                    + " CUSTOMER.ALLOWCHARGERETURNRENT, CUSTOMER.RETURNRENTWEEKS, CUSTOMER.ALLOWCHARGEMINRENT, CUSTOMER.MINRENTWEEKS, CUSTOMER.SHOWREASONCODEOUTSCAN, CUSTOMER.AUTOSOILPERCENTAGE ";

            // The optional references are outer joins, so a null id still returns the customer,
            // with null codes and names for those references.
            String sqlTables = " from CUSTOMER  "
                    + " left outer join FORMLAYOUT on CUSTOMER.CONSIGNMENTNOTELAYOUT_ID = FORMLAYOUT.FORMLAYOUT_ID  "
                    + " left outer join QUALITYGRADE Q1 on CUSTOMER.FIRSTDAYSGRADE_ID = Q1.QUALITYGRADE_ID  "
                    + " left outer join QUALITYGRADE Q2 on CUSTOMER.FIRSTISSUEGRADE_ID = Q2.QUALITYGRADE_ID  "
                    + " left outer join QUALITYGRADE Q3 on CUSTOMER.QUALITYGRADE_ID = Q3.QUALITYGRADE_ID  "
                    + " left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID  "
                    + " left outer join STATES on CUSTOMER.STATES_ID = STATES.STATES_ID  "
                    + " left outer join CITYCOUNTY COUNTY on CUSTOMER.COUNTYTAXAUTHORITY_ID = COUNTY.CITYCOUNTY_ID  "
                    + " left outer join CITYCOUNTY CITY on CUSTOMER.CITYTAXAUTHORITY_ID = CITY.CITYCOUNTY_ID  "
                    + " left outer join LABELLAYOUT on CUSTOMER.CODELABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID  "
                    + " left outer join LABELLAYOUT LABELLAYOUT2 on CUSTOMER.NAMELABELLAYOUT_ID = LABELLAYOUT2.LABELLAYOUT_ID  "
                    + " left outer join CUSTOMERSPERCLUSTER on CUSTOMERSPERCLUSTER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  "
                    + " left outer join CUSTOMERCLUSTER on CUSTOMERSPERCLUSTER.CLUSTER_ID = CUSTOMERCLUSTER.CLUSTER_ID  "
                    + " left outer join CHAIN on CUSTOMER.CHAIN_ID = CHAIN.CHAIN_ID  "
                    + " left outer join CUSTOMERINTERNETOPTIONS on CUSTOMER.CUSTOMER_ID = CUSTOMERINTERNETOPTIONS.CUSTOMER_ID  "
                    + " left outer join CUSTOMERBILLINGINFO CBI on CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID  "
                    + " left outer join PAYMENTTERMS PT on PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID  "
                    + " left outer join MISTURNOVERSEGMENT on CUSTOMER.MISTURNOVERSEGMENT_ID = MISTURNOVERSEGMENT.MISTURNOVERSEGMENT_ID  "
                    + " left outer join PLANTDEPARTMENT PD on CUSTOMER.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID  "
                    + " left outer join NATIONALACCOUNT on CUSTOMER.NATIONALACCOUNT_ID = NATIONALACCOUNT.NATIONALACCOUNT_ID  "
                    + " left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID"
                    + " left outer join STOCKROOM on CUSTOMER.ORDERINGSTOCKROOM_ID = STOCKROOM.STOCKROOM_ID"
                    + ", ADDRESS, BUSINESSUNIT, CUSTOMER A, CUSTOMER B, MARKETSEGMENT, SALESAREA,  "
                    + " CURRENCY, LANGUAGES, COMMUNICATIONMETHOD, COUNTRY, FORMLAYOUT DNL, FORMLAYOUT INVL ";

            // These are inner joins. A customer whose visit address, business unit, debtor, master
            // account, segment, sales area, currency, language, communication method, country,
            // delivery note layout or invoice layout is missing from its table is left out of the
            // result.
            String sqlWhere = " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID and BUSINESSUNIT.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID  "
                    + " and A.CUSTOMER_ID = CUSTOMER.DEBTOR_ID and B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID  "
                    + " and MARKETSEGMENT.MARKETSEGMENT_ID = CUSTOMER.MARKETSEGMENT_ID and SALESAREA.SALESAREA_ID = CUSTOMER.SALESAREA_ID  "
                    + " and CURRENCY.CURRENCY_ID = CUSTOMER.CURRENCY_ID and LANGUAGES.LANGUAGE_ID = CUSTOMER.LANGUAGE_ID  "
                    + " and COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID = CUSTOMER.COMMUNICATIONMETHOD_ID  "
                    + " and CUSTOMER.COUNTRY_ID = COUNTRY.COUNTRY_ID  "
                    + " and CUSTOMER.DELIVERYNOTELAYOUT_ID = DNL.FORMLAYOUT_ID  "
                    + " and CUSTOMER.INVOICELAYOUT_ID = INVL.FORMLAYOUT_ID ";
            // Extra tables are only joined when the caller's where clause refers to their alias.
            // Without these joins, a filter on V_CUSTOMERSPERBUSINESSUNIT or on the
            // CUSTOMERACTIVITIES aliases would name a table that is not in the FROM list.
            if (whereClause != null) {
                sqlWhere += " and " + whereClause;
                // Each check looks for the alias followed by a dot, so only qualified column
                // references trigger the extra join.
                if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
                    sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
                    sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
                if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
                if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
            }
            // These filters keep only customers that have at least one weighing category flagged
            // for soiled weight or for clean weight. EXISTS is used so that several matching
            // categories do not multiply the rows.
            if (haveSoilWCateg) {
                sqlWhere = sqlWhere.concat(" and exists (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTSOILED = 'Y') ");
            }
            if (haveCleanWCateg) {
                sqlWhere = sqlWhere.concat(" and exists (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTCLEAN = 'Y') ");
            }
            // The ordering by customer number is needed both for the caller's list order and for
            // the duplicate check in the loop.
            String sqlStatement = sqlColumns + sqlTables + sqlWhere + " ORDER BY CUSTOMER.CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            /* bind the variables */
            if (whereClause != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // The driver's fetch size is only a starting capacity for the list; the list still
            // grows past it when more rows come back.
            dataArray = new ArrayList(rs.getFetchSize());

            // Start below any stored id so the first row is never taken for a duplicate.
            long prev_id = -1;
            int idx = 1;
            while (rs.next()) {
                // Every read below uses idx, so the order of the reads must match the order of the
                // columns in sqlColumns exactly. A column added or removed in the select list
                // needs a matching read or skip at the same position here.
                idx = 1;                                  // reset
                long custId = rs.getLong(idx++);          // Customer_id
                // The outer join to CUSTOMERSPERCLUSTER gives one row per cluster a customer
                // belongs to. Only the first row for each CUSTOMER_ID is kept. This works only
                // because every row of one customer has the same CUSTOMERNUMBER, so the ORDER BY
                // puts those rows next to each other.
                if (prev_id == custId) {
                    continue;
                }
                prev_id = custId;
                /* read the result */
                Customer customer = new Customer();             // create customer and fill in each data item
                customer.setID(prev_id);                        // and set its id
                customer.setNumber(rs.getLong(idx++));   // customerNumber
                customer.setName(rs.getString(idx++));    // name
                customer.setPhoneNo(rs.getString(idx++)); //phoneno
                customer.setLegalName(rs.getString(idx++));
                customer.setFaxNo(rs.getString(idx++));
                customer.setEMail(rs.getString(idx++));
                customer.setDateActive(rs.getDate(idx++));
                customer.setDateInactive(rs.getDate(idx++));
                // Flag columns hold "Y" for true. Any other value, including null, becomes false.
                customer.setActive("Y".equals(rs.getString(idx++)));
                customer.setRemark(rs.getString(idx++));
                customer.setSicCode(rs.getString(idx++));
                customer.setSearchName(rs.getString(idx++));
                customer.setLegacyCustomerNumber(rs.getString(idx++));
                customer.setOccupancyFromStockCount("Y".equals(rs.getString(idx++)));
                customer.setDebtor(new Debtor(rs.getLong(idx++)));
                customer.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                /* Yield customer object a new MasterAccount id */
                customer.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                // MASTERACCOUNT is a number held apart from MASTERACCOUNT_ID. Null reads as 0.
                customer.setUseMasterAccount(rs.getInt(idx++));
                customer.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                customer.setSalesArea(new SalesArea(rs.getLong(idx++)));
                customer.setCurrency(new Currency(rs.getLong(idx++)));
                customer.setCountry(new Country(rs.getLong(idx++)));
                customer.setLanguage(new Language(rs.getLong(idx++)));
                customer.setVisitAddress(new Address(rs.getLong(idx++)));
                customer.setMailAddress(new Address(rs.getLong(idx++)));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(idx++)));
                customer.setSoilCount("Y".equals(rs.getString(idx++)));

                customer.setDeliveryNoteLayout(new FormLayout(rs.getLong(idx++)));
                //CONSIGNMENTNOTELAYOUT

                long consigID = rs.getLong(idx++);
                // getLong returns 0 for SQL null, so wasNull is checked to tell a missing layout
                // from an id of 0.
                if (rs.wasNull()) {
                    customer.setConsignmentNoteLayout(null);
                } else {
                    customer.setConsignmentNoteLayout(new FormLayout(consigID));
                }
                customer.setConsignmentNoteLevel(rs.getInt(idx++));

                customer.setInternetOrdering("Y".equals(rs.getString(idx++)));
                customer.setImportOccupancyHHT("Y".equals(rs.getString(idx++)));
                customer.setReturnLinen(rs.getInt(idx++));
                customer.setReturnGarments(rs.getInt(idx++));
                customer.setCodeGarmentsUniquely("Y".equals(rs.getString(idx++)));

                customer.setSystemUserID(rs.getLong(idx++));
                customer.setTimestamp(rs.getTimestamp(idx++));

                // The visit address is an inner join, so these columns always come from a real
                // address row.
                customer.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                customer.getVisitAddress().setCity(rs.getString(idx++));

                // Lazy record loading of BusinessUnit
                customer.getDefaultBU().setCode(rs.getString(idx++));

                // A and B are the debtor and master-account customer rows, so only their numbers
                // are filled in here, not full customer objects.
                customer.getDebtor().setNumber(rs.getLong(idx++));
                customer.getMasterAccount().setNumber(rs.getLong(idx++));// lazy read - fill in master account (number only)

                customer.getMarketSegment().setCode(rs.getString(idx++));
                customer.getSalesArea().setCode(rs.getString(idx++));
                customer.getCurrency().setCode(rs.getString(idx++));
                customer.getLanguage().setCode(rs.getString(idx++));
                customer.getCommunicationMethod().setCode(rs.getString(idx++));
                // The code column is always in the result set, even when the layout id was null.
                // The index is still advanced so that every later column is read at its right
                // position.
                if (customer.getConsignmentNoteLayout() != null) {
                    customer.getConsignmentNoteLayout().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }
                customer.getCountry().setCode(rs.getString(idx++));
                customer.getDeliveryNoteLayout().setCode(rs.getString(idx++));
                customer.setLockerManagement("Y".equals(rs.getString(idx++)));
                customer.setUsesGarmentDispenser("Y".equals(rs.getString(idx++)));
                customer.setSwingSuitDelivery("Y".equals(rs.getString(idx++)));
                customer.setGarmentRentSpecification(rs.getInt(idx++));
                customer.setChargeRepairs(rs.getInt(idx++));
                // The day counts are narrowed to short, so values outside -32768..32767 wrap
                // around.
                customer.setDaysNoPrepCharge((short) rs.getInt(idx++));
                customer.setDaysSpecialGrade((short) rs.getInt(idx++));

                long id1 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setFirstDaysGrade(null);
                } else {
                    customer.setFirstDaysGrade(new QualityGrade(id1));
                }
                long id2 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setFirstIssueGrade(null);
                } else {
                    customer.setFirstIssueGrade(new QualityGrade(id2));
                }
                long id3 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setQualityGrade(null);
                } else {
                    customer.setQualityGrade(new QualityGrade(id3));
                }
                long id4 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setServiceTeam(null);
                } else {
                    customer.setServiceTeam(new ServiceTeam(id4));
                }
                customer.setStandardQtyDefinition(rs.getInt(idx++));
                customer.setCorrectShortages("Y".equals(rs.getString(idx++)));
                customer.setCorrectOverDeliveries("Y".equals(rs.getString(idx++)));
                // The four grade and service-team codes come after the three flags above. Each one
                // is read or skipped according to the null check made on its id earlier.
                if (customer.getFirstDaysGrade() != null) {
                    customer.getFirstDaysGrade().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }
                if (customer.getFirstIssueGrade() != null) {
                    customer.getFirstIssueGrade().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }
                if (customer.getQualityGrade() != null) {
                    customer.getQualityGrade().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }
                if (customer.getServiceTeam() != null) {
                    customer.getServiceTeam().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }
                // The invoice layout is an inner join through INVL, so an id is always present and
                // no null check is made.
                customer.setInvoiceLayout(new FormLayout(rs.getLong(idx++)));
                customer.getInvoiceLayout().setCode(rs.getString(idx++));

                customer.setInvoiceCopies(rs.getInt(idx++));
                customer.setMinimumInvoiceAmount(rs.getDouble(idx++));
                customer.setTaxable("Y".equals(rs.getString(idx++)));
                customer.setPaymentMethod(rs.getInt(idx++));
                customer.setPaymentType(rs.getInt(idx++));

                // The id and its name sit next to each other in the select list. When the id is
                // null the name column is skipped as well, which keeps the following reads
                // aligned. The same pattern is used for county, city, cluster, chain, MIS segment,
                // plant department, national account and ranking.
                long states_id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setStates(null);
                    idx++;
                } else {
                    customer.setStates(new States(states_id));
                    customer.getStates().setName(rs.getString(idx++));
                }

                long county_id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setCountyTaxAuthority(null);
                    idx++;
                } else {
                    customer.setCountyTaxAuthority(new CityCounty(county_id));
                    customer.getCountyTaxAuthority().setName(rs.getString(idx++));
                }

                long city_id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setCityTaxAuthority(null);
                    idx++;
                } else {
                    customer.setCityTaxAuthority(new CityCounty(city_id));
                    customer.getCityTaxAuthority().setName(rs.getString(idx++));
                }

                customer.setMarkingGarment(rs.getString(idx++));
                customer.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));

                customer.getVisitAddress().setState(rs.getString(idx++));
                customer.getVisitAddress().setStreet(rs.getString(idx++));
                customer.getVisitAddress().setStreet2(rs.getString(idx++));

                long id89 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setCodeLabelLayout(null);
                } else {
                    customer.setCodeLabelLayout(new LabelLayout(id89));
                }

                long id90 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setNameLabelLayout(null);
                } else {
                    customer.setNameLabelLayout(new LabelLayout(id90));
                }
                customer.setAllowPrepChargePerTemplate("Y".equals(rs.getString(idx++)));
                customer.setEmblemSpecification(rs.getInt(idx++));
                if (customer.getCodeLabelLayout() != null) {
                    customer.getCodeLabelLayout().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                }
                if (customer.getNameLabelLayout() != null) {
                    customer.getNameLabelLayout().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                }
                customer.setAllowNegativeStockCount("Y".equals(rs.getString(idx++)));
                customer.setOutScanSort(rs.getInt(idx++));
                customer.setChargeWashFirstIssue("Y".equals(rs.getString(idx++)));
                customer.setAllowAutomaticSales("Y".equals(rs.getString(idx++)));
                customer.setCustomerRelated(rs.getInt(idx++));
                customer.setChargeResidualValue("Y".equals(rs.getString(idx++)));

                // A customer with one cluster shows that cluster's code. A customer with several
                // shows '<multiple>' from the CASE expression. Only the first cluster row survives
                // the de-duplication, so the single CustomersPerCluster entry built here holds
                // that first row's cluster id.
                long id101 = rs.getLong(idx++);       // CLUSTER_ID
                if (rs.wasNull()) {
                    customer.setInvoiceCluster(null);
                    idx++;
                } else {
                    Cluster clust = new Cluster(id101);
                    clust.setCode(rs.getString(idx++));
                    CustomersPerCluster cpc = new CustomersPerCluster();
                    cpc.setCluster(clust);
                    ArrayList all = new ArrayList();
                    all.add(cpc);
                    customer.setAllCustomersPerCluster(all);
                }
                customer.setRentPeriod(rs.getInt(idx++));
                customer.setSplitInvoices(rs.getInt(idx++));
                customer.setVatNumber(rs.getString(idx++));

                long id106 = rs.getLong(idx++);   //CHAIN_ID
                if (rs.wasNull()) {
                    customer.setChain(null);
                    idx++;
                } else {
                    customer.setChain(new Chain(id106));
                    customer.getChain().setCode(rs.getString(idx++));
                }

                customer.setGarmentInsurance(rs.getInt(idx++));
                // The invoice address is optional. Only its id is stored, with no other address
                // columns.
                long id109 = rs.getLong(idx++);   //INVOICEADDRESS_ID
                if (rs.wasNull()) {
                    customer.setInvoiceAddress(null);
                } else {
                    customer.setInvoiceAddress(new Address(id109));
                }
                customer.setIlnNumber(rs.getLong(idx++));
                customer.setUsesBundles("Y".equals(rs.getString(idx++)));
                customer.setExtraname1(rs.getString(idx++));
                customer.setExtraname2(rs.getString(idx++));
                customer.setScansOnDeliveryNote(rs.getInt(idx++));
                customer.setAssociationType(rs.getInt(idx++));

                customer.setDirectInvDeliveries("Y".equals(rs.getString(idx++)));
                customer.setDirectInvCleanWeights("Y".equals(rs.getString(idx++)));
                customer.setDirectInvSoilWeights("Y".equals(rs.getString(idx++)));
                customer.setDirectInvMinimumAmount(rs.getDouble(idx++));
                customer.setUseCoverPage("Y".equals(rs.getString(idx++)));

                // The internet options come from an outer join. A customer without a row still
                // gets an options object whose flags are all false.
                CustomerInternetOptions cio = new CustomerInternetOptions();
                cio.setID(customer.getID());
                // A null from a missing options row becomes false, the same as any value other
                // than "Y".
                String hlp = "";
                hlp = rs.getString(idx++);
                cio.setOrderSalesItems(hlp != null ? "Y".equals(hlp) : false);
                hlp = rs.getString(idx++);
                cio.setOrderGarments(hlp != null ? "Y".equals(hlp) : false);
                hlp = rs.getString(idx++);
                cio.setOrderLinen(hlp != null ? "Y".equals(hlp) : false);
                hlp = rs.getString(idx++);
                cio.setMaintainStockLevels(hlp != null ? "Y".equals(hlp) : false);
                hlp = rs.getString(idx++);
                cio.setMaintainStdDeliv(hlp != null ? "Y".equals(hlp) : false);
                customer.setCustomerInternetOptions(cio);

                customer.setBulkDelivery("Y".equals(rs.getString(idx++)));
                customer.setOwnedContainer(rs.getInt(idx++));
                //lazy load
                customer.setEdiMethod(rs.getInt(idx++));
                // B is the master-account row. This EDIMETHOD and the OWNEDCONTAINER values below
                // are copied onto the master account and debtor objects built earlier in this row.
                customer.getMasterAccount().setEdiMethod(rs.getInt(idx++));

                customer.setDelnoteForBulkputupItems(rs.getInt(idx++));
                customer.getMasterAccount().setOwnedContainer(rs.getInt(idx++));
                customer.getDebtor().setOwnedContainer(rs.getInt(idx++));

                customer.setInsurancePriceType(rs.getInt(idx++));
	        customer.setPasserByCustomer("Y".equals(rs.getString(idx++)));

                CustomerBillingInfo cbil = new CustomerBillingInfo();
                customer.setCustomerBillingInfo(cbil);
                long id138 = rs.getLong(idx++);   //MISTURNOVERSEGMENT_ID
                if (rs.wasNull()) {
                    customer.setMISTurnoverSegment(null);
                    idx++;
                } else {
                    customer.setMISTurnoverSegment(new MISTurnoverSegment(id138));
                    customer.getMISTurnoverSegment().setCode(rs.getString(idx++));
                }
                customer.setDepositStockAllowed("Y".equals(rs.getString(idx++)));
                customer.setSeasonAutoflagAllowed("Y".equals(rs.getString(idx++)));
                customer.setSignatureRequired("Y".equals(rs.getString(idx++)));
                customer.setWeeklyMinInvAmount("Y".equals(rs.getString(idx++)));
                customer.setOutscanconfirmwearerchng("Y".equals(rs.getString(idx++)));
                customer.setFlatRatedTypeCharge("Y".equals(rs.getString(idx++)));
                customer.setInscanBasedForecast("Y".equals(rs.getString(idx++)));
                customer.setLoadingProgram(rs.getString(idx++));

                customer.setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
                customer.setDirectInvSalesNotesType(rs.getInt(idx++));
                customer.setDeliveryNoteWithPrices("Y".equals(rs.getString(idx++)));
                customer.setAutoLoadPacking("Y".equals(rs.getString(idx++)));
                customer.setChargePreCharge("Y".equals(rs.getString(idx++)));
                customer.setChargeRestockingFee("Y".equals(rs.getString(idx++)));
                customer.setChargeStockCharge("Y".equals(rs.getString(idx++)));
                long id152 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setPlantDepartment(null);
                    idx++;
                } else {
                    customer.setPlantDepartment(new PlantDepartment(id152));
                    customer.getPlantDepartment().setCode(rs.getString(idx++));
                }
                customer.setChargeLossCharge("Y".equals(rs.getString(idx++)));
                long id155 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setNationalAccount(null);
                    idx++;
                } else {
                    customer.setNationalAccount(new NationalAccount(id155));
                    customer.getNationalAccount().setName(rs.getString(idx++));
                }
                customer.setInheritMaPriceList("Y".equals(rs.getString(idx++)));
                customer.setRestrictOnMAProducts("Y".equals(rs.getString(idx++)));
                customer.setChargeRepairCog(rs.getInt(idx++));
                customer.setCompletnessCheckContainer("Y".equals(rs.getString(idx++)));
                customer.setAllocationMethod(rs.getInt(idx++));
                customer.setCOGAllowedOnlyPLPC("Y".equals(rs.getString(idx++)));
                customer.setStandardsBasedOn(rs.getInt(idx++));
                long id164 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setCustomerRanking(null);
                    idx++;
                } else {
                    customer.setCustomerRanking(new CustomerRanking(id164));
                    customer.getCustomerRanking().setRanking(rs.getString(idx++));
                }
                customer.setCocNumber(rs.getString(idx++));
                customer.setPnNumber(rs.getString(idx++));
                customer.setCorrectShortages("Y".equals(rs.getString(idx++)));

                // A missing billing-info row, which comes from the outer join, yields null here
                // and is treated as not consolidated.
                String isConsolidatedInv = rs.getString(idx++);
                if (rs.wasNull()) {
                    customer.getCustomerBillingInfo().setConsolidatedInvoice(false);
                } else {
                    customer.getCustomerBillingInfo().setConsolidatedInvoice("Y".equals(isConsolidatedInv));
                }
                customer.setAllowOtherContracts("Y".equals(rs.getString(idx++)));
                customer.setAllowOtherPriceLists("Y".equals(rs.getString(idx++)));
                customer.setMasterAccountRelation(rs.getInt(idx++));
                customer.setPriceConcernCode(rs.getString(idx++));
                customer.setInvoiceCouplingCode(rs.getString(idx++));
                customer.setSuppressPrintDelNote("Y".equals(rs.getString(idx++)));
                customer.setSuppressPrintDelNoteBatch("Y".equals(rs.getString(idx++)));

                // The chain name and national account code are read every time, so the index
                // always moves on. They are only stored when the matching object was created from
                // a non-null id.
                String chainName = rs.getString(idx++);
                if (customer.getChain() != null) {
                    customer.getChain().setName(chainName);
                }
                String nationalAccountCode = rs.getString(idx++);
                if (customer.getNationalAccount() != null) {
                    customer.getNationalAccount().setCode(nationalAccountCode);
                }
                customer.setCustomerType(rs.getInt(idx++));

                // This branch skips two columns when the id is null, because both the code and the
                // name of the stock room follow the id.
                long orderingStockRoom_id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    customer.setOrderingStockRoom(null);
                    idx++;
                    idx++;
                } else {
                    customer.setOrderingStockRoom(new StockRoom(orderingStockRoom_id));
                    customer.getOrderingStockRoom().setCode(rs.getString(idx++));
                    customer.getOrderingStockRoom().setName(rs.getString(idx++));
                }
                
                // The SOLDTOCUSTOMER and BILLTOCUSTOMER columns are always selected. They are only
                // copied into the customer when the company short name matches CustomerCode.MAL;
                // otherwise both are skipped to keep the index aligned.
                if(CustomerCode.MAL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
                	customer.setSoldToCustomer(rs.getString(idx++));
                	customer.setBillToCustomer(rs.getString(idx++));
                } else {
                	idx += 2;
                }
                
                // The column is always selected, but its value is only used when the
                // MININVOICEAMNTTOBEREACHED setting is on. That setting is read once before the
                // query, not once per row.
                if(hasMinInvoiceAmntToBeReached) {
	                customer.setMinInvoiceAmountToBeReached(rs.getDouble(idx++));
                } else {
            		idx++;
                }
                
                // The column is always read or skipped, so that switching the module on or off
                // does not shift the later columns.
                if(hasInvoicePerActivity()) {
	                customer.setSplitInvoicesPerActivity("Y".equalsIgnoreCase(rs.getString(idx++)));
	            } else {
	            	idx++;
	            }
                customer.setContractPeriod(rs.getInt(idx++));
                customer.setProlongationPeriod(rs.getInt(idx++));
                customer.setCancelAdvancePeriod(rs.getInt(idx++));
                // The customer's billing info is set to a new object earlier in each row, so this
                // branch is always taken and the PT.CODE column is always read here.
                if(customer.getCustomerBillingInfo() != null) {
                 	customer.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms());
                 	customer.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
                 }
                customer.setTaxExemptCode(rs.getString(idx++));
                customer.setContractUsage(rs.getInt(idx++));
                customer.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
                customer.setOutscanConfirmDeptCPChange(rs.getInt(idx++));
                customer.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(idx++)));
                // When the column is null, -999.0 is stored instead of 0.0, so that "no value" can
                // be told apart from a real zero percentage. The same rule applies to the COG
                // percentage below.
                double intCalc = rs.getDouble(idx++);
                if (rs.wasNull()) {
                    customer.setInternalCalcPercentageLog(-999.0);
                } else {
                    customer.setInternalCalcPercentageLog(intCalc);
                }
                intCalc = rs.getDouble(idx++);
                if (rs.wasNull()) {
                    customer.setInternalCalcPercentageCog(-999.0);
                } else {
                    customer.setInternalCalcPercentageCog(intCalc);
                }
                customer.setPrintLoadOptimizerDocument(rs.getByte(idx++));
               
                // TARGETACCOUNT is only copied into the customer when isAMM() holds. Otherwise the
                // column is skipped.
                if (isAMM()) {
                    customer.setTargetAccount("Y".equalsIgnoreCase(rs.getString(idx++)));
                } else {
                    idx++;
                }
                customer.setAllowChargeReturnRent(rs.getByte(idx++));
                customer.setReturnRentWeeks(rs.getInt(idx++));
                customer.setAllowChargeMinRent(rs.getByte(idx++));
                customer.setMinRentWeeks(rs.getInt(idx++));
                customer.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(idx++)));
                customer.setAutoSoilPercentage(rs.getDouble(idx++));
                
                dataArray.add(customer);                      // add the new element	
            }
        } /* catch sql exception */ catch (IllegalArgumentException | SQLException e) {
            // On a SQL error or a bad argument, the error is handed to the handler and the
            // customers read so far are returned, so a caller can get a partial list rather than
            // an exception.
            ExceptionHandlerServer.handle(e);
            return dataArray;
        } /* close all */ finally {
            // The result set and statement are closed here. The connection belongs to the
            // transaction and is left open.
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

}
