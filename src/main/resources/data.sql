-- The tenant administrator role: a tenant's first user is given role 1, and a user holding it is the tenant's admin.
INSERT IGNORE INTO role (id, tenant_id, code, name, type, status, create_time) VALUES (1, -1, 'admin', '租户管理员', 0, 1, NOW());
