/*
 * Marker type for steps that drop invoices from the import.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

public interface RemoveInvoiceService extends IInvoiceService {
}
