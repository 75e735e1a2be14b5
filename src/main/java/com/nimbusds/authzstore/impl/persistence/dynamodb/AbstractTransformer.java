package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.tenants.manager.TenantManager;

/**
 * Abstract DynamoDB item transformer base class providing common functionality.
 */
abstract class AbstractTransformer {


	/**
	 * If {@code true} the authorization store is in multi-tenant mode.
	 */
	protected boolean isMultiTenant = false;


	/**
	 * Initialises the transformer.
	 *
	 * @param initContext Provides initialisation data.
	 */
	public void init(final DynamoDBItemTransformer.InitContext initContext) {

		// Read once at init. Subclasses take their key layout from it: hash key only, or hash key
		// plus a "tid" range key.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
	}
}
