package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractBillingComments;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentBgProtection;
import obvatia.dal.contract.IPDContractComponentPayment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerGainLoss;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractPrice;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private IPDContractPriceList pdContractPriceList;
    private IPDContractProduct pdContractProduct;
    private IPDContractDiscountList pdContractDiscountList;
    private IPDContractCompliancy pdContractCompliancy;
    private IPDContractCustomer pdContractCustomer;
    private IPDContractProductMiscellaneous pdContractProductMiscellaneous;
    private IPDContract pdContract;
    private IPDContractComponentPayment pdContractComponentPayment;
    private IPDContractBillingComments pdContractBillingComments;
    private IPDContractComponentBgProtection pdContractComponentBgProtection;
    private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;
    private IPDContractPrice pdContractPrice;
    private IPDContractCustomerGainLoss pdContractCustomerGainLoss;

    /**
     * Renames the general price list that carries the contract's old code, reading that code from
     * the CONTRACT table before the new one is stored. Only lists with usage 1 whose code equals
     * the stored code are updated, and each gets the contract's current code.
     */
    private void keepOldContractCode(Contract contract) throws ServerArchipelException {
        String oldContractCode = (String) HelperService.getObjectByCode("CONTRACT",
                "CODE", 1,
                new String[]{"CONTRACT_ID"},
                new Object[]{contract.getID()});
        // A null old code makes equals throw here, so this assumes the contract row exists and has
        // a code.
        for (GeneralPriceList gpl : contract.getContractGeneralPricelist()) {
            if (oldContractCode.equals(gpl.getCode()) && gpl.getUsage() == 1) {
                pdContract.updateColumn("GENERALPRICELIST", "GENERALPRICELIST_ID", gpl.getID(),
                        "CODE", contract.getCode(), 12);
            }
        }
    }

    /**
     * Stores a component on its primary contract, then copies the same object onto every linked
     * secondary contract. The passed object is changed in place: after the loop its ID is the last
     * secondary contract's ID, or the primary's if there are none.
     */
    public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
        genericStore(component);
        List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());
        // Each pass reassigns the component's ID, so the price lookup below uses the primary ID
        // only on the first pass. From the second pass on it uses the previous secondary's ID.
        for (long secondaryContractID : secondaryIDList) {
            if (component instanceof ContractComponentGrmCharges) {
                ContractPrice grmChargePricePrimary = (ContractPrice) pdContractPrice.getActualPrice(component.getID(),
                        Date.valueOf(LocalDate.now()), 0, 6);
                if (grmChargePricePrimary != null) {
                    ContractPrice grmChargePriceSecondary = (ContractPrice) pdContractPrice.getActualPrice(secondaryContractID,
                            grmChargePricePrimary.getStartDate(), 0, 6);
                    // The secondary price is reused only if it starts on exactly the same date as
                    // the primary's current price. Otherwise the primary price is re-created under
                    // the secondary contract.
                    if (grmChargePriceSecondary != null &&
                            ABSDateUtils.compareSQLDates(grmChargePricePrimary.getStartDate(), grmChargePriceSecondary.getStartDate()) == 0) {
                        grmChargePriceSecondary.setPrice(grmChargePricePrimary.getPrice());
                        Date priceStartDate = grmChargePricePrimary.getStartDate();
                        try {
                            // Both dates are equal here, so the maximum leaves the start date
                            // unchanged, and any failure keeps the primary's start date.
                            priceStartDate = ABSDateUtils.getMaxDate(priceStartDate, grmChargePriceSecondary.getStartDate());
                        } catch (Exception e) {
                        }
                        grmChargePriceSecondary.setStartDate(priceStartDate);
                        pdContractPrice.store(grmChargePriceSecondary);
                    } else {
                        // This retargets the primary's price object itself before creating it for
                        // the secondary contract.
                        grmChargePricePrimary.setContract(new Contract(secondaryContractID));
                        pdContractPrice.create(grmChargePricePrimary);
                    }
                }
                component.setID(secondaryContractID);
                ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
                if (cbg != null) {
                    cbg.setID(secondaryContractID);
                    try {
                        // Locking takes the stored row's timestamp and user, so the budget
                        // protection row on the secondary can be saved over the current version.
                        POUpdateInfo poui = pdContractComponentBgProtection.lockAndGetUpdateInfo(cbg);
                        if (poui != null) {
                            cbg.setTimestamp(poui.getTimestamp());
                            cbg.setSystemUserID(poui.getSystemUserID());
                        }
                    } catch (NoDataFoundException nex) {
                        if (cbg.getDbFlag() != 'D') {
                            cbg.setDbFlag('I');
                        }
                    }
                }
            } else {
                component.setID(secondaryContractID);
            }

            // Reloads the secondary's current timestamp so the store below matches the stored
            // version instead of the primary's.
            PersistentObject tempComponent = genericLoadInfo(component.getID(), component.getClass());
            component.setTimestamp(tempComponent.getTimestamp());
            genericStore(component);
        }
        // Runs after the loop, so the payment rules apply to the ID the component holds last,
        // which is the last secondary when links exist.
        if (component instanceof ContractComponentPayment) {
            ContractComponentPayment paymentComponent = (ContractComponentPayment) component;
            // A credit card schedule is created only for payment type 2 with generate-payment 2.
            if (paymentComponent.getCreditCardChargeSchedule() != null && paymentComponent.getPaymentType() == 2 &&
                    paymentComponent.getGeneratePayment() == 2) {
                billingService.createContractCreditCardChargeSchedule(paymentComponent.getID(), paymentComponent.getCreditCardChargeSchedule());
            }
            // For any payment type other than 2, this removes the credit card compliancy entries
            // and resets generate-payment to 0.
            if (paymentComponent.getPaymentType() != 2) {
                pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(paymentComponent.getID(), IContractFields.FIELDS.RB_CREDIT_CARD_PAYMENT.getName());
                pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(paymentComponent.getID(), IContractFields.FIELDS.BTN_SCHEDULE.getName());
                pdContractComponentPayment.updateColumn("CONTRACTCOMPONENTPAYMENT", "CONTRACT_ID", Long.valueOf(paymentComponent.getID()),
                        "GENERATEPAYMENT", 0, 2);
            }
        }
    }

    /**
     * Garment charges are stored before non-garment charges, each with its own pass over the
     * secondary contracts.
     */
    public void storeContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException {
        storeContractComponents(contractComponentCharges.getGarmentCharges());
        storeContractComponents(contractComponentCharges.getNonGarmentCharges());
    }

    /**
     * Creates the component on the primary contract, then creates a copy for each secondary
     * contract by reassigning the ID on the same object. The caller's object ends with the last
     * secondary's ID.
     */
    public void createContractComponents(PersistentObject component) throws ServerArchipelException {
        genericCreate(component);
        List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());
        for (long secondaryContractID : secondaryIDList) {
            if (component instanceof ContractComponentGrmCharges) {
                // On later passes the ID is the previous secondary's, so the current price is read
                // from that contract, not from the primary.
                ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(component.getID(),
                        new Date(System.currentTimeMillis()), 0,
                        6);
                if (grmChargePrice != null) {
                    // Retargets the fetched price to the secondary before inserting it as a new
                    // row.
                    grmChargePrice.setContract(new Contract(secondaryContractID));
                    pdContractPrice.create(grmChargePrice);
                }
                component.setID(secondaryContractID);
                ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
                if (cbg != null) {
                    cbg.setID(secondaryContractID);
                }
            } else {
                component.setID(secondaryContractID);
            }
            genericCreate(component);
        }
        // The schedule is created once, for whichever ID the component holds after the loop.
        if (component instanceof ContractComponentPayment && ((ContractComponentPayment) component).getCreditCardChargeSchedule() != null) {
            billingService.createContractCreditCardChargeSchedule(component.getID(),
                    ((ContractComponentPayment) component).getCreditCardChargeSchedule());
        }
    }

    public void createContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException {
        createContractComponents(contractComponentCharges.getGarmentCharges());
        createContractComponents(contractComponentCharges.getNonGarmentCharges());
    }


    /**
     * Returns null, not an empty list, when there are no conditions or no "contract" condition.
     * The "contract" condition is removed from the caller's criteria as a side effect.
     */
    public ArrayList<ContractDTO> getSecondaryContracts(SelectionCriteria sc) throws ServerArchipelException {
        if (sc == null || sc.getConditions().isEmpty()) {
            return null;
        }
        SelectionCriteria.ConditionObject co = sc.getConditionForField("contract");
        long id = -1;
        if (co != null) {
            // The condition value must be a Long, or the cast fails.
            id = (Long) co.value;
            sc.removeCondition(co);
        }
        if (id == -1) {
            return null;
        }
        ArrayList<ContractDTO> c = new ArrayList<>();
        ArrayList<Long> ids = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
        for (Long id1 : ids) {
            c.add(pdContract.getContractMinimalInfo(id1));
        }
        return c;
    }

    /**
     * Category 3 contracts also terminate every linked secondary contract, using the same reason,
     * competitor and date as the primary.
     */
    public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID,
                                  long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
        terminateOneContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
        if (contract.getCategory() == 3) {
            List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
            for (long secondaryContractId : secondaryContractIdList) {
                Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
                terminateOneContract(pl, secondaryContract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
            }
        }
    }

    /**
     * Termination runs in order: customers, price lists, products and misc products, discount
     * lists, and the contract row last. With a listener, the progress bar is set to 3 units but
     * incremented 4 times.
     */
    public void terminateOneContract(CallbackObject pl, Contract contract, long lostReasonCodeID,
                                     long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();

                proxyPL.setNoOfUnitsBar(3);

                proxyPL.setMessage(res.getString("msgStartUpdateCC"));
            }
            updateContractCustomersForTerminatedContract(contract.getID(), newTerminationDateLong, lostReasonCodeID, lostCompetitorID);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateCC"));
                proxyPL.incrementBar();

                proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
            }
            // The contract's current end date is passed along with the new termination date, so
            // price lists can be matched against the old end date.
            pdContractPriceList.updateContractPriceListsForTerminatedContract(contract,
                    ABSDateUtils.fromDateToLong(contract.getEndDate()),
                    newTerminationDateLong, shouldTerminateComponents);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
                proxyPL.incrementBar();

                proxyPL.setMessage(res.getString("msgStartUpdateCP"));
            }
            pdContractProduct.updateContractProductsForTerminatedContract(contract, newTerminationDateLong);

            pdContractProductMiscellaneous.updateContractProductsMiscForTerminatedContract(contract,
                    newTerminationDateLong, lostReasonCodeID, lostCompetitorID);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateCP"));
                proxyPL.incrementBar();

                proxyPL.setMessage(res.getString("msgStartUpdateCDL"));
            }
            pdContractDiscountList.updateContractDiscountListsForTerminatedContract(contract, newTerminationDateLong);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateCDL"));
                proxyPL.incrementBar();

                proxyPL.setMessage(res.getString("msgStartUpdateContract"));
            }
            pdContract.updateTerminatedContract(contract.getID(),
                    ABSDateUtils.fromDateToLong(contract.getStartDate()),
                    lostReasonCodeID, lostCompetitorID, newTerminationDateLong);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateContract"));
                proxyPL.incrementBar();
            }
        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    /**
     * Gain/loss info is filled for the same active customer list that received the termination
     * date.
     */
    private void updateContractCustomersForTerminatedContract(long contractID, long newTerminationDateLong,
                                                              long lostReasonCodeID, long lostCompetitorID) throws ServerArchipelException {
        ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getActiveContractCustomersWithInfoForContractID(contractID);
        pdContractCustomer.updateContractCustomersForTerminatedContract(contractCustomers, newTerminationDateLong);
        updateContractCustomerGainLossInfoForTerminatedContract(lostReasonCodeID, lostCompetitorID, contractCustomers);
    }

    private void updateContractCustomerGainLossInfoForTerminatedContract(long lostReasonCodeID, long lostCompetitorID,
                                                                         ArrayList<ContractCustomer> contractCustomers)
            throws ServerArchipelException {
        for (ContractCustomer cc : contractCustomers) {
            // A customer with no gain/loss record passes this check, but the dereferences below
            // then throw a NullPointerException. Only a reason or competitor that is missing gets
            // filled, and existing values are kept.
            if (cc.getContractCustomerGainLoss() == null
                    || (cc.getContractCustomerGainLoss() != null && (cc.getContractCustomerGainLoss().getLostReason() == null
                    || cc.getContractCustomerGainLoss().getLostCompetitor() == null))) {
                if (cc.getContractCustomerGainLoss().getLostReason() == null) {
                    cc.getContractCustomerGainLoss().setLostReason(new GainLostReason(lostReasonCodeID));
                }
                if (cc.getContractCustomerGainLoss().getLostCompetitor() == null) {
                    cc.getContractCustomerGainLoss().setLostCompetitor(new Competitor(lostCompetitorID));
                }
                pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(cc.getContractCustomerGainLoss());
            }
        }
    }

    /**
     * Fills the overlap warning with the customer number, customer name and contract code, in that
     * order.
     */
    private String getMessage(ContractCustomerDTO contractCustomer) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
        return MessageFormat.format(res.getString("msgContractOverlapsWithOtherContract"),
                String.valueOf(contractCustomer.getCustomerNumber()),
                contractCustomer.getCustomerName(),
                contractCustomer.getContractCode());
    }

    /**
     * Uses the customer number and name only, in that order.
     */
    private String getMessageForCustomerThatCannotBeReactivated(ContractCustomerDTO contractCustomer) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
        return MessageFormat.format(res.getString("msgWarningContractCannotBeReactivatedForCustomer"),
                String.valueOf(contractCustomer.getCustomerNumber()),
                contractCustomer.getCustomerName());
    }

    /**
     * Related tables are updated before the contract row, and progress uses a single bar unit.
     */
    public void extendContract(CallbackObject pl, ScheduledProcessLogFile processLog, Contract contract,
                               long contractEndDateLong, int newDuration,
                               long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }

        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
                proxyPL.setNoOfUnitsBar(1);
                proxyPL.setMessage(res.getString("msgStartUpdateContract"));
            }

            updateTablesRelatedToExtendContract(contract, contractEndDateLong, newEndDateLong, proxyPL, processLog);
            pdContract.updateExtendedContract(contract.getID(),
                    ABSDateUtils.fromDateToLong(contract.getStartDate()),
                    newDuration,
                    newEndDateLong, newRenegotiatedDateLong);

            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateContract"));
                proxyPL.incrementBar();
            }
        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    /**
     * Discount lists are extended only when a progress listener is given. Calls from a scheduled
     * process with a null listener leave them unchanged.
     */
    public void updateTablesRelatedToExtendContract(Contract contract, long contractEndDateLong, long newEndDateLong, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile processLog) throws ServerArchipelException {
        updateContractCustomersForExtendedContract(contract, contractEndDateLong, newEndDateLong, proxyPL, processLog);
        pdContractPriceList.updateContractPriceListsForExtendedContract(contract,
                contractEndDateLong, newEndDateLong);
        pdContractProduct.updateContractProductsForExtendedContract(contract,
                contractEndDateLong, newEndDateLong);

        if (proxyPL != null) {
            pdContractDiscountList.updateContractDiscountListsForExtendedContract(contract,
                    contractEndDateLong, newEndDateLong);
        }
    }

    /**
     * Only customers whose end date equals the contract's current end date are extended. Customers
     * that would overlap another contract at the new end date are dropped and reported instead.
     */
    private void updateContractCustomersForExtendedContract(Contract contract, long contractEndDateLong,
                                                            long newEndDateLong, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile processLog)
            throws ServerArchipelException {
        List<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomerForContractIDAndSameEndDate(contract.getID(),
                contractEndDateLong);
        if (contractCustomers == null || contractCustomers.isEmpty()) {
            return;
        }
        List<ContractCustomerDTO> overlappingContractCustomers =
                pdContractCustomer.getOverlappingContractCustomersByContract(contract.getID(), ABSDateUtils.fromLongToDate(newEndDateLong));
        if (overlappingContractCustomers != null && !overlappingContractCustomers.isEmpty()) {
            List<Long> overlappingContractCustomersIDs = overlappingContractCustomers
                    .stream()
                    .map(cc -> cc.getID())
                    .collect(Collectors.toList());
            contractCustomers.removeIf(contractCustomer -> overlappingContractCustomersIDs.contains(contractCustomer.getID()));
            // Warnings go to the listener when one is given, and otherwise to the process log.
            // With neither, dropped customers are skipped silently.
            if (proxyPL != null || processLog != null) {
                String message = overlappingContractCustomers
                        .stream()
                        .map(contractCustomer -> getMessage(contractCustomer))
                        .collect(Collectors.joining(",\r\n"));
                if (proxyPL != null) {
                    proxyPL.setWarningMessage(message);
                } else {
                    processLog.addMessageLinePlusNewLine(message);
                }
            }
        }
        pdContractCustomer.updateContractCustomersForExtendedContract(contractCustomers,
                contractEndDateLong, newEndDateLong);
    }

    /**
     * Copies the comment onto each secondary contract's existing comment of the same type.
     * Secondaries with no such comment, or whose lookup fails, are skipped, not created.
     */
    public void storeContractBillingComments(ContractBillingComments comp) throws ServerArchipelException {
        genericStore(comp);
        // With no contract, -1 is used as the primary ID when looking up secondaries.
        long id = comp.getContract() != null ? comp.getContract().getID() : -1;
        List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
        for (long secondaryContractID : secondaryIDList) {
            ContractBillingComments billingComments;
            try {
                billingComments = pdContractBillingComments.getContractBillingCommentsForIDAndType(secondaryContractID, comp.getType());
            } catch (Exception ex) {
                billingComments = null;
            }
            if (billingComments != null) {
                // The caller's object is retargeted to the secondary's row ID and timestamp, so it
                // no longer refers to the primary afterwards.
                comp.setContract(new Contract(secondaryContractID));
                comp.setID(billingComments.getID());
                comp.setTimestamp(billingComments.getTimestamp());
                genericStore(comp);
            }
        }
    }

}
