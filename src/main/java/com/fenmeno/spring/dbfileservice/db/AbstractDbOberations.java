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
		// Requires an authenticated request whose principal implements Principal; otherwise the
		// cast or lookup fails.
		Principal principal = (Principal) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		return principal.getName();
	}
}
