declare
  -- IN 1: the administrator role
  l_admin_role varchar2(128) := ?;
  l_user       varchar2(128) := sys_context('USERENV', 'SESSION_USER');
  l_admin      pls_integer;
  l_prohibited pls_integer;
begin
  select count(*) into l_admin from dba_role_privs where grantee = l_user and granted_role = l_admin_role;
  select count(*) into l_prohibited from dba_users where username = l_user and oracle_maintained = 'Y';
  -- OUT 2: administrator, 3: prohibited user
  ? := sign(l_admin);
  ? := sign(l_prohibited);
end;
