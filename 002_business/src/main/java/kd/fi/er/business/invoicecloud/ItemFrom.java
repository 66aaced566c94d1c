/*
 * Maps each way an expense row can be filled to the string stored in its itemfrom field.
 */
package kd.fi.er.business.invoicecloud;

/**
 * 费用明细行的填写方式（itemfrom 字段的值）
 */
public enum ItemFrom {
    // 从发票云导入（与发票导入写入的值一致）
    InvoiceCloud("1"),
    // 手工录入
    Manual("0"),
    // 分录导入
    EntryImport("2");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
