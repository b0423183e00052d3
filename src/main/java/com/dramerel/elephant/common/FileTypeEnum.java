/*
 * Sorts files into image, video, live or unknown, each with an integer code and a Chinese label,
 * and maps extensions and codes back to constants.
 */
package com.dramerel.elephant.common;

public enum FileTypeEnum {
    IMAGE(1, "图片"),
    VIDEO(2, "视频"),
    LIVE(3, "实况"),
    UNKNOWN(4, "未知");


    private int value;
    private String desc;

    private FileTypeEnum(int value, String desc){
        this.value = value;
        this.desc = desc;
    }

    public int toInt() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Matching ignores case, so "JPG" or "HEIC" gives IMAGE. The extension is compared without a
     * dot ("jpg", not ".jpg"), and null throws NullPointerException. No extension maps to LIVE.
     */
    public static FileTypeEnum fromExtension(String extension){
        switch (extension.toLowerCase()){
            case "jpg":
            case "jpeg":
            case "heic": return FileTypeEnum.IMAGE;

            case "avi":
            case "wmv":
            case "mp4":
            case "mov":
            case "rmvb":
            case "flv": return FileTypeEnum.VIDEO;

            case "png":
            case "bmp":
            case "webp":
            case "gif": return FileTypeEnum.IMAGE;

            default: return FileTypeEnum.UNKNOWN;
        }
    }

    /**
     * Scans values() in turn; a code with no matching constant, such as 9, returns UNKNOWN rather
     * than failing.
     */
    public static FileTypeEnum fromInt(int value){
        for (FileTypeEnum fileType : FileTypeEnum.values()) {
            if (fileType.toInt() == value){
                return fileType;
            }
        }
        return FileTypeEnum.UNKNOWN;
    }
}
