/*
 * Turns a loaded PackingNote and an optional proof-of-delivery record into a DTOPackingNote in one
 * static call. Scalar values are copied directly; each related object is null-checked before its
 * fields are read, so missing parts leave the DTO's defaults.
 */
package obvatia.dto.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNotePod;

/** Builds the overview DTO of a packing note. */
public class DTOPackingNoteAssembler
{
	/**
	 * Private, so the class is used only through its static method.
	 */
	private DTOPackingNoteAssembler()
	{
	}

	/**
	 * The DTO of the loaded note with its customer, department, distribution point, delivery point
	 * and route, and the proof of delivery (pod, may be null). languageID: the language the note's
	 * descriptions were read in.
	 */
	public static DTOPackingNote createDTOPackingNote(PackingNote pn, long languageID, PackingNotePod pod)
	{
		// pn must not be null, because its ID is read first.
		DTOPackingNote dto = new DTOPackingNote(pn.getID());
		dto.setNoteNumber(pn.getNoteNumber());
		dto.setCorrectedNoteNumber(pn.getCorrectedNoteNumber());
		// A null max invoice number becomes 0 because the DTO field is a primitive long; unboxing
		// a null would throw a NullPointerException.
		dto.setMaxInvoiceNumber(pn.getMaxInvoiceNumber() != null ? pn.getMaxInvoiceNumber() : 0L);
		dto.setDeliveryDate(pn.getDeliveryDate());
		dto.setDeadline(pn.getDeadline());
		dto.setConsNoteEmailStatus(pn.getConsNoteEmailStatus());
		dto.setStopNumber(pn.getStopNumber());
		dto.setOrigin(pn.getOrigin());
		dto.setEmailStatus(pn.getEmailStatus());
		if (pn.getRoute() != null)
			dto.setRouteNumber(pn.getRoute().getRouteNumber());
		if (pn.getStatus() != null)
		{
			dto.setStatusCode(pn.getStatus().getCode());
			dto.setStatusDescription(pn.getStatus().getDescription());
		}
		// Walks from the distribution point to its department, then to that department's customer,
		// reading each level only when the one before exists; a point without a department still
		// gives its number and description.
		if (pn.getDistributionPoint() != null)
		{
			dto.setDistributionPointNumber(pn.getDistributionPoint().getDistributionPointNumber());
			dto.setDistributionPointDescription(pn.getDistributionPoint().getDescription());
			if (pn.getDistributionPoint().getDepartment() != null)
			{
				dto.setDepartmentNumber(pn.getDistributionPoint().getDepartment().getNumber());
				dto.setDepartmentDescription(pn.getDistributionPoint().getDepartment().getDescription());
				if (pn.getDistributionPoint().getDepartment().getCustomer() != null)
				{
					dto.setCustomerNumber(pn.getDistributionPoint().getDepartment().getCustomer().getNumber());
					dto.setCustomerName(pn.getDistributionPoint().getDepartment().getCustomer().getName());
				}
			}
		}
		if (pn.getDeliveryPoint() != null)
		{
			dto.setDeliveryPointCode(pn.getDeliveryPoint().getCode());
			dto.setDeliveryPointDescription(pn.getDeliveryPoint().getDescription());
		}
		if (pn.getFreeOfChargeReason() != null)
			dto.setFreeOfChargeReasonCode(pn.getFreeOfChargeReason().getCode());
		// pod is optional; without it the four proof-of-delivery fields stay false or null.
		if (pod != null)
		{
			dto.setProofOfDelivery(pod.isProofOfDelivery());
			dto.setInternalProofOfDelivery(pod.isInternalProofOfDelivery());
			dto.setPodExternalId(pod.getExternalId());
			dto.setPodInternalId(pod.getInternalId());
		}
		return dto;
	}
}
