/*
 * Holds the fixed endpoint addresses of the DingTalk open API as public string constants, each a
 * full HTTPS address on the oapi.dingtalk.com host, so other code can name an endpoint instead of
 * repeating its text; the class has no methods and no state beyond these constants.
 */
package com.hn.dingtalk.constant;

public class DingURLConstant {

    public static final String URL_GET_TOKKEN = "https://oapi.dingtalk.com/gettoken";

    public static final String URL_GET_USER_INFO = "https://oapi.dingtalk.com/user/getuserinfo";

    public static final String URL_USER_GET = "https://oapi.dingtalk.com/user/get";

    /**
     * ProcessForm builds its value entries with the element type of the SDK's
     * OapiProcessinstanceCreateRequest, the request that pairs with this create address.
     */
    public static final String URL_PROCESSINSTANCE_START = "https://oapi.dingtalk.com/topapi/processinstance/create";

    public static final String URL_PROCESSINSTANCE_GET = "https://oapi.dingtalk.com/topapi/processinstance/get";

    public static final String MESSAGE_ASYNCSEND = "https://oapi.dingtalk.com/topapi/message/corpconversation/asyncsend_v2";

    public static final String DELETE_CALLBACK = "https://oapi.dingtalk.com/call_back/delete_call_back";

    public static final String REGISTER_CALLBACK = "https://oapi.dingtalk.com/call_back/register_call_back";

    public static final String LIST_IDS = "https://oapi.dingtalk.com/topapi/processinstance/listids";

    /**
     * Same address text as URL_PROCESSINSTANCE_GET, so both names reach one endpoint.
     */
    public static final String PROCESS_INSTANCE_GET = "https://oapi.dingtalk.com/topapi/processinstance/get";

    /**
     * 查询企业下应用的待办事项数量
     */
    public static final String GET_TODO_NUM = "https://oapi.dingtalk.com/topapi/process/gettodonum";

    /**
     * 查询用户的待办事项
     */
    public static final String LIST_BY_USER_ID = "https://oapi.dingtalk.com/topapi/process/listbyuserid";

    /**
     * 获取审批钉盘空间信息
     */
    public static final String CSPACE_INFO = "https://oapi.dingtalk.com/topapi/processinstance/cspace/info";

    /**
     * 创建或修改审批模板
     */
    public static final String SAVE_PROCESS_MODEL = "https://oapi.dingtalk.com/topapi/process/save";


}
