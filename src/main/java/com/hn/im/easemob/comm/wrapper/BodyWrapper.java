package com.hn.im.easemob.comm.wrapper;

import cn.hutool.json.JSONObject;

/**
 * 请求体：各 body 在构造时按环信接口的字段名写入自身，发送的就是这个 JSON（值为 null 的字段不发送）
 */
public abstract class BodyWrapper extends JSONObject {
}
