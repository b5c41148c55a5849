package obvatia.dal.plant;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.bl.session.RestAppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit>implements IPDBusinessUnit {
	
	private IPDDialogFlexFields pdDialogFlexFields;
	private IPDLabelLayout pdLabelLayout;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDLegalEntity pdLegalEntity;
	private RestAppServerCache restAppServerCache;

	@Override
	public ArrayList<BusinessUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A server-cache request is recognised only when forServerCache is the sole condition.
		// That condition is removed before the checks below, so the remaining criteria hold no
		// conditions and the full select runs. The flag still swaps each plant for its cached
		// instance.
		boolean forServerCache = isForServerCache(sc);
		if(forServerCache) {
			sc.removeCondition(sc.getConditionForField("forServerCache"));
		}

		// The activity and combo shortcuts apply only when their field is the first and only
		// condition. With other conditions added, the request falls through to the general select.
		if (sc != null && sc.getNoConditions() == 1 && "activity_id".equals(sc.getField(0))) {
			return getCollectionForActivity((Long) sc.getValue(0));
		}
	
		if (sc != null && sc.getNoConditions() == 1 && "combo".equals(sc.getField(0))) {
			return getCollectionForCombo();
		}
		// When combo comes first among several conditions, only the combo marker is dropped. The
		// remaining conditions are passed on to the combo query.
		if (sc != null && sc.getNoConditions() > 1 && "combo".equals(sc.getField(0))) {
			sc.removeCondition(sc.getConditionForField("combo"));
			return getCollectionForCombo(sc);
		}

		getSysUserID();
		long languageID = getSession().getCurrentLanguage().getID();
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PACKNOTENUMBERPREFIX, "
				+ " B.REGION_ID,"
				+ PersistenceDelegate.getCFsDescriptionSubSelect(
						"B.REGION_ID", "REGION",
						String.valueOf(languageID))
				+ " REGION_DESCRIPTION, "
				+ " B.DIVISION_ID,"
				+ PersistenceDelegate.getCFsDescriptionSubSelect(
						"B.DIVISION_ID", "DIVISION",
						String.valueOf(languageID))
				+ " DIVISION_DESCRIPTION, "
				+ " B.PLANT_ID, PLANT.NAME, PLANT.CODE,  "
				+ " B.SYSTEMUSER_ID, B.TIMESTAMP, "
				+ " B.WEIGHINGTICKETNUMBERPREFIX, B.CONSIGNMENTNOTENUMBERPREFIX, "
				+ " B.INVOICENUMBERPREFIX, B.STATEMENTNUMBERPREFIX, B.SOILTICKETNUMBERPREFIX, B.REMITBATCHNUMBERPREFIX, "
				+ " B.CONTACTMGRNUMBERPREFIX, B.WORKORDERNUMBERPREFIX, B.PURCHASEORDERNUMBERPREFIX, B.PACKNOTENUMBERLENGTH, "
				+ "B.WEIGHINGTICKETNUMBERLENGTH, "
				+ " B.CONSIGNMENTNOTENUMBERLENGTH, B.INVOICENUMBERLENGTH, "
				+ " B.STATEMENTNUMBERLENGTH, B.SOILTICKETNUMBERLENGTH, B.REMITBATCHNUMBERLENGTH,"
				+ "B.CONTACTMGRNUMBERLENGTH, B.WORKORDERNUMBERLENGTH, "
				+ " B.PURCHASEORDERNUMBERLENGTH, "
				+ " B.ILNNUMBER, B.STATUSBARCOLOR, B.vatnumber, B.internalvatnumber, B.LABELLAYOUTOUTSCANACTSTOCK_ID,"
				+ "B.currentbatchno, B.proteuslaundrycode, B.createContactCOG,  B.CONTACTCATEGORY_ID, B.FOLLOWUPUSER_ID  "
				+ ", B.PICKLISTNUMBERPREFIX, B.PICKLISTNUMBERLENGTH, B.ORSERVICINGBU, B.WEBORDERNUMBERPREFIX, B.WEBORDERNUMBERLENGTH  "
				+ ", B.EXTINVOICESNUMBERPREFIX,B.EXTINVOICESNUMBERLENGTH  "
				+ " , B.SHIPMENTLISTNUMBERPREFIX,B.SHIPMENTLISTNUMBERLENGTH ,"
				+ " B.CLEANROOMBATCHNUMBERPREFIX, B.CLEANROOMBATCHNUMBERLENGTH, B.ORPLANTDEPARTMENT_ID, B.ORPRODUCTIONLABELLAYOUT_ID, b.depositlocationorcontents, b.orcontentsreasoncode_id  "
				+ ", B.LEGALENTITY_ID, B.INVOICEPDFTEMPLATE, B.INVOICEPERIODCLOSEDATE, B.DEPOSITLOCATIONSTERILE, B.DEPOSITLOCATIONNONSTERILE from BUSINESSUNIT B,PLANT where "
				+ "B.PLANT_ID = PLANT.PLANT_ID ";
		try {
			// The base statement ends with a space after the join condition, so the extra filter
			// can be appended as "AND ...". Bind variables are set only when that filter exists.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement + "AND " + sqlWhere;
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			BusinessUnit aBusinessUnit = null;
			Long businessUnitID = null;
			Map<Long, LabelLayout> hmLabelLayout = new HashMap();
			Map<Long, PlantDepartment> hmPlantDepartment = new HashMap();
			Map<Long, LegalEntity> hmLegalEntity = new HashMap();
			
			// Columns are read by a running index, so every getter here must stay in the same
			// order as the select list above. Adding, removing or moving a column in one place
			// without the other shifts every later value.
			while (rs.next()) {
				int i = 1;
				aBusinessUnit = new BusinessUnit();
				businessUnitID = rs.getLong(i++);

				
				aBusinessUnit.setID(businessUnitID);
				aBusinessUnit.setCode(rs.getString(i++));
				aBusinessUnit.setDescription(rs.getString(i++));
				aBusinessUnit.setPackNoteNumberPrefix(rs.getString(i++));

				Region reg = new Region();
				// Region and division ids are read without a wasNull check, so a NULL column gives
				// an object with id 0 rather than null.
				reg.setID(rs.getLong(i++));
				reg.addDescription(new DescriptionObject('U', getSession()
						.getCurrentLanguage(), rs.getString(i++)));
				aBusinessUnit.setRegion(reg);

				Division div = new Division();
				div.setID(rs.getLong(i++));
				div.addDescription(new DescriptionObject('U', getSession()
						.getCurrentLanguage(), rs.getString(i++)));
				aBusinessUnit.setDivision(div);

				Plant plant = new Plant(rs.getLong(i++));
				plant.setName(rs.getString(i++));
				plant.setCode(rs.getString(i++));
				// For the server cache, the plant read from this row is replaced by the cached one
				// for the same id. The name and code read just above are then not used.
				if(forServerCache) {
					plant = restAppServerCache.getPlant(plant.getID());
				}
				aBusinessUnit.setPlant(plant);

				aBusinessUnit.setSystemUserID(rs.getLong(i++));
				aBusinessUnit.setTimestamp(rs.getTimestamp(i++));
				aBusinessUnit.setWeighingTicketNumberPrefix(rs.getString(i++));
				aBusinessUnit
						.setConsignmentNoteNumberPrefix(rs.getString(i++));
				aBusinessUnit.setInvoiceNumberPrefix(rs.getString(i++));
				aBusinessUnit.setStatementNumberPrefix(rs.getString(i++));
				aBusinessUnit.setSoilTicketNumberPrefix(rs.getString(i++));
				aBusinessUnit.setRemitBatchNumberPrefix(rs.getString(i++));
				aBusinessUnit.setContactMgrNumberPrefix(rs.getString(i++));
				aBusinessUnit.setWorkOrderNumberPrefix(rs.getString(i++));
				aBusinessUnit
						.setPurchaseOrderNumberPrefix(rs.getString(i++));
				// Number lengths are read as bytes, so a stored length outside the byte range will
				// not come through intact.
				aBusinessUnit.setPackNoteNumberLength(rs.getByte(i++));
				aBusinessUnit
						.setWeighingTicketNumberLength(rs.getByte(i++));
				aBusinessUnit
						.setConsignmentNoteNumberLength(rs.getByte(i++));
				aBusinessUnit.setInvoiceNumberLength(rs.getByte(i++));
				aBusinessUnit.setStatementNumberLength(rs.getByte(i++));
				aBusinessUnit.setSoilTicketNumberLength(rs.getByte(i++));
				aBusinessUnit.setRemitBatchNumberLength(rs.getByte(i++));
				aBusinessUnit.setContactMgrNumberLength(rs.getByte(i++));
				aBusinessUnit.setWorkOrderNumberLength(rs.getByte(i++));
				aBusinessUnit.setPurchaseOrderNumberLength(rs.getByte(i++));
				aBusinessUnit.setILNNumber(rs.getLong(i++));
				aBusinessUnit.setStatusBarColor(rs.getString(i++));
				aBusinessUnit.setVatNumber(rs.getString(i++));
				aBusinessUnit.setInternalVatNumber(rs.getString(i++));
				// getLong returns 0 for a SQL NULL, so wasNull is the only way to tell a missing
				// layout from id 0. Referenced ids go into the map with null values, so each id is
				// collected once for the batch load after the loop.
				long labelLayout_Id = rs.getLong(i++);
				if (rs.wasNull()){
					aBusinessUnit.setLabelLayoutActiveStock(null);
				} else {
					aBusinessUnit.setLabelLayoutActiveStock(new LabelLayout(labelLayout_Id));
					hmLabelLayout.put(Long.valueOf(labelLayout_Id), null);
				}
				aBusinessUnit.setCurrentBatchNo(rs.getString(i++));
				aBusinessUnit.setProteusLaundryCode(rs.getString(i++));
				aBusinessUnit.setCreateContactCOG(rs.getInt(i++));
				aBusinessUnit.setContactCategory(new ContactCategory(rs.getLong(i++)));
				aBusinessUnit.setFollowUpUser(new SysUserProfile(rs.getLong(i++)));
				aBusinessUnit.setPickListNumberPrefix(rs.getString(i++));
				aBusinessUnit.setPickListNumberLength(rs.getByte(i++));
				// Only a stored value of 1 marks the unit as OR servicing. NULL, 0 and any other
				// value give false.
				aBusinessUnit.setOrServicingBU(rs.getInt(i++) == 1 ? true : false);
				aBusinessUnit.setWebOrderNumberPrefix(rs.getString(i++));
				aBusinessUnit.setWebOrderNumberLength(rs.getByte(i++));
				aBusinessUnit.setExtInvoicesNumberPrefix(rs.getString(i++));
				aBusinessUnit.setExtInvoicesNumberLength(rs.getByte(i++));
				aBusinessUnit.setShipmentListNumberPrefix(rs.getString(i++));
				aBusinessUnit.setShipmentListNumberLength(rs.getByte(i++));
				aBusinessUnit.setCleanroomBatchNumberPrefix(rs.getString(i++));
				aBusinessUnit.setCleanroomBatchNumberLength(rs.getByte(i++));
				// The same id variable is reused for the next three nullable foreign keys. Each
				// wasNull call must come right after its own getLong.
				long id = rs.getLong(i++);
				if(!rs.wasNull()){
					aBusinessUnit.setOrPlantDepartment(new PlantDepartment(id));
					hmPlantDepartment.put(id, null);
				} else {
					aBusinessUnit.setOrPlantDepartment(null);
				}
				id = rs.getLong(i++);
				if(!rs.wasNull()){
					aBusinessUnit.setOrProductionLabelLayout(new LabelLayout(id));
					hmLabelLayout.put(id, null);
				} else {
					aBusinessUnit.setOrProductionLabelLayout(null);
				}
				aBusinessUnit.setDepositLocationORContents(rs.getString(i++));
				aBusinessUnit.setORContentsReasonID(rs.getLong(i++));
				id = rs.getLong(i++);
				if(!rs.wasNull()){
					aBusinessUnit.setLegalEntity(new LegalEntity(id));
					hmLegalEntity.put(id, null);
				} else {
					aBusinessUnit.setLegalEntity(null);
				}
				aBusinessUnit.setInvoicePdfTemplate(rs.getString(i++));
				aBusinessUnit.setInvoicePeriodCloseDate(rs.getDate(i++));
				aBusinessUnit.setDepositLocationSterile(rs.getString(i++));
				aBusinessUnit.setDepositLocationNonSterile(rs.getString(i++));
				
				dataArray.add(aBusinessUnit);
			}
			

				// Related objects are loaded in one call per type for all rows, not one query per
				// business unit. The placeholder objects set in the loop are then swapped for the
				// map entries that loadInfoMultiple fills.
				List<Long> buIDs = dataArray.stream().map(businessunit -> businessunit.getID()).collect(Collectors.toList());
				Map<Long, List<DialogFlexFields>> hmDialogFlexFields = pdDialogFlexFields.loadAllForMultipleParents(buIDs, "BusinessUnit");
				pdLabelLayout.loadInfoMultiple(hmLabelLayout);
				pdPlantDepartment.loadInfoMultiple(hmPlantDepartment);
				pdLegalEntity.loadInfoMultiple(hmLegalEntity);
				
				for (BusinessUnit businessUnit : dataArray) {
					List<DialogFlexFields> flexFields = hmDialogFlexFields.get(businessUnit.getID());
					// Units without flex fields keep their current list. A copy is set so the unit
					// does not share the list held in the loader's map.
					if(flexFields != null) {
						businessUnit.setAllDialogFlexFields(new ArrayList<>(flexFields));
					}

					// Only references set in the loop are replaced. A unit with no layout keeps
					// null, and a unit whose id was collected gets whatever the loader stored
					// under that id.
					if(businessUnit.getLabelLayoutActiveStock() != null) {
						businessUnit.setLabelLayoutActiveStock(hmLabelLayout.get(businessUnit.getLabelLayoutActiveStock().getID()));
					}
					if(businessUnit.getOrPlantDepartment() != null) {
						businessUnit.setOrPlantDepartment(hmPlantDepartment.get(businessUnit.getOrPlantDepartment().getID()));
					}
					if(businessUnit.getOrProductionLabelLayout() != null) {
						businessUnit.setOrProductionLabelLayout(hmLabelLayout.get(businessUnit.getOrProductionLabelLayout().getID()));
					}
					if(businessUnit.getLegalEntity() != null){
						businessUnit.setLegalEntity(hmLegalEntity.get(businessUnit.getLegalEntity().getID()));
					}
					
					
				}
			
		} catch (Exception e) {
			ExceptionHandlerServer
					.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			// Closing is handled separately so that a failure while closing is reported without
			// hiding the returned data.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception exception) {
				ExceptionHandlerServer.handle(exception, getSession()
						.getSysUserProfile().getName());
			}
		}

		return dataArray;
	}

	/**
	 * This is true only for a single forServerCache condition. A null criteria object gives false.
	 */
	private boolean isForServerCache(SelectionCriteria sc) {
		return sc != null && sc.getNoConditions() == 1 && "forServerCache".equals(sc.getField(0));
	}

	@Override
	public ArrayList<BusinessUnit> getCollectionPerSystemUser() throws ServerArchipelException {
		// The no-argument form is the same as calling with checkForOR set to false.
		return getCollectionPerSystemUser(false);
	}

	@Override
	public ArrayList<BusinessUnit> getCollectionPerSystemUser(boolean checkForOR) throws ServerArchipelException{
		return getCollectionPerSystemUser(checkForOR, null);
	}
	
}
