declare
  -- IN 1: the schema's autorest role, IN 2: the administrator role
  l_autorest_role varchar2(255) := ?;
  l_admin_role    varchar2(128) := ?;
  l_user          varchar2(128) := sys_context('USERENV', 'SESSION_USER');
  l_enabled       pls_integer;
  l_autorest      pls_integer;
  l_admin         pls_integer;
  l_prohibited    pls_integer;
  l_vector_db     pls_integer;
  l_vector_role   pls_integer;
begin
  select count(*) into l_enabled from ords_metadata.dba_ords_schemas
   where parsing_schema = l_user and status = 'ENABLED';
  select count(*) into l_autorest from dba_role_privs where grantee = l_user and granted_role = l_autorest_role;
  select count(*) into l_admin from dba_role_privs where grantee = l_user and granted_role = l_admin_role;
  select count(*) into l_prohibited from dba_users where username = l_user and oracle_maintained = 'Y';
  select count(*) into l_vector_db from product_component_version
   where product like 'Oracle Database%' and cast(substr(version, 1, instr(version, '.') - 1) as number) >= 23;
  select count(*) into l_vector_role from dba_role_privs where grantee = l_user and granted_role = 'DB_DEVELOPER_ROLE';
  -- OUT 3: enabled for REST, 4: autorest role granted, 5: administrator, 6: prohibited user,
  -- 7 and 8: vector search available and allowed
  ? := sign(l_enabled);
  ? := sign(l_autorest);
  ? := sign(l_admin);
  ? := sign(l_prohibited);
  ? := sign(l_vector_db);
  ? := sign(l_vector_role);
end;
