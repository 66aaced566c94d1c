/*
 * Runs the invoice checks a bill needs before submission, one bill at a time. The base class fixes
 * the order of six checks, and subclasses supply the bill type, the cost-company field, the
 * expense detail rows (each wrapped with its row and parent index) and the per-row hooks. Bills
 * without a company are skipped. All six checks run for every remaining bill, and no check stops
 * the ones after it. Bill-level problems go through the framework's addErrorMessage. Row-level
 * problems go through two overridable hooks that add nothing by default.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据提交前，检查各种校验规则时，本类为抽象类，具体前缀数据在其子类中实现
 *
 */
public abstract class AbstractCheckInvoiceValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AbstractCheckInvoiceValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 单据数据包
            validateEachDataEntity(dataEntity);
        }
    }

    /**
     * Returning here when company is empty lets the later checks read the company's primary key
     * without testing for null again. The six calls run in a fixed order, and each one reports on
     * its own.
     */
    private void validateEachDataEntity(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject company = bill.getDynamicObject("company");
        if(company == null){
            return;
        }
        // 检查影像模板
        checkInvoiceImageTemp(bill, dataEntity);
        // 检查费用明细中的费用项目，所选的币别和对应发票是否一致
        checkExpenseItemInvoiceCurrency(bill, dataEntity);
        // 检查发票单号必录
        checkNoInvoice(bill, dataEntity);
        // 检查必须与费用明细关联
        checkMustMapInvoice(bill, dataEntity);
        // 检查费用明细总金额与发票总金额
        checkInvoiceAmount(bill, dataEntity);
        // 检查抬头税号
        checkInvoiceTitle(bill, dataEntity);
    }


    /**
     * 检查发票单号必录
     * @param bill
     * @param dataEntity
     */
    protected void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票号必录");

        DynamicObject company = bill.getDynamicObject("company");
        // The primary key is cast straight to Long, so the company key must be a Long.
        Long companyId = (Long)company.getPkValue();
        // 发票必录配置
        Boolean invoiceIsMust = ReimburseControlUtils.invoiceIsMust(companyId);
        if (!invoiceIsMust) {
            // 如果配置是不必录发票，直接跳过
            return;
        }
        // 补发发票不受控制
        boolean supplementInvoice = bill.getBoolean("needsuppleinvoice");
        // Bills marked for supplementary invoices, and bills flagged as having no invoice in the
        // header, are exempt from the invoice-required check.
        if (supplementInvoice) {
            return;
        }
        // 单据头没发票不受控制
        Boolean billHeadNoInvoice = bill.getBoolean("noinvoice");
        if (billHeadNoInvoice) {
            return;
        }
        // 费用明细表
        List<InvoiceUtils.DetailExpenseModel> detailExpenseEntry = getDetailExpenseEntry(bill, dataEntity);
        // Each row passes through three hooks in turn. A false from the amount hook or the item
        // hook skips the row without a message. Only when both pass and the invoice hook returns
        // false is the row-level addErrorMessage called, which is empty unless a subclass
        // overrides it.
        for (InvoiceUtils.DetailExpenseModel detailExpenseModel : detailExpenseEntry) {
            DynamicObject detailExpense = detailExpenseModel.getDynamicObject();
            int rowIndex = detailExpenseModel.getRowIndex();
            int parentIndex = detailExpenseModel.getParentIndex();
            // 校验费用明细行的的报销金额
            boolean checkReimAmount = checkReimAmount(detailExpense, bill, dataEntity, rowIndex, parentIndex);
            if (!checkReimAmount) {
                continue;
            }
            // 校验费用明细行的费用项目
            boolean checkItem = checkItem(detailExpense, bill, dataEntity, rowIndex, parentIndex);
            if (!checkItem) {
                continue;
            }
            // 校验票费关联或者手工添加的发票
            boolean result = checkDetailExpenseInvoice(detailExpense, bill, dataEntity, rowIndex, parentIndex);
            if (!result) {
                addErrorMessage(dataEntity, bill, rowIndex, parentIndex);
            }
        }
    }

    /**
     * The template check is skipped when the invoice entry is empty, when the company is empty, or
     * when the company does not use invoice-cloud images.
     */
    protected void checkInvoiceImageTemp(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查影像模板");
        DynamicObjectCollection invoiceEntries = bill.getDynamicObjectCollection("invoiceentry");
        if(invoiceEntries.size() <= 0){
            log.info("发票分录没有发票，不进行校验");
            return;
        }

        DynamicObject company = bill.getDynamicObject("company");
        String mainEntityId = bill.getDataEntityType().getName();
        if(company == null){
            log.info("申请人公司为空，不进行校验");
            return;
        }
        Long companyId = (Long)company.getPkValue();

        // 是否集成发票云影像
        boolean isImageTemp = SystemParamterUtil.isMapInvoiceCloudImage(companyId);

        if(isImageTemp){
            // 报销单-基本分录-影像模板
            String configPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(bill, mainEntityId, companyId);
            // A blank template form number, whether null, empty or whitespace, gives one
            // bill-level error.
            if(StringUtils.isBlank(configPrintTemplateFormId)){
                addErrorMessage(dataEntity, ResManager.loadKDString("未设置单据影像模板，请联系管理员设置。", "AbstractCheckInvoiceValidator_0", "fi-er-opplugin"));
            }
        }else {
            log.info("没有集成发票云影像，不进行校验");
        }
    }

    private void checkMustMapInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票是否一定要和费用明细关联");
        // This global configuration switch enables the check. Every string returned for unbound
        // invoices becomes a separate bill-level error.
        if(ErStdConfig.getInvoiceMustWithExpense()){
            List<String> results = InvoiceUtils.checkUnbindInvoice(bill, dataEntity);
            for(String result : results){
                addErrorMessage(dataEntity, result);
            }
        }
    }

    /**
     * 费用明细表的总金额必须等于发票分录总金额
     * @param dataEntity 单据数据包
     */
    private void checkInvoiceAmount(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票金额");
        DynamicObject company = bill.getDynamicObject("company");
        InvoiceUtils.BillEntityType billType = getEntityType();
        Long companyId = (Long)company.getPkValue();
        // 未开启该参数时才进行校验
        Boolean mustCheck = SystemParamterUtil.isAmountOverInvoice(companyId);
        if (!mustCheck) {
            // 校验发票金额
            List<String> results = InvoiceUtils.checkAmount(bill, billType);
            for (String result : results) {
                addErrorMessage(dataEntity, result);
            }
        }
    }


    /**
     * 检查发票信息：抬头、购方税号必填
     * @param bill
     * @param dataEntity
     */
    private void checkInvoiceTitle(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票抬头税号");
        // The organisation comes from the field named by getCostCompanyField, so subclasses can
        // point this check at another header field. The organisation's key is passed to the buyer
        // name and tax number check.
        DynamicObject invoiceOrgDO = bill.getDynamicObject(getCostCompanyField());
        List<String> results = InvoiceUtils.checkBuyerNameAndTaxNo(bill, ErCommonUtils.getPk(invoiceOrgDO), false);
        for (String result : results) {
            addErrorMessage(dataEntity, result);
        }
    }

    /**
     * 检查费用项目
     * @param billObject
     */
    private void checkExpenseItemInvoiceCurrency(DynamicObject billObject, ExtendedDataEntity dataEntity) {
        // The currency check runs for every detail row with no preconditions. Each row's result is
        // left entirely to the subclass hook.
        List<InvoiceUtils.DetailExpenseModel> detailExpenseEntry = getDetailExpenseEntry(billObject, dataEntity);
        for (InvoiceUtils.DetailExpenseModel detailExpenseModel : detailExpenseEntry) {
            int rowIndex = detailExpenseModel.getRowIndex();
            int parentIndex = detailExpenseModel.getParentIndex();
            DynamicObject detailExpense = detailExpenseModel.getDynamicObject();
            checkDetailCurrency(detailExpense, billObject, dataEntity, rowIndex, parentIndex);
        }
    }

    /**
     * 获取公司字段
     * @return
     */
    public String getCostCompanyField() {
        // This is the default field for the invoice title check. Subclasses override it when the
        // bill keeps its organisation elsewhere.
        return "costcompany";
    }

    /**
     * 获得单据类型
     * @return BillEntityType
     */
    public abstract InvoiceUtils.BillEntityType getEntityType();

    /**
     * 获取费用明细表
     * @param bill
     * @param dataEntity
     * @return
     */
    public abstract List<InvoiceUtils.DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity);

    /**
     * 校验费用明细行的的报销金额
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     * @return
     */
    public abstract boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex);

    /**
     * 校验费用项目
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     * @return
     */
    public abstract boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex);

    /**
     * 费用明细所选币别必须等于关联发票或手动填写发票的币别
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     */
    public abstract void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex);

    /**
     * 校验费用明细是否关联发票或者手动填写发票
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     * @return
     */
    public abstract boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex);

    /**
     * 校验发票号必录的报错
     * @param dataEntity
     * @param billObject
     * @param rowIndex  行号
     * @param parentIndex 父行号
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {

    }

    /**
     * 费用明细所选币别必须等于关联发票或手动填写发票的币别时的报错
     * @param dataEntity 单据数据包
     * @param billObject 单据对象
     * @param rowIndex 行号
     * @param parentIndex 父行号
     */
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {

    }
}
