/*
 * Holds the result of preparing direct sales lines as three separate properties, each with a plain
 * getter and setter and no checks.
 */
package obvatia.bl.invgen.line;

import java.util.List;

import obvatia.bl.garment.WorkOrderLine;

/** The outcome of preparing direct sales lines: the sales and credit note lines to invoice and whether there are any. */
public class DTODirectLineGeneration {

	/**
	 * Both flags default to false until a setter is called.
	 */
	private boolean conditionForPeriodicalInvoice;
	private boolean directLineGenerationResult;
	/**
	 * Stays null until the setter is called; the setter keeps the caller's list reference, so
	 * later changes to that list show through the getter.
	 */
	private List<WorkOrderLine> salesAndCreditNotesLines;

	public boolean isConditionForPeriodicalInvoice() {
		return conditionForPeriodicalInvoice;
	}

	public void setConditionForPeriodicalInvoice(boolean conditionForPeriodicalInvoice) {
		this.conditionForPeriodicalInvoice = conditionForPeriodicalInvoice;
	}

	public boolean isDirectLineGenerationResult() {
		return directLineGenerationResult;
	}

	public void setDirectLineGenerationResult(boolean directLineGenerationResult) {
		this.directLineGenerationResult = directLineGenerationResult;
	}

	public List<WorkOrderLine> getSalesAndCreditNotesLines() {
		return salesAndCreditNotesLines;
	}

	public void setSalesAndCreditNotesLines(List<WorkOrderLine> salesAndCreditNotesLines) {
		this.salesAndCreditNotesLines = salesAndCreditNotesLines;
	}
}
