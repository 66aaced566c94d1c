// Plain stand-in for the host platform: a basedata field with its F7 listeners and filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private boolean mustInput;

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        listeners.add(l);
    }

    public List<BeforeF7SelectListener> getListeners() {
        return listeners;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
