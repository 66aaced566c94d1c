/*
 * Marker type for steps that fix invoice values before use.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

public interface PreHandleInvoiceService extends IInvoiceService {
}
