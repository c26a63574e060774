/*
 * Reduces every upload overload to uploadFile(File, name) or uploadFile(InputStream, name), which
 * subclasses implement along with the other FileUpload methods. A MultipartFile is read through
 * its input stream, and a path becomes a File. Calls without a name get a generated one: a random
 * UUID with its dashes removed, plus the lowercased extension of the original name, or jpg when
 * there is none.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.hn.utils.AssertUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.springframework.web.multipart.MultipartFile;

/**
 * 上传基类
 */
public abstract class AbstractFileUpload implements FileUpload {

    @Override
    public String uploadFile(MultipartFile file) {
        return uploadFile(file, genFileName(file.getOriginalFilename()));
    }

    @Override
    public String uploadFile(File file) {
        return uploadFile(file, genFileName(file.getName()));
    }

    @Override
    public String uploadFile(String filePath) {
        // The extension is taken from the file name, not from the directories before it.
        return uploadFile(filePath, genFileName(FileUtil.getName(filePath)));
    }

    @Override
    public String uploadFile(String filePath, String objectName) {
        return uploadFile(FileUtil.file(filePath), objectName);
    }

    /**
     * A failed getInputStream is reported through AssertUtils.error with an UploadException.
     */
    @Override
    public String uploadFile(MultipartFile file, String objectName) {
        InputStream is = null;
        try {
            is = file.getInputStream();
        } catch (IOException e) {
            AssertUtils.error(UploadException.exception("云存储获取InputStream失败"));
        }

        return uploadFile(is, objectName);
    }


    private String generalDir(String type) {
        String dir = "default";
        if (StrUtil.isNotBlank(type)) {
            dir = type;
        }

        return dir;
    }

    /**
     * 生成文件名称
     *
     * @param fileName
     * @return
     */
    private String genFileName(String fileName) {
        // For "Photo.PNG" this gives 32 hex digits followed by ".png".
        return UUID.randomUUID().toString().replace("-", "") + "." + getFormatName(fileName);
    }

    /**
     * 获取文件格式后缀
     *
     * @param name
     * @return
     */
    private String getFormatName(String name) {
        if (StrUtil.isBlank(name)) {
            return "jpg";
        }
        try {
            String formatName = null;
            int dot = name.lastIndexOf(".");
            // No dot (-1), a leading dot as in ".env" (0), or a trailing dot as in "a." (dot+1
            // equals length) each fall back to jpg.
            if (dot <= 0 || (dot + 1) >= name.length()) {
                return "jpg";
            }
            formatName = name.substring(dot + 1, name.length());
            formatName = formatName.toLowerCase();
            return formatName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "jpg";
    }

}
