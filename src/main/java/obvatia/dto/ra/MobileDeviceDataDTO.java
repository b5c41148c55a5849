/*
 * Bundles every list and header value a route assistant device downloads into one bean, together
 * with an error code. Each setter stores its argument as given and each getter returns that same
 * object, so the DTO owns no copies and adds no checks. Only uniqueIdConfigList starts as an empty
 * ArrayList; every other list and String field stays null, and the long ids stay 0, until a setter
 * runs. Many lists are typed List<?>, so their element type isn't fixed by this class and callers
 * must cast what they read.
 */
package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * All data the route assistant downloads for its routes (lists of the other DTOs) and an error code.
 */
public class MobileDeviceDataDTO
{
	/**
	 * Null until set; nothing in this class ties its value to whether the lists below are filled.
	 */
	private String errorCode;
	/**
	 * Both ids are primitive longs that read 0 when never set, so they cannot be null.
	 */
	private long mobileDeviceID;
	private long systemUserID;
	/**
	 * Kept as a String, so no numeric comparison happens here.
	 */
	private String abssoluteVersion;
	/**
	 * The four plant fields are separate Strings with no combined form; any of them may be null.
	 */
	private String plantName;
	private String plantAddress;
	private String plantCity;
	private String plantState;
	/**
	 * Wildcard list: elements read as Object, and only null can be added through this reference.
	 */
	private List<?> configurationList;
	/**
	 * The one list initialised here, so a fresh instance returns an empty list for it rather than
	 * null; setUniqueIdConfigList can still replace it with null.
	 */
	private List<UniqueIdConfigurationDTO> uniqueIdConfigList = new ArrayList<>();
	/**
	 * Null until setRouteList is called; a caller that iterates without a null check throws
	 * NullPointerException on a fresh instance.
	 */
	private List<RouteDTO> routeList;
	private List<CustomerDTO> customersList;
	/**
	 * Typed list of ReasonCodeDTO, so its element type is checked at compile time, unlike the
	 * List<?> fields.
	 */
	private List<ReasonCodeDTO> reasonCodesList;
	private List<?> statementList;
	private List<?> openInvoiceList;
	/**
	 * containerTypeList and containerList are typed lists kept side by side; this class does not
	 * match a container to its type.
	 */
	private List<ContainerTypeDTO> containerTypeList;
	private List<ContainerDTO> containerList;
	/**
	 * The contact lists below are independent: nothing here links a ContactDTO to its resolutions,
	 * categories, causes or phrases.
	 */
	private List<ContactResolutionDTO> contactResolutionsList;
	private List<ContactCategoryDTO> contactCategoriesList;
	private List<ContactCauseDTO> contactCausesList;
	private List<ContactPhraseDTO> contactPhrasesList;
	private List<ContactPersonFunctionDTO> contactPersonFunctionsList;
	/**
	 * contactPersonList is List<?> while contactPersonFunctionsList above is typed, so their
	 * elements are read differently.
	 */
	private List<?> contactPersonList;
	private List<ContactDTO> contactList;
	/**
	 * Holds boxed Long ids, so reading an element into a long unboxes it and throws
	 * NullPointerException if that element is null.
	 */
	private List<Long> closedContactsIDsList;
	private List<DistributionPointDTO> distributionPointList;
	private List<DeliveryPointDTO> deliveryPointList;
	/**
	 * Wildcard list held apart from deliveryPointList; no index or id kept here matches an image
	 * to a point.
	 */
	private List<?> deliveryPointImageList;
	private List<?> transTypeReasonList;
	private List<?> departmentList;
	private List<?> finishingMethodList;
	private List<CustomerProductDTO> customerProductList;
	private List<?> emblemTemplateList;
	private List<?> consumpPointProdList;
	private List<?> wearerFunctionList;
	private List<?> lockerList;
	private List<?> standardInventoryList;
	/**
	 * wearersList is typed with WearerDTO while inactiveWearerList below is List<?>, so the two
	 * cannot be combined without a cast.
	 */
	private List<WearerDTO> wearersList;
	private List<?> inactiveWearerList;
	private List<?> garmentIDList;
	private List<?> flagList;
	private List<?> deliveryPickUpList;
	private List<ReliefDriverDTO> reliefDriversList;
	private List<?> statusList;
	private List<?> modificationGroupList;
	/**
	 * modificationGroupList and modificationList are separate wildcard lists, and this class holds
	 * no link between them.
	 */
	private List<?> modificationList;
	private List<?> gradeList;
	private List<?> firstDeliverySchemeList;
	/**
	 * Boxed Integer values; unboxing a null element throws NullPointerException.
	 */
	private List<Integer> deliveryFrequencyList;
	private List<?> uniqueItemServiceList;
	private List<?> uniqueItemServiceContentList;
	/**
	 * Wildcard list; nothing here fixes its elements to MAATHeaderDTO or MAATDetailDTO, so a
	 * reader must cast after an instanceof check.
	 */
	private List<?> maaTHeaderList;
	private List<?> maaTDetailList;
	/**
	 * Wildcard list with no fixed element type, like the template lists above.
	 */
	private List<?> matCarryUnitList;
	private List<?> matIDList;
	private List<?> orderPriorityList;
	/**
	 * truckStockList and activeTruckList are both wildcard lists with no link kept between them
	 * here.
	 */
	private List<?> truckStockList;
	private List<?> customerSmartBarcodeHistory;
	private List<?> activeTruckList;
	/**
	 * Each InvoiceLineTypeDTO carries an int lineType and a subjectToMin flag.
	 */
	private List<InvoiceLineTypeDTO> invoiceLineTypeList;
	private List<IntegrityDTO> integrityList;
	/**
	 * Each ProductDTO holds its own typeOfMerchandise, separate from the one in each
	 * RSContractProdDTO of rsContractProductList.
	 */
	private List<ProductDTO> productList;
	private List<?> sizeDefitionList;
	private List<?> productSizeList;
	/**
	 * rsContractList and rsContractProductList are flat lists; each RSContractProdDTO carries an
	 * rsContract_id long, and this class does no grouping by it.
	 */
	private List<RSContractsDTO> rsContractList;
	private List<RSContractProdDTO> rsContractProductList;
	/**
	 * Last of the wildcard lists; like the others it is null until its setter runs.
	 */
	private List<?> rsContractProdQMGLList;

	/**
	 * Returns null on an instance whose error code was never set.
	 */
	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public long getMobileDeviceID()
	{
		return mobileDeviceID;
	}

	/**
	 * Any long is accepted, including 0 and negatives; no check is made.
	 */
	public void setMobileDeviceID(long mobileDeviceID)
	{
		this.mobileDeviceID = mobileDeviceID;
	}

	public long getSystemUserID()
	{
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
	}

	/**
	 * Returns the version String as set, or null.
	 */
	public String getAbssoluteVersion()
	{
		return abssoluteVersion;
	}

	public void setAbssoluteVersion(String abssoluteVersion)
	{
		this.abssoluteVersion = abssoluteVersion;
	}

	public String getPlantName()
	{
		return plantName;
	}

	public void setPlantName(String plantName)
	{
		this.plantName = plantName;
	}

	public String getPlantAddress()
	{
		return plantAddress;
	}

	public void setPlantAddress(String plantAddress)
	{
		this.plantAddress = plantAddress;
	}

	public String getPlantCity()
	{
		return plantCity;
	}

	public void setPlantCity(String plantCity)
	{
		this.plantCity = plantCity;
	}

	public String getPlantState()
	{
		return plantState;
	}

	public void setPlantState(String plantState)
	{
		this.plantState = plantState;
	}

	public List<?> getConfigurationList()
	{
		return configurationList;
	}

	public void setConfigurationList(List<?> configurationList)
	{
		this.configurationList = configurationList;
	}

	/**
	 * Returns the live list, so adding to it changes this DTO; on a fresh instance that is the
	 * empty ArrayList made at construction.
	 */
	public List<UniqueIdConfigurationDTO> getUniqueIdConfigList()
	{
		return uniqueIdConfigList;
	}

	/**
	 * Replacing the list drops the default one; the getter then returns exactly the argument, null
	 * included.
	 */
	public void setUniqueIdConfigList(List<UniqueIdConfigurationDTO> uniqueIdConfigList)
	{
		this.uniqueIdConfigList = uniqueIdConfigList;
	}

	public List<RouteDTO> getRouteList()
	{
		return routeList;
	}

	/**
	 * Stores the caller's list itself, not a copy.
	 */
	public void setRouteList(List<RouteDTO> routeList)
	{
		this.routeList = routeList;
	}

	public List<CustomerDTO> getCustomersList()
	{
		return customersList;
	}

	public void setCustomersList(List<CustomerDTO> customersList)
	{
		this.customersList = customersList;
	}

	public List<ReasonCodeDTO> getReasonCodesList()
	{
		return reasonCodesList;
	}

	public void setReasonCodesList(List<ReasonCodeDTO> reasonCodesList)
	{
		this.reasonCodesList = reasonCodesList;
	}

	public List<?> getStatementList()
	{
		return statementList;
	}

	public void setStatementList(List<?> statementList)
	{
		this.statementList = statementList;
	}

	public List<?> getOpenInvoiceList()
	{
		return openInvoiceList;
	}

	public void setOpenInvoiceList(List<?> openInvoiceList)
	{
		this.openInvoiceList = openInvoiceList;
	}

	public List<ContainerTypeDTO> getContainerTypeList()
	{
		return containerTypeList;
	}

	public void setContainerTypeList(List<ContainerTypeDTO> containerTypeList)
	{
		this.containerTypeList = containerTypeList;
	}

	public List<ContainerDTO> getContainerList()
	{
		return containerList;
	}

	public void setContainerList(List<ContainerDTO> containerList)
	{
		this.containerList = containerList;
	}

	public List<ContactResolutionDTO> getContactResolutionsList()
	{
		return contactResolutionsList;
	}

	public void setContactResolutionsList(List<ContactResolutionDTO> contactResolutionsList)
	{
		this.contactResolutionsList = contactResolutionsList;
	}

	public List<ContactCategoryDTO> getContactCategoriesList()
	{
		return contactCategoriesList;
	}

	public void setContactCategoriesList(List<ContactCategoryDTO> contactCategoriesList)
	{
		this.contactCategoriesList = contactCategoriesList;
	}

	public List<ContactCauseDTO> getContactCausesList()
	{
		return contactCausesList;
	}

	public void setContactCausesList(List<ContactCauseDTO> contactCausesList)
	{
		this.contactCausesList = contactCausesList;
	}

	public List<ContactPhraseDTO> getContactPhrasesList()
	{
		return contactPhrasesList;
	}

	public void setContactPhrasesList(List<ContactPhraseDTO> contactPhrasesList)
	{
		this.contactPhrasesList = contactPhrasesList;
	}

	public List<ContactPersonFunctionDTO> getContactPersonFunctionsList()
	{
		return contactPersonFunctionsList;
	}

	public void setContactPersonFunctionsList(List<ContactPersonFunctionDTO> contactPersonFunctionsList)
	{
		this.contactPersonFunctionsList = contactPersonFunctionsList;
	}

	public List<?> getContactPersonList()
	{
		return contactPersonList;
	}

	public void setContactPersonList(List<?> contactPersonList)
	{
		this.contactPersonList = contactPersonList;
	}

	public List<ContactDTO> getContactList()
	{
		return contactList;
	}

	public void setContactList(List<ContactDTO> contactList)
	{
		this.contactList = contactList;
	}

	public List<Long> getClosedContactsIDsList()
	{
		return closedContactsIDsList;
	}

	public void setClosedContactsIDsList(List<Long> closedContactsIDsList)
	{
		this.closedContactsIDsList = closedContactsIDsList;
	}

	/**
	 * Returns null until setDistributionPointList has run.
	 */
	public List<DistributionPointDTO> getDistributionPointList()
	{
		return distributionPointList;
	}

	public void setDistributionPointList(List<DistributionPointDTO> distributionPointList)
	{
		this.distributionPointList = distributionPointList;
	}

	public List<DeliveryPointDTO> getDeliveryPointList()
	{
		return deliveryPointList;
	}

	public void setDeliveryPointList(List<DeliveryPointDTO> deliveryPointList)
	{
		this.deliveryPointList = deliveryPointList;
	}

	public List<?> getDeliveryPointImageList()
	{
		return deliveryPointImageList;
	}

	public void setDeliveryPointImageList(List<?> deliveryPointImageList)
	{
		this.deliveryPointImageList = deliveryPointImageList;
	}

	public List<?> getTransTypeReasonList()
	{
		return transTypeReasonList;
	}

	public void setTransTypeReasonList(List<?> transTypeReasonList)
	{
		this.transTypeReasonList = transTypeReasonList;
	}

	public List<?> getDepartmentList()
	{
		return departmentList;
	}

	public void setDepartmentList(List<?> departmentList)
	{
		this.departmentList = departmentList;
	}

	public List<?> getFinishingMethodList()
	{
		return finishingMethodList;
	}

	public void setFinishingMethodList(List<?> finishingMethodList)
	{
		this.finishingMethodList = finishingMethodList;
	}

	public List<CustomerProductDTO> getCustomerProductList()
	{
		return customerProductList;
	}

	public void setCustomerProductList(List<CustomerProductDTO> customerProductList)
	{
		this.customerProductList = customerProductList;
	}

	public List<?> getEmblemTemplateList()
	{
		return emblemTemplateList;
	}

	public void setEmblemTemplateList(List<?> emblemTemplateList)
	{
		this.emblemTemplateList = emblemTemplateList;
	}

	public List<?> getConsumpPointProdList()
	{
		return consumpPointProdList;
	}

	public void setConsumpPointProdList(List<?> consumpPointProdList)
	{
		this.consumpPointProdList = consumpPointProdList;
	}

	public List<?> getWearerFunctionList()
	{
		return wearerFunctionList;
	}

	public void setWearerFunctionList(List<?> wearerFunctionList)
	{
		this.wearerFunctionList = wearerFunctionList;
	}

	public List<?> getLockerList()
	{
		return lockerList;
	}

	public void setLockerList(List<?> lockerList)
	{
		this.lockerList = lockerList;
	}

	public List<?> getStandardInventoryList()
	{
		return standardInventoryList;
	}

	public void setStandardInventoryList(List<?> standardInventoryList)
	{
		this.standardInventoryList = standardInventoryList;
	}

	/**
	 * Returns the stored WearerDTO list or null; changes made to it are seen through this DTO.
	 */
	public List<WearerDTO> getWearersList()
	{
		return wearersList;
	}

	public void setWearersList(List<WearerDTO> wearersList)
	{
		this.wearersList = wearersList;
	}

	public List<?> getInactiveWearerList()
	{
		return inactiveWearerList;
	}

	public void setInactiveWearerList(List<?> inactiveWearerList)
	{
		this.inactiveWearerList = inactiveWearerList;
	}

	public List<?> getGarmentIDList()
	{
		return garmentIDList;
	}

	public void setGarmentIDList(List<?> garmentIDList)
	{
		this.garmentIDList = garmentIDList;
	}

	public List<?> getFlagList()
	{
		return flagList;
	}

	public void setFlagList(List<?> flagList)
	{
		this.flagList = flagList;
	}

	public List<?> getDeliveryPickUpList()
	{
		return deliveryPickUpList;
	}

	public void setDeliveryPickUpList(List<?> deliveryPickUpList)
	{
		this.deliveryPickUpList = deliveryPickUpList;
	}

	public List<ReliefDriverDTO> getReliefDriversList()
	{
		return reliefDriversList;
	}

	public void setReliefDriversList(List<ReliefDriverDTO> reliefDriversList)
	{
		this.reliefDriversList = reliefDriversList;
	}

	public List<?> getStatusList()
	{
		return statusList;
	}

	public void setStatusList(List<?> statusList)
	{
		this.statusList = statusList;
	}

	public List<?> getModificationGroupList()
	{
		return modificationGroupList;
	}

	public void setModificationGroupList(List<?> modificationGroupList)
	{
		this.modificationGroupList = modificationGroupList;
	}

	public List<?> getModificationList()
	{
		return modificationList;
	}

	public void setModificationList(List<?> modificationList)
	{
		this.modificationList = modificationList;
	}

	public List<?> getGradeList()
	{
		return gradeList;
	}

	public void setGradeList(List<?> gradeList)
	{
		this.gradeList = gradeList;
	}

	public List<?> getFirstDeliverySchemeList()
	{
		return firstDeliverySchemeList;
	}

	public void setFirstDeliverySchemeList(List<?> firstDeliverySchemeList)
	{
		this.firstDeliverySchemeList = firstDeliverySchemeList;
	}

	public List<Integer> getDeliveryFrequencyList()
	{
		return deliveryFrequencyList;
	}

	public void setDeliveryFrequencyList(List<Integer> deliveryFrequencyList)
	{
		this.deliveryFrequencyList = deliveryFrequencyList;
	}

	public List<?> getUniqueItemServiceList()
	{
		return uniqueItemServiceList;
	}

	public void setUniqueItemServiceList(List<?> uniqueItemServiceList)
	{
		this.uniqueItemServiceList = uniqueItemServiceList;
	}

	public List<?> getUniqueItemServiceContentList()
	{
		return uniqueItemServiceContentList;
	}

	public void setUniqueItemServiceContentList(List<?> uniqueItemServiceContentList)
	{
		this.uniqueItemServiceContentList = uniqueItemServiceContentList;
	}

	/**
	 * Returns List<?>, so assigning it to a List<MAATHeaderDTO> needs an unchecked cast.
	 */
	public List<?> getMaaTHeaderList()
	{
		return maaTHeaderList;
	}

	public void setMaaTHeaderList(List<?> maaTHeaderList)
	{
		this.maaTHeaderList = maaTHeaderList;
	}

	public List<?> getMaaTDetailList()
	{
		return maaTDetailList;
	}

	public void setMaaTDetailList(List<?> maaTDetailList)
	{
		this.maaTDetailList = maaTDetailList;
	}

	/**
	 * Returns the wildcard list; its entries are not declared as MatCarryUnitDTO here.
	 */
	public List<?> getMatCarryUnitList()
	{
		return matCarryUnitList;
	}

	public void setMatCarryUnitList(List<?> matCarryUnitList)
	{
		this.matCarryUnitList = matCarryUnitList;
	}

	public List<?> getMatIDList()
	{
		return matIDList;
	}

	public void setMatIDList(List<?> matIDList)
	{
		this.matIDList = matIDList;
	}

	public List<?> getOrderPriorityList()
	{
		return orderPriorityList;
	}

	public void setOrderPriorityList(List<?> orderPriorityList)
	{
		this.orderPriorityList = orderPriorityList;
	}

	public List<?> getTruckStockList()
	{
		return truckStockList;
	}

	public void setTruckStockList(List<?> truckStockList)
	{
		this.truckStockList = truckStockList;
	}

	public List<?> getCustomerSmartBarcodeHistory()
	{
		return customerSmartBarcodeHistory;
	}

	public void setCustomerSmartBarcodeHistory(List<?> customerSmartBarcodeHistory)
	{
		this.customerSmartBarcodeHistory = customerSmartBarcodeHistory;
	}

	public List<?> getActiveTruckList()
	{
		return activeTruckList;
	}

	public void setActiveTruckList(List<?> activeTruckList)
	{
		this.activeTruckList = activeTruckList;
	}

	public List<InvoiceLineTypeDTO> getInvoiceLineTypeList()
	{
		return invoiceLineTypeList;
	}

	public void setInvoiceLineTypeList(List<InvoiceLineTypeDTO> invoiceLineTypeList)
	{
		this.invoiceLineTypeList = invoiceLineTypeList;
	}

	/**
	 * Returns the stored IntegrityDTO list or null.
	 */
	public List<IntegrityDTO> getIntegrityList()
	{
		return integrityList;
	}

	public void setIntegrityList(List<IntegrityDTO> integrityList)
	{
		this.integrityList = integrityList;
	}

	/**
	 * Returns the stored ProductDTO list, or null when unset.
	 */
	public List<ProductDTO> getProductList()
	{
		return productList;
	}

	public void setProductList(List<ProductDTO> productList)
	{
		this.productList = productList;
	}

	public List<?> getSizeDefitionList()
	{
		return sizeDefitionList;
	}

	public void setSizeDefitionList(List<?> sizeDefitionList)
	{
		this.sizeDefitionList = sizeDefitionList;
	}

	public List<?> getProductSizeList()
	{
		return productSizeList;
	}

	public void setProductSizeList(List<?> productSizeList)
	{
		this.productSizeList = productSizeList;
	}

	public List<RSContractsDTO> getRsContractList()
	{
		return rsContractList;
	}

	/**
	 * Stores the argument itself; null is accepted.
	 */
	public void setRsContractList(List<RSContractsDTO> rsContractList)
	{
		this.rsContractList = rsContractList;
	}

	/**
	 * Returns the stored RSContractProdDTO list; each entry's own child lists may still be null.
	 */
	public List<RSContractProdDTO> getRsContractProductList()
	{
		return rsContractProductList;
	}

	public void setRsContractProductList(List<RSContractProdDTO> rsContractProductList)
	{
		this.rsContractProductList = rsContractProductList;
	}

	/**
	 * The getter of the final list returns null until setRsContractProdQMGLList has run.
	 */
	public List<?> getRsContractProdQMGLList()
	{
		return rsContractProdQMGLList;
	}

	/**
	 * Accepts a list of any element type; no check is made on what it holds.
	 */
	public void setRsContractProdQMGLList(List<?> rsContractProdQMGLList)
	{
		this.rsContractProdQMGLList = rsContractProdQMGLList;
	}
}
