package kd.fi.er.formplugin.invoicecloud.v2;

/**
 * 日常报销单导入发票并合为一行费用明细
 */
public class ImportInvoiceForDailyReimInOneExpenseItemPlugIn extends AbstractImportInvoiceForReimInOneExpenseItem {
}
