/*
 * Registers the file service and the Postgres database operations as Spring beans. The service
 * receives its operations bean by autowiring, so both must be in the same context.
 */
package com.fenmeno.spring.dbfileservice.config;

import com.fenmeno.spring.dbfileservice.DbFileService;
import com.fenmeno.spring.dbfileservice.db.DbFileServiceImpl;
import com.fenmeno.spring.dbfileservice.db.DbOperations;
import com.fenmeno.spring.dbfileservice.db.postgres.PostgresDbOperations;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration class
 */
@Configuration
public class AutoConfiguration {

	@Bean
	public DbFileService getFileService() {
		return new DbFileServiceImpl();
	}

	@Bean
	public DbOperations getDbOperations() {
		return new PostgresDbOperations();
	}
}
