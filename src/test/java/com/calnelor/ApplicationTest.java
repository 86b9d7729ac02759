/*
 * Starts the whole Spring Boot context and checks its two backing stores: the JDBC connection must
 * report a MariaDB product version, and Redis must answer PING with PONG. The test fails if either
 * server cannot be reached.
 */
package com.calnelor;

import static org.assertj.core.api.Assertions.assertThat;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class ApplicationTest {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Test
    void startsAgainstMariaDbAndRedis() throws Exception {
        try (java.sql.Connection connection = dataSource.getConnection()) {
            assertThat(connection.getMetaData().getDatabaseProductVersion()).containsIgnoringCase("mariadb");
        }
        assertThat(redisTemplate.getConnectionFactory().getConnection().ping()).isEqualTo("PONG");
    }
}
