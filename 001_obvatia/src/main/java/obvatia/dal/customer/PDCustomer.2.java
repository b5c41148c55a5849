package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer>
		implements IPDCustomer {

	protected final String TABLE_FIELDS_INI;

	public PDCustomer() {
		// The CREATE column list must match getParams(249) exactly: one placeholder per listed
		// column, and the binding code has to set parameters in this same column order. Adding or
		// removing a column means changing the count passed to getParams as well, or the insert
		// fails with a column/value count mismatch.
		CREATE = "insert into CUSTOMER (customer_id, customernumber"
				+ ", name, phoneno, legalname, faxno"
				+ " \t, email, dateactive, dateinactive, active, remark, siccode"
				+ " \t, searchname, legacycustomernumber, occupancyfromstockcount, debtor_id, defaultbusinessunit_id, masteraccount_id"
				+ " \t, masteraccount, marketsegment_id, salesarea_id, currency_id, country_id, language_id"
				+ " \t, visitaddress_id, mailaddress_id, communicationmethod_id, soilcount, deliverynotelayout_id, consignmentnotelayout_id"
				+ " \t, consignmentnotelevel, internetordering, importoccupancyhht, returnlinen, returngarments, codegarmentsuniquely"
				+ " \t, daysnoprepcharge, chargerepairs, garmentrentspecification, swingsuitdelivery, usesgarmentdispenser, lockermanagement"
				+ " \t, firstdaysgrade_id, daysspecialgrade, firstissuegrade_id, qualitygrade_id, serviceteam_id, standardqtydefinition"
				+ " \t, correctshortages, correctoverdeliveries, invoicelayout_id, invoicecopies, minimuminvoiceamount, taxable"
				+ " \t, paymentmethod, paymenttype, states_id, countytaxauthority_id, citytaxauthority_id, systemuser_id"
				+ " \t, timestamp, customermarkinggarment, invoicefrequency_id, codelabellayout_id"
				+ " \t, namelabellayout_id, allowprepchargepertemplate, emblemspecification, allownegativestockcount, outscansort, chargewashfirstissue"
				+ " \t, allowautomaticsales, customerrelated, chargeresidualvalue, rentperiod, splitinvoices"
				+ " \t, vatnumber, chain_id, garmentinsurance, invoiceaddress_id, ilnnumber, usesbundles"
				+ " \t, extraname1, extraname2, scansondeliverynote, associationtype"
				+ " \t, directinvdeliveries, directinvcleanweights, directinvsoilweights, directinvminimumamount, usecoverpage, bulkpacking"
				+ " \t, ownedcontainer, edimethod, delnoteforbulkputupitems, insurancepricetype,passerbycustomer,misturnoversegment_id  "
				+ ", depositstockallowed,seasonautoflagallowed,signaturerequired,"
				+ " weeklyMinInvAmount, outscanconfirmwearerchng, flatratedtypecharge, inscanbasedforecast, loadingprogram,"
				+ " directinvsalesnotes, directinvsalesnotestype, deliverynotewithprices  "
				+ ", autoloadpacking,chargeprecharges,chargerestockingfee,chargestockcharge,plantdepartment_id,chargelosscharge,nationalaccount_id,"
				+ " alternatesorting , inheritmapricelist,restrictonmaproducts, LOSTDATE, CONTRACTWEEKSLEFT, LOSTREVENUEAMOUNT, chargerepaircog,"
				+ " completnesscheckcontainer, allocationmethod, cogallowedonlyplpc , standardsbasedon,"
				+ " COCNUMBER, PNNUMBER, SERVICEEMPLOYEE_ID, COMMONCUSTOMER_ID, BONUSAGREEMENT,"
				+ " ACQUISIONCODE_ID, CUSTOMERRANKING_ID, TDCCode, SENDINVOICETO, USEWEARERGARMENTSBUDGET,"
				+ " exportDateFin,allowothercontracts, allowotherpricelists, masteraccountrelation ,"
				+ " priceconcerncode, invoicecouplingcode, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH,"
				+ " customertype,"
				+ " orderingstockroom_id ,"
				+ " soldtocustomer, billtocustomer,"
				+ " mininvamounttobereached, splitinvoicesperactivity  , contractperiod, prolongationperiod, canceladvanceperiod, taxexemptcode,"
				+ " contractusage, salesemployee1_id, salesemployee2_id, variableservices,"
				+ " exportdelnoteinfo , csvFileSeparator, chargeservicecosts, labelcolor,"
				+ " crmcustomernumber, printtaxonappendix, mininvoicepersplitgroup, internalbusinessunit_id,"
				+ " phaseddeliverywo, phaseddeliverysalesnote\t, defaultinvoicebusinessunit_id, consignmentcontactperson_id,"
				+ " consignmentnotetoemail, linenOrderingMethod, CHARGELOSSFORPOOLITEMS, inoutscanconfirmdeptchange"
				+ ", OUTSCANCONFIRMDEPTCPCHANGE, directinvallservices "
				+ ", internalcalcpercentagelog, internalcalcpercentagecog, printloadoptimizerdocument, deliveryterm_id,"
				+ " informpriceupdate, allowpartialinvoicing, cleanReturnFreeOfCharge, siccode_id"
				+ ", mainordercutoffdate "
				+ ", mainorderexpecteddeliverydate"
				+ ", routeassistantonsitesoilscan"
				+ ", targetaccount"
				+ ", maincustomertype"
				+ ", sortcustomer_id"
				+ ", scrutinyexcludecheckbags"
				+ ", scrutinyexcludecheckdv"
				+ ",  taxexemptcertificatedocument"
				+ ", taxexemptcertificatereceived"
				+ ", encryptedId"
				+ ", notchargeoutstandingloans "
				+ ", garmentbatchsorting"
				+ ", boxdeliverydocument"
				+ ", allowchargereturnrent"
				+ ", returnrentweeks"
				+ ", allowchargeminrent"
				+ ", minrentweeks"
				+ ", chargelossuniquepooldays"
				+ ", lossgracescheme_id"
				+ ", CUSTOMER.LOSSCHARGETRIGGER"
				+ ", preWashForGarments"
				+ ", bonuspaidto "
				+ ", bonuscustomer_id"
				+ ", bonuspayable"
				+ ", bonus"
				+ ", bonusinterval"
				+ ", bonusremark"
				+ ", othercustomer_id"
				+ ", secondlanguage_id"
				+ ", insurancestartdate"
				+ ", invwearerbreakdown"
				+ ", ediinfo_id"
				+ ", edivalue1"
				+ ", edivalue2"
				+ ", edivalue3"
				+ ", edivalue4"
				+ ", depreciationlosscharge, receivefromlaundryscan, sendtolaundryscan, repairspecificationoninvoice, porequired  "
				+ ", showreasoncodeoutscan"
				+ ", suppresscoldelnotelinen, allowrecalcplanneddata"
				+ ", salesorderdiscount"
				+ ", chargeamortizeduniqueitems"
				+ ", subcontractor, competitor_id"
				+ ", CNTUsageReportToEmail, CNTUsageReportContactPerson_ID"
				+ ", linenReduceFactor, contractcoefficient, usecontractcoefficient, returnsamecontainer, ownbatch  , usespecificinvoicecurrency, invoicecurrency_id"
				+ ", customgarmentcharge, useprodsizesurchargepricing, LOSSCHARGESTARTDATE"
				+ ", STACKCHECKMIXEDPRODUCTS"
				+ ", autosoilpercentage"
				+ ", galaxieincinlosspoolws"
				+ ", CASHDELAYCHARGE"
				+ " ) values (" + getParams(249) + ")";

		// TABLE_FIELDS_NOTLOADED holds fragments that are spliced into TABLE_FIELDS below rather
		// than selected on their own; each fragment starts with a leading comma so it can be
		// appended directly after the previous column. Index 0 reads columns from the customer row
		// itself, index 1 reads columns from the joined master account row.
		TABLE_FIELDS_NOTLOADED = new String[2];
		// These five customer columns are placed in the select list between canceladvanceperiod
		// and exportdelnoteinfo, so the loader reads them at that position; moving this fragment
		// shifts the index of every later column in the result set.
		TABLE_FIELDS_NOTLOADED[0] = ", c.TAXEXEMPTCODE, " +
				"c.contractusage, " +
				"c.salesemployee1_id," +
				"c.salesemployee2_id, " +
				"c.variableservices ";
		// These columns come from alias ma, the master account joined in LOAD, not from the
		// customer itself. They are selected right after the customer's own allowothercontracts,
		// allowotherpricelists and masteraccountrelation, so the result set carries both the
		// customer value and the master account value of the same fields; reading them by name
		// instead of position would be ambiguous.
		TABLE_FIELDS_NOTLOADED[1] = " , ma.allowothercontracts, " +
				"ma.allowotherpricelists, " +
				"ma.masteraccountrelation, " +
				"ma.ASSOCIATIONTYPE  ";

		// TABLE_FIELDS fixes the column order of the LOAD result set, so any code reading by
		// position depends on this exact sequence, including where the two NOTLOADED fragments are
		// spliced in. It is not in the same order as CREATE or STORE: for example systemuser_id
		// and timestamp appear here after CHAIN_ID, while CREATE lists them near the end. A change
		// to one statement does not carry over to the others. Columns present in CREATE but not
		// here, such as siccode_id, are written but not read back, and FIRSTSERVICEDATE is read
		// here but is neither inserted nor updated.
		TABLE_FIELDS = " c.CUSTOMERNUMBER, c.NAME, c.PHONENO, c.LEGALNAME, c.FAXNO,"
			    + "c.EMAIL, c.DATEACTIVE, c.DATEINACTIVE, c.ACTIVE, c.REMARK, c.SICCODE,"
			    + "c.SEARCHNAME, c.LEGACYCUSTOMERNUMBER, c.OCCUPANCYFROMSTOCKCOUNT, c.DEBTOR_ID, c.DEFAULTBUSINESSUNIT_ID, c.MASTERACCOUNT_ID,"
			    + "c.MASTERACCOUNT, c.MARKETSEGMENT_ID, c.SALESAREA_ID, c.CURRENCY_ID, c.COUNTRY_ID, c.LANGUAGE_ID,"
			    + "c.VISITADDRESS_ID, c.MAILADDRESS_ID, c.COMMUNICATIONMETHOD_ID, c.SOILCOUNT, c.DELIVERYNOTELAYOUT_ID, c.CONSIGNMENTNOTELAYOUT_ID,"
			    + "c.consignmentnotelevel, c.INTERNETORDERING, c.IMPORTOCCUPANCYHHT, c.RETURNLINEN, c.RETURNGARMENTS, c.CODEGARMENTSUNIQUELY,"
			    + "c.DAYSNOPREPCHARGE, c.CHARGEREPAIRS, c.GARMENTRENTSPECIFICATION, c.SWINGSUITDELIVERY, c.USESGARMENTDISPENSER, c.LOCKERMANAGEMENT,"
			    + "c.FIRSTDAYSGRADE_ID, c.DAYSSPECIALGRADE, c.FIRSTISSUEGRADE_ID, c.QUALITYGRADE_ID, c.SERVICETEAM_ID, c.STANDARDQTYDEFINITION,"
			    + "c.CORRECTSHORTAGES, c.CORRECTOVERDELIVERIES, c.INVOICELAYOUT_ID, c.INVOICECOPIES, c.MINIMUMINVOICEAMOUNT, c.TAXABLE,"
			    + "c.PAYMENTMETHOD, c.PAYMENTTYPE, c.STATES_ID, c.COUNTYTAXAUTHORITY_ID, c.CITYTAXAUTHORITY_ID, c.CUSTOMERMARKINGGARMENT, c.INVOICEFREQUENCY_ID,"
			    + "c.CODELABELLAYOUT_ID, c.NAMELABELLAYOUT_ID, c.ALLOWPREPCHARGEPERTEMPLATE, c.EMBLEMSPECIFICATION, c.ALLOWNEGATIVESTOCKCOUNT, c.OUTSCANSORT, c.CHARGEWASHFIRSTISSUE,"
			    + "c.ALLOWAUTOMATICSALES, c.CUSTOMERRELATED, c.CHARGERESIDUALVALUE, c.RENTPERIOD, c.SPLITINVOICES,"
			    + "c.VATNUMBER, c.CHAIN_ID, c.SYSTEMUSER_ID, c.TIMESTAMP, c.GARMENTINSURANCE, c.INVOICEADDRESS_ID, c.ILNNUMBER, c.USESBUNDLES,"
			    + "c.EXTRANAME1, c.EXTRANAME2, c.SCANSONDELIVERYNOTE, c.ASSOCIATIONTYPE,"
			    + "c.DIRECTINVDELIVERIES, c.DIRECTINVCLEANWEIGHTS, c.DIRECTINVSOILWEIGHTS, c.DIRECTINVMINIMUMAMOUNT, c.USECOVERPAGE, c.BULKPACKING,"
			    + "c.OWNEDCONTAINER, c.EDIMETHOD, c.delnoteforbulkputupitems, c.insurancepricetype, c.passerbycustomer, c.misturnoversegment_id,"
			    + "c.depositstockallowed, c.seasonautoflagallowed, c.signaturerequired, c.weeklyMinInvAmount, c.outscanconfirmwearerchng, c.flatratedtypecharge, c.inscanbasedforecast, c.loadingprogram,"
			    + "c.directinvsalesnotes, c.directinvsalesnotestype, c.deliverynotewithprices, c.autoloadpacking, c.chargeprecharges, c.chargerestockingfee, c.chargestockcharge,"
			    + "c.plantdepartment_id, c.chargelosscharge, c.nationalaccount_id, c.alternatesorting, c.inheritmapricelist, c.restrictonmaproducts,"
			    + "c.LOSTDATE, c.CONTRACTWEEKSLEFT, c.LOSTREVENUEAMOUNT, c.chargerepaircog, c.completnesscheckcontainer, c.allocationmethod, c.cogallowedonlyplpc, c.standardsbasedon , "
			    + "c.COCNUMBER, c.PNNUMBER, c.SERVICEEMPLOYEE_ID, c.COMMONCUSTOMER_ID, c.BONUSAGREEMENT, c.ACQUISIONCODE_ID, c.CUSTOMERRANKING_ID, c.TDCCode, c.SENDINVOICETO, c.USEWEARERGARMENTSBUDGET, "
			    + "c.exportDateFin, c.allowothercontracts, c.allowotherpricelists, c.masteraccountrelation, c.crmcustomernumber, c.printtaxonappendix, c.internalbusinessunit_id, "
			    + "c.consignmentcontactperson_id, c.consignmentnotetoemail, c.linenOrderingMethod, c.CHARGELOSSFORPOOLITEMS, "
			    + "c.internalcalcpercentagelog, c.internalcalcpercentagecog, c.printLoadOptimizerDocument, c.deliveryterm_id, c.informpriceupdate, c.allowpartialinvoicing, "
			    + "c.cleanReturnFreeOfCharge, c.scrutinyexcludecheckbags, c.scrutinyexcludecheckdv, c.NOTCHARGEOUTSTANDINGLOANS, "
				+ "c.insurancestartdate, c.invwearerbreakdown, c.salesorderdiscount, "
				+ "c.CNTUsageReportToEmail, c.CNTUsageReportContactPerson_ID  "
				+ TABLE_FIELDS_NOTLOADED[1] + ","
			    + "c.priceconcerncode, c.invoicecouplingcode, "
			    + "c.SUPPRESSPRINTDELNOTE, c.SUPPRESSPRINTDELNOTEBATCH, "
			    + "c.customertype, "
			    + "c.orderingstockroom_id, "
			    + "c.soldtocustomer, c.billtocustomer, c.mininvamounttobereached, c.splitinvoicesperactivity, c.contractperiod, c.prolongationperiod, c.canceladvanceperiod "
			    + TABLE_FIELDS_NOTLOADED[0]
			    + ", c.exportdelnoteinfo, c.csvfileseparator, "
			    + "c.chargeservicecosts, c.labelcolor, "
			    + "c.mininvoicepersplitgroup, c.phaseddeliverywo, c.phaseddeliverysalesnote, "
			    + "c.defaultinvoicebusinessunit_id, c.inoutscanconfirmdeptchange, C.OUTSCANCONFIRMDEPTCPCHANGE, "
			    + "c.directinvallservices, "
			    + " c.mainordercutoffdate, c.mainorderexpecteddeliverydate, c.routeassistantonsitesoilscan, "
			    + "c.targetaccount, c.maincustomertype, c.sortcustomer_id, c.taxexemptcertificatedocument, c.taxexemptcertificatereceived, "
			    + "c.encryptedId, c.garmentbatchsorting, c.boxdeliverydocument, c.allowchargereturnrent, c.returnrentweeks, c.allowchargeminrent, c.minrentweeks, "
			    + "c.chargelossuniquepooldays, c.lossgracescheme_id, c.LOSSCHARGETRIGGER, c.preWashForGarments, "
			    + "c.bonuspaidto, c.bonuscustomer_id, c.bonuspayable, c.bonus, c.bonusinterval, c.bonusremark, "
			    + "c.othercustomer_id, c.secondlanguage_id, "
			    + "c.ediinfo_id, c.edivalue1, c.edivalue2, c.edivalue3, c.edivalue4, "
			    + "c.depreciationlosscharge, c.receivefromlaundryscan, c.sendtolaundryscan, c.repairspecificationoninvoice, c.porequired , "
			    + "c.showreasoncodeoutscan, c.suppresscoldelnotelinen, c.allowrecalcplanneddata, c.chargeamortizeduniqueitems, "
			    + "c.subcontractor, c.competitor_id, c.linenReduceFactor,"
			    + "c.contractcoefficient, c.usecontractcoefficient, c.returnsamecontainer, c.ownbatch, "
			    + "c.usespecificinvoicecurrency, c.invoicecurrency_id , c.customgarmentcharge, c.useprodsizesurchargepricing, c.LOSSCHARGESTARTDATE , "
			    + "c.STACKCHECKMIXEDPRODUCTS, c.autosoilpercentage, c.galaxieincinlosspoolws, c.CASHDELAYCHARGE, c.FIRSTSERVICEDATE ";

		// Load
		LOAD = "select  " + TABLE_FIELDS + " from CUSTOMER c, CUSTOMER ma "
				+ " where c.CUSTOMER_ID = ? and c.masteraccount_id = ma.customer_id";

		// Store
		STORE = "update CUSTOMER set CUSTOMERNUMBER = ?,"
				+ "NAME = ?,PHONENO = ?,LEGALNAME = ?,FAXNO = ?,EMAIL = ?,DATEACTIVE = ?,"
				+ "DATEINACTIVE = ?,ACTIVE = ?, REMARK = ?,SICCODE = ?,SEARCHNAME = ?,"
				+ "LEGACYCUSTOMERNUMBER = ?,OCCUPANCYFROMSTOCKCOUNT = ?,DEBTOR_ID = ?,"
				+ "DEFAULTBUSINESSUNIT_ID = ?,MASTERACCOUNT_ID = ?,MASTERACCOUNT=?,"
				+ "MARKETSEGMENT_ID=?,SALESAREA_ID = ?,CURRENCY_ID = ?,COUNTRY_ID = ?,"
				+ "LANGUAGE_ID = ?,VISITADDRESS_ID = ?,MAILADDRESS_ID = ?,COMMUNICATIONMETHOD_ID = ?,"
				+ "SOILCOUNT=?,DELIVERYNOTELAYOUT_ID=?,"
				+ "CONSIGNMENTNOTELAYOUT_ID=?,"
				+ "consignmentnotelevel=?,"
				+ "INTERNETORDERING=?,IMPORTOCCUPANCYHHT=?,RETURNLINEN=?,RETURNGARMENTS=?,"
				+ "CODEGARMENTSUNIQUELY=?,DAYSNOPREPCHARGE=?,CHARGEREPAIRS=?,GARMENTRENTSPECIFICATION=?,"
				+ "SWINGSUITDELIVERY=?,USESGARMENTDISPENSER=?,LOCKERMANAGEMENT=?,"
				+ "FIRSTDAYSGRADE_ID=?,DAYSSPECIALGRADE=?,FIRSTISSUEGRADE_ID=?,"
				+ "QUALITYGRADE_ID=?,SERVICETEAM_ID=?,STANDARDQTYDEFINITION=?,CORRECTSHORTAGES=?,"
				+ "CORRECTOVERDELIVERIES=?,INVOICELAYOUT_ID=?,INVOICECOPIES=?,MINIMUMINVOICEAMOUNT=?,"
				+ "TAXABLE=?,PAYMENTMETHOD=?,PAYMENTTYPE=?,STATES_ID=?,COUNTYTAXAUTHORITY_ID=?,"
				+ "CITYTAXAUTHORITY_ID=?,CUSTOMERMARKINGGARMENT=?,INVOICEFREQUENCY_ID=?,"
				+ "CODELABELLAYOUT_ID=?,NAMELABELLAYOUT_ID=?,ALLOWPREPCHARGEPERTEMPLATE=?,EMBLEMSPECIFICATION=?,"
				+ "ALLOWNEGATIVESTOCKCOUNT=?,OUTSCANSORT=?,CHARGEWASHFIRSTISSUE=?,ALLOWAUTOMATICSALES=?,CUSTOMERRELATED=?,"
				+ "CHARGERESIDUALVALUE=?,RENTPERIOD=?,SPLITINVOICES=?,VATNUMBER=?,"
				+ "CHAIN_ID=?,SYSTEMUSER_ID=?,TIMESTAMP=?,GARMENTINSURANCE=?,"
				+ "INVOICEADDRESS_ID=?,ILNNUMBER=?,USESBUNDLES=?,EXTRANAME1=?,EXTRANAME2=?,SCANSONDELIVERYNOTE=?,ASSOCIATIONTYPE=?"
				+ ",DIRECTINVDELIVERIES=?,DIRECTINVCLEANWEIGHTS=?,DIRECTINVSOILWEIGHTS=?,DIRECTINVMINIMUMAMOUNT=?,USECOVERPAGE=?,"
				+ "BULKPACKING=?,OWNEDCONTAINER=?,EDIMETHOD=?,delnoteforbulkputupitems=?,insurancepricetype = ?,passerbycustomer = ?, "
				+ "misturnoversegment_id = ?,depositstockallowed = ?,seasonautoflagallowed = ?, signaturerequired = ?, weeklyMinInvAmount = ?, "
				+ "outscanconfirmwearerchng = ?, flatratedtypecharge = ?, inscanbasedforecast  = ?, loadingprogram = ?, directinvsalesnotes = ?, "
				+ "directinvsalesnotestype = ?, deliverynotewithprices = ?, autoloadpacking = ?,chargeprecharges = ?,chargerestockingfee = ?,"
				+ "chargestockcharge = ?, plantdepartment_id = ?, chargelosscharge = ?, nationalaccount_id = ?, alternatesorting = ?, "
				+ "inheritmapricelist = ?, restrictonmaproducts = ?, LOSTDATE = ?, CONTRACTWEEKSLEFT = ?, LOSTREVENUEAMOUNT = ?, "
				+ "chargerepaircog = ?, completnesscheckcontainer = ?, allocationmethod = ?, cogallowedonlyplpc = ?, standardsbasedon = ?, "
				+ "COCNUMBER = ?, PNNUMBER = ?, SERVICEEMPLOYEE_ID = ?, COMMONCUSTOMER_ID = ?, BONUSAGREEMENT = ?, "
				+ "ACQUISIONCODE_ID = ?, CUSTOMERRANKING_ID = ?, TDCCode = ?, SENDINVOICETO = ?, USEWEARERGARMENTSBUDGET = ?, "
				+ "exportDateFin = ? ,allowothercontracts = ?, allowotherpricelists = ?, masteraccountrelation = ?, "
				+ "priceconcerncode = ?,  invoicecouplingcode = ?, SUPPRESSPRINTDELNOTE = ?, SUPPRESSPRINTDELNOTEBATCH = ? "
				+ ", customertype = ?, "
				+ "orderingstockroom_id = ?, "
	            + "SOLDTOCUSTOMER = ?, BILLTOCUSTOMER = ?, "
	            + "mininvamounttobereached = ?, splitinvoicesperactivity = ?, contractperiod = ?, prolongationperiod = ?, canceladvanceperiod = ?, "
	            + "TAXEXEMPTCODE=?, "
	            + "contractusage = ?, salesemployee1_id = ?, salesemployee2_id = ?, variableservices = ?, "
	            + "exportdelnoteinfo = ?, csvFileSeparator = ?, chargeservicecosts = ? "
	     		+ ", labelcolor = ?, crmcustomernumber = ?, printtaxonappendix = ?, mininvoicepersplitgroup = ?, "
	     		+ "internalbusinessunit_id = ?, phaseddeliverywo = ?, phaseddeliverysalesnote = ?, DEFAULTINVOICEBUSINESSUNIT_ID = ?, "
	     		+ "consignmentcontactperson_id = ?, consignmentnotetoemail = ? "
	     		+ ", linenOrderingMethod = ?, CHARGELOSSFORPOOLITEMS = ?, inoutscanconfirmdeptchange = ? "
	     		+ ", OUTSCANCONFIRMDEPTCPCHANGE = ?, "
	     		+ "directinvallservices = ?, internalcalcpercentagelog = ?, internalcalcpercentagecog =? "
	     		+ ", printloadoptimizerdocument = ?, deliveryterm_id = ?, informpriceupdate = ?, allowpartialinvoicing = ?, cleanReturnFreeOfCharge = ?, siccode_id = ?"
	     		+ ",mainordercutoffdate = ?, mainorderexpecteddeliverydate = ?, routeassistantonsitesoilscan = ?, "
	     		+ "targetaccount = ?, maincustomertype = ?, sortcustomer_id = ?, "
		     	+ "scrutinyexcludecheckbags = ?, scrutinyexcludecheckdv = ?, "
		     	+ "taxexemptcertificatedocument = ?, taxexemptcertificatereceived = ?, encryptedId = ?, NOTCHARGEOUTSTANDINGLOANS = ?, garmentbatchsorting = ?, "
		     	+ "boxdeliverydocument = ?, allowchargereturnrent = ?, returnrentweeks = ?, allowchargeminrent = ?, minrentweeks = ?, "
		     	+ "chargelossuniquepooldays = ?, lossgracescheme_id = ?, CUSTOMER.LOSSCHARGETRIGGER = ?,"
	            + "preWashForGarments = ?, "
		     	+ "bonuspaidto = ?, bonuscustomer_id = ?, bonuspayable = ?, bonus = ?, "
		     	+ "bonusinterval = ?, bonusremark = ?, "
		     	+ "othercustomer_id = ?, secondlanguage_id = ?, insurancestartdate = ?, invwearerbreakdown = ?, "
		     	+ "ediinfo_id = ?, edivalue1 = ?, edivalue2 = ?, edivalue3 = ?, edivalue4 = ? "
	            + ", depreciationlosscharge = ?, receivefromlaundryscan = ?, sendtolaundryscan = ?, repairspecificationoninvoice = ?, porequired = ?, showreasoncodeoutscan = ? "
				+ ", suppresscoldelnotelinen = ?, allowrecalcplanneddata = ?, "
				+ "salesorderdiscount = ?, chargeamortizeduniqueitems = ?, "
	            + "subcontractor = ?, "
	            + "competitor_id = ?, "
	            + "CNTUsageReportToEmail = ?, CNTUsageReportContactPerson_ID = ?, "
	            + "linenReduceFactor = ? "
	            + ", contractcoefficient = ?, usecontractcoefficient = ?, returnsamecontainer = ?, ownbatch = ?, usespecificinvoicecurrency = ?, invoicecurrency_id = ?"
	            + ", customgarmentcharge = ?, useprodsizesurchargepricing = ?, LOSSCHARGESTARTDATE = ?"
	            + ",  STACKCHECKMIXEDPRODUCTS = ?"
	            + ", autosoilpercentage = ?, galaxieincinlosspoolws = ?"
	            + ", CASHDELAYCHARGE = ? "
		     	+ " where CUSTOMER_ID = ? ";

		// Remove
		REMOVE = "delete from CUSTOMER where customer_id = ? ";

		// The select for update takes a row lock on the customer and returns the last writer and
		// timestamp, letting the caller compare them with the values it loaded before running
		// STORE; the lock only holds while the surrounding transaction stays open. If no row
		// matches the id, nothing is locked and no row comes back.
		LOCK_AND_GET_UPD_INFO =
				"select systemuser_id, timestamp from CUSTOMER where customer_id = ? "
					+ " for update";

		// TABLE_FIELDS_INI is the select list with the leading "select" but no from or where
		// clause, so callers must append their own from clause using the aliases c and ma, joining
		// ma to c the way LOAD does, or the ma columns will not resolve.
		TABLE_FIELDS_INI = "select  " + TABLE_FIELDS;
	}
}
