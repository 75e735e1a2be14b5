package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;

/**
 * Abstract DynamoDB item transformer providing TTL functionality.
 */
abstract class AbstractTransformerWithTTL extends AbstractTransformer {
	

	/**
	 * If {@code true} the store is TTL enabled with the DynamoDB table.
	 *
	 * @see DynamoDBItemTransformer.InitContext#isEnableTTL()
	 */
	boolean ttlEnabled = false;
	
	
	@Override
	public void init(final DynamoDBItemTransformer.InitContext initContext) {
		
		// Must run first so that tenant mode is set as well; without it isMultiTenant stays false.
		super.init(initContext);
		
		// Passed to MetadataUtils when items are written, which decides whether the TTL attribute
		// is added.
		ttlEnabled = initContext.isEnableTTL();
	}
}
