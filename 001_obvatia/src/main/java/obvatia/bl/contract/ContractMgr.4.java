package obvatia.bl.contract;
import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.IPOChild;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr{

    		private IPDStandardDelivery  pdStandardDelivery;
    		private IPDStandardDeliveryLine  pdStandardDeliveryLine;
    		private IPDProductListPerCustomer  pdProductListPerCustomer;
    		private IPDRentalQuantityAdjustment  pdRentalQuantityAdjustment;
    		private IPDProductListPerDistributionPoint  pdProductListPerDistributionPoint;
    		private IPDDistributionPoint  pdDistributionPoint;    	
    		private IPDDepartment pdDepartment;
    		private IPDCustomer pdCustomer;
    		private IPDGeneralPriceList pdGeneralPriceList;
    		private IPDStockCountSchedule pdStockCountSchedule;
    		private IPDSeason pdSeason;
    		private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    		
   
    		
    		
    		/**
    		 * Copy the standard delivery lines that are active today from one consumption point
    		 * to another. Lines whose product, size and finishing method already exist at the
    		 * destination are skipped. Delivery amounts, norm stock levels, rental quantities and
    		 * temporary stops are copied according to the parameter settings.
    		 * 
    		 * @param pl a progress listener
    		 * @param fromConsumptionPointID from consumption point
    		 * @param toConsumptionPointID destination consumption point
    		 * @param copyDeliveryStandards whether the delivery amounts must be copied
    		 * @param copyNormStockLevels whether the norm stock levels must also be copied
    		 * @param copyRentalQuantities whether the rental quantities must also be copied
    		 * @param copyTemporaryStops whether the temporary delivery stops must also be copied
    		 *     
    		 */
    		@Override
			@AbsTransactional(doCommit=true)
    		public void copyProductListPerDistributionPoint(CallbackObject pl, long fromConsumptionPointID,  long toConsumptionPointID, boolean copyDeliveryStandards, boolean copyNormStockLevels, boolean copyRentalQuantities,
					boolean copyTemporaryStops) throws ServerArchipelException {
    			
    			ProxyCallbackProgressListener proxyPL = null;
    			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "Consumption Point Logistics", "Copy consumption point logistics", getSession());
    			proxyPL.startProcess();
    			
    			try{    	    			
	    			DistributionPoint fromDip = new DistributionPoint(fromConsumptionPointID);
	    			DistributionPoint toDip = new DistributionPoint(toConsumptionPointID);
	    			pdDistributionPoint.loadInfo(fromDip);
	    			pdDistributionPoint.loadInfo(toDip);
	    			pdDepartment.loadInfo(fromDip.getDepartment());
	    			pdDepartment.loadInfo(toDip.getDepartment());
    			
	    			// Within one department the delivery days match, so the amounts are copied
	    			// unfiltered.
	    			boolean sameDepartment = (fromDip.getDepartment().getID() == toDip.getDepartment().getID());

	    			
	    			pdCustomer.loadInfo(fromDip.getDepartment().getCustomer());
	    			Customer customer = fromDip.getDepartment().getCustomer();
	    			// A standard quantity definition of 2 means usage standards; then the delivery
	    			// amounts are copied for every day even between departments.
	    			boolean usageStandards = customer.getStandardQtyDefinition() == 2;
	    					
	    			// Both standard deliveries are fetched with type 1; the destination must have
	    			// one, since its ID is used before the empty-list check.
	    			StandardDelivery fromSD = pdStandardDelivery.getDeliveryStandard(fromDip.getID(), (byte) 1);
	    			StandardDelivery toSD = pdStandardDelivery.getDeliveryStandard(toDip.getID(), (byte) 1);
	    			Date today = new Date(System.currentTimeMillis());
	    			ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.loadAll(fromSD.getID());
	    			// Lines are copied in source count sequence order, so the destination keeps
	    			// the same relative order.
	    			contractService.sortbyPlpdCountSequence(standardDeliveryLines); 
	    			ArrayList<StandardDeliveryLine> standardDeliveryLinesTo = pdStandardDeliveryLine.loadAll(toSD.getID());
	    			
	    			// Returning here still runs the finally block, so the progress process is
	    			// ended.
	    			if (standardDeliveryLines == null || standardDeliveryLines.isEmpty()){
	    				proxyPL.setMessage("No lines found !");
	    				return ;
	    			}
	    			proxyPL.setNoOfUnitsBar(standardDeliveryLines.size());	    			
	    			Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();	    			
	    		
	    			while (it.hasNext()){
	    				proxyPL.incrementBar();
	    				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
	    				// The source product list ID is kept before the line is moved, because the
	    				// rental adjustments to copy are loaded by the source ID after the product
	    				// list has been re-created at the destination.
	    				ProductListPerDistributionPoint oldPLPDP = sdl.getProductListPerDistrPoint();
	    				long oldPLPDP_ID = oldPLPDP.getID();
	    				
	    				// Only lines active today are copied; both bounds are inclusive, so a line
	    				// that starts or ends today is copied.
	    				if (ABSDateUtils.compareSQLDates(sdl.getDateActive(), today) <= 0 && ABSDateUtils.compareSQLDates(sdl.getDateInactive(), today) >= 0){
	    					
	    					Iterator<StandardDeliveryLine> itx = standardDeliveryLinesTo.iterator();
	    					boolean isFound = false;
	    					// Duplicates are matched against the destination lines loaded before
	    					// the loop, so two source lines with the same product, size and
	    					// finishing method are both copied; the unique constraint on the
	    					// product list then redirects the second one.
	    					while (itx.hasNext()){
		    					StandardDeliveryLine sdlTo = (StandardDeliveryLine) itx.next();
		    					
	    						long productID1 = sdl.getProductListPerDistrPoint().getProduct().getID();
	    						long productID2 = sdlTo.getProductListPerDistrPoint().getProduct().getID();
	    						long sizeID1 = sdl.getProductListPerDistrPoint().getSizeDefinition().getID();
	    						long sizeID2 = sdlTo.getProductListPerDistrPoint().getSizeDefinition().getID();
	    						long fmID1 = sdl.getProductListPerDistrPoint().getFinishingMethod().getID();
	    						long fmID2 = sdlTo.getProductListPerDistrPoint().getFinishingMethod().getID();
	    						if (productID1 == productID2 )
	    							if (sizeID1 == sizeID2 )
	    	    						if (fmID1 == fmID2 ){    			
	    	    							isFound = true;
	    	    							proxyPL.setMessage(getResourceBundle().getString("msgNotCopiedDuplicateFound") + " "+sdl.getProductListPerDistrPoint().getProduct().getCode()+" / "+sdl.getProductListPerDistrPoint().getSizeDefinition().getCode()+" / "+sdl.getProductListPerDistrPoint().getFinishingMethod().getCode()+ ".");
	    	    							break;
	    	    						}
    	    						    						
    						}
    						if (!isFound){
	    	    				try{
		    						// The loaded source line object is reused and re-pointed at
		    						// the destination, so from here on it no longer describes the
		    						// source line.
		    						sdl.setStandardDelivery(toSD);
		    						// The copy starts today; the inactive date is kept from the
		    						// source line.
		    						sdl.setDateActive(today);
		    						
		    						// the delivery amounts are dropped when the delivery standards are not to be copied
		    						if (! copyDeliveryStandards){
		    							sdl.setAllAmounts(null);
		    						}
		    						else if (! (sameDepartment ||  usageStandards) ){
		    							// different departments without usage standards: keep only the amounts for days the destination department is delivered on
		    							List<AmountPerDay> amounts = sdl.getAllAmounts();
		    							if (amounts != null){
			    							List<AmountPerDay> newAmounts = new ArrayList<AmountPerDay>();
			    							Iterator<AmountPerDay> it1 = amounts.iterator();
			    							
			    							while (it1.hasNext()){			    									
			    									AmountPerDay am = (AmountPerDay)it1.next();								    									
			    									if (toDip.getDepartment().isDeliveredOn(am.getDayNumber()))
			    										newAmounts.add(am);
			    							}
			    							sdl.setAllAmounts(newAmounts);
		    							}
		    						}
		    										    									
		    						// The product list is moved to the destination before create,
		    						// so create inserts a new row for the destination and the
		    						// per-year statistics below start from zero.
		    						sdl.getProductListPerDistrPoint().setDistributionPoint(toDip);
		    						sdl.getProductListPerDistrPoint().setDelQtyPrevYear(0);
		    						sdl.getProductListPerDistrPoint().setPrevYear(0);
		    						sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(0);
		    						// The new count sequence is read per line, so each copied line
		    						// lands after the lines created earlier in this loop; e.g. a
		    						// max of 7 gives 8, then 9 for the next line.
		    						sdl.getProductListPerDistrPoint().setCountSequence((short) (pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(toDip.getID()) + 1));
	    							if (! copyNormStockLevels) {
	    								sdl.getProductListPerDistrPoint().setAllAmounts(null); // do not copy the norm stock amounts
	    							}
									boolean skipRentalQuantitiesCopy = false;
									// A unique constraint here means the destination already holds
									// this product list; the line is then attached to the existing
									// one instead of failing.
									try {
										sdl.getProductListPerDistrPoint().setID(pdProductListPerDistributionPoint
										.create(sdl.getProductListPerDistrPoint()));
									} catch (UniqueConstrainedException ex) {
										// the product list line already exists at the destination: use that one
		    							sdl.setProductListPerDistrPoint(
		    									new ProductListPerDistributionPoint(pdProductListPerDistributionPoint
					    										.getPLPDPID(toDip.getID(),
												    					sdl.getProductListPerDistrPoint().getProduct().getID(),  
												    					sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),  
												    					sdl.getProductListPerDistrPoint().getFinishingMethod().getID()
												    					)));	
		   								// Rental quantities are not added to an existing
		   								// destination product list, which would count them twice.
		   								skipRentalQuantitiesCopy = true; // no new rental quantities to copy
									}

		    						if (copyRentalQuantities && ! skipRentalQuantitiesCopy) {
										List<RentalQuantityAdjustment> rentalQuantities = pdRentalQuantityAdjustment.loadAll(oldPLPDP_ID);
										if (rentalQuantities != null && ! rentalQuantities.isEmpty()) {										

											// insert one rental quantity adjustment with the sum of all source adjustments
											RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
											rqa.setProductListPerDistributionPoint(sdl.getProductListPerDistrPoint());
											rqa.setAdjustmentDate(new java.sql.Date(System.currentTimeMillis()));
											rqa.setRemark(getResourceBundle().getString("msgCopyfrom_another"));
											
											int amount = 0;										
											for (RentalQuantityAdjustment r: rentalQuantities){
												// The reason code of the first adjustment with a
												// non-null code is kept.
												if (rqa.getReasonCode() == null) // keep the first reason code
													rqa.setReasonCode(r.getReasonCode());
												amount += r.getQuantity();
	    									}	  
											rqa.setQuantity(amount);
											pdRentalQuantityAdjustment.create(rqa);	
											// Runs only after the adjustment is stored, so the
											// update sees the new rental quantity.
											productService.updateAutosoilForPLPC (rqa.getProductListPerDistributionPoint().getID());
		   								}	
		    						}		    									
	    							if (copyTemporaryStops) {
	    								// insert temporary delivery stops 
	    								List temporaryDeliveryStops = sdl.getTemporaryDeliveryStops();
	    								ArrayList tempDeliveryStops = new ArrayList();
	    								if (temporaryDeliveryStops != null){
	    									Iterator it2 = temporaryDeliveryStops.iterator();
	    									while (it2.hasNext()) {
	    										IPOChild tds = (IPOChild )it2.next();
	    										// Each stop is flagged for insert so that creating
	    										// the line stores it as a new record for the
	    										// destination line.
	    										tds.setDbFlag('I'); // mark record / object for insert
	    										tempDeliveryStops.add(tds);
	    									}
	    								}
	    								sdl.setTemporaryDeliveryStops(tempDeliveryStops);	

	    							}
		    						pdStandardDeliveryLine.create(sdl);
		    						
		    						proxyPL.setMessage("Create Product "+ oldPLPDP.getProduct().getCode());

	    	    				} catch (Exception ex) {
		    						proxyPL.setMessage("Fail to add Product "+ oldPLPDP.getProduct().getCode() + " " + ex.getMessage());
		    						ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
	    	    				}
    						}
	    					
	    				}
	    			}
	    			
    			} catch (ServerArchipelException|ProcessCancelledException ex) {
    				proxyPL.setMessage(ex.getMessage());
    				ExceptionHandlerServer.handle(ex);
    			} finally {
    				proxyPL.endProcess(this.getSession());
    			}
    			
    	}    		
    	
    		/**
    		 * Transfer product lists from a customer to a distribution point. The number of product lists to copy can be controlled
    		 * by the IncludeDEEProducts flag. The delivery scheme is retrieved from the customer and attached to the delivered products  
    		 * 
    		 * @param pl  a progress listener
    		 * @param destinationConsumptionPointID  consumption point where the lines must be added
    		 * @param customerID customer from where the product list must be checked out
    		 * @param includeDEEProducts whether delayed even exchange products must be included 
    		 */
    		@Override
			@AbsTransactional(doCommit=true)
    		public void copyFromProductListPerCustomer(CallbackObject pl, long destinationConsumptionPointID,  
    													long customerID, 
    													boolean includeDEEProducts) throws ServerArchipelException {
    			ProxyCallbackProgressListener proxyPL = null;    
    			// Set before each step so a ServerArchipelException reports which step failed.
    			String errorMessage = "";
    			String msgProd ="";
    			String msgOK = "OK";
    			String msgNotOK = "Not OK";
    			boolean createrecord= false;
    			int noCopiedProducts =0;
				try {
	    			proxyPL = new ProxyCallbackProgressListener(pl);
	    			proxyPL.startProcess();
	    			
	    			// Get departmentID of distributionPoint
	    			errorMessage =getResourceBundle().getString("msgFailed_to_find_source");
	    			long toDepartmentID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID" ,"DEPARTMENT_ID", destinationConsumptionPointID);
	    			
	    			// Get all departments with a stock count schedule for the customer
	    			errorMessage =getResourceBundle().getString("msgFailed_to_find5");
	    			ArrayList<Department> stockCountScheduleDep = pdStockCountSchedule.getAllDeptForCustomer(customerID);
					boolean isDepartmentStockSchedule = false;
					// Relies on Department equality by ID to find the destination department among
					// those with a stock count schedule.
					if (stockCountScheduleDep.contains(new Department(toDepartmentID))){
						isDepartmentStockSchedule= true;
	    			}
					
					errorMessage =getResourceBundle().getString("msgFailed_to_find6");
					ArrayList<ProductListPerCustomer> products = pdProductListPerCustomer.getCollection(null, customerID, true, false,false,false);
    			
					// An empty product list is an unchecked exception: it is not caught below, so
					// it leaves the method after the finally block reports the count.
					if (products == null || products.isEmpty()) throw new RuntimeException(getResourceBundle().getString("msgNoPLPCFound"));
					
					// order product list by product codes
					products = contractService.sortByProductCodes(products);
			    	
					ArrayList<CustomerDeliverySchemePerWeek> delSchemes = pdCustomerDeliveryScheme.loadAllInfo(customerID);
					CustomerDeliverySchemePerWeek cds = null;
					// Only the first customer delivery scheme is used; with none, lines are
					// created without a scheme.
					if (delSchemes != null && ! delSchemes.isEmpty()  )
						cds = (CustomerDeliverySchemePerWeek) delSchemes.get(0);
					else proxyPL.setMessage(getResourceBundle().getString("msgNoDelScheme"));
					
					errorMessage =getResourceBundle().getString("msgFailed_to_find7");
					long toCPStdDelivID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(destinationConsumptionPointID) ;

					proxyPL.setNoOfUnitsBar(products.size());	    			
	    			
					// header line for the per-product messages
					String msg = ABSStringUtils.rightPad(getResourceBundle().getString("msgProductCode"), 12, ' ')+" "
								+ABSStringUtils.rightPad(getResourceBundle().getString("msgSizeCode"), 9, ' ')+" "
								+ABSStringUtils.rightPad(getResourceBundle().getString("msgFinMethod"), 10, ' ')+" "
								+ABSStringUtils.rightPad(getResourceBundle().getString("msgCopy"), 9, ' ')+" "
								+ABSStringUtils.rightPad(getResourceBundle().getString("msgRemark"), 10, ' ')+" ";
					proxyPL.setMessage(msg);
					proxyPL.setMessage(ABSStringUtils.rightPad("", 75, '-') );

	    			
	    			for (ProductListPerCustomer plpc : products) {
	    				
   						proxyPL.incrementBar();
	    				
   						msgProd =ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ')+" "
								+ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ')+" "
								+ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ')+" ";
   			
   			
	    				// exclude sizeCde '*'
	    				if ("*".equals(plpc.getSizeDefinition().getCode())) {
	    					msg = msgProd; // back to product
	    					msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')+" "
	    						+ABSStringUtils.rightPad(getResourceBundle().getString("msgSize*"), 10, ' ');
	    	    			proxyPL.setMessage(msg);
		    				continue; // next product to process 
	    				}
	    				
	    				try {
		    				ProductListPerDistributionPoint newPlpd = new ProductListPerDistributionPoint();
		    				newPlpd.setDistributionPoint(new DistributionPoint(destinationConsumptionPointID));
		    				newPlpd.setCountSequence((short) (pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(destinationConsumptionPointID) + 1));
		    				newPlpd.setProduct(plpc.getProduct());
		    				newPlpd.setSizeDefinition(plpc.getSizeDefinition());
		    				newPlpd.setFinishingMethod(plpc.getFinishingMethod());
		    				// Ordering method 1 when the destination department has a stock count
		    				// schedule, otherwise 2.
		    				newPlpd.setOrderingMethod((byte) (isDepartmentStockSchedule ? 1 : 2));
		    				newPlpd.setHolydayUsageFactor(100);
		    				newPlpd.setDelQtyPrevYear(0);
		    				newPlpd.setPrevYear(0);
		    				newPlpd.setPlannedDelQtyCurrentYear(0);
		    				
		    				errorMessage =getResourceBundle().getString("msgFailed_to_create");
		    				// Delayed even exchange products are skipped here unless included, so
		    				// the later checks on that flag only ever see included products.
		    				if (! includeDEEProducts && plpc.getDelayedEvenExchange() != 0){
		    					msg = msgProd; // back to product
		    					msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')+" "
		    						+ABSStringUtils.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' ');
		    					proxyPL.setMessage(msg);
		    					continue; // next product to process
		    				}
				    			long plpdID = pdProductListPerDistributionPoint.getPLPDPID(destinationConsumptionPointID, 
				    																		   newPlpd.getProduct().getID(), 
			    																			   newPlpd.getSizeDefinition().getID(), 
			    																			   newPlpd.getFinishingMethod().getID()
			    																			   );
				    			// A positive ID means the destination already has this product
				    			// list; it is reused and only the delivery lines are added.
				    			if (plpdID <= 0) {
				    				newPlpd.setID(pdProductListPerDistributionPoint.create(newPlpd));
				    				createrecord=true;
				    			}
				    			else {
				    				// Resets msg to this product so the header or an earlier
				    				// product's text is not carried into the remark.
				    				msg = msgProd;
				    				newPlpd.setID(plpdID);
				    			}
			    				
			    				// A seasonal product gets one delivery line per season of its
			    				// season type; otherwise a single line without a season.
			    				if (plpc.getSeasonType() != null){
			    					java.util.List<Season> seasons = pdSeason.loadAll(plpc.getSeasonType().getID());
			    					if (seasons != null){
			    						StringBuilder sb = new StringBuilder(msg);
				    					for (Season season: seasons){
							    			StandardDeliveryLine sdh = new StandardDeliveryLine();
							    			sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
							    			sdh.setProductListPerDistrPoint(newPlpd);
							    			sdh.setDateActive(new java.sql.Date(System.currentTimeMillis()));
							    			sdh.setDateInactive(plpc.getDateInactive());
							    			sdh.setProductListPerCustomerID(plpc.getID());	
							    			sdh.setSeason(season);			    							
							    			if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0){
							    				sdh.setDeliveryScheme(cds);
							    			}			    			
				    					
						    				errorMessage =getResourceBundle().getString("msgFailed_to_create4");
						    				if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0 || sdh.getDeliveryScheme() != null) {	
							    				// Check if a delivery line for this product list line already exists for this consumption point
										    	boolean sdlExists = pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(newPlpd.getID());
										    	if (sdlExists) {
										    		sb.append(ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " " + ABSStringUtils.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' '));
											    	proxyPL.setMessage(String.valueOf(sb));
											    	continue; // next season
										    	}
						    					pdStandardDeliveryLine.create(sdh);
						    					createrecord=true;
						    				} else {
						    					sb = new StringBuilder(msgProd);
						    					sb.append(ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " " + ABSStringUtils.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' '));
						    					proxyPL.setMessage(String.valueOf(sb));
				    							createrecord=false;
				    							// A missing fixed delivery ends the season loop and
				    							// clears createrecord, so the product is not counted
				    							// even if its product list was just created.
				    							break;
						    				}
			    					
				    					} // next season
							    		// Carries the season remarks into msg.
							    		msg = String.valueOf(sb);
			    						}
			    					} 
			    					else{
						    			StandardDeliveryLine sdh = new StandardDeliveryLine();
						    			sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
										sdh.setProductListPerDistrPoint(newPlpd);
										sdh.setDateActive(new java.sql.Date(System.currentTimeMillis()));
						    			sdh.setDateInactive(plpc.getDateInactive());
						    			sdh.setProductListPerCustomerID(plpc.getID());
		
						    			if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0){
						    				sdh.setDeliveryScheme(cds);
						    			}
		
				    					errorMessage =getResourceBundle().getString("msgFailed_to_create4");
				    					if (! includeDEEProducts && plpc.getDelayedEvenExchange() != 0 && sdh.getDeliveryScheme() == null) {
				    						msg = msgProd; // back for the product
				    						msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')+" "
				    							+ABSStringUtils.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' ');
				    						proxyPL.setMessage(msg);
				    						createrecord=false;
				    						
		    							} else {
		    								// Check if a delivery line for this product list line already exists for this consumption point
									    	boolean sdlExists = pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(newPlpd.getID());
									    	if (sdlExists) {
									    		msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " " + ABSStringUtils.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' ');
										    	proxyPL.setMessage(String.valueOf(msg));
										    	// The product is skipped without the OK message or
										    	// count even when its product list was just created,
										    	// and createrecord stays true into the next product.
										    	continue; // next product
									    	}
		    								pdStandardDeliveryLine.create(sdh);
		    								createrecord=true;
		    							}
			    					}
	    				
	    				
		    				// The count goes up once per product, not per created delivery line.
		    				if (createrecord){
			    				proxyPL.setMessage(msgProd +" "+ ABSStringUtils.rightPad(msgOK, 9, ' '));
			    				createrecord=false;
			    				noCopiedProducts++;
		    				}	
	    				} catch (Exception ex) {
		    				proxyPL.setMessage(getResourceBundle().getString("msgFailProduct") + plpc.getProduct().getCode() + " " + ex.getMessage()); 
		    				ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
	    				}
	    				
    				} // next product

				} catch (ServerArchipelException ex) {
    				proxyPL.setMessage(errorMessage);
    			} finally {
    				// The total is reported even when the process ends with an error.
    				proxyPL.setMessage(getResourceBundle().getString("msgTotalProductsCopied")+ " " + noCopiedProducts);
    				proxyPL.endProcess(this.getSession());			
    			}
    			
			}
    			
    			
    		
    		/* (non-Javadoc)
    		 * @see obvatia.bl.contract.IContractMgr#getPLPCFinishingMethod(long, long, long)
    		 */
    		public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException {
    			return pdProductListPerCustomer.getPLPCFinishingMethod(customerID, productID, sizeID);
    		}

    		/* (non-Javadoc)
    		 * @see obvatia.bl.contract.IContractMgr#getFinishingMethodForProductSizeFM(long, long, long, long)
    		 */
			public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException{
    			return pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, productID, sizeID, finishingMethodID);

			}
		
			/**
			 * Return the general price lists for the grid
			 * @param visibleColumn columns
			 * @param sc selection criteria
			 * @return the general price lists
			 * @throws ServerArchipelException
			 */
			public ArrayList getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc) throws ServerArchipelException {
				

				return pdGeneralPriceList.getCollectionForGrid(visibleColumn, sc);
			}



			
			
}
