package io.github.galretor.tavernium;

/** 构建常量（无 Android Gradle 插件时手写）；DEBUG 决定默认更新渠道。 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
