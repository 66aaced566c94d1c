/*
 * Shared helpers for invoice-cloud callbacks on the import plugins: building a detail query from
 * the plugin's tax number and serial numbers, running a simulated import from serial numbers,
 * parsing the mobile reply, and keeping the attachment list. That list is held in the page cache
 * as a JSON array of AttachVo under invoiceattachments. In this class only updateAttachments
 * writes it, and saveAttachment, getInvoiceAttachments and handleDeleteAttachment all go through
 * it, so entries stay unique by attachId.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云回调处理的公共方法；影像列表以 json 缓存在页面缓存 invoiceattachments 中
 */
public class InvoicePluginUtils {
    private static final Log log = LogFactory.getLog(InvoicePluginUtils.class);
    public static final String ATTACHMENTS_CACHE = "invoiceattachments";

    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(AbstractImportInvoicePlugin plugin, String serialNos) {
        return new QueryInvoiceDetailBO(plugin.getTaxRegNum(), serialNos);
    }

    /**
     * 开发环境模拟：不带税号按所选流水号（未选时为 test）查询后导入
     */
    public static void executeDevInvoice(Map<String, String> returnMap, AbstractImportInvoicePlugin plugin) {
        try {
            String serialNos = StringUtils.defaultIfBlank(returnMap.get("msg"), "test");
            plugin.executeProcess(InvoiceJsonParseUtils.parseInvoiceVO(new QueryBySerialNoAction(serialNos).execute()));
        } catch (Exception e) {
            log.error(e);
            plugin.getView().showErrorNotification(e.getMessage());
        }
    }

    public static void getInvoiceAttachments(AbstractImportInvoicePlugin plugin) {
        // Appends rather than replaces (refresh is false), so attachments already cached from
        // earlier imports are kept.
        updateAttachments(plugin, plugin.getView(), false, InvoiceService.getInstanceService().queryAttachments(plugin));
    }

    public static void getInvoiceAttachments(AbstractImportInvoicePlugin plugin, String msg) {
        log.info("【发票云】移动端返回：" + msg);
        getInvoiceAttachments(plugin);
    }

    /**
     * 移动端返回 {"state":"0","msg":"流水号,流水号"}，state 非 0 或无法解析时视为未选
     */
    public static String getOutSideInvoiceSerialNos(String msg) {
        try {
            JSONObject result = JSONObject.parseObject(msg);
            // Example: {"state":"0","msg":"A1,B2"} gives "A1,B2", while {"state":"1"} gives an
            // empty string.
            return result != null && "0".equals(result.getString("state")) ? result.getString("msg") : "";
        } catch (Exception e) {
            log.info("【发票云】无法解析返回：" + msg);
            return "";
        }
    }

    public static void saveAttachment(AbstractImportInvoicePlugin plugin, IFormView view, List<AttachVo> attachData) {
        // Null or empty input leaves the cache untouched, so no empty list is written here.
        if (attachData != null && !attachData.isEmpty()) {
            updateAttachments(plugin, view, false, attachData);
        }
    }

    /**
     * 内网移动端模拟：返回数据为流水号（未选时为 test），按开发环境模拟导入
     */
    public static void mobTest(AbstractImportInvoicePlugin plugin, Object returnData) {
        // A null returnData becomes a null msg, which executeDevInvoice then replaces with test.
        executeDevInvoice(Collections.singletonMap("msg", returnData == null ? null : returnData.toString()), plugin);
    }

    /**
     * 每次页面回调后：发票已从单据删除的影像随之移出影像缓存
     */
    public static void handleDeleteAttachment(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        String cached = plugin.getView().getPageCache().get(ATTACHMENTS_CACHE);
        if (cached == null) {
            return;
        }
        Set<String> serialNos = plugin.getModel().getEntryEntity("invoiceentry").stream().map(v -> v.getString("serialno")).collect(Collectors.toSet());
        // Only attachments whose serialNo matches a remaining invoice row survive. For example,
        // with F3 cached for A1 and F4 for B2, deleting B2's row keeps just F3.
        List<AttachVo> kept = JSON.parseArray(cached, AttachVo.class).stream().filter(v -> serialNos.contains(v.serialNo)).collect(Collectors.toList());
        // refresh is true, so the filtered list replaces the cache instead of being merged back
        // into it.
        updateAttachments(plugin, plugin.getView(), true, kept);
    }

    /**
     * refresh 为 true 时以新列表替换缓存，否则按附件 id 追加
     */
    public static void updateAttachments(AbstractImportInvoicePlugin plugin, IFormView view, boolean refresh, List<AttachVo> attachVos) {
        IPageCache cache = view.getPageCache();
        List<AttachVo> attachments = new ArrayList<>();
        // When appending, start from the cached list; with refresh true the old list is ignored
        // entirely.
        if (!refresh && cache.get(ATTACHMENTS_CACHE) != null) {
            attachments.addAll(JSON.parseArray(cache.get(ATTACHMENTS_CACHE), AttachVo.class));
        }
        for (AttachVo attach : attachVos) {
            // Skips any attachment whose attachId is already present, and Objects.equals makes two
            // null ids count as duplicates. Example: cache [F1] plus incoming [F1, F2] stores [F1,
            // F2].
            if (attachments.stream().noneMatch(v -> Objects.equals(v.attachId, attach.attachId))) {
                attachments.add(attach);
            }
        }
        // Always rewrites the cache, so an empty result is stored as an empty JSON array rather
        // than removed.
        cache.put(ATTACHMENTS_CACHE, JSON.toJSONString(attachments));
        log.info("【发票云】影像列表：" + attachments.stream().map(v -> v.attachId).collect(Collectors.toList()));
    }
}
