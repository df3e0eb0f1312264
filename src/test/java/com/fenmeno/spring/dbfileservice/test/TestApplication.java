package com.fenmeno.spring.dbfileservice.test;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host of the tests: a Spring Boot application that only has the library's jar on its
 * classpath and a DataSource from application.properties.
 */
@SpringBootApplication
public class TestApplication {
}
