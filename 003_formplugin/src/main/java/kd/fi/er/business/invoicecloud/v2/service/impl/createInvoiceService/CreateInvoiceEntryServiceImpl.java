/*
 * Creates one invoice entry row per prepared field map, in map order, and records each new row's
 * id under its serial number. The expense-row and incremental steps link invoices through those
 * ids, so this step has to run before them.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 发票分录字段值写入单据的发票分录
 */
public class CreateInvoiceEntryServiceImpl implements CreateInvoiceServiceI {
    private final InvoiceContext ctx;
    private final IDataModel model;

    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        this.ctx = invoiceContext;
        this.model = model;
    }

    @Override
    public void process() {
        for (Map.Entry<String, Map<String, Object>> entry : ctx.invoiceEntries.entrySet()) {
            int row = model.createNewEntryRow("invoiceentry");
            ctx.invoiceEntryIds.put(entry.getKey(), InvoiceProcessUtil.getOrSetRowId(model.getEntryEntity("invoiceentry").get(row)));
            fill(model, row, entry.getValue());
        }
    }

    public static void fill(IDataModel model, int row, Map<String, Object> values) {
        // Fields are set in the map's insertion order.
        values.forEach((field, value) -> model.setValue(field, value, row));
    }
}
