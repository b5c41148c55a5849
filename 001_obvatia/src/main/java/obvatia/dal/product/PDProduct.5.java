package obvatia.dal.product;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.CodeTapePlacement;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Intrastat;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.springframework.stereotype.Repository;

/**
 * Product persistence delegate.
 * 
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	/**
	 * Maps one product row onto obj by column position, so the order of the reads here must match
	 * the select column order exactly; inserting or dropping a read shifts every later field.
	 * Returns the index one past the last column read.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Product obj, int idx) throws SQLException {
		// Column 1 is skipped and reading starts at column 2, which means the idx argument is not
		// used here.
		int cnt = 2;
		Product ret = obj;
		ret.setCode(rs.getString(cnt++));
		ret.setPackingSequence(rs.getInt(cnt++));
		ret.setPackingAmount(rs.getShort(cnt++));
		// Flag columns count as true only for an exact "Y"; null, lowercase or any other value
		// reads as false.
		ret.setActive("Y".equals(rs.getString(cnt++)));
		ret.setGarmentSet("Y".equals(rs.getString(cnt++)));
		ret.setPack("Y".equals(rs.getString(cnt++)));
		ret.setModel("Y".equals(rs.getString(cnt++)));
		ret.setOccupancyRelated("Y".equals(rs.getString(cnt++)));
		ret.setSpecialSize("Y".equals(rs.getString(cnt++)));
		ret.setVolumeUnits(rs.getFloat(cnt++));
		ret.setTheoreticalWeight(rs.getDouble(cnt++));
		ret.setLegacyProductCode(rs.getString(cnt++));
		ret.setFabric(new Fabric(rs.getLong(cnt++)));
		ret.setColor(new Color(rs.getLong(cnt++)));
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after the read to tell
		// a missing reference from id 0.
		long idSupplier = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setSupplier(null);
		} else {
			ret.setSupplier(new Supplier(idSupplier));
		}
		ret.setSizeType(new SizeType(rs.getLong(cnt++)));
		ret.setWashingProcess(new WashingProcess(rs.getLong(cnt++)));
		long idProductGroup = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setProductGroup(null);
		} else {
			ret.setProductGroup(new ProductGroup(idProductGroup));
		}
		long idWeighingCategory = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setWeighingCategory(null);
		} else {
			ret.setWeighingCategory(new WeighingCategory(idWeighingCategory));
		}
		// No null check here, so a NULL parent column still yields a Product built with id 0,
		// never null; the same holds for fabric, color, size type, washing process and
		// registration unit.
		ret.setParentProduct(new Product(rs.getLong(cnt++)));
		ret.setRegistrationUnit(new RegistrationUnit(rs.getLong(cnt++)));
		ret.setSoilCountMethod(rs.getInt(cnt++));
		ret.setRecordPassiveStock("Y".equals(rs.getString(cnt++)));
		ret.setTypeOfMerchandise(rs.getInt(cnt++));
		ret.setMinimumTurnAround(rs.getDouble(cnt++));
		ret.setAutoReplacement(rs.getDouble(cnt++));
		ret.setShortDescription(rs.getString(cnt++));
		ret.setSystemUserID(rs.getLong(cnt++));
		ret.setTimestamp(rs.getTimestamp(cnt++));
		ret.setInvoiceColumn(rs.getInt(cnt++));
		// The shared id variable is reused for several optional references; each wasNull check
		// must follow its own getLong before the next read overwrites it.
		long id = rs.getLong(cnt++);
		ret.setRentTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setWashTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setReplacementTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setSalesTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setImage(rs.wasNull() ? null : new Image(id));
		ret.setMaxWashes(rs.getInt(cnt++));
		ret.setUniquePoolItem("Y".equals(rs.getString(cnt++)));
		ret.setPutUpType(rs.getInt(cnt++));
		ret.setExchangeMethod(rs.getInt(cnt++));
		// A NULL EAN is first stored as 0 by getLong and then replaced by -999, so callers see
		// -999 rather than 0 for a missing number.
		ret.setEANNumber(rs.getLong(cnt++));
		// -999 marks a missing EAN number
		if (rs.wasNull()) ret.setEANNumber(-999L);
		id = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setFinishingCode(null);
		} else {
			ret.setFinishingCode(new FinishingCode(id));
		}
		ret.setFulFillmentGroup(rs.getInt(cnt++));
		ret.setStoreActiveStockLocation("Y".equals(rs.getString(cnt++)));
		id = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setMISProduct(null);
		} else {
			ret.setMISProduct(new MISProduct(id));
		}
		id = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setIntrastat(null);
		} else {
			ret.setIntrastat(new Intrastat(id));
		}
		ret.setBenchmarkRelevant("Y".equals(rs.getString(cnt++)));
		id = rs.getLong(cnt++);
		ret.setLossTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		ret.setMaxCartQty(rs.getInt(cnt++));
		id = rs.getLong(cnt++);
		ret.setAdvanceTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setCorrectionsTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		ret.setOptimaFactor(rs.getInt(cnt++));
		id = rs.getLong(cnt++);
		ret.setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(id));
		ret.setABCCode(rs.getString(cnt++));
		long provisionGroupID = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setDefaultProvisionGroup(new ProvisionGroup(provisionGroupID));
		} else {
			ret.setDefaultProvisionGroup(null);
		}
		ret.setExportDate(rs.getTimestamp(cnt++));
		ret.setSquareMeters(rs.getDouble(cnt++));
		id = rs.getLong(cnt++);
		ret.setWashCOGTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		ret.setMountingProduct("Y".equals(rs.getString(cnt++)));
		ret.setShowOnMountingOrder("Y".equals(rs.getString(cnt++)));
		ret.setShowOnDisMountingOrder("Y".equals(rs.getString(cnt++)));
		ret.setShowOnPickListRsc("Y".equals(rs.getString(cnt++)));
		ret.setUseGradeCategoryDefect("Y".equals(rs.getString(cnt++)));
		long idGrade = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setDefaultQualityGrade(null);
		} else {
			ret.setDefaultQualityGrade(new QualityGrade(idGrade));
		}
		ret.setPercentageFirstDelivery(rs.getInt(cnt++));
		idGrade = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setDefaultSalesGrade(new QualityGrade(idGrade));
		} else {
			ret.setDefaultSalesGrade(null);
		}
		idGrade = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setDefaultMountingGrade(new QualityGrade(idGrade));
		} else {
			ret.setDefaultMountingGrade(null);
		}
		ret.setDeliverFromOnPickListRSC(rs.getInt(cnt++));
		ret.setAlternativeSizeReservation("Y".equals(rs.getString(cnt++)));
		ret.setDeliverFromOnPickListRSCMO(rs.getInt(cnt++));
		ret.setDeliverFromOnPickListRSCSN(rs.getInt(cnt++));
		ret.setLotNumberRequired("Y".equals(rs.getString(cnt++)));
		ret.setOrPackContentsAllowed(rs.getInt(cnt++));
		ret.setPackType(rs.getInt(cnt++));
		long idTreatmentCheckScheme = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setTreatmentCheckScheme(new TreatmentCheckScheme(idTreatmentCheckScheme));
		} else {
			ret.setTreatmentCheckScheme(null);
		}
		// Remark columns are read as character streams and passed through saveReader before the
		// next column is read.
		ret.setRemark(saveReader(rs.getCharacterStream(cnt++)));
		ret.setRemarkForWeb(saveReader(rs.getCharacterStream(cnt++)));
		long idProdRanking = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setProductRanking(new ProductRanking(idProdRanking));
		} else {
			ret.setProductRanking(null);
		}
		// Unlike the other optional references, a NULL default stockroom leaves whatever stockroom
		// obj already had, because no else branch sets null.
		long idDefaultStockroom = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setDefaultStockroom(new StockRoom(idDefaultStockroom));
		}
		ret.setFixedStockRoom("Y".equals(rs.getString(cnt++)));
		// A NULL minimum quantity is stored as 0, the same as an explicit 0, so the two cannot be
		// told apart after loading.
		int res = rs.getInt(cnt++);
		if (rs.wasNull()) {
			ret.setMinQtyToDeliver(0);
		} else {
			ret.setMinQtyToDeliver(res);
		}
		res = rs.getInt(cnt++);
		if (rs.wasNull()) {
			ret.setMaxQtyToDeliver(0);
		} else {
			ret.setMaxQtyToDeliver(res);
		}
		long mrpCodeID = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setMrpCode(null);
		} else {
			ret.setMrpCode(new MRPCode(mrpCodeID));
		}
		long productSortGroupID = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setProductSortGroup(null);
		} else {
			ret.setProductSortGroup(new ProductSortGroup(productSortGroupID));
		}
		ret.setPackingGroup(rs.getInt(cnt++));
		ret.setPackingProductType(rs.getInt(cnt++));
		long loanTurnoverGroupId = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setLoanTurnoverGroup(null);
		} else {
			ret.setLoanTurnoverGroup(new TurnoverGroup(loanTurnoverGroupId));
		}
		ret.setExtraBag("Y".equals(rs.getString(cnt++)));
		ret.setMinApprovalQty(rs.getInt(cnt++));
		ret.setSizeBreakDown("Y".equals(rs.getString(cnt++)));
		// This count is kept as null when the column is NULL instead of falling back to 0, so the
		// setter must accept a boxed value.
		int noOfWashesNoCheckPoint = rs.getInt(cnt++);
		if (rs.wasNull()) {
			ret.setNoOfWashesNoCheckPoint(null);
		} else {
			ret.setNoOfWashesNoCheckPoint(noOfWashesNoCheckPoint);
		}
		ret.setChargeLossForPool("Y".equals(rs.getString(cnt++)));
		ret.setConfirmProductOnPda(rs.getInt(cnt++));
		ret.setTotalPackWeight(rs.getDouble(cnt++));
		ret.setPackVolumeUnits(rs.getDouble(cnt++));
		ret.setAllowPreWash(rs.getInt(cnt++));
		long rentNotRetTurnoverGroupId = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setRentNotRetTurnoverGroup(null);
		} else {
			ret.setRentNotRetTurnoverGroup(new TurnoverGroup(rentNotRetTurnoverGroupId));
		}
		ret.setMaximumNumberOfRepairs(rs.getInt(cnt++));
		ret.setMaterialMaintenanceProtection(rs.getInt(cnt++));
		ret.setCustomGarmentCharge("Y".equals(rs.getString(cnt++)));
		ret.setCleanRoomBatchPairScan("Y".equals(rs.getString(cnt++)));
		ret.setDirectDeliveryToBillRelationship("Y".equals(rs.getString(cnt++)));
		id = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setFabric2(new Fabric(id));
		} else {
			ret.setFabric2(null);
		}
		id = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setFabric3(new Fabric(id));
		} else {
			ret.setFabric3(null);
		}
		ret.setUhfTagged(rs.getInt(cnt++));
		ret.setSalesOnly("Y".equals(rs.getString(cnt++)));
		ret.setBulkPackingActiveStockType(rs.getInt(cnt++));
		ret.setMMPDefaultPercentage(rs.getDouble(cnt++));
		ret.setAutoSoil("Y".equals(rs.getString(cnt++)));
		ret.setMaterialLossProtection(rs.getInt(cnt++));
		ret.setAllowOrderingOnRA("Y".equals(rs.getString(cnt++)));
		id = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setCodeTapePlacement(new CodeTapePlacement(id));
		} else {
			ret.setCodeTapePlacement(null);
		}
		// Only the value 2 switches suppression on; 0, 1, NULL (read as 0) and any other number
		// give false.
		ret.setSuppressOnPackingReports(rs.getInt(cnt++) == 2);
		// cnt now points past the last column, so a caller can go on reading further columns from
		// the same row at that index.
		return cnt;
	}

	@Override
	public void loadDetails(Product obj) throws ServerArchipelException {
		this.loadProductDetails(obj, false);
	}

	@Override
	public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts) throws ServerArchipelException {
		this.loadProductDetails(obj, loadPartiallySupplierProducts, false);
	}

}
