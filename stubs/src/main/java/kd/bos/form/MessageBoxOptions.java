// Plain stand-in for the host platform: message box buttons.
package kd.bos.form;

public enum MessageBoxOptions {
    OK
}
