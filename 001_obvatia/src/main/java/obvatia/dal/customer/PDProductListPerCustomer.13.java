package obvatia.dal.customer;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Loads and maps product list per customer records from the database.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements
	IPDProductListPerCustomer {

    /**
     * Maps one result row onto po starting at column idx and returns the index just past the last
     * column read. The reads must follow the exact column order of the query; inserting, removing
     * or reordering a read shifts every column after it. Flag columns count as true only for the
     * exact string "Y", so NULL or any other value gives false.
     */
    @Override
    public int readDataIntoObject(final ResultSet rs, final ProductListPerCustomer po, int idx, final boolean loadAll) throws SQLException {
	final ProductListPerCustomer productListPerCustomer = po;

	productListPerCustomer.setProduct(new Product(rs.getLong(idx++)));
	productListPerCustomer.setDateActive(rs.getDate(idx++));
	productListPerCustomer.setDateInactive(rs.getDate(idx++));
	productListPerCustomer.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
	// NULL reads as false here, because "Y".equals(null) is false.
	productListPerCustomer.setCodeUniquely("Y".equals(rs.getString(idx++)));
	// getDouble, getInt and getFloat return 0 for SQL NULL, so these plain numeric fields cannot
	// tell NULL from zero.
	productListPerCustomer.setSoilWeight(rs.getDouble(idx++));
	productListPerCustomer.setCustomerID(rs.getLong(idx++));
	productListPerCustomer.setOnSiteInventoryCount("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
	productListPerCustomer.setSystemUserID(rs.getLong(idx++));
	productListPerCustomer.setRentPriceFrequency("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setChangesPerWeek("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setPercentageAfterDepreciation(rs.getFloat(idx++));
	productListPerCustomer.setTimestamp(rs.getTimestamp(idx++));
	productListPerCustomer.setBillingMethod(rs.getInt(idx++));
	productListPerCustomer.setSoilCountMethod(rs.getInt(idx++));
	productListPerCustomer.setSrcMethod(rs.getInt(idx++));
	productListPerCustomer.setCleanCount("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setSrcPercentageSoilCount(rs.getFloat(idx++));
	productListPerCustomer.setSrcPercentageInventory(rs.getFloat(idx++));
	productListPerCustomer.setSrcPercentageBilledQty(rs.getFloat(idx++));

	final long idContractPurchaseOrder = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setContractPurchaseOrder(null);
	} else {
	    productListPerCustomer.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPurchaseOrder));
	}

	final long idContractPurchaseOrderLine = rs.getLong(idx++);
	// getLong returns 0 for SQL NULL, so only wasNull() tells a missing purchase order line from
	// id 0; a NULL column leaves the reference null rather than pointing at a record with id 0.
	if (rs.wasNull()) {
	    productListPerCustomer.setContractPurchaseOrderLine(null);
	} else {
	    productListPerCustomer.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPurchaseOrderLine));
	}

	productListPerCustomer.setSrcQuantity(rs.getInt(idx++));
	productListPerCustomer.setSrcFrequency(rs.getInt(idx++));
	productListPerCustomer.setChargeOverUse("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setChargeStockRoomInventory("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setMinimumTurnAround(rs.getDouble(idx++));
	productListPerCustomer.setMinimumQuantity(rs.getInt(idx++));
	productListPerCustomer.setQtyFreeOfCharge(rs.getInt(idx++));

	productListPerCustomer.setCustomCode(rs.getString(idx++));
	productListPerCustomer.setCustomDescription(rs.getString(idx++));
	productListPerCustomer.setCustomBundleSize(rs.getInt(idx++));

	// One id variable is reused for several nullable foreign keys. Each read must be followed at
	// once by its own wasNull() check, because wasNull() reports only on the last column read.
	long id = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setGainedFrom(null);
	} else {
	    productListPerCustomer.setGainedFrom(new Competitor(id));
	}

	id = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setGainReason(null);
	} else {
	    productListPerCustomer.setGainReason(new GainLostReason(id));
	}

	id = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setLostReason(null);
	} else {
	    productListPerCustomer.setLostReason(new GainLostReason(id));
	}

	id = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setLostTo(null);
	} else {
	    productListPerCustomer.setLostTo(new Competitor(id));
	}

	id = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setResidualValueScheme(null);
	} else {
	    productListPerCustomer.setResidualValueScheme(new ResidualValueScheme(id));
	}

	productListPerCustomer.setDelayedEvenExchange(rs.getInt(idx++));
	productListPerCustomer.setInventoryBillingType(rs.getInt(idx++));
	productListPerCustomer.setMinFrequency(rs.getInt(idx++));
	productListPerCustomer.setDeliverReplaceQty("Y".equals(rs.getString(idx++)));

	final long emblemTemplateID = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setEmblemTemplate(null);
	} else {
	    productListPerCustomer.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
	}

	final long washingProcessID = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setWashProcess(null);
	} else {
	    productListPerCustomer.setWashProcess(new WashingProcess(washingProcessID));
	}

	productListPerCustomer.setAutomaticSales("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setCustomerRelated("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setAutoReplAfterLifeTime("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setChargeRentInactiveSeason("Y".equals(rs.getString(idx++)));

	final long seasonTypeID = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setSeasonType(null);
	} else {
	    productListPerCustomer.setSeasonType(new SeasonType(seasonTypeID));
	}

	productListPerCustomer.setChargeWashesPack(rs.getInt(idx++));
	productListPerCustomer.setRaggedItemAction(rs.getInt(idx++));

	id = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setRentBusinessUnit(null);
	} else {
	    productListPerCustomer.setRentBusinessUnit(new BusinessUnit(id));
	}

	productListPerCustomer.setConfirmProductOnPda(rs.getInt(idx++));
	productListPerCustomer.setCommissionPayable("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setCommissionEndDate(rs.getDate(idx++));
	productListPerCustomer.setAutoSoil(rs.getInt(idx++));
	productListPerCustomer.setAutoSoilPercentage(rs.getDouble(idx++));
	productListPerCustomer.setChargeLossForPool("Y".equals(rs.getString(idx++)));

	id = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setDefaultSupplier(null);
	} else {
	    productListPerCustomer.setDefaultSupplier(new Supplier(id));
	}

	final long idGrade = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setDefaultQualityGrade(null);
	} else {
	    productListPerCustomer.setDefaultQualityGrade(new QualityGrade(idGrade, false));
	}

	final long idcodeLabelLayout = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setCodeLabelLayout(null);
	} else {
	    productListPerCustomer.setCodeLabelLayout(new LabelLayout(idcodeLabelLayout));
	}

	final long idnameLabelLayout = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setNameLabelLayout(null);
	} else {
	    productListPerCustomer.setNameLabelLayout(new LabelLayout(idnameLabelLayout));
	}

	productListPerCustomer.setFreeCleanChange("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setResetRvUponReissue(rs.getInt(idx++));
	productListPerCustomer.setEndRentDateMethod(rs.getInt(idx++));
	productListPerCustomer.setSeasonalRent(rs.getInt(idx++));
	productListPerCustomer.setShowFOCRentOnInvoice("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setAllowPreWash(rs.getInt(idx++));
	productListPerCustomer.setGdImportRelevant("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setTotalInCirculation(rs.getInt(idx++));
	productListPerCustomer.setTotalInCirculationCharged(rs.getInt(idx++));
	productListPerCustomer.setClientFilterStandardProductFm(rs.getInt(idx++));
	productListPerCustomer.setSrcPercentageDeliveredQty(rs.getFloat(idx++));
	productListPerCustomer.setBM1RentCPWMax(rs.getInt(idx++));
	productListPerCustomer.setSuppressOnPackingReports(rs.getInt(idx++));

	// The column is always present in the select list, so when loadAll is false the index is still
	// advanced past it; skipping the increment would shift every later column by one and misassign
	// all following fields.
	if (loadAll) {
	    productListPerCustomer.setInventoryInCirc(rs.getInt(idx++));
	} else {
	    idx++;
	}

	productListPerCustomer.setSpecificPutUpType(rs.getInt(idx++));

	productListPerCustomer.setQuantityReturned(rs.getInt(idx++));

	productListPerCustomer.setStraightEvenExchange("Y".equals(rs.getString(idx++)));

	// A NULL EAN is stored as -999 instead of 0, so code reading the EAN must treat -999 as "no
	// value", not as a number.
	final long eanNumber = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setEANNumber(-999);
	} else {
	    productListPerCustomer.setEANNumber(eanNumber);
	}

	final long finishingMethodID = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setFinishingCode(null);
	} else {
	    productListPerCustomer.setFinishingCode(new FinishingCode(finishingMethodID));
	}

	productListPerCustomer.setFreeQtyFrequency(rs.getInt(idx++));

	final long employeeID = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setSalesPerson(null);
	} else {
	    productListPerCustomer.setSalesPerson(new Employee(employeeID));
	}

	productListPerCustomer.setChargeWashesOnlyForCOG(rs.getInt(idx++));

	productListPerCustomer.setReturnStockAllowed("Y".equals(rs.getString(idx++)));

	productListPerCustomer.setMaxWashes(rs.getInt(idx++));

	productListPerCustomer.setNumberWashesSpecialTreatment(rs.getInt(idx++));

	productListPerCustomer.setDepositStockAllowed("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setDepositStockLocation(rs.getString(idx++));
	productListPerCustomer.setDepositStockChargePercentage(rs.getDouble(idx++));
	productListPerCustomer.setBudgetRelevant("Y".equals(rs.getString(idx++)));

	final long deliverySchemeID = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setDeeDeliveryScheme(null);
	} else {
	    productListPerCustomer.setDeeDeliveryScheme(new DeliveryScheme(deliverySchemeID));
	}

	productListPerCustomer.setAllowToReplace("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setRemark(rs.getString(idx++));

	productListPerCustomer.setWearerGarmentsBudgetValue(rs.getInt(idx++));

	productListPerCustomer.setLocation(rs.getString(idx++));

	productListPerCustomer.setChargeResValueNewOnly("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setUniqueLocation("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setAutoReplacementDifference("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setPriceUsage(rs.getInt(idx++));
	productListPerCustomer.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setInvWashBasedOnSoil("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setSrcChargeRent(rs.getInt(idx++));

	// The int is boxed only when the column is not NULL, so a NULL fill percentage stays null
	// instead of becoming 0.
	final int specificFillPercentage = rs.getInt(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setSpecificFillPercentage(null);
	} else {
	    productListPerCustomer.setSpecificFillPercentage(specificFillPercentage);
	}

	productListPerCustomer.setImageCare(rs.getInt(idx++));

	// This id is read with getInt although most ids here use getLong; larger values in this column
	// would not fit.
	final int treatmentCheckSchemeI = rs.getInt(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setTreatmentCheckScheme(null);
	} else {
	    productListPerCustomer.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeI));
	}

	final int labelLayoutID = rs.getInt(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setDeliveryLabelLayout(null);
	} else {
	    productListPerCustomer.setDeliveryLabelLayout(new LabelLayout(labelLayoutID));
	}

	final long salesEmployee2 = rs.getLong(idx++);
	if (rs.wasNull()) {
	    productListPerCustomer.setSalesEmployee2(null);
	} else {
	    productListPerCustomer.setSalesEmployee2(new Employee(salesEmployee2));
	}

	productListPerCustomer.setAllowReturnToStock(rs.getInt(idx++));

	productListPerCustomer.setChargeExcess(rs.getInt(idx++));

	productListPerCustomer.setNotChargeOutstandingLoans("Y".equals(rs.getString(idx++)));

	productListPerCustomer.setMinResidualValueAmount("Y".equals(rs.getString(idx++)));

	productListPerCustomer.setChargeRentNotReturned(rs.getInt(idx++));

	productListPerCustomer.setBm1FixedWearers("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setSterilisationRequired("Y".equals(rs.getString(idx++)));

	id = rs.getLong(idx++);

	if (rs.wasNull()) {
	    productListPerCustomer.setTreatmentPerSubcontractor(null);
	} else {
	    productListPerCustomer.setTreatmentPerSubcontractor(new TreatmentsPerSubcontractor(id));

	    // The treatment per subcontractor is loaded at once while the row is being mapped. A
	    // failure there is only logged, so the record still loads with a reference carrying just
	    // its id.
	    try {
		genericLoad(productListPerCustomer.getTreatmentPerSubcontractor());
	    } catch (final ServerArchipelException e) {
		ExceptionHandlerServer.handleWithLogOnly(e, "");
	    }
	}

	productListPerCustomer.setMaxNumberOfRepairs(rs.getInt(idx++));

	productListPerCustomer.setPrintRemarkOnInvoice("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setUseChippingRateDEE(rs.getInt(idx++));
	productListPerCustomer.setUseChippingRateExchangeCart(rs.getInt(idx++));
	productListPerCustomer.setChargeRentOnStock("Y".equals(rs.getString(idx++)));
	productListPerCustomer.setRentOnStockChargePercentage(rs.getDouble(idx++));

	// Columns from here on are read only when loadAll is true. With loadAll false the returned
	// index stops here, so a caller reading further columns must use the same flag the query was
	// built for.
	if (loadAll) {
	    // NULL minimum and maximum delivery quantities both become 0, so a stored 0 and a missing
	    // value cannot be told apart after loading.
	    int res = rs.getInt(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setMinQtyToDeliver(0);
	    } else {
		productListPerCustomer.setMinQtyToDeliver(res);
	    }
	    res = rs.getInt(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setMaxQtyToDeliver(0);
	    } else {
		productListPerCustomer.setMaxQtyToDeliver(res);
	    }

	    // Only the integer 1 means ordering via the web; any other value, including NULL read as
	    // 0, means false.
	    productListPerCustomer.setOrderViaWeb((rs.getInt(idx++) == 1 ? true : false));
	    final long idStock = rs.getLong(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setDefaultStockroom(null);
	    } else {
		productListPerCustomer.setDefaultStockroom(new StockRoom(idStock));
	    }
	    // This flag is matched without regard to case, unlike the Y/N flags above, which accept
	    // only an upper-case "Y".
	    productListPerCustomer.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(idx++)) ? true : false);

	    final long idCustomerCostSpecification = rs.getLong(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setCustomerCostSpecification(null);
	    } else {
		productListPerCustomer.setCustomerCostSpecification(new CustomerCostSpecification(idCustomerCostSpecification));
	    }
	    productListPerCustomer.setChargeServiceCosts(rs.getInt(idx++));
	    productListPerCustomer.setChargeServiceCostsFor(rs.getInt(idx++));
	    productListPerCustomer.setShortCountCode(rs.getString(idx++));
	    final long nanNumber = rs.getLong(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setNANNumber(-999);
	    } else {
		productListPerCustomer.setNANNumber(nanNumber);
	    }

	    final long weighingCategoryID = rs.getLong(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setSpecificWeighingCategory(null);
	    } else {
		productListPerCustomer.setSpecificWeighingCategory(new WeighingCategory(weighingCategoryID));
	    }

	    productListPerCustomer.setCostPriceInclWashSalesPrice(rs.getInt(idx++));
	    productListPerCustomer.setCostPriceInclRentPrice(rs.getInt(idx++));
	    productListPerCustomer.setCostPriceInclWeightPrice(rs.getInt(idx++));
	    productListPerCustomer.setCostPriceInclCostReportPrice(rs.getInt(idx++));
	    // NULL internal calculation percentages are stored as -999 so they can be told apart from
	    // a real 0 percent.
	    double intCalc = rs.getDouble(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setInternalCalcPercentageLog(-999);
	    } else {
		productListPerCustomer.setInternalCalcPercentageLog(intCalc);
	    }
	    intCalc = rs.getDouble(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setInternalCalcPercentageCog(-999);
	    } else {
		productListPerCustomer.setInternalCalcPercentageCog(intCalc);
	    }

	    productListPerCustomer.setDeeDeliveryFrequency(rs.getInt(idx++));

	    productListPerCustomer.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(idx++));

	    productListPerCustomer.setAllowModificationsForSales(
		    ("Y".equalsIgnoreCase(rs.getString(idx++)) ? true : false));

	    productListPerCustomer.setAllowModificationsForRent(
		    ("Y".equalsIgnoreCase(rs.getString(idx++)) ? true : false));

	    productListPerCustomer.setBudgetUsage(rs.getInt(idx++));

	    final long customerBudgetDefinitionID = rs.getLong(idx++);

	    if (rs.wasNull()) {
		productListPerCustomer.setCustomerBudegetDef(null);
	    } else {
		productListPerCustomer.setCustomerBudegetDef(new CustomerBudgetDefinition(customerBudgetDefinitionID));
	    }

	    // Unlike the budget definition above, NULL here does not call the setter, so the object
	    // keeps whatever rent budget definition it already held.
	    final long customerBudgetDefinitionID2 = rs.getLong(idx++);
	    if (!rs.wasNull()) {
		productListPerCustomer.setRentCustBudgetDefinition(new CustomerBudgetDefinition(customerBudgetDefinitionID2));
	    }

	    final long custBudgetSalesID = rs.getLong(idx++);
	    if (!rs.wasNull()) {
		productListPerCustomer.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(custBudgetSalesID));
	    }

	    productListPerCustomer.setAllowSales(rs.getInt(idx++));
	    final int noOfWashesNoCheckPoint = rs.getInt(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setNoOfWashesNoCheckPoint(null);
	    } else {
		productListPerCustomer.setNoOfWashesNoCheckPoint(noOfWashesNoCheckPoint);
	    }

	    productListPerCustomer.setChargeLossUniquePoolDays(rs.getInt(idx++));

	    productListPerCustomer.setSelfPayment(rs.getInt(idx++));

	    final long depreciationLossScheme = rs.getLong(idx++);
	    if (rs.wasNull()) {
		productListPerCustomer.setDepreciationLossScheme(null);
	    } else {
		productListPerCustomer.setDepreciationLossScheme(new ResidualValueScheme(depreciationLossScheme));
	    }
	}

	return idx;

    }

    /**
     * Loads only the product list record itself, without the extra information.
     */
    public void loadInfoForResValue(final PreparedStatement stmt, final ProductListPerCustomer obj, final boolean loadAll)
	    throws Exception {
	loadInfoPLPC(stmt, obj, loadAll);
    }

    @Override
    public void loadInfo(final PreparedStatement stmt, final ProductListPerCustomer obj)
	    throws Exception {
	// The default load always reads the full column set and then the extra information.
	loadInfoAll(stmt, obj, true);
    }

    /**
     * Reads the row and then loads the extra information; loadAll must match the select list the
     * statement was prepared with.
     */
    public void loadInfoAll(final PreparedStatement stmt, final ProductListPerCustomer plpc, final boolean loadAll)
	    throws Exception {

	loadInfoPLPC(stmt, plpc, loadAll);
	loadInfoExtra(plpc);

    }

    /**
     * The statement is expected to take the current date as its first parameter and the record id
     * as its second. Only the first row is read, and an empty result throws an SQLException
     * carrying the no-data-found code.
     */
    private void loadInfoPLPC(final PreparedStatement stmt, final ProductListPerCustomer obj, final boolean loadAll)
	    throws SQLException {

	ResultSet rs = null;

	try {
	    final ProductListPerCustomer productListPerCustomer = obj;

	    // The date is taken from the application server clock at call time, not from the database.
	    stmt.setDate(1, new Date(System.currentTimeMillis()));

	    stmt.setLong(2, productListPerCustomer.getID());

	    rs = stmt.executeQuery();

	    if (!rs.next()) {
		throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	    }

	    int idx = 1;

	    readDataIntoObject(rs, productListPerCustomer, idx, loadAll);
	} finally {
	    // The result set is closed even when mapping throws; the statement itself stays open and
	    // belongs to the caller.
	    DbUtils.close(rs);
	}

    }

}
