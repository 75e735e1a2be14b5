package com.nimbusds.authzstore.codecs;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualLinkedHashBidiMap;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Names found in the dictionary are packed into one bit set entry, with bit n set for index n,
 * encoded as "!" plus base64url. Other names pass through in full.
 */
public class DefaultClaimNamesCompressor implements ClaimNamesCompressor {
	
	
	/**
	 * A dictionary entry maps a decimal index to a claim name, e.g.
	 * op.claims.compressionDictionary.3=email puts email at bit 3.
	 */
	static final String OPTIONAL_PROPERTIES_PREFIX = "op.claims.compressionDictionary.";
	
	
	/**
	 * Extracts the compression dictionary properties.
	 *
	 * @param props The properties to extract from. May be {@code null}.
	 *
	 * @return The extracted properties, empty if none.
	 */
	static Properties extractCompressionDictionaryProperties(@Nullable final Properties props) {
		
		Properties dict = new Properties();
		
		if (MapUtils.isEmpty(props)) {
			return dict;
		}
		
		// Only prefixed keys are taken, since any other key reaching the parser would fail as a
		// non-integer index.
		for (String key: props.stringPropertyNames()) {
			if (key.startsWith(OPTIONAL_PROPERTIES_PREFIX)) {
				dict.setProperty(key, props.getProperty(key));
			}
		}
		
		return dict;
	}
	
	
	/**
	 * Parses the claim name compression dictionary from the specified
	 * properties.
	 *
	 * @param props The compression dictionary properties to parse. May be {@code null}.
	 *
	 * @return The properties as compression dictionary, empty if none.
	 *
	 * @throws CodecException The parsing exception.
	 */
	static BidiMap<String, Integer> parseCompressionDictionary(@Nullable final Properties props) throws CodecException {
		
		BidiMap<String, Integer> dict = new DualLinkedHashBidiMap<>();
		
		if (MapUtils.isEmpty(props)) {
			return dict;
		}
		
		for (String key: props.stringPropertyNames()) {
			
			String claimName = props.getProperty(key);
			
			// File keys may also be bare, so "3=email" works there too.
			if (key.startsWith(OPTIONAL_PROPERTIES_PREFIX)) {
				key = key.substring(OPTIONAL_PROPERTIES_PREFIX.length());
			}
			
			int index;
			try {
				index = Integer.parseInt(key, 10);
			} catch (NumberFormatException e) {
				throw new CodecException("Claim name compression index not an integer: " + key);
			}
			
			// In a BidiMap a repeated name or index replaces the earlier mapping, so only one of
			// the conflicting entries survives.
			dict.put(claimName, index);
		}
		
		return dict;
	}
	
	
	/**
	 * The compression dictionary.
	 */
	private final BidiMap<String, Integer> compressionDictionary;
	
	
	/**
	 * Creates a claim names compressor with an empty dictionary.
	 */
	DefaultClaimNamesCompressor() {
		this(new Properties(), new Properties());
	}
	
	
	/**
	 * Creates a claim names compressor from the specified properties.
	 * @param fileProps The default properties loaded from the file system.
	 * @param systemProps The additional properties, only the compression
	 *                    dictionary ones are used.
	 */
	public DefaultClaimNamesCompressor(final Properties fileProps, final Properties systemProps) {
		
		// Merge
		Properties combinedProperties = new Properties();
		combinedProperties.putAll(fileProps);
		// Added after the file properties, so a system property overrides a file entry with the
		// same key.
		combinedProperties.putAll(extractCompressionDictionaryProperties(systemProps));
		
		try {
			this.compressionDictionary = parseCompressionDictionary(combinedProperties);
		} catch (CodecException e) {
			// A malformed dictionary fails at construction rather than at first use.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
	
	@Override
	public @Nullable List<String> compress(@Nullable final Collection<String> claimNames) {
		
		if (claimNames == null) {
			return null;
		}
		
		// With email at 0 and name at 2, [email, foo, name] sets bits 0 and 2, byte 0x05, giving
		// ["foo", "!BQ"]. Unmapped names keep their order, and repeats of a mapped name collapse
		// into one bit.
		List<String> output = new LinkedList<>();
		BitSet bitSet = new BitSet();
		
		for (String claimName: claimNames) {
			if (compressionDictionary.containsKey(claimName)) {
				bitSet.set(compressionDictionary.get(claimName));
			} else {
				// The claim has no mapping in the compression dictionary, append it in full
				output.add(claimName);
			}
		}
		
		if (! bitSet.isEmpty()) {
			// Append Base64URL encoded bit set
			output.add("!" + Base64URL.encode(bitSet.toByteArray()));
		}
		
		return output;
	}
	
	
	@Override
	public @Nullable List<String> decompress(@Nullable final List<String> compressedList) {
		
		if (compressedList == null) {
			return null;
		}
		
		List<String> output = new LinkedList<>();
		
		for (String item: compressedList) {
			// Any item starting with "!" is read as a bit set, so uncompressed claim names must
			// not start with "!".
			if (item.startsWith("!")) {
				Base64URL base64URL = new Base64URL(item.substring(1));
				BitSet bitSet = BitSet.valueOf(base64URL.decode());
				
				// size() is the bit capacity, a multiple of 64 and at least length(). Set bits
				// with no dictionary entry are dropped silently.
				for (int index = 0; index < bitSet.size(); index++) {
					if (bitSet.get(index)) {
						String claimName = compressionDictionary.getKey(index);
						if (claimName != null) {
							output.add(claimName);
						}
					}
				}
				
			} else {
				output.add(item);
			}
		}
		
		return output;
	}
	
	
	/**
	 * Stores this instance to the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Not {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		// Keyed by class name, which is the key from() looks up.
		tenantCtx.setAttribute(DefaultClaimNamesCompressor.class.getName(), this);
	}
	
	
	/**
	 * Extracts an instance previously stored within the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The claim names compressor, a new one created from the
	 *         tenant properties if not found.
	 */
	public static DefaultClaimNamesCompressor from(final TenantContext tenantCtx) {
		
		// Falls back without caching, so each call builds and parses a new dictionary from the
		// tenant properties.
		DefaultClaimNamesCompressor compressor = tenantCtx.getAttribute(DefaultClaimNamesCompressor.class.getName(), DefaultClaimNamesCompressor.class);
		if (compressor != null) {
			return compressor;
		}
		
		
		// Fall back to the tenant properties
		return new DefaultClaimNamesCompressor(new Properties(),  tenantCtx.getTenantProperties());
	}
}
