// Plain stand-in for the host platform: the data model of an open form over its data entity.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class Model implements IBillModel {
    private final MainEntityType type;
    private final View view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    public Model(MainEntityType type, DynamicObject data, View view) {
        this.type = type;
        this.data = data;
        this.view = view;
    }

    /** The entry names from the header down to the entry owning `name`; null when the form lacks it. */
    private List<String> owner(DynamicObjectType t, String name) {
        if (t.getProperty(name) != null) {
            return new ArrayList<>();
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                List<String> sub = owner(((EntryProp) p).getItemType(), name);
                if (sub != null) {
                    sub.add(0, p.getName());
                    return sub;
                }
            }
        }
        return null;
    }

    private List<String> entryPath(String entry) {
        List<String> path = owner(type, entry);
        if (path == null) {
            throw new IllegalArgumentException(type.getName() + " has no entry " + entry);
        }
        path.add(entry);
        return path;
    }

    /** The object that holds `name` at `row` of its entry (the current row when row < 0). */
    private DynamicObject holder(String name, int row) {
        List<String> path = owner(type, name);
        if (path == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        DynamicObject o = data;
        for (int i = 0; i < path.size(); i++) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(path.get(i));
            int index = i == path.size() - 1 && row >= 0 ? row : getEntryCurrentRowIndex(path.get(i));
            if (index < 0 || index >= rows.size()) {
                return null;
            }
            o = rows.get(index);
        }
        return o;
    }

    @Override
    public Object getValue(String prop) {
        return getValue(prop, -1);
    }

    @Override
    public Object getValue(String prop, int rowIndex) {
        DynamicObject o = holder(prop, rowIndex);
        return o == null ? null : o.get(prop);
    }

    @Override
    public void setValue(String prop, Object value) {
        setValue(prop, value, -1);
    }

    @Override
    public void setValue(String prop, Object value, int rowIndex) {
        DynamicObject o = holder(prop, rowIndex);
        if (o == null) {
            return;
        }
        Object old = o.get(prop);
        o.set(prop, value);
        if (initDepth == 0 && view != null) {
            List<String> path = owner(type, prop);
            int row = path.isEmpty() ? 0 : rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(path.get(path.size() - 1));
            int parentRow = path.size() > 1 ? getEntryCurrentRowIndex(path.get(path.size() - 2)) : 0;
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(getProperty(prop),
                    new ChangeData[] {new ChangeData(row, parentRow, old, o.get(prop))})));
        }
    }

    /** A row of a nested entry under the given parent row; the parent's current row is kept. */
    @Override
    public void setValue(String prop, Object value, int rowIndex, int parentRowIndex) {
        List<String> path = owner(type, prop);
        if (path == null || path.size() < 2) {
            setValue(prop, value, rowIndex);
            return;
        }
        String parent = path.get(path.size() - 2);
        Integer current = currentRows.get(parent);
        currentRows.put(parent, parentRowIndex);
        try {
            setValue(prop, value, rowIndex);
        } finally {
            if (current == null) {
                currentRows.remove(parent);
            } else {
                currentRows.put(parent, current);
            }
        }
    }

    @Override
    public IDataEntityProperty getProperty(String prop) {
        return type.findProperty(prop);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        List<String> path = entryPath(entry);
        DynamicObject o = data;
        for (int i = 0; i < path.size() - 1; i++) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(path.get(i));
            int index = getEntryCurrentRowIndex(path.get(i));
            if (index < 0 || index >= rows.size()) {
                return new DynamicObjectCollection();
            }
            o = rows.get(index);
        }
        return o.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entry, index);
        if (view != null) {
            EntryProp prop = (EntryProp) type.findProperty(entry);
            view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(prop)));
        }
        return index;
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.remove(entry);
    }

    @Override
    public void deleteEntryRow(String entry, int rowIndex) {
        deleteEntryRows(entry, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer i = currentRows.get(entry);
        if (i != null) {
            return i;
        }
        DynamicProperty p = type.findProperty(entry);
        if (p != null && !(p instanceof EntryProp)) {
            List<String> path = owner(type, entry);
            return path.isEmpty() ? -1 : getEntryCurrentRowIndex(path.get(path.size() - 1));
        }
        return p == null ? -1 : getEntryRowCount(entry) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int rowIndex) {
        // On another row of a parent entry, its child entries are back on their first row.
        if (getEntryCurrentRowIndex(entry) != rowIndex) {
            currentRows.keySet().removeIf(e -> {
                List<String> path = owner(type, e);
                return path != null && path.contains(entry);
            });
        }
        currentRows.put(entry, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int rowIndex, int parentRowIndex) {
        List<String> path = entryPath(entry);
        if (path.size() > 1) {
            currentRows.put(path.get(path.size() - 2), parentRowIndex);
        }
        return getEntryRowEntity(entry, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    /**
     * An empty body: nothing records the change, where the platform marks the model's data as
     * changed or unchanged.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    /** Replaces the data with the pushed bill and its own entry collections. */
    @Override
    public void push(DynamicObject bill) {
        this.data = bill;
        currentRows.clear();
    }
}
