package obvatia.bl.webservices.ra;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.util.ABSDateUtils;

/**
 * The route assistant's view of a product line: the billing screen (from the billing method,
 * price usage and type of merchandise, as the BM_ constants of RouteAssistantMobileBasicWS; 0 when
 * the route assistant has no screen for it), the delivery screen (as the DELIVERY_SCREEN_
 * constants) and the codes of the insurances the device shows.
 */
public final class RAMobileContractHelper
{
	/** billing screens (the BM_ values of RouteAssistantMobileBasicWS) */
	private static final int BM_1_FIXED = 1;
	/**
	 * Values compared with the type of merchandise. Any other value falls through to the default
	 * screens.
	 */
	private static final int BM_1_MOUNTED = 2;
	private static final int BM_1_GARMENTS = 3;
	private static final int BM_2_RENT_BASED_ON_MINIMUM = 4;
	private static final int BM_3_RENT_ONLY = 5;
	private static final int BM_3_RENT_AND_WASH = 6;
	private static final int BM_3_WASHING_ONLY = 7;
	private static final int BM_4_SALES = 8;
	private static final int BM_4_WASHING_ONLY = 9;
	private static final int BM_1_GARMENTS_WITH_NO_FREQ = 10;
	/** delivery screens (the DELIVERY_SCREEN_ values of RouteAssistantMobileBasicWS) */
	private static final int DELIVERY_SCREEN_STRAIGHT_EVEN_EXCHANGE = 1;
	private static final int DELIVERY_SCREEN_DELAYED_EXCHANGE = 2;
	private static final int DELIVERY_SCREEN_STANDING_ORDER = 3;
	private static final int DELIVERY_SCREEN_SALES = 4;
	private static final int DELIVERY_SCREEN_GARMENTS = 5;

	private static final int GARMENTS = 2;
	private static final int SALES_MERCHANDISE = 3;

	private RAMobileContractHelper()
	{
	}

	/** The product line of the customer as far as the download row describes it (dates as yyyyMMdd). */
	public static ProductListPerCustomer createPLPCRecord(CustomerProductDTO dto)
	{
		ProductListPerCustomer plpc = new ProductListPerCustomer(dto.getPlpc_id());
		plpc.setCustomer(new Customer(dto.getCustomer_id()));
		plpc.setCustomerID(dto.getCustomer_id());
		plpc.setProduct(new Product(dto.getProduct_id()));
		plpc.setSizeDefinition(new SizeDefinition(dto.getSize_id()));
		plpc.setFinishingMethod(new FinishingMethod(dto.getFinMethod_id()));
		// An emblem template ID of 0 or less leaves the line without an emblem template.
		if (dto.getEmblemTemplate_id() > 0)
			plpc.setEmblemTemplate(new EmblemTemplate(dto.getEmblemTemplate_id()));
		// Both dates arrive from the row as yyyyMMdd numbers.
		plpc.setDateActive(ABSDateUtils.fromLongToDate(dto.getDateActive()));
		plpc.setDateInactive(ABSDateUtils.fromLongToDate(dto.getDateInactive()));
		plpc.setCustomCode(dto.getCustomCode());
		plpc.setCustomDescription(dto.getCustomDescription());
		plpc.setBillingMethod(dto.getBillingMethod());
		plpc.setPriceUsage(dto.getPriceUsage());
		plpc.setImageCare(dto.getImageCare());
		plpc.setPlpcBudgetProtection(dto.getBudgetProtection());
		return plpc;
	}

	/**
	 * Both overloads pass the same five fields to billingScreen, so the two DTO kinds always get
	 * the same screen for the same line.
	 */
	public static void setBillingScreenDefinitionID(CustomerProductDTO dto)
	{
		dto.setBillingScreenID(billingScreen(dto.getBillingMethod(), dto.getPriceUsage(), dto.getTypeOfMerchandise(), dto.isMountedProduct(),
				dto.isChangesPerWeek()));
	}

	public static void setBillingScreenDefinitionID(RSContractProdDTO dto)
	{
		dto.setBillingScreen_id(billingScreen(dto.getBillingMethod(), dto.getPriceUsage(), dto.getTypeOfMerchandise(), dto.isMountedProduct(),
				dto.isChangesPerWeek()));
	}

	public static void setDeliveryScreenDefinitionID(CustomerProductDTO dto)
	{
		dto.setDeliveryScreenID(deliveryScreen(dto.isStraightEvenReturnYN(), dto.getDelayedEvenExchange(), dto.getBillingMethod(), dto.getTypeOfMerchandise()));
	}

	public static void setDeliveryScreenDefinitionID(RSContractProdDTO dto)
	{
		dto.setDeliveryScreen_id(deliveryScreen(dto.isStraightEvenReturnYN(), dto.getDelayedEvenExchange(), dto.getBillingMethod(), dto.getTypeOfMerchandise()));
	}

	private static long billingScreen(int billingMethod, int priceUsage, int typeOfMerchandise, boolean mounted, boolean changesPerWeek)
	{
		switch (billingMethod)
		{
			case 1:
				// Mounted is tested first, so a mounted product of garment type still gets screen
				// 2.
				if (mounted)
					return BM_1_MOUNTED;
				// A garment line without changes per week gets screen 10 instead of 3.
				if (typeOfMerchandise == GARMENTS)
					return changesPerWeek ? BM_1_GARMENTS : BM_1_GARMENTS_WITH_NO_FREQ;
				return BM_1_FIXED;
			case 2:
				return BM_2_RENT_BASED_ON_MINIMUM;
			case 3:
				// Price usage 1 gives rent and wash (6), 3 gives washing only (7), and any other
				// value gives rent only (5).
				return priceUsage == 1 ? BM_3_RENT_AND_WASH
						: priceUsage == 3 ? BM_3_WASHING_ONLY : BM_3_RENT_ONLY;
			case 4:
				// Method 4 gives sales (8) only for sales merchandise. Every other type gets
				// washing only (9).
				return typeOfMerchandise == SALES_MERCHANDISE ? BM_4_SALES : BM_4_WASHING_ONLY;
			default:
				return 0;
		}
	}

	/**
	 * The tests run in this order. A straight even return wins over a delayed exchange, both win
	 * over the garment and sales screens, and standing order is the fallback.
	 */
	private static long deliveryScreen(boolean straightEvenReturn, int delayedEvenExchange, int billingMethod, int typeOfMerchandise)
	{
		if (straightEvenReturn)
			return DELIVERY_SCREEN_STRAIGHT_EVEN_EXCHANGE;
		if (delayedEvenExchange > 0)
			return DELIVERY_SCREEN_DELAYED_EXCHANGE;
		if (typeOfMerchandise == GARMENTS)
			return DELIVERY_SCREEN_GARMENTS;
		// Sales merchandise on a billing method other than 4 gets the standing order screen.
		if (billingMethod == 4 && typeOfMerchandise == SALES_MERCHANDISE)
			return DELIVERY_SCREEN_SALES;
		return DELIVERY_SCREEN_STANDING_ORDER;
	}

	/** Whether the line's budget protection covers kind 1 garment loss, 2 maintenance, 3 repair, 4 setup (5 emblem). */
	public static boolean hasBudgetProtectionInsurance(ProductListPerCustomer plpc, int kind)
	{
		PLPCBudgetProtection bp = plpc.getPlpcBudgetProtection();
		// A line without budget protection covers no kind.
		if (bp == null)
			return false;
		switch (kind)
		{
			case 1: return bp.isGarmentLoss();
			case 2: return bp.isGarmentMaintenance();
			case 3: return bp.isGarmentRepair();
			case 4: return bp.isGarmentSetup();
			case 5: return bp.isGarmentEmblem();
			// Kinds outside 1 to 5 are never covered.
			default: return false;
		}
	}

	/** The device's code of a budget protection kind (0 material maintenance, 1 to 5 the garment kinds, 7 material loss). */
	public static String getInsuranceTypeCodeForBudgetProtection(int kind)
	{
		// The kind is not checked. Kind 3 gives "BP3" and kind 0 gives "BP0".
		return "BP" + kind;
	}

	/** The device's code of an image care level; empty for none. */
	public static String getInsuranceTypeCodeForImageCare(int imageCare)
	{
		// Level 2 gives "IC2". A level of 0 or less gives the empty string.
		return imageCare > 0 ? "IC" + imageCare : "";
	}

	/** The device's code of the line's insurance: its image care level, or the customer insurance; empty when the line has neither. */
	public static String getInsuranceTypeCode(ProductListPerCustomer plpc, boolean customerInsurance)
	{
		// An image care level above 0 wins over the customer insurance. Level 2 with customer
		// insurance gives "IC2", and level 0 with it gives "CI".
		return customerInsurance && plpc.getImageCare() <= 0 ? "CI" : getInsuranceTypeCodeForImageCare(plpc.getImageCare());
	}
}
