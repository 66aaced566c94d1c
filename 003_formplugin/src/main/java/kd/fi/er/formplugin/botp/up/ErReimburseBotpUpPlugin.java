/*
 * Configures the shared pull-up base plugin for a reimbursement bill that pulls source bills for
 * write-off. The overrides supply operation keys and the applier, companies and department from
 * the model, plus a null rule id. getFilterBill reports source rows that are already linked.
 * mergeResult builds one combined bill from the current data and each pulled result.
 * recalculateAmount then derives the write-off and payable amounts from the write-off entry.
 */
package kd.fi.er.formplugin.botp.up;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 报销单上拉申请单、借款单用于核销。
 *
 */
public class ErReimburseBotpUpPlugin extends ErAbstractBotpUpPlugin {

    /**
     * Each of these entries has a link subentry named by appending _lk, and the fields of that
     * subentry use the same prefix.
     */
    private static final String[] WRITE_OFF_ENTRIES = {"writeoffapply", "writeoffmoney"};

    @Override
    protected String getOperateKey() {
        return "newaccentry";
    }

    @Override
    protected String getDelelteOperateKey() {
        return "deleteaccentry";
    }

    @Override
    protected Object getApplier() {
        return ErCommonUtils.getPk(this.getModel().getValue("applier"));
    }

    @Override
    protected Long getCostCompany() {
        return ErCommonUtils.getPk(this.getModel().getValue("costcompany"));
    }

    @Override
    protected Long getCompany() {
        return ErCommonUtils.getPk(this.getModel().getValue("company"));
    }

    @Override
    protected Long getDept() {
        return ErCommonUtils.getPk(this.getModel().getValue("org"));
    }

    @Override
    protected boolean getWriteType() {
        // 上拉用于核销
        return true;
    }

    /**
     * 已上拉的源单及其分录，选单时排除
     */
    @Override
    protected Map<Long, List<Long>> getFilterBill() {
        Map<Long, List<Long>> pulled = new HashMap<>();
        for (String entry : WRITE_OFF_ENTRIES) {
            for (DynamicObject row : this.getModel().getEntryEntity(entry)) {
                for (DynamicObject link : row.getDynamicObjectCollection(entry + "_lk")) {
                    // The map is keyed by source bill id, and each value lists source entry ids. A
                    // source bill linked from both entries gets one list holding ids from both,
                    // with duplicates kept.
                    pulled.computeIfAbsent(link.getLong(entry + "_lk_sbillid"), k -> new ArrayList<>()).add(link.getLong(entry + "_lk_sid"));
                }
            }
        }
        return pulled;
    }

    @Override
    protected String getDetailType() {
        return (String) this.getModel().getValue("detailtype");
    }

    /**
     * 不指定规则，按源单与本单取转换规则
     */
    @Override
    protected String getRuleId(String entityName) {
        return null;
    }

    /**
     * 上拉结果并入本单；收款信息只取上拉结果带出的行
     */
    @Override
    protected DynamicObject mergeResult(List<DynamicObject> resultList) {
        DynamicObject current = this.getModel().getDataEntity();
        // A fresh object of the same type is filled, so the current data entity itself is not
        // modified.
        DynamicObject bill = new DynamicObject(current.getDynamicObjectType());
        for (IDataEntityProperty property : current.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(name);
                // Rows already in the current bill's accountentry are dropped, so that entry holds
                // only rows from the pulled results.
                if (!"accountentry".equals(name)) {
                    // For every other entry the current rows come first, followed by each result's
                    // rows in list order.
                    rows.addAll(current.getDynamicObjectCollection(name));
                }
                for (DynamicObject result : resultList) {
                    rows.addAll(result.getDynamicObjectCollection(name));
                }
            } else {
                // Header fields are copied from the current bill only; header values in the pulled
                // results are ignored.
                bill.set(name, current.get(name));
            }
        }
        return bill;
    }

    /**
     * 冲借款金额为冲借款分录合计，应付金额为报销金额减冲借款金额
     */
    @Override
    protected void recalculateAmount() {
        BigDecimal writeOffAmount = BigDecimal.ZERO;
        for (DynamicObject row : this.getModel().getEntryEntity("writeoffmoney")) {
            writeOffAmount = writeOffAmount.add(row.getBigDecimal("loanamount"));
        }
        this.getModel().setValue("writeoffamount", writeOffAmount);
        // Example: reimburseamount 1000 with loan rows of 300 and 200 gives writeoffamount 500 and
        // payamount 500. With no loan rows, payamount equals reimburseamount. A write-off larger
        // than the reimbursed amount gives a negative payamount.
        this.getModel().setValue("payamount", this.getModel().getDataEntity().getBigDecimal("reimburseamount").subtract(writeOffAmount));
    }
}
