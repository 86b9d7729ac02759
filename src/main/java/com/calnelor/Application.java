/*
 * Starts the Spring Boot service and switches on asynchronous methods, caching and Feign clients.
 */
package com.calnelor;

import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepositoryImpl;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.data.envers.repository.support.EnversRevisionRepositoryFactoryBean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Repositories under com.calnelor.dao are created by the Envers factory bean, which adds
 * revision-history queries, on top of EntityGraphJpaRepositoryImpl as the shared base
 * implementation.
 */
@EnableAsync
@EnableCaching
@EnableFeignClients
@SpringBootApplication
@EnableJpaRepositories(basePackages = "com.calnelor.dao",
        repositoryBaseClass = EntityGraphJpaRepositoryImpl.class,
        repositoryFactoryBeanClass = EnversRevisionRepositoryFactoryBean.class)
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
