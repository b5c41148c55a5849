package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory>
		implements IPDWearerInventory {

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getMaxInventory(long, java.sql.Date)
	 */
	@Override
	public int getMaxInventory(long customerID, Date invoiceDate)
			throws ServerArchipelException {
		// Column 2 of the shared query is sum(MAXINVENTORY); column 1 is circulating minus
		// returned quantity.
		return getInfoFromInventory(customerID, invoiceDate,2);
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getInCircInventory(long, java.sql.Date)
	 */
	@Override
	public int getInCircInventory(long customerID, Date invoiceDate)
			throws ServerArchipelException {
		return getInfoFromInventory(customerID, invoiceDate, 1);
	}

	/**
	 * Sums inventory over all wearers of the customer active on invoiceDate; columnNo picks 1
	 * (circulating minus returned) or 2 (maximum) from the same row. Lines with zero circulating
	 * inventory are left out of both sums.
	 */
	private int getInfoFromInventory(long customerID, Date invoiceDate,int columnNo)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				 "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY) " +
				 "from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER " +
				 "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
				 "and WEMP.WEARER_ID = WEARER.WEARER_ID " +
				 "and WEARER.CUSTOMER_ID = ? " +
				 "and WINV.DATEACTIVE <= ? " +
				 "and WINV.DATEINACTIVE >= ? " +
				 "and WINV.CIRCINVENTORY != 0 " +
   				 "and (WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV.TEMPORARYRENTSTOPENDDATE < ? or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) ";											
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, invoiceDate);
			// The same invoice date fills all four remaining placeholders: the inventory must be
			// active on that date and not inside a temporary rent stop covering it.
			stmt.setDate(3, invoiceDate);
			stmt.setDate(4, invoiceDate);
			stmt.setDate(5, invoiceDate);
			rs = stmt.executeQuery();
			// An aggregate without group by always yields one row, so rs.next() is true even when
			// no lines match; the sums are then SQL null and getInt returns 0.
			if (rs.next()) {
				return rs.getInt(columnNo);
			}
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		} catch (Exception e) {
			// Any failure, including an exhausted result set, is passed to the handler; if the
			// handler returns, the caller receives 0.
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/* (non-Javadoc)
      * @see obvatia.dal.garment.IPDWearerInventory#getInCircInventoryPerPSFM(long, java.sql.Date)
      */
     @Override
     public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(long customerID, Date invoiceDate)
             throws ServerArchipelException {
         return getInfoInventoryPerPSFM(customerID, invoiceDate,1);
     }

     /* (non-Javadoc)
      * @see obvatia.dal.garment.IPDWearerInventory#getMaxInventoryPerPSFM(long, java.sql.Date)
      */
     @Override
     public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(long customerID, Date invoiceDate)
             throws ServerArchipelException {
         return getInfoInventoryPerPSFM(customerID, invoiceDate, 2);
     }

		/**
		 * Groups the customer's inventory by product, size and finishing method. Unlike
		 * getInfoFromInventory, the active-date filter here is on the wearer, not on the inventory
		 * line.
		 */
		private ArrayList<CustomerProdSizeFM> getInfoInventoryPerPSFM(long customerID, Date invoiceDate, int columnNo)
         throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerProdSizeFM> arrayList = new ArrayList<CustomerProdSizeFM>(); 
		try {
		    String sqlStatement = 
		     "select WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, " +
		     (columnNo == 1 ? "sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) " : "sum(WINV.MAXINVENTORY) ") +
		     "from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER " +
		     "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
		     "and WEMP.WEARER_ID = WEARER.WEARER_ID " +
		     "and WEARER.CUSTOMER_ID = ? " +
		     "and WEARER.DATEACTIVE <= ? " +
		     "and WEARER.DATEINACTIVE >= ? " +
  			 "and (WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV.TEMPORARYRENTSTOPENDDATE < ? or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) ";											
		    // Circulating totals skip lines with nothing in circulation; maximum totals keep
		    // zero-circulation lines only when the exists subquery finds a work order line that
		    // matches them.
		    if (columnNo == 1) {
		        sqlStatement = sqlStatement + " and WINV.CIRCINVENTORY != 0 ";
		    } else {
		        sqlStatement = sqlStatement + " and (WINV.CIRCINVENTORY != 0 or " +  
		               "       (WINV.CIRCINVENTORY = 0 and exists " + 
		               "        (select wol.workorderline_id " + 
		               "            from wearerinventory newWinv, " + 
		               "                 workorderline   wol, " + 
		               "                 wearerinventory oldWinv " + 
		               "           where newWinv.wearerinventory_id = winv.wearerinventory_id " + 
		               "             and wol.product_link_id = newWinv.product_id " + 
		               "             and wol.sizedefinition_link_id = newWinv.sizedefinition_id " + 
		               "             and wol.finishingmethod_id = newWinv.finishingmethod_id " + 
		               "             and wol.oldwearerinventory_id = oldWinv.wearerinventory_id " + 
		               "             and newWinv.weareremployment_id = oldWinv.wearerinventory_id)))"
		                ;
		    }
		    // Each appended fragment starts with a space except this one, so the preceding
		    // fragment must end in a space or closing parenthesis for the SQL to stay valid.
		    sqlStatement = sqlStatement +   "group by WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID ";
				
			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order follows the text: customer, wearer active and inactive bounds,
			// then rent-stop start and end.
			stmt.setLong(1, customerID);
			stmt.setDate(2, invoiceDate);
			stmt.setDate(3, invoiceDate);
			stmt.setDate(4, invoiceDate);
			stmt.setDate(5, invoiceDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
			    // Column 4 holds whichever sum columnNo selected, so the CustomerProdSizeFM
			    // quantity means circulating or maximum depending on the caller.
			    CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(new Customer (customerID),
			            new Product(rs.getLong(1)), new SizeDefinition(rs.getLong(2)), 
			            new FinishingMethod(rs.getLong(3)), rs.getInt(4));
			    arrayList.add(custProdSizeFM);
			}
			return arrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure, a handler that returns leaves the caller with null rather than an empty
			// list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


    /* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvForLeaseWashToInvoice(long, java.sql.Date)
	 */
	@Override
	public List<WearerInventory> getWearerInvForLeaseWashToInvoice(long customerID, Date invoiceDate) throws ServerArchipelException {
		return getWearerInvForLeaseWashToInvoice(customerID, invoiceDate, false);
	}

   /* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvForLeaseWashToInvoice(long, java.sql.Date, boolean)
	 */
	@Override
	public List<WearerInventory> getWearerInvForLeaseWashToInvoice(long customerID, Date invoiceDate, boolean hasDeliveredQtyPerInventory) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"select WINV.WEARERINVENTORY_ID,\n" +
				"       WINV.WEAREREMPLOYMENT_ID,\n" + 
				"       WINV.PRODUCT_ID,\n" + 
				"       WINV.SIZEDEFINITION_ID,\n" +
				"       WINV.FINISHINGMETHOD_ID,\n" + 
				"       WINV.CHANGESPERWEEK, \n"+
				"\t\t\t\tWINV.LOSSCHARGEMAXINVOICELINE_ID, \n" +
				"       WINV.CIRCINVENTORY, 0,\n" +
				"\t\t\t\tWINV.REPL_STILLTOBECHARGED, \n" +
				"       WEMP.LOCKER_ID,\n" + 
				"       LOCKER.BANK,\n" + 
				"       LOCKER.LOCKER,\n" + 
				"       WEARER.WEARER_ID,\n" + 
				"       WEARER.WEARERNUMBER,\n" + 
				"       WEARER.FULLNAME,\n" + 
				"       WEARER.CUSTOMEREMPLOYEENUMBER,\n" + 
				"       WEARER.DATEACTIVE,\n" + 
				"       WEARER.DATEINACTIVE,\n" + 
				"       WEMP.SEQUENCENUMBER,\n" + 
				"       WINV.SWINGSUITSTATUS,\n" + 
				"       WINV.DATEACTIVE,\n" + 
				"       WINV.DATEINACTIVE,\n" +
				" \t\t\tWINV.OLD_MAXINVENTORY,\n" + 
				"       WINV.RETURNEDQTY,\n" +
				"       WINV.MAXINVENTORY,\n" +
				"       WEMP.DISTRIBUTIONPOINT_ID,\n" + 
				"       DIP.COSTCENTER_ID,\n" + 
				"       CC.CODE,\n" + 
				"       FM.PRICEFACTOR\n" +
			(hasDeliveredQtyPerInventory? ", (select \n" +
					"          sum(DQI.QUANTITY)\n" +
					"          from DELIVEREDQTYPERINVENTORY DQI\n" +
					"         where WINV.WEARERINVENTORY_ID = DQI.WEARERINVENTORY_ID\n" +
					"           and NVL(DQI.INVOICEHEADER_ID, 0) = 0\n" +
					"           and DQI.DELIVERYDATE <= ?) DELIVQTYPERINV " : ", null") +					
				"  from WEARERINVENTORY   WINV,\n" + 
				"       WEARER,\n" + 
				"       DISTRIBUTIONPOINT DIP,\n" + 
				"       COSTCENTER        CC,\n" + 
				"       WEAREREMPLOYMENT  WEMP\n" + 
				"  left outer join LOCKER\n" + 
				"    on WEMP.LOCKER_ID = LOCKER.LOCKER_ID, FINISHINGMETHOD FM\n" + 
				" where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
				"   and WEMP.WEARER_ID = WEARER.WEARER_ID\n" + 
				"   and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" + 
				"   and DIP.COSTCENTER_ID = CC.COSTCENTER_ID\n" + 
				"   and FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID\n" +
				"   and WEARER.CUSTOMER_ID = CC.CUSTOMER_ID\n" + 
				"   and NVL(LOCKER.CUSTOMER_ID, CC.CUSTOMER_ID) = CC.CUSTOMER_ID\n" +
				"   and WEARER.CUSTOMER_ID = ?\n" + 
				"   and WEARER.DATEACTIVE <= ?\n" + 
				"   and WEARER.DATEINACTIVE >= ?\n" + 
				"   and WINV.DATEACTIVE <= ?\n" + 
				"   and WINV.DATEINACTIVE >= ?\n" + 
				" order by WINV.WEAREREMPLOYMENT_ID\n" + 
				"   for update of WINV.WEARERINVENTORY_ID";
				
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The delivered-quantity subquery sits in the select list, before the where clause, so
			// its date placeholder comes first when present; without it the customer id is
			// parameter 1.
			if (hasDeliveredQtyPerInventory) {
				stmt.setDate(index++, invoiceDate);
			}
			// The next four dates bound both the wearer's and the inventory line's active range by
			// the same invoice date.
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			rs = stmt.executeQuery();
			// The flag must match the query shape: getWInvFromRS reads the delivered-quantity
			// column either as the subquery sum or as the literal null.
			return getWInvFromRS(rs, invoiceDate, false, hasDeliveredQtyPerInventory, false, false);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean)
	 */
	 @Override
	public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean countItemsInCirculation) throws ServerArchipelException {
		// Overloads without a driving date pass null for it; the overloads here default
		// alsoTemporaryRentStop and zeroInCirculation to false.
		Date drivingDate = null;
		return getWearerInvToInvoice(customerID, invoiceDate, false, drivingDate, countItemsInCirculation);
	 } 
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean, java.util.List, boolean)
	 */
	@Override
	public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyForInactvePLPC, List<CustomerActivities> customerActivities, boolean countItemsInCirculation) throws ServerArchipelException {
		Date drivingDate = null;
		return getWearerInvToInvoice(customerID, invoiceDate, onlyForInactvePLPC, drivingDate, false, 
   		       customerActivities, false, countItemsInCirculation);
	}

	/* (non-Javadoc)
      * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean, java.sql.Date, boolean)
      */
	 @Override
     public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, boolean countItemsInCirculation) throws ServerArchipelException {
         return getWearerInvToInvoice(customerID, invoiceDate, onlyForInactvePLPC, drivingDate, false, countItemsInCirculation);
     }	

     /*
      * (non-Javadoc)
      * 
      * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean, java.sql.Date, boolean, boolean)
      */
     @Override
     public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyForInactvePLPC, 
     		Date drivingDate, boolean alsoTemporaryRentStop, boolean countItemsInCirculation) throws ServerArchipelException {
         return getWearerInvToInvoice(customerID, invoiceDate, onlyForInactvePLPC, drivingDate, alsoTemporaryRentStop, 
         		(List<CustomerActivities>) null, false, countItemsInCirculation);
     }

	
     /*
 	 * (non-Javadoc)
	 * 
 	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean, java.sql.Date, boolean, java.util.List, boolean, boolean)
 	 */
	 @Override
	 public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyForInactvePLPC, 
			 Date drivingDate, boolean alsoTemporaryRentStop, 
			 List<CustomerActivities> customerActivities, boolean zeroInCirculation, boolean countItemsInCirculation) throws ServerArchipelException {
		 // Every overload ends here, passing null and true for the two extra trailing arguments.
		 return getWearerInvToInvoice(customerID, invoiceDate, onlyForInactvePLPC, 
				 drivingDate, alsoTemporaryRentStop, customerActivities, zeroInCirculation, countItemsInCirculation, null, true);
	 }

}
