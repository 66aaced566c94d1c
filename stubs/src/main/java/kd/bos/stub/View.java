// Plain stand-in for the host platform: an open form (PC bill view) driving its plug-ins; it records
// everything it is asked to show.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class View implements IBillView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field."};
    private final MainEntityType meta;
    private final FormShowParameter param;
    private final View parent;
    private final Model model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private FormShowParameter lastShown;
    private View child;
    private Object returnData;
    private boolean closed;

    protected View(FormShowParameter param, View parent) {
        this.meta = EntityMetadataCache.getDataEntityType(param.getFormId());
        this.param = param;
        this.parent = parent;
        DynamicObject data = param.getPkId() == null ? new DynamicObject(meta) : Store.find(meta.getName(), param.getPkId());
        if (data == null) {
            throw new IllegalArgumentException("no " + meta.getName() + " " + param.getPkId());
        }
        this.model = new Model(meta, data, this);
        addControls(meta);
        JSONObject declared = meta.getSpec().getJSONObject("controls");
        if (declared != null) {
            declared.forEach((key, cls) -> controls.put(key, newControl(key, cls.toString())));
        }
        for (Object cls : meta.getSpec().getJSONArray("plugins") == null ? new ArrayList<>() : meta.getSpec().getJSONArray("plugins")) {
            // A plug-in of a module that is not deployed (not on the classpath) is not loaded, as in the host.
            if (Host.class.getClassLoader().getResource(cls.toString().replace('.', '/') + ".class") == null) {
                continue;
            }
            AbstractFormPlugin p = (AbstractFormPlugin) Host.newInstance(cls.toString());
            p.setView(this);
            plugins.add(p);
        }
    }

    private void addControls(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                controls.put(p.getName(), newControl(p.getName(), "EntryGrid"));
                addControls(((EntryProp) p).getItemType());
            } else if ("basedata".equals(((DynamicProperty) p).getType()) || "mulbasedata".equals(((DynamicProperty) p).getType())) {
                String ref = ((DynamicProperty) p).getRefEntity();
                controls.put(p.getName(), newControl(p.getName(),
                        "bos_user".equals(ref) ? "UserEdit" : "bos_org".equals(ref) ? "OrgEdit" : "BasedataEdit"));
            }
        }
    }

    private Control newControl(String key, String cls) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Control c = (Control) Class.forName(pkg + cls).getDeclaredConstructor().newInstance();
                c.setKey(key);
                c.setView(this);
                return c;
            } catch (ReflectiveOperationException ignored) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("unknown control class " + cls);
    }

    /** Runs the opening sequence of the plug-ins; a form that closes itself on the way gets no further events. */
    void start() {
        EventObject e = new EventObject(this);
        List<Consumer<AbstractFormPlugin>> sequence = List.of(AbstractFormPlugin::initialize, p -> p.registerListener(e),
                param.getPkId() == null ? p -> p.afterCreateNewData(e) : p -> p.afterLoadData(e), p -> p.afterBindData(e));
        for (Consumer<AbstractFormPlugin> event : sequence) {
            if (!closed) {
                fire(event);
            }
        }
    }

    /** A closed form takes no more user steps. */
    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException(meta.getName() + " is closed");
        }
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void record(String kind, Object text) {
        Host.record(meta.getName() + " " + kind + ": " + text);
    }

    // ---- steps a user (the runner or a test) takes ----

    public void setValue(String field, Object value) {
        setValue(field, value, -1);
    }

    public void setValue(String field, Object value, int row) {
        ensureOpen();
        model.setValue(field, value, row);
    }

    public void click(String key) {
        ensureOpen();
        Control c = controls.computeIfAbsent(key, k -> newControl(k, "Button"));
        BeforeClickEvent before = new BeforeClickEvent(c);
        fire(p -> p.beforeClick(before));
        if (!before.isCancel()) {
            fire(p -> p.click(new EventObject(c)));
        }
    }

    public void itemClick(String key) {
        ensureOpen();
        Control c = controls.computeIfAbsent(key, k -> newControl(k, "Control"));
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, key);
        fire(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            fire(p -> p.itemClick(new ItemClickEvent(c, key)));
        }
    }

    /** Runs an operation of the form's metadata; null when a plug-in cancelled it. */
    public IOperationResult invokeOperation(String opKey) {
        ensureOpen();
        JSONObject spec = Host.operationSpec(meta, opKey);
        String type = spec.getString("type");
        FormOperate op = "save".equals(type) ? new Save() : "newentry".equals(type) ? new NewEntry()
                : "deleteentry".equals(type) ? new DeleteEntry() : new FormOperate();
        op.setOperateKey(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("op", opKey + " cancelled");
            return null;
        }
        OperationResult result = new OperationResult();
        if ("newentry".equals(type)) {
            model.createNewEntryRow(spec.getString("entry"));
        } else if ("deleteentry".equals(type)) {
            String entry = spec.getString("entry");
            EntryGrid grid = (EntryGrid) controls.get(entry);
            int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[] {model.getEntryCurrentRowIndex(entry)};
            model.deleteEntryRows(entry, rows);
        } else {
            result = Host.runOperation(meta, opKey, spec, new DynamicObject[] {model.getDataEntity()});
        }
        record("op", opKey + " " + result);
        OperationResult done = result;
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, opKey, done)));
        return result;
    }

    /** Fires the F7 listeners of a basedata field and returns the list parameter they shaped. */
    public ListShowParameter f7(String field) {
        ensureOpen();
        BasedataEdit edit = (BasedataEdit) controls.get(field);
        DynamicProperty prop = meta.findProperty(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(prop.getRefEntity());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, list);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getListeners())) {
            l.beforeF7Select(e);
        }
        record("f7", field + " " + list);
        return list;
    }

    public void closedCallBack(String actionId, Object data) {
        ensureOpen();
        fire(p -> p.closedCallBack(new ClosedCallBackEvent(this, actionId, data)));
    }

    public void clientCallBack(String name) {
        ensureOpen();
        fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name)));
    }

    /** The client sent a custom event (e.g. a mobile page coming back with its message). */
    public void customEvent(String eventName, String eventArgs) {
        ensureOpen();
        fire(p -> p.customEvent(new CustomEventArgs(this, eventName, eventArgs)));
    }

    public void selectRow(String entry, int row) {
        ensureOpen();
        model.setEntryCurrentRowIndex(entry, row);
        Control grid = controls.get(entry);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(row);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlugin(Class<T> type) {
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                return (T) p;
            }
        }
        return null;
    }

    public FormShowParameter lastShown() {
        return lastShown;
    }

    public View child() {
        return child;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<String> pendingClientCallBacks() {
        return clientCallBacks;
    }

    // ---- IFormView ----

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return meta.getName();
    }

    @Override
    public String getFormId() {
        return meta.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            // Every service type other than IClientViewProxy gives null in this stub, whereas the
            // host view supplies its services. The proxy returned here only records each action;
            // nothing is sent to a client.
            return (T) (IClientViewProxy) (action, p) -> record("addAction", action + " " + p);
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public void showForm(FormShowParameter p) {
        record("showForm", p);
        lastShown = p;
        if (p.getFormId() != null && EntityMetadataCache.exists(p.getFormId())) {
            child = Host.open(p, this);
        }
    }

    @Override
    public void showTipNotification(String msg) {
        // The host shows this text to the user as a notification. This stub only appends it to the
        // run's record, and the same holds for the error, message and confirm methods below.
        record("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error", msg);
    }

    @Override
    public void showMessage(String msg) {
        record("message", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        // The options argument is ignored and no confirm box is shown. The text is only recorded,
        // so no answer ever comes back to a plug-in from this call.
        record("confirm", msg);
    }

    /** Closes the form; a child with a close callback calls back its parent's plug-in. */
    @Override
    public void close() {
        closed = true;
        record("close", "");
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), returnData);
            parent.fire(p -> {
                if (p == cb.getPlugin() || !parent.plugins.contains(cb.getPlugin())) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnData", data);
    }

    @Override
    public void updateView() {
        // The host pushes the model's values to the client on updateView. This stub only records
        // the call, with or without a key.
        record("updateView", "");
    }

    @Override
    public void updateView(String key) {
        record("updateView", key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility is only recorded and not kept on any control, so nothing read back later
        // reflects it, unlike the host, where the listed controls are shown or hidden on the
        // client.
        record("setVisible", visible + " " + String.join(",", keys));
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
        record("clientCallBack", name);
    }

    @Override
    public void openUrl(String url) {
        // The host opens the address in the client. This stub only records it.
        record("openUrl", url);
    }
}
