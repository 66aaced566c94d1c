/*
 * Contract for handling invoice-cloud page callbacks, split by client: import, edit and attachment
 * deletion each have a PC method and a mobile method. Every method gets the calling plugin and the
 * wrapped callback, and only the mobile import declares a checked exception.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;

/**
 * 发票云页面回调的处理方式（外部发票云或 XH）
 */
public interface InvoiceFormPluginService {

    void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) throws Exception;

    void afterEditInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    void afterDeleteAttachmentMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event);
}
