/*
 * Static helpers that wrap the Easemob REST client to manage IM users, friends, blacklists,
 * groups, chat rooms, messages, chat-history export and file downloads. When the class loads, it
 * builds one API factory and one API object per area. Every helper then calls one of those
 * objects, casts the result to ResponseWrapper and checks for status 200. Most helpers append
 * PROJECT_ID to user names before sending, so callers pass bare ids, while group and room ids go
 * out unchanged. A failed status is logged and becomes an EasemobException, except in
 * getUserStatus and the two detail lookups.
 */
package com.hn.im.easemob;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.im.easemob.api.ChatGroupAPI;
import com.hn.im.easemob.api.ChatMessageAPI;
import com.hn.im.easemob.api.ChatRoomAPI;
import com.hn.im.easemob.api.FileAPI;
import com.hn.im.easemob.api.IMUserAPI;
import com.hn.im.easemob.api.SendMessageAPI;
import com.hn.im.easemob.comm.ClientContext;
import com.hn.im.easemob.comm.EasemobRestAPIFactory;
import com.hn.im.easemob.comm.body.ChatGroupBody;
import com.hn.im.easemob.comm.body.ChatRoomBody;
import com.hn.im.easemob.comm.body.CmdMessageBody;
import com.hn.im.easemob.comm.body.GroupOwnerTransferBody;
import com.hn.im.easemob.comm.body.IMUserBody;
import com.hn.im.easemob.comm.body.ModifyChatGroupBody;
import com.hn.im.easemob.comm.body.ModifyChatGroupMuteBody;
import com.hn.im.easemob.comm.body.ModifyChatRoomBody;
import com.hn.im.easemob.comm.body.TextMessageBody;
import com.hn.im.easemob.comm.body.UserNamesBody;
import com.hn.im.easemob.comm.wrapper.BodyWrapper;
import com.hn.im.easemob.comm.wrapper.ResponseWrapper;
import com.hn.im.easemob.exception.EasemobException;

import java.util.Map;

import org.apache.http.conn.EofSensorInputStream;

/**
 * Holds only static members: every method shares the API objects and the PROJECT_ID suffix, all
 * fixed when the class is first loaded.
 */
public class EasemobUtils {

    /**
     * Hutool's LogFactory.get() picks the logger for the class that calls it, so entries are
     * logged under this class.
     */
    private static final Log log = LogFactory.get();

    /**
     * Built when the class loads and used by every API field below, so it must stay declared above
     * them, because static initializers run in text order. If this throws, class initialization
     * fails and every later use of the class fails too.
     */
    private static EasemobRestAPIFactory factory = ClientContext.getInstance().init("FILE").getAPIFactory();
    /**
     * 用户管理 API
     */
    private static IMUserAPI user = (IMUserAPI) factory.newInstance("EasemobIMUsers");
    /**
     * 聊天记录 API
     */
    private static ChatMessageAPI chat = (ChatMessageAPI) factory.newInstance("EasemobChatMessage");
    /**
     * 文件相关 API
     */
    private static FileAPI file = (FileAPI) factory.newInstance("EasemobFile");
    /**
     * 消息发送相关 API
     */
    private static SendMessageAPI message = (SendMessageAPI) factory.newInstance("EasemobSendMessage");
    /**
     * 聊天组相关
     */
    private static ChatGroupAPI chatgroup = (ChatGroupAPI) factory.newInstance("EasemobChatGroup");
    /**
     * 聊天室相关
     */
    private static ChatRoomAPI chatroom = (ChatRoomAPI) factory.newInstance("EasemobChatRoom");
    /**
     * Suffix appended to every user id so that accounts of different projects can share one
     * Easemob app. With projectId "abc", user "42" becomes "42-abc". It stays empty when the
     * config value is blank, and it is public and non-final, so other code can replace it.
     */
    public static String PROJECT_ID = "";
    /**
     * Boxed so that each check can call equals against getResponseStatus(). It is assigned in the
     * static block, which runs after all the field initializers above.
     */
    private static final Integer SUCCESS_CODE;


    static {
        // Read once at class load. Later config changes have no effect unless PROJECT_ID is
        // reassigned.
        String projectId = HnConfigUtils.getConfig("im.easemob.projectId");
        // The dash is added here, so a configured "abc" becomes "-abc". A blank value leaves the
        // suffix empty, and ids are sent unchanged.
        if (StrUtil.isNotBlank(projectId)) {
            PROJECT_ID = "-" + projectId;
        }
        SUCCESS_CODE = 200;
    }
    // 创建环信用户

    public static void createUser(String userId, String password, String nickName) {
        // The suffix goes into the name sent to Easemob, so every later call for this user must
        // add the same suffix.
        userId = userId + PROJECT_ID;
        BodyWrapper payload = new IMUserBody(userId, password, nickName);
        // Uses the batch-creation call with a body that holds one user. A status other than 200
        // aborts with an exception after logging the suffixed id.
        ResponseWrapper object = (ResponseWrapper) user.createNewIMUserBatch(payload);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信注册失败：" + object.getResponseStatus() + ",userId:" + userId);
            throw new EasemobException("用户注册失败");
        }
    }

    //查询环信用户状态
    public static String getUserStatus(String userId) {
        // Status lookups are keyed by the suffixed name, and the return below reads the status
        // under that same key.
        userId = userId + PROJECT_ID;
        // Asks the user API for the login status of the suffixed name.
        ResponseWrapper object = (ResponseWrapper) user.getIMUserStatus(userId);
        // The body is parsed before the status check, so the body must be JSON even when the call
        // fails.
        JSONObject jsonObject = JSONUtil.parseObj(object.getResponseBody().toString());
        if (!SUCCESS_CODE.equals((object.getResponseStatus()))) {
            log.error("获取用户登录状态：" + object.getResponseStatus() + ",userId:" + userId);
            // A failed lookup yields "offline" instead of an exception, so callers get a status
            // string in every case.
            return "offline";
        }
        JSONObject data = jsonObject.getJSONObject("data");
        // data maps each queried user name to its status string. If the key is missing, the result
        // is null.
        return data.getStr(userId);
    }


    //环信昵称修改接口
    public static void updateIMUserNickName(String userId, String nickName) {
        userId = userId + PROJECT_ID;
        BodyWrapper payload = new IMUserBody(userId, "123456", nickName);
        // Sends the suffixed name and a body holding that name, the fixed password string and the
        // new nickname to the admin-token update call.
        ResponseWrapper object = (ResponseWrapper) user.modifyIMUserNickNameWithAdminToken(userId, payload);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信昵称修改失败：" + object.getResponseStatus() + ",userId:" + userId);
            throw new EasemobException("昵称修改失败");
        }
    }

    //环信删除用户
    public static void deleteUser(String userNum) {
        // Deletion targets the suffixed name, so it must match the name used in createUser.
        userNum = userNum + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) user.deleteIMUserByUserName(userNum);
        if (!SUCCESS_CODE.equals((object.getResponseStatus()))) {
            log.error("环信删除用户失败：" + object.getResponseStatus() + ",userName:" + userNum);
            throw new EasemobException("删除用户失败");
        }
    }

    //环信强制下线
    public static void disconnectIMUser(String userName) {
        // Disconnects the suffixed account. A status other than 200 raises an exception.
        userName = userName + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) user.disconnectIMUser(userName);
        if (!SUCCESS_CODE.equals((object.getResponseStatus()))) {
            log.error("环信强制下线失败：" + object.getResponseStatus() + ",userName:" + userName);
            throw new EasemobException("环信强制下线失败");
        }
    }

    //环信添加好友
    public static void addFriendSingle(String userNum, String friendNum) {
        // Both ends of the friendship get the suffix. With "-abc", adding "2" to "1" sends "1-abc"
        // and "2-abc".
        userNum = userNum + PROJECT_ID;
        friendNum = friendNum + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) user.addFriendSingle(userNum, friendNum);
        System.out.println(object.toString());
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信添加好友：" + object.getResponseStatus() + ",userName:" + userNum + ",friendNum:" + friendNum);
            throw new EasemobException("添加好友失败");
        }
    }

    //环信获取好友
    public static String getFriends(String userNum) {
        userNum = userNum + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) user.getFriends(userNum);
        if (!SUCCESS_CODE.equals((object.getResponseStatus()))) {
            log.error("环信获取好友：" + object.getResponseStatus() + ",userName:" + userNum);
            throw new EasemobException("获取好友失败");
        }
        JSONObject jsonObject = JSONUtil.parseObj(object.getResponseBody().toString());
        // data is the JSON array of friend names, rendered back to text.
        String data = jsonObject.get("data").toString();
        if (data != null && data != "") {
            // Strips the first and last characters, which are the array brackets. For example,
            // ["1-abc","2-abc"] becomes "1-abc","2-abc" with the quotes and suffixes kept, and []
            // becomes an empty string.
            return data.substring(1, data.length() - 1);
        }

        return "";
    }

    //环信删除好友
    public static void deleteFriendSingle(String userNum, String friendNum) {
        // Both names are suffixed, the same way addFriendSingle does it, so a friendship made
        // there can be removed here.
        userNum = userNum + PROJECT_ID;
        friendNum = friendNum + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) user.deleteFriendSingle(userNum, friendNum);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信删除好友：" + object.getResponseStatus() + ",userName:" + userNum + ",friendNum:" + friendNum);
            throw new EasemobException("删除好友失败");
        }
    }

    //环信加入黑名单
    public static void addToBlackList(String userNum, String[] friendNums) {
        userNum = userNum + PROJECT_ID;
        // Rewrites the caller's array in place. Passing the same array twice adds the suffix
        // twice: "7" becomes "7-abc", then "7-abc-abc".
        for (int i = 0; i < friendNums.length; i++) {
            friendNums[i] = friendNums[i] + PROJECT_ID;
        }
        // The suffixed blocked names travel in the body, while the owner's name goes as a separate
        // argument.
        UserNamesBody payload = new UserNamesBody(friendNums);
        ResponseWrapper object = (ResponseWrapper) user.addToBlackList(userNum, payload);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信加入黑名单：" + object.getResponseStatus() + ",userName:" + userNum + ",friendNums:" + friendNums);
            throw new EasemobException("添加黑名单失败");
        }
    }

    //环信从黑名单删除
    public static void deleteFromBlackList(String userNum, String friendNum) {
        userNum = userNum + PROJECT_ID;
        friendNum = friendNum + PROJECT_ID;
        // Only one name is removed per call, although addToBlackList accepts several.
        ResponseWrapper object = (ResponseWrapper) user.removeFromBlackList(userNum, friendNum);
        if (!SUCCESS_CODE.equals((object.getResponseStatus()))) {
            log.error("环信删除黑名单：" + object.getResponseStatus() + ",userName:" + userNum + ",friendNum:" + friendNum);
            throw new EasemobException("删除黑名单失败");
        }
    }

    //创建群, 返回群ID
    public static String addGroup(String userNum, String groupName, String[] otherUserNum) {
        userNum = userNum + PROJECT_ID;
        // A null member array is allowed and skipped. Non-null entries are suffixed in place in
        // the caller's array.
        if (otherUserNum != null) {
            for (int i = 0; i < otherUserNum.length; i++) {
                otherUserNum[i] = otherUserNum[i] + PROJECT_ID;
            }
        }

        // Passes groupName for both of the first two fields, then a fixed 2000L, two false flags,
        // the suffixed creator and the member array, which may be null.
        ChatGroupBody payload = new ChatGroupBody(groupName, groupName, false, 2000L, false, userNum, otherUserNum);
        ResponseWrapper object = (ResponseWrapper) chatgroup.createChatGroup(payload);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信创建群失败：" + object.getResponseStatus() + ",userName:" + userNum + ",groupName:" + groupName);
            // The raw response body becomes the exception message, so the caller sees Easemob's
            // own error text.
            throw new EasemobException(String.valueOf(object.getResponseBody()));
        }
        JSONObject jsonObject = JSONUtil.parseObj(object.getResponseBody().toString());
        JSONObject data = jsonObject.getJSONObject("data");
        // The new id is read from data.groupid. Rooms read it from data.id instead (addRoom).
        return data.getStr("groupid");
    }

    //创建聊天室, 返回群ID
    public static String addRoom(String userNum, String roomName, String[] otherUserNum) {
        userNum = userNum + PROJECT_ID;
        // Only the creator gets the suffix. Member names go into the body as received, next to the
        // name, the name again and a fixed 5000L.
        ChatRoomBody chatRoomBody = new ChatRoomBody(roomName, roomName, 5000L, userNum, otherUserNum);
        ResponseWrapper object = (ResponseWrapper) chatroom.createChatRoom(chatRoomBody);
        // Compares with the literal 200. The other room helpers use the same form, while group
        // helpers use SUCCESS_CODE.
        if (object.getResponseStatus() != 200) {
            log.error("环信创建聊天室失败：" + object.getResponseStatus() + "，userName" + userNum + "，roomName:" + roomName);
            throw new EasemobException(String.valueOf(object.getResponseBody()));
        }
        JSONObject jsonObject = JSONUtil.parseObj(object.getResponseBody().toString());
        JSONObject data = jsonObject.getJSONObject("data");
        return data.getStr("id");
    }

    //群详情
    public static void getChatGroupDetails(String[] groupIds) {
        ResponseWrapper object = (ResponseWrapper) chatgroup.getChatGroupDetails(groupIds);
        // Only a 404 status raises. Every other status returns quietly, and no details are
        // returned, so the call works purely as an existence check.
        if (object.getResponseStatus() == 404) {
            log.error("环信获取群组详情失败：" + object.getResponseStatus() + ",groupId:" + groupIds);
            throw new EasemobException("环信获取群组详情失败");
        }
    }

    //聊天室详情
    public static void getChatRoomDetails(String groupId) {
        ResponseWrapper object = (ResponseWrapper) chatroom.getChatRoomDetail(groupId);
        // Same 404-only rule as the group lookup, applied to a single room id.
        if (object.getResponseStatus() == 404) {
            log.error("环信获取聊天室详情失败：" + object.getResponseStatus() + "，groupId" + groupId);
            throw new EasemobException("环信获取聊天室详情失败");
        }
    }

    //修改群名片
    public static void updateGroup(String groupNum, String groupName) {
        // Reuses the name for both text fields and the same 2000L as addGroup. The group id is
        // sent without the suffix.
        ModifyChatGroupBody groupBody = new ModifyChatGroupBody(groupName, groupName, 2000L);
        ResponseWrapper object = (ResponseWrapper) chatgroup.modifyChatGroup(groupNum, groupBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("修改群名片：" + object.getResponseStatus() + ",groupNum:" + groupNum + ",groupName:" + groupName);
            throw new EasemobException("修改群名片");
        }
    }

    //修改群主
    public static void updateGroupOwner(String groupNum, String userNum) {
        // The new owner is a user, so the name gets the suffix; the group id stays as given.
        userNum = userNum + PROJECT_ID;
        GroupOwnerTransferBody groupOwnerTransferBody = new GroupOwnerTransferBody(userNum);
        ResponseWrapper object = (ResponseWrapper) chatgroup.transferChatGroupOwner(groupNum, groupOwnerTransferBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("修改群名片：" + object.getResponseStatus() + ",groupNum:" + groupNum + ",userNum:" + userNum);
            throw new EasemobException("修改群名片");
        }
    }

    //修改聊天室名称
    public static void updateRoom(String roomNum, String roomName) {
        // Uses the same 5000L as addRoom and the name for both text fields.
        ModifyChatRoomBody roomBody = new ModifyChatRoomBody(roomName, roomName, 5000L);
        ResponseWrapper object = (ResponseWrapper) chatroom.modifyChatRoom(roomNum, roomBody);
        if (object.getResponseStatus() != 200) {
            log.error("修改聊天室名称：" + object.getResponseStatus() + "，roomNum：" + roomNum + "，roomName" + roomName);
            throw new EasemobException("修改聊天室名称");
        }
    }

    //环信删除群组
    public static void deleteGroup(String groupId) {
        // Group ids come from Easemob, as returned by addGroup, so no suffix is added.
        ResponseWrapper object = (ResponseWrapper) chatgroup.deleteChatGroup(groupId);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信删除群组失败：" + object.getResponseStatus() + ",groupId:" + groupId);
            throw new EasemobException("删除群组失败");
        }
    }

    //添加禁言名单
    public static void addMute(String groupNum, String[] userNums) {
        // Suffixes the caller's array in place before it goes into the body.
        for (int i = 0; i < userNums.length; i++) {
            userNums[i] = userNums[i] + PROJECT_ID;
        }
        // Builds the mute body from the suffixed names and the fixed value -1000.
        ModifyChatGroupMuteBody modifyChatGroupMuteBody = new ModifyChatGroupMuteBody(userNums, -1000);

        ResponseWrapper object = (ResponseWrapper) chatgroup.mute(groupNum, modifyChatGroupMuteBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("修改群名片：" + object.getResponseStatus() + ",groupNum:" + groupNum + ",userNums:" + userNums);
            throw new EasemobException("修改群名片");
        }
    }

    //移除禁言名单
    public static void removeMute(String groupNum, String[] userNums) {
        // Same in-place suffixing as addMute, so mute and unmute name the same accounts.
        for (int i = 0; i < userNums.length; i++) {
            userNums[i] = userNums[i] + PROJECT_ID;
        }
        // The names travel as an argument rather than inside a body, unlike addMute.
        ResponseWrapper object = (ResponseWrapper) chatgroup.removeMute(groupNum, userNums);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("修改群名片：" + object.getResponseStatus() + ",groupNum:" + groupNum + ",userNums:" + userNums);
            throw new EasemobException("修改群名片");
        }
    }

    //环信删除聊天室
    public static void deleteRoom(String groupId) {
        // The room id is passed as given, matching the value returned by addRoom.
        ResponseWrapper object = (ResponseWrapper) chatroom.deleteChatRoom(groupId);
        if (object.getResponseStatus() != 200) {
            log.error("环信删除聊天室失败：" + object.getResponseStatus() + "，groupId：" + groupId);
            throw new EasemobException("删除聊天室失败");
        }
    }

    //单个给群聊加人
    public static void addUserToGroup(String groupId, String userNum) {

        // This overload takes the group id first, while addUserToRoom takes the user first. Both
        // parameters are Strings, so swapping them still compiles.
        userNum = userNum + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) chatgroup.addSingleUserToChatGroup(groupId, userNum);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给群组加人失败：" + object.getResponseStatus() + ",userName:" + userNum + ",groupId:" + groupId);
            throw new EasemobException("群组群组加人失败");
        }
        // Reached only after a 200 status.
        log.info("环信群组加人成功！");
    }

    //单个给聊天室加人
    public static void addUserToRoom(String userNum, String groupId) {

        // The user comes first here, the reverse of the single-user group overload.
        userNum = userNum + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) chatroom.addSingleUserToChatRoom(groupId, userNum);
        if (object.getResponseStatus() != 200) {
            log.error("环信给聊天室加人失败：" + object.getResponseStatus() + "，userName" + userNum + "，groupId：" + groupId);
            throw new EasemobException("环信聊天室加人失败");
        }
        log.info("环信聊天室加人成功！");
    }

    //群组给群聊加人
    public static void addUserToGroup(String[] userNums, String groupId) {
        // A null or empty array returns before any request is made.
        if(userNums == null || userNums.length == 0){
            return;
        }
        for (int i = 0; i < userNums.length; i++) {
            // Mutates the caller's array, so reusing it in a later call adds a second suffix.
            userNums[i] = userNums[i] + PROJECT_ID;
        }
        UserNamesBody userNames = new UserNamesBody(userNums);
        ResponseWrapper object = (ResponseWrapper) chatgroup.addBatchUsersToChatGroup(groupId, userNames);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            // Logs the request body as JSON so the suffixed names appear in the log.
            log.error("环信给群组添加好友失败：" + object.getResponseStatus() + ",userName:" + JSONUtil.toJsonStr(userNames) + ",groupId:" + groupId);
            throw new EasemobException("选择用户不符合要求");
        }
    }

    //群组给聊天室加人
    public static void addUserToRoom(String[] userNums, String groupId) {
        // Only null returns early. An empty array still sends a request with no names.
        if(userNums == null){
            return;
        }
        for (int i = 0; i < userNums.length; i++) {
            userNums[i] = userNums[i] + PROJECT_ID;
        }
        UserNamesBody userNames = new UserNamesBody(userNums);
        ResponseWrapper object = (ResponseWrapper) chatroom.addBatchUsersToChatRoom(groupId, userNames);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给聊天室添加好友失败：" + object.getResponseStatus() + ",userName:" + JSONUtil.toJsonStr(userNames) + ",groupId:" + groupId);
            throw new EasemobException("选择用户不符合要求");
        }
    }

    //删除群组人员
    public static void deleteUserFromGroup(String userNum, String groupId) {

        // The single-user removal suffixes the name, so it matches accounts added by the add
        // helpers.
        userNum = userNum + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) chatgroup.removeSingleUserFromChatGroup(groupId, userNum);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信删除群组成员失败：" + object.getResponseStatus() + ",userName:" + userNum + ",groupId:" + groupId);
            throw new EasemobException("删除群组成员失败");
        }
    }

    //删除聊天室人员
    public static void deleteUserFromRoom(String userNum, String groupId) {

        userNum = userNum + PROJECT_ID;
        ResponseWrapper object = (ResponseWrapper) chatroom.removeSingleUserFromChatRoom(groupId, userNum);
        if (object.getResponseStatus() != 200) {
            log.error("环信删除聊天室成员失败：" + object.getResponseStatus() + ",userName:" + userNum + ",groupId:" + groupId);
            throw new EasemobException("删除聊天室成员失败");
        }
    }

    //批量删除群组人员
    public static void deleteUserFromGroup(String[] userNum, String groupId) {
        // Names go to the API as received, without PROJECT_ID, unlike the single-user overload.
        ResponseWrapper object = (ResponseWrapper) chatgroup.removeBatchUsersFromChatGroup(groupId, userNum);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信删除群组成员批量失败：" + object.getResponseStatus() + ",userName:" + userNum + ",groupId:" + groupId);
            throw new EasemobException("删除群组成员批量失败");
        }
    }

    //批量删除聊天室人员
    public static void deleteUserFromRoom(String[] userNums, String groupId) {
        // Room ids and names are passed straight through, in the same way as the group batch
        // removal.
        ResponseWrapper object = (ResponseWrapper) chatroom.removeBatchUsersFromChatRoom(groupId, userNums);
        if (object.getResponseStatus() != 200) {
            log.error("环信删除聊天室成员批量失败：" + object.getResponseStatus() + ",userName:" + userNums + ",groupId:" + groupId);
            throw new EasemobException("删除聊天室成员批量失败");
        }
    }

    //环信给用户发送消息
    public static void sendUserTextMessage(String userNum, String msg, String toUser) {
        // Sender and recipient both get the suffix. With "-abc", "1" sending to "2" becomes
        // "1-abc" to "2-abc".
        userNum = userNum + PROJECT_ID;
        toUser = toUser + PROJECT_ID;
        // "users" selects one-to-one delivery. The single recipient is wrapped in a one-element
        // array, and no extension map is sent.
        TextMessageBody msgBody = new TextMessageBody("users", new String[]{toUser}, userNum, null, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给用户发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("用户发送消息失败");
        }
    }

    //环信给用户发送消息  ext 自定义字段
    public static void sendUserTextMessage(String userNum, String msg, String toUser, Map<String, String> ext) {
        toUser = toUser + PROJECT_ID;
        userNum = userNum + PROJECT_ID;
        // The caller's extension map is passed as given, with no copy and no added keys.
        TextMessageBody msgBody = new TextMessageBody("users", new String[]{toUser}, userNum, ext, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给用户发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("用户发送消息失败");
        }
    }

    //环信给用户发送消息  ext 自定义字段 不拼接后缀
    public static void sendUserCmdMessage(String userNum, String msg, String toUser, Map<String, String> ext) {
        // Only the recipient is suffixed. The sender name goes out exactly as passed.
        toUser = toUser + PROJECT_ID;
        // Builds a command message instead of a text message, with the same target type and the
        // ext map.
        CmdMessageBody msgBody = new CmdMessageBody("users", new String[]{toUser}, userNum, ext, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给用户发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("用户发送消息失败");
        }
    }

    //环信给多个用户发送消息
    public static void sendUserTextMessage(String userNum, String msg, String[] toUsers) {

        // Neither the sender nor any recipient is suffixed here, so callers must pass full names.
        TextMessageBody msgBody = new TextMessageBody("users", toUsers, userNum, null, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给用户发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("用户发送消息失败");
        }
    }

    //环信给多个用户发送消息   ext 自定义字段
    public static void sendUserTextMessage(String userNum, String msg, String[] toUsers, Map<String, String> ext) {
        // Same as the overload above, with the ext map passed through.
        TextMessageBody msgBody = new TextMessageBody("users", toUsers, userNum, ext, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给用户发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("用户发送消息失败");
        }
    }

    //环信给群组发送消息
    public static void sendGroupTextMessage(String userNum, String msg, String groupId) {
        // Only the sender gets the suffix. The group id is an Easemob id and goes out unchanged.
        userNum = userNum + PROJECT_ID;
        // "chatgroups" makes the id array name groups rather than users.
        TextMessageBody msgBody = new TextMessageBody("chatgroups", new String[]{groupId}, userNum, null, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给用户发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("群发送消息失败");
        }
    }

    //环信给群组发送消息   ext 自定义字段
    public static void sendGroupTextMessage(String userNum, String msg, String groupId, Map<String, String> ext) {
        // Writes msg into the caller's map under "message" before sending. The map must therefore
        // be non-null and mutable, and the caller sees the added key afterwards.
        ext.put("message", msg);
        userNum = userNum + PROJECT_ID;
        TextMessageBody msgBody = new TextMessageBody("chatgroups", new String[]{groupId}, userNum, ext, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给用户发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("群发送消息失败");
        }
    }

    //群发消息  多个
    public static void sendGroupTextMessage(String userNum, String msg, String[] groupIds) {
        // Sender and group ids are used as given, with no suffix.
        TextMessageBody msgBody = new TextMessageBody("chatgroups", groupIds, userNum, null, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给群组发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("批量群组发送消息失败");
        }
    }

    //群发消息  多个  ext 自定义字段
    public static void sendGroupTextMessage(String userNum, String msg, String[] groupIds, Map<String, String> ext) {
        // Same as above, plus the ext map.
        TextMessageBody msgBody = new TextMessageBody("chatgroups", groupIds, userNum, ext, msg);
        ResponseWrapper object = (ResponseWrapper) message.sendMessage(msgBody);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信给群组发送消息失败：" + object.getResponseStatus() + ",userName:" + userNum + ",msg:" + msg);
            throw new EasemobException("批量群组发送消息失败");
        }
    }

    //获取聊天记录
    public static JSONArray getChatMessages(long timestamp) {
        // Builds the query text from the timestamp. For example, 1500 gives "timestamp>1500".
        String sql = String.format("timestamp>%s", timestamp);
        // Passes 1000L, an empty second argument and the query. Only this one request is made.
        ResponseWrapper object = (ResponseWrapper) chat.exportChatMessages(1000L, "", sql);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信获取消息失败" + object.getResponseStatus() + ",timestamp:" + timestamp);
            throw new EasemobException("获取消息失败");
        }
        // Returns the entities array from the response body as it is.
        JSONArray entities = JSONUtil.parseObj(object.getResponseBody().toString()).getJSONArray("entities");
        System.out.println(entities.toString());
        return entities;
    }

    //下载文件
    public static EofSensorInputStream loadFile(String fileUUID, String shareSecret, Boolean isThumbnail) {
        // The thumbnail flag and share secret are passed through to the file API unchanged.
        ResponseWrapper object = (ResponseWrapper) file.downloadFile(fileUUID, shareSecret, isThumbnail);
        if (!SUCCESS_CODE.equals(object.getResponseStatus())) {
            log.error("环信下载文件失败" + object.getResponseStatus() + ",fileUUID:" + fileUUID);
            throw new EasemobException("下载文件失败");
        }
        // The body is the HTTP client's response stream. The caller reads it and must close it,
        // which releases the underlying connection.
        return (EofSensorInputStream) object.getResponseBody();
    }
}
