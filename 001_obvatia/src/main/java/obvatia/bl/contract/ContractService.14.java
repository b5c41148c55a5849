package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentNonGrmCharges;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractPOCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractSpecialCharge;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.plant.IPDCostPriceList;
import obvatia.dto.DTONumberBoolean;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.GeneralPriceListException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private IPDContractPriceList pdContractPriceList;
    private IPDContractProduct pdContractProduct;
    private IPDContractCustomer pdContractCustomer;
    private IPDContractProductMiscellaneous pdContractProductMiscellaneous;
    private IPDContract pdContract;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
    private IPDContractComponentNonGrmCharges pdContractComponentNonGrmCharges;
    private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDContractEmbTemp pdContractEmbTemp;
    private IPDContractPOCustomer pdContractPOCustomer;
    private IPDContractSpecialCharge pdContractSpecialCharge;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDCostPriceList pdCostPriceList;
    private IPDAutoSoilQuantity pdAutoSoilQuantity;

    private void addContractWearerFunctionToCustomer(ProcessAddCustomerToContract processAddCustomerToContract, ContractWearerFunction contractWearerFunction, ContractCustomer contractCustomer) throws ServerArchipelException {
        // The function is copied before it is prepared, so preparing it for insert leaves the
        // contract's own instance untouched for the next customer.
        ContractWearerFunction cwf = (ContractWearerFunction) contractWearerFunction.makeCopy();
        processAddCustomerToContract.prepareContractWearerFunctionForInsert(cwf);
        processAddCustomerToContract.createAndInsertToDBContractWearerFunction(cwf, contractCustomer);
    }

    private void addContractEmblemTemplateToCustomer(ProcessAddCustomerToContract processAddCustomerToContract, ContractEmbTemp contractEmbTemp, ContractCustomer contractCustomer) throws ServerArchipelException {
        ContractEmbTemp cet = (ContractEmbTemp) contractEmbTemp.makeCopy();
        // Lines and prices are loaded into the copy before the price list check, because copying
        // the emblem's price list and inserting it both work on the loaded data.
        pdContractEmbTemp.loadLines(cet);
        pdContractEmbTemp.loadPrices(cet);
        processAddCustomerToContract.copyPriceListForEmblemIfNecessary(cet, contractCustomer);
        processAddCustomerToContract.createAndInsertToDBContractEmblemTemplate(cet, contractCustomer);
    }

    // Special charges are added inside a process the caller already started, so the process is only started and ended here for other components.
    private <T extends PersistentObject> void copyContractComponentToCustomers(ProxyCallbackProgressListener proxyPL, T contractComponent, List<ContractCustomer> contractCustomers,
                                                                               AddContractComponentToCustomerConsumer<ProcessAddCustomerToContract, T, ContractCustomer> consumer) throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.readSystemSettingsAndModules();
        processAddCustomerToContract.setProxyCallbackProgressListener(proxyPL);

        // Special charges are added inside a process the caller already started and ends, so
        // startProcess and endProcess are skipped for them here.
        boolean isComponentCSC = contractComponent instanceof ContractSpecialCharge;
        try {
            if (!isComponentCSC) {
                proxyPL.startProcess();
            }
            // The bar gets one unit per customer; each loop pass adds exactly one, so an empty
            // list gives a zero-unit bar and no work.
            proxyPL.setNoOfUnitsBar(contractCustomers.size());
            if (ABSCollectionsUtils.isNotEmpty(contractCustomers) && isComponentCSC) {
                proxyPL.setMessage("Adding SpecialCharge " + ((ContractSpecialCharge) contractComponent).getCode() + " for following Customer(s):");
            }

            // Each customer gets its own copy of the component through the consumer, so the shared
            // template passed in is never inserted itself.
            for (ContractCustomer contractCustomer : contractCustomers) {
                proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
                consumer.accept(processAddCustomerToContract, contractComponent, contractCustomer);
                proxyPL.incrementBar();
            }
        } catch (ProcessCancelledException e) {
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } catch (GeneralPriceListException e) {
            proxyPL.setErrorMessage(e.getMessage());
            throw e;
        } finally {
            if (!isComponentCSC) {
                proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
            }
        }
    }

    public short getAvailablePriorityForCustomerAndPriceType(ContractCustomer contractCustomer, ContractPriceList cpl) throws ServerArchipelException {
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        // The minimum priority comes from the contract price list and the customer; the lookup
        // returns a free priority for that customer and price type no lower than it.
        int minValue = ProcessAddCustomerToContract.getMinValue(cpl, contractCustomer);
        return pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
    }


    public void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
        reactivateOneContract(pl, contract, newContractEndDate);
        // category 3: primary contract, its secondary contracts are reactivated as well
        if (contract.getCategory() == 3) {
            List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
            for (Long secondaryContractId : secondaryContractIdList) {
                Contract secondaryContract = this.genericLoadInfo(secondaryContractId, Contract.class);
                this.reactivateOneContract(pl, secondaryContract, newContractEndDate);
            }
        }
    }

    public void reactivateOneContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
        // Without a callback nothing is updated at all: every database step below sits inside the
        // proxyPL check.
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
                // Five units match the five stages below: contract customers, products, purchase
                // orders, price lists and the contract itself.
                proxyPL.setNoOfUnitsBar(5);
                proxyPL.setMessage(res.getString("msgStartUpdateCC"));
                List<ContractCustomerDTO> contractCustomersOverlappingOtherContracts = pdContractCustomer.getOverlappingContractCustomersByContract(contract.getID(), ABSDateUtils.fromLongToDate(newContractEndDate));
                List<ContractCustomerDTO> contractCustomersNotHavingPredefinedContract = pdContractCustomer.getContractCustomersWithDifferentContractUsage(contract.getID(), 1);

                // Customers that overlap another contract up to the new end date, or whose
                // contract usage differs from 1, keep their old end date; a customer can appear in
                // both lists, so the IDs are made distinct.
                List<ContractCustomerDTO> contractCustomersToBeExcluded = Stream.of(contractCustomersOverlappingOtherContracts, contractCustomersNotHavingPredefinedContract)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                List<Long> idsToBeExcluded = contractCustomersToBeExcluded.stream()
                        .map(ContractCustomerDTO::getCustomerID)
                        .distinct()
                        .collect(Collectors.toList());

                pdContractCustomer.changeEndDateOnReactivatedContract(contract, newContractEndDate, idsToBeExcluded);
                // The warning lists every excluded entry, including duplicates, one per line,
                // while the update itself already skipped those customer IDs.
                if (!contractCustomersToBeExcluded.isEmpty()) {
                    String message = contractCustomersToBeExcluded
                            .stream()
                            .map(this::getMessageForCustomerThatCannotBeReactivated)
                            .collect(Collectors.joining(",\r\n"));
                    proxyPL.setWarningMessage(message);
                }
                proxyPL.setMessage(res.getString("msgEndUpdateCC"));
                proxyPL.incrementBar();

                // Contract products
                proxyPL.setMessage(res.getString("msgStartUpdateCC"));
                // Miscellaneous products are updated before the contract products, keeping the
                // order the stages were written in.
                pdContractProductMiscellaneous.updateContractProductsMiscForReactivatedContract(contract);

                pdContractProduct.updateContractProductsForReactivatedContract(contract, newContractEndDate);
                proxyPL.setMessage(res.getString("msgEndUpdateCP"));
                proxyPL.incrementBar();

                // Contract PO Customer
                proxyPL.setMessage(res.getString("msgStartUpdateCPO"));
                pdContractPurchaseOrder.updatePurchaseOrdersOnReactivatedContract(contract, newContractEndDate);
                pdContractPOCustomer.updateContractPOCustomersForReactivatedContract(contract, newContractEndDate);
                proxyPL.setMessage(res.getString("msgEndUpdateCPO"));
                proxyPL.incrementBar();

                // Contract Price
                proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
                pdContractPriceList.updateEndDatesForReactivatedContract(contract, newContractEndDate);
                pdContractPriceList.updateEndDatesForPRPCForReactivatedContract(contract);
                proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
                proxyPL.incrementBar();

                // Contract
                proxyPL.setMessage(res.getString("msgStartUpdateContract"));
                // The contract itself is reactivated last, after all its components have their end
                // dates moved.
                pdContract.reactivateTerminatedContract(contract, newContractEndDate);
                proxyPL.setMessage(res.getString("msgEndUpdateContract"));
                proxyPL.incrementBar();
            }
        } catch (Exception e) {
            // proxyPL is only null when no callback was given, and then the try block does nothing
            // that can throw; the exception is passed on to the server handler after being shown.
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    public ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices) throws ServerArchipelException {
        ProductListPerCustomer plpc = genericLoad(productListPerCustomerID, ProductListPerCustomer.class);
        // Without prices the four price and discount lists are set to null so the grid gets the
        // product list without them.
        if (!loadPrices) {
            plpc.setCurrPrices(null);
            plpc.setAllPrices(null);
            plpc.setAllDiscounts(null);
            plpc.setCurrDiscounts(null);
        }
        return plpc;
    }

    private int contractCustomerEndDate() {
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue("CONTRACTCUSTOMERENDDATE");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("System setting CONTRACTCUSTOMERENDDATE not found !");
            return 0;
        }
    }

    public Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer) {
        DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
        Map<Integer, Map<Integer, List<Integer>>> deliveryDays = new HashMap<>();

        // Each year gets its own map from the delivery scheme procedures; a repeated year in the
        // list overwrites the earlier entry.
        for (Integer year : years) {
            Map<Integer, List<Integer>> deliveryDaysPerYear = dsp.calculateVisitScheme(year, customer, -1l, -1l, false, false);
            deliveryDays.put(year, deliveryDaysPerYear);
        }
        return deliveryDays;
    }

    public void addContractSpecialChargeToCustomers(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        copyContractComponentToCustomers(proxyPL, contractSpecialCharge, contractCustomers, this::addContractSpecialChargeToCustomers);
    }

    private void addContractSpecialChargeToCustomers(ProcessAddCustomerToContract processAddCustomerToContract, ContractSpecialCharge contractSpecialCharge, ContractCustomer contractCustomer) throws ServerArchipelException {
        ContractSpecialCharge csc = (ContractSpecialCharge) contractSpecialCharge.makeCopy();
        processAddCustomerToContract.createAndInsertToDBContractSpecialCharge(csc, contractCustomer);
    }

    /**
     * Unlike adding, removing does not start or end a process, so the caller has to have one
     * running on proxyPL.
     */
    public void removeContractSpecialChargesFromCustomer(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        proxyPL.setNoOfUnitsBar(contractCustomers.size());
        if (ABSCollectionsUtils.isNotEmpty(contractCustomers)) {
            proxyPL.setMessage("Removing SpecialCharge " + contractSpecialCharge.getCode() + " for following Customer(s):");
        }
        for (ContractCustomer contractCustomer : contractCustomers) {
            proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
            pdCustomerSpecialCharge.removeRecordsAndConnectedCharges(contractCustomer.getCustomer().getID(), contractSpecialCharge.getID());
            proxyPL.incrementBar();
        }
    }

    public List storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException {
        List contractSpecialChargeList = pdContractSpecialCharge.storeContractSpecialCharges(contractID, specialCharges);

        // Only the first special charge with bill assure enabled decides the update: inserted
        // ('I') turns bill assure on for the charges, deleted ('D') turns it off, any other flag
        // changes nothing.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
            Optional<SpecialCharge> optionalSpecialCharge = specialCharges.stream()
                    .filter(sc -> sc.isEnableBillAssure()).findFirst();
            if (optionalSpecialCharge.isPresent()) {
                if ('I' == optionalSpecialCharge.get().getDbFlag()) {
                    updateChargeLossChargeAndResidualValueForBillAssure(true, contractID);
                } else if ('D' == optionalSpecialCharge.get().getDbFlag()) {
                    updateChargeLossChargeAndResidualValueForBillAssure(false, contractID);
                }
            }
        }

        return contractSpecialChargeList;
    }

    /**
     * Non-garment charges are updated before garment charges for the same contract.
     */
    public void updateChargeLossChargeAndResidualValueForBillAssure(boolean isEnableBillAssure, long contractID) throws ServerArchipelException {
        pdContractComponentNonGrmCharges.updateChargeNonGarmentLossAndResidualValueForBillAssure(isEnableBillAssure, contractID);
        pdContractComponentGrmCharges.updateChargeLossChargeAndResidualValueForBillAssure(isEnableBillAssure, contractID);
    }

    public void deleteContractSpecialCharge(long contractID, long specialchargeID) throws ServerArchipelException {
        // The special charge itself is loaded after its contract children are removed, to read
        // whether bill assure was enabled on it.
        pdContractSpecialCharge.removeContractSpecialChargeChilds(contractID, specialchargeID);

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
            SpecialCharge deletedContractSpecialCharge = this.genericLoadInfo(specialchargeID, SpecialCharge.class);
            if (deletedContractSpecialCharge.isEnableBillAssure()) {
                contractService.updateChargeLossChargeAndResidualValueForBillAssure(false, contractID);
            }
        }
    }

    public GenericPrice findReplacementPriceForResidualValueDisplay(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
        PricesPDHelper pdPrices = getPricesPDHelper();
        GenericPrice price = null;

        // Only price type 3 lists active on the date are searched; none found gives null.
        List<PriceListPerCustomer>  priceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 3, date, PriceListPerCustomer.class);
        if(priceLists == null || priceLists.isEmpty()) {
            return null;
        }
        Iterator<PriceListPerCustomer> it = priceLists.iterator();
        // The lists are tried in order until one yields a price; a list without a general price
        // list falls back to the customer's own replacement price, so the first such list always
        // ends the search with that lookup's result.
        while(it.hasNext() && price == null) {
            PriceListPerCustomer priceListPerCustomer = it.next();
            if(priceListPerCustomer.getGeneralPriceList() == null) {
                price = pdPrices.findCustomerReplacementSalesPrice(plpc, date, true, true, true);
            } else {
                price = pdPrices.findGeneralReplacementSalesPrice(priceListPerCustomer.getGeneralPriceList(), plpc, date, true);
            }
        }
        return price;
    }

    public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID, int priceType) throws ServerArchipelException {
        return pdCostPriceList.getMaxPriceFromActiveCostPriceListForAProduct(currencyID, productID, sizeDefinitionID, finishingMethodID, priceType);
    }

    // The flag tells whether adding the line ended the all-zero auto soil state of the product list.
    public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
        // The state is read before and after the insert; the flag is true only when the product
        // list was in the all-zero auto soil state before and is no longer after.
        boolean isAutoSoilBefore = pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
        // The line is added with false as its second argument and the transaction ID passed
        // through; the returned ID is sent back with the flag.
        long id = addStandardDeliveryLine(sdl, false, routeAssistantTransactionID);
        boolean isAutoSoilAfter = pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
        boolean z = isAutoSoilBefore && !isAutoSoilAfter;
        return new DTONumberBoolean(id, z);
    }
}
