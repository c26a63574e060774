/*
 * Checks three builders that need no server: ProcessModel.convert, which turns @Process-annotated
 * fields into form components; ProcessForm, which collects name/value pairs; and ActionCard, which
 * assembles markdown text and buttons. Each test builds an object in memory and compares joined
 * strings, so the order of fields, pairs and markdown pieces is part of what is checked.
 */
package com.hn.dingtalk;

import com.dingtalk.api.request.OapiProcessSaveRequest.FormComponentPropVo;
import com.dingtalk.api.request.OapiProcessSaveRequest.FormComponentVo;
import com.dingtalk.api.request.OapiProcessinstanceCreateRequest.FormComponentValueVo;
import com.hn.dingtalk.annotation.Process;
import com.hn.dingtalk.constant.ProcessFormType;
import com.hn.dingtalk.domain.ProcessForm;
import com.hn.dingtalk.domain.ProcessModel;
import com.hn.robot.dingtalk.domain.ActionCard;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DingOfflineTest {

    /**
     * Row type for the table field, with one field per component kind so that the child conversion
     * covers each formType.
     */
    static class Item {
        @Process(name = "品名")
        String name;
        @Process(name = "单价", formType = ProcessFormType.MoneyField)
        String price;
        @Process(name = "数量", formType = ProcessFormType.NumberField)
        String count;
        @Process(name = "小计", formType = ProcessFormType.CalculateField)
        String total;
        @Process(name = "关联", formType = ProcessFormType.RelateField)
        String relate;
        @Process(name = "照片", formType = ProcessFormType.DDPhotoField)
        String photo;
        @Process(name = "经办人", formType = ProcessFormType.InnerContactField)
        String people;
    }

    /**
     * Top-level form; a field without a formType becomes a TextField, as the first asserted
     * component name shows.
     */
    static class Expense {
        @Process(name = "事由", required = true)
        String reason;
        @Process(name = "类型", formType = ProcessFormType.DDSelectField, options = "差旅,办公")
        String type;
        @Process(name = "备注", formType = ProcessFormType.DDSelectField)
        String note;
        @Process(name = "金额", formType = ProcessFormType.MoneyField)
        String amount;
        @Process(name = "日期", formType = ProcessFormType.DDDateField, unit = "天")
        String date;
        @Process(name = "明细", formType = ProcessFormType.TableField, children = Item.class)
        List<Item> items;
        String ignored;
    }

    @Test
    void processModelConvertsAnnotatedFields() {
        List<FormComponentVo> list = ProcessModel.convert(Expense.class).getFormComponentList();
        // Component order follows the declaration order of Expense's annotated fields.
        assertEquals("TextField,DDSelectField,DDSelectField,MoneyField,DDDateField,TableField",
                list.stream().map(FormComponentVo::getComponentName).collect(Collectors.joining(",")));
        FormComponentPropVo reason = list.get(0).getProps();
        // With no placeholder given, the expected placeholder is 请输入 followed by the label.
        assertEquals(Arrays.asList("事由", true, "请输入事由"), Arrays.asList(reason.getLabel(), reason.getRequired(), reason.getPlaceholder()));
        // The id is the component name, a dash and eight word characters, so it is matched by
        // pattern rather than by value.
        assertTrue(reason.getId().matches("TextField-\\w{8}"));
        // The options attribute is split on commas into a list.
        assertEquals(Arrays.asList("差旅", "办公"), list.get(1).getProps().getOptions());
        // A select field with no options attribute leaves options null rather than empty.
        assertNull(list.get(2).getProps().getOptions());
        // A MoneyField gets notUpper set to the string 1.
        assertEquals("1", list.get(3).getProps().getNotUpper());
        assertEquals("天", list.get(4).getProps().getUnit());
        assertEquals("明细", list.get(5).getProps().getLabel());
        // The TableField's children are converted from its children class, in Item's declaration
        // order.
        assertEquals("品名:TextField,单价:MoneyField,数量:NumberField,小计:CalculateField,关联:RelateField,照片:DDPhotoField,经办人:InnerContactField", list.get(5).getChildren().stream()
                .map(c -> c.getProps().getLabel() + ":" + c.getComponentName()).collect(Collectors.joining(",")));
        assertEquals("TextField,MoneyField,NumberField,CalculateField,RelateField,DDPhotoField,InnerContactField", ProcessModel.convert(Item.class)
                .getFormComponentList().stream().map(FormComponentVo::getComponentName).collect(Collectors.joining(",")));
    }

    @Test
    void processFormKeepsPairsInOrder() {
        // put appends rather than replaces, so a repeated name gives two entries in insertion
        // order.
        List<FormComponentValueVo> list = new ProcessForm().put("事由", "出差").put("金额", "10").put("事由", "开会").getList();
        assertEquals("事由=出差,金额=10,事由=开会",
                list.stream().map(v -> v.getName() + "=" + v.getValue()).collect(Collectors.joining(",")));
    }

    @Test
    void actionCardBuildsMarkdownAndButtons() {
        ActionCard card = new ActionCard("周报").title(2, "本周").ln().quote("摘要").ln().bold("粗").italic("斜").ln()
                .itemNum("一").ln().itemNum("二").ln().item("点").link("详情", "http://a").image("http://i")
                .setHideAvatar(ActionCard.HideAvatar.HIDE).setBtnOrientation(ActionCard.BtnOrientation.VERTICAL)
                .addBtn("同意", "http://y").addBtn("拒绝", "http://n");
        // Trace: title(2, ..) gives '## ', ln adds a newline, quote adds '> ', bold wraps in **
        // and italic in *, itemNum numbers from 1 in call order, item adds '- ', link gives
        // [text](url) and image gives ![](url).
        assertEquals("## 本周\n> 摘要\n**粗***斜*\n1. 一\n2. 二\n- 点[详情](http://a)![](http://i)", card.getText().toString());
        // HIDE and VERTICAL are both read back as 1.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(card.getHideAvatar(), card.getBtnOrientation()));
        // Buttons are kept in the order addBtn was called.
        assertEquals("同意 http://y,拒绝 http://n", card.getBtns().stream()
                .map(b -> b.getTitle() + " " + b.getActionURL()).collect(Collectors.joining(",")));
    }
}
