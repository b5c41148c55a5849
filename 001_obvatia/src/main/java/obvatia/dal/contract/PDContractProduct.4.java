package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Loads the released contract products of the given contracts that are valid on the route
	 * date, with description, SRC and the four price types (rent 2, wash 1, sales 4, replacement
	 * 3) priced at that date. For category 4 contracts a product must be listed for the plant,
	 * unless the plant lists no products at all. The product group activity must belong to the
	 * plant. A null or empty ID list returns an empty list without touching the database.
	 */
	@Override
	public List<RSContractProdDTO> getAllRSContractProductsForRA(List<Long> contractIDs, Date routeDate, long plantID)
			throws ServerArchipelException {
		// Guards against an empty IN list, which would produce invalid SQL in the split condition.
		if (contractIDs != null && !contractIDs.isEmpty()) {
			final Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<RSContractProdDTO> rsContractProdDTOs = new ArrayList<RSContractProdDTO>();

			// Both flags change the SQL text and the number of placeholders and columns, so they
			// are read once and used for the query, the binding and the reading alike.
			boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
			boolean isOnlyPlantActiveProductsRA = systemSettingsAndModulesMgr.getBooleanSettingValue("ONLYPLANTACTIVEPRODUCTSRA");

			try {
				String sqlStatement = "with CONTRACTPRODUCTINFO as "
						+ "(select CP.CONTRACTPRODUCT_ID, "
						+ "        CP.CONTRACT_ID, "
						+ "        CP.FINISHINGMETHOD_ID, "
						+ "        CP.SIZEDEFINITION_ID, "
						+ "        CP.PRODUCT_ID, "
						+ "        CPB.BILLINGMETHOD, "
						+ "        CPB.INVENTORYBILLINGTYPE, "
						+ "        CPB.CHANGESPERWEEK, "
						+ "        CPB.RENTPRICEPERFREQUENCY, "
						+ "        CPB.PRICEUSAGE, "
						+ "        CPB.MINIMUMTURNAROUND, "
						+ "        CPB.CHARGEWASHESONLYFORCOG "
						+ "   from CONTRACTPRODUCT CP "
						+ "   join CONTRACT C "
						+ "     on C.CONTRACT_ID = CP.CONTRACT_ID "
						+ "   join CONTRACTPRODUCTBILLING CPB "
						+ "     on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
						+ "  where " + this.prepareConditionsForSqlInSplitted("CP.CONTRACT_ID", contractIDs.size())
						+ "    and CP.RELEASED = 'Y' "
						+ "     and CP.STARTDATE <= ? "
						+ "     and CP.ENDDATE >= ? "
						+ "     and CP.FINISHINGMETHOD_ID is not null and CP.SIZEDEFINITION_ID is not null and CPB.BILLINGMETHOD is not null "
			            + "     and ((C.CATEGORY = 4 and "
			            + "          (exists "
			            + "          (select 1 "
	            		+ "               from PLANTPRODUCT PP "
	            		+ "              where PP.PLANT_ID = ? "
			            + "                and PP.PRODUCT_ID = CP.PRODUCT_ID) or not exists "
			            + "          (select 1 from PLANTPRODUCT PP where PP.PLANT_ID = ?))) or "
			            + "         C.CATEGORY != 4)) "
				        + " select CPI.CONTRACTPRODUCT_ID, "
						+ "       CPI.PRODUCT_ID, "
						+ "       CPI.FINISHINGMETHOD_ID, "
						+ "       CPI.SIZEDEFINITION_ID, "
						+ "       (case "
						+ "         when CPM.CUSTOMDESCRIPTION is not null then "
						+ "          CPM.CUSTOMDESCRIPTION "
						+ "         else "
						+ "          NVL((select PD.DESCRIPTION "
						+ "                from PRODUCT_DESC PD "
						+ "               where PD.PRODUCT_ID = P.PRODUCT_ID "
						+ "                 and PD.LANGUAGE_ID = ?), " + "               P.CODE) " + "       end) as DESCRIPTION, "
						+ "       CPI.CONTRACT_ID, "
						+ "       CPI.MINIMUMTURNAROUND, "
						+ "       (case "
						+ "         when CPAB.SRCPERCENTAGESOILCOUNT > 0 then "
						+ "          CPAB.SRCPERCENTAGESOILCOUNT "
						+ "         when CPAB.SRCPERCENTAGEINVENTORY > 0 then "
						+ "          CPAB.SRCPERCENTAGEINVENTORY "
						+ "         when CPAB.SRCPERCENTAGEBILLEDQTY > 0 then "
						+ "          CPAB.SRCPERCENTAGEBILLEDQTY "
						+ "         else " + "          null " + "       end) as SRC, " + "       VVRENT.PRICE RENTPRICE, "
						+ "       VVWASH.PRICE WASHPRICE, " + "       VVSALES.PRICE SALESPRICE, "
						+ "       VVREPLACEMNT.PRICE REPLACEMENTPRICE, " + "       (case "
						+ "         when exists (select * "
						+ "                 from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG "
						+ "                where PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID "
						+ "                  and CPI.PRODUCT_ID = PS.PRODUCT_ID "
						+ "                  and CPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
						+ "                  and SBG.STANDARD = 'N') then "
						+ "          'Y' "
						+ "         else "
						+ "          'N' "
						+ "       end) as SIZEBILLINGGROUP, "
						+ "       P.MOUNTINGPRODUCT, "
						+ "       CPOD.STRAIGHTEVENEXCHANGE, "
						+ "       CPOD.DELAYEDEVENEXCHANGE, "
						+ "       P.TYPEOFMERCHANDISE, "
						+ "       CPI.BILLINGMETHOD, "
						+ "       CPI.INVENTORYBILLINGTYPE, "
						+ "       CPI.CHANGESPERWEEK, "
						+ "       CPI.RENTPRICEPERFREQUENCY, "
						+ "       CPI.PRICEUSAGE, "
				        + "       CPOD.CODEUNIQUELY"
						+ (hasUniqueItemServiceModule ? ", PUIS.TYPE" : "") + "  from CONTRACTPRODUCTINFO CPI "
						+ "  join PRODUCT P "
						+ "    on P.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "  left join CONTRACTPRODUCTADDBILLING CPAB "
						+ "    on CPAB.CONTRACTPRODUCT_ID = CPI.CONTRACTPRODUCT_ID "
						+ "  left join CONTRACTPRODUCTMISCELLANEOUS CPM "
						+ "    on CPM.CONTRACTPRODUCT_ID = CPI.CONTRACTPRODUCT_ID "
						+ "  left join CONTRACTPRODUCTORDERDELIVERY CPOD "
						+ "    on CPOD.CONTRACTPRODUCT_ID = CPI.CONTRACTPRODUCT_ID "
						+ "  left join F_GETCONTRACTPRICE_TYPE (FP_CONTRACTID => CPI.CONTRACT_ID, FP_PRICETYPE => 2, "
						+ "                                     FP_DATE => ?, FP_PRODUCTID => CPI.PRODUCT_ID, FP_SIZEID => CPI.SIZEDEFINITION_ID, FP_FINISHINGMETHODID => CPI.FINISHINGMETHOD_ID) VVRENT "
						+ "    on VVRENT.CONTRACT_ID = CPI.CONTRACT_ID "
						+ "   and VVRENT.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "   and VVRENT.FINISHINGMETHOD_ID = CPI.FINISHINGMETHOD_ID "
						+ "   and VVRENT.SIZEDEFINITION_ID = CPI.SIZEDEFINITION_ID "
						+ "  left join F_GETCONTRACTPRICE_TYPE (FP_CONTRACTID => CPI.CONTRACT_ID, FP_PRICETYPE => 1, "
						+ "                                     FP_DATE => ?, FP_PRODUCTID => CPI.PRODUCT_ID, FP_SIZEID => CPI.SIZEDEFINITION_ID, FP_FINISHINGMETHODID => CPI.FINISHINGMETHOD_ID) VVWASH "
						+ "    on VVWASH.CONTRACT_ID = CPI.CONTRACT_ID "
						+ "   and VVWASH.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "   and VVWASH.FINISHINGMETHOD_ID = CPI.FINISHINGMETHOD_ID "
						+ "   and VVWASH.SIZEDEFINITION_ID = CPI.SIZEDEFINITION_ID "
						+ "  left join F_GETCONTRACTPRICE_TYPE (FP_CONTRACTID => CPI.CONTRACT_ID, FP_PRICETYPE => 4, "
						+ "                                     FP_DATE => ?, FP_PRODUCTID => CPI.PRODUCT_ID, FP_SIZEID => CPI.SIZEDEFINITION_ID, FP_FINISHINGMETHODID => CPI.FINISHINGMETHOD_ID) VVSALES "
						+ "    on VVSALES.CONTRACT_ID = CPI.CONTRACT_ID "
						+ "   and VVSALES.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "   and VVSALES.FINISHINGMETHOD_ID = CPI.FINISHINGMETHOD_ID "
						+ "   and VVSALES.SIZEDEFINITION_ID = CPI.SIZEDEFINITION_ID "
						+ "  left join F_GETCONTRACTPRICE_TYPE (FP_CONTRACTID => CPI.CONTRACT_ID, FP_PRICETYPE => 3, "
						+ "                                     FP_DATE => ?, FP_PRODUCTID => CPI.PRODUCT_ID, FP_SIZEID => CPI.SIZEDEFINITION_ID, FP_FINISHINGMETHODID => CPI.FINISHINGMETHOD_ID) VVREPLACEMNT "
						+ "    on VVREPLACEMNT.CONTRACT_ID = CPI.CONTRACT_ID "
						+ "   and VVREPLACEMNT.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "   and VVREPLACEMNT.FINISHINGMETHOD_ID = CPI.FINISHINGMETHOD_ID "
						+ "   and VVREPLACEMNT.SIZEDEFINITION_ID = CPI.SIZEDEFINITION_ID"
						+ (hasUniqueItemServiceModule ? " left join PRODUCTUNIQUEITEMSERVICE PUIS on P.PRODUCT_ID = PUIS.PRODUCT_ID" : "")
						+ (isOnlyPlantActiveProductsRA ? " left join PLANTPRODUCTSETTINGS PPS on PPS.PRODUCT_ID = P.PRODUCT_ID" : "")
						+ " where exists (select 1 "
	                    + "          from PRODUCTGROUP PG "
	                    + "         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
	                    + "           and PG.ACTIVITY_ID in "
	                    + "               (select distinct ACT.ACTIVITY_ID "
	                    + "                  from ACTIVITY           ACT, "
	                    + "                       CUSTOMERACTIVITIES CA, "
	                    + "                       PLANT              PL, "
	                    + "                       BUSINESSUNIT       BU "
	                    + "                 where ACT.ACTIVITY_ID = CA.ACTIVITY_ID "
	                    + "                   and CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
	                    + "                   and PL.PLANT_ID = BU.PLANT_ID "
	                    + "                   and PL.PLANT_ID = ?))"
				        + (isOnlyPlantActiveProductsRA ? " and PPS.PRODUCT_ID is not null and PPS.ACTIVE = 'Y' and PPS.PLANT_ID = ?" : "");

				// Placeholders are bound strictly by position, so this order must follow the SQL
				// text: one per contract ID, the two validity dates, the two plant IDs of the
				// category 4 check, the language, the four price dates, the activity plant, then
				// the optional plant-settings plant. Adding a placeholder anywhere in the query
				// means inserting its bind at the same position here.
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				for (int i = 0; i < contractIDs.size(); i++) {
					stmt.setLong(index++, contractIDs.get(i));
				}
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				stmt.setLong(index++, plantID);
				stmt.setLong(index++, plantID);
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
		        stmt.setLong(index++, plantID);
		        // Bound only when the plant-settings filter was appended to the query; binding it
		        // unconditionally would overrun the placeholder count when the setting is off.
		        if (isOnlyPlantActiveProductsRA)
		        	stmt.setLong(index++, plantID);

		        rs = stmt.executeQuery();
				while (rs.next()) {
					// Columns are read by position, so this sequence must match the select list:
					// ID columns, description, contract, turnaround, SRC, the four prices, then
					// the flag and billing columns, with TYPE last only when the unique item
					// module is present.
					index = 1;
					RSContractProdDTO rsContractProd = new RSContractProdDTO();
					rsContractProd.setContractProduct_id(rs.getLong(index++));
					rsContractProd.setProduct_id(rs.getLong(index++));
					rsContractProd.setFinishingMethod_id(rs.getLong(index++));
					rsContractProd.setSizeDefinition_id(rs.getLong(index++));
					rsContractProd.setProductDescription(rs.getString(index++));
					rsContractProd.setRsContract_id(rs.getLong(index++));
					rsContractProd.setMinimumTurnararound(rs.getInt(index++));
					// getDouble turns a null SRC, produced when no percentage is positive or there
					// is no additional billing row, into 0, so callers cannot tell "none" from
					// zero here.
					rsContractProd.setSrc(rs.getDouble(index++));
					rsContractProd.setRentPrice(rs.getDouble(index++));
					// getDouble yields 0 for SQL null; wasNull restores null so that a missing
					// price stays distinct from a real zero price.
					if (rs.wasNull())
						rsContractProd.setRentPrice(null);
					rsContractProd.setWashPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProd.setWashPrice(null);
					rsContractProd.setSalesPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProd.setSalesPrice(null);
					rsContractProd.setReplacementPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProd.setReplacementPrice(null);
					// Fiecare contract product trebuie sa aiba cel putin un pret pe ordine
					if (rsContractProd.getRentPrice() == null && rsContractProd.getWashPrice() == null
							&& rsContractProd.getSalesPrice() == null
							&& rsContractProd.getReplacementPrice() == null)
						continue;
					// The remaining columns are read only for rows that passed the price check
					// above, since skipped rows never reach these reads.
					rsContractProd.setSizeBillingGroup("Y".equals(rs.getString(index++)));
					rsContractProd.setMountedProduct("Y".equals(rs.getString(index++)));
					rsContractProd.setStraightEvenReturnYN("Y".equals(rs.getString(index++)));
					rsContractProd.setDelayedEvenExchange(rs.getInt(index++));
					rsContractProd.setTypeOfMerchandise(rs.getInt(index++));
					int billingMethod = rs.getInt(index++);
					rsContractProd.setBillingMethod(billingMethod);
					rsContractProd.setInventoryBillingType(rs.getInt(index++));
					rsContractProd.setChangesPerWeek("Y".equals(rs.getString(index++)));
					rsContractProd.setRentPriceFrequency("Y".equals(rs.getString(index++)));
					int priceUsage = rs.getInt(index++);
					rsContractProd.setPriceUsage(priceUsage);
					// For billing method 3 one price is dropped depending on price usage: usage 2
					// clears the wash price, usage 3 clears the rent price. This runs after the
					// every-price-null check, so a row can end up with all four prices null.
					if (billingMethod == 3 && priceUsage == 2) {
						rsContractProd.setWashPrice(null);
		            } else if (billingMethod == 3 && priceUsage == 3) {
		            	rsContractProd.setRentPrice(null);
		            }
		            rsContractProd.setUniquelyCoded("Y".equals(rs.getString(index++)));
		            // No increment is needed since this is the last column, present only when the
		            // module added PUIS.TYPE to the select list.
		            if (hasUniqueItemServiceModule)
		            	rsContractProd.setUniqueItemServiceType(rs.getInt(index));
		            rsContractProdDTOs.add(rsContractProd);
				}
			} catch (Exception e) {
				// Any failure, including SQL errors, is passed to the server handler. If the
				// handler does not throw, the rows collected so far are still returned.
				ExceptionHandlerServer.handle(e);
			} finally {
				// Closes only the result set and statement; the connection comes from the current
				// transaction and is left open for it.
				DbUtils.close(rs, stmt);
			}
			return rsContractProdDTOs;
		} else
			return new ArrayList<RSContractProdDTO>();
	}

	/**
	 * Returns, per contract product and changes-per-week value, the rent price of type 2 from the
	 * contract's general price lists with the latest start date on or before the route date,
	 * limited to standard or ungrouped size billing groups. RANK keeps every row tied on start
	 * date, so duplicates per key are possible.
	 */
	@Override
	public List<RSContractProdChngDTO> getAllRSContractProdChngForRA(List<Long> rsContractProdIDs, Date routeDate)
			throws ServerArchipelException {
		if (rsContractProdIDs != null && !rsContractProdIDs.isEmpty()) {
			final Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<RSContractProdChngDTO> rsContractProdChngDTOs = new ArrayList<RSContractProdChngDTO>();

			try {
				String sqlStatement = "select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE "
						    + "  from (select CP.CONTRACTPRODUCT_ID,"
							+ "               GRP.CHANGESPERWEEK,"
							+ "               GRP.PRICE,"
							+ "               RANK() OVER(partition by GRP.CHANGESPERWEEK, CP.CONTRACTPRODUCT_ID order by GRP.STARTDATE desc) ROWNUMBER"
							+ "          from CONTRACTPRODUCT CP" + "          join CONTRACTPRICELIST CPL"
							+ "            on CP.CONTRACT_ID = CPL.CONTRACT_ID"
							+ "          join GENERALRENTPRICE GRP"
							+ "            on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID"
							+ "          left outer join SIZEBILLINGGROUP SB"
							+ "            on SB.SIZEBILLINGGROUP_ID = GRP.SIZEBILLINGGROUP_ID"
							+ "         where CP.PRODUCT_ID = GRP.PRODUCT_ID"
							+ "           and GRP.TYPEOFRENT = ?"
							+ "           and GRP.STARTDATE <= ?"
							+ "           and ((GRP.SIZEBILLINGGROUP_ID is not null and SB.STANDARD = 'Y') or"
							+ "               GRP.SIZEBILLINGGROUP_ID is null)" + " 	 	and "
							+ this.prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size())
							+ ") where ROWNUMBER = 1";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Rent type 2 and the date come before the ID list because they appear first in
				// the SQL text.
				stmt.setInt(index++, 2);
				stmt.setDate(index++, routeDate);

				for (int i = 0; i < rsContractProdIDs.size(); i++) {
					stmt.setLong(index++, rsContractProdIDs.get(i));
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					index = 1;
					RSContractProdChngDTO rsContractProdChng = new RSContractProdChngDTO();
					rsContractProdChng.setRsContractProdDto_id(rs.getLong(index++));
					rsContractProdChng.setChanges(rs.getInt(index++));
					rsContractProdChng.setRentPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProdChng.setRentPrice(null);
					rsContractProdChngDTOs.add(rsContractProdChng);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return rsContractProdChngDTOs;
		} else
			return new ArrayList<RSContractProdChngDTO>();
	}

	/**
	 * Like the changes query but with rent type 4, and prices must match the contract product's
	 * size and finishing method as well. The changes-per-week column is exposed as delivery
	 * frequency. Ties on start date again yield several rows.
	 */
	@Override
	public List<RSContractProdDelFDTO> getAllRSContractProdDelForRA(List<Long> rsContractProdIDs, Date routeDate)
			throws ServerArchipelException {
		if (rsContractProdIDs != null && !rsContractProdIDs.isEmpty()) {
			final Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<RSContractProdDelFDTO> rsContractProdDelFDTOs = new ArrayList<RSContractProdDelFDTO>();
			try {
				String sqlStatement = "  select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE"
						+ "   from (select CP.CONTRACTPRODUCT_ID,"
						+ "                GRP.CHANGESPERWEEK,"
						+ "                GRP.PRICE,"
						+ "                RANK() OVER(partition by GRP.CHANGESPERWEEK, CP.CONTRACTPRODUCT_ID order by GRP.STARTDATE desc) ROWNUMBER"
						+ "           from CONTRACTPRODUCT CP" + "           join CONTRACTPRICELIST CPL"
						+ "             on CP.CONTRACT_ID = CPL.CONTRACT_ID"
						+ "           join GENERALRENTPRICE GRP"
						+ "             on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID"
						+ "           and GRP.PRODUCT_ID = CP.PRODUCT_ID"
						+ "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID"
						+ "           and GRP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID"
						+ "          where CP.PRODUCT_ID = GRP.PRODUCT_ID" + "            and GRP.TYPEOFRENT = ?"
						+ "            and GRP.STARTDATE <= ?"
						+ " 	 and "
						+ this.prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size())
						+ ")  where ROWNUMBER = 1";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Rent type 4 and the date precede the IDs in placeholder order.
				stmt.setInt(index++, 4);
				stmt.setDate(index++, routeDate);
				for (int i = 0; i < rsContractProdIDs.size(); i++) {
					stmt.setLong(index++, rsContractProdIDs.get(i));
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					index = 1;
					RSContractProdDelFDTO rsContractProdDel = new RSContractProdDelFDTO();
					rsContractProdDel.setRsContractProdDto_id(rs.getLong(index++));
					rsContractProdDel.setDeliveryFrequency(rs.getInt(index++));
					rsContractProdDel.setRentPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProdDel.setRentPrice(null);
					rsContractProdDelFDTOs.add(rsContractProdDel);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return rsContractProdDelFDTOs;
		} else
			return new ArrayList<RSContractProdDelFDTO>();
	}

	/**
	 * Image care takes precedence: when hasImageCare is true only the contract product IDs are
	 * used and the garment, linen and budget protection arguments are ignored. hasBudgetProtection
	 * is never consulted.
	 */
	@Override
	public List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCareOrBudgetProtection(
			List<Long> rsContractProdIDs, List<Long> garmentIDs, List<Long> linenIDs, Date routeDate, boolean hasBudgetProtection, boolean hasImageCare, boolean hasBudgetProtectionMLP)
			throws ServerArchipelException {
		return hasImageCare ? getRSContractProdInsuranceForImageCare(rsContractProdIDs, routeDate) 
				   			: getRSContractProdInsuranceForBudgetProtectionList(garmentIDs, linenIDs, routeDate, hasBudgetProtectionMLP) ;
	}

}
