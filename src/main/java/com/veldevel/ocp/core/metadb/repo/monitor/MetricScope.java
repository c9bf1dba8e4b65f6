package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * What a monitor metric class is measured on; stored by name.
 */
public enum MetricScope {
    CLUSTER("Cluster", "集群"),
    HOST("Host", "主机"),
    ODP("ODP", "ODP"),
    TENANT("Tenant", "租户"),
    BINLOG("Binlog", "Binlog"),
    LOG_SERVICE("Log service", "日志服务");

    private final String nameEn;
    private final String nameZh;

    MetricScope(String nameEn, String nameZh) {
        this.nameEn = nameEn;
        this.nameZh = nameZh;
    }

    /**
     * The display name in the current request's language: Chinese for a Chinese locale, English
     * otherwise.
     */
    public String getValueI18n() {
        Locale locale = LocaleContextHolder.getLocale();
        return Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? nameZh : nameEn;
    }
}
