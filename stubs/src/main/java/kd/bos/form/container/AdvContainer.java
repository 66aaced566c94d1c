// Plain stand-in for the host platform: a collapsible container.
package kd.bos.form.container;

public class AdvContainer extends Container {
}
