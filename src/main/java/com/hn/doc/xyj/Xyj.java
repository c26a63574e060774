/*
 * Wraps the REST endpoints of a document server at xyjUrl for creating projects, folders and docs,
 * updating and deleting docs, and setting project globals. Every call goes through req, which
 * sends a form with the session cookie and returns the parsed JSON only when its code is 0,
 * otherwise throwing XyjException. The cookie comes either directly from the caller or from a
 * single login done by the email/password constructor. It is never refreshed afterwards, so an
 * expired session only shows up as errors from req.
 */
package com.hn.doc.xyj;

import cn.hutool.core.util.ReUtil;
import cn.hutool.http.Header;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.Method;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.doc.xyj.domain.Doc;
import com.hn.doc.xyj.domain.Project;
import com.hn.doc.xyj.exception.XyjException;
import com.hn.utils.AssertUtils;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小幺鸡文档工具
 */
public class Xyj {
    private static final Log log = LogFactory.get();

    private String xyjUrl;
    /**
     * Raw cookie header value sent with every request; it is set once, either by setCookie or by
     * the two-argument constructor.
     */
    private String cookie;
    private String email;
    private String password;

    /**
     * 推荐使用XyjUtils生成实例
     * @param xyjUrl
     * @param email
     * @param password
     */
    protected Xyj(String xyjUrl, String email, String password) {
        this.xyjUrl = xyjUrl;
        this.email = email;
        this.password = password;
        // Logging in here means constructing with credentials makes a network call and fails early
        // if the server cannot be reached.
        setCookie();
    }

    protected Xyj(String xyjUrl, String cookie) {
        this.xyjUrl = xyjUrl;
        this.cookie = cookie;
    }


    private void setCookie(){
        Map<String, Object> map = new HashMap<>();
        map.put("email",email);
        map.put("password",password);
        HttpResponse res = HttpRequest.post(xyjUrl+"/login").form(map).execute();
        List<HttpCookie> cookies = res.getCookies();
        // If the login answer sets several cookies, each overwrites the last, so only the final
        // one's string is kept.
        for (HttpCookie httpCookie : cookies) {
            this.cookie = httpCookie.toString();
        }
    }

    public String createProject(String projectName){
        final String url=xyjUrl+"/project";
        Map<String,Object> project = new Project().setName(projectName).setPermission("PUBLIC").build();
        JSONObject response = req(url,Method.POST,project);
        JSONObject data = response.getJSONObject("data");
        String projectId = data.getStr("projectId");
        String docId = data.getStr("docId");
        // The doc id returned alongside the new project is deleted at once, so it does not remain
        // in the project.
        deleteDoc(docId);

        log.info("小幺鸡创建项目成功 projectId:{}",projectId);

        return projectId;
    }

    public String createFolder(String name,String projectId){
        final String url=xyjUrl+"/doc";
        Map<String,Object> doc = new Doc().setName(name).setProjectId(projectId).setType("sys.folder").build();
        // Here data is the new id string itself, unlike createProject where data is an object
        // holding the ids.
        String docId = req(url,Method.POST,doc).getStr("data");

        log.info("小幺鸡创建文件夹成功 docId:{}",docId);

        return docId;
    }

    public String createDoc(String parentId,String name,String projectId){
        final String url=xyjUrl+"/doc";
        Map<String,Object> doc = new Doc().setParentId(parentId).setName(name).setProjectId(projectId).setType("sys.http").build();
        String docId = req(url,Method.POST,doc).getStr("data");

        log.info("小幺鸡创建文档成功 docId:{}",docId);

        return docId;
    }

    public String createDoc(String name,String projectId){
        // Passes null as the parent id instead of a folder id.
        return createDoc(null,name,projectId);
    }

    public void updateDoc(Doc doc){
        // The doc id travels in the path while the built content is the form body.
        String url=xyjUrl+"/doc/"+doc.getDocId();

        req(url,Method.POST,doc.build());

    }


    public void deleteDoc(String docId){
        String url=xyjUrl+"/doc/"+docId;
        req(url,Method.DELETE,null);

    }

    public void createGlobal(String projectId,String projectUrl){
        Map<String,Object> map = new HashMap<>();
        // Defines one environment named dev whose variable prefix holds projectUrl; generated URLs
        // start with $prefix$ so the server can substitute it.
        map.put("environment","[{\"name\":\"dev\",\"t\":1574335476796,\"vars\":[{\"name\":\"prefix\",\"value\":\""+projectUrl+"\"}]}]");
        String url=xyjUrl+"/project/global/"+projectId;
        req(url,Method.POST,map);

    }
    private JSONObject req(String url,Method method,Map formMap){

        HttpRequest request = new HttpRequest(url);
        request = request.method(method).header(Header.COOKIE, cookie);
        request = request.header(Header.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=UTF-8");

        // Every request waits at most 20000 ms.
        String result = request.form(formMap).timeout(20000)
                .execute().body();

        // A null body is reported as needing login, since requests without a valid cookie are the
        // case this guards.
        AssertUtils.notNull(result,XyjException.exception("请先登陆"));

        // An HTML page instead of JSON is treated as an error, and the text inside its first body
        // tag becomes the exception message.
        List<String> bodies = ReUtil.findAll("<body>(.*?)</body>", result, 1);
        if (bodies!=null && !bodies.isEmpty()){
            throw new XyjException(bodies.get(0));
        }
        JSONObject jsonObject = JSONUtil.parseObj(result);
        Integer code = jsonObject.getInt("code");
        if (code == 0){
            return jsonObject;
        }else {
            throw new XyjException(jsonObject.getStr("errorMsg"));
        }

    }

}
