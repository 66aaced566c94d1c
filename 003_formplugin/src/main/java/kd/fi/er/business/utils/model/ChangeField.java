/*
 * Has a single constant, TAX_AMOUNT.
 */
package kd.fi.er.business.utils.model;

/**
 * 引起金额联动的字段
 */
public enum ChangeField {
    TAX_AMOUNT
}
