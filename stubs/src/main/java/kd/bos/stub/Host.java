// Plain stand-in for the host platform: opens forms, runs operations and records what the views did.
package kd.bos.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.SessionManager;

public class Host {
    private static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<>());

    public static void reset() {
        Store.reset();
        DB.reset();
        CacheFactory.getCommonCacheFactory().clear();
        SessionManager.getCurrent().clear();
        RequestContext.reset();
        RECORDS.clear();
    }

    public static void record(String line) {
        RECORDS.add(line);
    }

    public static List<String> records() {
        return RECORDS;
    }

    public static void seed(String json) {
        Store.seed(JSON.parseObject(json));
    }

    public static void seedFile(String path) {
        try {
            seed(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static View open(String formId) {
        return open(formId, null);
    }

    public static View open(String formId, Object pk) {
        return open(billParameter(formId, pk), null);
    }

    /** A mobile form; its parameter is a bill parameter as for the PC. */
    public static View openMobile(String formId) {
        return openMobile(formId, null);
    }

    public static View openMobile(String formId, Object pk) {
        BillShowParameter p = billParameter(formId, pk);
        View v = new MobileView(p, null);
        SessionManager.getCurrent().put(p.getPageId(), v);
        v.start();
        return v;
    }

    private static BillShowParameter billParameter(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        return p;
    }

    public static View open(FormShowParameter p, View parent) {
        View v = p instanceof MobileFormShowParameter || parent instanceof MobileView ? new MobileView(p, parent) : new View(p, parent);
        SessionManager.getCurrent().put(p.getPageId(), v);
        v.start();
        return v;
    }

    static JSONObject operationSpec(MainEntityType meta, String opKey) {
        JSONObject ops = meta.getSpec().getJSONObject("operations");
        Object spec = ops == null ? null : ops.get(opKey);
        if (spec == null) {
            throw new IllegalArgumentException(meta.getName() + " has no operation " + opKey);
        }
        return spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec.toString());
    }

    /** Runs an operation on stored bills. */
    public static OperationResult operate(String entity, String opKey, Object... pks) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.find(entity, pk);
            if (o == null) {
                throw new IllegalArgumentException("no " + entity + " " + pk);
            }
            bills.add(o);
        }
        OperationResult r = runOperation(meta, opKey, operationSpec(meta, opKey), bills.toArray(new DynamicObject[0]));
        record(entity + " op: " + opKey + " " + r);
        return r;
    }

    /** Op plug-ins, then validators; a save-kind operation stores each bill that no validator refused. */
    static OperationResult runOperation(MainEntityType meta, String opKey, JSONObject spec, DynamicObject[] bills) {
        // Only onPreparePropertys and onAddValidators of the op plug-ins run. The platform also
        // fires its transaction events, such as beginOperationTransaction, and those never reach a
        // plug-in here.
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        for (Object cls : list(spec, "plugins")) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newInstance(cls.toString());
            p.onPreparePropertys(new PreparePropertysEventArgs());
            p.onAddValidators(args);
        }
        for (Object cls : list(spec, "validators")) {
            args.addValidator((AbstractValidator) newInstance(cls.toString()));
        }
        OperationResult result = new OperationResult();
        Set<DynamicObject> refused = new HashSet<>();
        for (AbstractValidator v : args.getValidators()) {
            ExtendedDataEntity[] data = new ExtendedDataEntity[bills.length];
            for (int i = 0; i < bills.length; i++) {
                data[i] = new ExtendedDataEntity(bills[i]);
            }
            v.setEntityKey(meta.getName());
            v.setDataEntities(data);
            v.validate();
            for (Object[] m : v.getMessages()) {
                result.getMessages().add(m[0] + ": " + m[1]);
                if (m[2] != ErrorLevel.Warning) {
                    result.getErrors().add(m[0] + ": " + m[1]);
                    result.setSuccess(false);
                    refused.add(((ExtendedDataEntity) m[3]).getDataEntity());
                }
            }
        }
        String type = spec.getString("type");
        for (DynamicObject bill : bills) {
            if (refused.contains(bill)) {
                continue;
            }
            if ("save".equals(type) || "submit".equals(type) || "audit".equals(type)) {
                if (!"save".equals(type) && bill.getDataEntityType().getProperty("billstatus") != null) {
                    bill.set("billstatus", "submit".equals(type) ? "B" : "C");
                }
                Store.save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    private static JSONArray list(JSONObject spec, String key) {
        JSONArray a = spec.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }
}
