package obvatia.bl.contract;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Route control processing of the route assistant's contract adjustment transactions (category 4)
 * that are approved and not processed yet. They change the customer's products in service
 * (product list lines) and their standard deliveries:
 * <ul>
 * <li>500 add product, 504 modify product, 501 quit product: number value 1 product, 2 size
 * definition, 4 finishing method; string values 2 and 3 the custom code and description;
 * 501 number value 3 the lost reason, 500/504 number value 7 the gain reason (kept on the
 * transaction).</li>
 * <li>505 add delivery, 507 modify delivery: number value 1 product, 2 distribution point, 3 size
 * definition, 4 finishing method, 9 the day number with its standard delivery amount in number
 * value 5; number value 11 the circulating inventory and 13 the fixed rent quantity of the
 * product at the distribution point (the same on all days, as the check-in screen keeps them).</li>
 * <li>506 quit delivery: number value 1 distribution point, 2 product, 3 size definition, 4
 * finishing method.</li>
 * </ul>
 * Date value 1 is the date the change takes effect (none: the route's driving date). Adds run
 * before modifications and quits, so a delivery can name a product added on the same route. A
 * transaction that goes through is marked processed (with its product list line), one that
 * fails gets the error status with the message.
 */
@Service
public class RouteContractTransactionProcessing implements MethodObject
{
	/**
	 * Route transaction type numbers of the contract adjustments. Each one picks the query that
	 * feeds one of the processing loops.
	 */
	public static final int ADD_PRODUCT = 500;
	public static final int QUIT_PRODUCT = 501;
	public static final int MODIFY_PRODUCT = 504;
	public static final int ADD_DELIVERY = 505;
	public static final int QUIT_DELIVERY = 506;
	public static final int MODIFY_DELIVERY = 507;

	/**
	 * Messages to the progress listener start with two of these.
	 */
	private static final String TAB = "\t";

	private ContractService contractService;

	private IPDRouteTransaction pdRouteTransaction;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;

	/** Processes the approved, not yet processed contract transactions of the route control. */
	public void processRouteContractTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc)
	{
		try
		{
			// This count sizes the progress bar. processGroup advances the bar once per
			// transaction, so the two must count the same transactions. With 0 the method returns
			// before any transaction query.
			int count = pdRouteTransaction.getAllApprovedContractTrans(rc.getID());
			if ( proxyPL != null )
				proxyPL.setNoOfSubunitsBar(count);
			if ( count == 0 )
				return;
			// A route without a driving date uses today. This date applies to every transaction
			// that has no date value 1.
			Date routeDate = rc.getDrivingDate() != null ? rc.getDrivingDate() : Date.valueOf(LocalDate.now());

			// The order matters: products are added before any delivery, so requirePLPC can find a
			// product added on this same route.
			for ( RouteTransaction rt : pdRouteTransaction.getContractApprovedTransForAddOrModifyProductBilling(rc.getID(), ADD_PRODUCT) )
				processSingle(proxyPL, rt, () -> addProduct(rt, routeDate));
			for ( RouteTransaction rt : pdRouteTransaction.getContractApprovedTransForAddOrModifyProductBilling(rc.getID(), MODIFY_PRODUCT) )
				processSingle(proxyPL, rt, () -> modifyProduct(rt, routeDate));
			// Delivery transactions come one per day. They are grouped so that one standard
			// delivery line gets all its day amounts, and the whole group shares one outcome.
			for ( List<RouteTransaction> group : byProductAtDistributionPoint(
					pdRouteTransaction.getContractApprovedTransForAddOrModifyDeliveryBilling(rc.getID(), ADD_DELIVERY)) )
				processGroup(proxyPL, group, () -> addDelivery(group, routeDate));
			for ( List<RouteTransaction> group : byProductAtDistributionPoint(
					pdRouteTransaction.getContractApprovedTransForAddOrModifyDeliveryBilling(rc.getID(), MODIFY_DELIVERY)) )
				processGroup(proxyPL, group, () -> modifyDelivery(group, routeDate));
			// Delivery quits run before product quits.
			for ( RouteTransaction rt : pdRouteTransaction.getContractApprovedTransForQuitProductOrDeliveryBilling(rc.getID(), QUIT_DELIVERY) )
				processSingle(proxyPL, rt, () -> quitDelivery(rt, routeDate));
			for ( RouteTransaction rt : pdRouteTransaction.getContractApprovedTransForQuitProductOrDeliveryBilling(rc.getID(), QUIT_PRODUCT) )
				processSingle(proxyPL, rt, () -> quitProduct(rt, routeDate));
		}
		catch (Exception e)
		{
			// Only failures outside a single transaction reach this point, such as a query or
			// progress call. The remaining loops are then skipped, and transactions not yet
			// reached keep their status.
			if ( proxyPL != null )
				proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
			ExceptionHandlerServer.writeExceptionToLog(e, "");
		}
	}

	/** One step of processing; answers the product list line the transaction ends up on (-1 none). */
	@FunctionalInterface
	private interface Step
	{
		/**
		 * Returns -1 when the transaction ends up on no product list line.
		 */
		long run() throws Exception;
	}

	/**
	 * A single transaction is wrapped as a one-element group so it gets the same status handling
	 * as a group.
	 */
	private void processSingle(ProxyCallbackProgressListenerWithLogger proxyPL, RouteTransaction rt, Step step) throws ServerArchipelException
	{
		List<RouteTransaction> one = new ArrayList<>();
		one.add(rt);
		processGroup(proxyPL, one, step);
	}

	/**
	 * The step runs once for the whole group. On success every transaction is marked processed
	 * with the same product list line; on failure each one gets the same error. The group must not
	 * be empty.
	 */
	private void processGroup(ProxyCallbackProgressListenerWithLogger proxyPL, List<RouteTransaction> group, Step step) throws ServerArchipelException
	{
		RouteTransaction first = group.get(0);
		if ( proxyPL != null )
			proxyPL.setMessage(TAB + TAB + "Process transaction " + description(first)
					+ (first.getCustomerLink() != null ? " customer " + first.getCustomerLink().getCustomerNumber() + " " + first.getCustomerLink().getName() : ""));
		String error = null;
		long plpcID = -1L;
		try
		{
			plpcID = step.run();
		}
		catch (Exception e)
		{
			// Some exceptions have a null message. toString at least gives the class name, so the
			// error status is never stored without text.
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			ExceptionHandlerServer.writeExceptionToLog(e, "");
		}
		for ( RouteTransaction rt : group )
		{
			if ( error == null )
				pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), plpcID);
			else
			{
				pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), error);
				if ( proxyPL != null )
					proxyPL.setErrorMessage(TAB + TAB + "Error : " + error);
			}
			if ( proxyPL != null )
				proxyPL.incrementSubUnitsBar();
		}
	}

	/** 500: the product becomes a product in service of the customer from the date on; its contract link is made by the contract service. */
	private long addProduct(RouteTransaction rt, Date routeDate) throws ServerArchipelException
	{
		long customerID = customerID(rt);
		Date date = effectiveDate(rt, routeDate);
		// A product already in service at the date (same size definition and finishing method) is
		// rejected instead of getting a second line.
		if ( findPLPC(date, customerID, rt.getNumberValue1(), rt.getNumberValue2(), rt.getNumberValue4()) != null )
			throw new ServerArchipelException("The product is already in service for customer " + customerID);
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomer(new Customer(customerID));
		plpc.setCustomerID(customerID);
		plpc.setProduct(new Product(rt.getNumberValue1()));
		plpc.setSizeDefinition(new SizeDefinition(rt.getNumberValue2()));
		plpc.setFinishingMethod(new FinishingMethod(rt.getNumberValue4()));
		plpc.setDateActive(date);
		// Open-ended: the line stays in service until the maximum date.
		plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
		setCustomTexts(plpc, rt);
		// The product is added with no standard delivery lines. Deliveries come from separate 505
		// transactions.
		DTONumber result = contractService.addProductListPerCustomerAndSDL(plpc, new ArrayList<StandardDeliveryLine>(), null, -1L, false, true);
		return result.getID();
	}

	/** 504: the customer's product in service takes the custom code and description of the transaction. */
	private long modifyProduct(RouteTransaction rt, Date routeDate) throws ServerArchipelException
	{
		// Only the custom texts change. Blank transaction texts leave the current values.
		ProductListPerCustomer plpc = requirePLPC(effectiveDate(rt, routeDate), customerID(rt), rt.getNumberValue1(), rt.getNumberValue2(), rt.getNumberValue4());
		setCustomTexts(plpc, rt);
		contractService.updateProductListPerCustomer(plpc, false, false, false);
		return plpc.getID();
	}

	/** 501: the customer's product in service ends on the date, its standard delivery lines with it. */
	private long quitProduct(RouteTransaction rt, Date routeDate) throws ServerArchipelException
	{
		Date date = effectiveDate(rt, routeDate);
		ProductListPerCustomer plpc = requirePLPC(date, customerID(rt), rt.getNumberValue1(), rt.getNumberValue2(), rt.getNumberValue4());
		plpc.setDateInactive(date);
		contractService.updateProductListPerCustomer(plpc, true, false, false);
		return plpc.getID();
	}

	/** 505: a standard delivery line of the product at the distribution point with the day amounts of the group. */
	private long addDelivery(List<RouteTransaction> group, Date routeDate) throws ServerArchipelException
	{
		RouteTransaction rt = group.get(0);
		Date date = effectiveDate(rt, routeDate);
		// In 505 number value 2 is the distribution point and 3 the size definition, unlike the
		// 500 layout.
		long distributionPointID = rt.getNumberValue2();
		// The product must be in service at the date; it may have been added earlier on this same
		// route.
		ProductListPerCustomer plpc = requirePLPC(date, customerID(rt), rt.getNumberValue1(), rt.getNumberValue3(), rt.getNumberValue4());
		long standardDeliveryID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(distributionPointID);
		if ( standardDeliveryID <= 0 )
			throw new ServerArchipelException("Distribution point " + distributionPointID + " has no standard delivery");

		ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
		plpd.setDistributionPoint(new DistributionPoint(distributionPointID));
		plpd.setProduct(new Product(rt.getNumberValue1()));
		plpd.setSizeDefinition(new SizeDefinition(rt.getNumberValue3()));
		plpd.setFinishingMethod(new FinishingMethod(rt.getNumberValue4()));
		// The long number values are narrowed to int here and below.
		plpd.setAdjustCircInventory((int) rt.getNumberValue11());

		StandardDeliveryLine sdl = new StandardDeliveryLine();
		sdl.setStandardDelivery(new StandardDelivery(standardDeliveryID));
		sdl.setProductListPerDistrPoint(plpd);
		sdl.setProductListPerCustomerID(plpc.getID());
		sdl.setDateActive(date);
		sdl.setDateInactive(ABSDateUtils.getABSMaxDate());
		sdl.setFixedRentQuantity((int) rt.getNumberValue13());
		List<AmountPerDay> amounts = new ArrayList<>();
		// Each transaction adds one day. For example, days 1, 3 and 5 with amounts 10, 10 and 12
		// give one line with three day amounts. The date, inventory and rent quantity come from
		// the first transaction only.
		for ( RouteTransaction day : group )
			amounts.add(new AmountPerDay((int) day.getNumberValue9(), (int) day.getNumberValue5()));
		sdl.setAllAmounts(amounts);
		contractService.addStandardDeliveryLine(sdl, true, -1L);
		return plpc.getID();
	}

	/** 507: the day amounts of the product at the distribution point change from the date on, and its circulating inventory when given. */
	private long modifyDelivery(List<RouteTransaction> group, Date routeDate) throws ServerArchipelException
	{
		RouteTransaction rt = group.get(0);
		Date date = effectiveDate(rt, routeDate);
		// findPLPC, not requirePLPC: the day amounts are updated even without a line in service,
		// and the method then answers -1.
		ProductListPerCustomer plpc = findPLPC(date, customerID(rt), rt.getNumberValue1(), rt.getNumberValue3(), rt.getNumberValue4());
		for ( RouteTransaction day : group )
			pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(day.getNumberValue2(), day.getNumberValue1(), day.getNumberValue3(), day.getNumberValue4(),
					(int) day.getNumberValue9(), (int) day.getNumberValue5(), date);
		// The circulating inventory is only adjusted when it is above 0. A value of 0 or less
		// leaves it as it is.
		if ( rt.getNumberValue11() > 0 )
		{
			long plpdID = pdProductListPerDistributionPoint.getPLPDPID(rt.getNumberValue2(), rt.getNumberValue1(), rt.getNumberValue3(), rt.getNumberValue4());
			if ( plpdID <= 0 )
				throw new ServerArchipelException("The product is not delivered at distribution point " + rt.getNumberValue2());
			ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(plpdID);
			pdProductListPerDistributionPoint.loadInfo(plpd);
			Main.getBean(ContractQMGLimitProcess.class).createUpdateRentalQtyAdjustmentForQMG(plpd, (int) rt.getNumberValue11(),
					"Route transaction " + rt.getID());
		}
		return plpc != null ? plpc.getID() : -1L;
	}

	/** 506: the product is no longer delivered at the distribution point: its amounts of all days are 0 from the date on. */
	private long quitDelivery(RouteTransaction rt, Date routeDate) throws ServerArchipelException
	{
		Date date = effectiveDate(rt, routeDate);
		// In 506 number value 1 is the distribution point. Day -1 with amount 0 sets every day to
		// 0.
		pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(rt.getNumberValue1(), rt.getNumberValue2(), rt.getNumberValue3(), rt.getNumberValue4(), -1, 0, date);
		// The product is number value 2 here, not number value 1 as in 505 and 507.
		ProductListPerCustomer plpc = findPLPC(date, customerID(rt), rt.getNumberValue2(), rt.getNumberValue3(), rt.getNumberValue4());
		return plpc != null ? plpc.getID() : -1L;
	}

	/** The delivery transactions grouped per customer, product, distribution point, size and finishing method (one group a standard delivery line). */
	private static List<List<RouteTransaction>> byProductAtDistributionPoint(List<RouteTransaction> transactions)
	{
		// LinkedHashMap keeps the groups in query order. The key looks like "12/345/6/7/8":
		// customer, product, distribution point, size, finishing method. Transactions without a
		// customer all share customer -1.
		Map<String, List<RouteTransaction>> groups = new LinkedHashMap<>();
		for ( RouteTransaction rt : transactions )
		{
			String key = customerID(rt) + "/" + rt.getNumberValue1() + "/" + rt.getNumberValue2() + "/" + rt.getNumberValue3() + "/" + rt.getNumberValue4();
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(rt);
		}
		return new ArrayList<>(groups.values());
	}

	private ProductListPerCustomer findPLPC(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		return pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	private ProductListPerCustomer requirePLPC(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = findPLPC(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		if ( plpc == null )
			throw new ServerArchipelException("The product is not in service for customer " + customerID);
		return plpc;
	}

	private static void setCustomTexts(ProductListPerCustomer plpc, RouteTransaction rt)
	{
		// Texts are trimmed. Null or blank texts leave the field unchanged.
		if ( rt.getStringValue2() != null && !rt.getStringValue2().trim().isEmpty() )
			plpc.setCustomCode(rt.getStringValue2().trim());
		if ( rt.getStringValue3() != null && !rt.getStringValue3().trim().isEmpty() )
			plpc.setCustomDescription(rt.getStringValue3().trim());
	}

	private static long customerID(RouteTransaction rt)
	{
		// -1 when the transaction has no customer link. The lookups then search with customer -1.
		return rt.getCustomerLink() != null ? rt.getCustomerLink().getID() : -1L;
	}

	private static Date effectiveDate(RouteTransaction rt, Date routeDate)
	{
		// Rebuilding the date from its day leaves no time of day, so lookups compare whole days.
		return rt.getDateValue1() != null ? Date.valueOf(rt.getDateValue1().toLocalDate()) : routeDate;
	}

	private static String description(RouteTransaction rt)
	{
		// No type gives an empty text. A missing description falls back to the factory
		// description.
		if ( rt.getRouteTransactionType() == null )
			return "";
		String description = rt.getRouteTransactionType().getDescription();
		return description != null ? description : String.valueOf(rt.getRouteTransactionType().getFactoryDescription());
	}
}
