/*
 * Handles the PC callbacks for the XH invoice service. The import receives a JSON object, maps it
 * to SimpleXhInvoiceVO, and sends its invoices to handleInvoice, which first passes the raw JSON
 * to the after-select extension and then calls executeProcess. The attachments are then saved
 * straight from the payload. The edit reads the new serial number from the nested payload and the
 * old one from the page-cache key "oldSerialNo", which must already be there when the dialog
 * closes. It then queries the invoice detail and calls plugin.editInvoice. All three mobile hooks
 * have empty bodies.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class XHInvoicePluginService implements InvoiceFormPluginService {
    private final static Log log = LogFactory.getLog(XHInvoicePluginService.class);

    @Override
    public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        Object returnData = closedCallBackEvent.getReturnData();
        // Return data of any other type, including null when the dialog is cancelled, is ignored.
        if (returnData instanceof JSONObject) {
            JSONObject importInvoiceReturnData = (JSONObject) returnData;
            String jsonString = importInvoiceReturnData.toJSONString();
            // 接收返回的数据，转换成SimpleXhInvoiceVO
            SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
            if (simpleXhInvoiceVO == null) {
                return;
            }
            List<InvoiceVO> invoiceData = simpleXhInvoiceVO.getInvoiceData();
            // When the mapped VO has no invoice list, the top-level "data" array is used instead;
            // if that is also missing, nothing is processed and no attachments are saved.
            if (invoiceData == null) {
                JSONArray data = importInvoiceReturnData.getJSONArray("data");
                if (data == null) {
                    return;
                }
                List<InvoiceVO> invoiceVOS = data.toJavaList(InvoiceVO.class);
                simpleXhInvoiceVO.setInvoiceData(invoiceVOS);
            }
            // 处理发票缓存
            if (!simpleXhInvoiceVO.getInvoiceData().isEmpty() && !handleInvoice(plugin, simpleXhInvoiceVO, jsonString)) {
                return;
            }
            // 处理附件缓存
            InvoicePluginUtils.saveAttachment(plugin, plugin.getView(), simpleXhInvoiceVO.getAttachData());

        }
    }

    @Override
    public void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        IFormView view = plugin.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        JSONObject returnJson = (JSONObject) returnData;
        if (returnJson == null) {
            return;
        }
        log.info("修改发票后，发票云返回的数据-：{}", returnJson.toJSONString());
        // The new serial number is expected nested at data.data.serialNo in the callback payload;
        // a payload without it counts as a blank serial number.
        String serialNo = Optional.ofNullable(returnJson.getJSONObject("data")).map(data -> data.getJSONObject("data")).map(data -> data.getString("serialNo")).orElse(null);
          IPageCache cache = view.getPageCache();
          String oldSerialNo = cache.get("oldSerialNo");
          // The key is removed before any validation, so a stale old serial number is never reused
          // by a later edit, even when this one fails.
          cache.remove("oldSerialNo");
        if (StringUtils.isBlank(serialNo)) {
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
            return;
        }
        if (StringUtils.isBlank(oldSerialNo)) {
            view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空, 请联系管理员", "AbstractImportInvoicePlugin_3", "fi-er-formplugin"));
            return;
        }
        log.info("serialNo:" + serialNo + "; oldSerialNo:" + oldSerialNo);
        //判断发票分录是否存在该serialNo
        DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
        // This is an existence check only; editInvoice receives oldSerialNo rather than the row.
        Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter(invoice -> StringUtils.equals(invoice.getString("serialno"), oldSerialNo)).findFirst();
        if (!invoiceEntryOp.isPresent()) {
            view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录", "AbstractImportInvoicePlugin_4", "fi-er-formplugin"));
            return;
        }
        //根据修改发票返回的流水号查询发票
        try {
            QueryInvoiceDetailParam param = InvoiceUtils.buildQueryInvoiceDetailParam(plugin, plugin.getCostCompanyDO(), Collections.singletonList(serialNo));
            // A null parameter ends the edit silently, with no notification.
            if (param != null) {
                List<InvoiceVO> invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(param, null);
                // Only the first invoice is applied; an empty list throws and is reported through
                // the catch below.
                plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
            }
        } catch (Exception e) {
            log.error(e);
            //查询异常提示联系管理员
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
        }
    }

    @Override
    public void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        //刷新影像列表
        List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(plugin);
        InvoicePluginUtils.updateAttachments(plugin, plugin.getView(), true, attachVos);
    }

    @Override
    public void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
    }

    @Override
    public void afterEditInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {

    }

    @Override
    public void afterDeleteAttachmentMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
    }

    private boolean handleInvoice(AbstractImportInvoicePlugin plugin, SimpleXhInvoiceVO simpleXhInvoiceVO, String jsonString) {
        // 调用单据处理操作
        List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();
        if (CollectionUtils.isNotEmpty(queryInvoiceDetail)) {
            // 在回调处理方法之前，做一个缓存
            log.info("二开缓存发票云返回的发票json");
            // The lambda returns null only to satisfy callReplace's function shape; the result is
            // not used.
            plugin.getAfterSelectInvoicePluginProxy().callReplace(afterSelect -> {
                afterSelect.cacheJsonFromInvoiceCloud(jsonString);
                return null;
            });
            log.info("end 二开缓存发票云返回的发票json");
            plugin.executeProcess(queryInvoiceDetail);
            return true;
        }
        // This is reached only for a null or empty invoice list, which the caller above already
        // excludes.
        return false;
    }
}
