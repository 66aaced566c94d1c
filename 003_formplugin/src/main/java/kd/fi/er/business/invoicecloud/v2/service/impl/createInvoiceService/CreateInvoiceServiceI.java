/*
 * Marker type for steps that write invoice entry rows.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

public interface CreateInvoiceServiceI extends IInvoiceService {
}
