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
  l_console_admin     pls_integer;
  l_console_operator  pls_integer;
  l_console_monitor   pls_integer;
  l_console_developer pls_integer;
  l_resource_principal pls_integer;
begin
  select count(*) into l_enabled from ords_metadata.dba_ords_schemas
   where parsing_schema = l_user and status = 'ENABLED';
  select count(*) into l_autorest from dba_role_privs where grantee = l_user and granted_role = l_autorest_role;
  select count(*) into l_admin from dba_role_privs where grantee = l_user and granted_role = l_admin_role;
  select count(*) into l_prohibited from dba_users where username = l_user and oracle_maintained = 'Y';
  select count(*) into l_vector_db from product_component_version
   where product like 'Oracle Database%' and cast(substr(version, 1, instr(version, '.') - 1) as number) >= 23;
  select count(*) into l_vector_role from dba_role_privs where grantee = l_user and granted_role = 'DB_DEVELOPER_ROLE';
  select count(*) into l_console_admin from dba_role_privs where grantee = l_user and granted_role = 'CONSOLE_ADMIN';
  select count(*) into l_console_operator from dba_role_privs where grantee = l_user and granted_role = 'CONSOLE_OPERATOR';
  select count(*) into l_console_monitor from dba_role_privs where grantee = l_user and granted_role = 'CONSOLE_MONITOR';
  select count(*) into l_console_developer from dba_role_privs where grantee = l_user and granted_role = 'CONSOLE_DEVELOPER';
  select count(*) into l_resource_principal from dba_credentials where credential_name = 'OCI$RESOURCE_PRINCIPAL';
  -- OUT 3: enabled for REST, 4: autorest role granted, 5: administrator, 6: prohibited user,
  -- 7 and 8: vector search available and allowed, 9 to 12: console admin, operator, monitor and
  -- developer roles, 13: cloud resource principal
  ? := sign(l_enabled);
  ? := sign(l_autorest);
  ? := sign(l_admin);
  ? := sign(l_prohibited);
  ? := sign(l_vector_db);
  ? := sign(l_vector_role);
  ? := sign(l_console_admin);
  ? := sign(l_console_operator);
  ? := sign(l_console_monitor);
  ? := sign(l_console_developer);
  ? := sign(l_resource_principal);
end;
