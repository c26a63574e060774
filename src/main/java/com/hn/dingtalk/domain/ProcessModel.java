/*
 * Builds the top-level controls of an approval template as a list of
 * OapiProcessSaveRequest.FormComponentVo objects. It mirrors ProcessDetailModel: each fluent
 * method starts from setBasicProp, sets type-specific props, appends to formComponentList and
 * returns this. It adds tableComponent, which nests a list of FormComponentVo2 children built by
 * ProcessDetailModel. The static convert reads @Process annotations on a class's fields and, for a
 * TableField, recurses once into ProcessDetailModel.convert on the annotation's children class.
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
 * 动态表单模型
 * 各控件属性设置.
 */
public class ProcessModel {

    /**
     * Appended to by every builder method in call order; getFormComponentList returns this same
     * list.
     */
    private List<OapiProcessSaveRequest.FormComponentVo> formComponentList = new ArrayList<>();

    /**
     * 单行输入框组件
     */
    public ProcessModel singleInput(String label, Boolean required) {
        // Only the shared props; label "姓名" yields the placeholder "请输入姓名".
        OapiProcessSaveRequest.FormComponentVo singleInput = setBasicProp(ProcessFormType.TextField.toString(), label, required);
        formComponentList.add(singleInput);
        return this;
    }

    /**
     * 多行输入框组件
     */
    public ProcessModel multipleInput(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo multipleInput = setBasicProp(ProcessFormType.TextareaField.toString(), label, required);
        formComponentList.add(multipleInput);
        return this;
    }

    /**
     * 输入金额框组件
     */
    public ProcessModel moneyComponent(String label, Boolean required, String notUpper) {
        OapiProcessSaveRequest.FormComponentVo moneyComponent = setBasicProp(ProcessFormType.MoneyField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo moneyComponentProp = moneyComponent.getProps();
        // From convert this is the annotation's notUpper, "1" unless the field sets another value.
        moneyComponentProp.setNotUpper(notUpper);
        formComponentList.add(moneyComponent);
        return this;
    }

    /**
     * 数字输入框组件
     */
    public ProcessModel numberComponent(String label, Boolean required, String unit) {
        OapiProcessSaveRequest.FormComponentVo numberComponent = setBasicProp(ProcessFormType.NumberField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo numberComponentProp = numberComponent.getProps();
        numberComponentProp.setUnit(unit);
        formComponentList.add(numberComponent);
        return this;
    }

    /**
     * 计算公式组件
     */
    public ProcessModel calculateComponent(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo calculateComponent = setBasicProp(ProcessFormType.CalculateField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo calculateComponentProp = calculateComponent.getProps();
        // Order matters: setBasicProp already wrote "请输入"+label, and this overwrites it with a
        // fixed text for a computed value.
        calculateComponentProp.setPlaceholder("自动计算数值");
        formComponentList.add(calculateComponent);
        return this;
    }

    /**
     * 下拉单选框组件
     */
    public ProcessModel selectComponent(String label, Boolean required, List<String> options) {
        OapiProcessSaveRequest.FormComponentVo selectComponent = setBasicProp(ProcessFormType.DDSelectField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo selectComponentProp = selectComponent.getProps();
        // convert passes null here when the annotation's options string is blank.
        selectComponentProp.setOptions(options);
        formComponentList.add(selectComponent);
        return this;
    }

    /**
     * 下拉多选框组件
     */
    public ProcessModel multiSelectComponent(String label, Boolean required, List<String> options) {
        OapiProcessSaveRequest.FormComponentVo multiSelectComponent = setBasicProp(ProcessFormType.DDMultiSelectField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo multiSelectComponentProp = multiSelectComponent.getProps();
        multiSelectComponentProp.setOptions(options);
        formComponentList.add(multiSelectComponent);
        return this;
    }

    /**
     * 日期选择框组件
     * @param unit 格式
     */
    public ProcessModel dateComponent(String label, Boolean required, String unit) {
        OapiProcessSaveRequest.FormComponentVo dateComponent = setBasicProp(ProcessFormType.DDDateField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo dateComponentProp = dateComponent.getProps();
        // Holds the date format; convert passes the annotation's unit, "" when unset.
        dateComponentProp.setUnit(unit);
        formComponentList.add(dateComponent);
        return this;
    }

    /**
     * 日期区间组件
     */
    public ProcessModel dateRangeComponent(String beginLabel, String endLabel, Boolean required, String unit) {
        // Not built through setBasicProp because the label is a JSON array of the begin and end
        // labels, e.g. "开始" and "结束" become ["开始","结束"]; convert has no branch for this type.
        OapiProcessSaveRequest.FormComponentVo dateRangeComponent = new OapiProcessSaveRequest.FormComponentVo();
        dateRangeComponent.setComponentName(ProcessFormType.DDDateRangeField.toString());
        OapiProcessSaveRequest.FormComponentPropVo dateRangeComponentProp = new OapiProcessSaveRequest.FormComponentPropVo();
        dateRangeComponentProp.setRequired(required);
        dateRangeComponentProp.setLabel(JSONUtil.toJsonStr(Arrays.asList(beginLabel, endLabel)));
        dateRangeComponentProp.setPlaceholder("请选择");
        dateRangeComponentProp.setUnit(unit);
        dateRangeComponentProp.setNotPrint("1");
        // Id is the type name, a dash and 8 random characters, so it changes on every build.
        dateRangeComponentProp.setId(ProcessFormType.DDDateRangeField.toString() + "-" + RandomUtil.randomString(8));
        dateRangeComponent.setProps(dateRangeComponentProp);
        formComponentList.add(dateRangeComponent);
        return this;
    }

    /**
     * 审批单关联组件
     */
    public ProcessModel relateComponent(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo relateComponent = setBasicProp(ProcessFormType.RelateField.toString(), label, required);
        formComponentList.add(relateComponent);
        return this;
    }

    /**
     * 照片组件
     */
    public ProcessModel photoComponent(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo photoComponent = setBasicProp(ProcessFormType.DDPhotoField.toString(), label, required);
        formComponentList.add(photoComponent);
        return this;
    }

    /**
     * 附件组件
     */
    public ProcessModel attachmentComponent(String label, Boolean required) {
        OapiProcessSaveRequest.FormComponentVo attachmentComponent = setBasicProp(ProcessFormType.DDAttachment.toString(), label, required);
        formComponentList.add(attachmentComponent);
        return this;
    }

    /**
     * 员工选择组件
     * @param choice 选择人数
     */
    public ProcessModel innerContactComponent(String label, Boolean required, Long choice) {
        OapiProcessSaveRequest.FormComponentVo innerContactComponent = setBasicProp(ProcessFormType.InnerContactField.toString(), label, required);
        OapiProcessSaveRequest.FormComponentPropVo innerContactComponentProp = innerContactComponent.getProps();
        // convert always calls this with null.
        innerContactComponentProp.setChoice(choice);
        formComponentList.add(innerContactComponent);
        return this;
    }

    /**
     * 明细组件
     * @param children 明细内的子组件
     */
    public ProcessModel tableComponent(String label, List<OapiProcessSaveRequest.FormComponentVo2> children) {
        // Built without setBasicProp: it sets no required flag, placeholder or notPrint, only a
        // fixed action text, the label and a random id. From convert, children is
        // ProcessDetailModel's list, which is empty when the children class has no annotated
        // fields.
        OapiProcessSaveRequest.FormComponentVo formComponentVo = new OapiProcessSaveRequest.FormComponentVo();
        formComponentVo.setComponentName(ProcessFormType.TableField.toString());
        OapiProcessSaveRequest.FormComponentPropVo prop = new OapiProcessSaveRequest.FormComponentPropVo();
        prop.setActionName("增加明细");
        prop.setLabel(label);
        // Same id scheme as the other controls: "TableField-" followed by 8 random characters.
        prop.setId(ProcessFormType.TableField.toString() + "-" + RandomUtil.randomString(8));
        formComponentVo.setChildren(children);
        formComponentVo.setProps(prop);
        formComponentList.add(formComponentVo);
        return this;
    }

    /**
     * 设置基础属性
     */
    private OapiProcessSaveRequest.FormComponentVo setBasicProp(String componentName, String label, Boolean required) {
        // Common props for most controls: random id componentName + "-" + 8 characters, the
        // required flag, the label, placeholder "请输入"+label (a null label gives "请输入null") and
        // notPrint "1".
        OapiProcessSaveRequest.FormComponentVo formComponent = new OapiProcessSaveRequest.FormComponentVo();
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
     * Returns the live list, so later builder calls still change what the caller holds.
     */
    public List<OapiProcessSaveRequest.FormComponentVo> getFormComponentList() {
        return formComponentList;
    }

    /**
     * clazz must not be null; a class with no annotated fields gives an empty component list.
     */
    public static ProcessModel convert(Class clazz) {
        ProcessModel processModel = new ProcessModel();
        Field[] allFields = clazz.getDeclaredFields();
        for (int col = 0; col < allFields.length; col++) {
            Field field = allFields[col];
            // Only fields declared directly on clazz are seen, private ones included; inherited
            // fields and fields without @Process are skipped.
            Process process = field.getAnnotation(Process.class);
            if(process != null) {
                // DDDateRangeField matches no branch, so such fields add nothing.
                ProcessFormType processFormType = process.formType();
                if(ProcessFormType.TextField.equals(processFormType)) {
                    processModel.singleInput(process.name(), process.required());
                } else if(ProcessFormType.TextareaField.equals(processFormType)) {
                    processModel.multipleInput(process.name(), process.required());
                } else if(ProcessFormType.DDMultiSelectField.equals(processFormType)) {
                    String options = process.options();
                    List<String> optionList = null;
                    if(StrUtil.isNotBlank(options)) {
                        // No trimming: "甲,乙" gives [甲, 乙], but "甲, 乙" keeps a leading space in "
                        // 乙"; trailing commas are dropped by String.split.
                        String[] split = options.split(",");
                        optionList = Arrays.asList(split);
                    }
                    processModel.multiSelectComponent(process.name(), process.required(), optionList);
                } else if(ProcessFormType.DDDateField.equals(processFormType)) {
                    processModel.dateComponent(process.name(), process.required(), process.unit());
                } else if(ProcessFormType.MoneyField.equals(processFormType)) {
                    processModel.moneyComponent(process.name(), process.required(), process.notUpper());
                } else if(ProcessFormType.DDAttachment.equals(processFormType)) {
                    processModel.attachmentComponent(process.name(), process.required());
                } else if(ProcessFormType.DDPhotoField.equals(processFormType)) {
                    processModel.photoComponent(process.name(), process.required());
                } else if(ProcessFormType.DDSelectField.equals(processFormType)) {
                    String options = process.options();
                    List<String> optionList = null;
                    if(StrUtil.isNotBlank(options)) {
                        String[] split = options.split(",");
                        // Same splitting as the multi-select branch; blank options leave the list
                        // null.
                        optionList = Arrays.asList(split);
                    }
                    processModel.selectComponent(process.name(), process.required(), optionList);
                } else if(ProcessFormType.TableField.equals(processFormType)) {
                    // children defaults to Object.class, which declares no fields, so a TableField
                    // without children gets an empty table; required is not passed to
                    // tableComponent.
                    Class childrenClazz = process.children();
                    // ProcessDetailModel.convert skips TableField, so tables nest only one level
                    // deep.
                    ProcessDetailModel processDetailModel = ProcessDetailModel.convert(childrenClazz);
                    processModel.tableComponent(process.name(), processDetailModel.getChildren());
                } else if(ProcessFormType.NumberField.equals(processFormType)) {
                    processModel.numberComponent(process.name(), process.required(), process.unit());
                } else if(ProcessFormType.CalculateField.equals(processFormType)) {
                    processModel.calculateComponent(process.name(), process.required());
                } else if(ProcessFormType.RelateField.equals(processFormType)) {
                    processModel.relateComponent(process.name(), process.required());
                } else if(ProcessFormType.InnerContactField.equals(processFormType)) {
                    // The annotation has no choice attribute, so choice is left unset.
                    processModel.innerContactComponent(process.name(), process.required(), null);
                }
            }
        }
        // One control per annotated field of a handled type, in getDeclaredFields order.
        return processModel;
    }

}
