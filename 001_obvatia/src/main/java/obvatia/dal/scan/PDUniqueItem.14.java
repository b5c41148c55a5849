package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	
	private IPDUniqueItemFlag pdUniqueItemFlag;

	private IPDProductListPerCustomer pdProductListPerCustomer;
	
	@Override
	public ArrayList getUniqueGarmentsPerWearer(long wearer_id, short emplSeqNr, WearerInventory wi ) throws ServerArchipelException {
  	Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    long languageID = this.getSession().getCurrentLanguage().getID();
    try {
 
      // Descriptions come from sub-selects bound to the current language, so each row holds one
      // description per coded entity; that is why every description list below is built with a
      // single entry.
      String sqlStatement = "SELECT A.UNIQUEITEM_ID,D.SECONDARYID,E.WEARERFUNCTION_ID, A.PRIMARYID,A.IDCODESEQUENCENUMBER,A.STATUSCHANGEDATE,A.STAYCHANGEDATE,A.LASTINSCANDATE,A.LASTOUTSCANDATE,A.LASTSCANDATE,A.ITEMINFOUPDATEDATE,A.POOLITEM,A.WASHESTOTAL,A.REPAIRSTOTAL,A.REWASHTOTAL,A.CUSTOMEROWNED,A.BUSINESSUNIT_ID,A.STATUS_ID,A.PREVSTATUS_ID,A.PREVSTAY_ID,A.STAY_ID,A.PRODUCT_ID,A.SIZEDEFINITION_ID,A.FINISHINGMETHOD_ID,A.RELATEDCUSTOMER_ID,A.DISTRIBUTIONPOINT_ID,A.LASTDISTRIBUTIONPOINT_LINK_ID,A.PLANNEDDELIVERYDATE,A.DELIVERYFROMSTOCK,A.STARTRENTFROM,A.SYSTEMUSER_ID,A.TIMESTAMP, PRODUCT.CODE, "+ PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT",String.valueOf(languageID));
      sqlStatement += ", SIZEDEFINITION.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION",String.valueOf(languageID)) + ", FINISHINGMETHOD.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID));
      sqlStatement += ", STATUS.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("STATUS.STATUS_ID","STATUS",String.valueOf(languageID)) + ", STATUS2.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("STATUS2.STATUS_ID","STATUS",String.valueOf(languageID));
      sqlStatement += ", STAY.STAYNR, " + PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID","STAY",String.valueOf(languageID)) + ", STAY2.STAYNR, " + PersistenceDelegate.getCFsDescriptionSubSelect("STAY2.STAY_ID","STAY",String.valueOf(languageID));
      sqlStatement += ", B.LASTISSUEDATE,B.QUALITYGRADE_ID,QUALITYGRADE.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID","QUALITYGRADE",String.valueOf(languageID));
      sqlStatement += ", BUSINESSUNIT.CODE,BUSINESSUNIT.DESCRIPTION, C.WEAREREMPLOYMENT_ID, C.GARMENTSEQUENCENUMBER, C.WASHESTHISISSUE, C.REPAIRSTHISISSUE, C.REWASHTHISISSUE, C.FREEEXTRAGARMENT, C.ENDDATEFREEEXTRA, PRODUCT.IMAGE_ID,C.REPLACEMENTWORKORDERLINE_ID,WORKORDER.WORKORDERNUMBER , E.SEQUENCENUMBER , B.REASONCODE_ID, REASONCODE.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID","REASONCODE",String.valueOf(languageID)) + " , W.CUSTOMER_ID, A.leaseweeks " +	", C.WEARERINVENTORY_ID, E.WEARER_ID, C.CHARGEDFORLOSS";
      sqlStatement += " from UNIQUEITEM A " + 
        "        left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID " + 
        "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID " + 
        "        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " + 
        "        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID " +  
        "     , UNIQUEITEMFIXEDINFO B " + 
        "        left outer join QUALITYGRADE on B.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID " + 
        "        left outer join REASONCODE on B.REASONCODE_ID = REASONCODE.REASONCODE_ID " + 
        "     , UNIQUEITEMNONPOOL C left outer join (WORKORDERLINE left outer join WORKORDER on WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID) " + 
        " on C.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID" +        
        ", PRODUCT, SIZEDEFINITION, " +
				"       WEAREREMPLOYMENT E, STATUS , STAY, BUSINESSUNIT, WEARER W where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and E.WEARER_ID = W.WEARER_ID and E.WEARER_ID = ? " +
		    "AND A.STATUS_ID = STATUS.STATUS_ID AND (STATUS.CODE = '20' OR STATUS.CODE = '30') " +	"AND A.STAY_ID = STAY.STAY_ID AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";
      // The sequence-number placeholder is appended only when it is bound below, so its parameter
      // index is always 2.
      if ( emplSeqNr > 0 ) {
        sqlStatement += "AND E.SEQUENCENUMBER =  ? ";
      }
      if ( wi != null ) {
     	 // The inventory ID is concatenated rather than bound, so it adds no parameter index and
     	 // the placeholder numbering stays at one or two.
     	 sqlStatement += "AND C.WEARERINVENTORY_ID = " + wi.getID();
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearer_id);
      if ( emplSeqNr > 0 ) {
      	stmt.setShort(2,emplSeqNr);
      }  
      rs = stmt.executeQuery();
  	  int i = 0;
      // The read order must match the select list exactly: every column is consumed in sequence
      // through i, so adding, removing or reordering a selected column shifts every later read
      // unless the matching i++ is changed too.
      while (rs.next()){
      	i = 1;
      	long id = rs.getLong(i++);
      	UniqueItemNonPool obj = new UniqueItemNonPool(id);
      	obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));
      	obj.setSecondaryID(rs.getString(i++));
      	i++; // wearer function column, read further down by its index
      	obj.setPrimaryID(rs.getString(i++));
      	obj.setIdCodeSequenceNumber(rs.getInt(i++));
      	Timestamp time4 = rs.getTimestamp(i++);
      	if ( rs.wasNull() ) {
      		obj.setStatusChangeDate(null);
      	} else {
      		obj.setStatusChangeDate(time4);
      	}
      	Timestamp time5 = rs.getTimestamp(i++);
      	if ( rs.wasNull() ) {
      		obj.setStayChangeDate(null);
      	} else {
      		obj.setStayChangeDate(time5);
      	}
      	Timestamp time6 = rs.getTimestamp(i++);
      	if ( rs.wasNull() ) {
      		obj.setLastInScanDate(null);
      	} else {
      		obj.setLastInScanDate(time6);
      	}
      	Timestamp time7 = rs.getTimestamp(i++);	
      	if ( rs.wasNull() ) {
      		obj.setLastOutScanDate(null);
      	} else {
      		obj.setLastOutScanDate(time7);
      	}
      	Timestamp time8 = rs.getTimestamp(i++);
      	if ( rs.wasNull() ) {
      		obj.setLastScanDate(null);
      	} else {
      		obj.setLastScanDate(time8);
      	}

      	obj.setItemInfoUpdateDate(rs.getDate(i++));
      	obj.setPoolItem(rs.getInt(i++));
      	obj.setWashesTotal(rs.getInt(i++));
      	obj.setRepairsTotal(rs.getInt(i++));
      	obj.setRewashTotal(rs.getInt(i++));
      	// Only the exact value "Y" counts as true; null or any other value gives false. The same
      	// holds for the other Y/N columns.
      	obj.setCustomerOwned(("Y".equals(rs.getString(i++)) ? true : false));
      	long id15 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setBusinessUnit(null);
      	} else {
      		obj.setBusinessUnit(new BusinessUnit(id15));
      	}
      	long id16 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setStatus(null);
      	} else {
      		obj.setStatus(new Status(id16));
      	}
      	long id17 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setPrevStatus(null);
      	} else {
      		obj.setPrevStatus(new Status(id17));
      	}
      	long id18 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setPrevStay(null);
      	} else {
      		obj.setPrevStay(new Stay(id18));
      	}
      	long id19 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setStay(null);
      	} else {
      		obj.setStay(new Stay(id19));
      	}
      	long id20 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setProduct(null);
      	} else {
      		obj.setProduct(new Product(id20));
      	}
      	long id21 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setSizeDefinition(null);
      	} else {
      		obj.setSizeDefinition(new SizeDefinition(id21));
      	}
      	long id22 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setFinishingMethod(null);
      	} else {
      		obj.setFinishingMethod(new FinishingMethod(id22));
      	}
      	long id23 = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.setRelatedCustomer(null);
      	} else {
      		obj.setRelatedCustomer(new Customer(id23));
      	}
      	i++; // distribution point, not used here
      	i++; // last distribution point link, not used here
      	obj.setPlannedDeliveryDate(rs.getDate(i++));
      	obj.setDeliveryFromStock(("Y".equals(rs.getString(i++)) ? true : false));
      	obj.setStartRentFrom(rs.getInt(i++));
      	obj.setSystemUserID(rs.getLong(i++));
      	obj.setTimestamp(rs.getTimestamp(i++));
      	// Product, size definition, status, stay and business unit come from inner joins, so these
      	// objects are always set by this point and are dereferenced without null checks.
      	obj.getProduct().setCode(rs.getString(i++));
      	DescriptionObject dob = new DescriptionObject('U',this.getSession().getCurrentLanguage(),rs.getString(i++));
      	ArrayList descr = new ArrayList();
      	descr.add(dob);
      	obj.getProduct().setAllDescriptions(descr);
      	obj.getSizeDefinition().setCode(rs.getString(i++));
      	dob = new DescriptionObject('U',this.getSession().getCurrentLanguage(),rs.getString(i++));
      	descr = new ArrayList();
      	descr.add(dob);
      	obj.getSizeDefinition().setAllDescriptions(descr);
      	if ( obj.getFinishingMethod() != null ) {
      		obj.getFinishingMethod().setCode(rs.getString(i++));
      		dob = new DescriptionObject('U',this.getSession().getCurrentLanguage(),rs.getString(i++));
      		descr = new ArrayList();
      		descr.add(dob);
      		obj.getFinishingMethod().setAllDescriptions(descr);
      	} else {
      		// No finishing method means the code and description columns are skipped so that i
      		// stays aligned with the select list; the same pattern follows for previous status,
      		// previous stay, quality grade, reason code and work order.
      		i++;i++;
      	}
      	obj.getStatus().setCode(rs.getString(i++));
      	dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
      	descr = new ArrayList();
      	descr.add(dob);
      	obj.getStatus().setAllDescriptions(descr);
      	if ( obj.getPrevStatus() != null ) {
	      	obj.getPrevStatus().setCode(rs.getString(i++));
	      	dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
	      	descr = new ArrayList();
	      	descr.add(dob);
	      	obj.getPrevStatus().setAllDescriptions(descr);
      	} else {
					i++;
					i++;
      	}
      	obj.getStay().setStayNr(rs.getInt(i++));
      	dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
      	descr = new ArrayList();
      	descr.add(dob);
      	obj.getStay().setAllDescriptions(descr);
      	if ( obj.getPrevStay() != null ) {
					obj.getPrevStay().setStayNr(rs.getInt(i++));
					dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
					descr = new ArrayList();
					descr.add(dob);
					obj.getPrevStay().setAllDescriptions(descr);
      	} else {
					i++;
					i++;
      	}
      	obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
      	// Quality grade is an outer join, so its ID may be null; in that case its code and
      	// description columns are skipped.
      	long id_qg = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.getUniqueItemFixedInfo().setQualityGrade(null);
      		i++;
      		i++;
      	} else {
      		obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id_qg));
      		obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
      		dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
      		descr = new ArrayList();
      		descr.add(dob);
      		obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
      	}
      	obj.getBusinessUnit().setCode(rs.getString(i++));
				obj.getBusinessUnit().setDescription(rs.getString(i++));
				obj.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));	
				obj.setGarmentSequenceNumber(rs.getInt(i++));
				obj.setWashesThisIssue(rs.getInt(i++));
				obj.setRepairsThisIssue(rs.getInt(i++));
				obj.setRewashThisIssue(rs.getInt(i++));
				obj.setFreeExtraGarment(("Y".equals(rs.getString(i++)) ? true : false));	
				obj.setEndDateFreeExtra(rs.getDate(i++));
				// The wearer function ID is read by its fixed position 3, which was skipped with
				// i++ when the row was first read, so it must remain the third selected column.
				long id3 = rs.getLong(3);
				if ( rs.wasNull() ) {
					obj.getWearerEmployment().setWearerFunction(null);
				} else {
					obj.getWearerEmployment().setWearerFunction(new WearerFunction(id3));
				}
				long id_image = rs.getLong(i++);
				if ( rs.wasNull() ) {
					obj.getProduct().setImage(null);
				} else {
					obj.getProduct().setImage(new Image(id_image));
				}	
				// A null replacement work order line means its work order number column is
				// skipped. The work order object is created without an ID and carries only its
				// number.
				long id_wo = rs.getLong(i++);
				if ( rs.wasNull() ) {
					obj.setReplacementWorkOrderLine(null);
					i++;
				} else {
					obj.setReplacementWorkOrderLine(new WorkOrderLine(id_wo));
					obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
					obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
				}
				
				// Each row triggers three further loads (modifications, active flags and all
				// flags), so the cost grows with the number of garments the wearer holds.
				obj.setAllUniqueItemModifications(loadAllModifications(obj.getID()));
		    obj.setAllUniqueItemActiveFlags(this.pdUniqueItemFlag.loadAll(obj.getID(),true));
		    obj.setAllUniqueItemFlags(this.pdUniqueItemFlag.loadAll(obj.getID(),false));				
				obj.getWearerEmployment().setSequenceNumber(rs.getShort(i++));
   			long id_Reason = rs.getLong(i++);
      	if ( rs.wasNull() ) {
      		obj.getUniqueItemFixedInfo().setReasonCode(null);
      		i++;
      		i++;
      	} else {
      		obj.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(id_Reason));
      		obj.getUniqueItemFixedInfo().getReasonCode().setCode(rs.getString(i++));
      		dob = new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++));
      		descr = new ArrayList();
      		descr.add(dob);
      		obj.getUniqueItemFixedInfo().getReasonCode().setAllDescriptions(descr);
      	}
      	
				// The customer ID column is consumed only on this branch; the else branch advances
				// past it so that the lease weeks read stays aligned.
				if ( this.isBNL() ) {
					// get allow to replace in active PLPC for garment with an active plpc
					ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()),rs.getLong(i++),obj.getProduct().getID(),obj.getSizeDefinition().getID(),(obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1L));
					// Without a matching product list the allow-to-replace flag is left at
					// whatever the object holds by default.
					if ( plpc != null ) {
						obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
					}
				} else {
					i++;
				}
				// Lease weeks is kept as null when the column is null instead of taking the zero
				// that getInt returns.
				int leaseWeeks = rs.getInt(i++);
				if ( !rs.wasNull() ) {
					obj.setLeaseWeeks(leaseWeeks);
				} else {
					obj.setLeaseWeeks(null);
				}	
				obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
				obj.getWearerEmployment().setWearer(new Wearer(rs.getLong(i++)));
				obj.setChargedForLoss("Y".equals(rs.getString(i++)));
      	// The list is created only on the first row, so a wearer with no matching garments yields
      	// null rather than an empty list, and callers must check for null.
      	if ( al == null ) {
      		al = new ArrayList();
      	}
      	al.add(obj);
      }  
    } catch (SQLException e) { 
    	// The exception is handed on to the handler; if it does not throw, the method returns
    	// whatever rows were collected before the failure, or null.
    	ExceptionHandlerServer.handle(e);
    } finally {
    	DbUtils.close(rs, stmt);
    }
    return al;
  }
  
}
