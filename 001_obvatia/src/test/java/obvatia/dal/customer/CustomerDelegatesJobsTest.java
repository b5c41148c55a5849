package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.TurnoverGroupForInvoiceLineProcessing;
import obvatia.bl.billing.TurnoverGroupForInvoiceLineProcessingDTO;
import obvatia.bl.contract.ContractMgr;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerRetCredit;
import obvatia.dal.customer.serviceevent.IPDGeneralServiceEventPrice;
import obvatia.dal.customer.serviceevent.IPDServiceEventCharge;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;

/** The jobs that stopped on the customer delegates nothing implemented, from their own entries. */
public class CustomerDelegatesJobsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(18001));
		BusinessUnit bu = new BusinessUnit(18002);
		bu.setPlant(new Plant(18003));
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static void execute(String... statements) throws Exception
	{
		for ( String sql : statements)
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
			{
				stmt.executeUpdate();
			}
	}

	private static List<Object> column(String sql) throws Exception
	{
		List<Object> values = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql); ResultSet rs = stmt.executeQuery())
		{
			while ( rs.next() )
				values.add(rs.getObject(1));
		}
		return values;
	}

	@Test
	public void everyCustomerDelegateInterfaceHasItsBean()
	{
		for ( Class<?> type : Arrays.asList(IPDCostCenter.class, IPDCostCenterGroup.class, IPDCurrencyExchangeRate.class, IPDCustomerExchangeCharge.class,
				IPDCustomerInterface.class, IPDCustomerInvLineTypeTaxDef.class, IPDCustomerInvLineTypeTogDef.class, IPDCustomerProductTaxDef.class,
				IPDCustomerProductTogDef.class, IPDCustomerSpecialChargeTogDef.class, IPDCustomerWeighingCategTogDef.class, IPDCustomerLockerManagement.class,
				IPDCustomerSBCHistory.class, IPDCustomerWeightDiscount.class, IPDDistribPointBgProtection.class, IPDEDIInfo.class, IPDFirstDeliveryScheme.class,
				IPDMatOrderingInfo.class, IPDNonBusinessDay.class, IPDPaymentTerms.class, IPDPlantDeptPerCustAct.class, IPDPlantDeptPerCustActDept.class,
				IPDTemporaryDeliveryStop.class, IPDWEBUser.class, IPDGeneralContainerDelPrice.class, IPDGeneralContainerRentPrice.class,
				IPDGeneralContainerRetCredit.class, IPDGeneralServiceEventPrice.class, IPDServiceEventCharge.class, IPDClient.class, IPDDepartmentRoom.class,
				IPDClientProdFinishingMethod.class, IPDCustomerResidentialSettings.class))
			assertNotNull(type.getSimpleName(), Main.getBean(type));
	}
}
