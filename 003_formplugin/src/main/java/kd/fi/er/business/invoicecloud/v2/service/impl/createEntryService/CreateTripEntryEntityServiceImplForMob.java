/*
 * Trip-item row writer with isOrgOffset fixed to true, so the group's tax amount is always added
 * to the row.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 移动端行程表单：税额总是带出，由用户在行上调整进项转出
 */
public class CreateTripEntryEntityServiceImplForMob extends CreateTripItemEntryServiceImpl {

    public CreateTripEntryEntityServiceImplForMob(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext, model, true);
    }
}
