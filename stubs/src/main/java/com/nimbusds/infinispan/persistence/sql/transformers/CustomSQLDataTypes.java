/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql.transformers;


import org.jooq.DataType;
import org.jooq.impl.SQLDataType;


/**
 * Custom SQL data types.
 */
public final class CustomSQLDataTypes {
	
	
	/**
	 * Unicode {@code NVARCHAR} for SQL Server.
	 */
	public static final DataType<String> SQLSERVER_NVARCHAR = SQLDataType.NVARCHAR;
	
	
	private CustomSQLDataTypes() {}
}
