/*
 * Builds the contract and customer-product data that a route-assistant mobile device downloads,
 * and stores the contract transactions the device sends back. Customer products are enriched one
 * by one with screen IDs, rent-price lists, billing-method-6 order values and insurance prices,
 * each step gated by module flags inherited from the base class. Contract data is loaded in a few
 * bulk queries and spread over the products in memory, then attached to the response in a layout
 * chosen by the app version. Incoming transactions are copied field by field onto RouteTransaction
 * records, given an approval status and persisted one at a time. pdPrices must be set, normally by
 * initLogFilePlantAndSettings, before any price lookup runs.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.IPDRouteTransactionForWebX;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.ra.CustomerProdChngDTO;
import obvatia.dto.ra.CustomerProdDelFDTO;
import obvatia.dto.ra.CustomerProdInsPDTO;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdComplDelFreqDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;

import java.sql.Date;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, so pdPrices and the state inherited
 * from the base class are not shared between lookups.
 */
@Service
@Scope("prototype")
public class RAMobileContractManagement extends RouteAssistantMobileBasicWS {

	/**
	 * Price helper fetched in initLogFilePlantAndSettings or supplied through setPdPrices; the
	 * rent and insurance price lookups below all go through it.
	 */
	protected IPricesPDHelper pdPrices;
	/**
	 * Used only by processAllContractTrans, when the unique item service module is on, to find the
	 * product line for a transaction and check whether a unique item service is installed.
	 */
	private IPDRouteTransactionForWebX pdRouteTransactionForWebX;

	@Override
	protected void initLogFilePlantAndSettings(Plant plant, RALogFile raLogFile) throws ServerArchipelException {
		// The base setup runs first; only after it is the price helper fetched from the Spring
		// context.
		super.initLogFilePlantAndSettings(plant, raLogFile);
		pdPrices = Main.getBean(PricesPDHelper.class);
	}

	/**
	 * Loads the customer products for the given route controls and, when the contract module is
	 * on, adds screen IDs, price lists, one-off order values and insurance entries to each.
	 * Without the module the DTOs are returned as the query built them.
	 */
	@SuppressWarnings("unchecked")
	public List<CustomerProductDTO> getAllCustomerPlpcForRA(final String routeControlIDs, final Plant plant,
			final java.sql.Date minRouteDate, final MobileDevice mobileDevice) throws ServerArchipelException {

		final List<CustomerProductDTO> customerProductDTOList = pdProductListPerCustomer
				.getAllCustomerPlpcForRA(routeControlIDs, plant, minRouteDate, getRAVersion(), mobileDevice);

		for (final CustomerProductDTO cpDTO : customerProductDTOList) {
			// find PLPC
			final ProductListPerCustomer plpc = RAMobileContractHelper.createPLPCRecord(cpDTO);

			if (hasRouteAssistantContractModule) {

				// The billing screen ID set here is what the filter before the return checks; a
				// product whose ID is still 0 at that point is dropped, so these calls must come
				// before it.
				RAMobileContractHelper.setBillingScreenDefinitionID(cpDTO);
				RAMobileContractHelper.setDeliveryScreenDefinitionID(cpDTO);

				// Rent type 2 gets a changes-per-week price list and rent type 4 a
				// delivery-frequency list; any other rent type gets neither list.
				if (plpc.getRentType(false) == 2) {
					final List<CustomerProdChngDTO> cpcList = getCustomerProdChngList(minRouteDate, cpDTO, plpc);
					cpDTO.setCustomerProdChngList(cpcList);
				} else if (plpc.getRentType(false) == 4) {
					final List<CustomerProdDelFDTO> cpcList = getCustomerProdDelFList(minRouteDate, cpDTO, plpc);
					cpDTO.setCustomerProdDelFList(cpcList);
				}

				// Changes nothing unless billing method 6 is both enabled and used by this product
				// line.
				setOneOffOrderValues(cpDTO, plpc);

				// The insurance list is always set while the contract module is on, even when
				// empty.
				final List<CustomerProdInsPDTO> insList = getCustomerProdInsPList(minRouteDate, plpc);
				cpDTO.setCustomerProdInsPList(insList);
			}
		}

		// With the contract module, drop products that have no billing screen
		customerProductDTOList.removeIf(cpDTO -> hasRouteAssitantContractModule() && cpDTO.getBillingScreenID() == 0);

		return customerProductDTOList;
	}

	/**
	 * For billing-method-6 product lines, derives the one-off order price and the replenishment
	 * percentage from the BM6 factors. Factors come from the product line's own BM6 record when it
	 * has one, otherwise from the product-group level for the product.
	 */
	private void setOneOffOrderValues(final CustomerProductDTO cpDTO, final ProductListPerCustomer plpc)
			throws ServerArchipelException {

		if (hasBillingMethod6 && plpc.getBillingMethod() == 6) {
			FactorsBM6 factorsBM6 = null;
			if (plpc.getPlpcBM6() != null) {
				factorsBM6 = pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());
			} else {
				// Only the product ID is given for this level; -1 is passed for the other two IDs.
				factorsBM6 = pdProductGroupBM6.getFactorsBM6Levels(FactorsBM6.BM6Levels.PLPCBM6, -1L,
						plpc.getProduct().getID(), -1L);
			}

			if (hasRouteAssistantOneOffOrder) {
				// With no factors, no level or no multiplier, the multiplier is 1.0. Example: a
				// rent price of 10.0 with multiplier 1.5 gives 15.0; without a multiplier it stays
				// 10.0.
				final double oneOffMultiplier = factorsBM6 != null && factorsBM6.getLevelBM6() != null
						&& factorsBM6.getLevelBM6().getOneOffPriceMultiplier() != null
								? factorsBM6.getLevelBM6().getOneOffPriceMultiplier().doubleValue()
								: 1.0;

				// A null rent price counts as 0.0, so the one-off price is then 0.0 whatever the
				// multiplier.
				final double rentPrice = cpDTO.getRentPrice() != null ? cpDTO.getRentPrice().doubleValue() : 0.0;
				final double bm6OrderPrice = rentPrice * oneOffMultiplier;
				cpDTO.setOneOffOrderingBM6Price(bm6OrderPrice);
			}

			// The percentage is used only when srcMethod is non-zero and the factor level defines
			// it; otherwise src is set to 0.0.
			final double invMaintPerc = cpDTO.getSrcMethod() != 0 && factorsBM6 != null
					&& factorsBM6.getLevelBM6() != null && factorsBM6.getLevelBM6().getInventoryMaintPerc() != null ? factorsBM6.getLevelBM6().getInventoryMaintPerc().doubleValue() : 0.0;
			cpDTO.setSrc(invMaintPerc);
		}

	}

	/**
	 * Maps each weekly price from the helper into a delivery-frequency entry for this product
	 * line. The result is empty when the helper returns no prices.
	 */
	private List<CustomerProdDelFDTO> getCustomerProdDelFList(final java.sql.Date minRouteDate,
			final CustomerProductDTO cpDTO, final ProductListPerCustomer plpc) throws ServerArchipelException {
		final ArrayList priceList = pdPrices.findChangesPerWeekPrices(plpc, minRouteDate, true, false);

		final List<CustomerProdDelFDTO> customerProdDelFList = new ArrayList<>();
		if (!priceList.isEmpty()) {
			for (final Object price : priceList) {
				// The helper returns a raw list, so every element is cast to GenericRentPrice; any
				// other element type throws ClassCastException.
				final GenericRentPrice genericRentPrice = (GenericRentPrice) price;
				final CustomerProdDelFDTO dto = new CustomerProdDelFDTO();

				// Every entry carries the product line ID of the DTO, not an ID of the price row.
				dto.setId(cpDTO.getPlpc_id());
				dto.setDeliveryFrequency(genericRentPrice.getChangesPerWeek());
				dto.setRentPrice(genericRentPrice.getPrice());

				customerProdDelFList.add(dto);
			}
		}
		return customerProdDelFList;
	}

	/**
	 * Same mapping as the delivery-frequency list, but the helper is called with a different first
	 * flag and the entries hold changes per week.
	 */
	private List<CustomerProdChngDTO> getCustomerProdChngList(final java.sql.Date minRouteDate,
			final CustomerProductDTO cpDTO, final ProductListPerCustomer plpc) throws ServerArchipelException {
		final ArrayList priceList = pdPrices.findChangesPerWeekPrices(plpc, minRouteDate, false, false);

		final List<CustomerProdChngDTO> customerProdChngList = new ArrayList<>();
		if (!priceList.isEmpty()) {
			for (final Object price : priceList) {
				final GenericRentPrice genericRentPrice = (GenericRentPrice) price;
				// Prices tied to a non-standard size billing group are skipped; prices with no
				// group are kept. Example: prices for groups null, standard and non-standard yield
				// two entries.
				if (genericRentPrice.getSizeBillingGroup() != null
						&& !genericRentPrice.getSizeBillingGroup().isStandard()) {
					continue;
				}
				final CustomerProdChngDTO dto = new CustomerProdChngDTO();

				dto.setId(cpDTO.getPlpc_id());
				dto.setChanges(genericRentPrice.getChangesPerWeek());
				dto.setRentPrice(genericRentPrice.getPrice());

				customerProdChngList.add(dto);
			}
		}
		return customerProdChngList;
	}

	/**
	 * This function retrieves all the contract products and their properties
	 *
	 * @param rsContractList
	 * @param minRouteDate
	 * @param plantID
	 * @return A list of RSContractProdDTO objects.
	 * @throws ServerArchipelException
	 */
	private List<RSContractProdDTO> gettAllRSContractProducts(final List<RSContractsDTO> rsContractList,
			final java.sql.Date minRouteDate, final long plantID) throws ServerArchipelException {

		// Distinct contract IDs, so a contract that appears in several rows is queried once;
		// collect keeps encounter order even from a parallel stream.
		final List<Long> contractIDs = rsContractList.parallelStream().map(RSContractsDTO::getContract_id).distinct()
				.collect(Collectors.toList());

		// All contract products for all contracts come from one query; the child lists below are
		// also fetched in bulk and split in memory.
		final List<RSContractProdDTO> allRSContractProdList = pdContractProduct
				.getAllRSContractProductsForRA(contractIDs, minRouteDate, plantID);

		// All three ID lists hold contract product IDs; garments are merchandise type 2 and linen
		// type 1, and other types appear only in contractProductIDs.
		final List<Long> contractProductIDs = allRSContractProdList.stream().map(RSContractProdDTO::getContractProduct_id).distinct().collect(Collectors.toList());

		final List<Long> garmentIDs = allRSContractProdList.stream()
				.filter(c -> c.getTypeOfMerchandise() == 2).map(RSContractProdDTO::getContractProduct_id).distinct()
				.collect(Collectors.toList());

		final List<Long> linenIDs = allRSContractProdList.stream()
				.filter(c -> c.getTypeOfMerchandise() == 1).map(RSContractProdDTO::getContractProduct_id).distinct()
				.collect(Collectors.toList());

		final List<RSContractProdChngDTO> allRSContractProdChngForRA = pdContractProduct.getAllRSContractProdChngForRA(contractProductIDs,
				minRouteDate);

		final List<RSContractProdDelFDTO> allRSContractProdDelForRA = pdContractProduct.getAllRSContractProdDelForRA(contractProductIDs,
				minRouteDate);

		final List<RSContractProdComplDelFreqDTO> allRSContractProdComplDelFreqDTO = pdContractProductDelFreq
				.getAllRSContractProdComplDelFreqForRA(contractProductIDs);

		// Insurance rows depend on which of the budget protection, image care and MLP modules are
		// enabled.
		final List<RSContractProdInsPDTO> allRSContractProdInsPDTO = pdContractProduct
				.getRSContractProdInsuranceForImageCareOrBudgetProtection(contractProductIDs, garmentIDs, linenIDs,
						minRouteDate, hasBudgetProtectionModule, hasImageCareModule, hasBudgetProtectionMLPModule);

		// Each product gets the rows of every bulk list whose owner ID matches its contract
		// product ID, so every list is scanned once per product.
		for (final RSContractProdDTO rsContractProd : allRSContractProdList) {

			// Screen IDs must be set before the filter after the loop, which drops products whose
			// billing screen ID is below 1 when the contract module is on.
			RAMobileContractHelper.setBillingScreenDefinitionID(rsContractProd);
			RAMobileContractHelper.setDeliveryScreenDefinitionID(rsContractProd);

			rsContractProd.setRsContractProdChngList(allRSContractProdChngForRA.parallelStream()
					.filter(rsContractProdChngDTO -> rsContractProdChngDTO.getRsContractProdDto_id() == rsContractProd
							.getContractProduct_id())
					.collect(Collectors.toList()));

			rsContractProd.setRsContractProdDelList(allRSContractProdDelForRA.parallelStream()
					.filter(rsControlProdDelDTO -> rsControlProdDelDTO.getRsContractProdDto_id() == rsContractProd
							.getContractProduct_id())
					.collect(Collectors.toList()));

			// Insurance rows are matched on their own ID, which here holds the contract product
			// ID.
			rsContractProd.setRsContractProdInsList(allRSContractProdInsPDTO.parallelStream()
					.filter(rsControlProdInsPDTO -> rsControlProdInsPDTO.getId() == rsContractProd
							.getContractProduct_id())
					.collect(Collectors.toList()));

			rsContractProd.setRsContractProdComplDelFreqList(allRSContractProdComplDelFreqDTO.parallelStream()
					.filter(rsContractProdComplDelFreqDTO -> rsContractProdComplDelFreqDTO
							.getRsContractProdDtoID() == rsContractProd.getContractProduct_id())
					.collect(Collectors.toList()));
		}

		// With the contract module, drop products that have no billing screen
		allRSContractProdList
				.removeIf(contractProdDTO -> hasRouteAssitantContractModule() && contractProdDTO.getBillingScreen_id() < 1);

		return allRSContractProdList;
	}

	/**
	 * Fills the contract part of the response for the given customers. Returns without touching
	 * the response when the customer list is null or empty. Contracts are loaded first, then their
	 * products, then product/size data and quantity limits.
	 */
	public void setContractsData(final MobileDeviceDataDTO mobileDeviceDataResponse, final List<Long> customerIDList,
			final java.sql.Date minRouteDate, final long plantID,
			final List<RouteDTO> routeControlDTOList) throws Exception {
		if (customerIDList == null || customerIDList.isEmpty()) {
			return;
		}

		writeMessage("Start loading getAllRSContractsForRA", 2);
		final List<RSContractsDTO> rsContractList = pdContract.getAllRSContractsForRA(customerIDList, minRouteDate,
				plantID);
		writeMessage("End loading getAllRSContractsForRA", 2);

		writeMessage("Start loading getAllRSContractsProdForRA", 2);
		final List<RSContractProdDTO> allRSContractProdList = gettAllRSContractProducts(rsContractList,
				minRouteDate, plantID);
		writeMessage("End loading getAllRSContractsProdForRA", 2);

		// Distinct product IDs in first-seen order; the LinkedHashSet drops duplicates while
		// keeping the order of the product list.
		final List<Long> rsContractsProdIds = allRSContractProdList.stream().map(RSContractProdDTO::getProduct_id)
				.collect(Collectors.toCollection(LinkedHashSet::new)).stream().collect(Collectors.toList());

		// Distinct size definition IDs, built the same way, for the product and size data load.
		final List<Long> rsContractProdSizeDef = allRSContractProdList.stream()
				.map(RSContractProdDTO::getSizeDefinition_id).collect(Collectors.toCollection(LinkedHashSet::new))
				.stream().collect(Collectors.toList());

		// Versions 941 to 999, and any version above 1202, get one flat product list on the
		// response; others get products nested inside each contract. Example: 950 and 1203 are
		// flat, 1100 and 900 are nested.
		if ((getRAVersion() >= 941 && getRAVersion() < 1000) || getRAVersion() > 1202) {
			mobileDeviceDataResponse.setRsContractProductList(allRSContractProdList);
		} else {
			setRsContractProductListOnContract(rsContractList, allRSContractProdList);
		}

		mobileDeviceDataResponse.setRsContractList(rsContractList);

		// Runs after the contract lists are set, using the distinct product and size IDs gathered
		// above.
		loadProductAndSizeData(mobileDeviceDataResponse, customerIDList, routeControlDTOList, rsContractsProdIds,
				rsContractProdSizeDef);

		// Reads the response's customer product list, so that list must be set before this call
		// when quantity management is enabled.
		retrieveContractProductQMGLimits(mobileDeviceDataResponse, allRSContractProdList);
	}

	/**
	 * Gives each contract the products whose contract ID matches its own; returns the same list it
	 * was given, after changing its elements.
	 */
	private static List<RSContractsDTO> setRsContractProductListOnContract(final List<RSContractsDTO> rsContractsDTOs,
			final List<RSContractProdDTO> allRSContractProdList) throws ServerArchipelException {
		for (final RSContractsDTO rsContract : rsContractsDTOs)
			rsContract.setRsContractProducList(allRSContractProdList.parallelStream()
					.filter(c -> c.getRsContract_id() == rsContract.getContract_id()).collect(Collectors.toList()));
		return rsContractsDTOs;
	}

	/**
	 * Loads quantity limits for the contract products of both customer products and contract
	 * products when the quantity management module is on.
	 */
	@SuppressWarnings("unchecked")
	private void retrieveContractProductQMGLimits(final MobileDeviceDataDTO mobileDeviceDataResponse,
			final List<RSContractProdDTO> allRSContractProdList) throws ServerArchipelException {

		if (hasContractQuantityManagementModule) {
			final List<Long> customerProductContractProductIds = mobileDeviceDataResponse.getCustomerProductList()
					.stream().map(CustomerProductDTO::getContractProductId)
					.collect(Collectors.toCollection(LinkedHashSet::new)).stream().collect(Collectors.toList());
			final List<Long> contractProductIds = allRSContractProdList.stream()
					.map(RSContractProdDTO::getContractProduct_id).collect(Collectors.toCollection(LinkedHashSet::new))
					.stream().collect(Collectors.toList());
			// Each list is deduplicated alone but the joined list is not. Example: customer
			// products [5, 7] and contract products [7, 9] give [5, 7, 7, 9].
			final java.util.List<Long> finalContractProductIds = Stream.concat(customerProductContractProductIds.stream(), contractProductIds.stream())
                    .collect(Collectors.toList());

			mobileDeviceDataResponse.setRsContractProdQMGLList(pdContractProductQMGLimit
					.getAllQMGLimitsForRA(finalContractProductIds));
		}
	}

	/**
	 * Image care takes priority over budget protection; without either module only customers with
	 * insurance price type 0 get the customer-level price, and other customers get an empty list.
	 */
	private List<CustomerProdInsPDTO> getCustomerProdInsPList(final java.sql.Date minRouteDate,
			final ProductListPerCustomer plpc) throws ServerArchipelException {
		final List<CustomerProdInsPDTO> customerProdChngList = new ArrayList<>();

		if (hasImageCareModule) {

			addImageCareInsurancePrice(minRouteDate, plpc, customerProdChngList);

		} else if (hasBudgetProtectionModule) {

			addBudgetProtectionPrice(minRouteDate, plpc, customerProdChngList);

		} else if (plpc.getCustomer().getInsurancePriceType() == 0) {
			// No Budget Protection, no Image Care module: use the usual customer insurance price
			addCustomerInsurancePrice(minRouteDate, plpc, customerProdChngList);
		}
		return customerProdChngList;
	}

	/**
	 * Linen products (merchandise type 1) get percentage entries from the product line's budget
	 * protection data; all other products get priced entries for insurance kinds 1 to 4.
	 */
	private void addBudgetProtectionPrice(final java.sql.Date minRouteDate, final ProductListPerCustomer plpc,
			final List<CustomerProdInsPDTO> customerProdChngList) throws ServerArchipelException {

		if (plpc.getProduct() != null && plpc.getProduct().getTypeOfMerchandise() == 1) {

			// Both percentage entries need the product's maintenance protection flag equal to 1
			// and a percentage above 0; either, both or neither may be added, with type codes for
			// 0 and 7.
			if (plpc.getProduct().getMaterialMaintenanceProtection() == 1
					&& plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0) {
				final CustomerProdInsPDTO insPDTO = new CustomerProdInsPDTO();
				insPDTO.setId(plpc.getID());
				insPDTO.setInsuranceTypeCode(RAMobileContractHelper
						.getInsuranceTypeCodeForBudgetProtection(0));
				insPDTO.setPercentage(plpc.getPlpcBudgetProtection().getMmpSpecificPercentage());
				customerProdChngList.add(insPDTO);
			}

			if (plpc.getProduct().getMaterialMaintenanceProtection() == 1
					&& plpc.getPlpcBudgetProtection().getMlpSpecificPercentage() > 0) {
				final CustomerProdInsPDTO insPDTO = new CustomerProdInsPDTO();
				insPDTO.setId(plpc.getID());
				insPDTO.setInsuranceTypeCode(RAMobileContractHelper
						.getInsuranceTypeCodeForBudgetProtection(7));
				insPDTO.setPercentage(plpc.getPlpcBudgetProtection().getMlpSpecificPercentage());
				customerProdChngList.add(insPDTO);
			}

		} else {
			// Each kind from 1 to 4 is checked on its own. Example: kinds 1 and 3 enabled with
			// prices found, and kind 2 enabled with none, give two entries.
			for (int i = 1; i <= 4; i++) {
				if (RAMobileContractHelper.hasBudgetProtectionInsurance(plpc, i)) {
					final GenericPrice budgetPrice = pdPrices.findBudgetProtectionPrice(plpc.getCustomerID(),
							plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), i, minRouteDate);

					if (budgetPrice != null) {
						final CustomerProdInsPDTO insPDTO = new CustomerProdInsPDTO();
						insPDTO.setId(plpc.getID());
						insPDTO.setPrice(budgetPrice.getPrice());
						insPDTO.setInsuranceTypeCode(RAMobileContractHelper.getInsuranceTypeCodeForBudgetProtection(i));
						customerProdChngList.add(insPDTO);
					}
				}
			}
		}
	}

	/**
	 * Looks up one insurance price keyed by customer, product, size definition, finishing method
	 * and route date.
	 */
	private void addImageCareInsurancePrice(final java.sql.Date minRouteDate, final ProductListPerCustomer plpc,
			final List<CustomerProdInsPDTO> customerProdChngList) throws ServerArchipelException {

		final GenericPrice price = pdPrices.findInsurancePrice(plpc.getCustomer().getID(), plpc.getProduct().getID(),
				plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), minRouteDate,
				hasImageCareModule());

		if (price != null) {
			final CustomerProdInsPDTO insPDTO = new CustomerProdInsPDTO();
			insPDTO.setId(plpc.getID());
			insPDTO.setPrice(price.getPrice());
			insPDTO.setInsuranceTypeCode(RAMobileContractHelper.getInsuranceTypeCode(plpc, false));
			// The entry is added only when a price was found and the type code is not empty.
			if (!"".equals(insPDTO.getInsuranceTypeCode())) {
				customerProdChngList.add(insPDTO);
			}
		}
	}

	/**
	 * Uses the customer-wide price valid at the route date, so all product lines of one customer
	 * get the same price; unlike the image care path, the type code is not checked.
	 */
	private void addCustomerInsurancePrice(final java.sql.Date minRouteDate, final ProductListPerCustomer plpc,
			final List<CustomerProdInsPDTO> customerProdChngList) throws ServerArchipelException {

		final CustomerInsurancePrice customerInsurancePrice = (CustomerInsurancePrice) pdCustomerInsurancePrice
				.getActualPrice(plpc.getCustomerID(), minRouteDate);

		if (customerInsurancePrice != null) {
			final CustomerProdInsPDTO insPDTO = new CustomerProdInsPDTO();
			insPDTO.setId(plpc.getID());
			insPDTO.setPrice(customerInsurancePrice.getPrice());
			insPDTO.setInsuranceTypeCode(RAMobileContractHelper.getInsuranceTypeCode(plpc, false));
			customerProdChngList.add(insPDTO);
		}
	}

	/**
	 * Turns each transaction sent by the device into a RouteTransaction and stores it. Each
	 * transaction has its own try block, so a failing one is logged and the rest are still
	 * processed.
	 */
	public void processAllContractTrans(final List<TransactionDTO> allContractTrans) throws Exception {
		if (allContractTrans == null || allContractTrans.isEmpty()) {
			writeMessage("No Contract Transactions found to import!", 1);
			return;
		}

		writeMessage("Start Processing Contract Transactions", 2);

		for (final TransactionDTO contractTrans : allContractTrans) {
			try {
				// creating the transaction object
				final RouteTransaction rt = new RouteTransaction();
				// One timestamp serves as import time and auto-approval time, so both match on the
				// stored record.
				final LocalDateTime nowTS = LocalDateTime.now();

				// Only codes 500, 501, 504, 505, 506 and 507 set a type here; any other code sets
				// none.
				if (contractTrans.getType().intValue() == 500) {
					rt.setRouteTransactionType(new RouteTransactionType(500L));
				} else if (contractTrans.getType().intValue() == 501) {
					rt.setRouteTransactionType(new RouteTransactionType(501L));
				} else if (contractTrans.getType().intValue() == 504) {
					rt.setRouteTransactionType(new RouteTransactionType(504L));
				} else if (contractTrans.getType().intValue() == 505) {
					rt.setRouteTransactionType(new RouteTransactionType(505L));
				} else if (contractTrans.getType().intValue() == 506) {
					rt.setRouteTransactionType(new RouteTransactionType(506L));
				} else if (contractTrans.getType().intValue() == 507) {
					rt.setRouteTransactionType(new RouteTransactionType(507L));
				}

				// replace the transaction type with the one in database
				pdRouteTransactionType.load(rt.getRouteTransactionType());

				// set route transaction data
				rt.setRouteControl(new RouteControl(contractTrans.getRouteID().longValue()));
				// The mobile device comes from the inherited instance state, not from the
				// transaction.
				rt.setMobileDevice(mobileDevice);
				// Stop and customer are optional; a customer ID of 0 or below is treated as
				// absent.
				if (contractTrans.getStopID() != null) {
					rt.setStop(new Stop(contractTrans.getStopID().longValue()));
				}
				if (contractTrans.getCustomerID() != null && contractTrans.getCustomerID() > 0) {
					rt.setCustomerLink(new CustomerLink(contractTrans.getCustomerID().longValue()));
				}
				rt.setCreationSystemUserID(contractTrans.getCreationSystemUserID());
				// The device timestamp is a long whose conversion depends on the RA app version.
				rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(
						contractTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
				rt.setImportedTimestamp(nowTS);

				// Keeps the device's own transaction ID on the stored record.
				rt.setDeviceTransaction_ID(contractTrans.getTransactionDtoID());

				// A date value of 0 or less is treated as absent and leaves DateValue1 unset.
				if (contractTrans.getLongDate1() != null && contractTrans.getLongDate1() > 0L) {
					rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(contractTrans.getLongDate1(),
							MobileAppCode.RA, getRAVersion()));
				}
				if (contractTrans.getLong1() != null) {
					rt.setNumberValue1(contractTrans.getLong1());
				}
				if (contractTrans.getLong2() != null) {
					rt.setNumberValue2(contractTrans.getLong2());
				}

				// NumberValue3 is stored as an absolute value
				if (contractTrans.getLong3() != null) {
					// Example: a device value of -3 is stored as 3; 3 stays 3.
					rt.setNumberValue3(contractTrans.getLong3() < 0 ? contractTrans.getLong3() * -1
							: contractTrans.getLong3());
				}
				if (contractTrans.getLong4() != null) {
					rt.setNumberValue4(contractTrans.getLong4());
				}
				if (contractTrans.getLong5() != null) {
					rt.setNumberValue5(contractTrans.getLong5());
				}
				if (contractTrans.getLong6() != null) {
					rt.setNumberValue6(contractTrans.getLong6());
				}
				if (contractTrans.getLong7() != null) {
					// NumberValue7 is also stored as an absolute value, like NumberValue3.
					rt.setNumberValue7(contractTrans.getLong7() < 0 ? contractTrans.getLong7() * -1
							: contractTrans.getLong7());
				}
				if (contractTrans.getLong8() != null) {
					rt.setNumberValue8(contractTrans.getLong8());
				}
				if (contractTrans.getLong9() != null) {
					rt.setNumberValue9(contractTrans.getLong9());
				}
				if (contractTrans.getLong10() != null) {
					rt.setNumberValue10(contractTrans.getLong10());
				}
				if (contractTrans.getLong11() != null) {
					rt.setNumberValue11(contractTrans.getLong11());
				}
				if (contractTrans.getLong12() != null) {
					rt.setNumberValue12(contractTrans.getLong12());
				}
				if (contractTrans.getLong13() != null) {
					rt.setNumberValue13(contractTrans.getLong13());
				}
				if (contractTrans.getLong14() != null) {
					rt.setNumberValue14(contractTrans.getLong14());
				}
				if (contractTrans.getLong15() != null) {
					rt.setNumberValue15(contractTrans.getLong15());
				}
				if (contractTrans.getLong16() != null) {
					rt.setNumberValue16(contractTrans.getLong16());
				}

				// Doubles and strings are copied only when present, so null fields keep their
				// defaults; strings 1 to 5 and 7 are copied.
				if (contractTrans.getDouble1() != null) {
					rt.setDoubleValue1(contractTrans.getDouble1());
				}
				if (contractTrans.getDouble2() != null) {
					rt.setDoubleValue2(contractTrans.getDouble2());
				}
				if (contractTrans.getDouble3() != null) {
					rt.setDoubleValue3(contractTrans.getDouble3());
				}
				if (contractTrans.getDouble4() != null) {
					rt.setDoubleValue4(contractTrans.getDouble4());
				}
				if (contractTrans.getDouble5() != null) {
					rt.setDoubleValue5(contractTrans.getDouble5());
				}
				if (contractTrans.getDouble6() != null) {
					rt.setDoubleValue6(contractTrans.getDouble6());
				}
				if (contractTrans.getDouble7() != null) {
					rt.setDoubleValue7(contractTrans.getDouble7());
				}
				if (contractTrans.getDouble8() != null) {
					rt.setDoubleValue8(contractTrans.getDouble8());
				}
				if (contractTrans.getDouble9() != null) {
					rt.setDoubleValue9(contractTrans.getDouble9());
				}
				if (contractTrans.getDouble10() != null) {
					rt.setDoubleValue10(contractTrans.getDouble10());
				}
				if (contractTrans.getDouble11() != null) {
					rt.setDoubleValue11(contractTrans.getDouble11());
				}
				if (contractTrans.getDouble12() != null) {
					rt.setDoubleValue12(contractTrans.getDouble12());
				}
				if (contractTrans.getDouble13() != null) {
					rt.setDoubleValue13(contractTrans.getDouble13());
				}
				if (contractTrans.getDouble14() != null) {
					rt.setDoubleValue14(contractTrans.getDouble14());
				}
				if (contractTrans.getDouble15() != null) {
					rt.setDoubleValue15(contractTrans.getDouble15());
				}
				if (contractTrans.getDouble16() != null) {
					rt.setDoubleValue16(contractTrans.getDouble16());
				}
				if (contractTrans.getDouble17() != null) {
					rt.setDoubleValue17(contractTrans.getDouble17());
				}
				if (contractTrans.getDouble18() != null) {
					rt.setDoubleValue18(contractTrans.getDouble18());
				}

				if (contractTrans.getString1() != null) {
					rt.setStringValue1(contractTrans.getString1());
				}
				if (contractTrans.getString2() != null) {
					rt.setStringValue2(contractTrans.getString2());
				}
				if (contractTrans.getString3() != null) {
					rt.setStringValue3(contractTrans.getString3());
				}
				if (contractTrans.getString4() != null) {
					rt.setStringValue4(contractTrans.getString4());
				}
				if (contractTrans.getString5() != null) {
					rt.setStringValue5(contractTrans.getString5());
				}
				if (contractTrans.getString7() != null) {
					rt.setStringValue7(contractTrans.getString7());
				}

				// Types that need manual approval are stored pending (status 0); all others are
				// approved at once with the import time and the current system user.
				if (rt.getRouteTransactionType().isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				} else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
				}

				// UNIQUE SERVICE ITEM
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE)) {
					// The product line is set only so that the installed-item check can evaluate
					// this transaction; it is cleared again before the record is stored.
					rt.setPlpc(pdRouteTransactionForWebX.getPlpcForContractAdjustmentTrx(rt));

					// An installed unique item service approves the transaction even when its type
					// needs manual approval.
					if (pdRouteTransactionForWebX.existsUniqueItemServiceInstalled(rt)) {
						rt.setApprovalStatus(1);
						rt.setApprovalTimestamp(nowTS);
						rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
					}

					rt.setPlpc(null); // only used temporarily to evaluate if it has to be approved
					// automatically
				}
				// EO UNIQUE SERVICE

				rt.setSystemUserID(contractTrans.getCreationSystemUserID());
				// Exceptions from here, or from any step above, are logged by the catch and end
				// work only on this transaction.
				pdRouteTransaction.create(rt);
			} catch (final Exception ex) {
				writeError("Error occurred while processing Contract Transactions", ex);
			}
		}

		writeMessage("End Processing Contract Transactions", 2);

	}

	/**
	 * Returns the price helper that the price lookups use, or null before init or the setter has
	 * run.
	 */
	public IPricesPDHelper getPdPrices() {
		return pdPrices;
	}

	/**
	 * Replaces the price helper; later lookups use whichever helper was set last, by this setter
	 * or by init.
	 */
	public void setPdPrices(final IPricesPDHelper pdPrices) {
		this.pdPrices = pdPrices;
	}
}
