package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

/**
 * The catalog query of the parameters of a function.
 */
final class ProcedureColumns {

  private ProcedureColumns() {
  }

  /**
   * One row per parameter of each function whose name is the one parameter: catalog, schema,
   * name, parameter name, mode (1 in, 2 in/out, 3 out), type oid and position from 0, in order
   * of function then position.
   */
  static final String SQL = "SELECT current_database(), n.nspname, p.proname, a.name,"
      + " CASE a.mode WHEN 'o' THEN 3 WHEN 'b' THEN 2 WHEN 't' THEN 3 ELSE 1 END, a.oid, (a.pos - 1)::int"
      + " FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace,"
      + " unnest(coalesce(p.proallargtypes, p.proargtypes::oid[]), coalesce(p.proargmodes, array_fill('i'::\"char\", array[p.pronargs::int])),"
      + " coalesce(p.proargnames, array_fill(''::text, array[p.pronargs::int]))) WITH ORDINALITY AS a(oid, mode, name, pos)"
      + " WHERE p.proname = ? ORDER BY p.oid, a.pos";
}
