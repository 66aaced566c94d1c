package kd.fi.er.validator.amount.control;

import kd.bos.dataentity.entity.DynamicObject;

/** Test extension service: returning FALSE skips the quota check of every bill it is called for. */
public class DenyingAmountControlExt {
    public Object amountControl(DynamicObject bill) {
        return Boolean.FALSE;
    }
}
