/*
 * Builds the child controls of a detail (table) form as a list of
 * OapiProcessSaveRequest.FormComponentVo2 objects. Each fluent method creates one control type
 * through setBasicProp, adjusts the type-specific props, appends the control to the shared
 * children list and returns this, so calls can be chained and the list keeps call order. The
 * static convert method drives the same methods from @Process annotations on a class's fields, and
 * ProcessModel.convert uses its result as the children of a TableField. For convert the order
 * follows getDeclaredFields, which Java does not promise to be declaration order.
 */
package com.hn.dingtalk.domain;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dingtalk.api.request.OapiProcessSaveRequest;
import com.hn.dingtalk.annotation.Process;
import com.hn.dingtalk.constant.ProcessFormType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 明细表单模型
 * 各控件属性设置.
 */
public class ProcessDetailModel {

    /**
     * One list per instance that every builder method appends to; getChildren returns this very
     * list, so builder calls made after getChildren still show up in what the caller holds.
     */
    private List<OapiProcessSaveRequest.FormComponentVo2> children = new ArrayList<>();

    /**
     * 单行输入框组件
     */
    public ProcessDetailModel singleInput(String label, Boolean required) {
        // Needs nothing beyond the shared props, so its placeholder is "请输入" followed by the
        // label, e.g. label "备注" gives "请输入备注".
        OapiProcessSaveRequest.FormComponentVo2 singleInput = setBasicProp(ProcessFormType.TextField.toString(), label, required);
        children.add(singleInput);
        return this;
    }

    /**
     * 多行输入框组件
     */
    public ProcessDetailModel multipleInput(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo2 multipleInput = setBasicProp(ProcessFormType.TextareaField.toString(), label, required);
        children.add(multipleInput);
        return this;
    }

    /**
     * 输入金额框组件
     */
    public ProcessDetailModel moneyComponent(String label, Boolean required, String notUpper) {
        OapiProcessSaveRequest.FormComponentVo2 moneyComponent = setBasicProp(ProcessFormType.MoneyField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo moneyComponentProp = moneyComponent.getProps();
        // Passed through unchanged; convert supplies the annotation's default "1" when a field
        // does not set notUpper.
        moneyComponentProp.setNotUpper(notUpper);
        children.add(moneyComponent);
        return this;
    }

    /**
     * 数字输入框组件
     */
    public ProcessDetailModel numberComponent(String label, Boolean required, String unit) {
        OapiProcessSaveRequest.FormComponentVo2 numberComponent = setBasicProp(ProcessFormType.NumberField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo numberComponentProp = numberComponent.getProps();
        // Stored as given; from convert this is the annotation's unit, which defaults to "".
        numberComponentProp.setUnit(unit);
        children.add(numberComponent);
        return this;
    }

    /**
     * 计算公式组件
     */
    public ProcessDetailModel calculateComponent(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo2 calculateComponent = setBasicProp(ProcessFormType.CalculateField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo calculateComponentProp = calculateComponent.getProps();
        // Must run after setBasicProp, which writes "请输入"+label first; this replaces it with a
        // fixed text because the value is computed rather than typed.
        calculateComponentProp.setPlaceholder("自动计算数值");
        children.add(calculateComponent);
        return this;
    }

    /**
     * 下拉单选框组件
     */
    public ProcessDetailModel selectComponent(String label, Boolean required, List<String> options) {
        OapiProcessSaveRequest.FormComponentVo2 selectComponent = setBasicProp(ProcessFormType.DDSelectField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo selectComponentProp = selectComponent.getProps();
        // May be null: convert passes null when the annotation's options string is blank.
        selectComponentProp.setOptions(options);
        children.add(selectComponent);
        return this;
    }

    /**
     * 下拉多选框组件
     */
    public ProcessDetailModel multiSelectComponent(String label, Boolean required, List<String> options) {
        OapiProcessSaveRequest.FormComponentVo2 multiSelectComponent = setBasicProp(ProcessFormType.DDMultiSelectField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo multiSelectComponentProp = multiSelectComponent.getProps();
        multiSelectComponentProp.setOptions(options);
        children.add(multiSelectComponent);
        return this;
    }

    /**
     * 日期选择框组件
     * @param unit 格式
     */
    public ProcessDetailModel dateComponent(String label, Boolean required, String unit) {
        OapiProcessSaveRequest.FormComponentVo2 dateComponent = setBasicProp(ProcessFormType.DDDateField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo dateComponentProp = dateComponent.getProps();
        // From convert this is the annotation's unit, so an unset attribute gives "".
        dateComponentProp.setUnit(unit);
        children.add(dateComponent);
        return this;
    }

    /**
     * 日期区间组件
     */
    public ProcessDetailModel dateRangeComponent(String beginLabel, String endLabel, Boolean required, String unit) {
        // Built by hand instead of through setBasicProp because the label is a JSON array of both
        // labels, e.g. "开始" and "结束" become ["开始","结束"], and the placeholder is the fixed "请选择";
        // convert has no branch for this type, so only direct calls add one.
        OapiProcessSaveRequest.FormComponentVo2 dateRangeComponent = new OapiProcessSaveRequest.FormComponentVo2();
        dateRangeComponent.setComponentName(ProcessFormType.DDDateRangeField.toString());
        OapiProcessSaveRequest.FormComponentPropVo dateRangeComponentProp = new OapiProcessSaveRequest.FormComponentPropVo();
        dateRangeComponentProp.setRequired(required);
        dateRangeComponentProp.setLabel(JSONUtil.toJsonStr(Arrays.asList(beginLabel, endLabel)));
        dateRangeComponentProp.setPlaceholder("请选择");
        dateRangeComponentProp.setUnit(unit);
        dateRangeComponentProp.setNotPrint("1");
        // Same id form as setBasicProp: the type name, a dash and 8 random characters, so ids
        // differ between runs and collide only by chance.
        dateRangeComponentProp.setId(ProcessFormType.DDDateRangeField.toString() + "-" + RandomUtil.randomString(8));
        dateRangeComponent.setProps(dateRangeComponentProp);
        children.add(dateRangeComponent);
        return this;
    }

    /**
     * 审批单关联组件
     */
    public ProcessDetailModel relateComponent(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo2 relateComponent = setBasicProp(ProcessFormType.RelateField.toString(), label, required);
        children.add(relateComponent);
        return this;
    }

    /**
     * 照片组件
     */
    public ProcessDetailModel photoComponent(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo2 photoComponent = setBasicProp(ProcessFormType.DDPhotoField.toString(), label, required);
        children.add(photoComponent);
        return this;
    }

    /**
     * 附件组件
     */
    public ProcessDetailModel attachmentComponent(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo2 attachmentComponent = setBasicProp(ProcessFormType.DDAttachment.toString(), label, required);
        children.add(attachmentComponent);
        return this;
    }

    /**
     * 员工选择组件
     * @param choice 选择人数
     */
    public ProcessDetailModel innerContactComponent(String label, Boolean required, Long choice) {
        OapiProcessSaveRequest.FormComponentVo2 innerContactComponent = setBasicProp(ProcessFormType.InnerContactField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo innerContactComponentProp = innerContactComponent.getProps();
        // convert passes null here, since the annotation has no attribute for it.
        innerContactComponentProp.setChoice(choice);
        children.add(innerContactComponent);
        return this;
    }

    /**
     * 设置基础属性
     */
    private OapiProcessSaveRequest.FormComponentVo2 setBasicProp(String componentName, String label, Boolean required) {
        // Shared starting point for the builder methods: id is componentName + "-" + 8 random
        // characters (e.g. "TextField-" plus 8), placeholder is "请输入"+label, notPrint is "1".
        // Callers then change the returned object's props through getProps. A null label gives the
        // placeholder "请输入null" by Java string concatenation.
        OapiProcessSaveRequest.FormComponentVo2 formComponent = new OapiProcessSaveRequest.FormComponentVo2();
        formComponent.setComponentName(componentName);
        OapiProcessSaveRequest.FormComponentPropVo formComponentProp = new OapiProcessSaveRequest.FormComponentPropVo();
        formComponentProp.setId(componentName + "-" + RandomUtil.randomString(8));
        formComponentProp.setRequired(required);
        formComponentProp.setLabel(label);
        formComponentProp.setPlaceholder("请输入" + label);
        formComponentProp.setNotPrint("1");
        formComponent.setProps(formComponentProp);
        return formComponent;

    }

    /**
     * Returns the live list, not a snapshot.
     */
    public List<OapiProcessSaveRequest.FormComponentVo2> getChildren() {
        return children;
    }

    /**
     * clazz must not be null. With the annotation's default children value Object.class there are
     * no declared fields, so the result holds an empty children list.
     */
    public static ProcessDetailModel convert(Class clazz) {
        ProcessDetailModel processDetailModel = new ProcessDetailModel();
        Field[] allFields = clazz.getDeclaredFields();
        for (int col = 0; col < allFields.length; col++) {
            Field field = allFields[col];
            // getDeclaredFields includes private fields but not inherited ones; fields without
            // @Process add nothing.
            Process process = field.getAnnotation(Process.class);
            if(process != null) {
                // TableField and DDDateRangeField match no branch here, so fields of those types
                // are skipped and a detail form gets no nested table.
                ProcessFormType processFormType = process.formType();
                if(ProcessFormType.TextField.equals(processFormType)) {
                    processDetailModel.singleInput(process.name(), process.required());
                } else if(ProcessFormType.TextareaField.equals(processFormType)) {
                    processDetailModel.multipleInput(process.name(), process.required());
                } else if(ProcessFormType.DDMultiSelectField.equals(processFormType)) {
                    String options = process.options();
                    List<String> optionList = null;
                    if(StrUtil.isNotBlank(options)) {
                        // Splits on bare commas with no trimming: "A,B,C" gives [A, B, C], "A, B"
                        // keeps the space in " B", and String.split drops trailing empties, so
                        // "A,B," gives [A, B]; a blank string leaves optionList null.
                        String[] split = options.split(",");
                        optionList = Arrays.asList(split);
                    }
                    processDetailModel.multiSelectComponent(process.name(), process.required(), optionList);
                } else if(ProcessFormType.DDDateField.equals(processFormType)) {
                    processDetailModel.dateComponent(process.name(), process.required(), process.unit());
                } else if(ProcessFormType.MoneyField.equals(processFormType)) {
                    processDetailModel.moneyComponent(process.name(), process.required(), process.notUpper());
                } else if(ProcessFormType.DDAttachment.equals(processFormType)) {
                    processDetailModel.attachmentComponent(process.name(), process.required());
                } else if(ProcessFormType.DDSelectField.equals(processFormType)) {
                    String options = process.options();
                    List<String> optionList = null;
                    if(StrUtil.isNotBlank(options)) {
                        // Same splitting as the multi-select branch, e.g. "是,否" gives [是, 否]; the
                        // list from Arrays.asList is fixed-size.
                        String[] split = options.split(",");
                        optionList = Arrays.asList(split);
                    }
                    processDetailModel.selectComponent(process.name(), process.required(), optionList);
                } else if(ProcessFormType.NumberField.equals(processFormType)) {
                    processDetailModel.numberComponent(process.name(), process.required(), process.unit());
                } else if(ProcessFormType.CalculateField.equals(processFormType)) {
                    processDetailModel.calculateComponent(process.name(), process.required());
                } else if(ProcessFormType.RelateField.equals(processFormType)) {
                    processDetailModel.relateComponent(process.name(), process.required());
                } else if(ProcessFormType.DDPhotoField.equals(processFormType)) {
                    processDetailModel.photoComponent(process.name(), process.required());
                } else if(ProcessFormType.InnerContactField.equals(processFormType)) {
                    // The annotation has no choice attribute, so choice is left unset.
                    processDetailModel.innerContactComponent(process.name(), process.required(), null);
                }
            }
        }
        // Each annotated field of a handled type added exactly one control, in field iteration
        // order.
        return processDetailModel;
    }

}
