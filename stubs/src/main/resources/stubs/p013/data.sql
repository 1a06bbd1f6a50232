-- The stand-in's tables: a dataset is a schema.
CREATE SCHEMA ds;
CREATE TABLE ds.t (id INTEGER, name VARCHAR(20), price NUMERIC(10, 2), active BOOLEAN, born DATE);
INSERT INTO ds.t VALUES (1, 'ann', 10.50, TRUE, DATE '2000-01-02'), (2, 'bob', 3.25, FALSE, NULL), (3, 'cy', NULL, TRUE, DATE '1999-12-31');
