/*
 * A static wrapper over the DingTalk open API for user, department-member, role and check-in
 * lookups, plus user create, update and delete. Each method builds a fresh client for one
 * endpoint, fills a request, executes it with a token from AccessTokenUtil.getToken() and compares
 * the response errcode with DingConstant.SUCCESS_CODE. Most methods turn a bad errcode or an
 * ApiException into an unchecked DingTalkException, while getDingUserByPhone and
 * listCheckinRecordByUserIds log and return null instead. getUserByDeptIdAndPhone builds on
 * listUserByDeptId, and getDingUserByPhone chains get-by-mobile into get. No state is shared
 * between calls except the logger.
 */
package com.hn.dingtalk;

import cn.hutool.json.JSONUtil;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiCheckinRecordGetRequest;
import com.dingtalk.api.request.OapiRoleListRequest;
import com.dingtalk.api.request.OapiRoleSimplelistRequest;
import com.dingtalk.api.request.OapiUserCreateRequest;
import com.dingtalk.api.request.OapiUserDeleteRequest;
import com.dingtalk.api.request.OapiUserGetByMobileRequest;
import com.dingtalk.api.request.OapiUserGetDeptMemberRequest;
import com.dingtalk.api.request.OapiUserGetRequest;
import com.dingtalk.api.request.OapiUserGetuserinfoRequest;
import com.dingtalk.api.request.OapiUserListbypageRequest;
import com.dingtalk.api.request.OapiUserSimplelistRequest;
import com.dingtalk.api.request.OapiUserUpdateRequest;
import com.dingtalk.api.response.OapiCheckinRecordGetResponse;
import com.dingtalk.api.response.OapiRoleListResponse;
import com.dingtalk.api.response.OapiRoleSimplelistResponse;
import com.dingtalk.api.response.OapiUserCreateResponse;
import com.dingtalk.api.response.OapiUserDeleteResponse;
import com.dingtalk.api.response.OapiUserGetByMobileResponse;
import com.dingtalk.api.response.OapiUserGetDeptMemberResponse;
import com.dingtalk.api.response.OapiUserGetResponse;
import com.dingtalk.api.response.OapiUserGetuserinfoResponse;
import com.dingtalk.api.response.OapiUserListbypageResponse;
import com.dingtalk.api.response.OapiUserSimplelistResponse;
import com.dingtalk.api.response.OapiUserUpdateResponse;
import com.hn.dingtalk.constant.DingConstant;
import com.hn.dingtalk.exception.DingTalkException;
import com.taobao.api.ApiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户管理
 */
public class DingUserUtil {
    /**
     * Debug-level only, so the success payloads logged below appear only when debug logging is
     * enabled for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(DingUserUtil.class);


    /**
     * 根据免登授权码获取用户详情
     *
     * @param requestAuthCode 免登授权码
     * @return result errcode
     */
    public static OapiUserGetuserinfoResponse getUserInfoByCode(String requestAuthCode) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/getuserinfo");
        OapiUserGetuserinfoRequest request = new OapiUserGetuserinfoRequest();
        request.setCode(requestAuthCode);
        // The request is sent as GET; the methods that skip this call leave the HTTP method at the
        // client default.
        request.setHttpMethod("GET");
        OapiUserGetuserinfoResponse response = null;
        try {
            // The token is fetched again on every call, so any caching is left to AccessTokenUtil.
            response = client.execute(request, AccessTokenUtil.getToken());
            // The DingTalkException thrown here is unchecked, so it passes out past the
            // ApiException handler below rather than being caught and re-wrapped.
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("获取用户详情异常," + response.getErrmsg());
            }
            log.debug("获取用户详情 success,{}", JSONUtil.toJsonStr(response));
            return response;
        } catch (ApiException e) {
            // Transport or SDK failures are converted to the same exception type, so callers
            // handle one unchecked exception for both kinds of failure.
            throw new DingTalkException("获取用户详情异常," + e.getErrMsg());
        }
    }

    /**
     * 根据userId获取用户详情
     *
     * @param userId 用户id
     * @return result errcode
     */
    public static OapiUserGetResponse get(String userId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/get");
        OapiUserGetRequest request = new OapiUserGetRequest();
        request.setUserid(userId);
        request.setHttpMethod("GET");
        try {
            // Also called by getDingUserByPhone, which relies on this method to turn a userid into
            // the full user record.
            OapiUserGetResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("获取用户详情异常," + response.getErrmsg());
            }
            log.debug("获取用户详情 success,{}", JSONUtil.toJsonStr(response));
            return response;
        } catch (ApiException e) {
            throw new DingTalkException("获取用户详情异常," + e.getErrMsg());
        }
    }


    /**
     * 根据部门id获取用户id列表
     */
    public static List<String> listUserIdsByDeptId(String deptId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/getDeptMember");
        OapiUserGetDeptMemberRequest req = new OapiUserGetDeptMemberRequest();
        req.setDeptId(deptId);
        req.setHttpMethod("GET");
        OapiUserGetDeptMemberResponse response = null;
        try {
            // Only the call itself is inside the try; the errcode check follows, so a failed
            // execute never reaches the response checks below.
            response = client.execute(req, AccessTokenUtil.getToken());
        } catch (ApiException e) {
            throw new DingTalkException("获取部门用户userId列表异常," + e.getErrMsg());
        }
        // On success the id list is returned exactly as the response holds it, with no copy or
        // filtering.
        if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
            log.debug("获取部门用户userId列表 success,{}", response.getUserIds());
            return response.getUserIds();
        } else {
            throw new DingTalkException("获取部门用户userId列表异常," + response.getErrmsg());
        }

    }




    /**
     * 获取部门用户
     *
     * @param deptId 部门id
     * @return 部门用户列表, 最多100个(接口单页上限)
     */
    public static List<OapiUserSimplelistResponse.Userlist> listUserNameByDeptId(Long deptId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/simplelist");
        OapiUserSimplelistRequest request = new OapiUserSimplelistRequest();
        request.setDepartmentId(deptId);
        // Offset 0 with size 100 fetches only the first page: a department with 130 members yields
        // just the first 100, and no further page is requested.
        request.setOffset(0L);
        request.setSize(100L);
        request.setHttpMethod("GET");
        try {
            OapiUserSimplelistResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("获取部门用户异常," + response.getErrmsg());
            }
            log.debug("获取部门用户 success,{}", response.getUserlist());
            return response.getUserlist();
        } catch (ApiException e) {
            throw new DingTalkException("获取部门用户异常," + e.getErrMsg());
        }
    }

    /**
     * 获取部门用户详情
     *
     * @param deptId 部门id
     * @return 部门用户详情列表
     */
    public static List<OapiUserListbypageResponse.Userlist> listUserByDeptId(Long deptId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/listbypage");
        OapiUserListbypageRequest request = new OapiUserListbypageRequest();
        request.setDepartmentId(deptId);
        request.setOffset(0L);
        request.setSize(100L);
        // The order value is passed through unchanged and decides which users land in the single
        // 100-entry page.
        request.setOrder("entry_desc");
        request.setHttpMethod("GET");
        try {
            OapiUserListbypageResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("获取部门用户详情异常," + response.getErrmsg());
            }
            log.debug("获取部门用户详情 success,{}", response.getUserlist());
            // Like listUserNameByDeptId, this returns at most one page of 100 users, so callers
            // see only those users.
            return response.getUserlist();
        } catch (ApiException e) {
            throw new DingTalkException("获取部门用户详情异常," + e.getErrMsg());

        }
    }

    /**
     * Searches the first page of detailed users in the department for an exact mobile match,
     * returning the first match or null; a user outside those 100 entries is not found even if the
     * phone matches.
     */
    public static OapiUserListbypageResponse.Userlist getUserByDeptIdAndPhone(Long deptId, String phone) {
        List<OapiUserListbypageResponse.Userlist> userlists = listUserByDeptId(deptId);
        for (OapiUserListbypageResponse.Userlist user : userlists) {
            // Calling equals on phone means a null phone throws NullPointerException, while users
            // whose mobile is null just fail the comparison and are skipped.
            if (phone.equals(user.getMobile())) {
                return user;
            }
        }
        return null;
    }


    /**
     * 获取角色列表
     *
     * @param offset 偏移量
     * @param size   每页条目
     * @return 角色列表
     */
    public static OapiRoleListResponse.PageVo listRole(Long offset, Long size) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/role/list");
        OapiRoleListRequest request = new OapiRoleListRequest();
        // Offset and size go to the API unchanged, so paging through all roles is left to the
        // caller, who repeats the call with a larger offset.
        request.setOffset(offset);
        request.setSize(size);
        try {
            OapiRoleListResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("获取角色列表异常," + response.getErrmsg());
            }
            log.debug("获取角色列表 success,{}", JSONUtil.toJsonStr(response.getResult()));
            return response.getResult();
        } catch (ApiException e) {
            throw new DingTalkException("获取角色列表异常," + e.getErrMsg());
        }
    }


    /**
     * 获取角色下的员工列表
     *
     * @param size    每页条目
     * @param offset  偏移量
     * @param roleId  角色ID
     */
    public static OapiRoleSimplelistResponse.PageVo listUserByRoleId(Long roleId, Long offset, Long size) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/role/simplelist");
        OapiRoleSimplelistRequest request = new OapiRoleSimplelistRequest();
        // The role id and paging values are forwarded as given; the returned PageVo holds one page
        // of the role's members.
        request.setRoleId(roleId);
        request.setOffset(offset);
        request.setSize(size);
        try {
            OapiRoleSimplelistResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("获取角色下的员工列表异常," + response.getErrmsg());
            }
            log.debug("获取角色下的员工列表 success,{}", response.getResult());
            return response.getResult();
        } catch (ApiException e) {
            throw new DingTalkException("获取角色下的员工列表异常," + e.getErrMsg());
        }
    }


    /**
     * Creates a user in a single department and returns the new userid; on failure it throws
     * DingTalkException rather than returning null.
     */
    public static String createUser(String name, String mobile, Long dingDeptId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/create");
        OapiUserCreateRequest request = new OapiUserCreateRequest();
        request.setMobile(mobile);
        request.setName(name);
        List<Long> departments = new ArrayList<>();
        departments.add(dingDeptId);
        // The department field is sent as a JSON array string, e.g. dingDeptId 42 becomes "[42]".
        request.setDepartment(JSONUtil.toJsonStr(departments));
        try {
            OapiUserCreateResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                log.debug("创建用户 success,{}", response.getUserid());
                return response.getUserid();
            }
            // Reached only when the call succeeded but the errcode differs from success; the API's
            // errmsg is carried in the exception text.
            throw new DingTalkException("创建用户失败," + response.getErrmsg());
        } catch (ApiException e) {
            throw new DingTalkException("创建用户失败," + e.getErrMsg());
        }
    }

    /**
     * 更新
     */
    public static void updateUser(String userId, String name, String mobile, Long deptId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/update");
        OapiUserUpdateRequest request = new OapiUserUpdateRequest();
        request.setUserid(userId);
        request.setName(name);
        request.setMobile(mobile);
        List<Long> departments = new ArrayList<>();
        departments.add(deptId);
        // Unlike createUser, the update request takes the department list itself, not a JSON
        // string; the user ends up with the one department given.
        request.setDepartment(departments);
        try {
            OapiUserUpdateResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                // Success is only logged; the method returns nothing, so a normal return means the
                // update was accepted.
                log.debug("更新用户 success,{}", response.getErrcode());
                return;
            }
            throw new DingTalkException("更新用户失败," + response.getErrmsg());
        } catch (ApiException e) {
            throw new DingTalkException("更新用户失败," + e.getErrMsg());
        }
    }

    /**
     * 删除
     */
    public static void delUser(String userId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/delete");
        OapiUserDeleteRequest request = new OapiUserDeleteRequest();
        request.setUserid(userId);
        // Deletion is sent as GET with only the userid set.
        request.setHttpMethod("GET");
        try {
            OapiUserDeleteResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                log.debug("删除用户 success,{}", response.getErrcode());
                return;
            }
            throw new DingTalkException("删除用户失败," + response.getErrmsg());
        } catch (ApiException e) {
            throw new DingTalkException("删除用户失败," + e.getErrMsg());
        }
    }


    /**
     * Runs a single lookup through get with a fixed id, so the endpoint can be tried from the
     * command line.
     */
    public static void main(String[] args) {
        get("0123456789012345678");
    }


    /**
     * Resolves a mobile number to a userid, then loads the full record through get. A failed
     * mobile lookup returns null, but a failure inside get still throws DingTalkException, since
     * only ApiException is caught here.
     */
    public static OapiUserGetResponse getDingUserByPhone(String phone) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/get_by_mobile");
        OapiUserGetByMobileRequest request = new OapiUserGetByMobileRequest();
        request.setMobile(phone);
        try {
            OapiUserGetByMobileResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                log.debug("根据手机号获取userid success,{}", response.getErrcode());
                String userid = response.getUserid();
                // A second request is made; get throws instead of returning a failed response, so
                // the errcode check that follows sees only successful responses.
                OapiUserGetResponse userGetResponse = get(userid);
                if (DingConstant.SUCCESS_CODE.equals(userGetResponse.getErrcode())) {
                    log.debug("根据手机号获取用户信息 success,{}", response.getErrcode());
                    return userGetResponse;
                }
                return null;
            } else {
                log.debug("根据手机号获取userid 失败,{}", response.getErrmsg());
                // A failed mobile lookup is logged at debug level and reported as null, so callers
                // must null-check the result.
                return null;
            }
        } catch (ApiException e) {
            log.debug("根据手机号获取userid 失败,{}", e.getErrMsg());
            return null;
        }
    }

    /**
     * Fetches one page of check-in records for the given users between two instants, returning the
     * raw response or null when the errcode or the call fails.
     */
    public static OapiCheckinRecordGetResponse listCheckinRecordByUserIds(String userIds, Date startTime, Date endTime, Integer pageNum) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/checkin/record/get");
        OapiCheckinRecordGetRequest request = new OapiCheckinRecordGetRequest();
        // Both bounds are sent as epoch milliseconds taken from the Date values, so a null
        // startTime or endTime throws NullPointerException here.
        request.setStartTime(startTime.getTime());
        request.setEndTime(endTime.getTime());
        request.setSize(100L);
        pageNum = pageNum == null ? 1 : pageNum;
        // The cursor counts records, not pages: pageNum 3 gives (3 - 1) * 100 = 200, and a null
        // pageNum becomes 1, giving cursor 0.
        request.setCursor((pageNum - 1) * request.getSize());
        // The ids are passed as one string in whatever form the caller built.
        request.setUseridList(userIds);
        try {
            OapiCheckinRecordGetResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                // A bad errcode is not logged or thrown; the caller gets null just as for an
                // ApiException, so the two failures look the same to it.
                return null;
            }
            log.debug("获取用户签到记录 success,{}", response.getResult());
            return response;
        } catch (ApiException e) {
            log.debug("获取用户签到记录 失败,{}", e.getErrMsg());
            return null;
        }
    }

}
