package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {
	
	/**
	 * Both the insert below and copyProductDeliveryDaysFromCustomer rely on this column order:
	 * list id, day, delivery type, user, timestamp.
	 */
	private static final String ADD_DELIVERYDAY =
			"insert into PRODUCTDELIVERYDAY( PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(" + PersistenceDelegate.getParams(5) + ")"; 	


	/**
	 * Returns a two-element list. Index 0 is the wash price that Wash_Price gives with the extra
	 * sixth argument 2, and index 1 is the price from the plain call (or the sales price for
	 * merchandise type 3). A slot holds -1 when its query returns no row. After an error handled
	 * by ExceptionHandlerServer, both slots may still be -1.
	 */
	@Override
	public ArrayList getPrices(long plpcID, long productID, long sizeID,	long finishingMethodID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt=null;
		String sqlStatement = null;
		ResultSet rs=null; 
		ArrayList prices=new ArrayList();
		prices.add(Double.valueOf(-1));
		prices.add(Double.valueOf(-1));
		// The product list is loaded by id so that its product's type of merchandise can pick
		// which database function is called.
		ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
		loadInfo(plpc);
		
		genericLoadInfo(plpc.getProduct());
		
		try {
			// Type 3 only fills index 1, from Sales_Price, and ignores finishingMethodID. Index 0
			// stays -1.
			if (plpc.getProduct().getTypeOfMerchandise()== 3) {
				sqlStatement="select pack_price.Sales_Price((select customer_id from productlistpercustomer plpc where plpc.productlistpercustomer_id = ?),  ?, ?, ? ) from dual ";
				stmt=con.prepareStatement(sqlStatement);
				stmt.setLong(1,plpcID);
				stmt.setLong(2,productID);
				stmt.setLong(3,sizeID);
				stmt.setDate(4,date);			
				rs=stmt.executeQuery();
				
			} else {
				sqlStatement="select pack_price.Wash_Price((select customer_id from productlistpercustomer plpc where plpc.productlistpercustomer_id = ?),  ?, ?, ?, ?, 2) from dual ";
				stmt=con.prepareStatement(sqlStatement);
				stmt.setLong(1,plpcID);
				stmt.setLong(2,productID);
				stmt.setLong(3,sizeID);
				stmt.setLong(4,finishingMethodID);
				stmt.setDate(5,date);			
				
				rs=stmt.executeQuery();
								
				// This first Wash_Price call passes the extra argument 2 and fills index 0.
				if (rs.next()) {
					prices.set(0, rs.getDouble(1));
				}
				
				// The first cursor and statement are closed before the variables are reused. Only
				// the second pair is closed in the finally block.
				DbUtils.close(rs, stmt);
				// The same call without the trailing argument fills index 1 through the shared
				// rs.next() check below.
				sqlStatement="select pack_price.Wash_Price((select customer_id from productlistpercustomer plpc where plpc.productlistpercustomer_id = ?),  ?, ?, ?, ?) from dual ";
				stmt=con.prepareStatement(sqlStatement);
				stmt.setLong(1,plpcID);
				stmt.setLong(2,productID);
				stmt.setLong(3,sizeID);
				stmt.setLong(4,finishingMethodID);
				stmt.setDate(5,date);			
				
				rs=stmt.executeQuery();
			}
			
			if (rs.next()) {
				prices.set(1, rs.getDouble(1));
			}							
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally { 
			DbUtils.close(rs, stmt); 
		} 
		
		
		return prices;
	}
	
	
	
	
	/**
	 * Returns one bare ProductListPerCustomer per distinct customer number, product code and
	 * finishing method code. Only those three codes are set; no ids or other fields are filled.
	 * Errors are only logged, so a failure returns an empty or partial list.
	 */
	@Override	
	public ArrayList getProductListsForExportToIndaut(long plantId) throws ServerArchipelException {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		ArrayList al = new ArrayList();
		ProductListPerCustomer plpc=null;
		Customer cust=null;
		Product pr=null;
		FinishingMethod fm=null;
		
		try {
			Connection con = Transaction.getConnection();
			// A customer qualifies through its default business unit or through a customer
			// activity whose process business unit is in the plant. Both exists clauses test
			// processbusinessunit_id, so all three plant bindings must receive the same plantId.
			String sqlStatement = "select distinct  cu.customernumber, pr.code , fm.code  \n"
			+ "from   customer cu, productlistpercustomer plpc, product pr, finishingmethod fm, businessunit dbu \n"
			+ "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n"
			+ "( dbu.plant_id = ? \n"
			+ "or exists (select 1\n"
			+ "          from customeractivities cua , businessunit buproc\n"
			+ "          where cua.processbusinessunit_id = buproc.businessunit_id\n"
			+ "          and cua.customer_id=cu.customer_id\n"
			+ "          and buproc.plant_id = ?)\n"
			+ "or exists (select 1\n"
			+ "          from customeractivities cua , businessunit buinv\n"
			+ "          where cua.processbusinessunit_id = buinv.businessunit_id\n"
			+ "          and cua.customer_id=cu.customer_id\n"
			+ "          and buinv.plant_id = ?))\n"
			+ "and plpc.customer_id=cu.customer_id\n"
			+ "and plpc.product_id=pr.product_id\n"
			+ "and plpc.finishingmethod_id=fm.finishingmethod_id\n"
			+ "and plpc.dateactive<= ? \n"
			+"and plpc.dateinactive> ? \n"
			+ "order by cu.customernumber, pr.code , fm.code  ";
			
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, plantId);
			stmt.setLong(2, plantId);
			stmt.setLong(3, plantId);
			// Active today means dateactive is on or before the truncated system date and
			// dateinactive is strictly after it.
			stmt.setDate(4, ABSDateUtils.getTruncSysdate());
			stmt.setDate(5, ABSDateUtils.getTruncSysdate());

			
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;				
				plpc = new ProductListPerCustomer();
				cust = new Customer();
				pr = new Product();
				fm = new FinishingMethod();
				
				cust.setNumber(rs.getLong(idx++));
				pr.setCode(rs.getString(idx++));
				fm.setCode(rs.getString(idx++));
				plpc.setCustomer(cust);
				plpc.setProduct(pr);
				plpc.setFinishingMethod(fm);
				
				al.add(plpc);				
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	
	/**
	 * Returns -1 when no active product list matches the arguments or when its DEE delivery
	 * frequency is anything but 1. Only the value 1 resolves the scheme from the standard delivery
	 * lines.
	 */
	@Override
	public long getHighestFreqDeliverySchemeIdFromSdl(long customerID, long distributionPointId, Date date, long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException {
		// DEE delivery frequency risolto da tabella pianificazione consegne, sdl, se portata a highest freq
		
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(date, customerID, productId, sizeDefinitionId, finishingMethodId);
		if (null == plpc) {
			return -1;
		}
		int plpcDeeDeliveryFrequency = (int)HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "DEEDELIVERYFREQUENCY", Long.valueOf(plpc.getID()));
		
		switch (plpcDeeDeliveryFrequency) {
		case 1:
			return getHighestFreqDeliverySchemeIdFromSdl(distributionPointId, date, productId, sizeDefinitionId, finishingMethodId);
		default:
			return -1;
		}
	}
	
	/**
	 * The lowest ds.frequency is read first, and only the first row is used. The method returns -1
	 * when no line is active on the date or when the query fails, since the error is only logged.
	 */
	private long getHighestFreqDeliverySchemeIdFromSdl(long distributionPointId, Date date, long productId, long sizeDefinitionId, long finishingMethodId) {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		long deliverySchemeId = -1;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
				"SELECT ds.deliveryscheme_id\n"
				+ "FROM standarddelivery sd, standarddeliveryline sdl, productlistperdistribpoint plpd, deliveryscheme ds\n"
				+ "WHERE sd.distributionpoint_id = ?\n"
				+ "      AND sd.standarddelivery_id = sdl.standarddelivery_id\n"
				+ "      AND sdl.dateactive <= ? AND sdl.dateinactive > ?\n"
				+ "      AND sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n"
				+ "      AND sdl.deliveryscheme_id = ds.deliveryscheme_id\n"
				+ "      AND plpd.product_id = ?\n"
				+ "      AND plpd.sizedefinition_id = ?\n"
				+ "      AND plpd.finishingmethod_id = ?\n"
				+ "ORDER BY ds.frequency ASC ";
			stmt=con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, distributionPointId);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, sizeDefinitionId);
			stmt.setLong(idx++, finishingMethodId);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				deliverySchemeId = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {			
			DbUtils.close(rs, stmt);
		}
		
		return deliverySchemeId;
	}
	
	
	
	/**
	 * Builds report rows per product list with copy number 1 for wash, 2 for rent, 3 for
	 * replacement and 4 for sales. Rows come back ordered by customer, product and size, and the
	 * caching below depends on that order. An exception is handled and returns an empty list
	 * instead of a partial one.
	 */
	@Override
	public List<ReportParam> getPricesPerCustomerForReport(
			ProxyCallbackProgressListener proxyPl, Date forDate, long minCust, long maxCust, long buID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		List reportParams = new ArrayList();
		
		long previousCustomerID = -1;
		long previousProductID = -1;
		long previousSizeID = -1;
		List<PriceListPerCustomer> rentPriceLists = new ArrayList<PriceListPerCustomer>();
		List<PriceListPerCustomer> washPriceLists = new ArrayList<PriceListPerCustomer>();
		List<PriceListPerCustomer> replacementPriceLists = new ArrayList<PriceListPerCustomer>();
		List<PriceListPerCustomer> salesPriceLists = new ArrayList<PriceListPerCustomer>();
		List<DiscountListPerCustomer> rentDiscountLists = new ArrayList<DiscountListPerCustomer>();
		List<DiscountListPerCustomer> washDiscountLists = new ArrayList<DiscountListPerCustomer>();
		IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));
		pdPrices.setWashCOGPriceSeparate(true);
		double rentPrice = -999;
		double washPrice = -999;
		double replacementPrice = -999;
		double salesPrice = -999;
		double rentDiscount = -999;
		double washDiscount = -999;
		GenericPrice genericReplacementPrice = null;
		GenericPrice genericSalesPrice = null;
		
		try {
			
			// The "between" test includes both dateactive and dateinactive, unlike the half-open
			// range used by the other queries here.
			String sqlStatement =
					"select distinct plpc.productlistpercustomer_id, plpc.customer_id, plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id, "
					+ "       plpc.priceusage, plpc.billingmethod, plpc.chargewashesonlyforcog, plpc.changesperweek, plpc.rentpriceperfrequency "
					+ "from productlistpercustomer plpc, customer c "
					+ "where c.customer_id = plpc.customer_id and c.customernumber >= ? and c.customernumber <= ? and ? between plpc.dateactive and plpc.dateinactive "
					+ "    and c.defaultbusinessunit_id=?"
					+ "order by plpc.customer_id, plpc.product_id, plpc.sizedefinition_id ";
			// A scrollable cursor is needed so that rs.last() can count the rows and
			// rs.beforeFirst() can rewind before the main loop.
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			int idx = 1;
			stmt.setLong(idx++, minCust);
			stmt.setLong(idx++, maxCust);
			stmt.setDate(idx++, forDate);
			stmt.setLong(idx++, buID);							
			
			rs = stmt.executeQuery();
			
			// size the progress bar on the row count, up to four report rows per product list
			if (proxyPl != null) {
				if (rs.last()) {
					int unitsBar = rs.getRow();
					if (unitsBar > 0) {
						proxyPl.setNoOfUnitsBar(4 * unitsBar);						
					}
					rs.beforeFirst();
				}
			}
			
			while (rs.next()) {
				int index = 1;
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
				
				plpc.setCustomer(new Customer(rs.getLong(index++)));
				plpc.setProduct(new Product(rs.getLong(index++)));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				plpc.setPriceUsage(rs.getInt(index++));
				plpc.setBillingMethod(rs.getInt(index++));
				plpc.setChargeWashesOnlyForCOG(rs.getInt(index++));
				plpc.setChangesPerWeek("Y".equals(rs.getString(index++)));
				plpc.setRentPriceFrequency("Y".equals(rs.getString(index++)));
				
				// Because rows are sorted by customer_id, each customer's price and discount lists
				// are fetched once and reused for all of that customer's rows.
				if (plpc.getCustomerID() != previousCustomerID) { // load rent prices and washprices from price lists only once per customer
					rentPriceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 2, forDate, PriceListPerCustomer.class);
					washPriceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 1, forDate, PriceListPerCustomer.class);
					replacementPriceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 3, forDate, PriceListPerCustomer.class);
					salesPriceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 4, forDate, PriceListPerCustomer.class);
					rentDiscountLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 2, forDate, DiscountListPerCustomer.class);
					washDiscountLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 1, forDate, DiscountListPerCustomer.class);
				}
				
				
				// rent prices
				
				ArrayList allRentPrices = new ArrayList();
				
				// Billing method 1 with changes per week or rent per frequency can give several
				// rent prices. In that case one report row is written for each.
				if (plpc.getBillingMethod() == 1
						&& (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) {
					allRentPrices = pdPrices.findChangesPerWeekPrices(plpc, forDate, false, false);
					
				} else {
					GenericPrice genericPrice = pdPrices.findPriceForPriceLists(2, rentPriceLists, plpc, forDate, true);
					if (genericPrice != null) {
						allRentPrices.add(genericPrice);				
					}					
				}
				
				// rent discount
				rentDiscount = 0;
				GenericDiscount genericDiscount = pdPrices.findDiscount(2, rentDiscountLists, plpc, forDate);
				if (genericDiscount != null) {
					rentDiscount = genericDiscount.getDiscount(); 
				}
				
				if (!allRentPrices.isEmpty()) {
					Iterator it = allRentPrices.iterator();
					while (it.hasNext()) {
						// The -999 value is reset for each price, so no earlier price is carried
						// into a later row.
						rentPrice = -999; // assume a price was not found
						GenericPrice genericPrice = (GenericRentPrice)it.next();
						if (genericPrice != null) {
							rentPrice = genericPrice.getPrice();
							
							int rentType = 0;
							int changesPerWeek = 0;
							String sizeBillingGroupCode = "";
							if (genericPrice instanceof GenericRentPrice) {
								rentType = ((GenericRentPrice)genericPrice).getTypeOfRent();
								changesPerWeek = ((GenericRentPrice)genericPrice).getChangesPerWeek();
								SizeBillingGroup sizeBillingGroup = ((GenericRentPrice)genericPrice).getSizeBillingGroup();
								sizeBillingGroupCode = sizeBillingGroup != null ? sizeBillingGroup.getCode() : "";
							}
							
							ReportParam reportParam = new ReportParam();
							
							reportParam.setNumberValue(plpc.getID());
							// The key joins rent type, changes per week and size billing group
							// code with no separators. For example, 2, 3 and "L" give "23L".
							reportParam.setStringValue("" + rentType + changesPerWeek + sizeBillingGroupCode);
							reportParam.setStringValue2(getFormattedPriceDetail(genericPrice, rentType, changesPerWeek));
							reportParam.setCopyNumber(2);
							reportParam.setNumber3Value(rentPrice);
							reportParam.setNumber5Value(rentDiscount);
							reportParams.add(reportParam);
							
							if (proxyPl != null) {
								proxyPl.incrementBar();
							}
						}
					}
				} 
				
				
				// wash 
				
				GenericPrice genericPrice = null;
				
				ArrayList allWashPrices = new ArrayList();
				
				if (plpc.getBillingMethod() == 3
						&& plpc.getPriceUsage() == 1) {					
					genericPrice = pdPrices.findPriceForPriceLists(1, washPriceLists, plpc, forDate, true);					
					
				} else if (plpc.getChargeWashesOnlyForCOG() == 1
						&& plpc.getBillingMethod() != 1) {
					allWashPrices = pdPrices.findWashPrices(plpc, forDate);
						
				} else if (plpc.getChargeWashesOnlyForCOG() == 3) {
					// Charge-washes-for-COG value 3 looks up price type 100 instead of the
					// ordinary wash type 1.
					genericPrice = pdPrices.findPriceForPriceLists(100, washPriceLists, plpc, forDate, true);
				} else {
					genericPrice = pdPrices.findPriceForPriceLists(1, washPriceLists, plpc,
							forDate, true);
				}
				
				if (genericPrice != null) {
					allWashPrices.add(genericPrice);
				}
				
				washDiscount = 0;
				genericDiscount = pdPrices.findDiscount(1, washDiscountLists, plpc, forDate);				
				if (genericDiscount != null) {
					washDiscount = genericDiscount.getDiscount(); 
				}
				
				
				washPrice = -999;

				// Every wash price is cast to GenericWashPrice. A different GenericPrice subtype
				// here would throw ClassCastException and end the whole report through the catch
				// block.
				if (allWashPrices != null && !allWashPrices.isEmpty()) {
					Iterator itW = allWashPrices.iterator();
					while (itW.hasNext()) {
						genericPrice = (GenericPrice)itW.next();
						washPrice = genericPrice.getPrice();
						
						int washType = ((GenericWashPrice)genericPrice).getPriceType();					
						ReportParam reportParam = new ReportParam();
						
						reportParam.setNumberValue(plpc.getID());
						reportParam.setStringValue("" + washType);
						reportParam.setStringValue2(getFormattedPriceDetail(genericPrice, washType, 0));
						reportParam.setCopyNumber(1);
						reportParam.setNumber3Value(washPrice);
						reportParam.setNumber5Value(washDiscount);
						reportParams.add(reportParam);
						
						if (proxyPl != null) {
							proxyPl.incrementBar();
						}
					}
				}
				
				// Replacement and sales prices are looked up again only when customer, product or
				// size changes. Rows that differ only in finishing method reuse the previous
				// result and add another copy 3 and 4 row for it.
				if (previousCustomerID != plpc.getCustomerID() ||
						previousProductID != plpc.getProduct().getID() ||
						previousSizeID != plpc.getSizeDefinition().getID()) {
					genericReplacementPrice = pdPrices.findPriceForPriceLists(3, replacementPriceLists, plpc, forDate, false);
					genericSalesPrice = pdPrices.findPriceForPriceLists(4, salesPriceLists, plpc, forDate, false);
				}
				
				if (genericReplacementPrice != null) {
					replacementPrice = genericReplacementPrice.getPrice();
					ReportParam reportParam = new ReportParam();
					reportParam.setNumberValue(plpc.getID());
					reportParam.setStringValue2(getFormattedPriceDetail(genericReplacementPrice, 0, 0));
					reportParam.setCopyNumber(3);
					reportParam.setNumber3Value(replacementPrice);
					reportParams.add(reportParam);
					
					if (proxyPl != null) {
						proxyPl.incrementBar();
					}
				}
				
				if (genericSalesPrice != null) {
					salesPrice = genericSalesPrice.getPrice();
					ReportParam reportParam = new ReportParam();
					reportParam.setNumberValue(plpc.getID());
					reportParam.setStringValue2(getFormattedPriceDetail(genericSalesPrice, 0, 0));
					reportParam.setCopyNumber(4);
					reportParam.setNumber3Value(salesPrice);
					reportParams.add(reportParam);
					
					if (proxyPl != null) {
						proxyPl.incrementBar();
					}
				}
				
				
				previousCustomerID = plpc.getCustomerID();
				previousProductID = plpc.getProduct().getID();
				previousSizeID = plpc.getSizeDefinition().getID();
			}
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		
		return reportParams;
		
	}
	
	// fixed-width detail: start date, price, type and changes per week
	private String getFormattedPriceDetail(GenericPrice genericPrice, int rentType, int changesPerWeek) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		DecimalFormat floatFormat = new DecimalFormat("#####0.00000");
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		String str = sdf.format(genericPrice.getStartDate()) + "    ";
		String priceValue = floatFormat.format(genericPrice.getPrice());
		str = str + ABSStringUtils.LeftPad(priceValue, 12, ' ');
		str = str + ABSStringUtils.LeftPad("" + rentType, 2, ' ');
		str = str + " ";
		str = str + ABSStringUtils.LeftPad("" + changesPerWeek, 2, ' ');
		return str;
	}
	
	/**
	 * Copies customer delivery days of merchandise type tom onto that customer's product lists.
	 * Days the product list already has are skipped, so running it again adds nothing new.
	 * Products of merchandise type 2 take only type-2 customer days, and all other products take
	 * only type-1 days. Combined with the final tom filter, this means tom other than 1 or 2
	 * copies nothing.
	 */
	@Override
	public void copyProductDeliveryDaysFromCustomer(long custID, int tom) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt=null;
		PreparedStatement stmtCreate = null;
		ResultSet rs=null;
		
		try {
			Timestamp sysDate = new Timestamp(System.currentTimeMillis());
			stmtCreate = con.prepareStatement(ADD_DELIVERYDAY);
						
			String sqlStatement = 
					"select DISTINCT plpc.productlistpercustomer_id, cdd.day_id, cdd.deliverytype \n"
					+ "from CUSTOMERDELIVERYDAY cdd, productlistpercustomer plpc, product p \n"
					+ "where cdd.customer_id = ? \n"
					+ "      and plpc.customer_id = cdd.customer_id \n"
					+ "      and plpc.product_id = p.product_id \n"
					+ "      AND ( (p.typeofmerchandise = 2 and cdd.typeofmerchadise = p.typeofmerchandise) \n"
					+ "            or \n"
					+ "            (p.typeofmerchandise <> 2 and cdd.typeofmerchadise = 1) )\n"
					+ "      and not exists (select plpc.productlistpercustomer_id from productdeliveryday pdd \n"
					+ "                      where pdd.productlistpercustomer_id = plpc.productlistpercustomer_id \n"
					+ "                            and pdd.day_id = cdd.day_id) \n"
					+ "      and cdd.typeofmerchadise = ? \n"
					+ " order by plpc.productlistpercustomer_id, cdd.day_id ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			stmt.setInt(2, tom);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				// Only the first character of deliverytype is stored. A null or empty value would
				// throw here and stop the remaining inserts through the catch block.
				char delType = rs.getString(3).charAt(0);
				stmtCreate.setLong(1, rs.getLong(1));
				// The day id is read as a byte, so day ids outside -128..127 would not survive the
				// read.
				stmtCreate.setLong(2, rs.getByte(2));			
				stmtCreate.setString(3, String.valueOf(delType));
				stmtCreate.setLong(4, getSysUserID());
				// Every row inserted in one call gets the same timestamp.
				stmtCreate.setTimestamp(5, sysDate);
				stmtCreate.executeUpdate();
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtCreate);
		}	
	}
	
	
}
