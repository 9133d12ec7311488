package io.imply.cloud.persistence.postgresql;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * PostgreSQL settings for the metadata tables, read from JSON beside StorageTablesConfig: the
 * schema the tables live in, which must be the one that unqualified CREATE TABLE statements of the
 * connecting user go to (the first schema of its search_path).
 */
public class PostgreSQLTablesConfig
{
  @Getter
  @JsonProperty
  private String dbTableSchema = "public";
}
