/*
 * Builds the entity for a DingTalk jump ActionCard: a title, a Markdown body built up in a
 * StringBuilder by chained calls, avatar and button-layout flags stored as the integer codes of
 * their enums, and a list of jump buttons. The Markdown helpers only append and none adds a line
 * break, so callers chain ln() between blocks.
 */
package com.hn.robot.dingtalk.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 跳转ActionCard消息类型json实体
 */
public class ActionCard {

    private String title;
    /**
     * Markdown body. getText returns this live builder, so appending through it also changes the
     * card.
     */
    private StringBuilder text = new StringBuilder();
    private Integer hideAvatar;
    private Integer btnOrientation;
    /**
     * Created on the first addBtn, so getBtns returns null for a card without buttons.
     */
    private List<Btn> btns;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public StringBuilder getText() {
        return text;
    }


    public Integer getHideAvatar() {
        return hideAvatar;
    }

    public ActionCard setHideAvatar(HideAvatar hideAvatar) {
        // Stores the enum's code (SHOW 0, HIDE 1); a null argument throws NullPointerException.
        this.hideAvatar = hideAvatar.type;
        return this;
    }

    public Integer getBtnOrientation() {
        return btnOrientation;
    }

    public ActionCard setBtnOrientation(BtnOrientation btnOrientation) {
        this.btnOrientation = btnOrientation.type;
        return this;
    }

    public List<Btn> getBtns() {
        return btns;
    }

    public ActionCard(String title) {
        this.title = title;
    }

    public ActionCard addBtn(String title, String actionURL) {
        if (btns == null) {
            btns = new ArrayList<>();
        }
        Btn btn = new Btn(title, actionURL);
        btns.add(btn);
        return this;
    }


    /**
     * 增加标题
     *
     * @param level   标题级别 1-6，表示 h1 到 h6
     * @param content 标题内容
     */
    public ActionCard title(int level, String content) {
        // Level n writes n hashes: title(2, "A") gives "## A", and a level of 0 or below writes
        // just " A".
        for (int i = 0; i < level; i++) {
            text.append("#");
        }
        text.append(" ").append(content);
        return this;
    }

    /**
     * 普通文本
     */
    public ActionCard text(String content) {
        text.append(content);
        return this;
    }


    /**
     * 增加引用文本
     */
    public ActionCard quote(String content) {
        text.append("> ").append(content);
        return this;
    }

    /**
     * 粗体
     */
    public ActionCard bold(String content) {
        text.append("**").append(content).append("**");
        return this;
    }

    /**
     * 斜体
     */
    public ActionCard italic(String content) {
        text.append("*").append(content).append("*");
        return this;
    }

    /**
     * 增加超链接
     */
    public ActionCard link(String content, String link) {
        text.append("[").append(content).append("]").append("(").append(link).append(")");
        return this;
    }


    /**
     * 图片
     */
    public ActionCard image(String imgUrl) {
        text.append("![](").append(imgUrl).append(")");
        return this;
    }


    /**
     * 无序列表
     */
    public ActionCard item(String content) {
        text.append("-").append(" ").append(content);
        return this;
    }


    /**
     * 有序列表序号
     */
    private int i = 0;

    public ActionCard itemNum(String content) {
        i++;
        // Example: three calls separated by ln() produce "1. a", "2. b" and "3. c" on separate
        // lines.
        text.append(i).append(".").append(" ").append(content);
        return this;
    }


    public ActionCard ln() {
        text.append("\n");
        return this;
    }


    @Data
    public class Btn {
        private String title;
        private String actionURL;

        public Btn(String title, String actionURL) {
            this.title = title;
            this.actionURL = actionURL;
        }
    }


    /**
     * Integer codes stored by setHideAvatar.
     */
    public enum HideAvatar {
        SHOW(0), HIDE(1);
        private int type;

        HideAvatar(int type) {
            this.type = type;
        }
    }


    /**
     * 按钮排列方式
     */
    public enum BtnOrientation {
        /**
         * 水平排列
         */
        HORIZONTAL(0),
        /**
         * 垂直排列
         */
        VERTICAL(1);
        private int type;

        BtnOrientation(int type) {
            this.type = type;
        }
    }
}
