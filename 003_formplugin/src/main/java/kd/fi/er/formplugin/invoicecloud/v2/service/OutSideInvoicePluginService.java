/*
 * Handles the invoice-cloud callbacks for a form plugin: after a PC import, a PC edit, a PC
 * attachment delete and a mobile import. The PC import reads a map from the closed dialog and
 * splits the comma-separated serial numbers in "msg". It queries invoice details through
 * APIHelper, logs the raw and detailed data, passes the invoices to plugin.executeProcess, and
 * then reloads the attachment list. The PC edit first finds the "invoiceentry" row by the old
 * serial number, then queries the new invoice and hands it to plugin.editInvoice. The mobile
 * import follows the same query, log and process path, but takes its serial numbers from a message
 * string; the mobile edit and delete hooks have empty bodies.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class OutSideInvoicePluginService implements InvoiceFormPluginService {
    private final static Log log = LogFactory.getLog(OutSideInvoicePluginService.class);

    @Override
    public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        Object returnData = closedCallBackEvent.getReturnData();
        // The return data is null when the dialog closes without a result; importInvoice returns
        // early on null, and the attachment refresh below is skipped.
        Map<String, String> returnMap = (Map<String, String>) returnData;
        importInvoice(returnMap, plugin);
        //导入发票后查询影像列表，放到外部公共处理
        if (returnMap != null) {
            // The attachments are reloaded whenever data came back, even when "state" was not "0"
            // and only an error was shown.
            InvoicePluginUtils.getInvoiceAttachments(plugin);
        }
    }

    @Override
    public void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        IFormView view = plugin.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, String> returnMap = (Map<String, String>) returnData;
        if (returnMap == null) {
            return;
        }
        // serialNo is the new number produced by the edit; oldSerialNo identifies the existing
        // entry row that is replaced.
        String serialNo = returnMap.get("serialNo");
        String oldSerialNo = returnMap.get("oldSerialNo");
        if (StringUtils.isBlank(serialNo)) {
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
            return;
        }
        if(StringUtils.isBlank(oldSerialNo)){
            view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空, 请联系管理员", "AbstractImportInvoicePlugin_3", "fi-er-formplugin"));
            return;
        }
        log.info("serialNo:" + serialNo+"; oldSerialNo:"+oldSerialNo);
        //判断发票分录是否存在该serialNo
        DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
        // Only the first row whose "serialno" matches is checked, and the row itself is not used
        // afterwards; editInvoice locates its target by oldSerialNo.
        Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter(invoice -> StringUtils.equals(invoice.getString("serialno"), oldSerialNo)).findFirst();
        if(!invoiceEntryOp.isPresent()){
            view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录", "AbstractImportInvoicePlugin_4", "fi-er-formplugin"));
            return;
        }
        //根据修改发票返回的流水号查询发票
        try {
            QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNo);
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, plugin.getAfterSelectInvoicePluginProxy());
            // Only the first returned invoice is applied; an empty result throws here, and the
            // catch below shows it as the data-structure error.
            plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
        } catch (Exception e) {
            log.error(e);
            //查询异常提示联系管理员
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
        }
        // This runs after a successful edit and also after a caught query failure, but not after
        // any of the early returns above.
        InvoicePluginUtils.getInvoiceAttachments(plugin);
    }

    @Override
    public void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin,InvoiceEvent event) {
        //刷新影像列表
        List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(plugin);
        // The list is queried again from the service rather than edited locally, so the view
        // reflects the deletion.
        InvoicePluginUtils.updateAttachments(plugin, plugin.getView(), true, attachVos);
    }

    @Override
    public void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin,InvoiceEvent event) throws Exception {
        IFormView view = plugin.getView();
        // For mobile, the event's return data is a message string; the serial numbers are
        // extracted from it rather than from a map.
        String msg = (String) event.getReturnData();
        // billNo stays empty when the form has no "billno" property, so the log entries are
        // written with an empty bill number.
        String billNo = "";
        // 获取单据编号
        if (view.getModel().getProperty("billno") != null) {
            billNo = (String) view.getModel().getValue("billno");
        }
        // 获取外部发票流水号
        String serialNosStr = InvoicePluginUtils.getOutSideInvoiceSerialNos(msg);
        if (StringUtils.isBlank(serialNosStr)) {
            // A blank result means nothing was picked, so it is only logged and no notification is
            // shown.
            log.info("【发票云】外部 未选中发票:" + msg);
            return;
        }
        // 记录原始发票返回信息
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, "采集发票序列号", msg);
        // 调用发票云查验接口查询发票详细信息
        QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNosStr);
        // Unlike the PC path, no after-select proxy is passed and nothing is caught, so query
        // errors propagate through the declared throws clause, and the result goes to
        // executeProcess without an emptiness check.
        List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
        // 记录原始发票详细信息
        InvoiceLogUtils.insertBatchLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO.getDesc(), invoiceVOs);
        // 调用单据处理操作
        plugin.executeProcess(invoiceVOs);
        // 查询影像清单存储到缓存中方便影像数据赋值和渲染
        InvoicePluginUtils.getInvoiceAttachments(plugin, msg);
    }

    @Override
    public void afterEditInvoiceMob(AbstractImportInvoicePlugin plugin,InvoiceEvent event) {

    }

    @Override
    public void afterDeleteAttachmentMob(AbstractImportInvoicePlugin plugin,InvoiceEvent event) {
    }

    /**
     * 导入发票处理
     */
    private void importInvoice(Map<String, String> m, AbstractImportInvoicePlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // 选择结果为空 直接返回
        if (m == null) {
            return;
        }
        // "0" marks a successful selection; any other state shows the returned "msg" as the error
        // text.
        if ("0".equals(m.get("state"))) {
            //发票云打开开关, 模拟数据
            if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                //模拟查询发票信息
                InvoicePluginUtils.executeDevInvoice(m, plugin);
                // In dev mode with the simulator switch on, simulated invoices replace the real
                // query and logging.
                return;
            }
            //发票云返回的msg对应serialNo
            String serialNosStr = m.get("msg");
            serialNosStr = StringUtils.defaultIfBlank(serialNosStr, "");
            // For example, "A,,B,A" yields the set {A, B}; the set only decides whether anything
            // was selected, while the query below is still built from the raw string.
            String[] serialNoArr = serialNosStr.split(",");
            Set<String> serialNos = Arrays.stream(serialNoArr).filter(StringUtils::isNotBlank).collect(Collectors.toSet());//去重
            try {
                if (serialNos != null && !serialNos.isEmpty()) {
                    String billNo = "";
                    // 获取单据编号
                    IDataEntityProperty billNoProp = model.getProperty("billno");
                    if (billNoProp != null) {
                        billNo = (String) model.getValue("billno");
                    }
                    // 调用发票云查验接口查询发票详细信息
                    QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNosStr);
                    // 记录原始发票返回信息
                    InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, "采集发票序列号", m.toString());
                    // The plugin's after-select proxy is passed so that extension hooks take part
                    // in the detail query.
                    List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, plugin.getAfterSelectInvoicePluginProxy());
                    // 记录原始发票详细信息
                    InvoiceLogUtils.insertBatchLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO.getDesc(), invoiceVOs);
                    // 调用单据处理操作
                    if(!CollectionUtils.isEmpty(invoiceVOs)){
                        // An empty query result leaves the bill unchanged without any message.
                        plugin.executeProcess(invoiceVOs);
                    }
                } else {
                    view.showErrorNotification(ResManager.loadKDString("未选中发票", "AbstractImportInvoicePlugin_5", "fi-er-formplugin"));
                    log.info("未选中发票");
                }
            } catch (InvoiceCloudException e) {
                // Invoice-cloud errors are shown to the user and the method continues; any other
                // exception is rethrown as a KDException carrying the full stack text.
                view.showErrorNotification(e.getMessage());
                log.error(e);
            } catch (Exception e) {
                throw new KDException(ThrowableHelper.toString(e));
            }
            // This log line also runs after an InvoiceCloudException has been handled, and for an
            // empty selection.
            log.info("【发票导入】AWS接收到pc端选择导入的发票数据:" + StringUtils.defaultIfBlank(serialNosStr, ""));
        } else {
            view.showErrorNotification(m.get("msg"));
        }

    }
}
