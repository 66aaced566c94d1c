/*
 * Runs manual integration tests against a trip-service provider from a form. After the btnok
 * operation succeeds, it reads the chosen server and function from the model, resolves an
 * ITripService through TripCommonUtil and TripServiceFactory, and dispatches to one test routine
 * per function. Each routine takes its input through getParams, which prefers the param_tag text
 * and otherwise reads uploaded attachments from the temp file cache. It then shapes that input
 * into the parameter map the chosen supplier expects. Two routines also accept a
 * constants_<entity> input, which writes a text file of Java constant declarations for that
 * entity's fields and opens it.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.model.FormModel;

public class TripTestFormPlugin extends AbstractFormPlugin implements UploadListener {
    // 开发测试入口类
    private static final Log logger = LogFactory.getLog(TripTestFormPlugin.class);
    /**
     * Operation key whose successful completion triggers the dispatch in afterDoOperation.
     */
    private static final String BTN_OK = "btnok";
    /**
     * Model field holding pasted request text; when it is null or blank, getParams falls back to
     * the attachment panel.
     */
    private static final String REQUEST_PARAM = "param_tag";
    /**
     * Read only by the MEITUAN branch of doTestOrderBill and passed through unchanged as
     * structrue_param, alongside detail_param from the next field.
     */
    private static final String STRUCTRUE_PARAM = "structrue_param_tag";
    private static final String DETAIL_PARAM = "detail_param_tag";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("buttonap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        IOperationResult result = evt.getOperationResult();
        // Runs the test only when the key is btnok and the operation reported success, so a failed
        // operation never reaches the provider.
        if (BTN_OK.equals(operateKey) && result.isSuccess()) {
            doBtnOk();
        }
    }

    private void doBtnOk() {
        String server = (String) this.getModel().getValue("server");
        // The service is chosen by the server value from the form; doTestCheckInvoke does not use
        // it and calls by server name through TripCommonUtil instead.
        String tripServiceName = TripCommonUtil.getStandtripname().get(server);
        ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
        String function = (String) this.getModel().getValue("function");
        logger.info(String.format("商旅集成测试,服务商:%s,功能:%s,集成用户:%s",server, function, RequestContext.get().getUserName()));
        // Switching on a String means a null function value throws NullPointerException, and an
        // unmatched value falls through without doing anything.
        switch (function) {
            case "tripReqBillInvoke": {
                this.doTestReqBill(iTripService);
                break;
            }
            case "orderInvoke": {
                this.doTestOrderBill(iTripService, server);
                break;
            }
            case "imageInvoke": {
                this.doTestImageBill(iTripService, server);
                break;
            }
            case "orderUpdateInvoke": {
                this.doTestUpdateOrderBill(iTripService, server);
                break;
            }
            case "checkingInvoke": {
                this.doTestCheckingBill(iTripService, server);
                break;
            }
            case "invoiceReceiveInvoke": {
                this.doTestReceiveInvoiceBill(iTripService, server);
                break;
            }
            case "dailyVehicleBillInvoke": {
                this.doTestDailyVehicleBill(iTripService);
                break;
            }
            case "checkInvoke": {
                this.doTestCheckInvoke(server);
                break;
            }
        }
    }

    private void doTestCheckInvoke(String server) {
        String paramStr = getParams();
        Map<String, Object> paramMap = new HashMap<>();
        // Wraps the parsed JSON under test_data and calls the er_checkingbill handler for the
        // server directly, bypassing ITripService.
        paramMap.put("test_data",JSONObject.parseObject(paramStr));
        TripCommonUtil.invoke(server,"er_checkingbill",null,null,paramMap);
    }

    private void doTestImageBill(ITripService iTripService, String server) {
        String orderbillParamStr = getParams();
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // Only CHAILVYIHAO is handled; any other server returns silently, but only after getParams
        // has already run and possibly thrown on an unreadable attachment.
        if(!Supplier.CHAILVYIHAO.name().equals(server)){
            return;
        }
        JSONObject orderObject = JSONObject.parseObject(orderbillParamStr);
        JSONArray array = new JSONArray();
        // Round-trips the data member through a JSON string so it becomes a JSONObject whatever
        // type it was parsed as, then sends it as a one-element array under jsondata.
        array.add(JSON.parseObject(JSON.toJSONString(orderObject.get("data"))));
        paramMap.put("jsondata", array);
        try {
            iTripService.synImageFromTrip(paramMap);
        } catch (Exception e) {
            logger.error("商旅集成测试,订单同步失败", e);
            // Rethrows unchecked so the form surfaces the failure instead of finishing as if the
            // sync succeeded.
            throw new RuntimeException(e);
        }
    }

    private void doTestDailyVehicleBill(ITripService iTripService) {
        String billNo = getParams();
        // Any input containing constant switches to constant generation, e.g.
        // constants_er_dailyvehiclebill gives indexOf 9, index 10, and entity name
        // er_dailyvehiclebill; constantX without the prefix only shows a tip.
        if (billNo.contains("constant")){
            if (!billNo.startsWith("constants_")) {
                this.getView().showTipNotification(ResManager.loadKDString("构造常量类,请以[constants_]为开始字符!","TripTestFormPlugin_0", "fi-er-business", new Object[0]));
                return;
            }
            int index = billNo.indexOf("_") + 1;
            doGetConstants(billNo.substring(index));
            return;
        }
        // Queries only the id by bill number; no match raises a business exception instead of
        // calling the provider.
        DynamicObject dailyVehiclebill = QueryServiceHelper.queryOne("er_dailyvehiclebill", "id", new QFilter[]{new QFilter("billno", "=", billNo)});
        if(dailyVehiclebill == null){
            throw new KDBizException(ResManager.loadKDString("用车申请单不存在!","TripTestFormPlugin_4", "fi-er-business", new Object[0]));
        }
        logger.info("商旅集成测试,用车申请单同步开始,申请单号:" + billNo);
        iTripService.synDilyVehicleToTrip(dailyVehiclebill.getLong("id"), "1");
        logger.info("商旅集成测试,用车申请单同步结束");
    }

    private void doTestReqBill(ITripService iTripService) {
        String billNo = getParams();
        // The value hello_db, in any letter case, opens the er_private_ksql_navicat page instead
        // of syncing a bill.
        if("hello_db".equalsIgnoreCase(billNo)){
            FormModel formModel = new FormModel("er_private_ksql_navicat", "hello_db","1");
            ShowPageUtils.showPage(formModel, this);
            return;
        }
        if (billNo.contains("constant")){
            if (!billNo.startsWith("constants_")) {
                this.getView().showTipNotification(ResManager.loadKDString("构造常量类,请以[constants_]为开始字符!","TripTestFormPlugin_0", "fi-er-business", new Object[0]));
                return;
            }
            int index = billNo.indexOf("_") + 1;
            doGetConstants(billNo.substring(index));
            return;
        }
        // Unlike the vehicle test, this loads through BusinessDataServiceHelper and passes the
        // primary key value rather than a long id; the second argument is the same literal 1.
        DynamicObject reqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", "=", billNo)});
        if(reqbill == null){
            throw new KDBizException(ResManager.loadKDString("出差申请单不存在!","TripTestFormPlugin_1", "fi-er-business", new Object[0]));
        }
        logger.info("商旅集成测试,申请单同步开始,申请单号:" + billNo);
        iTripService.synReqbillToTrip(reqbill.getPkValue(), "1");
        logger.info("商旅集成测试,申请单同步结束");
    }

    private void doTestOrderBill(ITripService iTripService, String server) {
        String orderbillParamStr = getParams();
        String type = (String) this.getModel().getValue("type");
        Map<String, Object> paramMap = new HashMap<>();
        // GAODE, and DIDI with any type other than CAR, go through TripCommonUtil.invoke with the
        // order handler TripType names for the type. Every other server builds a map for
        // synOrderFromTrip; for example DIDI with type CAR takes the else branch and sends the raw
        // text under jsondata. "CAR".equals keeps a null type from throwing here.
        if(Supplier.GAODE.name().equals(server) || (Supplier.DIDI.name().equals(server) && !"CAR".equals(type))){
            paramMap.put("test_data",JSONObject.parseObject(orderbillParamStr));
            TripCommonUtil.invoke(server, TripType.getTripType(type).getOrder(),null,null,paramMap);
        }else {
            if (Supplier.ZHONGXING.name().equals(server)) {
                // ZHONGXING expects an object with method and data members; data is serialized
                // back to a JSON string before being sent.
                JSONObject orderObject = JSONObject.parseObject(orderbillParamStr);
                paramMap.put("method", orderObject.get("method"));
                paramMap.put("data", JSONObject.toJSONString(orderObject.get("data")));
            }
            if(Supplier.XIECHENG.name().equals(server)
                    || Supplier.CHAILVYIHAO.name().equals(server)
                || Supplier.DIDI.name().equals(server)){
                paramMap.put("jsondata",orderbillParamStr);
            }
            // MEITUAN sends its two dedicated fields instead of the getParams text. A server
            // matching none of these branches reaches synOrderFromTrip with an empty map.
            if(Supplier.MEITUAN.name().equals(server)){
                String structrue_param = (String)this.getModel().getValue(STRUCTRUE_PARAM);
                String detail_param = (String) this.getModel().getValue(DETAIL_PARAM);
                paramMap.put("structrue_param", structrue_param);
                paramMap.put("detail_param", detail_param);
            }
            try {
                iTripService.synOrderFromTrip(paramMap);
            } catch (Exception e) {
                logger.error("商旅集成测试,订单同步失败", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the param_tag text when it is non-blank; otherwise reads each attachment by url.
     * Lines are joined with no separator, so line breaks are dropped, which keeps JSON valid but
     * merges tokens split across lines. With several attachments only the last one's text is kept;
     * with none, the original null or blank value is returned.
     */
    private String getParams() {
        String params = (String)this.getModel().getValue(REQUEST_PARAM);
        if(null == params || "".equals(params.trim())){
            try {
                //获取附件列表
                AttachmentPanel filePanel = this.getView().getControl("attachmentpanelap");
                List<Map<String, Object>> attachmentDatas= filePanel.getAttachmentData();
                for (Map<String, Object> attachmentData : attachmentDatas) {
                    String url = (String) attachmentData.get("url");
                    // 读取临时文件域
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    // Decodes as UTF-8; closing the BufferedReader in try-with-resources also
                    // closes the wrapped reader and cache stream.
                    InputStreamReader in = new InputStreamReader(cache.getInputStream(url),StandardCharsets.UTF_8);
                    StringBuffer sb = new StringBuffer();
                    try (BufferedReader bfreader = new BufferedReader(in)) {
                        String line = "";
                        while ((line = bfreader.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                    params = sb.toString();
                }
            } catch (Exception e) {
                // Any read or parse failure is logged and rethrown as a KDBizException whose
                // message carries the full throwable text.
                logger.info("文件解析异常：{}", ThrowableHelper.toString(e));
                throw new KDBizException("文件解析异常：" + ThrowableHelper.toString(e));
            }
        }
        return params;
    }
    private void doTestUpdateOrderBill(ITripService iTripService, String server) {
        String orderbillParamStr = getParams();
        String type = (String) this.getModel().getValue("type");
        Map<String, Object> paramMap = new HashMap<>();
        // Sends the raw text and the type field for every server, with no per-supplier shaping as
        // in the other tests.
        paramMap.put("jsondata",orderbillParamStr);
        paramMap.put("businessType",type);
        try {
            iTripService.getOrderUpdateFromTripSettel(paramMap);
        } catch (Exception e) {
            logger.error("商旅集成测试,订单同步失败", e);
            throw new RuntimeException(e);
        }
    }

    private void doTestCheckingBill(ITripService iTripService, String server) {
        String paramStr = getParams();
        String type = (String) this.getModel().getValue("type");
        Map<String, Object> paramMap = new HashMap<>();
        // Same routing as doTestOrderBill but with the checking handler; here equals is called on
        // type itself, so type must be non-null whenever the server is not GAODE.
        if(Supplier.GAODE.name().equals(server) || (Supplier.DIDI.name().equals(server) && !type.equals("CAR"))){
            paramMap.put("test_data", JSONObject.parseObject(paramStr));
            TripCommonUtil.invoke(server, TripType.getTripType(type).getChecking(),null,null,paramMap);
        }else {
            if (Supplier.ZHONGXING.name().equals(server)) {
                JSONObject orderObject = JSONObject.parseObject(paramStr);
                // For ZHONGXING the parsed JSONObject, which is a Map<String,Object>, replaces the
                // map, so its top-level keys are sent as the parameters.
                paramMap = orderObject;
            }
            // XIECHENG also receives the type as businessType. CHAILVYIHAO and DIDI with type CAR
            // receive only the raw text under jsondata.
            if(Supplier.XIECHENG.name().equals(server)){
                paramMap.put("businessType",type);
                paramMap.put("jsondata",paramStr);
            }
            if(Supplier.CHAILVYIHAO.name().equals(server) || Supplier.DIDI.name().equals(server)){
                paramMap.put("jsondata",paramStr);
            }
            try {
                iTripService.synSettlementsFromTrip(paramMap);
            } catch (Exception e) {
                logger.error("商旅集成测试,结算单同步失败", e);
                throw new RuntimeException(e);
            }
        }
    }

    private void doTestReceiveInvoiceBill(ITripService iTripService, String server) {
        // Matches on getValue() rather than name() as the other routines do. DIDI input must
        // already be a JSON array, while XIECHENG and CHAILVYIHAO wrap a single object in a
        // one-element array; any other server shows a tip without reading params.
        if(Supplier.DIDI.getValue().equals(server)){
            String orderbillParamStr = getParams();
            JSONArray jsonArray = JSONObject.parseArray(orderbillParamStr);
            Map<String, List<Object>> params = new HashMap<String, List<Object>>();
            params.put("jsondata",jsonArray);
            iTripService.getInvoiceDetail(params);
        }else if(Supplier.XIECHENG.getValue().equals(server)){
            String orderbillParamStr = getParams();
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(JSON.parseObject(orderbillParamStr));
            Map<String, List<Object>> params = new HashMap<String, List<Object>>();
            params.put("jsondata",jsonArray);
            iTripService.getInvoiceDetail(params);
        }else if(Supplier.CHAILVYIHAO.getValue().equals(server)){
            String orderbillParamStr = getParams();
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(JSON.parseObject(orderbillParamStr));
            Map<String, List<Object>> params = new HashMap<String, List<Object>>();
            params.put("jsondata",jsonArray);
            iTripService.getInvoiceDetail(params);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("目前只有滴滴，携程,差旅壹号支持发票接受功能集成测试","TripTestFormPlugin_5", "fi-er-business", new Object[0]));
        }
    }

    /**
     * Collects name-to-label pairs in two passes so all header fields come before any entry block,
     * and each entry's fields sit between EntryProp-<name>-Start, and EntryProp-<name>-End, marker
     * keys. A label falls back to the property name when there is no display name. Being keyed by
     * name, a repeated name keeps its first position but takes the latest label.
     */
    private void doGetConstants(String entityName) {
        Map<String, String> propMap = new LinkedHashMap<>();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
        List<IDataEntityProperty> properties = entity.getJsonSerializerProperties();
        properties.forEach(prop -> {
            if (!(prop instanceof EntryProp)) {
                //非单据体
                propMap.put(prop.getName(), prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
            }
        });
        properties.forEach(prop -> {
            if (prop instanceof EntryProp) {
                //单据体--特殊标识处理
                propMap.put("EntryProp-" + prop.getName() + "-Start,", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
                propMap.put(prop.getName(), prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
                DataEntityPropertyCollection entryProps = ((EntryProp) prop).getItemType().getProperties();
                entryProps.forEach(entryProp -> {
                    // Entry fields whose name contains _id are left out of the generated
                    // constants.
                    if(!entryProp.getName().contains("_id")){
                        propMap.put(entryProp.getName(), entryProp.getDisplayName() == null ? entryProp.getName() : entryProp.getDisplayName().getLocaleValue());
                    }
                });
                propMap.put("EntryProp-" + prop.getName() + "-End,", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
            }
        });
        //写入成txt文件
        long time = new Date().getTime();
        StringBuilder dataSb = new StringBuilder();
        propMap.forEach((k, v) -> {
            String dataStr = null;
            // Marker keys become banner comment lines. Every other key becomes a constant named by
            // the upper-cased key, e.g. key billno with label L yields public static final String
            // BILLNO = "billno";//L followed by CRLF.
            if (k.contains("EntryProp-")) {
                dataStr = "/*******************************************" + k + v + "*******************************************/\r\n";
            } else {
                dataStr = "public static final String " + k.toUpperCase() + " = \"" + k + "\";//" + v + "\r\n";
            }

            dataSb.append(dataStr);
        });
        //第二步，写字节流到缓存文件域
        InputStream ins = new ByteArrayInputStream(dataSb.toString().getBytes(StandardCharsets.UTF_8));
        String txtName = entityName + "_" + time + ".txt";
        // Stores the generated text in the temp file cache and opens the returned url in the view
        // so the file can be viewed or downloaded.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(txtName, ins, 5000);
        //并把附件显示出来
        this.getView().openUrl(url);
    }
}
