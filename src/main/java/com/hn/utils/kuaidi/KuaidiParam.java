package com.hn.utils.kuaidi;

import lombok.Data;

/**
 * 快递100查询参数
 */
@Data
public class KuaidiParam {
    /** 快递公司编码 */
    private String com;
    /** 快递单号 */
    private String num;
}
