/*
 * Reads a WAV file from disk, sends it Base64-encoded inside the request to Tencent Cloud's
 * one-sentence speech recognition, and returns the recognized text. Credentials are read from
 * config and a new client is built on every call, so no state is kept between calls and a config
 * change applies to the next call.
 */
package com.hn.asr.qcloud.voice;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.tencentcloudapi.asr.v20190614.AsrClient;
import com.tencentcloudapi.asr.v20190614.models.SentenceRecognitionRequest;
import com.tencentcloudapi.asr.v20190614.models.SentenceRecognitionResponse;
import com.tencentcloudapi.common.Credential;

/**
 * 腾讯云语音识别（一句话识别）
 * 配置：asr.qcloud.secretId、asr.qcloud.secretKey
 */
public class VoiceUtil {
    private static final Log log = LogFactory.get();

    private static final String CONFIG_KEY = "asr.qcloud";

    /**
     * 上传wav文件识别为文本
     * @param path wav文件路径
     * @return 识别结果，文件读取失败或识别失败返回null
     */
    public String sendVoiceFile(String path) {
        try {
            // The whole file is loaded into memory, because the service takes the audio inline
            // rather than by reference.
            byte[] data = FileUtil.readBytes(path);
            Credential credential = new Credential(HnConfigUtils.getConfig(CONFIG_KEY + ".secretId"),
                    HnConfigUtils.getConfig(CONFIG_KEY + ".secretKey"));
            AsrClient client = new AsrClient(credential, "");

            SentenceRecognitionRequest req = new SentenceRecognitionRequest();
            req.setProjectId(0L);
            req.setSubServiceType(2L);
            req.setEngSerViceType("16k_zh");
            // 1：语音数据放在请求体（base64）
            req.setSourceType(1L);
            req.setVoiceFormat("wav");
            // Only the file name without its directories becomes the audio key, e.g. /tmp/a/b.wav
            // gives b.wav.
            req.setUsrAudioKey(FileUtil.getName(path));
            req.setData(Base64.encode(data));
            // DataLen is the raw byte count, not the Base64 length: 3000 bytes encode to 4000
            // characters but DataLen stays 3000.
            req.setDataLen((long) data.length);

            SentenceRecognitionResponse resp = client.SentenceRecognition(req);
            return resp.getResult();
        } catch (Exception e) {
            // Every failure, whether the file is missing, the config is missing or the service
            // rejects the request, is logged with only its message and becomes null.
            log.error("语音识别失败:{}", e.getMessage());
            return null;
        }
    }
}
