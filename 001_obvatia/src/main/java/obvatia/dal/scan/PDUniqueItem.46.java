package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Loads non-unique and ragged items through dynamic SQL built from a SelectionCriteria. Column
 * reads are positional, so each mapping loop must advance its index in the exact order the select
 * list and the visible or additional columns are emitted.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements
		IPDUniqueItem {
    
	private IPDWearerInventory pdWearerInventory;
	private IPDProductListPerCustomer pdProductListPerCustomer;

    @Override
	public ArrayList dynamicGetCollectionNonUnique(SelectionCriteria sc)
			throws ServerArchipelException {
		ResultSet rs = null;
		ArrayList al = null;
		PreparedStatement stmtRCCollection = null;
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		String sqlWhere = null;
		String sqlStatement1 = null;
		List<Class<?>> cache = Arrays.asList(Product.class, UniqueItemFlag.class, SizeDefinition.class,
				FinishingMethod.class, Modification.class, WearerInventoryModification.class, UniqueItemFlag.class);
		Transaction.startCaching(cache);
		// Registers the extra flag columns tied to visible-column rows 7 and 8. The mapping loop
		// reads them under extraColumns[0] as FLAG_ID followed by FLAGSTARTDATE.
		setDuplicateColumnsByRowNumOverride(new int[][] {});
		persistenceDelegateHelper
				.setAdditionalColumnsByRowNumOverride(new Object[][] {
						{ 7, 8, "A.FLAG_ID" }, { 7, 8, "A.FLAGSTARTDATE" } },
						getClass());
		// The item type is set before the SQL is prepared, which suggests it drives how
		// prepareDynamicSql and the column helpers build this query. It differs per method, 2 here
		// and 3 for rags.
		setItemType(2);

		try {
			
			sqlStatement1 = "A.NONUNIQUEITEM_ID, A.WEARERINVENTORY_ID, A.REPLACEMENTWORKORDERLINE_ID, WORKORDERLINE.WORKORDER_ID, A.SUBSTITUTEFORPRODUCT_ID, A.SUBSTITUTEFORSIZEDEFINITION_ID, WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.WEARERFUNCTION_ID, WEARERINVENTORY.PRODUCT_ID, WEARERINVENTORY.SIZEDEFINITION_ID, WEARERINVENTORY.FINISHINGMETHOD_ID, WEARERINVENTORY.SPECIALGRADE_ID, PRODUCT.SUPPLIER_ID, WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, WEARER.CUSTOMER_ID,A.REASONCODE_ID ";
			
			//FROM and JOIN statements
			sqlStatement = " from NONUNIQUEITEM A "
                    + "        left outer join FLAG on A.FLAG_ID = FLAG.FLAG_ID "
                    + "        left outer join (WORKORDERLINE left outer join WORKORDER ON WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID) on A.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID "
                    + "        left outer join PRODUCT P2 on A.SUBSTITUTEFORPRODUCT_ID = P2.PRODUCT_ID "
                    + "        left outer join SIZEDEFINITION S2 on A.SUBSTITUTEFORSIZEDEFINITION_ID = S2.SIZEDEFINITION_ID "
                    + "        left outer join REASONCODE ON A.REASONCODE_ID = REASONCODE.REASONCODE_ID "
                    + ", WEARERINVENTORY "
                    + "        left outer join QUALITYGRADE on WEARERINVENTORY.SPECIALGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID "
                    + ","
					+ "WEAREREMPLOYMENT, "
					+ "PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEARER "
					+ "where A.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID AND "
					+ "WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and "
					+ "WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID AND "
					+ "WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND "
					+ "WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID AND "
					+ "WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID ";

			//WHERE statement
			SelectionCriteria.ConditionObject co = sc
					.getConditionForField("wearerID");
			// sc is dereferenced on the line above, so this null check cannot protect the call.
			// Each recognised condition is turned into literal SQL and then removed, so that
			// getSQLWhere does not render it a second time.
			if (sc != null && co != null) {
				long wiID = (Long) co.value;
				// An id of zero or less adds no filter, but the condition is still removed from
				// the criteria.
				if (wiID > 0) {
					sqlStatement = sqlStatement + " AND WEARER.WEARER_ID = "
							+ wiID;
				}

				sc.removeCondition(co);
			}
			co = sc.getConditionForField("employmentNr");
			if (sc != null && co != null) {

				short valueCO = (Short) co.value;

				sqlStatement = sqlStatement
						+ " AND WEAREREMPLOYMENT.SEQUENCENUMBER =  "
						+ valueCO;

				sc.removeCondition(co);
			}
			co = sc.getConditionForField("wearerInventoryID");
			if (sc != null && co != null) {
				long wiID = (Long) co.value;
				if (wiID > 0) {
					sqlStatement = sqlStatement
							+ " AND A.WEARERINVENTORY_ID = " + wiID;
				}

				sc.removeCondition(co);
			}
			
			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			 boolean[] columns = getVisibleColumns(sc, 50);
			 boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			stmtRCCollection = con.prepareStatement(persistenceDelegateHelper
					.prepareDynamicSql(sc, sqlStatement, sqlStatement1,
							"A.NONUNIQUEITEM_ID", this));
			doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();			
			al = new ArrayList();
			NonUniqueItem obj;
			long id;
			// A count select returns a single-element list holding the row count. If the count
			// query yields no row, execution falls through to the while loop, which also finds no
			// rows, and an empty list is returned.
			if (isCountSelect(sc)) {
				if (rs.next()) {
					al.add(rs.getLong(1));
					return al;
				}
			}
			while (rs.next()) {
				int i = 1;
				id = rs.getLong(i++);
				obj = new NonUniqueItem(id);
				obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
				id = rs.getLong(i++);
				if (rs.wasNull()) {
					obj.setReplacementWorkOrderLine(null);
					// The select list always carries WORKORDER_ID after the work order line id, so
					// the index must skip it when the line is null to keep later columns aligned.
					i++; // skip WORKORDER
				} else {
					obj.setReplacementWorkOrderLine(new WorkOrderLine(id));
					id = rs.getLong(i++);
					obj.getReplacementWorkOrderLine().setWorkOrder(
							new WorkOrder(id));
				}
				id = rs.getLong(i++);
				if (rs.wasNull()) {
					obj.setSubstituteProduct(null);
				} else {
					obj.setSubstituteProduct(new Product(id));
				}
				id = rs.getLong(i++);
				// A substitute size is kept only together with a substitute product. A size id
				// without a product is dropped.
				if (rs.wasNull() || obj.getSubstituteProduct() == null) {
					obj.setSubstituteSizeDefinition(null);
				} else {
					obj.setSubstituteSizeDefinition(new SizeDefinition(id));
				}
				obj.getWearerInventory().setWearerEmployment(
						new WearerEmployment(rs.getLong(i++)));
				final long wearerfunctionId = rs.getLong(i++);
				if (rs.wasNull()) {
					obj.getWearerInventory().getWearerEmployment()
							.setWearerFunction(null);
				} else {
					obj.getWearerInventory().getWearerEmployment()
							.setWearerFunction(
									new WearerFunction(wearerfunctionId));
				}
				final long productId = rs.getLong(i++);
				obj.getWearerInventory().setProduct(new Product(productId));
				final long sizeDefinitionId = rs.getLong(i++);
				obj.getWearerInventory().setSizeDefinition(
						new SizeDefinition(sizeDefinitionId));
				final long finishingMethodId = rs.getLong(i++);
				obj.getWearerInventory().setFinishingMethod(
						new FinishingMethod(finishingMethodId));
				final long gradeID = rs.getLong(i++);

				if (rs.wasNull()) {
					obj.getWearerInventory().setSpecialGrade(null);
				} else {
					obj.getWearerInventory()
							.setSpecialGrade(new QualityGrade(gradeID));
				}
				obj
						.getWearerInventory()
						.getProduct()
						.setSupplier(
								new Supplier(rs.getLong(i++)));
				obj
						.getWearerInventory()
						.getWearerEmployment()
						.setDistributionPoint(
								new DistributionPoint(rs.getLong(i++)));
				long custID = rs.getLong(i++);
				// The product list entry is looked up as of today, for the customer and the wearer
				// inventory's product, size and finishing method. It may be null, and each use
				// below checks for that.
				final ProductListPerCustomer plpc = pdProductListPerCustomer
						.getProductListPerCustomerLoadInfo(new java.sql.Date(System.currentTimeMillis()), custID, obj
								.getWearerInventory().getProduct().getID(), obj
								.getWearerInventory().getSizeDefinition()
								.getID(), obj.getWearerInventory()
								.getFinishingMethod().getID());
				if (isBNL()&& plpc!=null) {
					//set the allowToReplace
					try{
						
						plpc.setAllowToReplace("Y".equals(HelperService.getObjectByCode("PRODUCTLISTPERCUSTOMER", "ALLOWTOREPLACE", 1,  new String[]{"PRODUCTLISTPERCUSTOMER_ID"}, new Object[]{plpc.getID()})));
						obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
					}catch(Exception e){
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
				}
                if (plpc != null && plpc.isCodeUniquely()) {
                    obj.setCanBeUniquelyCoded(true);
                }
				obj.setReasonCode(new ReasonCode(rs.getLong(i++)));

				if (extraColumns[0]) {
					id = rs.getLong(i++);
					if (!rs.wasNull()) {
						obj.setFlag(new Flag(id));
						obj.setFlagStartDate(rs.getDate(i++));
					} else {
						// A missing flag still occupies two columns, FLAG_ID and FLAGSTARTDATE.
						// Only the id was consumed above, so one more slot is skipped here.
						i += 1;
					}
					
				}
				if (columns[1]) {
					obj.getWearerInventory().getProduct().setCode(rs.getString(i++));
					if (obj.getSubstituteProduct()!=null){				
						obj.getSubstituteProduct().setCode(rs.getString(i++));
					} else {
						// Product code and substitute product code come as a pair of columns. The
						// substitute slot is skipped when there is no substitute so the index
						// stays in step.
						i++;
					}
				}
				if (columns[2]) {
					if (obj.getWearerInventory().getSizeDefinition() != null){
						obj.getWearerInventory().getSizeDefinition().setCode(rs.getString(i++));
					} else {
						i++;
					}
					if (obj.getSubstituteSizeDefinition()!=null){				
						obj.getSubstituteSizeDefinition().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}
				if (columns[3]) {
					DescriptionObject dob = new DescriptionObject('U', getSession()
							.getCurrentLanguage(), rs.getString(i++));
					ArrayList descr = new ArrayList();
					descr.add(dob);
					obj.getWearerInventory().getProduct().setAllDescriptions(descr);
					if (obj.getSubstituteProduct()!=null){
						dob = new DescriptionObject('U', getSession()
								.getCurrentLanguage(), rs.getString(i++));
						descr = new ArrayList();
						descr.add(dob);
						obj.getSubstituteProduct().setAllDescriptions(descr);
					} else {
						i++;
					}
				}
				if (columns[4]) {
					obj.getWearerInventory().getWearerEmployment().setSequenceNumber(rs.getShort(i++));
				}
				
				if (columns[5]) {
					obj.setIssueDate(rs.getDate(i++));
				}
				if (columns[6]) {
					// Modifications are loaded through a separate query for each row. They use no
					// result set column, so the index is not advanced.
					obj.getWearerInventory().setAllModifications(pdWearerInventory.loadAllModifications(obj.getWearerInventory().getID()));
				}
				if (columns [7]) {
					if (obj.getFlag()!=null){
						obj.getFlag().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}
				if (columns[8]) {
					if (obj.getFlag()!=null){
						DescriptionObject dob = new DescriptionObject('U', getSession()
								.getCurrentLanguage(), rs.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getFlag().setAllDescriptions(descr);
					} else {
						i++;
					}
				}
				if (columns[9]) {
					DescriptionObject dob = new DescriptionObject('U', getSession()
							.getCurrentLanguage(), rs.getString(i++));
					ArrayList descr = new ArrayList();
					descr.add(dob);
					obj.getWearerInventory().getSizeDefinition().setAllDescriptions(descr);
					if (obj.getSubstituteSizeDefinition()!=null){
						dob = new DescriptionObject('U', getSession()
								.getCurrentLanguage(), rs.getString(i++));
						descr = new ArrayList();
						descr.add(dob);
						obj.getSubstituteSizeDefinition().setAllDescriptions(descr);
					} else {
						i++;
					}
				}
				
				// Columns 10 to 29 and 35 to 40 are not mapped here. The index therefore assumes
				// prepareDynamicSql emits no columns for those positions in this item type.
				if (columns[30]) {
					if (obj.getWearerInventory().getFinishingMethod()!=null){
						obj.getWearerInventory().getFinishingMethod().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}
				if (columns[31]) {
					if (obj.getWearerInventory().getFinishingMethod()!=null){
						DescriptionObject dob = new DescriptionObject('U', getSession()
								.getCurrentLanguage(), rs.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getWearerInventory().getFinishingMethod().setAllDescriptions(descr);
					} else {
						i++;
					}
				}
				if (columns[32]) {
					if (obj.getWearerInventory().getSpecialGrade() != null) {
						obj.getWearerInventory().getSpecialGrade().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}
				if (columns[33]) {
					if (obj.getWearerInventory().getSpecialGrade() != null) {
						DescriptionObject dob = new DescriptionObject('U', getSession()
								.getCurrentLanguage(), rs.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getWearerInventory().getSpecialGrade().setAllDescriptions(descr);
					} else {
						i++;
					}
				}
				if (columns[34]) {
					obj.setSequenceNumber(rs.getInt(i++));
				}
				if (columns[41]) {
					obj.setSystemUserID(rs.getLong(i++));
				}
				if (columns[42]) {
					obj.setTimestamp(rs.getTimestamp(i++));
				}
				if (columns[43]) {
					if (obj.getReplacementWorkOrderLine() != null) {
						// This replaces the WorkOrder set earlier with a new one that carries only
						// the number, so the WORKORDER_ID read before is discarded.
						obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
						obj.getReplacementWorkOrderLine().getWorkOrder()
								.setWorkOrderNumber(rs.getLong(i++));
					} else {
						i++;
					}
				}
				if (columns[44]) {
					obj.getReasonCode().setCode(rs.getString(i++));
				}
				if (columns[45]) {
					DescriptionObject dob = new DescriptionObject('U', getSession()
							.getCurrentLanguage(), rs.getString(i++));
					ArrayList descr = new ArrayList();
					descr.add(dob);
					obj.getReasonCode().setAllDescriptions(descr);
				}
				if (columns[46]) {
					obj.setStartRentDate(rs.getDate(i++));
				}
				if (columns[47]) {
					obj.setChargedForLoss("Y".equals(rs.getString(i++)));
				}

				// Both label layouts depend on this plpc id. A null wearer function is read back
				// as 0 and is passed on as -1.
				final long plpcId = pdProductListPerCustomer.getPlpcId(custID,productId,sizeDefinitionId,finishingMethodId);
				// label type 1: code label
				final LabelLayout codeLabelLayout = getConfiguredLabelLayout(custID,wearerfunctionId!=0?wearerfunctionId:-1,plpcId,1);
				obj.setCodeLabelLayout(codeLabelLayout);

				// label type 2: name label
				final LabelLayout nameLabelLayout	 = getConfiguredLabelLayout(custID,wearerfunctionId!=0?wearerfunctionId:-1,plpcId,2);
				obj.setNameLabelLayout(nameLabelLayout);

				al.add(obj);


			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Caching is stopped and resources are closed on every path, including the early count
			// return and SQL errors.
			Transaction.stopCaching();
			DbUtils.close(rs, stmtRCCollection);
		}
		// On an SQLException, al stays null unless ExceptionHandlerServer.handle throws.
		return al;
	}

	@Override
	public ArrayList dynamicGetCollectionRags(SelectionCriteria sc)
			throws ServerArchipelException {
		ResultSet rs = null;
		ArrayList al = null;
		PreparedStatement stmtRCCollection = null;
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		String sqlStatement1 = null;
		String sqlWhere = null;
		
		setDuplicateColumnsByRowNumOverride(new int[][] {});
		persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(
				new Object[][] {}, getClass());
		setItemType(3);

		try {
			// Only the id and the employment sequence number are selected. All other fields come
			// from genericLoad.
			sqlStatement1 = "R.RAGGEDITEM_ID, WE.SEQUENCENUMBER ";

			//FROM and JOIN statements
			sqlStatement = " from RAGGEDITEM R, WEAREREMPLOYMENT WE, PRODUCT, SIZEDEFINITION, BUSINESSUNIT, RAGREASON, STATUS, STAY, QUALITYGRADE\t"
					+ "  where ((R.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID) OR "
					+ " (nvl(R.WEAREREMPLOYMENT_LINK_ID, 0) = 0 and\n\t"
					+ "           R.LASTWEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID)) and "
					+ "PRODUCT.PRODUCT_ID = R.PRODUCT_LINK_ID AND "
					+ "SIZEDEFINITION.SIZEDEFINITION_id = r.sizedefinition_link_id AND "
					+ "BUSINESSUNIT.BUSINESSUNIT_ID = R.BUSINESSUNIT_ID AND "
					+ "R.PREVSTATUS_ID = STATUS.STATUS_ID AND R.PREVSTAY_ID = STAY.STAY_ID AND "
					+ "RAGREASON.RAGREASON_ID = R.RAGREASON_ID AND "
					+ "QUALITYGRADE.QUALITYGRADE_ID = R.QUALITYGRADE_ID";

			//WHERE statement
			SelectionCriteria.ConditionObject co = sc
					.getConditionForField("wearerID");
			if (sc != null && co != null) {
				long wiID = (Long) co.value;
				if (wiID > 0) {
					sqlStatement = sqlStatement + " AND WE.WEARER_ID = "
							+ wiID;
				}

				sc.removeCondition(co);
			}
			co = sc.getConditionForField("employmentNr");
			if (sc != null && co != null) {
				sqlStatement = sqlStatement
						+ " AND WE.SEQUENCENUMBER =  " + ((Short) co.value).shortValue();

				sc.removeCondition(co);
			}
			co = sc.getConditionForField("productID");
			if (sc != null && co != null) {
				long prID = (Long) co.value;
				if (prID > 0) {
					sqlStatement = sqlStatement
							+ " AND R.PRODUCT_LINK_ID = " + prID;
				}

				sc.removeCondition(co);
			}
			co = sc.getConditionForField("sizeID");
			if (sc != null && co != null) {
				long szID = (Long) co.value;
				if (szID > 0) {
					sqlStatement = sqlStatement
							+ " AND R.SIZEDEFINITION_LINK_ID = " + szID;
				}

				sc.removeCondition(co);
			}

			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			
			stmtRCCollection = con.prepareStatement(persistenceDelegateHelper
					.prepareDynamicSql(sc, sqlStatement, sqlStatement1,
							"R.RAGGEDITEM_ID", this));
			doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();
			al = new ArrayList();
			RaggedItem obj;
			long id;
			if (isCountSelect(sc)) {
				if (rs.next()) {
					al.add(rs.getLong(1));
					return al;
				}
			}
			while (rs.next()) {
				id = rs.getLong(1);
				obj = new RaggedItem(id);
				genericLoad(obj);
				// The employment is loaded by genericLoad and may be null. The sequence number is
				// taken from the joined row rather than from a second query.
				if (obj.getWearerEmployment() != null) {
					obj.getWearerEmployment().setSequenceNumber(rs.getShort(2));
				}
				// Business unit info is loaded for each row, which costs one extra lookup per
				// ragged item.
				genericLoadInfo(obj.getBusinessUnit());
				al.add(obj);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtRCCollection);
		}
		
		return al;
	}
   
}
