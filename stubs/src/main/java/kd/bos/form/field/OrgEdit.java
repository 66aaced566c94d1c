// Plain stand-in for the host platform: an org field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
