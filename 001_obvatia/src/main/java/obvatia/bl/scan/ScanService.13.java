package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDActiveStockDelivery;
import obvatia.dal.scan.IPDActiveStockDeliveryDetail;
import obvatia.dal.scan.IPDNonUniqueItemMBYO;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemMBYO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService
{
    // Dal Facades
    private IPDUniqueItem pdUniqueItem;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDCustomer pdCustomer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProduct pdProduct;
    private IPDDepartment pdDepartment;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDPackingNote pdPackingNote;
    private IPDActiveStockDelivery pdActiveStockDelivery;
    private IPDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;
    private IPDRouteControl pdRouteControl;
    private IPDRouteStop pdRouteStop;
    private IPDTransportArticle pdTransportArticle;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	private IPDUniqueItemMBYO pdUniqueItemMBYO;
	private IPDNonUniqueItemMBYO pdNonUniqueItemMBYO;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void updateMbyoChargeAfterDate(long workOrderID,WorkOrderLine workOrderLine) throws ServerArchipelException
    {
        // Charge-after dates are only updated when the merchandise buyout charge module is active.
        if(systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE))
        {
            pdUniqueItemMBYO.updateChargeAfterDate(workOrderID);
            pdNonUniqueItemMBYO.updateChargeAfterDate(workOrderLine.getID());
        }
    }

    /**
     * An id code already given is kept; otherwise one is generated per process business unit when
     * both customer and unit are known.
     */
    private String determinePrimaryIDWhenNotFromUniqueStock(String idCode,Customer customer,BusinessUnit processBU) throws ServerArchipelException
    {
        //If idcode already assigned, return it
        if(idCode!=null && !idCode.isEmpty())
            return idCode;
        else	//otherwise
        {
            if(customer!=null && processBU!=null)
            {
            	//Generate the id code for the process BU
            	return generateIdCodeBU(1,processBU.getID(),processBU.getCode());
            }
            else
            {
                return generateIdCode(1);
            }
        }
    }

    /**
     * Rebuilds the active stock deliveries of a driving list from its packing note lines and
     * returns those that still have something to deliver or have quit mats.
     */
    public ArrayList generateActiveStockDelivery(long routeControlID,boolean quitMatsAlso)
    throws ServerArchipelException
    {
        ArrayList all=new ArrayList();

        //step 1: empty the quantities for this driving list
        pdActiveStockDelivery.updateQuantityRequested(routeControlID);

        //step 2: get all packing note lines related to that stock delivery
        if(quitMatsAlso)
        {
            // Must run before the lines are read so that quit mats without a line are included in
            // the loop.
            insertPackingNotesForActiveOutscan(routeControlID);
        }
        ArrayList pnLines=pdPackingNoteLine.getLinesForActiveStockDelivery(routeControlID);		//here each line, even if it has the same product and sizedefinition!
        String[] fieldNames={"ROUTECONTROL_ID","PACKINGNOTELINE_ID","PRODUCT_LINK_ID","SIZEDEFINITION_LINK_ID","FINISHINGMETHOD_ID","DELIVERFROM"};
        if(pnLines!=null)
        {		
            //step 3: loop through all lines and create or update their active stock deliveries
            Iterator it=pnLines.iterator();
            while(it.hasNext())
            {
                PackingNoteLine pnl=(PackingNoteLine)it.next();
                ActiveStockDelivery asd=new ActiveStockDelivery();

                //let's see if we already have an ASDelivery for this pnline
                Object[] values={routeControlID,pnl.getID(),pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getFinishingMethod().getID(),1
                };

                long id=0;
                try
                {
                    // Looks up an existing delivery for the same route control, line, product,
                    // size, finishing method and deliver-from 1; a missing row throws, and the
                    // empty catch leaves id at 0 so a new one is created.
                    id=HelperService.getIDByCode("ACTIVESTOCKDELIVERY","ACTIVESTOCKDELIVERY_ID",6,fieldNames,values);
                }
                catch(ExhaustedResultSetException ers)
                {
                }
                //Customer relation
                ProductListPerCustomer plpc=pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()),pnl.getPackingNote().getCustomer().getID(),pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getFinishingMethod().getID());
                // Falls back to an older product list entry when none is valid today; plpc may
                // still be null.
                if(plpc==null)
                    plpc=pdProductListPerCustomer.getOldProductListPerCustomer(new Date(System.currentTimeMillis()),pnl.getPackingNote().getCustomer().getID(),pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getFinishingMethod().getID());

                if(id>0)
                {
                    asd.setID(id);
                    pdActiveStockDelivery.load(asd);
                    if(quitMatsAlso)
                        asd.setAllQuitMats(pdActiveStockDeliveryDetail.loadAll(asd.getID(),true));
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    asd.setCustomer(pdCustomer.getCustomerMinimalInfo(asd.getCustomer().getID()));
                    if(asd.getRelatedCustomer()!=null)
                        asd.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(asd.getRelatedCustomer().getID()));
                    asd.setStopNumber(pnl.getPackingNote().getStopNumber());

                    // Adds this line's standard and variation amount to the quantity that was
                    // reset to zero at the start.
                    asd.setQuantityRequested(asd.getQuantityRequested()+pnl.getStandardAmount()+pnl.getVariationAmount());		
                    pdActiveStockDelivery.store(asd);
                }
                else
                {
                    asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
                    asd.setRouteControl(new RouteControl(routeControlID));
                    asd.setStopNumber(pnl.getPackingNote().getStopNumber());
                    asd.setPackingNoteLine(pnl);
                    asd.setCustomer(pnl.getPackingNote().getCustomer());
                    Customer customer=pnl.getPackingNote().getCustomer();
                    boolean allowCommonCustomer=false;
                    // Common customer as the related customer is only allowed with these modules
                    // or for this company.
                    allowCommonCustomer=systemSettingsAndModulesMgr.hasModule(ABSModules.BDE)
                            ||systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE)
                            ||CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

                    if(plpc!=null&&plpc.isCustomerRelated())
                    {
                        //determine the related customer from the customer's relation type
                        switch (customer.getCustomerRelated())
                        {
                            case 1:
                                asd.setRelatedCustomer(customer);
                                break;
                            case 2:
                                asd.setRelatedCustomer(customer.getDebtor());
                                break;
                            case 3:
                                asd.setRelatedCustomer(customer.getMasterAccount());
                                break;
                            case 4:
                                if(allowCommonCustomer)
                                    asd.setRelatedCustomer(customer.getCommonCustomer());
                                break;
                            case 5:
                                asd.setRelatedCustomer(customer.getOtherCustomer());
                                break;
                        }
                    }
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    asd.setFinishingMethod(pnl.getFinishingMethod());

                    asd.setDeliverFrom(1);		
                    asd.setQuantityRequested(pnl.getStandardAmount()+pnl.getVariationAmount());						

                    asd.setID(pdActiveStockDelivery.create(asd));		//db
                }
                if(quitMatsAlso)
                {
                    ArrayList quitMats=pdUniqueItem.getQuitMatUniqueItemsForActiveOutscan(routeControlID,pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getPackingNote().getCustomer().getID());
                    if(quitMats!=null)
                    {
                        ArrayList all2=new ArrayList();
                        Iterator it2=quitMats.iterator();
                        while(it2.hasNext())
                        {
                            UniqueItem ui=(UniqueItem)it2.next();
                            ActiveStockDeliveryDetail asdd=new ActiveStockDeliveryDetail();
                            asdd.setActiveStockDelivery(asd);
                            asdd.setUniqueID(ui.getPrimaryID());
                            asdd.setActiveStockLocation(ui.getActiveStockLocation());
                            // Detail info 6 is written for every quit mat detail created here.
                            asdd.setDetailInfo(6);

                            pdActiveStockDeliveryDetail.create(asdd);

                            all2.add(asdd);
                        }
                        asd.setAllQuitMats(all2);
                    }
                }				
                if(asd.getQuantityRequested()-asd.getQuantityDelivered()>0||asd.hasQuitMats())
                {
                    // Relies on ActiveStockDelivery equality, so a delivery already in the list is
                    // replaced by its newer state rather than added twice.
                    int i=all.indexOf(asd);
                    //replace an equal entry that is already in the list
                    if(i>=0)
                    {
                        all.remove(i);
                    }
                    all.add(asd);
                }

                String matStorageModuleValue = systemSettingsAndModulesMgr.getModuleValue(ABSModules.MATSTORAGE);
                // Deliver-from 3 entries are only built under this mat storage setting, and only
                // for uniquely coded merchandise pool items that are not customer related with
                // put-up type 1.
                if(matStorageModuleValue.equals(CustomerCode.HUE.getCode()))
                {
                    if(pnl.getProduct().getTypeOfMerchandise()==1&&pnl.getProduct().isUniquePoolItem()		//Only for merchandise unique pool items
                            &&plpc!=null&&plpc.isCodeUniquely()&&!plpc.isCustomerRelated()&&pnl.getPutUpType()==1
                    )
                    {
                        asd=new ActiveStockDelivery();
                        Object[] values2={routeControlID,pnl.getID(),pnl.getProduct().getID(),pnl.getSizeDefinition().getID(),pnl.getFinishingMethod().getID(),3
                        };
                        id=0;
                        try
                        {
                            id=HelperService.getIDByCode("ACTIVESTOCKDELIVERY","ACTIVESTOCKDELIVERY_ID",6,fieldNames,values2);
                        }
                        catch(ExhaustedResultSetException ers)
                        {

                        }

                        if(id>0)
                        {
                            asd.setID(id);
                            pdActiveStockDelivery.load(asd);

                            asd.setProduct(pnl.getProduct());
                            asd.setSizeDefinition(pnl.getSizeDefinition());
                            asd.setCustomer(pdCustomer.getCustomerMinimalInfo(asd.getCustomer().getID()));

                            asd.setStopNumber(pnl.getPackingNote().getStopNumber());

                            asd.setQuantityRequested(asd.getQuantityRequested()+pnl.getStandardAmount()+pnl.getVariationAmount());
                            pdActiveStockDelivery.store(asd);
                        }
                        else
                        {
                            asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
                            asd.setRouteControl(new RouteControl(routeControlID));
                            asd.setStopNumber(pnl.getPackingNote().getStopNumber());
                            asd.setPackingNoteLine(pnl);
                            asd.setCustomer(pnl.getPackingNote().getCustomer());

                            asd.setProduct(pnl.getProduct());
                            asd.setSizeDefinition(pnl.getSizeDefinition());
                            asd.setFinishingMethod(pnl.getFinishingMethod());

                            asd.setDeliverFrom(3);

                            asd.setQuantityRequested(pnl.getStandardAmount()+pnl.getVariationAmount());

                            asd.setID(pdActiveStockDelivery.create(asd));		//db
                        }		
                        // Unlike the deliver-from 1 entry, quit mats are not considered here; only
                        // an open quantity adds the entry.
                        if(asd.getQuantityRequested()-asd.getQuantityDelivered()>0)
                        {
                            int i=all.indexOf(asd);
                            //replace an equal entry that is already in the list
                            if(i>=0)
                            {
                                all.remove(i);
                            }
                            all.add(asd);
                        }
                    }
                }
            }
        }
        // Deliveries whose quantity stayed zero after the reset, such as those whose lines are
        // gone, are removed at the end.
        pdActiveStockDelivery.removeAllZeroQuantities(routeControlID);
        return all;																		
    }

    /**
     * Makes sure every quit mat for the driving list has a packing note and a packing note line,
     * so generateActiveStockDelivery can find them as packing note lines.
     */
    public void insertPackingNotesForActiveOutscan(long routeControlID) throws ServerArchipelException
    {
        ArrayList quitMats=pdUniqueItem.getQuitMatUniqueItemsForActiveOutscan(routeControlID);

        //step 1
        if(quitMats!=null&&!quitMats.isEmpty())
        {
            RouteControl rc=new RouteControl(routeControlID);
            pdRouteControl.loadInfo(rc);
            //step 2: loop through the quits
            Iterator it=quitMats.iterator();
            long prevCustomerID=0;
            long prevProductID=0;
            long prevSizeID=0;
            long prevPNID=0;
            // When the workstation has no plant department, the first department of the current
            // plant is used; it can stay null if the plant has none.
            PlantDepartment pd=getSession().getWorkstation().getPlantDepartment();
            if(pd==null)
            {
                List<PlantDepartment> a=getSession().getCurrentBusinessUnit().getPlant().getAllPlantDepartments();
                if(a!=null&&!a.isEmpty())
                    pd=a.get(0);
            }
            while(it.hasNext())
            {
                ArrayList obj=(ArrayList)it.next();

                UniqueItem ui=(UniqueItem)obj.get(0);			//the unique item
                // Quits arrive grouped by related customer, product and size; only the first item
                // of each new combination can create lines, so the order of the query result
                // matters.
                if(ui.getRelatedCustomer().getID()!=prevCustomerID||ui.getProduct().getID()!=prevProductID||ui.getSizeDefinition().getID()!=prevSizeID)
                {
                    long pnID=((Long)obj.get(1)).longValue();		//PackingNote_ID
                    long pnlID=((Long)obj.get(2)).longValue();		//pnL_ID
                    // A quit that already has a packing note line needs no new one; prev values
                    // are not updated here, so the next item of the same group is checked again.
                    if(pnlID>0)	//only items without a packing note line are processed
                    {
                        continue;
                    }

                    RouteStop rs=pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(ui.getRelatedCustomer().getID(),rc.getRoute().getID(),rc.getDrivingDate());
                    pdRouteStop.load(rs);
                    long dpID=0;
                    if(rs.getDeliveryPoint()!=null)
                        dpID=rs.getDeliveryPoint().getID();
                    DistributionPoint dip=pdDistributionPoint.getFirstDistributionPointOfCustomer(ui.getRelatedCustomer().getID(),false,dpID);				
                    pdDepartment.loadInfo(dip.getDepartment());

                    PackingNote pn=null;
                    PackingNoteLine pnl=null;
                    if(pnlID==0)
                    {
                        // A new packing note is created only for the first group of a new customer
                        // that has none yet; later groups of the same customer reuse prevPNID
                        // below.
                        if(pnID==0&&ui.getRelatedCustomer().getID()!=prevCustomerID)
                        {
                            pn=new PackingNote();
                            pn.setProductionDate(new Date(System.currentTimeMillis()));
                            pn.setDeliveryDate(rc.getDrivingDate());
                            pn.setStatus(new Status(appServerCache.getStatusID("PN","20",getSession().getLocale())));

                            pn.setRemark(dip.getRemarkOnPackingNote());
                            pn.setDistributionPoint(dip);
                            pn.setDeliveryPoint(dip.getDeliveryPoint());
                            pn.setPlantDepartment(pd);
                            pn.setTransportArticle((TransportArticle)pdTransportArticle.getDefaultTransportArticle());
                            pn.setProcessBU(getSession().getCurrentBusinessUnit());
                            pn.setRoute(rc.getRoute());
                            pn.setStop(billingService.getStopForRouteControlAndCustomer(ui.getRelatedCustomer(),rc,rs));
                            pn.setSequenceNumber((byte)1);
                            pn.setOccupancy(dip.getDepartment().getOccupancy());

                            pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(ui.getRelatedCustomer().getID(),ui.getProduct().getID()));
                            pn.setOrigin(2);
                            pn.setRouteControl(rc);
                            pn.setOriginalDate(rc.getDrivingDate());
                            pn.setStopNumber(rs.getStopNumber());	//as derived from the route stop

                            pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(rc.getDrivingDate()));

                            pn.setID(pdPackingNote.create(pn));

                            pnID=pn.getID();
                            prevPNID=pnID;
                        }
                        else
                        {
                            // An existing packing note id from the query takes precedence over the
                            // note created earlier in this loop.
                            if(pnID!=0)
                                pn=new PackingNote(pnID);
                            else
                                if(prevPNID!=0)
                                    pn=new PackingNote(prevPNID);
                            if(pn!=null)
                                pdPackingNote.loadInfo(pn);
                        }
                        if(pn!=null)
                        {
                            ProductListPerCustomer plpc=null;
                            if(ui.getCustomer()!=null)
                                plpc=pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(ui.getCustomer().getID(),ui.getProduct().getID(),ui.getSizeDefinition().getID());

                            // -1 means the distribution point has no finishing method for this
                            // product and size, so the customer's first finishing method is used
                            // when one exists.
                            long finMethodID=pdProductListPerDistributionPoint.getFirstFinishingMethod(pn.getDistributionPoint().getID(),ui.getProduct().getID(),ui.getSizeDefinition().getID());

                            pnl=new PackingNoteLine();
                            pnl.setPackingNote(pn);
                            pnl.setPackingSequence(ui.getProduct().getPackingSequence());
                            pnl.setProduct(ui.getProduct());

                            pnl.setSizeDefinition(ui.getSizeDefinition());
                            if(finMethodID!=-1)
                                pnl.setFinishingMethod(new FinishingMethod(finMethodID));
                            else
                                if(plpc!=null)
                                    pnl.setFinishingMethod(plpc.getFinishingMethod());
                            if(plpc!=null)
                            {
                                pnl.setCustomDesc(plpc.getCustomDescription());
                                pnl.setCustomCode(plpc.getCustomCode());
                            }
                            pnl.setOrigin(2);
                            pnl.setID(pdPackingNoteLine.create(pnl));

                            pnlID=pnl.getID();
                        }

                    }
                    prevCustomerID=ui.getRelatedCustomer().getID();
                    prevProductID=ui.getProduct().getID();
                    prevSizeID=ui.getSizeDefinition().getID();
                }
            }
        }
    }

    /**
     * Price used for the residual value per wearer report: the contract price on the given date
     * first, then optionally the customer's product list price.
     */
    public double determinePriceForResValueWearerReport(long customerID,Product product,SizeDefinition sizeDefinition,FinishingMethod finishingMethod,long lresValueDate,boolean useGeneralPriceList)
    throws ServerArchipelException
    {
        ProductListPerCustomer plpc=new ProductListPerCustomer();
        // -999 marks "no contract price found"; a real price of -999 would be taken for a missing
        // one and looked up again.
        double price=-999;
        try
        {
            plpc.setCustomer(new Customer(customerID));
            plpc.setProduct(product);
            plpc.setSizeDefinition(sizeDefinition);
            plpc.setFinishingMethod(finishingMethod);
            GenericPrice genPrice=contractService.findPrice(3,plpc,ABSDateUtils.fromLongToDate(lresValueDate));
            price=(genPrice!=null)?genPrice.getPrice():-999;
        }
        catch(Exception e)
        {
            // Any failure in the contract lookup is only logged and treated as "no price", so the
            // fallback below still runs.
            ExceptionHandlerServer.addToLogOnly(new Timestamp(System.currentTimeMillis())+"--getReportParamsForResValuePerWearerReport, linearDepreciation=true--"+e.getMessage());
            price=-999;
        }
        // The general price list is only used when the caller allows it; otherwise a missing price
        // becomes 0.
        if(price==-999)
        {
            if(useGeneralPriceList)
                price=pdProductListPerCustomer.determinePriceForResValueWearerReport(customerID,product,sizeDefinition,finishingMethod,lresValueDate,useGeneralPriceList);
            else
                price=0;
        }
        return price;
    }

	/**
	 * Returns a whole percentage from 0 to 100 of the item's value still remaining on
	 * resValueDate; it never returns a negative value.
	 */
	public long getResidualValueWithLinearDepreciation(UniqueItem ui,Date resValueDate) 
	{
		Date cDate=resValueDate;
		long percentage=0;
		
		// A negative compare result means the full rent end date lies before the valuation date.
		if(ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getEndDateFullRent(),cDate)<0)	
			//full rent period already ended: no residual value left
			percentage=0;
		else
		{
			// Weeks since first issue, counted up to the valuation date and rounded up, so a
			// partial week counts as a whole week (10 days gives 10/7=1.43, rounded up to 2).
			double d1=ABSDateUtils.getNoDaysInBetween(cDate,ui.getUniqueItemFixedInfo().getFirstIssueDate());
			d1=d1/7;
			double issueWeeks=ABSNumberUtils.roundUp(d1);

			// Length of the full rent period in weeks, also rounded up; a period of under one day
			// rounds to 0 and is handled by the zero check below.
			d1=ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getEndDateFullRent(),ui.getUniqueItemFixedInfo().getFirstIssueDate());
			d1=d1/7;
			double rentWeeks=ABSNumberUtils.roundUp(d1);
			//avoid division by zero
			if(rentWeeks!=0)
			{
				// Residual percentage falls linearly over the rent period. Example: rentWeeks 52
				// and issueWeeks 13 give 100-100*(13/52)=75; issueWeeks above rentWeeks would go
				// negative, so it is clamped to 0 below.
				d1=100-100*(issueWeeks/rentWeeks);
				percentage=(long)ABSNumberUtils.round(d1,0);
				if(percentage<0)
					percentage=0;
			}
			else
				percentage=0;
		}
		return percentage;
	}			
}
