/*
 * Adds the customer product lines that no contract product covers to a contract, optionally
 * copying the customers' price lists too. doProcess groups the lines by product, size and
 * finishing method. It hands each group to addContractProduct and then, with copy prices, hands
 * the set of customers to copyCustomerPriceLists. Both are called through runThroughProxy and are
 * annotated for a new, committed transaction per call, so a failing group is reported and logged
 * while the loop goes on. initialize must run before doProcess, which creates proxyPL, the
 * listener both helpers use for messages.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Adds the products of the contract's customers that no contract product covers to the contract:
 * one contract product per product, size and finishing method, linked to the customers' product
 * lines. With copy prices the contract also takes over the customers' price lists of the price
 * types it has none of.
 */
@Service
@Scope("prototype")
public class ProcessAddPLPCToContract implements MethodObject
{
	private IPDContractProductPLPC pdContractProductPLPC;
	private IPDContractProduct pdContractProduct;
	private IPDContractPriceList pdContractPriceList;
	private IPDPriceListPerCustomer pdPriceListPerCustomer;

	private CallbackObject pl;
	private Contract contract;
	private boolean copyPrices;
	/**
	 * Compared with ProcessAddCustomerToContract's constants: COPY_NONE does nothing,
	 * COPY_SELECTION keeps only the lines in selectedIDs, and any other value keeps every
	 * uncovered line.
	 */
	private int rbCopyProductSelected;
	private List<Long> selectedIDs;
	/**
	 * Created in doProcess; copyCustomerPriceLists writes its messages to it, so it must not be
	 * called before doProcess.
	 */
	private ProxyCallbackProgressListener proxyPL;

	/** selectedIDs: the product list lines chosen when rbCopyProductSelected is COPY_SELECTION. */
	public void initialize(CallbackObject pl, Contract contract, boolean cbCopyPrices, int rbCopyProductSelected, ArrayList<Long> selectedIDs)
	{
		this.pl = pl;
		this.contract = contract;
		this.copyPrices = cbCopyPrices;
		this.rbCopyProductSelected = rbCopyProductSelected;
		// A null selection becomes an empty list, so COPY_SELECTION with no IDs adds nothing.
		this.selectedIDs = selectedIDs != null ? selectedIDs : new ArrayList<>();
	}

	@Override
	public void doProcess() throws ServerArchipelException
	{
		proxyPL = new ProxyCallbackProgressListener(pl);
		try
		{
			proxyPL.startProcess();
			// The early return still passes through the finally block, which ends the progress.
			if ( rbCopyProductSelected == ProcessAddCustomerToContract.COPY_NONE )
				return;
			Map<String, List<DTOContractProductPLPC>> byProduct = new LinkedHashMap<>();
			for ( DTOContractProductPLPC dto : pdContractProductPLPC.getNonContractProducts(contract.getID()) )
			{
				if ( rbCopyProductSelected == ProcessAddCustomerToContract.COPY_SELECTION && !selectedIDs.contains(dto.getProductListPerCustomerID()) )
					continue;
				// Lines of several customers for product 12, size 3 and finishing method 7 all
				// share the key "12/3/7" and end up under one contract product; LinkedHashMap
				// keeps the order in which keys are first seen.
				String key = dto.getProductID() + "/" + dto.getSizeDefinitionID() + "/" + dto.getFinishingMethodID();
				byProduct.computeIfAbsent(key, k -> new ArrayList<>()).add(dto);
			}
			// One unit per group plus one for the price copy: 4 groups with copy prices gives a
			// bar of 5.
			proxyPL.setNoOfUnitsBar(byProduct.size() + (copyPrices ? 1 : 0));
			for ( List<DTOContractProductPLPC> lines : byProduct.values() )
			{
				DTOContractProductPLPC first = lines.get(0);
				proxyPL.setMessage(first.getProductCode() + " " + (first.getSizeDescription() != null ? first.getSizeDescription() : ""));
				try
				{
					// A ServerArchipelException from one group is caught here, so the remaining
					// groups are still processed.
					runThroughProxy(this).addContractProduct(lines);
				}
				catch ( ServerArchipelException e )
				{
					proxyPL.setErrorMessage(e.getMessage());
					ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				}
				proxyPL.incrementBar();
			}
			if ( copyPrices )
			{
				Set<Long> customerIDs = new HashSet<>();
				// Only customers whose lines passed the selection are collected; with no groups
				// the set is empty and no price list is copied.
				byProduct.values().forEach(lines -> lines.forEach(l -> customerIDs.add(l.getCustomerID())));
				runThroughProxy(this).copyCustomerPriceLists(customerIDs);
				proxyPL.incrementBar();
			}
		}
		catch ( ProcessCancelledException e )
		{
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		finally
		{
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	/** Creates the contract product of the lines' product, size and finishing method and links the lines to it. */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void addContractProduct(List<DTOContractProductPLPC> lines) throws ServerArchipelException
	{
		DTOContractProductPLPC first = lines.get(0);
		// A value of 0 or less means the contract has no such product yet; otherwise the existing
		// one gets the new links.
		long contractProductID = pdContractProduct.getContractProductForContractAndPLPC(contract.getID(), first.getProductID(),
				first.getSizeDefinitionID(), first.getFinishingMethodID());
		if ( contractProductID <= 0 )
		{
			ContractProduct cp = new ContractProduct();
			cp.setContract(contract);
			cp.setProduct(new Product(first.getProductID()));
			cp.setSizeDefinition(new SizeDefinition(first.getSizeDefinitionID()));
			cp.setFinishingMethod(new FinishingMethod(first.getFinishingMethodID()));
			cp.setStartDate(startDate());
			cp.setEndDate(contract.getEndDate());
			contractProductID = pdContractProduct.create(cp);
		}
		for ( DTOContractProductPLPC line : lines )
		{
			// Each line gets its own link, so one contract product can serve the lines of several
			// customers.
			ContractProductPLPC link = new ContractProductPLPC(contractProductID);
			link.setPlpc(new ProductListPerCustomer(line.getProductListPerCustomerID()));
			pdContractProductPLPC.create(link);
		}
	}

	/** Adds the customers' active price lists to the contract for the price types the contract has no list of. */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void copyCustomerPriceLists(Set<Long> customerIDs) throws ServerArchipelException
	{
		// Seeded with the contract's current price types so none is added twice.
		Set<Short> contractPriceTypes = new HashSet<>();
		for ( ContractPriceList cpl : pdContractPriceList.getAllContractPriceListsForContractID(contract.getID()) )
			contractPriceTypes.add(cpl.getPriceType());
		for ( Long customerID : customerIDs )
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer_id", 1, customerID, 9);
			for ( Object o : pdPriceListPerCustomer.getCollection(sc, true) )
			{
				PriceListPerCustomer plpc = (PriceListPerCustomer) o;
				// add() returns false for a type the contract already has or that an earlier
				// customer in this loop supplied; HashSet order decides which customer that is.
				if ( !contractPriceTypes.add(plpc.getPriceType()) )
					continue;
				ContractPriceList cpl = new ContractPriceList();
				cpl.setContract(contract);
				cpl.setGeneralPriceList(plpc.getGeneralPriceList());
				cpl.setPriceType(plpc.getPriceType());
				cpl.setPriority(plpc.getPriority());
				cpl.setStartDate(startDate());
				cpl.setEndDate(contract.getEndDate());
				pdContractPriceList.create(cpl);
				proxyPL.setMessage("Price list " + plpc.getGeneralPriceList().getID() + " (price type " + plpc.getPriceType() + ")");
			}
		}
	}

	/** Today, or the contract's start when that is later. */
	private Date startDate()
	{
		Date today = Date.valueOf(LocalDate.now());
		// A contract start later than today is kept; a null, earlier or equal start yields today.
		return contract.getStartDate() != null && contract.getStartDate().after(today) ? contract.getStartDate() : today;
	}
}
