package obvatia.dal.billing;

import java.util.HashMap;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dto.billing.DTOSuppressStateTaxForTaxGroup;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.TaxGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of tax groups and of the tax group per country that an object (a product) has. */
public interface IPDTaxGroup extends IPersistenceDelegate<TaxGroup>
{
	/**
	 * The tax groups per country read by the given select (one parameter, the parent id; columns:
	 * parent id, country id, country code, tax group id, tax group code, tax group description,
	 * country define tax, system user, timestamp).
	 */
	ArrayList<TaxGroup> loadRelatedTaxGroups(String sqlStatement, long parentID) throws ServerArchipelException;

	/**
	 * Inserts one row per tax group with the given insert (parent id, country id, tax group id,
	 * system user, timestamp); with onlyWithTaxGroup, countries without a tax group get no row.
	 */
	void updateRelatedTaxGroups(String insertStatement, long parentID, List<TaxGroup> taxGroups, boolean onlyWithTaxGroup) throws ServerArchipelException;

	/**
	 * Updates the row of each tax group's country (tax group id, system user, timestamp, parent id,
	 * country id), inserting it as updateRelatedTaxGroups does when there is none.
	 */
	void updateORCreateRelatedTaxGroups(String updateStatement, String insertStatement, long parentID, List<TaxGroup> taxGroups) throws ServerArchipelException;

	/**
	 * The tax groups of the one country, as objects rather than codes.
	 */
	List<TaxGroup> loadTaxGroupsForCountry(long countryID) throws ServerArchipelException;

	/**
	 * Here the country id comes first. getTaxGroupCodeByInvoiceLineType takes it second, and all
	 * three parameters are long, so swapped arguments still compile.
	 */
	String getTaxGroupCodeByInvoiceLineSubtype(long countryID, long invoiceLineTypeID, long invoiceLineSubType) throws ServerArchipelException;

	/**
	 * The country id comes second here, unlike getTaxGroupCodeByInvoiceLineSubtype; both ids are
	 * long, so a swap compiles and goes unnoticed.
	 */
	String getTaxGroupCodeByInvoiceLineType(long invoiceLineTypeID, long countryID) throws ServerArchipelException;

	TaxGroup getTaxGroupForCode(String code, long countryID) throws ServerArchipelException;

	/**
	 * Four long ids in a fixed order (customer, product, country, invoice line type); a swap
	 * compiles.
	 */
	TaxGroup getRelatedTaxGroupForAutoReplacementInvoiceLineType(long customerID, long productID, long countryID, long invoiceLineTypeID) throws ServerArchipelException;

	/**
	 * Takes the caller's tax groups and a code; anyCountry is a flag the caller sets per call.
	 */
	TurnoverGroup getTurnoverForTax(List<TaxGroup> taxes, String code, boolean anyCountry) throws ServerArchipelException;

	/**
	 * Keyed by a String per invoice line subtype for the country. Callers look up with the same
	 * key form the implementation builds.
	 */
	HashMap<String, TaxGroup> getTaxGroupPerInvoiceLineSubType(long countryID) throws ServerArchipelException;

	List<DTOSuppressStateTaxForTaxGroup> getSuppressStateTaxPerTaxGroupForCountryAndState(long countryID, long stateID) throws ServerArchipelException;
}
