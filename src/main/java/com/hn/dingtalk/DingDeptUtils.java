/*
 * Wraps the DingTalk department endpoints (list, lookup by name, create, update and delete) as
 * static calls. Each method builds a fresh client and request, sends it with a token from
 * AccessTokenUtil, and compares the response error code with DingConstant.SUCCESS_CODE. A
 * non-success code or an ApiException is rethrown as a DingTalkException carrying the service's
 * error message, so callers get either a result or an exception. getDeptByName and the
 * one-argument createDept build on list and the two-argument createDept, and no state is kept
 * between calls.
 */
package com.hn.dingtalk;

import cn.hutool.json.JSONUtil;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiDepartmentCreateRequest;
import com.dingtalk.api.request.OapiDepartmentDeleteRequest;
import com.dingtalk.api.request.OapiDepartmentListRequest;
import com.dingtalk.api.request.OapiDepartmentUpdateRequest;
import com.dingtalk.api.response.OapiDepartmentCreateResponse;
import com.dingtalk.api.response.OapiDepartmentDeleteResponse;
import com.dingtalk.api.response.OapiDepartmentListResponse;
import com.dingtalk.api.response.OapiDepartmentUpdateResponse;
import com.hn.dingtalk.constant.DingConstant;
import com.hn.dingtalk.exception.DingTalkException;
import com.taobao.api.ApiException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 钉钉部门工具类
 */
public class DingDeptUtils {

    private static final Logger log = LoggerFactory.getLogger(DingDeptUtils.class);

    /**
     * 获取部门列表
     * 根据部门Id获取该部门下的子部门列表，如不传则从根部门开始获取
     * @param id 父部门ID（不传则从根部门开始获取）
     */
    public static List<OapiDepartmentListResponse.Department> list(String id) {
        // No client is shared; each call creates its own for this endpoint, so calls do not depend
        // on one another.
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/department/list");
        OapiDepartmentListRequest req = new OapiDepartmentListRequest();
        req.setId(id);
        req.setHttpMethod("GET");
        try {
            OapiDepartmentListResponse rsp = client.execute(req, AccessTokenUtil.getToken());
            // Any error code other than the success code becomes an exception rather than a
            // partial or empty result.
            if(!DingConstant.SUCCESS_CODE.equals(rsp.getErrcode())){
                throw new DingTalkException("获取部门列表异常 fail:," + rsp.getErrmsg());
            }
            log.debug("获取部门列表 success,{}", JSONUtil.toJsonStr(rsp.getDepartment()));
            return rsp.getDepartment();
        } catch (ApiException e) {
            // SDK and transport failures are rethrown with the SDK's error message, so callers
            // handle one exception type for both failure paths.
            throw new DingTalkException("获取部门列表异常 fail:," + e.getErrMsg());
        }
    }

    /**
     * 获取部门列表
     * 根据部门Name获取部门信息
     * @param deptName 部门名称
     */
    public static OapiDepartmentListResponse.Department getDeptByName(String deptName) {
        // Only departments returned by this single list(null) call are searched; the first whose
        // name equals deptName wins, and a null deptName makes equals throw NullPointerException.
        List<OapiDepartmentListResponse.Department> list = list(null);
        for (OapiDepartmentListResponse.Department dept : list) {
            if(deptName.equals(dept.getName())){
                return dept;
            }
        }
        // No matching name yields null, not an exception.
        return  null;
    }

    /**
     * 创建部门
     * @param parentId 父部门id,为1表示隶属于根目录
     * @param deptName 部门名称
     */
    public static long createDept(String parentId,String deptName) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/department/create");
        OapiDepartmentCreateRequest req = new OapiDepartmentCreateRequest();
        req.setParentid(parentId);
        // No department group chat is requested, and every department created here gets the same
        // order value "100".
        req.setCreateDeptGroup(false);
        req.setOrder("100");
        req.setName(deptName);
        try {
            OapiDepartmentCreateResponse rsp = client.execute(req, AccessTokenUtil.getToken());
            if(!DingConstant.SUCCESS_CODE.equals(rsp.getErrcode())){
                throw new DingTalkException("创建部门失败 fail:," + rsp.getErrmsg());
            }
            log.debug("创建部门 success,{}", rsp.getId());
            // The new id can be passed, as a string, to updateDept or delDept.
            return rsp.getId();
        } catch (ApiException e) {
            throw new DingTalkException("创建部门失败 fail:," + e.getErrMsg());
        }

    }

    /**
     * 创建部门（默认隶属于根目录）
     * @param deptName 部门名称
     */
    public static long createDept(String deptName) {
        return createDept("1",deptName);
    }

    /**
     * 更新部门
     * @param deptId 部门id
     * @param deptName 部门名称,需要保证在父部门中的唯一性
     */
    public static void updateDept(String deptId,String deptName) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/department/update");
        OapiDepartmentUpdateRequest req = new OapiDepartmentUpdateRequest();
        // The id is parsed before any request is sent, so a non-numeric deptId throws
        // NumberFormatException without contacting the service; for example "42" becomes 42L.
        req.setId(Long.valueOf(deptId));
        req.setName(deptName);
        try {
            OapiDepartmentUpdateResponse rsp = client.execute(req, AccessTokenUtil.getToken());
            // Success returns early; falling through means the code did not match, and the
            // service's message is thrown.
            if(DingConstant.SUCCESS_CODE.equals(rsp.getErrcode())) {
                log.debug("更新部门 success,{}", rsp.getId());
                return;
            }
            throw new DingTalkException("更新部门失败 fail:," + rsp.getErrmsg());
        } catch (ApiException e) {
            throw new DingTalkException("更新部门失败 fail:," + e.getErrMsg());
        }
    }


    /**
     * 删除部门
     * @param deptId 部门id
     */
    public static void delDept(String deptId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/department/delete");
        OapiDepartmentDeleteRequest req = new OapiDepartmentDeleteRequest();
        // Unlike updateDept, the id is sent as the given string, with no numeric parsing.
        req.setId(deptId);
        req.setHttpMethod("GET");
        try {
            OapiDepartmentDeleteResponse rsp = client.execute(req, AccessTokenUtil.getToken());
            if(DingConstant.SUCCESS_CODE.equals(rsp.getErrcode())) {
                log.debug("删除部门 success,{}", deptId);
                return;
            }
            throw new DingTalkException("删除部门失败 fail:," + rsp.getErrmsg());
        } catch (ApiException e) {
            throw new DingTalkException("删除部门失败 fail:," + e.getErrMsg());
        }
    }


    /**
     * Manual check that lists the children of department "1" and prints each name to standard
     * output.
     */
    public static void main(String[] args) {
        List<OapiDepartmentListResponse.Department> list = list("1");
        for (OapiDepartmentListResponse.Department department : list) {
            System.out.println(department.getName());
        }
    }

}
