package obvatia.bl.contract;

import java.sql.Date;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.contract.IPDContractProductQMGLimit;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Quantity management group (QMG) limits: a contract product may limit, for all customers of a
 * quantity management group together, the standard delivery amount (limit type 1), the fixed
 * rental quantity (2) or the circulating inventory (3). The answers pair the limit (number, -1
 * when there is none) with what the group's customers hold together (number2).
 */
@Service
@Scope("prototype")
public class ContractQMGLimitProcess implements MethodObject
{
	public static final int LIMIT_STANDARD_DELIVERY_AMOUNT = 1;
	public static final int LIMIT_FIXED_RENTAL_QTY = 2;
	public static final int LIMIT_CIRCULATING_INVENTORY = 3;

	private IPDContractProductQMGLimit pdContractProductQMGLimit;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	/** The group's standard delivery lines for the contract product; on the fixed rental tab only those with a fixed rental quantity. */
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProductAndTab(long contractProductID, int tabNo, long qmGID)
			throws ServerArchipelException
	{
		List<StandardDeliveryLine> lines = new ArrayList<>(pdContractProductQMGLimit.getStandardDeliveryLinesForContractProductAndGroup(contractProductID, qmGID));
		if ( tabNo == LIMIT_FIXED_RENTAL_QTY )
			lines.removeIf(sdl -> sdl.getFixedRentQuantity() <= 0);
		return lines;
	}

	/** Saves the limit and the customers' standard delivery lines with their amounts; returns the limit's id. */
	public long createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit limit)
			throws ServerArchipelException
	{
		limit.setLimitType(LIMIT_STANDARD_DELIVERY_AMOUNT);
		long id = saveLimit(limit);
		for ( StandardDeliveryLine sdl : sdlList )
			pdStandardDeliveryLine.store(sdl);
		return id;
	}

	/** Saves the limit and the customers' fixed rental quantities; returns the limit's id. */
	public long createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit limit)
			throws ServerArchipelException
	{
		limit.setLimitType(LIMIT_FIXED_RENTAL_QTY);
		long id = saveLimit(limit);
		for ( StandardDeliveryLine sdl : sdlList )
			pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "FIXEDRENTQUANTITY", sdl.getID(), Integer.valueOf(sdl.getFixedRentQuantity()),
					Types.NUMERIC);
		return id;
	}

	/**
	 * Saves the limit and brings each line's product at its distribution point to the circulating
	 * inventory set on it (its adjustment quantity), by a rental quantity adjustment with the
	 * reason code; returns the limit's id.
	 */
	public long createUpdateQMGLimitAndSetCustomerMaxCircInvQty(List<StandardDeliveryLine> sdlList, long reasonCodeId, ContractProductQMGLimit limit)
			throws ServerArchipelException
	{
		limit.setLimitType(LIMIT_CIRCULATING_INVENTORY);
		long id = saveLimit(limit);
		for ( StandardDeliveryLine sdl : sdlList )
		{
			ProductListPerDistributionPoint plpd = sdl.getProductListPerDistrPoint();
			if ( plpd == null || plpd.getAdjustCircInventory() == 0 )
				continue;
			RentalQuantityAdjustment rqa = todaysAdjustment(plpd);
			rqa.setQuantity(plpd.getAdjustCircInventory());
			rqa.setReasonCode(new ReasonCode(reasonCodeId));
			saveAdjustment(rqa);
		}
		return id;
	}

	/** Sets today's rental quantity adjustment of the product at the distribution point to the quantity (creating it when there is none). */
	public void createUpdateRentalQtyAdjustmentForQMG(ProductListPerDistributionPoint plpd, int qty, String remark) throws ServerArchipelException
	{
		RentalQuantityAdjustment rqa = todaysAdjustment(plpd);
		rqa.setQuantity(qty);
		rqa.setRemark(remark);
		saveAdjustment(rqa);
	}

	/** The standard delivery amount limit of the product line and the group's amounts without the given lines. */
	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException
	{
		return sdlAnswer(pdContractProductQMGLimit.getQMGLimitForPLPC(dtoPlpc.getID(), LIMIT_STANDARD_DELIVERY_AMOUNT), currentSdlIds);
	}

	/** The fixed rental quantity limit of the product line and the group's quantities without the given lines. */
	public DTOTwoIntegers getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException
	{
		return sdlAnswer(pdContractProductQMGLimit.getQMGLimitForPLPC(dtoPlpc.getID(), LIMIT_FIXED_RENTAL_QTY), currentSdlIds);
	}

	/** The circulating inventory limit of the product line and the group's inventory without the adjustment being changed. */
	public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMG(Long rqaID, DTOProductListPerCustomer dtoPlpc) throws ServerArchipelException
	{
		return circAnswer(pdContractProductQMGLimit.getQMGLimitForPLPC(dtoPlpc.getID(), LIMIT_CIRCULATING_INVENTORY), rqaID);
	}

	/** As checkModifiedCirculatingInventoryAgainstQMG, for a product at a distribution point. */
	public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMGNoPLPC(Long rqaID, ProductListPerDistributionPoint plpd) throws ServerArchipelException
	{
		ContractProductQMGLimit limit = pdContractProductQMGLimit.getQMGLimitForProduct(plpd.getDistributionPoint().getID(), plpd.getProduct().getID(),
				plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID(), LIMIT_CIRCULATING_INVENTORY);
		return circAnswer(limit, rqaID);
	}

	/** The standard delivery amount limit of the transaction's product line and the group's amounts. */
	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException
	{
		return sdlAnswer(limitForTransaction(routeTransaction, LIMIT_STANDARD_DELIVERY_AMOUNT), Collections.emptyList());
	}

	/** The circulating inventory limit of the transaction's product line and the group's inventory. */
	public DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException
	{
		return circAnswer(limitForTransaction(routeTransaction, LIMIT_CIRCULATING_INVENTORY), null);
	}

	/** The billed (fixed rental) quantity limit of the transaction's product line and the group's quantities. */
	public DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException
	{
		return sdlAnswer(limitForTransaction(routeTransaction, LIMIT_FIXED_RENTAL_QTY), Collections.emptyList());
	}

	private ContractProductQMGLimit limitForTransaction(RouteTransaction routeTransaction, int limitType) throws ServerArchipelException
	{
		if ( routeTransaction.getPlpc() == null )
			return null;
		return pdContractProductQMGLimit.getQMGLimitForPLPC(routeTransaction.getPlpc().getID(), limitType);
	}

	private DTOTwoIntegers sdlAnswer(ContractProductQMGLimit limit, List<Long> excludedSdlIDs) throws ServerArchipelException
	{
		if ( limit == null )
			return new DTOTwoIntegers(-1, 0);
		return new DTOTwoIntegers((int) limit.getMaxQuantity(), pdContractProductQMGLimit.getSumOfStandardDeliveryQuantities(limit, excludedSdlIDs));
	}

	private DTOTwoIntegers circAnswer(ContractProductQMGLimit limit, Long excludedRqaID) throws ServerArchipelException
	{
		if ( limit == null )
			return new DTOTwoIntegers(-1, 0);
		return new DTOTwoIntegers((int) limit.getMaxQuantity(),
				pdContractProductQMGLimit.getSumOfCirculatingInventory(limit, excludedRqaID != null ? excludedRqaID : -1));
	}

	private long saveLimit(ContractProductQMGLimit limit) throws ServerArchipelException
	{
		if ( limit.getID() > 0 )
		{
			pdContractProductQMGLimit.store(limit);
			return limit.getID();
		}
		return pdContractProductQMGLimit.create(limit);
	}

	/** Today's adjustment of the product at the distribution point (as stored, the caller's list may not hold it), or a new one for today. */
	private RentalQuantityAdjustment todaysAdjustment(ProductListPerDistributionPoint plpd) throws ServerArchipelException
	{
		Date today = Date.valueOf(LocalDate.now());
		for ( RentalQuantityAdjustment rqa : pdRentalQuantityAdjustment.loadAll(plpd.getID()) )
			if ( rqa.getAdjustmentDate() != null && rqa.getAdjustmentDate().toLocalDate().equals(today.toLocalDate()) )
				return rqa;
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		rqa.setProductListPerDistributionPoint(plpd);
		rqa.setAdjustmentDate(today);
		return rqa;
	}

	private void saveAdjustment(RentalQuantityAdjustment rqa) throws ServerArchipelException
	{
		if ( rqa.getID() > 0 )
			pdRentalQuantityAdjustment.store(rqa);
		else
			pdRentalQuantityAdjustment.create(rqa);
	}
}
