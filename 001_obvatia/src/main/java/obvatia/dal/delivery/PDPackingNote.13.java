package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
final public class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	/**
	 * Builds packing notes from a flattened join with one row per combination of note, line, pack
	 * content and container. Grouping compares each row only with the previous one, so all rows of
	 * a note must be adjacent, and all rows of a line must be adjacent within the note. A line is
	 * held in pnl and added to its note only when the next line, the next note or the end of the
	 * rows is reached.
	 */
	private ArrayList getNotInvoicedNotesAllFromRS(ResultSet rs) throws SQLException {
		ArrayList al = new ArrayList();
		long prevPackNoteID = -1;
		long prevPackNoteLineID = -1;
		long packNoteLineID = -1;
		long packNoteContainerID = -1;
		PackingNote pn = null;
		PackingNoteLine pnl = null;
		PackContents pc = null;
		PackingNoteContainer pnc = null;

		ArrayList contents = null;
		while (rs.next()) {
			long packNoteID = rs.getLong(1);
			// A new packing note ID means the previous note and its pending line are complete.
			// They are flushed before the new note is created.
			if (prevPackNoteID == -1 || prevPackNoteID != packNoteID) {
				// On the first row there is no previous note to flush.
				if (prevPackNoteID > -1) {
					if (contents != null) {
						if (pnl != null && pnl.getProduct() != null) {
							pnl.getProduct().setAllPackContents(contents);
							pnl.getProduct().setPack(true);
						}
					}
					if (pnl != null) {
						pnl.setPackingNote(pn);
						pn.addPackingNoteLine(pnl);
					}
					al.add(pn);
				}
				pn = new PackingNote(packNoteID);
				pn.setDeliveryDate(rs.getDate(2));
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
				pn.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(4)));
				pn.setNoteNumber(rs.getLong(5));
				pn.setNoOfGarmentsInLocker(rs.getInt(6));
				pn.setNoOfLockers(rs.getInt(7));
				long freeOfChargeReasonID = rs.getLong(8);
				if (rs.wasNull()) {
					pn.setFreeOfChargeReason(null);
				} else {
					pn.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
				}
				pn.setOrigin(rs.getInt(9));
				// The process business unit is read from column 44, out of sequence with the note
				// columns 2 to 9.
				pn.setProcessBU(new BusinessUnit(rs.getLong(44)));

				// A null line ID means the note has no lines, for example a note that only has
				// containers.
				packNoteLineID = rs.getLong(10);
				if (!rs.wasNull()) {
					pnl = new PackingNoteLine(packNoteLineID);
					pnl.setProduct(new Product(rs.getLong(11)));
					pnl.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
					pnl.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
					pnl.setDeliveredAmount(rs.getInt(14));
					pnl.setReplacementQty(rs.getInt(15));
					pnl.setAutoReplacementQty(rs.getInt(16));
					pnl.setNoChargeFirstIssue(rs.getInt(17));
                                        pnl.setNoChargeActiveSeason(rs.getInt(18));
                                        pnl.setDeliveredCogQty(rs.getInt(19));
                                        pnl.setNoChargeFirstIssueCog(rs.getInt(20));

					// The product starts as a non-pack. It is switched to a pack only when its
					// pack contents are attached at flush time.
					pnl.getProduct().setPack(false);

					pnl.setNoChargePrevRejected(rs.getInt(40));
					pnl.setNoChargePrevShortage(rs.getInt(41));

					long substituteProductID = rs.getLong(42);
					if (!rs.wasNull()) {
						pnl.setSubstituteProductID(substituteProductID);
					} else {
						pnl.setSubstituteProductID(-1);
					}

					long substituteSizeID = rs.getLong(43);
					// A substitute size equal to the line's own size is stored as -1, the same as
					// no substitute.
					if (!rs.wasNull() && substituteSizeID != pnl.getSizeDefinition().getID()) {
						pnl.setSubstituteSizeID(substituteSizeID);
					} else {
						pnl.setSubstituteSizeID(-1);
					}

					pnl.setDeliveredExclExcessQty(rs.getInt(45));
					pnl.setHeavySoilQty(rs.getInt(46));
					pnl.setNoDepartmentBudget(rs.getInt(47) == 1);
					pnl.setQtySold(rs.getInt(48));
					pnl.setQtyFreeCleanChange(rs.getInt(49));

					long packID = rs.getLong(21);
					pc = null;
					// Pack contents are collected per line, so the list is reset whenever a new
					// line starts.
					contents = null;
					if (!rs.wasNull()) {
						pc = new PackContents();
						pc.setProduct(new Product(packID));
						pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
						pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
						pc.setAmount(rs.getInt(24));
					}
					if (pc != null) {
						if (contents == null) {
							contents = new ArrayList();
						}
						// The join repeats the same pack content once for each container row of
						// the note. Contents are deduplicated on product, size and finishing
						// method.
						if (!containsElement(contents, pc)) {
							contents.add(pc);
						}
					}
				} else {
					packNoteLineID = -1;
					pnl = null;
				}
				prevPackNoteID = packNoteID;
				// Recording the line ID here makes the check below treat this same row as a
				// continuation rather than a new line. That keeps the line from being created
				// twice.
				prevPackNoteLineID = packNoteLineID;
			}
			packNoteLineID = rs.getLong(10);
			if (rs.wasNull()) {
				packNoteLineID = -1;
			}
			// Same note, new line ID: the previous line is flushed and a new one is built from
			// this row.
			if (packNoteLineID > 0 && prevPackNoteLineID != packNoteLineID) {
				if (pnl != null) {
					if (contents != null) {
						if (pnl != null && pnl.getProduct() != null) {
							pnl.getProduct().setAllPackContents(contents);
							pnl.getProduct().setPack(true);
						}
					}
					pnl.setPackingNote(pn);
					pn.addPackingNoteLine(pnl);
				}
				pnl = new PackingNoteLine(packNoteLineID);
				pnl.setProduct(new Product(rs.getLong(11)));
				pnl.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
				pnl.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
				pnl.setDeliveredAmount(rs.getInt(14));
				pnl.setReplacementQty(rs.getInt(15));
				pnl.setAutoReplacementQty(rs.getInt(16));
				pnl.setNoChargeFirstIssue(rs.getInt(17));
                                pnl.setNoChargeActiveSeason(rs.getInt(18));
	                        pnl.setDeliveredCogQty(rs.getInt(19));
        	                pnl.setNoChargeFirstIssueCog(rs.getInt(20));

				pnl.getProduct().setPack(false);

				pnl.setNoChargePrevRejected(rs.getInt(40));
				pnl.setNoChargePrevShortage(rs.getInt(41));

				long substituteProductID = rs.getLong(42);
				if (!rs.wasNull()) {
					pnl.setSubstituteProductID(substituteProductID);
				} else {
					pnl.setSubstituteProductID(-1);
				}

				long substituteSizeID = rs.getLong(43);
				if (!rs.wasNull() && substituteSizeID != pnl.getSizeDefinition().getID()) {
					pnl.setSubstituteSizeID(substituteSizeID);
				} else {
					pnl.setSubstituteSizeID(-1);
				}

				pnl.setDeliveredExclExcessQty(rs.getInt(45));
				pnl.setHeavySoilQty(rs.getInt(46));
				pnl.setNoDepartmentBudget(rs.getInt(47) == 1);
				pnl.setQtySold(rs.getInt(48));
				pnl.setQtyFreeCleanChange(rs.getInt(49));

				long packID = rs.getLong(21);
				pc = null;
				contents = null;
				if (!rs.wasNull()) {
					pc = new PackContents();
					pc.setProduct(new Product(packID));
					pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
					pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
					pc.setAmount(rs.getInt(24));
				}
				if (pc != null) {
					if (contents == null) {
						contents = new ArrayList();
					}
					if (!containsElement(contents, pc)) {
						contents.add(pc);
					}
				}
				prevPackNoteLineID = packNoteLineID;
			} else if (packNoteLineID > 0) {
				long packID = rs.getLong(21);
				pc = null;
				if (!rs.wasNull()) {
					pc = new PackContents();
					pc.setProduct(new Product(packID));
					pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
					pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
					pc.setAmount(rs.getInt(24));
				}
				if (pc != null) {
					if (contents == null) {
						contents = new ArrayList();
					}
					if (!containsElement(contents, pc)) {
						contents.add(pc);
					}
				}
			} else {
				// A row with a null line ID leaves no current line, so the per-row line fields
				// below are skipped.
				prevPackNoteLineID = packNoteLineID;
				pnl = null;
			}

			packNoteContainerID = rs.getLong(25);
			if (rs.wasNull()) {
				packNoteContainerID = -1;
			}
			// Container columns repeat on every line row of the note. A container is added only
			// the first time its ID appears on the note.
			if (packNoteContainerID > 0 && !existPackNoteContainerForPN(pn.getAllPNContainers(), packNoteContainerID)) {
				pnc = new PackingNoteContainer();
				pnc.setID(packNoteContainerID);
				pnc.setSequenceNumber(rs.getShort(26));

				long id = rs.getLong(27);
				if (rs.wasNull()) {
					pnc.setContainerType(null);
				} else {
					pnc.setContainerType(new ContainerType(id));
				}

				id = rs.getLong(28);
				if (rs.wasNull()) {
					pnc.setContainer(null);
				} else {
					pnc.setContainer(new Container(id));
				}

				id = rs.getLong(29);
				if (rs.wasNull()) {
					pnc.setWeighingCategory(null);
				} else {
					pnc.setWeighingCategory(new WeighingCategory(id));
				}

				pnc.setTareWeight(rs.getDouble(30));
				pnc.setGrossWeight(rs.getDouble(31));
				pnc.setSoilPortion(rs.getDouble(32));
				pnc.setWeightDecimals(rs.getInt(33));
				pnc.setWeighingSequencenr(rs.getString(34));
				pnc.setWeighingTimestamp(rs.getTimestamp(35));
				pnc.setAmount(rs.getDouble(36));
				pnc.setPrice(rs.getDouble(37));
				pnc.setTaxGroupCode(rs.getString(38));
				// The container refers back to its note only by ID.
				pnc.setPackingNoteID(pn.getID());
				pn.addPackingNoteContainer(pnc);
			} else {
				pnc = null;
			}

			// These line quantities are copied from every row onto the current line. With several
			// rows per line, the last row's values remain.
			int noDeliveryAmount = rs.getInt(39);
			if (pnl != null) {
				pnl.setNoDeliveryAmount(noDeliveryAmount);
			}

                        // Column 50 is read before columns 51 and 52 but applied after them. Only
                        // the column-to-setter mapping matters.
                        int noDeliveryAmountCOG = rs.getInt(50);
                        if (pnl != null) {
                            pnl.setNoChargeGDDeliveryForPool(rs.getInt(51));
                        }

                        if (pnl != null) {
				pnl.setNoChargeGDDeliveryForPoolCOG(rs.getInt(52));
			}

                        if (pnl != null) {
				pnl.setNoDeliveryAmountCOG(noDeliveryAmountCOG);
			}

                        if (pnl != null) {
				pnl.setCleanLoadQty(rs.getInt(53));
			}

			// The reference number is overwritten on every row of the note, so the last row's
			// value is kept.
			pn.setReferenceNumber(rs.getString(54));

		}
		// Flushes the last note and its pending line, which have no following row to trigger the
		// flush. With no rows at all, an empty list is returned.
		if (pn != null) {
			if (contents != null) {
				if (pnl != null && pnl.getProduct() != null) {
					pnl.getProduct().setAllPackContents(contents);
					pnl.getProduct().setPack(true);
				}
			}
			if (pnl != null) {
				pnl.setPackingNote(pn);
				pn.addPackingNoteLine(pnl);
			}
			al.add(pn);
		}
		return al;
	}

	//checks whether the list already holds pack contents with the same product, size and finishing method
	private boolean containsElement(ArrayList a, PackContents pc) {
		if (a == null || a.isEmpty()) {
			return false;
		}
		Iterator it = a.iterator();
		PackContents p = null;
		while (it.hasNext()) {
			p = (PackContents) it.next();
			if (p.getProduct().getID() == pc.getProduct().getID() &&
				p.getSizeDefinition().getID() == pc.getSizeDefinition().getID() &&
				p.getFinishingMethod().getID() == pc.getFinishingMethod().getID()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the note already holds a container with this ID. A null or empty list
	 * means none.
	 */
	private boolean existPackNoteContainerForPN(List pnContainers, long pncID) {
		if (pnContainers == null || pnContainers.isEmpty()) {
			return false;
		}
		Iterator it = pnContainers.iterator();
		PackingNoteContainer pc = null;
		while (it.hasNext()) {
			pc = (PackingNoteContainer) it.next();
			if (pc.getID() == pncID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as the two-argument form with forDeliveredNotInvoicedQty set to false.
	 */
	private ArrayList getNotInvoicedNotesFromRS(ResultSet rs) throws SQLException, ServerArchipelException {
		return getNotInvoicedNotesFromRS(rs, false);
	}

	/**
	 * Maps one note per row without lines. Containers are loaded with a separate query for each
	 * note.
	 */
	private ArrayList getNotInvoicedNotesFromRS(ResultSet rs, boolean forDeliveredNotInvoicedQty) throws SQLException, ServerArchipelException {
		ArrayList al = new ArrayList();
		while (rs.next()) {
			PackingNote pn = new PackingNote(rs.getLong(1));
			pn.setDeliveryDate(rs.getDate(2));
			pn.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
			pn.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(4)));
			pn.setNoteNumber(rs.getLong(5));
			pn.setNoOfGarmentsInLocker(rs.getInt(6));
			pn.setNoOfLockers(rs.getInt(7));
			long freeOfChargeReasonID = rs.getLong(8);
			if (rs.wasNull()) {
				pn.setFreeOfChargeReason(null);
			} else {
				pn.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
			}
			pn.setOrigin(rs.getInt(9));
			pn.setProcessBU(new BusinessUnit(rs.getLong(10)));
			pn.setInvoiceBU(new BusinessUnit(rs.getLong(11)));

			// Issues one extra query per note read.
			pn.setAllPNContainers(getAllPNContainers(pn.getID()));
			pn.setForDeliveredNotInvoicedQty(forDeliveredNotInvoicedQty);

			al.add(pn);
		}
		return al;
	}

	/**
	 * Returns a summary of each note for the customer whose status is in the given list and whose
	 * delivery date falls between startDate and toDate, both inclusive. Only notes with at least
	 * one line or container that has no invoice header are included. Returns null when an
	 * exception is handled.
	 */
	@Override
	public ArrayList getNotesInfo(long customerID, ArrayList statuses, long invoiceBU, Date startDate, Date toDate, boolean directEU) throws ServerArchipelException {

            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // Status IDs are numeric and joined with commas directly into the IN list, for
                // example 3, 7 and 9 give "3,7,9".
                String inClause = "";
                Iterator it = statuses.iterator();
                StringBuilder resultInClause = new StringBuilder("");
                while (it.hasNext()) {
                    Status status = (Status) it.next();
                    if ("".equals(resultInClause.toString())) {
                        ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"" + status.getID()});
                    } else {
                        ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"," + status.getID()});
                    }
                }
                inClause = resultInClause.toString();
                String sqlStatement
                        = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.STATUS_ID, STATUS.CODE, " + getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS")
                        + ", PN.ORIGIN "
                        + "from PACKINGNOTE PN "
                        + "    , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, STATUS "
                        + "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                        + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                        + "and PN.STATUS_ID = STATUS.STATUS_ID "
                        + "and DEP.CUSTOMER_ID = ? "
                        + "and PN.STATUS_ID in (" + inClause + ") "
                        + "and " + (invoiceBU > 0 ? (directEU ? "(PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ?) "
                                        + //for directEU also notes processed in the invoiceBU
                                        "and " : "PN.INVOICEBUSINESSUNIT_ID = ? "
                                        + "and ") : "") + "PN.DELIVERYDATE >= ? "
                        + "and PN.DELIVERYDATE <= ? "
                        + "and  ( exists ( SELECT 1 FROM  PACKINGNOTELINE PNL \n         " + "WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " + "and nvl(PNL.INVOICEHEADER_ID, 0) = 0) " + "or exists (select 1 from packingnotecontainer pnc where pnc.packingnote_id = pn.packingnote_id and nvl(pnc.invoiceheader_id, 0) = 0) "
                        + ") ";

                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                // The first placeholder belongs to the description sub-select in the select list,
                // so the language ID must be bound before the customer ID.
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                stmt.setLong(index++, customerID);
                // The number of business unit bindings must match the SQL branch chosen above:
                // none, one, or two for directEU.
                if (invoiceBU > 0) {
                    stmt.setLong(index++, invoiceBU);
                    if (directEU) {
                        stmt.setLong(index++, invoiceBU);
                    }
                }
                stmt.setDate(index++, startDate);
                stmt.setDate(index++, toDate);

                ArrayList al = new ArrayList();

                PackingNote pn = null;

                rs = stmt.executeQuery();
                while (rs.next()) {
                    pn = new PackingNote(rs.getLong(1));
                    pn.setNoteNumber(rs.getLong(2));
                    pn.setDeliveryDate(rs.getDate(3));
                    pn.setStatus(new Status(rs.getLong(4)));
                    pn.getStatus().setCode(rs.getString(5));
                    // The status description is attached in the current session language only.
                    pn.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
                    pn.setOrigin(rs.getInt(7));
                    al.add(pn);
                }
                return al;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }

            return null;
	}

	/**
	 * A note counts as invoiced when any of its lines or containers carries an invoice header ID
	 * greater than 0. On a handled exception, false is returned.
	 */
	@Override
	public boolean isNoteInvoiced(long packingNoteId) throws ServerArchipelException {

            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            boolean isInvoiced = false;

            try {
                String sqlStatement = "SELECT MAX(pnl.invoiceheader_id) \n"
                                + "FROM packingnoteline pnl \n"
                                + "WHERE pnl.packingnote_id = ? \n"
                                + "      AND pnl.invoiceheader_id IS NOT NULL";
                // Each aggregate branch yields exactly one row, which may be null. Only the first
                // row of the union is read.
                sqlStatement += " UNION ";
                sqlStatement += "SELECT MAX(pnc.invoiceheader_id) \n"
                                        + "FROM packingnotecontainer pnc \n"
                                        + "WHERE pnc.packingnote_id = ? \n"
                                        + "      AND pnc.invoiceheader_id IS NOT NULL";

                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setLong(index++, packingNoteId);
                // The same note ID is bound for both branches of the union.
                stmt.setLong(index++, packingNoteId);

                rs = stmt.executeQuery();
                long invoiceId = -1;
                if (rs.next()) {
                    invoiceId = rs.getLong(1);
                    if (rs.wasNull()) {
                        invoiceId = -1;
                    }
                }
                isInvoiced = invoiceId > 0;

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            return isInvoiced;
	}

	/**
	 * Checks whether a note other than correctionNoteId already names the corrected note's note
	 * number as its corrected note number. On a handled exception, false is returned.
	 */
	@Override
	public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException {

            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            boolean isAlreadyCorrectedByAnotherNote = false;

            try {
                String sqlStatement = "SELECT MAX(n.packingnote_id) \n"
                                + "FROM packingnote n \n"
                                + "WHERE n.packingnote_id <> ? \n"
                                + "      AND n.correctednotenumber = (SELECT c.notenumber FROM packingnote c WHERE c.packingnote_id = ?) \n";
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // The first placeholder excludes the correction note itself. The second selects
                // the note whose number is being corrected, so the argument order is the reverse
                // of the parameter order.
                stmt.setLong(idx++, correctionNoteId);
                stmt.setLong(idx++, correctedNoteId);

                rs = stmt.executeQuery();
                long anotherCorrectionNoteId = -1;
                if (rs.next()) {
                    anotherCorrectionNoteId = rs.getLong(1);
                    // MAX over no rows returns a single null, which is treated as no other
                    // correction.
                    if (rs.wasNull()) {
                        anotherCorrectionNoteId = -1;
                    }
                }
                isAlreadyCorrectedByAnotherNote = anotherCorrectionNoteId > 0;

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }

            return isAlreadyCorrectedByAnotherNote;
	}

}
