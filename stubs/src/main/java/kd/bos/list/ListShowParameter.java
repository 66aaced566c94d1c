// Plain stand-in for the host platform: what a basedata list is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean showUsed;
    private boolean showApproved;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    @Override
    public String toString() {
        return super.toString() + " filters=" + listFilterParameter.getQFilters() + " filter=" + listFilterParameter.getFilter();
    }
}
