/*
 * Persists the invoice frequencies assigned to plants and reads them back in several forms: per
 * business unit, for combo boxes, for the current plant, and the monthly one for statement
 * generation. Removal needs plant, frequency and document type together, since a plant can hold
 * the same frequency for different document types.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPlantInvoiceFrequency extends IPersistenceDelegate<PlantInvoiceFrequency>
{

	void removePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documenttype) throws ServerArchipelException;

	ArrayList getInvoiceFrequenciesForBDE(long buID) throws ServerArchipelException;

	ArrayList getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException;

	List<InvoiceFrequency> getInvoiceFrequenciesForCurrentPlant() throws ServerArchipelException;

	InvoiceFrequency getMonthlyInvoiceFrequencyForStatementGenerationProcess(long plantID, int documentType) throws ServerArchipelException;
}
