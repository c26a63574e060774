package com.hn.utils;

import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 描述：根据域名查询备案信息
 */
public class ICPUtil {
    private static final Log log = LogFactory.get();

    private static final String ICP_URL = "https://api.ooopn.com/icp/api.php?url=";


    /**
     * 获取网站备案信息
     *
     * @param domainName 域名 或 以http开头的网址
     * @return 备案查询接口返回的结果
     */
    public static String icp(String domainName) {
        // A name without ':' or '/' is a domain even when it begins with http, e.g. httpbin.org.
        if (domainName.startsWith("http") && !domainName.matches("[^:/]+")) {
            try {
                URL url = new URL(domainName);
                domainName = url.getHost();
            } catch (MalformedURLException urlException) {
                throw new IllegalArgumentException("domainName 不符合规则");
            }
        }
        String result = HttpUtil.get(ICP_URL.concat(domainName));
        log.info("域名查询 返回结果:{}", result);
        return result;
    }

}
