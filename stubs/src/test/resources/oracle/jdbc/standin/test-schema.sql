-- Test schema script, as a later module would ship one (runs in schema SYS).
CREATE TABLE V$PARAMETER(NAME VARCHAR2(80), VALUE VARCHAR2(4000));
INSERT INTO V$PARAMETER VALUES ('db_name', 'FREE');
