/*
 * PC form plugin for importing invoices into expense item rows of daily or travel reimbursement
 * bills. It supports two modes: "expenseimportinvoice" imports into the selected expense row, and
 * "mergebyitem" merges by rule into a chosen row that has no invoice yet. beforeItemClick guards
 * the rule mode, importInvoiceByExpenseOrTripItem runs validation and then opens the selection
 * page preset with the row's invoice serial numbers, and getMergeInvoiceService chooses the merge
 * strategy from the cached click key. isTrip returns false here, and a travel subclass can
 * override it to switch the expense date behaviour.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用明细导入发票(日常费用、差旅报销)PC端
 */
public abstract class AbstractImportInvoiceForReimPCByItemEntry extends AbstractImportInvoiceForReimByItemEntry implements InvoicePcClientInterface {

	private final static Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCByItemEntry.class);

	@Override
	protected String getCloseCallBackKey() {
		// The two callback keys match the two import buttons, and later steps tell the modes apart
		// by them.
		return "expenseimportinvoice";
	}

	@Override
	protected String getAnotherCloseCallBackKey() {
		return "mergebyitem";
	}

	@Override
	public void registerListener(EventObject e) {
		// A listener is only added when the control exists on the form, so layouts that lack a
		// button do not fail.
		if (this.getControl("expenseimportinvoice") != null) {
			this.addClickListeners("expenseimportinvoice");
		}

		if (this.getControl("mergebyitem") != null) {
			this.addClickListeners("mergebyitem");
		}
	}

	@Override
	public void showInvoiceList(List<String> serialNos) {
	}

	public boolean isTrip() {
		return false;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		//未选中分录行或选中的行分录已有发票信息时提示并取消操作
		super.beforeItemClick(evt);
		String clickKey = evt.getItemKey();
		if (StringUtils.equals(this.getAnotherCloseCallBackKey(), clickKey)) {
			DynamicObject selectedItem = this.getSelectedItem();
			if (selectedItem == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。", "AbstractImportInvoiceForReimPCByItemEntry_3", "fi-er-formplugin", new Object[0]));
				evt.setCancel(true);
			} else {
				String invoiceCode = selectedItem.getString("invoiceno_entry");
				if (StringUtils.isNotBlank(invoiceCode)) {
					this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行再进行按规则导入发票操作。", "AbstractImportInvoiceForReimPCByItemEntry_2", "fi-er-formplugin", new Object[0]));
					evt.setCancel(true);
				}
			}
		}
	}

	protected abstract boolean validateBeforeImport();

	/**
	 * Stops early if the subclass's validateBeforeImport fails; otherwise it either imports canned
	 * test data in dev mode or opens the selection page.
	 */
	protected void importInvoiceByExpenseOrTripItem(String entryIdentifier, String key) {
		//前置校验
		if (!validateBeforeImport()) {
			return;
		}
		//电子(开发)
		if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
			/**
			 * 该代码段为模拟获取电子发票数据, 如果要进行电子流程获取发票信息进行内部联调, 请移除该段代码.
			 */
			QueryBySerialNoAction action = new QueryBySerialNoAction("test");
			String apiReturnJson = action.execute();

			//解析json数据
			try {
				List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
				executeProcess(invoiceVOs);
			} catch (Exception e) {
				log.info("导入发票报错：", e);
				this.getView().showErrorNotification(e.getMessage());
			}

		} else {
			// A null serial list is passed on as an empty string.
			String serialNo = getEntryInvoiceSerialNo(entryIdentifier);
			super.showSelectedInvoicePage(serialNo == null ? "" : serialNo, getExtView(), key);
		}
	}

	/**
	 * Uses the first selected row of the given entry grid, so at least one row must be selected.
	 * It maps that row's id to the linked invoice ids and joins the matching serial numbers from
	 * "invoiceentry" with commas: two linked invoices with serials S1 and S2 give "S1,S2", and
	 * none gives "".
	 */
	private String getEntryInvoiceSerialNo(final String entryIdentifier) {
		EntryGrid entryGrid = this.getView().getControl(entryIdentifier);
		int[] selectedRows = entryGrid.getSelectRows();
		Long entryId = ErCommonUtils.getPk(this.getModel().getEntryEntity(entryIdentifier).get(selectedRows[0]));
		//通过标识从明细分录取到所有发票关联的主表发票实体
		Set<Long> invoiceIds = InvoiceUtils.mapInvoiceSet(getModel().getDataEntity(true), entryId);
		//拼接主表发票编码
		String serialNo = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").stream()
				.filter(v -> invoiceIds.contains(v.getPkValue()))
				.map(v -> v.getString("serialno"))
				.collect(Collectors.joining(","));
		return serialNo;
	}

	@Override
	public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
	}

	@Override
	public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new PreHandleInvoiceServiceImpl(invoiceContext);
	}

	@Override
	public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
		return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
	}

	@Override
	public String getTaxRegNum() {
		// The tax registration number comes from the cost-bearing company; with no company set, it
		// logs the fact and returns an empty string.
		DynamicObject costCompanyDO = (DynamicObject) getModel().getValue("costcompany");
		if (costCompanyDO == null) {
			log.info("当前单据费用承担公司为空");
			return "";
		}
		String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
		return taxRegNum;
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Adding a row to the invoice entry expands the invoice header container so the new
		// invoice is visible.
		String name = e.getEntryProp().getName();
		if (StringUtils.equals(name, "invoiceentry")) {
			//新增发票行时展开发票主表容器
			AdvContainer invoiceHeadAdvCtn = this.getControl("invoice_entry_container");
			invoiceHeadAdvCtn.setCollapse(false);
		}
	}

	@Override
	protected boolean isUseExpenseDate() {
		// Travel bills (isTrip true) do not use the expense date, and daily bills do.
		return !isTrip();
	}

	/**
	 * Does not call the parent implementation; only expense amount linkage is refreshed.
	 */
	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext context) {
		//刷新费用明细金额联动
		InvoiceProcessUtil.refreshLinkage(this.getExtView());
	}

	@Override
	public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
		// In the rule-merge mode, invoices merge by rule and the service is given the currently
		// selected item. Otherwise all invoices merge into the selected expense entry, and null is
		// returned when no entry id can be found.
		if (this.checkCacheClickKey(this.getAnotherCloseCallBackKey())) {
			MergeInvoiceServiceImpl service = new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), getModel());
			service.setCurSelectedItem(this.getSelectedItem());
			service.setImportNonDeductionTaxAmount(this.isNonOffsetImportTaxAmout());
			return service;
		} else {
			Long selectRowId = this.getOrSetSelectedExpenseEntryId();
			if (selectRowId == null) {
				return null;
			}
			MergeInvoicesInOneServiceImpl service = new MergeInvoicesInOneServiceImpl(invoiceContext, selectRowId, getModel());
			service.setImportNonDeductionTaxAmount(this.isNonOffsetImportTaxAmout());
			return service;
		}
	}
}
