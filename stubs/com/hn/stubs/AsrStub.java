/*
 * Stand-in for Tencent Cloud's one-sentence speech recognition (POST https://asr.tencentcloudapi.com/,
 * X-TC-Action SentenceRecognition), used by the tests and the README example; not part of the
 * library. It recognizes no speech: it knows one SecretId and SecretKey, checks the request's
 * TC3-HMAC-SHA256 signature, reads the base64 wav it was sent and answers its length and sample
 * rate as the Result text, e.g. "1.5 seconds at 16000 Hz". Anything else gets the API's Error answer.
 */
package com.hn.stubs;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsrStub {

    public static final String HOST = "asr.tencentcloudapi.com";
    public static final String SECRET_ID = "asr-id";
    public static final String SECRET_KEY = "asr-key";

    private static final Pattern AUTH = Pattern.compile(
            "TC3-HMAC-SHA256 Credential=([^/]*)/([^/]*)/([^/]*)/tc3_request, SignedHeaders=([^,]*), Signature=(\\w+)");

    /** The Result of each answered request, or the Error code of each refused one. */
    public final List<String> answers = new CopyOnWriteArrayList<>();

    public static AsrStub start() {
        AsrStub stub = new AsrStub();
        StubServer.route(HOST, stub::handle);
        return stub;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] payload = Http.bytes(ex);
        String error = checkSignature(ex, payload);
        JSONObject response = new JSONObject().set("RequestId", IdUtil.fastUUID());
        if (error == null) {
            try {
                JSONObject req = JSONUtil.parseObj(new String(payload, StandardCharsets.UTF_8));
                if (!"SentenceRecognition".equals(ex.getRequestHeaders().getFirst("X-TC-Action"))) {
                    throw new IllegalArgumentException("InvalidAction");
                }
                String result = recognize(req);
                response.set("Result", result).set("WordSize", 0);
                answers.add(result);
            } catch (IllegalArgumentException e) {
                error = e.getMessage();
            } catch (RuntimeException e) {
                error = "FailedOperation.ErrorDecode:" + e;
            }
        }
        if (error != null) {
            String code = error.split(":")[0];
            response.set("Error", new JSONObject().set("Code", code).set("Message", error));
            answers.add(code);
        }
        Http.json(ex, 200, new JSONObject().set("Response", response));
    }

    /** Null when the TC3 signature is the one SECRET_KEY gives, else the error code and message. */
    private static String checkSignature(HttpExchange ex, byte[] payload) {
        Matcher m = AUTH.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (!m.matches()) {
            return "AuthFailure.InvalidAuthorization:" + ex.getRequestHeaders().getFirst("Authorization");
        }
        if (!SECRET_ID.equals(m.group(1))) {
            return "AuthFailure.SecretIdNotFound:" + m.group(1);
        }
        StringBuilder canonical = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(ex.getRequestURI().getRawPath()).append('\n')
                .append(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()).append('\n');
        for (String name : m.group(4).split(";")) {
            canonical.append(name).append(':')
                    .append(String.valueOf(ex.getRequestHeaders().getFirst(name)).trim().toLowerCase(Locale.ROOT)).append('\n');
        }
        canonical.append('\n').append(m.group(4)).append('\n').append(SecureUtil.sha256().digestHex(payload));
        String scope = m.group(2) + "/" + m.group(3) + "/tc3_request";
        // X-TC-Timestamp is used only as signed text here. The real API also refuses a timestamp
        // more than five minutes from its clock, with AuthFailure.SignatureExpire.
        String toSign = "TC3-HMAC-SHA256\n" + ex.getRequestHeaders().getFirst("X-TC-Timestamp") + "\n" + scope + "\n"
                + SecureUtil.sha256().digestHex(canonical.toString());
        byte[] key = ("TC3" + SECRET_KEY).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[]{m.group(2), m.group(3), "tc3_request"}) {
            key = new HMac(HmacAlgorithm.HmacSHA256, key).digest(part);
        }
        String expected = HexUtil.encodeHexStr(new HMac(HmacAlgorithm.HmacSHA256, key).digest(toSign));
        return expected.equals(m.group(5)) ? null : "AuthFailure.SignatureFailure:signature mismatch";
    }

    /** Reads the wav's fmt and data chunks and describes the audio. */
    private static String recognize(JSONObject req) {
        // Only inline wav data (SourceType 1) is taken. The real SentenceRecognition also takes an
        // audio URL (SourceType 0) and formats such as mp3 and pcm, which this stub refuses with
        // InvalidParameterValue.
        if (!"wav".equals(req.getStr("VoiceFormat")) || req.getInt("SourceType", -1) != 1) {
            throw new IllegalArgumentException("InvalidParameterValue:VoiceFormat wav and SourceType 1 expected");
        }
        byte[] wav = Base64.decode(req.getStr("Data", ""));
        if (req.getLong("DataLen", -1L) != wav.length) {
            throw new IllegalArgumentException("InvalidParameterValue:DataLen is not the length of Data");
        }
        ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(wav, 8, 4, StandardCharsets.US_ASCII))) {
            throw new IllegalStateException("not a wav file");
        }
        int rate = 0, bytesPerSecond = 0, pos = 12;
        while (pos + 8 <= wav.length) {
            String chunk = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int size = buf.getInt(pos + 4);
            if ("fmt ".equals(chunk)) {
                rate = buf.getInt(pos + 12);
                bytesPerSecond = buf.getInt(pos + 16);
            } else if ("data".equals(chunk) && bytesPerSecond > 0) {
                String engine = req.getStr("EngSerViceType", "");
                if (!engine.startsWith(rate / 1000 + "k_")) {
                    throw new IllegalArgumentException("InvalidParameterValue:" + engine + " does not take " + rate + " Hz audio");
                }
                return String.format(Locale.ROOT, "%.1f seconds at %d Hz", (double) size / bytesPerSecond, rate);
            }
            pos += 8 + size + (size & 1);
        }
        throw new IllegalStateException("no fmt and data chunks");
    }
}
