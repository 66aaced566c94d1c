/*
 * Marker type for checks that run before invoices are imported.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

public interface BeforeImportInvoiceService extends IInvoiceService {
}
