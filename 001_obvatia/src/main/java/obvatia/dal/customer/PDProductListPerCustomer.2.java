package obvatia.dal.customer;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.util.ABSStringUtils;

import org.springframework.stereotype.Repository;

@Repository public final class PDProductListPerCustomer 
	extends PersistenceDelegate <ProductListPerCustomer> implements IPDProductListPerCustomer {

    // Builds the SQL statements used to load, create, store, remove and lock product list entries.
    public PDProductListPerCustomer() {
        // One "?" placeholder per inserted column (150 in total).
        StringBuilder builder = new StringBuilder("?");
        for (int i = 0; i < 149; i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{",?"});
        }
        String bindings = builder.toString();

        TABLE_FIELDS_NOTLOADED = new String[3];
        TABLE_FIELDS_NOTLOADED[0] = "(  select /*+ ordered use_nl (distributionpoint, productlistperdistribpoint, rentalqtyadjustment) "
                    + "index (department XIF51DEPARTMENT) "
                    + "index (distributionpoint XAK2DISTRIBUTIONPOINT) "
                    + "index (productlistperdistribpoint XAK2PRODUCTLISTPERDISTRIBPOINT) "
                    + "index (rentalqtyadjustment XAK1RENTALQTYADJUSTMENT) */ "
                    + "coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0)      from department, distributionpoint, productlistperdistribpoint, rentalqtyadjustment"
                    + "       where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID"
                    + " and        PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID"
                    + " and        DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID"
                    + " and        DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID"
                    + " and        PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID"
                    + " and        PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID"
                    + " and        PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID"
                    + " and        ADJUSTMENTDATE <= ? ) ";
        
        TABLE_FIELDS_NOTLOADED[1] 
                = " , MINQTYTODELIVER, MAXQTYTODELIVER " 
                + ", ORDERVIAWEB, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, CUSTOMERCOSTSPECIFICATION_ID, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, SHORTCOUNTCODE, NANNUMBER "
                + " ";
                
        TABLE_FIELDS_NOTLOADED[2] 
                = " , SPECIFICWEIGHINGCATEGORY_ID, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLRENTPRICE "
                + ", COSTPRICEINCLWEIGHTPRICE, COSTPRICEINCLCOSTREPORTPRICE, INTERNALCALCPERCENTAGELOG, INTERNALCALCPERCENTAGECOG, DEEDELIVERYFREQUENCY, CHARGERENTNORETURNPOOLAFTERWKS "
                + " , ALLOWMODIFICATIONSFORSALES, ALLOWMODIFICATIONSFORRENT, BUDGETUSAGE, CUSTOMERBUDGETDEFINITION_ID, RENTCUSTBUDGETDEFINITION_ID, SALESCUSTBUDGETDEFINITION_ID "
                + ", BM4ALLOWSALES, NOOFWASHESNOCHECKPOINT, CHARGELOSSUNIQUEPOOLDAYS, SELFPAYMENT, DEPRECIATIONLOSSSCHEME_ID "
                ;

        TABLE_FIELDS 
            = "product_id, dateactive, dateinactive, finishingmethod_id, codeuniquely \t"
            + ", soilweight, customer_id, onsiteinventorycount, sizedefinition_id, systemuser_id, rentpriceperfrequency \t"
            + ", changesperweek, percentageafterdepreciation, timestamp, billingmethod, soilcountmethod, srcmethod \t"
            + ", cleancount, srcpercentagesoilcount, srcpercentageinventory, srcpercentagebilledqty, CONTRACTPURCHASEORDER_ID,  CONTRACTPURCHASEORDERLINE_ID, srcquantity, srcfrequency, chargeoveruse \t"
            + ", chargestockroominventory, minimumturnaround, minimumquantity, qtyfreeofcharge, customcode, customdescription \t"
            + ", custombundlesize, gaincompetitor_id, gainreason_id, lostreason_id, lostcompetitor_id, residualvaluescheme_id \t"
            + ", delayedevenexchange, inventorybillingtype, minimumfrequency, deliverreplacementqty, emblemtemplate_id, washingprocess_id \t"
            + ", automaticsales, customerrelated, autoreplafterlifetime, chargerentinactiveseason, seasontype_id, chargewashespack"
            + "  , raggeditemaction, rentbusinessunit_id, confirmproductonpda, commissionpayable, commissionenddate, autosoil, autosoilpercentage, chargelossforpool, defaultsupplier_id"
            + " , DEFAULTRETURNGRADE_ID, CODELABELLAYOUT_ID, NAMELABELLAYOUT_ID, freeCleanChange, RESETRVUPONREISSUE, ENDRENTDATEMETHOD, SEASONALRENT, SHOWFOCRENTONINVOICE, ALLOWPREWASH"
            + " , GDIMPORTRELEVANT, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED"
            + "  , CLIENTFILTERSTANDARD, SRCPERCENTAGEDELIVEREDQTY, BM1RENTCPWMAX, SUPPRESSONPACKINGREPORTS, "
            + TABLE_FIELDS_NOTLOADED[0]
            + " , specificputuptype, quantityreturned, straightevenexchange, eannumber, finishingcode_id \t"
            + ", freeqtyfrequency, SALESEMPLOYEE_ID, CHARGEWASHESONLYFORCOG, RETURNSTOCKALLOWED, maxwashes, NUMBERWASHESSPECIALTREATMENT"
            + "  , DEPOSITSTOCKALLOWED, DEPOSITSTOCKLOCATION, DEPOSITSTOCKCHARGEPERCENTAGE, BUDGETRELEVANT, deedeliveryscheme_id, ALLOWTOREPLACE, REMARK"
            + "  , WEARERGARMENTSBUDGETVALUE, LOCATION, CHARGERESVALUENEWONLY, UNIQUELOCATION, AUTOREPLACEMENTDIFFERENCE, PRICEUSAGE, INVOICEFREQRELATEDRENTPRICE"
            + " , INVWASHBASEDONSOIL, SRCCHARGERENT, SPECIFICFILLPERCENTAGE, IMAGECARE, TREATMENTCHECKSCHEME_ID, DELIVERYLABELLAYOUT_ID, SALESEMPLOYEE2_ID"
            + "  , ALLOWRETURNTOSTOCK, CHARGEEXCESS, NOTCHARGEOUTSTANDINGLOANS, MINRESIDUALVALUEAMOUNT, CHARGERENTNOTRETURNED,"
            + "  BM1FIXEDWEARERS"
            + "  , STERILISATIONREQUIRED, TREATMENTSPERSUBCONTRACTOR_ID, MAXIMUMNUMBEROFREPAIRS, PRINTREMARKONINVOICE, USECHIPPINGRATEDEE"
            + "  , USECHIPPINGRATEEXCHCART, CHARGERENTONSTOCK, RENTONSTOCKSTOCKCHARGEPERCENTAGE "
            + TABLE_FIELDS_NOTLOADED[1] + TABLE_FIELDS_NOTLOADED[2];

        LOAD = "select " + TABLE_FIELDS + " from PRODUCTLISTPERCUSTOMER " 
                + "where productlistpercustomer_id = ? ";

        CREATE  
        = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, DATEACTIVE,"
        + "DATEINACTIVE, FINISHINGMETHOD_ID, CODEUNIQUELY,"
        + "SOILWEIGHT,CUSTOMER_ID, ONSITEINVENTORYCOUNT,"
        + "SIZEDEFINITION_ID, SYSTEMUSER_ID,"
        + "RENTPRICEPERFREQUENCY,CHANGESPERWEEK,"
        + "PERCENTAGEAFTERDEPRECIATION,TIMESTAMP,"
        + "BILLINGMETHOD,SOILCOUNTMETHOD,"
        + "SRCMETHOD,CLEANCOUNT,"
        + "SRCPERCENTAGESOILCOUNT,SRCPERCENTAGEINVENTORY,"
        + "SRCQUANTITY,SRCFREQUENCY,"
        + "CHARGEOVERUSE,CHARGESTOCKROOMINVENTORY,"
        + "MINIMUMTURNAROUND,MINIMUMQUANTITY,"
        + "QTYFREEOFCHARGE,CUSTOMCODE,"
        + "CUSTOMDESCRIPTION,CUSTOMBUNDLESIZE,"
        + "GAINCOMPETITOR_ID,GAINREASON_ID,"
        + "LOSTREASON_ID,LOSTCOMPETITOR_ID,"
        + "RESIDUALVALUESCHEME_ID,DELAYEDEVENEXCHANGE,"
        + "INVENTORYBILLINGTYPE,MINIMUMFREQUENCY,"
        + "DELIVERREPLACEMENTQTY,EMBLEMTEMPLATE_ID,"
        + "WASHINGPROCESS_ID,AUTOMATICSALES,"
        + "CUSTOMERRELATED,AUTOREPLAFTERLIFETIME,"
        + "CHARGERENTINACTIVESEASON,SEASONTYPE_ID,"
        + "CHARGEWASHESPACK,"
        + "SPECIFICPUTUPTYPE,QUANTITYRETURNED,"
        + "STRAIGHTEVENEXCHANGE,EANNUMBER,"
        + "FINISHINGCODE_ID,FREEQTYFREQUENCY,"
        + "SALESEMPLOYEE_ID, CHARGEWASHESONLYFORCOG, "
        + "RETURNSTOCKALLOWED, maxwashes, NUMBERWASHESSPECIALTREATMENT, "
        + "DEPOSITSTOCKALLOWED, DEPOSITSTOCKLOCATION, "
        + "DEPOSITSTOCKCHARGEPERCENTAGE, BUDGETRELEVANT, DEEDELIVERYSCHEME_ID, "
        + "ALLOWTOREPLACE, REMARK, "
        + "WEARERGARMENTSBUDGETVALUE, LOCATION, CHARGERESVALUENEWONLY, "
        + "UNIQUELOCATION, AUTOREPLACEMENTDIFFERENCE, PRICEUSAGE, "
        + "INVOICEFREQRELATEDRENTPRICE, "
        + "INVWASHBASEDONSOIL, SRCCHARGERENT, SPECIFICFILLPERCENTAGE, "
        + "IMAGECARE, TREATMENTCHECKSCHEME_ID, DELIVERYLABELLAYOUT_ID, "
        + "SALESEMPLOYEE2_ID, ALLOWRETURNTOSTOCK, "
        + "MINQTYTODELIVER, MAXQTYTODELIVER, "
        + "ORDERVIAWEB, DEFAULTSTOCKROOM_ID, "
        + "FIXEDSTOCKROOM, CUSTOMERCOSTSPECIFICATION_ID, "
        + "CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, RAGGEDITEMACTION, "
        + "SHORTCOUNTCODE, NANNUMBER, "
        + "SPECIFICWEIGHINGCATEGORY_ID, COSTPRICEINCLWASHSALESPRICE, "
        + "COSTPRICEINCLRENTPRICE, COSTPRICEINCLWEIGHTPRICE, "
        + "COSTPRICEINCLCOSTREPORTPRICE, INTERNALCALCPERCENTAGELOG, "
        + "INTERNALCALCPERCENTAGECOG, DEEDELIVERYFREQUENCY, "
        + "CHARGEEXCESS, "
        + "CHARGERENTNORETURNPOOLAFTERWKS, "
        + "ALLOWMODIFICATIONSFORSALES, "
        + "ALLOWMODIFICATIONSFORRENT, "
        + "BUDGETUSAGE, "
        + "CUSTOMERBUDGETDEFINITION_ID, "
        + "RENTCUSTBUDGETDEFINITION_ID, "
        + "SALESCUSTBUDGETDEFINITION_ID, "
        + "BM4ALLOWSALES, "
        + "NOOFWASHESNOCHECKPOINT, "
        + "NOTCHARGEOUTSTANDINGLOANS, "
        + "CHARGELOSSUNIQUEPOOLDAYS, "
        + "RENTBUSINESSUNIT_ID, "
        + "SRCPERCENTAGEBILLEDQTY, "
        + "CONTRACTPURCHASEORDER_ID, "
        + " CONTRACTPURCHASEORDERLINE_ID, " 
        + "SELFPAYMENT, "
        + "CONFIRMPRODUCTONPDA, "
        + "COMMISSIONPAYABLE, "
        + "COMMISSIONENDDATE, "
        + "AUTOSOIL, "
        + "AUTOSOILPERCENTAGE, "
        + "CHARGELOSSFORPOOL, "
        + "DEFAULTSUPPLIER_ID, "
        + "DEFAULTRETURNGRADE_ID, "
        + "CODELABELLAYOUT_ID, "
        + "NAMELABELLAYOUT_ID, "
        + "FREECLEANCHANGE, "
        + "RESETRVUPONREISSUE, "
        + "ENDRENTDATEMETHOD, "
        + "SEASONALRENT, "
        + "DEPRECIATIONLOSSSCHEME_ID, "
        + "SHOWFOCRENTONINVOICE, "
        + "ALLOWPREWASH, "
        + "GDIMPORTRELEVANT, "  
        + "MINRESIDUALVALUEAMOUNT, "
        + "CHARGERENTNOTRETURNED, "
        + "BM1FIXEDWEARERS, "
        + "STERILISATIONREQUIRED, "
        + "TREATMENTSPERSUBCONTRACTOR_ID, "
        + "MAXIMUMNUMBEROFREPAIRS, "
        + "PRINTREMARKONINVOICE, "
        + "USECHIPPINGRATEDEE, "
        + "USECHIPPINGRATEEXCHCART, "
        + "CLIENTFILTERSTANDARD, "
        + "CHARGERENTONSTOCK, "
        + "RENTONSTOCKSTOCKCHARGEPERCENTAGE, "
        + "SRCPERCENTAGEDELIVEREDQTY, "
        + "BM1RENTCPWMAX, "
        + "SUPPRESSONPACKINGREPORTS )"
        + "values (" + bindings + ") ";

        STORE   
        = "update PRODUCTLISTPERCUSTOMER set "
        + "PRODUCT_ID                  = ?"
        + ",DATEACTIVE                  = ?"
        + ",DATEINACTIVE                = ?"
        + ",FINISHINGMETHOD_ID          = ?"
        + ",CODEUNIQUELY                = ?"
        + ",SOILWEIGHT                  = ?"
        + ",CUSTOMER_ID                 = ?"
        + ",ONSITEINVENTORYCOUNT        = ?"
        + ",SIZEDEFINITION_ID           = ?"
        + ",SYSTEMUSER_ID               = ?"
        + ",RENTPRICEPERFREQUENCY       = ?"
        + ",CHANGESPERWEEK              = ?"
        + ",PERCENTAGEAFTERDEPRECIATION = ?"
        + ",TIMESTAMP                   = ?"
        + ",BILLINGMETHOD               = ?"
        + ",SOILCOUNTMETHOD             = ?"
        + ",SRCMETHOD                   = ?"
        + ",CLEANCOUNT                  = ?"
        + ",SRCPERCENTAGESOILCOUNT      = ?"
        + ",SRCPERCENTAGEINVENTORY      = ?"
        + ",SRCQUANTITY                 = ?"
        + ",SRCFREQUENCY                = ?"
        + ",CHARGEOVERUSE               = ?"
        + ",CHARGESTOCKROOMINVENTORY    = ?"
        + ",MINIMUMTURNAROUND           = ?"
        + ",MINIMUMQUANTITY             = ?"
        + ",QTYFREEOFCHARGE             = ?"
        + ",CUSTOMCODE                  = ?"
        + ",CUSTOMDESCRIPTION           = ?"
        + ",CUSTOMBUNDLESIZE            = ?"
        + ",GAINCOMPETITOR_ID           = ?"
        + ",GAINREASON_ID               = ?"
        + ",LOSTREASON_ID               = ?"
        + ",LOSTCOMPETITOR_ID           = ?"
        + ",RESIDUALVALUESCHEME_ID      = ?"
        + ",DELAYEDEVENEXCHANGE         = ?"
        + ",INVENTORYBILLINGTYPE        = ?"
        + ",MINIMUMFREQUENCY            = ?"
        + ",DELIVERREPLACEMENTQTY       = ?"
        + ",EMBLEMTEMPLATE_ID           = ?"
        + ",WASHINGPROCESS_ID           = ?"
        + ",AUTOMATICSALES              = ?"
        + ",CUSTOMERRELATED             = ?"
        + ",AUTOREPLAFTERLIFETIME       = ?"
        + ",CHARGERENTINACTIVESEASON    = ?"
        + ",SEASONTYPE_ID               = ?"
        + ",CHARGEWASHESPACK            = ?"
        + ",SPECIFICPUTUPTYPE           = ?"
        + ",QUANTITYRETURNED            = ?"
        + ",STRAIGHTEVENEXCHANGE        = ?"
        + ",EANNUMBER                   = ?"
        + ",FINISHINGCODE_ID            = ?"
        + ",FREEQTYFREQUENCY            = ?"
        + ",SALESEMPLOYEE_ID            = ?"
        + ",CHARGEWASHESONLYFORCOG      = ?"
        + ",RETURNSTOCKALLOWED          = ?"
        + ",MAXWASHES                   = ?"
        + ",NUMBERWASHESSPECIALTREATMENT= ?"
        + ",DEPOSITSTOCKALLOWED         = ?"
        + ",DEPOSITSTOCKLOCATION        = ?"
        + ",DEPOSITSTOCKCHARGEPERCENTAGE= ?"
        + ",BUDGETRELEVANT              = ?"
        + ",DEEDELIVERYSCHEME_ID        = ?"
        + ", ALLOWTOREPLACE              = ?"
        + ", REMARK                      = ?"
        + ", WEARERGARMENTSBUDGETVALUE   = ?"
        + ", LOCATION                    = ?"
        + ", CHARGERESVALUENEWONLY       = ?"
        + ", UNIQUELOCATION              = ?"
        + ", AUTOREPLACEMENTDIFFERENCE   = ?"
        + ", PRICEUSAGE                  = ?"
        + ", INVOICEFREQRELATEDRENTPRICE = ?"
        + ",INVWASHBASEDONSOIL          = ?"
        + ", SRCCHARGERENT\t\t\t\t\t\t\t\t= ?"
        + ", SPECIFICFILLPERCENTAGE      = ?"
        + ",IMAGECARE\t\t\t\t\t\t\t\t\t\t= ?"
        + ", TREATMENTCHECKSCHEME_ID\t\t\t= ?"
        + ", DELIVERYLABELLAYOUT_ID\t\t\t= ?"
        + ",SALESEMPLOYEE2_ID           = ?"
        + ", ALLOWRETURNTOSTOCK          = ?"
        + ", MINQTYTODELIVER             = ?"
        + ", MAXQTYTODELIVER             = ?"
        + ", ORDERVIAWEB                 = ?"
        + ", DEFAULTSTOCKROOM_ID         = ?"
        + ", FIXEDSTOCKROOM              = ?"
        + ", CUSTOMERCOSTSPECIFICATION_ID= ?"
        + ", CHARGESERVICECOSTS \t\t\t\t\t= ?"
        + ", CHARGESERVICECOSTSFOR \t\t\t= ?"
        + ", RAGGEDITEMACTION       \t\t\t= ?"
        + ", SHORTCOUNTCODE              = ?"
        + ", NANNUMBER                   = ?"
        + ", SPECIFICWEIGHINGCATEGORY_ID  = ?"
        + ", COSTPRICEINCLWASHSALESPRICE  = ?"
        + ", COSTPRICEINCLRENTPRICE       = ?"
        + ", COSTPRICEINCLWEIGHTPRICE     = ?"
        + ", COSTPRICEINCLCOSTREPORTPRICE = ?"
        + ", INTERNALCALCPERCENTAGELOG    = ?"
        + ", INTERNALCALCPERCENTAGECOG    = ?"
        + ", DEEDELIVERYFREQUENCY         = ?"
        + ", CHARGEEXCESS                 = ?"
        + ", CHARGERENTNORETURNPOOLAFTERWKS = ?"
        + " , ALLOWMODIFICATIONSFORSALES = ?"
        + " , ALLOWMODIFICATIONSFORRENT  = ?"
        + " , BUDGETUSAGE  = ?"
        + " , CUSTOMERBUDGETDEFINITION_ID  = ?"
        + " , RENTCUSTBUDGETDEFINITION_ID = ?"
        + " , SALESCUSTBUDGETDEFINITION_ID = ?"
        + " , BM4ALLOWSALES = ?"
        + " , NOOFWASHESNOCHECKPOINT = ?"
        + " , NOTCHARGEOUTSTANDINGLOANS = ?"
        + " , CHARGELOSSUNIQUEPOOLDAYS = ?"
        + " , RENTBUSINESSUNIT_ID = ?"
        + " , SRCPERCENTAGEBILLEDQTY       = ?"
        + " , CONTRACTPURCHASEORDER_ID = ?"
        + " , CONTRACTPURCHASEORDERLINE_ID = ?"
        + " , SELFPAYMENT  = ?"
        + " , CONFIRMPRODUCTONPDA = ?"
        + " , COMMISSIONPAYABLE = ?"
        + " , COMMISSIONENDDATE = ?"
        + " , AUTOSOIL = ?"
        + " , AUTOSOILPERCENTAGE = ?"
        + " , CHARGELOSSFORPOOL = ?"
        + " , DEFAULTSUPPLIER_ID = ?"
        + " , DEFAULTRETURNGRADE_ID = ?"
        + " , CODELABELLAYOUT_ID = ?"
        + " , NAMELABELLAYOUT_ID = ?"
        + " , FREECLEANCHANGE = ?"
        + " , RESETRVUPONREISSUE = ?"
        + " , ENDRENTDATEMETHOD = ?"
        + " , SEASONALRENT = ?"
        + " , DEPRECIATIONLOSSSCHEME_ID = ?"
        + " , SHOWFOCRENTONINVOICE = ?"
        + " , ALLOWPREWASH = ?"
        + " , GDIMPORTRELEVANT = ?"
        + " , MINRESIDUALVALUEAMOUNT = ?"
        + " , CHARGERENTNOTRETURNED = ?"
        + " , BM1FIXEDWEARERS = ?"
        + " , STERILISATIONREQUIRED = ?"
        + " , TREATMENTSPERSUBCONTRACTOR_ID = ?"
        + " , MAXIMUMNUMBEROFREPAIRS = ?"
        + " , PRINTREMARKONINVOICE = ?"
        + " , USECHIPPINGRATEDEE = ?"
        + " , USECHIPPINGRATEEXCHCART = ?"
        + " , CLIENTFILTERSTANDARD = ?"
        + " , CHARGERENTONSTOCK = ?"
        + " , RENTONSTOCKSTOCKCHARGEPERCENTAGE = ?"
        + " , SRCPERCENTAGEDELIVEREDQTY = ?"
        + " , BM1RENTCPWMAX = ?"
        + " , SUPPRESSONPACKINGREPORTS = ?"
        + "  where PRODUCTLISTPERCUSTOMER_ID = ? ";

        REMOVE  
        =   "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? ";

        LOCK_AND_GET_UPD_INFO 
        = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER  "
        + "where PRODUCTLISTPERCUSTOMER_ID = ? "
        + " for update ";

        TABLENAME = "PRODUCTLISTPERCUSTOMER";
        TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
    }

    @Override public void setPlantProcess(PlantProcess plantProcess){
        setSessionVariable("plantProcess", plantProcess);
    }
    
    // Builds a subquery that picks the entry for the given size, falling back to the star size.
    public static String getSelectPLPCStatement(String customerId, String productId, String sizeDefinition, String sizeDefStar, String finishingMethod, String date) {
        String st = "coalesce( " +
        "(select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID" +
              " from PRODUCTLISTPERCUSTOMER where " +
                    "CUSTOMER_ID = " + customerId + " and " +
                    "PRODUCT_ID = " + productId + " and " +
                    "SIZEDEFINITION_ID = " + sizeDefinition + " and " +
                    "FINISHINGMETHOD_ID = " + finishingMethod + " and " +
                    "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= " + date + " and " +
                    "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= " + date +
            "), " +
            "(select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID" +
                " from PRODUCTLISTPERCUSTOMER where " +
                    "CUSTOMER_ID = " + customerId + " and " +
                    "PRODUCT_ID = " + productId + " and " +
                    "SIZEDEFINITION_ID = " + sizeDefStar + " and " +
                    "FINISHINGMETHOD_ID = " + finishingMethod + " and " +
                    "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= " + date + " and " +
                    "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= " + date +
            "))";
        return st;
    }
}
