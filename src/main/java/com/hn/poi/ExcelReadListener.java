package com.hn.poi;

import com.alibaba.excel.event.AnalysisEventListener;

/**
 * excel读取
 * @param <T> 读取的泛型
 */
public abstract class ExcelReadListener<T> extends AnalysisEventListener<T> {

}
