/*
 * Maps each upload platform name to its FileUpload implementation, built from a scene name that
 * selects the set of configuration keys.
 */
package com.hn.upload;

/**
 * 上传平台
 *
 */
public enum UploadPlatform {

    Ali {
        @Override
        public FileUpload create(String scene) {
            return new AliUpload(scene);
        }
    },

    QI_NIU {
        @Override
        public FileUpload create(String scene) {
            return new QiNiuUpload(scene);
        }
    },

    Tencent {
        @Override
        public FileUpload create(String scene) {
            return new TencentUpload(scene);
        }
    },

    Minio {
        @Override
        public FileUpload create(String scene) {
            return new MinioUpload(scene);
        }
    },

    LOCAL {
        @Override
        public FileUpload create(String scene) {
            return new LocalUpload(scene);
        }
    };

    /**
     * Each constant overrides this to call its class's scene constructor; being protected, it can
     * be called only from code in this package.
     */
    protected abstract FileUpload create(String scene);
}
