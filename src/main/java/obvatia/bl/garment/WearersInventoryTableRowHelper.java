/*
 * Turns wearer inventory records into rows for a table, and builds the small DTO form that those
 * rows are read from. fromViewObjectToModelObject copies a WearerInventory business object into a
 * DTOWearerInventorySmall graph. That graph holds its wearer, employment, delivery points,
 * distribution point, product data, modifications and optional contract purchase order, with
 * descriptions picked in the constructor's language. mapObjectToRow takes such a DTO and emits its
 * ID followed by one cell per getRow column. The column numbers in getRow and LAST_COLUMN must
 * stay in step, because mapObjectToRow requests exactly columns 0 through LAST_COLUMN.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.Language;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOContractPurchaseOrder;
import obvatia.dto.garment.DTOContractPurchaseOrderLine;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ITableRowHelper;
import obvatia.util.TableRowHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Row helper for the wearer inventory table. Its fields are set once in the constructor and only
 * read afterwards, so one instance serves every row for one language.
 */
public class WearersInventoryTableRowHelper extends TableRowHelper implements
        ITableRowHelper,IReplacementCharger {

    /**
     * Highest column index handled by getRow. A row holds LAST_COLUMN + 2 cells, here 72: the ID
     * plus columns 0 to 70. A new column added to getRow is only emitted if this value is raised
     * with it.
     */
    public final static int LAST_COLUMN=70;
    /**
     * Language whose localized descriptions are chosen for product, size, finishing method,
     * special grade, season type and modifications.
     */
    private Language crtLanguage;
    /**
     * Wearer resource bundle for that language; in this class it is used only by the replacement
     * charge column.
     */
    private ABSResourceBundle res;
	
	 public WearersInventoryTableRowHelper(Language language){
	        this.crtLanguage=language;		 
			// The bundle locale is derived from the language code, so the language must not be
			// null here.
			res = ABSResourceBundle.getBundle("Wearer_Res", ABSStringUtils.getLocale(language.getCode()));
	   }
	 
	 /**
	  * Expects a DTOWearerInventorySmall, such as one built by fromViewObjectToModelObject; any
	  * other type fails the cast with a ClassCastException.
	  */
	 public ArrayList mapObjectToRow(Object obj) {
		 DTOWearerInventorySmall wearerinventory=(DTOWearerInventorySmall)obj;
	     // The capacity is exact: one ID cell plus LAST_COLUMN + 1 column cells.
	     ArrayList row = new ArrayList(WearersInventoryTableRowHelper.LAST_COLUMN+2);
	
	    // Cell 0 is the ID, so column k of getRow lands at list index k + 1; for example, column
	    // 70 sits at index 71.
	    row.add(Long.valueOf(wearerinventory.getID()));
	     for(int i=0;i<WearersInventoryTableRowHelper.LAST_COLUMN+1;i++){
	    	 row.add(getRow(wearerinventory,i));	    	 
	     }
	 
	     return row;
	 }

	 /**
	  * Objects that are not a WearerInventory are returned unchanged, so a caller may pass in an
	  * object that is already in its final form.
	  */
	 public Object fromViewObjectToModelObject(Object obj) 
	 {
		 DTOContractPurchaseOrder cpo = null;
		 DTOContractPurchaseOrderLine cpol = null;
		 if (!(obj instanceof WearerInventory)) return obj;
		
		 WearerInventory wi = (WearerInventory) obj;
		 // The wearer employment and its wearer are required, since their IDs are read without
		 // null checks. The purchase order and order line are optional and stay null when absent.
		 DTOWearerInventorySmall dtoWi = new DTOWearerInventorySmall(wi.getID());
		 DTOWearerEmploymentSmall we = new DTOWearerEmploymentSmall(wi.getWearerEmployment().getID());
		 DTOWearer w = new DTOWearer(wi.getWearerEmployment().getWearer().getID());
		if(wi.getContractPurchaseOrder()!=null){
			 cpo = new DTOContractPurchaseOrder(wi.getContractPurchaseOrder().getID());
		}
		if(wi.getContractPurchaseOrderLine()!=null){
			 cpol = new DTOContractPurchaseOrderLine(wi.getContractPurchaseOrderLine().getID());
		}

		//DTOWearerEmploymentSmall
		we.setDTOWearer(w);
		
		dtoWi.setWearerEmployment(we);
		dtoWi.setContractPurchaseOrder(cpo);
		dtoWi.setContractPurchaseOrderLine(cpol);
		
	
		//fill data
		String desc = null;
		w.setNumber(wi.getWearerEmployment().getWearer().getWearerNumber());
		w.setFullName(wi.getWearerEmployment().getWearer().getFullName());
		w.setDateActive(wi.getWearerEmployment().getWearer().getDateActive());
		w.setDateInactive(wi.getWearerEmployment().getWearer().getDateInactive());
		w.setSearchName(wi.getWearerEmployment().getWearer().getSearchName());
		
		we.setSequenceNumber(wi.getWearerEmployment().getSequenceNumber());
		// Each of the three delivery point kinds is optional and left null when missing. getRow
		// columns 42 and 43 later use the first one present, in this same order.
		if(wi.getWearerEmployment().getDeliveryPoint() == null){
			we.setDeliveryPoint(null);
		}else{
			we.setDeliveryPoint(new DTOCode(wi.getWearerEmployment().getDeliveryPoint().getID(), wi.getWearerEmployment().getDeliveryPoint().getCode(),wi.getWearerEmployment().getDeliveryPoint().getDescription()));		
		}
		
		if(wi.getWearerEmployment().getGarmentDispenser() == null){
			we.setGarmentDispenserDeliveryPoint(null);
		}else{		
			// Dispenser and locker delivery points get ID -1 because only their code and
			// description are copied; the direct delivery point keeps its real ID.
			we.setGarmentDispenserDeliveryPoint(new DTOCode(-1l, wi.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getCode(),wi.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getDescription()));
		}
		
		if(wi.getWearerEmployment().getLocker() == null){
			we.setLockerDeliveryPoint(null);
		}else{		
			we.setLockerDeliveryPoint(new DTOCode(-1l, wi.getWearerEmployment().getLocker().getDeliveryPoint().getCode(),wi.getWearerEmployment().getLocker().getDeliveryPoint().getDescription()));
		}
		
		// The distribution point, its department and its cost center are read without null checks,
		// so every WearerInventory converted here needs all three.
		we.setDTODeptPerDistributionPoint(new DTONumber(wi.getWearerEmployment().getDistributionPoint().getDepartment().getID(), wi.getWearerEmployment().getDistributionPoint().getDepartment().getNumber(),wi.getWearerEmployment().getDistributionPoint().getDepartment().getDescription()));
		we.setDistributionPoint(new DTONumber(wi.getWearerEmployment().getDistributionPoint().getID(), wi.getWearerEmployment().getDistributionPoint().getDistributionPointNumber(),wi.getWearerEmployment().getDistributionPoint().getDescription()));
		we.setDistributionPointCostCenter(new DTOCode(wi.getWearerEmployment().getDistributionPoint().getCostCenter().getID(), wi.getWearerEmployment().getDistributionPoint().getCostCenter().getCode(),wi.getWearerEmployment().getDistributionPoint().getCostCenter().getDescription()));
			   
		// A product with no description in the current language keeps its code with a null
		// description; there is no fallback to another language. The same pattern applies to size,
		// finishing method, special grade, season type and modifications.
		desc = (wi.getProduct().getDescription(crtLanguage) != null) ? wi.getProduct().getDescription(crtLanguage).getDescription() : null;
		dtoWi.setProduct(new DTOCode(wi.getProduct().getID(), wi.getProduct().getCode(),desc));
		
		desc = (wi.getSizeDefinition().getDescription(crtLanguage) != null) ? wi.getSizeDefinition().getDescription(crtLanguage).getDescription() : null;
		dtoWi.setSizeDefinition(new DTOCode(wi.getSizeDefinition().getID(), wi.getSizeDefinition().getCode(),desc));
		
		desc = (wi.getFinishingMethod().getDescription(crtLanguage) != null) ? wi.getFinishingMethod().getDescription(crtLanguage).getDescription() : null;
		dtoWi.setFinishingMethod(new DTOCode(wi.getFinishingMethod().getID(), wi.getFinishingMethod().getCode(),desc));
		dtoWi.setCircInventory(wi.getCircInventory());
		dtoWi.setChangesPerWeek(wi.getChangesPerWeek());
		dtoWi.setMaxInventory(wi.getMaxInventory());
		dtoWi.setFreeOfChargeQty(wi.getFreeOfChargeQty());
		dtoWi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge());

		// Special grade and emblem template are optional. The emblem description is copied as it
		// is, with no language lookup.
		if (wi.getSpecialGrade() == null) {
			dtoWi.setSpecialGrade(null);
		} else {
			desc = (wi.getSpecialGrade().getDescription(crtLanguage) != null) ? wi.getSpecialGrade().getDescription(crtLanguage).getDescription() : null;
			dtoWi.setSpecialGrade(new DTOCode(wi.getSpecialGrade().getID(), wi.getSpecialGrade().getCode(),desc));
		}
		
		if (wi.getEmblemTemplate() == null) {
			dtoWi.setEmblemTemplate(null);
		} else {
			dtoWi.setEmblemTemplate(new DTOCode(wi.getEmblemTemplate().getID(), wi.getEmblemTemplate().getCode(), wi.getEmblemTemplate().getDescription()));
		}
		
		dtoWi.setSystemUserID(wi.getSystemUserID());
		dtoWi.setTimestamp(wi.getTimestamp());
		dtoWi.setDateActive(wi.getDateActive());
		dtoWi.setDateInactive(wi.getDateInActive());
		
		if (wi.getSeason() == null) {
			dtoWi.setSeasonCode(null);		
			dtoWi.setSeasonTypeDescription(null);
			
		} else {			
			dtoWi.setSeasonCode(wi.getSeason().getCode());
			desc=null;
			// A season may lack a type; in that case only the season code is set and the type
			// description stays null.
			if(wi.getSeason().getSeasonType() != null ){
				desc = (wi.getSeason().getSeasonType().getDescription(crtLanguage) != null) ? wi.getSeason().getSeasonType().getDescription(crtLanguage).getDescription() : null;
			}
			dtoWi.setSeasonTypeDescription(desc);
		}
		
		dtoWi.setTemporaryRentStopEndDate(wi.getTemporaryRentStopEndDate());
		dtoWi.setTemporaryRentStopStartDate(wi.getTemporaryRentStopStartDate());
		
		dtoWi.setRemark(wi.getRemark());

		dtoWi.setDispensecredit(wi.getDispenseCredit());
		dtoWi.setPersonalizedGarment(wi.isPersonalizedGarment());

		
		// Only the price value of the actual price object is kept.
		if(wi.getActualPrice() == null){
			dtoWi.setActualPrice(null);
		}else{
			dtoWi.setActualPrice(wi.getActualPrice().getPrice());
		}
		
		// modifications
		
		if (wi.getAllModifications() == null) {
			// With no modification collection, all three modification slots are cleared.
			dtoWi.setWearerInventoryModification1(null);
			dtoWi.setWearerInventoryModification2(null);
			dtoWi.setWearerInventoryModification3(null);
		} else {
			WearerInventoryModification wm = null;
			Iterator it = wi.getAllModifications().iterator();
			// The loop ends once all three slots are filled or the modifications run out. Each
			// modification goes to the slot matching its sequence number, and numbers other than
			// 1, 2 or 3 are skipped. Example: sequence numbers 2, 7, 1, 3 fill slot 2, skip 7,
			// fill slot 1, then slot 3, and the loop stops even if more entries follow. A repeated
			// number that arrives before all slots are full replaces the earlier entry.
			while (it.hasNext() && 
						(dtoWi.getWearerInventoryModification1() == null ||
						 dtoWi.getWearerInventoryModification2() == null ||
						 dtoWi.getWearerInventoryModification3()	== null))
			{
				 wm = (WearerInventoryModification)it.next();
				 desc = (wm.getDescription(crtLanguage) != null) ? wm.getDescription(crtLanguage).getDescription() : null;
				 switch (wm.getSequenceNumber()){
				 	case 1:
				 		dtoWi.setWearerInventoryModification1(new DTOCode(wm.getID(), wm.getCode(),desc));
				 		break;
				 	case 2:
				 		dtoWi.setWearerInventoryModification2(new DTOCode(wm.getID(), wm.getCode(),desc));
				 		break;
				 	case 3: 
				 		dtoWi.setWearerInventoryModification3(new DTOCode(wm.getID(), wm.getCode(),desc));
				 		break;  
				 }
			}
		}
		// Issued quit is narrowed to int here and widened back to long in getRow column 50.
		dtoWi.setIssuedQuit((int)wi.getIssuedQuit());
		dtoWi.setProductDefined(wi.getProduct().isProductDefined());
		dtoWi.setProductSizeDefined(wi.getSizeDefinition().isProductSizeDefined());
		dtoWi.setProductSizeFmDefined(wi.getFinishingMethod().isProductFinishingMethodDefined());
		
		if (wi.getWearerInvoiceCategory() != null) {
			dtoWi.setWearerInvoiceCategory(new DTOCode(wi.getWearerInvoiceCategory().getID(), wi.getWearerInvoiceCategory().getCode(),wi.getWearerInvoiceCategory().getDescription()));
		}
		dtoWi.setLockerBank(we.getLocker() !=null ? we.getLocker().getCode():null);
		dtoWi.setLockerLocker(we.getLocker() !=null ? we.getLocker().getDescription():null);
		// Purchase order and order line details are filled only when the source has them.
		// Otherwise both stay null, which getRow columns 62 to 66 turn into null cells.
		if(cpo!=null){
			cpo.setPurchaseOrderNumber(wi.getContractPurchaseOrder().getPurchaseOrderNumber());
			cpo.setExpirationDate(wi.getContractPurchaseOrder().getExpirationDate());
			cpo.setValue(wi.getContractPurchaseOrder().getValue());
			cpo.setInvoicedAmount(wi.getContractPurchaseOrder().getInvoicedAmount());
		}
		if(cpol!=null){
			cpol.setLineNumber(wi.getContractPurchaseOrderLine().getLineNumber());
		}
		
		return dtoWi;	
	 }
	 	 
	 /**
	  * Maps a column number of the table layout to one cell value; some cells combine or derive
	  * values rather than copying a single field. Any index outside 0 to LAST_COLUMN yields null.
	  */
	 public Object getRow(DTOWearerInventorySmall wearerinventory,int col){	    	 
		 switch (col) {
		case 0:
			// Many columns dereference wearer employment, wearer, product, size definition,
			// finishing method, distribution point, department and cost center without checks.
			// These must therefore be set on the DTO, as fromViewObjectToModelObject does.
			return wearerinventory.getWearerEmployment().getDTOWearer().getNumber();
		case 1:
			return wearerinventory.getWearerEmployment().getDTOWearer().getFullName();
		case 2:
			return wearerinventory.getWearerEmployment().getSequenceNumber();
		case 3:
			return wearerinventory.getProduct().getCode();
		case 4:
			return wearerinventory.getSizeDefinition().getCode();
		case 5:
			return wearerinventory.getProduct().getDescription();
		case 6:
			return wearerinventory.getCircInventory();
		case 7:
			return wearerinventory.getChangesPerWeek();
		case 8:
			return wearerinventory.getSizeDefinition().getDescription();
		case 9:
			return wearerinventory.getFinishingMethod().getCode();
		case 10:
			return wearerinventory.getFinishingMethod().getDescription();
		case 11:
			// Modification slots may be null, in which case their code and description cells are
			// null.
			return wearerinventory.getWearerInventoryModification1()!=null ? wearerinventory.getWearerInventoryModification1().getCode() : null;
		case 12:
			return wearerinventory.getWearerInventoryModification1()!=null ? wearerinventory.getWearerInventoryModification1().getDescription(): null;
		case 13:
			return wearerinventory.getWearerInventoryModification2()!=null ? wearerinventory.getWearerInventoryModification2().getCode() : null;
		case 14:
			return wearerinventory.getWearerInventoryModification2()!=null ? wearerinventory.getWearerInventoryModification2().getDescription() : null;
		case 15:
			return wearerinventory.getMaxInventory();
		case 16:
			return wearerinventory.getFreeOfChargeQty();
		case 17:
			return wearerinventory.getMaxFreeOfCharge();
		case 18:
			return wearerinventory.getSpecialGrade()==null ? null : wearerinventory.getSpecialGrade().getCode();
		case 19:
			return wearerinventory.getSpecialGrade()==null ? null : wearerinventory.getSpecialGrade().getDescription();
		case 20:
			return wearerinventory.getEmblemTemplate()==null ? null : wearerinventory.getEmblemTemplate().getCode();
		case 21:
			return wearerinventory.getEmblemTemplate()==null ? null : wearerinventory.getEmblemTemplate().getDescription();
		case 22:
			return wearerinventory.getWearerEmployment().getDTOWearer().getDateActive();
		case 23:
			return wearerinventory.getWearerEmployment().getDTOWearer().getDateInactive();
		case 24:
			// The system user ID is resolved to a user name through the application server proxy,
			// with one call per row.
			return ProxyAppServer.getInstance().getSysUserName(wearerinventory.getSystemUserID());
		case 25:
			return wearerinventory.getTimestamp();
		case 26:
			return wearerinventory.getWearerInventoryModification3()!=null?wearerinventory.getWearerInventoryModification3().getCode() : null;
		case 27:
			return wearerinventory.getWearerInventoryModification3()!=null?wearerinventory.getWearerInventoryModification3().getDescription() : null;
		case 28:
			// The inventory line's activity dates are converted to longs through ABSDateUtils,
			// while the wearer's dates in columns 22 and 23 are returned as stored.
			return ABSDateUtils.fromDateToLong(wearerinventory.getDateActive());
		case 29:
			return ABSDateUtils.fromDateToLong(wearerinventory.getDateInactive());
		case 30:
			return wearerinventory.getSeasonCode();
		case 31:
			return wearerinventory.getTemporaryRentStopStartDate();
		case 32:
			return wearerinventory.getTemporaryRentStopEndDate();
		case 33:
			return wearerinventory.getWearerEmployment().getDTOWearer().getSearchName();
		case 34:
			return wearerinventory.getRemark();
		case 35:
			return wearerinventory.getDispensecredit();
		case 36:
			return wearerinventory.isPersonalizedGarment();
		case 37:
			return wearerinventory.getSeasonTypeDescription();
		case 38:
			// Total allowance is maximum inventory plus maximum free of charge; for example, 5 and
			// 2 give 7.
			return (wearerinventory.getMaxInventory() + wearerinventory.getMaxFreeOfCharge());
		case 39:
			// Total held is circulating inventory plus free-of-charge quantity; for example, 4 and
			// 1 give 5.
			return (wearerinventory.getCircInventory()+ wearerinventory.getFreeOfChargeQty());
		case 40:
			return wearerinventory.getWearerEmployment().getID();
		case 41:
			return wearerinventory.getActualPrice();
		case 42:
			// Returns the code of the first delivery point present, checked in the order direct,
			// dispenser, then locker.
			if(wearerinventory.getWearerEmployment().getDeliveryPoint()!=null){
				return wearerinventory.getWearerEmployment().getDeliveryPoint().getCode();
			}else if (wearerinventory.getWearerEmployment().getGarmentDispenserDeliveryPoint()!=null){
				return wearerinventory.getWearerEmployment().getGarmentDispenserDeliveryPoint().getCode();
			}else if(wearerinventory.getWearerEmployment().getLockerDeliveryPoint()!=null){
				return wearerinventory.getWearerEmployment().getLockerDeliveryPoint().getCode();
			}
			// no delivery point at all: falls through to the description column
		case 43:
			// Uses the same order as column 42, but returns the description. With no delivery
			// point at all it returns the "<" literal, and column 42 returns the same value
			// through the fall-through.
			return wearerinventory.getWearerEmployment().getDeliveryPoint()!=null ?wearerinventory.getWearerEmployment().getDeliveryPoint().getDescription() :
					wearerinventory.getWearerEmployment().getGarmentDispenserDeliveryPoint()!=null? wearerinventory.getWearerEmployment().getGarmentDispenserDeliveryPoint().getDescription() :
					wearerinventory.getWearerEmployment().getLockerDeliveryPoint()!=null ? wearerinventory.getWearerEmployment().getLockerDeliveryPoint().getDescription() : "<";
		case 44:
			return wearerinventory.getWearerEmployment().getDTODeptPerDistributionPoint().getNumber();			
		case 45:
			return wearerinventory.getWearerEmployment().getDTODeptPerDistributionPoint().getName();
		case 46:
			return wearerinventory.getWearerEmployment().getDistributionPoint().getNumber();
		case 47:
			return wearerinventory.getWearerEmployment().getDistributionPoint().getName();
		case 48:
			return wearerinventory.getWearerEmployment().getDistributionPointCostCenter().getCode();
		case 49:
			return wearerinventory.getWearerEmployment().getDistributionPointCostCenter().getDescription();
		case 50:
			// Cast back to long, widening the int stored by fromViewObjectToModelObject.
			return (long) wearerinventory.getIssuedQuit();
		case 51:
			return wearerinventory.isProductDefined();
		case 52:
			return wearerinventory.isProductSizeDefined();
		case 53:
		    return wearerinventory.isProductSizeFmDefined();
		case 54:
			return wearerinventory.getProduct().getID();
		case 55:
		    return wearerinventory.getSizeDefinition().getID();
		case 56:
		    return wearerinventory.getFinishingMethod().getID();
		case 57: return wearerinventory.getWearerInvoiceCategory()!= null ? wearerinventory.getWearerInvoiceCategory().getCode() : null;
		case 58: return wearerinventory.getWearerInvoiceCategory()!= null ? wearerinventory.getWearerInvoiceCategory().getDescription() : null;
		
			
		case 59: return wearerinventory.getLockerBank();		
		case 60: return wearerinventory.getLockerLocker();		
			
		// Column 61 is always empty.
		case 61: return null;
			
		case 62:return wearerinventory.getContractPurchaseOrder()!=null ? wearerinventory.getContractPurchaseOrder().getPurchaseOrderNumber() : null;
		case 63: return wearerinventory.getContractPurchaseOrder()!=null ? wearerinventory.getContractPurchaseOrder().getExpirationDate() : null;
		// The casts make these cells boxed Double or Integer values, or null when there is no
		// purchase order or order line.
		case 64: return wearerinventory.getContractPurchaseOrder()!=null ?(double) wearerinventory.getContractPurchaseOrder().getValue() : null;
		case 65: return wearerinventory.getContractPurchaseOrder()!=null ? (double)wearerinventory.getContractPurchaseOrder().getInvoicedAmount() : null;
		case 66: return wearerinventory.getContractPurchaseOrderLine()!=null ?(int) wearerinventory.getContractPurchaseOrderLine().getLineNumber() : null;
		case 67: return wearerinventory.getWearerEmployment().getDTOWearer().getID();
		case 68: return wearerinventory.getWearerEmployment().getDistributionPoint().getID();
		case 69: return wearerinventory.getWearerEmployment().getDTODeptPerDistributionPoint().getID();
		case 70:
			// Delegates to getReplacementStillToBeCharged with the language's bundle, the
			// replacement amount still to be charged and the old maximum inventory.
			return getReplacementStillToBeCharged(res,wearerinventory.getReplStillToBeCharged(),wearerinventory.getOldMaxInventory());
			
		default:
			return null;
		}
	 }
}
