package com.hn.dingtalk.constant;

/**
 * Each constant name is sent as the component name through toString(), so renaming a constant
 * changes what is sent.
 */
public enum ProcessFormType {
    // 单行输入框
    TextField,
    // 多行输入
    TextareaField,
    // 金额
    MoneyField,
    // 数字
    NumberField,
    // 计算公式
    CalculateField,
    // 下拉单选框
    DDSelectField,
    // 下拉多选框
    DDMultiSelectField,
    // 日期选择
    DDDateField,
    // 日期区间
    DDDateRangeField,
    // 审批单关联
    RelateField,
    // 图片
    DDPhotoField,
    // 附件
    DDAttachment,
    // 人员选择
    InnerContactField,
    // 明细
    TableField
}
