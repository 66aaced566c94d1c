/*
 * Grouping step whose tax sum can include non-deductible tax.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

public interface MergeInvoiceService extends IInvoiceService {

    void setImportNonDeductionTaxAmount(boolean importNonDeductionTaxAmount);
}
