/*
 * Stops the import with an error when the bill has no cost-bearing company.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 日常报销导入前校验：发票按费用承担公司核对，未填写时不导入
 */
public class DailyReimburseBeforeImportInvoiceServiceImpl implements BeforeImportInvoiceService {
    private final IDataModel model;

    public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        this.model = model;
    }

    @Override
    public void process() {
        // Only the company field is checked and the invoice context is not read. An empty value
        // raises an InvoiceCloudException to the caller.
        if (model.getValue("costcompany") == null) {
            throw new InvoiceCloudException(ResManager.loadKDString("请先填写费用承担公司再导入发票。", "DailyReimburseBeforeImportInvoiceServiceImpl_0", "fi-er-formplugin"));
        }
    }
}
