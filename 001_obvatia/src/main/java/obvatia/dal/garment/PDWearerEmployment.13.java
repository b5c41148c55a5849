package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {
	
	
	
	private IPDWearerInventory pdWearerInventory;
	private IPDWearerEmpPrice pdWearerEmpPrice;
	private IPDDialogFlexFields pdDialogFlexFields;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	

	/**
	 * Loads a Wearer together with its employments
	 * @param wearerEmpID - @see WearerEmployment.id
	 * @throws ServerArchipelException
	 */
	@Override
	public Wearer loadWearerAndEmployments(final long wearerEmpID)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement statement = null;
		ResultSet reSet = null;
		ArrayList wearerEmployments = null;
		Wearer theWearer = new Wearer();
		try {
			String sql = 
			"SELECT W.WEARER_ID,\n       "
           +"W.CUSTOMER_ID,\n       "
           +"W.WEARERNUMBER,\n       "
           +"W.FULLNAME,\n       "
           +"W.SEARCHNAME,\n       "
           +"W.EMBLEMNAME,\n       "
           +"W.CUSTOMEREMPLOYEENUMBER,\n       "
           +"W.SEX,\n       "
           +"W.MYGENDER,\n       "
           +"W.DUMMYFORPOOL,\n       "
           +"W.DATEACTIVE,\n       "
           +"W.INSTALLDATE,\n       "
           +"W.CREATIONDATE,\n       "
           +"W.DATEINACTIVE,\n       "
           +"W.REMARK,\n       "
           +"W.FLAG_ID,\n       "
           +"(select code from flag where flag.flag_id = W.FLAG_ID), "
           +PDPOChild.getCFsDescriptionSubSelect("W.FLAG_ID","FLAG","?")+", "
           +"       (select min(selectable) from automaticflag where automaticflag.flag_id = W.FLAG_ID),        "
           +"W.FLAGSTARTDATE,\n       "
           +"W.SYSTEMUSER_ID,\n       "
           +"W.TIMESTAMP,\n       "
           +"W.FIRSTNAME,\n       "
           +"W.WEBWEARER,\n       "
           +"W.EMAILADDRESS,\n       "
           +"W.PASSWORD,\n       "
           +"W.CONVERTEDPASSWORD,\n       "
           +"W.LANGUAGE_ID,\n       "
           +"W.EMAILSTATUS,\n"
           +"       W.EMBLEMNAMEOPTION,\n"
           +"       W.EMBLEMNAMELINE2,\n"
           +"       W.MYGENDER,\n"           
           +"       C.CUSTOMERNUMBER,\n       "
           +"C.NAME,\n       "
           +"C.SEARCHNAME,\n       "
           +"C.USESGARMENTDISPENSER,\n       "
           +"C.LOCKERMANAGEMENT,\n       "
           +"C.GARMENTRENTSPECIFICATION,\n       "
           +"C.ACTIVE,\n       "
           +"C.DATEACTIVE,\n       "
           +"C.DATEINACTIVE,\n       "
           +"CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD,\n       CLM.USELOCKEROBLIGATED\n,"
           +"       C.CURRENCY_ID\n, CC.DECIMALS, CC.INVOICEAMOUNTDECIMALS, CC.CODE, " 
           +"      C.ORDERINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.CHARGELOSSCHARGE, C.PHASEDDELIVERYWO, "
           +" \t\t\tC.QUALITYGRADE_ID, QG.PRIORITY, QG.CODE, "      
           +"      C.FIRSTISSUEGRADE_ID, QGFIRST.PRIORITY, QGFIRST.CODE, C.SORTCUSTOMER_ID," 
           +"       C.FIRSTDAYSGRADE_ID, QGFIRSTDAYS.PRIORITY, QGFIRSTDAYS.CODE, C.DAYSSPECIALGRADE "
           + " FROM WEARER W, CUSTOMER C \n"
           + "  LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n"
           + "  LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n"
           + "  LEFT OUTER JOIN  QUALITYGRADE QG ON C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
           + "  LEFT OUTER JOIN  QUALITYGRADE QGFIRST ON C.FIRSTISSUEGRADE_ID = QGFIRST.QUALITYGRADE_ID "
           + "  LEFT OUTER JOIN  QUALITYGRADE QGFIRSTDAYS ON C.FIRSTDAYSGRADE_ID = QGFIRSTDAYS.QUALITYGRADE_ID, " 
           + " CURRENCY CC " 
           +" WHERE \n W.CUSTOMER_ID = C.CUSTOMER_ID\n AND C.CURRENCY_ID = CC.CURRENCY_ID\n "
           + " AND  WEARER_ID = (SELECT WE.WEARER_ID FROM WEAREREMPLOYMENT WE WHERE WE.WEAREREMPLOYMENT_ID = ?)";
			statement = conn.prepareStatement(sql);
			// The first placeholder belongs to the flag description subselect in the select list,
			// and the second to the WHERE clause. Bind order must follow that text order. Adding a
			// placeholder earlier in the statement shifts both indexes.
			statement.setLong(1, getSession().getCurrentLanguage().getID());
			statement.setLong(2, wearerEmpID);
			reSet = statement.executeQuery();
			// Columns are read by a running index that must follow the select list exactly. Every
			// branch that skips a value has to advance col by the number of columns it skips.
			int col = 1;
			// At most one row is expected, because the wearer is found through a single employment
			// ID. With no row, theWearer keeps its constructor defaults. The flex-field and
			// employment loads below still run against that default ID.
			if (reSet.next()) {
				theWearer.setID(reSet.getLong(col++));
				theWearer.setCustomer(new Customer(reSet.getLong(col++)));
				theWearer.setWearerNumber(reSet.getLong(col++));
				theWearer.setFullName(reSet.getString(col++));
				theWearer.setSearchName(reSet.getString(col++));
				theWearer.setEmblemName(reSet.getString(col++));
				theWearer.setCustomerEmployeeNumber(reSet.getString(col++));
				theWearer.setSex(reSet.getString(col++).charAt(0));
				theWearer.setMyGender(reSet.getString(col++));
				theWearer.setDummyForPool("Y".equals(reSet.getString(col++)));	
				theWearer.setPrevDummyForPool(theWearer.isDummyForPool());
				theWearer.setDateActive(reSet.getDate(col++));
				theWearer.setInstallDate(reSet.getDate(col++));
				theWearer.setCreationDate(reSet.getDate(col++));
				theWearer.setDateInactive(reSet.getDate(col++));
				theWearer.setRemark(reSet.getString(col++));
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// flag from ID 0.
				long idflag = reSet.getLong(col++);
				if (reSet.wasNull()) {
					theWearer.setFlag(null);
					// With no flag, skip its three dependent columns: code, description and the
					// automaticflag subselect.
					col=col+3;
				} else {
					theWearer.setFlag(new Flag(idflag));
					theWearer.getFlag().setCode(reSet.getString(col++));
					theWearer.getFlag().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(),reSet.getString(col++)));		
					// Only nullness matters here. min(selectable) is NULL when no automaticflag
					// row exists for the flag, so the flag counts as automatic exactly when at
					// least one such row exists.
					reSet.getString(col++);			
					theWearer.getFlag().setAutoFlag(!reSet.wasNull());
				}
				java.sql.Date datu = reSet.getDate(col++);
				if (reSet.wasNull()) {
					theWearer.setFlagStartDate(null);
				} else {
					theWearer.setFlagStartDate(datu);
				}
				theWearer.setSystemUserID(reSet.getLong(col++));
				theWearer.setTimestamp(reSet.getTimestamp(col++));
				theWearer.setFirstName(reSet.getString(col++));
				theWearer.setWebWearer("Y".equals(reSet.getString(col++)));
				theWearer.setEmailAddress(reSet.getString(col++));
				theWearer.setPassword(reSet.getString(col++));
				theWearer.setConvertedPassword(reSet.getString(col++));
				theWearer.setLanguageID(reSet.getLong(col++));
				theWearer.setEmailStatus(reSet.getInt(col++));
				theWearer.setEmblemNameOption(reSet.getInt(col++));
				theWearer.setEmblemNameLine2(reSet.getString(col++));
				theWearer.setMyGender(reSet.getString(col++));
				
				theWearer.getCustomer().setNumber(reSet.getLong(col++));
				theWearer.getCustomer().setName(reSet.getString(col++));
				theWearer.getCustomer().setSearchName(reSet.getString(col++));
				theWearer.getCustomer().setUsesGarmentDispenser("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setLockerManagement("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setGarmentRentSpecification(reSet.getInt(col++));
				theWearer.getCustomer().setActive("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setDateActive(reSet.getDate(col++));
				theWearer.getCustomer().setDateInactive(reSet.getDate(col++));
				theWearer.getCustomer().setUseDispenserObligated("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setChargeRepairs(reSet.getInt(col++));
				// The -1 marks that the column was NULL, so it can be told apart from a stored 0.
				if (reSet.wasNull()) 
					theWearer.getCustomer().setChargeRepairs(-1);
				theWearer.getCustomer().setDaysNoPrepCharge(reSet.getShort(col++));
				theWearer.getCustomer().setAllowOtherContracts("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setCurrency(new Currency(reSet.getLong(col++)));
				theWearer.getCustomer().getCurrency().setDecimals(reSet.getInt(col++));
				theWearer.getCustomer().getCurrency().setInvoiceAmountDecimals(reSet.getInt(col++));
				theWearer.getCustomer().getCurrency().setCode(reSet.getString(col++));
				// Optional references are created only when the ID column is not NULL. Otherwise
				// the customer field is left untouched.
				long idOrderingStock = reSet.getLong(col++);
				if (!reSet.wasNull())
					theWearer.getCustomer().setOrderingStockRoom(new StockRoom(idOrderingStock));
				long idDefaultBU = reSet.getLong(col++);
				if (!reSet.wasNull())
					theWearer.getCustomer().setDefaultBU(new BusinessUnit(idDefaultBU));
				theWearer.getCustomer().setChargeLossCharge("Y".equals(reSet.getString(col++)));
				theWearer.getCustomer().setPhasedDeliveryWO(reSet.getInt(col++));
				// Each quality grade takes three columns: ID, priority and code. When the ID is
				// NULL, the grade is set to null and the other two are skipped. For example, with
				// a NULL ID at column c, the next read is c + 3.
				long idQG = reSet.getLong(col++);
				if (!reSet.wasNull())  {
					theWearer.getCustomer().setQualityGrade(new QualityGrade(idQG));
					theWearer.getCustomer().getQualityGrade().setPriority(reSet.getInt(col++));
					theWearer.getCustomer().getQualityGrade().setCode(reSet.getString(col++));
				} else {
					theWearer.getCustomer().setQualityGrade(null);
					col = col + 2;
				}
				idQG = reSet.getLong(col++);
				if (!reSet.wasNull())  {
					theWearer.getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
					theWearer.getCustomer().getFirstIssueGrade().setPriority(reSet.getInt(col++));
					theWearer.getCustomer().getFirstIssueGrade().setCode(reSet.getString(col++));
				} else {
					theWearer.getCustomer().setFirstIssueGrade(null);
					col = col + 2;
				}
				long id = reSet.getLong(col++);
				if (!reSet.wasNull())
					theWearer.getCustomer().setSortCustomer(new Customer(id));
				idQG = reSet.getLong(col++);
				if (!reSet.wasNull())  {
					theWearer.getCustomer().setFirstDaysGrade(new QualityGrade(idQG));
					theWearer.getCustomer().getFirstDaysGrade().setPriority(reSet.getInt(col++));
					theWearer.getCustomer().getFirstDaysGrade().setCode(reSet.getString(col++));
				} else {
					theWearer.getCustomer().setFirstDaysGrade(null);
					col = col + 2;
				}
				theWearer.getCustomer().setDaysSpecialGrade(reSet.getShort(col++)); 
			}
			  
	        // load the dialog flex fields of the wearer when the flex fields module is installed
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXFIELDS)) {
				// Flex fields are keyed by the wearer ID and the entity name "Wearer". They are
				// loaded only when the module is installed.
				theWearer.setAllDialogFlexFields(pdDialogFlexFields.loadAll(theWearer.getID(), "Wearer")); 
		    }
			
			// The first statement is closed here because the variables are reused for the second
			// query. The finally block closes only whatever they hold at the end.
			reSet.close();
			statement.close();
			// load wearer employments
			sql = "SELECT WEMP.WEAREREMPLOYMENT_ID,\n       "
				+ "WEMP.WEARER_ID,\n       "
				+ "WEMP.SEQUENCENUMBER,\n       "
				+ "WEMP.DISTRIBUTIONPOINT_ID,\n       "
				+ "WEMP.WEARERFUNCTION_ID,\n       "
				+ "WEMP.FLAG_ID,\n       "
				+ "WEMP.DELIVERYPOINT_ID,\n       "
				+ "WEMP.LOCKER_ID,\n       "
				+ "WEMP.GARMENTDISPENSER_ID,\n       "
				+ "WEMP.DISPENSECREDIT,\n       "
				+ "WEMP.FLAGSTARTDATE,\n       "
				+ "WEMP.SYSTEMUSER_ID,\n       "
				+ "WEMP.TIMESTAMP,\n       "
				+ "WEMP.CARDNUMBER,\n       "
				+ "WEMP.GARMENTSBUDGETCHANGEDATE,\n       "
				+ "WEMP.EMBROIDERYLETTERINGLINE1,\n       "
				+ "WEMP.EMBROIDERYLETTERINGLINE2,\n       "
				+ "WEMP.EMBROIDERYLETTERINGLINE3,\n       "
				+ "DP.DISTRIBUTIONPOINTNUMBER,\n       "
				+ "DP.DESCRIPTION,\n\t\t\t "
				+ "DP.ACTIVE, "
				+ "       DT.DEPARTMENT_ID,\n       "
				+ "DT.DEPARTMENTNUMBER, "
				+ "DT.ONLYRENTORSALESITEMS,\n       "
				+ "DT.DESCRIPTION,\n\t\t\t "
				+ "DT.ACTIVE, "
				+ "       CC.COSTCENTER_ID,\n       "
				+ "CC.CODE,\n       "
				+ "CC.DESCRIPTION,\n       "
				+ "CC2.COSTCENTER_ID, \n       "
				+ "CC2.CODE, \n       "
				+ "CC2.DESCRIPTION, " 
				+ "       F.FLAGTYPE, "
				+ "F.CODE,\n       DEP.CODE, DEP.ACTIVE,\n       "
				+ "WF.CODE, WF.DESCRIPTION,\n       GD.CODE, GD.DESCRIPTION, GD.DELIVERYPOINT_ID,"
				+ "\t\t\t DEP1.CODE, DEP1.DESCRIPTION, DEP1.ACTIVE,\n       "
				+ "LL.LOCKER, LL.BANK, LL.DELIVERYPOINT_ID,\n       "
				+ "DEP2.CODE, DEP2.DESCRIPTION, DEP2.ACTIVE,  "
				+ "\t\t\t QG.QUALITYGRADE_ID, QG.PRIORITY, "
				+ "WEMP.EXTERNALLOCKER_ID, (select l.bank from locker l where l.locker_id = WEMP.EXTERNALLOCKER_ID )  , " 
                + "(select l.locker from locker l where l.locker_id =  WEMP.EXTERNALLOCKER_ID)  "
				+ "FROM WEAREREMPLOYMENT  WEMP "
				+ "LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID\n       "
				+ "LEFT OUTER JOIN DELIVERYPOINT DEP ON DEP.DELIVERYPOINT_ID = WEMP.DELIVERYPOINT_ID\n "
				+ "       LEFT OUTER JOIN "
				+ "                    (WEARERFUNCTION WF LEFT OUTER JOIN QUALITYGRADE QG "
				+ "                              ON WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID ) "
				+ "                ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
				+ "       LEFT OUTER JOIN  "
				+ "\t\t\t\t\t\t\t\t\t\t(GARMENTDISPENSER GD JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID) ON GD.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID\n"
				+ "       LEFT OUTER JOIN\n "
				+ "           (LOCKER LL JOIN DELIVERYPOINT DEP2 ON DEP2.DELIVERYPOINT_ID = LL.DELIVERYPOINT_ID) ON LL.LOCKER_ID = WEMP.LOCKER_ID,\n"
				+ "       DISTRIBUTIONPOINT DP,\n       DEPARTMENT        DT,\n       "
				+ "COSTCENTER        CC, costcenter cc2\n WHERE "
				+ "WEMP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n   "
				+ "AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n   "
				+ "AND DT.COSTCENTER_ID = CC.COSTCENTER_ID\n   "
				+ "and cc2.costcenter_id = dp.costcenter_id \n   "	
				+ "AND WEMP.WEARER_ID = ?\n "
				+ "ORDER BY SEQUENCENUMBER\n ";

			statement = conn.prepareStatement(sql);
			statement.setLong(1, theWearer.getID());
			reSet = statement.executeQuery();
			// The fetch size only sets the initial list capacity. It may be 0, and the list grows
			// as rows are added.
			wearerEmployments = new ArrayList(reSet
					.getFetchSize());
			while (reSet.next()) {
				long id = reSet.getLong(1);
				WearerEmployment theWearerEmployment = new WearerEmployment(id);
				// Every loaded employment gets dbFlag 'X' before any other field is set.
				theWearerEmployment.setDbFlag('X');
				// The employment gets a new Wearer holding only the ID, not a reference to
				// theWearer. This avoids a cycle between the wearer and its employments.
				theWearerEmployment.setWearer(new Wearer(theWearer.getID())); 
				
				theWearerEmployment.setSequenceNumber(reSet.getShort(3));  
				theWearerEmployment.setDistributionPoint(new DistributionPoint(reSet.getLong(4)));
				// For these optional foreign keys, getLong returns 0 on SQL NULL, so 0 is treated
				// as "no reference".
				if (reSet.getLong(5) == 0) {
					theWearerEmployment.setWearerFunction(null);
				} else {
					theWearerEmployment.setWearerFunction(new WearerFunction(reSet.getLong(5)));
				}
				if (reSet.getLong(6) == 0) {
					theWearerEmployment.setFlag(null);
				} else {
					theWearerEmployment.setFlag(new Flag(reSet.getLong(6)));
				}
				if (reSet.getLong(7) == 0) {
					theWearerEmployment.setDeliveryPoint(null);
				} else {
					theWearerEmployment.setDeliveryPoint(new DeliveryPoint(reSet.getLong(7)));
				}
				if (reSet.getLong(8) == 0) {
					theWearerEmployment.setLocker(null);
				} else {
					theWearerEmployment.setLocker(new Locker(reSet.getLong(8)));
				}
				if (reSet.getLong(9) == 0) {
					theWearerEmployment.setGarmentDispenser(null);
				} else {
					theWearerEmployment.setGarmentDispenser(new GarmentDispenser(reSet.getLong(9)));
					// A separate previous-dispenser object is stored alongside the current one.
					// The current reference can then be changed without losing the loaded value.
					theWearerEmployment.setPrevGarmentDispenser(new GarmentDispenser(reSet.getLong(9)));
				}
				theWearerEmployment.setDispenseCredit(reSet.getInt(10));
				java.sql.Date datu = reSet.getDate(11);
				if (reSet.wasNull()) {
					theWearerEmployment.setFlagStartDate(null);
				} else {
					theWearerEmployment.setFlagStartDate(datu);
				}
				theWearerEmployment.setSystemUserID(reSet.getLong(12));
				theWearerEmployment.setTimestamp(reSet.getTimestamp(13));
				theWearerEmployment.setCardNumber(reSet.getString(14));
				// The card number is also kept as the previous value, for the same reason as the
				// dispenser.
				theWearerEmployment.setPrevCardNumber(reSet.getString(14));
				theWearerEmployment.setGarmentsBudgetChangeDate(reSet.getDate(15));
				theWearerEmployment.setEmbroideryLetteringLine1(reSet.getString(16));
				theWearerEmployment.setEmbroideryLetteringLine2(reSet.getString(17));
				theWearerEmployment.setEmbroideryLetteringLine3(reSet.getString(18));

				// Column 19 is the first joined column, DP.DISTRIBUTIONPOINTNUMBER. Everything
				// from here on is read by the running index.
				col = 19;
				theWearerEmployment.getDistributionPoint().setDistributionPointNumber(reSet.getLong(col++));
				theWearerEmployment.getDistributionPoint().setDescription(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().setActive("Y".equals(reSet.getString(col++)));

				theWearerEmployment.getDistributionPoint().setDepartment(new Department(reSet.getLong(col++)));
				theWearerEmployment.getDistributionPoint().getDepartment().setNumber(reSet.getLong(col++));
				theWearerEmployment.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(reSet.getInt(col++));
				theWearerEmployment.getDistributionPoint().getDepartment().setDescription(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().getDepartment().setActive("Y".equals(reSet.getString(col++)));
				theWearerEmployment.getDistributionPoint().getDepartment().setCostCenter(new CostCenter(reSet.getLong(col++)));
				theWearerEmployment.getDistributionPoint().getDepartment().getCostCenter().setCode(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().getDepartment().getCostCenter().setDescription(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().setCostCenter(new CostCenter(reSet.getLong(col++)));
				theWearerEmployment.getDistributionPoint().getCostCenter().setCode(reSet.getString(col++));
				theWearerEmployment.getDistributionPoint().getCostCenter().setDescription(reSet.getString(col++));
				// The skip counts below must match the select list. Flag, delivery point and
				// function take two columns each. Dispenser and locker take six each. Grade and
				// external locker take two each after their ID.
				if (theWearerEmployment.getFlag() != null) {
					theWearerEmployment.getFlag().setFlagType(reSet.getShort(col++));
					theWearerEmployment.getFlag().setCode(reSet.getString(col++));
				} else {
					col++;
					col++;
				}
				if (theWearerEmployment.getDeliveryPoint() != null) {
					theWearerEmployment.getDeliveryPoint().setCode(reSet.getString(col++));
					theWearerEmployment.getDeliveryPoint().setActive("Y".equals(reSet.getString(col++)));
				} else {
					col++;
					col++;					
				}
				if (theWearerEmployment.getWearerFunction() != null) {
					theWearerEmployment.getWearerFunction().setCode(reSet.getString(col++));
					theWearerEmployment.getWearerFunction().setDescription(reSet.getString(col++));
				} else {
					col++;
					col++;										
				}
				if (theWearerEmployment.getGarmentDispenser() != null) {
					theWearerEmployment.getGarmentDispenser().setCode(reSet.getString(col++));
					theWearerEmployment.getGarmentDispenser().setDescription(reSet.getString(col++));
					theWearerEmployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(reSet.getLong(col++)));
					theWearerEmployment.getGarmentDispenser().getDeliveryPoint().setCode(reSet.getString(col++));
					theWearerEmployment.getGarmentDispenser().getDeliveryPoint().setDescription(reSet.getString(col++));
					theWearerEmployment.getGarmentDispenser().getDeliveryPoint().setActive("Y".equals(reSet.getString(col++)));
					// Unique-item existence is checked only for pool dummy wearers, and only when
					// a dispenser is linked.
					if (theWearer.isDummyForPool())
						// flag indicating if unique items other than from pool exist
						theWearerEmployment.setExistUniqueItemNonPool(pdWearerInventory.existsCOGQuantity(theWearerEmployment.getID()));
				} else {
					col++;
					col++;
					col++;
					col++;
					col++;
					col++;	
				}
				if (theWearerEmployment.getLocker() != null) {
					theWearerEmployment.getLocker().setLocker(reSet.getString(col++));
					theWearerEmployment.getLocker().setBank(reSet.getString(col++));
					theWearerEmployment.getLocker().setDeliveryPoint(new DeliveryPoint(reSet.getLong(col++)));
					theWearerEmployment.getLocker().getDeliveryPoint().setCode(reSet.getString(col++));
					theWearerEmployment.getLocker().getDeliveryPoint().setDescription(reSet.getString(col++));
					theWearerEmployment.getLocker().getDeliveryPoint().setActive("Y".equals(reSet.getString(col++)));
				} else {
					col++;
					col++;	
					col++;
					col++;	
					col++;
					col++;					
				}
				// These loaders are called while the result set is still open on the same
				// connection. The remaining columns of the current row are read after they return.
				theWearerEmployment.setWearerInventories(pdWearerInventory.getInfoCollectionExtended(
						theWearerEmployment.getID(), 
						theWearer.getCustomer().getID(), 
						false));
				theWearerEmployment.setActualPrice(pdWearerEmpPrice.getActualPrice(theWearerEmployment.getID()));
				theWearerEmployment.setDefaultPrices(genericLoadAll(theWearerEmployment.getID(), WearerEmpPrice.class));
				if (theWearerEmployment.getWearerFunction() != null) {
					// The flag is true only when no standard product of the function is missing
					// for this wearer and sequence number.
					theWearerEmployment.setAllStdProductsAdded(pdWearerInventory.getNoOfNotAddedProducts(
							theWearerEmployment.getWearerFunction().getID(),
							theWearer.getID(),
							theWearerEmployment.getSequenceNumber()) == 0);
					// The special minimum grade columns are read only when the employment has a
					// function. Otherwise both the grade ID and the priority columns are skipped.
					long idq = reSet.getLong(col++);
					if (!reSet.wasNull()) {
						theWearerEmployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(idq));
						theWearerEmployment.getWearerFunction().getSpecialMinimumGrade().setPriority(reSet.getInt(col++));
					} else
						col++;
				} else {
					col++;
					col++;
				}
				
				// The external locker ID is always read. Its bank and locker come from scalar
				// subselects and are skipped when the ID is NULL.
				id = reSet.getLong(col++);
				if (!reSet.wasNull())
				{	
					theWearerEmployment.setExternalLocker(new Locker(id));
					theWearerEmployment.getExternalLocker().setBank(reSet.getString(col++));
					theWearerEmployment.getExternalLocker().setLocker(reSet.getString(col++));
				}else{
					col++;
					col++;
				}
												
                // load main customer Delivery Point, this applies to wearer of sort customers only			
				if	(theWearer.getCustomer().getSortCustomer() != null) {
					long mainCustDelPoint =  getMainCustomerDeliveryPointID(theWearerEmployment.getID());
					// An ID of 0 or less means no main customer delivery point was found, so the
					// field is set to null.
					if (mainCustDelPoint > 0)
						theWearerEmployment.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
					else
						theWearerEmployment.setMainCustDeliveryPoint(null);			
				}
                			
				wearerEmployments.add(theWearerEmployment);
			}
			theWearer.setWearerEmployments(wearerEmployments);
		} catch (SQLException e) {
			// If the handler returns, execution reaches the return statement, and the wearer is
			// returned with whatever was loaded before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			// This closes the second result set and statement. If the failure happened in the
			// first query, it closes that one instead.
			DbUtils.close(reSet, statement);
		}
		
		return theWearer;
	}
	
	
}
