/*
 * Wraps the WeChat mini-program server API: exchanging a login code for a session, fetching an
 * access token, decrypting user data, and generating mini-program codes and QR codes as files or
 * streams. Each instance holds one Param with appid and secret, built directly or read from
 * configuration by getRequestParam, plus its own token cache. The QRCode inner class calls the
 * outer getAccessToken, so the codes it requests use that instance's credentials and cached token.
 * The decryption helpers are static and need no instance. For the code endpoints, a reply that
 * parses as JSON is treated as a status reply and anything else as image bytes.
 */
package com.hn.utils.weixin.miniprogram;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.ContentType;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;
import com.hn.utils.weixin.exception.WxException;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.Data;

public class WxMiniProgram {
    private static final Log log = LogFactory.get();
    
    /**
     * Prefix for configuration keys: getRequestParam appends an optional "-scene" and then
     * ".appId" or ".appSecret", e.g. scene "shop" gives "wx.smallProgram-shop.appId".
     */
    public static final String CONFIG_KEY = "wx.smallProgram";
    
    /**
     * Called by code2Session with appid, secret, js_code and grant_type as query parameters.
     */
    private static final String WEB_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/jscode2session";
    
    private static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/token";
    
    /**
     * The literal ACCESS_TOKEN in these URLs is swapped for a real token with String.replace
     * before each POST.
     */
    private static final String CREATE_WXAQRCODE_URL = "https://api.weixin.qq.com/cgi-bin/wxaapp/createwxaqrcode?access_token=ACCESS_TOKEN";
    
    private static final String GET_WXACODE_URL = "https://api.weixin.qq.com/wxa/getwxacode?access_token=ACCESS_TOKEN";
    
    
    private static final String GET_WXACODE_UNLIMIT_URL = "https://api.weixin.qq.com/wxa/getwxacodeunlimit?access_token=ACCESS_TOKEN";

    /**
     * The cache is an instance field, so an access token is reused only by calls on the same
     * WxMiniProgram; each entry expires after 7000 s, that is 7000 × 1000 = 7,000,000 ms, 200 s
     * before the token's 7200 s lifetime, counted from issuance, ends.
     */
    private TimedCache<String,String> timedCache = CacheUtil.newTimedCache(7000 * DateUnit.SECOND.getMillis());
    /**
     * Credentials used by every request of this instance; also the source of the token cache key.
     */
    private Param param;
    
    /**
     * Private, so instances come only from the create factories.
     */
    private WxMiniProgram(Param param) {
        this.param = param;
    }
    
    public static WxMiniProgram create(Param param) {
        return new WxMiniProgram(param);
    }
    
    /**
     * Reads credentials from the configuration keys for the given scene; a blank scene falls back
     * to the unprefixed keys.
     */
    public static WxMiniProgram create(String scene) {
        return new WxMiniProgram(getRequestParam(scene));
    }
    
    public static WxMiniProgram create() {
        return new WxMiniProgram(getRequestParam(""));
    }
    
    /**
     * <p>
     * code2Session 获取小程序登录凭证校验信息
     * </p>
     * 
     * @param jsCode
     * @return Code2Session.Result
     */
    public Code2Session.Result code2Session(String jsCode) {
        // toMap builds a new map on each call, so adding js_code and grant_type leaves the Param
        // unchanged.
        Map<String, Object> paramMap = param.toMap();
        paramMap.put("js_code", jsCode);
        paramMap.put("grant_type", "authorization_code");
        String resultStr = HttpUtil.get(WEB_ACCESS_TOKEN_URL, paramMap);
        Code2Session.Result result = JSONUtil.toBean(resultStr, Code2Session.Result.class);
        log.info("[微信小程序]登录凭证校验 返回结果:errcode={}, errmsg={}", result.getErrcode(), result.getErrmsg());
        Integer errCode = result.getErrcode();
        // A reply without errcode is taken as success and returned as is.
        if (ObjectUtil.isNull(errCode)) {
            return result;
        }
        
        // When errcode is present it must equal the success code, otherwise a WxException carrying
        // the errcode and errmsg is thrown.
        AssertUtils.isTrue(Code2Session.ErrCode.SUCCESS.code.equals(errCode), WxException.exception(errCode, result.getErrmsg()));
        
        return result;
    }
    
    /**
     * <p>
     * 获取AccessToken
     * </p>
     * 
     * @return AccessToken
     */
    public String getAccessToken() {        
        String appId = param.getAppid();
        // The cache is keyed by appid; a non-blank cached token is returned without a network
        // call.
        if (StrUtil.isNotBlank(timedCache.get(appId))) {
            return timedCache.get(appId);
        }
        
        Map<String, Object> paramMap = param.toMap();
        paramMap.put("grant_type", "client_credential");
        String resultStr = HttpUtil.get(ACCESS_TOKEN_URL, paramMap);
        AccessToken.Result result = JSONUtil.toBean(resultStr, AccessToken.Result.class);
        log.info("[微信小程序]获取小程序AccessToken 返回结果:errcode={}, errmsg={}", result.getErrcode(), result.getErrmsg());
        Integer errCode = result.getErrcode();
        // As in code2Session, a missing errcode counts as success, and the new token is cached
        // before it is returned.
        if (ObjectUtil.isNull(errCode)) {
            timedCache.put(appId, result.getAccess_token());
            return result.getAccess_token();
        }
        AssertUtils.isTrue(AccessToken.ErrCode.SUCCESS.code.equals(errCode), WxException.exception(errCode, result.getErrmsg()));
        
        timedCache.put(appId, result.getAccess_token());
        return result.getAccess_token();
    }
    
    /**
     * <p>
     * 获取用户手机号
     * </p>
     * 
     * @param encryptData
     * @param iv
     * @param sessionKey
     * @return String
     */
    public static String getPhoneNumber(String encryptData,String iv,String sessionKey){
        
        // decrypt throws WxException on any failure, so parsing only ever sees the decrypted text.
        String result = decrypt(encryptData, iv, sessionKey);
        JSONObject jsonObject = null;
	    try {
	        jsonObject = JSONUtil.parseObj(result);
        } catch (Exception e) {
	        throw new WxException("数据解密失败:json解析失败");
        }

		// Only the purePhoneNumber field of the decrypted JSON is returned.
		return jsonObject.getStr("purePhoneNumber");
    }
    
    /**
     * <p>
     * 获取用户信息
     * </p>
     * 
     * @param encryptData
     * @param iv
     * @param sessionKey
     * @return WxUserInfo
     */
    public static WxUserInfo getUserInfo(String encryptData,String iv,String sessionKey){
        
        String result = decrypt(encryptData, iv, sessionKey);
        
        AssertUtils.notNull(result, "[微信小程序]获取用户信息:解密数据失败");
        
        try {
	        return JSONUtil.toBean(result, WxUserInfo.class);
        } catch (Exception e) {
	        throw new WxException("[微信小程序]数据解密失败:json解析失败");
        }
    }
    
    /**
     * <p>
     * 用 sessionKey 和 iv 以 AES/CBC 解密微信加密数据
     * </p>
     */
    public static String decrypt(String encryptData,String iv,String sessionKey) {
        try {
            // The IV, the session key and the payload are all Base64-decoded; the decoded key's
            // length selects the AES key size, e.g. 16 bytes gives AES-128.
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(Base64.decode(iv));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            
            SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(sessionKey), "AES");
            
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            
            // doFinal removes the PKCS5 padding, and the plaintext bytes are read as UTF-8.
            return new String(cipher.doFinal(Base64.decode(encryptData)), "UTF-8"); 
        } catch (Exception e) {
	        // Every exception, including bad Base64, a wrong key or bad padding, is logged and
	        // rethrown as WxException, so callers deal with one exception type.
	        log.error(e.getMessage());
	        
	        throw new WxException("数据解密失败");
        } 
    }
    
    /**
     * <p>
     * 二维码
     * </p>
     * 
     * @return QRCode
     */
    public QRCode qrCode() {
        // A new QRCode is created on each call; being an inner class, it uses this instance's
        // token and credentials.
        return new QRCode();
    }
    
    /**
     * Each method fetches a token, posts a JSON body to a code endpoint, and tells image replies
     * apart from JSON status replies by whether the body parses as JSON.
     */
    public class QRCode {
        /**
         * <p>
         * 获取正式版小程序二维码
         * </p>
         * 
         * @return String
         * @param path 页面路径
         * @param width 宽度
         * @param savePath 保存的文件路径
         */
        public String get(String path,Integer width,String savePath) {
            // Delegates with autoColor, lineColor and hyaline left null.
            return get(path, width,null, null, null,savePath);
        }
        
        public String get(String path,Integer width,Boolean autoColor,String lineColor,Boolean hyaline ,String savePath) {
            // getAccessToken may answer from the cache or make its own HTTP call before the code
            // request.
            String url = GET_WXACODE_URL.replace("ACCESS_TOKEN", getAccessToken());
            
            Map<String, Object> paramMap = new HashMap<>();
            
            paramMap.put("path", path);
            
            paramMap.put("width", width);
            
            paramMap.put("auto_color", autoColor);
            
            paramMap.put("line_color", lineColor);
            
            paramMap.put("is_hyaline", hyaline);
            
            HttpResponse res = HttpRequest.post(url).contentType(ContentType.JSON.toString()).body(JSONUtil.toJsonStr(paramMap)).execute();
            
            JSONObject resultObject = null;
            try {
	            // The image bytes of a successful reply do not parse as JSON, so this catch is the
	            // success path: the body is written to savePath, and FileUtil.touch creates the
	            // file and any missing parent directories first.
	            resultObject = JSONUtil.parseObj(res.body());
            } catch (Exception e) {
            	InputStream inputStream = res.bodyStream();
    	        try (FileOutputStream out = new FileOutputStream(FileUtil.touch(savePath))) {
    		        IoUtil.copy(inputStream, out);
    		        
    		        log.info("[微信小程序]A获取小程序二维码 生成路径地址:{}", savePath);
    	        } catch (IOException e1) {
    		        throw new IORuntimeException(e1);
    	        }  
            }
            
            // Still null only when the body was written to the file in the catch block.
            if (resultObject == null) {
            	return savePath;
            }
            
            log.info("[微信小程序]A获取小程序二维码 返回结果:{}", res.body());
            
            Integer errCode = resultObject.getInt("errcode");
            // A JSON reply without errcode fails with a WxException, as no file was written in
            // this branch.
            if (ObjectUtil.isNull(errCode)) {
                throw WxException.exception(errCode, resultObject.getStr("errmsg"));
            }
            // An errcode other than the success code throws WxException; for 45029 the server
            // message is replaced by a fixed one about the limit on the total number of codes.
            AssertUtils.isTrue(AccessToken.ErrCode.SUCCESS.code.equals(errCode), WxException.exception(errCode,errCode.equals(45029)?"生成码个数总和到达最大个数限制":resultObject.getStr("errmsg")));
            
	        return savePath;
        }
        
        /**
         * <p>
         * 获取正式版小程序二维码
         * </p>
         * 
         * @return InputStream
         * @param width 宽度
         * @param path 页面路径
         */
        public InputStream get(String path,Integer width) {
            String url = GET_WXACODE_URL.replace("ACCESS_TOKEN", getAccessToken());
            
            Map<String, Object> paramMap = new HashMap<>();
            
            paramMap.put("path", path);
            
            paramMap.put("width", width);
            
            HttpResponse res = HttpRequest.post(url).contentType(ContentType.JSON.toString()).body(JSONUtil.toJsonStr(paramMap)).execute();
            
            JSONObject resultObject = null;
            try {
	            resultObject = JSONUtil.parseObj(res.body());
            } catch (Exception e) {
	            // A non-JSON reply is the image, returned as a stream that the caller must read
	            // and close.
	            return res.bodyStream();
            }
            
            log.info("[微信小程序]A获取小程序二维码 返回结果:{}", res.body());
            
            Integer errCode = resultObject.getInt("errcode");
            // A JSON reply whose errcode is missing or not the success code throws here; the null
            // after it is returned only when a JSON reply carries the success code.
            AssertUtils.isTrue(AccessToken.ErrCode.SUCCESS.code.equals(errCode), WxException.exception(errCode,ObjectUtil.equal(errCode, 45029)?"生成码个数总和到达最大个数限制":resultObject.getStr("errmsg")));
            
            return null;
        }
        
        /**
         * <p>
         * 获取不限数量的小程序码
         * </p>
         * 
         * @param width 宽度           
         * @param page 页面路径
         * @param scene 参数
         * @param savePath
         * @return String
         */
        public String getUnlimited(String scene,String page,Integer width,String savePath) {
            // Delegates to the full overload with the colour and transparency options left null.
            return getUnlimited(scene,page,width,null,null,null,savePath);
        }
        
        public InputStream getUnlimited(String scene,String page,Integer width) {
            return getUnlimited(scene, page, width,null,null,null);
        }
        
        /**
         * <p>
         * 获取不限数量的小程序码
         * </p>
         * 
         * @param width 宽度           
         * @param page 页面路径
         * @param scene 参数
         * @return String
         */
        public String getUnlimited(String scene,String page,Integer width,Boolean autoColor,String lineColor,Boolean hyaline ,String savePath) {
            
            // Fetches the image stream from the overload below and then copies it to savePath.
            InputStream inputStream = getUnlimited(scene, page, width, autoColor, lineColor, hyaline);
            
            // FileUtil.touch creates the target file and its parent directories before it is
            // opened for writing.
            try (FileOutputStream out = new FileOutputStream(FileUtil.touch(savePath))) {
	            IoUtil.copy(inputStream, out);
	            
	            log.info("[微信小程序]B获取小程序二维码 生成路径地址:{}", savePath);
            } catch (IOException e1) {
	            throw new IORuntimeException(e1);
            }            
            return savePath;
        }
        
        /**
         * <p>
         * 获取不限数量的小程序码
         * </p>
         * 
         * @param width 宽度           
         * @param page 页面路径
         * @param scene 参数
         * @return InputStream
         */
        public InputStream getUnlimited(String scene,String page,Integer width,Boolean autoColor,String lineColor,Boolean hyaline) {
            
            // This endpoint takes scene and page instead of path, unlike getwxacode.
            String url = GET_WXACODE_UNLIMIT_URL.replace("ACCESS_TOKEN", getAccessToken());
            
            // Initial capacity 10 leaves room for the six entries without resizing.
            Map<String, Object> paramMap = new HashMap<>(10);
            
            paramMap.put("scene", scene);
            
            paramMap.put("page", page);
            
            paramMap.put("width", width);
            
            paramMap.put("auto_color", autoColor);
            
            paramMap.put("line_color", lineColor);
            
            paramMap.put("is_hyaline", hyaline);
            
            log.info("[微信小程序]B获取小程序二维码 请求参数:{}", JSONUtil.toJsonStr(paramMap));
            HttpResponse res = HttpRequest.post(url).contentType(ContentType.JSON.toString()).body(JSONUtil.toJsonStr(paramMap)).execute();
            
            JSONObject resultObject = null;
            try {
	            resultObject = JSONUtil.parseObj(res.body());
            } catch (Exception e) {
	            return res.bodyStream();
            }
            
            log.info("[微信小程序]B获取小程序二维码 返回结果:{}", res.body());
            
            Integer errCode = resultObject.getInt("errcode");
            // For errcode 41030 the message is replaced by a fixed one saying the page does not
            // exist or the mini-program is not published.
            AssertUtils.isTrue(AccessToken.ErrCode.SUCCESS.code.equals(errCode), WxException.exception(errCode,ObjectUtil.equal(errCode, 41030)?"所传page页面不存在，或者小程序没有发布":resultObject.getStr("errmsg")));
            
            return null;
        }
        
        /**
         * <p>
         * 获取小程序二维码
         * </p>
         * 
         * @return String
         * @param width 宽度
         * @param path 页面生成的路径
         * @param savePath 保存的路径
         */
        public String createQRCode(String path,Integer width,String savePath) {
            // Gets the image stream from the overload below, then writes it to savePath the same
            // way as getUnlimited.
            InputStream is = createQRCode(path, width);
            try (FileOutputStream out = new FileOutputStream(FileUtil.touch(savePath))) {
	            IoUtil.copy(is, out);
	            
	            log.info("[微信小程序]C获取小程序二维码 生成路径地址:{}", savePath);
            } catch (IOException e1) {
	            throw new IORuntimeException(e1);
            }            
            return savePath;
        }
        
        
        /**
         * <p>
         * 获取小程序二维码
         * </p>
         * 
         * @return InputStream
         * @param width 宽度
         * @param path 页面生成的路径
         */
        public InputStream createQRCode(String path,Integer width) {
            // createwxaqrcode takes only path and width; there are no colour or transparency
            // options.
            String url = CREATE_WXAQRCODE_URL.replace("ACCESS_TOKEN", getAccessToken());
            
            Map<String, Object> paramMap = new HashMap<>();
            
            paramMap.put("path", path);
            
            paramMap.put("width", width);
            
            HttpResponse res = HttpRequest.post(url).contentType(ContentType.JSON.toString()).body(JSONUtil.toJsonStr(paramMap)).execute();
            
            
            JSONObject resultObject = null;
            try {
	            resultObject = JSONUtil.parseObj(res.body());
            } catch (Exception e) {
    	        return res.bodyStream();
            }
            
            log.info("[微信小程序]获取小程序二维码 返回结果:{}", res.body());
            
            Integer errCode = resultObject.getInt("errcode");
            // Unlike get(path, width), a JSON reply without errcode passes without an exception
            // and gives null.
            if (ObjectUtil.isNotNull(errCode)) {
                AssertUtils.isTrue(AccessToken.ErrCode.SUCCESS.code.equals(errCode), WxException.exception(errCode,errCode.equals(45029)?"生成码个数总和到达最大个数限制":resultObject.getStr("errmsg")));
            }
            
            return null;
        }
    } 


    @Data
    public static class Param {
        private String appid;
        
        private String secret;
        
        /**
         * Returns a new map on each call so callers can add request-specific entries; capacity 3
         * fits the two credentials plus one more entry.
         */
        public Map<String, Object> toMap() {
           Map<String, Object> paramMap = new HashMap<String, Object>(3);
           
           paramMap.put("appid", appid);
           
           paramMap.put("secret", secret);
           
           return paramMap;
        }
    }
    
    
    /**
     * Example: scene "shop" becomes "-shop" and gives keys "wx.smallProgram-shop.appId" and
     * "wx.smallProgram-shop.appSecret"; a blank scene gives "wx.smallProgram.appId".
     */
    private static Param getRequestParam(String scene) {
        if (StrUtil.isNotBlank(scene)) {
            scene = "-".concat(scene);
        }
        // AssertUtils.notNull returns the value when it is present and throws the given
        // ConfigException when the key is not configured.
        String appId = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".appId")), ConfigException.exception("小程序appId未配置"));
        String appSecret = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".appSecret")), ConfigException.exception("小程序appSecret未配置"));
        
        Param param = new Param();
        param.setAppid(appId);
        param.setSecret(appSecret);
        
        return param;
    }
}
