CREATE TABLE IF NOT EXISTS conversations (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    session_id VARCHAR(128) NOT NULL,
    corp_id VARCHAR(128),
    customer_id VARCHAR(128),
    staff_id VARCHAR(255),
    status VARCHAR(32),
    current_stage VARCHAR(64),
    stage_confidence DOUBLE,
    round_count INT,
    start_time DATETIME(6),
    updated_at DATETIME(6),
    context_summary TEXT,
    last_msg_id VARCHAR(128),
    last_msg_time DATETIME(6),
    last_msg_content VARCHAR(255),
    idle_duration INT,
    UNIQUE KEY uk_session_id (session_id),
    KEY idx_customer (customer_id, corp_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS conversation_turns (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    turn_id VARCHAR(160) NOT NULL,
    session_id VARCHAR(128) NOT NULL,
    turn_number INT,
    student_msg_id VARCHAR(128),
    student_content TEXT,
    seat_msg_id VARCHAR(128),
    seat_content TEXT,
    turn_type VARCHAR(32),
    primary_intent VARCHAR(64),
    intent_confidence DOUBLE,
    student_emotion VARCHAR(32),
    key_topics TEXT,
    slot_changes TEXT,
    created_at DATETIME(6),
    KEY idx_session (session_id, turn_number),
    KEY idx_turn_id (turn_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS archive_messages (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    corp_id VARCHAR(128),
    from_user VARCHAR(128),
    to_user TEXT,
    msgtype VARCHAR(32),
    content TEXT,
    msgtime BIGINT,
    KEY idx_from_user (from_user, corp_id)
) DEFAULT CHARSET = utf8mb4;
