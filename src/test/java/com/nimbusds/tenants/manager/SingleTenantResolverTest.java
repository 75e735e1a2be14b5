/*
 * Checks that the test web app's tenant resolver serves one tenant, which has no tenant ID.
 * Lookups by that tenant's issuer, or by a null issuer with no tenant ID, return the same
 * instance. Any other issuer or any tenant ID is refused.
 */
package com.nimbusds.tenants.manager;

import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class SingleTenantResolverTest {

	@Test
	public void resolvesOwnIssuerOnlyAndNoTenantID() throws Exception {
		var resolver = (TenantResolver) TestWebApp.start().getServletContext().getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		// A null issuer with no tenant ID resolves to the single tenant.
		TenantContext tenant = resolver.resolveTenantContext((String) null, null);
		String issuer = tenant.getTenantProperties().getProperty("op.issuer");
		assertEquals(new Issuer(issuer), tenant.getIssuer());
		assertNull(tenant.getTenantID());
		// The issuer given as a string or as an Issuer yields the same instance.
		assertSame(tenant, resolver.resolveTenantContext(issuer, null));
		assertSame(tenant, resolver.resolveTenantContext(new Issuer(issuer), null));
		// Any other issuer, or any tenant ID, throws TenantUnavailableException.
		assertThrows(TenantUnavailableException.class, () -> resolver.resolveTenantContext(issuer + "/other", null));
		assertThrows(TenantUnavailableException.class, () -> resolver.resolveTenantContext((String) null, "t1"));
		assertThrows(TenantUnavailableException.class, () -> resolver.resolveTenantContext(new Issuer(issuer), new TID("t1")));
	}
}
