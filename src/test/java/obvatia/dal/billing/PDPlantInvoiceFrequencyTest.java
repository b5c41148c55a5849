/*
 * Checks how storing a plant's invoice frequency treats the document type. Each test creates rows
 * for one plant and frequency 4405102 through the store, then stores a frequency of document type
 * 2. It then reads the document types that plant has for that frequency straight from the table.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDPlantInvoiceFrequencyTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static PlantInvoiceFrequency frequency(long plantID, int documentType)
	{
		PlantInvoiceFrequency pif = new PlantInvoiceFrequency();
		pif.setPlant(new Plant(plantID));
		pif.setInvoiceFrequency(new InvoiceFrequency(4405102));
		pif.setDocumentType(documentType);
		return pif;
	}

	private static List<Object> documentTypes(long plantID) throws Exception
	{
		// rs.getInt boxes each value to Integer, so the list compares equal to List.of of int
		// literals. The query's order by keeps that order fixed.
		List<Object> types = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select DOCUMENTTYPE from PLANTINVOICEFREQUENCY where PLANT_ID = ? and INVOICEFREQUENCY_ID = 4405102 order by DOCUMENTTYPE"))
		{
			stmt.setLong(1, plantID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					types.add(rs.getInt(1));
			}
		}
		return types;
	}

	@Test
	public void aFrequencyThePlantHasForInvoicesAndStatementsIsStoredForItsDocumentTypeOnly() throws Exception
	{
		IPDPlantInvoiceFrequency pd = Main.getBean(IPDPlantInvoiceFrequency.class);
		pd.create(frequency(4405101, 1));
		pd.create(frequency(4405101, 2));

		pd.store(frequency(4405101, 2));

		// With rows for types 1 and 2 already there, storing type 2 leaves both rows, not only
		// type 2.
		assertEquals(List.of(1, 2), documentTypes(4405101));
	}

	@Test
	public void aFrequencyThePlantHasForOneDocumentTypeChangesToTheOther() throws Exception
	{
		IPDPlantInvoiceFrequency pd = Main.getBean(IPDPlantInvoiceFrequency.class);
		pd.create(frequency(4405103, 1));

		pd.store(frequency(4405103, 2));

		// With only type 1 there, storing type 2 replaces it, so the plant ends with type 2 alone.
		assertEquals(List.of(2), documentTypes(4405103));
	}
}
