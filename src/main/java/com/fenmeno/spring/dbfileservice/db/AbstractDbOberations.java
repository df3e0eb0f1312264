package com.fenmeno.spring.dbfileservice.db;

import java.security.Principal;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Abstract db operations, for now only helper methods
 */
public abstract class AbstractDbOberations implements DbOperations {

	/**
	 * Get current user
	 * 
	 * @return name of the authenticated principal
	 */
	protected String getUser() {
		// Requires an authenticated request. The Authentication is itself a Principal, named after
		// whatever principal the login gave (a Principal, a UserDetails or a plain name).
		Principal principal = SecurityContextHolder.getContext().getAuthentication();
		return principal.getName();
	}
}
