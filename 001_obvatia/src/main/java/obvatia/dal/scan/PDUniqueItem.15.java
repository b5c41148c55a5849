package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

	@Repository
	public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
	{

		private IPDWearerInventory pdWearerInventory;
		private IPDProductListPerCustomer pdProductListPerCustomer;
	
	@Override
	public ArrayList getNonUniqueGarmentsPerWearer(long wearer_id, short emplSeqNr, WearerInventory wi) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		long languageID = getSession().getCurrentLanguage().getID();
		
		try
		{
			String sqlStatement = "SELECT A.NONUNIQUEITEM_ID,A.WEARERINVENTORY_ID,WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID,WEAREREMPLOYMENT.WEARERFUNCTION_ID, "  +
								"WEARERINVENTORY.PRODUCT_ID, PRODUCT.CODE, " 
								+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+		
								", WEARERINVENTORY.SIZEDEFINITION_ID, "  + 
								"SIZEDEFINITION.CODE, " 															
								+ getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))+
								", WEARERINVENTORY.FINISHINGMETHOD_ID,FINISHINGMETHOD.CODE, " 														
								+ getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID))+
								", WEARERINVENTORY.SPECIALGRADE_ID,QUALITYGRADE.CODE,"
								+ getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID))+
								", A.FLAG_ID,A.FLAGSTARTDATE,FLAG.CODE, " 																													
								+ getCFsDescriptionSubSelect("FLAG.FLAG_ID", "FLAG", String.valueOf(languageID))+
								", A.REASONCODE_ID,A.ISSUEDATE,A.SEQUENCENUMBER,A.SYSTEMUSER_ID,A.TIMESTAMP, " + 
								"PRODUCT.SUPPLIER_ID, WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID,WEAREREMPLOYMENT.SEQUENCENUMBER, WEARER.CUSTOMER_ID, A.REPLACEMENTWORKORDERLINE_ID, WORKORDER.WORKORDERNUMBER, "+
								"A.SUBSTITUTEFORPRODUCT_ID, P2.CODE, "
								+ getCFsDescriptionSubSelect("P2.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", A.SUBSTITUTEFORSIZEDEFINITION_ID, S2.CODE, "
								+ getCFsDescriptionSubSelect("S2.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))+" , REASONCODE.CODE, "
								+ getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE", String.valueOf(languageID))+" ,A.STARTRENTDATE, A.CHARGEDFORLOSS from NONUNIQUEITEM A"
								+"         left outer join FLAG on A.FLAG_ID = FLAG.FLAG_ID"
								+"         left outer join (WORKORDERLINE left outer join WORKORDER ON WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID) on A.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID"
								+"         left outer join PRODUCT P2 on A.SUBSTITUTEFORPRODUCT_ID = P2.PRODUCT_ID"
								+"         left outer join SIZEDEFINITION S2 on A.SUBSTITUTEFORSIZEDEFINITION_ID = S2.SIZEDEFINITION_ID"
								+"         left outer join REASONCODE ON A.REASONCODE_ID = REASONCODE.REASONCODE_ID "
								+ ", WEARERINVENTORY"+
								"         left outer join QUALITYGRADE on WEARERINVENTORY.SPECIALGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID "+
								",WEAREREMPLOYMENT, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEARER "+
								"where A.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID " +
								"AND WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
								"and WEAREREMPLOYMENT.WEARER_ID = ? " +
								"AND WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
								"AND WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
								"AND WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID "+
								"AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID ";
			// A sequence number of zero or less means all employments of the wearer. No filter and
			// no bind parameter are added in that case.
			if (emplSeqNr > 0)
				sqlStatement += "AND WEAREREMPLOYMENT.SEQUENCENUMBER =  ? ";
			
			if (wi != null)
			{
				// This narrows the rows to a single inventory line. The id is concatenated into
				// the SQL rather than bound, so the bind indexes below stay unchanged.
				sqlStatement += "AND A.WEARERINVENTORY_ID = " + wi.getID();
			}
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameter 1 is always the wearer id. Parameter 2 exists only when emplSeqNr is
			// positive, so the bind order must match the optional SQL filter appended above.
			stmt.setLong(1,wearer_id );
			if (emplSeqNr > 0)
				stmt.setShort(2, emplSeqNr);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				long id = rs.getLong(1);
				NonUniqueItem obj = new NonUniqueItem(id);
				obj.setWearerInventory(new WearerInventory(rs.getLong(2)));
				obj.getWearerInventory().setWearerEmployment(new WearerEmployment(rs.getLong(3)));
				long id4 = rs.getLong(4);
				// wasNull must be checked directly after getLong on the same column. getLong
				// returns 0 for SQL NULL, so the id alone cannot tell a missing function from id
				// 0.
				if (rs.wasNull())
					obj.getWearerInventory().getWearerEmployment().setWearerFunction(null);
				else
				{
					obj.getWearerInventory().getWearerEmployment().setWearerFunction(new WearerFunction(id4));
				}
				obj.getWearerInventory().setProduct( new Product(rs.getLong(5)));
				obj.getWearerInventory().getProduct().setCode(rs.getString(6));
				DescriptionObject dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(7) );
				ArrayList descr = new ArrayList();
				descr.add(dob);
				obj.getWearerInventory().getProduct().setAllDescriptions(descr);					
				obj.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(8)));
				obj.getWearerInventory().getSizeDefinition().setCode(rs.getString(9));
				dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(10) );
				descr = new ArrayList();
				descr.add(dob);
				obj.getWearerInventory().getSizeDefinition().setAllDescriptions(descr);
				obj.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(11)));
				obj.getWearerInventory().getFinishingMethod().setCode(rs.getString(12));
				dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(13) );
				descr = new ArrayList();
				descr.add(dob);
				obj.getWearerInventory().getFinishingMethod().setAllDescriptions(descr);
				long id14 = rs.getLong(14);
				if (rs.wasNull())
					obj.getWearerInventory().setSpecialGrade(null);
				else
				{
					obj.getWearerInventory().setSpecialGrade(new QualityGrade(id14));
					obj.getWearerInventory().getSpecialGrade().setCode(rs.getString(15));
					dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(16) );
					descr = new ArrayList();
					descr.add(dob);
					obj.getWearerInventory().getSpecialGrade().setAllDescriptions(descr);
				}
				// The flag start date is read whether or not a flag is set, so an unflagged item
				// still keeps any stored start date.
				long id17 = rs.getLong(17);
				if (rs.wasNull())
				{
					obj.setFlag(null);
					obj.setFlagStartDate(rs.getDate(18));
				}
				else
				{
					obj.setFlag(new Flag(id17));
					obj.setFlagStartDate(rs.getDate(18));
					obj.getFlag().setCode(rs.getString(19));
					dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(20) );
					descr = new ArrayList();
					descr.add(dob);
					obj.getFlag().setAllDescriptions(descr);
				}				
	
				long id21 = rs.getLong(21);
				if (rs.wasNull())
					obj.setReasonCode(null);
				else
				{
					obj.setReasonCode(new ReasonCode(id21));
					// Code and description come from columns 38 and 39, the REASONCODE join placed
					// near the end of the select list, not from columns 22 and 23 next to the id.
					obj.getReasonCode().setCode(rs.getString(38));
					dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(39) );
					descr = new ArrayList();
					descr.add(dob);
					obj.getReasonCode().setAllDescriptions(descr);
				}
				obj.setIssueDate(rs.getDate(22));
				obj.setSequenceNumber(rs.getInt(23));
				obj.setSystemUserID(rs.getLong(24));
				obj.setTimestamp(rs.getTimestamp(25));
				obj.getWearerInventory().getProduct().setSupplier(new Supplier(rs.getLong(26)));
				obj.getWearerInventory().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(27)));
				// This runs a separate load per row while the result set is still open, so the
				// cost grows with the number of items.
				obj.getWearerInventory().setAllModifications(pdWearerInventory.loadAllModifications(obj.getWearerInventory().getID()));
				obj.getWearerInventory().getWearerEmployment().setSequenceNumber(rs.getShort(28));

				//currentcustomer
				long customerID = rs.getLong(29);

				// The list is created lazily, so the method returns null, not an empty list, when
				// the wearer has no matching items or when the SQL fails.
				if (al == null)
					al = new ArrayList();
				
				ProductListPerCustomer plpc = null;
				
				// The product list is looked up for today's date and the wearer's customer. When
				// no list matches, the uniquely-coded and replace-allowed flags keep their
				// defaults.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), customerID, obj.getWearerInventory().getProduct().getID(), obj.getWearerInventory().getSizeDefinition().getID(), obj.getWearerInventory().getFinishingMethod().getID());
				
				if (plpc != null &&  plpc.isCodeUniquely())
					obj.setCanBeUniquelyCoded(true);
				long id30 = rs.getLong(30);
				if (rs.wasNull())
					obj.setReplacementWorkOrderLine(null);
				else
				{
					obj.setReplacementWorkOrderLine(new WorkOrderLine(id30));
					obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
					obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(31));
				}

				// The substitute size is read only when a substitute product exists. A substitute
				// size without a product is ignored.
				long id32 = rs.getLong(32);
				if (rs.wasNull())
				{
					obj.setSubstituteProduct(null);
					obj.setSubstituteSizeDefinition(null);
				}
				else
				{
					obj.setSubstituteProduct(new Product(id32));
					obj.getSubstituteProduct().setCode(rs.getString(33));
					obj.getSubstituteProduct().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(34)));
					obj.setSubstituteSizeDefinition(new SizeDefinition(rs.getLong(35)));
					obj.getSubstituteSizeDefinition().setCode(rs.getString(36));
					obj.getSubstituteSizeDefinition().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(37)));
				}

				obj.setStartRentDate(rs.getDate(40));
				// Only the exact string "Y" counts as charged. NULL and any other value mean not
				// charged.
				obj.setChargedForLoss("Y".equals(rs.getString(41)));

				// The inactive-list replace permission is copied only in the isBNL variant.
				if (isBNL() && plpc != null)
					obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
				
				al.add(obj);
				
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// After an SQLException has been handled, any items collected before the failure are still
		// returned.
		return al;
	}

	
	@Override
	public ArrayList getRagsPerWearer(long wearer_id, short emplSeqNr, WearerInventory wi) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try
		{
			// The first branch finds rags still linked to one of the wearer's employments.
			String sqlStatement = "SELECT A.RAGGEDITEM_ID,WEAREREMPLOYMENT.SEQUENCENUMBER from RAGGEDITEM A, WEAREREMPLOYMENT where A.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and WEAREREMPLOYMENT.WEARER_ID = ? ";

			if (emplSeqNr > 0)
				sqlStatement += "AND WEAREREMPLOYMENT.SEQUENCENUMBER =  ? ";
			// Both branches of the union must get the same product and size filter. Otherwise the
			// union mixes filtered and unfiltered rows.
			if (wi != null)
			{
				sqlStatement += " AND A.PRODUCT_LINK_ID = " + wi.getProduct().getID();
				sqlStatement += " AND A.SIZEDEFINITION_LINK_ID = " + wi.getSizeDefinition().getID();
			}
			// also rags no longer linked to an employment, found through their last employment
			sqlStatement += " union all " +  
			"SELECT B.RAGGEDITEM_ID,C.SEQUENCENUMBER from RAGGEDITEM B, WEAREREMPLOYMENT C where B.LASTWEAREREMPLOYMENT_LINK_ID = C.WEAREREMPLOYMENT_ID and nvl(B.WEAREREMPLOYMENT_LINK_ID, 0) = 0 and C.WEARER_ID = ? ";

			if (emplSeqNr > 0)
				sqlStatement += "AND C.SEQUENCENUMBER =  ? ";
			if (wi != null)
			{
				sqlStatement += " AND B.PRODUCT_LINK_ID = " + wi.getProduct().getID();
				sqlStatement += " AND B.SIZEDEFINITION_LINK_ID = " + wi.getSizeDefinition().getID();
			}
			
				stmt = con.prepareStatement(sqlStatement);
				// The running index follows the union. The layout is wearer and optional sequence
				// number for the first branch, then the same pair for the second. With emplSeqNr =
				// 2 the parameters are 1 = wearer, 2 = 2, 3 = wearer, 4 = 2.
				int i=1;
				stmt.setLong(i++,wearer_id );
				if (emplSeqNr > 0)
					stmt.setShort(i++, emplSeqNr);

				stmt.setLong(i++,wearer_id );
				if (emplSeqNr > 0)
					stmt.setShort(i++, emplSeqNr);
	
				rs = stmt.executeQuery();

				while (rs.next())
				{
					long id = rs.getLong(1);
					RaggedItem obj = new RaggedItem(id);

					// Each rag is fully loaded by a separate generic load. The union only supplies
					// ids and the employment sequence number.
					genericLoad(obj);
					// The sequence number comes from the query. For unlinked rags it is the
					// sequence number of the last employment.
					obj.getWearerEmployment().setSequenceNumber(rs.getShort(2));
					genericLoadInfo(obj.getBusinessUnit());
					if (al == null)
						al = new ArrayList();
					
					al.add(obj);
				}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	@Override
	public int getNoOfExistingModifications(long uniqueItemID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{

			con = Transaction.getConnection();
			// Only modifications not stocked in standard size are counted.
			String sqlStatement = " select count(1)"
							+" from UNIQUEITEMMODIFICATION UIM , MODIFICATION M"
							+" where UIM.MODIFICATION_ID = M.MODIFICATION_ID "
							+" and M.STOCKWITHSTANDARDSIZE ='N' "
							+" and UIM.UNIQUEITEM_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs  = stmt.executeQuery();
			// count(1) always returns one row, so this branch is only a guard.
			if (!rs.next())
			{
				return 0;
			}
			else
			{
				return rs.getInt(1);
			}
		}
		catch (Exception ex)
		{
			// Any failure is handled and then reported as zero modifications, so callers cannot
			// tell an error from an item with none.
			ExceptionHandlerServer.handle(ex);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}
	
}
