/*
 * HTTP layer shared by all IM API implementations, using a single Apache HttpClient for the whole
 * process. execute builds the URL from ClientContext's base URL plus the path and adds a Bearer
 * token when auth is set. It then adds extra headers, given as name and value pairs, and any JSON
 * body. Ordinary responses are read fully as UTF-8 and parsed when they look like JSON, otherwise
 * kept as text. HTTP error statuses are returned in the ResponseWrapper, and only I/O failures
 * become EasemobException.
 */
package com.hn.im.easemob.comm;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.hn.im.easemob.comm.wrapper.ResponseWrapper;
import com.hn.im.easemob.exception.EasemobException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 环信 REST 接口调用（https://a1.easemob.com/{orgName}/{appName}/{path}），各接口实现共用
 */
public class EasemobHttp {

    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    private EasemobHttp() {
    }

    /**
     * 带 app token 调用接口
     *
     * @param body JSON 请求体，没有时为 null
     */
    public static ResponseWrapper call(String method, String path, JSONObject body) {
        return execute(method, path, body, true);
    }

    /**
     * 带 app token 下载文件；成功时应答内容为未读的应答流，调用方须读完或关闭
     *
     * @param headers 请求头，名、值交替
     */
    public static ResponseWrapper download(String path, String... headers) {
        // The added Accept header is what execute checks to treat the request as a download; e.g.
        // ("share-secret", s) becomes four entries with Accept at the end.
        return execute("GET", path, null, true, ArrayUtil.append(headers, "Accept", "application/octet-stream"));
    }

    static ResponseWrapper execute(String method, String path, JSONObject body, boolean auth, String... headers) {
        ClientContext context = ClientContext.getInstance();
        RequestBuilder request = RequestBuilder.create(method).setUri(context.getBaseUrl() + path);
        if (auth) {
            request.addHeader("Authorization", "Bearer " + context.getToken());
        }
        // headers must hold an even number of entries alternating name and value; a request with
        // none adds nothing.
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        if (body != null) {
            request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        try {
            HttpResponse response = CLIENT.execute(request.build());
            int status = response.getStatusLine().getStatusCode();
            // 下载（Accept 为 application/octet-stream）成功时交出应答流，其余读成文本并释放连接
            if (status == 200 && request.getFirstHeader("Accept") != null) {
                return new ResponseWrapper(status, response.getEntity().getContent());
            }
            // Reading the entity to a string also releases the connection, and a failed download,
            // e.g. a 404, arrives here with its error text.
            String text = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // JSON text becomes a parsed JSON object or array; anything else, including an empty
            // body, stays a String.
            return new ResponseWrapper(status, JSONUtil.isTypeJSON(text) ? JSONUtil.parse(text) : text);
        } catch (IOException e) {
            throw new EasemobException("环信接口调用失败：" + e.getMessage());
        }
    }
}
