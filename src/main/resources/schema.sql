CREATE TABLE IF NOT EXISTS bpm_form (
    form_id VARCHAR(50) PRIMARY KEY,
    org_id VARCHAR(50),
    form_title VARCHAR(200),
    form_sort VARCHAR(50),
    form_type VARCHAR(10),
    table_name VARCHAR(100),
    html_code LONGTEXT,
    mobile_html_code LONGTEXT,
    script LONGTEXT,
    style LONGTEXT,
    create_user VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS bpm_run_log (
    id INT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(50),
    account_id VARCHAR(50),
    form_id VARCHAR(50),
    remark VARCHAR(500),
    create_time DATETIME
);
CREATE TABLE IF NOT EXISTS BPM_LIST (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    RUN_ID VARCHAR(50),
    ORG_ID VARCHAR(50)
);
