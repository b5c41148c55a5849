package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * The services on customers that the product lists and contracts use.
 */
@Service
public class CustomerService extends GenericService
{
	private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDCustomer pdCustomer;

	/** The customer's first delivery date from the date on (any department and merchandise, closing days skipped). */
	public Date getNextDeliveryDateForCustomer(long customerID, Date date) throws ServerArchipelException
	{
		return Main.getBean(DeliverySchemeProcedures.class).getNextDeliveryDate(date, customerID, 0, 0, true, -1, false);
	}

	/** Whether the customer is delivered on the date (a long date): its first delivery date from then on is that date. */
	public boolean isCustomerDeliveredOnDate(long customerID, long date) throws ServerArchipelException
	{
		Date day = ABSDateUtils.fromLongToDate(date);
		Date next = getNextDeliveryDateForCustomer(customerID, day);
		// A null next date counts as not delivered. Example: asked for a Tuesday with the next
		// delivery on Thursday, the dates differ and this is false.
		return next != null && ABSDateUtils.compareSQLDates(next, day) == 0;
	}

	/**
	 * Gives the customer the product's group and the group's activity when it has them not yet:
	 * the product group per customer is created active, and the customer activity is processed and
	 * invoiced by the customer's default business unit.
	 */
	public void createPgpcAndCustomerActivities(Product product, Customer customer) throws ServerArchipelException
	{
		// A missing product, group or customer is skipped without an error.
		if (product == null || product.getProductGroup() == null || customer == null)
		{
			return;
		}
		// The group is loaded by id so its activity comes from the stored group rather than from
		// the product's reference.
		ProductGroup productGroup = genericLoadInfo(product.getProductGroup().getID(), ProductGroup.class);
		if (!pdProductGroupPerCustomer.existsProductGroupPerCustomer(productGroup.getID(), customer.getID()))
		{
			ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
			pgpc.setCustomer(customer);
			pgpc.setProductGroup(productGroup);
			pgpc.setActive(true);
			pdProductGroupPerCustomer.create(pgpc);
		}

		Activity activity = productGroup.getActivity();
		if (activity == null)
		{
			return;
		}
		// The activity is added only when no customer activity already has the same activity id;
		// rows without an activity are ignored in that check.
		ArrayList<CustomerActivities> activities = pdCustomerActivities.loadAll(customer.getID());
		for (CustomerActivities customerActivity : activities)
		{
			if (customerActivity.getActivity() != null && customerActivity.getActivity().getID() == activity.getID())
			{
				return;
			}
		}
		// Falls back to the stored customer's default business unit; if that is also null, both
		// units are set to null.
		BusinessUnit defaultBU = customer.getDefaultBU() != null ? customer.getDefaultBU()
				: genericLoadInfo(customer.getID(), Customer.class).getDefaultBU();
		CustomerActivities customerActivity = new CustomerActivities();
		customerActivity.setCustomer(customer);
		customerActivity.setActivity(activity);
		customerActivity.setProcessBusinessUnit(defaultBU);
		customerActivity.setInvoiceBusinessUnit(defaultBU);
		customerActivity.setDbFlag('I');
		// storeAll gets the whole list: the loaded rows plus this one flagged 'I'.
		activities.add(customerActivity);
		pdCustomerActivities.storeAll(customer.getID(), activities);
	}

	/** Switches the customer's loss charge and residual value charging for Bill Assure on (enable) or back off. */
	public void updateChargeLossChargeAndResidualValueForBillAssure(boolean isEnableBillAssure, long customerID) throws ServerArchipelException
	{
		pdCustomer.updateChargeLossChargeAndResidualValueForBillAssure(isEnableBillAssure, customerID);
	}
}
