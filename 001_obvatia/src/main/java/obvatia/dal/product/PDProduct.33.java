package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDBackOrderAllocationWOL;
import obvatia.dal.garment.IPDBackOrderAllocationWOLE;
import obvatia.dal.garment.IPDBackOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOLE;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockValueFifo;
import obvatia.dal.garment.IPDWorkOrderLineEmblemReservation;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
	@Override
	public boolean productsHaveRecordPassiveStockN (final Set<Long> productsId ) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = "select 1\n"
					+ "  from PRODUCT P\n"
					+ " where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productsId.size())
							+ "   and P.RECORDPASSIVESTOCK = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			for(long id : productsId )
				stmt.setLong(i++, id);

			rs = stmt.executeQuery();
			return !rs.next();
		} catch (final Exception e) {
			// If the handler returns instead of throwing, control falls through to the final
			// return false.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
	  }
		return false;
	}
	/**
	 * Both id lists are read before anything is deleted. The definition query reaches its rows
	 * through STOCKRESERVATIONPERGRADE, so once the reservations are gone it would find no
	 * definitions.
	 */
	private void deleteStockInfo(long productId){
		List<Long> stockReservationPerGradeIds = getStockReservationPerGradeIds(productId),
		           stockDefinitionPerItemIds = getStockDefinitionPerItemIds(productId);
		// Reservations and their dependents go first; definitions are removed only after no
		// reservation refers to them.
		deleteStockReservationPerGradeRelatedRecords(stockReservationPerGradeIds);
		deleteStockDefinitionPerItem(stockDefinitionPerItemIds);
	}
	/**
	 * The subquery picks the product's stock definitions that have at least one grade reservation
	 * whose stock, ordered and reserved sums are all zero. The outer query then returns every
	 * reservation of those definitions, not only the zero ones.
	 */
	private List<Long> getStockReservationPerGradeIds(long productId){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> stockReservationPerGradeIds = new ArrayList<>();
		String sqlStatement = "select distinct SRG.STOCKRESERVATIONPERGRADE_ID\n"
				+ "  from STOCKRESERVATIONPERGRADE SRG\n"
				+ " where SRG.STOCKDEFINITIONPERITEM_ID in\n"
				+ "       (select distinct A.STOCKDEFINITIONPERITEM_ID\n"
				+ "          from STOCKDEFINITIONPERITEM   A,\n"
				+ "               STOCKRESERVATIONPERGRADE B,\n"
				+ "               STOCKQUANTITY            C\n"
				+ "         where PRODUCT_ID = ?\n"
				+ "           and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID\n"
				+ "           and B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID\n"
				+ "           and (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 and\n"
				+ "               B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 and\n"
				+ "               B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))\n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			while(rs.next())
				stockReservationPerGradeIds.add(rs.getLong(idx));
		} catch (final Exception e) {
			// Errors are only logged. The caller then gets the ids read so far, possibly an empty
			// list, and deletes just those.
			ExceptionHandlerServer.handleWithLogOnly(e,"");
			return stockReservationPerGradeIds;
		} finally{
			DbUtils.close(rs,stmt);
		}
		return stockReservationPerGradeIds;
	}
	/**
	 * Uses the same filter as getStockReservationPerGradeIds but returns the distinct definition
	 * ids. Keep both queries in step so each deleted definition has its reservations deleted
	 * first.
	 */
	private List<Long> getStockDefinitionPerItemIds(long productId){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> stockReservationPerGradeIds = new ArrayList<>();
		String sqlStatement = "select distinct SRG.STOCKDEFINITIONPERITEM_ID\n"
				+ "  from STOCKRESERVATIONPERGRADE SRG\n"
				+ " where SRG.STOCKDEFINITIONPERITEM_ID in\n"
				+ "       (select distinct A.STOCKDEFINITIONPERITEM_ID\n"
				+ "          from STOCKDEFINITIONPERITEM   A,\n"
				+ "               STOCKRESERVATIONPERGRADE B,\n"
				+ "               STOCKQUANTITY            C\n"
				+ "         where PRODUCT_ID = ?\n"
				+ "           and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID\n"
				+ "           and B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID\n"
				+ "           and (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 and\n"
				+ "               B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 and\n"
				+ "               B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))\n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			while(rs.next())
				stockReservationPerGradeIds.add(rs.getLong(idx));
		} catch (final Exception e) {
			// As above, a failure is only logged and yields the rows collected so far.
			ExceptionHandlerServer.handleWithLogOnly(e,"");
			return stockReservationPerGradeIds;
		} finally{
			DbUtils.close(rs,stmt);
		}
		return stockReservationPerGradeIds;
	}
	private void deleteStockReservationPerGradeRelatedRecords(List<Long> stockReservationPerGradeIds){
		if(stockReservationPerGradeIds==null||stockReservationPerGradeIds.isEmpty())
			return;
		// For each reservation id, the rows that reference it are deleted before the reservation
		// itself, which is always last.
		stockReservationPerGradeIds.forEach(e -> {
			// These two custom tables are cleared only when the AUJCUSTOM module is active.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)){
				deleteRecordsFromAUJADJWORESERVATIONS(e);
				deleteRecordsFromAUJCHECKERORDERQTY(e);
			}
			pdBackOrderAllocationWOL.deleteBackOrderAllocationWOLForStockReservationPerGradeId(e);
			pdBackOrderAllocationWOLE.deleteBackOrderAllocationWOLEForStockReservationPerGradeId(e);
			pdBackOrderWOL.deleteBackOrderWOLForStockReservationPerGradeId(e);
			pdBackOrderWOLE.deleteBackOrderWOLEForStockReservationPerGradeId(e);
			pdOutOfServiceProduct.deleteOutOfServiceProductForStockReservationPerGradeId(e);
			pdPickListLine.deletePickListLineForStockReservationPerGradeId(e);
			pdStockTransaction.deleteStockTransactionForStockReservationPerGradeId(e);
			pdStockValueFifo.deleteStockValueFifoForStockReservationPerGradeId(e);
			pdWOrderLineEmblemReservation.deleteWorkOrderLineEmblemReservationForStockReservationPerGradeId(e);
			pdWorkOrderLineReservation.deleteWorkOrderLineReservationForStockReservationPerGradeId(e);
			pdStockReservationPerGrade.deleteStockReservationPerGrade(e);
		});
	}
	private void deleteStockDefinitionPerItem(List<Long> stockDefinitionPerItemIds){
		// A null or empty list means nothing to delete.
		if(stockDefinitionPerItemIds==null||stockDefinitionPerItemIds.isEmpty())
			return;
		stockDefinitionPerItemIds.forEach(e -> pdStockDefinitionPerItem.deleteStockDefinitionPerItem(e));
	}
	/**
	 * Deletes the AUJ_CHECKERORDERQTY rows for one reservation. An SQL error is logged and not
	 * rethrown, so the remaining deletes still run.
	 */
	private void deleteRecordsFromAUJCHECKERORDERQTY(Long stockReservationPerGradeId){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlString = "delete from AUJ_CHECKERORDERQTY A where A.STOCKRESERVATIONPERGRADE_ID = ?\n";
		try {
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, stockReservationPerGradeId);
			stmt.executeUpdate();
		} catch (final SQLException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"");
			return;
		}finally{
			DbUtils.close(stmt);
		}
	}
	/**
	 * Deletes the AUJ_ADJWORESERVATIONS rows for one reservation. As with the other custom table,
	 * an SQL error is logged and not rethrown.
	 */
	private void deleteRecordsFromAUJADJWORESERVATIONS(Long stockReservationPerGradeId){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlString = "delete from AUJ_ADJWORESERVATIONS A where A.STOCKRESERVATIONPERGRADE_ID = ?\n";
		try {
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, stockReservationPerGradeId);
			stmt.executeUpdate();
		} catch (final SQLException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"");
			return;
		}finally{
			DbUtils.close(stmt);
		}
	}
	/**
	 * These delegates are called from deleteStockReservationPerGradeRelatedRecords and
	 * deleteStockDefinitionPerItem; none of them is assigned in this class.
	 */
	private IPDBackOrderAllocationWOL pdBackOrderAllocationWOL;
	private IPDBackOrderAllocationWOLE pdBackOrderAllocationWOLE;
	private IPDBackOrderWOL pdBackOrderWOL;
	private IPDBackOrderWOLE pdBackOrderWOLE;
	private IPDOutOfServiceProduct pdOutOfServiceProduct;
	private IPDPickListLine pdPickListLine;
	private IPDStockTransaction pdStockTransaction;
	private IPDStockValueFifo pdStockValueFifo;
	private IPDWorkOrderLineEmblemReservation pdWOrderLineEmblemReservation;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
}
