package obvatia.dal.plant;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for business units. It maps one BUSINESSUNIT row, column by column, onto a
 * BusinessUnit. Both loaders rely on the select list order, so a column added to the query must be
 * read at the same position in both methods.
 */
@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

    @Override
    public void loadInfo(PreparedStatement stmt, BusinessUnit obj) throws Exception {
        BusinessUnit bu = obj;

        // The same counter binds the ID parameter and then reads columns. After the bind it is 2,
        // so reading starts at result column 2 and the statement's first selected column is never
        // read here. The rest of the select list must line up from column 2 onward.
        int ndx = 1;
        stmt.setLong(ndx++, bu.getID());

        //Let's execute..        
        ResultSet rs = null;
        try {

            rs = stmt.executeQuery();

            // An empty result is reported as an SQLException carrying NO_DATA_FOUND as its vendor
            // code. The caller can then tell "no such business unit" apart from other SQL errors.
            if (rs.next() == false) {
                //No data found. Throw exception and abort operation.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            bu.setCode(rs.getString(ndx++));
            bu.setDescription(rs.getString(ndx++));
            bu.setPackNoteNumberPrefix(rs.getString(ndx++));

            // Division, Region and Plant are created from the bare ID with no null check. A NULL
            // column therefore gives an object with ID 0, not null.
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

            // getLong returns 0 for SQL NULL. The object is built first and replaced with null
            // when wasNull reports the column was NULL. wasNull must be called right after this
            // read, before any other column is read.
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

            // Only the value 1 means true. NULL reads as 0, so NULL and any other number give
            // false.
            bu.setOrServicingBU(rs.getInt(ndx++) == 1 ? true : false);

            // The ZIP password, SFTP username, password and both addresses are stored encrypted.
            // Each one is passed through ABSCripto.decryptPassword as it is read.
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
            // The old password column is also stored encrypted, like the SFTP fields above.
            bu.setOldPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
            bu.setPasswordTimestamp(rs.getTimestamp(ndx++));

            bu.setShipmentListNumberPrefix(rs.getString(ndx++));
            bu.setShipmentListNumberLength(rs.getByte(ndx++));

            bu.setCleanroomBatchNumberPrefix(rs.getString(ndx++));
            bu.setCleanroomBatchNumberLength(rs.getByte(ndx++));
            
            // The ID is read into a local first, so the referenced object is only created when the
            // column is not NULL. No placeholder with ID 0 is built.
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
            // This is the last column, so the counter is not advanced.
            bu.setCreditInvoiceSeries(rs.getString(ndx));

        } finally {
            // The statement is closed here even though the caller passed it in, so it cannot be
            // reused after this call.
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Reloads every business unit whose ID is a key of the map. Each value is replaced with a
     * freshly read BusinessUnitPerUserGroup. Keys with no matching row keep their old value.
     */
    @Override
    public void loadInfoMultiple(Map<Long, BusinessUnitPerUserGroup> hmBusinessUnits)
            throws ServerArchipelException {
        // With no keys there is nothing to bind, so the method returns before a connection is
        // taken or a statement is built.
        if (hmBusinessUnits.isEmpty()) {
            return; //Load nothing!
        }
        // The connection belongs to the current Transaction and is not closed here. Only the
        // result set and statement are released.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {


            // The column order here is the order the row loop below reads. BUSINESSUNIT_ID comes
            // first because it is passed to the constructor, unlike loadInfo, which starts at
            // column 2.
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
            // The condition builder is given the map size. The number of placeholders must equal
            // the number of keys bound below.
            stmt = con.prepareStatement(sqlStatement);

            //Fill the values
            int index = 1;
            // Keys are bound in the map's entry-set iteration order. Any order works because each
            // result row is matched back by its own ID, not by position.
            for (Map.Entry<Long, BusinessUnitPerUserGroup> bu
                    : hmBusinessUnits.entrySet()) {
                stmt.setLong(index++, bu.getKey());
            }

            //Let's execute..
            rs = stmt.executeQuery();

            //Ok, we've got the results. Let's iterate over the resultset and get the
            //data for every row.
            while (rs.next()) {

                // The column counter starts again at 1 for every row.
                index = 1;



                // The ID from column 1 becomes the map key when the row is stored at the end.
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

                // The NULL handling works as in loadInfo. A NULL foreign key first yields an
                // object with ID 0, which is then replaced with null.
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

                // Only 1 maps to true. NULL or any other value gives false.
                bu.setOrServicingBU(rs.getInt(index++) == 1 ? true : false);
                // These columns are encrypted at rest and decrypted as they are read, the same as
                // in loadInfo.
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

                // The local ID is only wrapped in an object when the column is not NULL.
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
                // This is the final column, read without advancing the counter.
                bu.setCreditInvoiceSeries(rs.getString(index));

                // This overwrites the value for an existing key. The map is not being iterated at
                // this point, so replacing entries is allowed.
                hmBusinessUnits.put(bu.getID(), bu);
            }
        } catch (Exception e) {
            // Every failure, including SQL and decryption errors, goes to the shared handler. This
            // method declares only ServerArchipelException.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads the business unit and then its plant.
     */
    @Override
    public void loadInfoAndPlant(BusinessUnit obj) throws ServerArchipelException {
        BusinessUnit bu = obj;
        loadInfo(bu);
        // loadInfo leaves the plant as an object built from the ID alone. This call fills in the
        // rest of its fields, so it must run after loadInfo.
        genericLoadInfo(bu.getPlant());
    }
}
