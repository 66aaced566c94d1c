// Plain stand-in for the host platform: the conversion engine, drawing selected source rows into a target bill.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ConvertServiceHelper {

    /**
     * Uses the rule (botp_convertrule rows: sourceentity, targetentity, targetentry) given by id or, without id,
     * the one for the two entities. Each selected row becomes a row of the rule's target entry holding the
     * same-named fields of the source bill and of the chosen source entry row, linked in its "_lk" entry.
     * No rule: a failed result without message.
     */
    public static ConvertOperationResult draw(DrawArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        ConvertOperationResult result = new ConvertOperationResult(source, target);
        QFilter filter = new QFilter("sourceentity", "=", source).and("targetentity", "=", target);
        if (args.getRuleId() != null && !args.getRuleId().isEmpty()) {
            filter.and("id", "=", Long.valueOf(args.getRuleId()));
        }
        DynamicObject[] rules = Store.load("botp_convertrule", new QFilter[] {filter}, null);
        if (rules.length == 0) {
            return result;
        }
        String entry = rules[0].getString("targetentry");
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(source);
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
        if (args.getTargetBill() != null) {
            bill.set("id", args.getTargetBill().getPkValue());
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject src = Store.find(source, selected.getPrimaryKeyValue());
            if (src == null) {
                result.setMessage("源单不存在：" + selected.getPrimaryKeyValue());
                return result;
            }
            DynamicObject srcRow = selected.getEntryPrimaryKeyValue() == null ? src
                    : findRow(src, DynamicObject.toLong(selected.getEntryPrimaryKeyValue()));
            if (srcRow == null) {
                result.setMessage("源单分录不存在：" + selected.getEntryPrimaryKeyValue());
                return result;
            }
            DynamicObject row = rows.addNew();
            // This stub fills the target row by copying fields with the same name, first from the
            // source bill and then from the chosen entry row. The platform's conversion engine
            // instead maps fields as its conversion rule configures them.
            copySameNamed(src, row);
            copySameNamed(srcRow, row);
            DynamicObjectCollection links = row.getDynamicObjectCollection(entry + "_lk");
            if (links != null) {
                DynamicObject link = links.addNew();
                link.set(entry + "_lk_stableid", sourceType.getSpec().getLong("tableId"));
                link.set(entry + "_lk_sbillid", src.getPkValue());
                link.set(entry + "_lk_sid", srcRow.getPkValue());
            }
        }
        result.addTarget(bill);
        result.setSuccess(true);
        return result;
    }

    private static void copySameNamed(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : to.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!"id".equals(name) && !(p instanceof EntryProp) && from.getDataEntityType().getProperty(name) != null) {
                to.set(name, from.get(name));
            }
        }
    }

    private static DynamicObject findRow(DynamicObject bill, long rowId) {
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : bill.getDynamicObjectCollection(p.getName())) {
                    DynamicObject found = DynamicObject.toLong(row.getPkValue()) == rowId ? row : findRow(row, rowId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
