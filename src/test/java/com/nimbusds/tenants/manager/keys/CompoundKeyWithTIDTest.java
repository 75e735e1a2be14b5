package com.nimbusds.tenants.manager.keys;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.tenants.manager.TID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class CompoundKeyWithTIDTest {

	private static CompoundKeyWithTID key(final String value, final String tid) {
		return new ExpendedTokenKeyWithTID(new ExpendedTokenKey(value), tid != null ? new TID(tid) : null);
	}

	@Test
	public void equalKeysHashAlike() {
		for (String tid: new String[]{null, "t"}) {
			assertEquals(key("k", tid), key("k", tid));
			assertEquals(key("k", tid).hashCode(), key("k", tid).hashCode());
			assertNotEquals(key("k", tid), key("j", tid));
		}
		// ExpendedTokenKeyWithTID's equals ignores the tenant: the inherited hash code must too
		assertEquals(key("k", "t"), key("k", null));
		assertEquals(key("k", "t").hashCode(), key("k", null).hashCode());
	}
}
