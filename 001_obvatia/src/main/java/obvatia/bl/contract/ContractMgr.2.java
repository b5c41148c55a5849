package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.ProductListPerCustomerPDHelper;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Transactional service for customer contracts: product groups, standard deliveries and their
 * lines, product lists per customer. Methods marked doCommit commit their own transaction.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {


    private IPDProductGroupPerCustomer pdProductGroupPerCustomer;


    private IPDStandardDelivery pdStandardDelivery;

    private IPDStandardDeliveryLine pdStandardDeliveryLine;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDDeliveryScheme pdDeliveryScheme;

    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDepartment pdDepartment;

    private IPDCustomer pdCustomer;

    private IPDInternetOrder pdInternetOrder;

    private IPDStraightEvenReturn pdStraightEvenReturn;

    private IPDWEBUser pdWEBUser;

    private IPDPLPCBM6 pdPlpcBM6;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    private IPDAutoSoilQuantity pdAutoSoilQuantity;

    @AbsTransactional(doCommit = true)
    public void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
        // A product group still referenced by any PRODUCTLISTPERCUSTOMER line cannot be removed;
        // the count is reported to the caller instead.
        long noOfPLPCRecords = pdProductGroupPerCustomer.checkForActiveLines("PRODUCTLISTPERCUSTOMER", customer_id, productgroup_id);
        if(noOfPLPCRecords > 0) {
            String strWarningT = "\n" + noOfPLPCRecords + " " + getResourceBundle().getString("msgrecord_s_found_in");
            // Throwing before the remove leaves the product group untouched, so a warning never
            // comes with a partial delete.
            throw new WarningException(strWarningT, "");
        }

        pdProductGroupPerCustomer.removeProductGroupPerCustomer(customer_id, productgroup_id);
    }

    public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
        return pdStandardDelivery.getCollection ( customerID, onlyActive );
    }

    public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive,
            boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException {

        // A web user with no departments for this customer is treated as -1, so the query runs as
        // if no web user filter were given, rather than returning nothing.
        if (webUserID != -1 && !pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)) {
            webUserID = -1;
        }

        return pdStandardDelivery.getCollection(customerID, onlyActive, activeDeps, webUserID, fromWeb);
    }

    public List getDetailsAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, SelectionCriteria sc, String visibleColumns) throws ServerArchipelException {

        // No visible columns means there is nothing to select; an empty list is returned without
        // querying. isBlank also covers the isEmpty case.
        if (visibleColumns == null || visibleColumns.isEmpty() || visibleColumns.isBlank()) {
            return Collections.emptyList();
        }

        // The dynamic query runs without the department filter and with no web user (-1) and no
        // web origin (-1).
        return pdStandardDelivery.dynamicGetCollection ( customerID, onlyActive, false, -1,-1, sc, visibleColumns );
    }

    public PersistentObject getStandardDeliveryForConsumptionPoint ( long id, long customerID ) throws ServerArchipelException {
        StandardDelivery standardDelivery = new StandardDelivery();
        standardDelivery.setID( id );
        pdStandardDelivery.loadDetailsForConsumptionPoint( standardDelivery, customerID );
        return standardDelivery;
    }

    @AbsTransactional(doCommit = true)
    public long addStandardDelivery ( StandardDelivery obj ) throws ServerArchipelException {
        long id = pdStandardDelivery.create( obj );


        return id;
    }
    /*this method is used to call the commit method*/
    @AbsTransactional(doCommit = true)
    public void updateStandardDelivery ( StandardDelivery obj, boolean updatePLPDforPlannedData
            , boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty ) throws ServerArchipelException {
        // The header is stored first; the three optional follow-ups below only touch rows keyed by
        // obj.getID() and run in the same committed transaction.
        pdStandardDelivery.store( obj );
        if(updatePLPDforPlannedData) {
            pdProductListPerDistributionPoint.updatePLPDForPlannedData(obj.getID());
        }
        if(updateSDLforRecalcMinStockQty) {
            // Resets RECALCULATEMINSTOCKQTY to "N" on every line of this standard delivery.
            pdStandardDeliveryLine.updateColumn ( "STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID"
                    , obj.getID(), "RECALCULATEMINSTOCKQTY", "N", 12 );
        }

        if(updateSDLforRecalcStdDelQty) {
            // Same reset for RECALCULATESTDDELIVERYQTY on every line of this standard delivery.
            pdStandardDeliveryLine.updateColumn ( "STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID"
                    , obj.getID(), "RECALCULATESTDDELIVERYQTY", "N", 12 );
        }

    }

    @AbsTransactional(doCommit = true)
    public void deleteStandardDelivery ( long id ) throws ServerArchipelException {
        pdStandardDelivery.remove( id );
    }

    public ArrayList getAllSequencesStandardDelivery ( long distributionpoint_id ) throws ServerArchipelException {
        return pdStandardDelivery.getAllSequences( distributionpoint_id );
    }

    public StandardDelivery getStandardDelivery ( long distributionpointID, byte sequence )
    throws ServerArchipelException {
        return pdStandardDelivery.getDeliveryStandard ( distributionpointID, sequence );
    }

    public PersistentObject getStandardDeliveryLine(long id) throws ServerArchipelException {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setID(id);

        pdStandardDeliveryLine.load(standardDeliveryLine);

        // The line load gives only a stub for its standard delivery; the info loads below fill it,
        // then its distribution point, then that point's department, in that order since each
        // reads the previous object.
        pdStandardDelivery.loadInfo(standardDeliveryLine.getStandardDelivery());

        pdDistributionPoint.loadInfo( standardDeliveryLine.getStandardDelivery().getDistributionPoint() );
        pdDepartment
                .loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint().getDepartment());

        // A line can have no delivery scheme; the scheme info load is skipped in that case.
        if(standardDeliveryLine.getDeliveryScheme() != null)
        pdDeliveryScheme.loadInfo(standardDeliveryLine.getDeliveryScheme());

        // Links the line's product list per distribution point to the fully loaded distribution
        // point, so callers navigate to department info through it.
        standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
        return standardDeliveryLine;
    }



    @AbsTransactional(doCommit = true)
    public void addStandardDeliveryLine(StandardDeliveryLine obj, long routeAssistantTransactionID) throws ServerArchipelException {
        contractService.addStandardDeliveryLine(obj, false, routeAssistantTransactionID);

    }

    @AbsTransactional(doCommit = true)
    public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
        return contractService.addStandardDeliveryLineWithAutosoilCheck(sdl, routeAssistantTransactionID, plpcID);
    }


    public void updateSDLStraightEvenReturun(StandardDeliveryLine sdl, long oldDeliverySchemeID) throws ServerArchipelException {
        Date pickUpDate = null;
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        // Computes the next pick-up date from today under the line's current delivery scheme;
        // outstanding straight-even returns are then moved from oldDeliverySchemeID to the new
        // scheme with that date.
        pickUpDate = deliverySchemesProcedures.getNextDeliveryDate(
                new Date(System.currentTimeMillis()), sdl.getDeliveryScheme(), sdl, true, sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), false);


        pdStraightEvenReturn.updateOutstandingStraightEvenReturns ( getSession().getCurrentBusinessUnit().getID()
                , sdl.getProductListPerDistrPoint().getDistributionPoint().getID()
                , sdl.getProductListPerDistrPoint().getProduct().getID()
                , sdl.getProductListPerDistrPoint().getSizeDefinition().getID()
                , sdl.getProductListPerDistrPoint().getFinishingMethod().getID()
                , sdl.getDeliveryScheme().getID()
                , oldDeliverySchemeID
                , pickUpDate);

    }

    public void updateSDLInternetOrder(StandardDeliveryLine sdl) throws ServerArchipelException {
        // Only internet orders not yet processed for the line's distribution point are revisited.
        ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint ( sdl.getProductListPerDistrPoint().getDistributionPoint().getID() );

        if (internetOrders != null && !internetOrders.isEmpty()) {
            Iterator<InternetOrder> it = internetOrders.iterator();

            InternetOrder io;
            InternetOrderLine iol;
            ProductListPerCustomer plpc;
            long languageID = -1;

            while (it.hasNext()) {

                io = it.next();

                // An order is updated only when the line is active and the product list is counted
                // on the order's date.
                if (sdl.isActive(io.getDate()) && sdl.getProductListPerDistrPoint().isCounted ( io.getDate() ) ) {
                    plpc = new ProductListPerCustomer( sdl.getProductListPerCustomerID() );
                    pdProductListPerCustomer.loadInfo ( plpc );

                    // The customer's language is loaded once, on the first matching order;
                    // languageID is not used after that in this method.
                    if (languageID == -1) {
                        pdCustomer.loadInfo( plpc.getCustomer() );
                        languageID = plpc.getCustomer().getLanguage().getID();
                    }


                    pdInternetOrder.load ( io );

                    Iterator<InternetOrderLine> itIOL = io.getInternetOrderLines() != null ? io.getInternetOrderLines().iterator() : null;

                    if ( itIOL != null ) {

                        while ( itIOL.hasNext() ) {
                            iol = itIOL.next();


                            // An order line matches only when product, size definition and
                            // finishing method all equal those of the line's product list per
                            // distribution point.
                            if ( iol.getProduct().getID() == sdl.getProductListPerDistrPoint().getProduct().getID()
                                    && iol.getSizeDefinition().getID() == sdl.getProductListPerDistrPoint().getSizeDefinition().getID()
                                    && iol.getFinishingMethod().getID() == sdl.getProductListPerDistrPoint().getFinishingMethod().getID() ) {

                                if ( iol.getType() == sdl.getProductListPerDistrPoint().getOrderingMethod() ) {

                                    AmountPerDay amount;
                                    Iterator<AmountPerDay> itAmt;

                                    if ( sdl.getAllAmounts() != null ) {
                                        itAmt = sdl.getAllAmounts().iterator();
                                        while ( itAmt.hasNext() ) {
                                            amount = itAmt.next();

                                            // The standard amount is taken from the AmountPerDay
                                            // whose day number equals the order date's weekday. If
                                            // several entries share the day, the last one wins.
                                            if ( amount.getDayNumber() == ABSDateUtils.getABSDayOfWeek ( io.getDate() ) ) {
                                                iol.setStandardDeliveryAmount ( amount.getAmount() );
                                            }

                                        }
                                    }

                                }
                            }

                            // The department is loaded lazily, because returnStdAmount below needs
                            // its ID.
                            if ( sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null ) {
                                pdDistributionPoint.loadDepartmentInfo ( sdl.getProductListPerDistrPoint().getDistributionPoint() );
                            }
                            int stdAmount = 0;

                            // returnStdAmount is only asked for a positive standard amount;
                            // otherwise stdAmount stays 0.
                            if (iol.getStandardDeliveryAmount() != null && iol.getStandardDeliveryAmount ().intValue() > 0) {
                                stdAmount = pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
                            }

                            // Only a zero result overwrites the line's amount; a nonzero result
                            // leaves the amount set above unchanged.
                            if(stdAmount == 0) {
                                iol.setStandardDeliveryAmount(stdAmount);
                            }
                            // A failure storing one order line is swallowed, so the remaining
                            // lines and orders are still processed.
                            try {
                                pdInternetOrder.createOrStoreLine(io.getID(), iol, false);
                            } catch (Exception e) {
                                //just ignore
                            }
                        }
                    }
                }
            }
        }

    }

    public void updateBM6Qty(PLPCBM6 plpcBM6) throws ServerArchipelException {
        // Both BM6 recalculations run only when the BILLINGMETHOD6 module is present and a PLPCBM6
        // record is given; otherwise this method does nothing.
        boolean hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule( ABSModules.BILLINGMETHOD6 );

        if(hasBillingMethod6 && plpcBM6 != null) {

            // Circulation inventory is recalculated before the standard delivery quantity.
            pdProductListPerCustomer.callBM6RecalculateCircInv(plpcBM6);
            pdProductListPerCustomer.callBM6RecalculateStdDeliveryQty(plpcBM6);
        }
    }

    @AbsTransactional(doCommit = true)
    public Timestamp updateStandardDeliveryLine(StandardDeliveryLine sdl, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID,
                                                PLPCBM6 plpcBM6, boolean bm6Recalc) throws ServerArchipelException {

        boolean hasFixedDeliveryAdjustCirc = systemSettingsAndModulesMgr.hasModule( ABSModules.FIXEDDELIVERYADJUSTCIRC );
        boolean hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule( ABSModules.BILLINGMETHOD6 );
        Timestamp tsBm6Record = null;

        // Bit 1 of the change flags marks a changed product list per distribution point. The
        // FIXEDDELIVERYADJUSTCIRC module forces the store even when the flag is clear.
        if ( ( sdl.getChangeFlags() & 1 ) != 0 || hasFixedDeliveryAdjustCirc ) {
            pdProductListPerDistributionPoint.store ( sdl.getProductListPerDistrPoint() );
        }


        // The line is stored before the straight-even returns and internet orders are updated,
        // because those updates read its new scheme and amounts.
        pdStandardDeliveryLine.store( sdl );


        if ( updateStraightEvenReturnRecords ) {
            updateSDLStraightEvenReturun(sdl, oldDeliverySchemeID);
        }

        updateSDLInternetOrder(sdl);

        //BILLINGMETHOD6
        if( hasBillingMethod6 && plpcBM6 != null) {
            PLPCBM6 lplpcBM6 = new PLPCBM6();
            lplpcBM6.setID(plpcBM6.getID());
            // Reloads the stored PLPCBM6 so the incoming variable-quantity flag can be compared
            // with the persisted one.
            pdPlpcBM6.load(lplpcBM6);



            // The BM6 row is rewritten only on a forced recalculation or when the variable
            // delivery quantity flag really changed.
            if ( bm6Recalc || lplpcBM6.isVariableDeliveryQuantity() != plpcBM6.isVariableDeliveryQuantity() ) {

                //we store the new values for VariableDeliveryQuantity
                boolean lVariableDeliveryQty = false;
                // A recalculation always stores the flag as false; otherwise the caller's new
                // value is stored.
                if( !bm6Recalc ) {
                    lVariableDeliveryQty = plpcBM6.isVariableDeliveryQuantity();
                }

                // timestamp truncated to whole seconds
                tsBm6Record = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
                HashMap<String, Object> plpcBM6UpdatableFields = new HashMap<>();
                plpcBM6UpdatableFields.put("VARIABLEDELIVERYQUANTITY", lVariableDeliveryQty);
                plpcBM6UpdatableFields.put("TIMESTAMP", tsBm6Record);
                helperService.updateColumns("PLPCBM6", "PRODUCTLISTPERCUSTOMER_ID", plpcBM6.getID(), plpcBM6UpdatableFields);


                //recalculate the circulation inventory and standard delivery quantity
                if(bm6Recalc) {
                    // Recalculation uses the reloaded record, not the caller's copy.
                    updateBM6Qty(lplpcBM6);
                }

            }
        }

        // null means the BM6 row was not touched.
        return tsBm6Record;
    }

    @AbsTransactional(doCommit = true)
    public void deleteStandardDeliveryLine(long id) throws ServerArchipelException {
        StandardDeliveryLine sdl = new StandardDeliveryLine( id );

        // The line is loaded before removal because its product list per distribution point, dates
        // and keys are needed after the delete.
        pdStandardDeliveryLine.load ( sdl );

        int autoSoilsystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL");
        // The customer product list for autosoil is looked up only when the AUTOSOIL setting is
        // positive, and before the line is removed. Otherwise null is passed on.
        ProductListPerCustomer plpcForAutosoilUpdate = autoSoilsystemSetting > 0 ? pdStandardDeliveryLine.getPLPCForAutosoilUpdate (  sdl.getProductListPerDistrPoint().getID() ) : null;

        pdStandardDeliveryLine.remove ( sdl.getID() );

        // Runs even when the product list is null; handling of null is left to updateAutosoil.
        pdAutoSoilQuantity.updateAutosoil(
                plpcForAutosoilUpdate );


        // The product list per distribution point is removed only once no other standard delivery
        // line depends on it.
        if(pdProductListPerDistributionPoint.getNoOfDependentSDL(sdl.getProductListPerDistrPoint().getID()) == 0) {
            pdProductListPerDistributionPoint.remove ( sdl.getProductListPerDistrPoint().getID() );
        }


        // When the line's inactive date is today or later, unprocessed internet orders for its
        // distribution point, product, size and finishing method are deleted.
        if ( ABSDateUtils.compareSQLDates(sdl.getDateInactive(), new java.sql.Date(System.currentTimeMillis())) >= 0 ) {
            pdInternetOrder.deleteNotProcessedForDistrPoint ( sdl.getProductListPerDistrPoint().getDistributionPoint().getID()
                                                                , sdl.getProductListPerDistrPoint().getProduct().getID()
                                                                , sdl.getProductListPerDistrPoint().getSizeDefinition().getID()
                                                                , sdl.getProductListPerDistrPoint().getFinishingMethod().getID() );
        }

    }

    public ArrayList getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException {
        DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
        sdlLoadDTO.setId(plpcID);
        sdlLoadDTO.setLine(true);
        sdlLoadDTO.setLoadAditional(true);
        return pdStandardDeliveryLine.loadAll(sdlLoadDTO);
    }

    public ArrayList getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException {
        DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
        sdlLoadDTO.setId(plpcID);
        sdlLoadDTO.setLine(true);
        sdlLoadDTO.setDate(null);
        sdlLoadDTO.setWebUserLanguageID(-1);
        sdlLoadDTO.setCustID(customerID);
        sdlLoadDTO.setLoadAditional(true);
        sdlLoadDTO.setEndPLPC(true);
        return pdStandardDeliveryLine.loadAll(sdlLoadDTO);

    }

    public ArrayList getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException {
        DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
        sdlLoadDTO.setId(sdID);
        sdlLoadDTO.setLoadAditional(true);
        return pdStandardDeliveryLine.loadAll(sdlLoadDTO);
    }

    @AbsTransactional(doCommit = true)
    public void saveAllStandardDeliveryLines ( List<StandardDeliveryLine> lines ) throws ServerArchipelException {
        // Null or empty input is a no-op.
        if ( lines == null || lines.isEmpty() ) {
            return;
        }

        // All lines are stored under the first line's standard delivery ID; callers must pass
        // lines of a single standard delivery.
        StandardDeliveryLine sdl = lines.get( 0 );

        pdStandardDeliveryLine.storeAll( sdl.getStandardDelivery().getID(), lines);
    }

    public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException {
        return pdStandardDelivery.loadInfoBDE(sdl);
    }

    public ArrayList<Product> getAllActiveProductsPerCustomer(long customerID, WebLanguagesDTO languages, boolean budgetRelevant) throws ServerArchipelException {
        return pdProductListPerCustomer.getAllProductsPerCustomer(customerID, languages,true, budgetRelevant);
    }

    public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
        return pdProductListPerCustomer.existsConvertedPlpc( plpcId );
    }

    public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar
            , long distributionPointID, boolean excludeConvertedPlpc, long fmID, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
            // The contract sizes are resolved for today's date.
            return contractService.getAllProductContractSizes (customerID, productID, takeSizesFromProductWhenSizeStar
                , distributionPointID, excludeConvertedPlpc, fmID, ABSDateUtils.fromDateToLong(new Date (System.currentTimeMillis())),
                productSizesMap);
    }

    public ArrayList getAllProductContractSizesFast(long customerID, long productID) throws ServerArchipelException {
        return contractService.getAllProductContractSizesFast (customerID, productID);
    }

    public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar
            , long distributionPointID, boolean excludeConvertedPlpc, long fmID, long deliveryDate) throws ServerArchipelException {
            // Same as above, but for the given delivery date and with no product size map.
            return contractService.getAllProductContractSizes ( customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID
                                                                , excludeConvertedPlpc, fmID, deliveryDate, null );
    }


    public ArrayList getProdContractSizeDefInPriceListPerCustomer ( long customerID, long productID
                    , long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
        return pdProductListPerCustomer.getProdContractSizesInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
    }

    public ArrayList getDetailsAllResidentialProductListsPerCustomer(SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.dynamicGetCollection(sc);
    }

    @Override
    public ArrayList getAllProductListsPerCustomer(SelectionCriteria sc, String visibleColumns) throws ServerArchipelException {
        return Main.getBean( ProductListPerCustomerPDHelper.class ).dynamicGetCollection( sc, visibleColumns );
    }


}
