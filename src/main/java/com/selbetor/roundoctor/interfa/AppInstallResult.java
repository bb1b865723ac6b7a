package com.selbetor.roundoctor.interfa;

/**
 * 应用安装结果
 */
public interface AppInstallResult {
    /**
     * 安装app
     *
     * @param filePath 安装包路径
     */
    void installApk(String filePath);


}
