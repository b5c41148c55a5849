package obvatia.dal.plant;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.BusinessUnitExtraInfo;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit
{
	private IPDBUInternalCalcInfo pdBUInternalCalcInfo;
	private IPDInternalBUActivities pdInternalBUActivities;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDDialogFlexFieldHelper<BusinessUnit> dialogFlexFieldPDHelper;
        
        /**
         * Holds a sequence range read as doubles. isNull stays true only when the no-argument
         * constructor is used, and then the range is 0 to 0.
         */
        private class MinMax{

		private double min=0;
		private double max=0;
		private boolean isNull=true;
		
		public MinMax(){
			
		}
		public MinMax(double min, double max) {
			super();
			this.min = min;
			this.max = max;
			isNull=false;
		}
		
		public double getDiff(){
			return max-min;
		}
		
		public boolean isNull(){
			return this.isNull;
		}
		/**
		 * Overlap test over a closed range: true when the given range contains this one or either
		 * of its ends falls inside it. For example, min 10 and max 20 against 15..30 gives true.
		 * It is always false for a null range.
		 */
		public boolean intersect(long minSeqValue, long maxSeqValue){
			
			return !this.isNull() && 
					(
					(minSeqValue<=this.min && this.max<=maxSeqValue)	
					||
					(minSeqValue>=this.min && minSeqValue<=this.max)	
					||
					(maxSeqValue>=this.min && maxSeqValue<=this.max)	
					);
					
		}
	}

	@Override
	public void loadDetails(BusinessUnit bu) throws ServerArchipelException
	{
		// Division, region and plant are loaded without a null check, unlike the optional
		// references below.
		genericLoadInfo(bu.getDivision());
		
		genericLoadInfo(bu.getRegion());
		genericLoadInfo(bu.getPlant());
        
		if(bu.getDefaultBankInstitution() != null)
			genericLoadInfo(bu.getDefaultBankInstitution());
		
		// Each activity then gets its internal activities for this BU. A null or empty activity
		// list skips that step.
		bu.setAllActivities((ArrayList<BusinessUnitActivities>)genericLoadAll(bu.getID(),BusinessUnitActivities.class));
		if (bu.getAllActivities() != null)
			if(!bu.getAllActivities().isEmpty())
				for (Iterator<BusinessUnitActivities> it = bu.getAllActivities().iterator();it.hasNext();)
				{
					BusinessUnitActivities bua = (BusinessUnitActivities) it.next();
					bua.setInternalBUActivities(pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(bua.getID(),bu.getID()));
				}

		bu.setAllStockrooms((ArrayList<StockRoomServicingBU>)genericLoadAll(bu.getID(),StockRoomServicingBU.class));

		// The internal calc info is loaded only when the INTERNALCALC module is on for the
		// session's plant.
		if (hasInternalCalc())
			bu.setAllBusinessUnitInternalCalcInfo(pdBUInternalCalcInfo.loadAllBUInternalCalcInfos(bu.getID()));

		if (bu.getLegalEntity() != null)
			genericLoadInfo(bu.getLegalEntity());
		
		//Grava numa ArrayList os nomes das sequencias "ativas" da BU
		ArrayList seqNames = new ArrayList();
		seqNames.add("SEQ_DELIVERYNOTE_"+bu.getCode());
		seqNames.add("SEQ_CONSIGNMENT_"+bu.getCode());
		seqNames.add("SEQ_WEIGHINGTICKET_"+bu.getCode());
		seqNames.add("SEQ_INVOICE_"+bu.getCode());
		seqNames.add("SEQ_STATEMENT_"+bu.getCode());
		seqNames.add("SEQ_SOILTICKET_"+bu.getCode());
		seqNames.add("SEQ_REMITBATCH_"+bu.getCode());
		seqNames.add("SEQ_CONTACTMGR_"+bu.getCode());
		seqNames.add("SEQ_WORKORDER_"+bu.getCode());
		seqNames.add("SEQ_PURCHASEORDER_"+bu.getCode());
		seqNames.add("SEQ_CLIENTDELNOTE_"+bu.getCode());
		seqNames.add("SEQ_CLIENTINVOICE_"+bu.getCode());
		seqNames.add("SEQ_CREDITINVOICE_"+bu.getCode());
                seqNames.add("SEQ_PICKLIST_"+bu.getCode());
                seqNames.add("SEQ_WEBORDER_"+bu.getCode());
		seqNames.add("SEQ_WOREFERENCENUMBER_"+bu.getCode());
                seqNames.add("SEQ_EXTPRINTINVOICES_" + bu.getCode());
				seqNames.add("SEQ_SHIPMENTLIST_" + bu.getCode());
				seqNames.add("SEQ_CLEANROOMBATCHNR_" + bu.getCode());
		// Derives every document numbering sequence from the BU code, so a BU without a code looks
		// up names ending in "null" and finds none. Adding a sequence here also needs a matching
		// branch in getSequenceLastAndNextNumber.
		bu = getSequenceLastAndNextNumber(seqNames,bu);
		if (bu.getLabelLayoutActiveStock() != null)
			genericLoadInfo(bu.getLabelLayoutActiveStock());
			
		if(hasORS()){
			bu.setAllOrDeliverToBU(getAllORDeliverToBU(bu.getID()));
			if(bu.getOrPlantDepartment()!= null)
				genericLoadInfo(bu.getOrPlantDepartment());
			if(bu.getOrProductionLabelLayout() != null)
				genericLoadInfo(bu.getOrProductionLabelLayout());
		}

		if(hasSCRUTINY()){
			ArrayList<ScrutinyMinNominal> scmList = (ArrayList<ScrutinyMinNominal>) getAllScrutinyMinNominal(bu.getID()); 
			bu.setBusinessUnitScrutiny(scmList);
		}
		// Flex fields and extra info are loaded last. The extra info is always replaced with a
		// fresh object keyed by the BU ID before loading, so any earlier value is discarded.
		dialogFlexFieldPDHelper.loadFlexFields(bu, "BusinessUnit");
		
		bu.setBusinessUnitExtraInfo(new BusinessUnitExtraInfo(bu.getID()));
		genericLoadInfo(bu.getBusinessUnitExtraInfo());
	}

	private boolean hasTreatmentBatch() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TREATMENTBATCH);
	}

	private boolean hasInternalCalc() {
		// The plant comes from the current BU, or from the workstation's BU when there is no
		// current BU. Any failure in that lookup is logged only and reads as the module being
		// absent.
		boolean hasInternalCalc = false;
		// Obrigar a usar a forma de verificacao da existencia de um modulo para uma plant.
		try {
			String plantCode;
			if (getSession().getCurrentBusinessUnit() == null)
				plantCode =
						getSession().getWorkstation().getBusinessUnit().getPlant().getCode();
			else
				plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
			hasInternalCalc = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.INTERNALCALC);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}
		return hasInternalCalc;
	}

	//metodo que calcula o numero seguinte numa sequencia na base de dados
	private BusinessUnit getSequenceLastAndNextNumber(ArrayList seqNames, BusinessUnit bu) throws ServerArchipelException
	{
		if (seqNames != null && !seqNames.isEmpty())
		{
        	PreparedStatement stmt = null;
            ResultSet rs = null;
            
            Connection conn = Transaction.getConnection();
            
            // Builds one "?" placeholder per sequence name so the IN list can be bound as
            // parameters. For example, three names give "? ,? ,?".
            boolean first = true;
            StringBuffer inClause = new StringBuffer();
            for (Iterator it = seqNames.iterator();it.hasNext();)
            {
            	if (!first)
            		inClause = inClause.append(" ,");
            	inClause = inClause.append("?");
            	it.next();
            	first = false;
            }
			String seqName = null;
			long noteNumber=0;

			// Reads Oracle's USER_SEQUENCES, so only sequences owned by the connected schema are
			// found. A sequence that does not exist returns no row, and the matching
			// Last/Next/FreeGap fields on the BU are left as they were.
			String sqlStatement = "select SEQUENCE_NAME, last_number, min_value, max_value from user_sequences where sequence_name in (" + inClause + ")";

            try
            {
                stmt = conn.prepareStatement(sqlStatement);
                int paramIndex = 1;
                for (Iterator it = seqNames.iterator();it.hasNext();)
                {
                	stmt.setString(paramIndex++, String.valueOf(it.next()));
                }
                rs = stmt.executeQuery();
                while (rs.next())
                {
			seqName = rs.getString(1);
			// LAST_NUMBER is treated as the next value to be issued, so the last one used is taken
			// as one less. For example, LAST_NUMBER 1500 gives last 1499 and next "1500". With a
			// cached sequence LAST_NUMBER can be ahead of the values actually handed out.
			noteNumber = rs.getLong(2);
			// Names are compared exactly, so the BU code must match the case used in the sequence
			// name. Each name built in loadDetails needs its own branch here, or its row is read
			// and ignored.
			if (seqName.equals("SEQ_DELIVERYNOTE_"+bu.getCode()))
			{
				bu.setLastPackNoteNumber(noteNumber-1);
				bu.setNextPackNoteNumber(Long.toString(noteNumber));
                                // The free gap is the whole MIN_VALUE to MAX_VALUE span of the
                                // sequence, not the distance left from the current number. For
                                // example, min 1 and max 999999 give 999998.
                                MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setPackNoteFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CONSIGNMENT_"+bu.getCode()))
			{
				bu.setLastConsignmentNoteNumber(noteNumber-1);
				bu.setNextConsignmentNoteNumber(Long.toString(noteNumber));
                                MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setConsignmentNoteFreeGap(seqMinMax.getDiff());
			}
			
			else if (seqName.equals("SEQ_WEIGHINGTICKET_"+bu.getCode()))
			{
				bu.setLastWeighingTicketNumber(noteNumber-1);
				bu.setNextWeighingTicketNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setWeighingTicketFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_INVOICE_"+bu.getCode()))
			{
				bu.setLastInvoiceNumber(noteNumber-1);
				bu.setNextInvoiceNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setInvoiceFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_STATEMENT_"+bu.getCode()))
			{
				bu.setLastStatementNumber(noteNumber-1);
				bu.setNextStatementNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setStatementFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_SOILTICKET_"+bu.getCode()))
			{
				bu.setLastSoilTicketNumber(noteNumber-1);
				bu.setNextSoilTicketNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setSoilTicketFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_REMITBATCH_"+bu.getCode()))
			{
				bu.setLastRemitBatchNumber(noteNumber-1);
				bu.setNextRemitBatchNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setRemitBatchFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CONTACTMGR_"+bu.getCode()))
			{
				bu.setLastContactMgrNumber(noteNumber-1);
				bu.setNextContactMgrNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setContactMgrFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_WORKORDER_"+bu.getCode()))
			{
				bu.setLastWorkOrderNumber(noteNumber-1);
				bu.setNextWorkOrderNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setWorkOrderFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_PURCHASEORDER_"+bu.getCode()))
			{
				bu.setLastPurchaseOrderNumber(noteNumber-1);
				bu.setNextPurchaseOrderNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setPurchaseOrderFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CLIENTDELNOTE_"+bu.getCode()))
			{
				bu.setLastClientDelNoteNumber(noteNumber-1);
				bu.setNextClientDelNoteNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setClientDelNoteFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CLIENTINVOICE_"+bu.getCode()))
			{
				bu.setLastClientInvoiceNumber(noteNumber-1);
				bu.setNextClientInvoiceNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setClientInvoiceFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_CREDITINVOICE_"+bu.getCode()))
			{
				bu.setLastCreditInvoiceNumber(noteNumber-1);
				bu.setNextCreditInvoiceNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setCreditInvoiceFreeGap(seqMinMax.getDiff());
			}
                           else if (seqName.equals("SEQ_PICKLIST_"+bu.getCode()))
                            {
                                    bu.setLastPickListNumber(noteNumber-1);
                                    bu.setNextPickListNumber(Long.toString(noteNumber));
                                    MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
                                    bu.setPickListFreeGap(seqMinMax.getDiff());
                            }
		else if (seqName.equals("SEQ_WEBORDER_"+bu.getCode()))
                            {
                                    bu.setLastWebOrderNumber(noteNumber-1);
                                    bu.setNextWebOrderNumber(Long.toString(noteNumber));
                                    MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
                                    bu.setWebOrderFreeGap(seqMinMax.getDiff());
                            }
		else if (seqName.equals("SEQ_WOREFERENCENUMBER_"+bu.getCode()))
			{
				bu.setLastWorkOrderReferenceNumber(noteNumber-1);
				bu.setNextWorkOrderReferenceNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setWorkOrderReferenceFreeGap(seqMinMax.getDiff());
			}
                                else if (seqName.equals("SEQ_EXTPRINTINVOICES_" + bu.getCode()))
			{
				bu.setLastExtInvoicesNumber(noteNumber - 1);
				bu.setNextExtInvoicesNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setExtInvoicesFreeGap(seqMinMax.getDiff());
			}
			else if (seqName.equals("SEQ_SHIPMENTLIST_" + bu.getCode()))
                            {
                                    bu.setLastShipmentListInvoicesNumber(noteNumber-1);
                                    bu.setNextShipmentListInvoicesNumber(Long.toString(noteNumber));
                                    MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
                                    bu.setShipmentListFreeGap(seqMinMax.getDiff());
                            }
			else if (seqName.equals("SEQ_CLEANROOMBATCHNR_" + bu.getCode()))
			{
				bu.setLastCleanRoomBatchNumber(noteNumber - 1);
				bu.setNextCleanRoomBatchNumber(Long.toString(noteNumber));
				MinMax seqMinMax = new MinMax(rs.getDouble(3), rs.getDouble(4));
				bu.setCleanRoomBatchFreeGap(seqMinMax.getDiff());
			}
                }
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
            finally
            {
                try
                {
                    DbUtils.close(rs,stmt);
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
                }
            }
		}
		return bu;
	}
	
	/**
	 * Falls back to "1" when the sequence query throws an SQLException, for example when the
	 * sequence is missing.
	 */
	protected String getSeqNextNumber(String seqName)
	{
		try
		{
			return getSequenceNextNumber(seqName);
		}
		catch (SQLException sqle)
		{
			return "1";
		}

	}
    
    /**
     * Same as calling the filtered version with no criteria, which returns all business units.
     */
    public ArrayList getCollectionForCombo() throws ServerArchipelException
	{
		return (ArrayList)getCollectionForCombo(null);
	}

	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList dataArray = null;
		
		//SELECTS 
        Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID from BUSINESSUNIT B ";
		String sqlWhere = " WHERE 0=0 ";
		// plant filter value, bound as a parameter
		boolean hasPlantFilter = false;
		Object plantID = null;

        try
        {
			dataArray = new ArrayList();
			
			// The plantID and ORServicingBU conditions are consumed here, so they are removed from
			// the caller's SelectionCriteria. Other conditions in sc are not applied to this
			// query.
			if (sc != null && sc.getConditionForField("plantID") != null)
			{
				sqlWhere = sqlWhere + " and B.PLANT_ID = ? ";
				hasPlantFilter = true;
				plantID = sc.getConditionForField("plantID").value;
				sc.removeCondition(sc.getConditionForField("plantID"));
			}
			
			if (sc != null && sc.getConditionForField("ORServicingBU") != null)
			{
				sqlWhere = sqlWhere + " and B.ORSERVICINGBU = 1 ";
				sc.removeCondition(sc.getConditionForField("ORServicingBU"));
			}

				
            stmt = con.prepareStatement(sqlStatement + sqlWhere);
            if (hasPlantFilter)
            {
                // A null filter value is bound as SQL NULL, and "PLANT_ID = NULL" matches no rows,
                // so the list comes back empty.
                if (plantID == null)
                    stmt.setNull(1, Types.VARCHAR);
                else
                    stmt.setString(1, String.valueOf(plantID));
            }
            rs = stmt.executeQuery();
            
            while (rs.next()) 
            {
                BusinessUnit bu = new BusinessUnit();
                
                bu.setID(rs.getLong(1));
                bu. setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                // Only the plant ID is set on the Plant. Its other fields are not loaded.
                bu.setPlant(new Plant(rs.getLong(4)));
                
                dataArray.add(bu);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        }
        finally
        {
            try
            {
                DbUtils.close(rs,stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        
        // Returns an empty list when nothing matches. It returns null only if the connection step
        // fails before the list is created.
        return dataArray;
	}
	
	/**
	 * Lists the BUs linked to the activity through BUSINESSUNITACTIVITIES, with ID, code and
	 * description only. A BU linked more than once appears once per link.
	 */
	public ArrayList getCollectionForActivity(long activity_id) throws ServerArchipelException
	{
		ArrayList dataArray = null;
		
		//SELECTS 
        Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION from BUSINESSUNIT B,BUSINESSUNITACTIVITIES A where B.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID and A.ACTIVITY_ID = ?";		
        try
        {
			dataArray = new ArrayList();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,activity_id);
            rs = stmt.executeQuery();
            
            while (rs.next()) 
            {
                BusinessUnit bu = new BusinessUnit();
                
                bu.setID(rs.getLong(1));
                bu. setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                
                dataArray.add(bu);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        }
        finally
        {
            try
            {
                DbUtils.close(rs,stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        
        return dataArray;
	}
}
