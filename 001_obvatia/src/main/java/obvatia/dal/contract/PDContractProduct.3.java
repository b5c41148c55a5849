package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.contract.ContractProductPricing;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.bm6.IPDContractProductBM6;
import obvatia.dal.billing.bm6.PDContractProductBM6;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Repository that reads contract products together with their optional detail rows. Each detail
 * row comes from a separate table that is joined by CONTRACTPRODUCT_ID.
 */
@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns each live contract product mapped to its detail parts, in this fixed order: billing,
	 * add-billing, order/delivery, miscellaneous, BG protection, image care, pricing. An entry is
	 * null when that table has no row, and pricing is always null when neither charge-percentage
	 * module is active. Only products with ENDDATE on or after today are returned. A non-empty
	 * selectedContractProductIDs restricts the result to those IDs. A null or empty list returns
	 * only released products instead. On any failure the error goes to the server handler and an
	 * empty map is returned.
	 */
	@Override
	public Map<ContractProduct, List<ContractProduct>> getContractProductsForCopyPLPC(long contractID, List<Long> selectedContractProductIDs, boolean brandRestriction, long contractCustomerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final HashMap<ContractProduct, List<ContractProduct>> contractProducts = new HashMap<>();
		
		// The module flags decide both the SQL text and how many columns each row carries, so they
		// are read once before the query is built.
		final boolean hasLossChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
		final boolean hasSRChargepercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.SRCHARGEPERCENTAGE);
		final boolean hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		// The BM6 loader is only fetched when the module is present. It stays null otherwise and
		// is only used behind the same flag.
		final IPDContractProductBM6 pdContractProductBM6 = hasBillingMethod6 ? Main.getBean(PDContractProductBM6.class) : null;
		
		try {
			// Null and empty both count as "no selection" and fall back to the RELEASED = 'Y'
			// filter.
			final boolean usingSelectProducts = selectedContractProductIDs != null && !selectedContractProductIDs.isEmpty();
			// The CONTRACTPRODUCTPRICING join and its three columns exist only when this is true.
			// The row reader must skip the pricing block under the same condition.
			final boolean usingChargePercentage = hasLossChargePercentage || hasSRChargepercentage;
			
			final String sqlStatement;
			// Column order is the contract with the reader below, which uses a running index
			// rather than names. Every block starts with its table's CONTRACTPRODUCT_ID, and a
			// null there means the left join found no row. Adding, removing or moving a column
			// here requires the matching change in the reader and in its "index +=" skip counts.
			sqlStatement = "select CP.CONTRACTPRODUCT_ID,"
					+ "        P.PRODUCT_ID, " 
					+ "\t\t\t\tP.CODE,"
					+ "        SD.SIZEDEFINITION_ID,"
					+ "        FM.FINISHINGMETHOD_ID,"
					+ "        CP.STARTDATE,"
					+ "        CP.ENDDATE, "
					+ "\t\t\t\tCPB.CONTRACTPRODUCT_ID,"
					+ "        CPB.BILLINGMETHOD,"
					+ "        CPB.CHANGESPERWEEK,"
					+ "        CPB.CHARGEOVERUSE,"
					+ "        CPB.RENTPRICEPERFREQUENCY,"
					+ "        CPB.CHARGEWASHESONLYFORCOG,"
					+ "        CPB.INVENTORYBILLINGTYPE,"
					+ "        CPB.MINIMUMTURNAROUND,"
					+ "        CPB.MINIMUMQUANTITY,"
					+ "        CPB.MINIMUMFREQUENCY,"
					+ "        CPB.CHARGELOSSFORPOOL_YN,"
					+ "        CPB.CHARGELOSSUNIQUEPOOLDAYS,"
					+ "        CPB.PRICEUSAGE,"
					+ "        CPB.CHARGERENTNORETURNPOOLAFTERWKS,"
					+ "        CPB.CHARGERENTNOTRETURNED,"
					+ "        CPB.PERCENTAGEAFTERDEPRECIATION,"
					+ "        CPB.INVOICEFREQRELATEDRENTPRICE,"
					+ "        CPB.INVWASHBASEDONSOILCOUNT,"
					+ "        CPB.CHARGEWASHESPACK,"
					+ "        CPB.RETURNSTOCKALLOWED, "
					+ "\t\t\t\tCPAB.CONTRACTPRODUCT_ID,"
					+ "        CPAB.SEASONTYPE_ID,"
					+ "        CPAB.SEASONALRENT,"
					+ "        CPAB.CHARGEWASHINACTIVESEASON,"
					+ "        CPAB.RESIDUALVALUESCHEME_ID,"
					+ "        CPAB.SRCMETHOD,"
					+ "        CPAB.SRCPERCENTAGESOILCOUNT,"
					+ "        CPAB.SRCPERCENTAGEINVENTORY,"
					+ "        CPAB.SRCPERCENTAGEBILLEDQTY, "
					+ "\t\t\t\tCPAB.DELIVERREPLACEMENTQTY,"
					+ "        CPAB.SRCFREQUENCY,"
					+ "        CPAB.SRCCHARGERENT,"
					+ "        CPAB.SHOWFOCRENTONINVOICE,"
					+ "        CPAB.RESETRVUPONREISSUE, "
					+ "\t\t\t\tCPOD.CONTRACTPRODUCT_ID,"
					+ "        CPOD.DELAYEDEVENEXCHANGE,"
					+ "        CPOD.DEEDELIVERYSCHEME,"
					+ "        CPOD.STRAIGHTEVENEXCHANGE,"
					+ "        CPOD.ORDERVIAWEB,"
					+ "        CPOD.SOILCOUNTMETHOD,"
					+ "        CPOD.CLEANCOUNT,"
					+ "        CPOD.CODEUNIQUELY,"
					+ "        CPOD.ONSITEINVENTORYCOUNT,"
					+ "        CPOD.AUTOMATICSALES,"
					+ "        CPOD.CUSTOMERRELATED,"
					+ "        CPOD.AUTOREPLAFTERLIFETIME,"
					+ "        CPOD.ALLOWRETURNTOSTOCK,"
					+ "        CPOD.RAGGEDITEMACTION,"
					+ "        CPOD.AUTOSOILPERCENTAGE, "
					+ "\t\t\t\tCPM.CONTRACTPRODUCT_ID,"
					+ "        CPM.CUSTOMCODE,"
					+ "        CPM.CUSTOMDESCRIPTION,"
					+ "        CPM.EANNUMBER,"
					+ "        CPM.NANNUMBER,"
					+ "        CPM.SALESEMPLOYEE_ID,"
					+ "        CPM.COMMISSIONPAYABLE,"
					+ "        CPM.SALESEMPLOYEE2_ID,"
					+ "        CPM.CONTRACTPURCHASEORDER_ID,"
					+ "        CPM.CONTRACTPURCHASEORDERLINE_ID,"
					+ "        CPM.GAINREASON_ID,"
					+ "        CPM.GAINCOMPETITOR_ID,"
					+ "        CPM.LOSTREASON_ID,"
					+ "        CPM.LOSTCOMPETITOR_ID,"
					+ "        CPM.REMARK,"
					+ "        CPBGP.CONTRACTPRODUCT_ID,"
					+ "        CPBGP.GARMENTSETUP,"
					+ "        CPBGP.GARMENTMAINTENANCE,"
					+ "        CPBGP.GARMENTLOSS,"
					+ "        CPBGP.GARMENTREPAIR,"
					+ "        CPBGP.MMPSPECIFICPERCENTAGE,"
					+ "        CPBGP.MBYOPPERCENTAGE,"
					+ "        CPBGP.GARMENTLOSSPERCENTAGE,"
					+ "        CPBGP.GARMENTEMBLEM,"
					+ "        CPBGP.MLPSPECIFICPERCENTAGE, "
					+ "\t\t\t\tCPIM.CONTRACTPRODUCT_ID, "
					+ "\t\t\t\tCPIM.IMAGECARE "
					+ ( usingChargePercentage ?
					  "\t\t\t\t, CPP.CONTRACTPRODUCT_ID, "
					+ "\t\t\t\tCPP.LOSSCHARGEPERCENTAGE, "
					+ "\t\t\t\tCPP.SRCHARGEPERCENTAGE "
						:
						""
					) 
					+ "  from CONTRACTPRODUCT CP "
					+ "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTADDBILLING CPAB on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTORDERDELIVERY CPOD on CPOD.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTBGPROTECTION CPBGP ON CPBGP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTIMAGECARE CPIM ON CPIM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ ( usingChargePercentage ? 
					  "  left outer join CONTRACTPRODUCTPRICING CPP ON CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
						: 
						"")
					+ "  , PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM "
					+ " where CP.PRODUCT_ID = P.PRODUCT_ID "
					+ "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
					+ "   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
					+ "   and CP.CONTRACT_ID = ? "
					+ "   and CP.ENDDATE >= ? "
					+ ( usingSelectProducts ? 
					  " and " + prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", selectedContractProductIDs.size()) : 
					  " and CP.RELEASED = ? " )
					+ ( !brandRestriction ? "" : (" and (CPM.BRANDLESS = 'Y' or exists\n" + 
							"        (select 1\n" + 
							"           from CONTRACTPRODUCTBRAND CPBRAND\n" + 
							"           join CONTRACTCUSTOMERBRAND CCBRAND\n" + 
							"             on CPBRAND.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" + 
							"          where CPBRAND.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
							"            and CCBRAND.CONTRACTCUSTOMER_ID = ?))" ) ) ;
			// Placeholders are bound in the order they appear in the SQL: contract, today's date,
			// then either the released flag or one value per selected ID, then the contract
			// customer for the brand check.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, contractID);
			// Today is taken from the server clock, so a product ending today is still included.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));

			// Exactly one of these branches runs, matching the choice made when the SQL was built.
			// For example, 3 selected IDs means 3 placeholders in the IN condition and no RELEASED
			// placeholder.
			if (!usingSelectProducts)
				stmt.setString(index++, "Y");
			else {
				for (int i = 0; i < selectedContractProductIDs.size(); i++)
					stmt.setLong(index++, selectedContractProductIDs.get(i));
			}
			
			// Bound last because the brand subquery is the last part of the WHERE clause.
			if (brandRestriction) {
				stmt.setLong(index++, contractCustomerID);
			}
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				// The column counter restarts at 1 for each row.
				index = 1;
				
				// The first seven columns come from inner-joined tables and are never absent.
				final ContractProduct cp = new ContractProduct(rs.getLong(index++));
				final Product product = new Product(rs.getLong(index++), rs.getString(index++));
				cp.setProduct(product);
				
				final SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				cp.setSizeDefinition(sizeDefinition);
				
				final FinishingMethod finishingMethod = new FinishingMethod(rs.getLong(index++));
				cp.setFinishingMethod(finishingMethod);
				
				cp.setStartDate(rs.getDate(index++));
				cp.setEndDate(rs.getDate(index++));
				
				ContractProductBilling cpb = null;
				// getLong returns 0 for SQL NULL, so wasNull is what tells "no billing row" apart
				// from a real ID.
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpb = new ContractProductBilling(id);
					cpb.setBillingMethod(rs.getInt(index++));
					cpb.setChangesPerWeek("Y".equals(rs.getString(index++)));
					cpb.setChargeOverUse("Y".equals(rs.getString(index++)));
					cpb.setRentPricePerFrequency("Y".equals(rs.getString(index++)));
					cpb.setChargeWashesOnlyForCOG(rs.getInt(index++));
					cpb.setInventoryBillingType(rs.getInt(index++));
					cpb.setMinimumTurnAround(rs.getInt(index++));
					cpb.setMinimumQuantity(rs.getInt(index++));
					cpb.setMinimumFrequency(rs.getInt(index++));
					cpb.setChargeLossForPool("Y".equals(rs.getString(index++)));
					cpb.setChargeLossUniquePoolDays(rs.getInt(index++));
					cpb.setPriceUsage(rs.getInt(index++));
					cpb.setChargeRentNoReturnPoolAfterWks(rs.getInt(index++));
					cpb.setChargeRentNotReturned(rs.getInt(index++));
					cpb.setPercentageAfterDepreciation(rs.getFloat(index++));
					cpb.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
					cpb.setInvWashBasedOnSoilCount("Y".equals(rs.getString(index++)));
					cpb.setChargeWashesPack(rs.getInt(index++));
					cpb.setReturnStockAllowed("Y".equals(rs.getString(index++)));

					//For BM6
					if (hasBillingMethod6 && cpb.getBillingMethod() == 6) {
						// For billing method 6 with the module active, the extra BM6 data is
						// loaded with a separate query per row, under the same ID.
						ContractProductBM6 cpbm6 = new ContractProductBM6(id);
						cpb.setContractProductBM6(cpbm6);
						pdContractProductBM6.load(cpb.getContractProductBM6());
					}
				} else {
					// This skips the 19 billing columns after the ID, from BILLINGMETHOD through
					// RETURNSTOCKALLOWED, so the next block starts on its own ID column.
					index += 19;
				}
				
				ContractProductAddBilling cpab = null;
				// This follows the same pattern as billing: the ID is read first, then either its
				// fields are read or they are skipped.
				long addBillingId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpab = new ContractProductAddBilling(addBillingId);
					
					long seasonTypeId = rs.getLong(index++);
					if (rs.wasNull())
						cpab.setSeasonType(null);
					else
						cpab.setSeasonType(new SeasonType(seasonTypeId));
					
					cpab.setSeasonalRent(rs.getInt(index++));
					cpab.setChargeWashInactiveSeason("Y".equals(rs.getString(index++)));
					
					long residualValueSchemeId = rs.getLong(index++);
					if (rs.wasNull())
						cpab.setResidualValueScheme(null);
					else
						cpab.setResidualValueScheme(new ResidualValueScheme(residualValueSchemeId));
					
					cpab.setSrcMethod(rs.getInt(index++));
					cpab.setSrcPercentageSoilCount(rs.getFloat(index++));
					cpab.setSrcPercentageInventory(rs.getFloat(index++));
					cpab.setSrcPercentageBilledQty(rs.getFloat(index++));
					cpab.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
					cpab.setSrcFrequency(rs.getInt(index++));
					cpab.setSrcChargeRent(rs.getInt(index++));
					cpab.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
					cpab.setResetRVUponReissue(rs.getInt(index++));
				} else {
					// This skips the 13 add-billing columns after the ID, from SEASONTYPE_ID
					// through RESETRVUPONREISSUE.
					index += 13;
				}
				
				ContractProductOrderDelivery cpod = null;
				long orderDeliveryId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpod = new ContractProductOrderDelivery(orderDeliveryId);
					cpod.setDelayedEvenExchange(rs.getInt(index++));
					cpod.setDeeDeliveryFrequency(rs.getInt(index++));
					cpod.setStraightEvenExchange("Y".equals(rs.getString(index++)));
					cpod.setOrderViaWeb(rs.getInt(index++) == 1);
					cpod.setSoilCountMethod(rs.getInt(index++));
					cpod.setCleanCount("Y".equals(rs.getString(index++)));
					cpod.setCodeUniquely("Y".equals(rs.getString(index++)));
					cpod.setOnsiteInventoryCount("Y".equals(rs.getString(index++)));
					cpod.setAutomaticSales("Y".equals(rs.getString(index++)));
					cpod.setCustomerRelated("Y".equals(rs.getString(index++)));
					cpod.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
					cpod.setAllowReturnToStock(rs.getInt(index++));
					cpod.setRaggedItemAction(rs.getInt(index++));
					cpod.setAutoSoilPercentage(rs.getDouble(index++));
				} else {
					// This skips the 14 order/delivery columns after the ID, from
					// DELAYEDEVENEXCHANGE through AUTOSOILPERCENTAGE.
					index += 14;
				}
				
				ContractProductMiscellaneous cpm = null;
				long miscellaneousId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpm = new ContractProductMiscellaneous(miscellaneousId);
					cpm.setCustomCode(rs.getString(index++));
					cpm.setCustomDescription(rs.getString(index++));
					// A NULL EAN is stored as -999 instead of 0, so "no EAN" stays distinguishable
					// from a zero value.
					long eanNumber = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setEanNumber(-999L);
					else
						cpm.setEanNumber(eanNumber);
					cpm.setNanNumber(rs.getLong(index++));
					
					long salesEmployeeId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setSalesEmployee(null);
					else
						cpm.setSalesEmployee(new Employee(salesEmployeeId));
					
					cpm.setCommissionPayable("Y".equals(rs.getString(index++)));
					
					long salesEmployee2Id = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setSalesEmployee2(null);
					else
						cpm.setSalesEmployee2(new Employee(salesEmployee2Id));
					
					long contractPurchaseOrderId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setContractPurchaseOrder(null);
					else
						cpm.setContractPurchaseOrder(new ContractPurchaseOrder(contractPurchaseOrderId));
					
					long contractPurchaseOrderLineId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setContractPurchaseOrderLine(null);
					else
						cpm.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(contractPurchaseOrderLineId));
					
					long gainReasonId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setGainReason(null);
					else
						cpm.setGainReason(new GainLostReason(gainReasonId));
					
					long gainCompetitorId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setGainCompetitor(null);
					else
						cpm.setGainCompetitor(new Competitor(gainCompetitorId));
					
					long lostReasonId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setLostReason(null);
					else
						cpm.setLostReason(new GainLostReason(lostReasonId));
					
					long lostCompetitorId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setLostCompetitor(null);
					else
						cpm.setLostCompetitor(new Competitor(lostCompetitorId));
					
					cpm.setRemark(rs.getString(index++));
				} else {
					// This skips the 14 miscellaneous columns after the ID, from CUSTOMCODE
					// through REMARK.
					index += 14;
				}
				
				ContractProductBgProtection cpbgp = null;
				long bgProtectionId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpbgp = new ContractProductBgProtection(bgProtectionId);
					cpbgp.setGarmentSetup("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentMaintenance("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentLoss("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentRepair("Y".equals(rs.getString(index++)));
					cpbgp.setMmpSpecificPercentage(rs.getDouble(index++));
					cpbgp.setMBYOPercentage(rs.getDouble(index++));
					cpbgp.setGarmentLossPercentage(rs.getDouble(index++));
					cpbgp.setGarmentEmblem("Y".equals(rs.getString(index++)));
					cpbgp.setMLPSpecificPercentage(rs.getDouble(index++));
				} else {
					// This skips the 9 BG-protection columns after the ID, from GARMENTSETUP
					// through MLPSPECIFICPERCENTAGE.
					index += 9;
				}
				
				ContractProductImageCare cpim = null;
				// Image care has a single data column, so the skip in the else branch is one
				// column.
				long imageCareId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpim = new ContractProductImageCare(imageCareId);
					cpim.setImageCare(rs.getInt(index++));
				}
				else
					index++;
				
				ContractProductPricing cpp = null;
				// When pricing is present it is the last block, so no skip is needed after it.
				// When the module flags are off, its columns are not in the result at all.
				if (usingChargePercentage) {
					long pricingId = rs.getLong(index++);
					if (!rs.wasNull()) {
						cpp = new ContractProductPricing(pricingId);
						cpp.setLossChargePercentage(rs.getDouble(index++));
						cpp.setSrChargePercentage(rs.getDouble(index++));
					}
				}
				
				// The parts are stored untyped next to each other, in a fixed order
				final List<ContractProduct> productParts = new ArrayList<>();
				((List) productParts).add(cpb);
				((List) productParts).add(cpab);
				((List) productParts).add(cpod);
				((List) productParts).add(cpm);
				((List) productParts).add(cpbgp);
				((List) productParts).add(cpim);
				((List) productParts).add(cpp);
				
				// The product is the map key, so duplicate keys follow ContractProduct's own
				// equality. A later put replaces an earlier entry.
				contractProducts.put(cp, productParts);
			}

			// An empty result set yields an empty map, not null.
			return contractProducts;
		} catch (Exception e) {
			// Errors are not rethrown. Callers see an empty map, the same as when no rows match.
			ExceptionHandlerServer.handle(e);
			return Collections.emptyMap();
		} finally {
			// The result set and statement are closed on every path. The connection belongs to the
			// Transaction and is left open.
			DbUtils.close(rs, stmt);
		}
	}

}
