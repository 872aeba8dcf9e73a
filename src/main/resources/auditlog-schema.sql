-- 审计日志的表（AuditLogMapper、AuditResourceHelperDefaultMapper 使用）
CREATE TABLE IF NOT EXISTS audit_log (
    id              BIGINT AUTO_INCREMENT PRIMARY KEY,
    process_id      VARCHAR(64),
    app_id          BIGINT,
    app_no          VARCHAR(64),
    app_name        VARCHAR(128),
    resource_id     BIGINT,
    resource_name   VARCHAR(128),
    event_id        BIGINT,
    event_name      VARCHAR(128),
    event_type      VARCHAR(64),
    user_id         VARCHAR(64),
    user_name       VARCHAR(128),
    user_login_name VARCHAR(128),
    role_id_list    VARCHAR(1000),
    role_name_list  VARCHAR(1000),
    org_id_list     VARCHAR(1000),
    org_name_list   VARCHAR(1000),
    client_ip       VARCHAR(64),
    request_method  VARCHAR(16),
    request_url     VARCHAR(1000),
    content_type    VARCHAR(255),
    start_time      TIMESTAMP,
    end_time        TIMESTAMP,
    response_code   INT,
    request_result  VARCHAR(16),
    error_info      VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS audit_log_detail (
    log_id              BIGINT PRIMARY KEY,
    url_parameter       VARCHAR(4000),
    body_parameter      BLOB,
    multipart_file_body BLOB
);

CREATE TABLE IF NOT EXISTS audit_resource (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    app_id        BIGINT,
    app_no        VARCHAR(64),
    app_name      VARCHAR(128),
    resource_name VARCHAR(128),
    resource_path VARCHAR(1000),
    path_type     VARCHAR(16),
    event_id      BIGINT,
    event_name    VARCHAR(128),
    event_type    VARCHAR(64)
);
