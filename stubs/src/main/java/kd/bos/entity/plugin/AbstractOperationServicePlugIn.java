// Plain stand-in for the host platform: an operation plug-in; every hook is a no-op.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
