/*
 * Mobile form plugin for importing invoices by expense item. It picks the merge service from the
 * click key and routes clicks on the "importinvoiceallforone" and "importinvoicemergebyitem"
 * controls to importInvoiceMob.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceForReimMobByItemEntry extends AbstractImportInvoiceForReimByItemEntry implements InvoiceMobClientInterface {

	@Override
	public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
		// "importinvoicemergebyitem" merges invoices per item under the form's entity id; any
		// other key merges all invoices into one, keyed by the selected expense entry id. Both
		// copy the non-deduction tax setting.
		String clickKey = getClickKey();
		if (StringUtils.equals(clickKey, "importinvoicemergebyitem")) {
			MergeInvoiceServiceImpl service = new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), getModel());
			service.setImportNonDeductionTaxAmount(this.isNonOffsetImportTaxAmout());
			return service;
		} else {
			MergeInvoicesInOneServiceImpl service = new MergeInvoicesInOneServiceImpl(invoiceContext, this.getOrSetSelectedExpenseEntryId(), getModel());
			service.setImportNonDeductionTaxAmount(this.isNonOffsetImportTaxAmout());
			return service;
		}
	}

	@Override
	public void click(EventObject evt) {
		// The parent click handling runs first, and only control sources with one of the two
		// import keys start a mobile import.
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Control) {
			Control ctl = (Control) source;
			String key = ctl.getKey();
			if (StringUtils.equals(key, "importinvoiceallforone") || StringUtils.equals(key, "importinvoicemergebyitem")) {
				importInvoiceMob(key);
			}
		}
	}
}
