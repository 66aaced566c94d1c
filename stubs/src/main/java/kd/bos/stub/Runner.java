// Plain stand-in for the host platform: runs a scenario file and prints what happened.
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;

/**
 * Usage: Runner scenario.json. The scenario holds context, data files, sql per route, servers
 * (classes with a static start()), then a form to open with steps, or an operation on stored bills.
 */
public class Runner {
    public static void main(String[] args) throws Exception {
        // a stand-in server's thread would keep the process alive after main throws
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); System.exit(1); });
        JSONObject s = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Host.reset();
        JSONObject ctx = s.getJSONObject("context");
        if (ctx != null) {
            RequestContext c = RequestContext.get();
            if (ctx.containsKey("userId")) {
                c.setUserId(ctx.getLongValue("userId"));
            }
            if (ctx.containsKey("userName")) {
                c.setUserName(ctx.getString("userName"));
            }
            if (ctx.containsKey("orgId")) {
                c.setOrgId(ctx.getLongValue("orgId"));
            }
            if (ctx.containsKey("client")) {
                c.setClient(ctx.getString("client"));
            }
        }
        for (Object server : list(s, "servers")) {
            Class.forName(server.toString()).getMethod("start").invoke(null);
        }
        for (Object file : list(s, "data")) {
            Host.seedFile(file.toString());
        }
        JSONObject sql = s.getJSONObject("sql");
        if (sql != null) {
            for (Map.Entry<String, Object> e : sql.entrySet()) {
                for (Object stmt : (JSONArray) e.getValue()) {
                    DB.execute(DBRoute.of(e.getKey()), stmt.toString());
                }
            }
        }
        List<String> results = new ArrayList<>();
        View view = null;
        JSONObject op = s.getJSONObject("operation");
        if (op != null) {
            try {
                results.add(op.getString("key") + ": " + Host.operate(op.getString("entity"), op.getString("key"),
                        op.getJSONArray("pks").toArray()));
            } catch (RuntimeException e) {
                results.add("exception " + op + ": " + e.getMessage());
            }
        }
        JSONObject form = s.getJSONObject("form");
        if (form != null) {
            FormShowParameter p = form.getBooleanValue("mobile") ? new MobileFormShowParameter() : new kd.bos.bill.BillShowParameter();
            p.setFormId(form.getString("key"));
            p.setPkId(form.get("pk"));
            if (form.getJSONObject("params") != null) {
                p.getCustomParams().putAll(form.getJSONObject("params"));
            }
            view = Host.open(p, null);
        }
        for (Object o : list(s, "steps")) {
            try {
                view = step(view, (JSONObject) o, results);
            } catch (RuntimeException e) {
                results.add("exception " + o + ": " + e.getMessage());
            }
        }
        Host.records().forEach(System.out::println);
        results.forEach(r -> System.out.println("result " + r));
        if (view != null) {
            System.out.println("data " + JSON.toJSONString(Store.toJson(view.getModel().getDataEntity()), SerializerFeature.SortField));
        }
        Store.changed().forEach((k, v) -> System.out.println("stored " + k + " " + v));
        System.exit(0);
    }

    private static View step(View view, JSONObject st, List<String> results) {
        int row = st.containsKey("row") ? st.getIntValue("row") : -1;
        if (st.containsKey("setValue")) {
            view.setValue(st.getString("setValue"), st.get("value"), row);
        } else if (st.containsKey("click")) {
            view.click(st.getString("click"));
        } else if (st.containsKey("itemClick")) {
            view.itemClick(st.getString("itemClick"));
        } else if (st.containsKey("operation")) {
            IOperationResult r = view.invokeOperation(st.getString("operation"));
            results.add(st.getString("operation") + ": " + (r == null ? "cancelled" : r));
        } else if (st.containsKey("f7")) {
            view.f7(st.getString("f7"));
        } else if (st.containsKey("closed")) {
            view.closedCallBack(st.getString("closed"), st.containsKey("selectedRows") ? selectedRows(st.getJSONObject("selectedRows")) : st.get("data"));
        } else if (st.containsKey("clientCallBack")) {
            view.clientCallBack(st.getString("clientCallBack"));
        } else if (st.containsKey("selectRow")) {
            view.selectRow(st.getString("selectRow"), row);
        } else if (st.containsKey("customEvent")) {
            view.customEvent(st.getString("customEvent"), st.getString("args"));
        } else if (st.containsKey("open")) {
            FormShowParameter p = new MobileFormShowParameter();
            p.setFormId(st.getString("open"));
            p.setPkId(st.get("pk"));
            if (st.getJSONObject("params") != null) {
                p.getCustomParams().putAll(st.getJSONObject("params"));
            }
            return Host.open(p, view);
        } else if (st.containsKey("setText")) {
            ((kd.bos.form.control.CodeEdit) view.getControl(st.getString("setText"))).setText(st.getString("value"));
        } else if (st.containsKey("showForm")) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(st.getString("showForm"));
            view.showForm(p);
            return view.child();
        } else if (st.containsKey("attach")) {
            try (java.io.InputStream in = Files.newInputStream(Paths.get(st.getString("file")))) {
                String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(st.getString("file"), in, 5000);
                ((kd.bos.form.control.AttachmentPanel) view.getControl(st.getString("attach"))).getAttachmentData().add(Map.of("url", url));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        } else if (st.containsKey("invoke")) {
            results.add("invoke " + st.getString("invoke") + ": " + invoke(view, st.getString("invoke"), list(st, "args")));
        } else if (st.containsKey("child")) {
            return view.child();
        } else if (st.containsKey("parent")) {
            return (View) view.getParentView();
        }
        return view;
    }

    /** List selections per entity: {"entity": [[pk], [pk, entryPk], ...]}. */
    private static Map<String, ListSelectedRowCollection> selectedRows(JSONObject rows) {
        Map<String, ListSelectedRowCollection> out = new LinkedHashMap<>();
        rows.forEach((entity, list) -> {
            ListSelectedRowCollection c = new ListSelectedRowCollection();
            for (Object r : (JSONArray) list) {
                JSONArray pks = (JSONArray) r;
                c.add(new ListSelectedRow(pks.get(0), pks.size() > 1 ? pks.get(1) : null));
            }
            out.put(entity, c);
        });
        return out;
    }

    /**
     * A public static method "pkg.Class.method" whose parameter types accept the args: $view, $model, $param, $plugin,
     * $entity:id, $entity:id:entry:row (one entry row of a stored bill), arrays as lists.
     */
    private static Object invoke(View view, String name, JSONArray args) {
        int dot = name.lastIndexOf('.');
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = arg(view, args.get(i));
        }
        try {
            for (java.lang.reflect.Method m : Class.forName(name.substring(0, dot)).getMethods()) {
                if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == values.length) {
                    Class<?>[] types = m.getParameterTypes();
                    Object[] call = values.clone();
                    boolean fits = true;
                    for (int i = 0; i < call.length; i++) {
                        if (call[i] instanceof Number && (types[i] == Long.class || types[i] == long.class)) {
                            call[i] = ((Number) call[i]).longValue();
                        }
                        fits &= call[i] == null ? !types[i].isPrimitive()
                                : java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType().isInstance(call[i]);
                    }
                    if (fits) {
                        return m.invoke(null, call);
                    }
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static Object arg(View view, Object a) {
        if (a instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            ((JSONArray) a).forEach(x -> l.add(arg(view, x)));
            return l;
        }
        if (!(a instanceof String) || !((String) a).startsWith("$")) {
            return a;
        }
        String k = ((String) a).substring(1);
        if ("view".equals(k) || "param".equals(k) || "plugin".equals(k) || "model".equals(k)) {
            return "view".equals(k) ? view : "param".equals(k) ? view.getFormShowParameter() : "model".equals(k) ? view.getModel()
                    : view.getPlugin(kd.bos.form.plugin.AbstractFormPlugin.class);
        }
        String[] p = k.split(":");
        kd.bos.dataentity.entity.DynamicObject bill = Store.find(p[0], Long.valueOf(p[1]));
        return p.length > 3 ? bill.getDynamicObjectCollection(p[2]).get(Integer.parseInt(p[3])) : bill;
    }

    private static JSONArray list(JSONObject s, String key) {
        JSONArray a = s.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }
}
