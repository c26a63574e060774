package com.hn.utils.weixin.miniprogram;

import lombok.Data;

/**
 * 微信小程序-解密后的用户信息
 */
@Data
public class WxUserInfo {
    /** 用户唯一标识 */
    private String openId;
    /** 昵称 */
    private String nickName;
    /** 性别 0:未知 1:男 2:女 */
    private Integer gender;
    /** 语言 */
    private String language;
    /** 城市 */
    private String city;
    /** 省份 */
    private String province;
    /** 国家 */
    private String country;
    /** 头像地址 */
    private String avatarUrl;
    /** 用户在开放平台的唯一标识符 */
    private String unionId;
}
