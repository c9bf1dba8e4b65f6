/*
 * Boots the Spring application of the alarm service with scheduling and asynchronous execution
 * switched on, and registers the MyBatis mappers found in the configured DAO package.
 */
package com.veldevel.ocp;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The start of the alarm service.
 */
@SpringBootApplication
@EnableScheduling
@EnableAsync
@MapperScan("com.veldevel.ocp.alarm.metadb.dao.dao")
public class OcpAlarmApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpAlarmApplication.class, args);
    }
}
