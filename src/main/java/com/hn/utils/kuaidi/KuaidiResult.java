package com.hn.utils.kuaidi;

import lombok.Data;

import java.util.List;

/**
 * 快递100查询结果
 */
@Data
public class KuaidiResult {
    /** 消息体 */
    private String message;
    /** 快递单号 */
    private String nu;
    /** 是否签收标记 */
    private String ischeck;
    /** 快递公司编码 */
    private String com;
    /** 通讯状态 */
    private String status;
    /** 快递单当前状态 */
    private String state;
    /** 快递单明细状态标记 */
    private String condition;
    /** 物流轨迹 */
    private List<DataItem> data;

    /**
     * 物流轨迹节点
     */
    @Data
    public static class DataItem {
        /** 时间 */
        private String time;
        /** 格式化后时间 */
        private String ftime;
        /** 内容 */
        private String context;
    }
}
