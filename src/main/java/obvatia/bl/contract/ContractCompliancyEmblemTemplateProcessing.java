/*
 * Compares each customer's emblem templates with the contract's and either reports the differences
 * (checkContractCompliancy) or rewrites the customer's records to match
 * (updateCompliancyEntityEmblemTemplate). Both walk the same chain of stages: templates, template
 * prices, template lines, line prices and line embroidery colors. pdContractEmbTemp supplies each
 * stage's list, the price and line lists built from the template list and the line-price and color
 * lists from the line list. In each comparison map, getValue holds the customer-side value and
 * getContractValue the contract-side one, and an ID of -1 marks a side with no record. Both entry
 * points need the five persistence fields set before use.
 */
package obvatia.bl.contract;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractCompliancyHelper.ComponentGroup;
import obvatia.bl.contract.ContractCompliancyHelper.ContractPair;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.garment.EmbroideryColor;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractEmbTempLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDEmblemTemplateLine;
import obvatia.dal.garment.IPDEmblemTemplateLinePrice;
import obvatia.dal.garment.IPDEmblemTemplatePrice;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;

import static obvatia.bl.contract.ContractCompliancyHelper.EMBLEMTEMPLATE;
import static obvatia.bl.contract.ContractCompliancyHelper.EMBLEMTEMPLATELINE;
import static obvatia.bl.contract.ContractCompliancyHelper.findCurrentDateIndex;
import static obvatia.bl.contract.ContractCompliancyHelper.isCompliant;
import static obvatia.bl.contract.ContractCompliancyHelper.isEmbroideryColorCompliant;
import static obvatia.bl.contract.ContractCompliancyHelper.isPriceCompliant;
import static obvatia.bl.contract.ContractCompliancyHelper.outputEntityList;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class contains processing for Emblem Template for Contract's customers
 * compliancy check
 *
 *
 */
@Service
@Scope("prototype")
public class ContractCompliancyEmblemTemplateProcessing implements MethodObject {

    protected final Logger logger = Logger.getLogger(getClass());

    /**
     * Supplies every comparison list and writes template-level changes; pdContractEmbTempLine
     * loads contract-side lines, and the remaining three read and write customer-side lines and
     * prices.
     */
    private IPDContractEmbTemp pdContractEmbTemp;
    private IPDEmblemTemplatePrice pdEmblemTemplatePrice;
    private IPDEmblemTemplateLine pdEmblemTemplateLine;
    private IPDContractEmbTempLine pdContractEmbTempLine;
    private IPDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;

    /**
     * Main entry point for Emblem Template compliancy check
     *
     * @param contractID ID of contract to check
     * @param customerIds list of customer IDs
     * @return Map <CustomerID , Compliancy result String>; the result string
     * holds the compliancy failure output, or is empty when compliant
     * @throws ServerArchipelException
     */
    public Map<Long, String> checkContractCompliancy(long contractID,
            List<Long> customerIds) throws ServerArchipelException {
        logger.debug(">");
        logger.debug(">et>");

        Map<Long, String> result = new HashMap<>();

        // ET
        Map<Long, List<Map<String, ContractPair>>> etListByCustomerId = pdContractEmbTemp.collectCompliancyEntityEmblemTemplate(contractID, customerIds);
        for (Map.Entry<Long, List<Map<String, ContractPair>>> entry : etListByCustomerId.entrySet()) {
            long custId = entry.getKey();
            logger.debug(String.format(">et>> CUSTOMERID [ %s ]", custId));
            List<Map<String, ContractPair>> etList = entry.getValue();
            // A customer with an empty list gets no entry in the result at all, while a compliant
            // customer gets an empty string.
            if (etList.isEmpty()) {
                continue;
            }
            // One builder per customer; the first failing stage writes into it and the loop moves
            // to the next customer, so a customer failing at template prices never has its lines,
            // line prices or colors compared.
            StringBuilder compliancyFailedOutput = new StringBuilder();
            logger.debug(outputEntityList("ET", etList));
            if (!isCompliant(etList, ComponentGroup.ET, compliancyFailedOutput)) {
                result.put(custId, compliancyFailedOutput.toString());
                continue;
            }

            //   ET price
            List<Map<String, ContractPair>> etpList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplatePrice(etList);
            logger.debug(outputEntityList("ETprice", etpList));
            if (!isPriceCompliant(etpList, ComponentGroup.ET, compliancyFailedOutput)) {
                result.put(custId, compliancyFailedOutput.toString());
                continue;
            }

            //    ET line
            List<Map<String, ContractPair>> etlList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplateLine(etList);
            logger.debug(outputEntityList("ETline", etlList));
            if (!isCompliant(etlList, ComponentGroup.ET, compliancyFailedOutput)) {
                result.put(custId, compliancyFailedOutput.toString());
                continue;
            }

            //   ET line price
            List<Map<String, ContractPair>> etlpList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplateLinePrice(etlList);
            logger.debug(outputEntityList("ETlineprice", etlpList));
            if (!isPriceCompliant(etlpList, ComponentGroup.ET, compliancyFailedOutput)) {
                result.put(custId, compliancyFailedOutput.toString());
                continue;
            }

            //   ET line embroidery color
            List<Map<String, ContractPair>> etlecList = pdContractEmbTemp.collectCompliancyEntityEmbroideryColor(etlList);
            logger.debug(outputEntityList("ETembroiderycolor", etlecList));
            if (!isEmbroideryColorCompliant(etlecList, compliancyFailedOutput)) {
                result.put(custId, compliancyFailedOutput.toString());
                continue;
            }
            
            // An empty string is the compliant result that callers receive.
            result.put(custId, "");
        }

        logger.debug("!!! OK Complied !!! ");
        return result;
    }

    /**
     * Main entry point for Emblem Template update
     *
     * @param contractID ID of contract to check
     * @param customerIds list of customer IDs
     * @return Map <CustomerID , whether the emblem template line update failed>
     * @throws ServerArchipelException
     */
    public Map<Long, Boolean> updateCompliancyEntityEmblemTemplate(long contractID,
            List<Long> customerIds) throws ServerArchipelException {

        // A true value means a create or remove of a template line hit a unique constraint for
        // that customer.
        Map<Long, Boolean> isEmbTempCompliancyUpdateFailedByCustId = new HashMap<>();

        // ET
        Map<Long, List<Map<String, ContractPair>>> etListByCustomerId = pdContractEmbTemp.collectCompliancyEntityEmblemTemplate(contractID, customerIds);
        for (Map.Entry<Long, List<Map<String, ContractPair>>> entry : etListByCustomerId.entrySet()) {
            long custId = entry.getKey();
            // Unlike the check, empty lists are not skipped, and a failing stage does not stop the
            // later ones: every stage runs for every customer.
            List<Map<String, ContractPair>> etList = entry.getValue();
            // not compliant
            if (!isCompliant(etList, ComponentGroup.ET)) {
                pdContractEmbTemp.updateCompliancyEntityEmblemTemplate(etList);
            }

            //   ET price
            List<Map<String, ContractPair>> etpList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplatePrice(etList);
            // not compliant
            if (!isPriceCompliant(etpList, ComponentGroup.ET)) {
                updateCompliancyEntityEmblemTemplatePrice(etpList);
            }

            //    ET line
            List<Map<String, ContractPair>> etlList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplateLine(etList);
            // This stage has no compliance gate; the helper compares each line row itself and
            // decides per row whether to create, remove, deactivate or overwrite.
            boolean isEmbTempCompliancyUpdateFailed = updateCompliancyEntityEmblemTemplateLine(etlList);

            //   ET line price
            List<Map<String, ContractPair>> etlpList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplateLinePrice(etlList);
            // not compliant
            if (!isPriceCompliant(etlpList, ComponentGroup.ET)) {
                updateCompliancyEntityEmblemTemplateLinePrice(etlpList);
            }
            
            //   ET line embroidery color
            List<Map<String, ContractPair>> etlecList = pdContractEmbTemp.collectCompliancyEntityEmbroideryColor(etlList);
            // not compliant
            if (!isEmbroideryColorCompliant(etlecList)) {
                updateCompliancyEntityEmbroideryColor(etlecList);
            }

            // Only the line stage's outcome reaches the caller; errors in other stages surface
            // only as exceptions.
            isEmbTempCompliancyUpdateFailedByCustId.put(custId, isEmbTempCompliancyUpdateFailed);
        }

        return isEmbTempCompliancyUpdateFailedByCustId;
    }


    /**
     * For each row, findCurrentDateIndex picks the current entry on both sides. If only the
     * contract has one, that price is added to the customer line. If only the customer has one,
     * all customer line prices are deleted. If both do and the amounts differ, the customer price
     * at its current start date is updated. If neither has one, nothing is written.
     */
    private void updateCompliancyEntityEmblemTemplateLinePrice(List<Map<String, ContractPair>> etlpList) throws ServerArchipelException {
        for (Map<String, ContractPair> compliancyMap : etlpList) {
            // irrelevant
            if ((Long) compliancyMap.get(EMBLEMTEMPLATELINE).getValue() == -1) {
                continue;
            }
            // PRICE and STARTDATE hold parallel lists per side, so an index found in a date list
            // is used directly in the matching price list.
            List<Double> priceValues = (List<Double>) compliancyMap.get("PRICE").getValue();
            List<Double> priceContractValues = (List<Double>) compliancyMap.get("PRICE").getContractValue();
            int currPriceIdx = findCurrentDateIndex((List<Date>) compliancyMap.get("STARTDATE").getValue());
            int currContractPriceIdx = findCurrentDateIndex((List<Date>) compliancyMap.get("STARTDATE").getContractValue());
            if (currPriceIdx == -1 && currContractPriceIdx != -1) {
                addPriceToEmbletTemplateLine(compliancyMap, priceContractValues, currContractPriceIdx);
            } else if (currPriceIdx != -1 && currContractPriceIdx == -1) {
                deletePricesFromEmblemTemplateLine(compliancyMap);
            } else if (currPriceIdx != -1 && currContractPriceIdx != -1) {
                // Boxed Doubles are compared with equals, so for example 12.5 against 12.5 writes
                // nothing.
                if (!priceValues.get(currPriceIdx).equals(priceContractValues.get(currContractPriceIdx))) {
                    long etID = (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getValue();
                    // Passes the contract's current price, then the customer's current price and
                    // start date, then the customer line ID.
                    pdEmblemTemplateLinePrice.updatePriceForEmblemTemplateLineandStartDate(priceContractValues.get(currContractPriceIdx),
                            priceValues.get(currPriceIdx),
                            ((List<Date>) compliancyMap.get("STARTDATE").getValue()).get(currPriceIdx),
                            etID
                    );
                }
            }
        }
    }

    /**
     * Works only on rows where both the customer and the contract line exist, loading both lines
     * in full. A contract line with no colors leaves the customer colors untouched. A customer
     * line with no colors receives a copy of the contract list. Otherwise the two lists are merged
     * by position and the customer line is stored once.
     */
    private <T extends PersistentObject> void updateCompliancyEntityEmbroideryColor(List<Map<String, ContractPair>> etcList) throws ServerArchipelException {
        // [ EMBLEMTEMPLATELINE , EMBLEMTEMPLATELINEID ]
        for (Map<String, ContractPair> compliancyMap : etcList) {
            if ( (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getValue() == -1 ||
                 (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getContractValue() == -1
               ) {
                continue;
            }
            long etlID = (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getValue();
            long cetlID = (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getContractValue();
            ContractEmbTempLine cetl = new ContractEmbTempLine(cetlID);
            pdContractEmbTempLine.load(cetl);

            EmblemTemplateLine  etl = new EmblemTemplateLine(etlID);
            pdEmblemTemplateLine.load(etl);

              // contract defines no embroidery colors
            if (cetl.getEmbroideryColors() == null || cetl.getEmbroideryColors().size() <= 0 ) {
                continue;
            }

            if (etl.getEmbroideryColors() == null || etl.getEmbroideryColors().isEmpty()) {
                // copy contract
                etl.setEmbroideryColors(cetl.getEmbroideryColors());
                // mark all copied records as INSERT
                etl.getEmbroideryColors().stream().forEach(t -> t.setDbFlag('I'));

                pdEmblemTemplateLine.store(etl);
                continue;
            }

            // Example: a contract with 3 colors and a customer with 2 replaces slots 0 and 1 and
            // appends slot 2 flagged I; a contract with 1 and a customer with 3 replaces slot 0
            // and flags slots 1 and 2 with D.
            int min = Math.min( cetl.getEmbroideryColors().size(), etl.getEmbroideryColors().size() );
            for ( int i = 0 ; i < min ; i++ ) {
                // contract color takes the template color's ID, stamp and place
                EmbroideryColor etlColor = etl.getEmbroideryColors().get(i);
                // The customer color's ID is read before the variable is reassigned to the
                // contract color, so the update targets the existing record.
                long id = etlColor.getID();
                etlColor = cetl.getEmbroideryColors().get(i);
                etlColor.setID(id);
                etlColor.setDbFlag('U');
                // These reads still return the customer's color, because its slot is replaced only
                // on the next line.
                etlColor.setSystemUserID(etl.getEmbroideryColors().get(i).getSystemUserID());
                etlColor.setTimestamp(etl.getEmbroideryColors().get(i).getTimestamp());
                ((List<EmbroideryColor>) etl.getEmbroideryColors()).set(i, etlColor);
            }
            // The replacements do not change either size. With equal sizes the else branch runs,
            // and its loop does nothing.
            if ( cetl.getEmbroideryColors().size() > etl.getEmbroideryColors().size() ) {
                for ( int i = etl.getEmbroideryColors().size() ; i < cetl.getEmbroideryColors().size() ; i++ ) {
                    EmbroideryColor etlColor = cetl.getEmbroideryColors().get(i);
                    etlColor.setDbFlag('I');
                    // Requires the loaded list to be an ArrayList; any other list type throws
                    // ClassCastException.
                    ArrayList<EmbroideryColor> list = (ArrayList<EmbroideryColor>) etl.getEmbroideryColors();
                    list.add(etlColor);
                }
            } else {     // contract smaller: mark excess records for deletion
                // Surplus customer colors stay in the list with a D flag, which store receives
                // together with the rest.
                for ( int i = cetl.getEmbroideryColors().size() ; i < etl.getEmbroideryColors().size() ; i++ ) {
                    EmbroideryColor etlColor = etl.getEmbroideryColors().get(i);
                    etlColor.setDbFlag('D');
                }
            }
            pdEmblemTemplateLine.store( etl );
        }
    }    
    
    /**
     * Handles each line row in one of three cases: a contract-only line is created for the
     * customer, a line missing from the contract is removed or deactivated, and a line on both
     * sides is overwritten when any compared column differs. A unique-constraint failure sets the
     * returned flag, and the loop carries on with the next row.
     */
    private boolean updateCompliancyEntityEmblemTemplateLine(List<Map<String, ContractPair>> etlList) throws ServerArchipelException {
        boolean isCompliancyUpdateFailed = false;
        for (Map<String, ContractPair> compliancyMap : etlList) {
            boolean shouldUpdate = false;
            long contractEmbTempLineID = (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getContractValue();
            long embTempLineID = (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getValue();
            long embTempID = (Long) compliancyMap.get(EMBLEMTEMPLATE).getValue();
            // contract record exists ; raw template doesn't ==> CREATE template
            if (contractEmbTempLineID != -1 && embTempLineID == -1) {
                // The contract line is loaded and re-parented to the customer's template so that
                // create writes it under that template.
                ContractEmbTempLine cetl = new ContractEmbTempLine(contractEmbTempLineID);
                pdContractEmbTempLine.load(cetl);
                cetl.setEmblemTemplate(new EmblemTemplate(embTempID));
                // put the single price into the multivalue prices
                if ( cetl.getAllPrices( 7 ) == null && cetl.getPrice() != null ) {
                    ArrayList<GenericPrice> prices = new ArrayList<>();
                    prices.add( cetl.getPrice() );
                    cetl.setAllPrices( 7 , prices );
                    ProcessAddCustomerToContract.copyEmblemTemplateLinePrices(cetl, 7);
                }

                try {
                    pdEmblemTemplateLine.create(cetl);
                } catch (UniqueConstrainedException ex) {
                    isCompliancyUpdateFailed = true;
                }
                // contract record doesn't exists ; raw template does ==>  DELETE release record 
            } else if (contractEmbTempLineID == -1) {
                // check integrity
                boolean existsEmblemTemplateUsingWorkOrder = pdEmblemTemplateLine.isEmblemTempLineUsedByWorkOrderLine(embTempLineID);
                // A line referenced by a work order line is kept and marked inactive instead of
                // being removed.
                if (existsEmblemTemplateUsingWorkOrder) {
                    // set line inactive
                    pdEmblemTemplateLine.updateColumn( "EMBLEMTEMPLATELINE" , "ACTIVE" , embTempLineID , "N" );
                } else {
                    EmblemTemplateLine etl = new EmblemTemplateLine(embTempLineID);
                    etl.setEmblemTemplate(new EmblemTemplate(embTempID));
                    try {
                        pdEmblemTemplateLine.remove(etl);
                    } catch (UniqueConstrainedException ex) {
                        isCompliancyUpdateFailed = true;
                    }
                }
                // check other fields for equality
            } else {
                // The two ID columns are skipped; the first non-symmetric column marks the row for
                // update, and the loop stops there.
                for (String column : compliancyMap.keySet()) {
                    if (EMBLEMTEMPLATE.equals(column) || EMBLEMTEMPLATELINE.equals(column)) {
                        continue;
                    }
                    if (compliancyMap.get(column).isSymetric()) {
                        continue;
                    }
                    shouldUpdate = true;
                    break;
                }
                if (shouldUpdate) {
                    ContractEmbTempLine cetl = new ContractEmbTempLine(contractEmbTempLineID);
                    pdContractEmbTempLine.load(cetl);
                    // The loaded contract line takes the customer line's ID and template, so store
                    // writes the contract's field values over the customer line.
                    cetl.setID(embTempLineID);
                    cetl.setEmblemTemplate(new EmblemTemplate(embTempID));
                    pdEmblemTemplateLine.store(cetl);
                }
            }
        }
        return isCompliancyUpdateFailed;
    }

    /**
     * Same reconciliation as for line prices, keyed by the template ID. Unlike the line version,
     * no row is skipped for a -1 ID.
     */
    private void updateCompliancyEntityEmblemTemplatePrice(List<Map<String, ContractPair>> etpList) throws ServerArchipelException {
        for (Map<String, ContractPair> compliancyMap : etpList) {
            List<Double> priceValues = (List<Double>) compliancyMap.get("PRICE").getValue();
            List<Double> priceContractValues = (List<Double>) compliancyMap.get("PRICE").getContractValue();
            int currPriceIdx = findCurrentDateIndex((List<Date>) compliancyMap.get("STARTDATE").getValue());
            int currContractPriceIdx = findCurrentDateIndex((List<Date>) compliancyMap.get("STARTDATE").getContractValue());
            if (currPriceIdx == -1 && currContractPriceIdx != -1) {
                addPriceToEmbletTemplate(compliancyMap, priceContractValues, currContractPriceIdx);
            } else if (currPriceIdx != -1 && currContractPriceIdx == -1) {
                deletePricesFromEmblemTemplate(compliancyMap);
            } else if (currPriceIdx != -1 && currContractPriceIdx != -1) {
                if (!priceValues.get(currPriceIdx).equals(priceContractValues.get(currContractPriceIdx))) {
                    long etID = (Long) compliancyMap.get(EMBLEMTEMPLATE).getValue();
                    pdEmblemTemplatePrice.updatePriceForEmblemTemplateandStartDate(priceContractValues.get(currContractPriceIdx),
                            priceValues.get(currPriceIdx),
                            ((List<Date>) compliancyMap.get("STARTDATE").getValue()).get(currPriceIdx),
                            etID
                    );
                }
            }
        }
    }

    /**
     * Loads every customer price of the template under key 8, flags each with D and saves them
     * back, clearing the template's prices.
     */
    private void deletePricesFromEmblemTemplate(Map<String, ContractPair> compliancyMap) throws ServerArchipelException {
        long etID = (Long) compliancyMap.get(EMBLEMTEMPLATE).getValue();

        // The helper is looked up from Main on each call rather than held in a field.
        PricesPDHelper pricesPDHelper = null;
        if (pricesPDHelper == null) {
            synchronized (PDEmblemTemplate.class) {
                pricesPDHelper = Main.getBean(PricesPDHelper.class);
            }
        }
        EmblemTemplate et = new EmblemTemplate(etID);
        et.setAllPrices(8, pricesPDHelper.getAllCustomerPrices(8, et));
        et.getAllPrices().stream().forEach(t -> t.setDbFlag('D'));
        // Saves against a fresh template object with the same ID, passing the flagged list.
        pricesPDHelper.saveAllCustomerPrices(8, new EmblemTemplate(etID), et.getAllPrices());
    }

    /**
     * Same as the template version, but for a line's prices under key 7.
     */
    private void deletePricesFromEmblemTemplateLine(Map<String, ContractPair> compliancyMap) throws ServerArchipelException {
        long etID = (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getValue();

        PricesPDHelper pricesPDHelper = null;
        if (pricesPDHelper == null) {
            synchronized (PDEmblemTemplate.class) {
                pricesPDHelper = Main.getBean(PricesPDHelper.class);
            }
        }
        EmblemTemplateLine et = new EmblemTemplateLine(etID);
        et.setAllPrices(7, pricesPDHelper.getAllCustomerPrices(7, et));
        et.getAllPrices(7).stream().forEach(t -> t.setDbFlag('D'));
        pricesPDHelper.saveAllCustomerPrices(7, new EmblemTemplateLine(etID), et.getAllPrices(7));
    }

    /**
     * Creates one template price from the contract's current price and start date; other contract
     * price entries are not copied.
     */
    private void addPriceToEmbletTemplate(Map<String, ContractPair> compliancyMap, List<Double> contractPriceValues, int currContractPriceIdx) throws ServerArchipelException {
        long etID = (Long) compliancyMap.get(EMBLEMTEMPLATE).getValue();
        EmblemTemplatePrice etp = new EmblemTemplatePrice();
        etp.setEmblemTemplate(new EmblemTemplate(etID));
        etp.setPrice(contractPriceValues.get(currContractPriceIdx));
        etp.setStartDate((Date) ((List<Date>) compliancyMap.get("STARTDATE").getContractValue()).get(currContractPriceIdx));
        pdEmblemTemplatePrice.create(etp);
    }

    /**
     * Same as the template version, attaching the new price to the customer line given by the
     * EMBLEMTEMPLATELINE value.
     */
    private void addPriceToEmbletTemplateLine(Map<String, ContractPair> compliancyMap, List<Double> contractPriceValues, int currContractPriceIdx) throws ServerArchipelException {
        long etID = (Long) compliancyMap.get(EMBLEMTEMPLATELINE).getValue();
        EmblemTemplateLinePrice etp = new EmblemTemplateLinePrice();
        etp.setEmblemTemplateLine(new EmblemTemplateLine(etID));
        etp.setPrice(contractPriceValues.get(currContractPriceIdx));
        etp.setStartDate((Date) ((List<Date>) compliancyMap.get("STARTDATE").getContractValue()).get(currContractPriceIdx));
        pdEmblemTemplateLinePrice.create(etp);
    }

}
