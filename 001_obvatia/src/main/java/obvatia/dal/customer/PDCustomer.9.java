package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.server.DatabaseSettingsCache;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Maps one row of a Customer select onto a Customer. Columns are read strictly by position, so the
 * select list must match this read order column for column, including the optional blocks.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	
	private DatabaseSettingsCache databaseSettingsCache;
    
	@Override
	public int readDataIntoObject(ResultSet rs, Customer po, int index, boolean loadAll) throws SQLException {
		Customer customer = po;

		customer.setNumber(rs.getLong(index++));
        customer.setName(rs.getString(index++));
        customer.setPhoneNo(rs.getString(index++));
        customer.setLegalName(rs.getString(index++));
        customer.setFaxNo(rs.getString(index++));
        customer.setEMail(rs.getString(index++));        
        customer.setDateActive(rs.getDate(index++));
        customer.setDateInactive(rs.getDate(index++));
        // Flag columns count as true only for an exact uppercase "Y". Null, "N" or a lowercase "y"
        // all read as false. The later reads that use equalsIgnoreCase also accept a lowercase
        // "y".
        customer.setActive("Y".equals(rs.getString(index++)));
        customer.setRemark(rs.getString(index++));
        customer.setSicCode(rs.getString(index++));
        customer.setSearchName(rs.getString(index++));
        customer.setLegacyCustomerNumber(rs.getString(index++));
        customer.setOccupancyFromStockCount("Y".equals(rs.getString(index++)));
        // getLong returns 0 for SQL NULL, so a missing debtor becomes a Debtor with id 0, not
        // null. The same applies to every reference built straight from getLong without a wasNull
        // check.
        customer.setDebtor(new Debtor(rs.getLong(index++)));

        customer.setDefaultBU( new BusinessUnit( rs.getLong(index++)));
        customer.setMasterAccount( new MasterAccount( rs.getLong(index++)));
        customer.setUseMasterAccount(rs.getInt(index++));
        customer.setMarketSegment( new MarketSegment( rs.getLong(index++)));
        customer.setSalesArea( new SalesArea( rs.getLong(index++)));
        // The currency is loaded eagerly here. A load failure is only logged, so the customer
        // still gets a Currency that carries the id but may be missing its other fields.
        Currency c = new Currency(rs.getLong(index++));
		try{			
			genericLoad(c);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Could not load currency, error is " + ex.getMessage());
		}
        customer.setCurrency(c);
        customer.setCountry( new Country( rs.getLong(index++)));

        customer.setLanguage( new Language( rs.getLong(index++)));
        customer.setVisitAddress( new Address( rs.getLong(index++)));
        customer.setMailAddress( new Address( rs.getLong(index++)));
        customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
        customer.setSoilCount("Y".equals(rs.getString(index++)));

        customer.setDeliveryNoteLayout( new FormLayout( rs.getLong(index++)));
        // The wasNull check must come straight after its getLong, because wasNull only reports on
        // the most recent read. This keeps a NULL column as a null reference rather than an object
        // with id 0.
        long consigID = rs.getLong(index++);
        if( rs.wasNull() ) customer.setConsignmentNoteLayout( null);
        else customer.setConsignmentNoteLayout( new FormLayout( consigID));
        customer.setConsignmentNoteLevel(rs.getInt(index++));
        customer.setInternetOrdering("Y".equals(rs.getString(index++)));
        customer.setImportOccupancyHHT("Y".equals(rs.getString(index++)));
        customer.setReturnLinen(rs.getInt(index++));
        customer.setReturnGarments(rs.getInt(index++));
        customer.setCodeGarmentsUniquely("Y".equals(rs.getString(index++)));
        customer.setDaysNoPrepCharge(rs.getShort(index++));
        customer.setChargeRepairs(rs.getInt(index++));
        customer.setGarmentRentSpecification(rs.getInt(index++));
        customer.setSwingSuitDelivery("Y".equals(rs.getString(index++)));
        customer.setUsesGarmentDispenser("Y".equals(rs.getString(index++)));
        customer.setLockerManagement("Y".equals(rs.getString(index++)));
        long id46 = rs.getLong(index++);
        if( rs.wasNull() ) customer.setFirstDaysGrade( null);
        else customer.setFirstDaysGrade( new QualityGrade( id46));
        customer.setDaysSpecialGrade(rs.getShort(index++));
        long id48 = rs.getLong(index++);
        if( rs.wasNull() ) customer.setFirstIssueGrade( null);
        else customer.setFirstIssueGrade( new QualityGrade( id48));
        long id49 = rs.getLong(index++);
        if( rs.wasNull() ) customer.setQualityGrade( null);
        else customer.setQualityGrade( new QualityGrade( id49));
        long id50 = rs.getLong(index++);
        if( rs.wasNull() ) customer.setServiceTeam(null);
        else customer.setServiceTeam( new ServiceTeam( id50));
        customer.setStandardQtyDefinition(rs.getInt(index++));
        customer.setCorrectShortages("Y".equals(rs.getString(index++)));
        customer.setCorrectOverDeliveries("Y".equals(rs.getString(index++)));
        customer.setInvoiceLayout(new FormLayout( rs.getLong(index++)));
        customer.setInvoiceCopies(rs.getInt(index++));
        customer.setMinimumInvoiceAmount(rs.getDouble(index++));
        customer.setTaxable("Y".equals(rs.getString(index++)));
        customer.setPaymentMethod(rs.getInt(index++));
        customer.setPaymentType(rs.getInt(index++));

        long idStates = rs.getLong(index++);
        if (rs.wasNull()) {
        	customer.setStates(null);
        } else {
        	customer.setStates(new States(idStates));
        }
        
        long idCountyTax = rs.getLong(index++);
        if (rs.wasNull()) {
        	customer.setCountyTaxAuthority(null);
        } else {
        	customer.setCountyTaxAuthority(new CityCounty(idCountyTax));
        }
        
        long idCityTax = rs.getLong(index++);
        if (rs.wasNull()) {
        	customer.setCityTaxAuthority(null);
        } else {
        	customer.setCityTaxAuthority(new CityCounty(idCityTax));
        }
        
        customer.setMarkingGarment(rs.getString(index++));
        customer.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
        
        long id63 = rs.getLong(index++);
        if( rs.wasNull() ) customer.setCodeLabelLayout( null);
        else customer.setCodeLabelLayout( new LabelLayout( id63));
        
        long id64 = rs.getLong(index++);
        if( rs.wasNull() ) customer.setNameLabelLayout( null);
        else customer.setNameLabelLayout( new LabelLayout( id64));
        
        customer.setAllowPrepChargePerTemplate("Y".equals(rs.getString(index++)));
        customer.setEmblemSpecification(rs.getInt(index++));
        customer.setAllowNegativeStockCount("Y".equals(rs.getString(index++)));
        customer.setOutScanSort(rs.getInt(index++));
        customer.setChargeWashFirstIssue("Y".equals(rs.getString(index++)));
        customer.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
        customer.setCustomerRelated(rs.getInt(index++));
        customer.setChargeResidualValue("Y".equals(rs.getString(index++)));
        customer.setRentPeriod(rs.getInt(index++));
        customer.setSplitInvoices(rs.getInt(index++));
        customer.setVatNumber(rs.getString(index++));


        long id77 = rs.getLong(index++);
        if( rs.wasNull() ) customer.setChain( null);
        else customer.setChain( new Chain( id77));

        customer.setSystemUserID(rs.getLong(index++));
        customer.setTimestamp(rs.getTimestamp(index++));
        customer.setGarmentInsurance(rs.getInt(index++));

        long id81 = rs.getLong(index++);
        if (rs.wasNull()) customer.setInvoiceAddress(null);
        else customer.setInvoiceAddress( new Address( id81));

        customer.setIlnNumber(rs.getLong(index++));
        customer.setUsesBundles("Y".equals(rs.getString(index++)));
        // The bundles flag as loaded is kept as the previous value, so a later change to it can be
        // detected against what the database held.
        customer.setPreviousUsesBundles(customer.isUsesBundles());
        customer.setExtraname1(rs.getString(index++));
        customer.setExtraname2(rs.getString(index++));
        customer.setScansOnDeliveryNote(rs.getInt(index++));
        customer.setAssociationType(rs.getInt(index++));

        customer.setDirectInvDeliveries("Y".equals(rs.getString(index++)));
        customer.setDirectInvCleanWeights("Y".equals(rs.getString(index++)));
        customer.setDirectInvSoilWeights("Y".equals(rs.getString(index++)));
        customer.setDirectInvMinimumAmount(rs.getDouble(index++));
        customer.setUseCoverPage("Y".equals(rs.getString(index++)));
        customer.setBulkDelivery("Y".equals(rs.getString(index++)));

        customer.setOwnedContainer(rs.getInt(index++));
        customer.setEdiMethod(rs.getInt(index++));
        customer.setDelnoteForBulkputupItems(rs.getInt(index++));
        customer.setInsurancePriceType(rs.getInt(index++));
        customer.setPasserByCustomer("Y".equals(rs.getString(index++)));

        long id100 = rs.getLong(index++);
        if(rs.wasNull())
            customer.setMISTurnoverSegment(null);
        else
            customer.setMISTurnoverSegment( new MISTurnoverSegment(id100));

        customer.setDepositStockAllowed("Y".equals(rs.getString(index++)));
        customer.setSeasonAutoflagAllowed("Y".equals(rs.getString(index++)));
        customer.setSignatureRequired("Y".equals(rs.getString(index++)));
        customer.setWeeklyMinInvAmount("Y".equals(rs.getString(index++)));
        customer.setOutscanconfirmwearerchng("Y".equals(rs.getString(index++)));
        customer.setFlatRatedTypeCharge("Y".equals(rs.getString(index++)));
        customer.setInscanBasedForecast("Y".equals(rs.getString(index++)));
        customer.setLoadingProgram(rs.getString(index++));
        customer.setDirectInvSalesNotes("Y".equals(rs.getString(index++)));
        customer.setDirectInvSalesNotesType(rs.getInt(index++));
        customer.setDeliveryNoteWithPrices("Y".equals(rs.getString(index++)));
        customer.setAutoLoadPacking("Y".equals(rs.getString(index++)));
        customer.setChargePreCharge("Y".equals(rs.getString(index++)));
        customer.setChargeRestockingFee("Y".equals(rs.getString(index++)));
        customer.setChargeStockCharge("Y".equals(rs.getString(index++)));
        long id101 = rs.getLong(index++);
        if (rs.wasNull()) {
        	customer.setPlantDepartment(null);
        } else {
        	customer.setPlantDepartment(new PlantDepartment(id101));
        }
        customer.setChargeLossCharge("Y".equals(rs.getString(index++)));
        long id102 = rs.getLong(index++);
        if (rs.wasNull()) {
        	customer.setNationalAccount(null);
        } else {
        	customer.setNationalAccount(new NationalAccount(id102));
        }
        customer.setAlternateSorting( "Y".equals( rs.getString(index++)));
        customer.setInheritMaPriceList( "Y".equals( rs.getString(index++)));
        customer.setRestrictOnMAProducts( "Y".equals( rs.getString(index++)));
        java.sql.Date lostDate = rs.getDate(index++);
        customer.setLostDate(rs.wasNull()?null:lostDate);
        customer.setContractWeeksLeft(rs.getLong(index++));
        customer.setLostRevenueAmount(rs.getDouble(index++));
        customer.setChargeRepairCog(rs.getInt(index++));
        customer.setCompletnessCheckContainer( "Y".equals( rs.getString(index++)));
        customer.setAllocationMethod(rs.getInt(index++));
        customer.setCOGAllowedOnlyPLPC( "Y".equals( rs.getString(index++)));
        customer.setStandardsBasedOn(rs.getInt(index++));
        // This must run after the master account and debtor ids are read. It compares against
        // getID(), which this method never sets, so the id has to be on the object already. Own
        // master account requires use-master-account mode 2 and the master account id equal to the
        // customer id.
        customer.setOwnMasterAccount(customer.getUseMasterAccount()==2 && customer.getID()==customer.getMasterAccount().getID());
        customer.setOwnDebtor(customer.getID()==customer.getDebtor().getID());

        customer.setCocNumber(rs.getString(index++));
        customer.setPnNumber(rs.getString(index++));

        // The id102 variable is reused for several unrelated optional references. Each one is
        // followed by its own wasNull check.
        id102 = rs.getLong(index++);
        if (rs.wasNull()) {
        	customer.setServiceEmployee(null);
        } else {
        	customer.setServiceEmployee(new Employee(id102));
        }

        id102 = rs.getLong(index++);
        if (rs.wasNull()) {
        	customer.setCommonCustomer(null);
        } else {
        	customer.setCommonCustomer(new Customer(id102));
        }

        customer.setBonusAgreement( "Y".equals( rs.getString(index++)));

        id102 = rs.getLong( index++);
        if (rs.wasNull())
            customer.setAcquisitionCode(null);
        else
            customer.setAcquisitionCode(new AcquisitionCode(id102));

        id102 = rs.getLong( index++);
        if (rs.wasNull())
            customer.setCustomerRanking( null);
        else
            customer.setCustomerRanking(new CustomerRanking( id102));

        customer.setTdcCode(rs.getLong(index++));
        customer.setSendInvoiceTo(rs.getInt(index++));

        customer.setWearerGarmentsBudget("Y".equals(rs.getString(index++)));
        customer.setExportDateFin(rs.getTimestamp(index++));
        customer.setAllowOtherContracts( "Y".equals(rs.getString(index++))); 
        customer.setAllowOtherPriceLists("Y".equals(rs.getString(index++)));
        customer.setMasterAccountRelation(rs.getInt(index++));
        customer.setCrmCustomerNumber(rs.getString(index++));
        customer.setPrintTaxOnAppendix("Y".equals(rs.getString(index++)));
        // Setting the internal BU to null when the column is NULL clears any value the object held
        // before.
        long id1 = rs.getLong(index++);
        if(!rs.wasNull())
            customer.setInternalBU( new BusinessUnit(id1));
        else
         customer.setInternalBU(null);

        // When the column is NULL the consignment contact person is left unchanged rather than set
        // to null, so a reused Customer keeps its old value. The delivery term, second language
        // and invoice currency behave the same way.
        long consignmentContactPersonID = rs.getLong(index++);
        if (!rs.wasNull()) {
        	customer.setConsignmentContactPerson(new ContactPerson(consignmentContactPersonID));
        }
        
        customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
        customer.setLinenOrderingMethod(rs.getInt(index++));
        customer.setChargeLossForPoolItems(rs.getInt(index++));
        
        // -999 marks a missing percentage
        double intCalc = rs.getDouble(index++);
        // A NULL percentage becomes -999 and not 0, so a real 0 percent stays distinguishable from
        // a missing one.
        if (rs.wasNull()) {
        	customer.setInternalCalcPercentageLog(-999d);
        }else{
        	customer.setInternalCalcPercentageLog(intCalc);
        }
        intCalc = rs.getDouble(index++);
        if (rs.wasNull()) {
        	customer.setInternalCalcPercentageCog(-999d);
        }else{
        	customer.setInternalCalcPercentageCog(intCalc);
        }
        customer.setPrintLoadOptimizerDocument(rs.getByte(index++));

        long deliveryTermID = rs.getLong(index++);
        if (!rs.wasNull()) {
        	customer.setDeliveryTerm(new DeliveryTerm(deliveryTermID));
        }
        customer.setInformPriceUpdate("Y".equals(rs.getString(index++))); 
        customer.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
        customer.setCleanReturnFreeOfCharge("Y".equals(rs.getString(index++))); 
        customer.setScrutinyExcludeCheckBags(rs.getInt(index++));
        customer.setScrutinyExcludeCheckDV(rs.getInt(index++));
        customer.setNotChargeOutstandingLoans("Y".equals(rs.getString(index++))); 
        customer.setInsuranceStartDate(rs.getDate(index++));
        customer.setInvWearerBreakdown(rs.getInt(index++));
        customer.setSalesOrderDisc(rs.getDouble(index++));
        customer.setcNTUsageReportToEmail("Y".equals(rs.getString(index++)));
        long contactPerson_id = rs.getLong(index++);
        // Here absence is detected by the id being above 0 rather than by wasNull. A NULL or 0 id
        // leaves the usage-report contact person untouched.
        if(contactPerson_id  > 0)
        {
        	ContactPerson contactperson = new ContactPerson(contactPerson_id);
        	customer.setcNTUsageReportContactPerson(contactperson);
        }
        // These four master account columns are present only when loadAll is true. Their update
        // also relies on getMasterAccount() being the MasterAccount created above, which is never
        // null. The select must include these columns exactly when loadAll is set.
        if (loadAll) {
        	customer.getMasterAccount().setAllowOtherContracts( "Y".equals(rs.getString(index++)));
        	customer.getMasterAccount().setAllowOtherPriceLists("Y".equals(rs.getString(index++)));
        	customer.getMasterAccount().setMasterAccountRelation(rs.getInt(index++));
        	customer.getMasterAccount().setAssociationType(rs.getInt(index++));
        }
        customer.setPriceConcernCode(rs.getString(index++));
        customer.setInvoiceCouplingCode(rs.getString(index++));
        customer.setSuppressPrintDelNote( "Y".equals( rs.getString(index++)));
        customer.setSuppressPrintDelNoteBatch("Y".equals( rs.getString(index++)));

        customer.setCustomerType(rs.getInt(index++));
        long orderingStockRoom_id = rs.getLong(index++);
        if (!rs.wasNull()) {
        	customer.setOrderingStockRoom(new StockRoom(orderingStockRoom_id));
        } else {
        	customer.setOrderingStockRoom(null);
        }

        //only for MAL
        if( CustomerCode.MAL.getCode().equalsIgnoreCase( databaseSettingsCache.getCompanyShortName())){
        	customer.setSoldToCustomer( rs.getString( index++));
        	customer.setBillToCustomer( rs.getString( index++));
        } else {
            //skip this dataitem
        	index++;
            index++;
        }


        customer.setMinInvoiceAmountToBeReached(rs.getDouble(index++));
        customer.setSplitInvoicesPerActivity("Y".equalsIgnoreCase( rs.getString(index++)));
        customer.setContractPeriod(rs.getInt(index++));
        customer.setProlongationPeriod(rs.getInt(index++));
        customer.setCancelAdvancePeriod(rs.getInt(index++));
        // This second loadAll block adds six columns: tax exempt code, contract usage, two sales
        // employees and variable services. A caller that passes false must omit exactly these
        // columns.
        if (loadAll) {
	        customer.setTaxExemptCode(rs.getString(index++));
	        customer.setContractUsage(rs.getInt(index++));
	
	        long id = rs.getLong(index++);
	        if( !rs.wasNull() ){
	            customer.setSalesEmployee1( new Employee( id));
	        }else{
	            customer.setSalesEmployee1( null);
	        }
	
	        id = rs.getLong(index++);
	        if( !rs.wasNull() ){
	            customer.setSalesEmployee2( new Employee( id));
	        }else{
	            customer.setSalesEmployee2( null);
	        }
	
	        customer.setVariableServices(rs.getInt(index++));
        }
        customer.setExportDelNoteInfo( "Y".equalsIgnoreCase( rs.getString(index++)));
        customer.setCsvFileSeparator( rs.getString(index++));
        customer.setChargeServiceCosts( "Y".equalsIgnoreCase( rs.getString(index++)));

        customer.setLabelColor(rs.getString(index++));
        customer.setMinInvoicePerSplitGroup("Y".equalsIgnoreCase( rs.getString(index++)));
        customer.setPhasedDeliveryWO(rs.getInt(index++));
        customer.setPhasedDeliverySalesNotes(rs.getInt(index++));
        customer.setDefaultInvoiceBU( new BusinessUnit( rs.getLong(index++)));
        customer.setInOutscanConfirmDept( "Y".equalsIgnoreCase( rs.getString(index++)));
        customer.setOutscanConfirmDeptCPChange(rs.getInt(index++));
        customer.setDirectInvAllServices( "Y".equalsIgnoreCase( rs.getString(index++)));
        customer.setMainOrderCutOffDate( rs.getDate( index++));
        customer.setMainOrderExpectedDeliveryDate( rs.getDate(index++));
        customer.setRouteAssistantOnSiteSoilScan("Y".equals(rs.getString(index++)));
        customer.setTargetAccount("Y".equals(rs.getString(index++)));
        customer.setMainCustomerType(rs.getInt(index++));
        id100 = rs.getLong(index++);
        if(!rs.wasNull()) customer.setSortCustomer( new Customer(id100));
        else customer.setSortCustomer( null);
        customer.setCertificate(rs.getString(index++));
        customer.setCertifRecDate(rs.getDate(index++));
        customer.setEncryptedId(rs.getString(index++));
        customer.setGarmentBatchSorting(rs.getInt(index++));
        customer.setBoxDeliveryDocument("Y".equals(rs.getString(index++)));

        customer.setAllowChargeReturnRent(rs.getByte(index++));
        customer.setReturnRentWeeks(rs.getInt(index++));

        customer.setAllowChargeMinRent(rs.getByte(index++));
        customer.setMinRentWeeks(rs.getInt(index++));

        customer.setChargeLossUniquePoolDays(rs.getInt(index++));

        long lossGraceSchemeId = rs.getLong(index++);
        if (!rs.wasNull()) {
        	customer.setLossGraceScheme(new LossGraceScheme(lossGraceSchemeId));
        } else {
        	customer.setLossGraceScheme(null);
        }

        int lossChargeTrigger = rs.getInt(index++);
        customer.setLossChargeTrigger(lossChargeTrigger);

        customer.setPreWashForGarments(rs.getInt(index++));
        customer.setBonusPaidTo(rs.getInt(index++));
        // The bonus customer and the other customer are always created, with id 0 for a NULL
        // column, unlike the sort customer above, which becomes null.
        customer.setBonusCustomer(new Customer(rs.getLong(index++)));
        customer.setBonusPayable("Y".equals(rs.getString(index++)));
        customer.setBonus(rs.getDouble(index++));
        customer.setBonusInterval(rs.getInt(index++));
        customer.setBonusRemark(rs.getString(index++));
        customer.setOtherCustomer(new Customer(rs.getLong(index++)));
        long idLang = rs.getLong(index++);
        if(!rs.wasNull()) customer.setSecondLanguage(new Language(idLang));
        // The column is always consumed. EDI info is set only when one of the two EDI options is
        // enabled and the id is positive, and otherwise it is cleared.
        long ediInfoID = rs.getLong(index++);
        if((hasEDIFaktUS() || hasINTERTRADE()) && ediInfoID > 0)
        {
        	customer.setEdiInfo(new EDIInfo(ediInfoID));
        }
        else
        {
        	customer.setEdiInfo(null);
        }
		customer.setEdiValue1(rs.getString(index++));
		customer.setEdiValue2(rs.getString(index++));
		customer.setEdiValue3(rs.getString(index++));
		customer.setEdiValue4(rs.getString(index++));
		
		customer.setDepreciationLossCharge("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setReceiveFromLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setSendToLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setRepairSpecifOnInvoice(rs.getInt(index++));
		customer.setPoRequired(rs.getInt(index++));
		customer.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setSuppressColDelNoteLinen("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setAllowRecalcPlannedData(rs.getInt(index++));
		customer.setChargeAmortizedUniqueItems(rs.getInt(index++));
		customer.setSubcontractor(rs.getInt(index++));
		// The subcontract partner is set only when the contract PO option is enabled and the id is
		// positive, and otherwise it is cleared. The column is consumed either way.
		long competitorID = rs.getLong(index++);
		if (hasContractPO() && competitorID > 0) {
			customer.setSubcontractPartner(new Competitor(competitorID));
		} else {
			customer.setSubcontractPartner(null);
		}
		customer.setLinenReduceFactor(rs.getInt(index++));
		customer.setContractCoefficient(rs.getDouble(index++));
		customer.setUseContractCoefficient("Y".equals(rs.getString(index++)));
		customer.setReturnSameContainer("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOwnBatch("Y".equalsIgnoreCase(rs.getString(index++)));

		customer.setUseSpecificInvoiceCurrency(rs.getInt(index++));
		long invoiceCurrencyID = rs.getLong(index++);
		if (!rs.wasNull()) {
			customer.setInvoiceCurrency(new Currency(invoiceCurrencyID));
		}
		customer.setCustomGarmentCharge("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setUseProdSizeSurchargePricing("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setChargeLossReferenceDate( rs.getDate(index++));
		customer.setStackCheckMixedProducts(rs.getInt(index++));
		customer.setAutoSoilPercentage(rs.getDouble(index++));
		customer.setGalaxieIncInLossPoolWS("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setCashDelayCharge("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setFirstServiceDate(rs.getDate(index++));
		// Returns the next unread column index, which a caller can use to continue reading the
		// same row.
		return index;
	}


}
