/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;
import javax.sql.DataSource;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Minimal pooled data source over {@link DriverManager}: connections closed
 * by the caller go back to a bounded pool of idle connections.
 */
class SimpleConnectionPool implements DataSource {
	
	
	/**
	 * The maximum number of idle connections kept.
	 */
	private static final int MAX_IDLE = 10;
	
	
	private final String url;
	
	
	private final @Nullable String user;
	
	
	private final @Nullable String password;
	
	
	private final BlockingDeque<Connection> idle = new LinkedBlockingDeque<>(MAX_IDLE);
	
	
	private volatile boolean closed = false;
	
	
	/**
	 * Creates a new pooled data source.
	 *
	 * @param url      The JDBC URL. Must not be {@code null}.
	 * @param user     The database user, {@code null} if none.
	 * @param password The database password, {@code null} if none.
	 */
	SimpleConnectionPool(final String url, final @Nullable String user, final @Nullable String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}
	
	
	@Override
	public Connection getConnection() throws SQLException {
		
		if (closed) {
			throw new SQLException("Data source closed");
		}
		
		Connection physical;
		while ((physical = idle.pollFirst()) != null) {
			if (! physical.isClosed()) {
				return wrap(physical);
			}
		}
		
		return wrap(user != null ? DriverManager.getConnection(url, user, password) : DriverManager.getConnection(url));
	}
	
	
	private Connection wrap(final Connection physical) {
		
		return (Connection) Proxy.newProxyInstance(
			Connection.class.getClassLoader(),
			new Class<?>[]{Connection.class},
			(proxy, method, args) -> {
				if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
					release(physical);
					return null;
				}
				try {
					return method.invoke(physical, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
	}
	
	
	private void release(final Connection physical) throws SQLException {
		
		if (physical.isClosed()) {
			return;
		}
		
		if (! physical.getAutoCommit()) {
			physical.rollback();
			physical.setAutoCommit(true);
		}
		
		if (closed || ! idle.offerFirst(physical)) {
			physical.close();
		}
	}
	
	
	/**
	 * Closes the idle connections and refuses new ones.
	 */
	void close() {
		
		closed = true;
		
		Connection physical;
		while ((physical = idle.pollFirst()) != null) {
			try {
				physical.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}
	
	
	@Override
	public Connection getConnection(final String username, final String password) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
	
	
	@Override
	public @Nullable PrintWriter getLogWriter() {
		return null;
	}
	
	
	@Override
	public void setLogWriter(final PrintWriter out) {
		// not supported
	}
	
	
	@Override
	public void setLoginTimeout(final int seconds) {
		DriverManager.setLoginTimeout(seconds);
	}
	
	
	@Override
	public int getLoginTimeout() {
		return DriverManager.getLoginTimeout();
	}
	
	
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
	
	
	@Override
	public <T> T unwrap(final Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface);
	}
	
	
	@Override
	public boolean isWrapperFor(final Class<?> iface) {
		return iface.isInstance(this);
	}
}
