package obvatia.dal.contract;

import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct>
		implements IPDContractProduct {

	/**
	 * Looks up the product a contract product belongs to, returning the first matching row.
	 */
	@Override
	public long getProductIDForContractProduct(long contractProductID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Stays -1 when no contract product row matches or when the handler swallows a failure, so
		// callers must treat -1 as "not found".
		long productID = -1;
		try {
			String sqlStatement = " select CP.PRODUCT_ID "
					+ "  from CONTRACTPRODUCT CP "
					+ " where CP.CONTRACTPRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				productID = rs.getLong(1);
			}
		} catch (Exception e) {
			// Exceptions are routed through the shared handler; if it does not rethrow, the method
			// falls through and returns the current default.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement only; the connection belongs to the transaction
			// and stays open.
			DbUtils.close(rs, stmt);
		}
		return productID;
	}

	private List<RSContractProdInsPDTO> getBudgetProtectionInsuranceForGarments(
			List<Long> garmentIDs, Date routeDate)
			throws ServerArchipelException {
		// Empty or null input returns an empty list without touching the database, since an IN
		// condition with no values would not be valid SQL.
		if (garmentIDs == null || garmentIDs.isEmpty()) {
			return new ArrayList<RSContractProdInsPDTO>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO>();
		try {
			String sqlStatement = "select CONTRACTPRODUCT_ID,\n"
					+ "       PRICECOMPONENT     as INSURANCETYPE,\n"
					+ "       PRICE,\n"
					+ "       null               as PRICEPERCENTAGE\n"
					+ "  from (select CP.CONTRACTPRODUCT_ID,\n"
					+ "               GBP.PRICECOMPONENT,\n"
					+ "               GBP.PRICE,\n"
					+ "               RANK() OVER(partition by GBP.PRICECOMPONENT order by GBP.STARTDATE desc) ROWNUMBER\n"
					+ "          from GENERALBGPROTECTIONPRICE    GBP,\n"
					+ "               CONTRACTPRODUCT             CP,\n"
					+ "               CONTRACTPRODUCTBGPROTECTION CPBP,\n"
					+ "               CONTRACTPRICELIST           CPL\n"
					+ "         where GBP.PRODUCT_ID = CP.PRODUCT_ID\n"
					+ "           and GBP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
					+ "           and CPBP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "           and CPL.CONTRACT_ID = CP.CONTRACT_ID\n"
					+ "           and CPL.GENERALPRICELIST_ID = GBP.GENERALPRICELIST_ID\n"
					+ "           and ((GBP.PRICECOMPONENT = ? and CPBP.GARMENTMAINTENANCE = ?) or\n"
					+ "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTSETUP = ?) or\n"
					+ "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTLOSS = ?) or\n"
					+ "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTREPAIR = ?))\n"
					+ "           and GBP.STARTDATE <= ?\n"
					+ "\t\t\t\t\t and "
					+ prepareConditionsForSqlInSplitted(
							"CP.CONTRACTPRODUCT_ID", garmentIDs.size())
					+ ")\n" + " where ROWNUMBER = 1";
			// The placeholder count depends on garmentIDs.size(), so the statement text changes
			// with list size and the binds below must follow the same order: four component/flag
			// pairs, the route date, then one ID per element.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, 1);
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 2);
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 3);
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 4);
			stmt.setString(index++, "Y");
			stmt.setDate(index++, routeDate);

			for (int i = 0; i < garmentIDs.size(); i++) {
				stmt.setLong(index++, garmentIDs.get(i));
			}
			rs = stmt.executeQuery();
			parsingDataForInsurance(rs, rsContractProdInsPDTOs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdInsPDTOs;
	}

	private List<RSContractProdInsPDTO> getBudgetProtectionInsuranceForLinen(
			List<Long> linenIDs, Date routeDate,
			boolean hasBudgetProtectionMLP) throws ServerArchipelException {
		// Same empty-input shortcut as for garments; no connection is fetched.
		if (linenIDs == null || linenIDs.isEmpty()) {
			return new ArrayList<RSContractProdInsPDTO>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO>();
		try {
			String sqlStatement = "select CPBG.CONTRACTPRODUCT_ID,\n"
					+ "       ?                          as INSURANCETYPE,\n"
					+ "       null                       as PRICE,\n"
					+ "       CPBG.MMPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n"
					+ "  from CONTRACTPRODUCTBGPROTECTION CPBG\n"
					+ " where "
					+ prepareConditionsForSqlInSplitted(
							"CPBG.CONTRACTPRODUCT_ID", linenIDs.size())
					+ "\n" + "   and CPBG.MMPSPECIFICPERCENTAGE > 0";

			// The second branch repeats the ID condition, so a list of n IDs needs 2n + 2 bind
			// values in total when this flag is set.
			if (hasBudgetProtectionMLP) {
				sqlStatement += " union all \n"
						+ " select CPBG.CONTRACTPRODUCT_ID,\r\n"
						+ "      ?                          as INSURANCETYPE,\n"
						+ "      null                       as PRICE,\n"
						+ "      CPBG.MLPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n"
						+ "  from CONTRACTPRODUCTBGPROTECTION CPBG\n"
						+ " where "
						+ prepareConditionsForSqlInSplitted(
								"CPBG.CONTRACTPRODUCT_ID", linenIDs.size())
						+ "\n" + "  and CPBG.MLPSPECIFICPERCENTAGE > 0";
			}

			stmt = con.prepareStatement(sqlStatement);

			// Bind order mirrors the text: the literal insurance type for the first select, then
			// every linen ID, and only when the second branch was appended, its type and the IDs
			// again.
			int index = 1;
			stmt.setInt(index++, 0);
			for (int i = 0; i < linenIDs.size(); i++) {
				stmt.setLong(index++, linenIDs.get(i));
			}

			if (hasBudgetProtectionMLP) {
				stmt.setInt(index++, 7);
				for (int i = 0; i < linenIDs.size(); i++) {
					stmt.setLong(index++, linenIDs.get(i));
				}
			}

			rs = stmt.executeQuery();
			parsingDataForInsurance(rs, rsContractProdInsPDTOs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdInsPDTOs;
	}

}
