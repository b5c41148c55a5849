package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.RepairType;
import obvatia.exceptions.ServerArchipelException;

/**
 * Finds, stores and lists the prices and discounts of customers' products and of general price lists, by price type (1 wash, 2 rent, 3 replacement, ...).
 */
public interface IPricesPDHelper
{
	public ArrayList<GenericPrice> findAllSalesPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException;
	public ArrayList<GenericPrice> findChangesPerWeekPrices(ProductListPerCustomer plpc, Date date, boolean onlyCurrent, boolean matchExactCustomerFrequency) throws ServerArchipelException;
	public GenericPrice findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean withPrice, boolean withDiscount, boolean onlyCustomerPrice, int washPriceType) throws ServerArchipelException;
	public GenericDiscount findDiscount(int priceType, PersistentObject parentPO, Date date) throws ServerArchipelException;
	public GenericDiscount findDiscount(int priceType, List<DiscountListPerCustomer> discountLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;
	public GenericPrice findFuturePrice(int priceType, List<PriceListPerCustomer> priceLists, ProductListPerCustomer plpc, Date date, boolean onlyCustomerPrice, Integer changesPerWeek) throws ServerArchipelException;
	public GenericPrice findPrice(int priceType, PersistentObject parentPO, Date date, boolean onlyCustomerPrice) throws ServerArchipelException;
	public GenericPrice findPriceForPriceLists(int priceType, List<PriceListPerCustomer> priceLists, ProductListPerCustomer plpc, Date date, boolean onlyCustomerPrice) throws ServerArchipelException;
	public GenericRepairPrice findRepairPrice(List<PriceListPerCustomer> priceLists, RepairType repairType, Customer customer, Date date) throws ServerArchipelException;
	public ArrayList<GenericPrice> findWashPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException;
	public <T extends PersistentObject> List<T> getAllActivePriceLists(Customer customer, int priceType, Date date, Class<T> priceListClass) throws ServerArchipelException;
	public boolean isSpecialPrice(ProductListPerCustomer plpc, Date date, double price, int priceType) throws ServerArchipelException;
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parentPO, List discounts) throws ServerArchipelException;
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices) throws ServerArchipelException;
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices, boolean contractPrices) throws ServerArchipelException;
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException;
	public void setPlantProcess(PlantProcess plantProcess) throws ServerArchipelException;
	public void setWashCOGPriceSeparate(boolean washCOGPriceSeparate) throws ServerArchipelException;
	public GenericWashPrice findWashPrice(int washPriceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, long plpcID) throws ServerArchipelException;
	public GenericPrice findChangesPerWeekFuturePrice(int rentType, int changesPerWeek, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, List<PriceListPerCustomer> priceLists, Date endDate) throws ServerArchipelException;
	public GenericRentPrice findChangesPerWeekPrice(int rentType, int changesPerWeek, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFit, boolean useSysSettingSetPricePerChange, boolean fromWeb) throws ServerArchipelException;
	public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare) throws ServerArchipelException;
	public GenericPrice findBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException;
}
