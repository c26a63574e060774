/*
 * Builds API docs on the document server from Spring controller classes by reflection. For each
 * controller carrying @RequestMapping and @Api it creates a folder. It then turns each public
 * method that has both a *Mapping annotation and @Api into a doc: method and URL, a token header
 * unless NotAuth, request fields from non-scalar parameters and a response tree picked by return
 * type. Nested field trees come from getDocData, which recurses into field types but stops at
 * classes already on the current path. Return types other than void, AjaxResult and TableDataInfo
 * use the static layout set by customizeResult, shared by every instance.
 */
package com.hn.doc.xyj;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.doc.xyj.annotation.Api;
import com.hn.doc.xyj.domain.Doc;
import com.hn.doc.xyj.domain.DocContent;
import com.hn.doc.xyj.domain.DocData;
import com.hn.doc.xyj.exception.XyjException;
import com.hn.doc.xyj.parse.DomainParse;
import com.hn.doc.xyj.parse.ParseUtils;
import com.hn.utils.AssertUtils;
import com.hn.utils.ClassUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

public class XyjUtils {
    private static final Log log = LogFactory.get();

    /**
     * Types treated as leaves: a parameter or field of one of these types is never expanded into
     * child fields.
     */
    private static List basicObjects = new ArrayList();

    /**
     * Method names never documented: every public method name of Object plus initBinder, matched
     * by name only, so an overload with one of these names is skipped too.
     */
    private static List objectMethods = new ArrayList();

    private Xyj xyj;

    /**
     * Static, so a layout set through any instance applies to all of them; it must be set before
     * documenting a method whose return type is not void, AjaxResult or TableDataInfo.
     */
    private static Map<String,String> responseMap;
    private static String dataKey;
    private static String dataDesc;


    static {
        basicObjects.add(Integer.class);
        basicObjects.add(Long.class);
        basicObjects.add(String.class);
        basicObjects.add(Byte.class);
        basicObjects.add(Boolean.class);
        basicObjects.add(Double.class);
        basicObjects.add(Float.class);
        basicObjects.add(BigDecimal.class);
        basicObjects.add(BigInteger.class);
        basicObjects.add(long.class);
        basicObjects.add(int.class);
        basicObjects.add(boolean.class);
        basicObjects.add(double.class);
        basicObjects.add(float.class);
        basicObjects.add(Date.class);
        Method[] methods = Object.class.getMethods();
        for (Method method : methods) {
            objectMethods.add(method.getName());
        }
        objectMethods.add("initBinder");



    }

    private XyjUtils(Xyj xyj) {
        this.xyj = xyj;
    }



    /**
     * 用账号密码创建实例
     * @param url
     * @param email
     * @param password
     * @return
     */
    public static XyjUtils create(String url,String email,String password){
        return new XyjUtils(new Xyj(url,email,password));
    }

    /**
     * 用cookie创建实例（如果cookie过期，需重新获取）
     * @param url
     * @param cookie
     * @return
     */
    public static XyjUtils create(String url,String cookie){
        return new XyjUtils(new Xyj(url,cookie));
    }

    public String project(String projectName, String projectUrl) {
        String projectId = xyj.createProject(projectName);
        xyj.createGlobal(projectId, projectUrl);
        return projectId;
    }

    /**
     * 自定义result {
     *           "code": 200,
     *           "msg": "操作成功",
     *           "data": {}
     *       }
     *  参数说明
     *   code   200
     *   msg    操作成功
     *   data   {}
     *
     * @param response key=返回值code的key ,value=返回值code的desc
     * @param key data的key
     * @param desc data的desc
     */
    public void customizeResult(Map<String,String> response,String key,String desc) {
        // Only stores references; the map is read when doc runs, so later changes to it by the
        // caller still show up.
        responseMap = response;
        dataKey = key;
        dataDesc = desc;
    }


    /**
     * 根据包名生成文档
     *
     * @param packageName
     * @param projectId
     */
    public void docByPackageName(String packageName, String projectId) {
        List<Class<?>> classes = ClassUtil.getClasses(packageName);
        for (Class<?> clazz : classes) {
            // 没有@RequestMapping的类（如实体、工具类）不是控制器，跳过
            if (clazz.getAnnotation(RequestMapping.class) == null) {
                continue;
            }
            doc(clazz, projectId);
        }
    }


    public void doc(String className,String projectId) throws ClassNotFoundException {
        // Loads the class by name through Class.forName, so the class must be visible to this
        // class's loader.
        Class clazz = Class.forName(className);
        doc(clazz,projectId,null);
    }

    public void doc(Class clazz,String projectId) {
        doc(clazz,projectId,null);
    }

    /**
     * 生成文档
     * @param clazz
     * @param projectId
     */
    public void doc(Class clazz,String projectId,String methodName) {
        RequestMapping requestMapping = (RequestMapping) clazz.getAnnotation(RequestMapping.class);
        if (requestMapping == null) {
            throw new XyjException("类上找不到注解@RequestMapping");
        }
        Api clazzApi = (Api) clazz.getAnnotation(Api.class);
        if (clazzApi == null) {
            throw new XyjException("类上找不到注解@Api");
        }
        // NotAuth is matched by simple name only, so any annotation type with that name turns the
        // token header off for all of the class's methods.
        boolean classAuthFlag = true;
        Annotation[] clazzAnnotations = clazz.getAnnotations();
        for (Annotation clazzAnnotation : clazzAnnotations) {
            Class<? extends Annotation> aClass = clazzAnnotation.annotationType();
            String simpleName = aClass.getSimpleName();
            if ("NotAuth".equals(simpleName)) {
                classAuthFlag = false;
            }
        }

        System.out.println(requestMapping.value()[0]);

        Method[] methods = clazz.getMethods();
        // Only the first class-level path is used, prefixed with $prefix$; e.g.
        // @RequestMapping("/user") gives "$prefix$/user".
        String preUrl = "$prefix$" + requestMapping.value()[0];

        // A new folder is created on every call, even when methodName limits the run to one method
        // or no method qualifies.
        String parentId = xyj.createFolder(clazzApi.value(), projectId);

        for (Method method : methods) {
            // getMethods also returns inherited public methods, so this name filter is what drops
            // Object's methods.
            if (objectMethods.contains(method.getName())) {
                continue;
            }
            // A blank or null methodName documents every method; otherwise only methods with
            // exactly that name pass.
            if (StrUtil.isNotBlank(methodName) && !methodName.equals(method.getName())){
                continue;
            }

            DocContent docContent = new DocContent();
            // Counts annotations whose simple name ends in Mapping; when there are several, each
            // call to setReqMethod overwrites the previous method and URL.
            int flag = 0;
            Api api = null;
            boolean methodAuthFlag = classAuthFlag;
            Annotation[] annotations = method.getAnnotations();
            for (Annotation annotation : annotations) {
                Class<? extends Annotation> annotClass = annotation.annotationType();
                String simpleName = annotClass.getSimpleName();
                if (simpleName.endsWith("Mapping")) {
                    flag++;
                    setReqMethod(docContent, preUrl, annotation, simpleName);
                }

                // A method-level NotAuth only matters when the class is not already NotAuth.
                if (classAuthFlag && "NotAuth".equals(simpleName)) {
                    methodAuthFlag = false;
                }

                if (Api.class.equals(annotClass)) {
                    api = (Api) annotation;
                }
            }


            // Both a mapping and @Api are required; a method missing either gets no doc.
            if (flag == 0 || api==null) {
                continue;
            }

            // The doc is created empty first, and its content is sent with updateDoc once
            // docContent is filled.
            String docId = xyj.createDoc(parentId, api.value(), projectId);

            System.out.println("apiResult:"+api.result());

            if (isJson(method)) {
                docContent.setDataType("JSON");
            }

            // methodAuthFlag starts from the class setting and can only be switched off, never
            // back on, by method annotations.
            if (methodAuthFlag) {
                docContent.setRequestHeaderArg(DocData.create("token", "用户令牌"));
            }

            //描述
            docContent.setDescription(api.description());

            //请求参数
            setRequestParams(method, docContent);

            //返回值
            setResponseParams(method,api.result(), docContent);

            System.out.println("docContent:" + JSONUtil.toJsonStr(docContent));

            Doc doc = new Doc().setDocId(docId).setContent(docContent);
            xyj.updateDoc(doc);

        }
    }

    private void setResponseParams(Method method, Class<?> result, DocContent docContent) {
        Class returnClass = method.getReturnType();
        String returnName = returnClass.getSimpleName();

        String url = docContent.getUrl();
        DocData data = null;
        // The return type is matched by simple name, so any class named TableDataInfo or
        // AjaxResult gets these fixed layouts whatever its package.
        if ("void".equals(returnName)){
            log.info("无返回值");
        }else if ("TableDataInfo".equals(returnName)){
            docContent.setResponseArgs(DocData.create("total", "总记录数")
                    , DocData.create("code", "消息状态码")
                    , DocData.create("msg", "消息内容"));
            data = DocData.create("rows", "列表数据");

            //分页
            url+="?pageNum=1&pageSize=10";
            docContent.setUrl(url);

        }else if ("AjaxResult".equals(returnName)){
            docContent.setResponseArgs(DocData.create("code", "消息状态码")
                    , DocData.create("msg", "消息内容"));

            data = DocData.create("data", "数据");

        }else {
            // Fallback layout from customizeResult: each responseMap entry becomes a top-level
            // field, and dataKey/dataDesc names the field that holds the payload.
            Set<Map.Entry<String, String>> entries = responseMap.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                docContent.setResponseArg(DocData.create(entry.getKey(), entry.getValue()));
            }

            data = DocData.create(dataKey,dataDesc);
        }

        if (data==null){
            return;
        }

        // Api.result() of void.class means the data field gets no children.
        if (void.class.equals(result)){
            docContent.setResponseArg(data);
            return;
        }

        data.addChildren(getDocData(result));
        docContent.setResponseArg(data);


    }

    private void setReqMethod(DocContent docContent, String preUrl, Annotation annotation, String simpleName) {
        String url = preUrl;
        // The HTTP method comes from the annotation's simple name: PostMapping gives "POST", and
        // RequestMapping gives "REQUEST", which the last branch replaces.
        String requestMethod = simpleName.replace("Mapping", "").toUpperCase();

        docContent.setRequestMethod(requestMethod);

        String[] values=null;

        //适配其它注解对象值的获取 @PostMapping,@GetMapping,@PutMapping,@DeleteMapping
        if (requestMethod.equals("POST")) {
            PostMapping postMapping = (PostMapping) annotation;
            values = postMapping.value();

        }else if ("GET".equals(requestMethod)){
            GetMapping getMapping = (GetMapping) annotation;
            values = getMapping.value();
        }else if ("DELETE".equals(requestMethod)){
            DeleteMapping deleteMapping = (DeleteMapping) annotation;
            values = deleteMapping.value();
        }else if ("PUT".equals(requestMethod)){
            PutMapping putMapping = (PutMapping) annotation;
            values = putMapping.value();
        }else if ("REQUEST".equals(requestMethod)){
            // @RequestMapping: 取第一个method，未指定时按GET
            RequestMapping requestMapping = (RequestMapping) annotation;
            values = requestMapping.value();
            // Only the first listed method is documented; with none listed it is recorded as GET.
            requestMethod = requestMapping.method().length > 0 ? requestMapping.method()[0].name() : "GET";
            docContent.setRequestMethod(requestMethod);
        }

        // Only the first path value is appended, with a slash added when missing: "list" and
        // "/list" both give "$prefix$/user/list". Any other *Mapping annotation leaves values
        // null, so the URL stays at the class prefix.
        if (values != null && values.length>0) {
            String value = values[0];
            url += value.startsWith("/") ? value : "/" + value;
        }

        docContent.setUrl(url);

        log.info("请求方法:{},请求地址:{}", requestMethod, url);

    }

    /**
     *
     * @param method 方法
     * @param docContent 文档对象
     */
    private void setRequestParams(Method method, DocContent docContent) {
        Class<?>[] parameterTypes = method.getParameterTypes();

        for (Class<?> parameterType : parameterTypes) {
            log.info("参数类型:{}",parameterType);
            // Scalar parameters add nothing to the request arguments; only other parameter types
            // are expanded into field trees below.
            if (basicObjects.contains(parameterType)) {
                //是否有@PathVariable注解
                isPathVariable(method);
            } else {
                docContent.setRequestArgs(getDocData(parameterType));
            }
        }


    }


    /**
     * 把class类的字段转换成DocData对象
     * @param clazz
     * @return
     */
    public List<DocData> getDocData(Class clazz) {
        return getDocData(clazz, new HashSet<>());
    }

    /**
     * @param parents 正在展开的上级类，引用回其中任一类（含自身）的字段不再展开
     */
    private List<DocData> getDocData(Class clazz, Set<Class> parents) {
        // The set is copied so that only ancestors on the current path block recursion; a type
        // used by two sibling fields is expanded under both. With A holding B b and B holding A a,
        // a is listed without children.
        parents = new HashSet<>(parents);
        parents.add(clazz);
        DomainParse domainParse = ParseUtils.domain(clazz);
        AssertUtils.notNull(domainParse, "实体类解析失败");

        List<DomainParse.Field> fieldList = AssertUtils.notNull(domainParse.getFieldList(), "实体类解析失败");
        List<DocData> docDataList = new ArrayList<>();
        for (DomainParse.Field parseField : fieldList) {
            String name = parseField.getName();
            String comment = parseField.getComment();

            Field field = ReflectUtil.getField(clazz, name);
            Class<?> type = field.getType();


            DocData docData = DocData.create(name, comment);

            // Leaf fields keep only name and comment, with no type set.
            if (basicObjects.contains(type)) {
                docDataList.add(docData);
                continue;
            }

            // Only fields declared exactly as List get array handling; a raw List, having no
            // ParameterizedType, is added with no type and no children.
            if (List.class.equals(type)) {
                Type genericType = field.getGenericType();
                if (genericType == null) {
                    docDataList.add(docData);
                    continue;
                }

                if (genericType instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) genericType;
                    // The element class is read from the first type argument; e.g. List<Item>
                    // gives Item, whose fields become children.
                    Class<?> genericClazz = (Class<?>) pt.getActualTypeArguments()[0];

                    if (!parents.contains(genericClazz)) {
                        docData.addChildren(getDocData(genericClazz, parents));
                    }

                    docData.setType("array[object]");
                }
            } else {
                // Every other non-leaf type is treated as a nested object and recursed into unless
                // it is already an ancestor.
                if (!parents.contains(field.getType())) {
                    docData.addChildren(getDocData(field.getType(), parents));
                }
                docData.setType("object");

            }


            docDataList.add(docData);

        }
        return docDataList;
    }


    /**
     * 是否是json提交
     *
     * @param method
     * @return
     */
    private boolean isJson(Method method) {
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        if (parameterAnnotations == null || parameterAnnotations.length == 0) {
            return false;
        }

        // Returns true as soon as any parameter carries @RequestBody, which makes the doc's data
        // type JSON.
        for (Annotation[] parameterAnnotation : parameterAnnotations) {
            for (Annotation annotation : parameterAnnotation) {
                if (annotation instanceof RequestBody) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 是否是@PathVariable注解
     *
     * @param method
     * @return
     */
    private boolean isPathVariable(Method method) {
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        if (parameterAnnotations == null || parameterAnnotations.length == 0) {
            return false;
        }

        for (Annotation[] parameterAnnotation : parameterAnnotations) {
            for (Annotation annotation : parameterAnnotation) {
                if (annotation instanceof PathVariable) {
                    return true;
                }
            }
        }

        return false;
    }

}
