/*
 * Wraps a page callback event of any type so that its returned data can be read the same way.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.model;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

/**
 * 包装发票云页面回调事件
 */
public class InvoiceEvent<T> {
    private final T event;

    public InvoiceEvent(T event) {
        this.event = event;
    }

    public T getEvent() {
        return event;
    }

    /**
     * Custom events give their event args and closed callbacks give their return data; any other
     * type, or a null event, gives null.
     */
    public Object getReturnData() {
        if (event instanceof CustomEventArgs) {
            return ((CustomEventArgs) event).getEventArgs();
        }
        return event instanceof ClosedCallBackEvent ? ((ClosedCallBackEvent) event).getReturnData() : null;
    }
}
