/*
 * Collects name/value pairs as FormComponentValueVo entries of the SDK's create-instance request,
 * in insertion order; put appends one entry and returns this for chaining, and getList returns the
 * same live list.
 */
package com.hn.dingtalk.domain;

import com.dingtalk.api.request.OapiProcessinstanceCreateRequest;

import java.util.ArrayList;
import java.util.List;

public class ProcessForm {

    private List<OapiProcessinstanceCreateRequest.FormComponentValueVo> formComponentValues = new ArrayList<OapiProcessinstanceCreateRequest.FormComponentValueVo>();

    /**
     * A repeated name adds a second entry; nothing is replaced or checked.
     */
    public ProcessForm put(String name, String value) {
        OapiProcessinstanceCreateRequest.FormComponentValueVo vo = new OapiProcessinstanceCreateRequest.FormComponentValueVo();
        vo.setName(name);
        vo.setValue(value);
        formComponentValues.add(vo);
        return this;
    }

    public List<OapiProcessinstanceCreateRequest.FormComponentValueVo> getList() {
        return formComponentValues;
    }

}
