package com.hn.asr.qcloud.voice;

import com.aliyun.oss.common.utils.StringUtils;

/**
 * 语音处理类
 * 从文件或音频流转换为文本
 */
public class VoiceDistinguish {

    /**
     * 将wav文件转换为文本字符串
     * @param path wav文件绝对路径
     * @return 返回值 为null的话即为转换失败
     */
    public String sendVoice(String path){
        // A null or empty path returns null without calling VoiceUtil, the same result the javadoc
        // gives for a failed conversion.
        if(StringUtils.isNullOrEmpty(path)){
            return null;
        }

        VoiceUtil vu = new VoiceUtil();
        return vu.sendVoiceFile(path);
    }

}
