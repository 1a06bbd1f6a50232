package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

/**
 * The catalog query of the parameters of a function.
 */
final class ProcedureColumns {

  private ProcedureColumns() {
  }

  /**
   * One row per parameter of each function of the name, as SQL writes it (quoted or not, with its
   * schema or else one of the search path's, unless a schema is given): catalog, schema, name,
   * parameter name, mode (1 in, 2 in/out, 3 out), type oid and position from 1, in order of
   * function then position. With withResult a function that returns a value has that first, as an
   * out parameter at position 0. A column name keeps that parameter only. The names go into the
   * text as string literals, as the query runs unprepared.
   */
  static String buildQuery(ExtendedConnection connection, String schema, String procedure, String column, boolean withResult) {
    return "SELECT current_database(), n.nspname, p.proname, a.name, a.mode, a.oid, a.pos::int"
        + " FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace, LATERAL ("
        + "SELECT '' AS name, 3 AS mode, p.prorettype AS oid, 0::bigint AS pos WHERE " + withResult + " AND p.prorettype <> 'pg_catalog.void'::pg_catalog.regtype"
        + " UNION ALL SELECT coalesce(u.name, ''), CASE u.mode WHEN 'o' THEN 3 WHEN 'b' THEN 2 WHEN 't' THEN 3 ELSE 1 END, u.oid, u.pos"
        + " FROM unnest(coalesce(p.proallargtypes, p.proargtypes::oid[]), coalesce(p.proargmodes, array_fill('i'::\"char\", array[p.pronargs::int])),"
        + " coalesce(p.proargnames, array_fill(''::text, array[p.pronargs::int]))) WITH ORDINALITY AS u(oid, mode, name, pos)) a,"
        + " pg_catalog.parse_ident(" + literal(procedure) + ") AS f(i) WHERE p.proname = f.i[cardinality(f.i)] AND "
        + (schema != null ? "n.nspname = " + literal(schema) : "CASE cardinality(f.i) WHEN 1 THEN n.nspname = ANY (pg_catalog.current_schemas(true))"
            + " ELSE n.nspname = f.i[1] OR f.i[1] = 'pg_temp' AND n.oid = pg_catalog.pg_my_temp_schema() END")
        + (column == null ? "" : " AND a.name = " + literal(column))
        + " ORDER BY p.oid, a.pos";
  }

  /** The text as an escape string literal, which reads the same whatever standard_conforming_strings says. */
  private static String literal(String text) {
    return "E'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
  }
}
