package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ExportDeliveryNoteToCSV;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote
extends PersistenceDelegate<PackingNote>
implements IPDPackingNote {
    public void loadAndExportPackingNotesToCSV(List<Long> packingNoteIDs, ExportDeliveryNoteToCSV exporter) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PackingNote packingNoteToProcess = new PackingNote();

        //Define and execute selectionquery
        PreparedStatement stmtHeader = null;
        ResultSet rsHeader = null;
        String sqlStatementHeader = 
"select pn.packingnote_id,\n" +
"       pn.notenumber,\n" +
"       pn.sequencenumber,\n" +
"       pn.referencenumber,\n" +
"       pn.correctednotenumber,\n" +
"       pn.productiondate,\n" +
"       pn.deliverydate,\n" +
"       pn.originaldeliverydate,\n" +
"       pn.year,\n" +
"       pn.week,\n" +
"       pn.daynumber,\n" +
"       pn.returndateloan,\n" +
"       pn.stopnumber,\n" +
"       pn.occupancy,\n" +
"       pn.straightevenreturn,\n" +
"       pn.showoninvoiceappendix,\n" +
"       pn.picklistprinted,\n" +
"       pn.invoicestatus,\n" +
"       pn.numberofcolli,\n" +
"       pn.pricescalculated,\n" +
"       pn.totalamountexcludingvat,\n" +
"       pn.totalamount,\n" +
"       ibu.code invoicingbucode,\n" +
"       pbu.code processingbucode,\n" +
"       (select cn.consignmentnotenumber\n" +
"          from consignmentnote cn\n" +
"         where cn.consignmentnote_id = pn.consignmentnote_id) consignmentnotenumber,\n" +
"       (select bpn.notenumber\n" +
"          from packingnote bpn\n" +
"         where bpn.packingnote_id = pn.bulkpackingnote_id) bulkpackingnotenumber,\n" +
"       cul.customernumber,\n" +
"       cu.exportdelnoteinfo,\n" +
"       dpl.departmentnumber,\n" +
"       cpl.distributionpointnumber,\n" +
"       depl.code deliverypointnumber,\n" +
"       cc.code costcentercode,\n" +
"       (select rc.code\n" +
"          from reasoncode rc\n" +
"         where rc.reasoncode_id = pn.freeofchargereason_id) freeofchargereasoncode,\n" +
"       pd.description plantdepartmentdescription,\n" +
"       cu.language_id,\n" +
"       (select td.description\n" +
"          from transportarticle_desc td\n" +
"         where td.transportarticle_id = pn.transportarticle_id\n" +
"           and td.language_id = cu.language_id) transportarticledescription,\n" +
"       (select r.routenumber from route r where r.route_id = pn.route_id) routenumber,\n" +
"       (select r.description from route r where r.route_id = pn.route_id) routedescription,\n" +
"       mac.customernumber masteraccountnumber,\n" +
"       cu.masteraccount\n" +
"  from packingnote            pn,\n" +
"       businessunit           ibu,\n" +
"       businessunit           pbu,\n" +
"       deliverypoint_link     depl,\n" +
"       distributionpoint_link cpl,\n" +
"       customer_link          cul,\n" +
"       department_link        dpl,\n" +
"       distributionpoint      cp,\n" +
"       costcenter_link        cc,\n" +
"       customer               cu,\n" +
"       customer               mac,\n" +
"       plantdepartment        pd\n" +
" where ibu.businessunit_id = pn.invoicebusinessunit_id\n" +
"   and pbu.businessunit_id = pn.processbusinessunit_id\n" +
"   and depl.deliverypoint_link_id = pn.deliverypoint_id\n" +
"   and cpl.distributionpoint_link_id = pn.distributionpoint_id\n" +
"   and cul.customer_link_id = depl.customer_link_id\n" +
"   and dpl.department_link_id = cpl.department_link_id\n" +
"   and cp.distributionpoint_id = cpl.distributionpoint_id\n" +
"   and cc.costcenter_link_id = cp.costcenter_id\n" +
"   and cu.customer_id = cul.customer_id\n" +
"   and mac.customer_id = cu.masteraccount_id\n" +
"   and pd.plantdepartment_id = pn.plantdepartment_id\n";

        PreparedStatement stmtLine = null;
        ResultSet rsLine = null;
        String sqlStatementLine = 
"select \n" +
"cu.language_id, pnl.customcode, pnl.customdescription, pnl.packingsequence, pnl.location, pnl.standardamount, pnl.variationamount," +
"pnl.tobedeliveredamount, pnl.deliveredamount, pnl.deliveredcogqty, pnl.replacementqty, pnl.autoreplacementqty," +
"pnl.updaterentqty, pnl.nochargefirstissue, pnl.nochargefirstissuecog, pnl.nochargeactiveseason, pnl.bundleqty," +
"pnl.scannedbundles, pnl.nodeliveryamount, pnl.nochargeprevrejected, pnl.nochargeprevshortage, pnl.taxgroupcode," +
"pnl.price, pnl.discount, pnl.pricecog, pnl.amount," +
"       prl.code productcode,\n" +
"       (select pd.description\n" +
"          from product_link_desc pd\n" +
"         where pd.product_link_id = pnl.product_id\n" +
"           and pd.language_id = cu.language_id) productdescription,\n" +
"       (select sd.description\n" +
"          from sizedefinition_link_desc sd\n" +
"         where sd.sizedefinition_link_id = pnl.sizedefinition_id\n" +
"           and sd.language_id = cu.language_id) sizedescription,\n" +
"       (select fd.description\n" +
"          from finishingmethod_desc fd\n" +
"         where fd.finishingmethod_id = pnl.finishingmethod_id\n" +
"           and fd.language_id = cu.language_id) finishingmethoddescription,\n" +
"       pnl.origin,\n" +
"       pnl.putuptype,\n" +
"       (select arc.code\n" +
"          from reasoncode arc\n" +
"         where arc.reasoncode_id = pnl.adjustmentreason_id) adjustmentreasoncode,\n" +
"       (select ard.description\n" +
"          from reasoncode_desc ard\n" +
"         where ard.reasoncode_id = pnl.adjustmentreason_id\n" +
"           and ard.language_id = cu.language_id) adjustmentreasondescription,\n" +
"       (select arc.code\n" +
"          from reasoncode arc\n" +
"         where arc.reasoncode_id = pnl.freeofchargereason_id) freeofchargereasoncode,\n" +
"       (select frd.description\n" +
"          from reasoncode_desc frd\n" +
"         where frd.reasoncode_id = pnl.freeofchargereason_id\n" +
"           and frd.language_id = cu.language_id) freeofchargereasondescription,\n" +
"       (select tg.taxrate\n" +
"          from taxgroup tg, country c\n" +
"         where c.country_id = tg.country_id\n" +
"           and c.definetax = 'Y'\n" +
"           and tg.code = pnl.taxgroupcode) taxpercentage,\n" +
"       (select ih.invoicenumber\n" +
"          from invoiceheader ih\n" +
"         where ih.invoiceheader_id = pnl.invoiceheader_id) invoicenumber\n" +
"  from packingnote        pn,\n" +
"       packingnoteline    pnl,\n" +
"       product_link       prl,\n" +
"       deliverypoint_link dpl,\n" +
"       customer_link      cul,\n" +
"       customer           cu\n" +
" where pnl.packingnote_id = pn.packingnote_id\n" +
"   and prl.product_link_id = pnl.product_id\n" +
"   and dpl.deliverypoint_link_id = pn.deliverypoint_id\n" +
"   and cul.customer_link_id = dpl.customer_link_id\n" +
"   and cu.customer_id = cul.customer_id\n" +
"   and pn.packingnote_id = ?";

        try{


            /* ------------------- Set statement ----------------------------- */
            int indexHeader = 1;
            int intVal = 0;
            long longVal = -1;
            String strVal = null;

            // Appends one bind placeholder per requested id to the header query, so the ids bound
            // below must be set in the same count and order as packingNoteIDs. The header query
            // has no order by, so the packing notes reach the exporter in whatever order the
            // database returns them.
            stmtHeader = con.prepareStatement(sqlStatementHeader.concat(" and (")
                    .concat(prepareConditionsForSqlInSplitted("pn.packingnote_id", packingNoteIDs.size())).concat(")"));
            //Line query is prepared once and executed for every packing note
            stmtLine = con.prepareStatement(sqlStatementLine);
            
            Iterator iterator = packingNoteIDs.iterator();
            while (iterator.hasNext()){
                //Set all packing note ids
                stmtHeader.setLong(indexHeader++,((Long)(iterator.next())).longValue());
            }

            //Execute the query
            rsHeader = stmtHeader.executeQuery();
            while (rsHeader.next()) {
                 
                // A fresh PackingNote per header row, because the previous one has already been
                // handed to the exporter and must not be overwritten.
                packingNoteToProcess = new PackingNote();
                // The header reads are purely positional: each getter advances idxHeader by one,
                // so the order of these reads must match the select list of sqlStatementHeader
                // exactly. Adding, removing or reordering a column in the query requires the same
                // change here.
                int idxHeader = 1;
                packingNoteToProcess.setID(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setNoteNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setSequenceNumber(rsHeader.getByte(idxHeader++));
                packingNoteToProcess.setReferenceNumber(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setCorrectedNoteNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setProductionDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setDeliveryDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setOriginalDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setYear(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setWeek(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setDayNumber(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setReturnDateLoan(rsHeader.getDate(idxHeader++));

                // A null stop number is stored as -1, since getInt returns 0 for null and 0 would
                // be indistinguishable from a real stop.
                intVal = rsHeader.getInt(idxHeader++);
                if (rsHeader.wasNull()){
                    packingNoteToProcess.setStopNumber(-1);
                }
                else{
                    packingNoteToProcess.setStopNumber(intVal);
                }

                packingNoteToProcess.setOccupancy(rsHeader.getShort(idxHeader++));
                packingNoteToProcess.setStraightEvenReturn("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++))); 

                packingNoteToProcess.setShowOnInvoiceAppendix("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++))); 

                packingNoteToProcess.setPickListPrinted("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));

                packingNoteToProcess.setInvoiceStatus(rsHeader.getInt(idxHeader++));

                packingNoteToProcess.setNumberOfColli(rsHeader.getLong(idxHeader++));

                packingNoteToProcess.setPricesCalculated("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));

                packingNoteToProcess.setTotalAmountExcludingVat(rsHeader.getDouble(idxHeader++));

                packingNoteToProcess.setTotalAmount(rsHeader.getDouble(idxHeader++));

                BusinessUnit invoiceBU = new BusinessUnit();
                invoiceBU.setCode(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setInvoiceBU(invoiceBU);

                BusinessUnit processBU = new BusinessUnit();
                processBU.setCode(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setProcessBU(processBU);

                //Consignment note nr
                longVal = rsHeader.getLong(idxHeader++);
                if (rsHeader.wasNull()) {
                    packingNoteToProcess.setConsignmentNoteNr(-1L);
                }
                else{
                    packingNoteToProcess.setConsignmentNoteNr(longVal);
                }

                // No null check here, so a packing note without a bulk packing note ends up with
                // bulk number 0 rather than -1.
                packingNoteToProcess.setBulkPackingNoteNumber(rsHeader.getLong(idxHeader++));

                DeliveryPoint delPoint = new DeliveryPoint();
                Customer cust = new Customer();
                cust.setNumber(rsHeader.getLong(idxHeader++));

                cust.setExportDelNoteInfo("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++))); 
                delPoint.setCustomer(cust);
                packingNoteToProcess.setDeliveryPoint(delPoint);

                DistributionPoint distribPoint = new DistributionPoint();
                Department dept = new Department();
                dept.setNumber(rsHeader.getLong(idxHeader++));
                distribPoint.setDepartment(dept);
                distribPoint.setDistributionPointNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setDistributionPoint(distribPoint);

                delPoint.setCode(rsHeader.getString(idxHeader++));

                CostCenter cc = new CostCenter();
                cc.setCode(rsHeader.getString(idxHeader++));
                distribPoint.setCostCenter(cc);

                //Free of charge reason Code
                strVal = rsHeader.getString(idxHeader++);
                if (strVal != null){
                    ReasonCode freeRC = new ReasonCode();
                    freeRC.setCode(strVal);
                    packingNoteToProcess.setFreeOfChargeReason(freeRC);
                }

                PlantDepartment plantDept = new PlantDepartment();
                plantDept.setDescription(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setPlantDepartment(plantDept);

                TransportArticle transArt = new TransportArticle();
                DescriptionObject desc = new DescriptionObject();
                // The customer's language id is read before the transport article description,
                // because that description was selected in the customer's language.
                desc.setLanguage(new Language(rsHeader.getLong(idxHeader++)));
                desc.setDescription(rsHeader.getString(idxHeader++));
                transArt.addDescription(desc);
                packingNoteToProcess.setTransportArticle(transArt);

                //Route number
                intVal = rsHeader.getInt(idxHeader++);
                if (!rsHeader.wasNull()) {
                    Route route = new Route();
                    route.setRouteNumber(intVal);
                    route.setDescription(rsHeader.getString(idxHeader++));
                    packingNoteToProcess.setRoute(route);
                }
                else{
                    // Keeps the column cursor aligned when the route number is null: the route
                    // description column is read only inside the non-null branch, so it must be
                    // skipped here or every later header field shifts by one.
                    idxHeader++;
                }
                //Set Master account information on customer of the packing note
                MasterAccount masterAcc = new MasterAccount();
                masterAcc.setNumber(rsHeader.getLong(idxHeader++));
                cust.setMasterAccount(masterAcc);
                cust.setMasterAccountRelation(rsHeader.getInt(idxHeader++));
                
                // Lines are collected into a new list for each packing note, so no lines carry
                // over from the previous note.
                packingNoteToProcess.setAllPackingNoteLines(new ArrayList());
                
                //Execute line query setting the corresponding packingnoteID
                int indexLine = 1;
                // The same prepared line statement is reused for every header row; only the
                // packing note id parameter changes.
                stmtLine.setLong(1, packingNoteToProcess.getID());
                //Make sure the previous resultset is closed
                DbUtils.close(rsLine);
                //And execute query to get the resultset
                rsLine = stmtLine.executeQuery();
                
                // Taken from every line row but constant for one packing note, since all rows join
                // to the same customer. All line descriptions below are tagged with this language.
                long customerLanguageID = 0L;
                while (rsLine.next()){
                    // Reset per row because the line reads are positional like the header ones;
                    // the order must match the select list of sqlStatementLine, starting with
                    // cu.language_id.
                    indexLine = 1;
                    //For sub objects
                    customerLanguageID = rsLine.getLong(indexLine++);
                    PackingNoteLine pnl = new PackingNoteLine();
                    pnl.setCustomCode(rsLine.getString(indexLine++));
                    pnl.setCustomDesc(rsLine.getString(indexLine++));

                    pnl.setPackingSequence(rsLine.getInt(indexLine++));
                    pnl.setLocation(rsLine.getString(indexLine++));
                    pnl.setStandardAmount(rsLine.getInt(indexLine++));
                    pnl.setVariationAmount(rsLine.getInt(indexLine++));
                    pnl.setToBeDeliveredAmount(rsLine.getInt(indexLine++));
                    pnl.setDeliveredAmount(rsLine.getInt(indexLine++));
                    pnl.setDeliveredCogQty(rsLine.getInt(indexLine++));
                    pnl.setReplacementQty(rsLine.getInt(indexLine++));
                    pnl.setAutoReplacementQty(rsLine.getInt(indexLine++));
                    pnl.setUpdateRentQty(rsLine.getInt(indexLine++));
                    pnl.setNoChargeFirstIssue(rsLine.getInt(indexLine++));
                    pnl.setNoChargeFirstIssueCog(rsLine.getInt(indexLine++));
                    pnl.setNoChargeActiveSeason(rsLine.getInt(indexLine++));
                    pnl.setBundleQty(rsLine.getInt(indexLine++));
                    pnl.setScannedBundles(rsLine.getLong(indexLine++));
                    pnl.setNoDeliveryAmount(rsLine.getInt(indexLine++));
                    pnl.setNoChargePrevRejected(rsLine.getInt(indexLine++));
                    pnl.setNoChargePrevShortage(rsLine.getInt(indexLine++));

                    pnl.setTaxGroupCode(rsLine.getString(indexLine++));
                    // Price is nullable: wasNull tells a missing price apart from 0.0, and a
                    // missing price is stored as null.
                    double doubleVal = rsLine.getDouble(indexLine++);
                    if (rsLine.wasNull()) {
                        pnl.setPrice(null);
                    }
                    else {
                        pnl.setPrice(doubleVal);
                    }
                    pnl.setDiscount(rsLine.getByte(indexLine++));
                    // The COG price follows the same rule as price: null stays null instead of
                    // becoming 0.0.
                    doubleVal = rsLine.getDouble(indexLine++);
                    if (rsLine.wasNull()) {
                        pnl.setPriceCOG(null);
                    }
                    else {
                        pnl.setPriceCOG(doubleVal);
                    }

                    pnl.setAmount(rsLine.getDouble(indexLine++));

                    //Get Product data for code and description
                    Product prod = new Product();
                    prod.setCode(rsLine.getString(indexLine++));
                    DescriptionObject prodDesc = new DescriptionObject();
                    // These descriptions come from correlated subqueries and may be null when no
                    // translation exists for the customer's language; they are stored as they are.
                    prodDesc.setDescription(rsLine.getString(indexLine++));
                    prodDesc.setLanguage(new Language(customerLanguageID));
                    prod.addDescription(prodDesc);
                    pnl.setProduct(prod);
                    
                    SizeDefinition size = new SizeDefinition();                    
                    DescriptionObject sizeDesc = new DescriptionObject();
                    sizeDesc.setDescription(rsLine.getString(indexLine++));
                    sizeDesc.setLanguage(new Language(customerLanguageID));
                    size.addDescription(sizeDesc);
                    pnl.setSizeDefinition(size);
                    
                    FinishingMethod fm = new FinishingMethod();
                    DescriptionObject fmDesc = new DescriptionObject();
                    fmDesc.setDescription(rsLine.getString(indexLine++));
                    fmDesc.setLanguage(new Language(customerLanguageID));
                    fm.addDescription(fmDesc);
                    pnl.setFinishingMethod(fm);
                    
                    pnl.setOrigin(rsLine.getInt(indexLine++));
                    pnl.setPutUpType(rsLine.getInt(indexLine++));

                    //Check if Adustment is a Reason Code (if retrieved value is not null)
                    strVal = rsLine.getString(indexLine++);
                    if (strVal != null){
                        ReasonCode arc = new ReasonCode();
                        arc.setCode(strVal);
                        DescriptionObject arcDesc = new DescriptionObject();
                        arcDesc.setDescription(rsLine.getString(indexLine++));
                        arcDesc.setLanguage(new Language(customerLanguageID));
                        arc.addDescription(arcDesc);
                        pnl.setAdjustmentReason(arc);
                    }
                    else{
                        // Skips the adjustment reason description column when no adjustment reason
                        // code is present, so the free of charge reason code is still read from
                        // its own column.
                        indexLine++;
                    }

                    //Check if freeofcharge reason is filled (if retrieved value is not null)
                    strVal = rsLine.getString(indexLine++);
                    if (strVal != null){
                        ReasonCode frc = new ReasonCode();
                        frc.setCode(strVal);
                        DescriptionObject frcDesc = new DescriptionObject();
                        frcDesc.setDescription(rsLine.getString(indexLine++));
                        frcDesc.setLanguage(new Language(customerLanguageID));
                        frc.addDescription(frcDesc);
                        pnl.setFreeOfChargeReason(frc);
                    }
                    else{
                        // Skips the free of charge reason description column when no code is
                        // present, so the tax percentage is still read from its own column.
                        indexLine++;
                    }

                    // The tax percentage subquery yields null when no taxgroup in a country with
                    // definetax 'Y' matches, and getDouble turns that into 0.0.
                    pnl.setTaxPercentage(rsLine.getDouble(indexLine++));
                    longVal = rsLine.getLong(indexLine++);
                    // The invoice header is set only for lines that are already invoiced;
                    // otherwise it is explicitly null.
                    if (rsLine.wasNull()) {
                        pnl.setInvoiceHeader(null);
                    }
                    else{
                        InvoiceHeader ih = new InvoiceHeader();
                        ih.setInvoiceNumber(longVal);
                        pnl.setInvoiceHeader(ih);
                    }

                    //Add the current line to the packing note
                    packingNoteToProcess.getAllPackingNoteLines().add(pnl);
               }
                // Each packing note is exported as soon as all of its lines are loaded, so only
                // one note and its lines are held in memory at a time.
                exporter.exportPackingNote(packingNoteToProcess);

            }//end while
        }
        catch (SQLException e)
        {
            // A SQL failure stops processing the remaining notes, but notes exported before the
            // failure stay exported.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // Both statement and result set pairs are closed even after a failure. rsLine may
            // still be null when no header row was read.
            DbUtils.close(rsHeader, stmtHeader);
            DbUtils.close(rsLine, stmtLine);
        }
    }

    /**
     * Updates status, timestamp and system user on every sort batch containing an item that was
     * delivery-scanned on the given packing note. If the note has no scans, no rows are updated.
     */
    public void updateSortBatchesForPN(long pnID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // One timestamp taken from ABSCalendar is written to all affected sort batches.
            java.sql.Timestamp time = new java.sql.Timestamp(ABSCalendar.getInstance().getTime().getTime());
            String sqlStatement = ""+
                "  update sortbatch sb1 "+
                "     set sb1.status = ?, sb1.timestamp = ?, sb1.systemuser_id = ? "+
                "   where sb1.sortbatch_id in ( "+
                "            select sbc.sortbatch_id "+
                "              from sortbatchcontents sbc, deliveryscan ds "+
                "             where sbc.uniqueitem_id = ds.uniqueitem_link_id "+
                "               and ds.packingnote_id = ?"+
                ")";
            stmt = con.prepareStatement(sqlStatement);
            // The status value is hard-coded to 5 for every matched sort batch.
            stmt.setInt(1, 5);
            stmt.setTimestamp(2,time);

            // Stamps the current session's system user as the one who made the change, so a
            // session with a user profile is required.
            stmt.setLong(3, getSession().getSysUserProfile().getID() );
            stmt.setLong(4, pnID );

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            // Any failure, including a missing session or user profile, goes to the central
            // handler instead of being rethrown here directly.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                // The close is wrapped separately so that a failure while closing is also passed
                // to the handler.
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
}
