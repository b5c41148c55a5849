package obvatia.dal.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private HelperService helperService;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDSizeDefinition pdSizeDefinition;

    /**
     * Loads the packing notes used for the container stickers report.
     * @param packingNoteIDs
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getPackingNotesForContainerStickerLST(ArrayList packingNoteIDs) throws ServerArchipelException {
    	// Returns null, not an empty list, for a null or empty id list; callers must handle null.
    	if ((packingNoteIDs == null) || packingNoteIDs.isEmpty()) {
    		return null;
    	}

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote pn = null;
        ArrayList result = new ArrayList();
        try {
            // The ids are placed straight into the SQL text instead of bound parameters, so the
            // statement text changes with the list size.
            String sqlIn = " ( ";
            StringBuilder resultIn = new StringBuilder("");
            // Builds a comma separated id list such as "5, 8, 13" for the IN clause; every element
            // must be a Long or the cast fails.
            for (int i=0; i<packingNoteIDs.size(); i++)
                ABSStringUtils.concatenateStringsToStringBuilder(resultIn, new String[] {((Long) packingNoteIDs.get(i)) + ((i == (packingNoteIDs.size()-1)) ? "" : ", ")});
            sqlIn = sqlIn + resultIn.toString() + " ) ";

            String sqlStatement = 
                "select pn.packingnote_id, pn.route_id, r.routenumber, pn.stopnumber, \n" +
                "       dp.distributionpoint_id, dp.distributionpointnumber, \n" +
                "       d.department_id, d.departmentnumber, \n" +
                "       c.customer_id, c.customernumber, c.name, \n" +
                "       c.visitaddress_id, a.street, a.street2, a.city, a.zipcode, \n" +
                "       pn.processbusinessunit_id, bu.code, re.code \n" +
                "from packingnote pn left outer join route r on pn.route_id = r.route_id, \n" +
                "     distributionpoint dp, department d, customer c, address a, \n" +
                "     businessunit bu, region re \n" +
                "where pn.packingnote_id in " + sqlIn + 
                " \n      and pn.distributionpoint_id = dp.distributionpoint_id \n" +
                "      and dp.department_id = d.department_id \n" +
                "      and d.customer_id = c.customer_id \n" +
                "      and c.visitaddress_id = a.address_id \n" +
                "      and pn.processbusinessunit_id = bu.businessunit_id \n" +
                "      and bu.region_id = re.region_id ";
            stmt = conn.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read in select-list order through one running index, so any change
                // to the select list must be mirrored in the reads below.
                int i = 1;
                pn = new PackingNote(rs.getLong(i++));

                // The route is optional (left outer join), so the route id may be SQL NULL;
                // wasNull must be checked right after this read.
                long id = rs.getLong(i++);
                if (!rs.wasNull()) {
                    pn.setRoute(new Route(id));
                    // Reads column 3, the route number, only when a route exists.
                    pn.getRoute().setRouteNumber(rs.getInt(i++));
                } else {
                    // Skip the route number column when there is no route so the column counter
                    // stays aligned with the select list.
                    i++;
                }

                pn.setStopNumber(rs.getInt(i++));
                // A NULL stop number would read as 0, so -1 is stored instead to tell "no stop"
                // apart from stop 0.
                if (rs.wasNull()) {
                    pn.setStopNumber(-1);
                }

                pn.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(i++)));
                pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().setVisitAddress(new Address(rs.getLong(i++)));
                pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setStreet(rs.getString(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setStreet2(rs.getString(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setCity(rs.getString(i++));
                pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(i++));
                pn.setProcessBU(new BusinessUnit(rs.getLong(i++)));
                pn.getProcessBU().setCode(rs.getString(i++));
                // The region is created without an id; only its code from the joined region row is
                // filled in.
                pn.getProcessBU().setRegion(new Region());
                pn.getProcessBU().getRegion().setCode(rs.getString(i++));  
                
                result.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any failure the error is handled and null is returned instead of a partial list.
            result = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * For each route control, adds automatic replacement quantities for customer products billed
     * with method 2 and flagged for automatic replacement, so the delivered amount reaches the
     * minimum quantity.
     */
    @Override
    public void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        String sqlStatementSelectPLPC =  null;
        String sqlStatementRent = null;
        String sqlStatementPNL = null;
        String sqlStatementPNLInsert = null;
        String sqlStatementDP = null;
        PreparedStatement stmtSelectPLPC = null;
        PreparedStatement stmtRent = null;
        PreparedStatement stmtPNL = null;
        PreparedStatement stmtPNLInsert = null;
        PreparedStatement stmtDP = null;
        ResultSet rsSelectPLPC = null;
        ResultSet rsRent = null;
        ResultSet rsPNL = null;
        ResultSet rsPNLInsert = null;
        ResultSet rsDP = null;

        //prepared statementString for automatic replacement settings
        sqlStatementSelectPLPC =
                "select distinct plpc.productlistpercustomer_id, plpc.customer_id,\n" +
                        " plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id, plpc.minimumquantity , plpc.minimumturnaround, s.stop_id, s.stopnumber, ca.invoicebusinessunit_id " +
                        " from routecontrol rc, stop s, productlistpercustomer plpc \n" +
                        " left outer join customeractivities ca on ca.customer_id = plpc.customer_id " +
                        " and  ca.processbusinessunit_id = ?" +
                        " where rc.routecontrol_id = s.routecontrol_id" +
                        " and\n" +
                        "       rc.routecontrol_id = ? and \n" +
                        "       plpc.customer_id = s.customer_link_id and\n" +
                        "       plpc.billingmethod = 2 and\n" +
                        "       plpc.autoreplacementdifference = 'Y' and\n" +
                        "       plpc.sizedefinition_id <> ? " +
                        " and" +
                        "       plpc.dateactive <= ? and " +
                        "       plpc.dateinactive >= ?";
        //prepare statement for selecting current rental balance for customer/product/size/finish
        sqlStatementRent =
                 "SELECT SUM(R.QUANTITY) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD, "+
                 "   DISTRIBUTIONPOINT DIP, DEPARTMENT D\n"+
                 "    WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"+
                 "       AND PLPD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
                 "       AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n"+
                 "       AND D.CUSTOMER_ID = ?\n"+
                 "       AND PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ?\n"+
                 "       AND R.ADJUSTMENTDATE <= ?";
        
        //prepare statement for selecting current balance for customer/product/size/finish from packing notelines, ordered by notenumber
        sqlStatementPNL = 
        		" SELECT PN.PACKINGNOTE_ID, PN.NOTENUMBER, " +
        		"    sum(PNL.DELIVEREDAMOUNT)\n" +
                "                FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D \n" +
                "                WHERE PN.ROUTECONTROL_ID = ? \n" +
                "                      AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                "                      AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
                "                      AND D.CUSTOMER_ID = ?\n" +
                "                      AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n" +
                "                      AND PNL.PRODUCT_ID = ? \n" +
                "                      AND PNL.SIZEDEFINITION_ID = ?   \n" +
                "                      AND PNL.FINISHINGMETHOD_ID = ? AND PN.STATUS_ID <> ?   group by PN.PACKINGNOTE_ID, PN.NOTENUMBER order by 2";

        sqlStatementPNLInsert =
                "SELECT PN.PACKINGNOTE_ID, PN.NOTENUMBER \n"+
                "        FROM PACKINGNOTE PN,   DISTRIBUTIONPOINT DIP, DEPARTMENT D,\n"+
                "        PRODUCTLISTPERDISTRIBPOINT PLPD \n"+
                "        WHERE PN.ROUTECONTROL_ID = ? \n"+
                "        AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
                "        AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID  \n" +
                "        AND D.CUSTOMER_ID = ?\n" +
                "        AND DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID AND \n"+
                "        PLPD.PRODUCT_ID = ? AND \n"+
                "        PLPD.SIZEDEFINITION_ID = ? AND\n"+
                "        PLPD.FINISHINGMETHOD_ID = ? AND PN.STATUS_ID <> ? order by 2";


        //prepared statement returns the distribution points of a customer which uses a certain product/size/finish
        //or which have a standard delivery
        sqlStatementDP = "select d.departmentnumber, dp.distributionpointnumber, dp.distributionpoint_id, dp.deliverypoint_id,\n"+
                "       sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber, dp.remarkonpackingnote,d.occupancy  \n"+
                "   from productlistperdistribpoint plpd , distributionpoint dp,\n"+
                "      department d, standarddelivery sd , standarddeliveryline sdl \n"+
                "   where plpd.product_id = ? and plpd.sizedefinition_id = ? and\n"+
                "         plpd.finishingmethod_id = ? and dp.distributionpoint_id = plpd.distributionpoint_id  and\n"+
                "         d.department_id = dp.department_id and d.customer_id = ? and \n"+
                "         sd.standarddelivery_id = sdl.standarddelivery_id and\n"+
                "         sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n"+
                "union \n"+
                "select d.departmentnumber ,dp.distributionpointnumber, dp.distributionpoint_id, dp.deliverypoint_id ,\n"+
                "       sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber, dp.remarkonpackingnote, d.occupancy   \n"+
                "       from standarddelivery sd , department d, distributionpoint dp   \n"+
                "       where sd.distributionpoint_id = dp.distributionpoint_id and \n"+
                "             d.department_id = dp.department_id and d.customer_id = ?  \n"+
                "order by 1, 2";
        try {
            stmtSelectPLPC = con.prepareStatement(sqlStatementSelectPLPC);
            stmtRent = con.prepareStatement(sqlStatementRent);
            stmtPNL = con.prepareStatement(sqlStatementPNL);
            stmtPNLInsert = con.prepareStatement(sqlStatementPNLInsert);
            stmtDP = con.prepareStatement(sqlStatementDP);

            // Status "40" is the packing note status excluded from every balance and lookup query
            // below.
            Status status = new Status(appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            // Size lines using this size definition are excluded from automatic replacement.
            long sizeStarID = pdSizeDefinition.getSizeStarID();

            Iterator it = rcList.iterator();
            while (it.hasNext()) {
                RouteControl rc =(RouteControl)it.next();
                // Parameter order follows the select: process business unit in the outer join,
                // route control, excluded size, then the driving date twice for the active period
                // check.
                stmtSelectPLPC.setLong(1, getSession().getCurrentBusinessUnit().getID());
                stmtSelectPLPC.setLong(2, rc.getID());
                stmtSelectPLPC.setLong(3, sizeStarID);
                stmtSelectPLPC.setDate(4, rc.getDrivingDate());
                stmtSelectPLPC.setDate(5, rc.getDrivingDate());
                // The previous result set is closed before each re-execution of the reused
                // statement; the same pattern applies to every query in this loop.
                DbUtils.close(rsSelectPLPC);
                rsSelectPLPC = stmtSelectPLPC.executeQuery();
                int mDeliveryQty    = 0;
                int mMinumumQty     = 0;
                int mAutoReplQty    = 0;
                double qtyRent          = 0;
                while (rsSelectPLPC.next()) {
                    ProductListPerCustomer plpc = new ProductListPerCustomer(rsSelectPLPC.getLong(1));
                    plpc.setCustomer(new Customer(rsSelectPLPC.getLong(2)));
                    plpc.setProduct(new Product(rsSelectPLPC.getLong(3)));
                    plpc.setSizeDefinition(new SizeDefinition(rsSelectPLPC.getLong(4)));
                    plpc.setFinishingMethod(new FinishingMethod(rsSelectPLPC.getLong(5)));
                    plpc.setMinimumQuantity(rsSelectPLPC.getInt(6));
                    plpc.setMinimumTurnAround(rsSelectPLPC.getInt(7));
                    // A positive minimum quantity wins; otherwise the minimum is derived from the
                    // turnaround percentage of the rental balance.
                    if (plpc.getMinimumQuantity() > 0) {
                        mMinumumQty = rsSelectPLPC.getInt(6);
                    } else {
                        //dont get the minimum quantity but minimumturnaround %
                        //first get the rental balance (current)
                        stmtRent.setLong(1, plpc.getCustomer().getID());
                        stmtRent.setLong(2, plpc.getProduct().getID());
                        stmtRent.setLong(3, plpc.getSizeDefinition().getID ());
                        stmtRent.setLong(4, plpc.getFinishingMethod().getID ());
                        stmtRent.setDate(5, rc.getDrivingDate());
                        DbUtils.close(rsRent);
                        rsRent = stmtRent.executeQuery();
                        // Reset so a customer without rental adjustments gets a minimum of 0
                        // instead of the previous customer's balance.
                        qtyRent = 0;
                        if (rsRent.next()) {
                            qtyRent =  rsRent.getDouble(1);
                        }
                        // Integer truncation of the percentage, for example a turnaround of 15 on
                        // a rental balance of 130 gives 19.5, stored as 19.
                        mMinumumQty = (int)( (plpc.getMinimumTurnAround() * qtyRent) / 100);
                    }
                    //get existing packing note for customer/product/size/finish
                    stmtPNL.setLong(1,rc.getID());
                    stmtPNL.setLong(2,plpc.getCustomer().getID());
                    stmtPNL.setLong(3,plpc.getProduct().getID());
                    stmtPNL.setLong(4,plpc.getSizeDefinition().getID());
                    stmtPNL.setLong(5,plpc.getFinishingMethod().getID());
                    stmtPNL.setLong(6, status.getID());
                    DbUtils.close(rsPNL);
                    rsPNL =  stmtPNL.executeQuery();
                    long packingNote = 0;
                    mDeliveryQty = 0;
                    // Sums the delivered amounts over all matching packing notes on this route
                    // control; the rows are ordered by note number, so the lowest note number is
                    // kept.
                    while (rsPNL.next()) {
                        mDeliveryQty += rsPNL.getInt(3);
                        if (packingNote == 0) {
                            packingNote= rsPNL.getLong(2);
                        }
                    }
                    // Nothing is added when the delivered amount already reaches the minimum,
                    // including when both are 0.
                    if (mDeliveryQty >= mMinumumQty ) {
                        //minimum quantitity is reached no additional quantities needed
                        //skip all actions;
                    } else {

                        // The shortfall, for example a minimum of 40 with 25 already delivered
                        // gives 15 to add.
                        mAutoReplQty = mMinumumQty - mDeliveryQty;

                        //Update the qty on the packingnoteline if there is already
                        //an existing line
                        if (packingNote != 0) {

                            // The existing lines are updated with the shortfall and the minimum,
                            // identified by the first note number found.
                            pdPackingNoteLine.updateLinesForUNIAutoReplacement(rc.getID(),plpc.getProduct().getID(),
                                    plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),plpc.getCustomer().getID(),
                                    mAutoReplQty,mMinumumQty,packingNote);
                        }
                        // Without an existing line for this product, a distribution point is
                        // looked up and a new line is created.
                        if (packingNote == 0) {

                            //getAllDistributionPoints
                            stmtDP.setLong(1, plpc.getProduct().getID());
                            stmtDP.setLong(2, plpc.getSizeDefinition().getID());
                            stmtDP.setLong(3, plpc.getFinishingMethod().getID());
                            stmtDP.setLong(4, plpc.getCustomer().getID());
                            // The customer id is bound twice, once for each branch of the union.
                            stmtDP.setLong(5, plpc.getCustomer().getID());

                            DbUtils.close(rsDP);
                            rsDP = stmtDP.executeQuery();
                            long dpID      = 0;
                            long delPointID = 0;
                            long plantDeptID = 0;
                            long transportArtID = 0;
                            long seqNr = 0;
                            // Only the first row is used; the query is ordered by department
                            // number and distribution point number.
                            if (rsDP.next()) {
                                dpID = rsDP.getLong(3);
                                delPointID = rsDP.getLong(4);
                                plantDeptID = rsDP.getLong(6);
                                // A standard delivery without a plant department falls back to the
                                // workstation's plant department, then to the first plant
                                // department of the current business unit's plant.
                                if (rsDP.wasNull()) {
                                    if (getSession().getWorkstation().getPlantDepartment() != null) {
                                        plantDeptID = getSession().getWorkstation().getPlantDepartment().getID();
                                    } else if (getSession().getWorkstation().getPlantDepartment() == null
                                            && getSession().getCurrentBusinessUnit() != null
                                            && getSession().getCurrentBusinessUnit().getPlant() != null) {
                                        try {
                                            plantDeptID = helperService.getFirstID("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANT_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()));
                                            } catch (Exception e) {
                                                ExceptionHandlerServer.handle(e);
                                        }
                                    }
                                }
                                transportArtID = rsDP.getLong(7);
                                seqNr          = rsDP.getLong(8);
                            }

                            //check if a packing note already exists on this route control for the customer
                            stmtPNLInsert.setLong(1,rc.getID());
                            stmtPNLInsert.setLong(2,plpc.getCustomer().getID());
                            stmtPNLInsert.setLong(3,plpc.getProduct().getID());
                            stmtPNLInsert.setLong(4,plpc.getSizeDefinition().getID());
                            stmtPNLInsert.setLong(5,plpc.getFinishingMethod().getID());
                            stmtPNLInsert.setLong(6,status.getID());
                            DbUtils.close(rsPNLInsert);
                            rsPNLInsert = stmtPNLInsert.executeQuery();
                            // -1 marks "no open packing note found" for this customer, product,
                            // size and finishing method on the route control.
                            long pnID      = -1;
                            if (rsPNLInsert.next()) {
                                pnID = rsPNLInsert.getLong(1);
                            }
                            PackingNote pn = new PackingNote();
                            //if no packing note exists create it
                            if (pnID == -1 && dpID > 0 && plantDeptID > 0) {
                                
                                pn.setProductionDate(new Date(System.currentTimeMillis()));
                                pn.setDeliveryDate(rc.getDrivingDate());
                                pn.setEndDateForUse(rc.getDrivingDate());
                                // New automatic replacement notes start with status "10".
                                pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale())));
                                pn.setDistributionPoint(new DistributionPoint(dpID));
                                pn.setDeliveryPoint(new DeliveryPoint(delPointID));
                                pn.setPlantDepartment(new PlantDepartment(plantDeptID));
                                pn.setTransportArticle(new TransportArticle(transportArtID));
                                // The sequence number is narrowed to a byte; values above 127 wrap
                                // around.
                                pn.setSequenceNumber((byte)seqNr);
                                pn.setEmployee(null); //employee is null for auto replacement
                                pn.setProcessBU(getSession().getCurrentBusinessUnit());
                                // The invoice business unit comes from the customer activities
                                // outer join, so it reads as 0 when no activity row matched.
                                pn.setInvoiceBU(new BusinessUnit(rsSelectPLPC.getLong(10)));
                                pn.setRoute(rc.getRoute());
                                // Column 10 of the distribution point query is the department
                                // occupancy and column 9 the packing note remark.
                                pn.setOccupancy(rsDP.getShort(10));
                                pn.setDeadline(null);
                                pn.setRemark(rsDP.getString(9));
                                pn.setDeliveryRemark(false);
                                pn.setOrigin(0);
                                pn.setRouteControl(rc);
                                pn.setConsignmentNoteID(-1);
                                pn.setStop(new obvatia.bl.billing.Stop(rsSelectPLPC.getLong(8)));
                                pn.setStopNumber(rsSelectPLPC.getInt(9));
                                pn.setCleanReturn(false);
                                pn.setStraightEvenReturn(false);
                                pn.setOriginalDate(rc.getDrivingDate());
                                // create is expected to assign the id of pn, which the new line
                                // below refers to.
                                create(pn);
                            } else if (pnID >= 0) {
                                pn.setID(pnID);
                            }
                            // The line is built even if neither branch above set an id on pn, for
                            // example when no distribution point was found.
                            PackingNoteLine pnl = new PackingNoteLine();
                            pnl.setPackingNote(pn);
                            pnl.setProduct(new Product(plpc.getProduct().getID()));
                            pnl.setSizeDefinition(new SizeDefinition(plpc.getSizeDefinition().getID()));
                            pnl.setFinishingMethod(new FinishingMethod(plpc.getFinishingMethod().getID()));
                            pnl.setOrigin(0);
                            pnl.setStandardAmount(0);
                            pnl.setAutoReplacementQty(mAutoReplQty);
                            // The variation, to-be-delivered and delivered amounts are all set to
                            // the full minimum, while the automatic replacement amount holds only
                            // the shortfall.
                            pnl.setVariationAmount(mMinumumQty); 
                            pnl.setToBeDeliveredAmount(mMinumumQty);
                            pnl.setDeliveredAmount(mMinumumQty);
                            pnl.setDetPlantProductSettings(false); 
                            //de is false if nominal is filled in by hand so when
                            //done in pda and done by auto replacement packing note line is kept,
                            //so no updating of packingnotline when new productlistperdistpoint is defined
                            genericCreate(pnl);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are handled without rethrowing, so rows processed before the failure are not
            // rolled back here.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // All five statements and their last result sets are closed whether or not the loop
            // completed.
            DbUtils.close(rsSelectPLPC, stmtSelectPLPC);
            DbUtils.close(rsRent, stmtRent);
            DbUtils.close(rsPNL, stmtPNL);
            DbUtils.close(rsPNLInsert, stmtPNLInsert);
            DbUtils.close(rsDP, stmtDP);
        }
    }

    /**
     * Verifies, if packing note is finished or not.
     * @param packingNoteId
     * @return true if the packing note is in progress and all its lines are fully delivered
     * @throws ServerArchipelException
     */
    @Override
    public boolean verifyFinishedPacking(long packingNoteId)throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs=null;
        String sqlStatement=null;
        boolean bool=false;

        // Status "20" is the in-progress status the note must have.
        long statusIDInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

        try{
            // Counts the note only when it is in progress, finishedpacking is below 2, and no line
            // has a delivered amount below its to-be-delivered amount; a note with no lines also
            // counts.
            sqlStatement=" select count(p.packingnote_id) \n"+ 
                        "from packingnote p\n"+
                        "where p.packingnote_id= ? \n"+
                        "and p.finishedpacking<2\n"+
                        "and p.status_id= "+statusIDInProgress+"\n"+
                        "and not exists(select pnl.packingnoteline_id from packingnoteline pnl \n"+
                        "              where pnl.packingnote_id=p.packingnote_id and pnl.deliveredamount<pnl.tobedeliveredamount)";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,packingNoteId);
            rs=stmt.executeQuery();
            // A failed query leaves the result false.
            if(rs.next() && rs.getInt(1)!=0)
                bool=true;
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close (rs,stmt);
        }
        return bool;
    }


}
