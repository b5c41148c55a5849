package obvatia.dal.plant;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.RestAppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit
{

    /**
     * Removes every activity row of one business unit, typically before it is deleted or before
     * its activities are written again.
     */
    private static final String REMOVEALL_BUSINESSUNITACTIVITIES = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?";

    /**
     * Both filters are SQL fragments starting with "and", so they can only be appended after an
     * existing where condition.
     */
    private static final String invoiceFilter1 = "and a.DOCUMENTTYPE=1";
    private static final String consigFilter1 = "and a.DOCUMENTTYPE=1";

    private   IPDStockRoomServicingBU      pdStockRoomServicingBU;
    private   IPDBUInternalCalcInfo        pdBUInternalCalcInfo;
    private   IPDDialogFlexFields          pdDialogFlexFields;
    private   IPDLabelLayout               pdLabelLayout;
    private   IPDPlantDepartment           pdPlantDepartment;
    private   IPDLegalEntity               pdLegalEntity;
    private   IPDInternalBUActivities      pdInternalBUActivities;
    private   ServerMgr                    serverMgr;
    private   SystemSettingsAndModulesMgr  systemSettingsAndModulesMgr;
    private   RestAppServerCache           restAppServerCache;
    private   IPDDialogFlexFieldHelper<BusinessUnit>
                                           dialogFlexFieldPDHelper;

    /**
     * Ten columns take ten parameters; SERVICEDAYS and the four deposit columns are bound after
     * the two business unit keys, which differs from the order in UPDATE_ORDELIVERBU.
     */
    private static final String INSERT_ORDELIVERBU = "insert into ORDELIVERBUSINESSUNIT (ORBUSINESSUNIT_ID, DELIVERTOBUSINESSUNIT_ID, SERVICEDAYS, ORPLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP, DEPOSITINSTERILE, DEPOSITOUTSTERILE, DEPOSITINNONSTERILE, DEPOSITOUTNONSTERILE)values ("
                                                     + getParams( 10 ) + ") ";
    /**
     * The two business unit keys come last here, after the eight value columns, so the binding
     * order is not the same as for the insert.
     */
    private static final String UPDATE_ORDELIVERBU = "update ORDELIVERBUSINESSUNIT set SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEPOSITINSTERILE = ?, DEPOSITOUTSTERILE = ?, DEPOSITINNONSTERILE = ?, DEPOSITOUTNONSTERILE = ? where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? ";
    /**
     * A row is identified by both business unit ids together, so deleting one pairing leaves the
     * other deliveries of the same business unit in place.
     */
    private static final String REMOVE_ORDELIVERBU = "delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ";

    private static final String INSERT_SCRUTINYMINNOMINAL = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) values ("
                                                            + getParams( 3 ) + ") ";
    /**
     * Only MINIMUMNOMINAL changes; a row is keyed by business unit and deliveries per week, so
     * each weekly frequency holds its own minimum.
     */
    private static final String UPDATE_SCRUTINYMINNOMINAL = "update SCRUTINYMINNOMINAL set MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ";

    /**
     * Same column list as LOAD, but the where clause is left open so the caller appends its own
     * condition to select several business units at once.
     */
    private static final String SQL_LOADINFO_MULTIPLE = "select BUSINESSUNIT_ID, CODE, DESCRIPTION, PACKNOTENUMBERPREFIX, DIVISION_ID, REGION_ID \t, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID, WEIGHINGTICKETNUMBERPREFIX, CONSIGNMENTNOTENUMBERPREFIX, INVOICENUMBERPREFIX \t, STATEMENTNUMBERPREFIX, SOILTICKETNUMBERPREFIX, REMITBATCHNUMBERPREFIX, CONTACTMGRNUMBERPREFIX, WORKORDERNUMBERPREFIX, PURCHASEORDERNUMBERPREFIX \t, PACKNOTENUMBERLENGTH, WEIGHINGTICKETNUMBERLENGTH, CONSIGNMENTNOTENUMBERLENGTH, INVOICENUMBERLENGTH, STATEMENTNUMBERLENGTH, SOILTICKETNUMBERLENGTH \t, REMITBATCHNUMBERLENGTH, CONTACTMGRNUMBERLENGTH, WORKORDERNUMBERLENGTH, PURCHASEORDERNUMBERLENGTH, ILNNUMBER, STATUSBARCOLOR  , VATNUMBER, INTERNALVATNUMBER, LABELLAYOUTOUTSCANACTSTOCK_ID, CURRENTBATCHNO,  CLIENTDELNOTENUMBERPREFIX, CLIENTDELNOTENUMBERLENGTH  , CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, PROTEUSLAUNDRYCODE, CREATECONTACTCOG, CONTACTCATEGORY_ID, FOLLOWUPUSER_ID, DEFAULTBANKINSTITUTION_ID \t, PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU  , ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH  , WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP, SHIPMENTLISTNUMBERPREFIX , SHIPMENTLISTNUMBERLENGTH, CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID,  DEPOSITLOCATIONORCONTENTS, ORCONTENTSREASONCODE_ID  , SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID, INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE  , DEPOSITLOCATIONSTERILE, DEPOSITLOCATIONNONSTERILE, CREDITINVOICELENGTH, CREDITINVOICEPREFIX, CREDITINVOICESERIES from BUSINESSUNIT where ";


    public PDBusinessUnit()
    {
        // The column list and the placeholder count must match exactly: 80 columns take 80
        // parameters, and the code that binds them must set them in this column order.
        this.CREATE = "insert into BUSINESSUNIT (businessunit_id, code, description, packnotenumberprefix, division_id, region_id " +
                      "\t, systemuser_id, timestamp, plant_id, weighingticketnumberprefix, consignmentnotenumberprefix, invoicenumberprefix " +
                      "\t, statementnumberprefix, soilticketnumberprefix, remitbatchnumberprefix, contactmgrnumberprefix, workordernumberprefix, purchaseordernumberprefix " +
                      "\t, packnotenumberlength, weighingticketnumberlength, consignmentnotenumberlength, invoicenumberlength, statementnumberlength, soilticketnumberlength " +
                      "\t, remitbatchnumberlength, contactmgrnumberlength, workordernumberlength, purchaseordernumberlength, ilnnumber, statusbarcolor  , vatnumber, internalvatnumber, LABELLAYOUTOUTSCANACTSTOCK_ID,currentbatchno, clientdelnotenumberprefix, clientdelnotenumberlength  " +
                      ", CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, proteuslaundrycode, createContactCOG, contactCategory_id, followUpUser_id " +
                      ", defaultbankinstitution_id  , PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU  , ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH  " +
                      ", WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP  , SHIPMENTLISTNUMBERPREFIX, SHIPMENTLISTNUMBERLENGTH,CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID," +
                      "  depositlocationorcontents, orcontentsreasoncode_id " +
                      "\t, SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID, INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE " +
                      "\t, DEPOSITLOCATIONSTERILE, DEPOSITLOCATIONNONSTERILE, CREDITINVOICELENGTH, CREDITINVOICEPREFIX, CREDITINVOICESERIES)  values (" + this.getParams( 80 ) + ")";

        // Reads the same columns, in the same order, as CREATE inserts, so code that maps rows by
        // index depends on both lists staying aligned.
        this.LOAD = "select businessunit_id, code, description, packnotenumberprefix, division_id, region_id " +
                    "\t, systemuser_id, timestamp, plant_id, weighingticketnumberprefix, consignmentnotenumberprefix, invoicenumberprefix " +
                    "\t, statementnumberprefix, soilticketnumberprefix, remitbatchnumberprefix, contactmgrnumberprefix, workordernumberprefix, purchaseordernumberprefix " +
                    "\t, packnotenumberlength, weighingticketnumberlength, consignmentnotenumberlength, invoicenumberlength, statementnumberlength, soilticketnumberlength " +
                    "\t, remitbatchnumberlength, contactmgrnumberlength, workordernumberlength, purchaseordernumberlength, ilnnumber, statusbarcolor  , vatnumber, internalvatnumber, LABELLAYOUTOUTSCANACTSTOCK_ID, currentbatchno,  clientdelnotenumberprefix, clientdelnotenumberlength " +
                    " , CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, proteuslaundrycode, createContactCOG, contactCategory_id, followUpUser_id, defaultbankinstitution_id " +
                    "\t, PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU  , ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH  " +
                    ", WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP, SHIPMENTLISTNUMBERPREFIX " +
                    ", SHIPMENTLISTNUMBERLENGTH, CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID," +
                    "  depositlocationorcontents, orcontentsreasoncode_id  " +
                    ", SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID, INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE " +
                    " , DEPOSITLOCATIONSTERILE, DEPOSITLOCATIONNONSTERILE, CREDITINVOICELENGTH, CREDITINVOICEPREFIX, CREDITINVOICESERIES from BUSINESSUNIT where businessunit_id = ? ";

        // Parameters bind in the order the columns appear here, with businessunit_id as the last
        // parameter for the where clause, so any column added to CREATE and LOAD must also be
        // added here in the matching position.
        this.STORE = "update BUSINESSUNIT set code = ?, description = ?, packnotenumberprefix = ?, division_id = ?, " +
                     " \tregion_id = ?, systemuser_id = ?, timestamp = ?, plant_id = ?, weighingticketnumberprefix = ?, consignmentnotenumberprefix = ?, " +
                     " \tinvoicenumberprefix = ?, statementnumberprefix = ?, soilticketnumberprefix = ?, remitbatchnumberprefix = ?, contactmgrnumberprefix = ?, workordernumberprefix = ?, " +
                     " \tpurchaseordernumberprefix = ?, packnotenumberlength = ?, weighingticketnumberlength = ?, consignmentnotenumberlength = ?, invoicenumberlength = ?, statementnumberlength = ?, " +
                     " \tsoilticketnumberlength = ?, remitbatchnumberlength = ?, contactmgrnumberlength = ?, workordernumberlength = ?, purchaseordernumberlength = ?, ilnnumber = ?, " +
                     " \tstatusbarcolor = ?, vatnumber = ?, internalvatnumber = ?, LABELLAYOUTOUTSCANACTSTOCK_ID = ?, currentbatchno = ?, " +
                     " clientdelnotenumberprefix = ?, clientdelnotenumberlength = ? " +
                     " , CLIENTINVOICEPREFIX = ?, CLIENTINVOICELENGTH = ?, proteuslaundrycode = ?, createContactCOG = ?, contactCategory_id = ?, followUpUser_id = ?, defaultbankinstitution_id = ? " +
                     " , PICKLISTNUMBERPREFIX = ?, PICKLISTNUMBERLENGTH = ?, ORSERVICINGBU = ? " +
                     " , ZIPPASSWORD = ?, SFTPUSERNAME = ?, SFTPPASSWORD = ?, SFTPPRIMARYADDRESS = ?, SFTPSECUNDARYADDRESS = ?, MERCHANTID = ?, WEBORDERNUMBERPREFIX = ?, WEBORDERNUMBERLENGTH = ? " +
                     " , WOREFERENCENUMBERPREFIX = ?, WOREFERENCENUMBERLENGTH = ?, EXTINVOICESNUMBERPREFIX = ?, EXTINVOICESNUMBERLENGTH = ?, OLDPASSWORD = ?, PASSWORDTIMESTAMP = ?, SHIPMENTLISTNUMBERPREFIX = ? " +
                     ", SHIPMENTLISTNUMBERLENGTH = ?, CLEANROOMBATCHNUMBERPREFIX = ?, CLEANROOMBATCHNUMBERLENGTH = ?, ORPLANTDEPARTMENT_ID = ? , ORPRODUCTIONLABELLAYOUT_ID = ?, " +
                     " depositlocationorcontents = ?, orcontentsreasoncode_id = ? " +
                     " , SENDINGEMAILADDRESS = ?, RECIPIENTEMAILADDRESSNOERRORS = ? , RECIPIENTEMAILADDRESSFAILED = ?, LEGALENTITY_ID = ?, BUNDLESORTLABELLAYOUT_ID = ?, INVOICEPDFTEMPLATE = ?, INVOICEPERIODCLOSEDATE = ? " +
                     " , DEPOSITLOCATIONSTERILE = ?, DEPOSITLOCATIONNONSTERILE = ?, CREDITINVOICELENGTH = ?, CREDITINVOICEPREFIX = ?, CREDITINVOICESERIES = ?  " +
                     " where businessunit_id = ?";

        this.REMOVE = "delete from BUSINESSUNIT where businessunit_id = ?";
    }


    @Override
    public long getPlantIdForBusinessUnitId( long businessUnitId ) throws ServerArchipelException
    {
        // Stays -1 when the id is not positive, when no BUSINESSUNIT row matches, and when the
        // query throws and the handler returns normally, so the caller cannot tell these cases
        // apart.
        long           plantId =                     -1;

        // Ids of zero or below are never queried: the method returns -1 at once, so callers must
        // treat -1 as "no plant", not as a valid id.
        if ( businessUnitId       <=                  0 )
            return plantId;

        Connection     con;
        PreparedStatement stmt                     = null;
        ResultSet         rs                       = null;

        try
        {
            // The connection comes from the current Transaction and is not closed here; only the
            // result set and statement are released in the finally block.
            con                 = Transaction.getConnection();

            String sqlStatement = "select plant_id from businessunit where businessunit_id = ? ";

            stmt                = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, businessUnitId             );

            rs                  = stmt.executeQuery();
            // At most one row is read, and a missing row is not an error; the -1 default is
            // returned instead.
            if ( rs.next()      )
            {
                plantId         = rs.getLong( 1         );
            }
        }
        catch ( Exception ex                            )
        {
            // Every exception, checked or runtime, goes through the server handler; if the handler
            // does not rethrow, the method carries on and returns the default plant id.
            ExceptionHandlerServer.handle( ex           );
        }
        finally
        {
            // This runs on success and on failure, so the statement and result set are released
            // even when the query throws; both may still be null if the failure came before they
            // were created.
            DbUtils.close  (rs, stmt                    );
        }

        return plantId;
    }


    @Override
    protected void actionsBeforeCreatePO( BusinessUnit obj ) throws ServerArchipelException
    {
        // The note number prefix is checked before the row is created, so a business unit that
        // fails this check is never inserted.
        this.checkBUNoteNumberPrefix( obj );
    }

}
