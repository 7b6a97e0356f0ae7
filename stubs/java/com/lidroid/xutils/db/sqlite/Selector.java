// Stand-in for the third-party ORM library's query builder: WHERE, ORDER BY and LIMIT in SQL order, whatever the call order.
package com.lidroid.xutils.db.sqlite;

import java.util.List;

public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;
	private int limit;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public Selector where(WhereBuilder whereBuilder) {
		where = whereBuilder;
		return this;
	}

	public Selector where(String columnName, String op, Object value) {
		return where(WhereBuilder.b(columnName, op, value));
	}

	public Selector and(String columnName, String op, Object value) {
		return where == null ? where(columnName, op, value) : where(where.and(columnName, op, value));
	}

	public Selector or(String columnName, String op, Object value) {
		return where == null ? where(columnName, op, value) : where(where.or(columnName, op, value));
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy = '"' + columnName + '"' + (desc ? " DESC" : "");
		return this;
	}

	/** 0 means no limit. */
	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	/** Builds "SELECT what FROM table ..." and puts the bound values into args. */
	public String toSql(String what, String table, boolean whereOnly, List<String> args) {
		StringBuilder sql = new StringBuilder("SELECT ").append(what).append(" FROM \"").append(table).append('"');
		if (where != null) {
			sql.append(" WHERE ").append(where.toSql());
			args.addAll(where.getArgs());
		}
		if (!whereOnly && orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (!whereOnly && limit > 0) {
			sql.append(" LIMIT ?");
			args.add(String.valueOf(limit));
		}
		return sql.toString();
	}
}
