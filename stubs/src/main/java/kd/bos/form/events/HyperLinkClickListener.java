// Plain stand-in for the host platform: hyperlink click events.
package kd.bos.form.events;

public interface HyperLinkClickListener {
}
