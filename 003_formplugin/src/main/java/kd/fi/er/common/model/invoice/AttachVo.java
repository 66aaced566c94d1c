/*
 * Plain holder with public fields for an attachment id and a serial number.
 */
package kd.fi.er.common.model.invoice;

/**
 * 发票云影像/附件
 */
public class AttachVo {
    public String attachId;
    public String serialNo;
}
