/*
 * Business exception thrown by import steps. executeProcess catches it, logs it and shows its
 * message.
 */
package kd.fi.er.common.exception.invoice;

import kd.bos.exception.KDBizException;

/**
 * 发票云处理异常，消息直接提示给用户
 */
public class InvoiceCloudException extends KDBizException {

    public InvoiceCloudException(String message) {
        super(message);
    }
}
