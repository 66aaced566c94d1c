package kd.fi.er.validator.amount.control;

import kd.bos.dataentity.entity.DynamicObject;

/** Extension service for tests and runs: refuses every bill. */
public class DenyingAmountControlExt {
    public Object amountControl(DynamicObject bill) {
        return Boolean.FALSE;
    }
}
