/*
 * Marker type for steps that carry results into another bill.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

public interface IncrementalServiceI extends IInvoiceService {
}
