-- The tenant administrator role: a tenant's first user is given role 1, and a user holding it is the tenant's admin.
INSERT IGNORE INTO role (id, tenant_id, code, name, type, status, create_time) VALUES (1, -1, 'admin', '租户管理员', 0, 1, NOW());
-- A first tenant (code demo) as TenantService.create writes one: its root org, its first user with role 1 in the root org,
-- and that user's account demoadmin (the tenant code and the username admin), password Admin2026 hashed with the salt admin.
INSERT IGNORE INTO tenant (tenant_id, tenant_code, tenant_name, create_time) VALUES (1, 'demo', '示例租户', NOW());
INSERT IGNORE INTO org_struct (org_id, tenant_id, org_code, org_name, org_type, parent_ids, status, create_time) VALUES (1, 1, 'demo', '示例租户', 0, '1#', 1, NOW());
INSERT IGNORE INTO account (account_id, tenant_id, username, salt, password, passwd_length, status, change_password_flag, double_auth_flag, pwd_last_update_time, create_time)
VALUES (1, 1, 'demoadmin', 'admin', SHA2(CONCAT('admin', 'Admin2026'), 256), 8, 1, 0, 0, NOW(), NOW());
INSERT IGNORE INTO user (id, tenant_id, account_id, user_code, user_name, status, active_status, create_time) VALUES (1, 1, 1, 'admin', '管理员', 1, 1, NOW());
INSERT IGNORE INTO role_user_rel (id, tenant_id, role_id, user_id, rel_type) VALUES (1, 1, 1, 1, 0);
INSERT IGNORE INTO org_user_rel (id, tenant_id, org_struct_id, user_id, full_selected_flag) VALUES (1, 1, 1, 1, 1);
