/*
 * One step of an invoice import, run through process().
 */
package kd.fi.er.business.invoicecloud.v2.service;

/**
 * 发票导入的一个处理环节
 */
public interface IInvoiceService {

    void process();
}
