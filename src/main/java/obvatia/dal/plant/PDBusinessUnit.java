/*
 * Reads and writes business-unit rows in BUSINESSUNIT and the rows that hang off them: activities,
 * stockroom links, OR deliver-to links, scrutiny minimum nominals, flex fields and extra info. It
 * also creates, inspects and drops the per-unit number sequences named SEQ_<kind>_<unit code>. The
 * single-object create, store, loadInfo and remove flow runs through the inherited
 * PersistenceDelegate hooks. Before-hooks check that prefixes are unique or save the unit code.
 * The statement methods bind the column lists set in the constructor by position, and after-hooks
 * write the children and create or drop sequences. The many query methods return partly filled
 * BusinessUnit objects selected by user group, plant, customer activity or OR link, and most of
 * them pass failures to ExceptionHandlerServer instead of throwing. The ORS, SCRUTINY,
 * TREATMENTBATCH and INTERNALCALC modules, checked through SystemSettingsAndModulesMgr, switch
 * parts of this work on and off.
 */
package obvatia.dal.plant;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.BusinessUnitExtraInfo;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.bl.product.BusinessUnitsPerColor;
import obvatia.bl.product.Color;
import obvatia.bl.session.RestAppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dto.BusinessUnitDTO;
import obvatia.dto.msl.AddressDTO;
import obvatia.dto.msl.MSLBusinessUnitDTO;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Parameterised on BusinessUnit, so the inherited genericLoadInfo, genericStoreAll, genericCreate
 * and load helpers used throughout work on this entity, and the overridden actions*PO hooks extend
 * the base create, store and remove flow.
 */
@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit
{

    private static final String REMOVEALL_BUSINESSUNITACTIVITIES = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?";

    private static final String invoiceFilter1 = "and a.DOCUMENTTYPE=1";
    private static final String consigFilter1 = "and a.DOCUMENTTYPE=1";

    /**
     * Used only by actionsAfterStorePO, which deletes each stockroom link flagged 'U' through it
     * so that the link can be inserted again.
     */
    private   IPDStockRoomServicingBU      pdStockRoomServicingBU;
    /**
     * Used by loadDetails to load a unit's internal calculation info, and only when INTERNALCALC
     * is enabled for the session's plant.
     */
    private   IPDBUInternalCalcInfo        pdBUInternalCalcInfo;
    /**
     * Batch loader for flex fields: getCollection asks it once for every unit in its result, keyed
     * by unit ID, instead of once per unit.
     */
    private   IPDDialogFlexFields          pdDialogFlexFields;
    /**
     * Fills the label layouts collected by getCollection from two different columns in a single
     * batch call through loadInfoMultiple.
     */
    private   IPDLabelLayout               pdLabelLayout;
    /**
     * Fills the OR plant departments collected by getCollection in one batch call.
     */
    private   IPDPlantDepartment           pdPlantDepartment;
    /**
     * Fills the legal entities collected by getCollection in one batch call.
     */
    private   IPDLegalEntity               pdLegalEntity;
    /**
     * Supplies the internal activities that loadDetails attaches to each loaded
     * BusinessUnitActivities, looked up by activity and unit.
     */
    private   IPDInternalBUActivities      pdInternalBUActivities;
    /**
     * Source of getLatestLicInfo(), whose plant list restricts the login and MSL unit lists; an
     * empty plant list makes both return empty.
     */
    private   ServerMgr                    serverMgr;
    /**
     * Answers every module check in this class and the SETTLEMENTACTIVE setting that
     * createSequence reads before its overlap tests.
     */
    private   SystemSettingsAndModulesMgr  systemSettingsAndModulesMgr;
    /**
     * Supplies the cached plant objects that getCollection uses in place of freshly read ones when
     * called for the server cache.
     */
    private   RestAppServerCache           restAppServerCache;
    /**
     * Stores and loads a unit's dialog flex fields, always under the parent type name
     * "BusinessUnit".
     */
    private   IPDDialogFlexFieldHelper<BusinessUnit>
                                           dialogFlexFieldPDHelper;

    /**
     * Ten placeholders in column order. insertUpdateORDeliverToBU binds the two unit IDs first for
     * this insert, while its update statement expects them last in the where clause.
     */
    private static final String INSERT_ORDELIVERBU = "insert into ORDELIVERBUSINESSUNIT (ORBUSINESSUNIT_ID, DELIVERTOBUSINESSUNIT_ID, SERVICEDAYS, ORPLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP, DEPOSITINSTERILE, DEPOSITOUTSTERILE, DEPOSITINNONSTERILE, DEPOSITOUTNONSTERILE)values ("
                                                     + getParams( 10 ) + ") ";
    private static final String UPDATE_ORDELIVERBU = "update ORDELIVERBUSINESSUNIT set SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEPOSITINSTERILE = ?, DEPOSITOUTSTERILE = ?, DEPOSITINNONSTERILE = ?, DEPOSITOUTNONSTERILE = ? where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? ";
    private static final String REMOVE_ORDELIVERBU = "delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ";

    /**
     * Three placeholders bound in order: unit ID, deliveries per week, minimum nominal.
     */
    private static final String INSERT_SCRUTINYMINNOMINAL = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) values ("
                                                            + getParams( 3 ) + ") ";
    private static final String UPDATE_SCRUTINYMINNOMINAL = "update SCRUTINYMINNOMINAL set MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ";

    private static final String SQL_LOADINFO_MULTIPLE = "select BUSINESSUNIT_ID, CODE, DESCRIPTION, PACKNOTENUMBERPREFIX, DIVISION_ID, REGION_ID \t, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID, WEIGHINGTICKETNUMBERPREFIX, CONSIGNMENTNOTENUMBERPREFIX, INVOICENUMBERPREFIX \t, STATEMENTNUMBERPREFIX, SOILTICKETNUMBERPREFIX, REMITBATCHNUMBERPREFIX, CONTACTMGRNUMBERPREFIX, WORKORDERNUMBERPREFIX, PURCHASEORDERNUMBERPREFIX \t, PACKNOTENUMBERLENGTH, WEIGHINGTICKETNUMBERLENGTH, CONSIGNMENTNOTENUMBERLENGTH, INVOICENUMBERLENGTH, STATEMENTNUMBERLENGTH, SOILTICKETNUMBERLENGTH \t, REMITBATCHNUMBERLENGTH, CONTACTMGRNUMBERLENGTH, WORKORDERNUMBERLENGTH, PURCHASEORDERNUMBERLENGTH, ILNNUMBER, STATUSBARCOLOR  , VATNUMBER, INTERNALVATNUMBER, LABELLAYOUTOUTSCANACTSTOCK_ID, CURRENTBATCHNO,  CLIENTDELNOTENUMBERPREFIX, CLIENTDELNOTENUMBERLENGTH  , CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, PROTEUSLAUNDRYCODE, CREATECONTACTCOG, CONTACTCATEGORY_ID, FOLLOWUPUSER_ID, DEFAULTBANKINSTITUTION_ID \t, PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU  , ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH  , WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP, SHIPMENTLISTNUMBERPREFIX , SHIPMENTLISTNUMBERLENGTH, CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID,  DEPOSITLOCATIONORCONTENTS, ORCONTENTSREASONCODE_ID  , SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID, INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE  , DEPOSITLOCATIONSTERILE, DEPOSITLOCATIONNONSTERILE, CREDITINVOICELENGTH, CREDITINVOICEPREFIX, CREDITINVOICESERIES from BUSINESSUNIT where ";


    /**
     * Sets the inherited statement strings. create binds 80 values for CREATE with the new ID
     * first. store binds 79 column values and then the ID for STORE's where clause. loadInfo reads
     * LOAD purely by position. Adding or moving a column therefore means changing the string and
     * the matching positions in all three methods together.
     */
    public PDBusinessUnit()
    {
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

        // actionsBeforeRemovePO saves the unit code so that actionsAfterRemovePO can still name
        // the unit's sequences after this delete has removed the row.
        this.REMOVE = "delete from BUSINESSUNIT where businessunit_id = ?";
    }


    /**
     * Returns the unit's PLANT_ID. It returns -1 when no row matches, and also when
     * ExceptionHandlerServer.handle returns after a query failure.
     */
    @Override
    public long getPlantIdForBusinessUnitId( long businessUnitId ) throws ServerArchipelException
    {
        long           plantId =                     -1;

        // IDs of zero or less are answered with -1 straight away, without opening a statement.
        if ( businessUnitId       <=                  0 )
            return plantId;

        Connection     con;
        PreparedStatement stmt                     = null;
        ResultSet         rs                       = null;

        try
        {
            con                 = Transaction.getConnection();

            String sqlStatement = "select plant_id from businessunit where businessunit_id = ? ";

            stmt                = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, businessUnitId             );

            rs                  = stmt.executeQuery();
            if ( rs.next()      )
            {
                plantId         = rs.getLong( 1         );
            }
        }
        catch ( Exception ex                            )
        {
            ExceptionHandlerServer.handle( ex           );
        }
        finally
        {
            DbUtils.close  (rs, stmt                    );
        }

        return plantId;
    }


    /**
     * Runs before the insert and rejects the unit when any of its document-number prefixes is
     * already used by another unit; see checkBUNoteNumberPrefix.
     */
    @Override
    protected void actionsBeforeCreatePO( BusinessUnit obj ) throws ServerArchipelException
    {
        this.checkBUNoteNumberPrefix( obj );
    }



    /**
     * Binds CREATE strictly by position and executes it, returning the new ID. Optional references
     * become typed NULLs when absent. The ID comes from getTableNextID for BUSINESSUNIT, so it is
     * known before the row exists and the caller can key the children by it.
     */
    @Override
    public long create(PreparedStatement stmt, BusinessUnit obj, long sysUserID) throws Exception {

        final BusinessUnit bu = (BusinessUnit) obj;
        long id = 0;
        int ndx = 1;

        // generate ID
        id = this.getTableNextID(Transaction.getConnection(), "BUSINESSUNIT");
        // The generated ID fills businessunit_id, the first placeholder. sysUserID and the current
        // time fill the audit columns a few positions later.
        stmt.setLong(ndx++, id);
        stmt.setString(ndx++, bu.getCode());
        stmt.setString(ndx++, bu.getDescription());
        stmt.setString(ndx++, bu.getPackNoteNumberPrefix());
        // Division, region and plant are dereferenced without null checks, so a unit missing any
        // of them fails here with a NullPointerException before anything is written.
        stmt.setLong(ndx++, bu.getDivision().getID());
        stmt.setLong(ndx++, bu.getRegion().getID());
        stmt.setLong(ndx++, sysUserID);
        stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(ndx++, bu.getPlant().getID());

        // For the nine prefixes from weighing ticket to purchase order, an empty string is written
        // as NULL, so a blank and an unset prefix are stored alike. The pack note prefix above is
        // written as given.
        if (bu.getWeighingTicketNumberPrefix() != null && !"".equals(bu.getWeighingTicketNumberPrefix())) {
            stmt.setString(ndx++, bu.getWeighingTicketNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getConsignmentNoteNumberPrefix() != null && !"".equals(bu.getConsignmentNoteNumberPrefix())) {
            stmt.setString(ndx++, bu.getConsignmentNoteNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getInvoiceNumberPrefix() != null && !"".equals(bu.getInvoiceNumberPrefix())) {
            stmt.setString(ndx++, bu.getInvoiceNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getStatementNumberPrefix() != null && !"".equals(bu.getStatementNumberPrefix())) {
            stmt.setString(ndx++, bu.getStatementNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getSoilTicketNumberPrefix() != null && !"".equals(bu.getSoilTicketNumberPrefix())) {
            stmt.setString(ndx++, bu.getSoilTicketNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getRemitBatchNumberPrefix() != null && !"".equals(bu.getRemitBatchNumberPrefix())) {
            stmt.setString(ndx++, bu.getRemitBatchNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getContactMgrNumberPrefix() != null && !"".equals(bu.getContactMgrNumberPrefix())) {
            stmt.setString(ndx++, bu.getContactMgrNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getWorkOrderNumberPrefix() != null && !"".equals(bu.getWorkOrderNumberPrefix())) {
            stmt.setString(ndx++, bu.getWorkOrderNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        if (bu.getPurchaseOrderNumberPrefix() != null && !"".equals(bu.getPurchaseOrderNumberPrefix())) {
            stmt.setString(ndx++, bu.getPurchaseOrderNumberPrefix());
        } else {
            stmt.setNull(ndx++, Types.VARCHAR);
        }

        // Lengths go through setByte, so each configured length must fit the byte range -128 to
        // 127.
        stmt.setByte(ndx++, bu.getPackNoteNumberLength());
        stmt.setByte(ndx++, bu.getWeighingTicketNumberLength());
        stmt.setByte(ndx++, bu.getConsignmentNoteNumberLength());
        stmt.setByte(ndx++, bu.getInvoiceNumberLength());
        stmt.setByte(ndx++, bu.getStatementNumberLength());
        stmt.setByte(ndx++, bu.getSoilTicketNumberLength());
        stmt.setByte(ndx++, bu.getRemitBatchNumberLength());
        stmt.setByte(ndx++, bu.getContactMgrNumberLength());
        stmt.setByte(ndx++, bu.getWorkOrderNumberLength());
        stmt.setByte(ndx++, bu.getPurchaseOrderNumberLength());
        stmt.setLong(ndx++, bu.getILNNumber());
        stmt.setString(ndx++, bu.getStatusBarColor());
        stmt.setString(ndx++, bu.getVatNumber());
        stmt.setString(ndx++, bu.getInternalVatNumber());

        // Each optional reference is written as its ID, or as a NUMERIC NULL when the object is
        // absent; loadInfo turns such NULLs back into null references.
        if (bu.getLabelLayoutActiveStock() != null) {
            stmt.setLong(ndx++, bu.getLabelLayoutActiveStock().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getCurrentBatchNo());

        stmt.setString(ndx++, bu.getClientDelNoteNumberPrefix());
        stmt.setByte(ndx++, bu.getClientDelNoteNumberLength());
        stmt.setString(ndx++, bu.getClientInvoiceNumberPrefix());
        stmt.setByte(ndx++, bu.getClientInvoiceNumberLength());
        stmt.setString(ndx++, bu.getProteusLaundryCode());
        stmt.setInt(ndx++, bu.getCreateContactCOG());

        if (bu.getContactCategory() != null) {
            stmt.setLong(ndx++, bu.getContactCategory().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getFollowUpUser() != null) {
            stmt.setLong(ndx++, bu.getFollowUpUser().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getDefaultBankInstitution() != null) {
            stmt.setLong(ndx++, bu.getDefaultBankInstitution().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getPickListNumberPrefix());
        stmt.setByte(ndx++, bu.getPickListNumberLength());
        // Stored as 1 or 0; every loader in this class treats only 1 as true.
        stmt.setInt(ndx++, bu.isOrServicingBU() ? 1 : 0);

        // The zip password and all four SFTP values, user name and both addresses included, are
        // encrypted with ABSCripto.encryptPassword. The loaders decrypt the same columns plus
        // OLDPASSWORD, so any new encrypted column needs both sides changed.
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getZipPassword()));

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpUsername()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPassword()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));

        stmt.setLong(ndx++, bu.getMerchantId());

        stmt.setString(ndx++, bu.getWebOrderNumberPrefix());
        stmt.setByte(ndx++, bu.getWebOrderNumberLength());

        stmt.setString(ndx++, bu.getWorkOrderReferencePrefix());
        stmt.setByte(ndx++, bu.getWorkOrderReferenceLength());

        stmt.setString(ndx++, bu.getExtInvoicesNumberPrefix());
        stmt.setByte(ndx++, bu.getExtInvoicesNumberLength());

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));

        // A missing password timestamp is written as a typed TIMESTAMP NULL rather than passed as
        // a null object.
        if (bu.getPasswordTimestamp() != null) {
            stmt.setTimestamp(ndx++, bu.getPasswordTimestamp());
        } else {
            stmt.setNull(ndx++, Types.TIMESTAMP);
        }
        stmt.setString(ndx++, bu.getShipmentListNumberPrefix());
        stmt.setByte(ndx++, bu.getShipmentListNumberLength());

        stmt.setString(ndx++, bu.getCleanroomBatchNumberPrefix());
        stmt.setByte(ndx++, bu.getCleanroomBatchNumberLength());

        if (bu.getOrPlantDepartment() != null) {
            stmt.setLong(ndx++, bu.getOrPlantDepartment().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getOrProductionLabelLayout() != null) {
            stmt.setLong(ndx++, bu.getOrProductionLabelLayout().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getDepositLocationORContents());
        // The OR contents reason is an ID held as a plain long: 0 or less means none and is
        // written as NULL, and loadInfo reads a NULL back as 0.
        if (bu.getORContentsReasonID() > 0) {
            stmt.setLong(ndx++, bu.getORContentsReasonID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getSendingEmailAddress());
        stmt.setString(ndx++, bu.getRecipientEmailAddressNoErros());
        stmt.setString(ndx++, bu.getRecipientEmailAddressFailed());

        if (bu.getLegalEntity() != null) {
            stmt.setLong(ndx++, bu.getLegalEntity().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getBundleSortLabelLayout() != null) {
            stmt.setLong(ndx++, bu.getBundleSortLabelLayout().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getInvoicePdfTemplate());
        stmt.setDate(ndx++, bu.getInvoicePeriodCloseDate());

        stmt.setString(ndx++, bu.getDepositLocationSterile());
        stmt.setString(ndx++, bu.getDepositLocationNonSterile());

        stmt.setByte(ndx++, bu.getCreditInvoiceLength());
        stmt.setString(ndx++, bu.getCreditInvoicePrefix());
        // The last placeholder, so ndx is not advanced; at this point ndx is 80, the count from
        // getParams(80).
        stmt.setString(ndx, bu.getCreditInvoiceSeries());

        // execute
        stmt.execute();

        // return id
        return id;
    }


    /**
     * Relies on obj.getID() already holding the new ID, because every child row written here is
     * keyed by it. Activities and stockrooms are written first, then the module-dependent rows,
     * flex fields and the extra-info row.
     */
    @Override
    protected void actionsAfterCreatePO(BusinessUnit obj) throws ServerArchipelException {

        // store activities
        genericStoreAll(obj.getID(), obj.getAllActivities());

        // store stockrooms
        genericStoreAll(obj.getID(), obj.getAllStockrooms());

        // Store or create deliver to bu
        if (hasORS() && obj.isOrServicingBU()) {
            // The flagged deliver-to links are written first. With an empty list this deletes the
            // unit's link to itself, so it must run before the self link is inserted below, or the
            // new row would be removed again.
            storeAllORDeliverToBU(obj);

            // Create own service
            ORDeliverBusinessUnit orbu = new ORDeliverBusinessUnit();
            orbu.setDeliverToBU(obj);
            orbu.setServiceDays(1);
            insertUpdateORDeliverToBU(orbu, obj.getID(), true);
        }

        // Generate Scrutiny Nominal
        if (hasSCRUTINY()) {
            // insert=true stamps each scrutiny entry with the new unit ID before inserting it,
            // since the entries could not know the ID beforehand.
            createScrutinyNominalBU(obj, true);
        }

        // Dialog flex fields
        dialogFlexFieldPDHelper.storeFlexFields(obj, "BusinessUnit");

        // With TREATMENTBATCH a clean-room batch sequence is created at once for the unit code,
        // covering 1 to 99999999999999. createSequence maps this kind to
        // CLEANROOMBATCH.CLEANROOMBATCHNUMBER keyed by BUSINESSUNIT_ID.
        if (hasTreatmentBatch()) {
            // create sequence
            createSequence("SEQ_CLEANROOMBATCHNR", obj.getCode(), 1, 99999999999999L);
        }
        
        // An extra-info row is always created, empty if none was supplied, and it takes the unit's
        // ID as its own ID. loadDetails relies on this when it reloads the extra info by that ID.
        if (obj.getBusinessUnitExtraInfo() == null) {
            obj.setBusinessUnitExtraInfo(new BusinessUnitExtraInfo());
        }
        obj.getBusinessUnitExtraInfo().setID(obj.getID());
        genericCreate(obj.getBusinessUnitExtraInfo());
    }

    /**
     * The same prefix uniqueness check as on create; because the unit now has a positive ID,
     * checkBUNoteNumberPrefix leaves its own row out of the count.
     */
    @Override
    protected void actionsBeforeStorePO(BusinessUnit obj) throws ServerArchipelException {
        // before store methods and before create methods shall be the same
        actionsBeforeCreatePO(obj);
    }

    /**
     * Binds STORE by position, 79 column values and then the unit ID for the where clause. If no
     * row is updated it raises an SQLException carrying NO_DATA_FOUND, so a unit deleted in the
     * meantime is reported instead of being ignored.
     */
    @Override
    public void store(PreparedStatement stmt, BusinessUnit obj, long sysUserID) throws Exception {

        final BusinessUnit bu = (BusinessUnit) obj;
        int ndx = 1;

        // set columns
        stmt.setString(ndx++, bu.getCode());
        stmt.setString(ndx++, bu.getDescription());
        stmt.setString(ndx++, bu.getPackNoteNumberPrefix());
        stmt.setLong(ndx++, bu.getDivision().getID());
        stmt.setLong(ndx++, bu.getRegion().getID());
        stmt.setLong(ndx++, sysUserID);
        stmt.setTimestamp(ndx++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(ndx++, bu.getPlant().getID());

        // The prefixes are bound as they are here; only create turns empty ones into NULL.
        stmt.setString(ndx++, bu.getWeighingTicketNumberPrefix());
        stmt.setString(ndx++, bu.getConsignmentNoteNumberPrefix());
        stmt.setString(ndx++, bu.getInvoiceNumberPrefix());
        stmt.setString(ndx++, bu.getStatementNumberPrefix());
        stmt.setString(ndx++, bu.getSoilTicketNumberPrefix());
        stmt.setString(ndx++, bu.getRemitBatchNumberPrefix());
        stmt.setString(ndx++, bu.getContactMgrNumberPrefix());
        stmt.setString(ndx++, bu.getWorkOrderNumberPrefix());
        stmt.setString(ndx++, bu.getPurchaseOrderNumberPrefix());

        stmt.setByte(ndx++, bu.getPackNoteNumberLength());
        stmt.setByte(ndx++, bu.getWeighingTicketNumberLength());
        stmt.setByte(ndx++, bu.getConsignmentNoteNumberLength());
        stmt.setByte(ndx++, bu.getInvoiceNumberLength());
        stmt.setByte(ndx++, bu.getStatementNumberLength());
        stmt.setByte(ndx++, bu.getSoilTicketNumberLength());
        stmt.setByte(ndx++, bu.getRemitBatchNumberLength());
        stmt.setByte(ndx++, bu.getContactMgrNumberLength());
        stmt.setByte(ndx++, bu.getWorkOrderNumberLength());
        stmt.setByte(ndx++, bu.getPurchaseOrderNumberLength());

        stmt.setLong(ndx++, bu.getILNNumber());
        stmt.setString(ndx++, bu.getStatusBarColor());
        stmt.setString(ndx++, bu.getVatNumber());
        stmt.setString(ndx++, bu.getInternalVatNumber());

        if (bu.getLabelLayoutActiveStock() != null) {
            stmt.setLong(ndx++, bu.getLabelLayoutActiveStock().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getCurrentBatchNo());

        stmt.setString(ndx++, bu.getClientDelNoteNumberPrefix());
        stmt.setByte(ndx++, bu.getClientDelNoteNumberLength());
        stmt.setString(ndx++, bu.getClientInvoiceNumberPrefix());
        stmt.setByte(ndx++, bu.getClientInvoiceNumberLength());
        stmt.setString(ndx++, bu.getProteusLaundryCode());
        stmt.setInt(ndx++, bu.getCreateContactCOG());

        if (bu.getContactCategory() != null) {
            stmt.setLong(ndx++, bu.getContactCategory().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getFollowUpUser() != null) {
            stmt.setLong(ndx++, bu.getFollowUpUser().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getDefaultBankInstitution() != null) {
            stmt.setLong(ndx++, bu.getDefaultBankInstitution().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getPickListNumberPrefix());
        stmt.setByte(ndx++, bu.getPickListNumberLength());
        stmt.setInt(ndx++, bu.isOrServicingBU() ? 1 : 0);

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getZipPassword()));

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpUsername()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPassword()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));

        stmt.setLong(ndx++, bu.getMerchantId());

        stmt.setString(ndx++, bu.getWebOrderNumberPrefix());
        stmt.setByte(ndx++, bu.getWebOrderNumberLength());

        stmt.setString(ndx++, bu.getWorkOrderReferencePrefix());
        stmt.setByte(ndx++, bu.getWorkOrderReferenceLength());

        stmt.setString(ndx++, bu.getExtInvoicesNumberPrefix());
        stmt.setByte(ndx++, bu.getExtInvoicesNumberLength());

        stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));

        if (bu.getPasswordTimestamp() != null) {
            stmt.setTimestamp(ndx++, bu.getPasswordTimestamp());
        } else {
            stmt.setNull(ndx++, Types.TIMESTAMP);
        }

        stmt.setString(ndx++, bu.getShipmentListNumberPrefix());
        stmt.setByte(ndx++, bu.getShipmentListNumberLength());

        stmt.setString(ndx++, bu.getCleanroomBatchNumberPrefix());
        stmt.setByte(ndx++, bu.getCleanroomBatchNumberLength());

        if (bu.getOrPlantDepartment() != null) {
            stmt.setLong(ndx++, bu.getOrPlantDepartment().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getOrProductionLabelLayout() != null) {
            stmt.setLong(ndx++, bu.getOrProductionLabelLayout().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getDepositLocationORContents());
        if (bu.getORContentsReasonID() > 0) {
            stmt.setLong(ndx++, bu.getORContentsReasonID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }
        stmt.setString(ndx++, bu.getSendingEmailAddress());
        stmt.setString(ndx++, bu.getRecipientEmailAddressNoErros());
        stmt.setString(ndx++, bu.getRecipientEmailAddressFailed());

        if (bu.getLegalEntity() != null) {
            stmt.setLong(ndx++, bu.getLegalEntity().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        if (bu.getBundleSortLabelLayout() != null) {
            stmt.setLong(ndx++, bu.getBundleSortLabelLayout().getID());
        } else {
            stmt.setNull(ndx++, Types.NUMERIC);
        }

        stmt.setString(ndx++, bu.getInvoicePdfTemplate());
        stmt.setDate(ndx++, bu.getInvoicePeriodCloseDate());

        stmt.setString(ndx++, bu.getDepositLocationSterile());
        stmt.setString(ndx++, bu.getDepositLocationNonSterile());

        stmt.setByte(ndx++, bu.getCreditInvoiceLength());
        stmt.setString(ndx++, bu.getCreditInvoicePrefix());
        stmt.setString(ndx++, bu.getCreditInvoiceSeries());

        // where
        stmt.setLong(ndx, obj.getID());

        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Writes the children of an existing unit. Unlike create, the deliver-to list is written
     * whenever ORS is active, whether or not the unit is an OR servicing unit, and no self link is
     * added.
     */
    @Override
    protected void actionsAfterStorePO(BusinessUnit obj) throws ServerArchipelException {

        // store activities
        genericStoreAll(obj.getID(), obj.getAllActivities());

        // store stockrooms
        final List<StockRoomServicingBU> stockrooms = obj.getAllStockrooms();
        // A null stockroom list leaves the stored links untouched; an empty list simply writes
        // nothing.
        if (stockrooms != null) {
            for (Iterator<StockRoomServicingBU> it = stockrooms.iterator(); it.hasNext();) {
                final StockRoomServicingBU sr = it.next();
                if (sr.getDbFlag() == 'U') {
                    // updated records are removed and inserted again
                    sr.setDbFlag('I');
                    // The flag is set to 'I' before this delete and before genericStoreAll, so the
                    // link is inserted again with its current values. Left as 'U', the store would
                    // try to update a row that has just been removed.
                    pdStockRoomServicingBU.removeStockRoomServicingBU(obj.getID(), sr.getID());
                }
            }
            genericStoreAll(obj.getID(), stockrooms);
        }

        // Store or create deliver to bu
        if (hasORS()) {
            storeAllORDeliverToBU(obj);
        }

        // Generate Scrutiny Nominal
        if (hasSCRUTINY()) {
            // With insert=false each entry keeps its own BUID and is updated by unit and
            // deliveries per week. An entry with no stored row matches nothing and is not
            // inserted.
            createScrutinyNominalBU(obj, false);
        }

        // Dialog flex fields
        dialogFlexFieldPDHelper.storeFlexFields(obj, "BusinessUnit");
        // Extra info is stored only when the unit carries one; loadDetails always sets one, so a
        // unit loaded through it has a row to update.
        if (obj.getBusinessUnitExtraInfo() != null) {
            genericStore(obj.getBusinessUnitExtraInfo(), BusinessUnitExtraInfo.class);
        }
    }



    /**
     * Fills the given unit from the single LOAD row, reading columns by position. A missing row
     * raises an SQLException with NO_DATA_FOUND. The statement is closed in finally, so the caller
     * cannot reuse it.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, BusinessUnit bu) throws Exception {

        int ndx = 1;
        // The unit ID fills placeholder 1, after which ndx is already 2.
        stmt.setLong(ndx++, bu.getID());

        //Let's execute..        
        ResultSet rs = null;
        try {

            rs = stmt.executeQuery();

            if (rs.next() == false) {
                //No data found. Throw exception and abort operation.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Reading starts at column 2 because ndx was advanced by the bind. This skips
            // BUSINESSUNIT_ID, which the unit already holds, so the two uses of ndx must stay in
            // step.
            bu.setCode(rs.getString(ndx++));
            bu.setDescription(rs.getString(ndx++));
            bu.setPackNoteNumberPrefix(rs.getString(ndx++));

            // Division, region and plant are stubs holding only an ID; loadDetails or
            // loadInfoAndPlant fill them afterwards.
            Division div = new Division(rs.getLong(ndx++));
            bu.setDivision(div);

            Region reg = new Region(rs.getLong(ndx++));
            bu.setRegion(reg);

            bu.setSystemUserID(rs.getLong(ndx++));
            bu.setTimestamp(rs.getTimestamp(ndx++));

            Plant plant = new Plant(rs.getLong(ndx++));
            bu.setPlant(plant);

            bu.setWeighingTicketNumberPrefix(rs.getString(ndx++));
            bu.setConsignmentNoteNumberPrefix(rs.getString(ndx++));
            bu.setInvoiceNumberPrefix(rs.getString(ndx++));
            bu.setStatementNumberPrefix(rs.getString(ndx++));
            bu.setSoilTicketNumberPrefix(rs.getString(ndx++));
            bu.setRemitBatchNumberPrefix(rs.getString(ndx++));
            bu.setContactMgrNumberPrefix(rs.getString(ndx++));
            bu.setWorkOrderNumberPrefix(rs.getString(ndx++));
            bu.setPurchaseOrderNumberPrefix(rs.getString(ndx++));

            bu.setPackNoteNumberLength(rs.getByte(ndx++));
            bu.setWeighingTicketNumberLength(rs.getByte(ndx++));
            bu.setConsignmentNoteNumberLength(rs.getByte(ndx++));
            bu.setInvoiceNumberLength(rs.getByte(ndx++));
            bu.setStatementNumberLength(rs.getByte(ndx++));
            bu.setSoilTicketNumberLength(rs.getByte(ndx++));
            bu.setRemitBatchNumberLength(rs.getByte(ndx++));
            bu.setContactMgrNumberLength(rs.getByte(ndx++));
            bu.setWorkOrderNumberLength(rs.getByte(ndx++));
            bu.setPurchaseOrderNumberLength(rs.getByte(ndx++));

            bu.setILNNumber(rs.getLong(ndx++));

            bu.setStatusBarColor(rs.getString(ndx++));

            bu.setVatNumber(rs.getString(ndx++));
            bu.setInternalVatNumber(rs.getString(ndx++));

            // getLong returns 0 for SQL NULL, so wasNull, which must come right after that
            // getLong, replaces the stub with null when the column was empty.
            bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(ndx++)));
            if (rs.wasNull()) {
                bu.setLabelLayoutActiveStock(null);
            }

            bu.setCurrentBatchNo(rs.getString(ndx++));

            bu.setClientDelNoteNumberPrefix(rs.getString(ndx++));
            bu.setClientDelNoteNumberLength(rs.getByte(ndx++));

            bu.setClientInvoiceNumberPrefix(rs.getString(ndx++));
            bu.setClientInvoiceNumberLength(rs.getByte(ndx++));

            bu.setProteusLaundryCode(rs.getString(ndx++));

            bu.setCreateContactCOG(rs.getInt(ndx++));

            bu.setContactCategory(new ContactCategory(rs.getLong(ndx++)));
            if (rs.wasNull()) {
                bu.setContactCategory(null);
            }

            bu.setFollowUpUser(new SysUserProfile(rs.getLong(ndx++)));
            if (rs.wasNull()) {
                bu.setFollowUpUser(null);
            }

            bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(ndx++)));
            if (rs.wasNull()) {
                bu.setDefaultBankInstitution(null);
            }

            bu.setPickListNumberPrefix(rs.getString(ndx++));
            bu.setPickListNumberLength(rs.getByte(ndx++));

            bu.setOrServicingBU(rs.getInt(ndx++) == 1 ? true : false);

            // Reverses the encryption done by create and store for the zip password, the four SFTP
            // values and, further down, OLDPASSWORD.
            bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));

            bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(ndx++)));

            bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));

            bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(ndx++)));

            bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(ndx++)));

            bu.setMerchantId(rs.getLong(ndx++));
            
            bu.setWebOrderNumberPrefix(rs.getString(ndx++));
            bu.setWebOrderNumberLength(rs.getByte(ndx++));
            bu.setWorkOrderReferencePrefix(rs.getString(ndx++));
            bu.setWorkOrderReferenceLength(rs.getByte(ndx++));
            bu.setExtInvoicesNumberPrefix(rs.getString(ndx++));
            bu.setExtInvoicesNumberLength(rs.getByte(ndx++));
            bu.setOldPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
            bu.setPasswordTimestamp(rs.getTimestamp(ndx++));

            bu.setShipmentListNumberPrefix(rs.getString(ndx++));
            bu.setShipmentListNumberLength(rs.getByte(ndx++));

            bu.setCleanroomBatchNumberPrefix(rs.getString(ndx++));
            bu.setCleanroomBatchNumberLength(rs.getByte(ndx++));
            
            // From here on, optional references read the ID first and build a stub only when the
            // column was not NULL, which avoids creating and then discarding an object.
            long id = rs.getLong(ndx++);
            if (rs.wasNull() == false) {
                bu.setOrPlantDepartment(new PlantDepartment(id));
            } else {
                bu.setOrPlantDepartment(null);
            }
            
            id = rs.getLong(ndx++);
            if (rs.wasNull() == false) {
                bu.setOrProductionLabelLayout(new LabelLayout(id));
            } else {
                bu.setOrProductionLabelLayout(null);                
            }
            
            bu.setDepositLocationORContents(rs.getString(ndx++));
            // A NULL reason ID arrives as 0, the same "none" value that create and store turn back
            // into NULL.
            bu.setORContentsReasonID(rs.getLong(ndx++));
            
            bu.setSendingEmailAddress(rs.getString(ndx++));
            bu.setRecipientEmailAddressNoErros(rs.getString(ndx++));
            bu.setRecipientEmailAddressFailed(rs.getString(ndx++));
            
            id = rs.getLong(ndx++);
            if (rs.wasNull() == false) {
                bu.setLegalEntity(new LegalEntity(id));
            } else {
                bu.setLegalEntity(null);                
            }
            
            id = rs.getLong(ndx++);
            if (rs.wasNull() == false) {
                bu.setBundleSortLabelLayout(new LabelLayout(id));
            } else {
                bu.setBundleSortLabelLayout(null);
            }
            
            bu.setInvoicePdfTemplate(rs.getString(ndx++));
            bu.setInvoicePeriodCloseDate(rs.getDate(ndx++));
            bu.setDepositLocationSterile(rs.getString(ndx++));
            bu.setDepositLocationNonSterile(rs.getString(ndx++));            
            
            bu.setCreditInvoiceLength(rs.getByte(ndx++));
            bu.setCreditInvoicePrefix(rs.getString(ndx++));
            // The last column, read without advancing ndx.
            bu.setCreditInvoiceSeries(rs.getString(ndx));

        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Replaces each map value with a fully read BusinessUnitPerUserGroup, using one query for all
     * keys. An empty map returns before any SQL is built. Keys with no matching row keep their
     * previous value, and failures go to ExceptionHandlerServer.
     */
    @Override
    public void loadInfoMultiple(Map<Long, BusinessUnitPerUserGroup> hmBusinessUnits)
            throws ServerArchipelException {
        if (hmBusinessUnits.isEmpty()) {
            return; //Load nothing!
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {


            // Uses the same column list as LOAD but is read from column 1, since the ID is needed
            // to build each object. prepareConditionsForSqlInSplitted builds the ID condition with
            // one placeholder per key.
            String sqlStatement = "select "
                    + "BUSINESSUNIT_ID, CODE, DESCRIPTION, PACKNOTENUMBERPREFIX, DIVISION_ID, REGION_ID "
                    + "\t, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID, WEIGHINGTICKETNUMBERPREFIX, CONSIGNMENTNOTENUMBERPREFIX, INVOICENUMBERPREFIX "
                    + "\t, STATEMENTNUMBERPREFIX, SOILTICKETNUMBERPREFIX, REMITBATCHNUMBERPREFIX, CONTACTMGRNUMBERPREFIX, WORKORDERNUMBERPREFIX, PURCHASEORDERNUMBERPREFIX "
                    + "\t, PACKNOTENUMBERLENGTH, WEIGHINGTICKETNUMBERLENGTH, CONSIGNMENTNOTENUMBERLENGTH, INVOICENUMBERLENGTH, STATEMENTNUMBERLENGTH, SOILTICKETNUMBERLENGTH "
                    + "\t, REMITBATCHNUMBERLENGTH, CONTACTMGRNUMBERLENGTH, WORKORDERNUMBERLENGTH, PURCHASEORDERNUMBERLENGTH, ILNNUMBER, STATUSBARCOLOR  "
                    + ", VATNUMBER, INTERNALVATNUMBER, LABELLAYOUTOUTSCANACTSTOCK_ID, CURRENTBATCHNO,  CLIENTDELNOTENUMBERPREFIX, CLIENTDELNOTENUMBERLENGTH  "
                    + ", CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, PROTEUSLAUNDRYCODE, CREATECONTACTCOG, CONTACTCATEGORY_ID, FOLLOWUPUSER_ID, DEFAULTBANKINSTITUTION_ID "
                    + "\t, PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU  "
                    + ", ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH  "
                    + ", WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP, SHIPMENTLISTNUMBERPREFIX "
                    + ", SHIPMENTLISTNUMBERLENGTH, CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID"
                    + ",  DEPOSITLOCATIONORCONTENTS, ORCONTENTSREASONCODE_ID  "
                    + ", SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID, INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE "
                    + " , DEPOSITLOCATIONSTERILE, DEPOSITLOCATIONNONSTERILE, CREDITINVOICELENGTH, CREDITINVOICEPREFIX, CREDITINVOICESERIES"
                    + " from BUSINESSUNIT where "
                    + prepareConditionsForSqlInSplitted("BUSINESSUNIT_ID",
                    hmBusinessUnits.size());
            stmt = con.prepareStatement(sqlStatement);

            //Fill the values
            int index = 1;
            // Keys are bound in the map's iteration order. Any order fits, because every
            // placeholder is just one candidate ID.
            for (Map.Entry<Long, BusinessUnitPerUserGroup> bu
                    : hmBusinessUnits.entrySet()) {
                stmt.setLong(index++, bu.getKey());
            }

            //Let's execute..
            rs = stmt.executeQuery();

            //Ok, we've got the results. Let's iterate over the resultset and get the
            //data for every row.
            while (rs.next()) {

                // index is reset for each row, because the same variable served as the bind
                // counter above.
                index = 1;



                // A new object is built per row rather than filling the map's existing value, so
                // the map ends up holding these new instances.
                BusinessUnitPerUserGroup bu = new BusinessUnitPerUserGroup(rs.getLong(index++));
                bu.setCode(rs.getString(index++));
                bu.setDescription(rs.getString(index++));
                bu.setPackNoteNumberPrefix(rs.getString(index++));

                Division div = new Division(rs.getLong(index++));
                bu.setDivision(div);

                Region reg = new Region(rs.getLong(index++));
                bu.setRegion(reg);

                bu.setSystemUserID(rs.getLong(index++));
                bu.setTimestamp(rs.getTimestamp(index++));

                Plant plant = new Plant(rs.getLong(index++));
                bu.setPlant(plant);

                bu.setWeighingTicketNumberPrefix(rs.getString(index++));
                bu.setConsignmentNoteNumberPrefix(rs.getString(index++));
                bu.setInvoiceNumberPrefix(rs.getString(index++));
                bu.setStatementNumberPrefix(rs.getString(index++));
                bu.setSoilTicketNumberPrefix(rs.getString(index++));
                bu.setRemitBatchNumberPrefix(rs.getString(index++));
                bu.setContactMgrNumberPrefix(rs.getString(index++));
                bu.setWorkOrderNumberPrefix(rs.getString(index++));
                bu.setPurchaseOrderNumberPrefix(rs.getString(index++));

                bu.setPackNoteNumberLength(rs.getByte(index++));
                bu.setWeighingTicketNumberLength(rs.getByte(index++));
                bu.setConsignmentNoteNumberLength(rs.getByte(index++));
                bu.setInvoiceNumberLength(rs.getByte(index++));
                bu.setStatementNumberLength(rs.getByte(index++));
                bu.setSoilTicketNumberLength(rs.getByte(index++));
                bu.setRemitBatchNumberLength(rs.getByte(index++));
                bu.setContactMgrNumberLength(rs.getByte(index++));
                bu.setWorkOrderNumberLength(rs.getByte(index++));
                bu.setPurchaseOrderNumberLength(rs.getByte(index++));

                bu.setILNNumber(rs.getLong(index++));

                bu.setStatusBarColor(rs.getString(index++));

                bu.setVatNumber(rs.getString(index++));
                bu.setInternalVatNumber(rs.getString(index++));

                bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(index++)));
                if (rs.wasNull()) {
                    bu.setLabelLayoutActiveStock(null);
                }

                bu.setCurrentBatchNo(rs.getString(index++));

                bu.setClientDelNoteNumberPrefix(rs.getString(index++));
                bu.setClientDelNoteNumberLength(rs.getByte(index++));

                bu.setClientInvoiceNumberPrefix(rs.getString(index++));
                bu.setClientInvoiceNumberLength(rs.getByte(index++));

                bu.setProteusLaundryCode(rs.getString(index++));

                bu.setCreateContactCOG(rs.getInt(index++));

                bu.setContactCategory(new ContactCategory(rs.getLong(index++)));
                if (rs.wasNull()) {
                    bu.setContactCategory(null);
                }

                bu.setFollowUpUser(new SysUserProfile(rs.getLong(index++)));
                if (rs.wasNull()) {
                    bu.setFollowUpUser(null);
                }

                bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(index++)));
                if (rs.wasNull()) {
                    bu.setDefaultBankInstitution(null);
                }

                bu.setPickListNumberPrefix(rs.getString(index++));
                bu.setPickListNumberLength(rs.getByte(index++));

                bu.setOrServicingBU(rs.getInt(index++) == 1 ? true : false);
                bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setMerchantId(rs.getLong(index++));

                bu.setWebOrderNumberPrefix(rs.getString(index++));
                bu.setWebOrderNumberLength(rs.getByte(index++));
                bu.setWorkOrderReferencePrefix(rs.getString(index++));
                bu.setWorkOrderReferenceLength(rs.getByte(index++));
                bu.setExtInvoicesNumberPrefix(rs.getString(index++));
                bu.setExtInvoicesNumberLength(rs.getByte(index++));
                bu.setOldPassword(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setPasswordTimestamp(rs.getTimestamp(index++));

                bu.setShipmentListNumberPrefix(rs.getString(index++));
                bu.setShipmentListNumberLength(rs.getByte(index++));

                bu.setCleanroomBatchNumberPrefix(rs.getString(index++));
                bu.setCleanroomBatchNumberLength(rs.getByte(index++));

                long id = rs.getLong(index++);
                if (rs.wasNull() == false) {
                    bu.setOrPlantDepartment(new PlantDepartment(id));
                } else {
                    bu.setOrPlantDepartment(null);
                }

                id = rs.getLong(index++);
                if (rs.wasNull() == false) {
                    bu.setOrProductionLabelLayout(new LabelLayout(id));
                } else {
                    bu.setOrProductionLabelLayout(null);
                }
                
                bu.setDepositLocationORContents(rs.getString(index++));
                bu.setORContentsReasonID(rs.getLong(index++));
                
                bu.setSendingEmailAddress(rs.getString(index++));
                bu.setRecipientEmailAddressNoErros(rs.getString(index++));
                bu.setRecipientEmailAddressFailed(rs.getString(index++));
            
                id = rs.getLong(index++);
                if (rs.wasNull() == false) {
                    bu.setLegalEntity(new LegalEntity(id));
                } else {
                    bu.setLegalEntity(null);                
                }
            
                id = rs.getLong(index++);
                if (rs.wasNull() == false) {
                    bu.setBundleSortLabelLayout(new LabelLayout(id));
                } else {
                    bu.setBundleSortLabelLayout(null);
                }

                bu.setInvoicePdfTemplate(rs.getString(index++));     
                bu.setInvoicePeriodCloseDate(rs.getDate(index++)); 

                bu.setDepositLocationSterile(rs.getString(index++));
                bu.setDepositLocationNonSterile(rs.getString(index++));  
                
                bu.setCreditInvoiceLength(rs.getByte(index++));
                bu.setCreditInvoicePrefix(rs.getString(index++));
                bu.setCreditInvoiceSeries(rs.getString(index));

                // Overwrites the entry under this ID; the ID came from the map's keys, so no new
                // key is added.
                hmBusinessUnits.put(bu.getID(), bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads the unit's own columns, then the info of the plant whose ID loadInfo has just set as a
     * stub.
     */
    @Override
    public void loadInfoAndPlant(BusinessUnit bu) throws ServerArchipelException {
        loadInfo(bu);
        genericLoadInfo(bu.getPlant());
    }

        
        /**
         * Holds a sequence's min and max values as doubles. The no-argument form stands for "no
         * such sequence": it reports isNull and never intersects, so an absent sequence never
         * blocks createSequence.
         */
        private class MinMax{

		private double min=0;
		private double max=0;
		private boolean isNull=true;
		
		public MinMax(){
			
		}
		public MinMax(double min, double max) {
			super();
			this.min = min;
			this.max = max;
			isNull=false;
		}
		
		/**
		 * Width of the range, for example min 1 and max 999999 give 999998;
		 * getSequenceLastAndNextNumber stores this as the free gap.
		 */
		public double getDiff(){
			return max-min;
		}
		
		public boolean isNull(){
			return this.isNull;
		}
		/**
		 * True when the candidate range encloses this range, or when either candidate end falls
		 * inside it, bounds included. With this range at 1..1000: 500..2000 and 1000..3000
		 * intersect, 0..5000 intersects because it encloses it, and 1001..3000 does not.
		 */
		public boolean intersect(long minSeqValue, long maxSeqValue){
			
			return !this.isNull() && 
					(
					(minSeqValue<=this.min && this.max<=maxSeqValue)	
					||
					(minSeqValue>=this.min && minSeqValue<=this.max)	
					||
					(maxSeqValue>=this.min && maxSeqValue<=this.max)	
					);
					
		}
}

	/**
	 * Completes a unit after loadInfo. It resolves the referenced objects, loads activities,
	 * stockrooms and the sequence counters, and loads module-dependent children. Finally it
	 * replaces any extra info with one reloaded under the unit's ID. Division, region and plant
	 * are loaded without null checks, so they must be set.
	 */
	@Override
	public void loadDetails(BusinessUnit bu) throws ServerArchipelException
	{
		genericLoadInfo(bu.getDivision());
		
		genericLoadInfo(bu.getRegion());
		genericLoadInfo(bu.getPlant());
        
		// The default bank institution, legal entity and label layout are optional and are loaded
		// only when set.
		if(bu.getDefaultBankInstitution() != null)
			genericLoadInfo(bu.getDefaultBankInstitution());
		
		// After the cast, each activity gets its internal activities, looked up by the activity ID
		// together with this unit's ID.
		bu.setAllActivities((ArrayList<BusinessUnitActivities>)genericLoadAll(bu.getID(),BusinessUnitActivities.class));
		if (bu.getAllActivities() != null)
			if(!bu.getAllActivities().isEmpty())
				for (Iterator<BusinessUnitActivities> it = bu.getAllActivities().iterator();it.hasNext();)
				{
					BusinessUnitActivities bua = (BusinessUnitActivities) it.next();
					bua.setInternalBUActivities(pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(bua.getID(),bu.getID()));
				}

		// The stockroom links are loaded as whatever genericLoadAll returns for the unit ID; the
		// cast assumes an ArrayList.
		bu.setAllStockrooms((ArrayList<StockRoomServicingBU>)genericLoadAll(bu.getID(),StockRoomServicingBU.class));

		// hasInternalCalc checks the module for the session's plant, not for the plant of the unit
		// being loaded.
		if (hasInternalCalc())
			bu.setAllBusinessUnitInternalCalcInfo(pdBUInternalCalcInfo.loadAllBUInternalCalcInfos(bu.getID()));

		if (bu.getLegalEntity() != null)
			genericLoadInfo(bu.getLegalEntity());
		
		//Grava numa ArrayList os nomes das sequencias "ativas" da BU
		ArrayList seqNames = new ArrayList();
		// One name per counter kind, following SEQ_<kind>_<unit code>; each name must match a
		// branch in getSequenceLastAndNextNumber to have any effect.
		seqNames.add("SEQ_DELIVERYNOTE_"+bu.getCode());
		seqNames.add("SEQ_CONSIGNMENT_"+bu.getCode());
		seqNames.add("SEQ_WEIGHINGTICKET_"+bu.getCode());
		seqNames.add("SEQ_INVOICE_"+bu.getCode());
		seqNames.add("SEQ_STATEMENT_"+bu.getCode());
		seqNames.add("SEQ_SOILTICKET_"+bu.getCode());
		seqNames.add("SEQ_REMITBATCH_"+bu.getCode());
		seqNames.add("SEQ_CONTACTMGR_"+bu.getCode());
		seqNames.add("SEQ_WORKORDER_"+bu.getCode());
		seqNames.add("SEQ_PURCHASEORDER_"+bu.getCode());
		seqNames.add("SEQ_CLIENTDELNOTE_"+bu.getCode());
		seqNames.add("SEQ_CLIENTINVOICE_"+bu.getCode());
		seqNames.add("SEQ_CREDITINVOICE_"+bu.getCode());
                seqNames.add("SEQ_PICKLIST_"+bu.getCode());
                seqNames.add("SEQ_WEBORDER_"+bu.getCode());
		seqNames.add("SEQ_WOREFERENCENUMBER_"+bu.getCode());
                seqNames.add("SEQ_EXTPRINTINVOICES_" + bu.getCode());
				seqNames.add("SEQ_SHIPMENTLIST_" + bu.getCode());
				seqNames.add("SEQ_CLEANROOMBATCHNR_" + bu.getCode());
		// Sequences that do not exist are simply absent from the result, so their last, next and
		// free-gap values stay as the object had them.
		bu = getSequenceLastAndNextNumber(seqNames,bu);
		if (bu.getLabelLayoutActiveStock() != null)
			genericLoadInfo(bu.getLabelLayoutActiveStock());
			
		// Deliver-to links and the OR plant department and production label layout are loaded only
		// when the ORS module is active.
		if(hasORS()){
			bu.setAllOrDeliverToBU(getAllORDeliverToBU(bu.getID()));
			if(bu.getOrPlantDepartment()!= null)
				genericLoadInfo(bu.getOrPlantDepartment());
			if(bu.getOrProductionLabelLayout() != null)
				genericLoadInfo(bu.getOrProductionLabelLayout());
		}

		// Scrutiny minimum nominals are loaded only with the SCRUTINY module; otherwise the unit's
		// list stays as it was.
		if(hasSCRUTINY()){
			ArrayList<ScrutinyMinNominal> scmList = (ArrayList<ScrutinyMinNominal>) getAllScrutinyMinNominal(bu.getID()); 
			bu.setBusinessUnitScrutiny(scmList);
		}
		dialogFlexFieldPDHelper.loadFlexFields(bu, "BusinessUnit");
		
		// A fresh extra-info object keyed by the unit ID replaces whatever was set before, so any
		// changes not yet stored are dropped.
		bu.setBusinessUnitExtraInfo(new BusinessUnitExtraInfo(bu.getID()));
		genericLoadInfo(bu.getBusinessUnitExtraInfo());
	}

	/**
	 * Checks the module globally, unlike hasInternalCalc, which checks it per plant.
	 */
	private boolean hasTreatmentBatch() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TREATMENTBATCH);
	}

	/**
	 * Takes the plant code of the session's current unit, or of the workstation's unit when there
	 * is no current unit, and asks whether INTERNALCALC is enabled for that plant. Any failure,
	 * including a missing session object, is only logged and counts as not enabled.
	 */
	private boolean hasInternalCalc() {
		boolean hasInternalCalc = false;
		// Obrigar a usar a forma de verificacao da existencia de um modulo para uma plant.
		try {
			String plantCode;
			if (getSession().getCurrentBusinessUnit() == null)
				plantCode =
						getSession().getWorkstation().getBusinessUnit().getPlant().getCode();
			else
				plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
			hasInternalCalc = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.INTERNALCALC);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}
		return hasInternalCalc;
	}

	//metodo que calcula o numero seguinte numa sequencia na base de dados
	private BusinessUnit getSequenceLastAndNextNumber(ArrayList seqNames, BusinessUnit bu) throws ServerArchipelException
	{
		// Reads LAST_NUMBER, MIN_VALUE and MAX_VALUE of the listed sequences from user_sequences
		// in one query. Per kind it sets last = LAST_NUMBER - 1, next = LAST_NUMBER as text, and
		// free gap = max - min. Example: LAST_NUMBER 1500, min 1, max 999999 give last 1499, next
		// "1500" and gap 999998. A null or empty list does nothing, and the same unit object is
		// returned.
		if (seqNames != null && !seqNames.isEmpty())
		{
        	PreparedStatement stmt = null;
            ResultSet rs = null;
            
            Connection conn = Transaction.getConnection();
            
            boolean first = true;
            StringBuffer inClause = new StringBuffer();
            // Builds one placeholder per name, so three names give "? ,? ,?"; it.next() only moves
            // the iterator along.
            for (Iterator it = seqNames.iterator();it.hasNext();)
            {
            	if (!first)
            		inClause = inClause.append(" ,");
            	inClause = inClause.append("?");
            	it.next();
            	first = false;
            }
			String seqName = null;
			long noteNumber=0;

			// Only sequences owned by the connected schema are visible through user_sequences.
			String sqlStatement = "select SEQUENCE_NAME, last_number, min_value, max_value from user_sequences where sequence_name in (" + inClause + ")";

            try
            {
                stmt = conn.prepareStatement(sqlStatement);
                int paramIndex = 1;
                for (Iterator it = seqNames.iterator();it.hasNext();)
                {
                	// The list is untyped, so each name is bound through String.valueOf.
                	stmt.setString(paramIndex++, String.valueOf(it.next()));
                }
                rs = stmt.executeQuery();
                while (rs.next())
                {
			seqName = rs.getString(1);
			noteNumber = rs.getLong(2);
			// Each row is matched by its full name including the unit code, so another unit's
			// sequences never match; a name without a branch here is ignored.
			if (seqName.equals("SEQ_DELIVERYNOTE_"+bu.getCode()))
			{
				bu.setLastPackNoteNumber(noteNumber-1);
				bu.setNextPackNoteNumber(Long.toString(noteNumber));
                                // Columns 3 and 4 are min and max, read as doubles to build the
                                // MinMax whose width becomes the free gap.
                                MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setPackNoteFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CONSIGNMENT_"+bu.getCode()))
			{
				bu.setLastConsignmentNoteNumber(noteNumber-1);
				bu.setNextConsignmentNoteNumber(Long.toString(noteNumber));
                                MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setConsignmentNoteFreeGap(seqMinMax.getDiff());
			}
			
			else if (seqName.equals("SEQ_WEIGHINGTICKET_"+bu.getCode()))
			{
				bu.setLastWeighingTicketNumber(noteNumber-1);
				bu.setNextWeighingTicketNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setWeighingTicketFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_INVOICE_"+bu.getCode()))
			{
				bu.setLastInvoiceNumber(noteNumber-1);
				bu.setNextInvoiceNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setInvoiceFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_STATEMENT_"+bu.getCode()))
			{
				bu.setLastStatementNumber(noteNumber-1);
				bu.setNextStatementNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setStatementFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_SOILTICKET_"+bu.getCode()))
			{
				bu.setLastSoilTicketNumber(noteNumber-1);
				bu.setNextSoilTicketNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setSoilTicketFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_REMITBATCH_"+bu.getCode()))
			{
				bu.setLastRemitBatchNumber(noteNumber-1);
				bu.setNextRemitBatchNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setRemitBatchFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CONTACTMGR_"+bu.getCode()))
			{
				bu.setLastContactMgrNumber(noteNumber-1);
				bu.setNextContactMgrNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setContactMgrFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_WORKORDER_"+bu.getCode()))
			{
				bu.setLastWorkOrderNumber(noteNumber-1);
				bu.setNextWorkOrderNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setWorkOrderFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_PURCHASEORDER_"+bu.getCode()))
			{
				bu.setLastPurchaseOrderNumber(noteNumber-1);
				bu.setNextPurchaseOrderNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setPurchaseOrderFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CLIENTDELNOTE_"+bu.getCode()))
			{
				bu.setLastClientDelNoteNumber(noteNumber-1);
				bu.setNextClientDelNoteNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setClientDelNoteFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CLIENTINVOICE_"+bu.getCode()))
			{
				bu.setLastClientInvoiceNumber(noteNumber-1);
				bu.setNextClientInvoiceNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setClientInvoiceFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CREDITINVOICE_"+bu.getCode()))
			{
				bu.setLastCreditInvoiceNumber(noteNumber-1);
				bu.setNextCreditInvoiceNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setCreditInvoiceFreeGap(seqMinMax.getDiff());
			}
                           else if (seqName.equals("SEQ_PICKLIST_"+bu.getCode()))
                            {
                                    bu.setLastPickListNumber(noteNumber-1);
                                    bu.setNextPickListNumber(Long.toString(noteNumber));
                                    MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
                                    bu.setPickListFreeGap(seqMinMax.getDiff());
                            }
		else if (seqName.equals("SEQ_WEBORDER_"+bu.getCode()))
                            {
                                    bu.setLastWebOrderNumber(noteNumber-1);
                                    bu.setNextWebOrderNumber(Long.toString(noteNumber));
                                    MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
                                    bu.setWebOrderFreeGap(seqMinMax.getDiff());
                            }
		else if (seqName.equals("SEQ_WOREFERENCENUMBER_"+bu.getCode()))
			{
				bu.setLastWorkOrderReferenceNumber(noteNumber-1);
				bu.setNextWorkOrderReferenceNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setWorkOrderReferenceFreeGap(seqMinMax.getDiff());
			}
                                else if (seqName.equals("SEQ_EXTPRINTINVOICES_" + bu.getCode()))
			{
				bu.setLastExtInvoicesNumber(noteNumber - 1);
				bu.setNextExtInvoicesNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setExtInvoicesFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_SHIPMENTLIST_" + bu.getCode()))
                            {
                                    bu.setLastShipmentListInvoicesNumber(noteNumber-1);
                                    bu.setNextShipmentListInvoicesNumber(Long.toString(noteNumber));
                                    MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
                                    bu.setShipmentListFreeGap(seqMinMax.getDiff());
                            }
			else if (seqName.equals("SEQ_CLEANROOMBATCHNR_" + bu.getCode()))
			{
				bu.setLastCleanRoomBatchNumber(noteNumber - 1);
				bu.setNextCleanRoomBatchNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setCleanRoomBatchFreeGap(seqMinMax.getDiff());
			}
                }
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
            finally
            {
                try
                {
                    DbUtils.close(rs,stmt);
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
                }
            }
		}
		return bu;
	}
	
	/**
	 * Returns the sequence's next number as text, or "1" when getSequenceNextNumber raises an
	 * SQLException.
	 */
	protected String getSeqNextNumber(String seqName)
	{
		try
		{
			return getSequenceNextNumber(seqName);
		}
		catch (SQLException sqle)
		{
			return "1";
		}

	}
    
    /**
     * Returns every unit with ID, code, description and a plant stub, without any filter.
     */
    public ArrayList getCollectionForCombo() throws ServerArchipelException
	{
		return (ArrayList)getCollectionForCombo(null);
	}

	/**
	 * Reads only the plantID and ORServicingBU conditions and removes both from sc, which changes
	 * the caller's criteria object; any other condition is ignored. The base WHERE 0=0 lets each
	 * filter be appended starting with "and".
	 */
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList dataArray = null;
		
		//SELECTS 
        Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID from BUSINESSUNIT B ";
		String sqlWhere = " WHERE 0=0 ";
		// plant filter value, bound as a parameter
		boolean hasPlantFilter = false;
		Object plantID = null;

        try
        {
			dataArray = new ArrayList();
			
			if (sc != null && sc.getConditionForField("plantID") != null)
			{
				sqlWhere = sqlWhere + " and B.PLANT_ID = ? ";
				hasPlantFilter = true;
				// The value is kept for binding: it is bound as a string via String.valueOf, or as
				// a typed NULL when the condition's value is null.
				plantID = sc.getConditionForField("plantID").value;
				sc.removeCondition(sc.getConditionForField("plantID"));
			}
			
			if (sc != null && sc.getConditionForField("ORServicingBU") != null)
			{
				// Only the presence of the ORServicingBU condition matters; its value is never
				// read, and the filter is always ORSERVICINGBU = 1.
				sqlWhere = sqlWhere + " and B.ORSERVICINGBU = 1 ";
				sc.removeCondition(sc.getConditionForField("ORServicingBU"));
			}

				
            // Only the plant filter uses a placeholder, so when it is present it is always
            // parameter 1.
            stmt = con.prepareStatement(sqlStatement + sqlWhere);
            if (hasPlantFilter)
            {
                if (plantID == null)
                    stmt.setNull(1, Types.VARCHAR);
                else
                    stmt.setString(1, String.valueOf(plantID));
            }
            rs = stmt.executeQuery();
            
            while (rs.next()) 
            {
                BusinessUnit bu = new BusinessUnit();
                
                bu.setID(rs.getLong(1));
                bu. setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                bu.setPlant(new Plant(rs.getLong(4)));
                
                dataArray.add(bu);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        }
        finally
        {
            try
            {
                DbUtils.close(rs,stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        
        return dataArray;
	}
	
	/**
	 * Returns ID, code and description of every unit linked to the activity through
	 * BUSINESSUNITACTIVITIES. There is no distinct, so each link row yields its own entry.
	 */
	public ArrayList getCollectionForActivity(long activity_id) throws ServerArchipelException
	{
		ArrayList dataArray = null;
		
		//SELECTS 
        Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION from BUSINESSUNIT B,BUSINESSUNITACTIVITIES A where B.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID and A.ACTIVITY_ID = ?";		
        try
        {
			dataArray = new ArrayList();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,activity_id);
            rs = stmt.executeQuery();
            
            while (rs.next()) 
            {
                BusinessUnit bu = new BusinessUnit();
                
                bu.setID(rs.getLong(1));
                bu. setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                
                dataArray.add(bu);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        }
        finally
        {
            try
            {
                DbUtils.close(rs,stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        
        return dataArray;
	}


	/**
	 * Dispatches on the criteria before running the full query. A lone activity_id goes to
	 * getCollectionForActivity, a lone combo returns the unfiltered combo list, and combo as the
	 * first of several conditions goes to getCollectionForCombo without it. Otherwise units are
	 * joined to PLANT with region and division descriptions in the session language, and
	 * references are resolved in batches after the loop.
	 */
	@Override
	public ArrayList<BusinessUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A lone forServerCache condition is removed before dispatch, leaving sc empty; the saved
		// flag then makes every plant come from restAppServerCache.
		boolean forServerCache = isForServerCache(sc);
		if(forServerCache) {
			sc.removeCondition(sc.getConditionForField("forServerCache"));
		}

		// The cast requires the condition value to be a Long.
		if (sc != null && sc.getNoConditions() == 1 && "activity_id".equals(sc.getField(0))) {
			return getCollectionForActivity((Long) sc.getValue(0));
		}
	
		if (sc != null && sc.getNoConditions() == 1 && "combo".equals(sc.getField(0))) {
			return getCollectionForCombo();
		}
		// Here combo must be the first condition. It is removed so that getCollectionForCombo sees
		// only the conditions it reads, plantID and ORServicingBU.
		if (sc != null && sc.getNoConditions() > 1 && "combo".equals(sc.getField(0))) {
			sc.removeCondition(sc.getConditionForField("combo"));
			return getCollectionForCombo(sc);
		}

		getSysUserID();
		// The session language picks which region and division description the sub-selects return.
		long languageID = getSession().getCurrentLanguage().getID();
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PACKNOTENUMBERPREFIX, "
				+ " B.REGION_ID,"
				+ PersistenceDelegate.getCFsDescriptionSubSelect(
						"B.REGION_ID", "REGION",
						String.valueOf(languageID))
				+ " REGION_DESCRIPTION, "
				+ " B.DIVISION_ID,"
				+ PersistenceDelegate.getCFsDescriptionSubSelect(
						"B.DIVISION_ID", "DIVISION",
						String.valueOf(languageID))
				+ " DIVISION_DESCRIPTION, "
				+ " B.PLANT_ID, PLANT.NAME, PLANT.CODE,  "
				+ " B.SYSTEMUSER_ID, B.TIMESTAMP, "
				+ " B.WEIGHINGTICKETNUMBERPREFIX, B.CONSIGNMENTNOTENUMBERPREFIX, "
				+ " B.INVOICENUMBERPREFIX, B.STATEMENTNUMBERPREFIX, B.SOILTICKETNUMBERPREFIX, B.REMITBATCHNUMBERPREFIX, "
				+ " B.CONTACTMGRNUMBERPREFIX, B.WORKORDERNUMBERPREFIX, B.PURCHASEORDERNUMBERPREFIX, B.PACKNOTENUMBERLENGTH, "
				+ "B.WEIGHINGTICKETNUMBERLENGTH, "
				+ " B.CONSIGNMENTNOTENUMBERLENGTH, B.INVOICENUMBERLENGTH, "
				+ " B.STATEMENTNUMBERLENGTH, B.SOILTICKETNUMBERLENGTH, B.REMITBATCHNUMBERLENGTH,"
				+ "B.CONTACTMGRNUMBERLENGTH, B.WORKORDERNUMBERLENGTH, "
				+ " B.PURCHASEORDERNUMBERLENGTH, "
				+ " B.ILNNUMBER, B.STATUSBARCOLOR, B.vatnumber, B.internalvatnumber, B.LABELLAYOUTOUTSCANACTSTOCK_ID,"
				+ "B.currentbatchno, B.proteuslaundrycode, B.createContactCOG,  B.CONTACTCATEGORY_ID, B.FOLLOWUPUSER_ID  "
				+ ", B.PICKLISTNUMBERPREFIX, B.PICKLISTNUMBERLENGTH, B.ORSERVICINGBU, B.WEBORDERNUMBERPREFIX, B.WEBORDERNUMBERLENGTH  "
				+ ", B.EXTINVOICESNUMBERPREFIX,B.EXTINVOICESNUMBERLENGTH  "
				+ " , B.SHIPMENTLISTNUMBERPREFIX,B.SHIPMENTLISTNUMBERLENGTH ,"
				+ " B.CLEANROOMBATCHNUMBERPREFIX, B.CLEANROOMBATCHNUMBERLENGTH, B.ORPLANTDEPARTMENT_ID, B.ORPRODUCTIONLABELLAYOUT_ID, b.depositlocationorcontents, b.orcontentsreasoncode_id  "
				+ ", B.LEGALENTITY_ID, B.INVOICEPDFTEMPLATE, B.INVOICEPERIODCLOSEDATE, B.DEPOSITLOCATIONSTERILE, B.DEPOSITLOCATIONNONSTERILE from BUSINESSUNIT B,PLANT where "
				+ "B.PLANT_ID = PLANT.PLANT_ID ";
		try {
			// A non-null condition from getSQLWhere is appended after the join, and
			// doBindVariables binds sc's values; null means no extra filter and nothing to bind.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement + "AND " + sqlWhere;
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			BusinessUnit aBusinessUnit = null;
			Long businessUnitID = null;
			// These maps collect referenced IDs with null values. After the loop, each
			// loadInfoMultiple call fills the values in one query per type, and the stubs are
			// swapped for the loaded objects. Active-stock and OR production layouts share one
			// map, so a layout referenced twice is loaded once.
			Map<Long, LabelLayout> hmLabelLayout = new HashMap();
			Map<Long, PlantDepartment> hmPlantDepartment = new HashMap();
			Map<Long, LegalEntity> hmLegalEntity = new HashMap();
			
			while (rs.next()) {
				int i = 1;
				aBusinessUnit = new BusinessUnit();
				businessUnitID = rs.getLong(i++);

				
				aBusinessUnit.setID(businessUnitID);
				aBusinessUnit.setCode(rs.getString(i++));
				aBusinessUnit.setDescription(rs.getString(i++));
				aBusinessUnit.setPackNoteNumberPrefix(rs.getString(i++));

				Region reg = new Region();
				reg.setID(rs.getLong(i++));
				// Region and division each get a single description in the current language, taken
				// from the sub-selects and marked with flag 'U'.
				reg.addDescription(new DescriptionObject('U', getSession()
						.getCurrentLanguage(), rs.getString(i++)));
				aBusinessUnit.setRegion(reg);

				Division div = new Division();
				div.setID(rs.getLong(i++));
				div.addDescription(new DescriptionObject('U', getSession()
						.getCurrentLanguage(), rs.getString(i++)));
				aBusinessUnit.setDivision(div);

				Plant plant = new Plant(rs.getLong(i++));
				plant.setName(rs.getString(i++));
				plant.setCode(rs.getString(i++));
				// In server-cache mode the freshly read plant is replaced by the cached one, so
				// the name and code read from the join are not used.
				if(forServerCache) {
					plant = restAppServerCache.getPlant(plant.getID());
				}
				aBusinessUnit.setPlant(plant);

				aBusinessUnit.setSystemUserID(rs.getLong(i++));
				aBusinessUnit.setTimestamp(rs.getTimestamp(i++));
				aBusinessUnit.setWeighingTicketNumberPrefix(rs.getString(i++));
				aBusinessUnit
						.setConsignmentNoteNumberPrefix(rs.getString(i++));
				aBusinessUnit.setInvoiceNumberPrefix(rs.getString(i++));
				aBusinessUnit.setStatementNumberPrefix(rs.getString(i++));
				aBusinessUnit.setSoilTicketNumberPrefix(rs.getString(i++));
				aBusinessUnit.setRemitBatchNumberPrefix(rs.getString(i++));
				aBusinessUnit.setContactMgrNumberPrefix(rs.getString(i++));
				aBusinessUnit.setWorkOrderNumberPrefix(rs.getString(i++));
				aBusinessUnit
						.setPurchaseOrderNumberPrefix(rs.getString(i++));
				aBusinessUnit.setPackNoteNumberLength(rs.getByte(i++));
				aBusinessUnit
						.setWeighingTicketNumberLength(rs.getByte(i++));
				aBusinessUnit
						.setConsignmentNoteNumberLength(rs.getByte(i++));
				aBusinessUnit.setInvoiceNumberLength(rs.getByte(i++));
				aBusinessUnit.setStatementNumberLength(rs.getByte(i++));
				aBusinessUnit.setSoilTicketNumberLength(rs.getByte(i++));
				aBusinessUnit.setRemitBatchNumberLength(rs.getByte(i++));
				aBusinessUnit.setContactMgrNumberLength(rs.getByte(i++));
				aBusinessUnit.setWorkOrderNumberLength(rs.getByte(i++));
				aBusinessUnit.setPurchaseOrderNumberLength(rs.getByte(i++));
				aBusinessUnit.setILNNumber(rs.getLong(i++));
				aBusinessUnit.setStatusBarColor(rs.getString(i++));
				aBusinessUnit.setVatNumber(rs.getString(i++));
				aBusinessUnit.setInternalVatNumber(rs.getString(i++));
				// A non-null layout ID is also registered in hmLabelLayout, so the batch load
				// after the loop includes it.
				long labelLayout_Id = rs.getLong(i++);
				if (rs.wasNull()){
					aBusinessUnit.setLabelLayoutActiveStock(null);
				} else {
					aBusinessUnit.setLabelLayoutActiveStock(new LabelLayout(labelLayout_Id));
					hmLabelLayout.put(Long.valueOf(labelLayout_Id), null);
				}
				aBusinessUnit.setCurrentBatchNo(rs.getString(i++));
				aBusinessUnit.setProteusLaundryCode(rs.getString(i++));
				aBusinessUnit.setCreateContactCOG(rs.getInt(i++));
				aBusinessUnit.setContactCategory(new ContactCategory(rs.getLong(i++)));
				aBusinessUnit.setFollowUpUser(new SysUserProfile(rs.getLong(i++)));
				aBusinessUnit.setPickListNumberPrefix(rs.getString(i++));
				aBusinessUnit.setPickListNumberLength(rs.getByte(i++));
				aBusinessUnit.setOrServicingBU(rs.getInt(i++) == 1 ? true : false);
				aBusinessUnit.setWebOrderNumberPrefix(rs.getString(i++));
				aBusinessUnit.setWebOrderNumberLength(rs.getByte(i++));
				aBusinessUnit.setExtInvoicesNumberPrefix(rs.getString(i++));
				aBusinessUnit.setExtInvoicesNumberLength(rs.getByte(i++));
				aBusinessUnit.setShipmentListNumberPrefix(rs.getString(i++));
				aBusinessUnit.setShipmentListNumberLength(rs.getByte(i++));
				aBusinessUnit.setCleanroomBatchNumberPrefix(rs.getString(i++));
				aBusinessUnit.setCleanroomBatchNumberLength(rs.getByte(i++));
				long id = rs.getLong(i++);
				if(!rs.wasNull()){
					aBusinessUnit.setOrPlantDepartment(new PlantDepartment(id));
					hmPlantDepartment.put(id, null);
				} else {
					aBusinessUnit.setOrPlantDepartment(null);
				}
				id = rs.getLong(i++);
				if(!rs.wasNull()){
					aBusinessUnit.setOrProductionLabelLayout(new LabelLayout(id));
					hmLabelLayout.put(id, null);
				} else {
					aBusinessUnit.setOrProductionLabelLayout(null);
				}
				aBusinessUnit.setDepositLocationORContents(rs.getString(i++));
				aBusinessUnit.setORContentsReasonID(rs.getLong(i++));
				id = rs.getLong(i++);
				if(!rs.wasNull()){
					aBusinessUnit.setLegalEntity(new LegalEntity(id));
					hmLegalEntity.put(id, null);
				} else {
					aBusinessUnit.setLegalEntity(null);
				}
				aBusinessUnit.setInvoicePdfTemplate(rs.getString(i++));
				aBusinessUnit.setInvoicePeriodCloseDate(rs.getDate(i++));
				aBusinessUnit.setDepositLocationSterile(rs.getString(i++));
				aBusinessUnit.setDepositLocationNonSterile(rs.getString(i++));
				
				dataArray.add(aBusinessUnit);
			}
			

				// Flex fields for all listed units are fetched in one call keyed by unit ID; with
				// no units the ID list is empty.
				List<Long> buIDs = dataArray.stream().map(businessunit -> businessunit.getID()).collect(Collectors.toList());
				Map<Long, List<DialogFlexFields>> hmDialogFlexFields = pdDialogFlexFields.loadAllForMultipleParents(buIDs, "BusinessUnit");
				pdLabelLayout.loadInfoMultiple(hmLabelLayout);
				pdPlantDepartment.loadInfoMultiple(hmPlantDepartment);
				pdLegalEntity.loadInfoMultiple(hmLegalEntity);
				
				for (BusinessUnit businessUnit : dataArray) {
					List<DialogFlexFields> flexFields = hmDialogFlexFields.get(businessUnit.getID());
					// Units with no flex-field entry keep their current list; a found list is
					// copied into a new ArrayList.
					if(flexFields != null) {
						businessUnit.setAllDialogFlexFields(new ArrayList<>(flexFields));
					}

					if(businessUnit.getLabelLayoutActiveStock() != null) {
						// Each stub is replaced by the value now in the map; if that value is
						// still null after loading, the reference becomes null.
						businessUnit.setLabelLayoutActiveStock(hmLabelLayout.get(businessUnit.getLabelLayoutActiveStock().getID()));
					}
					if(businessUnit.getOrPlantDepartment() != null) {
						businessUnit.setOrPlantDepartment(hmPlantDepartment.get(businessUnit.getOrPlantDepartment().getID()));
					}
					if(businessUnit.getOrProductionLabelLayout() != null) {
						businessUnit.setOrProductionLabelLayout(hmLabelLayout.get(businessUnit.getOrProductionLabelLayout().getID()));
					}
					if(businessUnit.getLegalEntity() != null){
						businessUnit.setLegalEntity(hmLegalEntity.get(businessUnit.getLegalEntity().getID()));
					}
					
					
				}
			
		} catch (Exception e) {
			ExceptionHandlerServer
					.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception exception) {
				ExceptionHandlerServer.handle(exception, getSession()
						.getSysUserProfile().getName());
			}
		}

		return dataArray;
	}

	/**
	 * True only when forServerCache is the sole condition.
	 */
	private boolean isForServerCache(SelectionCriteria sc) {
		return sc != null && sc.getNoConditions() == 1 && "forServerCache".equals(sc.getField(0));
	}

	/**
	 * Same as the full variant with no OR filter and no plant restriction.
	 */
	@Override
	public ArrayList<BusinessUnit> getCollectionPerSystemUser() throws ServerArchipelException {
		return getCollectionPerSystemUser(false);
	}

	/**
	 * No plant restriction; the OR filter is passed through.
	 */
	@Override
	public ArrayList<BusinessUnit> getCollectionPerSystemUser(boolean checkForOR) throws ServerArchipelException{
		return getCollectionPerSystemUser(checkForOR, null);
	}



    /**
     * Lists the units reachable through the current user's user group, ordered by code, optionally
     * only OR servicing units and only units of the given plants. Placeholders are bound as user
     * ID, then 1 when checkForOR is set, then each plant ID in list order. This is the same order
     * in which the clauses are appended.
     */
    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(final boolean checkForOR, final List<Long> plantIDsInLicense) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
        try {
            final long sysUserID = getSysUserID();
            final Connection con = Transaction.getConnection();
            // BusinessUnitIDs Filter based on Plant IDs from License info
            String sqlStatement = "select B.BUSINESSUNIT_ID,\n" +
"       B.CODE,\n" +
"       B.DESCRIPTION,\n" +
"       B.PACKNOTENUMBERPREFIX,\n" +
"       B.PLANT_ID,\n" +
"       B.WEIGHINGTICKETNUMBERPREFIX,\n" +
"       B.CONSIGNMENTNOTENUMBERPREFIX,\n" +
"       B.INVOICENUMBERPREFIX,\n" +
"       B.STATEMENTNUMBERPREFIX,\n" +
"       B.SOILTICKETNUMBERPREFIX,\n" +
"       B.REMITBATCHNUMBERPREFIX,\n" +
"       B.CONTACTMGRNUMBERPREFIX,\n" +
"       B.WORKORDERNUMBERPREFIX,\n" +
"       B.PURCHASEORDERNUMBERPREFIX,\n" +
"       B.PACKNOTENUMBERLENGTH,\n" +
"       B.WEIGHINGTICKETNUMBERLENGTH,\n" +
"       B.CONSIGNMENTNOTENUMBERLENGTH,\n" +
"       B.INVOICENUMBERLENGTH,\n" +
"       B.STATEMENTNUMBERLENGTH,\n" +
"       B.SOILTICKETNUMBERLENGTH,\n" +
"       B.REMITBATCHNUMBERLENGTH,\n" +
"       B.CONTACTMGRNUMBERLENGTH,\n" +
"       B.WORKORDERNUMBERLENGTH,\n" +
"       B.PURCHASEORDERNUMBERLENGTH,\n" +
"       B.ILNNUMBER,\n" +
"       B.STATUSBARCOLOR,\n" +
"       B.VATNUMBER,\n" +
"       B.INTERNALVATNUMBER,\n" +
"       B.LABELLAYOUTOUTSCANACTSTOCK_ID,\n" +
"       B.CURRENTBATCHNO,\n" +
"       B.PROTEUSLAUNDRYCODE,\n" +
"       B.CREATECONTACTCOG,\n" +
"       B.DEFAULTBANKINSTITUTION_ID,\n" +
"       B.PICKLISTNUMBERPREFIX,\n" +
"       B.PICKLISTNUMBERLENGTH,\n" +
"       B.ORSERVICINGBU,\n" +
"       B.ZIPPASSWORD,\n" +
"       B.SFTPUSERNAME,\n" +
"       B.SFTPPASSWORD,\n" +
"       B.SFTPPRIMARYADDRESS,\n" +
"       B.SFTPSECUNDARYADDRESS,\n" +
"       B.MERCHANTID,\n" +
"       B.WEBORDERNUMBERPREFIX,\n" +
"       B.WEBORDERNUMBERLENGTH,\n" +
"       B.EXTINVOICESNUMBERPREFIX,\n" +
"       B.EXTINVOICESNUMBERLENGTH,\n" +
"       B.SHIPMENTLISTNUMBERPREFIX,\n" +
"       B.SHIPMENTLISTNUMBERLENGTH,\n" +
"       B.CLEANROOMBATCHNUMBERPREFIX,\n" +
"       B.CLEANROOMBATCHNUMBERLENGTH,\n" +
"       P.CODE,\n" +
"       B.DEPOSITLOCATIONORCONTENTS,\n" +
"       B.ORCONTENTSREASONCODE_ID,\n" +
"       B.SENDINGEMAILADDRESS,\n" +
"       B.RECIPIENTEMAILADDRESSNOERRORS,\n" +
"       B.RECIPIENTEMAILADDRESSFAILED,\n" +
"       B.INVOICEPERIODCLOSEDATE,\n" +
"       B.DEPOSITLOCATIONSTERILE,\n" +
"       B.DEPOSITLOCATIONNONSTERILE\n" +
"  from BUSINESSUNIT B, PLANT P, BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S\n" +
" where S.SYSTEMUSER_ID = ?\n" +
"   and S.USERGROUP_ID = BB.USERGROUP_ID\n" +
"   and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\n" +
"   and P.PLANT_ID = B.PLANT_ID";
            
            // The OR filter is bound as the number 1, right after the user ID.
            if (checkForOR) {
              sqlStatement += " and B.ORSERVICINGBU = ?";
            }
            
            // A null or empty list adds no plant filter; for example [4, 9] appends " and
            // P.PLANT_ID in (?, ?)".
            if ( plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
              StringBuilder bindVariables = new StringBuilder(" and P.PLANT_ID in (");
              for(int bindVariable=0 ; bindVariable<plantIDsInLicense.size() ; bindVariable++) {
                if (bindVariable > 0) { bindVariables.append(", "); }
                bindVariables.append("?");
              }
              bindVariables.append(")\n");
              sqlStatement += bindVariables.toString();
            }
            
            sqlStatement += " order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            // index now walks the placeholders in the order the clauses were appended; it is reset
            // per row further down for reading.
            int index = 1;
            stmt.setLong(index++, sysUserID);
            if (checkForOR) {
              stmt.setLong(index++, 1L);
            }
            if ( plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
              for (Long plantIDInLicense : plantIDsInLicense) {
                stmt.setLong(index++, plantIDInLicense);
              }
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                index = 1;
                bu.setID(rs.getLong(index++));
                bu.setCode(rs.getString(index++));
                bu.setDescription(rs.getString(index++));
                bu.setPackNoteNumberPrefix(rs.getString(index++));
                bu.setPlant(new Plant(rs.getLong(index++)));
                bu.setWeighingTicketNumberPrefix(rs.getString(index++));
                bu.setConsignmentNoteNumberPrefix(rs.getString(index++));
                bu.setInvoiceNumberPrefix(rs.getString(index++));
                bu.setStatementNumberPrefix(rs.getString(index++));
                bu.setSoilTicketNumberPrefix(rs.getString(index++));
                bu.setRemitBatchNumberPrefix(rs.getString(index++));
                bu.setContactMgrNumberPrefix(rs.getString(index++));
                bu.setWorkOrderNumberPrefix(rs.getString(index++));
                bu.setPurchaseOrderNumberPrefix(rs.getString(index++));
                bu.setPackNoteNumberLength(rs.getByte(index++));
                bu.setWeighingTicketNumberLength(rs.getByte(index++));
                bu.setConsignmentNoteNumberLength(rs.getByte(index++));
                bu.setInvoiceNumberLength(rs.getByte(index++));
                bu.setStatementNumberLength(rs.getByte(index++));
                bu.setSoilTicketNumberLength(rs.getByte(index++));
                bu.setRemitBatchNumberLength(rs.getByte(index++));
                bu.setContactMgrNumberLength(rs.getByte(index++));
                bu.setWorkOrderNumberLength(rs.getByte(index++));
                bu.setPurchaseOrderNumberLength(rs.getByte(index++));
                bu.setILNNumber(rs.getLong(index++));
                bu.setStatusBarColor(rs.getString(index++));
                bu.setVatNumber(rs.getString(index++));
                bu.setInternalVatNumber(rs.getString(index++));
                // The positions here differ from LOAD: there are no division, region, contact
                // category or follow-up user columns, and P.CODE comes after the clean-room
                // columns.
                bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(index++)));
                if (rs.wasNull()) bu.setLabelLayoutActiveStock(null);
                bu.setCurrentBatchNo(rs.getString(index++));
                bu.setProteusLaundryCode(rs.getString(index++));                
                bu.setCreateContactCOG(rs.getInt(index++));
                bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(index++)));
                if (rs.wasNull()) { bu.setDefaultBankInstitution(null); }
                bu.setPickListNumberPrefix(rs.getString(index++));
                bu.setPickListNumberLength(rs.getByte(index++));
                bu.setOrServicingBU(rs.getInt(index++) == 1);
                bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(index++)));
                bu.setMerchantId(rs.getLong(index++));
                bu.setWebOrderNumberPrefix(rs.getString(index++));
                bu.setWebOrderNumberLength(rs.getByte(index++));
                bu.setExtInvoicesNumberPrefix(rs.getString(index++));
                bu.setExtInvoicesNumberLength(rs.getByte(index++));
                bu.setShipmentListNumberPrefix(rs.getString(index++));
                bu.setShipmentListNumberLength(rs.getByte(index++));
                bu.setCleanroomBatchNumberPrefix(rs.getString(index++));
                bu.setCleanroomBatchNumberLength(rs.getByte(index++));
                // P.CODE from the join fills the code of the ID-only plant created above.
                bu.getPlant().setCode(rs.getString(index++));
                bu.setDepositLocationORContents(rs.getString(index++));
                bu.setORContentsReasonID(rs.getLong(index++));
                bu.setSendingEmailAddress(rs.getString(index++));
                bu.setRecipientEmailAddressNoErros(rs.getString(index++));
                bu.setRecipientEmailAddressFailed(rs.getString(index++));
                bu.setInvoicePeriodCloseDate(rs.getDate(index++));
                bu.setDepositLocationSterile(rs.getString(index++));
                bu.setDepositLocationNonSterile(rs.getString(index++));
                dataArray.add(bu);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (final Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }
    
    /**
     * No plant restriction.
     */
    @Override
    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField() throws ServerArchipelException {
      return getCollectionPerSystemUserForSelectionField(null);
    }
    
    /**
     * Same user-group and plant filtering as getCollectionPerSystemUser, but it returns only ID,
     * code and description. The plant filter uses B.PLANT_ID because PLANT is not joined here.
     */
    @Override
    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField(List<Long> plantIDsInLicense)
                                                                                throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final List<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
        try {
            final long sysUserID = getSysUserID();
            final Connection con = Transaction.getConnection();
            // BusinessUnitIDs Filter based on Plant IDs from License info
            String sqlStatement =
              "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION\n" +
              "  from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S\n" +
              " where S.SYSTEMUSER_ID = ?\n" + 
              "   and S.USERGROUP_ID = BB.USERGROUP_ID\n" + 
              "   and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\n";
            
            if (plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
              StringBuilder bindVariables = new StringBuilder(" and B.PLANT_ID in (");
              for(int bindVariable=0 ; bindVariable<plantIDsInLicense.size() ; bindVariable++) {
                if (bindVariable > 0) { bindVariables.append(", "); }
                bindVariables.append("?");
              }
              bindVariables.append(")\n");
              sqlStatement += bindVariables.toString();
            }
            
            sqlStatement += " order by B.CODE";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, sysUserID);
            if (plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
              for (Long plantIDInLicense : plantIDsInLicense) {
                stmt.setLong(index++, plantIDInLicense);
              }
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                final BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(index++));
                bu.setCode(rs.getString(index++));
                bu.setDescription(rs.getString(index++));
                dataArray.add(bu);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (final Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }

    /**
     * Retrieves the business units of the current system user's user group that belong to a given plant.
     *
     * @param plantID The ID of the plant to filter the business units by.
     * @return A list of BusinessUnit objects.
     * @throws ServerArchipelException If an error occurs during the retrieval process.
     */
    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUserAndPlant(long plantID) throws ServerArchipelException {
      
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<BusinessUnit> buList = new ArrayList<>();
      
      try {
        long sysUserID   = getSysUserID();
        
        // Obtiene conexión a la DB
        Connection con = Transaction.getConnection();

        final String SQL =
          "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, B.proteuslaundrycode " +
          "from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S " +
          "where S.SYSTEMUSER_ID = ? " + 
          "and S.USERGROUP_ID = BB.USERGROUP_ID " + 
          "and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID " + 
          "and B.PLANT_ID = ? " + 
          "order by B.CODE ";
        
        int index = 1;

        // Arma SQL
        stmt = con.prepareStatement(SQL);

        // Seteos de variables
        stmt.setLong(index++, sysUserID);
        // The last placeholder, so index is not advanced.
        stmt.setLong(index, plantID);

        // Recorre el resultset para armar el listado de unidades de negocio
        rs = stmt.executeQuery();
        while (rs.next()) {
          index = 1;
          BusinessUnit bu = new BusinessUnit();
          bu.setID(rs.getLong(index++));
          bu.setCode(rs.getString(index++));
          bu.setDescription(rs.getString(index++));
          bu.setPlant(new Plant(rs.getLong(index++)));
          bu.setProteusLaundryCode(rs.getString(index));
          buList.add(bu);
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
      } finally {
        DbUtils.close(rs, stmt);
      }
      
      return buList;
    }
    
    /**
     * Deletes every activity row of the unit; SQL errors go to ExceptionHandlerServer.
     */
    @Override
    public void removeBusinessUnitActivities(long businessUnitID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement("delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?");

            // Parametros de la operacion
            stmt.setLong(1, businessUnitID);

            // Executamos la operacion
            stmt.executeUpdate();
          
            DbUtils.close(stmt);
        } catch (final SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
     /**
     * Devuelve el valor minimo y maximo de la secuencia indicada.
     * @param seqName
     * @return
     * @throws ServerArchipelException
     */
    private MinMax getFreeGapSequence(String seqName) throws ServerArchipelException{
      // Returns the min and max of one sequence, or an empty MinMax when the sequence does not
      // exist or the query fails, so a missing sequence never counts as overlapping.
      Connection con               = Transaction.getConnection();
      PreparedStatement stmt       = null;
      ResultSet rs                 = null;
      try{
        final String sqlStatement    ;
        sqlStatement = "SELECT min_value, max_value FROM USER_SEQUENCES WHERE SEQUENCE_NAME = ?";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setString(1, seqName);
        rs = stmt.executeQuery();
        if (rs.next()) {          
          return new MinMax(rs.getDouble(1), rs.getDouble(2));
        } else {
          return new MinMax();
        }
      }catch(Exception e){
        ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
      }
      finally{
        try{
          DbUtils.close(rs, stmt);
        }
        catch(Exception e){
          ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        }
      }
      return new MinMax();
    }


    /**
     * Creates a number sequence for a unit through PACK_UTILITIES.CREATENOTESEQUENCE, after
     * mapping the kind to the document table, number column and unit-ID column it numbers.
     * sequenceName is the kind without the code, for example "SEQ_INVOICE", and an unknown kind
     * throws before any SQL. Overlap checks against related sequences of the same code run first.
     */
    @Override
    public void createSequence(String sequenceName, String buCode, long minSeqValue, long maxSeqValue)
            throws ServerArchipelException {
        String tableName = "";
        String columnName = "";
        String businessUnitIDcolumnName = "";
        String filter = "";
        // Consignment and invoice sequences both number INVOICEHEADER.INVOICENUMBER and pass the
        // DOCUMENTTYPE=1 filter. Statement and credit invoice use the same columns with no filter.
        if (sequenceName.equals("SEQ_CONSIGNMENT")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
            filter = " and a.DOCUMENTTYPE=1";
        } else if (sequenceName.equals("SEQ_INVOICE")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
            filter = " and a.DOCUMENTTYPE=1";
        } else if (sequenceName.equals("SEQ_STATEMENT") || sequenceName.equals("SEQ_CREDITINVOICE")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_SOILTICKET")) {
            tableName = "SOILTICKET";
            columnName = "SOILTICKETNUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_DELIVERYNOTE")) {
            tableName = "PACKINGNOTE";
            columnName = "NOTENUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_WEIGHINGTICKET")) {
            tableName = "WEIGHINGTICKET";
            columnName = "TICKETNUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_REMITBATCH")) {
            tableName = "REMITBATCH";
            columnName = "BATCHNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_CONTACTMGR")) {
            tableName = "CONTACT";
            columnName = "CALLNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_WORKORDER")) {
            tableName = "WORKORDER";
            columnName = "WORKORDERNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_PURCHASEORDER")) {
            tableName = "PURCHASEORDERHEADER";
            columnName = "PURCHASEORDERNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_CLIENTDELNOTE")) {
            tableName = "CLIENTDELIVERYNOTE";
            columnName = "CLIENTDELIVERYNOTENUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_CLIENTINVOICE")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_PICKLIST")) {
            tableName = "PICKLIST";
            columnName = "PICKLISTNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_WEBORDER")) {
            tableName = "WEBORDER";
            columnName = "WEBORDERNUMBER";
            businessUnitIDcolumnName = "processingbusinessunit_id";
        } else if (sequenceName.equals("SEQ_WOREFERENCENUMBER")) {
            tableName = "WOREFERENCENUMBER";
            columnName = "REFERENCENUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_EXTPRINTINVOICES")) {
            tableName = "INVOICEHEADER";
            columnName = "EXTERNALPRINTRUN";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_SHIPMENTLIST")) {
            tableName = "SHIPMENTLIST";
            columnName = "SHIPMENTLISTNUMBER";
            businessUnitIDcolumnName = "SHIPTOBUSINESSUNIT_ID";
        } else if (sequenceName.equals("SEQ_CLEANROOMBATCHNR")) {
            tableName = "CLEANROOMBATCH";
            columnName = "CLEANROOMBATCHNUMBER";
            businessUnitIDcolumnName = "BUSINESSUNIT_ID";
        } else {
            // The message names the rejected kind; nothing has been created at this point.
            throw new ServerArchipelException("Sequence not created! ", "Wrong sequence name: " + sequenceName + " !");
        }

        Connection conn = null;
        CallableStatement stmt = null;
        long sysUserID = 0;
        // A failure to read SETTLEMENTACTIVE counts as off, which skips only the
        // consignment/invoice overlap check.
        boolean settlementActive = false;
        try {
            settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        } catch (Exception e) {
            settlementActive = false;
        }
        try {
            if (settlementActive) {
                // With settlement active, consignment and invoice ranges of the same code must not
                // overlap in either direction. Example: SEQ_INVOICE_X spans 1..500000, so a new
                // consignment sequence for X starting at 400000 is rejected.
                if (sequenceName.equals("SEQ_CONSIGNMENT")) {
                    MinMax mm = getFreeGapSequence("SEQ_INVOICE_" + buCode);
                    if (mm.intersect(minSeqValue, maxSeqValue))
                        throw new ServerArchipelException("\nThe sequence SEQ_CONSIGNMENT_" + buCode
                                + " overlaps with sequence numbers of SEQ_INVOICE_" + buCode, "");
                } else if (sequenceName.equals("SEQ_INVOICE")) {
                    MinMax mm = getFreeGapSequence("SEQ_CONSIGNMENT_" + buCode);
                    if (mm.intersect(minSeqValue, maxSeqValue))
                        throw new ServerArchipelException("\nThe sequence SEQ_INVOICE_" + buCode
                                + " overlaps with sequence numbers of SEQ_CONSIGNMENT_" + buCode, "");
                }
            }
            // Invoice and client invoice must not overlap each other, and these checks run
            // whatever the setting. An absent counterpart gives an empty MinMax and never blocks.
            if (sequenceName.equals("SEQ_INVOICE")) {
                MinMax mm = getFreeGapSequence("SEQ_CLIENTINVOICE_" + buCode);
                if (mm.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_INVOICE_" + buCode
                            + " overlaps with sequence numbers of SEQ_CLIENTINVOICE_" + buCode, "");
            } else if (sequenceName.equals("SEQ_CLIENTINVOICE")) {
                MinMax mm = getFreeGapSequence("SEQ_INVOICE_" + buCode);
                if (mm.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_CLIENTINVOICE_" + buCode
                            + " overlaps with sequence numbers of SEQ_INVOICE_" + buCode, "");
            } else if (sequenceName.equals("SEQ_CREDITINVOICE")) {
                // A credit invoice range must overlap neither the invoice nor the client invoice
                // range of the same code; both are tested in turn.
                MinMax mmInvoice = getFreeGapSequence("SEQ_INVOICE_" + buCode);
                if (mmInvoice.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_CREDITINVOICE_" + buCode
                            + " overlaps with sequence numbers of SEQ_INVOICE_" + buCode, "");
                MinMax mmClientInvoice = getFreeGapSequence("SEQ_CLIENTINVOICE_" + buCode);
                if (mmClientInvoice.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_CREDITINVOICE_" + buCode
                            + " overlaps with sequence numbers of SEQ_CLIENTINVOICE_" + buCode, "");
            }

            // Nine arguments in the procedure's order: kind, NULL, table, number column, unit
            // code, min, max, unit-ID column, filter.
            String sqlStr = "{call PACK_UTILITIES.CREATENOTESEQUENCE(" + getParams(9) + ")} ";
            conn = Transaction.getConnection();
            stmt = conn.prepareCall(sqlStr);
            stmt.setString(1, sequenceName);
            // The second argument is always NULL from this method.
            stmt.setNull(2, Types.VARCHAR);
            stmt.setString(3, tableName);
            stmt.setString(4, columnName);
            stmt.setString(5, buCode);
            stmt.setLong(6, minSeqValue);
            stmt.setLong(7, maxSeqValue);
            stmt.setString(8, businessUnitIDcolumnName);
            stmt.setString(9, filter);

            stmt.execute();
        } catch (java.sql.SQLException ex) {
            // SQL errors, including those raised inside the procedure, are logged and rethrown as
            // ServerArchipelException carrying the driver message.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            throw new ServerArchipelException("", ex.getMessage());
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Saves the unit's code in the session variable businessUnitCode while the row still exists,
     * because actionsAfterRemovePO needs it to name the sequences to drop.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("SELECT CODE FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = ? ");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                setSessionVariable("businessUnitCode", rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
    }

    /**
     * Drops the per-code sequences one by one. Sequence names cannot be bound as parameters, so
     * the code is concatenated into the DDL. It is first checked with isSimpleNamePart, and a code
     * with any other character skips all the drops.
     */
    @Override
    protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStr = "";
            String endStr = "";
            sqlStr = "drop sequence ";
            endStr = "";
            // The empty default is returned when no code was saved by actionsBeforeRemovePO.
            String buCode = getSessionVariable("businessUnitCode", "");
            if (!isSimpleNamePart(buCode)) {
                return;
            }
            stmt = con.prepareStatement(sqlStr + "SEQ_DELIVERYNOTE_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CONSIGNMENT_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WEIGHINGTICKET_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_INVOICE_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_STATEMENT_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_SOILTICKET_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_REMITBATCH_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CONTACTMGR_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WORKORDER_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_PURCHASEORDER_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CLIENTINVOICE_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CREDITINVOICE_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_PICKLIST_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WEBORDER_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WOREFERENCENUMBER_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_EXTPRINTINVOICES_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_SHIPMENTLIST_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CLEANROOMBATCHNR_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();

        } catch (SQLException e) {
            // a failed drop silently ends the removal of the remaining sequences
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
    }

    // sequence names are unquoted identifiers: letters, digits, '_', '$' and '#'
    private static boolean isSimpleNamePart(String code) {
        // For example "BU_01" passes and "BU-01" fails at '-'. Character.isLetterOrDigit also
        // accepts letters and digits outside ASCII.
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a criteria property to the SQL expression for getCollection's query, whose aliases are
     * B and PLANT. Division and region map to their description sub-selects in the session
     * language. Matching is exact and case-sensitive, and an unknown property throws
     * IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("code"))
            return "B.CODE";
        if (property.equals("description"))
            return "B.DESCRIPTION";
        if (property.equals("packnotenumberprefix"))
            return "B.PACKNOTENUMBERPREFIX";
        // Division and region filter and sort on the translated description text, not on the ID.
        if (property.equals("division"))
            return PersistenceDelegate.getCFsDescriptionSubSelect("B.DIVISION_ID", "DIVISION", String.valueOf(getSession().getCurrentLanguage().getID()));
        if (property.equals("region"))
            return PersistenceDelegate.getCFsDescriptionSubSelect("B.REGION_ID", "REGION", String.valueOf(getSession().getCurrentLanguage().getID()));
        if (property.equals("plant"))
            return "PLANT.NAME";
        if (property.equals("plantID"))
            return "B.PLANT_ID";
        if (property.equals("orservicingbu"))
            return "B.orservicingbu";
        throw new IllegalArgumentException("Wrong property : " + property);
    }


    /**
     * Returns the plant's unit with the lowest ID, holding its ID, code and a plant stub with
     * code; null when the plant has no unit.
     */
    @Override
    public BusinessUnit getFirstBusinessUnitOfPlant(long plantID) throws ServerArchipelException {
        BusinessUnit businessUnit = null;
        Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {
			// Ordering by ID makes "first" the oldest ID, not the first code.
			String sqlStatement = "select b.businessunit_id, b.code, p.code\n"
								+ "  from businessunit b, plant p\n"
								+ " where b.plant_id = ?\n"
								+ "   and b.plant_id = p.plant_id\n"
								+ " order by b.businessunit_id\n";
			
			stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1, plantID);
	    	rs = stmt.executeQuery();
	    	if (rs.next()) {
	    		long id = rs.getLong(1);
	    		// The ID column is the primary key, so this check guards only against a NULL that
	    		// the join should not produce.
	    		if (!rs.wasNull()) {
	    			businessUnit = new BusinessUnit(id);
	    			businessUnit.setPlant(new Plant(plantID));
	    			businessUnit.setCode(rs.getString(2));
	    			businessUnit.getPlant().setCode(rs.getString(3));
	    		}
	    	}
		} catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return businessUnit;
	}

    
    /**
     * Answers whether any sequence of the listed kinds exists for the code, in a single EXISTS
     * query over user_sequences. The list also covers SEQ_UNIQUEITEM. The code is placed inside
     * quoted literals rather than bound.
     */
    @Override
	public boolean hasSequences(String buCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {
			// the code goes into string literals, so its quotes are doubled
			buCode = buCode == null ? null : buCode.replace("'", "''");
			String sqlStatement = "";
			// DUAL yields at most one row, so the result is one row or none.
			sqlStatement = " SELECT 1 FROM DUAL WHERE EXISTS( " +
						   "\tselect * from user_sequences s where ";
			String hlpStr = "s.sequence_name = ";
			sqlStatement += hlpStr + "'SEQ_DELIVERYNOTE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CONSIGNMENT_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_WEIGHINGTICKET_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_INVOICE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_STATEMENT_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_SOILTICKET_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_REMITBATCH_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CONTACTMGR_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_WORKORDER_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_UNIQUEITEM_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_PURCHASEORDER_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CLIENTINVOICE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CREDITINVOICE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CLIENTDELNOTE_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_PICKLIST_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_WEBORDER_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_WOREFERENCENUMBER_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_EXTPRINTINVOICES_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_SHIPMENTLIST_" + buCode + "' OR ";
			sqlStatement += hlpStr + "'SEQ_CLEANROOMBATCHNR_" + buCode + "' )";
			
			stmt = con.prepareStatement(sqlStatement);
	    	rs = stmt.executeQuery();
	    	// rs.next() is true exactly when the EXISTS found a sequence.
	    	return rs.next();
		} catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
    		// A failing query is handled and then reported as true.
    		return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}



	/**
	 * Lists units of the current user's group whose plant code and unit code fall within the
	 * inclusive ranges, compared as strings, ordered by plant code and then unit code. Example:
	 * the plant range "A" to "C" includes "B7" but not "C1", since "C1" sorts after "C".
	 */
	@Override
	public ArrayList getAllBUPerSystemUser(String minPlantCode, String maxPlantCode, String minBUCode, String maxBUCode)
            throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
		try {
			final long sysUserID = getSysUserID();

			final Connection con = (Connection) Transaction.getConnection();
			// Five placeholders: user ID, then minimum and maximum plant code, then minimum and
			// maximum unit code.
			final String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION,"
                    + " B.PLANT_ID, P.CODE, P.NAME from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB,"
                    + " SYSTEMUSER S, PLANT P where S.SYSTEMUSER_ID = ? "
                    + "       and S.USERGROUP_ID = BB.USERGROUP_ID "
                    + "       and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "
                    + "       and B.PLANT_ID = P.PLANT_ID "
                    + "      AND P.CODE >= ? AND P.CODE <= ? "
                    + "      and B.CODE >= ? AND B.CODE <= ? order by P.CODE ASC, B.CODE ASC ";

			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sysUserID);
            stmt.setString(2, minPlantCode);
            stmt.setString(3, maxPlantCode);
            stmt.setString(4, minBUCode);
            stmt.setString(5, maxBUCode);

			rs = stmt.executeQuery();
			while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                Plant p = new Plant(rs.getLong(4));
                p.setCode(rs.getString(5));
                p.setName(rs.getString(6));
                bu.setPlant(p);
                dataArray.add(bu);
			}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }


    /**
     * Units of the plant named as the invoicing unit on any activity row; distinct collapses units
     * that invoice several activities into one entry.
     */
    @Override
    public ArrayList getAllBUDefinedAsInvoiceForPlant(long plantID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
		try {
            getSysUserID();

            final Connection con = (Connection) Transaction.getConnection();
			// Rows are read by column position, so the getters below depend on the order of
			// the select list.
			final String sqlStatement = "select distinct b.businessunit_id, b.code, b.description, b.plant_id, p.code, p.name " +
                    "from businessunitactivities ba, businessunit b, plant p " +
                    "where ba.invoicedbybusinessunit_id = b.businessunit_id and b.plant_id = p.plant_id and b.plant_id = ?";

			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);

			rs = stmt.executeQuery();
			while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                Plant p = new Plant(rs.getLong(4));
                p.setCode(rs.getString(5));
                p.setName(rs.getString(6));
                bu.setPlant(p);
                dataArray.add(bu);
			}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }


    /**
     * For each of 14 prefix columns, counts other units holding the same value and throws
     * UniqueConstrainedException naming the column at the first clash. A null prefix is bound as
     * SQL NULL, which equals nothing, so unset prefixes never clash. Only SQLException is caught
     * here; the statement is closed in finally whichever way the method ends.
     */
    private void checkBUNoteNumberPrefix(BusinessUnit bu) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String prefixValue = null;
        String[] prefix = new String[] {
                "PACKNOTENUMBERPREFIX",
                "WEIGHINGTICKETNUMBERPREFIX",
                "CONSIGNMENTNOTENUMBERPREFIX",
                "INVOICENUMBERPREFIX",
                "REMITBATCHNUMBERPREFIX",
                "STATEMENTNUMBERPREFIX",
                "SOILTICKETNUMBERPREFIX",
                "CONTACTMGRNUMBERPREFIX",
                "WORKORDERNUMBERPREFIX",
                "PURCHASEORDERNUMBERPREFIX",
                "CLIENTDELNOTENUMBERPREFIX",
                "CLIENTINVOICEPREFIX",
                "PICKLISTNUMBERPREFIX",
                "WEBORDERNUMBERPREFIX"
        };
        try{
            for(int i = 0; i < prefix.length; i++){
                // The previous column's statement is closed before the next one is prepared.
                DbUtils.close(stmt);
                // The column name is concatenated from the fixed array above; only the prefix
                // value and the ID are bound.
                stmt = conn.prepareStatement("select count(*) from businessunit where " + prefix[i]+ " = ? "
                                                            + (bu.getID() > 0l ? "and businessunit_id != ?" : ""));
                stmt.setString(1, getPrefixValue(bu,prefix[i]));
                // exclude the business unit itself in case we have an existing object
                if(bu.getID() > 0l) stmt.setLong(2,bu.getID());
                rs = stmt.executeQuery();
                if(rs.next()) {
                    // Any count above zero means another unit already uses this value in the same
                    // column; the same value in different prefix columns is not compared.
                    if(rs.getLong(1) > 0) {
                        throw new UniqueConstrainedException("",getResourceBundle().
                                getString("msgA_combination_of") +" ("+ prefix[i] +") "+
                                getResourceBundle().getString("msgAlready_exists"));
                    }
                } else {
                    // count(*) always returns a row, so this branch fires only if no row at all
                    // comes back.
                    throw new ExhaustedResultSetException(
                            getResourceBundle().getString("No_data_found"));
                }
            }
        }catch(SQLException sqle){
            ExceptionHandlerServer.handle(sqle);
        } finally{
            try{
                DbUtils.close(rs,stmt);
            }catch(Exception ex){
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns the unit's value for the given prefix column; a column outside the checked list
     * gives null.
     */
    private String getPrefixValue(BusinessUnit bu, String prefixColumn) {
        if ("PACKNOTENUMBERPREFIX".equals(prefixColumn)) {
            return bu.getPackNoteNumberPrefix();
        } else if ("WEIGHINGTICKETNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getWeighingTicketNumberPrefix();
        } else if ("CONSIGNMENTNOTENUMBERPREFIX".equals(prefixColumn)) {
            return bu.getConsignmentNoteNumberPrefix();
        } else if ("INVOICENUMBERPREFIX".equals(prefixColumn)) {
            return bu.getInvoiceNumberPrefix();
        } else if ("REMITBATCHNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getRemitBatchNumberPrefix();
        } else if ("STATEMENTNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getStatementNumberPrefix();
        } else if ("SOILTICKETNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getSoilTicketNumberPrefix();
        } else if ("CONTACTMGRNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getContactMgrNumberPrefix();
        } else if ("WORKORDERNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getWorkOrderNumberPrefix();
        } else if ("PURCHASEORDERNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getPurchaseOrderNumberPrefix();
        } else if ("CLIENTDELNOTENUMBERPREFIX".equals(prefixColumn)) {
            return bu.getClientDelNoteNumberPrefix();
        } else if ("CLIENTINVOICEPREFIX".equals(prefixColumn)) {
            return bu.getClientInvoiceNumberPrefix();
        } else if ("PICKLISTNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getPickListNumberPrefix();
        } else if ("WEBORDERNUMBERPREFIX".equals(prefixColumn)) {
            return bu.getWebOrderNumberPrefix();
        } else {
           return null;
        }
    }

    /**
     * Builds the next batch number as today's yyyyMMdd followed by a four-digit counter, and
     * stores it on the unit and on the session's workstation. The select locks the unit row with
     * for update, so concurrent callers wait for this transaction and receive consecutive numbers.
     */
    @Override
    public String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException {
		Connection con = (Connection) Transaction.getConnection();
		// The lock taken here lasts until the surrounding transaction ends, not until this method
		// returns.
		final String sqlStatement = "select currentbatchno from businessunit b where b.businessunit_id = ? for update";
		PreparedStatement stmt = null;
		ResultSet rs = null;
        try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);

			rs = stmt.executeQuery();
			// An unknown unit yields an empty string and nothing is updated.
			if (!rs.next()) {
                return "";
			}
            String currentBatchNo = rs.getString(1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // If the stored number starts with today's date, its counter is incremented, so
            // today's date followed by 0007 becomes the same date followed by 0008. Otherwise,
            // including null or empty, the day restarts at 0001.
            if (currentBatchNo != null && !"".equals(currentBatchNo) &&
                    currentBatchNo.substring(0, 8).equals(sdf.format(
                    new Date(java.lang.System.currentTimeMillis())))) {
                // take next
                currentBatchNo = currentBatchNo.substring(0, 8) +
                            ABSStringUtils.LeftPad("" +
                                   (Integer.parseInt(currentBatchNo.substring(8)) + 1),
                                        4, '0');
            } else {
                // first one of the day
                currentBatchNo = sdf.format(new Date(java.lang.System.currentTimeMillis())) +
                        "0001";
            }
            // Writes the new number back to the row locked above.
            updateColumn("BUSINESSUNIT", "CURRENTBATCHNO",
                    businessUnitID, currentBatchNo, java.sql.Types.VARCHAR);

            // The workstation receives the same number, so a session workstation must exist.
            updateColumn("WORKSTATION",
                    "CURRENTBATCHNO", getSession().getWorkstation().getID(), currentBatchNo,
                    java.sql.Types.VARCHAR);
            return currentBatchNo;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Finds the unit by exact code, then loads its columns and its plant; null when no unit has
	 * that code.
	 */
	@Override
	public BusinessUnit getBusinessUnitByCode(String buCode) throws ServerArchipelException {
		Connection con = (Connection) Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        BusinessUnit businessUnit = null;
		try {
			final String sqlStatement = " select b.businessunit_id from businessunit b where b.code = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, buCode);

			rs = stmt.executeQuery();
			if (rs.next()) {
				businessUnit = new BusinessUnit(rs.getLong(1));
				// load data
				loadInfo(businessUnit);
                // The plant stub set by loadInfo is loaded in full here.
                genericLoad(businessUnit.getPlant(), Plant.class);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        return businessUnit;
	}


    /**
     * Uses the transaction's connection; see the overload for the result.
     */
    @Override
    public BusinessUnit getBusinessUnitCodeAndDesc(long buID) throws ServerArchipelException {
		return getBusinessUnitCodeAndDesc((Connection)Transaction.getConnection(),buID);
   }


    /**
     * Returns ID, code and description only, or null when not found. It uses the caller's
     * connection and closes only its own statement and result set.
     */
    @Override
    public BusinessUnit getBusinessUnitCodeAndDesc(Connection con, long buID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu = null;
		try {
			final String sqlStatement  = "select bu.businessunit_id,bu.code, bu.description\n"
										+"from businessunit bu where bu.businessunit_id = ? \n"    ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
			}

		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
		}
        return bu;
	}

	/**
		Checks whether the current system user may make inquiries for the given business unit.
		
		If an exception occurs while querying, false is returned.

		@param buID id of business unit to check
		@throws ServerArchipelException
		@return true if at least one row is found, else false
	*/
	@Override
	public boolean isInquiryAllowed(long buID) throws ServerArchipelException {
			
		boolean inquAllowed =  false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			
			final String sqlStatement = "select 1\n"+
										"from systemuser su, usergroup ug\n"+
										"where su.systemuser_id = ? \n"+
										"and su.usergroup_id = ug.usergroup_id\n"+
										"and ug.switchboardclients = ? or \n"+
										"not exists \n"+
										"(select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n" +
										"                where bu.usergroup_id = sysu.usergroup_id \n"+
										"                    and sysu.systemuser_id = ?\n"+
										"                     and bu.businessunit_id = ?)";
										
			stmt = con.prepareStatement(sqlStatement);
			long sysID = getSession().getSysUserProfile().getID();
			
			int idx = 1;
			// Bound in order: user ID, 1 for switchboardclients, user ID again, then the unit ID.
			stmt.setLong(idx++,sysID);
			stmt.setInt(idx++,1);
			stmt.setLong(idx++,sysID);
			stmt.setLong(idx++,buID);
				rs = stmt.executeQuery();
			
			// One returned row is enough; its content is not read.
			if (rs.next()) {
				inquAllowed = true;						
			}
			
		} catch (Exception t) {
             ExceptionHandlerServer.handle(t);
			
		} finally {
            DbUtils.close(rs, stmt);
		}
		
		return (inquAllowed);
	}
	

	/**
	 * Finds the default unit of the stop's customer through CUSTOMER_LINK and fully loads it with
	 * load; null when the stop or the default unit is missing.
	 */
	@Override
	public BusinessUnit getBusinessUnitOfStop( final long stopID) throws ServerArchipelException{
		BusinessUnit businessUnit = null;
		Connection con = (Connection) Transaction.getConnection();
		final String sqlStatement = "  select c.defaultbusinessunit_id\n"+
                                        "     from stop s, customer_link cl, customer c\n"+
                                        "     where s.stop_id = ? and\n"+
									    "     s.customer_link_id = cl.customer_link_id and \n"+
									    "     c.customer_id = cl.customer_id  ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull()) {
    				businessUnit = new BusinessUnit(id);
                    this.load(businessUnit);
                }
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        return businessUnit;
	}


    /**
     * Takes the stop with the lowest ID on the route control and returns its customer's default
     * unit, but only if that unit belongs to the route control's plant. The unit is then fully
     * loaded.
     */
    @Override
    public BusinessUnit getBusinessUnitOfRouteControl( final long rcID) throws ServerArchipelException{
        BusinessUnit businessUnit = null;
        Connection con = (Connection) Transaction.getConnection();
        // Only the first column is read; the stop and route control IDs are selected but unused.
        final String sqlStatement = " select c.defaultbusinessunit_id , s.stop_id , rc.routecontrol_id \n"+
                                    "   from stop s, routecontrol rc, customer_link cl, customer c, businessunit bu \n"+
                                    "    where s.routecontrol_id = rc.routecontrol_id and \n"+
                                    "          s.stop_id = (select min(stop_id) from stop where stop.routecontrol_id =rc.routecontrol_id ) and\n"+
                                    "          s.customer_link_id = cl.customer_link_id and \n"+
									"          c.customer_id = cl.customer_id  and rc.routecontrol_id = ? and " +
                                    "          bu.plant_id = rc.plant_id  and \n" +
                                    "          c.defaultbusinessunit_id = bu.businessunit_id ";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, rcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull()) {
                    businessUnit = new BusinessUnit(id);
                    this.load(businessUnit);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return businessUnit;
    }


    /**
     * True when at least one OR unit delivers to this unit.
     */
    @Override
    public boolean isDeliverToBU(long BUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            final String sqlStatement = "select count(*) from ordeliverbusinessunit t where t.delivertobusinessunit_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,BUID);

            rs = stmt.executeQuery();
            // count(*) always returns one row, so no check is made before reading it.
            rs.next();
            count = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return count > 0;
    }


    /**
     * Lists the deliver-to links of an OR unit, with the target unit's code, description and
     * plant. Each link's plant department is loaded row by row.
     */
    @Override
    public ArrayList getAllORDeliverToBU(long orBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            final String sqlStatement =
                    "select A.ORBUSINESSUNIT_ID, A.DELIVERTOBUSINESSUNIT_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.SERVICEDAYS, A.ORPLANTDEPARTMENT_ID, A.DEPOSITINSTERILE, A.DEPOSITOUTSTERILE, A.DEPOSITINNONSTERILE, A.DEPOSITOUTNONSTERILE, B.CODE, B.DESCRIPTION, B.PLANT_ID, C.CODE, C.NAME " +
                    "from ORDELIVERBUSINESSUNIT A, BUSINESSUNIT B, PLANT C " +
                    "where A.ORBUSINESSUNIT_ID = ? " +
                    "and A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID " +
                    "and B.PLANT_ID = C.PLANT_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, orBUID);
            rs = stmt.executeQuery();
            // The fetch size serves only as the list's initial capacity.
            al = new ArrayList(rs.getFetchSize());
            int idx = 1;
            while (rs.next()) {
                // Column 1 is the OR unit ID already known from the argument, so reading starts at
                // column 2.
                idx = 2;
                ORDeliverBusinessUnit deliverBU = new ORDeliverBusinessUnit();
                deliverBU.setOrBU(new BusinessUnit(orBUID));
                deliverBU.setDeliverToBU(new BusinessUnit(rs.getLong(idx++)));
                deliverBU.setSystemUserID(rs.getLong(idx++));
                deliverBU.setTimestamp(rs.getTimestamp(idx++));
                deliverBU.setServiceDays(rs.getInt(idx++));
                // The plant department is optional; a NULL column leaves it null without any load.
                final long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    deliverBU.setOrPlantDepartment(new PlantDepartment(id));
                    this.genericLoadInfo(deliverBU.getOrPlantDepartment());
                } else {
                    deliverBU.setOrPlantDepartment(null);
                }
                deliverBU.setDepositInSterile(rs.getString(idx++));
                deliverBU.setDepositOutSterile(rs.getString(idx++));
                deliverBU.setDepositInNonSterile(rs.getString(idx++));
                deliverBU.setDepositOutNonSterile(rs.getString(idx++));

                deliverBU.getDeliverToBU().setCode(rs.getString(idx++));
                deliverBU.getDeliverToBU().setDescription(rs.getString(idx++));
                deliverBU.getDeliverToBU().setPlant(new Plant(rs.getLong(idx++)));
                deliverBU.getDeliverToBU().getPlant().setCode(rs.getString(idx++));
                deliverBU.getDeliverToBU().getPlant().setName(rs.getString(idx++));

                al.add(deliverBU);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

	/**
	 * Inserts or updates one deliver-to link keyed by the OR unit (parentID) and the target unit.
	 * A plant department that is absent or has an ID of 0 or less is written as NULL. Errors go to
	 * ExceptionHandlerServer.
	 */
	private void insertUpdateORDeliverToBU(PersistentObject po, long parentID, boolean insert)throws ServerArchipelException{

		ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)po;
		Connection conn = null;
		PreparedStatement stmt = null;
		int idx;

		try{
			conn = Transaction.getConnection();
			long sysUserID = getSysUserID();
			// The key columns lead the insert but close the update's where clause, so they are
			// bound first for an insert and last for an update.
			stmt = conn.prepareStatement(insert ? INSERT_ORDELIVERBU :
							  "update ORDELIVERBUSINESSUNIT "+
							  "set SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?, " +
							  "SYSTEMUSER_ID = ?, TIMESTAMP = ?, " +
							  "DEPOSITINSTERILE = ?, " +
	    					  "DEPOSITOUTSTERILE = ?, " +
	    					  "DEPOSITINNONSTERILE = ?, " +
	    					  "DEPOSITOUTNONSTERILE = ? "+
							  "where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? "
	    	);

			idx = 1;
			if (insert) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
			}
			stmt.setInt(idx++, deliverBU.getServiceDays());
			if (deliverBU.getOrPlantDepartment()!= null && deliverBU.getOrPlantDepartment().getID() > 0) {
				stmt.setLong(idx++, deliverBU.getOrPlantDepartment().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setLong(idx++, sysUserID);
			stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setString(idx++, deliverBU.getDepositInSterile());
			stmt.setString(idx++, deliverBU.getDepositOutSterile());
			stmt.setString(idx++, deliverBU.getDepositInNonSterile());
			stmt.setString(idx++, deliverBU.getDepositOutNonSterile());
			if (! insert) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
			}
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Deletes one link; a missing row is not an error.
	 */
	@Override
	public void removeORDeliverToBU(long orBUID, long deliverToBUID)throws ServerArchipelException{
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = Transaction.getConnection();

			stmt = conn.prepareStatement(
		    "delete from ORDELIVERBUSINESSUNIT " +
		    "where ORBUSINESSUNIT_ID=? and " +
		    "DELIVERTOBUSINESSUNIT_ID=? ");

			stmt.setLong(1, orBUID);
			stmt.setLong(2, deliverToBUID);
			stmt.executeUpdate();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Applies each link's database flag: 'D' deletes, 'I' inserts, 'U' updates, and any other flag
	 * is skipped.
	 */
	private void storeAllORDeliverToBU(PersistentObject po)throws ServerArchipelException{
		BusinessUnit bu = (BusinessUnit)po;
		if(bu.getAllOrDeliverToBU() != null && bu.getAllOrDeliverToBU().size() > 0){
			Iterator it = bu.getAllOrDeliverToBU().iterator();
			while(it.hasNext()){
				ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)it.next();
				if(deliverBU.getDbFlag() == 'D')
					removeORDeliverToBU(bu.getID(), deliverBU.getDeliverToBU().getID());
				if(deliverBU.getDbFlag() == 'I')
					insertUpdateORDeliverToBU(deliverBU, bu.getID(), true);
				if(deliverBU.getDbFlag() == 'U')
					insertUpdateORDeliverToBU(deliverBU, bu.getID(), false);
			}
		}
		else{
			// A null or empty list deletes only the unit's link to itself; for example unit 12
			// removes the row (12, 12).
			removeORDeliverToBU(bu.getID(), bu.getID());
		}
	}

	/**
	 * Every unit with ID, code, description and a plant stub holding code and name, in no
	 * guaranteed order.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getAllBusinessUnits()throws ServerArchipelException{
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final String sqlStatement =
			"SELECT B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID, P.CODE, P.NAME FROM BUSINESSUNIT B, PLANT P WHERE B.PLANT_ID = P.PLANT_ID";
		try{
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				bu.getPlant().setCode(rs.getString(5));
				bu.getPlant().setName(rs.getString(6));

				dataArray.add(bu);
			}

		}catch(Exception e)
		{
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		}
		finally
		{
			try
			{
			   DbUtils.close(rs, stmt);
			}catch(Exception e)
			{
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
			return dataArray;
	}

	/**
	 * @return true if an entry for module ORSys exists <br>
	 * 		   false otherwise
	 */
	private boolean hasORS(){
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);
	}


	/**
	 * @param plantID (long)
	 * @return arraylist of businessUnits
	 */
	@Override
	public List<BusinessUnit> getAllBusinessUnitsOfPlant(long plantID)throws ServerArchipelException{
		// Collects ID, code, description and plant ID of the plant's units, ordered by code.
		List<BusinessUnit> dataArray = new ArrayList<>();
		int index;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = " SELECT b.businessunit_id, b.code, b.description, b.plant_id \n"+
								" FROM businessunit b \n"+
								" WHERE b.plant_id = ? \n"+
								" ORDER BY b.code ";
		try{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while(rs.next()){
				index = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				bu.setPlant(new Plant(rs.getLong(index++)));
				dataArray.add(bu);
			}

		}catch(Exception e)
		{
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		}
		finally
		{
			try
			{
			   DbUtils.close(rs, stmt);
			}catch(Exception e)
			{
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
			return dataArray;
	}

	/**
	 * With an old password, also saves it encrypted, with currentTimestamp as PASSWORDTIMESTAMP.
	 * Without one, only the new password and the audit columns change. Returns false when the
	 * update fails; an update that matches no row still returns true.
	 */
	@Override
	public boolean changePasswordForSFTPAccount(long bu_id, String password, String oldPassword, Timestamp currentTimestamp )throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index;
		String sqlStatement= null;
		try {
			if (oldPassword != null)
				sqlStatement = "update businessunit \n"+
								"   set oldpassword = ?, sftppassword = ?, passwordtimestamp = ?, systemuser_id = ?, timestamp = ? "+
								"where businessunit_id = ? ";
			else
				sqlStatement = "update businessunit \n"+
							   "   set sftppassword = ?, systemuser_id = ?, timestamp = ? "+
							   "where businessunit_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// Bind order follows the chosen statement: old password, new password and timestamp
			// are used only in the first form.
			index = 1;
			if (oldPassword != null)
				stmt.setString(index++, ABSCripto.encryptPassword(oldPassword));
			stmt.setString(index++, ABSCripto.encryptPassword(password));
			if (oldPassword != null)
				stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, bu_id);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;
	}

	/**
	 * Walks distribution point, department and customer to the customer's activities, and loads
	 * the processing unit of the first row returned. There is no order by, so with several
	 * activities which one comes first is not fixed.
	 */
	@Override
	public BusinessUnit getBusinessUnitOfDistrPoint(long distrPointID)throws ServerArchipelException{
		BusinessUnit businessUnit = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id;
		try {
			String sqlStatement =
				"  select ca.processbusinessunit_id " +
				" from distributionpoint_link dpLink, "+
				" distributionpoint dp, department d, customer c, "+
				"   customeractivities ca, businessunit bu "+
				" where dpLink.Distributionpoint_Id = dp.distributionpoint_id and\n"+
				"            dp.department_id = d.department_id and\n"+
				"            d.customer_id = c.customer_id \n" +
					       "           and  dpLink.distributionpoint_id = ? "+
					       " and c.customer_id = ca.customer_id " +
					       "  and ca.processbusinessunit_id = bu.businessunit_id ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, distrPointID);
			rs = stmt.executeQuery();
			if ( rs.next() ){
				id = rs.getLong(1);
				if ( ! rs.wasNull()) {
					businessUnit = new BusinessUnit(id);
					this.load(businessUnit);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return businessUnit;
	}

	/**
	 * Returns the fully loaded units of the plant whose four SFTP columns and zip password are all
	 * non-null, with one query per unit. It returns null, not an empty list, when the plant has no
	 * units.
	 */
	@Override
	public ArrayList getBUWithSFTPSettingsFilled(long plant_id) throws ServerArchipelException{
		ArrayList arr = new ArrayList();
		BusinessUnit businessUnit = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id;
		try {

			List allBuPerPlant = getAllBusinessUnitsOfPlant(plant_id);
			if (allBuPerPlant == null || allBuPerPlant.isEmpty())
				return null;

			String sqlStatement = " select bu.businessunit_id from Businessunit bu\n"+
				   "where bu.sftpprimaryaddress is not null\n"+
				   "  and bu.sftpsecundaryaddress is not null\n"+
				   "  and bu.sftpusername is not null\n"+
				   "  and bu.sftppassword is not null\n"+
				   "  and bu.zippassword is not null\n"+
				   "  and bu.businessunit_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// The same prepared statement is re-executed with a new ID for each unit.
			Iterator itVar = allBuPerPlant.iterator();
			while ( itVar.hasNext() ) {
				stmt.setLong(1, ((BusinessUnit)itVar.next()).getID());

				rs = stmt.executeQuery();
				while ( rs.next() ) {
					id = rs.getLong(1);
					if ( ! rs.wasNull()) {
						businessUnit = new BusinessUnit(id);
						this.load(businessUnit);
						arr.add(businessUnit);
						// A unit can match only once, so the loop stops after the first hit.
						break; // if found, leave loop
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arr;
	}

	/**
	 * Only the merchant ID is filled; null when the unit does not exist.
	 */
	@Override
	public BusinessUnit loadBUforCreditCard(long bu_ID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		String sqlStatement = " select bu.merchantid from businessunit bu where bu.businessunit_id = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				bu = new BusinessUnit(bu_ID);
				bu.setMerchantId(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	/**
	 * Units that share at least one activity with the given unit, including the unit itself when
	 * it has activities.
	 */
	@Override
	public ArrayList getAllBUDefinedForActivity(long buID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		try{
			String sqlStatement =
				"select distinct(bu.businessunit_id), bu.code, bu.description\n" +
				"from businessunitactivities ba, businessunit bu\n" +
			    "where ba.activity_id in (select a.activity_id from businessunitactivities a where a.businessunit_id = ?)\n"+
			    "and bu.businessunit_id = ba.businessunit_id\n"
			    ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu =new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	/**
	 * Every unit that manages at least one stockroom; the query has no user filter.
	 */
	@Override
	public ArrayList getAllBUsManagingStockForSysUser()throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		try{
			String sqlStatement =
				"SELECT DISTINCT BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION " +
				"  FROM BUSINESSUNIT BU, STOCKROOM S " +
				"  WHERE S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu =new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	/**
	 * Loads the unit with the lowest code in the plant of the route control's route; null when
	 * there is none.
	 */
	@Override
	public BusinessUnit getFirstBusinessUnitOfPlantOfRouteControl(long rcID)throws ServerArchipelException{
		BusinessUnit businessUnit = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id;
		try {
			String sqlStatement =
				" select bu.businessunit_id \n" +
				 "   from plant pl, businessunit bu, route r, routecontrol rc \n"+
				 "  where pl.plant_id = bu.plant_id \n"+
				 "    and r.plant_id = pl.plant_id \n"+
				 "    and rc.route_id = r.route_id \n"+
				 "    and rc.routecontrol_id = ? \n"+
				 "  order by bu.code";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, rcID);
			rs = stmt.executeQuery();
			if ( rs.next() ){
				id = rs.getLong(1);
				if ( ! rs.wasNull()) {
					businessUnit = new BusinessUnit(id);
					this.load(businessUnit);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return businessUnit;
	}

	/**
	 * Fills only a division stub and the code; null when not found.
	 */
	@Override
	public BusinessUnit loadMinimalInfo(long bu_ID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		String sqlStatement = " select bu.division_id, bu.code from businessunit bu where bu.businessunit_id = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				bu = new BusinessUnit(bu_ID);
				bu.setDivision(new Division(rs.getLong(1)));
				bu.setCode(rs.getString(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	/**
	 * Like loadMinimalInfo, plus the description.
	 */
	@Override
	public BusinessUnit loadMinimalInfoWithDescription(long bu_ID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		String sqlStatement = " select bu.division_id, bu.code, bu.description from businessunit bu where bu.businessunit_id = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				bu = new BusinessUnit(bu_ID);
				bu.setDivision(new Division(rs.getLong(1)));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	/**
	 * Sets the code on the given object and returns that same object, unchanged when not found. It
	 * uses the caller's connection.
	 */
	@Override
	public BusinessUnit loadOnlyCode(Connection con,  BusinessUnit bu)throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "SELECT bu.code FROM businessunit bu WHERE bu.businessunit_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu.getID());
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				bu.setCode(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	/**
	 * Returns the plant's country ID, or -1 when the unit is not found or the query fails.
	 */
	@Override
	public long getCountryIDFromBU(long bu_ID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		String sqlStatement = "SELECT p.country_id FROM businessunit bu, plant p WHERE bu.plant_id = p.plant_id and bu.businessunit_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				return rs.getLong(1);
			} else {
				return -1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Uses the caller's connection. Each BusinessUnitsPerColor takes the unit's ID as its own ID,
	 * together with code and description.
	 */
	@Override
	public ArrayList getAllAvailableBusinessUnitsForColor(Connection conn, long colorID) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		Connection con = conn;

		try {

			String sqlStatement = "select bupc.color_id,\n" +
					"       bupc.businessunit_id,\n" +
					"       bupc.systemuser_id,\n" +
					"       bupc.timestamp,\n" +
					"       bu.code,\n" +
					"       bu.description\n" +
					"  from BUSINESSUNITSPERCOLOR bupc, BUSINESSUNIT bu\n" +
					" where bupc.businessunit_id = bu.businessunit_id\n" +
					" and bupc.color_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, colorID);
			rs = stmt.executeQuery();

			BusinessUnitsPerColor businessUnitPerColor = null;
		
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {

				businessUnitPerColor = new BusinessUnitsPerColor();
				businessUnitPerColor.setColor(new Color(rs.getLong(1)));
				// The ID set here is the business unit's ID, not a separate row ID.
				businessUnitPerColor.setID(rs.getLong(2));
				businessUnitPerColor.setSystemUserID(rs.getLong(3));
				businessUnitPerColor.setTimestamp(rs.getTimestamp(4));
				businessUnitPerColor.setCode(rs.getString(5));
				businessUnitPerColor.setDescription(rs.getString(6));

				al.add(businessUnitPerColor);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}	

	
	/**
	 * Lists the deliveries-per-week and minimum-nominal pairs of the unit, each stamped with the
	 * given unit ID.
	 */
	@Override
	public ArrayList getAllScrutinyMinNominal(long BUID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			
			String sqlStatement = "SELECT SCM.DELIVERIESPERWEEK, SCM.MINIMUMNOMINAL FROM SCRUTINYMINNOMINAL SCM " + 
				"WHERE SCM.BUSINESSUNIT_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, BUID);
			
			rs = stmt.executeQuery();

			ScrutinyMinNominal scm = null;	
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				
				scm = new ScrutinyMinNominal();

				// The unit ID comes from the argument, since it is not selected.
				scm.setBUID(BUID);
				scm.setDelPerWeek(rs.getInt(1));
				scm.setMinNominal(rs.getInt(2));

				al.add(scm);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
		
	}
	
	
	/**
	 * Checks the SCRUTINY module globally.
	 */
	private boolean hasSCRUTINY() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
	}
	
	/**
	 * Writes each scrutiny entry; a null or empty list writes nothing.
	 */
	private void createScrutinyNominalBU(PersistentObject po, boolean insert) throws ServerArchipelException{
		
		BusinessUnit bu = (BusinessUnit)po;
		
		if (bu.getBusinessUnitScrutiny() != null && bu.getBusinessUnitScrutiny().size() > 0) {
			
			Iterator it = bu.getBusinessUnitScrutiny().iterator();
			ScrutinyMinNominal scm = null;
			
			while (it.hasNext()) {
				
				scm = (ScrutinyMinNominal) it.next();
				
				// Only on insert is BUID taken from the unit, because entries of a new unit cannot
				// know its ID before the create.
				if (insert) 
					scm.setBUID(bu.getID());
				
				insertORUpdateScrutinyNominalBU(scm, insert);
				
			}
			
		}
		

	}
	
	/**
	 * Insert binds unit ID, deliveries per week and then minimum. Update binds the minimum first,
	 * then the two key columns for its where clause.
	 */
	private void insertORUpdateScrutinyNominalBU(PersistentObject po, boolean insert) throws ServerArchipelException{
		
		ScrutinyMinNominal scm = (ScrutinyMinNominal)po;
		Connection conn = null;	
		PreparedStatement stmt = null;
		
		try {
			
			conn = Transaction.getConnection();
			
			stmt = 	
				conn.prepareStatement(
						insert ? INSERT_SCRUTINYMINNOMINAL : "update SCRUTINYMINNOMINAL set MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ");
		
			int index = 1;
			// In insert mode the key columns come first; in update mode the same values are bound
			// after the minimum.
			if (insert) {
				stmt.setLong(index++, scm.getBUID());
				stmt.setInt(index++, scm.getDelPerWeek());
			}
			
			stmt.setInt(index++, scm.getMinNominal());

			if (!insert) {
				stmt.setLong(index++, scm.getBUID());
				stmt.setLong(index++, scm.getDelPerWeek());
			}
			
			stmt.execute();

		} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
				
		} finally {
			DbUtils.close(stmt);
		}
	}
	

	
	/**
	 * True when the current user's group includes a matching unit. If either ID is positive, only
	 * processBU and internalBU are allowed to match; if both are 0 or less, any unit of the group
	 * is enough.
	 */
	@Override
	public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;

		try {

			long sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
			
			String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION " +
					"from BUSINESSUNIT B,BUSINESSUNITSPERUSERGROUP BB,SYSTEMUSER S " +
					" where S.SYSTEMUSER_ID = ? " +
					" and S.USERGROUP_ID = BB.USERGROUP_ID " + 
					" and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
			
			// Both IDs are bound even when only one is positive; for example processBU 5 and
			// internalBU 0 test IN (5, 0).
			if (processBU > 0 || internalBU > 0)
				sqlStatement += " AND B.BUSINESSUNIT_ID IN ( ?, ? ) ";
			
			sqlStatement += "order by B.CODE ";


			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong( 1, sysUserID );
			
			if (processBU > 0 || internalBU > 0) {
				stmt.setLong( 2, processBU );
				stmt.setLong( 3, internalBU );
			}
			
			rs = stmt.executeQuery();

			if (rs.next()) ret = true;
			
			return ret;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			
			try {
				if (rs != null) rs.close();
				if (stmt !=null) stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
			}
		}
		return ret;
		
	}

	/**
	 * Writes the given old password, encrypted, as the current SFTP password, with the session
	 * user and the current time as audit values. Returns false on failure.
	 */
	@Override
	public boolean updateSFTPPasswordWithOldPassword(final long businessUnitID, final String oldPassword)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update BUSINESSUNIT \n"
					+ "   set SFTPPASSWORD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where BUSINESSUNIT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The value is encrypted exactly as create and store encrypt SFTP passwords.
			stmt.setString(index++, ABSCripto.encryptPassword(oldPassword));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, businessUnitID);
			stmt.executeUpdate();

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

			return false;

		} finally {

			DbUtils.close(stmt);
		}
		return true;
	}

	/**
	 * Distinct processing units over all of the customer's activities.
	 */
	@Override
	public ArrayList getBUsFromCustomerActivities (long customerID)
			throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();

		try {

			Connection con = Transaction.getConnection();

			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
					"  from customeractivities ca, businessunit bu\n" +
					" where ca.processbusinessunit_id = bu.businessunit_id\n" +
					"   and ca.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			BusinessUnit bu = null;
			while (rs.next()) {

				bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
			}
		}
		
		return dataArray;
	}

	/**
	 * Processing units of the customer's activities whose activity matches the product group of
	 * the given product.
	 */
	@Override
	public ArrayList getBUsForResidentialRent (long customerID, long productID)
																										throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();

		try {

			Connection con = Transaction.getConnection();

			// The sub-select is compared with =, so it must yield at most one activity for the
			// product.
			String sqlStatement = "select distinct ca.processbusinessunit_id, \n" +
				"       bu.code,\n" +
				"       bu.description\n" +
				"  from customeractivities ca, \n" +
				"       businessunit bu\n" +
				" where ca.processbusinessunit_id = bu.businessunit_id\n" +
				"   and ca.customer_id = ?\n" +
				"   and ca.activity_id = (select pg.activity_id\n" +
				"                           from productgroup pg, product pro\n" +
				"                          where pg.productgroup_id = pro.productgroup_id\n" +
				"                            and pro.product_id = ?)\n"; 

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);

			rs = stmt.executeQuery();

			BusinessUnit bu = null;
			while (rs.next()) {

				bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
			}
		}
		
		return dataArray;
	}

	/**
	 * True when the unit is the customer's default unit, or the processing or invoicing unit of
	 * any of its activities.
	 */
	@Override
	public boolean isBusinessUnitForCustomer(long bu_ID, long customerID) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu = null;

		try {

			// The join needs at least one activity row, so a customer without activities gives
			// false even for its own default unit.
			String sqlStatement = "SELECT 1 " + 
					"  FROM CUSTOMER C, CUSTOMERACTIVITIES CA " +
					" WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID " +
					"   AND C.CUSTOMER_ID = ? " +
					"   AND (C.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?) " ;


			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, bu_ID);
			stmt.setLong(3, bu_ID);
			stmt.setLong(4, bu_ID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			} else
				return false;

		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Distinct processing units of the customer's activities, optionally only those with the given
	 * internal unit. With checkDefaultBU, rows must also involve the session's current unit in one
	 * of three roles, unless internalBUID already is that unit. Example: with current unit 7,
	 * internalBUID 3 adds the three-way test on 7, while internalBUID 7 skips it.
	 */
	@Override
	public ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU)
			throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();
		
		// Read before the try, so a session without a current unit fails here rather than inside
		// the handler.
		long currentBUID = this.getSession().getCurrentBusinessUnit().getID();

		try {

			Connection con = Transaction.getConnection();

			// The optional clauses are appended in the same order as their values are bound below.
			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
					"  from customeractivities ca, businessunit bu " + 
					" where ca.processbusinessunit_id = bu.businessunit_id " +
					"   and ca.customer_id = ? " + 
					(internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "") +
					(checkDefaultBU && internalBUID != currentBUID ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			
			if (internalBUID > 0)
				stmt.setLong(idx++, internalBUID);
			
			if (checkDefaultBU && internalBUID != currentBUID){

				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}
			
			rs = stmt.executeQuery();

			BusinessUnit bu = null;
			while (rs.next()) {

				bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
			}
		}
		
		return dataArray;
	}

	/**
	 * Mirror of the processing variant: distinct internal processing units, optionally only for
	 * one processing unit, with the same current-unit rule.
	 */
	@Override
	public ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU)
			throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();
		
		long currentBUID = this.getSession().getCurrentBusinessUnit().getID();

		try {

			Connection con = Transaction.getConnection();

			// The current-unit test is skipped when processingBUID equals the current unit.
			String sqlStatement = "select distinct ca.internalprocessingbu_id, bu.code, bu.description\n" +
					"  from customeractivities ca, businessunit bu " + 
					" where ca.internalprocessingbu_id = bu.businessunit_id " +
					"   and ca.customer_id = ? " + 
					(processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "") +
					(checkDefaultBU && processingBUID != currentBUID ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			
			if (processingBUID > 0)
				stmt.setLong(idx++, processingBUID);
			
			if (checkDefaultBU && processingBUID != currentBUID){
				
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}
		
			rs = stmt.executeQuery();

			BusinessUnit bu = null;
			while (rs.next()) {

				bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e,this.getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {				
				ExceptionHandlerServer.handle(e,this.getSession().getSysUserProfile().getName());
			}
		}
		
		return dataArray;
	}



	/**
	 * Distinct invoicing units of the customer's activities, filtered by processing and internal
	 * unit when those are positive. The current-unit test is added only when neither filter equals
	 * the current unit.
	 */
	@Override
	public ArrayList getInvoiceBUsFromCustomerActivities(long customerID, long processingBUID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		// Read before the try, as in the other customer-activity lists.
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try 
		{
			Connection con = Transaction.getConnection();

			String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description" + "\n" +
					"  from customeractivities ca, businessunit bu" + " " +
					" where ca.invoicebusinessunit_id = bu.businessunit_id " +
					"   and ca.customer_id = ? " 
					+ (processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "")
					+ (internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "")
					+ (checkDefaultBU && processingBUID != currentBUID && internalBUID != currentBUID ?
							" and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			
			stmt.setLong(idx++, customerID);

			if (processingBUID > 0)
				stmt.setLong(idx++, processingBUID);

			if (internalBUID > 0)
				stmt.setLong(idx++, internalBUID);
			
			// Restrict to the current business unit when neither filter already targets it
			if (checkDefaultBU && processingBUID != currentBUID && internalBUID != currentBUID) {
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);

			}

			rs =  stmt.executeQuery();

			while(rs.next()) {

				BusinessUnit bu = new BusinessUnit();

				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));

				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName());
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName());
			}
		}

		return dataArray;
	}
	
	/**
	 * Returns DEPOSITLOCATIONORCONTENTS of the unit, or null when the unit is missing or the
	 * column is empty.
	 */
	@Override
	public String getDepositStockLocationForBU(long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		try{
			String sqlStatement  = 
					"SELECT BU.DEPOSITLOCATIONORCONTENTS" + "\n" +
					"  FROM BUSINESSUNIT BU" + "\n" +
					" WHERE BU.BUSINESSUNIT_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			if(rs.next()){
				result = rs.getString(1);
			}
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Units whose plant's subcontractor column equals the given value.
	 */
	@Override
	public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int subcontractorValue) throws ServerArchipelException {

		ArrayList<BusinessUnit> dataArray  = new ArrayList<BusinessUnit>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select bu.businessunit_id, bu.code, bu.description, bu.plant_id" + " "+
						"  from businessunit bu" + " "+
						" where bu.plant_id in" + " "+
						"       (select p.plant_id from plant p where p.subcontractor = ?)";

		try {	

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, subcontractorValue);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();

				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));

				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName());
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName());
			}
		}

		return (dataArray);
	}

	/**
	 * Uses the unit's definition with the latest start date not after today. dayID 1 to 7 picks
	 * PREWASH_DAY1 to PREWASH_DAY7; any other value, or no definition at all, gives 0. A NULL day
	 * column also reads as 0.
	 */
	@Override
	public int getPrewashDays(long businessUnitID, int dayID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int prewashDays = 0;
		try {
			String sqlStatement = 
					" SELECT B.PREWASH_DAY1, B.PREWASH_DAY2, B.PREWASH_DAY3, B.PREWASH_DAY4,        " +
							" B.PREWASH_DAY5, B.PREWASH_DAY6, B.PREWASH_DAY7 " +
							" FROM BUPREWASHDAYSDEFINITION B " +
							" WHERE B.BUSINESSUNIT_ID = ? " +
							" AND B.STARTDATE <= ? " +
							" ORDER BY B.STARTDATE DESC ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			// Today's date is compared against STARTDATE, and the descending order puts the most
			// recent valid definition first.
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (rs.next()) {
				// For example, dayID 3 reads column 3, PREWASH_DAY3, of the first row.
				switch (dayID) {
				case 1:
					prewashDays = rs.getInt(1);
					break;
				case 2:
					prewashDays = rs.getInt(2);
					break;
				case 3:
					prewashDays = rs.getInt(3);
					break;
				case 4:
					prewashDays = rs.getInt(4);
					break;
				case 5:
					prewashDays = rs.getInt(5);
					break;
				case 6:
					prewashDays = rs.getInt(6);
					break;
				case 7:
					prewashDays = rs.getInt(7);
					break;
				default:
					prewashDays = 0;
					break;
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return prewashDays;
	}

	/**
	 * Sets the invoice period close date with the session user and the current time as audit
	 * values; failures go to ExceptionHandlerServer.
	 */
	@Override
	public void updateBusinessUnitInvoicePeriodCloseDate(long buId, Date invoicePeriodCloseDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		String sqlStatement = 
				"update BUSINESSUNIT \n" +
				"   set INVOICEPERIODCLOSEDATE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
				" where BUSINESSUNIT_ID = ? ";
		
		// try-with-resources closes the statement however the block ends.
		try (PreparedStatement stmt = con.prepareStatement(sqlStatement))
		{
			int index = 1;
			stmt.setDate(index++, invoicePeriodCloseDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, buId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * ID, code and description of each unit linked to the activity, one entry per link row.
	 */
	@Override
	public ArrayList<BusinessUnit> getAllBUsForActivity(long activityID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();

		try {

			String sqlStatement = 
					"select bu.businessunit_id, bu.code, bu.description" + "\n"+
							"  from businessunitactivities ba, businessunit bu" + "\n"+
							" where ba.activity_id = ?" + "\n"+ 
							"   and bu.businessunit_id = ba.businessunit_id" + "\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, activityID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dataArray;
	}

	/**
	 * Every unit with its plant, division and region codes. The joins are inner, so a unit missing
	 * any of those rows is left out.
	 */
	@Override
	public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException {
		ArrayList<BusinessUnit> dataArray  = new ArrayList<BusinessUnit>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select B.BUSINESSUNIT_ID," + "\r\n" + 
				"       B.CODE," + "\r\n" + 
				"       B.DESCRIPTION," + "\r\n" + 
				"       B.PLANT_ID," + "\r\n" + 
				"       B.SYSTEMUSER_ID," + "\r\n" + 
				"       B.TIMESTAMP," + "\r\n" + 
				"       P.CODE," + "\r\n" + 
				"       DV.CODE," + "\r\n" + 
				"       REG.CODE" + "\r\n" + 
				"  from BUSINESSUNIT B, DIVISION DV, REGION REG, PLANT P" + "\r\n" + 
				" where B.DIVISION_ID = DV.DIVISION_ID" + "\r\n" + 
				"   and B.REGION_ID = REG.REGION_ID" + "\r\n" + 
				"   and B.PLANT_ID = P.PLANT_ID" + "\r\n";

		try {	

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				BusinessUnit bu = new BusinessUnit();

				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				bu.setPlant(new Plant(rs.getLong(index++)));
				bu.setSystemUserID(rs.getLong(index++));
				bu.setTimestamp(rs.getTimestamp(index++));
				bu.getPlant().setCode(rs.getString(index++));
				bu.setDivision(new Division());
				bu.getDivision().setCode(rs.getString(index++));
				bu.setRegion(new Region());
				bu.getRegion().setCode(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return (dataArray);
	}
	
	/**
	 * Units that service stockrooms managed by any unit of the plant; the servicing units
	 * themselves may belong to other plants.
	 */
	@Override
	public ArrayList<BusinessUnit> getAllBUsManagingStockForPlant(long plantID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
		try {

			String sqlStatement = 
					"select  distinct BUSERVICE.BUSINESSUNIT_ID, BUSERVICE.CODE, BUSERVICE.DESCRIPTION" + "\n" +
							"  from BUSINESSUNIT          BUMANAGE," + "\n" +
							"       STOCKROOM             S," + "\n" +
							"       STOCKROOMSSERVICINGBU SRBU," + "\n" +
							"       PLANT                 P," + "\n" +
							"       BUSINESSUNIT          BUSERVICE" + "\n" +
							" where SRBU.STOCKROOM_ID = S.STOCKROOM_ID" + "\n" +
							"   and SRBU.BUSINESSUNIT_ID = BUSERVICE.BUSINESSUNIT_ID" + "\n" +
							"   and S.MANAGEDBYBU_ID = BUMANAGE.BUSINESSUNIT_ID" + "\n" +
							"   and BUMANAGE.PLANT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {

				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));

				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dataArray;
	}

	/**
	 * One value per OR unit delivering to buId, taken from DEPOSITINSTERILE or
	 * DEPOSITINNONSTERILE; NULL values are included in the list.
	 */
	@Override
	public List<String> getDepositInSterileOrNonSterile(long buId, boolean isSterile) throws ServerArchipelException {
		List<String> list = new ArrayList<String>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select " + (isSterile ? " ORDBU.DEPOSITINSTERILE " : " ORDBU.DEPOSITINNONSTERILE ") +
						" from ORDELIVERBUSINESSUNIT ORDBU " + 
						" where ORDBU.DELIVERTOBUSINESSUNIT_ID = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buId);

			rs = stmt.executeQuery();

			while (rs.next()) {
				list.add(rs.getString(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	/**
	 * Returns one deposit location of a single OR link, chosen by the two flags; null when the
	 * link does not exist.
	 */
	@Override
	public String getDepositSterileOrNonSterile(long ORBusinessUnitID, long deliverToBusinessUnitID, boolean isSterile, boolean outLocation ) throws ServerArchipelException {
		String result = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The column name is assembled from the flags, for example outLocation true and isSterile
		// false give DEPOSITOUTNONSTERILE.
		String location = " ORDBU.DEPOSIT" + (outLocation ? "OUT" : "IN");

		String sqlStatement = 
				"select " +  location + (isSterile ? "STERILE " : "NONSTERILE ") +
						" from ORDELIVERBUSINESSUNIT ORDBU " + 
						" where ORDBU.ORBUSINESSUNIT_ID = ? " +
						"   and ORDBU.DELIVERTOBUSINESSUNIT_ID = ? ";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ORBusinessUnitID);
			stmt.setLong(2, deliverToBusinessUnitID);

			rs = stmt.executeQuery();

			if(rs.next()){
				result = rs.getString(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Units the given OR unit delivers to, with ID, code, description and plant stub.
	 */
	@Override
	public ArrayList getAllBUORDeliverToBU(long orBUID) throws ServerArchipelException {


		ArrayList dataArray  = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID" + " "+
						"  from BUSINESSUNIT B, \t\t\t\t" +
						"ORDELIVERBUSINESSUNIT A " +
						" where A.ORBUSINESSUNIT_ID = ? \t\t" +
						"and A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBUID);
			rs = stmt.executeQuery();

			while (rs.next()) {

				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return (dataArray);
	}

	/**
	 * The opposite direction to getAllBUORDeliverToBU: the argument is matched against
	 * DELIVERTOBUSINESSUNIT_ID, and the OR units delivering to it are returned with their deposit
	 * locations.
	 */
	@Override
	public ArrayList<BusinessUnit> getAllBUORProducingForBU(long orBUID) throws ServerArchipelException {

		ArrayList<BusinessUnit> dataArray  = new ArrayList<BusinessUnit>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Both deposit columns belong to the OR unit row, not to the link.
		String sqlStatement = 
				"select BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, BU.PLANT_ID, BU.DEPOSITLOCATIONSTERILE, BU.DEPOSITLOCATIONNONSTERILE" + " "+
						"  from BUSINESSUNIT BU, \t\t\t\t" +
						"ORDELIVERBUSINESSUNIT ORBU " +
						" where ORBU.DELIVERTOBUSINESSUNIT_ID = ? \t\t" +
						"and ORBU.ORBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBUID);
			rs = stmt.executeQuery();

			while (rs.next()) {

				int idx = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(idx++));
				bu.setCode(rs.getString(idx++));
				bu.setDescription(rs.getString(idx++));
				bu.setPlant(new Plant(rs.getLong(idx++)));
				bu.setDepositLocationSterile(rs.getString(idx++));
				bu.setDepositLocationNonSterile(rs.getString(idx++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return (dataArray);

	}

	/**
	 * Returns the four deposit locations of one link with ID-only units, or null when the link
	 * does not exist.
	 */
	@Override
	public ORDeliverBusinessUnit getORDeliverBU(long orBusinessUnitID, long deliveryToBusinessUnitID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ORDeliverBusinessUnit deliverBU = null;
		try {	
			String sqlStatement = 
					"select ORDBU.DEPOSITINSTERILE, ORDBU.DEPOSITOUTSTERILE, ORDBU.DEPOSITINNONSTERILE, ORDBU.DEPOSITOUTNONSTERILE" + " " +
							"  from ORDELIVERBUSINESSUNIT ORDBU" + " " +
							" where ORDBU.ORBUSINESSUNIT_ID = ? " +
							"   and ORDBU.DELIVERTOBUSINESSUNIT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBusinessUnitID);
			stmt.setLong(2, deliveryToBusinessUnitID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				deliverBU = new ORDeliverBusinessUnit();
				deliverBU.setOrBU(new BusinessUnit(orBusinessUnitID));
				deliverBU.setDeliverToBU(new BusinessUnit(deliveryToBusinessUnitID));
				deliverBU.setDepositInSterile(rs.getString(idx++));
				deliverBU.setDepositOutSterile(rs.getString(idx++));
				deliverBU.setDepositInNonSterile(rs.getString(idx++));
				deliverBU.setDepositOutNonSterile(rs.getString(idx++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return deliverBU;
	}


  /**
   * Sets the code and a fully loaded plant; when no row matches the unit is left unchanged.
   */
  @Override
  public void loadBuCodeAndPlant(BusinessUnit bu) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Plant plant = new Plant();
    try {
      String sqlStatement = "select BU.CODE, BU.PLANT_ID\r\n" + "  from BUSINESSUNIT BU\n" + " where BU.BUSINESSUNIT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, bu.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        int idx = 1;
        bu.setCode(rs.getString(idx++));
        plant.setID(rs.getLong(idx++));
        genericLoadInfo(plant);
        bu.setPlant(plant);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns the length of the pack note prefix, not the prefix itself; for example "PN-" gives 3.
   * The code is compared case-insensitively.
   */
  @Override
  public int getPackNoteNumberPrefixForBusinessUnit(String businessUnitCode) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select BU.PACKNOTENUMBERPREFIX \n" + "from BUSINESSUNIT BU \n" + "where upper(BU.CODE) = upper(?)";
      stmt = con.prepareStatement(sqlStatement);
      if (businessUnitCode != null && !businessUnitCode.isEmpty()) {
        stmt.setString(1, "" + businessUnitCode);
      }

      rs = stmt.executeQuery();
      if (rs.next()) {
        // A missing unit or an empty or NULL prefix gives 0.
        if (rs.getString(1) == null || rs.getString(1).isEmpty()) {
          return 0;
        } else {
          return rs.getString(1).length();
        }
      } else {
        return 0;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      // A failure is only logged, and the result is then 3.
      return 3;
    } finally {
      DbUtils.close(rs, stmt);
    }

  }

  /**
   * Returns the PDF template of the unit that invoices the given invoice header, or null.
   */
  @Override
  public String getPDFTemplatePath(long invoiceHeaderID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select BU.INVOICEPDFTEMPLATE\r\n" + "  from INVOICEHEADER IH, BUSINESSUNIT BU\r\n" + " where IH.INVOICEBUSINESSUNIT_ID = "
          + "BU.BUSINESSUNIT_ID\r\n" + "   and IH.INVOICEHEADER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeaderID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getString(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Returns a DTO with ID, code, description and status bar colour, or null when not found.
   */
  @Override
  public DTOBusinessUnit getBuCodeDescAndColor(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select BUSINESSUNIT_ID, CODE, DESCRIPTION, STATUSBARCOLOR\r\n"
          + "  from BUSINESSUNIT\r\n" + " where BUSINESSUNIT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        DTOBusinessUnit dtoBusinessUnit = new DTOBusinessUnit(rs.getLong(1), rs.getString(2), rs.getString(3));
        dtoBusinessUnit.setStatusBarColor(rs.getString(4));
        return dtoBusinessUnit;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Units of the current user's group, restricted to the plants listed by
   * serverMgr.getLatestLicInfo() and ordered by description. With no listed plants it returns an
   * empty list without querying. On failure it returns the units read so far.
   */
  @Override
  public List<BusinessUnitDTO> getAllBusinessUnitsForLogin() throws ServerArchipelException {

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<BusinessUnitDTO> businuessUnits = new ArrayList<>();
    List<Long> plantIDsInLicense = new ArrayList<>();

    for (PlantInfo plantInLicense : serverMgr.getLatestLicInfo().getPlants()) {
      plantIDsInLicense.add(plantInLicense.getID());
    }
    // Nothing is queried when the plant list is empty, so the IN condition is never built from an
    // empty list.
    if (plantIDsInLicense.isEmpty()) {
      return businuessUnits;
    }
    try {
      conn = Transaction.getConnection();
      // Only the user ID is bound, so the plant condition from prepareConditionsForSqlInSplitted
      // has to carry its values itself.
      String sql = "select BU.BUSINESSUNIT_ID,\n" + "       BU.CODE,\n" + "       BU.DESCRIPTION,\n" + "       BU.PLANT_ID\n"
          + "  from BUSINESSUNIT BU\n" + "  join BUSINESSUNITSPERUSERGROUP BPU\n" + "    on BPU.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
          + "  join SYSTEMUSER SU\n" + "    on (BPU.USERGROUP_ID = SU.USERGROUP_ID and SU.SYSTEMUSER_ID = ?)\n" + " where "
          + prepareConditionsForSqlInSplitted("BU.PLANT_ID", plantIDsInLicense, plantIDsInLicense.size()) + " order by BU.DESCRIPTION";
      stmt = conn.prepareStatement(sql);
      stmt.setLong(1, getSysUserID());
      rs = stmt.executeQuery();
      while (rs.next()) {
        int index = 1;
        BusinessUnitDTO bu = new BusinessUnitDTO(rs.getLong(index++), rs.getString(index++), rs.getString(index++), rs.getLong(index));
        businuessUnits.add(bu);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, "");
      return businuessUnits;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return businuessUnits;
  }

  /**
   * Same filtering as the login list, plus the plant's address; ordered by code.
   */
  @Override
  public List<MSLBusinessUnitDTO> getAllBusinessUnitsForMSL() throws ServerArchipelException {

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<MSLBusinessUnitDTO> businuessUnits = new ArrayList<>();
    List<Long> plantIDsInLicense = new ArrayList<>();

    for (PlantInfo plantInLicense : serverMgr.getLatestLicInfo().getPlants()) {
      plantIDsInLicense.add(plantInLicense.getID());
    }
    if (plantIDsInLicense.isEmpty()) {
      return businuessUnits;
    }
    try {
      conn = Transaction.getConnection();
      // The inner join to ADDRESS leaves out units whose plant has no address.
      String sql = "select BU.BUSINESSUNIT_ID,\r\n" + "       BU.CODE,\r\n" + "       BU.DESCRIPTION,\r\n" + "       BU.PLANT_ID,\r\n"
          + "       A.CITY,\r\n" + "       A.STREET,\r\n" + "       A.ZIPCODE  from BUSINESSUNIT BU\r\n" + "\tjoin BUSINESSUNITSPERUSERGROUP BPU\r\n"
          + "    on BPU.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + "  join SYSTEMUSER SU\r\n"
          + "    on (BPU.USERGROUP_ID = SU.USERGROUP_ID and SU.SYSTEMUSER_ID = ?)\r\n" + "  join PLANT P\r\n"
          + "       on BU.PLANT_ID = P.PLANT_ID\r\n" + "     join ADDRESS A\r\n" + "       on P.ADDRESS_ID = A.ADDRESS_ID\r\n" + " where "
          + prepareConditionsForSqlInSplitted("BU.PLANT_ID", plantIDsInLicense, plantIDsInLicense.size()) + " order by BU.CODE";
      stmt = conn.prepareStatement(sql);
      stmt.setLong(1, getSysUserID());
      rs = stmt.executeQuery();

      while (rs.next()) {
        int index = 1;
        MSLBusinessUnitDTO bu = new MSLBusinessUnitDTO(rs.getLong(index++), rs.getString(index++), rs.getString(index++), rs.getLong(index++));
        bu.setAddressDTO(new AddressDTO());
        bu.getAddressDTO().setCity(rs.getString(index++));
        bu.getAddressDTO().setStreet(rs.getString(index++));
        bu.getAddressDTO().setZipCode(rs.getString(index));
        businuessUnits.add(bu);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, "");
      return businuessUnits;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return businuessUnits;
  }

  /**
   * Returns the unit managing the stockroom, with ID and code only, or null.
   */
  @Override
  public BusinessUnit getBusinessUnitForStockroom(long stockroomID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    BusinessUnit businessUnit = null;
    try {
      String sqlStatement = "select BU.BUSINESSUNIT_ID, BU.CODE\r\n" + "  from BUSINESSUNIT BU\r\n" + "  join STOCKROOM SR\r\n"
          + "    on SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\r\n" + " where SR.STOCKROOM_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stockroomID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        businessUnit = new BusinessUnit(rs.getLong(1));
        businessUnit.setCode(rs.getString(2));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return businessUnit;
  }

  /**
   * Returns CREDITINVOICESERIES of the unit, or null when the unit is missing or the column is
   * empty.
   */
  @Override
  public String getCreditInvoiceSeriesForBusinessUnit(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select BU.CREDITINVOICESERIES\r\n" + "  from BUSINESSUNIT BU\r\n" + " where BU.BUSINESSUNIT_ID = ?\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getString(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Never returns null: without a match the result has ID -1. When several activities match, the
   * first row returned wins.
   */
  @Override
  public BusinessUnit getBusinessUnitByProductAndCustomer(long productID, long customerID) throws ServerArchipelException {
    BusinessUnit result = new BusinessUnit(-1L);
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID\r\n" + "  from CUSTOMERACTIVITIES CA\r\n" + "  join PRODUCTGROUP PG\r\n"
          + "    on CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + "  join PRODUCT P\r\n" + "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" + " where P.PRODUCT_ID = ?\r\n"
          + "   and CA.CUSTOMER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result.setID(rs.getLong(1));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Matches CA.CUSTOMER_ID against the stop's CUSTOMER_LINK_ID, as the query is written, and
   * returns the first processing unit found or -1.
   */
  @Override
  public long getProcessingBusinessUnitByWearerInventoryAndStop(long wearerInventoryID, long stopID) throws ServerArchipelException {
    long result = -1;
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID\r\n" + "  from CUSTOMERACTIVITIES CA\r\n" + "  join PRODUCTGROUP PG\r\n"
          + "    on CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + "  join PRODUCT P\r\n" + "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
          + "  join WEARERINVENTORY WI\r\n" + "    on WI.PRODUCT_ID = P.PRODUCT_ID\r\n" + " where\r\n" + " WI.WEARERINVENTORY_ID = ?\r\n"
          + " and CA.CUSTOMER_ID =\r\n" + " (select CUSTOMER_LINK_ID from STOP S where S.STOP_ID = ?)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, stopID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Returns code, description and a plant holding ID, code, name and language stub, or null when
   * not found.
   */
  @Override
  public BusinessUnit loadBUInfoForLabels(long buID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    BusinessUnit bu = null;
    try {
      String sqlStatement = "select BU.CODE, BU.DESCRIPTION, P.PLANT_ID, P.CODE, P.NAME, P.LANGUAGE_ID\n" + "from BUSINESSUNIT BU join PLANT P on BU.PLANT_ID = P.PLANT_ID\n"
          + "where BU.BUSINESSUNIT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      // The bind uses idx without ++, so reading also starts at column 1.
      int idx = 1;
      stmt.setLong(idx, buID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        bu = new BusinessUnit(buID);
        bu.setCode(rs.getString(idx++));
        bu.setDescription(rs.getString(idx++));
        bu.setPlant(new Plant(rs.getLong(idx++)));
        bu.getPlant().setCode(rs.getString(idx++));
        bu.getPlant().setName(rs.getString(idx++));
        bu.getPlant().setLanguage(new Language(rs.getLong(idx)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return bu;
  }

  /**
   * Units of the given user group with description, status bar colour and a plant stub carrying
   * its timezone.
   */
  @Override
  public List<BusinessUnit> getBusinessUnitsPerUserGroupID(long userGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    List<BusinessUnit> businessUnitList = new ArrayList<>();
    try {
      String sqlStatement = "select BU.BUSINESSUNIT_ID,\n" + "       BU.CODE,\n" + "       BU.DESCRIPTION,\n" + "       BU.STATUSBARCOLOR,\n"
          + "       P.PLANT_ID,\n" + "       P.TIMEZONE\n" + "  from BUSINESSUNIT BU\n" + "  join BUSINESSUNITSPERUSERGROUP BUUG\n"
          + "    on BU.BUSINESSUNIT_ID = BUUG.BUSINESSUNIT_ID\n" + "  join PLANT P\n" + "    on BU.PLANT_ID = P.PLANT_ID\n"
          + " where BUUG.USERGROUP_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, userGroupID);
      rs = stmt.executeQuery();

      while (rs.next()) {
        int index = 1;
        BusinessUnit businessUnit = new BusinessUnit(rs.getLong(index++), rs.getString(index++));
        businessUnit.setDescription(rs.getString(index++));
        businessUnit.setStatusBarColor(rs.getString(index++));
        Plant plant = new Plant(rs.getLong(index++));
        plant.setTimezone(rs.getString(index));
        businessUnit.setPlant(plant);
        businessUnitList.add(businessUnit);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return businessUnitList;
  }

  /**
   * Returns code, description, colour and plant with timezone.
   */
  @Override
  public BusinessUnit loadInfoMinimal(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select BU.CODE, BU.DESCRIPTION, BU.STATUSBARCOLOR, P.PLANT_ID, P.TIMEZONE\n" + "  from BUSINESSUNIT BU\n" + "  join PLANT P\n"
          + "    on BU.PLANT_ID = P.PLANT_ID\n" + " where BUSINESSUNIT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        int index = 1;
        BusinessUnit businessUnit = new BusinessUnit(businessUnitID, rs.getString(index++));
        businessUnit.setDescription(rs.getString(index++));
        businessUnit.setStatusBarColor(rs.getString(index++));
        Plant plant = new Plant(rs.getLong(index++));
        plant.setTimezone(rs.getString(index));
        businessUnit.setPlant(plant);
        return businessUnit;
      } else {
        // A missing unit raises NO_DATA_FOUND into ExceptionHandlerServer.handle; null is returned
        // only if the handler returns.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * IDs of every unit of the plant, in no guaranteed order.
   */
  @Override
  public List<Long> getBusinessUnitIdsByPlant(long plantId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    List<Long> businessUnitIdList = new ArrayList<>();
    try {
      String sqlStatement = "select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantId);
      rs = stmt.executeQuery();

      while (rs.next()) {
        businessUnitIdList.add(rs.getLong(1));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return businessUnitIdList;
  }

  /**
   * Returns -1 when no stop in status 0, 3 or 4 yields a unit of the plant. Example: in status 0,
   * unit 5 with 2 rows and unit 8 with 6 rows give 8. A status 3 group is chosen only when status
   * 0 has no group.
   */
  public long getBusinessUnitIdForRouteControlAndPlant(long routeControlId, long plantId, boolean forInvoicing) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    long businessUnitId = -1L;
    try {
      // Among the route's stops, pick the business unit (process or invoice) of the given plant that has the most
      // customer activities, preferring the lowest stop status
      String sqlStatement = "select S.STATUS, BU.BUSINESSUNIT_ID, count(*) NR  " + " from STOP S  " + " join CUSTOMERACTIVITIES CA    "
          + " on S.CUSTOMER_LINK_ID = CA.CUSTOMER_ID  " + " join BUSINESSUNIT BU " + (forInvoicing ? "    on CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
              : "    on CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ") + " where S.ROUTECONTROL_ID = ?   "
              + " and BU.PLANT_ID = ?   " + " and S.STATUS in (0, 3, 4) " + " group by S.STATUS, BU.BUSINESSUNIT_ID "
              + " order by S.STATUS asc, NR desc " + " fetch first row only";

      // Bound in order: route control, then plant. forInvoicing has already fixed which activity
      // column joins to the unit.
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlId);
      stmt.setLong(2, plantId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        businessUnitId = rs.getLong(2);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return businessUnitId;
  }
}
