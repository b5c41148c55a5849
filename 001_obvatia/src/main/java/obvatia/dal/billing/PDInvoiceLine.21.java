package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    private PDInvoiceLineDetail pdInvoiceLineDetail;
    private PDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;

    
    /**
     * Reads the invoice line columns in select order starting at idx and returns the index just
     * past the last one read, so the caller can continue with the next block of columns. Adding,
     * removing or reordering a column here must match the select list exactly, or every later
     * field shifts.
     */
    private int loadInvoiceLine(final ResultSet rs, int idx, final InvoiceLine invoiceLine) throws SQLException {
        long id;
        // A null foreign key leaves the reference unset; wasNull must be checked right after the
        // getter it refers to, before any other column is read.
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setInvoiceHeader(new InvoiceHeader(id));
        }
        invoiceLine.setLineNumber(rs.getInt(idx++));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setInvoiceLineType(new InvoiceLineType(id));
        }
        invoiceLine.setCode(rs.getString(idx++));
        invoiceLine.setDescription(rs.getString(idx++));
        invoiceLine.setAdjustmentAmount(rs.getDouble(idx++));
        invoiceLine.setAdjustmentPrice(rs.getDouble(idx++));
        invoiceLine.setAdjustmentBilledQty(rs.getDouble(idx++));
        // Flag columns count as true only for "Y"; null or any other value gives false.
        invoiceLine.setExtend("Y".equals(rs.getString(idx++)));
        invoiceLine.setAmount(rs.getDouble(idx++));
        invoiceLine.setDiscountPercentage(rs.getDouble(idx++));
        // -999 marks a missing price
        double dbl = rs.getDouble(idx++);
        if(rs.wasNull()) {
            invoiceLine.setPrice(-999.0);
        } else {
            invoiceLine.setPrice(dbl);
        }
        invoiceLine.setBilledQty(rs.getDouble(idx++));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setAdjustmentReason(new ReasonCode(id));
        }
        // The tax group has only its code filled in; other fields of the group are not loaded.
        String code = rs.getString(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setTaxGroup(new TaxGroup());
            invoiceLine.getTaxGroup().setCode(code);
        }
        invoiceLine.setTaxType(rs.getInt(idx++));
        invoiceLine.setSubjectToMinimum("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setTurnoverGroup(new TurnoverGroup(id));
        }
        invoiceLine.setSystemUserID(rs.getLong(idx++));
        invoiceLine.setTimestamp(rs.getTimestamp(idx++));
        invoiceLine.setRemark(rs.getString(idx++));
        invoiceLine.setGenerated("Y".equals(rs.getString(idx++)));
        invoiceLine.setInvoiceLineSubType(rs.getLong(idx++));
        invoiceLine.setLossWeeksToGo(rs.getInt(idx++));
        invoiceLine.setCredit("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setProcessingBusinessUnit(new BusinessUnit(id));
        }

        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setCreditedInvoiceLine(new InvoiceLineProduct(id));
        }
        invoiceLine.setInventoryCategoryID(rs.getLong(idx++));
        invoiceLine.setInventoryCategoryCode(rs.getString(idx++));

        code = rs.getString(idx++);
        if(!rs.wasNull()) {
        	invoiceLine.setBudgetCode(code);
        }
        invoiceLine.setOriginalAmount(rs.getDouble(idx++));
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setContractPO(new ContractPurchaseOrder(id));
        }
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLine.setContractPOLine(new ContractPurchaseOrderLine(id));
        }
        invoiceLine.setRepairNumberOfMinutes(rs.getInt(idx++));
        invoiceLine.setRepairPricePerMinute(rs.getDouble(idx++));

        // A null coefficient is stored as -999.0, the same marker used for a missing price, so
        // zero stays a real value.
        double coefficientDb = rs.getDouble(idx++);
        if (rs.wasNull()) {
	        invoiceLine.setContractCoefficient(-999.0);
        } else {
	        invoiceLine.setContractCoefficient(coefficientDb);
        }
        
        return idx;
    }


    /**
     * Unlike the sequential loaders, this one uses fixed offsets. offsetIdx+1 is the line product
     * ID and offsetIdx+2 to offsetIdx+47 are read by loadInvoiceLineProduct, so a caller passing
     * offsetIdx 40 uses columns 41 to 87.
     */
    private void loadInvoiceLineProductFromRS(final ResultSet rs, int offsetIdx, final InvoiceLineProduct invoiceLineProduct,  Language currentLanguage) throws SQLException {

        invoiceLineProduct.setID(rs.getLong(offsetIdx+1));
        loadInvoiceLineProduct(rs, offsetIdx, invoiceLineProduct, currentLanguage);

    }
    

    /**
     * Columns are read by absolute position (offsetIdx plus a fixed number), so the read order may
     * differ from the column order, as for offsets 46 and 45 further down.
     */
    private void loadInvoiceLineProduct(final ResultSet rs, int offsetIdx, final InvoiceLineProduct invoiceLineProduct,  Language currentLanguage) throws SQLException {
        
        long idProduct = rs.getLong(offsetIdx+2);
        if ( rs.wasNull()) {
            invoiceLineProduct.setProduct(null);
        } else {
            invoiceLineProduct.setProduct( new Product(idProduct));
            // Product code and description are copied from the invoice line itself, so the line's
            // own code and description must be loaded before this method is called.
            invoiceLineProduct.getProduct().setShortDescription(rs.getString(offsetIdx+6));
            
            invoiceLineProduct.getProduct().setCode(invoiceLineProduct.getCode());
            // The product description is tagged with the caller's current language.
            invoiceLineProduct.getProduct().addDescription(new DescriptionObject('X', currentLanguage, invoiceLineProduct.getDescription()));
        }
        
        
        long idSizeDefinition = rs.getLong(offsetIdx+3);
        if ( rs.wasNull()) {
            invoiceLineProduct.setSizeDefinition(null);
        } else {
            invoiceLineProduct.setSizeDefinition( new SizeDefinition(idSizeDefinition));
            invoiceLineProduct.getSizeDefinition().setCode(rs.getString(offsetIdx+13));
            // Size definition and finishing method descriptions are stored with a null language.
            invoiceLineProduct.getSizeDefinition().addDescription(new DescriptionObject('X', null, rs.getString(offsetIdx+16)));
        }
        
        long idFinMeth = rs.getLong(offsetIdx+4);
        if ( rs.wasNull()) {
            invoiceLineProduct.setFinishingMethod(null);
        } else {
            invoiceLineProduct.setFinishingMethod( new FinishingMethod(idFinMeth));
            invoiceLineProduct.getFinishingMethod().setCode(rs.getString(offsetIdx+15));
            invoiceLineProduct.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(offsetIdx+14)));
        }

        long idWeighCateg = rs.getLong(offsetIdx+5);
        if ( rs.wasNull()) {
            invoiceLineProduct.setWeighingCategory(null);
        } else {
            invoiceLineProduct.setWeighingCategory( new WeighingCategory(idWeighCateg));
        }
        
        // The wearer name column is used in both branches: as the sales wearer name when there is
        // no wearer employment, otherwise as the wearer's full name.
        String wearerNameOnInvoiceLine = rs.getString(offsetIdx+8);
        
        // The name is read before the employment ID so that wasNull below refers to the employment
        // ID column.
        long idWearerEmp = rs.getLong(offsetIdx+7);
        if ( rs.wasNull()) {
            invoiceLineProduct.setWearerEmployment(null);
            invoiceLineProduct.setSalesWearerName(wearerNameOnInvoiceLine);
        } else {
            invoiceLineProduct.setWearerEmployment(new WearerEmployment(idWearerEmp));
            // Wearer and locker are new objects filled only from this row; they carry no IDs.
            invoiceLineProduct.getWearerEmployment().setWearer(new Wearer());
            invoiceLineProduct.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(offsetIdx+12));
            invoiceLineProduct.getWearerEmployment().getWearer().setFullName(wearerNameOnInvoiceLine);
            
            invoiceLineProduct.getWearerEmployment().setLocker(new Locker());
            invoiceLineProduct.getWearerEmployment().getLocker().setLocker(rs.getString(offsetIdx+9));
            invoiceLineProduct.getWearerEmployment().getLocker().setBank(rs.getString(offsetIdx+10));
            invoiceLineProduct.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(offsetIdx+11));
        }

        invoiceLineProduct.setInvoiceQtyColumn(rs.getLong(offsetIdx+17));
        invoiceLineProduct.setInventoryQty(rs.getDouble(offsetIdx+18));
        invoiceLineProduct.setDeliveredQty(rs.getDouble(offsetIdx+19));
        // A product group is always created, even when its code and description columns are null.
        invoiceLineProduct.setProductGroup( new ProductGroup());
        invoiceLineProduct.getProductGroup().setCode(rs.getString(offsetIdx+21));
        invoiceLineProduct.getProductGroup().addDescription( new DescriptionObject('X', currentLanguage, rs.getString(offsetIdx+20)));
        invoiceLineProduct.setAbusedQuantity(rs.getLong(offsetIdx+22));
        invoiceLineProduct.setSoilQuantity(rs.getLong(offsetIdx+23));
        invoiceLineProduct.setSoilCountMethod(rs.getInt(offsetIdx+24));
        invoiceLineProduct.setBillingMethod(rs.getInt(offsetIdx+25));
        invoiceLineProduct.setSystemUserID(rs.getLong(offsetIdx+26));
        invoiceLineProduct.setTimestamp(rs.getTimestamp(offsetIdx+27));
        invoiceLineProduct.setDelayedEvenExchange(rs.getInt(offsetIdx+28));
        // A null replacement price becomes -999 so it can be told apart from a real price of zero.
        invoiceLineProduct.setReplacementPrice(rs.getDouble(offsetIdx+29));
        if(rs.wasNull()) {
            invoiceLineProduct.setReplacementPrice(-999);
        }
        invoiceLineProduct.setRelatedProduct(rs.getInt(offsetIdx+30));
        invoiceLineProduct.setDeliverySchemeCode(rs.getString(offsetIdx+31));
        invoiceLineProduct.setSoil1(rs.getLong(offsetIdx+32));
        invoiceLineProduct.setSoil2(rs.getLong(offsetIdx+33));
        invoiceLineProduct.setSoilAverage(rs.getDouble(offsetIdx+34));
        invoiceLineProduct.setMinQuantity(rs.getLong(offsetIdx+35));
        invoiceLineProduct.setMinPercentage(rs.getDouble(offsetIdx+36));
        // Over/under use stays null when the column is null instead of being read as 0.
        double qtyUnder = rs.getDouble(offsetIdx+37);
        if (!rs.wasNull()) {
            invoiceLineProduct.setQtyOverUnderUse(qtyUnder);
        } else {
            invoiceLineProduct.setQtyOverUnderUse(null);
        }
        invoiceLineProduct.setAdjustmentDeliveredQty(rs.getDouble(offsetIdx+38));
        invoiceLineProduct.setPriceFactor(rs.getInt(offsetIdx+39));

        invoiceLineProduct.setStartdate(rs.getDate(offsetIdx + 40));
        invoiceLineProduct.setEnddate(rs.getDate(offsetIdx + 41));
		invoiceLineProduct.setBasePrice(rs.getDouble(offsetIdx + 42));
		
		long invoiceCorrectionType = rs.getLong(offsetIdx + 43);
		if(rs.wasNull()) {
			invoiceLineProduct.setInvoiceCorrectionType(null);
		} else {
			invoiceLineProduct.setInvoiceCorrectionType(new InvoiceCorrectionType(invoiceCorrectionType));
		}
		
		long correctedInvoiceHeader = rs.getLong(offsetIdx + 44);
		if(rs.wasNull()) {
			invoiceLineProduct.setCorrectedInvoiceHeader(null);
		} else {
			invoiceLineProduct.setCorrectedInvoiceHeader(new InvoiceHeader(correctedInvoiceHeader));
		}
		
		// Read before offsetIdx+45; order does not matter because access is by absolute index, but
		// wasNull must still follow its own getter.
		long plpcID = rs.getLong(offsetIdx + 46);
		if(rs.wasNull()) {
			invoiceLineProduct.setProductListPerCustomer(null);
		} else {
			invoiceLineProduct.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
		}

		invoiceLineProduct.setNumberOfWeeks(rs.getInt(offsetIdx + 45));
        invoiceLineProduct.setSwingSuitBilledQty(rs.getLong(offsetIdx + 47));
    }


    /**
     * offsetIdx-free variant: reads the ID at idx, then the remaining various-line columns, and
     * returns the next free index.
     */
    private int loadInvoiceLineVariousFromRS(final ResultSet rs, int idx, final InvoiceLineVarious invoiceLineVarious) throws SQLException {

        invoiceLineVarious.setID(rs.getLong(idx++));
        return loadInvoiceLineVarious(rs, idx, invoiceLineVarious);
    }
    
    
    private int loadInvoiceLineVarious(final ResultSet rs, int idx, final InvoiceLineVarious invoiceLineVarious) throws SQLException {

        // A null transaction type is stored as -999 so 0 remains a valid type.
        int transType = rs.getInt(idx++);
        if(rs.wasNull()) {
            invoiceLineVarious.setTransactionType(-999);
        } else {
            invoiceLineVarious.setTransactionType(transType);
        }
        invoiceLineVarious.setTransactionDate(rs.getDate(idx++));
        invoiceLineVarious.setPercentage(rs.getDouble(idx++));
        invoiceLineVarious.setOverAmount(rs.getDouble(idx++));
        invoiceLineVarious.setSystemUserID(rs.getLong(idx++));
        invoiceLineVarious.setTimestamp(rs.getTimestamp(idx++));
        invoiceLineVarious.setMinimumAmount(rs.getDouble(idx++));
        invoiceLineVarious.setMaximumAmount(rs.getDouble(idx++));

        return idx;
    }


    /**
     * The first column is the detail ID; when it is null the line gets no detail and only that one
     * column is consumed. Otherwise the detail persistence delegate reads the following columns
     * and returns the index after them.
     */
    private int loadInvoiceLineDetailFromRS(final ResultSet rs, int idx, InvoiceLine invoiceLine) throws SQLException {
        
        InvoiceLineDetail invoiceLineDetail = null;
        long id = rs.getLong(idx++);
        if(!rs.wasNull()) {
            invoiceLineDetail = new InvoiceLineDetail(id);
            idx = pdInvoiceLineDetail.loadInvoiceLineDetail(rs, idx, invoiceLineDetail );
        }
        invoiceLine.setInvoiceLineDetail(invoiceLineDetail);
        
        return idx;
    }
    
    /**
     * Same pattern as the detail loader: a null ID leaves the extra info null, otherwise the extra
     * info delegate reads the columns that follow.
     */
    private int loadInvoiceLineExtraInfoFromRS(final ResultSet rs, int idx, InvoiceLine invoiceLine) throws SQLException {
        
        InvoiceLineExtraInfo invoiceLineExtrainfo = null;
        long id = rs.getLong(idx++);
        if(!rs.wasNull()) {
        	invoiceLineExtrainfo = new InvoiceLineExtraInfo(id);
            idx = pdInvoiceLineExtraInfo.loadInvoiceLineExtraInfo(rs, idx, invoiceLineExtrainfo );
        }
        invoiceLine.setInvoiceLineExtraInfo(invoiceLineExtrainfo);
        
        return idx;
    }

    /**
     * Clears the rebilled-line reference on every rebill record that points to a line of the given
     * invoice, so those adjustment lines can be rebilled again once the invoice is cancelled.
     */
    @Override
    public void resetReBillAdjustmentLinesForCancelInvoice(long invoiceID) throws ServerArchipelException {
		
		// The connection comes from the current transaction and is not closed here; committing or
		// rolling back is left to that transaction.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int idx;
		try {
			String sqlStatement = 		
				"update INVOICELINEREBILL ilrb " +
				"                    set ilrb.REBILLEDINVOICELINE_ID = null " +
				"                   where exists (select 1 " +
				"                                  from INVOICELINE il " +
				"                                 where il.INVOICEHEADER_ID = ? " +
				"                                   and il.INVOICELINE_ID = ilrb.REBILLEDINVOICELINE_ID)";
			stmt =  con.prepareStatement(sqlStatement);
			
			idx = 1;
			stmt.setLong(idx++, invoiceID);
			// An invoice with no lines, or whose lines are not referenced, updates zero rows
			// without error.
			stmt.executeUpdate();
			
		} catch (Exception e) {
			// Any failure, including SQL errors, is passed to the server exception handler instead
			// of being thrown directly.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement is closed; it is closed even when preparing or executing failed.
			DbUtils.close(stmt);
		}
    }

}
