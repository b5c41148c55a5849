package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.CodeTapePlacement;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Data-access delegate for Product. Its only query builds the SELECT list, FROM list and WHERE
 * clause separately, and the row reader must consume the columns in exactly the order the SELECT
 * list emits them.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	/**
	 * Loads products, optionally filtered by sc, business unit and plant. Each row is either added
	 * as a Product or passed through tableRowHelper.mapObjectToRow first. On SQLException the
	 * error is handled and null is returned instead of a list.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc, long buID,
			ITableRowHelper tableRowHelper) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Product product = new Product();

		Language crtLanguage = getSession().getCurrentLanguage();
		long languageID = crtLanguage.getID();
		String crtLanguageID = String.valueOf(languageID);
		boolean selectOnlyCurrentPlant = false;
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		// Under US tax definition the taxable country is looked up from the current plant's
		// country, otherwise the single default is used. A null country drops the tax join and
		// selects three null placeholder columns instead.
		Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit()
						.getPlant().getCountry().getID(), false) : pdCountry
						.getTaxableCountry(); 

		boolean hasAmtSort = false;
		boolean hasMicross = false;
		boolean hasBDE = false;
    	int minMaxQtyToDeliverSetting=0;

    	try{
			// A settings lookup failure is only logged and treated as 0, which leaves out the
			// MIN/MAXQTYTODELIVER columns.
			minMaxQtyToDeliverSetting=systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");
		}catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			minMaxQtyToDeliverSetting=0;
		}

			// selectOnlyForPlant is a pseudo-condition and not a real column. It must be removed
			// from sc before getSQLWhere/doBindVariables run, and it is turned into the
			// PLANTPRODUCTSETTINGS join with a plant bind parameter.
			if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
				selectOnlyCurrentPlant = true;
				sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
			}
			
		boolean forCentralStockRoom = false;
		
		// forCentralStockRoom is also a pseudo-condition. Removing it here keeps it out of the
		// generated WHERE, and it adds four stockroom columns after the ranking columns.
		if(sc != null && sc.getConditionForField("forCentralStockRoom") != null){
			forCentralStockRoom = true;
			sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
		}
		
			hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
			hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
			hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);

		try {
			String sqlColumns = " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT.PACKINGSEQUENCE,  PRODUCT.PACKINGAMOUNT, PRODUCT.ACTIVE, PRODUCT.GARMENTSET, PRODUCT.PACK, PRODUCT.MODEL, "
					+ " PRODUCT.OCCUPANCYRELATED, PRODUCT.SPECIALSIZE, PRODUCT.VOLUMEUNITS, PRODUCT.THEORETICALWEIGHT,  PRODUCT.LEGACYPRODUCTCODE,  PRODUCT.SOILCOUNTMETHOD, PRODUCT.RECORDPASSIVESTOCK, "
					+ " PRODUCT.TYPEOFMERCHANDISE, PRODUCT.MINIMUMTURNAROUND, "
					+ " PRODUCT.AUTOREPLACEMENT, PRODUCT.SHORTDESCRIPTION, PRODUCT.ALLOWONEOFFORDERINGONRA, PRODUCT.CODETAPEPLACEMENT_ID, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
							crtLanguageID)
					+ ", "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
							crtLanguageID) + ", " + " PRODUCT.FABRIC_ID, FABRIC.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC",
							crtLanguageID) + ", " + " PRODUCT.COLOR_ID, COLOR.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR",
							crtLanguageID) + ", "
					+ " PRODUCT.SUPPLIER_ID, SUPPLIER.SUPPLIERNUMBER, SUPPLIER.NAME, "
					+ " PRODUCT.SIZETYPE_ID, SIZETYPE.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE",
							crtLanguageID) + ", " + " PRODUCT.WASHINGPROCESS_ID, WASHINGPROCESS.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS",
							crtLanguageID) + ", " + " PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP",
							crtLanguageID) + ", " +
						" PRODUCT.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID",
							"WEIGHINGCATEGORY", crtLanguageID) + ", "
					+ " PRODUCT.PARENTPRODUCT_ID, a.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID",
							"PRODUCT", crtLanguageID) + ", "
					+ " PRODUCT.REGISTRATIONUNIT_ID, REGISTRATIONUNIT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID",
							"REGISTRATIONUNIT", crtLanguageID) + ", "
					+ " PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, "
					+ " a.PRODUCTGROUP_ID, PRODUCTGROUPa.CODE, "
					+ getCFsDescriptionSubSelect("a.PRODUCTGROUP_ID", "PRODUCTGROUP",
							crtLanguageID) + ", " +
						" a.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORYa.CODE, "
					+ getCFsDescriptionSubSelect("a.WEIGHINGCATEGORY_ID",
							"WEIGHINGCATEGORY", crtLanguageID) + ", "
					+ " PRODUCT.INVOICECOLUMN, "
					+ " PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, "
					+ " PRODUCT.REPLACEMENTTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, PRODUCT.LOSSTURNOVERGROUP_ID, "
					+ " PRODUCT.MAXWASHES, PRODUCT.UNIQUEPOOLITEM, PRODUCT.PUTUPTYPE, PRODUCT.EXCHANGEMETHOD, PRODUCT.EANNUMBER, "
					+ " PRODUCT.FINISHINGCODE_ID, FINISHINGCODE.FINISHINGCODE, " +
						" PRODUCT.FULFILLMENTGROUP, PRODUCT.STOREACTIVESTOCKLOCATION, "
					+ " PRODUCT.MISPRODUCT_ID, MISPRODUCT.CODE, "
					+ " PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS, ";
			// When MICROSS is off, nine literal zeros stand in for the nine pdm columns, so later
			// column positions stay the same. The reader skips them with idx += 9.
			if (hasMicross)
				sqlColumns += " pdm.PRODUCT_ID, pdm.STORAGELINE, pdm.OVERFLOWLINE, pdm.OVERFLOWLINE2, pdm.CLEANLINE, "
						+ " pdm.AMBERWEIGHT, pdm.REDWEIGHT, pdm.OVERWEIGHT, pdm.DRYPROGRAM ";
			else
				sqlColumns += " 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
				sqlColumns += ", PRODUCT.MAXCARTQTY, " 
					+ " PRODUCT.ADVANCETURNOVERGROUP_ID , PRODUCT.CORRECTIONSTURNOVERGROUP_ID, PRODUCT.OPTIMAFACTOR, " 
					+ " PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID",
							"RESIDUALVALUESCHEME", crtLanguageID) + "  , PRODUCT.ABCCODE, null, ";
			// The BDE off branch selects 0 rather than NULL. The reader therefore sees a non-null
			// 0 and creates ProvisionGroup(0) instead of leaving it null.
			if (hasBDE)
				sqlColumns += " provgr.PROVISIONGROUP_ID";
			else
				sqlColumns += " 0 ";
				sqlColumns += " , PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID ";
				sqlColumns += " , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID ";
				sqlColumns += " , PRODUCT.DELIVERFROMONPICKLISTRSC ";
				sqlColumns += " , PRODUCT.ALTERNATIVESIZERESERVATION ";
			if (country != null)
				sqlColumns += ", TAXGROUP.TAXGROUP_ID, TAXGROUP.CODE,TAXGROUP.DESCRIPTION ";
			else
				sqlColumns += ", null, null, null ";
				// Column order from here must match the tail of the row reader. The optional
				// stockroom (4) and min/max quantity (2) blocks sit between the ranking and
				// LOANTURNOVERGROUP_ID and are guarded by the same flags on both sides.
				sqlColumns += ", PRODUCT.REMARK, PRODUCT.REMARKFORWEB " 
					+ " , PRODUCT.PRODUCTRANKING_ID, PRODUCTRANKING.RANKING "; if(forCentralStockRoom) sqlColumns += ", PRODUCT.DEFAULTSTOCKROOM_ID, PRODUCT.FIXEDSTOCKROOM, S.CODE, S.NAME ";
					if(minMaxQtyToDeliverSetting==1)sqlColumns+=", PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER ";
					sqlColumns+=", PRODUCT.LOANTURNOVERGROUP_ID, PRODUCT.EXTRABAG, PRODUCT.SALESONLY, PRODUCT.BULKPACKINGACTIVESTOCKTYPE, PRODUCT.MMPDEFAULTPERCENTAGE, PRODUCT.AUTOSOIL, PRODUCT.MATERIALLOSSPROTECTION ";

			// The left outer joins come before the comma-separated table list, because each join
			// attaches to the table immediately preceding it. Moving PRODUCT a after its joins
			// would rebind PRODUCTGROUPa, WEIGHINGCATEGORYa and provgr.
			String sqlTables = " from PRODUCT "
					+ " left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
					+ " left outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID "
					+ " left outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "
					+ " left outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID "
					+ " left outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID "
					+ " left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID "
					+ ((country != null) ? ("left outer join (PRODUCTTAX join TAXGROUP on "
							+ "\t\t\t\t\t\t\t\t\tPRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and "
							+ "\t\t\t\t\t\t\t\t\tPRODUCTTAX.COUNTRY_ID = " + country.getID() + ") " + " on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ")
							: "") 
							+ ((hasMicross) ? "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID "
											: "")
							+ ((forCentralStockRoom) ? " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID "
											: "")
					+ " , FABRIC, COLOR, "
					+ " SUPPLIER, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, "
					+ ((selectOnlyCurrentPlant) ? " PLANTPRODUCTSETTINGS PPS, "
							: "")
					+ " 	PRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID  "
					+ "		left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID "
					+ ((hasBDE) ? "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID "
							: "");

			// These are inner joins by equality. Products lacking a size type, parent, supplier,
			// color, fabric, registration unit or washing process are never returned. A top-level
			// product is returned only if its PARENTPRODUCT_ID points to an existing product.
			String sqlWhere = " where  PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and  PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and  PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID " 
				+ " and  PRODUCT.COLOR_ID = COLOR.COLOR_ID and  PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID " +
					"and  PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID " +
					"and  PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";

			String whereClause = getSQLWhere(sc);

			if (whereClause != null)
				sqlWhere += " and " + whereClause;

			// -1 means no business unit filter. Otherwise a product qualifies when its product
			// group's activity belongs to the business unit.
			if (buID != -1L)
				sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and "
						+ " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
						+ "  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";

			sqlWhere += (selectOnlyCurrentPlant) ? " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? "
					: "";

			String sqlStatement = sqlColumns + sqlTables + sqlWhere;

			stmt = con.prepareStatement(sqlStatement);

			// Bind order follows the order of the placeholders in the final SQL: first the sc
			// conditions, then the business unit, then the plant. Positions continue from the
			// number of sc conditions.
			int numberOfConditions = 0;

			if (whereClause != null) {
				doBindVariables(stmt, sc);
				if (sc != null)
					numberOfConditions = sc.getNoConditions();
			}

			if (buID != -1L)
				stmt.setLong(++numberOfConditions, buID);

			if (selectOnlyCurrentPlant)
				stmt.setLong(++numberOfConditions, getSession()
						.getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next()) {
				// idx walks the SELECT list in order. Every branch must advance it by the number
				// of columns it covers, whether the value is used or not.
				int idx = 1;
				long id = rs.getLong(idx++);
				product = new Product(id, false);
				product.setCode(rs.getString(idx++));
				product.setPackingSequence(rs.getInt(idx++));
				product.setPackingAmount(rs.getShort(idx++));
				product.setActive("Y".equals(rs.getString(idx++)));
				product.setGarmentSet("Y".equals(rs.getString(idx++)));
				product.setPack("Y".equals(rs.getString(idx++)));
				product.setModel("Y".equals(rs.getString(idx++)));
				product.setOccupancyRelated("Y".equals(rs.getString(idx++)));
				product.setSpecialSize("Y".equals(rs.getString(idx++)));
				product.setVolumeUnits(rs.getFloat(idx++));
				product.setTheoreticalWeight(rs.getDouble(idx++));
				product.setLegacyProductCode(rs.getString(idx++));
				product.setSoilCountMethod(rs.getInt(idx++));
				product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
				product.setTypeOfMerchandise(rs.getInt(idx++));
				product.setMinimumTurnAround(rs.getDouble(idx++));
				product.setAutoReplacement(rs.getDouble(idx++));
				product.setShortDescription(rs.getString(idx++));
				product.setAllowOrderingOnRA("Y".equals(rs.getString(idx++)));
				// The "Temp" in the variable name notwithstanding, this holds
				// CODETAPEPLACEMENT_ID. A null ID leaves the placement unset.
				long codeTempPlacementID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setCodeTapePlacement(new CodeTapePlacement(codeTempPlacementID));

				// The same description subselect is selected twice. The first feeds the short
				// description and the second feeds the long description.
				product.addDescription(new DescriptionObject('X', crtLanguage,
						rs.getString(idx++)));

				product.addLongDescription(new DescriptionObject('X',
						crtLanguage, rs.getString(idx++)));

				product.setFabric(new Fabric(rs.getLong(idx++), rs
						.getString(idx++), new DescriptionObject('X',
						crtLanguage, rs.getString(idx++))));

				product.setColor(new Color(rs.getLong(idx++), rs
						.getString(idx++), new DescriptionObject('X',
						crtLanguage, rs.getString(idx++))));

				product.setSupplier(new Supplier(rs.getLong(idx++), false, rs
						.getInt(idx++), rs.getString(idx++)));

				product.setSizeType(new SizeType(rs.getLong(idx++), rs
						.getString(idx++), new DescriptionObject('X',
						crtLanguage, rs.getString(idx++))));

				product.setWashingProcess(new WashingProcess(rs.getLong(idx++),
						rs.getString(idx++), new DescriptionObject('X',
								crtLanguage, rs.getString(idx++))));

				// For a null group ID the code and description columns are skipped (two
				// increments) so that idx stays aligned.
				long idProductGroup = rs.getLong(idx++);
				if (rs.wasNull()) {
					product.setProductGroup(null);
					idx++;
					idx++;
				} else {
					product.setProductGroup(new ProductGroup(idProductGroup, rs
							.getString(idx++), new DescriptionObject('X',
							crtLanguage, rs.getString(idx++))));
				}

				long idWeighingCategory = rs.getLong(idx++);
				if (rs.wasNull()) {
					product.setWeighingCategory(null);
					idx++;
					idx++;
				} else
					product.setWeighingCategory(new WeighingCategory(
							idWeighingCategory, rs.getString(idx++),
							new DescriptionObject('X', crtLanguage, rs
									.getString(idx++))));

				// The parent product fields come from alias a, which is the same PRODUCT table
				// joined by PARENTPRODUCT_ID.
				Product parentProduct = new Product(rs.getLong(idx++), rs
						.getString(idx++), new DescriptionObject('X',
						crtLanguage, rs.getString(idx++)));

				product.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++),
						rs.getString(idx++), new DescriptionObject('X',
								crtLanguage, rs.getString(idx++))));
				// The parent's own group and weighing category follow the system user and
				// timestamp columns in the SELECT list, so they are read here and not together
				// with the parent.
				product.setSystemUserID(rs.getLong(idx++));
				product.setTimestamp(rs.getTimestamp(idx++));

				idProductGroup = rs.getLong(idx++);
				if (rs.wasNull()) {
					parentProduct.setProductGroup(null);
					idx++;
					idx++;
				} else {
					parentProduct.setProductGroup(new ProductGroup(
							idProductGroup, rs.getString(idx++),
							new DescriptionObject('X', crtLanguage, rs
									.getString(idx++))));

				}

				idWeighingCategory = rs.getLong(idx++);
				if (rs.wasNull()) {
					parentProduct.setWeighingCategory(null);
					idx++;
					idx++;
				} else
					parentProduct.setWeighingCategory(new WeighingCategory(
							idWeighingCategory, rs.getString(idx++),
							new DescriptionObject('X', crtLanguage, rs
									.getString(idx++))));

				product.setParentProduct(parentProduct);

				product.setInvoiceColumn(rs.getInt(idx++));

				long tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setRentTurnoverGroup(new TurnoverGroup(tgID));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setWashTurnoverGroup(new TurnoverGroup(tgID));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setReplacementTurnoverGroup(new TurnoverGroup(tgID));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setSalesTurnoverGroup(new TurnoverGroup(tgID));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setLossTurnoverGroup(new TurnoverGroup(tgID));

				product.setMaxWashes(rs.getInt(idx++));
				product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
				product.setPutUpType(rs.getInt(idx++));
				product.setExchangeMethod(rs.getInt(idx++));
				// A null EAN is stored as -999 because getLong returns 0 for NULL.
				product.setEANNumber(rs.getLong(idx++));
				if (rs.wasNull())
					product.setEANNumber(-999L);
				// FINISHINGCODE and MISPRODUCT have a single dependent column, so only one idx is
				// skipped on null.
				long finishingCodeID = rs.getLong(idx++);
				if (rs.wasNull()) {
					product.setFinishingCode(null);
					idx++;
				} else
					product.setFinishingCode(new FinishingCode(finishingCodeID,
							rs.getString(idx++)));
				product.setFulFillmentGroup(rs.getInt(idx++));
				product.setStoreActiveStockLocation("Y".equals(rs
						.getString(idx++)));

				long misProductID = rs.getLong(idx++);
				if (rs.wasNull()) {
					product.setMISProduct(null);
					idx++;
				} else {
					product.setMISProduct(new MISProduct(misProductID, rs
							.getString(idx++)));
				}

				product.setBenchmarkRelevant("Y".equals(rs.getString(idx++)));

				Timestamp exportDate = rs.getTimestamp(idx++);
				product.setExportDate((rs.wasNull()) ? null : exportDate);

				product.setSquareMeters(rs.getDouble(idx++));

				// The first pdm column is the PRODUCTDETAILMICROSS key, used only to detect a
				// missing detail row. Eight value columns follow, so 8 are skipped when the key is
				// null, or 9 including the key when the module is off. An empty
				// ProductDetailMicross is attached even when no detail row exists.
				if (hasMicross) {
					product.setProductDetailMicross(new ProductDetailMicross());
					rs.getLong(idx++); // ID
					if (!rs.wasNull())
						product.getProductDetailMicross().fillValues(
								product.getID(), rs.getInt(idx++),
								rs.getInt(idx++), rs.getInt(idx++),
								rs.getInt(idx++), rs.getDouble(idx++),
								rs.getDouble(idx++), rs.getDouble(idx++),
								rs.getInt(idx++));
					else {
						idx += 8;
					}
				} else
					idx += 9;
				product.setMaxCartQty(rs.getInt(idx++));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product
							.setAdvanceTurnoverGroup(new TurnoverGroup(
									tgID));

				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setCorrectionsTurnoverGroup(new TurnoverGroup(tgID));

				product.setOptimaFactor(rs.getInt(idx++));
				// The sort address is fetched with a separate lookup per row and does not use a
				// column, so idx does not move.
				if (hasAmtSort)
					product.setSortAddress(pdSortAddressProduct.getSortAddress(id));
				long rvsID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					product
							.setDefaultResidualValueScheme(new ResidualValueScheme(
									rvsID));
					product.getDefaultResidualValueScheme().setCode(
							rs.getString(idx++));
					// The description here is tagged ' ' while all others use 'X'.
					product.getDefaultResidualValueScheme().addDescription(
							new DescriptionObject(' ', getSession().getCurrentLanguage(),
									rs.getString(idx++)));
				} else {
					idx++;
					idx++;
				}
				product.setABCCode(rs.getString(idx++));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setWashCOGTurnoverGroup(new TurnoverGroup(tgID));
				// When BDE is on this reads provgr from the parent product's
				// DEFAULTPROVISIONGROUP_ID (alias a) and not the product's own.
				long provisionGroup_ID = rs.getLong(idx++);
				if (!rs.wasNull())
					product
							.setDefaultProvisionGroup(new ProvisionGroup(
									provisionGroup_ID));
				else
					product.setDefaultProvisionGroup(null);

				product.setMountingProduct("Y".equals(rs.getString(idx++)));
				product.setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
				product.setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
				product.setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
				product.setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
				long idGrade = rs.getLong(idx++);
				if(rs.wasNull()){
					product.setDefaultQualityGrade(null);
				}else{
					product.setDefaultQualityGrade(new QualityGrade(idGrade, false));
				}
				
				product.setPercentageFirstDelivery(rs.getInt(idx++));
				
				idGrade = rs.getLong(idx++);
				if(rs.wasNull()){
					product.setDefaultSalesGrade(null);
				}else{
					product.setDefaultSalesGrade(new QualityGrade(idGrade, false));
				}
				
				idGrade = rs.getLong(idx++);
				if(rs.wasNull()){
					product.setDefaultMountingGrade(null);
				}else{
					product.setDefaultMountingGrade(new QualityGrade(idGrade, false));
				}
				product.setDeliverFromOnPickListRSC(rs.getInt(idx++));
				product.setAlternativeSizeReservation("Y".equals(rs.getString(idx++)));
				// Three tax columns: ID, code and description. With no taxable country they are
				// the null placeholders and are skipped together.
				if (country != null) {
					long idTaxGroup = rs.getLong(idx++);
					if (!rs.wasNull())
						product.setTaxGroup(new TaxGroup(idTaxGroup, rs
								.getString(idx++), rs.getString(idx++),
								country));
					else {
						idx++;
						idx++;
					}
				} else
					idx += 3;
				// REMARK and REMARKFORWEB are read as character streams via saveReader.
				product.setRemark(saveReader(rs.getCharacterStream(idx++)));
				product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));

				long idRanking = rs.getLong(idx++);
				if (!rs.wasNull()){
					product.setProductRanking(new ProductRanking(idRanking));
					product.getProductRanking().setRanking(rs.getString(idx++));
				} else{
					product.setProductRanking(null);
					idx++;
				}
				
				if(forCentralStockRoom){
					long defaultStockRoomID = rs.getLong(idx++);
					if (!rs.wasNull()){
						product.setDefaultStockroom(new StockRoom(defaultStockRoomID));
						product.setFixedStockRoom("Y".equals(rs.getString(idx++)));
						product.getDefaultStockroom().setCode(rs.getString(idx++));
						product.getDefaultStockroom().setName(rs.getString(idx++));
					}
					else{
						idx++;
						idx++;
						idx++;
					}
				}
				
				if(minMaxQtyToDeliverSetting==1){
					product.setMinQtyToDeliver(rs.getInt(idx++));
					product.setMaxQtyToDeliver(rs.getInt(idx++));
				}
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setLoanTurnoverGroup(new TurnoverGroup(tgID));
				product.setExtraBag("Y".equals(rs.getString(idx++)));
				product.setSalesOnly("Y".equals(rs.getString(idx++)));
				product.setBulkPackingActiveStockType(rs.getInt(idx++));
				product.setMMPDefaultPercentage(rs.getDouble(idx++));
				product.setAutoSoil("Y".equals(rs.getString(idx++)));
				// This is the last column, so idx is not incremented.
				product.setMaterialLossProtection(rs.getInt(idx));
				boolean added = false;
				// When a row helper is used, only the mapped row is kept and not the Product. A
				// false return from add stops reading any further rows.
				if (tableRowHelper != null) {
					Object obj = tableRowHelper.mapObjectToRow(product);
					added = al.add(obj);
					product = null;
				} else
					added = al.add(product);
				if (!added)
					break;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			al = null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	private PDSortAddressProduct pdSortAddressProduct;
	private IPDCountry pdCountry;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;	
}
