/*
 * Starts the Spring Boot application and registers every MyBatis mapper interface under
 * com.dradavik.mapper. It also exposes a JDBC transaction manager named generalTM, built over the
 * application's DataSource.
 */
package com.dradavik;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import tk.mybatis.spring.annotation.MapperScan;

@SpringBootApplication
@MapperScan("com.dradavik.mapper")
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * The explicit bean name lets transactional code pick this manager by name.
     */
    @Bean(name = "generalTM")
    public DataSourceTransactionManager generalTM(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }
}
