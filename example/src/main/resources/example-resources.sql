-- 示例应用的审计资源（应用编号 SECURITY）
INSERT INTO audit_resource (app_id, app_no, app_name, resource_name, resource_path, path_type, event_id, event_name, event_type)
VALUES (1, 'SECURITY', '安全示例', '登录', '/login', 'equals', 1, '登录', 'login'),
       (1, 'SECURITY', '安全示例', '业务', '/api/', 'startWith', 2, '业务', 'business'),
       (1, 'SECURITY', '安全示例', '握手', '/*info', 'ant', 3, '握手', 'handshake');
