// Plain stand-in for the host platform: upload events.
package kd.bos.form.control.events;

public interface UploadListener {
}
