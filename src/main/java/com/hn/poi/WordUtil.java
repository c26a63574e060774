package com.hn.poi;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HtmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class WordUtil {

    /**
     * 读取word文档内容
     *
     * @param path word文档路径
     * @return 文档文本内容
     */
    public static String read(String path) throws IOException {
        return read(FileUtil.file(path));
    }

    /**
     * 读取word文档内容
     *
     * @param file word文档文件
     * @return 文档文本内容
     */
    public static String read(File file) throws IOException {
        String fileName = file.getName();
        // The suffix is checked without a dot and ignoring case; "docx" does not end with "doc",
        // so each goes to its own reader.
        if (fileName.toLowerCase().endsWith("doc")) {
            return readBy03(file);
        }
        if (fileName.toLowerCase().endsWith("docx")) {
            return readBy07(file);
        }
        throw new WordException("不支持此种文档解析");
    }

    /**
     * 读取word文档内容 03版
     *
     * @param file word文件
     * @return 文档文本内容
     */
    public static String readBy03(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);

        // If the binary .doc parser fails with ArrayIndexOutOfBoundsException, or with the
        // IllegalArgumentException POI throws for an HTML file, the file is reread as GBK text holding HTML.
        try{   // 这里可能抛异常，所以处理
            return readBy03(fis);
        }
        catch(ArrayIndexOutOfBoundsException | IllegalArgumentException e){
            // 如果是导致这个问题的，那么就通过html的方式来读取内容
            return readByHtml(file);
        }
        finally {
            fis.close();
        }


    }

    /**
     * 读取word文档内容 03版
     * @param in word 文件流
     * @return 文档文本内容
     */
    public static String readBy03(InputStream in) throws IOException {
        //创建WordExtractor
        try (WordExtractor doc = new WordExtractor(in)) {
            return doc.getText();
        }
    }

    /**
     * 读取word文档内容 07版（2007版也可以用这个）
     *
     * @param file word文件
     * @return 文档文本内容
     */
    public static String readBy07(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readBy07(fis);
        }
    }

    /**
     * 读取word文档内容 07版（2007版也可以用这个）
     * @param in word 文件流
     * @return 文档文本内容
     */
    public static String readBy07(InputStream in) throws IOException{
        //创建document
        XWPFDocument xdoc = new XWPFDocument(in);
        //创建WordExtractor
        try (XWPFWordExtractor extractor = new XWPFWordExtractor(xdoc)) {
            return extractor.getText();
        }
    }

    /**
     * Decodes the whole file as GBK and returns the text between <html> and </html> without tags;
     * blank content gives null. Both lower-case tags must be present, and +6 skips the length of
     * "<html>", so "<html>ab</html>" yields "ab".
     */
    public static String readByHtml(File file) {

        byte[] bytes = FileReader.create(file).readBytes();

        String content = null;
        try {
            content = new String(bytes, "gbk");
        } catch (UnsupportedEncodingException  e) {
            throw new WordException("word读取转换gbk字符失败");
        }

        if (StrUtil.isBlank(content)) {
            return null;
        }

        //去除非html内容
        content = content.substring(
                content.indexOf("<html>") + 6,
                content.indexOf("</html>")
        );

        return HtmlUtil.cleanHtmlTag(content);
    }
}
