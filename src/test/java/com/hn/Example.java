/*
 * Runs the library end to end the way a caller would. Config comes from an in-memory map, express
 * tracking is queried against KuaidiStub, an ICP record is looked up through IcpStub, and a stream
 * is uploaded to the LOCAL platform. Each stub is started and given its data before the call that
 * queries it.
 */
package com.hn;

import com.hn.config.HnConfigUtils;
import com.hn.stubs.IcpStub;
import com.hn.stubs.KuaidiStub;
import com.hn.upload.FileUploadUtil;
import com.hn.upload.UploadPlatform;
import com.hn.utils.ICPUtil;
import com.hn.utils.kuaidi.KuaidiCompany;
import com.hn.utils.kuaidi.KuaidiUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The README's example: the library called as a caller would, against the stand-ins in stubs/. */
public class Example {

    public static void main(String[] args) {
        Map<String, String> settings = new HashMap<>();
        settings.put("upload.local.savePath", "target/example-upload");
        settings.put("upload.local.fileUrl", "http://127.0.0.1/files/");
        HnConfigUtils.init(settings);

        KuaidiStub kuaidi = KuaidiStub.start();
        kuaidi.track("shentong", "773001", "2026-12-14 18:00:00", "快件已发往上海转运中心");
        // The number 773001 begins with "77", so this prefix entry is what lets getComByNum name
        // shentong.
        kuaidi.prefixes.put("77", "shentong");
        KuaidiUtil util = KuaidiUtil.create(KuaidiStub.KEY, KuaidiStub.CUSTOMER);
        System.out.println("getComByNum: " + util.getComByNum("773001"));
        System.out.println("query: " + util.query(KuaidiCompany.shentong, "773001"));

        IcpStub.start().records.put("example.cn", new String[]{"京ICP备00000001号", "示例网站"});
        System.out.println("icp: " + ICPUtil.icp("https://example.cn/index.html"));

        String name = FileUploadUtil.uploadFile(UploadPlatform.LOCAL,
                new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "example/hello.txt");
        System.out.println("upload: " + FileUploadUtil.getFileBaseUrl(UploadPlatform.LOCAL) + name);
        System.exit(0);
    }
}
