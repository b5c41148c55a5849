package obvatia.dal.plant;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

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
            
            if (checkForOR) {
              sqlStatement += " and B.ORSERVICINGBU = ?";
            }
            
            // A null or empty plantIDsInLicense adds no plant filter at all, so every business
            // unit reachable through the user group is returned rather than none.
            if ( plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
              // One "?" per plant ID keeps the values bound rather than spliced into the SQL. For
              // three IDs this yields " and P.PLANT_ID in (?, ?, ?)".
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
            // Bind order must match the placeholders as appended: user ID first, then the OR flag
            // only when checkForOR, then one value per licensed plant.
            int index = 1;
            stmt.setLong(index++, sysUserID);
            if (checkForOR) {
              // ORSERVICINGBU is compared with 1, the same value read back as true further down.
              stmt.setLong(index++, 1L);
            }
            // Repeats the exact condition used to build the IN list, so the number of bound values
            // equals the number of placeholders.
            if ( plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
              for (Long plantIDInLicense : plantIDsInLicense) {
                stmt.setLong(index++, plantIDInLicense);
              }
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                index = 1;
                // Reads below follow the select list position by position, so a column added to or
                // moved in the query must be mirrored here in the same order.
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
                // getByte reads a NULL length as 0, and the value must fit in a byte.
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
                // getLong returns 0 for a SQL NULL, so wasNull right after this read is what turns
                // a missing layout into null instead of a layout with ID 0.
                bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(index++)));
                if (rs.wasNull()) bu.setLabelLayoutActiveStock(null);
                bu.setCurrentBatchNo(rs.getString(index++));
                bu.setProteusLaundryCode(rs.getString(index++));                
                bu.setCreateContactCOG(rs.getInt(index++));
                // Same NULL check as for the label layout: without it a missing bank institution
                // would become an object with ID 0.
                bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(index++)));
                if (rs.wasNull()) { bu.setDefaultBankInstitution(null); }
                bu.setPickListNumberPrefix(rs.getString(index++));
                bu.setPickListNumberLength(rs.getByte(index++));
                bu.setOrServicingBU(rs.getInt(index++) == 1);
                // These five columns are stored encrypted and are decrypted one by one on every
                // row read.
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
                // P.CODE comes after the business unit columns in the select list; it fills in the
                // Plant created from PLANT_ID above.
                bu.getPlant().setCode(rs.getString(index++));
                bu.setDepositLocationORContents(rs.getString(index++));
                // A NULL reason code reads as 0 here because no wasNull check follows.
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
            // On any failure the handler is called, and the rows read so far are still returned if
            // it does not throw.
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                // Closing is guarded separately so that a failure while closing is reported
                // through the handler and does not replace the result.
                DbUtils.close(rs, stmt);
            } catch (final Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }
    
    @Override
    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField() throws ServerArchipelException {
      // Passing null means no licence plant filter is applied.
      return getCollectionPerSystemUserForSelectionField(null);
    }
    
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
            
            // As in the full query, no plant filter is applied when the list is null or empty.
            // Here the filter is on B.PLANT_ID, because PLANT is not joined.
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
        // The plant ID goes to the second placeholder; index is not incremented because it is the
        // last parameter.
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
          // Reads column 5 without incrementing, so it must stay the last column of the select.
          bu.setProteusLaundryCode(rs.getString(index));
          buList.add(bu);
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
      } finally {
        // Unlike the other queries, a failure while closing here propagates to the caller instead
        // of going through the handler.
        DbUtils.close(rs, stmt);
      }
      
      return buList;
    }
    
    @Override
    public void removeBusinessUnitActivities(long businessUnitID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try {
            // Deletes every activity row of the business unit; a unit with no rows is not an
            // error.
            stmt = con.prepareStatement("delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?");

            // Parametros de la operacion
            stmt.setLong(1, businessUnitID);

            // Executamos la operacion
            stmt.executeUpdate();
          
            // The statement is closed again in finally, so closing twice must be harmless for
            // DbUtils.close.
            DbUtils.close(stmt);
        } catch (final SQLException sqle) {
            // Only SQLException is handled here; other runtime failures propagate to the caller.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Holds a sequence's range. isNull stays true when no sequence was found, and intersect is
     * then always false.
     */
    private class MinMax {
      private double min = 0;
      private double max = 0;
      private boolean isNull = true;
      
      public MinMax() {
      }
      
      public MinMax(double min, double max) {
        this.min = min;
        this.max = max;
        isNull = false; 
      }
      
      /**
       * The width of the range. For a null range both bounds are 0, so the result is 0.
       */
      public double getDiff() {
        return max - min;
      }
      
      public boolean isNull() {
        return isNull;
      }
      
      /**
       * True when the two ranges overlap, with inclusive ends: the given range contains this one,
       * or starts inside it, or ends inside it. For example, a range of 1..100 intersects 50..200
       * and 100..150, but not 101..150.
       */
      public boolean intersect(long minSeqValue, long maxSeqValue) {
        return (!isNull()) &&
                 (
                   ((minSeqValue <= min) && (max <=  maxSeqValue))
                   || (minSeqValue >= min && minSeqValue <= max)
                   || ((maxSeqValue >= min) && (maxSeqValue <= max))
                 );
      }
    }
    
     /**
     * Devuelve el valor minimo y maximo de la secuencia indicada.
     * @param seqName
     * @return
     * @throws ServerArchipelException
     */
    private MinMax getFreeGapSequence(String seqName) throws ServerArchipelException{
      Connection con               = Transaction.getConnection();
      PreparedStatement stmt       = null;
      ResultSet rs                 = null;
      try{
        final String sqlStatement    ;
        sqlStatement = "SELECT min_value, max_value FROM USER_SEQUENCES WHERE SEQUENCE_NAME = ?";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setString(1, seqName);
        rs = stmt.executeQuery();
        // Sequences are looked up by exact name in USER_SEQUENCES, that is, only those owned by
        // the connected schema. An unknown name gives a null range.
        if (rs.next()) {          
          // The bounds are read as double, so very large sequence limits may lose precision.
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
      // Reached only after a handled failure; the caller gets a null range, just as for an unknown
      // sequence.
      return new MinMax();
    }
}
